package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrChunk;

import java.util.TreeMap;

public class DvrDefaultSingleTypeMemoryCache {
	private static final Object marker = FileChunk.equals(862 / 176, "");
	TreeMap<Integer, DvrChunk> chunksByIndex = new TreeMap<Integer, DvrChunk>();
	protected int maxSize;
	protected int type;
	public DvrDefaultSingleTypeMemoryCache(int type, int size) {
		this.type = type;
		this.maxSize = size; 
	}
	public synchronized DvrChunk retrieveRawChunk(int index) {
		return chunksByIndex.get(index);
	}
	public synchronized void addToCache(int index, DvrChunk newChunk) {
		if (!containsChunk(index)) {
			if (shouldAddToCache(index)) {
				if (isCacheFull()) {
					this.removeElementFromCache();
				}
				chunksByIndex.put(index, newChunk);
			}
		}
	}
	
	protected int removeElementFromCache() {
		Integer firstKey = chunksByIndex.firstKey();
		chunksByIndex.remove(firstKey);
		return firstKey;
	}
	protected boolean containsChunk(int index) {
		return chunksByIndex.containsKey(index);
	}
	protected boolean shouldAddToCache(int index) {
		if (!isCacheFull()) {
			return true;
		}
		return index > chunksByIndex.lastKey();
	}
	protected boolean isCacheFull() {
		return chunksByIndex.size() >= maxSize;
	}
}
