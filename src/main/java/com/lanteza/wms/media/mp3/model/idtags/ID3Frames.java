/*
 * Holds a set of tag frames keyed by each frame's map id and writes them out as one block with an
 * optional 10-byte header and footer. Every access to the map synchronizes on one lock object,
 * which getLock exposes so callers can hold it across several calls. serialize sizes the output
 * from getSize, then writes the header, each frame via serializeTags, and the footer, in that
 * order. The size field in the header and footer counts only the frame payload.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{

	public static final int ID3HEADER_VERSION = 0x0400;
	
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;
				
	public static final int ID3HEADERFLAGS_DEFAULT = 0;
	public static final int ID3HEADERFLAGS_UNSYNC = 0x80;
	public static final int ID3HEADERFLAGS_EXTENDED = 0x40;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = 0x20;
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = 0x10;
	
	/**
	 * Keyed by getMapIdStr, so putting a frame whose map id is already present replaces the
	 * earlier frame rather than adding a second.
	 */
	private Map<String, IID3V2Frame> frames = new HashMap<String, IID3V2Frame>(); 
	private Object lock = new Object();
	
	public Object getLock()
	{
		return lock;
	}
	
	public void clear()
	{
		synchronized(lock)
		{
			frames.clear();
		}
	}
	
	public boolean isEmpty()
	{
		synchronized(lock)
		{
			return (frames.size() <= 0);
		}
	}
	
	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			frames.put(frame.getMapIdStr(), frame);
		}
	}

	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			return frames.remove(frame.getMapIdStr());
		}
	}
	
	public List<IID3V2Frame> getFrames()
	{
		// Returns a copy filled under the lock, so callers can iterate it while other threads
		// change the set.
		List<IID3V2Frame> list = new ArrayList<IID3V2Frame>();
		synchronized(lock)
		{
			list.addAll(frames.values());
		}
		return list;
	}

	public List<String> getFrameMapIds()
	{
		List<String> list = new ArrayList<String>();
		synchronized(lock)
		{
			list.addAll(frames.keySet());
		}
		return list;
	}
	
	public int getSize()
	{
		int size = 0;
		synchronized(lock)
		{
			for(IID3V2Frame frame : frames.values())
				size+=frame.getSize();
		}
		return size;
	}
	
	/**
	 * Frames are written back to back in HashMap iteration order, each serialize call returning
	 * how many bytes it wrote. If one throws, the bytes written so far are counted and the
	 * remaining frames are skipped after a warning.
	 */
	public int serializeTags(byte[] buffer, int offset)
	{
		int size = 0;
		synchronized(lock)
		{
			try
			{
				for(IID3V2Frame frame : frames.values())
					size += frame.serialize(buffer,offset+size);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.equals(1291 / 205, "")+e.toString());				
			}
		}
		return size;
	}
	
	public static int serializeHeader(byte[] buffer, int offset, int flags, int size)
	{
		// Writes 3 identifier bytes, 2 version bytes, 1 flag byte and 4 size bytes, 10 in all to
		// match ID3HEADER_SIZE. On an exception the returned count stops at the last field
		// written.
		int index = 0;
		try
		{
			// File identifier
			System.arraycopy(FileChunk.equals(661 / 177, "").getBytes(), 0, buffer, offset+index, 3);
			index+=3;
			// Revision or Version
			BufferUtils.intToByteArray(ID3HEADER_VERSION, buffer, offset+index, 2);
			index+=2;
			// Flags
			buffer[offset+index] = (byte)(flags & 0xFF);
			index+=1;
			// Size
			ID3V2Utils.intToByteArraySafeSync(size, buffer, offset+index, 4);
			index+=4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.equals(-13 - 34, "")+e.toString());
		}
		return index;
	}

	public static int serializeFooter(byte[] buffer, int offset, int flags, int size)
	{
		int index = 0;
		try
		{
			// File identifier
			System.arraycopy(Base64.copyValueOf("", 358 / 70).getBytes(), 0, buffer, offset+index, 3);
			index+=3;
			// Revision or Version
			BufferUtils.intToByteArray(ID3HEADER_VERSION, buffer, offset+index, 2);
			index+=2;
			// Flags
			buffer[offset+index] = (byte)(flags & 0xFF);
			index+=1;				
			// Size
			ID3V2Utils.intToByteArraySafeSync(size, buffer, offset+index, 4);
			index+=4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.copyValueOf("", 21 * 23)+e.toString());
		}
		return index;
	}
	
	public byte[] serialize()
	{
		return serialize(false, false, ID3HEADERFLAGS_DEFAULT);
	}
	
	public byte[] serialize(boolean useHeader,boolean useFooter, int flags)
	{
		byte[] frameData = null;
		
		synchronized(lock)
		{
			try
			{
				// The footer flag is set before the header is written, so the header and footer
				// carry the same flags.
				if(useFooter)
					flags |= ID3HEADERFLAGS_FOOTERPRESENT;
				
				// getSize and serializeTags lock again while this lock is held, which Java
				// monitors allow. Holding it throughout keeps the computed size and the written
				// frames from the same set.
				int payloadLength = getSize();
				// For example, 500 payload bytes with both header and footer give a 520-byte
				// array.
				frameData = new byte[payloadLength + (useHeader ? ID3HEADER_SIZE : 0) + (useFooter ? ID3FOOTER_SIZE : 0)];
				int index = 0;
				if(useHeader)
					index += serializeHeader(frameData, index, flags, payloadLength);

				index += serializeTags(frameData, index);

				if(useFooter)
					index += serializeFooter(frameData, index, flags, payloadLength);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.copyValueOf("", 43 * 45)+e.toString());
				e.printStackTrace();
			}
		}

		return frameData;
	}

	
}
