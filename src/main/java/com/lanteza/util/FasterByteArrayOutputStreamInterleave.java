/*
 * Buffers the output of several media streams that share one response, each in its own buffer, and
 * then writes them to the underlying output one whole message at a time, taking each stream in
 * turn. Buffering is on only when startResponseStreams sees more than one stream. Each
 * startStreamPlay call fills the next slot with a fresh buffer, and every write goes to the buffer
 * added most recently. stopResponseStreams parses the chunk headers in each buffer and drains them
 * all. With a single stream, every write passes straight to the superclass.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.IMediaStreamOutputControl;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class FasterByteArrayOutputStreamInterleave extends FasterByteArrayOutputStream implements IMediaStreamOutputControl
{
	private boolean interleaveEnabled = false;
	private ByteBuffer interleaveBuffer = null;
	StreamInfo[] streamInfos;		
	int streamIndex = 0;
	
	/**
	 * Writes lengthToWrite bytes as though appending to a chunked body that already holds
	 * totalBytesToWrite bytes, and puts paddingValue at each chunk boundary it crosses, except at
	 * offset zero. It returns the count including padding. Example with chunk size 128, total 100
	 * and length 60: 28 bytes fill the chunk, then one padding byte, then the other 32 bytes,
	 * returning 61.
	 */
	public int write(byte data[], int currOffset, int lengthToWrite, int totalBytesToWrite, byte paddingValue, int chunkSize)
	{		
		if(interleaveEnabled)
		{
			int totalBytesWritten = 0;
			int byteAvailToWrite = lengthToWrite;
			int fromOffset = currOffset;
			int byteToEndOfChunk;
			do
			{			
				byteToEndOfChunk = chunkSize - (totalBytesToWrite % chunkSize);

				if(byteToEndOfChunk == chunkSize && totalBytesToWrite > 0)
				{
					write(new byte[]{paddingValue},0,1);
					totalBytesWritten++;
				}
					
				int byteToWrite = (byteToEndOfChunk > byteAvailToWrite?byteAvailToWrite:byteToEndOfChunk);
				write(data,currOffset+(fromOffset-currOffset),byteToWrite);		
				fromOffset += byteToWrite;
				totalBytesToWrite += byteToWrite;
				byteAvailToWrite -= byteToWrite;
				totalBytesWritten += byteToWrite;
				
			}while(byteAvailToWrite != 0);
			
			return totalBytesWritten;
		}
		else
			return super.write(data,currOffset,lengthToWrite,totalBytesToWrite,paddingValue,chunkSize);
	}

	/**
	 * The other write overloads all route through here, so while buffering is on no byte reaches
	 * the underlying stream directly.
	 */
	@Override
	public void write(byte[] data,int offset,int len)
	{		
		if(interleaveEnabled)
			interleaveBuffer.put(data,offset,len);
		else
			super.write(data,offset,len);
	}
	
	@Override
	public void write(int b)
	{
		write(new byte[]{(byte)b},0,1);
	}
	
	@Override
	public void write(byte[] b)
	{
		write(b,0,b.length);
	}
	
	public void startResponseStreams(IClient client,ResponseStreams arrStreams)
	{		
		interleaveEnabled = (arrStreams.size() > 1);
		
		if(interleaveEnabled)
		{
			int streamCount = arrStreams.size();
			// One slot per stream. Every slot must be filled by startStreamPlay before
			// stopResponseStreams, because interleaveStreams dereferences each entry.
			streamInfos = new StreamInfo[streamCount];	
			streamIndex = 0;
			
			WMSLoggerFactory.getLogger(FasterByteArrayOutputStreamInterleave.class).debug(Base64.copyValueOf("", 99 + 102)+streamCount);
		}
	}
	
	public void stopResponseStreams(IClient client,ResponseStreams arrStreams)
	{
		if(interleaveEnabled)
		{
			// Interleaving runs while the flag is still set. Clearing it afterwards sends later
			// writes back to the superclass.
			interleaveStreams();
		}
		
		interleaveEnabled = false;
	}
	
	public void startStreamPlay(IMediaStream stream)
	{
		if(interleaveEnabled)
		{
			addStream(stream);
		}
	}

	public void stopStreamPlay(IMediaStream stream)
	{
		if(interleaveEnabled)
		{
			removeStream(stream);
		}
		
	}
	
    private final void interleaveStreams()
	{
		// flip sets each limit to the bytes written. The backing array is read directly, which
		// works because addStream allocates non-direct buffers.
		int streamCount = streamInfos.length;
		
		for(int i=0;i<streamCount;i++)
		{
			StreamInfo si = streamInfos[i];
			si.buffer.flip();
			si.pos = 0;
			si.limit = si.buffer.limit();
			si.data = si.buffer.array();
		}
		
		int moreData = 0;
		
		// Each pass copies at most one message from every stream that still has bytes. moreData
		// counts the streams left non-empty, and the loop ends on a pass where it stays zero.
		do
		{	
			moreData = 0;
			for(int i=0;i<streamCount;i++)
			{
				StreamInfo si = streamInfos[i];
		
				int hdrType = 0;
				int hdrIdBytes = 1;
				int headerSize = 0;
			
				byte[] buf = si.data;
				int pos = si.pos;
				
				if(pos==si.limit)
					continue;
								
				hdrType = buf[pos]&0xFF;
				
				// total header length selected by the two format bits
				switch(hdrType&0xC0)
				{
				
				   // Example: a first byte of 0x43 has format bits 0x40, so an 8-byte header, and
				   // chunk stream id 3.
				   case 0:
						headerSize = 12;
						break;
				   case 64:		
						headerSize = 8;
						break;        
				   case 128:
						headerSize = 4;
						break;
			   	   case 192:
						headerSize = 1;
					    break;
				   default:
					    break;
				}
				
				int chunkStreamId = buf[pos] & 0x3F;
				pos++;
				// ids 0 and 1 announce one or two extra id bytes
				if(chunkStreamId <= 1)
				{
					// Id 0 adds one byte and id 1 adds two. hdrIdBytes counts the whole id part
					// because every continuation chunk repeats it.
					int idExtBytes = chunkStreamId + 1;
					hdrIdBytes += idExtBytes;
					chunkStreamId = 64 + BufferUtils.byteArrayToInt(buf, pos, idExtBytes, true); // Use 64 as the base value!
					pos += idExtBytes;
				}
				
				// Shorter headers leave out the length, so the size carries over from the last
				// message seen on the same chunk stream id in this buffer.
				AMFObj amfobj = (AMFObj)si.objects.get(new Integer(chunkStreamId));
				if(amfobj == null)
				{
					amfobj = new AMFObj(chunkStreamId);
					si.objects.put(new Integer(chunkStreamId), amfobj);
				}
				int mediaObjSize = amfobj.getSize();				
				int timecode = -1;
				
				// The all-ones 3-byte timestamp is not stored here. It is replaced by the extended
				// 4-byte value read below.
				if(headerSize >= 4)
				{
					timecode = BufferUtils.byteArrayToInt(buf, pos, 3, false);
					if(timecode != 0xFFFFFF)
						amfobj.setTimecode(timecode);
					pos += 3;
				}
				
				if(headerSize >= 8)
				{
					mediaObjSize = BufferUtils.byteArrayToInt(buf, pos, 3, false);
					pos += 3;
					amfobj.setSize(mediaObjSize);
					
					amfobj.setType(buf[pos++]&0xFF);
				}
	            
				if(headerSize == 12)
				{
					amfobj.setSrc(BufferUtils.byteArrayToInt(buf, pos, 4, true));
					pos += 4;	
				}
				
				int extHdrSize = 0;
		
				// extended timestamp follows the header
				if(timecode == 0xFFFFFF)
				{
					amfobj.setTimecode(BufferUtils.byteArrayToInt(buf, pos, 4, false));						
					pos += 4;
					
					headerSize += 4;
					extHdrSize += 4;
				}
				
				// Counts continuation chunks after the first: 300 bytes at chunk size 128 gives 2,
				// while exactly 256 gives 2 minus 1, so 1.
				int chunks = mediaObjSize/si.chunkSize;
				if(mediaObjSize>0 && (mediaObjSize % si.chunkSize)==0)
					chunks--;
				
				// Full header, extra id bytes and body, plus hdrIdBytes and any extended timestamp
				// for each continuation chunk. Example: 12-byte header, 1-byte id, 300-byte body:
				// 12 + 0 + 300 + 0 + 2 = 314.
				int bytesToWrite = headerSize+hdrIdBytes-1+mediaObjSize+(extHdrSize*chunks)+(hdrIdBytes*chunks);
				
				// super.write skips the overridden write, which would copy the bytes back into
				// interleaveBuffer because the flag is still set.
				super.write(buf, si.pos, bytesToWrite);
				
				si.pos += bytesToWrite;
				
				if(si.pos < si.limit)
					moreData++;
				
			}
	
		}while(moreData != 0);
		
	}
	
	class StreamInfo
	{
		ByteBuffer buffer = null;
		AMFObj audioObj;
		AMFObj videoObj;
		AMFObj dataObj;
		Map objects = new HashMap();
		byte[] data;
		int pos;
		int limit;
		int chunkSize = 128;
		
		/**
		 * Seeds the map with new objects copying the id, size and timecode of the client's audio,
		 * video and data objects. Messages with short headers at the start of the buffer then
		 * resolve a size, and the client's own objects are left untouched.
		 */
		public StreamInfo(ByteBuffer buffer,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj,Client client)
		{
			this.buffer = buffer;
			this.audioObj = new AMFObj(audioObj.getId());
			this.audioObj.setSize(audioObj.getSize());
			this.audioObj.setTimecode(audioObj.getTimecode());
			objects.put(new Integer(audioObj.getId()), this.audioObj);
			this.videoObj = new AMFObj(videoObj.getId());
			this.videoObj.setSize(videoObj.getSize());
			this.videoObj.setTimecode(videoObj.getTimecode());
			objects.put(new Integer(videoObj.getId()), this.videoObj);
			this.dataObj = new AMFObj(dataObj.getId());
			this.dataObj.setSize(dataObj.getSize());
			this.dataObj.setTimecode(dataObj.getTimecode());
			objects.put(new Integer(dataObj.getId()), this.dataObj);
			chunkSize = client.getSendChunkSize();
		}	
	}
	
	private final void addStream(IMediaStream stream)
	{
		Client client = (Client)stream.getClient();
		AMFObj audioObj = client.getRespAMFAudioObj(stream);
		AMFObj videoObj = client.getRespAMFVideoObj(stream);
		AMFObj dataObj = client.getRespAMFDataObj(stream);

		// A 65536-byte heap buffer that grows on demand. Replacing interleaveBuffer sends every
		// later write into this stream's buffer.
		interleaveBuffer = ByteBuffer.allocate(65536, false);
		interleaveBuffer.setAutoExpand(true);
		streamInfos[streamIndex++] = new StreamInfo(interleaveBuffer,audioObj,videoObj,dataObj,client);	
	}

	private final void removeStream(IMediaStream stream)
	{
	}

}
