/*
 * Gathers the file locations of upcoming audio, video and data packets and reads all their bytes
 * into one shared buffer with as few seeks as possible. Callers set the stream and trigger and add
 * packets, then run fills the buffer, possibly on another thread, while waitForComplete blocks
 * until it is done. Afterwards getReadAheadPacket returns packets whose buffer, boffset and size
 * point into that buffer, and a data payload can be converted to AMF as it is returned.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	public static final int BLOCKSIZE = 100;

	/**
	 * Audio packets are indexed by pos - audioBase, where audioBase is the pos of the first packet
	 * added since the last clear and audioCount counts the packets added; the video and data
	 * groups below use the same scheme.
	 */
	H264ReadAheadPacket[] audioPackets = null;
	long audioBase = 0L;
	int audioCount = 0;

	H264ReadAheadPacket[] videoPackets = null;
	long videoBase = 0L;
	int videoCount = 0;
	
	H264ReadAheadPacket[] dataPackets = null;
	long dataBase = 0L;
	int dataCount = 0;
	
	/**
	 * Holds the bytes of every packet after run; it is kept across clear and replaced only when
	 * too small for the next request.
	 */
	private byte[] buffer = null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	private long readAheadTrigger = 0L;
	private H264CursorPosition cursorPosition = null;
	
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}
	
	/**
	 * Zero counts make the next addPacket set a new base, while the packet arrays, buffer, data
	 * track and AMF handler stay for reuse.
	 */
	public void clear()
	{
		audioBase = 0L;
		audioCount = 0;
		
		videoBase = 0L;
		videoCount = 0;
		
		dataBase = 0L;
		dataCount = 0;
		
		fileStream = null;
		complete = false;
		readAheadTrigger = 0L;
		cursorPosition = null;
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}
	
	/**
	 * Any trackType other than audio or video goes into the data group. Positions must arrive one
	 * after another from the first, so that slots 0 to count-1 are filled for run and
	 * getReadAheadPacket.
	 */
	public void addPacket(int trackType, long pos, long fileOffset, long size, long headerSize)
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(fileOffset, size, headerSize);
		if (trackType == H264Cursor.TYPE_AUDIO)
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
		
			if (audioCount == 0)
				audioBase = pos;
	
			int i = (int)(pos - audioBase);
			// Grows by one block, copying the old slots; e.g. base 500 and pos 600 give slot 100,
			// so a 100-slot array grows to 200.
			if (i >= audioPackets.length)
			{
				H264ReadAheadPacket[] newaudioPackets = new H264ReadAheadPacket[audioPackets.length + BLOCKSIZE];
				System.arraycopy(audioPackets, 0, newaudioPackets, 0, audioPackets.length);
				audioPackets = newaudioPackets;
			}
			audioPackets[i] = packet;
			audioCount++;
		} 
		else if (trackType == H264Cursor.TYPE_VIDEO)
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (videoCount == 0)
				videoBase = pos;

			int i = (int)(pos - videoBase);
			if (i >= videoPackets.length)
			{
				H264ReadAheadPacket[] newvideoPackets = new H264ReadAheadPacket[videoPackets.length + BLOCKSIZE];
				System.arraycopy(videoPackets, 0, newvideoPackets, 0, videoPackets.length);
				videoPackets = newvideoPackets;
			}
			videoPackets[i] = packet;
			videoCount++;
		}
		else
		{
			if (dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (dataCount == 0)
				dataBase = pos;

			int i = (int)(pos - dataBase);
			if (i >= dataPackets.length)
			{
				H264ReadAheadPacket[] newdataPackets = new H264ReadAheadPacket[dataPackets.length + BLOCKSIZE];
				System.arraycopy(dataPackets, 0, newdataPackets, 0, dataPackets.length);
				dataPackets = newdataPackets;
			}
			dataPackets[i] = packet;
			dataCount++;
		}
	}
	
	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}

	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}
	
	public byte[] getBuffer()
	{
		return this.buffer;
	}
	
	public H264ReadAheadPacket getReadAheadPacket(int trackType, long pos)
	{
		if (trackType == H264Cursor.TYPE_AUDIO)
		{
			int i = (int)(pos - audioBase);
			if (i >= 0 && i < audioCount)
				return audioPackets[i];
		}
		else if (trackType == H264Cursor.TYPE_VIDEO)
		{
			int i = (int)(pos - videoBase);
			if (i >= 0 && i < videoCount)
				return videoPackets[i];
		}
		else
		{
			int i = (int)(pos - dataBase);
			if (i >= 0 && i < dataCount)
			{
				H264ReadAheadPacket qtraPacket = dataPackets[i];
				// A non-null result from the handler replaces buffer, boffset and size on a clone,
				// so the packet held in dataPackets still points into the read-ahead buffer.
				if (dataDataToAMFHandler != null)
				{
					byte[] amfData = dataDataToAMFHandler.dataDataToAMF(dataTrack, dataPackets[i].getBuffer(), dataPackets[i].getBufferOffet(), (int)dataPackets[i].getSize());
					if (amfData != null)
					{
						qtraPacket = qtraPacket.clone();
						qtraPacket.buffer = amfData;
						qtraPacket.boffset = 0;
						qtraPacket.size = amfData.length;
					}
				}
				return qtraPacket;
			}
		}

		return null;
	}
	
	/**
	 * complete is checked again under the lock because run may finish between the first check and
	 * taking the monitor, and run sets it before its notify.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;
		
		synchronized(this)
		{
			if (!complete)
			{
				try 
				{
					this.wait();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(FileChunk.equals(98 - 59, "")+ex.toString());
				}
			}
		}
		
	}
	
	public void run()
	{
		synchronized(this)
		{
			// Three-way merge of the track arrays by file offset, with ties going to audio, then
			// video, then data; an exhausted track reports Long.MAX_VALUE and so never wins.
			H264ReadAheadPacket[] packets = new H264ReadAheadPacket[audioCount+videoCount+dataCount];
			
			int nai = 0,nvi = 0,ndi=0;
			int i=0;
			long totalsize = 0;
			do
			{
				long aa=Long.MAX_VALUE,va=Long.MAX_VALUE,da=Long.MAX_VALUE;
				if (nvi < videoCount)
					va = videoPackets[nvi].foffset;			
				if (nai < audioCount)
					aa = audioPackets[nai].foffset;

				if (ndi < dataCount)
					da = dataPackets[ndi].foffset;			
				
				if (aa <= va && aa <= da)
					packets[i] = audioPackets[nai++];
				else if (va <= aa && va <= da)
					packets[i] = videoPackets[nvi++];
				else
					packets[i] = dataPackets[ndi++];

				totalsize += packets[i].size;
				
				i++;
			}
			while (i < packets.length);
					
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			
			if (this.buffer == null)
				this.buffer = new byte[(int)totalsize];
			if (this.buffer.length < totalsize)
				this.buffer = new byte[(int)totalsize];
			
			int bufferOffset = 0;
			class LastBlock
			{
				long fileOffset = -1;
				long size = 0;
				int bufferOffset = 0;
			}
			LastBlock lastBlock = null;
			i=0;
			do
			{
				H264ReadAheadPacket packet = packets[i];
				if (lastBlock == null)
				{
					lastBlock = new LastBlock();
					lastBlock.fileOffset = packet.foffset;
					lastBlock.size = packet.size;
					lastBlock.bufferOffset = 0;
				}
				else if (packet.foffset == (lastBlock.fileOffset+lastBlock.size))
				{
					lastBlock.size += packet.size;
				}
				else
				{

					// A gap ends the run: it is read into the buffer at its own offset and the
					// next run starts right after it in the buffer. E.g. packets at file offsets
					// 1000 (50 bytes), 1050 (30) and 2000 (20) give an 80-byte read into
					// buffer[0..80) and a 20-byte read into buffer[80..100).
					try
					{
						// Seek and read run under the stream's lock so another user of the same
						// stream cannot move its position between them.
						synchronized(fileStream)
						{
							fileStream.seek(lastBlock.fileOffset);
							fileStream.read(buffer, lastBlock.bufferOffset, (int)lastBlock.size);
						}
					}
					catch (Exception e)
					{
						logger.error(FileChunk.equals(45 * 35, "")+e.toString());
					}
					
					//start a new last block
					lastBlock.fileOffset = packet.foffset;
					lastBlock.bufferOffset += lastBlock.size;
					lastBlock.size = packet.size;
				}
				
				try 
				{
					//add the packet
					packet.boffset = bufferOffset;
					// Packets take buffer offsets in merge order, matching the run layout: 0, 50
					// and 80 in the example above. readAheadTrigger is compared against this
					// buffer offset.
					packet.isAfterTrigger = bufferOffset >= readAheadTrigger;
					packet.buffer = buffer;
					
					bufferOffset += packet.size;
				}
				catch (Exception e)
				{
					logger.error(Base64.copyValueOf("", 86 - 19)+e.toString());
				}

				i++;
			}
			while(i < packets.length);
		
			// The run still open after the loop has not been read yet and is read here.
			if (lastBlock != null)
			{
				try
				{
					synchronized(fileStream)
					{
						fileStream.seek(lastBlock.fileOffset);
						fileStream.read(buffer, lastBlock.bufferOffset, (int)lastBlock.size);
					}
				}
				catch (Exception e)
				{
					logger.error(FileChunk.equals(13 + 110, "")+e.toString());
				}
				
			}
			
			this.complete = true;
			
			try
			{	this.notify();
			}
			catch (Exception e)
			{
				logger.error(Base64.copyValueOf("", 120 + 53)+e.toString());
			}
		}
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak playReadTrack)
	{
		this.dataTrack = playReadTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}

	

}
