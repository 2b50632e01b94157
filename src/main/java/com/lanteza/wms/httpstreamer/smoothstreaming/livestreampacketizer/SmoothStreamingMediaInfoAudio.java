/*
 * Holds audio track properties for the Smooth Streaming packetizer and converts them to and from
 * bytes with DataOutputStream and DataInputStream. serialize writes a revision byte (1), then
 * bitrate, track duration, sampling rate, channel count, bits per sample, packet size, tag,
 * FourCC, and a short length followed by the WaveFormatEx bytes. deserialize reads the same fields
 * in the same order. Fields not set keep their defaults, such as bitrate -1 and 16 bits per
 * sample.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio {
	private int audioBitrate = -1;
	private long audioTrackDuration = 0;
	private byte[] audioWaveFormatEx = null;
	private int audioSamplingRate = -1;
	private int audioChannels = -1;
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 4;
	private String audioTag = Base64.copyValueOf("",35 - -57);
	private String audioFourCC = FileChunk.equals(-32 - 40, "");

	public static SmoothStreamingMediaInfoAudio deserialize(byte[] buffer,int offset,int len)
	{
		SmoothStreamingMediaInfoAudio ret = new SmoothStreamingMediaInfoAudio();
		
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(buffer, offset, len);
			DataInputStream dstream = new DataInputStream(bis);
			// The revision byte is read only to move past it. Every revision is parsed with the
			// same layout.
			@SuppressWarnings("unused")
			byte rev = dstream.readByte();
			ret.audioBitrate = dstream.readInt();
			ret.audioTrackDuration = dstream.readLong();
			ret.audioSamplingRate = dstream.readInt();
			ret.audioChannels = dstream.readInt();
			ret.audioBitsPerSample = dstream.readInt();
			ret.audioPacketSize = dstream.readInt();
			ret.audioTag = dstream.readUTF();
			ret.audioFourCC = dstream.readUTF();
			// The length is a signed short. A zero or negative value leaves audioWaveFormatEx
			// null.
			short lenAudioWaveFormatEx = dstream.readShort();
			if (lenAudioWaveFormatEx > 0)
			{
				ret.audioWaveFormatEx = new byte[lenAudioWaveFormatEx];
				// A single read call is used to fill the array.
				dstream.read(ret.audioWaveFormatEx);
			}
		}
		catch(Exception e)
		{
			// On a read error the object is still returned. Fields read before the error hold the
			// parsed values and the rest keep their defaults.
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(FileChunk.equals(123 - 72, "")+e.toString());
		}
		
		return ret;
	}

	public byte[] serialize()
	{
		byte[] ret = null;
		
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dstream = new DataOutputStream(bos);
			// Revision marker that deserialize reads and skips.
			dstream.writeByte(0x01);
			dstream.writeInt(audioBitrate);
			dstream.writeLong(audioTrackDuration);
			dstream.writeInt(this.audioSamplingRate);
			dstream.writeInt(this.audioChannels);
			dstream.writeInt(audioBitsPerSample );
			dstream.writeInt(audioPacketSize);
			dstream.writeUTF(audioTag);
			dstream.writeUTF(audioFourCC);
			// A null array is written as length 0, which deserialize turns back into null. An
			// array becomes an empty-length entry the same way.
			if (audioWaveFormatEx != null)
			{
				dstream.writeShort(audioWaveFormatEx.length);
				dstream.write(audioWaveFormatEx);
			}
			else
			{
				dstream.writeShort(0);
			}
			ret = bos.toByteArray(); 
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(FileChunk.equals(59 * 23, "")+e.toString());
		}
		
		// Returns null if writing failed.
		return ret;
	}


	public int getAudioBitrate() {
		return audioBitrate;
	}


	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}


	public String getAudioFourCC() {
		return audioFourCC;
	}


	public void setAudioFourCC(String audioFourCC) {
		this.audioFourCC = audioFourCC;
	}


	public long getAudioTrackDuration() {
		return audioTrackDuration;
	}


	public void setAudioTrackDuration(long audioTrackDuration) {
		this.audioTrackDuration = audioTrackDuration;
	}


	public byte[] getAudioWaveFormatEx() {
		return audioWaveFormatEx;
	}


	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx) {
		this.audioWaveFormatEx = audioWaveFormatEx;
	}


	public int getAudioSamplingRate() {
		return audioSamplingRate;
	}


	public void setAudioSamplingRate(int audioSamplingRate) {
		this.audioSamplingRate = audioSamplingRate;
	}


	public int getAudioChannels() {
		return audioChannels;
	}


	public void setAudioChannels(int audioChannels) {
		this.audioChannels = audioChannels;
	}


	public int getAudioBitsPerSample() {
		return audioBitsPerSample;
	}


	public void setAudioBitsPerSample(int audioBitsPerSample) {
		this.audioBitsPerSample = audioBitsPerSample;
	}


	public int getAudioPacketSize() {
		return audioPacketSize;
	}


	public void setAudioPacketSize(int audioPacketSize) {
		this.audioPacketSize = audioPacketSize;
	}


	public String getAudioTag() {
		return audioTag;
	}


	public void setAudioTag(String audioTag) {
		this.audioTag = audioTag;
	}
}
