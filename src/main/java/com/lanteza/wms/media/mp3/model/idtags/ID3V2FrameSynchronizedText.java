/*
 * Holds a frame body with a text encoding byte, a 3-byte language, a timestamp format, a content
 * type and an ordered list of descriptors, each a string plus a 4-byte timecode. serializeBody
 * writes the 6 header bytes, then each descriptor as a serialized string followed by its timecode.
 * getDescriptorsSize mirrors that byte count, so both must change together. deserializeBody reads
 * the header under nested bound checks, then collects descriptors until an empty string or a short
 * timecode ends the list.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	public static final int CONTENTTYPE_OTHER = 0;
	public static final int CONTENTTYPE_LYRICS = 1;
	public static final int CONTENTTYPE_TRANSCRPTION = 2;
	public static final int CONTENTTYPE_MOVEMENT = 3;
	public static final int CONTENTTYPE_EVENTS = 4;
	public static final int CONTENTTYPE_CHORD = 5;
	public static final int CONTENTTYPE_TRIVIA = 6;
	public static final int CONTENTTYPE_URLWEBPAGES = 7;
	public static final int CONTENTTYPE_URLIMAGES = 8;
	public static final int TIMESTAMPFORMAT_MPEG = 1;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 2;

	private int textEncoding = 3;
	private String language;
	private byte timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
	private byte contentType = CONTENTTYPE_OTHER;
	/**
	 * Serialized and sized in insertion order; getContentDescriptors returns this same list, so
	 * changes made through it change what is written.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();

	public ID3V2FrameSynchronizedText(String idType, int flags)
	{
		super(idType, flags);
		// serializeBody copies 3 bytes of this, so it needs at least 3 encoded bytes.
		language = FileChunk.equals(-8 + 72, "");
	}
	
	public ID3V2FrameSynchronizedText()
	{
		super(FileChunk.equals(37 * 43, ""), 0);
		language = Base64.copyValueOf("", 176 / 54);
	}

	@Override
	public int serializeBody(byte[] buf, int off)
	{
		int pos = 0;

	    try
	    {
    		buf[off + pos] = (byte)(textEncoding & 0xff);
    		pos++;

    		// getBytes uses the platform default charset; exactly 3 bytes are copied and any extra
    		// are dropped.
    		System.arraycopy(language.getBytes(), 0, buf, off + pos, 3);
	    	pos += 3;
	    	
    		buf[off + pos] = (byte)(timeStampFormat & 0xff);
    		pos++;

    		buf[off + pos] = (byte)(contentType & 0xff);
    		pos++;
    		
    		// An empty list still writes one zero byte, which getDescriptorsSize also counts.
    		if (contentDescriptors.size() > 0)
    		{
    			Iterator<ID3V2FrameSynchronizedTextDescriptor> i = contentDescriptors.iterator();
    			while(i.hasNext())
    			{
    				ID3V2FrameSynchronizedTextDescriptor td = i.next();
    				// serializeString returns how many bytes it wrote, moving pos past the text to
    				// where the timecode goes.
    				pos += serializeString(td.getValue(), buf, off + pos);
    				BufferUtils.longToByteArray(td.getTimecode(), buf, off + pos, 4);
    				pos += 4;
    			}
    		}
    		else
    		{
            	buf[off + pos] = 0;
            	pos++;
    		}
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(70 + 50, "") + e.toString());
	    }
	    
		return pos;
	}
	
	/**
	 * Mirrors serializeBody: for each descriptor, serializeStringLen plus 4, or 1 for an empty
	 * list; e.g. strings taking 6 and 4 bytes give 6+4+4+4 = 18.
	 */
	private final int getDescriptorsSize()
	{
		int len = 0;
		
		if (contentDescriptors.size() > 0)
		{
			Iterator<ID3V2FrameSynchronizedTextDescriptor> i = contentDescriptors.iterator();
			while(i.hasNext())
			{
				ID3V2FrameSynchronizedTextDescriptor td = i.next();
				len += serializeStringLen(td.getValue());
				len += 4;
			}
		}
		else
		{
			len++;
		}

		return len;
	}

	@Override
	public void deserializeBody(byte[] buf, int pos, int max)
	{
	    try
	    {
	    	// Header checks use < max, so a field ending exactly at max is not read; e.g. a 1-byte
	    	// body leaves the encoding unchanged.
	    	if ((pos + 1) < max)
	    	{
		    	textEncoding = buf[pos] & 0xff;
		    	pos += 1;

		    	if ((pos + 3) < max)
		    	{
			    	language = BufferUtils.byteArrayToString(buf, pos, 3);
			    	pos += 3;

			    	if ((pos + 1) < max)
			    	{
				    	timeStampFormat = (byte)(buf[pos] & 0xff);
				    	pos += 1;

				    	if ((pos + 1) < max)
				    	{
					    	contentType = (byte)(buf[pos] & 0xff);
					    	pos += 1;
				    	
					    	// Clearing first makes repeated calls replace the list instead of
					    	// appending; reached only after the full 6-byte header was read.
					    	contentDescriptors.clear();
					    	while(true)
					    	{
					    		String name = deserializeString(buf, pos, max);
					    		// A null or empty string ends the list.
					    		if (name != null && name.length() > 0)
					    		{
					    			// Skips the string's length plus one more byte before the
					    			// timecode.
					    			pos += (name.length() + 1);				    			
					    			// Stops without adding the descriptor when fewer than 4 bytes
					    			// remain for its timecode.
					    			if ((pos + 4) <= max)
					    			{
						    			long timecode = BufferUtils.byteArrayToLong(buf, pos, 4);
						    			pos += 4;
						    			contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, name));
					    			}
					    			else
					    			{
					    				break;
					    			}
					    		}
					    		else
					    		{
					    			break;
					    		}
					    	}
				    	}
			    	}
		    	}
	    	}
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(7 - -17, "") + e.toString());
	    }
	}

	@Override
	public int getBodySize()
	{
		// 6 = encoding 1 + language 3 + timestamp format 1 + content type 1.
		return 6 + getDescriptorsSize();
	}
	
	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return contentDescriptors;
	}
	
	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor td)
	{
		contentDescriptors.add(td);
	}

	public void addContentDescriptor(long timecode, String val)
	{
		contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, val));
	}

}
