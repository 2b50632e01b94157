/*
 * Instantiates an IDvrPurgeController by reflection from a class name and binds it to the given
 * stream store through init. It returns null, after logging, when the class cannot be loaded or
 * created or has the wrong type.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPurgeControllerFactory {
	private static final Class<DvrPurgeControllerFactory> factoryClass = DvrPurgeControllerFactory.class;

	public static IDvrPurgeController createInstance(IDvrStreamStore streamStore, String className) {
		IDvrPurgeController purgeController = null;
		try {
			Object purgeControllerObj = Class.forName(className).newInstance();
			if (!(purgeControllerObj instanceof com.lanteza.wms.dvr.IDvrPurgeController)) {
				WMSLoggerFactory.getLogger(factoryClass).error(FileChunk.equals((11 * 13), "") + className + FileChunk.equals((62 - -39), ""));
				purgeControllerObj = null;
			}

			purgeController = (IDvrPurgeController) purgeControllerObj;

			// init runs only on a successfully created controller. If init throws, the error is
			// logged but the controller, already assigned, is still returned.
			if (purgeController != null) {
				purgeController.init(streamStore);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(factoryClass).error(Base64.copyValueOf("", 24 + 107) + e.toString());
			e.printStackTrace();
		}

		return purgeController;
	}
}
