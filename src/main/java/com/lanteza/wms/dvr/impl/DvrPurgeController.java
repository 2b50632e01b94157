/*
 * Purge controller that keeps the base class behaviour and only adds a toString formatting a fixed
 * header value, the DVR window size, the current DVR time and the last and next purge times.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController extends DvrPurgeControllerBase {
	private static final Object formatHeader = FileChunk.equals((8 + 83), "");

	@Override
	public void init(IDvrStreamStore streamStore) {
		super.init(streamStore);
	}

	@Override
	public String toString() {
		return String.format(Base64.copyValueOf("", -57 - -42), formatHeader, super.dvrWindowSize, super.currentDvrTime, super.lastDvrTimePurgeOccurred, super.lastPurgeTime,
				super.nextPurgeTime);
	}
}
