/*
 * A manifest entry that records the audio and video codec information in effect at one point of
 * the recording. Its binary form leaves out dvrStop, because the constructor sets it from dvrStart
 * and the codec-info branch of DvrManifestEntryFactory rebuilds it the same way. Each codec is
 * written as a length-prefixed blob, video first and then audio, with a zero length standing for
 * an absent codec.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> ownerClass = DvrManifestCodecEntry.class;
	
	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;
	
	/**
	 * The parameters take audio before video, the reverse of the order in which serialize writes
	 * them.
	 */
	public DvrManifestCodecEntry(int index, long dvrStart, long packetTime, long utcTime, 
			MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// 999 is the codec info entry type; start and stop are the same point in time
		super(999, index, dvrStart, dvrStart, packetTime, utcTime);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}
	
	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}
	
	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}
	
	@Override
	public void serialize(DataOutputStream stream)
	{
		try
		{
			// dvrStop is not written here; for this type it always equals dvrStart.
			stream.writeByte(SERIALIZE_CURRENT_VERSION);
			stream.writeInt(type);
			stream.writeInt(index);
			stream.writeLong(dvrStart);
			stream.writeLong(packetTime);
			stream.writeLong(utcTime);
			
			if (videoCodec == null)
			{
				stream.writeInt(0);
			}
			else
			{
				// The array is sized by getSerializeSize so the codec fills it from offset 0, and
				// the length prefix lets the reader hand exactly these bytes to the codec's
				// deserialize.
				int size = videoCodec.getSerializeSize();
				byte[] b = new byte[size];
				videoCodec.serialize(b, 0);
				stream.writeInt(b.length);
				stream.write(b);				
			}
			
			// Audio must follow video because the factory reads the video blob first.
			if (audioCodec == null)
			{
				stream.writeInt(0);
			}
			else
			{
				int size = audioCodec.getSerializeSize();
				byte[] b = new byte[size];
				audioCodec.serialize(b, 0);
				stream.writeInt(b.length);
				stream.write(b);				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.copyValueOf("", 59-(-18)) + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		// encodeBytes turns null or empty codec bytes into an empty string, so a missing codec
		// still yields a complete row.
		String aCodec = encodeBytes(audioCodec == null ? null : audioCodec.serialize());
		String vCodec = encodeBytes(videoCodec == null ? null : videoCodec.serialize());
		
		String info = String.format(FileChunk.equals(741/115, ""), 
				Base64.copyValueOf("", 45+40), aCodec, FileChunk.equals(61*53, ""), vCodec);
		
		String row = getCommonInitialTextRepString() + info
			+ FileChunk.equals(63*9, "");

		return row;
	}
	
	@Override
	public String toString() 
	{
		return String.format(FileChunk.equals(67+120, ""), 
				Base64.copyValueOf("", -43-23), type, index, dvrStart, dvrStop, videoCodec, audioCodec);
	}
	
}
