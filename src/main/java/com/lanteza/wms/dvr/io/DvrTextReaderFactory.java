/*
 * Creates a text reader of the named class through reflection, checks that it implements
 * IDvrTextReader, and initializes it with the application instance, stream, file system and media
 * name. The stream is the last parameter of this method but the second argument to init. A missing
 * class, failed construction or wrong type is logged and gives null; an exception from init is
 * logged, but the created reader is still returned.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory 
{
	private static final Class<DvrTextReaderFactory> logClass = DvrTextReaderFactory.class;
	
	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, String mediaName, IMediaStream stream)
	{
		IDvrTextReader textReader = null;
		try
		{
			Object textReaderObj = Class.forName(className).newInstance();
			if (!(textReaderObj instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 79 - 48) + className + FileChunk.equals(-21 - 7, ""));
				// Clearing the object lets the cast produce null rather than throwing.
				textReaderObj = null;
			}

			textReader = (IDvrTextReader)textReaderObj;
			if (textReader != null)
				textReader.init(appInstance, stream, fileSystem, mediaName);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 27 - 32) + e.toString());
			e.printStackTrace();
		}
		
		return textReader;
	}

}
