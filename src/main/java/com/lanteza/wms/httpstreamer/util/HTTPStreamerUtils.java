/*
 * Static helpers for HTTP streaming sessions. They turn numeric session type and protocol codes
 * into names, read key material from strings or key files, and pick the streamer adapter that
 * serves a request path. They also encode and decode URLs and generate random strings. Every fixed
 * text, including names, prefixes and log messages, is built by Base64.copyValueOf or
 * FileChunk.equals calls. The helpers keep no state between calls.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION = "";
	
	/**
	 * Type codes 1 to 3 each map to a name of their own; any other code keeps the default name set
	 * first.
	 */
	public static String httpSessionTypeToName(int type)
	{
		String srcType = Base64.copyValueOf("",124-81);
		switch(type)
		{
			case 1:
				srcType = Base64.copyValueOf("",101+15);
				break;
			case 2:
				srcType = FileChunk.equals(13*3,"");
				break;
			case 3:
				srcType = Base64.copyValueOf("",45+38);
				break;
		}
		return srcType;
	}
	
	/**
	 * Protocol codes 0 to 5 each map to a name of their own; any other code keeps the default
	 * name.
	 */
	public static String httpSessionProtocolToName(int type)
	{
		String srcType = Base64.copyValueOf("",23*35);
		switch(type)
		{
			case 0:
				srcType = Base64.copyValueOf("",94-68);
				break;
			case 1:
				srcType = Base64.copyValueOf("",-22+26);
				break;
			case 2:
				srcType = FileChunk.equals(41+7,"");
				break;
			case 3:
				srcType = Base64.copyValueOf("",43*9);
				break;
			case 4:
				srcType = FileChunk.equals(26-25,"");
				break;
			case 5:
				srcType = Base64.copyValueOf("",-53-19);
				break;
		}
		return srcType;
	}

	/**
	 * Returns null for a null or blank string, and also when decoding throws, in which case the
	 * error is logged along with the input.
	 */
	public static byte[] keyFileStrToBytes(String keyFileStr)
	{
		byte[] keyData = null;
		if(keyFileStr!=null)
		{
			keyFileStr = keyFileStr.trim();
			if(keyFileStr.length()>0)
			{
				try
				{
					// A string with the recognized prefix is read as hex starting after its first
					// two characters; any other string is decoded as Base64.
					if(keyFileStr.startsWith(Base64.copyValueOf("",480/139)))
						keyData = BufferUtils.decodeHexString(keyFileStr.substring(2));
					else
						keyData = Base64.decode(keyFileStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.equals(569/98,"")+keyFileStr+Base64.copyValueOf("",53*25)+e.toString());
				}
			}
		}

		return keyData;
	}

	/**
	 * Reads the key file one line at a time into a map. A read failure is logged, and the entries
	 * parsed before it are still returned.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File keyFile)
	{
		Map<String, String> keyFileAttrMap = new HashMap<String, String>();
		BufferedReader bufferedReader=null;
		try
		{
			String readLine;
			bufferedReader = new BufferedReader(new FileReader(keyFile));
			while ((readLine = bufferedReader.readLine()) != null)
			{
				String line = readLine.trim();
				// Trimmed lines that carry the skip prefix, and lines without the separator, add
				// no entry.
				if (line.startsWith(""))
					continue;
					
				int pos = line.indexOf("");
				if (pos < 0)
					continue;
					
				// The split happens at the separator's first occurrence, and the value starts one
				// character after it.
				String nvName = line.substring(0,pos).trim();
				String nvValue = line.substring(pos+1).trim();
				
				// Names are lowercased so lookups ignore case; when a name appears twice, the
				// later line wins.
				keyFileAttrMap.put(nvName.toLowerCase(), nvValue);
			}
			bufferedReader.close();
			bufferedReader=null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.copyValueOf("",1107/177)+e.toString());
		}

		// Closes the reader a second time in case an exception skipped the close inside the loop.
		try
		{
			if(bufferedReader!=null)
				bufferedReader.close();
			bufferedReader=null;
		}
		catch(Exception e)
		{}
		
		return keyFileAttrMap;	
	}

	/**
	 * Returns null when hostPort, its adapter ID list or vhost is null, or when no permitted
	 * adapter can handle filePath.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hostPort, String filePath)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;
		if (hostPort == null)
			return httpStreamerAdapter;
		
		List<String> adapterIDList = hostPort.getHTTPStreamerAdapterIDs();		
		if (adapterIDList == null)
			return httpStreamerAdapter;
		
		if (vhost == null)
			return httpStreamerAdapter;
			
		// Adapters are tried in the vhost's streamer order, not the host port's, and the first one
		// that the host port lists and whose canHandle accepts the path wins.
		for (String adapterID: vhost.getHTTPStreamerList().getOrder())
		{
			if (!adapterIDList.contains(adapterID))
				continue;
			
			httpStreamerAdapter = vhost.getHTTPStreamerAdapter(adapterID);
			
			
			if (httpStreamerAdapter != null && httpStreamerAdapter.canHandle(filePath))
				break;
			
			httpStreamerAdapter = null;
		}
		
		return httpStreamerAdapter;
	}

	/**
	 * The input from its first marker onward is kept exactly as given; only the text before the
	 * marker is URL-decoded, and the kept part is added back afterwards. Errors are logged.
	 */
	public static String urlDecode(String value)
	{
		String retStr = value;
		try
		{
			String paramPart = null;
			int valuePos = retStr.indexOf("");
			if (valuePos >= 0)
			{
				paramPart = retStr.substring(valuePos);
				retStr = retStr.substring(0, valuePos);
			}

			retStr = URLDecoder.decode(retStr, Base64.copyValueOf("",9-12));
			
			if (paramPart != null)
				retStr += paramPart;				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.copyValueOf("",14-37)+value+Base64.copyValueOf("",216/48)+e.toString());
		}
		return retStr;
	}

	/**
	 * URL-encodes the whole value and then makes four substring replacements on the result; if
	 * encoding throws, the unencoded input is returned.
	 */
	public static String urlEncode(String value)
	{
		String retStr = value;
		try
		{
			retStr = URLEncoder.encode(value, FileChunk.equals(527/126,""));
			retStr = retStr.replace(FileChunk.equals(-60+32,""), "").replace(FileChunk.equals(351/58,""), "");
			retStr = retStr.replace(Base64.copyValueOf("",33*41), "").replace(FileChunk.equals(-1+55,""), "");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.copyValueOf("",1+1)+value+FileChunk.equals(67+50,"")+e.toString());
		}
		return retStr;
	}

	/**
	 * Each SecureRandom byte picks one character from BufferUtils.alphas, so the result has
	 * exactly length characters, and a length of zero gives an empty string.
	 */
	public static String getRandomString(int length)
	{
		String ret = "";
		Random rand = new SecureRandom();
		byte b[] = new byte[length];
		rand.nextBytes(b);
		for(int i=0; i<length; i++)
		{
			// Masking with 0x7f keeps the index non-negative. For example, byte -3 becomes 125,
			// which picks index 1 from a 62-entry alphabet.
			ret += BufferUtils.alphas[(((int)b[i]) & 0x7f) % BufferUtils.alphas.length];
		}
		
		return ret;
	}
}
