/*
 * Static helpers for media streams. The length and bit-rate methods open a media reader for a
 * stream to get its duration and average bit rate. directOutput and packetOutput write one AMF
 * message to an OutputStream as header-led chunks. loadConfigFile fills a StreamList from an XML
 * file. The chunk writers fill the caller's scratch array partHdr with a message header, pick a
 * header form from how many header bytes are in use, write a basic header carrying the chunk
 * stream id, then split the payload into pieces of at most maxChunkSize bytes. Per-channel state
 * lives in the AMFObj passed as cmd, which each call reads and updates, so one channel's messages
 * must go through the same cmd in send order. Errors are caught and logged inside each method,
 * which then returns what it has so far: 0 for the stream figures, or the bytes counted for the
 * writers.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils
{
	/**
	 * Picks the reader by the stream's extension and opens it on the application's storage path.
	 * getDuration is divided by 1000, so a reported 95500 gives 95.5. Returns 0 when no reader
	 * exists for the extension or any step throws.
	 */
	public static double getStreamLength(IMediaStream stream)
	{
		double streamLength = 0;
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		try
		{
	    	IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
	    	if (mediaReader != null)
	    	{
	    		String path = appInstance.getStreamStoragePath();
	    		mediaReader.init(appInstance, stream, stream.getExt(), path, stream.getName());
	    		streamLength = mediaReader.getDuration()/1000.0;
	    		mediaReader.close();
	    	}	    	
		}
		catch(Exception e)
		{
			// The failure is logged with the application instance and stream name, and the caller
			// still gets 0.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.copyValueOf("", 1418/223)+appInstance+""+streamName+Base64.copyValueOf("", 11*51)+e.toString());
		}
		
		return streamLength;
	}
	
	/**
	 * Average bit rate is the file length in bytes times 8 over the duration in seconds. For
	 * example, 1,000,000 bytes with a duration of 20000 gives 8,000,000 / 20 = 400,000. A zero
	 * duration leaves the result at 0 instead of dividing by zero.
	 */
	public static double getStreamBitrate(IMediaStream stream)
	{
		double dataRate = 0;
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		try
		{
	    	IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
	    	if (mediaReader != null)
	    	{
	    		String path = appInstance.getStreamStoragePath();
	    		mediaReader.init(appInstance, stream, stream.getExt(), path, stream.getName());
	    		double streamLength = mediaReader.getDuration()/1000.0;
	    		long fileLength = mediaReader.getLength();
	    		if (streamLength != 0)
	    			dataRate = ((fileLength*8.0)/streamLength);
	    		
	    		mediaReader.close();
	    	}	    	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.copyValueOf("", 43*45)+appInstance+""+streamName+FileChunk.equals(108-74, "")+e.toString());
		}
		
		return dataRate;
	}

	/**
	 * Gives the same figure as the stream overload, but starts from a name that may carry an
	 * extension. ModuleUtils.decodeStreamExtension is given a default extension and returns the
	 * name in parts[0] and the extension in parts[1].
	 */
	public static double getStreamLength(IApplicationInstance appInstance, String streamNameExt)
	{
		double streamLength = 0;
		String defaultExt = Base64.copyValueOf("", -11-27);
		String arguments = "";
		String[] parts = ModuleUtils.decodeStreamExtension(streamNameExt, defaultExt);
		String streamName = parts[0];
		String streamExt = parts[1];
		
		boolean containsSlash = streamName.indexOf(FileChunk.equals(102+72, "")) >= 0;
		int ii = streamName.indexOf("");
		if (!containsSlash && ii >= 0)
		{
			arguments = streamName.substring(ii+1);
			streamName = streamName.substring(0, ii);
		}
		
		String bandwidth = null;
		try
		{
	    	IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
	    	if (mediaReader != null)
	    	{
	    		MediaStreamMap streams = appInstance.getStreams();
	    		// Only a name is given here, so a MediaStreamDisconnected is initialised against
	    		// the application's stream map and named with the parsed name, extension and
	    		// arguments, giving the reader a stream object to init against.
	    		IMediaStream threadStream = new MediaStreamDisconnected();
	    		threadStream.init(streams, 0, new WMSProperties());
	    		threadStream.setName(streamName, bandwidth, streamExt, arguments, 0, -1, 1);
	    		
	    		// The reader opens the file by stream name under the application's storage path,
	    		// as in the stream overload.
	    		mediaReader.init(appInstance, threadStream, streamExt, appInstance.getStreamStoragePath(), streamName);
	    		streamLength = mediaReader.getDuration()/1000.0;
	    		mediaReader.close();
	    	}	    	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.equals(39-3, "")+appInstance+""+streamName+Base64.copyValueOf("", 469/115)+e.toString());
		}
		
		return streamLength;
	}
	
	/**
	 * This is the bit-rate counterpart of the name-based getStreamLength, with the same parsing
	 * and the same bytes*8/seconds formula. For example, a duration of 30000 with 3,750,000 bytes
	 * gives 1,000,000.
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance, String streamNameExt)
	{
		double dataRate = 0;
		String defaultExt = Base64.copyValueOf("", -28+46);
		String arguments = "";
		String[] parts = ModuleUtils.decodeStreamExtension(streamNameExt, defaultExt);
		String streamName = parts[0];
		String streamExt = parts[1];
		
		boolean containsSlash = streamName.indexOf(Base64.copyValueOf("", 43*25)) >= 0;
		int ii = streamName.indexOf("");
		if (!containsSlash && ii >= 0)
		{
			arguments = streamName.substring(ii+1);
			streamName = streamName.substring(0, ii);
		}
		
		String bandwidth = null;
		try
		{
	    	IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
	    	if (mediaReader != null)
	    	{
	    		MediaStreamMap streams = appInstance.getStreams();
	    		IMediaStream threadStream = new MediaStreamDisconnected();
	    		threadStream.init(streams, 0, new WMSProperties());
	    		threadStream.setName(streamName, bandwidth, streamExt, arguments, 0, -1, 1);
	    		mediaReader.init(appInstance, threadStream, streamExt, appInstance.getStreamStoragePath(), streamName);
	    		double streamLength = mediaReader.getDuration()/1000.0;
	    		long fileLength = mediaReader.getLength();
	    		if (streamLength != 0)
	    			dataRate = ((fileLength*8.0)/streamLength);
	    		
	    		mediaReader.close();
	    	}	    	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.equals(56+9, "")+appInstance+""+streamName+FileChunk.equals(2-29, "")+e.toString());
		}
		
		return dataRate;
	}
 
/**
 * Writes one message with its header values taken from hdr: hdr[0] is the type, hdr[1] the payload
 * length, and hdr[2] the timecode read as unsigned 32 bits, so -1 becomes 4294967295. The timecode
 * is written as given, not as a delta. partHdr must hold at least 12 bytes and is used as scratch,
 * so its contents afterwards are not the header. Returns the bytes written, headers included.
 */
public static int directOutput(byte[] payload, int[] hdr, boolean isNew, int src, OutputStream os, AMFObj cmd, byte[] partHdr, int maxChunkSize)
{
	int bytesOut = 0;
	try
	{		
	    long timecode = hdr[2]&0xFFFFFFFFL;
	    int pLen = hdr[1];
	    int type = hdr[0];
	    int id = cmd.getId();
	
	    // A new flag from either the caller or cmd forces the source field. cmd's flag is cleared
	    // so the next call on this channel can leave the source out if it is unchanged.
	    isNew |= cmd.isNew();      	
	    cmd.setNew(false);
	    
		int headerSize = 1;
		// partHdr layout: [0] basic header, [1..3] 24-bit big-endian timecode, [4..6] 24-bit
		// big-endian length, [7] type, [8..11] source in little-endian order.
		partHdr[0] = (byte)(0xff&(id));
		// A new channel or a changed source adds the four source bytes, giving the full 12-byte
		// header form.
		if (isNew || cmd.getSrc() != src)
		{
		   partHdr[8] = (byte)(0xff&src);
		   partHdr[9] = (byte)(0xff&(src>>8));
		   partHdr[10] = (byte)(0xff&(src>>16));
		   partHdr[11] = (byte)(0xff&(src>>24));
		   cmd.setSrc(src);
		   headerSize += 4; isNew=true;      
		}
		
		if (!isNew && cmd.getSize() == pLen) {}
		partHdr[4] = (byte)(0xff&(pLen>>16));
		partHdr[5] = (byte)(0xff&(pLen>>8));
		partHdr[6] = (byte)(0xff&pLen);
		partHdr[7] = (byte)type;
		cmd.setSize(pLen);
		cmd.setType(type);
		// Length and type are written on every call, so once the timecode is added headerSize is
		// 8, or 12 when the source went out.
		headerSize += 4; 
		
	    // the timecode is always written
	    boolean writeTimecode = true;
	    boolean longTimecode = false;
	    if (writeTimecode || (cmd.getTimecode() != timecode))
	    {
	    	// Timecodes from 0xFFFFFF up put 0xFFFFFF in the three-byte field, and the full value
	    	// follows the header as four bytes. For example, 0x01000000 writes FF FF FF, then 01
	    	// 00 00 00.
	    	if (timecode >= 0x00FFFFFFL)
	    	{
	    		partHdr[1] = (byte)0xFF;
	    		partHdr[2] = (byte)0xFF;
	    		partHdr[3] = (byte)0xFF;
	    		longTimecode = true;
	    	}
	    	else
	    	{
	    		partHdr[1] = (byte)(0xff&(timecode>>16));
	    		partHdr[2] = (byte)(0xff&(timecode>>8));
	    		partHdr[3] = (byte)(0xff&timecode);
	    	}
	    	cmd.setTimecode(timecode);
	        headerSize += 3;
	    }
	    // This is a debug report of the chosen header size, logged at error level for sizes up to
	    // 4.
	    if (AMFObj.AMFDEBUGHEADERSIZE)
	    {
	    	String msg = Base64.copyValueOf("", 52+108)+headerSize;
	    	if (headerSize<=4)
	    		WMSLoggerFactory.getLogger(null).error(msg);
	    	else
	    		WMSLoggerFactory.getLogger(null).info(msg);
	    }
	    // chunk stream ids from 64 up need a two byte basic header
	    if (id >= 64)
	    {
	    	// The first byte's top two bits select the header form from headerSize (12 gives 00, 8
	    	// gives 01, 4 gives 10, 1 gives 11). Its low six bits stay 0, marking the two-byte
	    	// form. The second byte is id minus 64, so id 100 gives 36.
	    	byte[] smHdr = new byte[2];
	    	switch(headerSize)
	    	{
	            case 1:
	                smHdr[0] = (byte)192;
	                break;
	            case 4:
	                smHdr[0] = (byte)128;
	                break;
	            case 8:
	                smHdr[0] = (byte)64;
	                break;
	            case 12:
	                smHdr[0] = (byte)0;
	                    break;
	    	}
	    	smHdr[1] = (byte)((id-64) & 0xFF); // must this be cast to 8 bits?        
	        os.write(smHdr, 0, 2);
	        // partHdr[0] is skipped because smHdr replaces it, so the count is headerSize - 1 + 2
	        // = headerSize + 1.
	        os.write(partHdr, 1, headerSize-1);
	        bytesOut += headerSize+1;
	    }
	    else
	    {
	    	// For ids under 64 the form bits are ORed into the id byte. headerSize 12 needs no
	    	// bits because its form is 00.
	    	switch(headerSize)
	    	{
	            case 1:
	                partHdr[0] = (byte)(partHdr[0]|0xc0);
	                break;
	            case 4:
	                partHdr[0] = (byte)(partHdr[0]|0x80);
	                break;
	            case 8:
	                partHdr[0] = (byte)(partHdr[0]|0x40);
	                break;
	    	}
	    	os.write(partHdr, 0, headerSize);
	    	bytesOut += headerSize;
	    }
	
	    // The extended timecode follows the header and reuses the first four bytes of partHdr.
	    if (longTimecode)
	    {
	    	partHdr[0] = (byte)(0xff&(timecode >> 24));
	    	partHdr[1] = (byte)(0xff&(timecode >> 16));
	    	partHdr[2] = (byte)(0xff&(timecode >> 8));
	    	partHdr[3] = (byte)(0xff&timecode);
	        os.write(partHdr, 0, 4);
	        bytesOut += 4;
	    }
	
	    // maxChunkSize must be positive for the loop to advance. Each piece after the first gets a
	    // one-byte-form (11) basic header and, for long timecodes, the four extended bytes again.
	    // For example, id 3 with 300 bytes and chunk size 128 writes 128, 0xC3, 128, 0xC3, 44.
	    if (pLen>0)
	    {
		    int pLenWrote = pLen;
		    int pLenOfs = 0;
		    int writeLen = 0;
		                    
		    do
		    {
		        if (pLenOfs > 0)
		        {
		            if (id >= 64)
		            {
		                partHdr[0] = (byte)192;
		                partHdr[1] = (byte)((id-64) & 0xFF); // must this be cast to 8 bits?
		                os.write(partHdr, 0, 2);
		                bytesOut += 2;
		            }
		            else
		            {
		                partHdr[0] = (byte)(0xff&id | 0xc0); // must this be cast to 8 bits?
		                os.write(partHdr, 0, 1);
		                bytesOut += 1;
		            }
                    if (longTimecode)
                    {
                        partHdr[0] = (byte)(0xff & (timecode >> 24));
                        partHdr[1] = (byte)(0xff & (timecode >> 16));
                        partHdr[2] = (byte)(0xff & (timecode >> 8));
                        partHdr[3] = (byte)(0xff & (timecode));
                        os.write(partHdr, 0, 4);
                        bytesOut += 4;
                    }
		        }
		    	
		        writeLen = maxChunkSize;
		        if (writeLen > pLenWrote-pLenOfs)
		        {
		        	writeLen = pLenWrote-pLenOfs;
		        }    
		
		        os.write(payload, pLenOfs, writeLen);
		        bytesOut += writeLen;
		        pLenOfs += writeLen;
		    }
		    while(pLenOfs != pLenWrote);

	    }

	}
	catch(Exception e)
	{
		WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.equals(-55-12, "")+e.toString());
		e.printStackTrace();
	}	

	return bytesOut;
}

/**
 * The reference writer is used whenever os implements IFasterByteArrayWriteReference.
 */
public static int packetOutput(OutputStream os, IMediaStream stream, AMFPacket amfPacket, long absTC, AMFObj cmd, byte[] partHdr, int maxChunkSize)
{
	return packetOutput(os,stream,amfPacket,absTC,cmd,partHdr,maxChunkSize,true);

}
/**
 * Writes an AMFPacket for stream on channel cmd, where absTC is the absolute timecode. Unlike
 * directOutput, the header carries the difference from the last absolute timecode stored in cmd.
 * Ids from 320 up get a three-byte basic header. With useReference true and os an
 * IFasterByteArrayWriteReference, bytes go through its four-argument write instead of
 * OutputStream.write.
 */
public static int packetOutput(OutputStream os, IMediaStream stream, AMFPacket amfPacket, long absTC, AMFObj cmd, byte[] partHdr, int maxChunkSize,boolean useReference)
{
	int bytesOut = 0;
	try
	{		
	    byte[] payload = amfPacket.getData();
	    int id = cmd.getId();
	    int src = stream.getSrc();
	    // Null packet data counts as length 0, so only the header is written.
	    int pLen = payload!=null ? payload.length:0;
	    int type = amfPacket.getType();
	    boolean isNew = cmd.isNew();
	    IFasterByteArrayWriteReference fbaw=null;
	    if(useReference)
	    	if(os instanceof IFasterByteArrayWriteReference)
	    	{
	    		fbaw = (IFasterByteArrayWriteReference)os;
	    	}
	
	    long relativeTC = 0;
	    // A timecode lower than the last one sent on this channel is treated as a fresh start.
	    // After 1000, absTC 1040 gives a delta of 40, but absTC 900 sets isNew and sends 900 as
	    // is.
	    if (!isNew)
	    	isNew = (absTC < cmd.getAbsTimecode());
	    if (isNew)
	    	relativeTC = absTC;
	    else
	    	relativeTC = absTC-cmd.getAbsTimecode();
	    cmd.setAbsTimecodeLong(absTC);
	    // fullHeader forces the source bytes, so a fresh start always uses the 12-byte form.
	    boolean fullHeader = isNew;
	    cmd.setNew(false);
	
	    int headerSize = 1;
		partHdr[0] = (byte)(0xff&(id));
		if (fullHeader || cmd.getSrc() != src)
		{
		   partHdr[8] = (byte)(0xff&src);
		   partHdr[9] = (byte)(0xff&(src>>8));
		   partHdr[10] = (byte)(0xff&(src>>16));
		   partHdr[11] = (byte)(0xff&(src>>24));
		   cmd.setSrc(src);
		   headerSize += 4; fullHeader=true;      
		}
		
		if (!fullHeader && cmd.getSize() == pLen) {}
	    partHdr[4] = (byte)(0xff&(pLen>>16));
	    partHdr[5] = (byte)(0xff&(pLen>>8));
	    partHdr[6] = (byte)(0xff&(pLen));
	    partHdr[7] = (byte)(type);
	    cmd.setSize(pLen);
	    cmd.setType(type);
	
	    headerSize += 4;
	
	    // the timecode is always written
	    boolean writeTimecode = true;
	    boolean longTimecode = false;
	    if (writeTimecode || (cmd.getTimecode() != relativeTC || cmd.isLastSentAbsTimecode()))
	    {
	    	// Deltas from 0xFFFFFF up are capped in the three-byte field and marked long, and the
	    	// full delta follows the header.
	    	long relativeTCout = relativeTC&0xFFFFFF;
	    	// from 0xFFFFFF up the timecode follows the header as an extended timestamp
	    	if(relativeTC >= 0x00FFFFFFL)
	    	{
	    		relativeTCout = 0x00FFFFFF;
	    		longTimecode = true;
	    	}
	    	
	    	partHdr[1] = (byte)(0xff & (relativeTCout >> 16));
	    	partHdr[2] = (byte)(0xff & (relativeTCout >> 8));
	    	partHdr[3] = (byte)(0xff & (relativeTCout));
		    // cmd keeps 0 after a fresh start, otherwise the delta just sent.
		    cmd.setTimecode(isNew?0:relativeTC);
	        headerSize += 3;
	    }
	
	    if (AMFObj.AMFDEBUGHEADERSIZE)
	    {
	    	String msg = Base64.copyValueOf("", -21-(-47))+headerSize;
	        if (headerSize<=4)
	        	WMSLoggerFactory.getLogger(null).error(msg);
	        else
	        	WMSLoggerFactory.getLogger(null).info(msg);
	    }
	    // Records whether this message went out as a fresh start, which the timecode test above
	    // reads on the next call.
	    cmd.setLastSentAbsTimecode(isNew);
	
	    // chunk stream ids from 64 up need a two or three byte basic header
	    if (id >= 64)
	    {
	        // sz counts ids from 64. Above 255 a third byte carries sz's high byte, and the first
	        // byte's low six bits become 1. For example, id 400 gives sz 336 and bytes form|1,
	        // 0x50, 0x01.
	        int sz = id-64;
	        int p = ((sz>255) ? 3 : 2);
	        byte[] smHdr = new byte[p];
	
	        switch(headerSize)
	        {
	            case 1:
	                smHdr[0] = (byte)(192 + (p-2));
	                break;
	            case 4:
	                smHdr[0] = (byte)(128 + (p-2));
	                break;
	            case 8:
	                smHdr[0] = (byte)(64 + (p-2));
	                break;
	            case 12:
	                smHdr[0] = (byte)(0 + (p-2));
	                break;
	        }
	
	        smHdr[1] = (byte)(sz & 0xFF); // must this be cast to 8 bits?
	        if (p == 3)
	            smHdr[2] = (byte)((sz>>8) & 0xFF);
	        // The reference writer receives fresh copies of the header bytes, so whatever it holds
	        // is not changed when partHdr is reused later in this call.
	        if(fbaw!=null)
	        {
	        	fbaw.write(smHdr, 0, p,true);
	        	byte[] copy = new byte[headerSize-1];
	        	System.arraycopy(partHdr,1,copy,0,headerSize-1);
	        	fbaw.write(copy, 0, copy.length,true);
	        }
	        else
	        {
	        	os.write(smHdr, 0, p);
	        	os.write(partHdr, 1, headerSize-1);
	        }
	        // The basic header takes p bytes in place of partHdr[0], so id 400 with a 12-byte
	        // header counts 11 + 3 = 14.
	        bytesOut += headerSize+(p-1);
	    }
	    else
	    {
	        switch(headerSize)
	        {
	        	case 1:
	                partHdr[0] = (byte)(partHdr[0]|0xc0);
	                break;
	            case 4:
	                partHdr[0] = (byte)(partHdr[0]|0x80);
	                break;
	            case 8:
	                partHdr[0] = (byte)(partHdr[0]|0x40);
	                break;
	        }
	
	        if(fbaw!=null)
	        {
	        	byte[] copy = new byte[headerSize];
	        	System.arraycopy(partHdr,0,copy,0,headerSize);
	        	fbaw.write(copy, 0, copy.length,true);
	        }
	        else
	        	os.write(partHdr, 0, headerSize);
	        bytesOut += headerSize;
	    }
	
	    if (longTimecode)
	    {
	    	partHdr[0] = (byte)(0xff&(relativeTC >> 24));
	    	partHdr[1] = (byte)(0xff&(relativeTC >> 16));
	    	partHdr[2] = (byte)(0xff&(relativeTC >> 8));
	    	partHdr[3] = (byte)(0xff&(relativeTC));
	        if(fbaw!=null)
	        {
	        	byte[] copy = new byte[4];
	        	System.arraycopy(partHdr,0,copy,0,4);
	        	fbaw.write(copy, 0, copy.length,true);
	        }
	        else
	        os.write(partHdr, 0, 4);
	        bytesOut += 4;
	    }
	
	    if (pLen > 0)
	    {
	    	// A payload that fits in one chunk goes out in a single write. Otherwise the loop
	    	// splits it as directOutput does, repeating a one-byte-form basic header (two or three
	    	// bytes for high ids) and any extended timecode before every later piece.
	    	if(pLen<=maxChunkSize)
	    	{
	    		if(fbaw!=null)
		        	fbaw.write(payload, 0, pLen,true);
	    		else
	    		os.write(payload, 0, pLen);
                bytesOut += pLen;
	    	}
	    	else
	    	{
			    int pLenWrote = payload.length;
			    int pLenOfs = 0;
			    int writeLen = 0;
		        do
		        {
		            if (pLenOfs > 0)
		            {
		                if (id >= 64)
		                {
		                	int sz = id-64;
		        	        int p = ((sz>255) ? 3 : 2);
		                    partHdr[0] = (byte)(192 + (p-2));
		                    partHdr[1] = (byte)(sz & 0xFF); // must this be cast to 8 bits?
		            	    if (p == 3) partHdr[2] = (byte)((sz>>8) & 0xFF);
		            	    if(fbaw!=null)
		            	    {
		            	    	byte[] copy = new byte[p];
		            	    	System.arraycopy(partHdr, 0, copy, 0, p);
		            	    	fbaw.write(copy, 0, copy.length,true);
		            	    }
		            	    else
		            	    	os.write(partHdr, 0, p);
		            	    bytesOut += p;
		                }
		                else
		                {
		                    partHdr[0] = (byte)(0xff&id | 0xc0); // must this be cast to 8 bits?
		            	    if(fbaw!=null)
		            	    {
		            	    	byte[] copy = new byte[1];
		            	    	System.arraycopy(partHdr, 0, copy, 0, 1);
		            	    	fbaw.write(copy, 0, copy.length,true);        	
		            	    }
		            	    else
		            	    	os.write(partHdr, 0, 1);
		            	    bytesOut += 1;
		                }
		                if (longTimecode)
		                {
		            	    partHdr[0] = (byte)(0xff & (relativeTC >> 24));
		            	    partHdr[1] = (byte)(0xff & (relativeTC >> 16));
		            	    partHdr[2] = (byte)(0xff & (relativeTC >> 8));
		            	    partHdr[3] = (byte)(0xff & (relativeTC));
		            	    if(fbaw!=null)
		            	    {
		            	    	byte[] copy = new byte[4];
		            	    	System.arraycopy(partHdr, 0, copy, 0, 4);
		            	    	fbaw.write(copy, 0, copy.length,true);        	
		            	    }
		            	    else
		            	    	os.write(partHdr, 0, 4);
		            	    bytesOut += 4;		            	    
		                }
		            }
		            writeLen = maxChunkSize;
		            if (writeLen > pLenWrote-pLenOfs)
		            	writeLen = pLenWrote-pLenOfs;
		            
		    	    // Unlike the header bytes, the payload is passed to the reference writer
		    	    // directly, without a copy.
		    	    if(fbaw!=null)
		    	    	fbaw.write(payload, pLenOfs, writeLen,true);
		    	    else
		    	    	os.write(payload, pLenOfs, writeLen);
		    	    
		            bytesOut += writeLen;
		            pLenOfs += writeLen;
		            
		        }
		        while(pLenOfs != pLenWrote);
	    	}	    
	    }
	
	
	}
	catch(Exception e)
	{
		WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.equals(25*55, "")+e.toString());
		e.printStackTrace();
	}	
	return bytesOut;
}

    /**
     * Parses the XML file at path with external entities turned off, selects stream elements by
     * XPath, and adds one StreamItem per element to streamList's definitions, keyed by stream
     * name. An element lacking any of the three child elements read as name, type and extension is
     * skipped without a log.
     */
    public static void loadConfigFile(StreamList streamList, String path)
    {
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.equals(63*53, "")+path);
		
		try
    	{
    		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
    		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
    	    Document doc = domBuilder.parse(path);
    	    
    	    Element e = null;
    	    XPathFactory xPathfactory = XMLUtils.newXPathFactory();
    	    XPath xpath = xPathfactory.newXPath();
    		// The second expression is evaluated against each stream node to collect that stream's
    		// property nodes.
    		XPathExpression exprStream = xpath.compile(Base64.copyValueOf("", 923/236));
    		XPathExpression exprStreamProperties = xpath.compile(Base64.copyValueOf("", 199/51));
    	    
    		if (doc != null)
    		{
    			e = doc.getDocumentElement();

    			NodeList streamNodes = (NodeList)exprStream.evaluate(e,XPathConstants.NODESET);
        		if (streamNodes != null)
        		{
        			for(int i=0; i< streamNodes.getLength();i++)
        			{
        				Node streamNode = streamNodes.item(i);
        				Element streamElement = (Element)streamNode;
        				Node streamNameNode = XMLUtils.getNodeByTagName(streamElement, Base64.copyValueOf("", 75+105));
        				Node streamTypeNode = XMLUtils.getNodeByTagName(streamElement, FileChunk.equals(23*63, ""));
        				Node streamExtNode = XMLUtils.getNodeByTagName(streamElement, FileChunk.equals(51*35, ""));
        				if (streamNameNode != null && streamTypeNode != null && streamExtNode != null)
        				{
            				String streamName = XMLUtils.getNodeValue(streamNameNode);
            				String streamType = XMLUtils.getNodeValue(streamTypeNode);
            				String streamExt = XMLUtils.getNodeValue(streamExtNode);
            				// One extension value, compared ignoring case, is stored as null.
            				if (streamExt.compareToIgnoreCase(Base64.copyValueOf("", 63+17)) == 0)
            					streamExt = null;
            				
            				StreamItem streamItem = new StreamItem(streamName, streamType, streamExt); 
                    		// The item is registered before its description and properties are
                    		// filled, so a failure while reading those leaves a partly filled item
                    		// in the list.
                    		streamList.getStreamDefs().put(streamName, streamItem);

            				Element descriptionElem = (Element)XMLUtils.getNodeByTagName(streamElement, Base64.copyValueOf("", 11*33));
            				if (descriptionElem != null)
            					streamItem.setDescription(XMLUtils.getNodeValue(descriptionElem));
            		    	WMSProperties streamProperties = streamItem.getProperties();
        	    			NodeList streamPropsNodes = (NodeList)exprStreamProperties.evaluate(streamNode, XPathConstants.NODESET);
        	    			if (streamPropsNodes != null)
        	    				XMLUtils.loadConfigProperies(streamPropsNodes, streamProperties);
        	    			
							WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
        				}
        			}
        		}
        		else
        			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.copyValueOf("", 1041/241)+path+FileChunk.equals(330/84, "")+Base64.copyValueOf("", 923/236)+Base64.copyValueOf("", -38-63));
    		}
    	} 
    	catch(Exception e)
    	{
			// Parse and XPath errors are logged, and items added before the failure stay in
			// streamList.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.equals(804/167, "")+path+FileChunk.equals(2-(-35), "")+e.toString());
			e.printStackTrace();
    	}
    }
}
