/*
 * Maps seconds of media to long locations, one slot per second, because indexFileGet divides
 * milliseconds by 1000. The array grows in steps of 3600 slots as slots are set. length counts the
 * slots in use, while index.length is the capacity. hitEnd is a flag that is only stored, and
 * carried over by clone.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex {
	private long[] index = null;
	private int length = 0;
	private boolean hitEnd = false;

	public MediaStreamIndex() {
	}

	public void reset() {
		index = null;
		length = 0;
		hitEnd = false;
	}

	/**
	 * Copies the whole array, including unused capacity; length is copied only when an array
	 * exists.
	 */
	@Override
	public MediaStreamIndex clone() {
		MediaStreamIndex newIdx = new MediaStreamIndex();
		newIdx.length = 0;
		newIdx.hitEnd = hitEnd;
		if (index != null) {
			newIdx.index = new long[index.length];
			System.arraycopy(index, 0, newIdx.index, 0, newIdx.index.length);
			newIdx.length = length;
		}
		return newIdx;
	}

	public void indexFileDump() {
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(FileChunk.equals(63 * 3, "") + length);
		for (int x = 0; x < length; x++) {
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.copyValueOf("", 18 - -33) + x + FileChunk.equals(566 / 87, "") + index[x]);
		}
	}

	/**
	 * Only grows, never shrinks, and keeps the existing entries at the same positions.
	 */
	public void indexFileIncSize(int newIdxSize) {
		int curIdxSize = index == null ? 0 : index.length;
		if (newIdxSize > curIdxSize) {
			long[] newIdx = new long[newIdxSize];
			if (index != null)
				System.arraycopy(index, 0, newIdx, 0, index.length);
			index = newIdx;
		}
	}

	public void indexFileShrink() {
		if (index == null)
			return;
		if (length == 0) {
			index = null;
			return;
		}
		if (length != index.length) {
			long[] newIdx = new long[length];
			System.arraycopy(index, 0, newIdx, 0, length);
			index = newIdx;
		}
	}

	/**
	 * Example: on an empty index, indexFileSet(0, loc) allocates 3600 slots and sets length to 1.
	 * Growth adds only 3600, so an idx more than 3600 past the current capacity is dropped by the
	 * bounds check below. Writing an earlier slot lowers length to idx + 1.
	 */
	public void indexFileSet(int idx, long loc) {
		int curIdxSize = index == null ? 0 : index.length;
		if (idx >= curIdxSize) {
			indexFileIncSize(curIdxSize + 3600);
		}
		if (idx < index.length) {
			index[idx] = loc;
			length = idx + 1;
		}
	}

	/**
	 * Example: 2500 ms gives slot 2. A time past length returns the last entry, a negative time is
	 * treated as 0, and -1 means there is no index.
	 */
	public long indexFileGet(long ms) {
		if (ms < 0)
			ms = 0;
		int idx = (int) (ms / 1000);
		if (index != null) {
			if (idx < length)
				return index[idx];
			return index[length - 1];
		}
		return -1;
	}

	public long indexFileLast() {
		if (index != null) {
			return index[length - 1];
		}
		return -1;
	}

	public long get(int idx) {
		return index[idx];
	}

	public boolean isHitEnd() {
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd) {
		this.hitEnd = hitEnd;
	}

	public long[] getIndex() {
		return index;
	}

	public void setIndex(long[] index) {
		this.index = index;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

}
