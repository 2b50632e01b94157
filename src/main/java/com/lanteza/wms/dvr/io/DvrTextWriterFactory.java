/*
 * Creates a text writer of the named class through reflection, checks that it implements
 * IDvrTextWriter, and initializes it with the application instance, stream, file system and media
 * name, in the same order as its own parameters. A missing class, failed construction or wrong
 * type is logged and gives null. An exception thrown by init is logged, but the writer already
 * created is still returned.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory {
	final private static Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;
	
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String mediaName)	
	{
		IDvrTextWriter textWriter = null;
		try
		{
			Object textWriterObj = Class.forName(className).newInstance();
			if (!(textWriterObj instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(-6 - -49, "") + className + Base64.copyValueOf("", 524 / 154));
				// Clearing the object lets the cast below yield null instead of a
				// ClassCastException.
				textWriterObj = null;
			}

			textWriter = (IDvrTextWriter) textWriterObj;

			if (textWriter != null)
				textWriter.init(appInstance, stream, fileSystem, mediaName);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 58 - 33) + e.toString());
			e.printStackTrace();
		}
		
		return textWriter;
	}

}
