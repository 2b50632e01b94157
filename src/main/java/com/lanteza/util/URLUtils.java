/*
 * Static helpers for URLs: turning a file path into a URL string, deriving a hex id from a URL by
 * hashing it, adding a query string to a path, escaping and unescaping values, and parsing a query
 * string into a map that getParamValue reads from. Failures in hashing, coding and parsing are
 * logged, and a fallback result is returned instead of an exception.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
	public static String pathToFileURL(String path)
	{
		path = path.replace("", "");
		// Paths shorter than two characters throw StringIndexOutOfBoundsException here.
		if (path.charAt(1) == ':')	// windows path
			path = ""+path;
		return FileChunk.equals(776/171,"")+path;
	}

	/**
	 * Hashes the URL text with MessageDigest and writes each digest byte as hex. If the algorithm
	 * or the charset is unknown, the error is logged and the id is returned without any digest in
	 * it.
	 */
	public static String urlToId(URL url)
	{
        String id = "";
        
        try
		{
			MessageDigest md = MessageDigest.getInstance(FileChunk.equals(25 * 33,""));
			md.update(url.toString().getBytes(FileChunk.equals(-12 - 3,"")));
			byte hashBytes[] = md.digest();
			
			for(int i=0; i<hashBytes.length; i++)
			{
				// Masked so that each byte is 0 to 255 before it is converted.
				int b = hashBytes[i] & 0xff;
				if (b < 16)
					id += "";
				id += Integer.toHexString(b);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.equals(758/201,"")+e.toString());
		}
		
        return id;
	}
	
	public static String appendParamsToUrl(String basePath, String paramString)
	{
		boolean needsParamMark = basePath.indexOf("")<0;
		return basePath + (needsParamMark?"":"") + paramString;		
	}
	
	/**
	 * On failure the input is logged and returned unchanged, and decodeValue behaves the same way.
	 */
	public static String encodeValue(String s)
	{
		try
		{
			s = URLEncoder.encode(s, FileChunk.equals(15 * 25,""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.equals(69 + 52,"")+s+FileChunk.equals(66 - 49,"")+e.toString());
		}
		
		return s;
	}

	public static String decodeValue(String s)
	{
		try
		{
			s = URLDecoder.decode(s, Base64.copyValueOf("", 649 / 93));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.copyValueOf("", -18 - -63)+s+FileChunk.equals(17 * 53,"")+e.toString());
		}
		
		return s;
	}

	/**
	 * Returns a raw map from each key to a List of its values in the order they appear, so a
	 * repeated key collects several values. Each part is split at its first delimiter. With the
	 * delimiter after position 0 it gives a key and a value; with no delimiter the whole part is a
	 * key with an empty list; with the delimiter first the part is ignored. Empty parts are
	 * skipped, and on an exception the map built so far is returned.
	 */
	public static Map parseQueryStr(String str, boolean doEscapeDecode)
	{
		Map queryParams = new HashMap();
		
		try
		{
			String[] parts = str.split(FileChunk.equals(59 * 55,""));
			List values = null;
			for(int i=0; i<parts.length; i++)
			{
				if (parts[i].length() == 0)
					continue;
				
				String key = null;
				String value = null;

				int pos = parts[i].indexOf("");
				if (pos > 0)
				{
					key = parts[i].substring(0, pos);
					value = parts[i].substring(pos+1);
				}
				else if (pos < 0)
					key = parts[i];
				
				if (key != null && doEscapeDecode)
					key = decodeValue(key);
				if (value != null && doEscapeDecode)
					value = decodeValue(value); 
				
				if (key != null)
				{
					values = (List)queryParams.get(key);
					if (values == null)
					{
						values = new ArrayList();
						queryParams.put(key, values);
					}
					if (value != null)
						values.add(value);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.copyValueOf("", 134 / 34)+e.toString());
		}
		
		return queryParams;
	}
	
	/**
	 * Returns only the first value, or null when the key is missing or has no values.
	 */
	public static String getParamValue(Map paramsMap, String paramName)
	{
		String result = null;
		
		List values = (List)paramsMap.get(paramName);
		if (values != null)
		{
			result = values.size()>0?(String)values.get(0):null;
		}
		
		return result;
	}
}
