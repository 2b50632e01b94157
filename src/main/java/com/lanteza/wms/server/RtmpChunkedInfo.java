/*
 * Incremental parser for chunked framing in a MINA buffer: each chunk is a hexadecimal size line
 * ended by CR LF, then that many data bytes and another CR LF. skipBytes keeps the data bytes
 * still to pass over between calls, so a chunk split across buffers is skipped in pieces.
 * processBytes returns one of the four status constants.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo
{
	public static final int PROCESS_MSG_COMPLETE = 0;
	public static final int PROCESS_MSG_CONTINUE = 1;
	public static final int PROCESS_MSG_NEEDDATA = 2;
	public static final int PROCESS_MSG_PROBLEM = 3;

	public int skipBytes = 0;

	public int processBytes(ByteBuffer inBuffer, int pos)
	{
		int status = PROCESS_MSG_CONTINUE;
		// The limit is the end of readable data; pos is an absolute index into the buffer.
		int bytesAvail = inBuffer.limit();
		// Saved so a NEEDDATA result can put the counter back as it was on entry.
		int saveSkipBytes = skipBytes;

		while (pos < bytesAvail)
		{
			if (skipBytes > 0)
			{
				// Skips at most what the buffer holds: with skipBytes 28 and 10 bytes left, 10 are
				// consumed, 18 stay owed, and the call ends with CONTINUE.
				int consume = skipBytes;
				if (consume > bytesAvail - pos)
					consume = bytesAvail - pos;

				skipBytes -= consume;
				pos += consume;
			}

			if (pos >= bytesAvail)
				break;

			if (skipBytes <= 0)
			{
				int sizeStartPos;
				int sizeEndPos;
				boolean foundMatch = false;

				// Stops one byte short of the end so the read at sizeStartPos + 1 stays inside the
				// limit.
				for (sizeStartPos = pos; sizeStartPos < bytesAvail - 1; sizeStartPos++)
				{
					if (inBuffer.get(sizeStartPos + 0) == 13 && inBuffer.get(sizeStartPos + 1) == 10)
					{
						sizeEndPos = sizeStartPos;
						int sizeLen = sizeEndPos - pos;
						// A CR LF right at pos means an empty size line, which is logged as a
						// warning.
						if (sizeLen <= 0)
						{
							status = PROCESS_MSG_PROBLEM;
							pos = sizeStartPos + 2;
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(FileChunk.equals(21 * 23, ""));
							break;
						}

						byte[] sizeBytes = new byte[sizeLen];
						for (int i = 0; i < sizeBytes.length; i++)
						{
							sizeBytes[i] = inBuffer.get(pos + i);
						}

						int size = -1;
						String sizeStr = "";
						try
						{
							sizeStr = new String(sizeBytes);
							int extensionPos = sizeStr.indexOf("");
							if (extensionPos > 0)
								sizeStr = sizeStr.substring(0, extensionPos);
							// The size is hexadecimal: "1A" gives 26.
							size = Integer.parseInt(sizeStr, 16);
						}
						catch (Exception e)
						{
							status = PROCESS_MSG_PROBLEM;
							pos = sizeStartPos + 2;
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.copyValueOf("", 1046 / 167) + sizeStr);
							break;
						}

						// A zero size is the last chunk; the next CR LF after its size line ends
						// the message.
						if (size == 0)
						{
							boolean foundEndMarker = false;
							for (int i = sizeStartPos + 1; i < bytesAvail - 1; i++)
							{
								if (inBuffer.get(i + 0) == 13 && inBuffer.get(i + 1) == 10)
								{
									foundEndMarker = true;
									sizeStartPos = i;
									break;
								}
							}

							if (foundEndMarker)
							{
								status = PROCESS_MSG_COMPLETE;
								pos = sizeStartPos + 2;
								foundMatch = true;
							}

							// scanning goes on after the end marker
							continue;
						}
						else if (size < 0)
						{
							status = PROCESS_MSG_PROBLEM;
							pos = sizeStartPos + 2;
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(FileChunk.equals(315 / 82, "") + sizeStr);
							break;
						}

						// Chunk data plus its trailing CR LF: a size of 26 makes 28 bytes to skip.
						skipBytes = size + 2;

						pos = sizeStartPos + 2;
						foundMatch = true;
						break;
					}
				}

				// On CONTINUE the outer loop goes on to skip the chunk data just found.
				if (foundMatch)
				{
					if (status == PROCESS_MSG_COMPLETE)
					{
						break;
					}
					if (status == PROCESS_MSG_PROBLEM)
					{
						break;
					}
				}
				else
				{
					// No complete size line is in the buffer yet.
					status = PROCESS_MSG_NEEDDATA;
					break;
				}
			}

			if (pos >= bytesAvail)
				break;

		}

		if (status == PROCESS_MSG_NEEDDATA)
		{
			skipBytes = saveSkipBytes;
		}

		return status;
	}

}
