/*
 * Performs simple HTTP requests through java.net.URLConnection, saving the response body either to
 * a file or to a byte array. It also offers stateless helpers for query strings, comma-separated
 * header values, Set-Cookie strings and status-code text. Both request methods follow the same
 * order: open the connection, set each request header, write any body, then read the response in
 * 64 KB chunks. The two cookie formatters share only COOKIEDATEFORMAT, a FastDateFormat fixed to
 * GMT that can be used from several threads at once.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils {

	/**
	 * Cookie expiry dates are formatted in GMT using the pattern string given here and
	 * SystemUtils.defaultLocale.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(Base64.copyValueOf("", 51 * 33), TimeZone.getTimeZone("GMT"), SystemUtils.defaultLocale);

	/**
	 * Returns true only when the whole response has been copied into destFile; any exception while
	 * connecting, uploading or downloading gives false. headerList is a raw List whose elements
	 * are cast to Map<String,String>, so an element of another type throws ClassCastException,
	 * which is caught and gives false.
	 */
	public static boolean HTTPRequestToFile(File destFile, String strURL, String method, String postData, List headerList) {
		try {
			// Any earlier file is removed first, so a request that fails before the output file is
			// opened leaves no old content at destFile. A failed delete is only logged and the
			// request still goes ahead.
			if (destFile.exists())
				destFile.delete();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(FileChunk.equals(31 * 33, "")+destFile+FileChunk.equals(61 * 55, "").concat(e.toString()));
		}

		try {
			DataInputStream inData = null;
			DataOutputStream outData = null;

			URL url = new URL(strURL);
			URLConnection connection = url.openConnection();
			connection.setDoInput(true);
			// Output must be enabled before connecting, because getOutputStream is refused when
			// doOutput is false. Any body must then be written before getInputStream starts
			// reading the response.
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			// setRequestProperty replaces existing values, so when two maps in the list hold the
			// same header name, the later map's value is the one sent.
			if (headerList != null)
			{
				for(Map<String,String> headerMap : (List<Map<String,String>>) headerList)
				{
					for(String headerName : headerMap.keySet())
					{
						connection.setRequestProperty(headerName, headerMap.get(headerName));
					}
				}
			}

			if (postData != null)
			{
				// An unknown charset name here throws UnsupportedEncodingException, which the
				// outer catch turns into a false result.
				byte[] postBytes = postData.getBytes(FileChunk.equals(13 * 21, ""));
				outData = new DataOutputStream(connection.getOutputStream());
				outData.write(postBytes);
	
				outData.flush();
				outData.close();
				outData = null;
			}

			inData = new DataInputStream(connection.getInputStream());
			// Opening with append=false truncates any file still present, so the result holds only
			// this response.
			DataOutputStream out = new DataOutputStream(new FileOutputStream(destFile, false));
			
			int bufferSize = 64*1024;
			byte[] buf = new byte[bufferSize];
			while (true) {
				// read returns at most bufferSize bytes, or -1 at end of stream. Only the count
				// actually read is written, so a final read of 1000 bytes writes just those 1000
				// bytes.
				int ret = inData.read(buf, 0, bufferSize);
				if (ret == -1)
					break;

				out.write(buf, 0, ret);
				// Pauses 1 ms after each chunk; a 1 MB body read in full 64 KB chunks takes 16
				// chunks, so about 16 ms is added. An interrupt throws InterruptedException, which
				// is caught and gives false.
				Thread.sleep(1);
			}

			out.close();
			inData.close();
			inData = null;
			return true;

		} catch (Exception e) {
		}
		
		return false;
	}

	/**
	 * A sizeLimit of 0 turns off the limit check, and a null respHeaderMap means no response
	 * headers are collected.
	 */
	public static byte[] HTTPRequestToByteArray(String strURL, String method, String postData, Map<String, String> headerMap)
	{
		return HTTPRequestToByteArray(strURL, method, postData, headerMap, null, 0);
	}
	
	/**
	 * Returns the response body, or null after logging when anything throws. An empty body gives a
	 * zero-length array, so null means only failure.
	 */
	public static byte[] HTTPRequestToByteArray(String strURL, String method, String postData, Map<String, String> headerMap, Map<String,List<String>> respHeaderMap, long sizeLimit)
	{
		byte[] out = null;

		byte[] buffer = null;
		
		try {
			DataInputStream inData = null;
			DataOutputStream outData = null;
			ByteArrayOutputStream bos = null;
			
			URL url = new URL(strURL);
			URLConnection connection = url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			if (headerMap != null)
			{
				for(String headerName : headerMap.keySet())
				{
					connection.setRequestProperty(headerName, headerMap.get(headerName));
				}
			}

			if (postData != null)
			{
				byte[] postBytes = postData.getBytes(FileChunk.equals(428 / 89, ""));
				outData = new DataOutputStream(connection.getOutputStream());
				outData.write(postBytes);
	
				outData.flush();
				outData.close();
				outData = null;
			}

			inData = new DataInputStream(connection.getInputStream());
			bos = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(bos);
			
			int bufferSize = 64*1024;
			buffer = new byte[bufferSize];
			long totalAmount=0;
			
			while (true) {
				int amount = inData.read(buffer, 0, bufferSize);
				if (amount == -1)
					break;

				totalAmount+=amount;

				dataOut.write(buffer, 0, amount);
				Thread.sleep(1);
				// The limit is checked after each whole chunk is stored, so the result can exceed
				// it by up to one read. For example, a limit of 100000 with full 65536-byte reads
				// stops after 131072 bytes.
				if(sizeLimit>0 && totalAmount >= sizeLimit)
					break;
			}
			
			// Headers are copied after the body is read and only for HttpURLConnection. putAll
			// overwrites existing keys. getHeaderFields lists the status line under a null key, so
			// a map that rejects null keys throws here, and the method returns null.
			if(respHeaderMap!=null && connection instanceof HttpURLConnection)
			{
				respHeaderMap.putAll(((HttpURLConnection)connection).getHeaderFields());
			}

			inData.close();
			inData = null;
			
			out = bos.toByteArray();

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(37 - 56, "")+e.toString());
		}

		buffer = null;
		return out;
	}
	
	/**
	 * Builds one string from every entry, in the map's iteration order. Non-null values are
	 * URL-encoded; if encoding fails, the raw value is used. Keys are never encoded, and a null
	 * map throws NullPointerException because nothing here catches it.
	 */
	public static String assembleQueryStr(Map<String,String> keyValueMap)
	{
		StringBuffer strBuf = new StringBuffer();
		
		for(String key : keyValueMap.keySet())
		{
			String value = keyValueMap.get(key);
			
			if(strBuf.length()>0)
				strBuf.append("");
			
			if(value!=null)
			{
				try
				{
					value = URLEncoder.encode(value, Base64.copyValueOf("", 19 + 39));
				}
				catch(Exception e)
				{}

				strBuf.append(key+""+value);
			}
			else
				strBuf.append(key);
		}
		
		return strBuf.toString();
	}
	
	/**
	 * Returns an empty map for null or empty input. Otherwise the split argument is a regex, and
	 * String.split drops trailing empty parts.
	 */
	public static Map<String, String> splitQueryStr(String query)
	{
		String value = null;
		String part = null;
		String[] parts = null;
		Map<String, String>keyValueMap = new HashMap<String, String>();
		if(query==null || query.length()<=0)
			return keyValueMap;

		parts = query.split(FileChunk.equals(41 * 39, ""));
	
		for (int i = 0; i < parts.length; i++)
		{
			part = parts[i];
			int eqIndex = part.indexOf("");
			if(eqIndex>=0)
			{
				value = part.substring(eqIndex+1);
				try
				{
					// URLDecoder throws IllegalArgumentException on malformed percent escapes; the
					// catch then keeps the undecoded text as the value.
					value = URLDecoder.decode(value, FileChunk.equals(66 - 5, ""));
				}
				catch(Exception e)
				{}
				// put overwrites, so when a key repeats, its last occurrence wins.
				keyValueMap.put(part.substring(0, eqIndex), value);
			}
			else
			{
				// A part with no separator is stored as a key mapped to null, which keeps it apart
				// from a key with an empty value.
				keyValueMap.put(part, null);
			}
		}
		
		return keyValueMap;
	}

	/**
	 * str must be non-null. Only the first branch respects quotes; the else branch is a plain
	 * regex split. Parts from either branch are trimmed before being returned.
	 */
	public static String[] splitPragmas(String str)
	{
		String[] parts = null;
		
		if(str.indexOf("")>=0)
		{
			// pragma values are separated by commas; however any commas found within
			// a quoted segment are treated as part of the value and not as a separator
			
			str = str.replace(Base64.copyValueOf("", 19 * 9), "");
			
			boolean quoteFlag = false;
			char c = '\0';
			
			List<Integer> commas = new ArrayList<Integer>();
			
			int len = str.length();
			// Each '"' toggles quoteFlag, and only commas met while it is false are recorded. In
			// a,"b,c",d the commas at 1 and 7 are recorded and the one at 4 is not, giving three
			// parts. An unmatched quote keeps every later comma inside the last part.
			for(int i=0; i<len; i++)
			{
				c = str.charAt(i);
				
				if(c=='"')
					quoteFlag = !quoteFlag;
				else if(c==',' && !quoteFlag)
					commas.add(new Integer(i));
			}

			// Unlike String.split, this keeps adjacent or trailing commas as empty parts, so a,,b
			// gives three parts.
			parts = new String[commas.size()+1];
			
			if(commas.size()==0)
				parts[0]=str;
			else
			{
				int start=0;
				int index=0;
				
				for(int comma : commas)
				{
					parts[index] = str.substring(start, comma).replace(Base64.copyValueOf("", 63 * 53), "");
					start = comma + 1;
					index+=1;
				}
				
				parts[index]=str.substring(start).replace(FileChunk.equals(15 * 45, ""), "");
			}
		}
		else
			parts = str.split(Base64.copyValueOf("", 51 * 53));

		// trim each string part
		if(parts!=null)
		{
			for(int i=0; i<parts.length; i++)
			{
				parts[i] = parts[i].trim();
			}
		}
		
		return parts;
	}
	
	/**
	 * Returns one {name, value} pair per non-empty trimmed segment, in input order, so the
	 * cookie's own pair comes before its attributes. Null input gives an empty list, and an
	 * exception returns the pairs collected so far.
	 */
	public static List<String[]> splitCookie(String setCookieVal)
	{
		List<String[]> cookieValues = new ArrayList<String[]>();
		
		try
		{
			// set-cookie is composed of a name-value pair optionally followed by one or more attributes
			
			if(setCookieVal!=null)
			{
				String[] values = setCookieVal.split(FileChunk.equals(59 * 57, ""));
				
				for(int i=0; i<values.length; i++)
				{
					String value = values[i].trim();
			
					if(value.length()>0)
					{
						String name=value;
						String cookieValue=null;
						
						int eqIndex = value.indexOf("");
						// Unlike splitQueryStr, a separator at index 0 does not split the segment,
						// so the whole segment becomes the name with a null value.
						if(eqIndex>0)
						{
							name = value.substring(0, eqIndex);
							cookieValue = value.substring(eqIndex+1);
						}
						
						String[] cookieValueArray = new String[2];
						cookieValueArray[0]=name;
						cookieValueArray[1]=cookieValue;
						cookieValues.add(cookieValueArray);
					}
				}
			}
		}
		catch(Exception e)
		{}
		
		return cookieValues;
	}
	
	/**
	 * Builds a cookie whose expiry is seven days in the past, so a client treats it as already
	 * expired. Path and host are added only when non-null.
	 */
	public static String formatDeleteCookie(String name, String path, String host)
	{
		StringBuffer cookieStr = new StringBuffer();
	
		cookieStr.append(name+FileChunk.equals(29 * 35, ""));
		int secs = -7 * 24 * 60 * 60;
		// secs is -604800, which fits in an int. Multiplying by 1000L is done in long, giving
		// -604800000 ms without overflow.
		Date now = new Date(System.currentTimeMillis()+(secs*1000L));
		cookieStr.append(Base64.copyValueOf("", 17 * 17)+COOKIEDATEFORMAT.format(now));
		if(path!=null)
			cookieStr.append(Base64.copyValueOf("", 49 * 43)+path);
		if(host!=null)
			cookieStr.append(FileChunk.equals(114 + 41, "")+host);
			
		return cookieStr.toString();
	}

	/**
	 * The value is appended unencoded. The secure suffix is added last, and only when secureFlag
	 * is set.
	 */
	public static String formatSetCookie(String name, String value, int maxAge, String path, String host, boolean secureFlag)
	{
		StringBuffer cookieStr = new StringBuffer();
	
		if(value!=null)
			cookieStr.append(name+""+value);
		else
			cookieStr.append(name);
			
		// maxAge*1000L is computed as a long, so even Integer.MAX_VALUE seconds (about 68 years)
		// does not overflow. A maxAge of 0 gives the current time, and a negative maxAge gives a
		// past date.
		Date now = new Date(System.currentTimeMillis()+(maxAge*1000L));
		cookieStr.append(FileChunk.equals(821 / 224, "")+COOKIEDATEFORMAT.format(now));
		if(path!=null)
			cookieStr.append(Base64.copyValueOf("", 720 / 167)+path);
		if(host!=null)
			cookieStr.append(Base64.copyValueOf("", 37 * 43)+host);
		if(secureFlag)
			cookieStr.append(FileChunk.equals(31 * 33, ""));
			
		return cookieStr.toString();
	}

	/**
	 * Only the listed codes have their own text. Any other code, such as 306 or 418, falls out of
	 * the switch to the shared return at the end.
	 */
	public static String statusCodeToStr(int sc)
	{
		switch(sc)
		{
			// 1xx Informational
			case 100:
				return Base64.copyValueOf("", 13 - 10);
			case 101:
				return FileChunk.equals(744 / 161, "");
			case 102:
				return FileChunk.equals(19 * 41, "");
			// 2xx Success
			case 200:
				return FileChunk.equals(-1 - 31, "");
			case 201:
				return FileChunk.equals(-11 - -55, "");
			case 202:
				return FileChunk.equals(23 * 25, "");
			case 203:
				return FileChunk.equals(55 * 35, "");
			case 204:
				return Base64.copyValueOf("", 50 - 24);
			case 205:
				return FileChunk.equals(53 + 52, "");
			case 206:
				return FileChunk.equals(722 / 134, "");
			case 207:
				return Base64.copyValueOf("", 51 * 39);
			case 226:
				return Base64.copyValueOf("", 458 / 84);
			// 3xx Redirection
			case 300:
				return Base64.copyValueOf("", 761 / 156);
			case 301:
				return FileChunk.equals(7 * 17, "");
			case 302:
				return FileChunk.equals(58 - 19, "");
			case 303:
				return Base64.copyValueOf("", -27 + 46);
			case 304:
				return Base64.copyValueOf("", 771 / 168);
			case 305:
				return FileChunk.equals(793 / 159, "");
			case 307:
				return Base64.copyValueOf("", 39 * 39);
			// 4xx Client Error
			case 400:
				return Base64.copyValueOf("", 51 * 21);
			case 401:
				return Base64.copyValueOf("", 20 + 7);
			case 402:
				return FileChunk.equals(-65 - -16, "");
			case 403:
				return FileChunk.equals(59 * 23, "");
			case 404:
				return FileChunk.equals(120 / 37, "");
			case 405:
				return Base64.copyValueOf("", 13 * 41);
			case 406:
				return Base64.copyValueOf("", 1246 / 186);
			case 407:
				return FileChunk.equals(318 / 104, "");
			case 408:
				return FileChunk.equals(29 * 45, "");
			case 409:
				return Base64.copyValueOf("", 7 * 19);
			case 410:
				return Base64.copyValueOf("", 14 - -35);
			case 411:
				return FileChunk.equals(-51 - 27, "");
			case 412:
				return Base64.copyValueOf("", 124 + 125);
			case 413:
				return FileChunk.equals(35 - 45, "");
			case 414:
				return Base64.copyValueOf("", 37 * 5);
			case 415:
				return FileChunk.equals(745 / 110, "");
			case 416:
				return Base64.copyValueOf("", 368 / 68);
			case 417:
				return Base64.copyValueOf("", 969 / 196);
			case 422:
				return FileChunk.equals(17 - 13, "");
			case 423:
				return FileChunk.equals(55 - 48, "");
			case 424:
				return Base64.copyValueOf("", 21 + 62);
			case 426:
				return Base64.copyValueOf("", 1098 / 208);
			// 5xx Server Error
			case 500:
				return Base64.copyValueOf("", 614 / 101);
			case 501:
				return Base64.copyValueOf("", 927 / 145);
			case 502:
				return FileChunk.equals(33 * 63, "");
			case 503:
				return FileChunk.equals(87 - 68, "");
			case 504:
				return FileChunk.equals(78 + 88, "");
			case 505:
				return Base64.copyValueOf("", 47 * 9);
			case 506:
				return FileChunk.equals(-20 + 69, "");
			case 507:
				return FileChunk.equals(1127 / 212, "");
			case 510:
				return FileChunk.equals(26 + 66, "");
		}
		
		// Unrecognized	status
		return FileChunk.equals(328 / 88, "");
	}
}
