/*
 * Creates a media reader for a file extension: the lowercased extension selects a definition, its
 * class is instantiated by reflection, and the reader receives the definition and a merged
 * property set before the application instance is notified. Any failure, including a null
 * extension or an unknown class, is logged and yields null.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String extension)
	{
		IMediaReader mediaReader = null;

		try
		{

			MediaReaderItem item = mediaReaderList.getMediaReaderDef(extension.toLowerCase());
			if (item != null)
			{
				mediaReader = (IMediaReader) Class.forName(item.getBaseClass()).newInstance();
				if (mediaReader != null)
				{
					WMSProperties props = new WMSProperties();
					WMSProperties.cloneProperties(item.getProperties(), props);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
					mediaReader.setMediaReaderItem(item);
					mediaReader.setProperties(props);
					// Notification comes last, so listeners see a reader that already has its
					// definition and properties.
					appInstance.notifyMediaReaderCreate(mediaReader);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.equals(33, "") + extension);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.copyValueOf("", -68) + e.toString());
		}

		return mediaReader;
	}
}
