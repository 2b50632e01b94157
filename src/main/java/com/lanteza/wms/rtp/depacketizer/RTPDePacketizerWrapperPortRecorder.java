/*
 * Passes every RTP and RTCP packet unchanged to a wrapped depacketizer, and can also append each
 * packet to a per-port recording file. startup builds the file through the application's stream
 * file mapper and opens it. The handlers then write one record per packet: a tag, the length,
 * milliseconds since the first recorded packet, and the raw bytes. shutdown closes the file.
 * writeLock serializes the record writes, the open and the close, so RTP and RTCP threads cannot
 * interleave a record.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.io.LantezaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private File recordFile = null;
	private RandomAccessFile randomAccessFile = null;
	private Object writeLock = new Object();
	/**
	 * Shared by both packet kinds, so the first recorded packet of either kind defines time zero.
	 */
	private long startTimeMillis = -1;

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);			
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] byteBuf, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, byteBuf, offset, len);

		// Null when startup found no file, opening failed, or shutdown already ran; the packet is
		// then only forwarded.
		if (randomAccessFile != null)
		{
			synchronized(writeLock)
			{
				try
				{
					long currentTimeMillis = System.currentTimeMillis();

					if (startTimeMillis == -1)
						startTimeMillis = currentTimeMillis;

					// Elapsed time, e.g. first packet at 10000 ms and this one at 10250 ms gives
					// 250.
					long packetTimeMillis = currentTimeMillis - startTimeMillis;

					String tagStr = Base64.copyValueOf("", -39-8);
					randomAccessFile.write(tagStr.getBytes());
					// Both numbers are encoded by BufferUtils.longToByteArray, and the payload
					// follows, so a reader can use the length to find the next record.
					randomAccessFile.write(BufferUtils.longToByteArray(len));
					randomAccessFile.write(BufferUtils.longToByteArray(packetTimeMillis));
					randomAccessFile.write(byteBuf, offset, len);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.equals(28 - -48, "")+recordFile+FileChunk.equals(10 - -35, "")+e.toString());
				}
			}
		}
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] byteBuf, int offset, int len)
	{		
		dePacketizer.handleRTPPacket(socketAddr, rtpTrack, byteBuf, offset, len);

		if (randomAccessFile != null)
		{
			synchronized(writeLock)
			{
				try
				{
					long currentTimeMillis = System.currentTimeMillis();

					if (startTimeMillis == -1)
						startTimeMillis = currentTimeMillis;

					long packetTimeMillis = currentTimeMillis - startTimeMillis;

					// RTP records use the tag from this call, while the RTCP path takes its tag
					// from a separate call.
					String tagStr = FileChunk.equals(1246/236, "");
					randomAccessFile.write(tagStr.getBytes());
					randomAccessFile.write(BufferUtils.longToByteArray(len));
					randomAccessFile.write(BufferUtils.longToByteArray(packetTimeMillis));
					randomAccessFile.write(byteBuf, offset, len);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 1022/168)+recordFile+FileChunk.equals(-49-25, "")+e.toString());
				}
			}
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(rtpContext, rtpDePacketizerItem);
	}

	public void setProperties(WMSProperties properties) 
	{
		dePacketizer.setProperties(properties);
	}
	
	public void shutdown(RTPTrack rtpTrack) 
	{
		dePacketizer.shutdown(rtpTrack);
		
		// After shutdown the field is null, so later packets skip recording.
		if (randomAccessFile != null)
		{
			synchronized(writeLock)
			{
				try
				{
					randomAccessFile.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", -13-9)+recordFile+Base64.copyValueOf("", -7-48)+e.toString());
				}
				// Cleared even if close threw, so later packets do not write to a broken file.
				randomAccessFile = null;
			}

			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(-55-20, "")+recordFile);
		}
	}

	public void startup(RTPTrack rtpTrack) 
	{
		dePacketizer.startup(rtpTrack);

		RTPStream rtpStream = rtpTrack.getStream();
		if (rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream mediaStream = rtpStream.getStream();
				// Appending the RTP input port number gives each port's packets their own file.
				String streamName = rtpStream.getStreamName()+""+rtpTrack.getRTPInPortNum();
				recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(mediaStream, streamName, FileChunk.equals(-48+117, ""), null);
				if (recordFile != null)
				{
					try
					{
						// An existing file is first passed to FileUtils.versionFile, then a new
						// one is opened in its place.
						if (recordFile.exists())
							FileUtils.versionFile(recordFile);

						synchronized(writeLock)
						{
							randomAccessFile = new LantezaRandomAccessFile(recordFile, Base64.copyValueOf("", 24 - -1));
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 43*53)+recordFile+Base64.copyValueOf("", 47*59)+e.toString());
					}
					// Logged whenever a path was produced, even when opening it failed just above.
					WMSLoggerFactory.getLogger(null).info(FileChunk.equals(3*51, "")+recordFile);
				}
			}
		}		
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
