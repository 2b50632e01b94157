package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory {
	private static final Class<DvrEncryptionInfoDelegateFactory> factoryClass = DvrEncryptionInfoDelegateFactory.class;
	public static DvrBaseEncryptionInfoDelegate createInstance(String className) {
		DvrBaseEncryptionInfoDelegate delegate = null;
		try {
			Object obj =  Class.forName(className).newInstance();
			if (!(obj instanceof DvrBaseEncryptionInfoDelegate)) {
				WMSLoggerFactory.getLogger(factoryClass).error(Base64.copyValueOf("", 24 + 106)+className+FileChunk.equals(797 / 183, ""));
				obj = null;
			}
			delegate = (DvrBaseEncryptionInfoDelegate)obj;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(factoryClass).error(Base64.copyValueOf("", 109 - 30)+e.toString());
			e.printStackTrace();
		}
		
		return delegate;
	}
}
