package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory {
	private static final Class<DvrChunkUtcDelegateFactory> factoryClass = DvrChunkUtcDelegateFactory.class;
	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore store, String className) {
		IDvrChunkUtcDelegate delegate = null;
		try {
			Object obj =  Class.forName(className).newInstance();
			if (!(obj instanceof IDvrChunkUtcDelegate)) {
				WMSLoggerFactory.getLogger(factoryClass).error(FileChunk.equals(43 * 3, "")+className+Base64.copyValueOf("", -40 - -9));
				obj = null;
			}
			delegate = (IDvrChunkUtcDelegate)obj;
			if (delegate != null) {
				delegate.init(store);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(factoryClass).error(FileChunk.equals(25 * 33, "")+e.toString());
			e.printStackTrace();
		} 
		return delegate;
	}

}
