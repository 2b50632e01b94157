/*
 * Splits one incoming byte stream into a text header, audio and length-prefixed metadata blocks,
 * and turns them into events for an IShoutCastFrameReceiver. addData is the entry point. It first
 * collects the header, which sets the sound format and the metadata interval, then alternates
 * between runs of audio passed to feedMp3 or feedAac and metadata blocks parsed into key/value
 * maps. Audio bytes build up in frameBuffer, where frames are located and handed to the receiver,
 * and consumed bytes are dropped. Repeated decode failures make addData schedule a reset of the
 * owning receiver on a thread pool. addData and reset hold one lock while they change the parsing
 * state.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Upper bound on an accepted MP3 frame size; feedMp3 treats anything larger, or zero or less,
	 * as a decode error.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	/**
	 * Minimum number of buffered audio bytes before the first-frame search runs, both at start and
	 * after every decode error sets firstChunk again.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	
	public static final int SOUNDFORMAT_MP3	= 1;
	public static final int SOUNDFORMAT_AAC	= 2;
	
	/**
	 * True once the header or the current metadata block is complete, so the bytes that follow are
	 * audio. addData clears it after metaInterval audio bytes so that the next byte is read as a
	 * metadata length.
	 */
	private boolean blockReady = false;

	/**
	 * headerBuffer carries an unterminated header across addData calls; headerData holds the
	 * finished header bytes until processHeader has run.
	 */
	private byte[] headerBuffer = null;
	private byte[] headerData = null;
	/**
	 * Unread audio occupies frameBuffer from readPosition up to bufferLength; the array only grows
	 * and is compacted to the front after each feed.
	 */
	private byte[] frameBuffer = null;

	private long bufferLength = 0;
	private long readPosition = 0;

	private MP3HeaderData mp3Header = new MP3HeaderData();
		
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;
	
	/**
	 * Four-byte window that feedMp3 slides through frameBuffer while looking for an MP3 frame
	 * header.
	 */
	private byte[] syncBytes = new byte[4];
	
	private Object lock = new Object();
	/**
	 * When true, the next feed waits for SYNCBLOCKSIZE bytes and locates the first frame before
	 * normal parsing; it is set again after a decode error so the stream resynchronises.
	 */
	private boolean firstChunk = true;
	/**
	 * Filled and returned by parseHeader, so processHeader's map and this field are one object;
	 * feedMp3 later reads a sync size from it.
	 */
	private Map<String,String> headers = new HashMap<String,String>();
	/**
	 * Audio bytes between metadata blocks, taken from the header; 0 means no metadata, so every
	 * byte after the header is audio.
	 */
	private int metaInterval = 0;
	private int metaBytesRead = 0;
	private boolean expectHeader = true;
	private int soundFormat = SOUNDFORMAT_MP3;

	private boolean firstAac = true;
	
	private long lastWarningTime = -1; 
	/**
	 * Rate-limits warnings: returns true on the first call, then only when more than 5000 ms have
	 * passed since the last true result. Calls at 1000, 3000 and 7000 give true, false, true.
	 * addData calls it outside the lock.
	 */
	public boolean sendWarningReport(long curTime)
	{
		boolean res = false;
		if (lastWarningTime == -1)
		{
			res = true;
			lastWarningTime = curTime;
		}
		else if (curTime-lastWarningTime > 5000)
		{
			res = true;
			lastWarningTime = curTime;
		}
		return res;
	}

	
	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}
	
	/**
	 * Puts the decoder back in the state before a header, under the lock, so the next addData
	 * starts by reading a new header; the MP3 header holder is replaced.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			blockReady = false;
			headerData = null;
			headerBuffer = null;
			frameBuffer = null;
			
			bufferLength = 0;
			readPosition = 0;		

			soundFormat = SOUNDFORMAT_MP3;
			firstAac = true;
			firstChunk = true;
			expectHeader = true;
			metaBytesRead = 0;
			clearBlock();
			
			mp3Header = new MP3HeaderData();
		}
	}
	/**
	 * Consecutive MP3 or AAC decode failures; each emitted frame sets it back to 0, and more than
	 * 5 make a feed report failure.
	 */
	private int errorCount = 0;

	/**
	 * Consumes one chunk and loops until every byte is accounted for. While blockReady is false,
	 * bytes go to the header or a metadata block; otherwise they go to the audio feed. An
	 * exception is logged and ends processing of the chunk.
	 */
	public void addData(byte[] data, int initialOffset, int dataLength)
	{
		boolean feedStatus = true;
		
		synchronized(lock)
		{
			try
			{
				int dataOffset = 0;
	
				do
				{
					if (!blockReady)
					{
						if (expectHeader)
						{
							// readHeader returns only the bytes it took from this chunk, so any
							// audio after the header terminator is left for this same loop.
							dataOffset += readHeader(data, initialOffset+dataOffset, dataLength-dataOffset);
							if(blockReady)
							{
								// The header sets soundFormat and metaInterval before any audio is
								// fed; blockReady stays true, so the remaining bytes are treated
								// as audio.
								processHeader(headerData);
								expectHeader = false;
								clearHeader();
							}
						}
						else
						{
							dataOffset += readMetadataBlock(data, initialOffset+dataOffset, dataLength-dataOffset);
							if (blockReady)
							{
								// parseMetadata reads the blockData field; clearBlock then makes
								// the next metadata read start from a fresh length byte.
								parseMetadata(headerData);
								clearBlock();
							}
						}
					}
					
					if (dataOffset < dataLength)
					{
						if (metaInterval > 0)
						{
							// Audio is fed only up to the next metadata boundary. Example:
							// metaInterval 8192, metaBytesRead 8000 and 500 bytes left feed 192
							// bytes and turn blockReady false, so the other 308 bytes start with a
							// metadata length byte.
							int metaBytesAvail = dataLength-dataOffset;
							int metaBytesNeeded = metaInterval - metaBytesRead;
							if (metaBytesAvail >= metaBytesNeeded)
								metaBytesAvail = metaBytesNeeded;
							
							if (metaBytesAvail > 0)
							{
								boolean res = true;
								
								switch(soundFormat)
								{
									case SOUNDFORMAT_MP3:
										res = feedMp3(data, initialOffset+dataOffset, metaBytesAvail);
										if (!res)
											feedStatus = false;
										break;
									case SOUNDFORMAT_AAC:
										res = feedAac(data, initialOffset+dataOffset, metaBytesAvail);
										if (!res)
											feedStatus = false;
										break;
									default:
										break;
								}
	
								dataOffset += metaBytesAvail;
								metaBytesRead += metaBytesAvail;
							}
							
							if (metaBytesRead == metaInterval)
							{
								blockReady = false;
								metaBytesRead = 0;
							}	
						}
						else
						{
							boolean res = true;
								
							switch(soundFormat)
							{
								case SOUNDFORMAT_MP3:
									res = feedMp3(data, initialOffset+dataOffset, dataLength-dataOffset);
									if (!res)
										feedStatus = false;
									break;
								case SOUNDFORMAT_AAC:
									res = feedAac(data, initialOffset+dataOffset, dataLength-dataOffset);
									if (!res)
										feedStatus = false;
									break;
								default:
									break;
							}

							dataOffset += dataLength-dataOffset;
						}
					}
				} while (dataOffset != dataLength);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.copyValueOf("", 120 - 94) + ex.toString());
				ex.printStackTrace();
			}
		}
		
		// Failure is handled after the lock is released; the reset of the owning receiver runs on
		// the virtual host's handler thread pool, not in this call.
		if (!feedStatus)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.equals(-91 + 104, "") + receiver.getStream().getName() + Base64.copyValueOf("", 77 + 53));
			
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}
	
	/**
	 * Calls receiver.forceReset on a pool thread and discards any exception it throws.
	 */
	class ForceReset implements Runnable
	{
		public void run()
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch(Exception ex)
			{
				;
			}
		}
	}
	
	
	/**
	 * Metadata block state: a blockSize of -1 means the length byte has not been read yet, and
	 * blockFill counts the bytes copied into blockData so far.
	 */
	private int blockSize = -1;
	private byte[] blockData = null;
	private int blockFill = 0;
	
	private final void clearBlock()
	{
		blockSize = -1;
		blockData = null;
		blockFill = 0;
	}
	
	/**
	 * Collects one metadata block, possibly across several calls, and returns the bytes consumed,
	 * including the length byte.
	 */
	private final int readMetadataBlock(byte[] data, int dataOffset, int dataLength)
	{
		int bytesRead = 0;
		
		if (blockSize == -1)
		{
			// first byte gives the block length in units of 16 bytes
			blockSize = 0xff & data[dataOffset];
			// A length byte of 0x02 gives 32 bytes; a zero length byte makes an empty block that
			// is ready at once and yields no metadata.
			blockSize = blockSize << 4;
			blockData = new byte[blockSize];
			blockFill = 0;

			bytesRead++;
			dataOffset++;
			dataLength--;
		}

		int bytesNeeded = dataLength;
		if (bytesNeeded > blockSize-blockFill)
			bytesNeeded = blockSize-blockFill;
		
		if (bytesNeeded > 0)
		{
			System.arraycopy(data, dataOffset, blockData, blockFill, bytesNeeded);
			blockFill += bytesNeeded;
			bytesRead += bytesNeeded;
		}
		
		if (blockFill == blockSize)
			blockReady = true;
	
		return bytesRead;
	}
	
	/**
	 * Decodes blockData with the receiver's character encoding, splits it into entries and each
	 * entry into key and value, and strips one pair of surrounding single quotes, so 'Song'
	 * becomes Song. The parameter is not read. Only a non-empty map reaches onMetaData, and errors
	 * are logged.
	 */
	private final void parseMetadata(byte[] data)
	{
		if (blockData != null && blockData.length > 0)
		{
			try
			{	
				Map<String,String> metaData = new HashMap<String,String>();
				
				String s = new String(blockData, receiver.getCharacterEncoding());
				String[] values = s.split(FileChunk.equals(37 * 7, ""));
				for (int i = 0; i < values.length; i++)
				{
					String value = values[i].trim();
					if (value.length() > 0)
					{
						int pos = value.indexOf("");
						if (pos > 0)
						{
							String key = value.substring(0, pos);
							value = value.substring(pos+1);
							if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length()-1) == '\'')
								value = value.substring(1, value.length()-1);
							
							metaData.put(key, value);
						}
					}
				}
				
				if (metaData.size() > 0)
				{
					if (frameReceiver != null)
						frameReceiver.onMetaData(metaData);
				}			
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.copyValueOf("", 41 * 55) + ex.toString());
			}
		}
	}
	
	/**
	 * Restarts the metadata interval count, so the first audio byte after the header is counted
	 * from zero.
	 */
	private final void clearHeader()
	{
		headerData = null;
		metaBytesRead = 0;
	}
	
	/**
	 * Appends the chunk to any buffered partial header and scans for one of three four-byte
	 * terminators. The return value subtracts the length buffered earlier, so it counts only bytes
	 * of this chunk.
	 */
	private final int readHeader(byte[] data, int dataOffset, int dataLength)
	{
		byte[] blockData = null;
		int startLength = 0;
		
		if (headerBuffer != null)
		{
			startLength = headerBuffer.length;

			blockData = new byte[headerBuffer.length+dataLength];
			System.arraycopy(headerBuffer, 0, blockData, 0, headerBuffer.length);
			System.arraycopy(data, dataOffset, blockData, headerBuffer.length, dataLength);
			headerBuffer = null;
		}
		else
		{
			blockData = new byte[dataLength];
			System.arraycopy(data, dataOffset, blockData, 0, dataLength);
		}
		
		int i = 0;
		for(i = 0; i <= blockData.length-4; i++)
		{
			// \r\n\r\n or \n\n\n\n or \r\r\r\r
			if((blockData[i+0] == '\r' && blockData[i+1] == '\n' && blockData[i+2] == '\r' && blockData[i+3] == '\n')
			|| (blockData[i+0] == '\n' && blockData[i+1] == '\n' && blockData[i+2] == '\n' && blockData[i+3] == '\n')
			|| (blockData[i+0] == '\r' && blockData[i+1] == '\r' && blockData[i+2] == '\r' && blockData[i+3] == '\r'))
			{
				blockReady = true;
				break;
			}
		}
		
		if (!blockReady)
		{
			headerBuffer = blockData;
			// Without a terminator the whole block is kept, and setting i this way makes the
			// return value equal the chunk length.
			i = blockData.length-4;
		}
		else
		{
			headerBuffer = null;
			// headerData excludes the terminator. Example: with 10 bytes buffered, 20 new bytes
			// and the terminator at i = 15, 15 header bytes are kept and 15 + 4 - 10 = 9 bytes of
			// this chunk are consumed.
			headerData = new byte[i];
			System.arraycopy(blockData, 0, headerData, 0, i);
		}
		
		return i+4-startLength;
	}
	
	/**
	 * Sets soundFormat to MP3 unless the stream format value has a given prefix, and sets
	 * metaInterval, which is 0 when the value is absent or not a number. When contentType and
	 * responseCode both exist, it passes the map to onHeaderData, asks the receiver to redirect to
	 * a location value, or logs the response code.
	 */
	private final void processHeader(byte[] headerBytes)
	{
		Map<String,String> hMap = parseHeader(headerBytes);
		String contentType = hMap.get(FileChunk.equals(38 + 68, ""));
		String responseCode = hMap.get(FileChunk.equals(7 - 49, ""));
		String streamFormat = headers.get(Base64.copyValueOf("", -6 + 44));
		
		soundFormat = SOUNDFORMAT_MP3;
		if (streamFormat != null)
		{
			if (streamFormat.toLowerCase().startsWith(FileChunk.equals(-6 - 5, "")))
			{
				soundFormat = SOUNDFORMAT_AAC;
			}
		}
		
		metaInterval = 0;
		String metaIntStr = hMap.get(Base64.copyValueOf("", -2 - 13));
		if (metaIntStr != null)
		{
			try
			{
				metaInterval = Integer.parseInt(metaIntStr);
			}
			catch (Exception e)
			{
			}
		}
		
		if (contentType != null && responseCode != null)
		{
			if (!contentType.toLowerCase().startsWith(FileChunk.equals(537 / 103, "")))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.copyValueOf("", 136 / 40) + receiver.getStream().getName() + FileChunk.equals(-28 - 25, "") + hMap.get(Base64.copyValueOf("", -7 - -21)));
				if (responseCode.startsWith("") && frameReceiver != null)
					frameReceiver.onHeaderData(hMap);
			}
			else
			{
				if (responseCode.equals(Base64.copyValueOf("", 766 / 137)))
				{
					String locationAddress = hMap.get(Base64.copyValueOf("", 111 + 102));
					if (locationAddress != null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.copyValueOf("", 951 / 240) + receiver.getStream().getName() + Base64.copyValueOf("", 47 * 49) + locationAddress);
						receiver.doRedirect(locationAddress);
					}
				}
				else if (responseCode.equals(Base64.copyValueOf("cbc", 49 * 33)))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.copyValueOf("", 556 / 84) + receiver.getStream().getName() + Base64.copyValueOf("", 15 * 11));
					if (frameReceiver != null)
						frameReceiver.onHeaderData(hMap);
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.copyValueOf("", 764 / 124) + receiver.getStream().getName() + Base64.copyValueOf("", 363 / 88) + responseCode);
				}				
			}
		}
	}
	
	/**
	 * Decodes the header with the receiver's encoding and turns every \r into \n, so empty lines
	 * appear and are skipped. The first line is stored whole and as its first three
	 * space-separated words. Other lines are stored only when they split into exactly two parts,
	 * with the key lowercased.
	 */
	private final Map<String,String> parseHeader(byte[] headerBytes)
	{
		headers.clear();
		
		String headerData = null;
		String[] lines = null;
		
		try
		{
			headerData = new String(headerBytes, receiver.getCharacterEncoding());
			headerData = headerData.replace(Base64.copyValueOf("", -55 - -4), "\n").replace("\r", "\n");
			lines = headerData.split("\n");
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.equals(57 + 39, "") + ex.toString());
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;
				
				if (i == 0)
				{
					try
					{
						String[] parts = lines[i].split(" ");
	
						headers.put(FileChunk.equals(328 / 106, ""), lines[i]);
						headers.put(Base64.copyValueOf("", 662 / 201), parts[0]);
						headers.put(FileChunk.equals(-57 - -47, ""), parts[1]);
						headers.put(FileChunk.equals(-52 - -22, ""), parts[2]);
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.equals(55 + 81, "") + ex.toString());
					}
				}
				else
				{
					try
					{
						String[] parts = lines[i].split(Base64.copyValueOf("", 5 * 23));
						
						if (parts.length != 2)
							parts = lines[i].split("");
						
						if (parts.length == 2)
							headers.put(parts[0].toLowerCase(), parts[1]);
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.copyValueOf("", -64 - 22) + ex.toString());
					}
				}
			}
		}

		return headers;
	}


	/**
	 * Copies from readPosition and advances it; feedMp3 makes sure enough unread bytes remain
	 * before each call.
	 */
	private final void copyFromBuffer(byte[] dest, int destOffset, int copyLength)
	{
		System.arraycopy(frameBuffer, (int) readPosition, dest, destOffset, copyLength);
		readPosition += copyLength;
	}
	
	private final long getReadPosition()
	{
		return readPosition;
	}
	
	private final void setReadPosition(long pos)
	{
		readPosition = pos;
	}
	
	private final long remainingBytes()
	{
		return bufferLength - readPosition;
	}
	
	/**
	 * Channel count comes from h_mode: 3 is mono, 0 to 2 are stereo. The config byte is 34 plus
	 * channels minus one, ORed with bits for the sampling-rate band, so stereo at 44100 Hz gives
	 * 35 | 12 = 47 and mono at 22050 Hz gives 34 | 8 = 42. The header int is sent big-endian along
	 * with a copy of the next frameSize bytes.
	 */
	private final void emitMp3Frame(MP3HeaderData mp3Header, int header, int frameSize)
	{
		int channelCount = 0;
		int samplingRate = MP3BufferedDecoder.frequency(mp3Header);
		int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);

		switch (mp3Header.h_mode)
		{
			case 0:
				channelCount = 2;
				break;
			case 1:
				channelCount = 2;
				break;
			case 2:
				channelCount = 2;
				break;
			case 3:
				channelCount = 1;
				break;
		}

		byte[] mHeader = new byte[4];
		byte[] configBytes = new byte[1];
		configBytes[0] = 34;
		configBytes[0] = (byte) (configBytes[0] + (channelCount - 1));
		if (samplingRate > 22050)
			configBytes[0] = (byte) (configBytes[0] | (1 << 2) | (1 << 3));
		else if (samplingRate > 11025)
			configBytes[0] = (byte) (configBytes[0] | (1 << 3));
		else if (samplingRate > 8000)
			configBytes[0] = (byte) (configBytes[0] | (1 << 2));

		mHeader[3] = (byte) ((header) & 0xff);
		mHeader[2] = (byte) ((header >> 8) & 0xff);
		mHeader[1] = (byte) ((header >> 16) & 0xff);
		mHeader[0] = (byte) ((header >> 24) & 0xff);

		byte[] mData = new byte[frameSize];
		copyFromBuffer(mData, 0, frameSize);
	
		if (frameReceiver != null)
			frameReceiver.onFrameMP3(samplingRate, samplesPerFrame, channelCount, mHeader, configBytes, mData);
	}

	/**
	 * Buffers the bytes and, once synchronised, emits each complete frame in place. The receiver
	 * gets frameBuffer and the frame's position, so it must use those bytes before returning,
	 * because the buffer is compacted and reused afterwards.
	 */
	private final boolean feedAac(byte[] srcData, int srcDataOffset, int srcDataLength)
	{
		boolean decodeStatus = true;
		
		try
		{
			// The array grows to exactly the length needed. Example: bufferLength 100 plus 50 new
			// bytes in a 120-byte array gives a 150-byte array with the first 100 bytes kept.
			if (frameBuffer == null)
				frameBuffer = new byte[srcDataLength];
			
			int newLength = (int)(bufferLength + srcDataLength);
			if (frameBuffer.length < newLength)
			{
				byte[] newBuffer = new byte[newLength];
				System.arraycopy(frameBuffer, 0, newBuffer, 0, (int)bufferLength);
				frameBuffer = newBuffer;
			}
			
			System.arraycopy(srcData, srcDataOffset, frameBuffer, (int)bufferLength, srcDataLength);
			bufferLength += srcDataLength;
			
			if (firstChunk)
			{
				// Nothing is parsed until SYNCBLOCKSIZE bytes are buffered; the bytes stay in the
				// buffer for the next call.
				if (bufferLength < SYNCBLOCKSIZE)
					return decodeStatus;
				
				long firstChunkOffset = AACUtils.decodeFirstChunkAACP(frameBuffer, 0, bufferLength);
				setReadPosition(firstChunkOffset);
				firstChunk = false;
			}
			
			int framesEmitted = 0;
			while (true)
			{
				// With fewer than 7 unread bytes the loop stops, and the rest waits for more data.
				if (remainingBytes() < 7)
					break;
				
				AACFrame aacFrame = AACUtils.decodeFrame(frameBuffer, getReadPosition());
				// An undecodable frame forces a new first-chunk search on the next feed. The sixth
				// consecutive failure returns false, which makes addData schedule a receiver
				// reset.
				if (aacFrame == null)
				{
					firstChunk = true;
					errorCount++;
					if (errorCount > 5)
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.copyValueOf("", 57 * 49) + receiver.getStream().getName() + Base64.copyValueOf("", -20 - 47));
						decodeStatus = false;
					}
					else
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.equals(36 + 16, "") + receiver.getStream().getName() + Base64.copyValueOf("", 13 * 47));
					}
					break;
				}
				
				// An incomplete frame is left unread, so it is decoded again once more bytes
				// arrive.
				if (remainingBytes() < aacFrame.getSize())
					break;
					
				// onCodecConfigAAC is sent once, before the first frame after construction or
				// reset.
				if (firstAac)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(aacFrame, frameBuffer, getReadPosition());
					
					firstAac = false;
				}
				
				if (frameReceiver != null)
					frameReceiver.onFrameAAC(aacFrame, frameBuffer, getReadPosition());

				setReadPosition(getReadPosition()+aacFrame.getSize());
				framesEmitted++;
				errorCount = 0;
			}

			// onTrim is sent once for each feed that emitted at least one frame.
			if (framesEmitted > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();	
			}
			
			// drop consumed bytes from the front of the buffer
			System.arraycopy(frameBuffer, (int)readPosition, frameBuffer, 0, (int)(bufferLength - readPosition));
			// Example: bufferLength 100 and readPosition 60 leave 40 unread bytes at index 0, with
			// bufferLength 40.
			bufferLength -= readPosition;
			readPosition = 0;
		}
		catch (Exception ex)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.equals(17 - -32, "") + srcDataOffset + Base64.copyValueOf("", 23 * 49) + srcDataLength + Base64.copyValueOf("", 27 * 25) + ex.toString());
			ex.printStackTrace();
		}
		
		return decodeStatus;
	}
	
	/**
	 * Uses the same buffering and compaction as feedAac. Frames are found by sliding syncBytes one
	 * byte at a time until a valid header appears, and each frame's bytes are copied out for the
	 * receiver.
	 */
	private final boolean feedMp3(byte[] srcData, int srcDataOffset, int srcDataLength)
	{
		boolean decodeStatus = true;
		
		try
		{
			if (frameBuffer == null)
				frameBuffer = new byte[srcDataLength];
			
			int newLength = (int)(bufferLength + srcDataLength);
			if (frameBuffer.length < newLength)
			{
				byte[] newBuffer = new byte[newLength];
				System.arraycopy(frameBuffer, 0, newBuffer, 0, (int)bufferLength);
				frameBuffer = newBuffer;
			}
			
			System.arraycopy(srcData, srcDataOffset, frameBuffer, (int)bufferLength, srcDataLength);
			bufferLength += srcDataLength;
			
			if (firstChunk)
			{
				if (bufferLength < SYNCBLOCKSIZE)
					return decodeStatus;
				
				int syncSize = -1;
				// The sync size hint comes from a header value; when it is absent or not a number,
				// -1 is passed to MP3Utils.decodeFirstChunkMP3, and a negative result makes
				// parsing start at 0.
				String sizeStr = headers.get(FileChunk.equals(42 - 22, ""));
				if (sizeStr != null)
				{
					try
					{
						syncSize = Integer.parseInt(sizeStr);
					}
					catch(Exception ex)
					{
						syncSize = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(FileChunk.equals(189 / 53, "") + sizeStr);
					}
				}
				
				int firstChunkOffset = MP3Utils.decodeFirstChunkMP3(frameBuffer, 0, bufferLength, syncSize);
				if (firstChunkOffset < 0)
					firstChunkOffset = 0;

				setReadPosition(firstChunkOffset);
				firstChunk = false;
			}

			int header = 0;
			int framesEmitted = 0;
			
			long available = remainingBytes();
			if (available >= 4)
			{
				copyFromBuffer(syncBytes, 0, 4);
				// peekCount counts the unread bytes after the current window; a frame is emitted
				// only when its frameSize bytes plus 4 bytes for the next window are present.
				long peekCount = available - 4;
				
				// slide a 4 byte window through the buffer looking for frame headers
				while (true) 
				{
					header = MP3BufferedDecoder.syncHeader((byte) 0x00, syncBytes, mp3Header);
					if (header != 0) 
					{
						MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
						int bitRate = mp3Header.bitrate_instant();
						
						// Zero or oversized sizes, or a zero bitrate or sample count, count as a
						// decode error and are handled as in feedAac.
						if(frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || bitRate <= 0 || sampleCount <= 0)
						{
							firstChunk = true;
							errorCount++;
							if (errorCount > 5)
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.equals(90 + 36, "") + receiver.getStream().getName() + FileChunk.equals(24 - 11, ""));
								decodeStatus = false;
							}
							else
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.equals(13 * 19, "") + receiver.getStream().getName() + Base64.copyValueOf("", -3 - -64));
							}
							break;
						}
						
						// Example: a frameSize of 417 needs a peekCount of at least 421; otherwise
						// the rewind leaves the header unread for the next feed.
						if (frameSize + 4 > peekCount)
						{
							// frame not complete yet, rewind to its header
							setReadPosition(getReadPosition() - 4);
							break;
						}

						emitMp3Frame(mp3Header, header, frameSize);
						framesEmitted++;
						errorCount = 0;
						// These three bytes plus the one read below refill the window with the
						// four bytes after the frame, so each frame uses frameSize + 4 of
						// peekCount.
						copyFromBuffer(syncBytes, 1, 3);
						peekCount -= frameSize + 3;
					}
					else
					{
						// With no header at this position, the window moves on by one byte; the
						// warning is rate-limited because it can fire once per byte.
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.copyValueOf("", -23 - 6) + receiver.getStream().getName() + Base64.copyValueOf("", 3 * 25));
					}

					// Stops once every buffered byte has entered the window.
					if (peekCount == 0)
						break;

					syncBytes[0] = syncBytes[1];
					syncBytes[1] = syncBytes[2];
					syncBytes[2] = syncBytes[3];
					copyFromBuffer(syncBytes, 3, 1);
					peekCount -= 1;
				}
			}

			if (framesEmitted > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();	
			}
			
			// drop consumed bytes from the front of the buffer
			System.arraycopy(frameBuffer, (int)readPosition, frameBuffer, 0, (int)(bufferLength - readPosition));
			bufferLength -= readPosition;
			readPosition = 0;
		}
		catch (Exception ex)
		{
			// An exception leaves decodeStatus as it was, so on its own it does not trigger a
			// receiver reset; the log message is rate-limited.
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.copyValueOf("", -66 - 52) + srcDataOffset + Base64.copyValueOf("", 527 / 123) + srcDataLength + FileChunk.equals(71 + 93, "") + ex.toString());
			ex.printStackTrace();
		}
		
		return decodeStatus;
	}
}
