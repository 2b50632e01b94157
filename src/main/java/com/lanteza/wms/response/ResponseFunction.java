/*
 * Holds one outgoing message and writes it to a stream in chunked form. The body is raw wrapped
 * bytes, pre-serialized bytes, or an AMF list serialized at write time, in that priority. With an
 * AMFObj tracking the chunk stream, write compares against and updates its saved source id, size,
 * type and timecode to choose a shorter header. Without one it always sends a full 12-byte header
 * and records the values in the client's or connection's response AMFObj for that chunk id. Bodies
 * longer than chunkSize are split, each continuation chunk led by a header with the top two bits
 * set.
 */
package com.lanteza.wms.response;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ResponseFunction
{
	private AMFDataList message = null;
	/**
	 * Pre-serialized body; when set, write sends it instead of serializing message.
	 */
	private byte[] messageBytes = null;
	/**
	 * Raw bytes from addBytes; when set, write sends only these, with no chunk header.
	 */
	private ByteBuffer wrappedBytes = null;
	private long timecode = 0;
	/**
	 * Source id, written little-endian into header bytes 8 to 11.
	 */
	private int src = 0;
	/**
	 * Message type byte; 20 and 19 become 17 and 16 at write time when message is serialized with
	 * a non-zero object encoding.
	 */
	private int type = 20;
	/**
	 * Chunk id used when there is no amfObj; the AMFObj constructors copy it from the object's id.
	 */
	private int retAMFNumber = 3;
	private IClient client = null;
	private INetConnection netConnection = null;
	/**
	 * When true, write keeps object encoding 0 whatever the client reports; the create methods set
	 * it for three fixed command names.
	 */
	private boolean forceAMF0 = false;

	/**
	 * Read by ResponseFunctions.output, which stops draining its queue after a function with this
	 * set.
	 */
	public boolean doBreak = false;

	/**
	 * Per-chunk-stream header state used to decide which header fields can be left out; null means
	 * full headers.
	 */
	private AMFObj amfObj = null;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	public ResponseFunction(INetConnection netConnection, AMFObj amfObj)
	{
		doBreak = false;
		this.amfObj = amfObj;
		this.retAMFNumber = amfObj.getId();
		this.netConnection = netConnection;
	}	

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		doBreak = false;
		this.amfObj = amfObj;
		this.retAMFNumber = amfObj.getId();
		this.client = client;
	}

	/**
	 * Takes the stream's client if it has one, else its net connection; with neither, both stay
	 * null and the encoding can only come from amfObj.
	 */
	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		doBreak = false;
		this.amfObj = amfObj;
		this.retAMFNumber = amfObj.getId();
		if (stream.getClient() != null)
			this.client = stream.getClient();
		else if(stream.getNetConnection() != null)
			this.netConnection = stream.getNetConnection();
	}	
	
	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Builds a command list of name, call id and an empty third item. message starts null, so one
	 * of these create methods must run before addBody or setBody.
	 */
	public void createDefaultMessage(String functionName, double mcid)
	{
		message = new AMFDataList();
		message.add(new AMFDataItem(functionName));
		message.add(new AMFDataItem(mcid));
		message.add(new AMFDataItem());
		
		if (isSpecialCommand(functionName))
			setForceAMF0(true);
	}

	/**
	 * Same as createDefaultMessage but without the third item.
	 */
	public void createConnectMessage(String functionName, double mcid)
	{
		message = new AMFDataList();
		message.add(new AMFDataItem(functionName));
		message.add(new AMFDataItem(mcid));
		
		if (isSpecialCommand(functionName))
			setForceAMF0(true);
	}

	public void createSeekMessage(String functionName)
	{
		message = new AMFDataList();
		message.add(new AMFDataItem(functionName));
		
		if (isSpecialCommand(functionName))
			setForceAMF0(true);

	}

	public void createPlayStatusMessage(String functionName)
	{
		message = new AMFDataList();
		message.add(new AMFDataItem(functionName));
		
		if (isSpecialCommand(functionName))
			setForceAMF0(true);
	}

	public void setMessageBytes(byte bytes[])
	{
		messageBytes = bytes;
	}

	/**
	 * array() returns the whole backing array regardless of position and limit, so bb must be
	 * array-backed and its array must hold exactly the message.
	 */
	public void createBroadcastMessage(ByteBuffer bb)
	{
		messageBytes = bb.array();
	}
	
	/**
	 * Shared-object message on chunk id 4 with source and timecode 0; startpos 0 selects type 19,
	 * any other value type 16. The bytes go out as they are, so write does not switch this type.
	 */
	public void createSOMessage(byte[] soSaveData, int startpos)
	{
		messageBytes = soSaveData;
		src = 0;
		type = startpos == 0?19:16; 
		timecode = 0;
		retAMFNumber = 4;
	}
	
	/**
	 * Pre-serialized body of type 9 on chunk id 3 for the given source and timecode.
	 */
	public void createEnhancedSeekMessage(byte[] saveData, int src, int timecode)
	{
		messageBytes = saveData;
		this.src = src;
		this.type = 9;
		this.timecode = timecode;
		this.retAMFNumber = 3; 
	}

	public void addBody(AMFData data)
	{
		message.add(data);
	}

	public void setBody(int i, AMFData data)
	{
		message.set(i, data);
	}

	/**
	 * The array is wrapped, not copied, and its whole contents are written, ahead of any other
	 * body.
	 */
	public void addBytes(byte bytes[])
	{
		wrappedBytes = ByteBuffer.wrap(bytes);
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}	
	
	public int write(OutputStream os, int chunkSize)
	{
		return write(os, false, chunkSize);
	}

	public boolean isForceAMF0() {
		return forceAMF0;
	}

	public void setForceAMF0(boolean forceAMF0) {
		this.forceAMF0 = forceAMF0;
	}

	/**
	 * A match against any of the three fixed names forces object encoding 0 for the message.
	 */
	private final boolean isSpecialCommand(String functionName) {
		return (functionName.equals(Base64.copyValueOf("", -66 - 46)) || functionName.equals(Base64.copyValueOf("", 426 / 98)) || functionName.equals(Base64.copyValueOf("", 13 - 4)));
	}

	/**
	 * Returns the number of bytes written, headers included; on an exception it logs, prints the
	 * stack trace and returns what was counted so far. If no body of any kind is set, nothing is
	 * written and 0 is returned.
	 */
	public int write(OutputStream os, boolean makeNew, int chunkSize)
	{
		int dataSent = 0;
		try
		{
			if (wrappedBytes != null)
			{
				byte bytes_wrap[] = wrappedBytes.array();
				os.write(bytes_wrap);
				dataSent += bytes_wrap.length;
			}
			else if(message != null || messageBytes != null)
			{
				AMFDataList message = this.message;
				long timecode = this.timecode;
				// An amfObj's own id takes precedence over retAMFNumber.
				int chunkid = this.amfObj == null?retAMFNumber:amfObj.getId();
				int src = this.src;
				
				int type = getType();
				
				int size = 0;
				byte bytes_post[] = null;
				
				if (messageBytes != null)
				{
					bytes_post = messageBytes;
					size = bytes_post.length;
				}
				else if(message != null)
				{
					// Object encoding comes from the client, else the net connection, else amfObj;
					// forceAMF0 keeps it at 0.
					int objectEncoding = 0;
					if(!isForceAMF0()) {
						if (client != null)
							objectEncoding = client.getObjectEncoding();
						else if (netConnection != null)
							objectEncoding = netConnection.getObjectEncoding();
						else if(amfObj != null) 
							objectEncoding = amfObj.getObjectEncoding();
					}

					byte headerBytes[] = null;
					
					AMFDataContextSerialize context = AMFData.createContextSerialize(0);

					// With a non-zero encoding only types 20 and 19 change: they become 17 and 16,
					// and the body gets one leading 0x00 byte; other types leave the context at
					// encoding 0.
					if (objectEncoding > 0)
					{
						if (type == 20)
						{
							type = 17;
							headerBytes = new byte[1];
							headerBytes[0] = 0x00;
							context.setTargetEncoding(objectEncoding);
						}
						else if(type == 19)
						{
							type = 16;
							headerBytes = new byte[1];
							headerBytes[0] = 0x00;
							context.setTargetEncoding(objectEncoding);
						}
					}
					
					bytes_post = message.serialize(context, headerBytes);

					size = bytes_post.length;
				}

				// Header layout: byte 0 basic header, 1-3 timecode big-endian, 4-6 body size
				// big-endian, 7 type, 8-11 source id little-endian. bytesSize counts how many of
				// these are sent.
				byte[] bytes_pre = new byte[12];
				int bytesSize = 0;
				boolean is4ByteTimecode = false;

				if(amfObj != null)
				{
					boolean headerChanged = false;
					
					// A new AMFObj forces the source id to be written once, then is marked not
					// new.
					makeNew |= amfObj.isNew();					
					amfObj.setNew(false);
					
					bytes_pre[0] = (byte)(0xff & chunkid);
					bytesSize = 1;

					// The source id is sent only when forced or changed; e.g. src 1 against a
					// saved src 1 on a non-new AMFObj is left out.
					if (makeNew || amfObj.getSrc() != src)
					{
						bytes_pre[8] = (byte)(0xff & src);
						bytes_pre[9] = (byte)(0xff & (src>>8));
						bytes_pre[10] = (byte)(0xff & (src>>16));
						bytes_pre[11] = (byte)(0xff & (src>>24));

						amfObj.setSrc(src);
						bytesSize += 4;
					}

					// size and type are always written
					bytes_pre[4] = (byte)(0xff & (size >> 16));
					bytes_pre[5] = (byte)(0xff & (size >> 8));
					bytes_pre[6] = (byte)(0xff & size);
					bytes_pre[7] = (byte)(type);

					amfObj.setSize(size);
					amfObj.setType(type);
					headerChanged = true;
					bytesSize += 4;
					
					// Since headerChanged was just set, the timecode is always written, making
					// bytesSize 8 without the source id or 12 with it.
					if (headerChanged || amfObj.getTimecode() != timecode)
					{
						// Timecodes of 0xffffff and up put the 0xffffff marker in the header and
						// send the full value as four extra bytes after it; e.g. 0x1000000 sends
						// ff ff ff, then 01 00 00 00.
						if (timecode >= 0xffffff)
						{
							bytes_pre[1] = (byte)(0xff);
							bytes_pre[2] = (byte)(0xff);
							bytes_pre[3] = (byte)(0xff);
							is4ByteTimecode = true;
						}
						else
						{
							if (is4ByteTimecode == false)
							{
								bytes_pre[1] = (byte)(0xff&(timecode >> 16));
								bytes_pre[2] = (byte)(0xff&(timecode >> 8));
								bytes_pre[3] = (byte)(0xff&timecode);
							}
						}

						amfObj.setTimecode(timecode);
						bytesSize += 3;
					}

					if(AMFObj.AMFDEBUGHEADERSIZE) {
						String logMessage = FileChunk.equals(492 / 97, "")+bytesSize;
						// Header sizes of 4 bytes or fewer are logged at error level, others at
						// info.
						if(bytesSize <= 4)
							WMSLoggerFactory.getLogger(null).error(logMessage);
						else
							WMSLoggerFactory.getLogger(null).info(logMessage);
					}
					
					// chunk ids of 64 and above use a two or three byte basic header
					if (chunkid >= 0x40)
					{
						// Ids from 64 up are sent as id minus 64, in one byte up to 255, else two
						// bytes low then high. The low bits of the first byte are 0 for the
						// two-byte form and 1 for the three-byte form; e.g. chunk id 400 gives
						// longId 336 and bytes form|1, 0x50, 0x01.
						int longId = chunkid-0x40;
						int len = 2;
						if (longId > 0xff)
							len = 3;
						byte header[] = new byte[len];
						
						// Header sizes 12, 8, 4 and 1 select the forms 0x00, 0x40, 0x80 and 0xc0
						// in the top two bits.
						switch(bytesSize)
						{
							case 12:
								header[0] = (byte)(0x00+(len-2));
								break;

							case 8:
								header[0] = (byte)(0x40+(len-2));
								break;

							case 4:
								header[0] = (byte)(0x80+(len-2));
								break;

							case 1:
								header[0] = (byte)(0xc0+(len-2));
								break;

							default:
								break;
						}
						
						header[1] = (byte)(0xff & longId);
						if (len == 3)
							header[2] = (byte)(0xff & (longId>>8));
						
						os.write(header, 0, len);
						// bytes_pre[0] is skipped because the longer basic header takes its place.
						os.write(bytes_pre, 1, bytesSize-1);
						dataSent += (bytesSize-1) + len;
					}
					else
					{
						// Ids below 64 fit in bytes_pre[0] itself, so the form bits are ORed into
						// it.
						switch(bytesSize)
						{
							case 12:
								break;

							case 8:
								bytes_pre[0] |= 0x40;
								break;

							case 4:
								bytes_pre[0] |= 0x80;
								break;

							case 1:
								bytes_pre[0] |= 0xc0;
								break;

							default:
								break;
						}
						
						os.write(bytes_pre, 0, bytesSize);
						dataSent += bytesSize;
					}

					// The extended timecode follows the message header, before any body bytes.
					if (is4ByteTimecode)
					{

						bytes_pre[0] = (byte)(0xff&(timecode >> 24));
						bytes_pre[1] = (byte)(0xff&(timecode >> 16));
						bytes_pre[2] = (byte)(0xff&(timecode >> 8));
						bytes_pre[3] = (byte)(0xff&timecode);
						os.write(bytes_pre, 0, 4);
						dataSent += 4;
					}
				}
				else
				{
					AMFObj amfObject = null;
					if (this.client != null)
					{
						// The response AMFObj for this chunk id is updated to match the header
						// being sent; with neither client nor connection, nothing is recorded.
						amfObject = this.client.getResponseAMFObj(chunkid);
					}
					else if(this.netConnection != null)
					{
						
						amfObject = this.netConnection.getResponseAMFObj(chunkid);
					}
					if (amfObject != null)
					{
						amfObject.setSrc(src);
						amfObject.setSize(size);
						amfObject.setType(type);
						amfObject.setTimecode(timecode);
					}
						
					// This path always sends the full 12-byte header, form 0.
					if (timecode >= 0xffffff)
					{
						bytes_pre[1] = (byte)(0xff);
						bytes_pre[2] = (byte)(0xff);
						bytes_pre[3] = (byte)(0xff);
						is4ByteTimecode = true;
					}
					else
					{
						bytes_pre[1] = (byte)(0xff&(timecode >> 16));
						bytes_pre[2] = (byte)(0xff&(timecode >> 8));
						bytes_pre[3] = (byte)(0xff&timecode);
					}

					bytes_pre[4] = (byte)(0xff & (size >> 16));
					bytes_pre[5] = (byte)(0xff & (size >> 8));
					bytes_pre[6] = (byte)(0xff & size);

					type = type&0xff;
					bytes_pre[7] = (byte)(type);

					bytes_pre[8] = (byte)(0xff & src);
					bytes_pre[9] = (byte)(0xff & (src>>8));
					bytes_pre[10] = (byte)(0xff & (src>>16));
					bytes_pre[11] = (byte)(0xff & (src>>24));
					
					if (chunkid >= 0x40)
					{
						int longId = chunkid-0x40;
						int len = 2;
						if (longId > 0xff)
							len = 3;
						byte header[] = new byte[len];
						header[0] = (byte)(0x00+(len-2));
						header[1] = (byte)(0xff & longId);
						if (len == 3)
							header[2] = (byte)(0xff & (longId>>8));
						
						os.write(header, 0, len);
						// bytes_pre[0] is skipped because the longer basic header takes its place.
						os.write(bytes_pre, 1, bytes_pre.length-1);
						dataSent += (bytes_pre.length-1) + len;
					}
					else
					{
						bytes_pre[0] = (byte)(0xff & chunkid);
						os.write(bytes_pre);
						dataSent += bytes_pre.length;
					}

					if (is4ByteTimecode)
					{
						bytes_pre[0] = (byte)(0xff&(timecode >> 24));
						bytes_pre[1] = (byte)(0xff&(timecode >> 16));
						bytes_pre[2] = (byte)(0xff&(timecode >> 8));
						bytes_pre[3] = (byte)(0xff&timecode);
						os.write(bytes_pre, 0, 4);
						dataSent += 4;
					}

				}
				
				// The body goes out in pieces of at most chunkSize bytes; e.g. 300 bytes with
				// chunkSize 128 are sent as 128, 128 and 44, the last two each behind a
				// continuation header. An empty body passes once with no body bytes. chunkSize
				// must be positive for a non-empty body, since the offset only advances by it.
				int postSize = bytes_post.length;
				int offset = 0;
				
				// body is split into chunks, each following chunk gets a one-byte-type header
				do
				{
					if (offset > 0)
					{
						if (chunkid >= 0x40)
						{
							int longId = chunkid-0x40;
							int len = 2;
							if (longId > 0xff)
								len = 3;

							byte header[] = new byte[len];
							// Continuation chunks use form 0xc0, which carries only the chunk id.
							header[0] = (byte)(0xc0+(len-2));
							header[1] = (byte)(0xff & longId);
							if (len == 3)
								header[2] = (byte)(0xff & (longId>>8));
							
							
							os.write(header, 0, len);
							dataSent += len;
	
						}
						else
						{
							byte header[] = new byte[1];
							header[0] = (byte)((0xff & (chunkid)) | 0xc0);
							os.write(header);
							dataSent += header.length;
						}
						
						// When the first header used an extended timecode, it is repeated after
						// every continuation header.
						if (is4ByteTimecode)
						{
							bytes_pre[0] = (byte)(0xff&(timecode >> 24));
							bytes_pre[1] = (byte)(0xff&(timecode >> 16));
							bytes_pre[2] = (byte)(0xff&(timecode >> 8));
							bytes_pre[3] = (byte)(0xff&timecode);
							os.write(bytes_pre, 0, 4);
							dataSent += 4;
						}
					}
					int len = chunkSize;
					if (len > (postSize-offset))
						len = (postSize-offset);

					os.write(bytes_post, offset, len);
					dataSent += len;

					offset += len;
				} while(offset != postSize);

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ResponseFunction.class).error(Base64.copyValueOf("", 1363 / 196) + e.toString());
			e.printStackTrace();
		}
		return dataSent;
	}

}
