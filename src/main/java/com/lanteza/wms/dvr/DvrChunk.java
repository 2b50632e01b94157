/*
 * Holds one DVR chunk: its start times on the DVR, UTC and packet scales, its duration and
 * bitrate, optional audio and video codec info, encryption entries and payload bytes. serialize
 * writes these in a fixed order that deserialize reads back field by field, so the two must change
 * together. deepCopy builds independent copies of the codec info, encryption entries and payload,
 * and equals and hashCode compare every instance field, including the payload contents.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Represents the I/O bytes that are read/written to/from the DVR timeline.
 *
 */
public class DvrChunk
{
	private static final Class<DvrChunk> logClass = DvrChunk.class;
	
	/**
	 * Each start time stays at -1 until it is set.
	 */
	private long dvrStart = -1;
	private long utcStart = -1;
	private long packetStart = -1;
	private long packetStart90 = -1;
	/** The duration of the chunk. */
	private int duration = 0;
	
	/** The bitrate of the chunk. */
	private int bitrate = 0;
	
	/** Contains any codec related informations about the media */
	private MediaCodecInfoVideo mediaInfoVideo = null;
	/** Contains any codec related informations about the media */
	private MediaCodecInfoAudio mediaInfoAudio = null;
	/** Contains the encryption information*/
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();
	
	/** The bytes associated with this chunk. */
	private byte[] bytes = null;
	
	
	public DvrChunk()
	{
	}
	
	
	public long getDvrStart()
	{
		return dvrStart;
	}
	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}
	public long getUtcStart()
	{
		return utcStart;
	}
	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}
	public int getDuration()
	{
		return duration;
	}
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	
	public long getPacketStart()
	{
		return packetStart;
	}


	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}


	public long getPacketStart90()
	{
		return packetStart90;
	}


	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}


	public byte[] getBytes()
	{
		return bytes;
	}
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}
	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}
	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}
	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}
	
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	public int getBitrate()
	{
		return this.bitrate;
	}
	
	/**
	 * Replaces the holder outright; a null holder makes serialize write a zero-length encryption
	 * block.
	 */
	public void setEncrypts(DvrEncryptionInfoHolder encryptionHolder)
	{
		this.encryptionHolder = encryptionHolder;
	}
	
	public DvrEncryptionInfoHolder getEncryptionHolder()
	{
		return this.encryptionHolder;
	}
	
	/**
	 * Layout is the byte 1, then dvrStart (8 bytes), duration (4), utcStart, packetStart and
	 * packetStart90 (8 each), then length-prefixed audio info, video info, encryption info and
	 * payload, each written as length 0 when absent. Bitrate is not written. A chunk with no codec
	 * or encryption info and a 100-byte payload takes 37 + 4 + 4 + 4 + 4 + 100 = 153 bytes.
	 */
	public void serialize(DataOutputStream os, boolean includeBytes)
	{
		try
		{
			os.writeByte(1);
			os.writeLong(dvrStart);
			os.writeInt(duration);
			os.writeLong(utcStart);
			os.writeLong(packetStart);
			os.writeLong(packetStart90);
			byte[] infoBytes = null;
			if (mediaInfoAudio != null)
				infoBytes = mediaInfoAudio.serialize();
			if (infoBytes != null)
			{
				os.writeInt(infoBytes.length);
				os.write(infoBytes);
			}
			else
				os.writeInt(0);
			infoBytes = null;
			if (mediaInfoVideo != null)
				infoBytes = mediaInfoVideo.serialize();
			if (infoBytes != null)
			{
				os.writeInt(infoBytes.length);
				os.write(infoBytes);
			}
			else
				os.writeInt(0);
			infoBytes = null;
			// Encryption data is written only when includeBytes is true and the holder serializes
			// to a non-empty array.
			if (includeBytes && this.encryptionHolder != null)
				infoBytes = this.encryptionHolder.serialize();
			if (infoBytes != null && infoBytes.length > 0)
			{
				os.writeInt(infoBytes.length);
				os.write(infoBytes);
			}
			else
				os.writeInt(0);
			infoBytes = null;
			
			if (bytes != null)				
			{
				os.writeInt(bytes.length);
				os.write(bytes);
			}
			else
				os.writeInt(0);
			
		}
		catch(Exception e)
		{
			// Write errors are logged and not rethrown, so the caller may be left with a partly
			// written stream.
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 3*0x0039) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes into an in-memory stream; if an error occurs midway, whatever was written before it
	 * is returned.
	 */
	public byte[] serialize(boolean includeBytes)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bos);
		serialize(os, includeBytes);
		return bos.toByteArray();
	}
	
	public void deserialize(byte buf[])
	{
		deserialize(ByteBuffer.wrap(buf));
	}
	
	/**
	 * Reads the serialize layout in the same order and ignores the leading byte. A zero length
	 * leaves the matching field as it was rather than clearing it, and bitrate is never changed.
	 */
	public void deserialize(ByteBuffer bb)
	{
		try
		{
			bb.get();
			dvrStart = bb.getLong();
			duration = bb.getInt();
			utcStart = bb.getLong();
			packetStart = bb.getLong();
			packetStart90 = bb.getLong();
			int infoSize = bb.getInt();
			if (infoSize > 0)
			{
				byte[] infoBuf = new byte[infoSize];
				bb.get(infoBuf, 0, infoSize);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(infoBuf, 0, infoBuf.length);
			}
			infoSize = bb.getInt();
			if (infoSize > 0)
			{
				byte[] infoBuf = new byte[infoSize];
				bb.get(infoBuf, 0, infoSize);
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(infoBuf, 0, infoBuf.length);
			}
			infoSize = bb.getInt();
			if (infoSize > 0)
			{
				byte[] infoBuf = new byte[infoSize];
				bb.get(infoBuf, 0, infoSize);
				this.encryptionHolder = new DvrEncryptionInfoHolder();
				this.encryptionHolder.deserialize(infoBuf);
			}
			
			infoSize = bb.getInt();
			if (infoSize > 0)
			{
				byte[] infoBuf = new byte[infoSize];
				bb.get(infoBuf, 0, infoSize);
				this.bytes = infoBuf;
			}
		}
		catch(Exception e)
		{
			// A short or malformed buffer is logged with its capacity and position; fields read
			// before the failure keep their new values.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(1031/0x00d1, "") + bb.capacity() + "" + bb.position() + Base64.copyValueOf("", 23*0x002d) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the scalar fields and builds new codec info, a new encryption holder and a new
	 * payload array, so later changes to the source do not reach this chunk. Where the source's
	 * codec info or payload is null, this chunk keeps its existing value.
	 */
	public void deepCopy(DvrChunk chunkToCopy)
	{
		if (chunkToCopy == null)
			return;
		
		dvrStart = chunkToCopy.dvrStart;
		utcStart = chunkToCopy.utcStart;
		packetStart = chunkToCopy.packetStart;
		packetStart90 = chunkToCopy.packetStart90;
		duration = chunkToCopy.duration;
		bitrate = chunkToCopy.bitrate;

		if (chunkToCopy.mediaInfoVideo != null)
		{
			mediaInfoVideo = new MediaCodecInfoVideo();
			mediaInfoVideo.deepCopy(chunkToCopy.mediaInfoVideo);
		}
		if (chunkToCopy.mediaInfoAudio != null)
		{
			mediaInfoAudio = new MediaCodecInfoAudio();
			mediaInfoAudio.deepCopy(chunkToCopy.mediaInfoAudio);
		}
		DvrEncryptionInfoHolder holderToCopy = chunkToCopy.getEncryptionHolder();
		if (holderToCopy != null)
		{
			this.encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> encryptList = holderToCopy.getEncrypts();
			if (!CollectionUtils.isEmpty(encryptList))
			{
				for (IDvrEncryptionInfo info : encryptList)
				{
					try
					{
						// Each entry is cloned; an entry whose clone throws is printed and left
						// out of the copy.
						this.encryptionHolder.addEncryption((IDvrEncryptionInfo)info.clone());
					} catch (CloneNotSupportedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		if (chunkToCopy.bytes != null)
		{
			bytes = new byte[chunkToCopy.bytes.length];
			System.arraycopy(chunkToCopy.bytes, 0, bytes, 0, bytes.length);
		}
	}
	
	@Override
	public boolean equals(Object other)
	{
		if (other == null || !(other instanceof DvrChunk))
			return false;
		
		DvrChunk chunkToCompare = (DvrChunk)other;
		return (this.dvrStart == chunkToCompare.dvrStart &&
				this.duration == chunkToCompare.duration &&
				this.packetStart == chunkToCompare.packetStart &&
				this.packetStart90 == chunkToCompare.packetStart90 &&
				this.utcStart == chunkToCompare.utcStart &&
				this.bitrate == chunkToCompare.bitrate &&
				(this.mediaInfoAudio == null ? chunkToCompare.mediaInfoAudio == null :
					this.mediaInfoAudio.equals(chunkToCompare.mediaInfoAudio)) &&
				(this.mediaInfoVideo == null ? chunkToCompare.mediaInfoVideo == null :
					this.mediaInfoVideo.equals(chunkToCompare.mediaInfoVideo)) &&
				(this.encryptionHolder == null ? chunkToCompare.encryptionHolder == null :
					this.encryptionHolder.equals(chunkToCompare.encryptionHolder)) && 
				Arrays.equals(this.bytes, chunkToCompare.bytes));
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Long fields are added and then cast to int, keeping only the low 32 bits; equal chunks
		// still get equal hashes.
		result = (int) (prime * result + dvrStart);
		result = prime * result + duration;
		result = (int) (prime * result + packetStart);
		result = (int) (prime * result + packetStart90);
		result = (int) (prime * result + utcStart);
		result = prime * result + bitrate;
		result = prime * result + (mediaInfoAudio == null ? 0 : mediaInfoAudio.hashCode());
		result = prime * result + (mediaInfoVideo == null ? 0 : mediaInfoVideo.hashCode());
		result = prime * result + (encryptionHolder == null ? 0 : encryptionHolder.hashCode());
		result = prime * result + Arrays.hashCode(bytes);
		return result;
	}
	
	@Override
	public String toString()
	{
		// The payload appears only as its length, which is 0 when the payload is null.
		return String.format(FileChunk.equals(490/0x0068, ""), 
				dvrStart, duration, packetStart, packetStart90, utcStart, bitrate, (bytes == null ? 0 : bytes.length), mediaInfoAudio, mediaInfoVideo, encryptionHolder.size());
	}
	
}
