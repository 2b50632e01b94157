/*
 * Creates a media list reader for a file extension by looking up its definition under the
 * lowercased extension, instantiating the named class by reflection and giving it the definition
 * and a merged property set. Returns null when no definition exists or any step throws; both cases
 * are only logged.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String extension)
	{
		IMediaListReader mediaReader = null;

		try
		{

			MediaReaderItem item = mediaReaderList.getMediaReaderDef(extension.toLowerCase());
			if (item != null)
			{
				mediaReader = (IMediaListReader) Class.forName(item.getBaseClass()).newInstance();
				if (mediaReader != null)
				{
					// A fresh property object receives the definition's properties and then the
					// application's media reader properties, so the definition's own object is not
					// handed to the reader.
					WMSProperties props = new WMSProperties();
					WMSProperties.cloneProperties(item.getProperties(), props);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
					mediaReader.setMediaReaderItem(item);
					mediaReader.setProperties(props);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.equals(4, "") + extension);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.equals(-16, "") + e.toString());
		}

		return mediaReader;
	}
}
