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
			Object rdg = Class.forName(className).newInstance();

			if (!(rdg instanceof DvrBasePlaylistRequestDelegate)) {
				WMSLoggerFactory.getLogger(factoryClass).error(FileChunk.equals((49 + 20), "") + className + Base64.copyValueOf("", 998 / 153));
				rdg = null;
			}

			requestDelegate = (DvrBasePlaylistRequestDelegate) rdg;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(factoryClass).error(FileChunk.equals((125 - 67), "") + e.toString());
		}

		return requestDelegate;
	}
}
