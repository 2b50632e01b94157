/*
 * Base type for one row of a recording manifest, holding the type, index and timing fields that
 * every entry shares. Subclasses write their binary form to a DataOutputStream and their text row
 * through getManifestRepresentation, which they start with getCommonInitialTextRepString. The
 * no-argument serialize collects the stream output into a byte array. DvrManifestEntryFactory
 * reads those bytes back and picks the subclass by the type value.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{	
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";

	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";
	
	/**
	 * Written as the first byte of every entry; the factory reads packetTime and utcTime only when
	 * this byte is above 1, so version 1 records load with both set to zero.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;
	
	protected long dvrStart;
	protected long dvrStop; 
	protected long packetTime;
	protected long utcTime;
	protected int index;
	protected int type;
	
	public DvrManifestEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime)
	{
		super();
		this.type = type;
		this.index = index;
		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}
	public long getStartTimecode() 
	{
		return dvrStart;
	}

	public long getStopTimecode() 
	{
		return dvrStop;
	}

	public long getPacketStartTime() 
	{
		return packetTime;
	}

	public long getUtcStartTime() 
	{
		return utcTime;
	}

	/**
	 * There is no ordering check; codec entries always give 0 because their stop equals their
	 * start, and start 2000 with stop 5000 gives 3000.
	 */
	public long getDuration()
	{
		return dvrStop - dvrStart;
	}
	
	public int getType()
	{
		return type;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public abstract void serialize(DataOutputStream stream);

	/**
	 * Runs the stream serialize of the subclass into memory; the shown subclasses catch their own
	 * exceptions, so this returns whatever was written before any failure.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		serialize(new DataOutputStream(stream));
		
		return stream.toByteArray();
	}
	
	public abstract String getManifestRepresentation();
	
	/**
	 * This is the prefix of every row: index, type, dvrStart, packetTime and utcTime, each after
	 * its label and in that order. dvrStop is not part of it.
	 */
	protected String getCommonInitialTextRepString()
	{
		return String.format(Base64.copyValueOf("", 13*3),
				FileChunk.equals(61*31, ""), 
				index, 
				FileChunk.equals(85-27, ""), 
				type, 
				FileChunk.equals(-5-(-34), ""),
				dvrStart, 
				FileChunk.equals(107-98, ""),
				packetTime, 
				FileChunk.equals(66-17, ""),
				utcTime);
	}
	
	/**
	 * Null and zero-length input both give an empty string, so callers can pass absent data
	 * straight in.
	 */
	protected String encodeBytes(byte[] bytes)
	{
		if(bytes == null || bytes.length == 0)
			return "";
		return Base64.encodeBytes(bytes);
	}
}
