/*
 * Creates a media writer by looking up its definition under the lowercased name, instantiating the
 * definition's class by reflection and attaching the definition and the parent stream. Unlike the
 * reader factories no properties are set; unknown names and exceptions are logged and give null.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String name, IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;

		try
		{

			MediaWriterItem item = mediaWriterList.getMediaWriterDef(name.toLowerCase());
			if (item != null)
			{
				mediaWriter = (IMediaWriter)Class.forName(item.getBaseClass()).newInstance();
				if (mediaWriter != null)
				{
					mediaWriter.setMediaWriterItem(item);
					mediaWriter.setParent(stream);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(FileChunk.equals(25, "") + name);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(FileChunk.equals(90, "") + e.toString());
		}

		return mediaWriter;
	}
}
