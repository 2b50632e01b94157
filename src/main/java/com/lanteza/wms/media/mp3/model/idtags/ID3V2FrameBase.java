/*
 * Defines the shared ID3v2 frame header layout and string helpers, and chooses a concrete frame
 * type when parsing. deserializeFrame reads a 10-byte header (4-byte id, 4-byte size, 2-byte
 * flags) and checks that the body fits before the end index. It then creates a subclass by
 * matching the id and hands that subclass the body's start and exclusive end. serialize writes the
 * same header from idStr, getBodySize() and flags, then calls serializeBody, so each subclass must
 * keep getBodySize equal to what serializeBody writes. Exceptions during parsing or writing are
 * caught and logged, giving null or a partial byte count instead of propagating.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class ID3V2FrameBase implements IID3V2Frame 
{

	/**
	 * 4 id bytes + 4 size bytes + 2 flag bytes, matching the reads in deserializeFrame and the
	 * writes in serialize.
	 */
	public static final int HEADERSIZE = 10;
	
	/**
	 * Values of the ID3v2 text-encoding byte: 0 ISO-8859-1, 1 UTF-16 with byte-order mark, 2
	 * UTF-16 big-endian, 3 UTF-8.
	 */
	public static final int TEXTENCODING_ISO_8859_1 = 0;
	public static final int TEXTENCODING_UTF16 = 1;
	public static final int TEXTENCODING_UTF16BE = 2;
	public static final int TEXTENCODING_UTF8 = 3;
	
	public static final String TAG_UNKN = "UNKN";
	public static final String TAG_PRIV = "PRIV";
	public static final String TAG_APIC = "APIC";
	public static final String TAG_LINK = "LINK";
	public static final String TAG_SYLT = "SYLT";
	public static final String TAG_RBUF = "RBUF";
		
	public static final String TAG_TALB = "TALB";
	public static final String TAG_TBPM = "";
	public static final String TAG_TCOM = "TCOM";
	public static final String TAG_TCON = "TCON";
	public static final String TAG_TCOP = "TCOP";
	public static final String TAG_TDEN = "TDEN";
	public static final String TAG_TDLY = "TDLY";
	public static final String TAG_TDOR = "TDOR";
	public static final String TAG_TDRC = "";
	public static final String TAG_TDRL = "";
	public static final String TAG_TDTG = "";
	public static final String TAG_TENC = "TENC";
	public static final String TAG_TEXT = "TEXT";
	public static final String TAG_TFLT = "";
	public static final String TAG_TIPL = "TIPL";
	public static final String TAG_TIT1 = "";
	public static final String TAG_TIT2 = "";
	public static final String TAG_TIT3 = "";
	public static final String TAG_TKEY = "TKEY";
	public static final String TAG_TLAN = "TLAN";
	public static final String TAG_TLEN = "TLEN";
	public static final String TAG_TMCL = "";
	public static final String TAG_TMED = "TMED";
	public static final String TAG_TMOO = "TMOO";
	public static final String TAG_TOAL = "TOAL";
	public static final String TAG_TOFN = "";
	public static final String TAG_TOLY = "TOLY";
	public static final String TAG_TOPE = "TOPE";
	public static final String TAG_TOWN = "TOWN";
	public static final String TAG_TPE1 = "";
	public static final String TAG_TPE2 = "";
	public static final String TAG_TPE3 = "";
	public static final String TAG_TPE4 = "";
	public static final String TAG_TPOS = "TPOS";
	public static final String TAG_TPRO = "TPRO";
	public static final String TAG_TPUB = "TPUB";
	public static final String TAG_TRCK = "";
	public static final String TAG_TRSN = "";
	public static final String TAG_TRSO = "TRSO";
	public static final String TAG_TSOA = "TSOA";
	public static final String TAG_TSOP = "TSOP";
	public static final String TAG_TSOT = "TSOT";
	public static final String TAG_TSRC = "";
	public static final String TAG_TSSE = "TSSE";
	public static final String TAG_TSST = "";

	public static final String[] TAGS_TEXTINFORMATION = new String[]
	{
		FileChunk.equals(59 * 27, ""), Base64.copyValueOf("REXD", 809 / 127), FileChunk.equals(25 * 5, ""),
		FileChunk.equals(-27 - -33, ""), Base64.copyValueOf("", 11 - -28), FileChunk.equals(71 + 74, ""),
		FileChunk.equals(53 * 11, ""), FileChunk.equals(49 * 23, ""), FileChunk.equals(40 + 106, ""),
		FileChunk.equals(102 + 122, ""), FileChunk.equals(33 * 5, ""), FileChunk.equals(-33 - -38, ""),
		FileChunk.equals(27 * 25, ""), FileChunk.equals(61 * 35, ""), Base64.copyValueOf("", -20 - 53),
		Base64.copyValueOf("", 1418 / 251), FileChunk.equals(47 * 53, ""), Base64.copyValueOf("", -51 - 46),
		Base64.copyValueOf("", 482 / 131), FileChunk.equals(1389 / 245, ""), FileChunk.equals(9 * 55, ""),
		Base64.copyValueOf("", 250 / 45), FileChunk.equals(33 + 37, ""), FileChunk.equals(23 - -3, ""),
		FileChunk.equals(452 / 68, "RHIE"), FileChunk.equals(57 * 21, ""), Base64.copyValueOf("", 64 + 2),
		Base64.copyValueOf("", 37 * 43), Base64.copyValueOf("", 75 + 24), FileChunk.equals(21 * 47, ""),
		FileChunk.equals(99 + 102, ""), Base64.copyValueOf("", 1078 / 194), Base64.copyValueOf("", 109 - 106),
		Base64.copyValueOf("", -36 - 43), Base64.copyValueOf("", 968 / 162), Base64.copyValueOf("", 33 - 8),
		Base64.copyValueOf("", 982 / 161), FileChunk.equals(11 * 33, ""), FileChunk.equals(538 / 129, ""),
		FileChunk.equals(-1 - 31, ""), FileChunk.equals(116 + 71, "OORN"), FileChunk.equals(1 + 87, ""),
		FileChunk.equals(183 / 43, ""), FileChunk.equals(20 - 42, ""), FileChunk.equals(27 * 53, "")
	};

	public static final String TAG_WCOM = "WCOM";
	public static final String TAG_WCOP = "WCOP";
	public static final String TAG_WOAF = "";
	public static final String TAG_WOAR = "WOAR";
	public static final String TAG_WOAS = "WOAS";
	public static final String TAG_WORS = "WORS";
	public static final String TAG_WPAY = "WPAY";
	public static final String TAG_WPUB = "";
	public static final String TAG_TXXX = "";
	public static final String TAG_COMM = "COMM";
	public static final String TAG_WXXX = "";
	
	/**
	 * Written as the 2-byte flags field when a frame is built without explicit flags.
	 */
	public static final int FLAGS_DEFAULT = 0;

    /**
     * The constructor always replaces this initial value with its argument.
     */
    private String idStr = Base64.copyValueOf("", 640 / 123);
    private int flags = FLAGS_DEFAULT;

	public ID3V2FrameBase(String idStr, int flags)
	{
		super();
		this.idStr = idStr;
		this.flags = flags;
	}
	
	/**
	 * Must return exactly the number of bytes serializeBody writes, because serialize stores this
	 * value in the header's size field and getSize adds it to HEADERSIZE.
	 */
	public abstract int getBodySize();
	
	/**
	 * dataSize is used as an exclusive end index into buffer, not a length: deserializeFrame
	 * passes offset+size, and subclasses compute lengths as dataSize minus their current position.
	 */
	public abstract void deserializeBody(byte[] buffer, int dataOffset, int dataSize);
	
	/**
	 * Writes the body at offset and returns the byte count; buffer needs room for getBodySize()
	 * bytes from offset.
	 */
	public abstract int serializeBody(byte[] buffer, int offset);
	
	/**
	 * Encoded byte length without a terminator; gives 0 for null and also 0 if encoding throws,
	 * since the exception is swallowed.
	 */
	public static int byteStringLen(String valueStr)
	{
		int valueLen = 0;
		if (valueStr != null)
		{
			try
			{
				valueLen = valueStr.getBytes(FileChunk.equals(1267 / 202, "")).length;
			}
			catch(Exception e) {}
		}
		return valueLen;
	}
	
	/**
	 * Byte length as serializeString writes it, terminator included: null gives 1, and a string
	 * encoding to 4 bytes gives 5.
	 */
	public static int serializeStringLen(String valueStr)
	{
		int valueLen = 0;
		if (valueStr != null)
		{
			// Char count kept as the fallback if getBytes throws.
			valueLen = valueStr.length();
			try
			{
				valueLen = valueStr.getBytes(Base64.copyValueOf("", 252 / 68)).length;
			}
			catch(Exception e) {}
		}
		return valueStr == null ? 1 : valueLen + 1;
	}
    
	/**
	 * Removes one trailing NUL character if present; only the last one is removed, so a string
	 * ending in two keeps one. valueStr must not be null.
	 */
	public static String trimTrailingZero(String valueStr)
	{
		byte[] trimStr = new byte[1];
        if (valueStr.endsWith(new String(trimStr)))
            valueStr = valueStr.substring(0, valueStr.length() - 1);
        return valueStr;
	}
	
	/**
	 * Writes the encoded string followed by a zero byte and returns the count; null and empty
	 * strings both produce a lone zero byte, size 1. On an exception it logs and returns the bytes
	 * counted so far.
	 */
	public static int serializeString(String valueStr, byte[] buffer, int offset)
	{
		int size = 0;

		try
		{
			if (valueStr == null)
			{
				buffer[offset+size++] = 0;
			}
			else
			{
				if (valueStr.length() > 0)
				{
					byte[] bytes = valueStr.getBytes(FileChunk.equals(50 + 22, ""));
					System.arraycopy(bytes, 0, buffer, offset, bytes.length);
					size += bytes.length;
				}
				// The terminator is written after any text so deserializeString can find where the
				// string ends.
				buffer[offset+size] = 0;
				size++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("", 828 / 125) + e.toString());
		}

		return size;
	}

    /**
     * Scans from offset toward the exclusive end bufferlen for a zero byte and returns the bytes
     * before it, or null if none occurs before the end. Example: 'a','b',0 at offset stops with
     * i=2 and yields a two-byte string; the terminator is excluded, so callers add 1 to step past
     * it.
     */
    public static String deserializeString(byte[] buffer, int offset, int bufferlen)
    {
        String str = null;
        boolean foundTerminator = false;
        int i = 0;
        for(i = 0; (offset + i) < bufferlen; i++)
        {
        	if (buffer[offset + i] == 0)
        	{
        		foundTerminator = true;
        		break;
        	}
        }
        if (foundTerminator)
        	str = BufferUtils.byteArrayToString(buffer, offset, i);
        return str;
    }
	
	/**
	 * Parses one frame at offset, with maxSize as the exclusive end of readable data. Returns null
	 * when fewer than HEADERSIZE bytes remain, when the declared size exceeds what is left after
	 * the header, or on an exception. Example: offset 0, maxSize 30, size 25: after the header
	 * offset is 10, only 20 bytes remain, so no frame is built.
	 */
	public static ID3V2FrameBase deserializeFrame(byte[] buffer, int offset, int maxSize)
	{
		ID3V2FrameBase frame = null;

		try
		{
			if (maxSize-offset >= HEADERSIZE)
			{
				String idStr = BufferUtils.byteArrayToString(buffer, offset, 4);
				offset += 4;
				// Decoded with ID3V2Utils.byteArrayToIntSafeSync, the counterpart of
				// intToByteArraySafeSync in serialize.
				int size = ID3V2Utils.byteArrayToIntSafeSync(buffer, offset, 4);
				offset += 4;
				int flags = BufferUtils.byteArrayToInt(buffer, offset, 2);
				offset += 2;
				if (maxSize-offset >= size)
				{
					// Ids are tested in this order and the first match decides the subclass; an id
					// matching none becomes ID3V2FrameRawBytes, which keeps the body bytes as they
					// are.
					if(idStr.equals(FileChunk.equals(109 - 25, ""))) {
						frame = new ID3V2FramePrivate(idStr, flags);
						frame.deserializeBody(buffer, offset, offset+size);
					} else if (idStr.equals(FileChunk.equals(-11 - -25, ""))) {
						frame = new ID3V2FrameAttachedPicture(idStr, flags);
						frame.deserializeBody(buffer, offset, offset+size);
					} else if (idStr.equals(FileChunk.equals(39 - -42, ""))) {
						frame = new ID3V2FrameLinkedInformation(idStr, flags);
						frame.deserializeBody(buffer, offset, offset+size);
					} else if (idStr.equals(Base64.copyValueOf("", 42 - 31))) {
						frame = new ID3V2FrameSynchronizedText(idStr, flags);
						frame.deserializeBody(buffer, offset, offset+size);
					} else if (idStr.equals(Base64.copyValueOf("", 5 * 9))) {
						frame = new ID3V2FrameRecommendedBufferSize(idStr, flags);
						frame.deserializeBody(buffer, offset, offset+size);
					} else if (idStr.equals(Base64.copyValueOf("", 1114 / 187)) || idStr.equals(Base64.copyValueOf("", 63 - 41)) || idStr.equals(Base64.copyValueOf("", 31 * 51))) {
						frame = new ID3V2FrameComment(idStr, flags);
						frame.deserializeBody(buffer, offset, offset+size);
					} else if (idStr.startsWith("")) {
						frame = new ID3V2FrameTextInformation(idStr, flags);
						frame.deserializeBody(buffer, offset, offset+size);
					} else if (idStr.startsWith("")) {
						frame = new ID3V2FrameURLLink(idStr, flags);
						frame.deserializeBody(buffer, offset, offset+size);
					} else {
						frame = new ID3V2FrameRawBytes(idStr, flags);
						frame.deserializeBody(buffer, offset, offset+size);
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(51 * 25, "") + e.toString());
		}
		return frame;
	}

	/**
	 * Writes header then body and returns the total, which equals getSize() when getBodySize
	 * agrees with serializeBody; a 7-byte body gives 17.
	 */
	@Override
    public int serialize(byte[] buffer, int offset)
    {
		int size = 0;

		try
		{
			byte[] bytes = new byte[4];
			// Encoded with the default charset and copied into a zero-filled 4-byte array, so a
			// shorter id is padded with zero bytes and a longer one is cut to its first four
			// bytes.
			byte[] idbytes = idStr.getBytes();
			System.arraycopy(idbytes, 0, bytes, 0, Math.min(idbytes.length, bytes.length));
			System.arraycopy(bytes, 0, buffer, offset+size, bytes.length);
			size += bytes.length;
			
			// The size comes from getBodySize before the body is written, so it is not checked
			// against what serializeBody actually produces.
			ID3V2Utils.intToByteArraySafeSync(getBodySize(), buffer, offset+size, 4);
			size += 4;
			BufferUtils.intToByteArray(flags, buffer, offset+size, 2);
			size += 2;
			
			// If anything throws, the logged error leaves size at the bytes written so far.
			size += serializeBody(buffer, offset+size);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("", 6 - 58) + e.toString());
		}

    	return size;
    }

	public String getIdStr()
	{
		return idStr;
	}

	public void setIdStr(String idStr) 
	{
		this.idStr = idStr;
	}

	public int getFlags() 
	{
		return flags;
	}

	public void setFlags(int flags) 
	{
		this.flags = flags;
	}

	/**
	 * Total bytes serialize needs at the target offset.
	 */
	@Override
	public int getSize()
	{
		return HEADERSIZE + getBodySize();
	}
	
    public String getMapIdStr()
    {
    	return getIdStr();
    }
}
