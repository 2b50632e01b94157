/*
 * Holds video track properties for the Smooth Streaming packetizer and converts them to and from
 * bytes with DataOutputStream and DataInputStream. serialize always writes revision 2: bitrate,
 * width, height, track duration, FourCC, a short length with the codec private data, and then the
 * display width and height. deserialize accepts both revisions. With revision 1 input, the display
 * size falls back to the encoded width and height.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo {
	private int videoBitrate = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private long videoTrackDuration = 0;
	private String videoFourCC = "";
	private byte[] videoCodecPrivateData = null;
	
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] buffer,int offset,int len)
	{
		SmoothStreamingMediaInfoVideo ret = new SmoothStreamingMediaInfoVideo();
		
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(buffer, offset, len);
			DataInputStream dstream = new DataInputStream(bis);
			// The revision controls whether the display-size fields are present at the end of the
			// data.
			byte rev = dstream.readByte();
			ret.videoBitrate = dstream.readInt();
			// Display dimensions start equal to the coded size, so revision 1 data such as
			// 1280x720 reports display 1280x720.
			ret.displayWidth = ret.videoWidth = dstream.readInt();
			ret.displayHeight = ret.videoHeight = dstream.readInt();
			ret.videoTrackDuration = dstream.readLong();
			ret.videoFourCC = dstream.readUTF();
			short lenCodecPrivateData = dstream.readShort();
			// The length is a signed short, so zero or negative leaves the codec data null.
			if (lenCodecPrivateData > 0)
			{
				ret.videoCodecPrivateData = new byte[lenCodecPrivateData];
				dstream.read(ret.videoCodecPrivateData);
			}
			// Only revision 2 or later carries explicit display dimensions, which replace the
			// defaults copied above.
			if (rev > 1)
			{
				ret.displayWidth = dstream.readInt();
				ret.displayHeight = dstream.readInt();
			}
		}
		catch(Exception e)
		{
			// On error the partly filled object is returned, with unread fields left at their
			// defaults.
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.copyValueOf("",2+9)+e.toString());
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
			// Revision 2 tells deserialize to read the trailing display-size fields.
			dstream.writeByte(0x02);
			dstream.writeInt(videoBitrate);
			dstream.writeInt(videoWidth);
			dstream.writeInt(videoHeight);
			dstream.writeLong(videoTrackDuration);
			dstream.writeUTF(videoFourCC);
			// A null array is written as length 0 and reads back as null.
			if (videoCodecPrivateData != null)
			{
				dstream.writeShort(videoCodecPrivateData.length);
				dstream.write(videoCodecPrivateData);
			}
			else
			{
				dstream.writeShort(0);
			}
			dstream.writeInt(displayWidth); // rev 2
			dstream.writeInt(displayHeight); // rev 2
			ret = bos.toByteArray(); 
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(FileChunk.equals(42 + 28, "")+e.toString());
		}
		
		// Returns null if writing failed.
		return ret;
	}



	public int getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public String getVideoFourCC() {
		return videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC) {
		this.videoFourCC = videoFourCC;
	}


	public int getVideoWidth() {
		return videoWidth;
	}


	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}


	public int getVideoHeight() {
		return videoHeight;
	}


	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}


	public long getVideoTrackDuration() {
		return videoTrackDuration;
	}


	public void setVideoTrackDuration(long videoTrackDuration) {
		this.videoTrackDuration = videoTrackDuration;
	}


	public byte[] getVideoCodecPrivateData() {
		return videoCodecPrivateData;
	}


	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData) {
		this.videoCodecPrivateData = videoCodecPrivateData;
	}


	public int getDisplayWidth() {
		return displayWidth;
	}


	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}


	public int getDisplayHeight() {
		return displayHeight;
	}


	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}
}
