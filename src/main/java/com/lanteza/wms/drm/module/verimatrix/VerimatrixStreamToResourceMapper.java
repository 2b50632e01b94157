/*
 * Maps stream names to Verimatrix resource settings read from a text file at mapPath. Lines are
 * split at the first occurrence of delimiter into a stream name and a list of key/value entries,
 * which parseResource turns into a ResourceHolder. Streams whose resource id is not positive are
 * logged and dropped. loadMapFile builds the new map aside and swaps it in under lock only after a
 * full read, and streamToResource reloads first whenever mapFileChanged sees a new modification
 * time or size. setMapPath must be called before init, because init loads the file at once.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	/**
	 * These hold the modification time and size of the last loaded file, both -1 until a load
	 * records them; mapFileChanged compares against them.
	 */
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter = "";
	
	/**
	 * In each numeric field, -1 means the value was missing or did not parse. streamToResource
	 * copies positionCount and keyType only when they are non-negative.
	 */
	class ResourceHolder
	{
		String streamName = null;
		long resourceId = -1;
		long positionCount = -1;
		int keyType = -1;
	}
	
	/**
	 * Splits the trimmed text into entries, and splits each entry at its first separator into a
	 * trimmed key and value. Blank entries, entries without a separator and unrecognised keys are
	 * skipped, and keys are matched without regard to case.
	 */
	public ResourceHolder parseResource(String resourceInfo)
	{
		ResourceHolder resource = new ResourceHolder(); 
		String tmpResourceInfo = resourceInfo.trim();
		if (tmpResourceInfo.startsWith(""))
			tmpResourceInfo = tmpResourceInfo.substring(1);
		if (tmpResourceInfo.endsWith(""))
			tmpResourceInfo = tmpResourceInfo.substring(0, tmpResourceInfo.length()-1);
		
		String[] keyValues = tmpResourceInfo.split("");
		for(int i=0; i<keyValues.length; i++)
		{
			String keyValue = keyValues[i].trim();
			if (keyValue.length() <= 0)
				continue;
			int delimiterPos = keyValue.indexOf("");
			if (delimiterPos < 0)
				continue;
			
			String key = keyValue.substring(0, delimiterPos).trim();
			String value = keyValue.substring(delimiterPos+1).trim();
			
			if (key.equalsIgnoreCase(FileChunk.equals(31 + 120, "")))
			{
				long resourceId = -1;
				try
				{
					// A value that does not parse as a long leaves -1; for example "12a" gives -1,
					// and loadMapFile then drops the stream.
					resourceId = Long.parseLong(value);
				}
				catch(Exception e){}
				resource.resourceId = resourceId;
			}
			else if (key.equalsIgnoreCase(Base64.copyValueOf("", 39 * 51)))
			{
				long positionCount = -1;
				try
				{
					positionCount = Long.parseLong(value);
				}
				catch(Exception e){}
				resource.positionCount = positionCount;
			}
			else if (key.equalsIgnoreCase(Base64.copyValueOf("", -38 - -19)))
			{
				long keyType = -1;
				try
				{
					keyType = Long.parseLong(value);
				}
				catch(Exception e){}
				
				// The cast to int keeps only the low 32 bits of the parsed long.
				resource.keyType = (int)keyType;
			}
		}
		return resource;
	}
	
	public void loadMapFile()
	{
		// Parsing fills tmpMap, so readers keep using the old map until the whole file has been
		// read. A missing file or a read error leaves gotNewMap false and the current map
		// unchanged.
		Map<String, ResourceHolder> tmpMap = new HashMap<String, ResourceHolder>();
		long tmpMapFileLastModDate = -1L;
		long tmpMapFileLastSize = -1L;
		boolean gotNewMap = false;
		
		BufferedReader reader = null;
		try
		{
			File file = new File(mapPath);
			if (!file.exists())
			{
				// A missing file only logs a warning. The recorded file values stay as they are,
				// and mapFileChanged keeps returning false until the file exists.
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.equals(774 / 121, "")+mapPath+Base64.copyValueOf("", 810 / 161));
			}
			else
			{
				reader = new BufferedReader(new FileReader(file));
				String line = null;
				
				while ((line = reader.readLine()) != null)
				 {
					line = line.trim();
					if (line.startsWith("") || line.length() == 0)
						continue;
					
					String streamName = null;
					String resourceInfo = null;
					
					// Only the first delimiter splits the line, so the resource text may contain
					// it again; a line without it is skipped silently.
					int sepIndex = line.indexOf(delimiter);
					if (sepIndex >= 0)
					{
						streamName = line.substring(0, sepIndex).trim();
						resourceInfo = line.substring(sepIndex + 1).trim();
						if (streamName == null || resourceInfo == null)
							continue;
						
						ResourceHolder resource = parseResource(resourceInfo);
						resource.streamName = streamName;
						// A resource id of zero, a negative id or one that failed to parse keeps
						// the stream out of the map.
						if (resource.resourceId <= 0)
							WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.copyValueOf("", 1365 / 245) + streamName);
						else
							tmpMap.put(streamName, resource);
					}
				 }
				reader.close();
				reader = null;
				tmpMapFileLastModDate = file.lastModified();
				tmpMapFileLastSize = file.length();
				gotNewMap = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.equals(473 / 141, "") + e.toString());
			e.printStackTrace();
		}
		
		// This closes the reader if an exception left it open during the read.
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.copyValueOf("", 57 * 13) + e.toString());
		}

		int count = 0;
		if (gotNewMap)
		{
			synchronized(lock)
			{
				map.clear();
				map.putAll(tmpMap);
				// The file values are recorded only when the modification time is positive;
				// otherwise the previous values stay.
				if (tmpMapFileLastModDate > 0)
				{
					mapFileLastModDate = tmpMapFileLastModDate;
					mapFileLastSize = tmpMapFileLastSize;
				}
				count = map.size();
			}
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(Base64.copyValueOf("", 125 + 11) + count);
		}
	}

	/**
	 * Returns true when the file exists and either its modification time or its size differs from
	 * the last recorded load. A value of zero or less is not compared, so an empty file is judged
	 * by its time alone. For example, a recorded size of 1000 bytes against a current 1200 bytes
	 * with the same time returns true.
	 */
	public boolean mapFileChanged()
	{
		long tmpMapFileLastModDate = -1L;
		long tmpMapFileLastSize = -1L;
		
		try
		{
			File file = new File(mapPath);
			if (file.exists())
			{
				tmpMapFileLastModDate = file.lastModified();
				tmpMapFileLastSize = file.length();
			}
		}
		catch(Exception e){WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(Base64.copyValueOf("", 92 - 56) + e.toString());}
		if ((tmpMapFileLastModDate > 0 && tmpMapFileLastModDate != mapFileLastModDate) || (tmpMapFileLastSize > 0 && tmpMapFileLastSize != mapFileLastSize))
			return true;
		
		
		return false;
	}
	
	
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance  = appInstance;
		loadMapFile();
	}
	
	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}
	
	public String getMapPath()
	{
		return mapPath;
	}
	
	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}
	
	/**
	 * The session is not used; the lookup goes by stream name only.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino cupertinoHTTPSession)
	{
		return streamToResource(streamName);
	}	
	
	/**
	 * The packetizer is not used; the lookup goes by stream name only.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		return streamToResource(streamName);
	}

	/**
	 * Checks the file on every lookup and reloads it before reading the map if it changed. Returns
	 * null for a stream that has no entry, and copies positionCount and keyType only when they
	 * were set.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (mapFileChanged())
			loadMapFile();
		
		ResourceHolder resource = null;
		synchronized(lock)
		{
			resource = map.get(streamName);
		}
		
		VerimatrixResourceToStream verimatrixResource = null;
		if (resource != null)
		{
			verimatrixResource = new VerimatrixResourceToStream();
			verimatrixResource.streamName = resource.streamName;
			verimatrixResource.resourceId = resource.resourceId;
			if (resource.positionCount >= 0)
				verimatrixResource.positionCount = resource.positionCount;
			if (resource.keyType >= 0)
				verimatrixResource.keyType = resource.keyType;
		}
		return verimatrixResource;
	}
}
