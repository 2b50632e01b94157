/*
 * Builds a reader by reflection from className, calls init first, then gives it the stream's and
 * the client's byte counters when the reader counts bytes and a stream is given. Every failure is
 * logged and none is thrown.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Makes the random-access reader of the class that the application names and sets it up for one
 * media file of a stream.
 */
public class RandomAccessReaderFactory
{
	private static final Class<RandomAccessReaderFactory> logClass = RandomAccessReaderFactory.class;

	/**
	 * className needs a public no-argument constructor; a class that can't be found or made, or
	 * that isn't an IRandomAccessReader, logs an error and gives null.
	 */
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExt, IMediaStream stream)
	{
		IRandomAccessReader reader = null;
		try
		{
			Object readerObj = Class.forName(className).newInstance();
			if (!(readerObj instanceof IRandomAccessReader))
			{
				WMSLoggerFactory.getLogger(logClass).error("RandomAccessReaderFactory.createInstance: not an IRandomAccessReader: " + className);
				return null;
			}

			reader = (IRandomAccessReader)readerObj;
			reader.init(appInstance, stream, basePath, mediaName, mediaExt);
			// A null stream means no tracker is set, and the client tracker also needs
			// stream.getClient() to be non-null.
			if (reader instanceof ITrackRandomAccessReaderPerformance && stream != null)
			{
				((ITrackRandomAccessReaderPerformance)reader).setStreamIOTracker(stream.getMediaIOPerformance());
				IClient client = stream.getClient();
				if (client != null)
					((ITrackRandomAccessReaderPerformance)reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("RandomAccessReaderFactory.createInstance: " + e.toString());
		}
		return reader;
	}
}
