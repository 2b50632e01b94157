/*
 * Maps a stream name to a file under the application's stream storage path. getPath turns the name
 * into a path; the read variant probes several candidate names, while the write variant creates
 * intermediate directories and always appends a dot and the extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	/**
	 * A given extension is used as is; only a null one is resolved from the stream's own extension
	 * through the virtual host's media reader definitions.
	 */
	private final String resolveExtension(IMediaStream stream, String extension)
	{
		String newExtension = extension;
		if (newExtension == null)
		{
			String ext = stream.getExt().toLowerCase();
			MediaReaderItem mri = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext);
			newExtension = mri.getFileExtension();
		}
		return newExtension;
	}

	public String getPath(IMediaStream stream, String name, boolean checkDirExists)
	{
		String fullPath = name.replace("\\", "/");
		String rootDirectory = stream.getStreams().getAppInstance().getStreamStoragePath();
		// A name containing this marker becomes one sanitized file name under the root instead of
		// a nested path.
		if (fullPath.indexOf(FileChunk.equals(559, "5?>")) >= 0)
		{
			rootDirectory += File.separatorChar + FileUtils.toValidFilename(fullPath);
		}
		else
		{
			String[] elements = fullPath.split(Base64.copyValueOf("", 5));

			for (int idx = 0; idx < elements.length; idx++)
			{
				rootDirectory += File.separatorChar + FileUtils.toValidFilename(elements[idx]);

				// Only elements before the last become directories, since the last one is the file
				// name; mkdir creates one level per step and failures are ignored.
				if (checkDirExists && idx < elements.length - 1)
				{
					File dir = new File(rootDirectory);
					if (!dir.exists())
					{
						try
						{
							dir.mkdir();
						}
						catch (Exception e)
						{
						}
					}
				}
			}

		}

		return rootDirectory;
	}

	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForRead(IMediaStream stream, String streamName, String streamExt, String streamQueryStr)
	{
		String rootDirectory = getPath(stream, streamName, false);

		File f = null;

		f = new File(rootDirectory);
		// Probing order, e.g. root "/content/sample" and ext "mp4": "/content/sample" itself, then
		// "/content/sample.mp4", then "/content/samplemp4"; a directory never counts as a match.
		if (!f.exists() || f.isDirectory())
		{

			String ext = resolveExtension(stream, streamExt);

			f = new File(rootDirectory + "." + ext);
			if (!f.exists() || f.isDirectory())
			{
				f = new File(rootDirectory + ext);
				if (!f.exists() || f.isDirectory())
				{
					// When nothing exists, these two extensions get a path ending in a dot and the
					// extension without doubling it, and others fall back to the bare root; the
					// returned file may not exist.
					if (ext.equalsIgnoreCase(FileChunk.equals(47, "")) || ext.equalsIgnoreCase(FileChunk.equals(-19, " >|")))
					{
						if (rootDirectory.toLowerCase().endsWith("." + ext.toLowerCase()))
						{
							f = new File(rootDirectory);
						}
						else
						{
							f = new File(rootDirectory + "." + ext);
						}
					}
					else
					{
						f = new File(rootDirectory);
					}
				}
			}
		}

		return f;
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForWrite(IMediaStream stream, String streamName, String streamExt, String streamQueryStr)
	{
		String rootDirectory = getPath(stream, streamName, true);

		String ext = resolveExtension(stream, streamExt);

		return new File(rootDirectory + "." + ext);
	}
}
