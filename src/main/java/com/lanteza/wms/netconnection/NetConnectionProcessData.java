/*
 * Reassembles chunked messages from the bytes a connection receives. Each call joins bytes left
 * over from the previous call with the new input, then walks chunk after chunk: a basic header
 * carrying the chunk stream id, a 12, 8, 4 or 1 byte message header, an optional 4-byte extended
 * timecode and a payload slice. Payload slices are gathered in a per-chunk-stream AMFObj kept in
 * conn.getReqAMFObjs(), so headers that omit fields reuse earlier values. When a message is
 * complete it is handled by type: audio, video and data go to the media stream; types 1, 3 and 4
 * are control messages; command and data messages become RequestFunctions dispatched through
 * NetConnectionProcessFunctions.processFunctions. A chunk cut off at the end of the input is saved
 * with setLeftOverData, and still-partial functions are parked on the connection for the next
 * call.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

/**
 * Processes data being received from net connections
 */
public class NetConnectionProcessData
{

	/**
	 * Parses the last nBytes before in's limit, so the pos argument is replaced by startPos before
	 * parsing begins. functions gets any partial functions restored from earlier calls plus the
	 * complete functions still queued, and in is released in every case, so callers must not use
	 * it afterwards.
	 */
	public static void processNextRequest(INetConnection conn, ByteBuffer in, int pos, int nBytes, List functions)
	{
		try
		{
			int startPos = 0;
			byte[] data = null;

			// The leftover is cleared at once, so it is stored again only if this call also ends
			// in the middle of a chunk.
			byte[] leftOverData = conn.getLeftOverData();
			conn.clearLeftOverData();

			int nDataLength;
			if (leftOverData != null)
			{
				// For example, 5 leftover bytes and 100 new bytes give a 105-byte array, with the
				// new bytes copied in after the leftover.
				nDataLength = leftOverData.length + nBytes;
				data = new byte[nDataLength];
				System.arraycopy(leftOverData, 0, data, 0, leftOverData.length);
				in.position(in.limit() - nBytes);
				in.get(data, leftOverData.length, nBytes);
			}
			else
			{
				nDataLength = nBytes;
				try
				{
					// The backing array is used without copying; startPos points at the new bytes
					// and nDataLength becomes the end index. For example, limit 300 and nBytes 100
					// give startPos 200 and endPos 300.
					data = in.array();
					startPos = in.limit() - nBytes;
					nDataLength += startPos;
				}
				catch (Exception e)
				{
					// buffer has no accessible backing array, copy it below
				}
				// data is still null only when array() threw, in which case the new bytes are
				// copied, startPos stays 0 and the end index is nBytes.
				if (data == null)
				{
					data = new byte[nBytes];
					in.position(in.limit() - nBytes);
					in.get(data);
				}
			}

			int endPos = nDataLength;
			int len = endPos - startPos;

			// tmpFunctions maps a chunk stream number to its function. Partial functions from
			// earlier calls go into both maps, and the connection's copy is cleared so that only
			// functions still partial at the end are parked again.
			Map tmpFunctions = new HashMap();
			Map partialFunctions = conn.getPartialFunctions();
			Iterator iterator = partialFunctions.keySet().iterator();
			while (iterator.hasNext())
			{
				Integer wmsSrc = (Integer)iterator.next();
				tmpFunctions.put(wmsSrc, partialFunctions.get(wmsSrc));
				functions.add(partialFunctions.get(wmsSrc));
			}
			conn.clearPartialFunctions();

			// The list is indexed by chunk stream id and lives on the connection across calls,
			// holding each stream's last size, type, src and timecode.
			List reqAMFObjs = conn.getReqAMFObjs();

			MediaStreamMap streams = conn.getStreams();
			AMFObj amfObj = null;

			int type;
			int src;
			int nFrameSize;
			int nReceiveChunkSize = conn.getReceiveChunkSize();
			IMediaStream stream = null;
			int streamSrc = -1;
			int nReadChunkLevel;
			int nWmsNumber = -1;
			int lastWmsNumber = -1;
			boolean finishedDisconnect = false;

			pos = startPos;
			do
			{
				int nStartPos = pos;
				byte header = data[pos];

				int fullHeaderSize = 1;
				// The top two bits pick the header length: 0x00 gives 12 bytes, 0x40 gives 8, 0x80
				// gives 4 and 0xC0 gives 1. For example, header 0x43 gives an 8-byte header on
				// chunk stream 3.
				switch (header & 0xC0)
				{
				case 0:
					fullHeaderSize = 12;
					break;
				case 64:
					fullHeaderSize = 8;
					break;
				case 128:
					fullHeaderSize = 4;
					break;
				case 192:
					fullHeaderSize = 1;
					break;
				default:
					String headerStr = Integer.toHexString(data[pos] & 0xff);
					WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.copyValueOf("", 376 / 112) + headerStr + FileChunk.equals(5 + 97, "") + pos);
					if (!finishedDisconnect)
					{
						conn.close();
						finishedDisconnect = true;
					}
					break;
				}

				// chunk stream ids 0 and 1 mean that an extended id follows
				int csid;
				int ncsidLen = 0;
				csid = data[pos] & 0x3f;
				// Id 0 means one extra byte follows and id 1 means two, and the real id is 64 plus
				// that value. For example, 0x00 followed by 0x05 gives id 69. pos is left on the
				// last id byte so that the pos++ below steps past it.
				if (csid <= 1)
				{
					pos++;
					ncsidLen += csid + 1;
					// If the bytes needed are not all present, the whole chunk is rewound to its
					// start and saved as leftover. endPos is then set to pos so that the check
					// after the loop does not save it twice; the same pattern repeats at each
					// later bounds check.
					if ((pos + ncsidLen) > endPos)
					{
						pos = nStartPos;
						if (pos < endPos)
							conn.setLeftOverData(data, pos, endPos - pos);
						endPos = pos;
						break;
					}
					csid = 64;
					csid += BufferUtils.byteArrayToInt(data, pos, ncsidLen, true);
					pos += (ncsidLen - 1);
				}

				nWmsNumber = csid;

				// The AMFObj is looked up only when the chunk stream changes, and the list is
				// padded with nulls up to the needed index.
				if(lastWmsNumber != nWmsNumber)
				{
					if(nWmsNumber < reqAMFObjs.size())
					{
						amfObj = (AMFObj)reqAMFObjs.get(nWmsNumber);	
					}
					else
					{
						amfObj = null;						
					}
					
					if (amfObj == null)
					{
						amfObj = new AMFObj(nWmsNumber, conn.getObjectEncoding());
						while(reqAMFObjs.size() <= nWmsNumber)
						{
							reqAMFObjs.add(null);
						}
						reqAMFObjs.set(nWmsNumber, amfObj);
					}
					lastWmsNumber = nWmsNumber;
				}

				if ((pos + fullHeaderSize + ncsidLen) > endPos)
				{
					pos = nStartPos;
					if (pos < endPos)
						conn.setLeftOverData(data, pos, endPos - pos);
					endPos = pos;
					break;
				}

				pos++;
				long nLongTimecode = -1;

				if (fullHeaderSize >= 4) //128
				{
					// The 24-bit timecode 0xFFFFFF (16777215) marks that a 4-byte extended
					// timecode follows the header.
					nLongTimecode = BufferUtils.byteArrayToInt(data, pos, 3, false);
					amfObj.setLongTimecode(nLongTimecode == 16777215);
					pos += 3;
				}

				if (fullHeaderSize >= 8) //64
				{
					nFrameSize = BufferUtils.byteArrayToInt(data, pos, 3, false);
					pos += 3;
					amfObj.setSize(nFrameSize);

					type = data[pos] & 0xff;
					amfObj.setType(type);
					pos++;
				}

				if (fullHeaderSize == 12) //0
				{
					src = BufferUtils.byteArrayToInt(data, pos, 4, true);
					amfObj.setSrc(src);
					pos += 4;
				}

				// The extended flag stays on the AMFObj, so a 1-byte-header continuation of such a
				// message also reads 4 extra bytes.
				if (amfObj.isLongTimecode())
				{
					if ((pos + 4) > endPos)
					{
						pos = nStartPos;
						if (pos < endPos)
							conn.setLeftOverData(data, pos, endPos - pos);
						endPos = pos;
						break;
					}

					nLongTimecode = BufferUtils.byteArrayToLong(data, pos, 4, false);
					amfObj.setTimecode(nLongTimecode);
					pos += 4;
				}

				// src and type come from the AMFObj, so shorter headers inherit the values of the
				// last full header.
				src = amfObj.getSrc();
				type = amfObj.getType();

				//this will trigger if there is a timecode (nLongTimecode) or if it's a first frame of a complete chunk
				if (fullHeaderSize >= 4)
				{
					// Any header carrying a timecode starts a new message, so partly collected
					// bytes are discarded.
					amfObj.clearByteContainer();
				}

				// This is the part of the message still missing, and each chunk carries at most
				// the receive chunk size. For example, size 300 with 0 collected reads 128 bytes
				// at chunk size 128, and with 256 collected reads 44.
				int chunkSize = amfObj.getSize() - amfObj.getByteContainerLevel();

				// A negative value closes the connection and leaves the loop. The assignment to 0
				// is reached only if this call has already closed it.
				if (chunkSize < 0)
				{
					WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.copyValueOf("", -59 - 10) + chunkSize);
					if (!finishedDisconnect)
					{
						conn.close();
						finishedDisconnect = true;
						break;
					}
					chunkSize = 0;
				}
				if (nReceiveChunkSize > chunkSize)
				{
					nReadChunkLevel = chunkSize;
				}
				else
				{
					nReadChunkLevel = nReceiveChunkSize;
				}

				if (pos + nReadChunkLevel > endPos)
				{
					pos = nStartPos;
					if (pos < endPos)
						conn.setLeftOverData(data, pos, endPos - pos);
					endPos = pos;
					break;
				}

				// -1 means a 1-byte header with no timecode, so the stored value is reused as the
				// delta. Otherwise an 8 or 4 byte header stores its short timecode as the new
				// delta.
				if (nLongTimecode == -1)
				{
					nLongTimecode = amfObj.getTimecode();
				}
				else if ((fullHeaderSize != 12 && fullHeaderSize != 0) && amfObj.isLongTimecode() == false)
				{
					amfObj.setTimecode(nLongTimecode);
				}

				//this is the first frame of a new chunk, setting all the relevant info
				if (amfObj.isByteContainerEmpty())
				{
					// The absolute timecode is updated only on a message's first chunk. An
					// extended timecode is set directly, a 12-byte header sets it absolutely, and
					// shorter headers add the delta.
					long oldTimecode = amfObj.getAbsTimecode();
					if (amfObj.isLongTimecode())
					{
						amfObj.setAbsTimecodeLong(nLongTimecode);
						Base64.copyValueOf("", 5 * 63);
					}
					else
					{
						if (fullHeaderSize == 12)
						{
							long currentTimecode = amfObj.getAbsTimecode();
							// The bits above 24 form the base. If the current offset sits just
							// past zero while the new 24-bit value is near the top, the new value
							// belongs to the previous period. For example, current 0x2000005 and
							// new 0xFFFFF0 give 0x1FFFFF0, provided both fall within
							// RequestProcessData.TIMEROLLOVERSLOP.
							long timecodeBase = currentTimecode & ~0xFFFFFFL;
							long timecodeOffset = currentTimecode & 0xFFFFFFL;

							// timecode wrapped around the 24 bit limit
							if (timecodeBase > 0 && timecodeOffset <= RequestProcessData.TIMEROLLOVERSLOP && nLongTimecode >= 0x1000000 - RequestProcessData.TIMEROLLOVERSLOP)
							{
								long eventualTimecode = timecodeBase - 0x1000000 + nLongTimecode;
								amfObj.setAbsTimecodeLong(eventualTimecode);
								Base64.copyValueOf("", 540 / 79);
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.equals(-52 - 51, "") + timecodeBase + Base64.copyValueOf("", 15 * 51) + timecodeOffset + Base64.copyValueOf("", 1005 / 147) + nLongTimecode + FileChunk.equals(-16 - 32, "") + eventualTimecode);
							}
							else
							{
								amfObj.setAbsTimecodeShort(nLongTimecode);
								if (oldTimecode == 0)
								{
									amfObj.setTimecode(nLongTimecode);
								}
								FileChunk.equals(50 + 65, "");
							}

						}
						else
						{
							amfObj.incAbsTimecode(nLongTimecode); // nLongTimecode can be 0x00ffffff or larger
							Base64.copyValueOf("", 57 * 61);
						}
					}
				}

				List chunks = null;
				AMFObjChunk firstChunk = null;
				amfObj.addChunk(data, pos, nReadChunkLevel);
				amfObj.incByteContainerLevel(nReadChunkLevel);

				//this is the last frame of a chunk 
				boolean lastFrameOfChunk = amfObj.isByteContainerFull();
				// On completion the collected chunks are taken and the container and extended flag
				// are reset before the message is dispatched.
				if (lastFrameOfChunk)
				{
					chunks = amfObj.getChunks();
					if (chunks.size() > 0)
					{
						firstChunk = (AMFObjChunk)chunks.get(0);
					}

					amfObj.clearByteContainer();
					amfObj.setLongTimecode(false);

					// Audio (8), video (9) and data (18, 15) messages reach a stream only when src
					// is positive. A target stream on the connection takes precedence over the
					// map, and the lookup is skipped while src equals the last stream found in
					// this call.
					if (type == 8 || type == 9 || type == 18 || type == 15)
					{
						if (src > 0)
						{
							if (src != streamSrc)
							{
								IMediaStream targetStream = ((NetConnection)conn).getTargetStream();
								if (targetStream != null)
									stream = targetStream;
								else
									stream = streams.getStream(conn, src);
							}

							if (stream != null)
							{
								streamSrc = src;
								int size = amfObj.getSize();

								if (type == 8)
								{
									stream.setAudioSize(size);
									stream.setAudioTC(amfObj.getAbsTimecode());
									stream.startAudioPacket();
									for (Iterator citer = chunks.iterator(); citer.hasNext();)
									{
										AMFObjChunk amfObjAudioChunk = (AMFObjChunk)citer.next();
										stream.addAudioData(amfObjAudioChunk.buffer, amfObjAudioChunk.offset, amfObjAudioChunk.len);
										((NetConnection)conn).incrementMediaInBytes(amfObjAudioChunk.len);
									}
								}
								else if (type == 9)
								{
									stream.setVideoSize(size);
									stream.setVideoTC(amfObj.getAbsTimecode());
									stream.startVideoPacket();
									for (Iterator citer = chunks.iterator(); citer.hasNext();)
									{
										AMFObjChunk amfObjVideoChunk = (AMFObjChunk)citer.next();
										stream.addVideoData(amfObjVideoChunk.buffer, amfObjVideoChunk.offset, amfObjVideoChunk.len);
										((NetConnection)conn).incrementMediaInBytes(amfObjVideoChunk.len);
									}
								}
								else if (type == 18 || type == 0x0f)
								{
									stream.setDataType(type);
									stream.setDataSize(size);
									stream.setDataTC(amfObj.getAbsTimecode());
									stream.startDataPacket();
									for (Iterator citer = chunks.iterator(); citer.hasNext();)
									{
										AMFObjChunk amfObjDataChunk = (AMFObjChunk)citer.next();
										stream.addDataData(amfObjDataChunk.buffer, amfObjDataChunk.offset, amfObjDataChunk.len);
										((NetConnection)conn).incrementMediaInBytes(amfObjDataChunk.len);
									}
								}
							}
							else
							{
								// Resetting streamSrc forces a fresh lookup for the next media
								// message.
								streamSrc = -1;
							}
						}
					}
					
					// Data types 18 and 15 also pass this test, so such a message both feeds the
					// stream above and is built into a RequestFunction below.
					if (type != 8 && type != 9)
					{
						if (type == 1)
						{
							if (firstChunk != null)
							{
								// Type 1 sets the chunk size from the value at the start of the
								// payload. A value that is not positive keeps the old size, and
								// the new size applies to the rest of this buffer too.
								int newChunkSize = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset);
								if (newChunkSize > 0)
									nReceiveChunkSize = newChunkSize;
							}
							conn.setReceiveChunkSize(nReceiveChunkSize);
							WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.copyValueOf("", 369 / 70) + nReceiveChunkSize);
						}
						else if (type == 3)
						{
							// the acknowledged byte count is read but not used
							if (firstChunk != null)
								BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset);
						}
						else if (type == 4)
						{
							// In a type 4 message the first two bytes give the event. 3 carries a
							// 4-byte stream id and a 4-byte buffer length, and is turned into a
							// type 0x14 command with arguments 0.0, null and the buffer length,
							// processed at once. 6 queues an empty response, and 7 passes the
							// value to handlePingResult.
							int typePing = 0;
							
							if (firstChunk != null)
							{
								typePing = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset, 2);
							}
							if (typePing == 0x3)
							{
								int streamId = 0;
								int bufferSize = 0;
								if (firstChunk != null)
								{
									streamId = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset + 2, 4);
									bufferSize = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset + 6, 4);
								}
								AMFDataList sendList = new AMFDataList();
								sendList.add(new AMFDataItem(FileChunk.equals(37 * 27, "")));
								sendList.add(new AMFDataItem(0.0));// Number
								sendList.add(new AMFDataItem());// NULL
								sendList.add(new AMFDataItem((double)bufferSize));
								byte[] buff = sendList.serialize();

								RequestFunction bufferFunction = new RequestFunction();
								bufferFunction.setSize(buff.length);
								bufferFunction.setSrc(streamId);
								bufferFunction.setType(0x14);
								bufferFunction.setTimecode(amfObj.getAbsTimecode());
								bufferFunction.setWmsNumber(nWmsNumber);
								bufferFunction.addData(buff, 0, buff.length);
								List functions2 = new ArrayList();
								functions2.add(bufferFunction);
								NetConnectionProcessFunctions.processFunctions(conn, functions2);
							}
							else if (typePing == 0x6)
							{
								int typePong = 0;
								if (firstChunk != null)
									typePong = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset + 2, 4);

								byte[] buff = new byte[] {};

								ResponseFunction respCommand = new ResponseFunction(conn);
								respCommand.addBytes(buff);
								conn.getRespFunctions().add(respCommand);
							}
							else if (typePing == 0x7)
							{
								int ping = 0;
								if (firstChunk != null)
									ping = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset + 2, 4);
								conn.handlePingResult(ping, true);
							}
						}
						else if (type == 20 || type == 17 || type == 18 || type == 0x0f || type == 19 || type == 0x10)
						{
							// Command, data and other message types each get a new function per
							// complete message. It is listed only if its size is positive, filled
							// from the chunks, dispatched at once, then removed from functions and
							// tmpFunctions.
							RequestFunction sendFunction = (RequestFunction)tmpFunctions.get(new Integer(nWmsNumber));
							
							// An empty message closes the connection and ends the loop.
							if(amfObj.getSize() <= 0)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.equals(47 * 27, "") + type + FileChunk.equals(1 + 23, "") + amfObj.getSize());
								if (!finishedDisconnect)
								{
									conn.close();
									finishedDisconnect = true;
									break;
								}
							}

							if (sendFunction == null || sendFunction != null)
							{
								sendFunction = new RequestFunction();
		
								sendFunction.setSize(amfObj.getSize());
								sendFunction.setSrc(amfObj.getSrc());
								sendFunction.setType(type);
								sendFunction.setTimecode(amfObj.getAbsTimecode());
								sendFunction.setWmsNumber(nWmsNumber);
								tmpFunctions.put(new Integer(nWmsNumber), sendFunction);
								if (amfObj.getSize() > 0)
									functions.add(sendFunction);
							}
	
							if (sendFunction != null)
							{
								for (Iterator citer = chunks.iterator(); citer.hasNext();)
								{
									AMFObjChunk amfObjChunk = (AMFObjChunk)citer.next();
									sendFunction.addData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
								}
								if (lastFrameOfChunk)
								{
									List functions2 = new ArrayList();
									functions2.add(sendFunction);
									NetConnectionProcessFunctions.processFunctions(conn, functions2);
									functions.remove(sendFunction);
									tmpFunctions.remove(new Integer(nWmsNumber));
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.copyValueOf("", 54 + 85));
							}
						}
					}
				}

				// Skips the payload just consumed, so the next pass starts at the next chunk
				// header.
				pos += nReadChunkLevel;
			}
			while (pos < endPos);

			// Bytes remain here only after a break that did not reset endPos, such as the close
			// paths.
			if (pos < endPos)
			{
				conn.setLeftOverData(data, pos, endPos - pos);
			}

			// Functions still partial are moved to the connection under their chunk stream number
			// and restored at the start of the next call.
			iterator = functions.iterator();
			while (iterator.hasNext())
			{
				RequestFunction function = (RequestFunction)iterator.next();
				if (function.isPartial())
				{
					conn.addPartialFunction(new Integer(function.getWmsNumber()), function);
					iterator.remove();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.copyValueOf("", -66 - 38) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			in.release();
		}
	}
}
