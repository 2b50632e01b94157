/*
 * Serves one on-demand file as HTTP Cupertino chunks: init sets up a detached media stream and
 * reads encryption settings, open picks a media reader for the file's extension, indexFile lets
 * that reader index the file and assigns encryption info to every index item, and fillChunk has
 * the reader fill each chunk with the ID3 header and footer frames before encrypting it. The
 * reader is shared state guarded by one lock, since open and close can replace or drop it while
 * chunks are being filled. Chunks filled before open succeeds, or after close, get no data from a
 * reader but are still encrypted if their item has encryption info.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
    /**
     * Set only by open, and only when the factory's reader implements IMediaReaderCupertino; null
     * before open, after close, or when open fails.
     */
    private IMediaReaderCupertino mediaReader = null;
    /**
     * Guards every read and write of mediaReader.
     */
    private Object lock = new Object();
    
    private String encUrlPrefix = null;
    private String encKeyPath = null;
    
	/**
	 * Separate header and footer frame sets for video and audio-only chunks; fillChunk and
	 * getID3Bitrate pick a pair by the isAudio flag.
	 */
	private ID3Frames headerId3Frames = new ID3Frames();
	private ID3Frames footerId3Frames = new ID3Frames();
	private ID3Frames headerAudioId3Frames = new ID3Frames();
	private ID3Frames footerAudioId3Frames = new ID3Frames();
	
    /**
     * True lets the module hooks supply or change keys for the whole file and for each chunk; see
     * indexFile and fillChunk.
     */
    private boolean encryptionEnabled = false;

	/**
	 * The index file path from init, URL-encoded into the key URL built in indexFile.
	 */
	private String sourcePath = null;

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk,boolean isAudio)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, indexItem, chunk, isAudio);
		// Audio-only chunks get the audio frame pair, all others the main pair.
		ID3Frames id3FramesHeader = isAudio?headerAudioId3Frames:headerId3Frames;
		ID3Frames id3FramesFooter = isAudio?footerAudioId3Frames:footerId3Frames;
		
		// the reader may be swapped or closed by open()/close() on another thread
		synchronized(lock)
		{
			if (mediaReader != null)
			{
				mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext, this, indexItem, chunk, isAudio, id3FramesHeader, id3FramesFooter);
			}
		}
		
		// Encryption runs after the reader has filled the chunk, so the ID3 frames are encrypted
		// together with the media data.
		CupertinoEncInfo encInfo = indexItem.getEncInfo();
		if (encInfo != null)
		{
			if (encryptionEnabled)
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, chunk.getChunkIndex(), 3);
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encInfo);
		}
		
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, indexItem, chunk, isAudio);			

	}
	
	@Override
	public void init(IHTTPStreamerApplicationContext appCtx,IHTTPStreamerSession httpSession,String indexFilePath,String streamExt,String streamName,long segmentStartTime,long segmentEndTime)
	{
		super.init(appCtx, httpSession, indexFilePath, streamExt, streamName, segmentStartTime, segmentEndTime);			
		
        MediaStreamMap streams = appInstance.getStreams();
        // Built without a live source, so the reader created in open has a stream that carries the
        // name, extension and HTTP session.
        stream = new MediaStreamDisconnected();
        stream.init(streams, 0, new WMSProperties());
        stream.setName(streamName, null, streamExt, null, 0, -1, 1);			
        stream.setHTTPStreamerSession(httpSession);

        sourcePath = indexFilePath;
        
        // read property for encryption on this vod file
        WMSProperties wmsPropsCtx = appCtx.getProperties();
        WMSProperties wmsPropsApp = appInstance.getProperties();

        // Each setting is read from the context properties first and then from the application
        // properties, with the value so far as the default, so an application value overrides the
        // context value and neither changes the field when absent.
        encUrlPrefix = wmsPropsCtx.getPropertyStr(Base64.copyValueOf("", -38 - 54), encUrlPrefix);
        encUrlPrefix = wmsPropsApp.getPropertyStr(Base64.copyValueOf("", 780 / 145), encUrlPrefix);
        
        encKeyPath = wmsPropsCtx.getPropertyStr(Base64.copyValueOf("", 211 / 46), encKeyPath);
        encKeyPath = wmsPropsApp.getPropertyStr(Base64.copyValueOf("", -36 - 2), encKeyPath);
        
        encryptionEnabled = wmsPropsCtx.getPropertyBoolean(FileChunk.equals(43 * 53, ""), encryptionEnabled);
        encryptionEnabled = wmsPropsApp.getPropertyBoolean(FileChunk.equals(41 - 40, ""), encryptionEnabled);
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// the reader may be swapped or closed by open()/close() on another thread
		synchronized(lock)
		{
			if (mediaReader != null)
			{
				mediaReader.indexFile(this);
			}
		}
		
		// Used only in the log lines below.
		String wowzaStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
				
		// Three sources for the file-wide key: the hooks when encryption is enabled (mode 1, index
		// -1), a key from the HTTP streamer context when a URL prefix is set, or otherwise the
		// application's default encryption info.
		if (encryptionEnabled)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, encInfo, -1L, 1);
			if (encInfo.isValid())
				this.encInfo = encInfo;
		}
		else if (encUrlPrefix != null)
		{
			// With no key from the context, encInfo keeps whatever value it had before.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				if (httpSession != null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, encKey);
				String encUrl = encUrlPrefix;
				if (!encUrl.endsWith(""))
					encUrl += "";
				encUrl += appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(sourcePath)+FileChunk.equals(595 / 152, "");
				// The key is stored both as hex text and as raw bytes, and the URL is built from
				// the prefix, the application and instance names, and the encoded source path.
				this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
				this.encInfo.setInternal(true);
			}
		}
		else
			this.encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);

		if (this.encInfo != null)
		{
			if (this.encInfo.getEncKey() != null)
			{
				// Only the part of the key text from character 28 on is logged.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", -4 + 38)+wowzaStreamName+Base64.copyValueOf("", 47 * 13)+this.encInfo.getEncKey().substring(28));
			}
			if (this.encInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(53 * 57, "")+wowzaStreamName+Base64.copyValueOf("", -29 - 46)+this.encInfo.getEncUrl());
			}
		}
		
		long chunkIndex = 0;
		// When hooks are off, every item gets this file-wide value, which may be null.
		CupertinoEncInfo prevEncInfo = this.encInfo;
		for (IHTTPStreamerCupertinoIndexItem chunk : items)
		{			
			if (encryptionEnabled)
			{
				CupertinoEncInfo encInfo = null;
				if (this.encInfo == null) 
					encInfo = new CupertinoEncInfo();
				else
					encInfo = this.encInfo.clone();

				// Chunk numbers given to the hooks start at 1, so they do not clash with the -1 of
				// the file-wide call.
				chunkIndex++;
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, encInfo, chunkIndex, 2);
				// A chunk keeps the last valid info it saw. Example: if the hooks return a new
				// valid key at chunk 4 and invalid info for chunks 5 and 6, chunks 4 to 6 all
				// share the key from chunk 4.
				if (encInfo.isValid() && !encInfo.equals(prevEncInfo))
					prevEncInfo = encInfo;
			}
			
			chunk.setEncInfo(prevEncInfo);
		}
	}

	public void close()
	{
		super.close();
		try
		{
			synchronized(lock)
			{
				if (mediaReader != null)	
					mediaReader.close();
				// Cleared inside the lock, so a fillChunk running at the same moment sees either
				// the old reader or none.
				mediaReader = null;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.copyValueOf("", 19 * 35)+ex.toString());
		}
	}

	public void open()
	{
		super.open();
		synchronized(lock)
		{
			// A reader already open is closed first, so a second open does not keep two readers.
			if (mediaReader != null)
				close();
			mediaReader = null;
		}
		try
		{
			String extLookup = streamExt+FileChunk.equals(-2 + 3, "");
			IMediaReader mr = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(),stream.getStreams().getVHost().getMediaReaders(),extLookup);
			if (mr != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String storagePath = appInstance.getStreamStoragePath();
				// The reader is set up and opened from the application instance's storage path,
				// not from the path passed to init.
				mr.init(appInstance, stream, extLookup, storagePath, streamName);
				mr.open(storagePath, streamName);
				
				// Readers without the Cupertino interface cannot fill chunks, so they are closed
				// and an error is logged instead.
				if (mr instanceof IMediaReaderCupertino)
				{
					synchronized(lock)
					{
						mediaReader = (IMediaReaderCupertino) mr;									
					}
				}
				else
				{
					mr.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.copyValueOf("", 215 / 64)+streamExt+""+streamName);					
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.equals(27 * 45, "")+ex.toString());
		}
	}
	
	public int getID3Bitrate(boolean isAudio)
	{
		int id3Bitrate = 0;
		
		ID3Frames id3FramesHeader = isAudio?headerAudioId3Frames:headerId3Frames;
		ID3Frames id3FramesFooter = isAudio?footerAudioId3Frames:footerId3Frames;

		// Bytes per chunk become bits per second on the assumption that the target is in
		// milliseconds. Example: a 100-byte header and a 10000 target add 100 × 8 × 1000 / 10000 =
		// 80. A target of 0 or less returns 0 and avoids dividing by zero.
		if (chunkDurationTarget > 0)
		{
			// add the header
			id3Bitrate += id3FramesHeader.getSize() * 8L * 1000L / chunkDurationTarget;
			
			// add the footer
			id3Bitrate += id3FramesFooter.getSize() * 8L * 1000L / chunkDurationTarget;
		}
		return id3Bitrate;
	}
	
	public ID3Frames getID3FramesHeader()
	{
		return headerId3Frames;
	}

	public ID3Frames getID3FramesFooter()
	{
		return footerId3Frames;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return headerAudioId3Frames;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return footerAudioId3Frames;
	}
	
	
}
