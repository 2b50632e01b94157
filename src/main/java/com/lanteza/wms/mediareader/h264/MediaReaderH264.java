/*
 * Streams the samples of an MP4/QuickTime-style file that QTUtils parses into a container of moov,
 * trak and stbl atoms. init() creates two random-access readers, and open() parses the index into
 * container, builds an H264Cursor over the chosen video, audio and data tracks, and calls
 * readMetadata() to build an AMF metadata list. Callers then call writePackets (plain, fast-play
 * or packet-list form) or writeGeneratedKeyFrame again and again; each call walks the shared
 * cursor under lock, resends codec configuration when a sample's description changes, and emits
 * each sample as RTMP chunks or as AMFPacket objects. Sample bytes come from a chain of read-ahead
 * requests run on the host I/O scheduler and fetched through getReadAheadPacket. seek,
 * setStreamPosition and rewind move the same cursor between write calls.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Implements IQTDataDataToAMF as well, so by default the reader converts its own timed-text data
 * samples (see dataDataToAMFHandler and dataDataToAMF).
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF
{
	/**
	 * Must be set through setMediaReaderItem before init, because init reads the file extension
	 * from it without a null check.
	 */
	protected MediaReaderItem mediaReaderItem = null;
	
	protected IMediaStream stream = null;
	/**
	 * Monitor that every write loop and open() synchronize on; init swaps it for the stream object
	 * when one is given, so cursor moves serialize with other code locked on that stream.
	 */
	protected Object lock = new Object();

	/**
	 * Lower-cased in init and then copied into mediaReaderExt, so both end up holding the same
	 * lower-case value.
	 */
	protected String mediaReaderType = FileChunk.equals(3 - -61, "");
	protected String mediaReaderExt = Base64.copyValueOf("", 9 * 17);

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.copyValueOf("", 1020 / 190);

	/**
	 * Parsed atom tree; non-null exactly while the reader counts as open, and most methods return
	 * early or write nothing when it is null.
	 */
	protected QTMediaContainer container = null;

	/**
	 * Interleaving cursor over the selected video, audio and data tracks; getCurrentType,
	 * getSample and getTimeMillis describe the sample it points at, and writers advance it one
	 * sample per loop pass.
	 */
	protected H264Cursor cursor = null;
	/**
	 * Passed to the H264Cursor constructor in open(), so setCursorType only takes effect on the
	 * next open.
	 */
	protected int cursorType = 2;
	
	/**
	 * A second cursor used only to plan read-ahead requests, so scheduling future reads never
	 * moves the playback cursor.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * currReadAhead is the request whose buffered samples are being consumed; nextReadAhead is one
	 * started early once consumption passes a trigger point.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, exhausted read-ahead requests are kept in readAheadCache and reused by
	 * tiggerNextReadAhead instead of allocating new ones.
	 */
	protected boolean cacheReadAhead = false;
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	/**
	 * Bytes of sample data gathered per read-ahead request; the trigger defaults to half of it,
	 * for example 65536 gives 32768.
	 */
	protected int readAheadSize = 65536;
	protected int readAheadTrigger = readAheadSize / 2;
	
	/**
	 * Used as the parse context's index buffer size and, with bufferSeekIO, as the buffer size of
	 * the wrapper around the index reader (with half of it as its second argument).
	 */
	protected int indexBufferSize = 16384;

	// false: use the encoded frame width and height
	// true: use the display width and height
	protected boolean useDisplaySize = true;	
	
	/**
	 * Two readers on the same file: videoFileStream serves sample reads for playback,
	 * metaFileStream serves index parsing and may be closed and nulled at the end of open().
	 */
	protected IRandomAccessReader videoFileStream = null;
	protected IRandomAccessReader metaFileStream = null;

	/**
	 * Holds one ByteBuffer with the serialized metadata list after readMetadata; null before open
	 * and after close.
	 */
	protected List metaData = null;

	/**
	 * Duration in milliseconds filled by readMetadata; -1 tells getDuration to parse the file
	 * itself.
	 */
	protected long duration = -1;
    protected long length = 0;

	/**
	 * Sample counts copied from the cursor in open(); -1 while closed. videoSampleCount lets
	 * writePackets spot the last video sample.
	 */
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;
	
	/**
	 * Scratch buffer for chunk headers and codec prefixes, grown by checkWorkBuffer to the write
	 * control's chunk size before each write pass.
	 */
	protected byte chunkWorkBuffer[] = null;
	/**
	 * Shared header slots for the sample being written: [0] packet type, [1] payload length, [2]
	 * timecode in ms (absolute or delta), [3] first payload byte from getFirstByte.
	 */
	protected int chunkHeaderValues[] = null;
	
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	/**
	 * Set by startPlayback and consumed (reset to false) by the next writeGeneratedKeyFrame, so
	 * the enhanced-seek markers go out at most once per playback start.
	 */
	protected boolean doSendEnhanceSeek = false;
	/**
	 * Keeps open() from logging the same failure again on each retry; a successful reader open
	 * clears it.
	 */
	protected boolean errorReported = false;
	
	/**
	 * First payload byte of audio packets and the length of the audio prefix; readMetadata may
	 * switch them to 47 and 1, and directOutput and getFramePacket use audioExtraSize as the audio
	 * prefix size.
	 */
	protected int audioType = 175;
	protected int audioExtraSize = 2;
	protected String randomAccessReaderClass = FileChunk.equals(61 - -18, "");
	protected IApplicationInstance appInstance = null;
	/**
	 * Compared with 7 in writePackets: when the stream does not receive video and this equals 7,
	 * video frames are still written but with empty payloads.
	 */
	protected int videoCodec = 7;
	/**
	 * The packet-list writePackets only builds audio config packets while this is 10; readMetadata
	 * may change it to 2.
	 */
	protected int audioCodec = 10;
	/**
	 * Passed into the parse context so the parser can skip audio or video tracks.
	 */
	protected boolean openAudioTrack = true;
	protected boolean  openVideoTrack = true;
	/**
	 * Index, among tracks of the same kind, of the track that open() hands to the cursor; set
	 * these before open().
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = 0;
	/**
	 * Charset used by dataDataToAMF to decode timed-text samples; an unknown charset leaves the
	 * text empty.
	 */
	protected String trackDataCharSet = FileChunk.equals(503 / 128, "");
	/**
	 * Sample number of the data sample whose AMF content readMetadata merged into the metadata;
	 * writers skip that sample so its content is not sent a second time. -1 when none was found.
	 */
	protected long onMetadataSample = -1;
	/**
	 * When true, the index is parsed through a ScheduledRandomAccessReaderWrapper rather than
	 * straight from metaFileStream.
	 */
	protected boolean bufferSeekIO = false;
	
	/**
	 * Handed to each new read-ahead request so data samples can be turned into AMF while they are
	 * read.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	
	public MediaReaderH264()
	{
		// Only five header slots are kept; writers index slots 0 to 3 of it.
		chunkHeaderValues = new int[5];
	}

	static long unsetValue = -1;
	
	/**
	 * Reads tuning values from the properties, keeping the current field value as the default for
	 * each key.
	 */
	public void setProperties(WMSProperties props)
	{
		readAheadSize = props.getPropertyInt(FileChunk.equals(58 - 55, ""), readAheadSize);
		// Resets the trigger to half the possibly new size before reading its own key, so a
		// configured size without an explicit trigger still gets a half-size trigger.
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = props.getPropertyInt(Base64.copyValueOf("", 64 + 120), readAheadTrigger);
		indexBufferSize = props.getPropertyInt(FileChunk.equals(38 - -31, ""), indexBufferSize);
		cacheReadAhead = props.getPropertyBoolean(Base64.copyValueOf("", 31 - -25), cacheReadAhead);
		randomAccessReaderClass = props.getPropertyStr(FileChunk.equals(69 - 40, ""), randomAccessReaderClass);
		useDisplaySize = props.getPropertyBoolean(FileChunk.equals(15 + 118, ""), useDisplaySize);
		bufferSeekIO = props.getPropertyBoolean(Base64.copyValueOf("", 41 - -19), bufferSeekIO);
		// A second key is read with the first key's result as its default, so when both are set
		// the second one wins.
		bufferSeekIO = props.getPropertyBoolean(FileChunk.equals(96 + 44, ""), bufferSeekIO);
		
		if(WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.copyValueOf("", 800 / 115)+this.readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.copyValueOf("", 396 / 71)+this.readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.copyValueOf("", 32 - 44)+this.indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.copyValueOf("", 11 + 31)+this.randomAccessReaderClass);
		}
	}

	/**
	 * Needs to run before init, which reads the file extension from this item.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem) 
 	{
		this.mediaReaderItem = mediaReaderItem;
	}	
	
	/**
	 * Stores context and builds both readers through the factory with the same path, name and
	 * extension; nothing is opened until open().
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// The stream becomes the shared monitor when present; with a null stream the private lock
		// object stays in use.
		this.lock = this.stream != null?this.stream:this.lock;
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();
		
		this.metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, this.mediaExtension, stream);
		this.videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, this.mediaExtension, stream);

		appInstance.notifyMediaReaderInit(this, stream);
	}
	
	/**
	 * Opens both readers, parses the index, builds the cursor and metadata; on any failure
	 * container ends up null, so isOpen() reports false and the writers do nothing.
	 */
	public void open(String streamName, String typeStr)
	{
		synchronized(lock)
		{
			// Reopening an open reader closes it first, which also resets cursor, metadata and
			// counts.
			if (metaFileStream.isOpen())
				close();

			try
			{
				metaFileStream.open();
				videoFileStream.open();
				errorReported = false;
			}
			catch(Exception e)
			{
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.copyValueOf("", 42 - -63) + e.toString(), null, Base64.copyValueOf("", 156 / 32), "", 404, mediaName);
				}
	
				errorReported = true;
			}

			// A reader that failed to open leaves the method before parsing; the warning was
			// already logged once above.
			if (metaFileStream == null || !metaFileStream.isOpen()) return;
			try
			{
                length = metaFileStream.length(); 
                
				QTParseContext parseContext = new QTParseContext();
				// The parse context carries the client id, buffer size, track filters and index
				// reader into QTUtils.parseQTMediaContainer.
				parseContext.setClientId(stream.getClientId());
				parseContext.setIndexBufferSize(indexBufferSize);
				parseContext.setParseAudioTrack(openAudioTrack);
				parseContext.setParseVideoTrack(openVideoTrack);
				parseContext.setIndexFilePtr(metaFileStream);
				
				IRandomAccessReader indexFileReader = metaFileStream;
				if(bufferSeekIO)
				{
					// With bufferSeekIO the index is read through a scheduled buffering wrapper
					// that is opened here and closed again right after parsing.
					indexFileReader = new ScheduledRandomAccessReaderWrapper(stream, metaFileStream, indexBufferSize, indexBufferSize/2);
					indexFileReader.open();
				}
				
				container = QTUtils.parseQTMediaContainer(indexFileReader, indexFileReader.length(), parseContext);
					
				if(bufferSeekIO)
				{
					indexFileReader.close();
					indexFileReader = null;
				}

				if (container != null)
				{
					appInstance.notifyMediaReaderOpen(this, this.stream);
					// Picks the configured track of each kind; the cursor interleaves these three
					// tracks in order.
					QTAtomtrak atomtrakVideo = container.getMoovAtom().getVideoTrack(trackIndexVideo);
					QTAtomtrak atomtrakAudio = container.getMoovAtom().getAudioTrack(trackIndexAudio);
					QTAtomtrak atomtrakData = container.getMoovAtom().getDataTrack(trackIndexData);
					
					cursor = new H264Cursor(atomtrakVideo, atomtrakAudio, atomtrakData, cursorType);
					if (cursor != null)
					{
						videoSampleCount = cursor.getVideoSampleCount();
						audioSampleCount = cursor.getAudioSampleCount();
						dataSampleCount = cursor.getDataSampleCount();
					}
					
					// Must run after the cursor exists, because it scans the first data samples
					// and then restores the cursor position.
					readMetadata();
					
					appInstance.notifyMediaReaderExtractMetaData(this, this.stream);
					
					// remove the index reader
					if (parseContext.getIndexRefCount() <= 0)
					{
						// The index reader is released once the parse context reports no remaining
						// references; after this close() skips it because it is null.
						metaFileStream.close();
						metaFileStream = null;
					}
				}

				// A file that opened but did not parse logs one warning with status 500; read or
				// parse exceptions log with status 404 and clear container.
				if (container == null)
				{
					if (!errorReported)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.equals(1407 / 234, ""), null, FileChunk.equals(1637 / 243, ""), "", 500, mediaName);
					}

					errorReported = true;
				}
			}
			catch(Exception e)
			{
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.equals(1225 / 184, "") + e.toString(), null, FileChunk.equals(211 / 32, ""), "", 404, mediaName);
				}

				errorReported = true;
				container = null;
			}
		}
	}
	
	public boolean isOpen()
	{
		return container != null;
	}

	/**
	 * Drops the container first so isOpen() turns false at once, then closes readers and cursor;
	 * close errors are only logged and the fields are reset regardless. appInstance must be set,
	 * since the close notice is sent unconditionally.
	 */
	public void close()
	{
		container = null;
		try
		{
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null)
				cursor.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.equals(724 / 171, "") + e.toString());
		}
		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
        length = 0;
		this.onMetadataSample = -1;
		
		appInstance.notifyMediaReaderClose(this, this.stream);
	}

	/**
	 * Builds the metadata list: AMF values from an early data sample, a per-track description
	 * array, audio channels and rate, frame rate, codec profile and level, codec names, frame
	 * sizes, the moov data offset and the duration. Also fills this.duration in milliseconds.
	 */
	protected void readMetadata()
	{
		if (container == null)
		{
			metaData = null;
			return;
		}

		metaData = new ArrayList();
		AMFDataMixedArray metaArray = new AMFDataMixedArray();

		QTAtommoov qtAtomMOOV = null;
		QTAtomtrak qtAtomTRAKVideo = null;
		QTAtomtrak qtAtomTRAKAudio = null;
		QTAtomstbl videoSTBL = null;
		QTAtomstbl audioSTBL = null;

		qtAtomMOOV = container.getMoovAtom();
		qtAtomTRAKVideo = qtAtomMOOV.getVideoTrack(trackIndexVideo);
		if (qtAtomTRAKVideo != null)
			videoSTBL = qtAtomTRAKVideo.getMdiaAtom().getMinfAtom().getStblAtom();
		qtAtomTRAKAudio = qtAtomMOOV.getAudioTrack(trackIndexAudio);
		if (qtAtomTRAKAudio != null)
			audioSTBL = qtAtomTRAKAudio.getMdiaAtom().getMinfAtom().getStblAtom();

		// read meta data from the first data samples
		if (cursor != null && cursor.getDataSampleCount() > 0)
		{
			// The scan below moves the shared cursor, so its position is saved and put back at the
			// end.
			IMediaReaderStreamPosition bookmarkPosition = getStreamPosition();	// save current position
			
			// Looks at no more than 10 samples and stops at the first one with time above 0, so
			// only metadata placed at time zero is picked up.
			for(int i=0; i<10; i++)
			{
				int samplePacketType = cursor.getCurrentType();
				long sampleTimeMS = cursor.getTimeMillis();
				
				if (sampleTimeMS > 0) 
					break;
				
				// FLV meta data is chunk type 18
				if (samplePacketType == 18 || samplePacketType == 15)
				{
					try
					{
						long filePos = cursor.getFileLoc();
						long payloadSize = cursor.getSize();
						
						if (payloadSize > 0)
						{
							// The whole payload is read in one buffer; a payload larger than int
							// range would not fit this cast.
							byte chunkBuff[] = new byte[(int)payloadSize];
							
							int readLength = 0;
							// Seek and read run under the reader's monitor so no other thread can
							// move the file position in between.
							synchronized (videoFileStream) 
							{
								videoFileStream.seek(filePos);
                                readLength = videoFileStream.read(chunkBuff, 0, (int)payloadSize);
							}						
		
							// A short read is ignored and the sample contributes nothing.
							if (readLength == payloadSize)
							{
								AMFDataList amfList = new AMFDataList(chunkBuff);
								
								// The first item has to be an AMF string (type 2); one matching
								// leading name is dropped, then the next string must match a
								// second name ignoring case and be followed by an object (3) or
								// mixed array (8) whose entries are merged into metaArray.
								if (amfList != null && amfList.size() > 1 && amfList.get(0).getType() == 2)
								{
									if (amfList.getString(0).equals(FileChunk.equals(11 * 15, "")))
									{
										amfList.remove(0);
									}
									
									if (amfList.size() > 1 && amfList.get(0).getType() == 2 && amfList.getString(0).equalsIgnoreCase(FileChunk.equals(27 - -54, "")))
									{
										int amfDataType = amfList.get(1).getType();
										if (amfDataType == 3 || amfDataType == 8)
										{
											if (amfDataType == 3)
											{
												AMFDataObj amfObj = (AMFDataObj)amfList.get(1);
												for (String key : (List<String>)(List)amfObj.getKeys()) 
												{
													metaArray.put(key, amfObj.get(key));
												}
											}
											else if (amfDataType == 8)
											{
												AMFDataMixedArray amfArray = (AMFDataMixedArray)amfList.get(1);
												for (String key : (List<String>)(List)amfArray.getKeys()) 
												{
													metaArray.put(key, amfArray.get(key));
												}												
											}
											// Remembering the sample lets every writer skip it
											// later.
											this.onMetadataSample = cursor.getSample();
										}
									}
								}
							}
						}
					}
					catch(Exception e)
					{
					}			
				}
				
				// Stops after the first sample that supplied metadata, or when the cursor reaches
				// the end.
				if (this.onMetadataSample >= 0)
					break;
				
				cursor.moveNextSample();
				
				if (cursor.isAtEnd())
					break;
			}
			setStreamPosition(bookmarkPosition);
		}
		
		// add the track descriptions to the meta data
		AMFDataArray trakArray = new AMFDataArray();
		int trakCount = qtAtomMOOV.getTrakCount();
		for(int i=0; i<trakCount; i++)
		{
			QTAtomtrak qtAtomTRAK = qtAtomMOOV.getTrak(i);
			if (qtAtomTRAK != null)
			{
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(Base64.copyValueOf("", 1001 / 227), new AMFDataItem(qtAtomTRAK.getMdiaAtom().getTimescale()));
				trackObj.put(FileChunk.equals(53 * 7, ""), new AMFDataItem(qtAtomTRAK.getMdiaAtom().getDuration()));
				String languageStr = qtAtomTRAK.getLanguageStr();
				if (languageStr.length() <= 0)
					languageStr = FileChunk.equals(642 / 126, "");
				trackObj.put(Base64.copyValueOf("", -51 - 59), new AMFDataItem(languageStr));
				
				AMFDataArray codecArray = new AMFDataArray();
				List dataTypes = qtAtomTRAK.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
				for (Iterator iterator = dataTypes.iterator(); iterator.hasNext();) 
				{
					AMFDataObj codecObj = new AMFDataObj();
					String dataType = (String) iterator.next();
					codecObj.put(Base64.copyValueOf("", 19 * 3), new AMFDataItem(dataType));
					
					// For timed-text entries the text sample setup is added: display flags,
					// justification, background colour, text box, default style and, when present,
					// the font table.
					if (dataType.equals(FileChunk.equals(31 * 51, "")))
					{
						QTTX3GData textSetup = qtAtomTRAK.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
						if (textSetup != null)
						{
							AMFDataObj tx3gObj = new AMFDataObj();
							codecObj.put(Base64.copyValueOf("", 52 + 91), tx3gObj);
							
							AMFDataObj textBoxObj = new AMFDataObj();
							codecObj.put(FileChunk.equals(1068 / 174, ""), textBoxObj);

							codecObj.put(Base64.copyValueOf("", 628 / 101), new AMFDataItem(textSetup.displayFlags));
							codecObj.put(Base64.copyValueOf("", 834 / 149), new AMFDataItem(textSetup.justificationHoriz));
							codecObj.put(Base64.copyValueOf("", 63 + 78), new AMFDataItem(textSetup.justificationVert));
							codecObj.put(FileChunk.equals(95 + 69, ""), new AMFDataItem(textSetup.backgroundColor));
							// The four text box values are written in the order 0, 3, 1, 2 of the
							// textBox array under four separate keys.
							textBoxObj.put(Base64.copyValueOf("", 723 / 142), new AMFDataItem(textSetup.textBox[0]));
							textBoxObj.put(FileChunk.equals(9 - 22, ""), new AMFDataItem(textSetup.textBox[3]));
							textBoxObj.put(FileChunk.equals(-27 - 26, ""), new AMFDataItem(textSetup.textBox[1]));
							textBoxObj.put(FileChunk.equals(81 + 113, ""), new AMFDataItem(textSetup.textBox[2]));
							
							tx3gObj.put(Base64.copyValueOf("", -14 - 41), new AMFDataItem(textSetup.startChar));
							tx3gObj.put(FileChunk.equals(985 / 224, ""), new AMFDataItem(textSetup.endChar));
							tx3gObj.put(Base64.copyValueOf("", 557 / 179), new AMFDataItem(textSetup.fontId));
							tx3gObj.put(FileChunk.equals(226 / 37, ""), new AMFDataItem(textSetup.faceStyleFlags));
							tx3gObj.put(FileChunk.equals(40 - 16, ""), new AMFDataItem(textSetup.fontSize));
							tx3gObj.put(FileChunk.equals(944 / 165, ""), new AMFDataItem(textSetup.textColor));
							if (textSetup.fonts.size() > 0)
							{
								AMFDataObj fontsObj = new AMFDataObj();
								codecObj.put(FileChunk.equals(-41 - 40, ""), fontsObj);
								
								for (Integer fontId : textSetup.fonts.keySet()) 
								{
									QTTX3GFont textFont = textSetup.fonts.get(fontId);

									// Font names are keyed by the font id written as a decimal
									// string.
									fontsObj.put(textFont.fontId+"", new AMFDataItem(textFont.fontName));
								}
							}
						}
					}
					codecArray.add(codecObj);
				}
				trackObj.put(Base64.copyValueOf("", 100 - 69), codecArray);
				
				trakArray.add(trackObj);
			}
		}
		metaArray.put(FileChunk.equals(1111 / 195, ""), trakArray);
		
		// Channel count and sample rate (the audio track timescale) are only present when an audio
		// track exists.
		if (audioSTBL != null)
		{
			metaArray.put(FileChunk.equals(21 - -61, ""), new AMFDataItem(audioSTBL.getAudioChannels()));
			metaArray.put(Base64.copyValueOf("", 15 + 111), new AMFDataItem(qtAtomTRAKAudio.getMdiaAtom().getTimescale()));
		}
		
		// calculate frame rate 
		if (videoSTBL != null)
		{
			double frameRate = 0;

			long timeScale = qtAtomTRAKVideo.getMdiaAtom().getTimescale();
			if (videoSTBL.getTimeToSample() != null)
				frameRate =  (double) timeScale / videoSTBL.getTimeToSample().get(0, 1) ;
			metaArray.put(Base64.copyValueOf("", 52 + 14), new AMFDataItem(frameRate));
		}

		// A fixed value 2.0 is always written.
		metaArray.put(Base64.copyValueOf("", 54 + 64), new AMFDataItem(2.0));

		if (videoSTBL != null)
		{
			AVCCData avccData = videoSTBL.getAVCCData();
			
			if (avccData != null)
			{
				// Profile and level come from the video track's avcC data and are left out when
				// that data is absent.
				metaArray.put(FileChunk.equals(19 * 43, ""), new AMFDataItem(avccData.getAvcLevel()));
				metaArray.put(Base64.copyValueOf("", 1098 / 233), new AMFDataItem(avccData.getAvcProfile()));
			}
		}

		if (audioSTBL != null)
			metaArray.put(Base64.copyValueOf("", -25 - -37), new AMFDataItem((String)audioSTBL.getDataTypes().get(0)));
		if (videoSTBL != null)
			metaArray.put(Base64.copyValueOf("", 417 / 115), new AMFDataItem((String)videoSTBL.getDataTypes().get(0)));
		
		if (videoSTBL != null)
		{
			// useDisplaySize picks which pair goes under the first width and height keys; both
			// pairs are also written under their own keys below.
			if (useDisplaySize)
			{
				metaArray.put(FileChunk.equals(73 + 5, ""), new AMFDataItem(videoSTBL.getDisplayWidth()));
				metaArray.put(FileChunk.equals(-54 - -42, ""), new AMFDataItem(videoSTBL.getDisplayHeight()));
			}
			else
			{
				metaArray.put(Base64.copyValueOf("", 13 + 108), new AMFDataItem(videoSTBL.getFrameWidth()));
				metaArray.put(Base64.copyValueOf("", -35 - -11), new AMFDataItem(videoSTBL.getFrameHeight()));
			}
			metaArray.put(Base64.copyValueOf("", 98 + 58), new AMFDataItem(videoSTBL.getFrameWidth()));
			metaArray.put(FileChunk.equals(1607 / 235, ""), new AMFDataItem(videoSTBL.getFrameHeight()));
			metaArray.put(Base64.copyValueOf("", -11 + 13), new AMFDataItem(videoSTBL.getDisplayWidth()));
			metaArray.put(Base64.copyValueOf("", 2 - -46), new AMFDataItem(videoSTBL.getDisplayHeight()));
			double frameRate = videoSTBL.getFrameRate();
			if (frameRate > 0)
				metaArray.put(Base64.copyValueOf("", 1117 / 237), new AMFDataItem(frameRate));
		}

		// Offset of the moov atom plus its 8-byte header (32-bit size and 4-character type).
		metaArray.put(Base64.copyValueOf("", 1014 / 213), new AMFDataItem(container.getMoovAtom().getOffset()+8L));

		double audioDuration = 0;
		if (qtAtomTRAKAudio != null)
		{
			long timeScale = qtAtomTRAKAudio.getMdiaAtom().getTimescale();
			long timeDuration = qtAtomTRAKAudio.getMdiaAtom().getDuration();
			// Track duration in seconds is duration over timescale; for example 441000 / 44100
			// gives 10.0.
			audioDuration =  (double) timeDuration / timeScale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.copyValueOf("", -61 - -48)+ audioDuration +""+timeScale+""+timeDuration);
		}
		double videoDuration = 0;
		if (qtAtomTRAKVideo != null)
		{
			long timeScale = qtAtomTRAKVideo.getMdiaAtom().getTimescale();
			long timeDuration = qtAtomTRAKVideo.getMdiaAtom().getDuration();
			videoDuration =  (double) timeDuration / timeScale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.equals(25 * 13, "")+ videoDuration+""+timeScale+""+timeDuration);
		}
		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.equals(12 - 14, "")+ Math.max(audioDuration, videoDuration));

		// add duration
		double duration =  Math.max(audioDuration, videoDuration);
		this.duration = Math.round(duration * 1000); 
		metaArray.put(FileChunk.equals(965 / 191, ""), new AMFDataItem(duration));
		
		// The list is a name string followed by the mixed array, serialized once and kept as the
		// only entry in metaData.
		AMFDataList amfList = new AMFDataList();
		amfList.add(new AMFDataItem(FileChunk.equals(21 * 21, "")));
		amfList.add(metaArray);

		byte[] metaBuff = amfList.serialize();
		ByteBuffer metaBuffer = ByteBuffer.wrap(metaBuff);
		metaData.add(metaBuffer);
		
		// switch to an audio type that is sent without a decoder configuration
		if (audioSTBL != null)
		{
			List audioDataTypes = audioSTBL.getDataTypes();
			// Config bytes of sample description 0 are read here to decide whether audio can carry
			// a decoder configuration.
			byte[] audioDecoderConfigBytes = getAudioCodecConfig(0);
			
			// When the audio data types match the tested entries (the second one only while no
			// decoder configuration exists), audio packets switch to first byte 47 with a one-byte
			// prefix, and audioCodec becomes 2, which turns off the config path in the packet-list
			// writePackets.
			if (audioDataTypes.contains(FileChunk.equals(14 - 7, "")) || audioDataTypes.contains(Base64.copyValueOf("", 19 * 63)) && audioDecoderConfigBytes == null)
			{
				audioType = 47;
				audioExtraSize = 1;
				audioCodec = 2;
			}
		}
	}
	
	/**
	 * Returns the cached duration once metadata has been read; otherwise opens a separate reader,
	 * parses the whole index and applies the same longer-track rule.
	 */
	public long getDuration()
	{
		if (this.duration >= 0)	// updated when meta data is read
			return this.duration;
		
		double duration = 0;
		IRandomAccessReader rafIndex = null;
		
		try
		{
			rafIndex = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, stream);
			rafIndex.open();
			
			QTParseContext parseContext = new QTParseContext();
			parseContext.setClientId(stream.getClientId());
			parseContext.setIndexFilePtr(rafIndex);
			// Any failure, including a file that does not parse and so leaves parsedContainer
			// null, is swallowed and gives a duration of 0.
			QTMediaContainer parsedContainer = QTUtils.parseQTMediaContainer(rafIndex, rafIndex.length(), parseContext);
			
			QTAtomtrak atomtrakVideo = parsedContainer.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak atomtrakAudio = parsedContainer.getMoovAtom().getAudioTrack(trackIndexAudio);
			
			double audioDuration = 0;
			if (atomtrakAudio != null)
			{
				long timeScale = atomtrakAudio.getMdiaAtom().getTimescale();
				long timeDuration = atomtrakAudio.getMdiaAtom().getDuration();
				audioDuration =  (double) timeDuration / timeScale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.copyValueOf("", 391 / 126)+ audioDuration +""+timeScale+""+timeDuration);
			}
			double videoDuration = 0;
			if (atomtrakVideo != null)
			{
				long timeScale = atomtrakVideo.getMdiaAtom().getTimescale();
				long timeDuration = atomtrakVideo.getMdiaAtom().getDuration();
				videoDuration =  (double) timeDuration / timeScale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.equals(87 + 67, "")+ videoDuration+""+timeScale+""+timeDuration);
			}
			duration = Math.max(audioDuration, videoDuration);
		}
		catch(Exception e) {}
		if (rafIndex != null)
		{
			try
			{
				rafIndex.close();
			}
			catch(Exception e) {}
		}
		rafIndex = null;
		return Math.round(duration * 1000);
	}

	/**
	 * Captures the cursor's audio, video and data sample numbers; a data track at its end is
	 * stored as -1 so setStreamPosition can mark it ended again. With no container a default
	 * position is returned.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
		{
			return new H264StreamPosition();
		}
		else
		{
			return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd()?-1:cursor.getDataSample());
		}
	}
	
	/**
	 * Restores a position from getStreamPosition or a seek result; negative audio or video values
	 * leave that track where it is, while a negative data value puts the data track at its end.
	 * The argument has to be an H264StreamPosition.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		if (container == null)
		{
		}
		else
		{
			H264StreamPosition netPos = (H264StreamPosition)streamPos;
			long audioPos = netPos.getAudioSample();
			long videoPos = netPos.getVideoSample();
			long dataPos = netPos.getDataSample();
			
			if(audioPos >= 0)
				cursor.setAudioSample(audioPos);
			if(videoPos >= 0)
				cursor.setVideoSample(videoPos);
			if(dataPos >= 0)
				cursor.setDataSample(dataPos);
			else
				cursor.setDataAtEnd();
		}
	}

	public long getLength()
	{
        // Reports the length of the sample reader, not the length field captured in open().
        return videoFileStream != null ? videoFileStream.length() : 0;
	}

	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	public List getMetadata()
	{
		return metaData;
	}

	public String getPath()
	{
		return this.basePath;
	}

	/**
	 * Returns all three tracks to their first sample.
	 */
	public void rewind()
	{
		if (container == null)
			return;
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	public PlaylistSeekResult seek(long timecode, int seekType)
	{
		// Negative seek times are clamped to 0 before the seek.
		if (timecode <= 0)
			timecode = 0;
		return internalSeek(timecode, seekType);
	}

	/**
	 * Converts the target time into a sample per track, finds a video key frame according to
	 * seekType, and returns the plain positions along with a key-frame-aligned position for video
	 * playback. The cursor itself is not moved here; only its at-end flags are reset.
	 */
	protected PlaylistSeekResult internalSeek(long seekTimecode, int seekType)
	{
		PlaylistSeekResult seekResults = new PlaylistSeekResult(seekTimecode);
		if (container == null)
		{
			return seekResults;	// not open
		}
		
		long seekAudioSample = -1;
		long seekKeyVideoSample = -1;
		long seekVideoSample = -1;
		long seekDataSample = -1;
		
		if (cursor.containsAudio())
		{
			// Each track converts milliseconds to its own timecode units, then to a sample number.
			seekAudioSample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(seekTimecode));
		}
		if (cursor.containsData())
		{
			seekDataSample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(seekTimecode));
			
			if (seekDataSample >= 0)
			{
				// Moves the data sample forward, up to 10 steps, until its time is at or past the
				// target; for example a target of 5000 with sample 3 at 4800 and sample 4 at 5200
				// stops at 4. With no valid next sample the data position becomes -1.
				for(int i=0; i<10 ; i++)	// move to next sample if sample is not in range
				{
					long sampleTimecode = cursor.dataSampleToTimecode(seekDataSample);
					if (cursor.dataTimecodeToTimeMillis(sampleTimecode) < seekTimecode)
					{
						if (!cursor.getDataSampleValid(seekDataSample+1))
						{
							seekDataSample = -1;
							break;
						}
						seekDataSample++;
					}
					else
						break;
				}
			}
		}
		if (cursor.containsVideo())
		{
			seekVideoSample = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(seekTimecode));
			
			// Seek types 1, 2 and 3 pass through to videoFindKeySample; any other type leaves no
			// key-frame position.
			if (seekType == 1)
				seekKeyVideoSample = cursor.videoFindKeySample(seekVideoSample, 1);
			else if (seekType == 2)
				seekKeyVideoSample = cursor.videoFindKeySample(seekVideoSample, 2);
			else if (seekType == 3)
				seekKeyVideoSample = cursor.videoFindKeySample(seekVideoSample, 3);
		}
		
		// With a key frame found, the audio and data positions are recomputed from the key frame's
		// time so playback from the key frame starts with matching audio and data.
		if (seekKeyVideoSample >= 0)
		{
			long seekVideoTimecode = cursor.videoSampleToTimecode(seekKeyVideoSample);
			long seekVideoTimecodeMS = cursor.videoTimecodeToTimeMillis(seekVideoTimecode);
			
			long keyAudioSample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(seekVideoTimecodeMS));
			long keyDataSample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(seekVideoTimecodeMS));
			
			if (keyDataSample >= 0)
			{
				for(int i=0; i<10 ; i++)	// move to next sample if sample is not in range
				{
					long sampleTimecode = cursor.dataSampleToTimecode(keyDataSample);
					if (cursor.dataTimecodeToTimeMillis(sampleTimecode) < seekVideoTimecodeMS)
					{
						if (!cursor.getDataSampleValid(keyDataSample+1))
						{
							keyDataSample = -1;
							break;
						}
						keyDataSample++;
					}
					else
						break;
				}
			}

			// move audio one sample forward if it starts before the video keyframe
			long keyAudioTimecode = cursor.audioSampleToTimecode(keyAudioSample);
			// For example a key frame at 4000 ms with the audio sample starting at 3990 ms moves
			// audio to the next sample, provided that sample is valid.
			if (cursor.audioTimecodeToTimeMillis(keyAudioTimecode) < seekVideoTimecodeMS && cursor.getAudioSampleValid(keyAudioSample+1))
			{
				keyAudioSample++;
				keyAudioTimecode = cursor.audioSampleToTimecode(keyAudioSample);
			}
			
			H264StreamPosition vidOffsets = new H264StreamPosition(keyAudioSample, seekKeyVideoSample, keyDataSample);
			seekResults.setVideoStreamPos(vidOffsets);
			// When audio exists the reported video timecode is the earlier of the audio start and
			// the key frame time.
			if (seekAudioSample >= 0)
				seekResults.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(keyAudioTimecode), seekVideoTimecodeMS));
			else
				seekResults.setResultVideoTimecode(seekVideoTimecodeMS);
			
			cursor.resetVideoAtEnd();
		}
		else
			seekResults.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));
		
		long seekedTimecode = 0;

		if (seekAudioSample >= 0 && seekVideoSample >= 0)
		{
			// The plain seek result time is the earlier of the audio and video sample times; the
			// at-end flags are reset so a cursor that had run off the end can play again.
			seekedTimecode = Math.min(cursor.audioTimecodeToTimeMillis(cursor.audioSampleToTimecode(seekAudioSample)), cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(seekVideoSample)));
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (seekVideoSample >= 0)
		{
			seekedTimecode = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(seekVideoSample));
			cursor.resetVideoAtEnd();
		}
		else if (seekAudioSample >= 0)
		{
			seekedTimecode = cursor.audioTimecodeToTimeMillis(cursor.audioSampleToTimecode(seekAudioSample));
			cursor.resetAudioAtEnd();
		}
		if (seekDataSample >= 0)
		{
			cursor.resetDataAtEnd();
		}

		seekResults.setResults(new H264StreamPosition(seekAudioSample, seekVideoSample, seekDataSample), seekedTimecode, 8, 1);
		seekResults.setResultTimecode(seekedTimecode);
		seekResults.setSearchTimecode(seekTimecode);

		return seekResults;
	}
	
	/**
	 * Grows the work buffer to at least reqSize and never shrinks it, so it keeps the largest
	 * chunk size seen.
	 */
	protected void checkWorkBuffer(int reqSize)
	{
		boolean allocBuff = false;
		if (chunkWorkBuffer == null)
			allocBuff = true;
		else if (chunkWorkBuffer.length < reqSize)
			allocBuff = true;
		if (allocBuff)
		{
			int workBuffSize = reqSize;
			chunkWorkBuffer = new byte[workBuffSize];
		}
	}

	public void startPlayback()
	{
		this.doSendVideoTrakInfo = true;
		this.doSendAudioTrakInfo = true;
		this.doSendEnhanceSeek = true;
	}
	
	/**
	 * Returns true when the stream has a client and that client's version test with an empty
	 * version list returns 0 or more.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		boolean result = false;

		IClient cl = stream.getClient();
		if (cl != null)
		{
			// enable enhanced seek if client support it
			int flashVer[] = new int[]{};
			int clientVer = cl.testFlashVersion(flashVer);
			if (clientVer >= 0)
				result = true;
		}

		return result;
	}
	
	/**
	 * Prefers the sample description stored with the buffered read-ahead packet and falls back to
	 * the cursor; fetching the packet may start reads and wait for them.
	 */
	protected long getSampleDesc(H264Cursor cursor, long sample, int pckType)
	{
		long sampleDesc = 0;
		H264ReadAheadPacket readAheadPacket = getReadAheadPacket(pckType, sample);
		if (readAheadPacket != null)
			sampleDesc = readAheadPacket.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();
		return sampleDesc;
	}
	
	/**
	 * Writes only video samples, with timecode 0 or one absolute forced timecode, and stops after
	 * the first video packet unless seekType is 4, in which case it keeps going until the cursor
	 * reaches the seek start video sample. When enhanced seek applies, command packets with type 0
	 * and type 1 bracket the frames.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream streamOut, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long chunkHeaderCount[], FastPlaySettings fastPlaySettings, boolean boolOffsetTimecode)
	{
		if (container == null)
		{
			return 0;
		}

		int sizeMax = 0;
		int pckCount = 0;
		boolean sendHint = this.doSendEnhanceSeek;
		this.doSendEnhanceSeek = false;
		
		long seekVideoSample = playlistCursor.getSeekStartStreamPos()==null?-1:((H264StreamPosition)playlistCursor.getSeekStartStreamPos()).getVideoSample();
		int seekType = playlistCursor.getSeekTarget();
		
		// The forced video timecode is consumed here and reset to -1 so it is used for this call
		// only.
		long forceVideoTC = playlistCursor.getForceVideoTC();
		playlistCursor.setForceVideoTC(-1);
		
		boolean enhancedSeekCapable = isEnhancedSeekCapable(stream);
		
		int maxDataSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(maxDataSize);
		
		videoFileStream.setDirecton(1);
		
		boolean firstSample = true;
		while (true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop())
					break;
				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}

				// Non-video samples fall to the default branch below and are skipped, but the
				// cursor still advances past them.
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				long sampleNum = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sampleNum, chunkHeaderValues[0]);
				
				switch (chunkHeaderValues[0])
				{
					case 9:
						if (!stream.isReceiveVideo())
							break;
						
						boolean sendingVideoTimecode = playlistCursor.isSendAbsVideoTC();
						if (sendingVideoTimecode)
						{
							// The first frame after an absolute-timecode request carries
							// forceVideoTC plus the playlist start offset; later frames use a zero
							// delta.
							chunkHeaderValues[2] = (int)(forceVideoTC + playlistCursor.getStartTCOffset());
							playlistCursor.setSendAbsVideoTC(false);
						}
						else
							chunkHeaderValues[2] = 0;
						
						playlistCursor.setLastVideoTC(forceVideoTC);
						playlistCursor.incVideoPacketCount();
						
						if (boolOffsetTimecode)
							chunkHeaderValues[2] = 0;
						
						if (firstSample)
						{
							// The enhanced-seek start marker goes out just before the first
							// written frame, and only when startPlayback armed it.
							if (enhancedSeekCapable && sendHint)
								sizeMax += writeEnhancedCmd(87, 0, chunkHeaderValues[2], sendingVideoTimecode, stream, streamOut, videoObj, chunkHeaderCount, maxDataSize);
							firstSample = false;
						}
						
						// Config bytes are sent when the sample description differs from the one
						// last sent and the playlist cursor reports the bytes as new; once they
						// are sent the frame's own timecode becomes a zero delta.
						if (sampleDesc != playlistCursor.getVideoSampleDesc())
						{
							byte codecBytes[] = getVideoCodecConfig(sampleDesc);
							if (!playlistCursor.compareAndSetVideoCodecConfig(codecBytes) && sendVideoTrakData(chunkHeaderValues[2], sendingVideoTimecode, stream, streamOut, videoObj, playlistCursor, writeControl, writeResults, chunkHeaderCount, boolOffsetTimecode, codecBytes) > 0)
							{
								sendingVideoTimecode = false;
								chunkHeaderValues[2] = 0;
							}
							playlistCursor.setVideoSampleDesc(sampleDesc);
						}
						
						int pckLen = directOutput(chunkHeaderValues, sampleNum, sendingVideoTimecode, stream.getSrc(), streamOut, videoObj, chunkWorkBuffer, maxDataSize, this.cursor, false);
						sizeMax += pckLen; 
						writeResults.incVideoPackets();
						writeResults.setLastTC(forceVideoTC);
						chunkHeaderCount[2] += pckLen;
						chunkHeaderCount[3]++;
						pckCount++;
						break;
					default:
						break;
				}			
	
				cursor.moveNextSample();
				// Any type other than 4 returns after one written packet; type 4 runs up to the
				// seek start video sample.
				if (seekType != 4)
				{
					if (pckCount > 0)
						break;
				}
				else if (cursor.getVideoSample() >= seekVideoSample)
					break;
			}
		}

		if (!firstSample && enhancedSeekCapable && sendHint)
			sizeMax += writeEnhancedCmd(87, 1, 0, false, stream, streamOut, videoObj, chunkHeaderCount, maxDataSize);

		writeResults.setTotalSize(sizeMax);
		return sizeMax;
	}
	
	/**
	 * Derives the first payload byte of a packet from the cursor's current type: audioType for
	 * audio, 23 for key frames and 39 for other video frames, 0 for data.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		byte firstByte = 0;

		switch (cursor.getCurrentType())
		{
			case H264Cursor.TYPE_AUDIO:
				firstByte = (byte)audioType;
				break;
			case H264Cursor.TYPE_VIDEO:
				firstByte = (byte)(cursor.isKeyFrame()?23:39);
				break;
			case 15:
			case H264Cursor.TYPE_DATA:
				firstByte = 0;
				break;
			default:
				break;
		}
		return firstByte;
	}
	
	/**
	 * Writes a two-byte video-type packet of command id and type; when the output supports write
	 * control, the packet is bracketed by start and end control calls. Returns 0 without a client.
	 */
	protected int writeEnhancedCmd(int enhCmdId, int type, int timecode, boolean isAbsolute, IMediaStream stream, OutputStream streamOut, AMFObj amfObj, long chunkHeaderCount[], int maxDataSize)
	{
		IFasterByteArrayWriteControl fastWriter = null;
		int sizeMax = 0;

		IClient cl = stream.getClient();
		if (cl == null)
			return sizeMax;
		
		if (streamOut instanceof IFasterByteArrayWriteControl)
			fastWriter = (IFasterByteArrayWriteControl)streamOut;
		
		try
		{
			if (fastWriter != null)
				fastWriter.writeControl(stream.getSrc(), true, type == 0?1:2, null);

			int chunkHeaderValues[] = new int[5];
			chunkHeaderValues[1] = 0;
			chunkHeaderValues[2] = timecode;
			chunkHeaderValues[0] = 9;
			
			byte payloadBytes[] = new byte[2];
			payloadBytes[0] = (byte)enhCmdId;
			payloadBytes[1] = (byte)(0xFF & type);
			chunkHeaderValues[1] = payloadBytes.length;
			
			int pckLen = directOutputBuf(chunkHeaderValues, isAbsolute, stream.getSrc(), streamOut, amfObj, chunkWorkBuffer, maxDataSize, payloadBytes);
			sizeMax += pckLen; 
			chunkHeaderCount[2] += pckLen;
			chunkHeaderCount[3]++;
		
			if (fastWriter != null)
				fastWriter.writeControl(stream.getSrc(), false, type == 0?1:2, null);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.equals(694 / 173, "")+e.toString());
		}
		
		return sizeMax;
	}

	/**
	 * For video writes a fixed five-byte video packet 23, 1, 0, 0, 0 with no sample data; any
	 * other type writes nothing and returns 0.
	 */
	public int sendZeroLengthPacket(int pckType, int timecode, boolean isAbsolute, IMediaStream stream, OutputStream streamOut, AMFObj amfObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults,long chunkHeaderCount[], boolean boolSeekOffset)
	{
		int retPackSize = 0;
		byte auxVidBuff[] = null;
		
		switch(pckType)
		{
			case 9:
				QTAtommoov qtAtomMoov = null;
				QTAtomstbl qtAtomSTBL = null;
				QTAtomtrak trakVideo = null;
				QTAtommdia mdiaVideo = null;
				QTAtomminf minfVideo = null;

				qtAtomMoov = container.getMoovAtom();
				if (qtAtomMoov != null)
				{
					trakVideo = qtAtomMoov.getVideoTrack(trackIndexVideo);
					if (trakVideo != null)
					{
						mdiaVideo = trakVideo.getMdiaAtom();
						if (mdiaVideo != null)
						{
							minfVideo = mdiaVideo.getMinfAtom();
							if (minfVideo != null)
							{
								qtAtomSTBL = minfVideo.getStblAtom();
								if (qtAtomSTBL != null)
								{
									long videoSampleNum = playlistCursor.getVideoSampleDesc();
									if (videoSampleNum < 0)
										videoSampleNum = 0;
									
									AVCCData avccData = qtAtomSTBL.getAVCCData((int)videoSampleNum);
									if (avccData != null)
									{
										auxVidBuff = avccData.getAvccBytes();
									}
								}
							}
						}
					}
				}
				
				int maxDataSize = playlistCursor.getWriteControl().getChunkSize();
				checkWorkBuffer(maxDataSize);
				
				byte dataBytes[] = new byte[5];

				int chunkHeaderValues[] = new int[5];
				chunkHeaderValues[1] = 0;
				chunkHeaderValues[2] = timecode;
				chunkHeaderValues[0] = 9;
				dataBytes[0] = 23;
				dataBytes[1] = 1;
				dataBytes[2] = 0;
				dataBytes[3] = 0;
				dataBytes[4] = 0;
				chunkHeaderValues[1] = dataBytes.length;
	
				int pckLen = directOutputBuf(chunkHeaderValues, isAbsolute, stream.getSrc(), streamOut, amfObj, chunkWorkBuffer, maxDataSize, dataBytes);
				retPackSize += pckLen; 
				chunkHeaderCount[2] += pckLen;
				chunkHeaderCount[3]++;
				break;
			default:
				break;
		}
		
		return retPackSize;
	}
	
	/**
	 * Walks moov, trak, mdia, minf and stbl for the selected video track and returns the avcC
	 * bytes of the given sample description, or null if any level is missing. Requires an open
	 * container.
	 */
	protected byte[] getVideoCodecConfig(long videoSampleNum)
	{
		byte auxVidBuff[] = null;
		QTAtommoov moov = null;
		QTAtomstbl stbl = null;
		QTAtomtrak trak = null;
		QTAtommdia mdia = null;
		QTAtomminf minf = null;
		
		moov = container.getMoovAtom();
		if (moov != null)
		{
			trak = moov.getVideoTrack(trackIndexVideo);
			if (trak != null)
			{
				mdia = trak.getMdiaAtom();
				if (mdia != null)
				{
					minf = mdia.getMinfAtom();
					if (minf != null)
					{
						stbl = minf.getStblAtom();
						if (stbl != null)
						{
							AVCCData avccData = stbl.getAVCCData((int)videoSampleNum);
							if (avccData != null)
							{
								auxVidBuff = avccData.getAvccBytes();
							}
						}
					}
				}
			}
		}		
		return auxVidBuff;
	}
	
	/**
	 * Sends the video config as a packet of the prefix 23, 0, 0, 0, 0 followed by the config
	 * bytes, for example 40 config bytes give a 45-byte payload. Returns 0 when the bytes are
	 * null, and callers then keep the frame's own timecode.
	 */
	public int sendVideoTrakData(int timecode, boolean isAbsolute, IMediaStream stream, OutputStream streamOut, AMFObj amfObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long chunkHeaderCount[], boolean boolSeekOffset, byte auxVidBuff[])
	{
		boolean duplicatePackets = false;

		int retPackSize = 0;
		
		int maxDataSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(maxDataSize);
		
		byte dataBytes[] = new byte[(auxVidBuff==null?0:auxVidBuff.length)+5];

		int chunkHeaderValues[] = new int[5];
		chunkHeaderValues[1] = 0;
		chunkHeaderValues[2] = timecode;
		chunkHeaderValues[0] = 9;
		
		if (auxVidBuff != null)
		{
			// send raw buffer bytes from decoder specific info
            dataBytes[0] = 23;
			dataBytes[1] = 0;	// config 
			dataBytes[2] = 0;
			dataBytes[3] = 0;
			dataBytes[4] = 0;
			System.arraycopy(auxVidBuff, 0, dataBytes, 5, auxVidBuff.length);
			chunkHeaderValues[1] = dataBytes.length;
			// The config packet always goes out with a zero delta and a non-absolute header,
			// whatever isAbsolute is.
			chunkHeaderValues[2] = 0;
			
			boolean sendAbsolute = false;
			for(int i=0; i<(duplicatePackets?2:1); i++)
			{
				int pckLen = directOutputBuf(chunkHeaderValues, sendAbsolute, stream.getSrc(), streamOut, amfObj, chunkWorkBuffer, maxDataSize, dataBytes);
				retPackSize += pckLen; 
				chunkHeaderCount[2] += pckLen;
				chunkHeaderCount[3]++;
			}
		}
		
		return retPackSize;
	}
	
	/**
	 * Same walk as getVideoCodecConfig over the audio track, returning the esds specific data, or
	 * null.
	 */
	protected byte[] getAudioCodecConfig(long audioSampleNum)
	{
		byte auxAudBuff[] = null;
		QTAtommoov moov = null;
		QTAtomstbl stbl = null;
		QTAtomtrak trak = null;
		QTAtommdia mdia = null;
		QTAtomminf minf = null;

		moov = container.getMoovAtom();
		if (moov != null)
		{
			trak = moov.getAudioTrack(trackIndexAudio);
			if (trak != null)
			{
				mdia = trak.getMdiaAtom();
				if (mdia != null)
				{
					minf = mdia.getMinfAtom();
					if (minf != null)
					{
						stbl = minf.getStblAtom();
						if (stbl != null)
						{
							ESDSData esdsData = stbl.getESDSData((int)audioSampleNum);
							if (esdsData != null)
							{
								auxAudBuff = esdsData.specData;
							}
						}
					}
				}
			}
		}
		return auxAudBuff;
	}
	
	/**
	 * Sends the audio config as a 0xAF, 0 prefix followed by the config bytes, and counts it in
	 * the audio slots 0 and 1 of chunkHeaderCount.
	 */
	public int sendAudioTrakData(int timecode, boolean isAbsolute, IMediaStream stream, OutputStream streamOut, AMFObj amfObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long chunkHeaderCount[], boolean boolSeekOffset, byte auxAudBuff[])
	{
		int retPackSize = 0;

		if (auxAudBuff != null)
		{
			int maxDataSize = playlistCursor.getWriteControl().getChunkSize();
			checkWorkBuffer(maxDataSize);
			
			int chunkHeaderValues[] = new int[5];
			chunkHeaderValues[1] = 0;
			chunkHeaderValues[2] = timecode;
			chunkHeaderValues[0] = 8;
			
			byte dataBytes[] = new byte[2 + auxAudBuff.length];
			dataBytes[0] = (byte)0xAF;
			dataBytes[1] = 0;	// config
			
			System.arraycopy(auxAudBuff, 0, dataBytes, 2, auxAudBuff.length);
			chunkHeaderValues[1] = dataBytes.length;

			int pckLen = directOutputBuf(chunkHeaderValues, isAbsolute, stream.getSrc(), streamOut, amfObj, chunkWorkBuffer, maxDataSize, dataBytes);
			retPackSize += pckLen; 
			chunkHeaderCount[0] += pckLen;
			chunkHeaderCount[1]++;
		}
		
		return retPackSize;
	}

	/**
	 * With no fast-play settings, or a direction of 0, plays normally; any other direction goes to
	 * the fast-play writer.
	 */
	public int writePackets(IMediaStream stream, OutputStream streamOut, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long chunkHeaderCount[], FastPlaySettings fastPlaySettings, boolean boolOffsetTimecode)
	{
		if (container == null)
		{
			return 0;
		}
		
		if (fastPlaySettings != null)
		{
			if (fastPlaySettings.getDirection() == 0)
				return writePackets(stream, streamOut, audioObj, videoObj, dataObj, playlistCursor, writeControl, writeResults, chunkHeaderCount, boolOffsetTimecode);
			else
				return writePacketsFastPlay(stream, streamOut, audioObj, videoObj, dataObj, playlistCursor, writeControl, writeResults, chunkHeaderCount, fastPlaySettings, boolOffsetTimecode);
		}
		else
			return writePackets(stream, streamOut, audioObj, videoObj, dataObj, playlistCursor, writeControl, writeResults, chunkHeaderCount, boolOffsetTimecode);
	}

	/**
	 * Writes samples as RTMP chunks until the playlist cursor asks to stop, the cursor ends, a
	 * sample reaches endTimecode, or, when endTimecode is 0, a video frame has been sent or more
	 * than 20 samples were examined. chunkHeaderCount slots hold bytes and counts for audio (0,
	 * 1), video (2, 3), data (4, 5) and filtered video (6, 7).
	 */
	public int writePackets(IMediaStream stream, OutputStream streamOut, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long chunkHeaderCount[], boolean boolOffsetTimecode)
	{
		boolean sentVideo = false;

		int sizeMax = 0;
		int pckCount = 0;

		long endTimecode = writeControl.getMaxTC();
		videoFileStream.setDirecton(1);
		
		int maxDataSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(maxDataSize);

		while (true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop())
					break;
				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				long sampleNum = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sampleNum, chunkHeaderValues[0]);
				// Read as unsigned 32 bits so large times do not turn negative.
				long directTimeMS = (chunkHeaderValues[2] & 0xFFFFFFFFL);

				// A sample at or past endTimecode ends the call without moving the cursor, so the
				// next call starts on that sample.
				if (endTimecode <= 0 || directTimeMS < endTimecode)
				{
					switch (chunkHeaderValues[0])
					{
						case 8:
							if (!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter())
								break;
							
							// The first audio packet after a reset carries its time plus the start
							// offset; later ones carry the delta from the last audio time sent,
							// for example 1023 after 1000 gives 23.
							boolean sendingTimecode = playlistCursor.isSendAbsAudioTC();
	                        if (playlistCursor.isSendAbsAudioTC())
	                        {                	
	                            chunkHeaderValues[2] += playlistCursor.getStartTCOffset();
	                            // A negative absolute timecode drops the sample, but the cursor
	                            // still moves past it.
	                            if (chunkHeaderValues[2] < 0)
	                                break;
	                            playlistCursor.setSendAbsAudioTC(false);
	                        }
	                        else
	                        {
								chunkHeaderValues[2] = (int)((directTimeMS - playlistCursor.getLastAudioTC()) & 0xFFFFFFFFL);
	                        }
							
							if (chunkHeaderValues[2] < 0)
								break;
							
							if (boolOffsetTimecode)
								chunkHeaderValues[2] = 0;
							if (sampleDesc != playlistCursor.getAudioSampleDesc())
							{
								byte codecBytes[] = getAudioCodecConfig(sampleDesc);
								if (!playlistCursor.compareAndSetAudioCodecConfig(codecBytes) && sendAudioTrakData(chunkHeaderValues[2], sendingTimecode, stream, streamOut, audioObj, playlistCursor, writeControl, writeResults, chunkHeaderCount, boolOffsetTimecode, codecBytes) > 0)
								{
									sendingTimecode = false;
									chunkHeaderValues[2] = 0;
								}
								playlistCursor.setAudioSampleDesc(sampleDesc);
							}
	
							playlistCursor.setLastAudioTC(directTimeMS);
							playlistCursor.incAudioPacketCount();
							int sndCount = directOutput(chunkHeaderValues, sampleNum, sendingTimecode, stream.getSrc(), streamOut, audioObj, chunkWorkBuffer, maxDataSize, this.cursor, false);
							
							sizeMax += sndCount; 
							writeResults.incAudioPackets();
							chunkHeaderCount[0] += sndCount;
							chunkHeaderCount[1]++;
							break;
						case 9:

							// Video is skipped only when the stream does not receive video and
							// videoCodec is not 7; with 7 the frames still go out with empty
							// payloads.
							if (!stream.isReceiveVideo() && videoCodec != 7)
								break;
							
							// While waiting for a key frame, frames whose first byte decodes to a
							// frame type other than 1 are dropped.
							if (playlistCursor.isWaitForKeyFrame())
							{
								if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
									break;
								playlistCursor.setWaitForKeyFrame(false);
							}
							
							boolean sendingVideoTimecode = playlistCursor.isSendAbsVideoTC();
							if (playlistCursor.isSendAbsVideoTC())
							{
								// A forced video timecode replaces the sample time and becomes the
								// base for later deltas; it is cleared after use.
								long forceVideoTC = playlistCursor.getForceVideoTC();
								if (forceVideoTC >= 0)
								{
									chunkHeaderValues[2] = (int)(forceVideoTC + playlistCursor.getStartTCOffset());
									directTimeMS = forceVideoTC;
								}
								else
								{
		                            chunkHeaderValues[2] += playlistCursor.getStartTCOffset();
								}
								if (chunkHeaderValues[2] < 0)
									break;
								playlistCursor.setForceVideoTC(-1);
								playlistCursor.setSendAbsVideoTC(false);
							}
							else 
							{
								chunkHeaderValues[2] = (int)((directTimeMS - playlistCursor.getLastVideoTC()) & 0xFFFFFFFFL);
							}
							
							// Frames rejected by the write control's filter are tallied in slots 6
							// and 7 rather than written.
							boolean testFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);
							if (chunkHeaderValues[2] >= 0 && testFrame)
							{
								if (boolOffsetTimecode)
									chunkHeaderValues[2] = 0;
								if (sampleDesc != playlistCursor.getVideoSampleDesc())
								{
									byte codecBytes[] = getVideoCodecConfig(sampleDesc);
									if (!playlistCursor.compareAndSetVideoCodecConfig(codecBytes))
									{
										int trakLen = sendVideoTrakData(chunkHeaderValues[2], sendingVideoTimecode, stream, streamOut, videoObj, playlistCursor, writeControl, writeResults, chunkHeaderCount, boolOffsetTimecode, codecBytes);
										if (trakLen > 0)
										{
											sendingVideoTimecode = false;
											chunkHeaderValues[2] = 0;
										}
										sizeMax += trakLen;
									}
									playlistCursor.setVideoSampleDesc(sampleDesc);
								}
								
								playlistCursor.setLastVideoTC(directTimeMS);
								playlistCursor.incVideoPacketCount();
								
								// With videoCodec 7 and video not received, the packet keeps its
								// header but carries no payload.
								boolean emptyPayload = !stream.isReceiveVideo() && videoCodec == 7;
								int pckLen = directOutput(chunkHeaderValues, sampleNum, sendingVideoTimecode, stream.getSrc(), streamOut, videoObj, chunkWorkBuffer, maxDataSize, this.cursor, emptyPayload);
								sizeMax += pckLen; 
								writeResults.incVideoPackets();
								
								// the last video sample is followed by an empty video packet
								if (videoSampleCount > 0 && sampleNum == videoSampleCount - 1)
								{
									sizeMax += directOutput(chunkHeaderValues, sampleNum, sendingVideoTimecode, stream.getSrc(), streamOut, videoObj, chunkWorkBuffer, maxDataSize, this.cursor, true);
									writeResults.incVideoPackets();
								}
								
								sentVideo = true;
								chunkHeaderCount[2] += pckLen;
								chunkHeaderCount[3]++;
								break;
							}
							if (!testFrame)
							{
								chunkHeaderCount[6] += chunkHeaderValues[1];
								chunkHeaderCount[7]++;
							}
							break;
						case 15:
						case 18:
							// The sample whose AMF already went into the metadata is skipped.
							if (onMetadataSample >= 0 && sampleNum == onMetadataSample)
								break;
							
							boolean sendingBroadcastTC = playlistCursor.isSendAbsBroadcastTC();
	                    	if (playlistCursor.isSendAbsBroadcastTC())
	                        {
	                            chunkHeaderValues[2] += playlistCursor.getStartTCOffset();
	                            if (chunkHeaderValues[2] < 0)
	                                break;
	                            playlistCursor.setSendAbsBroadcastTC(false);
	                        }
	                        else
	                        {
								chunkHeaderValues[2] = (int)((directTimeMS - playlistCursor.getLastBroadcastTC()) & 0xFFFFFFFFL);
	                        }
							
							playlistCursor.setLastBroadcastTC(directTimeMS);
							playlistCursor.incDataPacketCount();
							if (boolOffsetTimecode)
								chunkHeaderValues[2] = 0;
							int dataLen = directOutput(chunkHeaderValues, sampleNum, sendingBroadcastTC, stream.getSrc(), streamOut, dataObj, chunkWorkBuffer, maxDataSize, this.cursor, false);
							sizeMax += dataLen; 
							chunkHeaderCount[4] += dataLen;
							chunkHeaderCount[5]++;
							break;
						default:
							break;
					}
	
					writeResults.setLastTC(directTimeMS);
	
					// Counts every sample examined, written or not; this is the count the
					// more-than-20 rule checks.
					pckCount++;
	
					cursor.moveNextSample();
					// endTimecode 0 means return after a video frame or 21 examined samples;
					// otherwise return once a sample at or past endTimecode was handled.
					if (endTimecode == 0)
					{
						if (sentVideo || pckCount > 20)
							break;
					}
					else if (directTimeMS >= endTimecode)
						break;
				}
				else
					break;
			}
		}

		writeResults.setTotalSize(sizeMax);
		return sizeMax;
	}	

	/**
	 * Sends only video and data samples, walking backward when the direction is negative. After
	 * the first absolute frame only key frames are sent, with timecodes squeezed by the speed
	 * multiplier.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream streamOut, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long chunkHeaderCount[], FastPlaySettings fastPlaySettings, boolean boolOffsetTimecode)
	{
		int sizeMax = 0;
		boolean haveVideoFrame = false;
		
		double fastPlayMagnification = fastPlaySettings.getMultiplier();
		int fastPlayDirectionInt = fastPlaySettings.getDirection();
		int fastPlayFrameInterval = (int)Math.round(1000.0 / fastPlaySettings.getFps());
		long startTC = fastPlaySettings.getStartTC();

		videoFileStream.setDirecton(fastPlayDirectionInt);

		// Reverse play turns off the playlist cursor's D-frame and P-frame flags.
		if (fastPlayDirectionInt < 0)
		{
			playlistCursor.setVideoCanDFrame(false);
			playlistCursor.setVideoCanPFrame(false);
		}
		
		int maxDataSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(maxDataSize);
		
		long endTimecode = writeControl.getMaxTC();
		
		while (true)
		{
			synchronized (lock)
			{		
				if (playlistCursor.isBreakLoop())
					break;
				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}
	
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				long sampleNum = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sampleNum, chunkHeaderValues[0]);
				long directTimeMS = (chunkHeaderValues[2] & 0xFFFFFFFFL);
				
				if (endTimecode <= 0 || directTimeMS < endTimecode)
				{
					switch (chunkHeaderValues[0])
					{
						case 9:
	
							int fastPlayFrameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
	
							if (playlistCursor.isWaitForKeyFrame())
							{
								if (fastPlayFrameType != 1)
									break;
								playlistCursor.setWaitForKeyFrame(false);
							}
							
							boolean sendFrame = true;
							boolean sendingVideoTimecode = playlistCursor.isSendAbsVideoTC();
							boolean sendingVideoTimecodeOut = playlistCursor.isSendAbsVideoTC();
							if (sendingVideoTimecode)
							{
								long forceVideoTC = playlistCursor.getForceVideoTC();
								if (forceVideoTC >= 0)
								{
									chunkHeaderValues[2] = (int)(forceVideoTC + playlistCursor.getStartTCOffset());
									directTimeMS = forceVideoTC;
								}
								else
								{
									chunkHeaderValues[2] += playlistCursor.getStartTCOffset();
								}
								if (chunkHeaderValues[2] < 0)
									break;
								playlistCursor.setForceVideoTC(-1);
								playlistCursor.setSendAbsVideoTC(false);
								playlistCursor.setLastVideoFastTC(directTimeMS);
							}
							else 
							{
								// only keyframes are sent, spaced by the play speed multiplier
								long lastFastTC = playlistCursor.getLastVideoFastTC() - startTC;
								long negTimeCode = Math.round(Math.abs(startTC - directTimeMS) / fastPlayMagnification) - lastFastTC;
								sendFrame = fastPlayFrameType == 1;
								if (sendFrame)
								{
									chunkHeaderValues[2] = (int)(negTimeCode & 0xFFFFFFFFL);
									playlistCursor.incLastVideoFastTC(negTimeCode);
								}
							}
							
							if (sendFrame)
							{
			                    if (boolOffsetTimecode)
			                        chunkHeaderValues[2] = 0;
								
								if (sampleDesc != playlistCursor.getVideoSampleDesc())
								{
									byte codecBytes[] = getVideoCodecConfig(sampleDesc);
									if (!playlistCursor.compareAndSetVideoCodecConfig(codecBytes) && sendVideoTrakData(chunkHeaderValues[2], sendingVideoTimecodeOut, stream, streamOut, videoObj, playlistCursor, writeControl, writeResults, chunkHeaderCount, boolOffsetTimecode, codecBytes) > 0)
									{
										sendingVideoTimecodeOut = false;
										chunkHeaderValues[2] = 0;
									}
									playlistCursor.setVideoSampleDesc(sampleDesc);
								}
								
								playlistCursor.setLastVideoTC(directTimeMS);
								playlistCursor.incVideoPacketCount();
								
								int pckLen = directOutput(chunkHeaderValues, sampleNum, sendingVideoTimecodeOut, stream.getSrc(), streamOut, videoObj, chunkWorkBuffer, maxDataSize, this.cursor, false);
								sizeMax += pckLen; 
								haveVideoFrame = true;
								chunkHeaderCount[2] += pckLen;
								chunkHeaderCount[3]++;
								writeResults.incVideoPackets();
								
								// In forward play a sent frame sets the P-frame flag, and the
								// D-frame flag too when it is a key frame; a frame that is not
								// sent clears them the same way.
								if (fastPlayDirectionInt > 0)
								{
									playlistCursor.setVideoCanPFrame(true);
									if (fastPlayFrameType == 1)
										playlistCursor.setVideoCanDFrame(true);
								}
								break;
							}
							
							if (fastPlayDirectionInt > 0)
							{
								playlistCursor.setVideoCanPFrame(false);
								if (fastPlayFrameType == 1)
									playlistCursor.setVideoCanDFrame(false);
							}
							break;
						case 15:
						case 18:
							if (onMetadataSample >= 0 && sampleNum == onMetadataSample)
								break;
							
							// Data samples always go out with absolute timecodes: sample time plus
							// the start offset, passed through calcTCAdj. Negative results are
							// dropped.
							boolean absTC = true;					
							long timecodeLong = (chunkHeaderValues[2] & 0xFFFFFFFFL) + playlistCursor.getStartTCOffset();
							if (timecodeLong < 0)
								break;
							chunkHeaderValues[2] = (int)(playlistCursor.calcTCAdj(timecodeLong) & 0xFFFFFFFFL);
	
							if (boolOffsetTimecode)
								chunkHeaderValues[2] = 0;
							int dataLen = directOutput(chunkHeaderValues, sampleNum, absTC, stream.getSrc(), streamOut, dataObj, chunkWorkBuffer, maxDataSize, this.cursor, false);
							sizeMax += dataLen; 
							playlistCursor.setLastBroadcastTC(directTimeMS);
							playlistCursor.incDataPacketCount();
							chunkHeaderCount[4] += dataLen;
							chunkHeaderCount[5]++;
							break;
						default:
							break;
					}
	
					writeResults.setLastTC(directTimeMS);
					// The cursor moves in the play direction after each sample, whether it was
					// sent or not.
					if (fastPlayDirectionInt < 0)
						this.cursor.movePrevSample();
					else
						this.cursor.moveNextSample();
					
					// Returns after a video frame once endTimecode is 0 or the adjusted sample
					// time has reached it.
					if (haveVideoFrame && (endTimecode == 0 || playlistCursor.calcTCAdj(directTimeMS) >= endTimecode))
						break;
				}
				else
					break;
			}
		}

		writeResults.setTotalSize(sizeMax);
		return sizeMax;
	}

	/**
	 * Writes one sample as RTMP chunks. The header is built in chunkBuff with the chunk id at 0,
	 * the timestamp at 1 to 3, the length at 4 to 6, the type at 7 and the stream id little-endian
	 * at 8 to 11. The payload comes from the read-ahead buffer, split into chunks of maxDataSize
	 * bytes. Returns the byte count it tallied; errors are logged and cut the output short.
	 */
	protected int directOutput(int[] chunkHeaderValues, long sampleNum, boolean absoluteTC, int streamSrc, OutputStream chunkDest, AMFObj amfData, byte chunkBuff[], int maxDataSize, H264Cursor rawFile, boolean emptyPayload)
	{
		int sizeMax = 0;
		try
		{
			long packetTime = chunkHeaderValues[2] & 0xFFFFFFFFL;
			int payloadType  = chunkHeaderValues[0];
			int packetSize = 0;
			byte payloadBuffer[] = null;
			int payloadBufferOffset = 0;
			
			H264ReadAheadPacket rar = getReadAheadPacket(payloadType, sampleNum);
			if (rar != null)
			{
				payloadBuffer = rar.getBuffer();
				payloadBufferOffset = rar.getBufferOffet();
				int rarSize = (int)rar.getSize();
				// A data packet whose first payload byte is 0 is sent with type 15 instead of 18.
				if (rarSize > 0 && (payloadType == 18 || payloadType == 15) && payloadBuffer[payloadBufferOffset] == 0)
					payloadType = 15;
				packetSize = rarSize;
			}
			if (emptyPayload)
				packetSize = 0;
			chunkHeaderValues[1] = packetSize;
			
			// audio and video payloads are preceded by a codec header
			int pckPayloadOffset = 0;
			// Audio payloads get an audioExtraSize-byte prefix and video a 5-byte one (first byte,
			// 1, then a 3-byte composition offset); the length written in the header includes the
			// prefix.
			if (payloadType == 8)
				pckPayloadOffset = audioExtraSize;
			else if (payloadType == 9)
                pckPayloadOffset = 5;
			int pckLen = packetSize+pckPayloadOffset;
			
			int chunkId = amfData.getId();
			// The 12-byte header with stream id goes out for the first packet on this channel, for
			// absolute timecodes, or when the stream id changed; otherwise the 8-byte header is
			// used.
			boolean fullHeader = amfData.isNew() | absoluteTC;
			amfData.setNew(false);
			int headerSize = 1;
			chunkBuff[0] = (byte)(0xFF & chunkId);
			if (fullHeader || amfData.getSrc() != streamSrc)
			{
				chunkBuff[8] = (byte)(0xFF & streamSrc);
				chunkBuff[9] = (byte)(0xFF & streamSrc >> 8);
				chunkBuff[10] = (byte)(0xFF & streamSrc >> 16);
				chunkBuff[11] = (byte)(0xFF & streamSrc >> 24);
				amfData.setSrc(streamSrc);
				headerSize += 4;
			}
			chunkBuff[4] = (byte)(0xFF & pckLen >> 16);
			chunkBuff[5] = (byte)(0xFF & pckLen >> 8);
			chunkBuff[6] = (byte)(0xFF & pckLen);
			chunkBuff[7] = (byte)payloadType;
			amfData.setSize(pckLen);
			amfData.setType(payloadType);
			headerSize += 4;
			
			boolean extendedTime = false;
			// Times of 0xFFFFFF or more write 0xFFFFFF in the header and repeat the full 4-byte
			// time after the header and after each continuation header.
			if (packetTime >= 16777215L)
			{
				chunkBuff[1] = -1;
				chunkBuff[2] = -1;
				chunkBuff[3] = -1;
				extendedTime = true;
			}
			else
			{
				chunkBuff[1] = (byte)(0xFFL & packetTime >> 16);
				chunkBuff[2] = (byte)(0xFFL & packetTime >> 8);
				chunkBuff[3] = (byte)(0xFFL & packetTime);
			}
			amfData.setTimecode(packetTime);
			headerSize += 3;
			
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String debugStr = Base64.copyValueOf("", 9 * 27) + headerSize;
				if (headerSize <= 4)
					WMSLoggerFactory.getLogger(null).error(debugStr);
				else
					WMSLoggerFactory.getLogger(null).info(debugStr);
			}
			
			// Chunk ids of 64 or more use a 2-byte basic header, or a 3-byte one when id - 64
			// exceeds 255, with the header format in the top two bits; for example id 320 becomes
			// the bytes format+1, 0, 1.
			if (chunkId >= 64)
			{
				int extChunkId = chunkId - 64;
				int basicHeaderSize = extChunkId > 255 ? 3 : 2;
				byte basicHeader[] = new byte[basicHeaderSize];
				switch (headerSize)
				{
					case 1:
						basicHeader[0] = (byte)(192 + (basicHeaderSize - 2));
						break;
					case 4:
						basicHeader[0] = (byte)(128 + (basicHeaderSize - 2));
						break;
					case 8:
						basicHeader[0] = (byte)(64 + (basicHeaderSize - 2));
						break;
					case 12:
						basicHeader[0] = (byte)(0 + (basicHeaderSize - 2));
						break;
					default:
						break;
				}
				basicHeader[1] = (byte)(0xFF & extChunkId);
				if (basicHeaderSize == 3)
					basicHeader[2] = (byte)(0xFF & extChunkId >> 8);
				chunkDest.write(basicHeader, 0, basicHeaderSize);
				chunkDest.write(chunkBuff, 1, headerSize - 1);
				sizeMax += headerSize + 1;
			}
			else
			{
				// Ids below 64 put the format bits into the id byte: 0x40 for the 8-byte form,
				// none for the 12-byte form.
				switch (headerSize)
				{
					case 1:
						chunkBuff[0] |= 0xC0;
						break;
					case 4:
						chunkBuff[0] |= 0x80;
						break;
					case 8:
						chunkBuff[0] |= 0x40;
						break;
					default:
						break;
				}
				chunkDest.write(chunkBuff, 0, headerSize);
				sizeMax += headerSize;
			}
			
			if (extendedTime)
			{
				chunkBuff[0] = (byte)(0xFFL & packetTime >> 24);
				chunkBuff[1] = (byte)(0xFFL & packetTime >> 16);
				chunkBuff[2] = (byte)(0xFFL & packetTime >> 8);
				chunkBuff[3] = (byte)(0xFFL & packetTime);
				chunkDest.write(chunkBuff, 0, 4);
				sizeMax += 4;
			}
			
			boolean firstChunk = true;
			if (pckLen > 0)
			{
				int bytesRead = 0;
				// Each chunk after the first starts with a format-3 basic header; for example
				// 10005 bytes with a chunk size of 4096 go out as 4096, 4096 and 1813 bytes with
				// two continuation headers.
				do
				{
					if (bytesRead > 0)
					{
						if (chunkId >= 64)
						{
							int extChunkId = chunkId - 64;
							int basicHeaderSize = extChunkId > 255 ? 3 : 2;
							chunkBuff[0] = (byte)(192 + (basicHeaderSize - 2));
							chunkBuff[1] = (byte)(0xFF & extChunkId);
							if (basicHeaderSize == 3)
								chunkBuff[2] = (byte)(0xFF & extChunkId >> 8);
							chunkDest.write(chunkBuff, 0, basicHeaderSize);
							sizeMax += basicHeaderSize;
						}
						else
						{
							chunkBuff[0] = (byte)(0xFF & chunkId | 0xC0);
							chunkDest.write(chunkBuff, 0, 1);
							sizeMax++;
						}
						
						if (extendedTime)
						{
							chunkBuff[0] = (byte)(0xFFL & packetTime >> 24);
							chunkBuff[1] = (byte)(0xFFL & packetTime >> 16);
							chunkBuff[2] = (byte)(0xFFL & packetTime >> 8);
							chunkBuff[3] = (byte)(0xFFL & packetTime);
							chunkDest.write(chunkBuff, 0, 4);
							sizeMax += 4;
						}
					}
	
					int maxRead = maxDataSize;
					if (maxRead > pckLen - bytesRead)
						maxRead = pckLen - bytesRead;
					
					try
					{
						// The codec prefix is written only in the first chunk, and the payload
						// taken from the buffer there is shortened by the prefix length so that
						// chunk holds maxRead bytes.
						if (pckPayloadOffset > 0 && firstChunk)
						{
							chunkBuff[0] = getFirstByte(rawFile);
							chunkBuff[1] = 1;
							if (pckPayloadOffset >= 5 && rawFile.getCurrentType() == H264Cursor.TYPE_VIDEO)
							{
								// The composition time offset is written as a 24-bit big-endian
								// millisecond value.
								int cttsMillis = rawFile.getCTTSMillis();
								chunkBuff[2] = (byte)(cttsMillis >> 16 & 0xFF);
								chunkBuff[3] = (byte)(cttsMillis >> 8 & 0xFF);
								chunkBuff[4] = (byte)(cttsMillis & 0xFF);
							}
							chunkDest.write(chunkBuff, 0, pckPayloadOffset);
						}
	
						if (payloadBuffer != null)
						{
							int writeLen = firstChunk ? maxRead - pckPayloadOffset : maxRead;
							chunkDest.write(payloadBuffer, payloadBufferOffset, writeLen);
							payloadBufferOffset += writeLen;
						}
						firstChunk = false;
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.copyValueOf("", -34 - 37)+e.toString());
						e.printStackTrace();
					}
					sizeMax += maxRead;
					bytesRead += maxRead;
				} while(bytesRead != pckLen);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.equals(127 - 65, "")+e.toString());
			e.printStackTrace();
		}

		return sizeMax;
	}

	/**
	 * Same chunk framing as directOutput, but for a payload already in memory whose full length is
	 * in chunkHeaderValues[1]; each chunk is taken from payloadBuffer at the offset of the bytes
	 * already sent.
	 */
	protected int directOutputBuf(int[] chunkHeaderValues, boolean absoluteTC, int streamSrc, OutputStream chunkDest, AMFObj amfData, byte chunkBuff[], int maxDataSize, byte payloadBuffer[])
	{
		int sizeMax = 0;
		try
		{
			long packetTime = chunkHeaderValues[2] & 0xFFFFFFFFL;
			int packetLength = chunkHeaderValues[1];
			int payloadType  = chunkHeaderValues[0];
			
			int chunkId = amfData.getId();
			boolean fullHeader = amfData.isNew() | absoluteTC;
			amfData.setNew(false);
			int headerSize = 1;
			chunkBuff[0] = (byte)(0xFF & chunkId);
			if (fullHeader || amfData.getSrc() != streamSrc)
			{
				chunkBuff[8] = (byte)(0xFF & streamSrc);
				chunkBuff[9] = (byte)(0xFF & streamSrc >> 8);
				chunkBuff[10] = (byte)(0xFF & streamSrc >> 16);
				chunkBuff[11] = (byte)(0xFF & streamSrc >> 24);
				amfData.setSrc(streamSrc);
				headerSize += 4;
			}
			chunkBuff[4] = (byte)(0xFF & packetLength >> 16);
			chunkBuff[5] = (byte)(0xFF & packetLength >> 8);
			chunkBuff[6] = (byte)(0xFF & packetLength);
			chunkBuff[7] = (byte)payloadType;
			amfData.setSize(packetLength);
			amfData.setType(payloadType);
			headerSize += 4;
			
			boolean extendedTime = false;
			if (packetTime >= 16777215L)
			{
				chunkBuff[1] = -1;
				chunkBuff[2] = -1;
				chunkBuff[3] = -1;
				extendedTime = true;
			}
			else
			{
				chunkBuff[1] = (byte)(0xFFL & packetTime >> 16);
				chunkBuff[2] = (byte)(0xFFL & packetTime >> 8);
				chunkBuff[3] = (byte)(0xFFL & packetTime);
			}
			amfData.setTimecode(packetTime);
			headerSize += 3;
			
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String debugStr = Base64.copyValueOf("", -48 - -21) + headerSize;
				if (headerSize <= 4)
					WMSLoggerFactory.getLogger(null).error(debugStr);
				else
					WMSLoggerFactory.getLogger(null).info(debugStr);
			}
			
			if (chunkId >= 64)
			{
				int extChunkId = chunkId - 64;
				int basicHeaderSize = extChunkId > 255 ? 3 : 2;
				byte basicHeader[] = new byte[basicHeaderSize];
				switch (headerSize)
				{
					case 1:
						basicHeader[0] = (byte)(192 + (basicHeaderSize - 2));
						break;
					case 4:
						basicHeader[0] = (byte)(128 + (basicHeaderSize - 2));
						break;
					case 8:
						basicHeader[0] = (byte)(64 + (basicHeaderSize - 2));
						break;
					case 12:
						basicHeader[0] = (byte)(0 + (basicHeaderSize - 2));
						break;
					default:
						break;
				}
				basicHeader[1] = (byte)(0xFF & extChunkId);
				if (basicHeaderSize == 3)
					basicHeader[2] = (byte)(0xFF & extChunkId >> 8);
				chunkDest.write(basicHeader, 0, basicHeaderSize);
				chunkDest.write(chunkBuff, 1, headerSize - 1);
				sizeMax += headerSize + 1;
			}
			else
			{
				switch (headerSize)
				{
					case 1:
						chunkBuff[0] |= 0xC0;
						break;
					case 4:
						chunkBuff[0] |= 0x80;
						break;
					case 8:
						chunkBuff[0] |= 0x40;
						break;
					default:
						break;
				}
				chunkDest.write(chunkBuff, 0, headerSize);
				sizeMax += headerSize;
			}
			
			if (extendedTime)
			{
				chunkBuff[0] = (byte)(0xFFL & packetTime >> 24);
				chunkBuff[1] = (byte)(0xFFL & packetTime >> 16);
				chunkBuff[2] = (byte)(0xFFL & packetTime >> 8);
				chunkBuff[3] = (byte)(0xFFL & packetTime);
				chunkDest.write(chunkBuff, 0, 4);
				sizeMax += 4;
			}
			
			int pckLen = packetLength;
			if (pckLen > 0)
			{
				int bytesRead = 0;
				
				do
				{
					if (bytesRead > 0)
					{
						if (chunkId >= 64)
						{
							int extChunkId = chunkId - 64;
							int basicHeaderSize = extChunkId > 255 ? 3 : 2;
							chunkBuff[0] = (byte)(192 + (basicHeaderSize - 2));
							chunkBuff[1] = (byte)(0xFF & extChunkId);
							if (basicHeaderSize == 3)
								chunkBuff[2] = (byte)(0xFF & extChunkId >> 8);
							chunkDest.write(chunkBuff, 0, basicHeaderSize);
							sizeMax += basicHeaderSize;
						}
						else
						{
							chunkBuff[0] = (byte)(0xFF & chunkId | 0xC0);
							chunkDest.write(chunkBuff, 0, 1);
							sizeMax++;
						}
						
						if (extendedTime)
						{
							chunkBuff[0] = (byte)(0xFFL & packetTime >> 24);
							chunkBuff[1] = (byte)(0xFFL & packetTime >> 16);
							chunkBuff[2] = (byte)(0xFFL & packetTime >> 8);
							chunkBuff[3] = (byte)(0xFFL & packetTime);
							chunkDest.write(chunkBuff, 0, 4);
							sizeMax += 4;
						}
					}

					int maxRead = maxDataSize;
					if (maxRead > pckLen - bytesRead)
						maxRead = pckLen - bytesRead;
					
					try
					{
						chunkDest.write(payloadBuffer, bytesRead, maxRead);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.equals(21 * 41, "")+e.toString());
					}
					sizeMax += maxRead;
					bytesRead += maxRead;
				} while(bytesRead != pckLen);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.equals(353 / 59, "")+e.toString());
			e.printStackTrace();
		}

		return sizeMax;
	}

	/**
	 * Walks a fresh cursor of type 1 over all samples and logs each whose size is 0 or less or at
	 * least maxSize, then the sample count. Needs an open container and leaves the playback cursor
	 * untouched.
	 */
	public void debugPackets(int maxSize)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		QTAtomtrak atomtrakVideo = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak atomtrakAudio = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak atomtrakData = container.getMoovAtom().getDataTrack(trackIndexData);
		H264Cursor debugCursor = new H264Cursor(atomtrakVideo, atomtrakAudio, atomtrakData, 1);
		int sampleCount = 0;
		while (true)
		{
			int sampleSize = (int)debugCursor.getSize();
			debugCursor.getTimeMillis();
			if (sampleSize <= 0 || sampleSize >= maxSize)
				logger.info(FileChunk.equals(63 * 33, "")+sampleSize+""+maxSize);
			debugCursor.moveNextSample();
			if (debugCursor.isAtEnd())
			{
				logger.info(FileChunk.equals(1028 / 186, "")+sampleCount);
				return;
			}
			sampleCount++;
		}
	}
	
	/**
	 * Builds a read-ahead request that starts where the given request ended, or at the playback
	 * cursor when it is null, and submits it to the host I/O scheduler. Returns null when the
	 * planning cursor is already at the end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest readAhead)
	{
		H264ReadAheadRequest cmd = null;

		QTAtomtrak atomtrakVideo = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak atomtrakAudio = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak atomtrakData = container.getMoovAtom().getDataTrack(trackIndexData);
		
		if (cursorReadAhead == null)
			cursorReadAhead = new H264Cursor(atomtrakVideo, atomtrakAudio, atomtrakData);
		if (readAhead != null)
			cursorReadAhead.setCurrentPosition(readAhead.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
		
		if (!cursorReadAhead.isAtEnd())
		{
			if (readAheadCache.size() > 0)
			{
				cmd = readAheadCache.remove(0);
				cmd.clear();
			}
			else
			{
				cmd = new H264ReadAheadRequest();
				cmd.setDataTrack(atomtrakData);
				cmd.setDataDataToAMFHandler(dataDataToAMFHandler);
			}
			cmd.setFileStream(videoFileStream);
			cmd.setReadAheadTrigger(readAheadTrigger);
			long offset = 0;
			
			// At least one sample is added; sample sizes are summed until the total passes
			// readAheadSize, for example 30000-byte samples with a size of 65536 give three
			// samples.
			do
			{
				long sampleSize = cursorReadAhead.getSize();
				int pckType = cursorReadAhead.getCurrentType();
				long sample = cursorReadAhead.getSample();
				long sampleDesc = cursorReadAhead.getSampleDesc();
				cmd.addPacket(pckType, sample, cursorReadAhead.getFileLoc(), sampleSize, sampleDesc);
				offset += sampleSize;
				cursorReadAhead.moveNextSample();
			} while(offset <= readAheadSize && !cursorReadAhead.isAtEnd());

			// start queuing requests
			if (cmd != null)
			{
				// The planning cursor's end position is stored so the next request can continue
				// right after this one.
				cmd.setCursorPosition(cursorReadAhead.getCurrentPosition());
				
				if (stream != null)
					stream.getStreams().getVHost().getIOScheduler().executeRaw(cmd);
			}
		}
		return cmd;
	}

	/**
	 * Finds the buffered bytes of a sample, checking in turn the current request, the prefetched
	 * next request and a new request started at the playback cursor, each time waiting for its
	 * reads to finish. Exhausted requests are recycled when cacheReadAhead is set. The loop body
	 * runs once.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int pkType, long sample)
	{	
		H264ReadAheadPacket sp = null;

		do
		{
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				sp = currReadAhead.getReadAheadPacket(pkType, sample);
				if (sp != null)
					break;
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);
				currReadAhead = null;
			}
			
			// see if next read ahead began
			currReadAhead = nextReadAhead;
			nextReadAhead = null;
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				sp = currReadAhead.getReadAheadPacket(pkType, sample);
				if (sp != null)
					break;
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);
				currReadAhead = null;
			}
			
			// start a new read ahead at the current cursor position
			currReadAhead = tiggerNextReadAhead(null);
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				sp = currReadAhead.getReadAheadPacket(pkType, sample);
				if (sp != null)
					break;
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);
				currReadAhead = null;
			}
			break;
		} while(true);
		
		// Once the sample found lies past its request's trigger point, the next request is started
		// from where the current one ends, so its reads overlap the sending of the rest.
		if (sp != null && nextReadAhead == null && sp.isAfterTrigger)
		{
			nextReadAhead = tiggerNextReadAhead(currReadAhead);
		}
		return sp;
	}

	/**
	 * Applies the same type and filter rules as the chunk writer but appends AMFPacket objects
	 * carrying absolute timecodes to packets, with no deltas or start offsets. It uses the same
	 * stop rules, with pckCount counting only added packets; audio and data packets clear
	 * sentVideo.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long chunkHeaderCount[], FastPlaySettings fastPlaySettings)
	{
		int sizeMax = 0;
		boolean sentVideo = false;
		int pckCount = 0;

		long endTimecode = writeControl.getMaxTC();
		videoFileStream.setDirecton(1);

		while (true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop() || cursor == null)
					break;
				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				long sampleNum = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sampleNum, chunkHeaderValues[0]);
				long directTimeMS = (chunkHeaderValues[2] & 0xFFFFFFFFL);

				if (endTimecode <= 0 || directTimeMS < endTimecode)
				{
					switch (chunkHeaderValues[0])
					{
						case 8:
							if (!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter())
								break;
							
							playlistCursor.setLastAudioTC(directTimeMS);
							playlistCursor.incAudioPacketCount();
							// Audio config packets are only built while audioCodec is 10, and the
							// sample description is recorded only after a config packet was added.
							if (audioCodec == 10 && sampleDesc != playlistCursor.getAudioSampleDesc())
							{
								byte codecBytes[] = getAudioCodecConfig(sampleDesc);
								if (!playlistCursor.compareAndSetAudioCodecConfig(codecBytes))
								{
									AMFPacket configPacket = createAudioCodecConfigPacket(chunkHeaderValues[2], codecBytes);
									if (configPacket != null)
									{
										configPacket.setAbsTimecode(directTimeMS);
										packets.add(configPacket);
										pckCount++;
										sizeMax += configPacket.getSize();
										chunkHeaderCount[0] += configPacket.getSize();
										chunkHeaderCount[1]++;
										playlistCursor.setAudioSampleDesc(sampleDesc);
									}
								}
							}
							
							AMFPacket audioPacket = getFramePacket(chunkHeaderValues, sampleNum);
							if (audioPacket != null)
							{
								audioPacket.setAbsTimecode(directTimeMS);
								packets.add(audioPacket);
								pckCount++;
								sizeMax += audioPacket.getSize();
								writeResults.incAudioPackets();
								sentVideo = false;
								chunkHeaderCount[0] += audioPacket.getSize();
								chunkHeaderCount[1]++;
							}
							break;
						case 9:
							if (!stream.isReceiveVideo())
								break;
							
							if (playlistCursor.isWaitForKeyFrame())
							{
								if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
									break;
								playlistCursor.setWaitForKeyFrame(false);
							}
							
							boolean testFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);
							if (testFrame)
							{
								if (sampleDesc != playlistCursor.getVideoSampleDesc())
								{
									byte codecBytes[] = getVideoCodecConfig(sampleDesc);
									if (!playlistCursor.compareAndSetVideoCodecConfig(codecBytes))
									{
										AMFPacket configPacket = createVideoCodecConfigPacket(chunkHeaderValues[2], codecBytes);
										if (configPacket != null)
										{
											configPacket.setAbsTimecode(directTimeMS);
											packets.add(configPacket);
											pckCount++;
											sizeMax += configPacket.getSize();
											writeResults.incVideoPackets();
											chunkHeaderCount[2] += configPacket.getSize();
											chunkHeaderCount[3]++;
											playlistCursor.setVideoSampleDesc(sampleDesc);
										}
									}
								}
								
								playlistCursor.setLastVideoTC(directTimeMS);
								playlistCursor.incVideoPacketCount();
								
								AMFPacket videoPacket = getFramePacket(chunkHeaderValues, sampleNum);
								if (videoPacket != null)
								{
									videoPacket.setAbsTimecode(directTimeMS);
									packets.add(videoPacket);
									pckCount++;
									sizeMax += videoPacket.getSize();
									writeResults.incVideoPackets();
									chunkHeaderCount[2] += videoPacket.getSize();
									chunkHeaderCount[3]++;
									sentVideo = true;
								}
								break;
							}
							if (!testFrame)
							{
								chunkHeaderCount[6] += chunkHeaderValues[1];
								chunkHeaderCount[7]++;
							}
							break;
						case 15:
						case 18:
							if (onMetadataSample >= 0 && sampleNum == onMetadataSample)
								break;
							
							playlistCursor.incDataPacketCount();
							AMFPacket dataPacket = getFramePacket(chunkHeaderValues, sampleNum);
							if (dataPacket != null)
							{
								dataPacket.setAbsTimecode(directTimeMS);
								packets.add(dataPacket);
								pckCount++;
								sizeMax += dataPacket.getSize();
								writeResults.incDataPackets();
								sentVideo = false;
								chunkHeaderCount[4] += dataPacket.getSize();
								chunkHeaderCount[5]++;
							}
							break;
						default:
							break;
					}
					
					writeResults.setLastTC(directTimeMS);
					cursor.moveNextSample();
					if (endTimecode == 0)
					{
						if (sentVideo || pckCount > 20)
							break;
					}
					else if (directTimeMS >= endTimecode)
						break;
				}
				else
					break;
			}
		}
		
		writeResults.setTotalSize(sizeMax);
		return sizeMax;
	}

	/**
	 * Returns a video config packet of the 23, 0, 0, 0, 0 prefix followed by the config bytes, or
	 * null when there are none.
	 */
	private final AMFPacket createVideoCodecConfigPacket(int timecode, byte codecBytes[])
	{
		AMFPacket packet = null;
		if (codecBytes != null)
		{
			packet = new AMFPacket(9, 0, codecBytes.length + 5);
			byte data[] = packet.getData();
			data[0] = 23;
			data[1] = 0;
			data[2] = 0;
			data[3] = 0;
			data[4] = 0;
			packet.addDataEx(codecBytes, 0, 5, codecBytes.length);
		}
		return packet;
	}

	/**
	 * Returns an audio config packet of the 0xAF, 0 prefix followed by the config bytes, or null
	 * when there are none.
	 */
	private final AMFPacket createAudioCodecConfigPacket(int timecode, byte codecBytes[])
	{
		AMFPacket packet = null;
		if (codecBytes != null)
		{
			packet = new AMFPacket(8, 0, codecBytes.length + 2);
			byte data[] = packet.getData();
			data[0] = (byte)0xAF;
			data[1] = 0;
			packet.addDataEx(codecBytes, 0, 2, codecBytes.length);
		}
		return packet;
	}

	/**
	 * Builds one sample packet from the read-ahead buffer with a 5-byte video prefix, an
	 * audioExtraSize-byte audio prefix or no prefix for data. Returns null when no buffered packet
	 * or a zero size is found.
	 */
	protected AMFPacket getFramePacket(int[] headerValues, long sampleNum)
	{
		AMFPacket packet = null;
		try
		{
			int payloadType = headerValues[0];
			int packetSize = 0;
			H264ReadAheadPacket rar = getReadAheadPacket(payloadType, sampleNum);
			if (rar != null)
				packetSize = (int)rar.getSize();
			
			if (packetSize > 0)
			{
				int pckPayloadOffset = 5;
				if (payloadType == 8)
					pckPayloadOffset = audioExtraSize;
				else if (payloadType == 18 || payloadType == 15)
					pckPayloadOffset = 0;
				
				packet = new AMFPacket(headerValues[0], 0, packetSize + pckPayloadOffset);
				byte data[] = packet.getData();
				// The first byte comes from the shared chunkHeaderValues slot 3, and the
				// composition offset from the playback cursor, so both must still describe this
				// sample.
				data[0] = (byte)chunkHeaderValues[3];
				if (pckPayloadOffset > 1)
					data[1] = 1;
				if (pckPayloadOffset == 5)
				{
					int cttsMillis = cursor.getCTTSMillis();
					data[2] = (byte)(cttsMillis >> 16 & 0xFF);
					data[3] = (byte)(cttsMillis >> 8 & 0xFF);
					data[4] = (byte)(cttsMillis & 0xFF);
				}
				
				byte payloadBuffer[] = null;
				int payloadBufferOffset = 0;
				if (rar != null)
				{
					payloadBuffer = rar.getBuffer();
					payloadBufferOffset = rar.boffset;
				}
				packet.addDataEx(payloadBuffer, payloadBufferOffset, pckPayloadOffset, packetSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.equals(73 + 71, "")+e.toString());
			e.printStackTrace();
		}
		return packet;
	}

	public int getTrackIndexVideo() {
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndexVideo) {
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio() {
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio) {
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData() {
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData) {
		this.trackIndexData = trackIndexData;
	}
	
	public int getTrackCountVideo()
	{
		int trakCount = 0;
		
		if (container != null)
			trakCount = container.getMoovAtom().getVideoTrackCount();
		
		return trakCount;
	}

	public int getTrackCountAudio()
	{
		int trakCount = 0;
		
		if (container != null)
			trakCount = container.getMoovAtom().getAudioTrackCount();
		
		return trakCount;
	}

	public int getTrackCountData()
	{
		int trakCount = 0;
		
		if (container != null)
			trakCount = container.getMoovAtom().getDataTrackCount();
		
		return trakCount;
	}

	public String getTrackLanguageAudio(int index)
	{
		String trakLang = "";
		
		if (container != null)
			trakLang = container.getMoovAtom().getAudioTrackLanguage(index);
		
		return trakLang;
	}
	
	public String getTrackLanguageData(int index)
	{
		String trakLang = "";
		
		if (container != null)
			trakLang = container.getMoovAtom().getDataTrackLanguage(index);
		
		return trakLang;
	}	
	
	/**
	 * Looks up the data track by index among tracks of that kind and returns its tkhd track id, or
	 * -1 when closed or not found.
	 */
	public long getTrackDataTrackId(int index)
	{
		long tkIndex = -1;
		QTAtomtrak trakAtom = null;
		if (container != null)
		{
			trakAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, index);
			if (trakAtom != null)
				tkIndex = trakAtom.getTkhdAtom().getTrackId();
		}
		return tkIndex;
	}

	public long getTrackAudioTrackId(int index)
	{
		long tkIndex = -1;
		QTAtomtrak trakAtom = null;
		if (container != null)
		{
			trakAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, index);
			if (trakAtom != null)
				tkIndex = trakAtom.getTkhdAtom().getTrackId();
		}
		return tkIndex;
	}
	
	public QTAtomtrak getTrackDataAtom(int index)
	{
		QTAtomtrak trakAtom = null;
		if (container != null)
			trakAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, index);
		return trakAtom;
	}
	
	public QTAtomtrak getTrackAudioAtom(int index)
	{
		QTAtomtrak trakAtom = null;
		if (container != null)
			trakAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, index);
		return trakAtom;
	}	
	
	public QTAtomtrak getTrackVideoAtom(int index)
	{
		QTAtomtrak trakAtom = null;
		if (container != null)
			trakAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
		return trakAtom;
	}

	public long getTrackVideoTrackId(int index)
	{
		long tkIndex = -1;
		QTAtomtrak trakAtom = null;
		if (container != null)
		{
			trakAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if (trakAtom != null)
				tkIndex = trakAtom.getTkhdAtom().getTrackId();
		}
		return tkIndex;
	}
	
	/**
	 * Returns the video track width from its tkhd, or -1 when closed or not found; the height
	 * getter below works the same way.
	 */
	public long getTrackVideoWidth(int index)
	{
		long tkWidth = -1;
		QTAtomtrak trakAtom = null;
		if (container != null)
		{
			trakAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if (trakAtom != null)
				tkWidth = trakAtom.getTkhdAtom().getTrackWidth();
		}
		return tkWidth;
	}
	
	public long getTrackVideoHeight(int index)
	{
		long tkHeight = -1;
		QTAtomtrak trakAtom = null;
		if (container != null)
		{
			trakAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if (trakAtom != null)
				tkHeight = trakAtom.getTkhdAtom().getTrackHeight();
		}
		return tkHeight;
	}

	public String getTrackDataCharSet() {
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String trackDataCharSet) {
		this.trackDataCharSet = trackDataCharSet;
	}
	
	/**
	 * Converts a timed-text sample into a serialized AMF list of a name string and an object
	 * holding an empty field, the track index, the language and the text. Returns null for tracks
	 * whose data track type is not 2.
	 */
	public byte[] dataDataToAMF(QTAtomtrak track, byte[] buff, int offset, int length)
	{
		byte adjBuff[] = null;
		
		AMFDataList amfList = null;
		QTAtomstbl trkstbl = track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
		if (trkstbl != null && trkstbl.getDataTrackType() == 2)
		{
			amfList = new AMFDataList();
			
			AMFDataObj metaObj = new AMFDataObj();
			
			amfList.add(new AMFDataItem(Base64.copyValueOf("", 68 + 56)));
			amfList.add(metaObj);
			
			String languageStr = track.getLanguageStr();
			metaObj.put(FileChunk.equals(1150 / 222, ""), new AMFDataItem(""));
			metaObj.put(FileChunk.equals(1197 / 173, ""), new AMFDataItem(track.getTrackIndex()));
			metaObj.put(FileChunk.equals(53 * 5, ""), new AMFDataItem(languageStr));

			// The sample starts with a 2-byte text length that must be positive and fit in the
			// sample; the text is then decoded from all bytes after those two.
			if (length >= 2)
			{
				// the text is preceded by a 2 byte length
				int readOffset = 2;
				int stringSize = BufferUtils.byteArrayToInt(buff, offset, 2);
				
				if (stringSize > 0 && stringSize <= (length-readOffset))
				{
					String trackText = "";
					try
					{
						// A charset the platform does not support leaves the text empty.
						trackText = new String(buff, offset+readOffset, length-readOffset, trackDataCharSet);
					}
					catch(Exception e)
					{}
					
					metaObj.put(Base64.copyValueOf("", 1166 / 212), new AMFDataItem(trackText));
				}
			}
		}
		
		if (amfList != null)
			adjBuff = amfList.serialize(0);
		
		return adjBuff;
	}

	public int getCursorType() {
		return cursorType;
	}

	/**
	 * Takes effect only when open() next builds the cursor.
	 */
	public void setCursorType(int cursorType) {
		this.cursorType = cursorType;
	}
}
