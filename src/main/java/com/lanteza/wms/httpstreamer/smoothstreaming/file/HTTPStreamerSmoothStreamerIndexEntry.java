/*
 * Describes one rendition in a Smooth Streaming index: its name, extension, bitrate label, audio
 * and video flags, bitrates, play window, media info and fragment maps. open builds a disconnected
 * media stream and asks MediaReaderFactory for a reader chosen by extension. If that reader
 * implements IMediaReaderSmoothStreamer, open configures it, opens it and hands it this entry.
 * getAudioFragment and getVideoFragment then delegate to that reader until close releases it.
 * mediaReaderLock guards both reader references, so reads, isOpen and close never see a half-set
 * pair.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	
	protected String streamName = null;
	protected String streamExt = null;
	
	protected String bitrate = null;
	protected String playlistBitrate = null;
	
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	
	/**
	 * Default type 9; the playlist index builds video entries from type 9 renditions and audio
	 * entries from type 8.
	 */
	protected int entryType = 9;
	
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;
	
	protected IMediaStream stream = null;
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	/**
	 * Guards baseReader and mediaReader; they are always set or cleared together under it.
	 */
	protected Object mediaReaderLock = new Object();
	
	protected int index = 0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}
	
	/**
	 * True only when both stream name and extension are equal. A null name or extension on this
	 * entry gives false. The argument must be non-null, or a NullPointerException is thrown.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if (this.streamName == null)
			return false;
		
		if (this.streamExt == null)
			return false;
		
		if (this.streamName.equals(entry.streamName) && this.streamExt.equals(entry.streamExt))
			return true;
		
		return false;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public boolean isVideo()
	{
		return isVideo;
	}
	
	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}
	
	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}
	
	/**
	 * Closes the underlying reader and ignores any failure from that close. It then clears both
	 * references under the lock, so isOpen turns false even if closing threw.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (baseReader != null)
				{
					try
					{
						baseReader.close();
					}
					catch (Exception e)
					{
					}
				}
				
				baseReader = null;
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(FileChunk.equals(33 - 5, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Open means a Smooth Streaming reader is attached; open and close set or clear it together
	 * with baseReader.
	 */
	public boolean isOpen()
	{
		synchronized (mediaReaderLock)
		{
			return mediaReader != null;
		}
	}
	
	/**
	 * Needs the stream name and extension set first. Any exception is logged and the entry is left
	 * closed.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int smMajorVersion, int smMinorVersion)
	{
		try
		{
			String pathName = getStreamName();
			String fileExt = getStreamExt();

			MediaStreamMap mediaStreams = appInstance.getStreams();
			
			// The disconnected stream gives the reader an application context and session without
			// a live publisher.
			stream = new MediaStreamDisconnected();
			stream.init(mediaStreams, 0, new WMSProperties());
			
			stream.setName(pathName, null, fileExt, null, 0, -1, 1);
			stream.setHTTPStreamerSession(httpSession);
		
			String readerFileExt = this.streamExt + FileChunk.equals(29 - -42, "");
			
			// Returns null, or a reader lacking the Smooth Streaming interface, when no registered
			// reader matches; either way no reader is attached.
			IMediaReader mreader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), readerFileExt);
			if (mreader != null && mreader instanceof IMediaReaderSmoothStreamer)
			{
				String sourceDir = appInstance.getStreamStoragePath();
				IMediaReaderSmoothStreamer smoothReader = (IMediaReaderSmoothStreamer)mreader;
				
				smoothReader.setSmoothVideo(isVideo);
				smoothReader.setSmoothAudio(isAudio);
				smoothReader.setSmoothStreamingMediaMajorVersion(smMajorVersion);
				smoothReader.setSmoothStreamingMediaMinorVersion(smMinorVersion);
				smoothReader.setHttpStreamerSession(httpSession);
	
				// The setters must run before init, init before open, and indexEntry(this) only
				// after the source is open.
				smoothReader.init(appInstance, stream, readerFileExt, sourceDir, pathName);
				smoothReader.open(sourceDir, pathName);
				smoothReader.indexEntry(this);
				
				// References are published only after a successful open, so an exception in init
				// or open leaves the entry closed.
				synchronized (mediaReaderLock)
				{
					baseReader = mreader;
					mediaReader = smoothReader;
				}
				
				
			}
			
			// Without a reader, both flags are cleared so the entry reports neither audio nor
			// video.
			boolean empty = false;
			synchronized (mediaReaderLock)
			{
				empty = mediaReader == null;
			}
			
			if (empty)
			{
				setVideo(false);
				setAudio(false);
			}



		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.copyValueOf("", -58 - 36) + e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Builds a new list that holds only the first fragment, with the same buffer and offset and a
	 * length 8 bytes shorter. Any later fragments are not copied. For example, a 100-byte first
	 * fragment gives one 92-byte fragment. A first fragment of 8 bytes or fewer, or an empty
	 * input, gives an empty list.
	 */
	private final PacketFragmentList stripFragmentHeader(PacketFragmentList pfList)
	{
		PacketFragmentList strippedList = new PacketFragmentList();
		List<IPacketFragment> pFragments = pfList.getFragments();
		
		if (pFragments.size() > 0)
		{
			int firstChunkHeaderLen = 8;
			IPacketFragment firstChunk = pFragments.get(0);
			if (firstChunk.getLen() > firstChunkHeaderLen)
				strippedList.addPacketFragment(new PacketFragment(firstChunk.getBuffer(), firstChunk.getOffset(), firstChunk.getLen()-firstChunkHeaderLen));
		}
			
		return strippedList;
	}
	

		
	/**
	 * The reader is called while the lock is held, so close cannot clear it mid-read. Returns null
	 * when the entry is closed or the reader yields nothing. Header stripping runs outside the
	 * lock on the returned list.
	 */
	public PacketFragmentList getAudioFragment(long sampleTime, boolean stripHeader)
	{
		PacketFragmentList fragList = null;
		
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				fragList = mediaReader.getAudioFragment(this, sampleTime);
		}
		
		if (fragList != null && stripHeader)
			fragList = stripFragmentHeader(fragList);
		
		return fragList;
	}
	
	/**
	 * Same locking, null and stripping rules as getAudioFragment, but for video.
	 */
	public PacketFragmentList getVideoFragment(long sampleTime, boolean stripHeader)
	{
		PacketFragmentList fragList = null;
		
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				fragList = mediaReader.getVideoFragment(this, sampleTime);
		}
		
		if (fragList != null && stripHeader)
			fragList = stripFragmentHeader(fragList);
		
		return fragList;
	}
	
	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}
	
	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}
	
	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so callers only need to test for null.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
        if (playlistBitrate != null)
        {
    		if (playlistBitrate.length() == 0)
    			playlistBitrate = null;
        }
		this.playlistBitrate = playlistBitrate;
	}
	
	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}
	
	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex entryIndex)
	{
		this.streamerIndex = entryIndex;
	}
	
	
	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}
	
	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
