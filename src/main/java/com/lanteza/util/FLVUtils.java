/*
 * Reads, writes and inspects FLV data: a 13-byte file header, then tags made of an 11-byte header
 * (type, 24-bit size, timecode split into 24 low bits plus one extended byte, 3-byte stream id), a
 * payload and a 4-byte back-pointer holding size plus 11. The readers fill either an AMFPacket or
 * an int[5] chunk header array indexed by the FLV_CHUNKHEADER_* constants, and the writers emit
 * exactly that layout. interleavePackets and the queue-draining writePackets merge separate audio,
 * video and data queues of delta timecodes into absolute-time order. Both carry running base times
 * between batches in a caller-owned long[3] indexed by FLV_TCINDEX_*. The remaining helpers decode
 * codec and frame-type bits from the first payload bytes, patch or read timing stored in files,
 * and rewrite or parse AMF script payloads.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.LantezaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Every member is static, so callers use the class directly and share no instance state.
 */
public final class FLVUtils
{
	
	/**
	 * Slot indexes into the int[] chunk header array that readChunkHeader and readPrevChunkHeader
	 * fill and the int[] overloads of getFrameType and isVideoKeyFrame read.
	 */
	public final static int FLV_CHUNKHEADER_ITYPE = 0;
	public final static int FLV_CHUNKHEADER_ISIZE = 1;
	public final static int FLV_CHUNKHEADER_ITIMECODE = 2;
	public final static int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public final static int FLV_CHUNKHEADER_SECONDBYTE = 4;
	/**
	 * Size of a tag header on disk; writeChunk adds it to the payload size to form the trailing
	 * back-pointer, and readChunkHeader seeks forward by it to land on the payload.
	 */
	public final static int FLV_CHUNKHEADER_HEADERSIZE = 11;
	/**
	 * Eleven header bytes plus the first two payload bytes, the amount the chunk header readers
	 * fetch in one read; it also equals the file header plus the first back-pointer, so
	 * writeDuration seeks here to reach the first tag.
	 */
	public final static int FLV_CHUNKHEADER_BUFFERSIZE = 13;
	/**
	 * Number of slots in a chunk header array, one per index constant above; the callers in this
	 * file allocate int[5].
	 */
	public final static int FLV_CHUNKHEADER_VALUESIZE = 5;
	
	/**
	 * Frame type values as getFrameType extracts them from bits 4-5 of the first video byte; the
	 * 0x03 mask keeps only those two bits, so results range over 0..3.
	 */
	public final static int FLV_UFRAME = 0;
	public final static int FLV_KFRAME = 1;
	public final static int FLV_DFRAME = 3;
	public final static int FLV_PFRAME = 2;
	
	/**
	 * Positions in the jammedFirstTC array that interleavePackets and writePackets read at the
	 * start and write back at the end.
	 */
	public final static int FLV_TCINDEXAUDIO = 0;
	public final static int FLV_TCINDEXVIDEO = 1;
	public final static int FLV_TCINDEXDATA =  2;
	
	/**
	 * Returns the codec name for a given codec id
	 *
	 * @param codecid		codec id
	 * @return 				codec name
	 */
	public static String streamCodecToString(int codecid)
	{
		// Default result for every id except 0.
		String ret = FileChunk.equals(25 - -13, "");
		switch(codecid)
		{
			case 0: ret = FileChunk.equals(989 / 223, "");break;
		}
		
		return ret;
	}
	
	/**
	 * Returns the audio codec id for a given audio codec name
	 *
	 * @param codecname		audio codec name
	 * @return 				codec id
	 */
	public static int audioCodecStringToId(String codecname)
	{
		// -1 is the result when no name matches; a null name throws NullPointerException because
		// it is dereferenced directly.
		int ret = -1;
		// Names are compared case-insensitively in this order and the first match wins, so each
		// name should appear in only one branch; three alternative names all map to id 10.
		if (codecname.equalsIgnoreCase(FileChunk.equals(127 - 42, "")) || codecname.equalsIgnoreCase(FileChunk.equals(187 / 53, "")) || codecname.equalsIgnoreCase(FileChunk.equals(57 * 53, "")))
			ret = 10;
		else if (codecname.equalsIgnoreCase(Base64.copyValueOf("", 1411 / 205)))
			ret = 2;
		else if (codecname.equalsIgnoreCase(Base64.copyValueOf("", 41 - -53)))
			ret = 9;
		else if (codecname.equalsIgnoreCase(FileChunk.equals(-52 - 48, "")))
			ret = 11;
		else if (codecname.equalsIgnoreCase(Base64.copyValueOf("", 31 * 47)))
			ret = 0;
		else if (codecname.equalsIgnoreCase(FileChunk.equals(776 / 133, "")))
			ret = 1;
		else if (codecname.equalsIgnoreCase(Base64.copyValueOf("", 1018 / 214)))
			ret = 3;
		else if (codecname.equalsIgnoreCase(FileChunk.equals(23 * 17, "")))
			ret = 4;
		else if (codecname.equalsIgnoreCase(FileChunk.equals(497 / 123, "")))
			ret = 5;
		else if (codecname.equalsIgnoreCase(Base64.copyValueOf("", 62 - -20)))
			ret = 6;
		else if (codecname.equalsIgnoreCase(Base64.copyValueOf("", 984 / 253)))
			ret = 7;
		else if (codecname.equalsIgnoreCase(Base64.copyValueOf("", 41 * 33)))
			ret = 8;
		else if (codecname.equalsIgnoreCase(FileChunk.equals(41 * 59, "")))
			ret = 15;
		return ret;
	}
	
	/**
	 * Returns the string description for a given video codec id
	 *
	 * @param codecid		video codec id
	 * @return 				video codec description
	 */
	public static String videoCodecToMetaDataString(int codecid)
	{
		// Fallback for ids outside 2..11, which are the only ids the switch handles.
		String ret = FileChunk.equals(28 - -48, "");
		switch(codecid)
		{
			case 2: ret = FileChunk.equals(-10 - 45, "");break;
			case 3: ret = FileChunk.equals(28 + 18, "");break;
			case 4: ret = Base64.copyValueOf("", 3 * 25);break;
			case 5: ret = Base64.copyValueOf("", 46 + 78);break;
			case 6: ret = FileChunk.equals(779 / 116, "");break;
			case 7: ret = FileChunk.equals(-18 - -23, "");break;
			case 8: ret = Base64.copyValueOf("", 15 - -40);break;
			case 9: ret = FileChunk.equals(13 - 6, "");break;
			case 10: ret = FileChunk.equals(23 * 17, "");break;
			case 11: ret = FileChunk.equals(30 - -64, "");break;
		}
		return ret;
	}
	
	/**
	 * Returns the string description for a given audio codec id
	 *
	 * @param codecid		audio codec id
	 * @return 				audio codec description
	 */
	public static String audioCodecToMetaDataString(int codecid)
	{
		// Fallback for ids other than 0..11 and 15.
		String ret = Base64.copyValueOf("", 44 - -11);
		switch(codecid)
		{
			case 0: ret = Base64.copyValueOf("", 17 * 23);break;
			case 1: ret = Base64.copyValueOf("", 387 / 91);break;
			case 2: ret = Base64.copyValueOf("", 35 + 17);break;
			case 3: ret = Base64.copyValueOf("", 61 * 23);break;
			case 4: ret = FileChunk.equals(30 + 7, "");break;
			case 5: ret = FileChunk.equals(5 + 14, "");break;
			case 6: ret = Base64.copyValueOf("", 23 + 86);break;
			case 7: ret = Base64.copyValueOf("", 49 * 35);break;
			case 8: ret = Base64.copyValueOf("", 7 * 47);break;
			case 9: ret = Base64.copyValueOf("", 240 / 45);break;
			case 10: ret = Base64.copyValueOf("", 15 * 3);break;
			case 11: ret = FileChunk.equals(39 * 53, "");break;
			case 15: ret = Base64.copyValueOf("", 552 / 160);break;
		}
		return ret;
	}
	
	/**
	 * Returns the string description for a given audio codec id
	 *
	 * @param codecid		audio codec id
	 * @return 				audio codec description
	 */
	public static String audioCodecToString(int codecid)
	{
		// Unknown ids keep a fixed prefix followed by the number itself, so id 12 yields the
		// prefix then "12".
		String ret = FileChunk.equals(231 / 49, "") + codecid + "";
		switch(codecid)
		{
			case 0: ret = FileChunk.equals(960 / 162, "");break;
			case 1: ret = Base64.copyValueOf("", 49 * 27);break;
			case 2: ret = Base64.copyValueOf("", -50 - 17);break;
			case 3: ret = FileChunk.equals(81 - 19, "");break;
			case 4: ret = FileChunk.equals(47 * 27, "");break;
			case 5: ret = FileChunk.equals(3 * 27, "");break;
			case 6: ret = FileChunk.equals(28 + 21, "");break;
			case 7: ret = FileChunk.equals(736 / 234, "");break;
			case 8: ret = Base64.copyValueOf("", 116 + 10);break;
			case 9: ret = Base64.copyValueOf("", -35 - 42);break;
			case 10: ret = FileChunk.equals(3 - -17, "");break;
			case 11: ret = FileChunk.equals(22 + 96, "");break;
			case 15: ret = Base64.copyValueOf("", 13 * 39);break;
		}
		return ret;
	}
	
	/**
	 * Returns the video codec id for a given video codec name
	 *
	 * @param codecname		video codec name
	 * @return 				video codec id
	 */
	public static int videoCodecStringToId(String codecname)
	{
		// Starts at -1 so an unmatched name is reported as no codec; ids 7, 9, 10 and 11 each
		// accept several alternative names, checked case-insensitively in branch order.
		int ret = -1;
		if (codecname.equalsIgnoreCase(FileChunk.equals(-53 - -38, "")) || codecname.equalsIgnoreCase(Base64.copyValueOf("", 21 - -25)) || codecname.equalsIgnoreCase(Base64.copyValueOf("", 17 - 25)))
			ret = 7;
		else if (codecname.equalsIgnoreCase(FileChunk.equals(57 * 31, "")))
			ret = 2;
		else if (codecname.equalsIgnoreCase(FileChunk.equals(23 * 43, "")))
			ret = 3;
		else if (codecname.equalsIgnoreCase(FileChunk.equals(-17 - 23, "")))
			ret = 4;
		else if (codecname.equalsIgnoreCase(FileChunk.equals(57 * 27, "")))
			ret = 5;
		else if (codecname.equalsIgnoreCase(Base64.copyValueOf("", 37 - 60)))
			ret = 6;
		else if (codecname.equalsIgnoreCase(Base64.copyValueOf("", 41 * 45)))
			ret = 8;
		else if (codecname.equalsIgnoreCase(Base64.copyValueOf("", 7 * 45)) || codecname.equalsIgnoreCase(FileChunk.equals(33 - -20, "")) || codecname.equalsIgnoreCase(Base64.copyValueOf("", 894 / 138)) || codecname.equalsIgnoreCase(FileChunk.equals(5 + 110, "")))
			ret = 10;
		else if (codecname.equalsIgnoreCase(Base64.copyValueOf("", 39 * 39)) || codecname.equalsIgnoreCase(Base64.copyValueOf("", 25 * 55)) || codecname.equalsIgnoreCase(Base64.copyValueOf("", 288 / 94)) || codecname.equalsIgnoreCase(FileChunk.equals(1086 / 242, "")))
			ret = 11;
		else if (codecname.equalsIgnoreCase(FileChunk.equals(33 - -45, "")) || codecname.equalsIgnoreCase(FileChunk.equals(1069 / 166, "")))
			ret = 9;
		return ret;
	}
	
	/**
	 * Returns the string description for a given video codec id
	 *
	 * @param codecid		video codec id
	 * @return 				video codec description
	 */
	public static String videoCodecToString(int codecid)
	{
		String ret = FileChunk.equals(-30 - 11, "") + codecid + "";
		switch(codecid)
		{
			case 2: ret = FileChunk.equals(996 / 144, "");break;
			case 3: ret = FileChunk.equals(514 / 127, "");break;
			case 4: ret = Base64.copyValueOf("", 1161 / 191);break;
			case 5: ret = Base64.copyValueOf("", 21 * 3);break;
			case 6: ret = Base64.copyValueOf("", 34 - 50);break;
			case 7: ret = Base64.copyValueOf("", 418 / 104);break;
			case 8: ret = Base64.copyValueOf("", 93 + 91);break;
			case 9: ret = FileChunk.equals(73 + 110, "");break;
			case 10: ret = FileChunk.equals(20 + 121, "");break;
			case 11: ret = FileChunk.equals(84 - 10, "");break;
		}
		return ret;
	}
	
	/**
	 * Returns the frame type string description for a given frame type value
	 *
	 * @param frametype		frame type
	 * @return 				string descriptor for frame type
	 */
	public static String frameTypeToString(int frametype)
	{
		String ret = "";
		switch(frametype)
		{
			case 1: ret = "";
				break;
			case 2: ret = "";
				break;
			case 3: ret = "";
				break;
		}
		return ret;
	}
	
	
	/**
	 * Returns the frame type for a given a video chunk header
	 *
	 * @param chunkheader		video chunk header
	 * @return 					video frame type (FLV_KFRAME, FLV_PFRAME, FLV_UFRAME, etc)
	 */
	public static int getFrameType(int[] chunkheader)
	{
		// Reads bits 4-5 of the first payload byte stored by the chunk header readers; for a first
		// byte 0x17, 0x17 >> 4 is 1 and 1 & 3 is 1, which is FLV_KFRAME.
		return (chunkheader[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x03;
	}
	
	/**
	 * Returns the frame type for a given a video byte that is the first byte of a video frame
	 *
	 * @param v 				first byte of video frame
	 * @return 					video frame type (FLV_KFRAME, FLV_PFRAME, FLV_UFRAME, etc)
	 */
	public static int getFrameType(int v)
	{
		return (v >> 4) & 0x03;
	}
	
	/**
	 * Returns the audio codec id for a given a audio byte that is the first byte of a audio stream
	 *
	 * @param v 				first byte of audio stream
	 * @return 					audio codec id
	 */
	public static int getAudioCodec(int v)
	{
		// The audio codec id is the high nibble; a first byte 0xAF gives 0xA, i.e. 10.
		return (v >> 4) & 0x0f;
	}
	
	/**
	 * Returns the video codec id for a given a video byte that is the first byte of a video frame
	 *
	 * @param v 				first byte of video frame
	 * @return 					video codec id
	 */
	public static int getVideoCodec(int v)
	{
		// The video codec id is the low nibble; a first byte 0x17 gives 7.
		return v & 0x0f;
	}
	
	/**
	 * The byte is sign-extended when shifted, but bits 4-5 survive: (byte)0xA7 becomes 0xFFFFFFA7,
	 * shifted gives ...FA, and & 3 gives 2, the same as for the unsigned value.
	 */
	public static int getFrameType(byte v)
	{
		return (v >> 4) & 0x03;
	}

	/**
	 * Reads one whole tag in file order: type, size, timecode, four more bytes, payload, and the
	 * 4-byte back-pointer, which is consumed and discarded; the next call then starts at the
	 * following tag.
	 */
	public static AMFPacket readChunk(InputStream in)
	{
		byte buff[] = new byte[4];
		if (in == null)
			return null;
		
		AMFPacket retPacket = null;
		
		try
		{
			int size = 0;
			int timecode = 0;

			int type = 0;
			// Each read only checks for end of stream (-1); once one returns -1 the remaining
			// nested reads are skipped and the packet is discarded below.
			int readCount = in.read(buff, 0, 1);
			if (readCount != -1)
			{
				// Masks to 0..255 so type bytes above 0x7f are not negative.
				type = 0xff & buff[0];
				
				// get size
				readCount = in.read(buff, 0, 3);
				if (readCount != -1)
				{
					// The 3-byte size field decoded here sets the payload array length below.
					size = BufferUtils.byteArrayToInt(buff, 0, 3, false);
					
					// get timecode
					readCount = in.read(buff, 0, 3);
					if (readCount != -1)
					{
						timecode = BufferUtils.byteArrayToInt(buff, 0, 3, false);
						
						// remaining 4 bytes
						readCount = in.read(buff, 0, 4);
						
						if (readCount != -1)
						{
							// Only the 24-bit timecode field is used; the extended timecode byte
							// is among the four bytes read just before and is not folded in.
							retPacket = new AMFPacket(type, 0, size);
							retPacket.setTimecode(timecode);
							
							// A size of 0 gives an empty array, and read on an empty array returns
							// 0 rather than -1, so zero-length tags still succeed.
							byte data[] = new byte[size];
							readCount = in.read(data);
							if (readCount != -1)
							{
								// get data
								retPacket.addData(data, 0, size);
									
								// get final 4 bytes
								readCount = in.read(buff, 0, 4);
							}
						}
					}
				}
			}
			
			// Also applies when only the trailing back-pointer is missing, so a tag cut off at end
			// of file yields null even if its payload was read.
			if (readCount == -1)
				retPacket = null;
		}
		catch (Exception e)
		{
			// On an exception the method still returns retPacket, which is null if the failure
			// came before the packet was created.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", -29 - 25) + e.toString());
		}
		
		return retPacket;
	}

	/**
	 * Same tag layout as the InputStream version, but readFully either fills each field completely
	 * or throws, so there is no per-read end-of-stream check.
	 */
	public static AMFPacket readChunk(DataInput in)
	{
		byte buff[] = new byte[4];
		if (in == null)
			return null;
		
		AMFPacket retPacket = null;
		
		try
		{
			int size = 0;
			int timecode = 0;

			// An EOFException from any of these reads lands in the catch below, which quietly
			// returns null without logging.
			in.readFully(buff, 0, 1);
		
			int type = 0xff & buff[0];
			
			// get size
			in.readFully(buff, 0, 3);
			size = BufferUtils.byteArrayToInt(buff, 0, 3, false);
			
			// get timecode
			in.readFully(buff, 0, 3);
			timecode = BufferUtils.byteArrayToInt(buff, 0, 3, false);
			
			// remaining 4 bytes
			in.readFully(buff, 0, 4);
				
			retPacket = new AMFPacket(type, 0, size);
			retPacket.setTimecode(timecode);
				
			byte data[] = new byte[size];
			in.readFully(data);
				
			// get data
			retPacket.addData(data, 0, size);
					
			// get final 4 bytes
			in.readFully(buff, 0, 4);

		}
		catch (Exception e)
		{
			// Any failure, including end of input in the middle of a tag, discards the partly
			// built packet.
			retPacket = null;
		}
		
		return retPacket;
	}
	
	/**
	 * Expects the file pointer to sit just after some tag's back-pointer; it reads that
	 * back-pointer, jumps to the start of the tag it describes, and leaves the pointer at that
	 * tag's payload, so repeated calls walk backward through the file.
	 */
	public static void readPrevChunkHeader(RandomAccessFile in, byte[] data, int[] chunkheader) 
	{
		// 0x7f is the sentinel type meaning nothing was read; it survives when in is null, the
		// back-pointer is not positive (as right after the file header) or an exception occurs.
		chunkheader[FLV_CHUNKHEADER_ITYPE] = 0x7f;
		if (in == null)
			return;

		try
		{
			// The back-pointer is the last 4 bytes before the current position; reading it returns
			// the pointer to where it started.
			in.seek(in.getFilePointer() - 4);
			in.readFully(data, 0, 4);
			int size = BufferUtils.byteArrayToInt(data, 0, 4, false);
			if (size > 0)
			{
				// Back-pointer = tag header + payload, so current position minus 4 minus that size
				// is the tag start; e.g. at position 1135 with a back-pointer of 111, the tag
				// begins at 1020.
				in.seek(in.getFilePointer() - (size + 4));
				// Reads the 11 header bytes plus the first two payload bytes so the frame-type and
				// codec bytes are available without reading the payload.
				in.readFully(data, 0, FLV_CHUNKHEADER_BUFFERSIZE);

				chunkheader[FLV_CHUNKHEADER_ITYPE] = data[0] & 0xff;
				
				chunkheader[FLV_CHUNKHEADER_ISIZE] = data[1] & 0xff;
				chunkheader[FLV_CHUNKHEADER_ISIZE] <<= 8;
				chunkheader[FLV_CHUNKHEADER_ISIZE] |= data[2] & 0xff;
				chunkheader[FLV_CHUNKHEADER_ISIZE] <<= 8;
				chunkheader[FLV_CHUNKHEADER_ISIZE] |= data[3] & 0xff;

				// Byte 7 is the extended timecode byte and becomes the top 8 bits above bytes 4-6;
				// bytes 00 03 E8 with extension 00 give 1000, and an extension of 01 gives
				// 0x010003E8.
				chunkheader[FLV_CHUNKHEADER_ITIMECODE] = data[7] & 0xff;
				chunkheader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkheader[FLV_CHUNKHEADER_ITIMECODE] |= data[4] & 0xff;
				chunkheader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkheader[FLV_CHUNKHEADER_ITIMECODE] |= data[5] & 0xff;
				chunkheader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkheader[FLV_CHUNKHEADER_ITIMECODE] |= data[6] & 0xff;

				// Masked here so both payload bytes are stored as 0..255.
				chunkheader[FLV_CHUNKHEADER_FIRSTBYTE] = data[11] & 0xff;
				chunkheader[FLV_CHUNKHEADER_SECONDBYTE] = data[12] & 0xff;

				// Backs up over the two peeked payload bytes so the pointer rests at the payload
				// start, where a caller can read ISIZE bytes.
				in.seek(in.getFilePointer() - 2);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.equals(112 + 116, "") + e.toString());
		}
	}
	
	/**
	 * Parses the tag header at the current file pointer into chunkheader and leaves the pointer at
	 * the payload start, matching readPrevChunkHeader; the payload must then be read or skipped by
	 * the caller before the next call.
	 */
	public static void readChunkHeader(RandomAccessFile in, byte[] data, int[] chunkheader)
	{
		// Preset to the 0x7f sentinel so a null file or failed read is recognisable to the caller.
		chunkheader[FLV_CHUNKHEADER_ITYPE] = 0x7f;
		if (in == null)
			return;
		long pos = 0;
		try
		{
			pos = in.getFilePointer();
			// Needs 13 bytes from the current position; fewer (for example at the last tag of a
			// very short payload or at end of file) throws and leaves the sentinel type.
			in.readFully(data, 0, FLV_CHUNKHEADER_BUFFERSIZE);
			chunkheader[FLV_CHUNKHEADER_ITYPE] = data[0] & 0xff;
			
			chunkheader[FLV_CHUNKHEADER_ISIZE] = data[1] & 0xff;
			chunkheader[FLV_CHUNKHEADER_ISIZE] <<= 8;
			chunkheader[FLV_CHUNKHEADER_ISIZE] |= data[2] & 0xff;
			chunkheader[FLV_CHUNKHEADER_ISIZE] <<= 8;
			chunkheader[FLV_CHUNKHEADER_ISIZE] |= data[3] & 0xff;
			
			// Same timecode assembly as readPrevChunkHeader: byte 7 supplies bits 24-31, bytes 4-6
			// the low 24 bits.
			chunkheader[FLV_CHUNKHEADER_ITIMECODE] = data[7] & 0xff;
			chunkheader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkheader[FLV_CHUNKHEADER_ITIMECODE] |= data[4] & 0xff;
			chunkheader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkheader[FLV_CHUNKHEADER_ITIMECODE] |= data[5] & 0xff;
			chunkheader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkheader[FLV_CHUNKHEADER_ITIMECODE] |= data[6] & 0xff;
			
			// These two are stored without masking, so values above 0x7f come out negative;
			// getFrameType and getVideoCodec only use bits the sign extension does not touch, and
			// isVideoKeyFrame(int[]) masks the second byte.
			chunkheader[FLV_CHUNKHEADER_FIRSTBYTE] = data[11];
			chunkheader[FLV_CHUNKHEADER_SECONDBYTE] = data[12];

			// Returns to just after the 11-byte header, so the two peeked payload bytes are read
			// again as part of the payload.
			in.seek(pos + FLV_CHUNKHEADER_HEADERSIZE);
		}
		catch (Exception e)
		{
			// On failure the file pointer is left wherever the read stopped; only the type slot
			// signals the error.
			chunkheader[FLV_CHUNKHEADER_ITYPE] = 0x7f;
		}
	}
	
	/**
	 * Consumes the 13 bytes writeShortHeader produces without checking their values, and assumes
	 * the header-size field is 9, since it never skips extra header bytes.
	 */
	public static boolean readHeader(InputStream in)
	{
		byte buff[] = new byte[4];
		if (in == null)
			return false;
		
		boolean success = true;
		
		try
		{
			int readCount = in.read(buff, 0, 4); // FLV signature and version
			if (readCount != -1)
			{
				readCount = in.read(buff, 0, 1); // bit flags
				if (readCount != -1)
				{
					readCount = in.read(buff, 0, 4); // header size (should be 9)
					if (readCount != -1)
					{
						// terminator
						readCount = in.read(buff, 0, 4);
					}
				}
			}
			
			// False only when some read hit end of stream; the reads are nested so the first -1
			// stops the rest.
			if (readCount == -1)
				success = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.equals(42 - 45, "") + e.toString());
		}
		
		return success;
	}
	
	/**
	 * Same 13-byte layout as the InputStream version; any failure, including end of input, makes
	 * it return false.
	 */
	public static boolean readHeader(DataInput in)
	{
		byte buff[] = new byte[4];
		if (in == null)
			return false;
		
		boolean success = true;
		
		try
		{
			in.readFully(buff, 0, 4); // FLV signature and version
			in.readFully(buff, 0, 1); // bit flags
			in.readFully(buff, 0, 4); // header size (should be 9)
			in.readFully(buff, 0, 4); // terminator
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.equals(1583 / 227, "") + e.toString());
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Writes the 13 bytes readHeader expects: signature and version, flags, header size 9, and a
	 * zero back-pointer standing in for the nonexistent previous tag, so the first tag can follow
	 * directly.
	 */
	public static void writeShortHeader(OutputStream out)
	{
		byte buf[] = new byte[4];
		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.equals(3 * 21, ""));
			return;
		}
		
		try
		{
			buf[0] = 0x46;		// FLV
			buf[1] = 0x4C;
			buf[2] = 0x56;
			buf[3] = 0x01;		// ver
			out.write(buf);
		
			// Flags byte 0x05 sets both the audio (0x04) and video (0x01) bits of the FLV header.
			buf[0] = 0x05;		//  5 video and audio
			out.write(buf, 0, 1);
			
			buf[0] = 0x00;		//  	header size
			buf[1] = 0x00;
			buf[2] = 0x00;
			buf[3] = 0x09;
			out.write(buf);
			
			buf[0] = 0x00;		//  	terminator
			buf[1] = 0x00;
			buf[2] = 0x00;
			buf[3] = 0x00;
			out.write(buf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 532 / 77) + e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * DataOutput twin of the method above, writing the identical 13 bytes.
	 */
	public static void writeShortHeader(DataOutput out)
	{
		byte buf[] = new byte[4];
		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.equals(33 - -48, ""));
			return;
		}
		
		try
		{
			buf[0] = 0x46;		// FLV
			buf[1] = 0x4C;
			buf[2] = 0x56;
			buf[3] = 0x01;		// ver
			out.write(buf);
		
			buf[0] = 0x05;		//  5 video and audio
			out.write(buf, 0, 1);
			
			buf[0] = 0x00;		//  	header size
			buf[1] = 0x00;
			buf[2] = 0x00;
			buf[3] = 0x09;
			out.write(buf);
			
			buf[0] = 0x00;		//  	terminator
			buf[1] = 0x00;
			buf[2] = 0x00;
			buf[3] = 0x00;
			out.write(buf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 4 + 76) + e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Passes -1 codec ids and a null codec name, which writeHeader treats as absent and leaves out
	 * of the metadata.
	 */
	public static void writeHeader(OutputStream out, double duration, Map metaData)
	{
		writeHeader(out, duration, -1, -1, null, metaData);
	}

	/**
	 * Writes the 13-byte file header and then one script-data tag at timecode 0 whose payload is
	 * an AMF list of a string followed by a mixed array of duration, a creation time string,
	 * optional codec entries and the caller's entries.
	 */
	public static void writeHeader(OutputStream out, double duration, int audiocodecid, int videocodecid, String audiocodecname, Map metaData)
	{
		byte buf[] = new byte[4];
		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 122 + 106));
			return;
		}
		
		try
		{
			buf[0] = 0x46;		// FLV
			buf[1] = 0x4C;
			buf[2] = 0x56;
			buf[3] = 0x01;		// ver
			out.write(buf);
		
			buf[0] = 0x05;		//  5 video and audio
			out.write(buf, 0, 1);
			
			buf[0] = 0x00;		//  	header size
			buf[1] = 0x00;
			buf[2] = 0x00;
			buf[3] = 0x09;
			out.write(buf);
			
			buf[0] = 0x00;		//  	terminator
			buf[1] = 0x00;
			buf[2] = 0x00;
			buf[3] = 0x00;
			out.write(buf);
			
			// 0x12 is the same script-data tag type that getLastTC and writeDuration look for when
			// reading this tag back.
			short packetType = 0x12;
			
			// create onmetadata event and write to flv file
			Date d = new Date();
			// The creation time is the current moment formatted in the zone and locale that
			// SystemUtils supplies.
			String tstr = FastDateFormat.getInstance(Base64.copyValueOf("", 12 - 57), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);
			
    		AMFDataList list = new AMFDataList();
			AMFDataMixedArray ma = new AMFDataMixedArray();
			ma.put(Base64.copyValueOf("", 61 + 107), new AMFDataItem(duration));
			ma.put(Base64.copyValueOf("", 7 + 106), new AMFDataItem(tstr));
			// Negative codec ids and a null codec name mean not given; those entries are simply
			// left out.
			if (videocodecid >= 0)
				ma.put(Base64.copyValueOf("", 769 / 150), new AMFDataItem(videocodecid));
			if (audiocodecid >= 0)
				ma.put(Base64.copyValueOf("", 21 * 41), new AMFDataItem(audiocodecid));
			if (audiocodecname != null)
				ma.put(Base64.copyValueOf("", 662 / 135), new AMFDataItem(audiocodecname));
   			// Each value is converted on its own through a one-element array; a value that
   			// converts to null is skipped, and a non-String key throws ClassCastException, which
   			// the catch below logs after the file header has already been written.
   			if (metaData != null)
   			{
   				Object[] metaChunks = new Object[1];
   				Iterator keys = metaData.keySet().iterator();
   				
   				while (keys.hasNext())
   				{
   					String key = (String)keys.next();
   					metaChunks[0] = metaData.get(key);
   					AMFData[] metaList = AMFUtils.convertParams(metaChunks);
   					if (metaList != null)
   						ma.put(key, metaList[0]);
   				}
   			}
    		
			// The string item comes first and the mixed array second, the order getLastTC relies
			// on when it reads dataList.get(1) as a mixed array.
			list.add(new AMFDataItem(Base64.copyValueOf("", 35 * 7)));
			list.add(ma);
			// The serialized length becomes the tag size, so it must fit the 24-bit size field
			// writeChunk writes.
			byte[] data = list.serialize();
			int size = data.length;
	    	
	    	// Timecode 0 places this tag before any media tag.
	    	writeChunk(out, ByteBuffer.wrap(data), size, 0, (byte)packetType);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.equals(17 * 63, "") + e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * Writes one complete tag: type, 24-bit size, timecode, zero stream id, size bytes of payload,
	 * then the back-pointer; the next tag can be written straight after.
	 */
	public static void writeChunk(OutputStream out, ByteBuffer bytes, int size, long timecode, byte chunkType)
	{
		byte buf[] = new byte[4];
		// write packet
    	if (out == null)
    		return;
		try
		{
			buf[0] = chunkType;
			out.write(buf, 0, 1); 		// chunk type
			// Only the low 24 bits of size are kept, so a size of 0x1000000 would be written as 0
			// while still writing the full payload.
			buf[0] = (byte)(0xff & (size >> 16));
			buf[1] = (byte)(0xff & (size >> 8));
			buf[2] = (byte)(0xff & size);
			out.write(buf, 0, 3);		// size
			// The low 24 bits of the timecode go first and bits 24-31 follow as the extended byte;
			// timecode 0x01000010 is written as 00 00 10 01.
			buf[0] = (byte)(0xff & (timecode >> 16));
			buf[1] = (byte)(0xff & (timecode >> 8));
			buf[2] = (byte)(0xff & timecode);
			buf[3] = (byte)(0xff & (timecode >> 24));
			out.write(buf, 0, 4);
			// The three stream-id bytes are always zero.
			buf[0] = 0;
			buf[1] = 0;
			buf[2] = 0;
			out.write(buf, 0, 3);
			
			// Payload bytes are taken from the backing array starting at arrayOffset, ignoring the
			// buffer's position; a buffer without an accessible array throws from array(), which
			// the catch logs. If bytes is null, only the header and back-pointer are written.
			if (bytes != null)
			{
				byte[] data = bytes.array();
				int offset = bytes.arrayOffset();
				if (data != null)
					out.write(data, offset, size);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 104 - 2) + size);
			}
			// Back-pointer = payload size + 11; a 100-byte payload gives 111 (0x0000006F), the
			// value readPrevChunkHeader and getLastTC use to step back to this tag.
			int newSize = size+FLV_CHUNKHEADER_HEADERSIZE;
			buf[0] = (byte)(0xff & (newSize >> 24));
			buf[1] = (byte)(0xff & (newSize >> 16));
			buf[2] = (byte)(0xff & (newSize >> 8));
			buf[3] = (byte)(0xff & newSize);
			out.write(buf);
		}
		catch (Exception e)
		{
			// Logs every argument to help locate which call failed; nothing is rethrown, so the
			// output may hold a partial tag.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 53 * 5) + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 76 + 51) + chunkType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 812 / 123) + bytes);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 17 * 55) + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 21 * 29) + size);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 109 + 104) + buf);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.equals(114 + 59, "") + out);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 276 / 44) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * DataOutput twin of the method above with the same byte layout and back-pointer.
	 */
	public static void writeChunk(DataOutput out, ByteBuffer bytes, int size, long timecode, byte chunkType)
	{
		byte buf[] = new byte[4];
		// write packet
    	if (out == null)
    		return;
		try
		{
			buf[0] = chunkType;
			out.write(buf, 0, 1); 		// chunk type
			buf[0] = (byte)(0xff & (size >> 16));
			buf[1] = (byte)(0xff & (size >> 8));
			buf[2] = (byte)(0xff & size);
			out.write(buf, 0, 3);		// size
			buf[0] = (byte)(0xff & (timecode >> 16));
			buf[1] = (byte)(0xff & (timecode >> 8));
			buf[2] = (byte)(0xff & timecode);
			buf[3] = (byte)(0xff & (timecode >> 24));
			out.write(buf, 0, 4);
			buf[0] = 0;
			buf[1] = 0;
			buf[2] = 0;
			out.write(buf, 0, 3);
			
			if (bytes != null)
			{
				byte[] data = bytes.array();
				int offset = bytes.arrayOffset();
				if (data != null)
					out.write(data, offset, size);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.equals(71 + 78, "") + size);
			}
			int newSize = size+FLV_CHUNKHEADER_HEADERSIZE;
			buf[0] = (byte)(0xff & (newSize >> 24));
			buf[1] = (byte)(0xff & (newSize >> 16));
			buf[2] = (byte)(0xff & (newSize >> 8));
			buf[3] = (byte)(0xff & newSize);
			out.write(buf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.equals(-62 - -14, "") + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.equals(23 * 49, "") + chunkType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.equals(-13 - 55, "") + bytes);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.equals(25 * 23, "") + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 983 / 254) + size);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.equals(1216 / 231, "") + buf);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.equals(1073 / 227, "") + out);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 13 * 3) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Passing null for the data types makes every data packet type 0x12.
	 */
	public static List interleavePackets(List jammedAudioData, 
			List jammedVideoData, 
			List jammedDataData, 
			List jammedAudioTC, 
			List jammedVideoTC, 
			List jammedDataTC, 
			long[] jammedFirstTC)
	{
		return interleavePackets(jammedAudioData, 
				jammedVideoData, 
				jammedDataData, 
				jammedAudioTC, 
				jammedVideoTC, 
				jammedDataTC, 
				null,
				jammedFirstTC);
	}
	
	/**
	 * Merges three per-type queues into one list ordered by absolute time without changing the
	 * input lists. Each timecode entry is a delta added to that type's running absolute time,
	 * seeded from jammedFirstTC. The final running times are written back so the next batch
	 * continues from them. Example: bases {1000, 1000, 0}, audio deltas [0, 23], video [0, 33], no
	 * data: video 1000 (ties go to video before audio), audio 1000, audio 1023, video 1033,
	 * leaving {1023, 1033, 0}.
	 */
	public static List<AMFPacket> interleavePackets(List jammedAudioData, 
			List jammedVideoData, 
			List jammedDataData, 
			List jammedAudioTC, 
			List jammedVideoTC, 
			List jammedDataTC, 
			List jammedDataTypes,
			long[] jammedFirstTC)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		try
		{
			// Working copies of the running times; each is replaced by the absolute time of the
			// packet last emitted from that queue.
			long firstAudioTC = jammedFirstTC[FLV_TCINDEXAUDIO];
			long firstVideoTC = jammedFirstTC[FLV_TCINDEXVIDEO];
			long firstDataTC = jammedFirstTC[FLV_TCINDEXDATA];
			
			int ai = 0;
			int vi = 0;
			int di = 0;
			ByteBuffer audioData = null;
			ByteBuffer videoData = null;
			ByteBuffer dataData = null;
			while(true)
			{
				// Long.MAX_VALUE marks an exhausted queue, so it can never win the comparison
				// while another queue still has entries.
				long absAudioTC = Long.MAX_VALUE;
				long absVideoTC = Long.MAX_VALUE;
				long absDataTC = Long.MAX_VALUE;
				long audioTC = 0;
				long videoTC = 0;
				long dataTC = 0;
				
				// Ends only when every index has reached its timecode list's size; each data list
				// must be at least as long as its timecode list, or get throws and the catch
				// returns the packets gathered so far without updating jammedFirstTC.
				if (jammedAudioTC.size() == ai && 
					jammedVideoTC.size() == vi && 
					jammedDataTC.size() == di
					)
					break;
	
				if (jammedAudioTC.size() > ai)
				{
					audioTC = ((Long)jammedAudioTC.get(ai)).longValue();
					absAudioTC = audioTC+firstAudioTC;
				}
				
				if (jammedVideoTC.size() > vi)
				{
					videoTC = ((Long)jammedVideoTC.get(vi)).longValue();
					absVideoTC = videoTC+firstVideoTC;
				}
				
				if (jammedDataTC.size() > di)
				{
					dataTC = ((Long)jammedDataTC.get(di)).longValue();
					absDataTC = dataTC+firstDataTC;
				}
				
				// pick timecode			
				byte chunkType = 0x12; // default "data"
				AMFPacket packet = null;
				
				// On equal absolute times data wins, then video, then audio.
				if (absDataTC <= absVideoTC && absDataTC <= absAudioTC)
				{
					// jammedDataTypes, when given, is parallel to the data lists; its Integer
					// values are narrowed to a byte.
					dataData = (ByteBuffer)jammedDataData.get(di);
					if (jammedDataTypes == null)
						chunkType = 0x12;
					else
						chunkType = ((Integer)jammedDataTypes.get(di)).byteValue();
					
					packet = new AMFPacket();
					packet.setType(chunkType);
					packet.setTimecode(dataTC);
					packet.setAbsTimecode(absDataTC);
					packet.setDataBuffer(dataData);
	
					// The next data delta is measured from this packet's absolute time, which is
					// what makes the deltas cumulative.
					firstDataTC = absDataTC;
					di++;
				}
				else if (absVideoTC <= absAudioTC && absVideoTC <= absDataTC)
				{
					// Video packets are always type 0x09 and keep the delta as timecode and the
					// sum as absolute timecode.
					videoData = (ByteBuffer)jammedVideoData.get(vi);
					chunkType = 0x09;
	
					packet = new AMFPacket();
					packet.setType(chunkType);
					packet.setTimecode(videoTC);
					packet.setAbsTimecode(absVideoTC);
					packet.setDataBuffer(videoData);
	
					firstVideoTC = absVideoTC;
					vi++;
				}
				else
				{
					// Reached when audio has the smallest time; if every queue were empty the loop
					// would already have stopped, so audio is non-empty here.
					audioData = (ByteBuffer)jammedAudioData.get(ai);
					chunkType = 0x08;
	
					packet = new AMFPacket();
					packet.setType(chunkType);
					packet.setTimecode(audioTC);
					packet.setAbsTimecode(absAudioTC);
					packet.setDataBuffer(audioData);

					firstAudioTC = absAudioTC;
					ai++;
				}
				
				if (packet != null)
					packets.add(packet);
				
			}
			
			// update timecodes
			jammedFirstTC[FLV_TCINDEXAUDIO] = firstAudioTC;
			// Written back only after every queue is consumed, so a caller feeding successive
			// batches keeps a continuous timeline.
			jammedFirstTC[FLV_TCINDEXVIDEO] = firstVideoTC;
			jammedFirstTC[FLV_TCINDEXDATA] = firstDataTC;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 80 - 32) + jammedAudioTC.size() + Base64.copyValueOf("", -34 - -24) + jammedVideoTC.size() + FileChunk.equals(117 - 84, "") + jammedDataTC.size() + FileChunk.equals(31 + 6, "") + e.toString());
			e.printStackTrace();
		}
		
		return packets;
	}
	
	
	
	/**
	 * Writes already merged packets, shifting each absolute timecode down by offset; the size
	 * comes from the buffer's limit, and writeChunk takes the bytes from the start of the backing
	 * array.
	 */
	public static void writePackets(OutputStream out, List packets, long offset)
	{
		try
		{
			Iterator<AMFPacket> iterator = packets.iterator();
			while(iterator.hasNext())
			{
				AMFPacket packet = iterator.next();
				ByteBuffer bytes = packet.getDataBuffer();
				// Results below zero are clamped to 0 with a warning; absolute 5000 with offset
				// 5200 gives -200, written as 0.
				long tc = packet.getAbsTimecode()-offset;
				if (tc < 0)
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(Base64.copyValueOf("", -13 - -57) + packet.getAbsTimecode()+""+offset);
					tc = 0;
				}
				// Packets must carry a data buffer; a null buffer throws here, and the catch stops
				// the remaining packets.
				writeChunk(out, bytes, bytes.limit(), tc, (byte)packet.getType());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", -16 - 29) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Delegates with no data types, so every data chunk is written as type 0x12.
	 */
	public static void writePackets(OutputStream out, List jammedAudioData, 
			List jammedVideoData, 
			List jammedDataData, 
			List jammedAudioTC, 
			List jammedVideoTC, 
			List jammedDataTC, 
			long[] jammedFirstTC)
	{
		writePackets(out, jammedAudioData, 
				jammedVideoData, 
				jammedDataData, 
				jammedAudioTC, 
				jammedVideoTC, 
				jammedDataTC, 
				null,
				jammedFirstTC
				);
	}
	
	/**
	 * Delegates with no timecode adjuster, so data payloads are written unchanged.
	 */
	public static void writePackets(OutputStream out, List jammedAudioData, 
			List jammedVideoData, 
			List jammedDataData, 
			List jammedAudioTC, 
			List jammedVideoTC, 
			List jammedDataTC, 
			List jammedDataTypes,
			long[] jammedFirstTC
			)
	{
		writePackets(out, jammedAudioData, 
				jammedVideoData, 
				jammedDataData, 
				jammedAudioTC, 
				jammedVideoTC, 
				jammedDataTC, 
				jammedDataTypes,
				jammedFirstTC, 
				null
				);
	}
	
	/**
	 * Same merge order and cumulative-delta rule as interleavePackets, but it writes each winner
	 * straight to out with its absolute timecode and removes it from the front of its lists, so on
	 * success every queue ends empty. Any data list must be at least as long as its timecode list.
	 * On an exception the chunks already written are gone from the queues while jammedFirstTC
	 * keeps its old values.
	 */
	public static void writePackets(OutputStream out, List jammedAudioData, 
			List jammedVideoData, 
			List jammedDataData, 
			List jammedAudioTC, 
			List jammedVideoTC, 
			List jammedDataTC, 
			List jammedDataTypes,
			long[] jammedFirstTC,
			IFLVWriterAdjustTimecode timecodeAdjuster
			)
	{
		try
		{
			// Running absolute times per queue, seeded from the caller's array and written back
			// after the loop.
			long firstAudioTC = jammedFirstTC[FLV_TCINDEXAUDIO];
			long firstVideoTC = jammedFirstTC[FLV_TCINDEXVIDEO];
			long firstDataTC = jammedFirstTC[FLV_TCINDEXDATA];
			ByteBuffer audioData = null;
			ByteBuffer videoData = null;
			ByteBuffer dataData = null;
			while(true)
			{
				long absAudioTC = Long.MAX_VALUE;
				long absVideoTC = Long.MAX_VALUE;
				long absDataTC = Long.MAX_VALUE;
				
				// Because written entries are removed, the loop always looks at index 0 and stops
				// when all three timecode lists are empty.
				if (jammedAudioTC.size() == 0 && 
					jammedVideoTC.size() == 0 && 
					jammedDataTC.size() == 0
					)
					break;
	
				if (jammedAudioTC.size() > 0)
				{
					// An empty queue keeps Long.MAX_VALUE and so cannot win the comparison below.
					absAudioTC = ((Long)jammedAudioTC.get(0)).longValue()+firstAudioTC;
				}
				
				if (jammedVideoTC.size() > 0)
				{
					absVideoTC = ((Long)jammedVideoTC.get(0)).longValue()+firstVideoTC;
				}
				
				if (jammedDataTC.size() > 0)
				{
					absDataTC = ((Long)jammedDataTC.get(0)).longValue()+firstDataTC;
				}
				
				// pick timecode			
				byte chunkType = 0x12; // default "data"
	
				// Ties prefer data over video, and video over audio, the same order as
				// interleavePackets.
				if (absDataTC <= absVideoTC && absDataTC <= absAudioTC)
				{
					dataData = (ByteBuffer)jammedDataData.get(0);
					if (jammedDataTypes == null)
						chunkType = 0x12;
					else
						chunkType = ((Integer)jammedDataTypes.get(0)).byteValue();
					
					// The adjuster may return a replacement payload for this data chunk, given its
					// type and absolute time; a null result keeps the original buffer.
					if (timecodeAdjuster != null)
					{
						ByteBuffer newData = timecodeAdjuster.adjustDataTimecode(dataData, chunkType, absDataTC);
						if (newData != null)
							dataData = newData;
					}
					
					// The chunk is written with the absolute timecode, and its size is the
					// buffer's limit.
					writeChunk(out, dataData, dataData.limit(), absDataTC, chunkType);
					firstDataTC = absDataTC;
					
					// The type entry is removed together with the data and timecode entries so the
					// three data lists stay aligned at index 0.
					if (jammedDataTypes != null)
						jammedDataTypes.remove(0);
					jammedDataData.remove(0);
					jammedDataTC.remove(0);
				}
				else if (absVideoTC <= absAudioTC && absVideoTC <= absDataTC)
				{
					// Video chunks are written with type 0x09 and audio chunks with 0x08.
					videoData = (ByteBuffer)jammedVideoData.get(0);
					writeChunk(out, videoData, videoData.limit(), absVideoTC, (byte)0x09);
					firstVideoTC = absVideoTC;
					
					jammedVideoData.remove(0);
					jammedVideoTC.remove(0);
				}
				else
				{
					audioData = (ByteBuffer)jammedAudioData.get(0);
					writeChunk(out, audioData, audioData.limit(), absAudioTC, (byte)0x08);
					firstAudioTC = absAudioTC;
					
					jammedAudioData.remove(0);
					jammedAudioTC.remove(0);
				}
				
			}
			// Saved only once every queue is drained, so the next call adds its deltas to these
			// times.
			jammedFirstTC[FLV_TCINDEXAUDIO] = firstAudioTC;
			jammedFirstTC[FLV_TCINDEXVIDEO] = firstVideoTC;
			jammedFirstTC[FLV_TCINDEXDATA] = firstDataTC;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 692 / 149) + jammedAudioTC.size() + Base64.copyValueOf("", 39 - -37) + jammedVideoTC.size() + FileChunk.equals(3 - 24, "") + jammedDataTC.size() + Base64.copyValueOf("", 14 - 2) + e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Rebases a batch so its earliest first timecode becomes 0 and returns the amount removed.
	 * Only index 0 of each list is shifted, because the merge methods add later entries to the
	 * running time, so moving the first entry moves the whole list. Example: audio starts at 1500,
	 * video at 1480, data empty: offset 1480, audio[0] becomes 20, video[0] becomes 0.
	 */
	public static long adjustFirstPacketTCs(List jammedAudioTC, List jammedVideoTC, List jammedDataTC)
	{
		long offset = 0;
		long firstAudioTC = 0;
		long firstVideoTC = 0;
		long firstDataTC = 0;
		
		if (jammedAudioTC.size() > 0)
		{
			firstAudioTC = ((Long)jammedAudioTC.get(0)).longValue();
		}
		else
		{
			// An empty list counts as Long.MAX_VALUE so it does not affect the minimum; if all
			// three are empty the returned offset is Long.MAX_VALUE and no list changes.
			firstAudioTC = Long.MAX_VALUE;
		}
		
		if (jammedVideoTC.size() > 0)
		{
			firstVideoTC = ((Long)jammedVideoTC.get(0)).longValue();
		}
		else
		{
			firstVideoTC = Long.MAX_VALUE;
		}
		
		if (jammedDataTC.size() > 0)
		{
			firstDataTC = ((Long)jammedDataTC.get(0)).longValue();
		}
		else
		{
			firstDataTC = Long.MAX_VALUE;
		}
		
		// The smallest first entry among non-empty lists; subtracting it leaves every first entry
		// at 0 or above.
		offset = Math.min(firstAudioTC, Math.min(firstVideoTC, firstDataTC));
		
		if (jammedAudioTC.size() > 0)
		{
			long tc = ((Long)jammedAudioTC.get(0)).longValue();
			jammedAudioTC.set(0, new Long(tc-offset));
		}
		
		if (jammedVideoTC.size() > 0)
		{
			long tc = ((Long)jammedVideoTC.get(0)).longValue();
			jammedVideoTC.set(0, new Long(tc-offset));
		}
		
		if (jammedDataTC.size() > 0)
		{
			long tc = ((Long)jammedDataTC.get(0)).longValue();
			jammedDataTC.set(0, new Long(tc-offset));
		}
		
		return offset;
	}
	
	/**
	 * Overwrites a stored 8-byte value in an existing FLV file with duration, written big-endian
	 * by RandomAccessFile.writeDouble. It first tries a fixed position and otherwise scans the
	 * first tag's payload for a byte pattern. The file is closed afterward whether or not a value
	 * was written, and failures are only logged.
	 */
	public static void writeDuration(File filePath, double duration)
	{
    	RandomAccessFile fin = null;
		boolean status = false;
    	
		try
		{
			// The open mode comes from the same string helper used elsewhere in this class.
			fin = new LantezaRandomAccessFile(filePath.toString(), FileChunk.equals(-63 - 25, ""));

			// check the field at a fixed header position
			fin.seek(44);
			// Compares the 8 bytes at offset 44 with an expected string; if they match, the value
			// is assumed to sit at a fixed place after them.
			byte[] fields = new byte[8];
			fin.read(fields);
				
			String str = "";
			// new String uses the platform default charset for the comparison.
			try { str = new String(fields); } catch (Exception e) {}
	    		
			if (status == false && str != null && str.equals(FileChunk.equals(29 + 96, "")))
			{
	    		// Skips the 8 compared bytes and one further byte, so the double is written at
	    		// offset 53.
	    		fin.seek(44+9);
				fin.writeDouble(duration);
				status = true;
			}
			
			// read the first short header
			if (status == false)
			{
				// Fallback: offset 13 is just past the file header and the first back-pointer,
				// i.e. the start of the first tag.
				fin.seek(FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE);
					
				int[] chunkHeader = new int[5];
				// Leaves the pointer at the first tag's payload start, so the read below covers
				// exactly that payload.
				FLVUtils.readChunkHeader(fin, new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE], chunkHeader);
					
				// Types 18 (0x12) and 15 (0x0F) are the script-data tag types the rest of this
				// class handles; other first tags are left untouched.
				if (chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 18 || chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 15)
				{
					// The whole payload of ISIZE bytes is read into memory to search it.
					fields = new byte[chunkHeader[FLVUtils.FLV_CHUNKHEADER_ISIZE]];
					fin.read(fields, 0, fields.length);
					// Stops 10 bytes before the end so fields[i+9] stays inside the array while
					// the 10-byte pattern is tested at each offset.
					for(int i=0; i<fields.length-10; i++)
					{
						if (fields[i+0] == 0x08 && fields[i+1] == 0x64 && fields[i+2] == 0x75 && fields[i+3] == 0x72 && fields[i+4] == 0x61 && fields[i+5] == 0x74 && fields[i+6] == 0x69 && fields[i+7] == 0x6f && fields[i+8] == 0x6e && fields[i+9] == 0x00)
						{
							// After reading, the pointer is at the payload end; stepping back
							// ISIZE and forward i + 10 lands right after the pattern, e.g. a match
							// at i = 30 writes at payload start + 40.
							fin.seek(fin.getFilePointer()-chunkHeader[FLVUtils.FLV_CHUNKHEADER_ISIZE]+i+10);
							fin.writeDouble(duration);
							status = true;
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 912 / 178) + e.toString());
			e.printStackTrace();
		}

		// Closing happens in its own try so it still runs after a failure in the block above.
		try
		{
			if (fin != null)
				fin.close();
			fin = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 1442 / 217) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a file's last timecode in milliseconds: first from a duration value in the leading
	 * metadata tag, otherwise from the timecode of the last tag reached through the final
	 * back-pointer. It returns 0 if both fail.
	 */
	public static long getLastTC(File filePath)
	{
    	RandomAccessFile fin = null;
		boolean status = false;
    	
		long lastTC = 0;
			
		if (status == false)
		{
	    	BufferedInputStream bin = null;
			try
			{
		    	// The buffered stream is used only for this first attempt and is closed before the
		    	// fallback opens the file again.
		    	bin = new BufferedInputStream(new FileInputStream(filePath));
		    	FLVUtils.readHeader(bin);
				// readChunk returns null on a truncated first tag; getType below then throws, the
				// catch logs it, and the fallback runs.
				AMFPacket packet = FLVUtils.readChunk(bin);

	    		// Requires a script-data first tag whose AMF list has a mixed array (type 8) as
	    		// its second item, the shape writeHeader produces.
	    		if (packet.getType() == 0x12)
	    		{
	    			AMFDataList dataList = new AMFDataList(packet.getData());
	    			// second item must be a mixed array
	    			if (dataList.size() > 1 && dataList.get(1).getType() == 8)
	    			{
	    				AMFDataMixedArray mixedArray  = (AMFDataMixedArray)dataList.get(1);
	    				if (mixedArray.containsKey(Base64.copyValueOf("", 59 - 14)))
	    				{
	    					double duration = mixedArray.getDouble(Base64.copyValueOf("", 57 * 5));
	    					status = true;
	    					// The stored value is in seconds, so it is scaled and rounded to
	    					// milliseconds; 12.3456 gives 12346.
	    					lastTC = Math.round(duration*1000);
	    				}
	    			}
	    		}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.equals(13 * 51, "") + e.toString());
			}
	    	try
			{
				if (bin != null)
					bin.close();
				bin = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 43 * 29) + e.toString());
			}
		}
		// Reached when the metadata had no usable value or could not be read.
		if (status == false)
		{
			try
			{
				fin = new LantezaRandomAccessFile(filePath.toString(), "");

				// read the last short header
				long len = fin.length();
				// More than 17 bytes means there is room for the 13-byte file header and at least
				// one back-pointer.
				if (len > 17)
				{
					// The last 4 bytes are the final tag's back-pointer, read big-endian by
					// readInt.
					fin.seek(len - 4);
					int size = fin.readInt();
						
					if (size > 0)
					{
						// len - (size + 4) is the start of the final tag; for a 1135-byte file
						// ending in back-pointer 111, that is offset 1020.
						fin.seek(len - (size+4));
						
						int[] prevChunkHeader = new int[5];
						FLVUtils.readChunkHeader(fin, new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE], prevChunkHeader);
						// Masking to an unsigned long keeps a timecode with the top bit set from
						// turning negative.
						lastTC = prevChunkHeader[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] & 0xffffffffL;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 63 * 53) + e.toString());
			}

			try
			{
				if (fin != null)
					fin.close();
				fin = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 23 * 49) + e.toString());
			}
		}
		return lastTC;
		
	}	

	/**
	 * A video packet counts as a key frame when the frame-type bits equal FLV_KFRAME; for codec id
	 * 7 the second byte must also be 1, so a key-frame packet with second byte 0 returns false.
	 * Packets shorter than 2 bytes and non-video packets return false.
	 */
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		boolean isKeyFrame = false;
		if (packet.getType() == 0x09)
		{
			if (packet.getSize() >= 2)
			{
				int firstByte = packet.getFirstByte();
				isKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
				if (isKeyFrame)
				{
					int secondByte = packet.getSecondByte();
					// The second-byte rule applies only to codec id 7; other codecs rely on the
					// frame type alone.
					if (FLVUtils.getVideoCodec(firstByte) == 7)
						isKeyFrame = secondByte == 1;
				}
			}
		}
		return isKeyFrame;
	}
	
	/**
	 * True only for video packets of at least 2 bytes whose codec id is 7, 8, 10 or 11 and whose
	 * second byte is 0; this is the complement of the extra key-frame test for codec 7.
	 */
	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		boolean isCodecConfig = false;
		if (packet.getType() == 0x09)
		{
			if (packet.getSize() >= 2)
			{
				int firstByte = packet.getFirstByte();
				int secondByte = packet.getSecondByte();
				int codecId = FLVUtils.getVideoCodec(firstByte);
				// The codec is read from the low nibble of the first byte; e.g. first byte 0x17
				// with second byte 0 returns true.
				if ((codecId == 7 || codecId == 10 || codecId == 11 || codecId == 8) && secondByte == 0)
					isCodecConfig = true;
			}
		}
		return isCodecConfig;
	}	
	
	/**
	 * Audio twin of isVideoCodecConfig: true for audio packets of at least 2 bytes with codec id
	 * 10 or 9 and second byte 0.
	 */
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		boolean isCodecConfig = false;
		if (packet.getType() == 0x08)
		{
			if (packet.getSize() >= 2)
			{
				int firstByte = packet.getFirstByte();
				int secondByte = packet.getSecondByte();
				int codecId = FLVUtils.getAudioCodec(firstByte);
				// The codec id is the high nibble of the first byte; e.g. 0xAF with second byte 0
				// returns true.
				if ((codecId == 10 || codecId == 9) && (secondByte == 0))
					isCodecConfig = true;
			}
		}
		return isCodecConfig;
	}
	
	/**
	 * Returns -1 unless the packet is audio with codec id 2 and at least 5 bytes; otherwise it
	 * returns what MP3Utils.getLayer reports for the payload after the first byte.
	 */
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		int layer = -1;
		if (packet.getType() == 0x08)
		{
			if (packet.getSize() >= 2)
			{
				int firstByte = packet.getFirstByte();
				int codecId = FLVUtils.getAudioCodec(firstByte);
				// The size check is repeated with 5 because MP3Utils.getLayer is given size-1
				// bytes starting at offset 1.
				if (codecId == 2 && packet.getSize() >= 5)
				{
					layer = MP3Utils.getLayer(packet.getData(), 1, packet.getSize()-1);
				}	
			}
		}	
		
		return layer;
	}	
	
	/**
	 * -1 for non-audio or empty packets; otherwise the high nibble of the first byte.
	 */
	public static int getAudioCodec(AMFPacket packet)
	{
		int codecId = -1;
		if (packet.getType() == 0x08)
		{
			if (packet.getSize() >= 1)
			{
				int firstByte = packet.getFirstByte();
				codecId = FLVUtils.getAudioCodec(firstByte);
			}
		}
		return codecId;
	}
	
	/**
	 * -1 for non-video or empty packets; otherwise the low nibble of the first byte.
	 */
	public static int getVideoCodec(AMFPacket packet)
	{
		int codecId = -1;
		if (packet.getType() == 0x09)
		{
			if (packet.getSize() >= 1)
			{
				int firstByte = packet.getFirstByte();
				codecId = FLVUtils.getVideoCodec(firstByte);
			}
		}
		return codecId;
	}

	/**
	 * Defaults to FLV_PFRAME, so non-video and empty packets look like ordinary frames to callers.
	 */
	public static int getVideoFrameType(AMFPacket packet)
	{
		int frameType = FLVUtils.FLV_PFRAME;
		if (packet.getType() == 0x09)
		{
			if (packet.getSize() >= 1)
			{
				int firstByte = packet.getFirstByte();
				frameType = FLVUtils.getFrameType(firstByte);
			}
		}
		return frameType;
	}

	/**
	 * Returns 0 unless the packet is video, at least 5 bytes long, with codec id 7, 8, 10 or 11;
	 * then it reads the signed offset through the byte[] overload, which repeats the same checks.
	 */
	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		int tcoffset = 0;
		if (packet.getType() == 0x09)
		{
			if (packet.getSize() >= 5)
			{
				byte[] videoBuffer = packet.getData();
				int codecId = FLVUtils.getVideoCodec(videoBuffer[0]);
				if (codecId == 7 || 
					codecId == 11 || 
					codecId == 10 || 
					codecId == 8)
				{
					// The packet's data array is passed whole, so the offset is taken from bytes
					// 2-4 of the payload.
					tcoffset = getVideoTimecodeOffset(videoBuffer);
				}
			}
		}
		return tcoffset;
	}
	
	/**
	 * Reads bytes 2-4 as a 24-bit value and sign-extends it to int for codec ids 7, 8, 10 and 11;
	 * shorter buffers and other codecs return 0.
	 */
	public static int getVideoTimecodeOffset(byte[] videoBuffer)
	{
		int tcoffset = 0;
		if (videoBuffer.length >= 5)
		{
			int codecId = FLVUtils.getVideoCodec(videoBuffer[0]);
			if (codecId == 7 || 
				codecId == 11 || 
				codecId == 10 || 
				codecId == 8)
			{
				// 24-bit signed composition time offset
				tcoffset = BufferUtils.byteArrayToInt(videoBuffer, 2, 3);
				// If bit 23 is set the value is negative: 0xFFFFC0 becomes 0xFFFFFFC0, i.e. -64,
				// while 0x000021 stays 33.
				if ((tcoffset & 0x00800000) == 0x00800000)
					tcoffset |= 0xff000000;
			}
		}
		return tcoffset;
	}
	
	/**
	 * Same key-frame rule as the AMFPacket overload, applied to raw payload bytes.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer videoBuffer)
	{
		boolean isKeyFrame = false;
		if (videoBuffer.limit() >= 2)
		{
			// Absolute get(0) and get(1) ignore and do not move the buffer's position, so the
			// caller's buffer is not disturbed.
			int firstByte = videoBuffer.get(0) & 0xFF;
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame)
			{
				int secondByte = videoBuffer.get(1) & 0xFF;
				if (FLVUtils.getVideoCodec(firstByte) == 7)
					isKeyFrame = secondByte == 1;
			}
		}
		return isKeyFrame;
	}	

	/**
	 * Array form of the same rule; the bytes are masked to 0..255 before the bits are tested.
	 */
	public static boolean isVideoKeyFrame(byte[] videoBuffer)
	{
		boolean isKeyFrame = false;
		if (videoBuffer.length >= 2)
		{
			int firstByte = videoBuffer[0] & 0xFF;
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame)
			{
				int secondByte = videoBuffer[1] & 0xFF;
				if (FLVUtils.getVideoCodec(firstByte) == 7)
					isKeyFrame = secondByte == 1;
			}
		}
		return isKeyFrame;
	}
	
	/**
	 * Works on a header from readChunkHeader or readPrevChunkHeader, so no payload read is needed;
	 * the sentinel type 0x7f fails the type check and returns false.
	 */
	public static boolean isVideoKeyFrame(int[] chunkHeader)
	{
		boolean isKeyFrame = false;
		if (chunkHeader[FLV_CHUNKHEADER_ITYPE] == 0x09)
		{
			isKeyFrame = FLVUtils.getFrameType(chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame)
			{
				// Masked because readChunkHeader stores this byte sign-extended; without it, 1
				// would still match, but the value would not be a plain byte.
				int secondByte = chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] & 0xFF;
				if (FLVUtils.getVideoCodec(chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE]) == 7)
					isKeyFrame = secondByte == 1;
			}
		}
		return isKeyFrame;
	}
	
	/**
	 * Copies the packet with its cue point time set to absTC; returns null when the packet is
	 * empty, has no buffer, or the buffer overload finds nothing to update. The source packet is
	 * left unchanged.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long absTC)
	{
		AMFPacket outPacket = null;
		try
		{
			if(packet.getSize() > 0)
			{
				ByteBuffer buffer = packet.getDataBuffer();
				if(buffer != null)
				{
					ByteBuffer outBuffer = FLVUtils.updateOnCuePointTimecode(buffer, packet.getType(), absTC);
					if(outBuffer != null)
					{
						// The helper builds its result with ByteBuffer.wrap, so the position
						// starts at 0 and limit bytes are available to copy.
						byte[] newData = new byte[outBuffer.limit()];
						
						// Position is saved and restored so reading the bytes out leaves outBuffer
						// as it was.
						int pos = outBuffer.position();
						outBuffer.get(newData);
						outBuffer.position(pos);
						
						// The copy keeps the original type, source and both timecodes; only the
						// payload differs.
						outPacket = new AMFPacket(packet.getType(), packet.getSrc(), newData.length);
						outPacket.setTimecode(packet.getTimecode());
						outPacket.setAbsTimecode(packet.getAbsTimecode());
						outPacket.addData(newData, 0, newData.length);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 1079 / 199) + e.toString());
		}
		return outPacket;
	}
	
	/**
	 * Parses the payload as an AMF list and, when it has at least two items, the first is a string
	 * matching a fixed name, and the second is an object (3) or mixed array (8) containing a given
	 * key, stores absTC converted to seconds and reserializes the list. Otherwise, or on a parse
	 * error, it returns null.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer buffer, int packetType, long absTC)
	{
		ByteBuffer outBuffer = null;
		try
		{
			if(buffer != null && buffer.limit() > 0)
			{
				// Parsing starts from the buffer as given; a malformed payload throws into the
				// catch and yields null.
				AMFDataList onCuePointDataList = new AMFDataList(buffer);
				if(onCuePointDataList != null && onCuePointDataList.size() >= 2)
				{
					// first item must be a string naming the event
					if(onCuePointDataList.get(0).getType() == 2 && onCuePointDataList.getString(0).equalsIgnoreCase(Base64.copyValueOf("", 25 * 41)))
					{
						boolean updated = false;
						// The second item's AMF type decides which container class it is cast to
						// below.
						int dataType = onCuePointDataList.get(1).getType();
						// object (3) or mixed array (8)
						if (dataType == 3 || dataType == 8)
						{
							switch(dataType)
							{
							case 3:
								AMFDataObj obj = (AMFDataObj)onCuePointDataList.get(1);
								if(obj.containsKey(Base64.copyValueOf("", 55 * 19)))
								{
									// Milliseconds become seconds as a double, so absTC 61500 is
									// stored as 61.5.
									obj.put(FileChunk.equals(1055 / 166, ""), new AMFDataItem(absTC/1000.0));
									updated = true;
								}
								break;
							case 8:
								AMFDataMixedArray mixedArray = (AMFDataMixedArray)onCuePointDataList.get(1);
								if(mixedArray.containsKey(Base64.copyValueOf("", 438 / 91)))
								{
									mixedArray.put(Base64.copyValueOf("", 62 - 17), new AMFDataItem(absTC/1000.0));
									updated = true;
								}
								break;
							}
						}
						if(updated)
						{
							// Nothing is serialized unless a value was replaced, so unchanged
							// payloads return null; type-15 packets serialize with 3, others with
							// 0.
							byte[] outData = onCuePointDataList.serialize(packetType == 15?3:0);
							if(outData != null)
								outBuffer = ByteBuffer.wrap(outData);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 17 * 39) + e.toString());
		}
		return outBuffer;
		
	}
	
	/**
	 * True for type 0x12 or 0x0F packets whose AMF list names a particular event as a string,
	 * either first or right after one leading string of a given value, and has at least one item
	 * after that name.
	 */
	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		boolean isMetaData = false;
		
		int type = packet.getType();
		if (type == 0x12 || type == 0x0F)
		{
			byte[] amfData = packet.getData();
			if (amfData != null && amfData.length > 0)
			{
				// A single leading 0x00 byte is skipped before parsing.
				int offset = 0;
				if(amfData[0] == 0x00)
					offset++;
				AMFDataList dataItems = new AMFDataList(amfData, offset, amfData.length-offset);
				if(dataItems.size() > 1 && dataItems.get(0).getType() == 2)
				{
					String str = dataItems.getString(0);
					int i = 0;
	    			// When the first string is this particular value it is treated as a prefix,
	    			// and the event name is expected at index 1 instead of 0.
	    			if (str.equals(FileChunk.equals(656 / 118, ""))) 
	    				i++;
	    			// size > i + 1 ensures an item follows the name, the one getOnMetadataData
	    			// reads as the values container.
	    			if(dataItems.size() > i + 1 && dataItems.get(i).getType() == 2 && dataItems.getString(i).equalsIgnoreCase(Base64.copyValueOf("", 16 + 77)) )
	    				isMetaData = true;
				}
			}
		}

		return isMetaData;
	}
	
	/**
	 * Parses the same payload shape that isOnMetadataPacket accepts, without checking the packet
	 * type, into an OnMetadataBasic. It returns null when the payload does not match or its second
	 * item is neither an object nor a mixed array.
	 */
	public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
	{
		OnMetadataBasic onMetadata = null;
		try
		{
			byte[] amfData = packet.getData();
			if (amfData != null && amfData.length > 0)
			{
				int offset = 0;
				// Skips one leading 0x00 byte, as isOnMetadataPacket does.
				if(amfData[0] == 0x00)
					offset++;
				AMFDataList dataItems = new AMFDataList(amfData, offset, amfData.length-offset);
				if(dataItems.size() > 1 && dataItems.get(0).getType() == 2)
				{
					String str = dataItems.getString(0);
					// Removing the optional leading string shifts the event name to index 0 and
					// its container to index 1.
					if (str.equals(FileChunk.equals(72 - 23, ""))) 
						dataItems.remove(0);
	    			if(dataItems.size() > 1 && dataItems.get(0).getType() == 2 && dataItems.getString(0).equalsIgnoreCase(FileChunk.equals(25 * 53, "")) )
	    			{
	    				// Only objects (3) and mixed arrays (8) are read; any other type leaves
	    				// the result null.
	    				int dataType = dataItems.get(1).getType();
	    				// object (3) or mixed array (8)
	    		    	if (dataType == 3 || dataType == 8)
	    		    	{
	    		    		// Both container kinds are flattened into one map so the field
	    		    		// extraction below is shared.
	    		    		Map<String, Object> map = new HashMap<String, Object>();
	    		    		switch (dataType)
	    		    		{
		    					case 3:
		    						AMFDataObj obj = (AMFDataObj)dataItems.get(1);
		    						for(String key : (List<String>)obj.getKeys())
		    						{
		    							map.put(key, obj.get(key));
		    						}	
		    						break;
		    					case 8:
		    						AMFDataMixedArray mixedArray = (AMFDataMixedArray)dataItems.get(1);
		    						for(String key : (List<String>)mixedArray.getKeys())
		    						{
		    							map.put(key, mixedArray.get(key));
		    						}
		    						break;
	    		    		}
	    		    		
	    		    		// The result is created once the container is read, so a container
	    		    		// without any known keys still returns an object whose fields are left
	    		    		// untouched.
	    		    		onMetadata = new OnMetadataBasic();
	    		    		// Each field has its own try, so a missing key or a value of the wrong
	    		    		// AMF class (a ClassCastException on AMFDataItem) skips only that
	    		    		// field; string fields use toString, numeric fields use doubleValue.
	    		    		try{
	    						if(map.containsKey(FileChunk.equals(89 + 12, "")))
    								onMetadata.author = ((AMFData)map.get(FileChunk.equals(-11 - 19, ""))).toString();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(Base64.copyValueOf("", 361 / 81)))
	    							onMetadata.copyright = ((AMFData)map.get(FileChunk.equals(5 + 53, ""))).toString();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(FileChunk.equals(-53 - -26, "")))
	    							onMetadata.description = ((AMFData)map.get(FileChunk.equals(513 / 120, ""))).toString();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(FileChunk.equals(1032 / 233, "")))
	    							onMetadata.keywords = ((AMFData)map.get(Base64.copyValueOf("", 328 / 50))).toString();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(Base64.copyValueOf("", 1194 / 209)))
	    							onMetadata.rating = ((AMFData)map.get(Base64.copyValueOf("", 33 * 25))).toString();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(Base64.copyValueOf("", 11 * 59)))
	    							onMetadata.title = ((AMFData)map.get(FileChunk.equals(35 - 19, ""))).toString();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(Base64.copyValueOf("", 16 + 27)))
	    							onMetadata.presetname = ((AMFData)map.get(Base64.copyValueOf("", -50 - -27))).toString();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(Base64.copyValueOf("", 39 * 63)))
	    							onMetadata.creationdate = ((AMFData)map.get(Base64.copyValueOf("", 39 * 41))).toString();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(Base64.copyValueOf("", 1259 / 208)))
	    							onMetadata.videodevice = ((AMFData)map.get(FileChunk.equals(296 / 52, ""))).toString();
	    					} catch(Exception e){}
	    					// The numeric fields from here on require AMFDataItem values; other
	    					// AMF types leave the field unchanged.
	    					try{
	    						if(map.containsKey(Base64.copyValueOf("", 27 * 9)))
	    							onMetadata.framerate = ((AMFDataItem)map.get(Base64.copyValueOf("", 731 / 190))).doubleValue();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(FileChunk.equals(74 + 90, "")))
	    							onMetadata.width = ((AMFDataItem)map.get(FileChunk.equals(580 / 91, ""))).doubleValue();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(Base64.copyValueOf("", -22 - -40)))
	    							onMetadata.height = ((AMFDataItem)map.get(FileChunk.equals(932 / 205, ""))).doubleValue();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(FileChunk.equals(565 / 163, "")))
	    							onMetadata.displayWidth = ((AMFDataItem)map.get(Base64.copyValueOf("", 41 * 45))).doubleValue();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(Base64.copyValueOf("", 597 / 99)))
	    							onMetadata.displayHeight = ((AMFDataItem)map.get(Base64.copyValueOf("", -56 - -5))).doubleValue();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(Base64.copyValueOf("", -61 - -20)))
	    							onMetadata.frameWidth = ((AMFDataItem)map.get(Base64.copyValueOf("", 1201 / 180))).doubleValue();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(Base64.copyValueOf("", 765 / 200)))
	    							onMetadata.frameHeight = ((AMFDataItem)map.get(Base64.copyValueOf("", 32 + 94))).doubleValue();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(Base64.copyValueOf("", 63 * 33)))
	    							onMetadata.videocodecid = ((AMFData)map.get(Base64.copyValueOf("", 18 - -36))).toString();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(Base64.copyValueOf("", 1346 / 196)))
	    							onMetadata.videodatarate = ((AMFDataItem)map.get(Base64.copyValueOf("", 81 - 58))).doubleValue();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(FileChunk.equals(-7 - -35, "")))
	    							onMetadata.avclevel = ((AMFDataItem)map.get(Base64.copyValueOf("", 29 * 29))).doubleValue();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(Base64.copyValueOf("", 95 + 28)))
	    							onMetadata.avcprofile = ((AMFDataItem)map.get(FileChunk.equals(38 - -19, ""))).doubleValue();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(Base64.copyValueOf("", -45 - -49)))
	    							onMetadata.videokeyframe_frequency = ((AMFDataItem)map.get(Base64.copyValueOf("", 941 / 200))).doubleValue();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(Base64.copyValueOf("", 78 + 108)))
	    							onMetadata.audiodevice = ((AMFData)map.get(Base64.copyValueOf("", 43 - 40))).toString();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(FileChunk.equals(54 + 26, "")))
	    							onMetadata.audiosamplerate = ((AMFDataItem)map.get(Base64.copyValueOf("", 23 * 53))).doubleValue();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(Base64.copyValueOf("", 28 - 23)))
	    							onMetadata.audiochannels = ((AMFDataItem)map.get(FileChunk.equals(37 * 17, ""))).doubleValue();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(FileChunk.equals(55 * 47, "")))
	    							onMetadata.audioinputvolume = ((AMFDataItem)map.get(Base64.copyValueOf("", 25 * 17))).doubleValue();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(Base64.copyValueOf("", 273 / 88)))
	    							onMetadata.audiocodecid = ((AMFData)map.get(FileChunk.equals(426 / 67, ""))).toString();
	    					} catch(Exception e){}
	    					try{
	    						if(map.containsKey(FileChunk.equals(55 * 9, "")))
	    							onMetadata.audiodatarate = ((AMFDataItem)map.get(FileChunk.equals(15 - 10, ""))).doubleValue();
	    					} catch(Exception e){}
	    		    	}
	    			}
				}
			}
		}
		catch(Exception e)
		{
			// Reached only for failures outside the per-field blocks, such as a parse error;
			// onMetadata then stays null.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 321 / 49) + e.toString());
			e.printStackTrace();
		}
				
		return onMetadata;
	}
	
}
