/*
 * Creates a playlist request delegate by reflection from a class name. It logs an error and
 * returns null when the class cannot be loaded or instantiated, or is not a
 * DvrBasePlaylistRequestDelegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory {
	private static final Class<DvrPlaylistRequestDelegateFactory> factoryClass = DvrPlaylistRequestDelegateFactory.class;

	public static DvrBasePlaylistRequestDelegate createInstance(String className) {
		DvrBasePlaylistRequestDelegate requestDelegate = null;
		try {
			// newInstance needs an accessible no-argument constructor; any failure falls through
			// to the catch below.
			Object requestDelegateObj = Class.forName(className).newInstance();

			if (!(requestDelegateObj instanceof DvrBasePlaylistRequestDelegate)) {
				WMSLoggerFactory.getLogger(factoryClass).error(FileChunk.equals((49 + 20), "") + className + Base64.copyValueOf("", 998 / 153));
				// Nulling the reference lets the cast below pass on null instead of throwing
				// ClassCastException.
				requestDelegateObj = null;
			}

			requestDelegate = (DvrBasePlaylistRequestDelegate) requestDelegateObj;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(factoryClass).error(FileChunk.equals((125 - 67), "") + e.toString());
		}

		return requestDelegate;
	}
}
