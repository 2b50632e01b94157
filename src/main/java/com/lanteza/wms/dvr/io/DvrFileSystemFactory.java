/*
 * Creates the DVR file system implementation named by className through reflection, checks that it
 * is an IDvrFileSystem, and initializes it with the application instance, base path and stream
 * container. A missing class, failed construction or wrong type is logged and gives null. An
 * exception from init is logged, but the instance already created is still returned.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory 
{
	private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;
	
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String className, String basePath, String streamContainer)
	{
		IDvrFileSystem fileSystem = null;
		try
		{
			Object fileSystemObj = Class.forName(className).newInstance();
			if (!(fileSystemObj instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(942 / 202, "") + className + Base64.copyValueOf("", 39*49));
				// Clearing the object lets the cast below return null instead of throwing.
				fileSystemObj = null;
			}

			fileSystem = (IDvrFileSystem)fileSystemObj;
			if (fileSystem != null)
				fileSystem.init(appInstance, basePath, streamContainer);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 51 - -5) + e.toString());
			e.printStackTrace();
		}

		return fileSystem;
	}

}
