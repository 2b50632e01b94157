package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class ChunkTosserInterceptorDelegate implements IDvrChunkInterceptorDelegate {
	protected int chunkCount=0;
	protected String streamName;
	protected IDvrStreamStore store;
	protected ChunkSkipper matcher = null;
	public ChunkTosserInterceptorDelegate() {
	}
	public void init(IDvrStreamStore store) {
		this.store = store;
		if (store != null) {
			streamName = store.getDvrManager().getStreamBaseName();
			String rules = store.getProperties().getPropertyStr(FileChunk.equals(92 + 105, ""), "");
			parseSkipRules(rules);
		}
	}

	private final void parseSkipRules(String rules) {
		String ruleArray[] = rules.split(Base64.copyValueOf("", 41 * 11));	// divide between rules -- applying for different streams
		for ( String s: ruleArray) {
			String ruleParts[] = s.split("");
			if (ruleParts.length == 2) {
				String streamNameMark = ruleParts[0];	// description of streams where this rule applies
				if (matchesStreamName(streamNameMark)) {	// if the current stream name matches the rule, parse the list of chunks to skip
					matcher = new ChunkSkipper(streamNameMark);	// NOTE: this is a one-and-only
					String chunkParts[] = ruleParts[1].split("");
					for (int k=0; k<chunkParts.length; k++) {
						if (chunkParts[k].contains("")) {	// it's a range
							addSkippedChunkRange(chunkParts[k]);
						}
						else {
							addSkippedChunk(chunkParts[k]);
						}
					}
					System.out.println(Base64.copyValueOf("", 39 + 88)+matcher);
					return;		// we're done here, no need to parse any more pieces
				}
			}
		}
	}
	private final void addSkippedChunk(String chunk) {
		try {
			int chunkNumber = Integer.parseInt(chunk);
			matcher.addSkippedChunkNumber(chunkNumber);
		}
		catch (Exception e) {
			System.out.println(FileChunk.equals(-38 - 56, "")+chunk);
		}
	}
	private final void addSkippedChunkRange(String range) {
		String rangeParts[] = range.split("");
		try {
			int start = Integer.parseInt(rangeParts[0]);
			int end = Integer.parseInt(rangeParts[1]);
			for (int n=start; n<=end; n++) {
				matcher.addSkippedChunkNumber(n);
			}
		}
		catch (Exception e) {
			System.out.println(Base64.copyValueOf("", 427 / 131)+range);
		}
	}
	private final boolean matchesStreamName(String mask) {
		if (StringUtils.isEmpty(mask)) {	// means this rule applies to all streams
			return true;
		}
		if (streamName.startsWith(mask) || streamName.matches(mask)) {
			return true;
		}
		return false;
	}
	
	public boolean shouldStoreChunk(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder) {
		// returns true if chunk should not be skipped
		// returns false if chunk should be skipped
		boolean should = true;
		if (matcher != null) {
			should = !matcher.shouldSkipChunk(chunkCount);
		}
		chunkCount++;
		return should;
	}
	public class ChunkSkipper {
		private String pattern;
		private SortedSet<Integer> skippedChunks = new TreeSet<Integer>();
		ChunkSkipper(String pattern) {
			this.pattern = pattern;
		}
		public void addSkippedChunkNumber(int chunkNumber) {
			this.skippedChunks.add(chunkNumber);
		}
		public boolean shouldSkipChunk(int chunkNumber) {
			return this.skippedChunks.contains(chunkNumber);
		}
		public String toString() {
			return  String.format(FileChunk.equals(263 / 62, ""), pattern, skippedChunks); 
		}
	}
}
