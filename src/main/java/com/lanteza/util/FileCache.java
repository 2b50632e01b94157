/*
 * Keeps a local disk cache of downloaded URLs under one base directory, naming each cached file by
 * a hex digest of the URL text. getInstance hands out one shared instance. setBasePath must run
 * before any path method, since every path is built from basePath. cacheURL downloads only when
 * the cache file is missing, and getFile returns the cached file or null.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

public final class FileCache
{
	private static FileCache instance = null;
	
	private File basePath = null;
	

	public static FileCache getInstance()
	{
		if(instance == null)
			instance = new FileCache();
		return instance;
	}
	
	public void setBasePath(File basePath)
	{
		this.basePath = basePath;
		
		// mkdir creates only the last directory level, so a missing parent leaves the directory
		// uncreated.
		if(!this.basePath.exists())
			this.basePath.mkdir();
	}
	
	public String getCacheName(URL url)
	{
		String cacheName = "";
		try
		{	
			MessageDigest digest = MessageDigest.getInstance(FileChunk.equals(23 * 51, ""));
			digest.update(url.toString().getBytes(FileChunk.equals(87 - 75, "")));
			byte[] hashBytes = digest.digest();
		
			String strDigest = "";
			// Each digest byte becomes its hex text. On any exception the error is logged and the
			// name keeps its initial value.
			int len = hashBytes.length; 
			for (int i = 0; i < len; i++) 
			{
				int b = (hashBytes[i] & 0xFF);
				if(b < 16)
					strDigest += "";
				strDigest += Integer.toHexString(b);
			}
			cacheName = strDigest;
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(FileChunk.equals(37 * 33, "")+e.toString());
		}
		
		return cacheName;
	}
	
	public String urlToPath(URL url)
	{
		String cacheName = getCacheName(url);
		String localPath = basePath.toString() + File.separatorChar + cacheName;
		return localPath;
	}
	
	private final String getCachePath(URL url)
	{
		String cacheName = getCacheName(url);
		String localPath = basePath.toString() + File.separatorChar + "" + cacheName;
		return localPath;		
	}
	
	public File getFile(URL url)
	{
		File file = new File(urlToPath(url));
		if(file.exists())
			return file;
		return null;
	}
	
	public void cacheURL(URL url)
	{
		try
		{
			BufferedInputStream inbuff = null;
			BufferedOutputStream outbuff = null;
						
			File localFile = new File(urlToPath(url));	
			// An existing cache file is never refreshed, so content that changes behind the same
			// URL stays stale.
			if(!localFile.exists())
			{
				URLConnection urlConn = url.openConnection();
				inbuff = new BufferedInputStream(urlConn.getInputStream());			
		
				File tempFile = new File(getCachePath(url));					
				outbuff = new BufferedOutputStream(new FileOutputStream(tempFile)); 
				
				byte[] data = new byte[10240];
						
				int cnt = 0;
				// read returns -1 only at end of stream. Reads that return zero bytes are skipped
				// and the loop continues.
				do
				{
					cnt = inbuff.read(data);
					if (cnt > 0) 
						outbuff.write(data,0,cnt);
				}
				while (cnt != -1);
				
				inbuff.close();
				outbuff.flush();
				outbuff.close();
								
				WMSLoggerFactory.getLogger(FileCache.class).error(Base64.copyValueOf("", 97 + 68) + getCacheName(url) + "" + url.toString());
						
				tempFile.renameTo(localFile);
			}		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FileCache.class).error(Base64.copyValueOf("", 88 + 51) + e.toString());		
		}
	}
	
}
