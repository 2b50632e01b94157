/*
 * Holds the audio details of a media track (sample frequency, channel count, samples per frame and
 * object type) on top of the type, codec id and config bytes kept by MediaCodecInfoBase. Each of
 * equals, hashCode, deepCopy, serialize and deserialize runs the base-class step first and then
 * handles these four ints in a fixed order, so the binary record is the base record followed by 16
 * bytes. toString and toCodecsStr render the codec id, appending the object type for some ids.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	
	public MediaCodecInfoAudio()
	{
		super();
		// Type 8 is what isAudio tests for, so each instance built here reports itself as audio.
		type = 8;
	}

	public boolean equals(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		// A null argument fails in the base check first, so the field reads after it are never
		// reached.
		return (super.equals(mediaCodecInfoAudio) &&
			audioSampleFrequency == mediaCodecInfoAudio.audioSampleFrequency && 
			audioChannels == mediaCodecInfoAudio.audioChannels && 
			audioSamplesPerFrame == mediaCodecInfoAudio.audioSamplesPerFrame &&
			audioObjectType == mediaCodecInfoAudio.audioObjectType);
	}

	public int hashCode()
	{
		// Starts from the base hash so every field compared in equals feeds the result.
		int hash = super.hashCode();
		hash = 31 * hash + audioSampleFrequency;
		hash = 31 * hash + audioChannels;
		hash = 31 * hash + audioSamplesPerFrame;
		hash = 31 * hash + audioObjectType;
		return hash;
	}
	
	public void deepCopy(MediaCodecInfoAudio mediaCodecInfo)
	{
		super.deepCopy(mediaCodecInfo);
		this.audioSampleFrequency = mediaCodecInfo.audioSampleFrequency;
		this.audioChannels = mediaCodecInfo.audioChannels;
		this.audioSamplesPerFrame = mediaCodecInfo.audioSamplesPerFrame;
		this.audioObjectType = mediaCodecInfo.audioObjectType;
	}
	
	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}
	
	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}
	
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}
	
	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}
	
	public int getAudioObjectType()
	{
		return audioObjectType;
	}
	
	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}
	
	public int getSerializeSize()
	{
		int size = super.getSerializeSize();
		// Four 4-byte ints follow the base record; with no config that is 12 + 16 = 28 bytes.
		return size + (4*4);
	}
	
	public int serialize(byte[] buffer, int offset)
	{
		// The base writes first and returns the offset where the audio fields begin; deserialize
		// must read them in this same order.
		offset = super.serialize(buffer, offset);
		BufferUtils.intToByteArray(audioSampleFrequency, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioChannels, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioObjectType, buffer, offset, 4);
		offset += 4;
		return offset;
	}
	
	public byte[] serialize()
	{
		int size = getSerializeSize();
		byte[] buffer = new byte[size];
		serialize(buffer, 0);
		return buffer;
	}

	public int deserialize(byte[] buffer, int offset, int size)
	{
		// Reads back the layout serialize writes; the returned offset is just past the last int.
		offset = super.deserialize(buffer, offset, size);
		audioSampleFrequency = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		audioChannels = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		audioObjectType = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		return offset;
	}
	
	public String toString()
	{
		return String.format(Base64.copyValueOf("\"\u0017>84?\u001c/%' \r+ (\t<.\"#wn,?570np%{x:2:23;3s;'g(%`umx\u007fnbnw55u>3gt{gt|iKyoXmalg9!a*'gk`noyZv`t(6gh", 7 * 31)
			, FLVUtils.audioCodecToString(codecId), audioChannels, audioSampleFrequency, audioSamplesPerFrame,codecId==10||codecId==2?AACUtils.profileObjectTypeToString(audioObjectType):audioObjectType+"");
	}

	public String toCodecsStr()
	{
		// Kept as the result for any codec id the switch does not list, such as 12 or -1.
		String ret = FileChunk.equals(13 * 15, "6*.((?'");
		switch(getCodecId())
		{
			case 0:
				ret = Base64.copyValueOf("7+$(.", 23 * 49);
				break;
			case 1:
				ret = FileChunk.equals(110 + 97, "?3<!$2");
				break;
			case 2:
				ret = Base64.copyValueOf("6,i?q41,", 51 * 25)+getAudioObjectType();
				break;
			case 3:
				ret = FileChunk.equals(-55 - -7, " 2??1");
				break;
			case 4:
				ret = FileChunk.equals(-14 - 12, "(\"$%3&#>+=ag");
				break;
			case 5:
				ret = Base64.copyValueOf("maij~efyn~5", 563 / 150);
				break;
			case 6:
				ret = Base64.copyValueOf("!5=>*9:%2*", 37 * 3);
				break;
			case 7:
				ret = Base64.copyValueOf("b169'kgmz", 956 / 175);
				break;
			case 8:
				ret = FileChunk.equals(15 + 58, ".}z}c#:<0%");
				break;
			case 9:
				ret = FileChunk.equals(83 + 97, "bzduqj");
				break;
			case 10:
				// With an object type of 0 or below, a fixed string without a number is used
				// instead.
				if(getAudioObjectType() > 0)
					ret = FileChunk.equals(13 * 57, "(6s)g~{b")+getAudioObjectType();
				else
					ret = FileChunk.equals(-66 - -24, ";'l8tol");
				break;
			case 11:
				ret = FileChunk.equals(39 + 57, "31'&<");
				break;
			case 15:
				ret = FileChunk.equals(31 * 9, "zh-{5(-0")+getAudioObjectType();
				break;
		}

		return ret;
	}
}
