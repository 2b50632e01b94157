package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkInterceptorFactory {
	private static final Class<DvrChunkInterceptorFactory> factoryClass = DvrChunkInterceptorFactory.class;
	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore store, String className) {
		IDvrChunkInterceptorDelegate delegate = null;
		try {
			Object obj =  Class.forName(className).newInstance();
			if (!(obj instanceof IDvrChunkInterceptorDelegate)) {
				WMSLoggerFactory.getLogger(factoryClass).error(Base64.copyValueOf("", 41 * 59)+className+FileChunk.equals(1277 / 247, ""));
				obj = null;
			}
			delegate = (IDvrChunkInterceptorDelegate)obj;
			if (delegate != null) {
				delegate.init(store);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(factoryClass).error(Base64.copyValueOf("", 782 / 117)+e.toString());
			e.printStackTrace();
		} 
		return delegate;
	}

}
