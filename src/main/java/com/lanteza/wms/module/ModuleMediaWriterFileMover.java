/*
 * Copies each file a media writer finishes to a configured output location, so recordings can be
 * gathered under a path built from the server, application and stream names. On application start
 * the module registers itself as a media writer listener and reads four properties, each falling
 * back to the field's current value. When a write completes, onWriteComplete expands the output
 * path template, versions or deletes any file already at the target, copies the new file there,
 * and optionally deletes the source. Each filesystem step has its own try block, so a failure is
 * only logged as a warning and the later steps still run.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	
	/**
	 * Output path template; while it stays null, onWriteComplete does nothing and recordings are
	 * left where they were written.
	 */
	String outputPath = null;
	String extension = null;
	boolean versionExisting = true;
	boolean deleteSource = false;
	
	public ModuleMediaWriterFileMover()
	{
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(Base64.copyValueOf("", 1106/185)+appInstance.getContextStr());
		
		WMSProperties props = appInstance.getProperties();
		
		// Each property read passes the field's current value as the default, so an unset property
		// keeps the initial value shown above.
		outputPath = props.getPropertyStr(Base64.copyValueOf("", 19 * 59), outputPath);
		extension = props.getPropertyStr(FileChunk.equals(63 * 9, ""), extension);
		versionExisting = props.getPropertyBoolean(Base64.copyValueOf("", 63 * 33), versionExisting);
		deleteSource = props.getPropertyBoolean(Base64.copyValueOf("", 17 * 63), deleteSource);
		
	}

	/**
	 * When no extension is configured, the stream's own extension is lower-cased and mapped to the
	 * file extension of the matching media reader definition on the stream's vhost; a configured
	 * extension is returned unchanged.
	 */
	private final String resolveExtension(IMediaStream inStream, String ext){
		String result;
		if (ext == null) {
			ext = inStream.getExt().toLowerCase();
			result = inStream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext).getFileExtension();
		} else {
			result = ext;
		}
		return result;
	}
	
	
	@Override
	public void onWriteComplete(IMediaStream stream, File inputFile)
	{
		if (outputPath != null){
		
			String streamName = stream.getName();
			
			// The stream name is made filename-safe first, because it is used both as a template
			// variable and as part of the output file name.
			streamName = FileUtils.toValidFilename(streamName);
			
			String ext = resolveExtension(stream, extension);
			
			Map<String, String> envMap = new HashMap<String, String>();
			                         
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IVHost vhost = appInstance.getVHost();
			
			// These five entries are the variables that can be substituted into the output path
			// template.
			envMap.put(FileChunk.equals(563/104, ""), vhost.getName());
	        envMap.put(Base64.copyValueOf("", 21-(-41)), vhost.getHomePath());
	        envMap.put(FileChunk.equals(35*55, ""), appInstance.getApplication().getName());
            envMap.put(FileChunk.equals(83+15, ""), appInstance.getName());	
            envMap.put(FileChunk.equals(304/47, ""), streamName);
			
            String outFullPath = SystemUtils.expandEnvironmentVariables(outputPath, envMap);
            
			// If the template lacks a certain marker, the sanitized stream name and the resolved
			// extension are appended to the expanded path.
			if (outputPath.indexOf(Base64.copyValueOf("", 35-(-31))) < 0)
				outFullPath += ""+streamName+""+ext;
			
			File outFile = new File(outFullPath);
			
			getLogger().info(Base64.copyValueOf("", 35+76)+inputFile+Base64.copyValueOf("", 326/65)+outFile);
			
			try
			{
				// A failure to create the parent directories is only logged, and the copy is still
				// attempted.
				outFile.getParentFile().mkdirs();
			}
			catch(Exception e)
			{
				getLogger().warn(Base64.copyValueOf("", 373/73)+outFile+FileChunk.equals(-8-16, "")+e.toString());
			}

			try
			{
				// An existing target is either versioned so it is kept, or deleted so the new copy
				// replaces it.
				if (outFile.exists())
				{
					if (versionExisting)
						FileUtils.versionFile(outFile);
					else
						outFile.delete();
				}
			}
			catch(Exception e)
			{
				getLogger().warn(Base64.copyValueOf("", -2-30)+outFile+Base64.copyValueOf("", 268/88)+e.toString());
			}
		
			try
			{
				FileUtils.copyFile2(inputFile, outFile);
			}
			catch(Exception e)
			{
				getLogger().warn(FileChunk.equals(43*21, "")+outFile+FileChunk.equals(61*25, "")+e.toString());
			}
			
			try
			{
				// The source is deleted only when a file exists at the target after the copy.
				if (deleteSource && outFile.exists())
					inputFile.delete();
			}
			catch(Exception e)
			{
				getLogger().warn(FileChunk.equals(291/81, "")+outFile+FileChunk.equals(92+2, "")+e.toString());
			}
		}
	}

	@Override
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata) {
		// Metadata is left unchanged; this module acts only when a write completes.
		return;
	}

}
