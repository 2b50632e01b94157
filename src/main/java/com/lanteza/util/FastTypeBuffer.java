/*
 * Holds a table of fixed-size entries, each split into dataSize-byte fields, and reads fields as
 * ints or longs by entry index and field offset. The table sits either wholly in data or behind a
 * random-access reader, in which case locateEntry pages one buffer-sized chunk at a time into data
 * and records it in currChunk. For paged use, set the sizes, totalSize, the reader and the start
 * position, then call allocateBuffer. After that, a generated index of each chunk's last key lets
 * the binary searches go straight to one chunk. Every seek and read on the reader runs under lock.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;

import java.util.SortedMap;
import java.util.TreeMap;

public class FastTypeBuffer
{
	public static final int DEFAULT_BUFFER_SIZE = 16384;

	protected byte data[] = null;
	/**
	 * A field at offset k of entry i starts at byte i*entrySize + k*dataSize, e.g. 8-byte entries
	 * with 4-byte fields put entry 3, field 1 at byte 28.
	 */
	protected int entrySize = 4;
	protected int dataSize = 4;
	/**
	 * Total table bytes across all chunks; -1 until setData or setTotalSize.
	 */
	protected int totalSize = -1;
	protected long randomAccessReaderStartPos = -1L;
	protected IRandomAccessReader randomAccessReader = null;
	protected int bufferSize = DEFAULT_BUFFER_SIZE;
	/**
	 * Set by allocateBuffer; zero until then.
	 */
	protected int entriesPerBuffer = 0;
	/**
	 * -1 means no chunk is loaded, which forces the next locateEntry to read.
	 */
	protected int currChunk = -1;
	/**
	 * Maps the last key of each chunk to the index of that chunk's first entry.
	 */
	protected SortedMap searchIndex = null;
	protected Object lock = new Object();
	protected String name = FileChunk.equals(461/68, "sicge|b");

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
		totalSize = data.length;		
	}

	public int getEntrySize()
	{
		return entrySize;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public long getLong(int index)
	{
		return getLong(index, 0);
	}

	public long getLong(int index, int offset)
	{
		if (data == null)
			return 0;

		// In paged mode the decode stays inside the lock, so no other thread can swap the chunk
		// between locateEntry and the read.
		if (randomAccessReader != null)
		{
			int chunkIndex = index;
			synchronized (lock)
			{
				chunkIndex = locateEntry(index);
				return BufferUtils.byteArrayToLong(data, (chunkIndex * entrySize)+(offset*dataSize), dataSize);
			}
		}
		else
			return BufferUtils.byteArrayToLong(data, (index * entrySize)+(offset*dataSize), dataSize);
	}

	public int getInt(int index)
	{
		return getInt(index, 0);
	}

	public int getInt(int index, int offset)
	{
		if (data == null)
			return 0;

		if (randomAccessReader != null)
		{
			int chunkIndex = index;
			synchronized (lock)
			{
				chunkIndex = locateEntry(index);
				return BufferUtils.byteArrayToInt(data, (chunkIndex * entrySize)+(offset*dataSize), dataSize);
			}
		}
		else
			return BufferUtils.byteArrayToInt(data, (index * entrySize)+(offset*dataSize), dataSize);
	}

	public long getRandomAccessReaderStartPos()
	{
		return randomAccessReaderStartPos;
	}

	public void setRandomAccessReaderStartPos(long randomAccessReaderStartPos)
	{
		this.randomAccessReaderStartPos = randomAccessReaderStartPos;
	}

	public int length()
	{
		return totalSize / entrySize;
	}

	public int binarySearchInt(int key)
	{
		return binarySearchInt(key, 0);
	}
	
	/**
	 * Entries must be sorted ascending on the field at offset. The result is the matching index,
	 * or -(insertion point + 1). E.g. keys 10,20,30 with key 25: mid 1 moves low to 2, then mid 2
	 * gives high 1 < low, so the result is -3.
	 */
	public int binarySearchInt(int key, int offset)
	{
		int low = 0;
		int high = length() - 1;
		int chunkIndex = 0;

		synchronized (lock)
		{

			// tailMap picks the first chunk whose last key is at least key. That chunk is paged
			// in, and low/high become positions inside it, with chunkIndex added back to every
			// result.
			if (searchIndex != null)
			{
				SortedMap subIndex = searchIndex.tailMap(new Integer(key));
				if (subIndex.isEmpty()) {
					return -(length() + 1);
				}
				int startIndex = (int) (subIndex.get(subIndex.firstKey()));
				chunkIndex = startIndex;
				locateEntry(startIndex);

				high = entriesPerBuffer - 1;

				// The last chunk may be short, e.g. 10 entries at 4 per chunk with startIndex 8
				// gives high 1.
				if (startIndex + high >= length())
				{
					high = length() - startIndex - 1;
				}
			}

			while (low <= high)
			{
				int mid = (low + high) / 2;
				int midVal = BufferUtils.byteArrayToInt(data, (mid * entrySize)+(offset*dataSize), dataSize);
	
				if (key < midVal)
				{
					high = mid - 1;
					if (high < low)
						return -(chunkIndex + mid + 1); // Key not found
				}
				else if (key > midVal)
				{
					low = mid + 1;
					if (low > high)
						return -(chunkIndex + mid + 2); // Key not found
				}
				else
					return chunkIndex + mid; // key found
			}
			// Reached only when the range is empty from the start, such as an empty table.
			return -1; // key not found.
		}
	}

	public int binarySearchLong(long key)
	{
		return binarySearchLong(key, 0);
	}

	/**
	 * Follows the same steps as binarySearchInt, but keys are decoded as longs.
	 */
	public int binarySearchLong(long key, int offset)
	{
		int low = 0;
		int high = length() - 1;
		int chunkIndex = 0;

		synchronized (lock)
		{

			if (searchIndex != null)
			{
				SortedMap subIndex = searchIndex.tailMap(new Long(key));
				if (subIndex.isEmpty()) {
					return -(length() + 1);
				}
				int startIndex = (int) (subIndex.get(subIndex.firstKey()));
				chunkIndex = startIndex;
				locateEntry(startIndex);

				high = entriesPerBuffer - 1;

				if (startIndex + high >= length())
				{
					high = length() - startIndex - 1;
				}
			}

			while (low <= high)
			{
				int mid = (low + high) / 2;
				long midVal = BufferUtils.byteArrayToLong(data, (mid * entrySize)+(offset*dataSize), dataSize);
	
				if (key < midVal)
				{
					high = mid - 1;
					if (high < low)
						return -(chunkIndex + mid + 1); // Key not found
				}
				else if (key > midVal)
				{
					low = mid + 1;
					if (low > high)
						return -(chunkIndex + mid + 2); // Key not found
				}
				else
					return chunkIndex + mid; // key found
			}
			return -1; // key not found.
		}
	}

	public IRandomAccessReader getRandomAccessReader()
	{
		return randomAccessReader;
	}

	/**
	 * Using the reader as the lock means buffers that share one reader also share one lock, so
	 * their seeks and reads cannot interleave.
	 */
	public void setRandomAccessReader(IRandomAccessReader randomAccessReader)
	{
		this.randomAccessReader = randomAccessReader;
		if (this.randomAccessReader != null)
			lock = this.randomAccessReader;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void generateIntIndex()
	{
		generateIntIndex(0);
	}

	/**
	 * Reads only the last entry of each chunk into the front of data and maps its value to that
	 * chunk's first entry index. E.g. 10 entries at 4 per chunk reads entries 3, 7 and 9 and maps
	 * them to 0, 4 and 8. The reader and allocateBuffer must come first.
	 */
	public void generateIntIndex(int offset)
	{
		searchIndex = new TreeMap();
		int byteCount = 0;
		int entryCount = 0;
		int length = length();

		synchronized (lock)
		{
			do
			{
				int chunkSize = entriesPerBuffer - 1;

				if (entryCount + chunkSize >= length)
					chunkSize = length - entryCount - 1;

				randomAccessReader.seek(randomAccessReaderStartPos + byteCount + (chunkSize * entrySize));
				randomAccessReader.read(data, 0, entrySize);

				int entryVal = BufferUtils.byteArrayToInt(data, (offset*dataSize), dataSize);
	
				searchIndex.put(new Integer(entryVal), new Integer(entryCount));

				entryCount += entriesPerBuffer;
				byteCount += data.length;
			}
			while (byteCount < totalSize);
			// The reads overwrote data, so the loaded chunk is marked unknown.
			currChunk = -1;
		}
	}

	public void generateLongIndex()
	{
		generateLongIndex(0);
	}

	public void generateLongIndex(int offset)
	{
		searchIndex = new TreeMap();
		int byteCount = 0;
		int entryCount = 0;
		int length = length();

		synchronized (lock)
		{
			do
			{
				int chunkSize = entriesPerBuffer - 1;

				if (entryCount + chunkSize >= length)
					chunkSize = length - entryCount - 1;

				randomAccessReader.seek(randomAccessReaderStartPos + byteCount + (chunkSize * entrySize));
				randomAccessReader.read(data, 0, entrySize);

				long entryVal = BufferUtils.byteArrayToLong(data, (offset*dataSize), dataSize);
	
				searchIndex.put(new Long(entryVal), new Integer(entryCount));
				entryCount += entriesPerBuffer;
				byteCount += data.length;
			}
			while (byteCount < totalSize);
			currChunk = -1;
		}
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public int itemsPerChunk()
	{
		if (data != null)
			return data.length / entrySize;
		else
			return totalSize / entrySize;
	}

	/**
	 * Rounds up; e.g. 10 entries at 4 per buffer gives 2 full chunks plus a partial one, so 3.
	 */
	public int chunkCount()
	{
		int chunkCount = totalSize / entrySize / entriesPerBuffer;
		if (((totalSize / entrySize) % entriesPerBuffer) > 0)
			chunkCount++;
		return chunkCount;
	}

	/**
	 * Turns a table index into a position within data, paging in the chunk when it is not already
	 * loaded. E.g. 4 per buffer and index 9 give chunk 2, position 1. Without a reader it returns
	 * index unchanged.
	 */
	private final int locateEntry(int index)
	{
		int chunkIndex = index;
		if (randomAccessReader != null)
		{
			int chunkRequested = index / entriesPerBuffer;
			chunkIndex = index % entriesPerBuffer;
			if (currChunk != chunkRequested)
			{
				int readLength = data.length;
				// The last chunk is read only up to totalSize, e.g. 16-byte data, totalSize 40 and
				// chunk 2 read 8 bytes.
				if (((chunkRequested * data.length) + readLength) > totalSize)
					readLength = totalSize - (chunkRequested * data.length);
				randomAccessReader.seek(randomAccessReaderStartPos + (chunkRequested * data.length));
				randomAccessReader.read(data, 0, readLength);
				currChunk = chunkRequested;
			}
		}
		return chunkIndex;
	}

	public void allocateBuffer()
	{
		// Rounds bufferSize down to whole entries and caps it at totalSize; e.g. 16384 with
		// 12-byte entries gives 16380 bytes and 1365 entries per buffer.
		int bufferBytes = (bufferSize / entrySize) * entrySize;
		if (bufferBytes > totalSize)
			bufferBytes = totalSize;
		data = new byte[bufferBytes];
		entriesPerBuffer = bufferBytes / entrySize;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

}
