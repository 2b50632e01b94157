/*
 * Stand-in (stubs/): see Header. Reads MPEG audio frames from the server's random access reader.
 */
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

/**
 * Reads MPEG audio frames one by one from the reader's current position: a frame header, then
 * its body into frame_bytes (framesize bytes). An ID3v2 tag at the start is skipped, and an
 * ID3v1 tag at the end (tail_size) is not read as frames.
 */
public final class Bitstream
{
	public static final int MAX_FRAME_SIZE = 2881;
	public static final int ID3V1_SIZE = 128;

	private IRandomAccessReader reader = null;
	private Header firstHeader = null;
	private int headerPos = -1;
	private int tailSize = -1;
	private byte[] four = new byte[4];

	/** The body of the current frame. */
	public byte[] frame_bytes = new byte[MAX_FRAME_SIZE];
	/** The length of the current frame's body. */
	public int framesize = 0;

	/**
	 * Takes the server's IRandomAccessReader, unlike JLayer's Bitstream, whose constructor takes
	 * an InputStream.
	 */
	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	private int readByte()
	{
		byte[] one = new byte[1];
		return reader.read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
	}

	// the length of an ID3v2 tag at the reader's position (0 if none); the position is kept
	private int id3v2Length()
	{
		long pos = reader.getFilePointer();
		byte[] tag = new byte[10];
		int got = reader.read(tag, 0, 10);
		reader.seek(pos);
		if (got < 10 || tag[0] != 'I' || tag[1] != 'D' || tag[2] != '3')
			return 0;
		int size = ((tag[6] & 0x7F) << 21) | ((tag[7] & 0x7F) << 14) | ((tag[8] & 0x7F) << 7) | (tag[9] & 0x7F);
		return 10 + size + ((tag[5] & 0x10) != 0 ? 10 : 0);
	}

	/**
	 * The size of the trailing ID3v1 tag: 128 bytes, or 0 when there is none.
	 */
	public int tail_size()
	{
		if (tailSize < 0)
		{
			tailSize = 0;
			long length = reader.length();
			if (length >= ID3V1_SIZE)
			{
				long pos = reader.getFilePointer();
				byte[] tag = new byte[3];
				reader.seek(length - ID3V1_SIZE);
				if (reader.read(tag, 0, 3) == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
					tailSize = ID3V1_SIZE;
				reader.seek(pos);
			}
		}
		return tailSize;
	}

	/**
	 * The file position of the first frame header, once the first frame is read.
	 */
	public int header_pos()
	{
		return headerPos;
	}

	/**
	 * Goes back to the first frame.
	 */
	public void rewind()
	{
		reader.seek(headerPos >= 0 ? headerPos : 0);
	}

	/**
	 * Reads the next frame; null at the end of the frames.
	 */
	public Header readFrame()
	{
		if (firstHeader == null && reader.getFilePointer() == 0)
			reader.seek(id3v2Length());
		long end = reader.length() - tail_size();
		long pos = reader.getFilePointer();
		if (pos + 4 > end || reader.read(four, 0, 4) < 4)
			return null;
		int bits = ((four[0] & 0xFF) << 24) | ((four[1] & 0xFF) << 16) | ((four[2] & 0xFF) << 8) | (four[3] & 0xFF);
		while (!Header.isHeader(bits) || (firstHeader != null && !firstHeader.sameStream(bits)))
		{
			if (pos + 4 >= end)
				return null;
			int b = readByte();
			if (b < 0)
				return null;
			bits = (bits << 8) | b;
			pos++;
		}
		Header header = Header.parse(bits);
		framesize = header.framesize;
		if (framesize > frame_bytes.length)
			frame_bytes = new byte[framesize];
		int got = framesize <= 0 ? 0 : reader.read(frame_bytes, 0, framesize);
		if (got < framesize)
			return null;
		if (firstHeader == null)
		{
			firstHeader = header;
			headerPos = (int) pos;
			header.parseVBR(frame_bytes, framesize);
		}
		return header;
	}

	/**
	 * Done with the current frame.
	 */
	public void closeFrame()
	{
	}

	/**
	 * Only drops the reader and does not close it, unlike JLayer's Bitstream, whose close closes
	 * its input stream.
	 */
	public void close()
	{
		reader = null;
	}
}
