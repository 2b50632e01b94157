/*
 * Creates the chunk writer named by className through reflection, checks that it implements
 * IDvrChunkWriter and initializes it with the application instance, stream, file system and media
 * name. Unlike the reader factory, it attaches no I/O performance trackers. A missing class,
 * failed construction or wrong type is logged and gives null; an exception from init is logged,
 * but the created writer is still returned.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{

	final private static Class<DvrChunkWriterFactory> logClass = DvrChunkWriterFactory.class;

	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String mediaName)
	{
		IDvrChunkWriter chunkWriter = null;
		try
		{
			Object chunkWriterObj = Class.forName(className).newInstance();
			if (!(chunkWriterObj instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 325 / 67) + className + FileChunk.equals(63 * 7, ""));
				// Clearing the object lets the cast produce null rather than a ClassCastException.
				chunkWriterObj = null;
			}

			chunkWriter = (IDvrChunkWriter) chunkWriterObj;

			if (chunkWriter != null)
				chunkWriter.init(appInstance, stream, fileSystem, mediaName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 473) + e.toString());
			e.printStackTrace();
		}

		return chunkWriter;
	}

}
