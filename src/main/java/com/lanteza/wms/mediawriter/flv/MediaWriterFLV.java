/*
 * Each writePackets call opens the stream's file, writes one batch and closes the file again. What
 * spans batches is kept in fields: the last timecode of each packet type, whether a video key
 * frame has been seen, and the duration. A new file either continues from the last timecode of an
 * existing file in append mode, or replaces that file and gets a fresh header. Errors are logged,
 * not thrown.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records a stream to an FLV file: the header with its onMetaData (to which the
 * application's media writer listeners may add), then the audio, video and data
 * packets of each batch in timecode order, and the duration once the last batch is in.
 * The timecodes of a batch are offsets from the last packet written of their type.
 */
public class MediaWriterFLV implements IMediaWriter
{
	private MediaWriterItem mediaWriterItem = null;
	private IMediaStream mediaStream = null;
	/**
	 * Copied into the header of every new file and never cleared between files.
	 */
	private Map<String, Object> extraMetadata = new HashMap<String, Object>();
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	private boolean videoKeyFrameSeen = false;
	/**
	 * Indexed by FLV_TCINDEXAUDIO, FLV_TCINDEXVIDEO and FLV_TCINDEXDATA; passed to
	 * FLVUtils.writePackets and read back afterwards to get the duration.
	 */
	private long[] lastTCs = new long[3];
	private long duration = 0;

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		this.mediaWriterItem = mediaWriterItem;
	}

	public void setParent(IMediaStream mediaStream)
	{
		this.mediaStream = mediaStream;
	}

	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key, value);
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	public long getDuration()
	{
		return duration;
	}

	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, boolean newFile, boolean lastBatch)
	{
		File file = mediaStream.getStreamFileForWrite();
		IApplicationInstance appInstance = mediaStream.getStreams() == null ? null : mediaStream.getStreams().getAppInstance();
		OutputStream out = null;
		try
		{
			boolean writeHeader = false;
			if (newFile)
			{
				// A new file resets the key frame wait and the timecodes of all three types.
				videoKeyFrameSeen = false;
				lastTCs = new long[3];
				if (file.exists() && mediaStream.isAppend())
				{
					// In append mode all three types continue from the existing file's last
					// timecode, and no header is written.
					long lastTC = FLVUtils.getLastTC(file);
					for (int i = 0; i < lastTCs.length; i++)
						lastTCs[i] = lastTC;
				}
				else
				{
					if (file.exists())
					{
						// Otherwise an existing file is versioned or deleted, and the new file
						// starts with a header.
						if (versionFile)
							FileUtils.versionFile(file);
						else
							file.delete();
					}
					writeHeader = true;
				}
			}

			// Until a key frame is seen, each batch loses its leading video; after that video
			// passes unchanged until the next new file.
			if (waitForVideoKeyFrame && !videoKeyFrameSeen)
				dropVideoBeforeKeyFrame(videoBuffers, videoTimecodes);

			File dir = file.getParentFile();
			if (dir != null && !dir.exists())
				dir.mkdirs();
			// Opens for append unless a header is written, so each batch after the first adds to
			// the file.
			out = new BufferedOutputStream(new FileOutputStream(file, !writeHeader));
			if (writeHeader)
			{
				// A copy, so listeners add to this file's header only and not to extraMetadata.
				Map<String, Object> metadata = new HashMap<String, Object>(extraMetadata);
				if (appInstance != null)
					appInstance.notifyMediaWriterOnFLVAddMetadata(mediaStream, metadata);
				FLVUtils.writeHeader(out, 0, metadata);
			}
			FLVUtils.writePackets(out, audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, dataTypes, lastTCs);
			out.close();
			out = null;

			// Example: last timecodes of 9980 audio, 10000 video and 0 data give 10000, written as
			// 10.0 on the last batch.
			duration = Math.max(lastTCs[FLVUtils.FLV_TCINDEXAUDIO], Math.max(lastTCs[FLVUtils.FLV_TCINDEXVIDEO], lastTCs[FLVUtils.FLV_TCINDEXDATA]));
			if (lastBatch)
			{
				// Runs only on the last batch, after the batch has been written and the stream
				// closed.
				FLVUtils.writeDuration(file, duration / 1000.0);
				if (appInstance != null)
					appInstance.notifyMediaWriterOnWriteComplete(mediaStream, file);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error("MediaWriterFLV.writePackets[" + file + "]: " + e.toString());
		}
		finally
		{
			if (out != null)
			{
				// Reached with an open stream only after an exception; errors from close are
				// ignored.
				try { out.close(); } catch (Exception e) {}
			}
		}
	}

	/**
	 * Drops the video of a batch up to its first key frame; the offset of the dropped
	 * frames goes to the key frame so that it keeps its timecode.
	 */
	private void dropVideoBeforeKeyFrame(List videoBuffers, List videoTimecodes)
	{
		long dropped = 0;
		while (videoBuffers.size() > 0)
		{
			ByteBuffer frame = (ByteBuffer)videoBuffers.get(0);
			// Example: offsets 33, 33 and 34 with the key frame third give the key frame an offset
			// of 100.
			dropped += ((Long)videoTimecodes.get(0)).longValue();
			if (FLVUtils.isVideoKeyFrame(frame))
			{
				videoTimecodes.set(0, new Long(dropped));
				videoKeyFrameSeen = true;
				return;
			}
			videoBuffers.remove(0);
			videoTimecodes.remove(0);
		}
		// With no key frame in the batch all video is dropped, and the video timecode moves ahead
		// by the summed offsets, so later offsets still count from the right time.
		lastTCs[FLVUtils.FLV_TCINDEXVIDEO] += dropped;
	}
}
