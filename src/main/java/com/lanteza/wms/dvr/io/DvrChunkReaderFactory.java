/*
 * Builds a chunk reader by creating the class named by className through reflection, checking that
 * it implements IDvrChunkReader, and initializing it with the application instance, stream, file
 * system and media name. If the reader also tracks I/O performance and a stream is given, it is
 * attached to the stream's media I/O counter and, when the stream has a client, to that client's
 * total I/O counter. A missing class, failed construction or wrong type is logged and gives null;
 * an exception from init is logged, but the reader already created is still returned.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{

	static private final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;

	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String mediaName)
	{
		IDvrChunkReader chunkReader = null;
		try
		{
			// Needs a public no-argument constructor; a missing class or a constructor that throws
			// goes to the catch block.
			Object chunkReaderObj = Class.forName(className).newInstance();
			if (!(chunkReaderObj instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(-8 - 45, "") + className + FileChunk.equals(-65 - -16, ""));
				// Clearing the object makes the cast below yield null instead of throwing
				// ClassCastException.
				chunkReaderObj = null;
			}

			chunkReader = (IDvrChunkReader) chunkReaderObj;
			if (chunkReader != null)
			{
				chunkReader.init(appInstance, stream, fileSystem, mediaName);
				if (chunkReader instanceof ITrackRandomAccessReaderPerformance)
				{
					// A null stream skips both trackers, which is what happens when
					// DvrChunkReaderUtils passes null.
					if (stream != null)
					{
						((ITrackRandomAccessReaderPerformance) chunkReader).setStreamIOTracker(stream.getMediaIOPerformance());

						IClient client = stream.getClient();
						if (client != null)
						{
							((ITrackRandomAccessReaderPerformance) chunkReader).setClientIOTracker(client.getTotalIOPerformanceCounter());
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 162 / 32) + e.toString());
			e.printStackTrace();
		}

		return chunkReader;
	}

}
