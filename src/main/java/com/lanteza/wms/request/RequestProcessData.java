/*
 * Parses bytes read from a client connection into chunked messages, rebuilding each message per
 * channel number in an AMFObj kept in the client's reqAMFObjs list. processNextRequest first joins
 * any leftover bytes saved by the previous call with the new buffer. It then walks the chunk
 * headers and collects payload until a message reaches its declared size. Finished audio, video
 * and data messages for a stream owned by this client go into the IMediaStream, control messages
 * update chunk size, buffer time or ping state, and command types become RequestFunction objects
 * in the caller's list. Unparsed tail bytes and still-partial functions are stored back on the
 * client, so calls for one client must follow arrival order.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * Tolerance for deciding that a 24-bit timecode wrapped: the stored low 24 bits must be at
	 * most 250 and the incoming timecode at least 0x01000000 - 250 = 16776966.
	 */
	public static final long TIMEROLLOVERSLOP = 250;
	
	/**
	 * Logs an error, closes the client's IoSession while ignoring any exception from close, then
	 * removes the client from the vhost by id; with a null vhost or client it only logs. Parsing
	 * in the caller continues after this returns.
	 */
	private static void disconnectClient(IVHost vhost, Client client)
	{

	 	WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.copyValueOf("", 688 / 105));    
		
		if (vhost != null && client != null)
		{
			IoSession ioSession = client.getIoSession();
			if (ioSession != null)
			{
				try
				{
				    ioSession.close();
				}
				catch (Exception e)
				{
				}
			}

	        vhost.removeClient(client.getClientId());
		}
	}

	/**
	 * A range of bytes to parse: myData holds the bytes, index is the first byte to read, and
	 * myDataLen is the end position (exclusive) rather than a count, so for the caller's own
	 * buffer it is bufferOff + bufferLen.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null; 
		public int myDataLen = 0;
		public int index = 0;
	}
	
	/**
	 * Reads bufferLen bytes from buffer's backing array starting at bufferOff; functions receives
	 * completed RequestFunction objects plus those carried over as partial. Exceptions are logged
	 * and swallowed, and the buffer is released in every outcome, so callers must not touch it
	 * afterwards.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer buffer, int bufferOff, int bufferLen, List functions)
	{
		boolean didError = false;
		
		try
		{
			int headerSize = 1;
			
			byte leftoverData[] = client.getLeftOverData();
			int leftoverMissing = client.getLeftOverMissing();
			// Leftover state is cleared up front; it is set again only if this call ends with
			// unparsed bytes.
			client.clearLeftOverData();
			
			int index = 0;
			buffer.position(0);
			index = bufferOff;
			byte[] myData = buffer.array();	

			ContentChunk[] contentChunks = null;
			if (leftoverData != null)
			{
				// When the previous call knew how many bytes the pending chunk still needed and
				// this buffer has them, only those bytes are copied behind the leftovers to form a
				// complete first range; the rest is parsed in place. Example: 10 leftover bytes,
				// 30 missing, bufferLen 100 gives a 40-byte copied range and a second range from
				// bufferOff+30 to bufferOff+100.
				if (leftoverMissing > 0 && leftoverMissing <= bufferLen)
				{
					// One range when the buffer holds exactly the missing bytes, two when it holds
					// more.
					contentChunks = new ContentChunk[(leftoverMissing < bufferLen)?2:1];

					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = leftoverMissing + leftoverData.length;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(leftoverData, 0, contentChunks[0].myData, 0, leftoverData.length);
					System.arraycopy(myData, index, contentChunks[0].myData, leftoverData.length, leftoverMissing);
					
					if (contentChunks.length > 1)
					{
						contentChunks[1] = new ContentChunk();
						contentChunks[1].myDataLen = index + bufferLen;
						contentChunks[1].myData = myData;
						contentChunks[1].index = index + leftoverMissing;
					}
				}
				else
				{
					// When the missing count is 0 (unknown) or exceeds this buffer, the whole
					// buffer is appended to the leftovers and parsed as one copied range.
					contentChunks = new ContentChunk[1];
					
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = bufferLen + leftoverData.length;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(leftoverData, 0, contentChunks[0].myData, 0, leftoverData.length);
					System.arraycopy(myData, index, contentChunks[0].myData, leftoverData.length, bufferLen);
				}
			}
			else
			{
				// No leftovers: the caller's array is parsed in place without copying.
				contentChunks = new ContentChunk[1];
				
				contentChunks[0] = new ContentChunk();
				contentChunks[0].myDataLen = index+bufferLen;
				contentChunks[0].myData = myData;
				contentChunks[0].index = index;
			}

			
			// Functions left partial by the previous call are re-added to functions and indexed by
			// channel number in partial so data in this call can continue them; the client's map
			// is emptied because the end of this method refills it.
			Map partial = new HashMap();
			Map partialFuncs = client.getPartialFunctions();
			Iterator partialIter = partialFuncs.keySet().iterator();
			while(partialIter.hasNext())
			{
				Integer id = (Integer)partialIter.next();
				partial.put(id, partialFuncs.get(id));
				functions.add(partialFuncs.get(id));
			}
			client.clearPartialFunctions();
			List reqAMFObjs = client.getReqAMFObjs();
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = null;
			if (appInstance != null)
				streams = appInstance.getStreams();
			
			// Largest payload read per chunk; a type 1 message can change it part-way through this
			// call.
			int receiveChunkSize = client.getReceiveChunkSize();
			
			int streamSRC = 0;
			IMediaStream stream = null;
			// lastSRC caches the src of the last stream found so consecutive media messages for
			// one src skip streams.getStream; destWMSNumber likewise caches which channel destObj
			// belongs to.
			int lastSRC = -1;
			AMFObj destObj = null;
			int destWMSNumber = -1;
			int sizeChunk = -1;
			long timecodeMax = -1;

	        for (int contiChunk = 0; contiChunk < contentChunks.length; contiChunk++)
	        {
				index = contentChunks[contiChunk].index;
				myData = contentChunks[contiChunk].myData;
				int myDataLen = contentChunks[contiChunk].myDataLen;
				
				// bytes still missing from the packet body when the loop stops for more data
				int missingAmount;
				// Each pass parses one chunk: header, optional extended timecode, then up to size
				// payload bytes. Every break for lack of data resets index to startIndex so the
				// whole chunk is parsed again once more bytes arrive.
				do
				{
					
					int startIndex = index;
					missingAmount = 0;
					
					headerSize = 1;
					

					// The top two bits of the first byte select the header length: 0x00 gives 12
					// bytes, 0x40 gives 8, 0x80 gives 4 and 0xC0 gives 1.
					switch (myData[index] & 0xC0)
					{
						case 0x00:
							headerSize = 12;
							break;
						case 0x40:
							headerSize = 8;
							break;
						case 0x80:
							headerSize = 4;
							break;
						case 0xC0:
							headerSize = 1;
							break;
							
						default:
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.copyValueOf("", 350 / 74);
							String hex = "";
							if (startIndex >= 0)
							{
								int hexLen = 128;
								if (hexLen > myDataLen - startIndex)
									hexLen = myDataLen - startIndex;
								if (hexLen > 0)
									hex = BufferUtils.encodeHexString(myData, startIndex, hexLen);
							}
						 	WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.equals(37 * 21, "")+client.getClientId()+""+flashVer+FileChunk.equals(7 * 13, "")+(myData[index] & 0xC0)+Base64.copyValueOf("", 488 / 110)+hex);
						 	didError = true;
						 	disconnectClient(vhost, client);
							break;
						}
					}
					
					int skipAmount = 0;
					// The low six bits give the channel number; 0 and 1 mean it follows in 1 or 2
					// extra bytes and the value read is offset by 64. Example: first byte 0x03 is
					// channel 3; 0x00 followed by 0x05 is channel 69.
					int wmsNumber = (myData[index] & 0x3F);
					
					if (wmsNumber <= 1)
					{
						index++;
						
						skipAmount = wmsNumber + 1;
						if (index + skipAmount > myDataLen)
						{
							// we need more data
							index = startIndex;
							break;
						}
				
						wmsNumber = BufferUtils.byteArrayToInt(myData, index, skipAmount, true) + 64;
						// index is left on the last channel byte so the shared index++ below steps
						// past it for every header form.
						index = index + skipAmount - 1;
					}

					// Each channel's AMFObj persists in reqAMFObjs across calls, which lets 4- and
					// 1-byte headers reuse size, type and src set by an earlier header; the list
					// is padded with nulls so set(wmsNumber) is in range.
					if (destWMSNumber != wmsNumber)
					{
						destObj = (wmsNumber < reqAMFObjs.size()) ? (AMFObj)reqAMFObjs.get(wmsNumber) : null;
						if (destObj == null)
						{
							destObj = new AMFObj(wmsNumber, client.getObjectEncoding());				
							while (reqAMFObjs.size() <= wmsNumber)
				         		reqAMFObjs.add(null);
							reqAMFObjs.set(wmsNumber, destObj);
						}
						destWMSNumber = wmsNumber;
					}

					if (index + headerSize + skipAmount > myDataLen)
					{
						// we need more data
						index = startIndex;
						break;
					}

					index++;	
					
					long timecode = -1;

					// 4-, 8- and 12-byte headers start with a 3-byte timecode; 0xFFFFFF flags that
					// a 4-byte extended timecode follows the header.
					if (headerSize >= 4)
					{
						timecode = BufferUtils.byteArrayToInt(myData, index, 3, false);
						destObj.setLongTimecode(timecode == 0xFFFFFF);
						index += 3;
					}

					if (headerSize >= 8)
					{
						destObj.setSize(BufferUtils.byteArrayToInt(myData, index, 3, false));
						index += 3;

						destObj.setType(0xFF & myData[index]);
						index ++;
					}
					
					if (headerSize == 12)
					{
						destObj.setSrc(BufferUtils.byteArrayToInt(myData, index, 4, true));
						index += 4;
					}

					// For a 1-byte header the flag comes from an earlier header of the same
					// message, so continuation chunks also carry the 4-byte extended field.
					if (destObj.isLongTimecode())
					{
						if (index+4 > myDataLen)
						{
							// we need more data
							index = startIndex;
							break;
						}
				
						timecode = BufferUtils.byteArrayToLong(myData, index, 4, false);
						index += 4;
					}
				
					streamSRC = destObj.getSrc();
					
					int destObjType = destObj.getType();
					int size = receiveChunkSize;
			
					boolean byteContainerFull = false;
					
					// A header of 4 bytes or more begins a new message, so bytes buffered for this
					// channel are dropped.
					if (headerSize >= 4)
						destObj.clearByteContainer();

					// left is the payload still owed for the current message; a negative value is
					// logged, the client disconnected and left forced to 0.
					int left = destObj.getSize() - destObj.getByteContainerLevel();
					
					if (left < 0)
					{
						String flashVer = client.getFlashVer();
						if (flashVer == null)
							flashVer = Base64.copyValueOf("", -24 - 54);
						String hex = "";
						if (startIndex >= 0)
						{
							int hexLen = 128;
							if (hexLen > myDataLen - startIndex)
								hexLen = myDataLen - startIndex;
							if (hexLen > 0)
								hex = BufferUtils.encodeHexString(myData, startIndex, hexLen);
						}
					 	WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.equals(39 * 61, "")+client.getClientId()+""+flashVer+FileChunk.equals(36 - -4, "")+headerSize+""+destObj.getByteContainerLevel()+""+hex);
					 	didError = true;
					 	disconnectClient(vhost, client);
						
					 	left = 0;
					}
					
					// Each chunk carries min(receiveChunkSize, left) bytes. Example: chunk size
					// 128 and message size 300 give chunks of 128, 128 and 44.
					if (size > left)
						size = left;

					// Payload not fully present: record how many bytes are short so the next call
					// can complete exactly this chunk; size 128 with 50 bytes available gives
					// missingAmount 78.
					if (index+size > myDataLen)
					{
						missingAmount = size - (myDataLen - index);
						// we need more data
						index = startIndex;
						break;
					}
									
					// timecode is still -1 only for 1-byte headers, which reuse the channel's
					// stored timecode.
					if (timecode == -1)
					{
						timecode = destObj.getTimecode();
					}
					else
					{
						if (headerSize < 12 && !destObj.isLongTimecode())
							destObj.setTimecode(timecode);
					}
						
					// The absolute timecode changes only on a message's first chunk: an extended
					// timecode is absolute, a 12-byte header sets an absolute 24-bit value, and 4-
					// or 8-byte headers add a delta through incAbsTimecode.
					if (destObj.isByteContainerEmpty())
					{
						long absTimecode = destObj.getAbsTimecode();

						if (destObj.isLongTimecode())
						{
							destObj.setAbsTimecodeLong(timecode);
							FileChunk.equals(-1 - -26, "");
						}
						else if (headerSize == 12)
						{
							// Splits the stored absolute time into bits above 24 and the low 24
							// bits; a non-zero base, offset at most 250 and incoming value near
							// 0x01000000 place the timecode in the previous 24-bit period.
							// Example: stored 0x01000064 and incoming 0xFFFFF0 yield 0x01000000 -
							// 0x01000000 + 0xFFFFF0 = 0xFFFFF0.
							long chunkabstime = destObj.getAbsTimecode(); 
							long baset = chunkabstime & ~0x00FFFFFF;
							long offst = chunkabstime & 0x00FFFFFF;
							// 24-bit timecode wrapped around shortly after the base was advanced
							if (baset > 0 && offst <= TIMEROLLOVERSLOP && timecode >= 0x01000000-TIMEROLLOVERSLOP)
							{
								long newTimecode = baset - 0x01000000 + timecode;
								
								destObj.setAbsTimecodeLong(newTimecode);
								
								Base64.copyValueOf("", 2 + 6);
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.copyValueOf("", 49 * 37)+baset+Base64.copyValueOf("", 61 * 41)+offst+FileChunk.equals(79 - 45, "")+timecode+Base64.copyValueOf("", 897 / 129)+newTimecode);
							}
							else
							{
								destObj.setAbsTimecodeShort(timecode);
								
								
								if (absTimecode == 0)
									destObj.setTimecode(timecode);
								FileChunk.equals(1011 / 183, "");
							}
						}
						else 
						{
							destObj.incAbsTimecode(timecode);
							FileChunk.equals(63 - 8, "");
						}
					}
					
					List chunks = null;
					RequestFunction func = null;
					
					// The counter rises once per parsed chunk and is stamped on destObj so the age
					// of buffered messages can be measured below.
					long lastSentChunkCounter = client.incAndGetLastReqChunkCounter();
					
					AMFObjChunk lastAMFObjChunk = null;
					destObj.addChunk(myData, index, size);
					destObj.incByteContainerLevel(size);
					destObj.setChunkCounter(lastSentChunkCounter);
					// On completion the chunk list is taken and the container reset so the channel
					// is ready for its next message; lastAMFObjChunk holds the first chunk, where
					// the control payloads read below begin.
					if (destObj.isByteContainerFull())
					{
						byteContainerFull = true;
						chunks = destObj.getChunks();
						if (chunks.size() > 0)
							lastAMFObjChunk = (AMFObjChunk)chunks.get(0);
						destObj.clearByteContainer();
						destObj.setLongTimecode(false);
					}
					
					// every 100 chunks check how many bytes are pending in incomplete objects
					if (lastSentChunkCounter % 100 == 0)
					{
						long containerBytesTotal = 0;
						long incompleteObjBytesTotal = 0;
						long incompleteObjMaxChunkAge = 0;
						long containerBytes;
						
						Iterator reqAMFObjsIterator = reqAMFObjs.iterator();
						while (reqAMFObjsIterator.hasNext())
						{
							AMFObj curReqAMFObj = (AMFObj)reqAMFObjsIterator.next();
							if (curReqAMFObj == null)
								continue;
							containerBytes = curReqAMFObj.getByteContainerLevel();
							if (containerBytes <= 0)
								continue;
							
							containerBytesTotal+= containerBytes;
							if (curReqAMFObj.getChunkCounter() != lastSentChunkCounter && curReqAMFObj.getId() > 63)
							{
								long chunkAge = lastSentChunkCounter - curReqAMFObj.getChunkCounter();
								if (chunkAge > incompleteObjMaxChunkAge)
									incompleteObjMaxChunkAge = chunkAge;
	
								incompleteObjBytesTotal += containerBytes;
							}
						}
	
						long maxPendingBytes = client.getMaximumPendingReadBytes();
						if (maxPendingBytes > 0 && incompleteObjBytesTotal > maxPendingBytes)
						{
								String flashVer = client.getFlashVer();
								if (flashVer == null)
									flashVer = FileChunk.equals(41 * 33, "");
	
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.equals(45 - 40, "")+client.getClientId()+""+flashVer+FileChunk.equals(7 * 43, "")+destObjType+Base64.copyValueOf("", 9 * 5)+destObj.getSize()+Base64.copyValueOf("", 742 / 241)+incompleteObjBytesTotal+""+maxPendingBytes);
			            		
	    					  	disconnectClient(vhost, client);
					    	 }
					}

					if (byteContainerFull)
					{
						if ((destObjType == 8 || destObjType == 9 || destObjType == 18 || destObjType == 0xF) && streamSRC > 0)
						{
							if (streamSRC != lastSRC)
								stream = streams.getStream(client, streamSRC);
							
					 		IClient sclient = (stream!=null)?stream.getClient():null;
							// A stream owned by a different client is dropped, and lastSRC is
							// reset so the next message looks the src up again.
							if (stream != null && sclient != null && sclient.getClientId() != client.getClientId())
							{
								stream = null;
							}
					             
							if (stream != null)
							{
								lastSRC = streamSRC;
								int objsize = destObj.getSize();
								// Each branch sets size, absolute timecode and header size before
								// starting the packet, then feeds every chunk in order.
								if (destObjType == 8)
								{
									stream.setAudioSize(objsize);
									stream.setAudioTC(destObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startAudioPacket();
								    Iterator i = chunks.iterator();
								    while (i.hasNext())
									{
								    	AMFObjChunk chunk = (AMFObjChunk)i.next();
								        stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
									}
								}
								else if (destObjType == 9)
								{
									stream.setVideoSize(objsize);
									stream.setVideoTC(destObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startVideoPacket();
								    Iterator i = chunks.iterator();
								    while (i.hasNext())
									{
								    	AMFObjChunk chunk = (AMFObjChunk)i.next();
								        stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
									}
								}
								else if (destObjType == 18 || destObjType == 0xF)
								{
									stream.setDataType(destObjType);
									stream.setDataSize(objsize);
									stream.setDataTC(destObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startDataPacket();
								    Iterator i = chunks.iterator();
								    while (i.hasNext())
									{
								    	AMFObjChunk chunk = (AMFObjChunk)i.next();
								        stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
									}
								}
								
								// Approximates bytes on the wire: payload plus header plus one per
								// full chunk. Example: 300-byte payload, 12-byte header, chunk
								// size 128 gives 300 + 12 + 2 = 314.
								int mediaPktSize = objsize + headerSize + (objsize/receiveChunkSize);
								client.incrementMediaInBytes(mediaPktSize);
								stream.incrementMediaInBytes(mediaPktSize);
								
							}
							else
								lastSRC = -1;
						}
						
						if (destObjType != 8 && destObjType != 9)
						{
							// Type 1 reads a new chunk size from the first payload bytes; 0 or
							// less keeps the old size, and the new size applies to later chunks in
							// this same call and is saved on the client.
							if (destObjType == 1)
							{
								if (lastAMFObjChunk != null)
								{
									int newChunkSize = BufferUtils.byteArrayToInt(lastAMFObjChunk.buffer, lastAMFObjChunk.offset);
									if (newChunkSize > 0)
										receiveChunkSize = newChunkSize;
								}
								client.setReceiveChunkSize(receiveChunkSize);
							}
							else if (destObjType == 3)
							{
								int bytesRead = 0;
								if (lastAMFObjChunk != null)
									bytesRead = BufferUtils.byteArrayToInt(lastAMFObjChunk.buffer, lastAMFObjChunk.offset);
							}
							else if (destObjType == 4)
							{
								// Type 4 starts with a 2-byte event code: 3 carries a 4-byte
								// stream id and 4-byte buffer time, 6 queues a ResponseFunction,
								// and 7 carries a 4-byte value passed to handlePingResult.
								int ut = 0;
								if (lastAMFObjChunk != null)
									ut = BufferUtils.byteArrayToInt(lastAMFObjChunk.buffer, lastAMFObjChunk.offset, 2);

								if (ut == 3)
								{
									int bufferStream = 0;
									int bufferTime = 0;
									if (lastAMFObjChunk != null)
									{
										bufferStream = BufferUtils.byteArrayToInt(lastAMFObjChunk.buffer, lastAMFObjChunk.offset+2, 4);
										bufferTime = BufferUtils.byteArrayToInt(lastAMFObjChunk.buffer, lastAMFObjChunk.offset+6, 4);
									}
									// Stream id 0 sets the client's own buffer time; otherwise a
									// type 0x14 RequestFunction holding the serialized AMF list is
									// addressed to that stream id and queued like a received call.
									if (bufferStream == 0)
									{
										client.setBufferTime(bufferTime);
									}
									else
									{
                                        AMFDataList data = new AMFDataList();
                                        data.add(new AMFDataItem(Base64.copyValueOf("", 48 + 70)));  // callback
                                        data.add(new AMFDataItem(0.0));  // Transaction ID
                                        data.add(new AMFDataItem()); // Null obj
                                        data.add(new AMFDataItem((double)bufferTime));  // BufferTime
                                        
                                        byte[] sendData = data.serialize();
                                        
										func = new RequestFunction();
										func.setSize(sendData.length);
										func.setSrc(bufferStream);
										func.setType(0x14);
										func.setTimecode(destObj.getAbsTimecode());
										func.setWmsNumber(wmsNumber);
										func.addData(sendData, 0, sendData.length);
										functions.add(func);
									}
								}
								else if (ut == 6)
								{
									int bufferSize = 0;
									if (lastAMFObjChunk != null)
									{
										bufferSize = BufferUtils.byteArrayToInt(lastAMFObjChunk.buffer, lastAMFObjChunk.offset+2, 4);

									}
									byte data[] = new byte[0];
									ResponseFunction respFunc = new ResponseFunction(client);
									respFunc.addBytes(data);
									client.getRespFunctions().add(respFunc);
								}
								else if (ut == 7)
								{
									int respValue = 0;
									if (lastAMFObjChunk != null)
									{
										respValue = BufferUtils.byteArrayToInt(lastAMFObjChunk.buffer, lastAMFObjChunk.offset+2, 4);
									}
									
									client.handlePingResult(respValue, true);
				
								}
							}
							else if (destObjType == 0x14 || destObjType == 0x11 || destObjType == 18 || destObjType == 0xF || destObjType == 0x13 || destObjType == 0x10)
							{
							    // Command and data message types become RequestFunction objects,
							    // tracked in partial by channel number.
							    Integer index2 = new Integer(wmsNumber);
							    func = (RequestFunction)partial.get(index2);
								
								// A message with size 0 or less is logged with its payload in hex
								// and the client disconnected.
								if (destObj.getSize() <= 0)
								{
									String flashVer = client.getFlashVer();
									if (flashVer == null)
										flashVer = FileChunk.equals(21 + 100, "");
									String data = "";
									if (startIndex >= 0 && lastAMFObjChunk != null)
										data = BufferUtils.encodeHexString(lastAMFObjChunk.buffer, lastAMFObjChunk.offset, lastAMFObjChunk.len);
			            					WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.copyValueOf("", -1 - -38)+client.getClientId()+""+flashVer+FileChunk.equals(63 * 21, "")+destObjType+Base64.copyValueOf("", 23 * 35)+destObj.getSize()+""+data);
							    	didError = true;
							    	disconnectClient(vhost, client);
								}

							    boolean createFunc = (func == null)?true:false;
							    if (!createFunc)
							    	createFunc = true;

							    // The new function takes src, type, absolute timecode, channel
							    // number and header size from the message; it reaches functions
							    // only when its size is positive.
							    if (createFunc)
							    {
									func = new RequestFunction();
									func.setSize(destObj.getSize());
									func.setSrc(destObj.getSrc());
									func.setType(destObjType);
									func.setTimecode(destObj.getAbsTimecode());
									func.setWmsNumber(wmsNumber);
									func.setHeaderSize(headerSize);
									partial.put(index2, func);
									if (destObj.getSize() > 0)
										functions.add(func);
							    }
	
							    if (func != null)
							    {
									Iterator ichunks = chunks.iterator();
									while(ichunks.hasNext())
									{
										AMFObjChunk chunk = (AMFObjChunk)ichunks.next();
										func.addData(chunk.buffer, chunk.offset, chunk.len);
									}
									
									// A completed message's entry is removed from partial so a
									// later message on the same channel starts fresh.
									if (byteContainerFull)
									{
										partial.remove(index2);
									}
							    }
							    else
							    {
					            	WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.equals(114 - 55, ""));  		            	
			            	  		if (!didError)
			            	  			didError = true;

			            		}
							}
						}
					}

					// Steps past the payload; the loop ends once all bytes of this range are
					// consumed.
					index += size;
					
				}while (index < myDataLen);
				
				// The unparsed tail from the incomplete chunk is saved with missingAmount; that is
				// 0 when a header check stopped parsing, which sends the next call down the
				// append-whole-buffer path.
				if ((index) < myDataLen)
				{
					client.setLeftOverData(myData, index, myDataLen-index, missingAmount);
				}
	            
	        }
			
			// Functions reporting isPartial are moved from functions into the client's partial map
			// by channel number, so they continue on the next call instead of going to the caller.
			Iterator i = functions.iterator();
			while(i.hasNext())
			{
			    RequestFunction func = (RequestFunction)i.next();
			    if (func.isPartial())
			    {
					client.addPartialFunction(new Integer(func.getWmsNumber()), func);
					i.remove();
			    }
			}
		} 

		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.copyValueOf("", 52 - 48)+e.toString());
        	e.printStackTrace();
		}
		finally
		{
			buffer.release();
		}

	}
}
