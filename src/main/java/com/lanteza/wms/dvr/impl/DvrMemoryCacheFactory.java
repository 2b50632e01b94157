/*
 * Builds a chunk memory cache by class name through reflection and initialises it with the given
 * store. The result is null if the class cannot be loaded or instantiated, or does not implement
 * IDvrChunkMemoryCache; each of these cases is logged.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory {
	   
	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String className) {

		IDvrChunkMemoryCache instance = null;
		
		try {

			Class<?> classDef = Class.forName(className);

			// newInstance needs an accessible no-argument constructor; otherwise it throws and the
			// catch below handles it.
			Object tmpObj = classDef.newInstance();
			if (!(tmpObj instanceof IDvrChunkMemoryCache)) {
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(30 - -11, "") + 
								className + 
							 	Base64.copyValueOf("", 3 - 4));
				// Setting the object to null makes the cast below yield null instead of throwing
				// ClassCastException.
				tmpObj = null;
			}

			instance = (IDvrChunkMemoryCache) tmpObj;
			if (instance != null) {
				// Only an instance of the right type is initialised with the store.
				instance.init(store);
			}

		} catch (Exception e) {
			
			// A missing class, a failed construction or an exception from init is logged and
			// printed, and the method returns null (or the already-cast instance if init threw).
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(25 * 61, "") + e.toString());
			e.printStackTrace();
		}

		return instance;
	}

}
