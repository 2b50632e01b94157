/*
 * Holds DVR settings for one application instance: storage directory, store name, archive
 * strategy, window duration and repeater chunk origin URL, each with a plain getter and setter.
 * The defaults are constant strings and zero, and the origin URL is null until set.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext {

	private IApplicationInstance applicationInstance = null;
	
	private String storageDir = FileChunk.equals(19 * 37, "");
	private String archiveStrategy = FileChunk.equals(670 / 138, "");
	/**
	 * Zero until setWindowDuration is called; no range check is made on values set.
	 */
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl;
	private String storeName = FileChunk.equals(77 - 55, "");
	
	public DvrApplicationContext(IApplicationInstance applicationInstance) 
	{
		this.applicationInstance = applicationInstance;
	}
	
	/**
	 * The base storage directory of where our streams are saved.
	 */
	public String getStorageDir() {
		return storageDir;
	}
	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}
	
	public String getStoreName() {
		return storeName;
	}
	
	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getArchiveStrategy() {
		return archiveStrategy;
	}
	
	public void setArchiveStrategy(String archiveStrategy) {
		this.archiveStrategy = archiveStrategy;
	}
	public int getWindowDuration() {
		return windowDuration;
	}
	
	public void setWindowDuration(int windowDuration) {
		this.windowDuration = windowDuration;
	}
	
	/**
	 * The origin URL that repeated chunks are fetched from.
	 */
	public String getRepeaterChunkOriginUrl() {
		return repeaterChunkOriginUrl;
	}
	
	/**
	 * Set the origin URL that repeated chunks are fetched from.
	 * @param repeaterOriginUrl
	 */
	public void setRepeaterChunkOriginUrl(String repeaterOriginUrl) {
		this.repeaterChunkOriginUrl = repeaterOriginUrl;
	}
	
	@Override
	public String toString() {
		// Formats the five settings, in this order, with a constant pattern; the application
		// instance is not included.
		return String.format(FileChunk.equals(791 / 252, ""),
				this.storeName, this.storageDir, this.archiveStrategy,
				this.windowDuration, this.repeaterChunkOriginUrl);
	}
}
