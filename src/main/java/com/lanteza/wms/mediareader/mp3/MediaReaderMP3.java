/*
 * Streams an MP3 file as audio packets. It opens the file through a read-ahead reader and parses
 * the first frame with a Bitstream to derive sample rate, channels, frame count and duration, then
 * gathers ID3 tags and attached pictures into serialized metadata lists. Callers run
 * setMediaReaderItem and setProperties, then init, then open; after that, seek or
 * setStreamPosition place the reader and either writePackets variant pulls frames one at a time.
 * Each frame's timecode comes from a running sample count converted at the file's sample rate.
 * Cursor and position updates run under one lock, which is the stream itself when one is given.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

/**
 * Holds one open file at a time. Values derived from the first frame stay at zero, and duration at
 * -1, until open succeeds, and close resets them. Because of this, the write methods treat a
 * duration of zero or less as nothing to play.
 */
public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes read at the seek target when searching for the next frame sync. Near the end
	 * of the file the read shrinks to whatever bytes remain.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	
	/**
	 * Raw file reader; fileReader wraps it with read-ahead, and the Bitstream reads through
	 * fileReader, so the wrapper's position is the decoding position.
	 */
	protected IRandomAccessReader fileStream = null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	/**
	 * Set after the first logged failure so that later failures in the same open are not logged
	 * again; open clears it.
	 */
	protected boolean errorReported = false;

	protected IMediaStream stream = null;

	protected Object lock = new Object();	
	protected String mediaReaderType = FileChunk.equals(45 * 27, "");
	protected String mediaReaderExt = FileChunk.equals(87 + 2, "");
	/**
	 * One-byte audio tag prefix written before every frame; readMetadata recomputes it from
	 * channel count and sample rate.
	 */
	protected byte packetHeader[] = new byte[1];
	/**
	 * Receives the 4-byte header of the current MP3 frame just before the frame is written out.
	 */
	protected byte syncHeader[] = new byte[4];
	/**
	 * Scratch space for chunk headers: byte 0 is the basic header, bytes 1-3 the timestamp, 4-6
	 * the payload size, 7 the message type and 8-11 the stream id. It is also reused for extended
	 * timestamps and continuation headers.
	 */
	protected byte workBuffer[] = new byte[12];

	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;
	protected int frequency = 0;			// sample rate
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	protected long streamSize = 0;			// bytes of audio data between header and tail
	protected long headerOffset = 0;		// file offset of the first frame
	protected long tailOffset = 0;			// size of the trailing tag data
	protected long maxFrames = 0;
	/**
	 * A value of -1 means not yet computed; getDuration returns this field when it is zero or more
	 * and otherwise probes the file itself.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	/**
	 * List of ByteBuffers, each holding one serialized AMF list. decodeID3V2Tags resets it, so
	 * after open the tag entry, if any, comes before the duration entry.
	 */
	protected List metaData = null;
	/**
	 * When set, both writePackets variants report end at once, so the reader serves only metadata.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = FileChunk.equals(605 / 130, "");
	/**
	 * Sample index of the next frame to send. The write methods advance it by samplesPerFrame per
	 * frame, and setStreamPosition restores it.
	 */
	protected long currentSample = 0;
	/**
	 * Never cleared, so a frame with a bad size is logged only once for the life of the reader.
	 */
	protected boolean bitrateErrorSent = false;
	protected int readAheadSize = 16 * 1024;
	/**
	 * Defaults to half the read-ahead size, which is 8192 bytes for the 16 KB default.
	 */
	protected int readAheadTrigger = readAheadSize / 2;
	protected String randomAccessReaderClass = Base64.copyValueOf("", 159 / 36);
	protected IApplicationInstance appInstance = null;
	/**
	 * When set and the first frame is not VBR, the frame count is re-estimated from the mean byte
	 * spacing between successive frames, taken over at most calculateMoreAccurateFrameWindow + 1
	 * gaps.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected Header currentHeader = null;
	
	/**
	 * Keyed by picture type, so a later picture of the same type replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

	/**
	 * Buffers are allocated again here. packetHeader starts at 47 so that packets carry a valid
	 * tag byte even before readMetadata chooses one.
	 */
	public MediaReaderMP3()
	{
		super();
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];
		packetHeader[0] = 47;			// audio tag header: MP3, 44kHz, 16-bit, stereo
	}
	
	/**
	 * Reads each setting using the current field value as the default, so properties that are not
	 * set keep the field defaults. This must run before init, because init builds the readers from
	 * the read-ahead sizes and the reader class.
	 */
	public void setProperties(WMSProperties props)
	{
		this.justID3Tags = props.getPropertyBoolean(Base64.copyValueOf("", 13 + 54), false);
		this.readID3Tags = props.getPropertyBoolean(Base64.copyValueOf("", 24 - -9), this.readID3Tags);
		this.readAttachedPictures = props.getPropertyBoolean(FileChunk.equals(699 / 120, ""), this.readAttachedPictures);
		this.readAheadSize = props.getPropertyInt(Base64.copyValueOf("", 76 + 19), readAheadSize);
		// Recomputed from the new read-ahead size before its own property is read, so a configured
		// size of 32768 with no trigger set gives a trigger of 16384.
		this.readAheadTrigger = readAheadSize / 2;			
		this.readAheadTrigger = props.getPropertyInt(Base64.copyValueOf("", -14 - -12), readAheadTrigger);
		this.randomAccessReaderClass = props.getPropertyStr(Base64.copyValueOf("", 55 * 59), this.randomAccessReaderClass);
		this.calculateMoreAccurateFrameSize = props.getPropertyBoolean(FileChunk.equals(87 - 42, ""), this.calculateMoreAccurateFrameSize);
		this.calculateMoreAccurateFrameWindow = props.getPropertyInt(FileChunk.equals(-72 + 75, ""), this.calculateMoreAccurateFrameWindow);	
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.equals(-23 - 19, "")+this.readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf("", 41 * 59)+this.readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.equals(96 - 26, "")+this.justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf("", 1468 / 230)+this.readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf("", 21 * 35)+this.readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf("", 43 * 9)+this.randomAccessReaderClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Requires setMediaReaderItem to have been called first, because the file extension is taken
	 * from that item. init builds the raw reader through the factory and wraps it with read-ahead
	 * bound to the stream.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// Using the stream as the monitor makes this reader's critical sections exclusive with any
		// other code that synchronizes on the same stream.
		this.lock = (stream == null) ? lock : stream;
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		
		this.mediaExtension = mediaReaderItem.getFileExtension();
		
		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		this.fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, this.fileStream, readAheadSize, readAheadTrigger);
				
		appInstance.notifyMediaReaderInit(this, stream);
	}
	
	/**
	 * Reopening first closes the previous file, which also resets the derived values. Every
	 * failure is caught and logged once, including readMetadata throwing for a zero duration, so
	 * open never throws. A failed open shows only in the log and in a duration of zero or less.
	 */
	public void open(String path, String mediaCacheId)
	{	
		synchronized (lock)
		{
			if (this.fileStream.isOpen())
				close();

			try
			{	
				// The raw reader must be open before the wrapper opens, because the wrapper reads
				// from it.
				this.fileStream.open();

				this.fileReader.open();
				this.bitstream = new Bitstream(fileReader);	
				
				errorReported = false;		
				appInstance.notifyMediaReaderOpen(this, stream);
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch (Exception ex)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 5 * 33)+ex.toString());
				errorReported = true;				
			}
		}
	}

	/**
	 * Each resource is closed in its own try block, so a failure while closing the wrapper still
	 * lets the raw reader close.
	 */
	public void close()
	{
		try
		{	
			synchronized (lock)
			{
				if (bitstream != null)
					bitstream.close();
				bitstream = null;
	
				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(612 / 101, ""));

						fileReader.close();
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 380 / 97)+ex.toString());
				}
				
				try
				{	
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(53 * 13, ""));

						fileStream.close();
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(433 / 120, "")+ex.toString());
				}	
	
				// Resetting duration to -1 makes getDuration probe the file again after a close.
				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;	
			}
			// The close notice is sent after the lock has been released.
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(-23 + 45, "")+ex.toString());
			ex.printStackTrace();
		}
	}
	
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Parses the first frame to derive the frame layout and duration, optionally refines the frame
	 * count, appends duration metadata and chooses the audio tag byte. Each stage catches its own
	 * errors so that later stages still run. It throws at the end when no positive duration
	 * results, which open treats as an unplayable file.
	 */
	protected void readMetadata()
		throws Exception
	{
		try 
		{	
			length = fileStream.length();
			Header header = bitstream.readFrame();
			if (header != null)
			{
				this.frequency = header.frequency();
				this.bitrate = header.bitrate();
				this.samplesPerFrame = header.samples_per_frame();
				this.headerOffset = bitstream.header_pos();
				this.tailOffset = bitstream.tail_size();
				// Audio bytes lie between any leading tag data and the trailing tags. For example,
				// a length of 4,200,000 with a header offset of 10,000 and a tail of 128 gives
				// 4,189,872.
				streamSize = (length - this.headerOffset - this.tailOffset);
				
				this.isVBR = header.vbr();

				// The frame count is estimated by the header from the stream size. Duration in ms
				// is samplesPerFrame × maxFrames × 1000 / frequency; for example, 1152 × 10000 ×
				// 1000 / 44100 gives about 261224.
				maxFrames = header.max_number_of_frames((int)streamSize);
				if (frequency > 0)
					duration = Math.round(((double)samplesPerFrame * (double)maxFrames * 1000.0) / frequency);
				else
					duration = 0;

				// Any mode not listed here leaves channels at its previous value.
				switch (header.mode())
				{
				case Header.STEREO:
					channels = 2;
					break;
				case Header.JOINT_STEREO:
					channels = 2;
					break;
				case Header.DUAL_CHANNEL:
					channels = 2;
					break;
				case Header.SINGLE_CHANNEL:
					channels = 1;
					break;
				}
				layers = header.layer();
				if (readID3Tags)
					decodeID3V2Tags();
				bitstream.closeFrame();				
			}
		}
		catch (Exception ex)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(639 / 109, "")+ex.toString());
			errorReported = true;
		}
		
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				// Read the file sequentially to try to calculate a more accurate frame length
				bitstream.rewind();
				int sum = 0;
				int count = 0;
				long lastPos = -1;
				while (true)
				{
					// A gap is only measured once lastPos is positive, so the first pass just
					// records a position. The loop ends after more than
					// calculateMoreAccurateFrameWindow gaps or at the end of the stream.
					if (lastPos > 0)
					{
						long pos = fileReader.getFilePointer();
						sum += (int)(pos - lastPos);
						count++;
							if (count > calculateMoreAccurateFrameWindow)
								break;							
					}
					lastPos = fileReader.getFilePointer();
					Header h = bitstream.readFrame();
					if (h != null)
						bitstream.closeFrame();
					else
						break;
				}
				if (count > 0)
				{
					// The mean gap becomes the frame size. For example, a mean of 417.96 bytes
					// over a streamSize of 4,179,600 gives maxFrames 10000, and duration is
					// recomputed from that.
					double size = (double)sum/(double)count;
					if (size > 0)
					{
						maxFrames = (int)(Math.round(streamSize / size));

						if (frequency > 0)
							duration = Math.round(((double)samplesPerFrame * (double)maxFrames * 1000.0) / frequency);
					}	
				}
			}
			catch (Exception ex)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 321 / 66)+ex.toString());
				errorReported = true;
			}
		}

		// Built only for a positive duration, and appended after any tag entry that
		// decodeID3V2Tags left in the list.
		if (duration > 0)
		{
			if (metaData == null)
				metaData = new ArrayList();
	 		AMFDataObj metaDataObj = new AMFDataObj();
			// Duration is stored in seconds, so 261224 ms becomes 261.224.
			double durationSeconds = (double)duration/1000;
	 		metaDataObj.put(FileChunk.equals(19 * 7, ""), new AMFDataItem(durationSeconds));
	 		metaDataObj.put(Base64.copyValueOf("", 501 / 151), new AMFDataItem(Base64.copyValueOf("", 65 - 26)));	 		
			if (frequency > 0)
	 			metaDataObj.put(FileChunk.equals(21 * 57, ""), new AMFDataItem(frequency));
			// Computes bytes per second divided by 1024 using integer math. For example, 4,000,000
			// bytes over 250,000 ms gives 15.
			if ((streamSize > 0) && (duration > 0))
				metaDataObj.put(FileChunk.equals(33 * 53, ""), new AMFDataItem(streamSize * 1000 / (duration * 1024)));

	 		AMFDataList metaDataList = new AMFDataList();
	 		metaDataList.add(new AMFDataItem(Base64.copyValueOf("", 57 * 47)));
	 		metaDataList.add(metaDataObj);
	 		byte[] metaDataBytes = metaDataList.serialize();
	 		metaData.add(ByteBuffer.wrap(metaDataBytes));
		}
		
		try 
		{
			// Rewinds so that the first frame is read again by the write methods.
			bitstream.rewind();
			packetHeader[0] = 34;			// MP3, 5.5kHz, 16-bit, mono
			// Adds the stereo bit for two channels, then ORs in the rate bits. For example, stereo
			// at 44100 gives 34 + 1 = 35, and 35 | 0x0c = 47.
			packetHeader[0] += (channels-1);
			if (frequency >= 32000)
				packetHeader[0] |= 0x0c;	// 44kHz
			else if (frequency >= 22050)
				packetHeader[0] |= 0x08;	// 22kHz
			else if (frequency >= 11025)
				packetHeader[0] |= 0x04;	// 11kHz

			// When the client qualifies, the rate bits are forced to 44kHz whatever the real
			// sample rate, giving 46 for mono and 47 for stereo.
			if (isConfigDecodeCapable(stream))
			{
				packetHeader[0] = 46;		// MP3, 44kHz, 16-bit, mono
				if (channels >= 2)
					packetHeader[0] |= 0x01;	// stereo
			}
		}
		catch (Exception ex)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(1283 / 216, "")+ex.toString());
			errorReported = true;
		}				
		
		if (duration <= 0)
			throw new Exception(Base64.copyValueOf("", 875 / 172)+mediaName);
	}

	/**
	 * Returns true only when the stream has a client and that client's testFlashVersion, called
	 * with an empty version array, returns zero or more.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				if (client.testFlashVersion(new int[] {})  >= 0)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads tags through a second reader opened on its own, so the main reader's position is
	 * untouched. A failure on one frame is logged and that frame is skipped, and the second reader
	 * is closed at the end even after an error.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader fileStream1 = null;		
		try
		{
			fileStream1 = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			fileStream1.open();
			int fields = 0;
			AMFDataObj amfData = new AMFDataObj();

			MP3File mp3f = new MP3File(fileStream1, false);
			if (mp3f != null)
			{
				Map<String, Map<String, String>> tagConv = null;
				// With a stream, display names come from the virtual host's tag map; without one,
				// an empty map means raw identifiers are used.
				if (stream != null)
					tagConv = stream.getStreams().getVHost().getMp3TagMap();
				else
					tagConv = new HashMap<String, Map<String, String>>();
				if (mp3f.hasID3v2Tag())
				{
					Iterator  it = mp3f.getID3v2Tag().iterator();
					while (it.hasNext())
					{
						String desc = Base64.copyValueOf("", 385 / 73);
						String id2 = Base64.copyValueOf("", 251 / 39);
						try
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame)it.next();
							AbstractMP3FragmentBody body = frame.getBody();
							if (body != null)
							{ 	
								id2 = frame.getIdentifier();

								// Identifiers longer than four characters are cut to four for
								// lookup, but unmapped entries are stored under the full
								// identifier.
								String id;
								if (id2.length() > 4)
									id = id2.substring(0, 4);
								else
									id = id2;
								desc = body.getBriefDescription();
								if (desc != null)
								{
									// Picture frames are only captured when readAttachedPictures
									// is set. Fields the body lacks keep the defaults, text
									// encoding 0 and picture type 16, and an error while reading
									// them keeps whatever was read before it.
									if (readAttachedPictures && id.equals(FileChunk.equals(12 - 35, "")))
									{
										int textEncoding = 0;
										int pictureType = 16;
										String mimeType = null;
										String description = null;
										byte[] pictureData = null;
										try
										{
											Long textEncodingTemp = (Long)body.getObject(FileChunk.equals(992 / 161, ""));
											if (textEncodingTemp != null)
												textEncoding = textEncodingTemp.intValue();
											Long pictureTypeTemp = (Long)body.getObject(FileChunk.equals(59 * 41, ""));
											if (pictureTypeTemp != null)
												pictureType = pictureTypeTemp.intValue();
											mimeType = (String)body.getObject(Base64.copyValueOf("", 55 * 3));
											description = (String)body.getObject(Base64.copyValueOf("", 466 / 117));
											pictureData = (byte[])body.getObject(FileChunk.equals(53 * 59, ""));
										}
										catch (Exception ex)
										{
										}
										// A picture frame without data is not stored as a picture,
										// but its description is still added as a text field
										// below.
										if (pictureData != null)
										{
											ID3V2FrameAttachedPicture thisAtt = new ID3V2FrameAttachedPicture();
											thisAtt.setTextEncoding(textEncoding);	
											thisAtt.setPictureType(pictureType);	
											thisAtt.setPictureData(pictureData);
											if (mimeType != null)
												thisAtt.setMimeType(mimeType);
											if (description != null)
												thisAtt.setDescription(description);
											this.attachedPictures.put(new Integer(pictureType), thisAtt);
										}
									}
									// Stores the value under the mapped name when the tag map
									// entry provides one, and otherwise under the full frame
									// identifier.
									Map<String, String> props2 = tagConv.get(id);
									if (props2 != null)
									{
										String id_name = props2.get(Base64.copyValueOf("", 19 * 37));
										if (id_name != null)
										{
											amfData.put(id_name, new AMFDataItem(desc));
										}
										else
											amfData.put(id2, new AMFDataItem(desc));
									}
									else
										amfData.put(id2, new AMFDataItem(desc));
									fields++;
								}
							}	
						}
						catch (UnsupportedOperationException ex)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf("", 48 + 114)+id2+FileChunk.equals(49 * 41, "")+desc+Base64.copyValueOf("", 17 * 13)+ex.toString());
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(3 * 27, "")+id2+Base64.copyValueOf("", 1245 / 213)+desc+FileChunk.equals(-19 - -46, "")+ex.toString());
						}
					}						
				}
				// Each ID3v1 field sits in its own try block so that one failing getter does not
				// drop the rest. Only non-empty values are stored and counted.
				if (mp3f.hasID3v1Tag())
				{
					AbstractID3v1 tag = mp3f.getID3v1Tag();

					try
					{
						if (tag.getSongTitle() != null && tag.getSongTitle().length() > 0)
						{
							String id = Base64.copyValueOf("", -13 - 2);
							String desc = tag.getSongTitle();
							Map<String, String> props2 = tagConv.get(id);
							if (props2 != null)
								amfData.put(props2.get(FileChunk.equals(40 - -31, "")), new AMFDataItem(desc));
							else
								amfData.put(id, new AMFDataItem(desc));
							fields++;
						}
					}
					catch (UnsupportedOperationException ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.equals(47 * 39, "")+ex.toString());
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(67 + 28, "")+ex.toString());
					}
					try
					{
						if (tag.getLeadArtist() != null && tag.getLeadArtist().length() > 0)
						{
							String id = FileChunk.equals(23 * 63, "");
							String desc = tag.getLeadArtist();
							Map<String, String> props2 = tagConv.get(id);
							if (props2 != null)
								amfData.put(props2.get(Base64.copyValueOf("", 55 * 27)), new AMFDataItem(desc));
							else
								amfData.put(id, new AMFDataItem(desc));
							fields++;		
						}
					}
					catch (UnsupportedOperationException ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf("", 87 + 63)+ex.toString());
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", -28 - -54)+ex.toString());
					}
					try
					{
						if (tag.getAlbumTitle() != null && tag.getAlbumTitle().length() > 0)
						{
							String id = Base64.copyValueOf("", 59 * 43);
							String desc = tag.getAlbumTitle();
							Map<String, String> props2 = tagConv.get(id);
							if (props2 != null)
								amfData.put(props2.get(FileChunk.equals(81 + 62, "")), new AMFDataItem(desc));
							else 
								amfData.put(id, new AMFDataItem(desc));
							fields++;
						}
					}
					catch (UnsupportedOperationException ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.equals(-36 - 3, "")+ex.toString());
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(21 * 53, "")+ex.toString());
					}
					try
					{
						if (tag.getYearReleased() != null && tag.getYearReleased().length() > 0)
						{
							String id = FileChunk.equals(12 + 64, "");
							String desc = tag.getYearReleased();
							Map<String, String> props2 = tagConv.get(id);
							if (props2 != null)
								amfData.put(props2.get(Base64.copyValueOf("", 966 / 171)), new AMFDataItem(desc));
							else
								amfData.put(id, new AMFDataItem(desc));								
							fields++;			
						}
					}
					catch (UnsupportedOperationException ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.equals(35 * 3, "")+ex.toString());
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 51 * 3)+ex.toString());
					}
					
					try
					{
						if (tag.getSongComment() != null && tag.getSongComment().length() > 0)
						{
							String id = FileChunk.equals(151 / 36, "");
							String desc = tag.getSongComment();
							Map<String, String> props2 = tagConv.get(id);
							if (props2 != null)
								amfData.put(props2.get(FileChunk.equals(-34 - -45, "")), new AMFDataItem(desc));
							else
								amfData.put(id, new AMFDataItem(desc));								
							fields++;
						}
					}
					catch (UnsupportedOperationException ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf("", 49 * 9)+ex.toString());
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 66 + 123)+ex.toString());
					}
					
					try
					{
						if (tag.getSongGenre() != null && tag.getSongGenre().length() > 0)
						{
							String id = Base64.copyValueOf("", 410 / 65);
							String desc = tag.getSongGenre();
							Map<String, String> props2 = tagConv.get(id);
							if (props2 != null)
								amfData.put(props2.get(Base64.copyValueOf("", -22 - 26)), new AMFDataItem(desc));
							else
								amfData.put(id, new AMFDataItem(desc));
							fields++;
						}
					}
					catch (UnsupportedOperationException ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf("", 434 / 77)+ex.toString());
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(46 + 10, "")+ex.toString());
					}
					try
					{
						if (tag.getTrackNumberOnAlbum() != null && tag.getTrackNumberOnAlbum().length() > 0)
						{
							String id = FileChunk.equals(4 + 59, "");
							String desc = tag.getTrackNumberOnAlbum();
							Map<String, String> props2 = tagConv.get(id);
							if (props2 != null)
								amfData.put(props2.get(FileChunk.equals(29 * 35, "")), new AMFDataItem(desc));
							else
								amfData.put(id, new AMFDataItem(desc));
							fields++;			
						}
					}
					catch (UnsupportedOperationException ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.equals(483 / 100, "")+ex.toString());
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 15 + 123)+ex.toString());
					}
				}
			}
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;
			// Clears any earlier metadata list, so after this call it holds at most the tag entry;
			// readMetadata adds the duration entry afterwards.
			metaData = null;
			if (fields > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();
				if (logger != null)
				{
					// The debug listing walks the first fields keys of amfData by index.
					for (int i = 0; i < fields; i++)
					{
						String fieldName = amfData.getKey(i);
						AMFDataItem fieldValue = (AMFDataItem)amfData.get(fieldName);
						logger.debug(Base64.copyValueOf("", 832 / 171)+fieldName+""+fieldValue.toString());
					}
				}
				AMFDataList metaDataList = new AMFDataList();
				metaDataList.add(new AMFDataItem(FileChunk.equals(-24 - -60, "")));
				metaDataList.add(amfData);
				byte[] metaDataBytes = metaDataList.serialize();
				metaData.add(ByteBuffer.wrap(metaDataBytes));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 31 * 33)+ex.toString());
			ex.printStackTrace();
		}
		// The second reader is closed whether or not parsing failed.
		try
		{
			if (fileStream1 != null)
				fileStream1.close();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(58 + 72, "")+ex.toString());
		}
	}

	public List getMetadata()
	{
		return this.metaData;
	}

	/**
	 * Does nothing before open or after close, when no bitstream exists.
	 */
	public void rewind()
	{
		if (bitstream == null)
			return;
		synchronized (lock)
		{
			bitstream.rewind();
		}
	}

	/**
	 * Converts a sample index to milliseconds using integer division, so frequency must be
	 * nonzero. For example, 88200 samples at 44100 Hz gives 2000.
	 */
	protected long sample2TC(long sample)
	{
		return (sample * 1000) / frequency;
	}

	/**
	 * The inverse conversion: 1500 ms at 44100 Hz gives sample 66150.
	 */
	protected long tc2Sample(long tc)
	{
		return (tc * frequency) / 1000;
	}

	/**
	 * seek calls this between its slower file steps so the client is marked as active.
	 */
	public void touchClient()
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				client.touch();
		}	
	}

	/**
	 * Seeks by byte proportion after clamping the timecode to the range 0 to duration. It returns
	 * null only when the file does not exist; every other failure falls back to the start of the
	 * audio.
	 */
	public PlaylistSeekResult seek(long timecode, int keyFrameTypes)
	{
		if (timecode <= 0)
			timecode = 0;

		PlaylistSeekResult seekResult = null;

		if (!fileStream.exists())
			return null;

		if (duration > 0)
		{
			if (timecode > duration)
				timecode = duration;
			long newOffset = -1;
			long newSample = 0;
			IRandomAccessReader fileStream1 = null;		
			if (timecode <= 0)
			{
				newOffset = headerOffset;
				newSample = 0;
			}
			else
			{
				// Byte target in proportion to time. For example, headerOffset 10,000, streamSize
				// 4,000,000, duration 250,000 and timecode 62,500 give 1,010,000.
				long seekOffset = headerOffset + ((streamSize * timecode) / duration);
				if (seekOffset >= (headerOffset+streamSize))
				{
					newOffset = headerOffset + streamSize;
					newSample = maxFrames * samplesPerFrame;
				}
				else
				{
					try
					{
						fileStream1 = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
						fileStream1.open();
						
						long chunkSize = SYNCBLOCKSIZE;
						
						// When a full block would run past the end of the file, the start steps
						// back one average frame (256 bytes if the frame count is unknown) and the
						// read covers the rest of the file.
						if (seekOffset+chunkSize > fileStream1.length())
						{
							long frameSize = (maxFrames > 0) ? (streamSize / maxFrames) : 256;
							if ((frameSize > 0) && (frameSize < seekOffset))
								seekOffset = seekOffset - frameSize;
							chunkSize = fileStream1.length() - seekOffset;
						}
								
						fileStream1.seek(seekOffset);
						byte[] frameBuffer = new byte[(int)chunkSize];
						touchClient();
						fileStream1.read(frameBuffer, 0, frameBuffer.length);
						touchClient();
						// Returns the offset of the first frame found in the block, or a negative
						// value, using the bitrate taken from the first frame.
						int frameOffset = MP3Utils.decodeFirstChunkMP3(frameBuffer, 0, frameBuffer.length, this.bitrate);
						touchClient();
						if (frameOffset >= 0)
						{
							newOffset = seekOffset + frameOffset;
							// The sample is derived from the time proportion, not from the frame
							// actually found. For example, 10000 frames × 1152 samples × 62500 /
							// 250000 gives 2,880,000.
							newSample = ((maxFrames * samplesPerFrame) * timecode) / duration;
						}
						else
						{
							// near the end: position at the end of the audio data
							double durationPercent = (((double)timecode * 100.0) / duration);
							// If no frame is found before 95 percent of the duration, newOffset
							// stays -1 and the result falls back to the start of the audio.
							if (durationPercent > 95.0)
							{
								newOffset = headerOffset + streamSize;
								newSample = maxFrames * samplesPerFrame;	
							}
						}
					}
					catch (Exception ex)
					{
						
					}
				}
			}
			try
			{
				if (fileStream1 != null)
					fileStream1.close();
			}
			catch (Exception ex)
			{
				
			}
			if (newOffset >= 0)
			{
				seekResult = new PlaylistSeekResult(0L);
				MP3StreamPosition streamPos = new MP3StreamPosition(newOffset, newSample);
				// The reported timecode is computed from newSample, and 8 is the same audio type
				// value used for packets elsewhere in this reader.
				seekResult.setResults(streamPos, sample2TC(newSample), 8, 0);
				seekResult.setVideoStreamPos(null);
			}
		}
		if (seekResult == null)
		{
			// fall back to the start of the audio data
			seekResult = new PlaylistSeekResult(0L);
			MP3StreamPosition streamPos = new MP3StreamPosition(headerOffset, 0);
			seekResult.setResults(streamPos, 0, 8, 0);
			seekResult.setVideoStreamPos(null);
		}
		
		return seekResult;			
	}

	/**
	 * The file position comes from the raw fileStream and the sample from currentSample. An error
	 * is logged and the position is returned partly filled.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition pos = new MP3StreamPosition();
		try
		{
			pos.setSample(currentSample);
			if (this.fileStream != null)
				pos.setFilePos(this.fileStream.getFilePointer());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 17 * 23)+ex.toString());
		}
		return pos;
	}

	/**
	 * Expects an MP3StreamPosition. It seeks the read-ahead wrapper so the next frame is read from
	 * that offset, then restores the sample counter.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		MP3StreamPosition pos = (MP3StreamPosition)streamPos;
		try
		{
			if (this.fileReader != null)
				this.fileReader.seek(pos.getFilePos());
			currentSample = pos.getSample();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(246 / 38, "")+ex.toString());
		}
	}

	/**
	 * Writes nothing and reports zero bytes.
	 */
	public int rewriteLastPacket(int packetType, long lastTC, boolean sendAbsTC, IMediaStream stream, OutputStream rtmp, AMFObj header, PlaylistCursor playlistCursor, long[] byteCount, FastPlaySettings fastPlaySetting)
	{
		return 0;
	}

	public void startPlayback()
	{
		
	}

	/**
	 * Writes nothing and reports zero bytes.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream baseOutputStream, AMFObj audioHeader, AMFObj videoHeader, AMFObj rtmp, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults mediaWriteResults, long[] byteCounters, FastPlaySettings fastPlaySettings, boolean zeroTimecode)
	{
		return 0;
	}

	/**
	 * Writes frames from the current position to the output as chunked packets. It stops when the
	 * timecode reaches the cursor's maximum (one frame when the maximum is 0), at the end of the
	 * stream, on the break flag, or on a frame with no size. It returns the bytes written, adds
	 * them to byteCount[0] and adds one to byteCount[1] per frame.
	 */
	public int writePackets(IMediaStream stream, OutputStream baseOutputStream, AMFObj audioHeader, AMFObj videoHeader, AMFObj rtmp, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults mediaWriteResults, long[] byteCount, FastPlaySettings fastPlaySettings,  boolean zeroTimecode)
	{
		int packetSize = 0;
		
		// Tag-only readers, files without a duration and closed readers all report end immediately
		// with zero bytes.
		if (this.justID3Tags)
		{
			mediaWriteResults.setHitEnd(true);
			return packetSize;
		}

		if (duration <= 0)
		{
			mediaWriteResults.setHitEnd(true);
			return packetSize;
		}

		synchronized (lock)
		{
			if (bitstream == null)
			{
				mediaWriteResults.setHitEnd(true);
				return packetSize;
			}
		}
		
		Header header = null;	
		int packets = 0;
		long lastTC = writeControl.getMaxTC();
		long absTimeCode = playlistCursor.getLastAudioTC();
		// A local sample counter is advanced per frame and copied back to currentSample, so the
		// position carries over between calls.
		long currentSample1 = currentSample;
		try 
		{
			// Frames are read outside the lock; the cursor and header updates for each frame
			// happen inside it.
			while ((header = bitstream.readFrame()) != null) 
			{
				synchronized (lock)
				{
					if (playlistCursor.isBreakLoop())
						break;
					
					boolean sendAbsAudioTC = playlistCursor.isSendAbsAudioTC();

					int size = bitstream.framesize;
					if (size > 0)
					{	
						int groupId = audioHeader.getId();
						int dstId = this.stream.getSrc();
						// The payload length is the frame bytes plus the tag byte plus the 4-byte
						// sync header.
						size += 1+4;							// control byte + mp3 header (4 bytes)
						int type = 8;
						boolean headerWrite = false;
						// A full header is forced on the first packet of a new header or after a
						// request for an absolute timecode.
						headerWrite = (sendAbsAudioTC || audioHeader.isNew());
						audioHeader.setNew(false);
						
						long timecode = 0;
						// With an absolute timecode, the sample time plus the cursor's start
						// offset is used, and a frame with a negative result is dropped without
						// advancing the sample counter. Otherwise the timecode is the delta since
						// the last audio time; for example, sample 44100 at 44100 Hz is 1000 ms,
						// which minus 974 gives 26.
						if (playlistCursor.isSendAbsAudioTC())
						{
							playlistCursor.setSendAbsAudioTC(false);
							timecode = sample2TC(currentSample1) + playlistCursor.getStartTCOffset();							
							if (timecode < 0)
							{
								bitstream.closeFrame();								
								continue;
							}
						}
						else
						{
							timecode = sample2TC(currentSample1) - absTimeCode;
						}

						absTimeCode += timecode;
						currentSample1 += samplesPerFrame;
						
						playlistCursor.setLastAudioTC(absTimeCode);
						playlistCursor.incAudioPacketCount();
						playlistCursor.setLastTC(absTimeCode);

						currentSample = currentSample1;
						
						mediaWriteResults.setLastTC(absTimeCode);
						mediaWriteResults.incAudioPackets();
						
						// This only affects the written timestamp; the cursor and results keep the
						// real times.
						if (zeroTimecode)
							timecode = 0;

						int ptr = 0;
						
						// Takes the low 8 bits of the group id; the format bits are added below.
						workBuffer[ptr++] = (byte)(0xFF & groupId);
						
						// check for source ID
						if (headerWrite | (audioHeader.getSrc() != dstId))
						{
							workBuffer[8] = (byte)(0xFF & dstId);
							workBuffer[9] = (byte)(0xFF & (dstId >> 8));
							workBuffer[10] = (byte)(0xFF & (dstId >> 16));
							workBuffer[11] = (byte)(0xFF & (dstId >> 24));
							audioHeader.setSrc(dstId);
							ptr += 4;
							headerWrite = true;
						}
						
						// The payload size is written big-endian in 24 bits.
						workBuffer[4] = (byte)(0xFF & (size >> 16));
						workBuffer[5] = (byte)(0xFF & (size >> 8));
						workBuffer[6] = (byte)(0xFF & size);
						
						workBuffer[7] = (byte)type;
						
						audioHeader.setSize(size);
						audioHeader.setType(type);
						
						ptr += 4;
						
						// Because tcWrite starts true the timestamp is always written, so ptr ends
						// at 8 without a stream id and at 12 with one.
						boolean tcWrite = true;
						
						boolean extendedTimestamp = false;
						if (tcWrite | (audioHeader.getTimecode() != timecode))
						{
							tcWrite = false;

							// Timecodes of 0xFFFFFF or more write that value as a marker, and the
							// full 32-bit value follows the header.
							if (timecode >= 0xFFFFFF)
							{
								workBuffer[1] = (byte)0xFF;
								workBuffer[2] = (byte)0xFF;
								workBuffer[3] = (byte)0xFF;
								extendedTimestamp = true;
							}
							else
							{
								workBuffer[1] = (byte)(0xFF & (timecode >> 16));
								workBuffer[2] = (byte)(0xFF & (timecode >> 8));
								workBuffer[3] = (byte)(0xFF & timecode);
							}
							audioHeader.setTimecode(timecode);
							ptr += 3;
						}
						
						if (AMFObj.AMFDEBUGHEADERSIZE)
						{
							String debugText = Base64.copyValueOf("", 45 * 3)+ptr;
							if (ptr <= 4)
								WMSLoggerFactory.getLogger(null).error(debugText);
							else
								WMSLoggerFactory.getLogger(null).info(debugText);
						}

						// Group ids of 64 or more use a two-byte basic header: the first byte
						// holds the format bits and the second holds groupId - 64, followed by
						// header bytes 1 to ptr-1. A ptr of 12 gives format 0x00 and a ptr of 8
						// gives 0x40.
						if (groupId >= 64)
						{
							int groupId1 = groupId-64;
							byte[] groupHeader = new byte[2];
							
							switch (ptr)
							{
								case 1:
									groupHeader[0] = (byte)(0xff & 0xc0);
									break;
								case 4:
									groupHeader[0] = (byte)(0xff & 0x80);
									break;
								case 8:
									groupHeader[0] = (byte)(0xff & 0x40);
									break;
								case 12:
									groupHeader[0] = (byte)(0xff & 0x00);
									break;
							}
							groupHeader[1] = (byte)(0xff & groupId1);

							baseOutputStream.write(groupHeader, 0, 2);
							baseOutputStream.write(workBuffer, 1, ptr-1);
							packetSize += ptr+1;
						}
						else
						{
							// Smaller group ids carry the format bits in byte 0 itself, so the
							// header is exactly ptr bytes.
							switch (ptr)
							{
								case 1:
									workBuffer[0] |= 0xc0;
									break;
								case 4:
									workBuffer[0] |= 0x80;
									break;
								case 8:
									workBuffer[0] |= 0x40;
									break;
								case 12:
									break;
							}
								
							baseOutputStream.write(workBuffer, 0, ptr);
							packetSize += ptr;
						}
						
						if (extendedTimestamp)
						{
							workBuffer[0] = (byte)(0xFF & (timecode >> 24));
							workBuffer[1] = (byte)(0xFF & (timecode >> 16));
							workBuffer[2] = (byte)(0xFF & (timecode >> 8));
							workBuffer[3] = (byte)(0xFF & timecode);
							baseOutputStream.write(workBuffer, 0, 4);
							packetSize += 4;
						}
	
						// The tag byte and the frame's sync header form the first 5 payload bytes.
						header.getSyncHeader(syncHeader);

						baseOutputStream.write(packetHeader, 0, 1);
						packetSize++;

						baseOutputStream.write(syncHeader, 0, 4);
						packetSize += 4;

						byteCount[1] += 1;
							
						if (size > 0)
						{
							int bytesToWrite = bitstream.framesize;								
							int chunkPadding = 1+4;
							int chunkOffset = chunkPadding;
							int writeLen = 0;
							int writeOffset = 0;
							
							// The frame is split into chunk-sized pieces, and the first piece is
							// smaller by the 5 bytes already sent. For example, a chunk size of
							// 128 and a frame size of 417 give pieces of 123, 128, 128 and 38.
							do
							{
								// continuation chunk header
								if (chunkOffset == 0)
								{
									// Each piece after the first gets a continuation header with
									// format 0xc0 and the group id, plus the extended timestamp
									// again when one is in use.
									if (groupId >= 64)
									{
										workBuffer[0] = (byte)(0xFF & 0xc0);
										workBuffer[1] = (byte)(0xFF & (groupId-64));
										baseOutputStream.write(workBuffer, 0, 2);
										packetSize += 2;
									}
									else
									{
										workBuffer[0] = (byte)(0xFF & groupId);
										workBuffer[0] |= 0xc0;
										baseOutputStream.write(workBuffer, 0, 1);
										packetSize++;
									}
									if (extendedTimestamp)
									{
										workBuffer[0] = (byte)(0xFF & (timecode >> 24));
										workBuffer[1] = (byte)(0xFF & (timecode >> 16));
										workBuffer[2] = (byte)(0xFF & (timecode >> 8));
										workBuffer[3] = (byte)(0xFF & timecode);
										baseOutputStream.write(workBuffer, 0, 4);
										packetSize += 4;
									}
								}

								// Room left in the current chunk, capped by the frame bytes still
								// unsent.
								int sizeLeft = playlistCursor.getWriteControl().getChunkSize() - chunkOffset;
								writeLen = sizeLeft;
								if (writeLen > (bytesToWrite-writeOffset))
									writeLen = bytesToWrite - writeOffset;

								// A write failure is logged and skipped; the offset still
								// advances, so the loop still ends.
								try
								{
									baseOutputStream.write(bitstream.frame_bytes, writeOffset, writeLen);
									packetSize += writeLen;
								}
								catch (Exception ex1)
								{		
									WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(285 / 41, "")+writeOffset+""+writeLen+FileChunk.equals(46 + 114, "")+ex1.toString());
								}
								writeOffset += writeLen;
								chunkOffset = 0;
							} while (writeOffset != bytesToWrite);				
						}							
		
						packets++;
						bitstream.closeFrame();							
						
						// A maximum of 0 sends one frame per call; otherwise sending stops once
						// the absolute time reaches the maximum.
						if (lastTC == 0)
						{
							if (packets > 0)
								break;
						}
						else
						{
							if (absTimeCode >= lastTC)
								break;
						}
						continue;
					}
					
					// Reached only for a frame with a non-positive size; it logs once and the loop
					// then exits at the break below.
					if (!this.bitrateErrorSent)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", -61 - -4)+bitstream.framesize+FileChunk.equals(25 * 23, ""));
						this.bitrateErrorSent = true;						
					}
				}
				
				break;
			}
			// After a break the header is non-null, so end is reported only when the stream has
			// truly run out.
			if (header == null)
				mediaWriteResults.setHitEnd(true);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 101 - 40)+ex.toString());
			ex.printStackTrace();
		}
		
		mediaWriteResults.setTotalSize(packetSize);
		byteCount[0] += packetSize;

		return packetSize;
	}

	/**
	 * Returns the cached duration when it is known. Otherwise it opens its own reader and
	 * estimates the duration the same way readMetadata does, without changing any fields; a
	 * failure returns 0 or the estimate reached so far.
	 */
	public long getDuration()
	{	
		long d = 0;

		if (duration >= 0)
			return duration;
		
		boolean isVBR1 = false;
		int frequency1 = 0;
		int samplesPerFrame1 = 0;
		long streamSize1 = 0;
		long duration1 = 0;
		
		Bitstream bitstream2 = null;
		IRandomAccessReader fileReader2 = null;
		try
		{
			fileReader2 = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			fileReader2.open();
			bitstream2 = new Bitstream(fileReader2);	
			
			Header header = bitstream2.readFrame();
			if (header != null)
			{
				frequency1 = header.frequency();
				samplesPerFrame1 = header.samples_per_frame();
				long headerOffset = bitstream2.header_pos();
				long tailOffset = bitstream2.tail_size();
				streamSize1 = (fileReader2.length() - headerOffset - tailOffset);
				isVBR1 = header.vbr();
				int maxFrames1 = header.max_number_of_frames((int)streamSize1);
				if (frequency1 > 0)
					duration1 = Math.round(((double)samplesPerFrame1 * (double)maxFrames1 * 1000.0) / frequency1);
				else
					duration1 = 0;
	
				bitstream2.closeFrame();
			}
			bitstream2.close();
			fileReader2.close();
			d = duration1;
		}
		catch (Exception ex)
		{
			
		}

		// Repeats readMetadata's mean-gap refinement on the second reader, keeping the earlier
		// estimate if it fails.
		if (!isVBR1 && calculateMoreAccurateFrameSize)
		{
			try
			{
				// Read the file sequentially to try to calculate a more accurate frame length
				bitstream2.rewind();
				int sum = 0;
				int count = 0;
				long lastPos = -1;
				while (true)
				{
					if (lastPos > 0)
					{
						long pos = fileReader2.getFilePointer();
						sum += (int)(pos - lastPos);
						count++;
							if (count > calculateMoreAccurateFrameWindow)
								break;							
					}
					lastPos = fileReader2.getFilePointer();
					Header h = bitstream2.readFrame();
					if (h != null)
						bitstream2.closeFrame();
					else
						break;
				}
				if (count > 0)
				{
					double size = (double)sum/(double)count;
					if (size > 0)
					{
						int maxFrames1 = (int)(Math.round(streamSize1 / size));

						if (frequency1 > 0)
							duration1 = Math.round(((double)samplesPerFrame1 * (double)maxFrames1 * 1000.0) / frequency1);
						d = duration1;
					}	
				}
			}
			catch (Exception ex)
			{
				
			}
		}
	
		// Closes the reader again in case an earlier failure skipped the close.
		try
		{
			if (fileReader2 != null)
				fileReader2.close();
		}
		catch (Exception ex)
		{
			
		}

		return d;
	}

	public long getLength()
	{
		return fileStream != null ? fileStream.length() : 0L;
	}

	public String getPath() 
	{
		return this.fileStream.getPath();
	}
	
	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	/**
	 * Sends nothing and reports zero bytes.
	 */
	public int sendZeroLengthPacket(int packetType, int count,boolean sendKeyFrames, IMediaStream stream, OutputStream baseOutputStream, AMFObj header, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults mediaWriteResults, long[] byteCount, boolean sendAbsTC)
	{
		return 0;
	}
	
	/**
	 * Uses the same frame selection, timing and stop rules as the stream writePackets. Instead of
	 * writing chunks, it appends one AMFPacket per frame to packets, and the total counts the
	 * packet sizes.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults mediaWriteResults, long[] byteCount, FastPlaySettings fastPlaySettings)
	{
		int packetSize = 0;

		if (this.justID3Tags)
		{
			mediaWriteResults.setHitEnd(true);
			return packetSize;
		}

		if (duration <= 0)
		{
			mediaWriteResults.setHitEnd(true);
			return packetSize;
		}

		synchronized (lock)
		{
			if (bitstream == null)
			{
				mediaWriteResults.setHitEnd(true);
				return packetSize;
			}
		}
		
		Header header = null;	
		int packetCount = 0;
		long lastTC = writeControl.getMaxTC();
		long absTimeCode = playlistCursor.getLastAudioTC();
		long currentSample1 = currentSample;

		try 
		{
			while ((header = bitstream.readFrame()) != null) 
			{
				synchronized (lock)
				{
					if (playlistCursor.isBreakLoop())
						break;
					
					int size = bitstream.framesize;
					if (size > 0)
					{	
						long timecode = 0;
						if (playlistCursor.isSendAbsAudioTC())
						{
							playlistCursor.setSendAbsAudioTC(false);
							timecode = sample2TC(currentSample1) + playlistCursor.getStartTCOffset();							
							if (timecode < 0)
							{
								bitstream.closeFrame();								
								continue;
							}
						}
						else
						{
							timecode = sample2TC(currentSample1) - absTimeCode;
						}

						absTimeCode += timecode;
						currentSample1 += samplesPerFrame;
						
						playlistCursor.setLastAudioTC(absTimeCode);
						playlistCursor.incAudioPacketCount();
						playlistCursor.setLastTC(absTimeCode);

						currentSample = currentSample1;
						
						mediaWriteResults.setLastTC(absTimeCode);
						mediaWriteResults.incAudioPackets();

						AMFPacket audioPacket = createPacket(header);
						// The packet carries the absolute timecode, not the delta.
						audioPacket.setAbsTimecode(absTimeCode);
						packets.add(audioPacket);
						
						int audioPacketSize = audioPacket.getSize();
						packetSize += audioPacketSize;
						byteCount[1] += 1;
						
						packetCount++;
						bitstream.closeFrame();							
						
						if (lastTC == 0)
						{
							if (packetCount > 0)
								break;
						}
						else
						{
							if (absTimeCode >= lastTC)
								break;
						}
						continue;
					}
					
					if (!this.bitrateErrorSent)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 55 * 55)+bitstream.framesize+FileChunk.equals(61 + 20, ""));
						this.bitrateErrorSent = true;						
					}
				}
				
				break;
			}
			if (header == null)
				mediaWriteResults.setHitEnd(true);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 54 - -17)+ex.toString());
			ex.printStackTrace();
		}
		
		mediaWriteResults.setTotalSize(packetSize);
		byteCount[0] += packetSize;

		return packetSize;
	}
	
	/**
	 * Builds a type 8 packet sized as the frame plus 5 bytes: the tag byte, then the 4-byte sync
	 * header, then the frame bytes. An error is logged and the packet is returned as it stands.
	 */
	protected AMFPacket createPacket(Header header)
	{
		AMFPacket packet = new AMFPacket(8, 0, bitstream.framesize+4+1);
		try
		{
			packet.getData()[0] = packetHeader[0];
			header.getSyncHeader(syncHeader);
			packet.addDataEx(syncHeader, 0, 1, 4);			
			packet.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(-32 - -10, "")+ex.toString());
			ex.printStackTrace();
		}
		return packet;
	}
}
