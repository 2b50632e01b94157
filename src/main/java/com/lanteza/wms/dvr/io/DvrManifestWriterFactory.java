/*
 * Creates the manifest persister named by classImplementor through reflection, checks that it
 * implements IDvrManifestPersister, and initializes it with the application instance, file system
 * and stream store. Unlike the chunk and text factories, it takes no stream or media name. A
 * missing class, failed construction or wrong type is logged and gives null; an exception from
 * init is logged, but the created persister is still returned.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	final private static Class<DvrManifestWriterFactory> logClass = DvrManifestWriterFactory.class;

	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String classImplementor, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		IDvrManifestPersister manifestWriter = null;
		try
		{
			Object manifestWriterObj = Class.forName(classImplementor).newInstance();
			if (!(manifestWriterObj instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 61 - 47) + classImplementor + FileChunk.equals(2013, ""));
				// Clearing the object makes the cast yield null rather than a ClassCastException.
				manifestWriterObj = null;
			}

			manifestWriter = (IDvrManifestPersister) manifestWriterObj;

			if (manifestWriter != null)
				manifestWriter.init(appInstance, fileSystem, store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 380 / 121) + e.toString());
			e.printStackTrace();
		}

		return manifestWriter;
	}

}
