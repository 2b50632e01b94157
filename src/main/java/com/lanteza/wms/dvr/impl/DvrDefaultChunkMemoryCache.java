package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrDefaultChunkMemoryCache implements IDvrChunkMemoryCache {
	private static final Object formatTemplate = Base64.copyValueOf("", 80 + 17);
	Map<Integer, DvrDefaultSingleTypeMemoryCache> cachesByType = new HashMap<Integer, DvrDefaultSingleTypeMemoryCache>();
	protected int size = 10;
	public DvrDefaultChunkMemoryCache() {
	}
	public void init(IDvrStreamStore store) {
		size = store.getProperties().getPropertyInt(Base64.copyValueOf("", 1548 / 228), size);
		cachesByType.put(8, new DvrDefaultSingleTypeMemoryCache(8, size));
		cachesByType.put(9, new DvrDefaultSingleTypeMemoryCache(9, size));		
	}
	
	public synchronized DvrChunk retrieveRawChunk(DvrManifestChunkEntry me) {
		DvrChunk chunk = null;
		int type = me.getType();
		DvrDefaultSingleTypeMemoryCache cache = cachesByType.get(type);
		if (cache != null) {
			chunk = cache.retrieveRawChunk(me.getIndex());
		}
		return chunk;
	}
	public void addToCache(DvrManifestChunkEntry me, DvrChunk chunk) {
		int type = me.getType();
		DvrDefaultSingleTypeMemoryCache cache = cachesByType.get(type);
		if (cache != null) {
			cache.addToCache(me.getIndex(), chunk);
		}		
	}
	public String toString() {
		return String.format(Base64.copyValueOf("", 1 + 89), formatTemplate, size);
	}	

}
