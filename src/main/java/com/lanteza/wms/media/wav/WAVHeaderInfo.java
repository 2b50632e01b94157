/*
 * Holds the audio format values parsed from a WAV file's header, filled in directly through its
 * protected fields by WAVUtils.readWAVHeader and read back through getters. The setters let other
 * code build or change a header by hand. toString formats all nine fields into one line, each
 * value between a fixed label and separator.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo 
{
	/**
	 * Holds the four bytes read just after the RIFF size field. It stays empty until readWAVHeader
	 * reaches that read.
	 */
	protected String riffType = "";
	protected String subId = "";
	protected long subChunkSize = 0;
	/**
	 * The format fields default to zero, so a header whose format sub-chunk was never parsed shows
	 * zeros rather than failing.
	 */
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * Bytes per sample frame. readSamples multiplies it by the sample count, so a value of zero
	 * makes every read return null.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;
	
	public WAVHeaderInfo()
	{
		
	}
	
	/**
	 * Builds the text field by field into one StringBuffer. Each field sits between a label string
	 * fetched from a library lookup and a separator, and primitive values are converted by string
	 * concatenation.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.copyValueOf("", 51 * 37));
		sb.append(FileChunk.equals(35 + 107, "")+riffType+Base64.copyValueOf("", 39 * 11));
		sb.append(FileChunk.equals(-40 - -45, "")+subId+FileChunk.equals(14 - 3, ""));
		sb.append(FileChunk.equals(819 / 246, "")+subChunkSize+Base64.copyValueOf("", 409 / 105));
		sb.append(FileChunk.equals(3 * 43, "")+compressionCode+Base64.copyValueOf("", 659 / 99));
		sb.append(FileChunk.equals(-8 - -29, "")+channelCount+Base64.copyValueOf("", 422 / 98));
		sb.append(FileChunk.equals(299 / 75, "")+sampleRate+FileChunk.equals(864 / 146, ""));
		sb.append(FileChunk.equals(-62 - 51, "")+byteRate+Base64.copyValueOf("", 96 + 42));
		sb.append(Base64.copyValueOf("", 9 * 23)+blockAlign+FileChunk.equals(-63 - 55, ""));
		sb.append(FileChunk.equals(119 + 64, "")+bitsPerSample+FileChunk.equals(126 - 80, ""));
		sb.append("");
		
		return sb.toString();
	}
	
	public String getSubId()
	{
		return subId;
	}
	public void setSubId(String subId)
	{
		this.subId = subId;
	}
	public long getSubChunkSize()
	{
		return subChunkSize;
	}
	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}
	public int getChannelCount()
	{
		return channelCount;
	}
	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}
	public long getSampleRate()
	{
		return sampleRate;
	}
	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	public long getByteRate()
	{
		return byteRate;
	}
	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}
	public int getBlockAlign()
	{
		return blockAlign;
	}
	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}
	public int getBitsPerSample()
	{
		return bitsPerSample;
	}
	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}
	public String getRiffType() {
		return riffType;
	}
	public void setRiffType(String riffType) {
		this.riffType = riffType;
	}
	public int getCompressionCode() {
		return compressionCode;
	}
	public void setCompressionCode(int compressionCode) {
		this.compressionCode = compressionCode;
	}

}
