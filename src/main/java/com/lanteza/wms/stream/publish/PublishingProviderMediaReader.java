/*
 * Publishes packets read from a media file through an IMediaReader, paced against the wall clock.
 * The constructor splits the stream name into a file name and an extension, and opens a reader
 * chosen by that extension. seek moves the reader and records seekTimecode. Each play call reads
 * packets up to seekTimecode plus the elapsed ms and rebases them onto offset, sending the file's
 * metadata once first. play reports false at end of file, when the reader is not open, or when a
 * packet passes duration.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Placeholders; the constructor replaces both on success.
	 */
	private String fileName = Base64.copyValueOf("", 23 - -10);
	private String fileType = Base64.copyValueOf("", 14 - 7);
	private long offset = 0;
	private long realTimeStart = -1;
	private Publisher publisher = null;
	private long seekTimecode = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor cursor = null;
	/**
	 * Eight slots, passed to writePackets on every call and reused across calls.
	 */
	private long[] writeOffsets;
	private boolean debug = false;
	private long duration = 0;
	private boolean pendingMetadata = true;

	public PublishingProviderMediaReader(Publisher publisher, long offset, String streamName)
	{
		this.publisher = publisher;
		this.offset = offset;
		try
		{
			String streamExtension = FileChunk.equals(228 / 48, "");
			String[] baseStreamNameExt = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
			String baseStreamName = baseStreamNameExt[0];
			String ext = baseStreamNameExt[1];
			boolean hasPort = baseStreamName.indexOf(FileChunk.equals(271 / 69, "")) >= 0;
			int portDelim = baseStreamName.indexOf("");
			if (!hasPort && portDelim >= 0)
			{
				baseStreamName.substring(portDelim + 1);
				baseStreamName = baseStreamName.substring(0, portDelim);
			}
			fileName = baseStreamName;
			fileType = ext;

			// Needs fileName and fileType set just above.
			mediaReader = openMediaReader(publisher.getAppInstance());
			cursor = new PlaylistCursor();
			writeOffsets = new long[8];
			
			debug = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();			

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.copyValueOf("", -45 - -27) + e.toString());
		}
	}

	/**
	 * The reader is picked by the lowercased extension and returns null when none matches.
	 * Otherwise it is initialised and opened on the application's storage path.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance)
	{
		String ext = fileType.toLowerCase();
		IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
		if (mediaReader != null)
		{
			String streamStoragePath = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, this.publisher.getStream(), fileType, streamStoragePath, fileName);
			mediaReader.open(streamStoragePath, fileName);
		}
		return mediaReader;
	}

	public boolean seek(long timecode)
	{
		// Uses flag value 3.
		return seek(timecode, 3);
	}

	public boolean seek(long timecode, int flags)
	{
		if (this.mediaReader.isOpen())
		{
			PlaylistSeekResult seekResults = this.mediaReader.seek(timecode, flags);
			// A null result leaves both the reader position and seekTimecode unchanged.
			if (seekResults != null)
			{
				long timecodeResult = 0;
				// Positions on the video stream when a valid video position exists
				switch (1)
				{
					case 1:
						if (seekResults.getVideoStreamPos() != null && seekResults.getVideoStreamPos().isValid())
						{
							timecodeResult = seekResults.getResultVideoTimecode();
							this.mediaReader.setStreamPosition(seekResults.getVideoStreamPos());
							break;
						}
						timecodeResult = seekResults.getResultTimecode();
						this.mediaReader.setStreamPosition(seekResults.getStreamPos());
						break;
					case 3:
						timecodeResult = seekResults.getResultTimecode();
						this.mediaReader.setStreamPosition(seekResults.getStreamPos());
						break;
					case 4:
						timecodeResult = seekResults.getResultTimecode();
						this.mediaReader.setStreamPosition(seekResults.getStreamPos());
						break;
					default:
						break;
				}
				// Becomes the zero point for both pacing and outgoing timecodes in play.
				this.seekTimecode = timecodeResult;
			}
		}
		return false;
	}

	public boolean play(Publisher publisher)
	{
		// Stays true if an exception is caught below.
		boolean bHasData = true;
		if (realTimeStart == -1)
			realTimeStart = System.currentTimeMillis();
		try
		{
			long currTimecode = System.currentTimeMillis();
			// Example: seekTimecode 60000 and 2500 ms since realTimeStart give 62500 as the read
			// limit.
			long clientTimecode = seekTimecode + (currTimecode - realTimeStart);
			if (mediaReader.isOpen())
			{
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = cursor.getWriteResults();

				writeControl.setMaxTC(clientTimecode);
				List<AMFPacket> packets = new ArrayList<AMFPacket>();
				mediaReader.writePackets(packets, cursor, writeControl, writeResults, writeOffsets, null);
				// The packets gathered on the call that hits the end are still sent below.
				bHasData = !writeResults.isHitEnd();
				for (AMFPacket pkt : packets)
				{
					// Example: a packet at 62000 after a seek to 60000 goes out at 2000 plus
					// offset. Packets before the seek point are skipped.
					long timecode = pkt.getAbsTimecode() - seekTimecode;
					if (timecode < 0)
						continue;
					if (duration > 0 && timecode > duration)
					{
						// Ends play at once; the rest of this batch is not sent.
						return false;
					}
					timecode += offset;
					// Sent once, stamped with the first forwarded packet's timecode. The flag
					// clears even if reading metadata throws.
					if (pendingMetadata)
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metaData = mediaReader.getMetadata();
								for(ByteBuffer metaDataBuffer :metaData)
								{
									// Takes the whole backing array, whatever the buffer's
									// position or limit.
									byte[]  data = metaDataBuffer.array();
									if (data == null)
										continue;
									if (debug)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.equals(59 * 39, "") + timecode);							
									publisher.addDataData(data, data.length, timecode);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.equals(27 * 37, "") + e.toString());
								e.printStackTrace();
							}
						}
						pendingMetadata = false;
					}
					// Packet types other than 8, 9, 15 and 18 are dropped.
					switch (pkt.getType())
					{
						case 8:
							if (debug)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.equals(315/82,"")+timecode);
							publisher.addAudioData(pkt.getData(), pkt.getSize(), timecode);
							break;
						case 9:
							if (debug)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.equals(92-80,"")+(FLVUtils.isVideoKeyFrame(pkt)?"":"")+""+timecode);
							publisher.addVideoData(pkt.getData(), pkt.getSize(), timecode);
							break;
						case 15:
						case 18:
							if (debug)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.equals(106+35,"")+timecode);
							publisher.addDataData(pkt.getData(), pkt.getSize(), timecode);
							break;
					}
				}
			}
			else
			{
				bHasData = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.copyValueOf("", 1162/190) + e.toString());
			e.printStackTrace();
		}

		return bHasData;
	}

	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			// Cleared so that a second close does nothing.
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.equals(41*37,"") + e.toString());
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStart)
	{
		// Moves the pacing base; the -1 default lets the first play call set it.
		this.realTimeStart = realTimeStart;
	}

}
