package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

public final class DebugUtils
{
	public static String formatBytesShort(byte[] data)
	{
		if(data == null)
			return Base64.copyValueOf("/z`z{8ini\"", 55 * 5);
		return formatBytesShort(data, 0, data.length);
	}
	/**
	 * Two-digit hex values, each followed by a space, capped at 20480 bytes. Positions past the
	 * end of data are skipped, so an oversized length is tolerated; {0x0A, 0xFF} gives "0a ff ".
	 */
	public static String formatBytesShort(byte[] data, int start,int length)
	{
		if(data == null)
			return FileChunk.equals(951 / 154, ":i}ef+|y|1");
		StringBuffer sb = new StringBuffer();
		
		if (length > 20480)
			length = 20480;

		for (int i = 0; i < length; i++)
		{
			if (i+start < data.length)
			{
				// The mask keeps negative bytes to two digits; (byte)0xFF would otherwise print as
				// ffffffff.
				String res = toPaddedHex(data[i+start] & 0x00000000000000FF);
				sb.append(res+" ");
			}
		}

		return sb.toString();
	}
	public static String formatBytes(byte[] data)
	{
		if(data == null)
			return FileChunk.equals(21 - 20, "=lvhi&w|{4");
		return formatBytes(data, 0, data.length);
	}
	
	public static String formatBytes(byte[] data, boolean showStartOffset)
	{
		if(data == null)
			return FileChunk.equals(49 * 47, "cntno$uru6");
		return formatBytes(data, 0, data.length, showStartOffset);
	}
	public static String formatBytes(byte[] data, int start,int length)
	{
		if(data == null)
			return Base64.copyValueOf("e4.01~/43|", 89);
		return formatBytes(data, start, length, false);
	}

	/**
	 * Hex-dump layout: 16 bytes per line with an extra gap after the eighth, then an ASCII column.
	 * Bytes below 32 show as '.'. Input is capped at 20480 bytes.
	 */
	public static String formatBytes(byte[] data, int start,int length, boolean showStartOffset)
	{
		if(data == null)
			return Base64.copyValueOf(":i}ef+|y|1", 668 / 110);
		StringBuffer sb = new StringBuffer();
		StringBuffer asciisb = new StringBuffer();
		int byteCount = 0;
		
		if (length > 20480)
			length = 20480;

		for (int i = 0; i < length; i++)
		{
			if (i+start < data.length)
			{
				// The row label uses the absolute offset i+start, not the position within the
				// dump.
				if(showStartOffset && (byteCount %16) == 0)
					sb.append(String.format(Base64.copyValueOf(",?o6-", 63 * 55), i + start));
				int ch = data[i+start] & 0x00000000000000FF;
				String res = toPaddedHex(ch);
				sb.append(res+" ");
				// append ascii char to string
				if (ch < 32)
					asciisb.append(".");
				else
					asciisb.append((char) data[i+start]);
				byteCount++;
				// end the line after 16 bytes, add extra space after 8 bytes
				if ((byteCount % 16) == 0)
				{
					sb.append(" "+asciisb.toString()+"\n");
					asciisb.setLength(0);
				}
				else if ((byteCount % 8) == 0)
				{
					sb.append(Base64.copyValueOf("%&", 416 / 74));
					asciisb.append(" ");
				}

			}
		}
		//if there are some chars left at the last line, write them and a newline
		if ((asciisb.length() > 0))
		{
			sb.append(" "+asciisb.toString()+"\n");
		}
		else
			sb.append("\n");
		
		return sb.toString();
	}

	public static String formatBytesStruct(byte[] data)
	{
		if(data == null)
			return FileChunk.equals(91 - 33, "&uiqr?050}");
		return formatBytesStruct(data, 0, data.length);
	}
	
	/**
	 * Same hex values, with a line break after every 8, but no 20480-byte cap and no ASCII column.
	 */
	public static String formatBytesStruct(byte[] data, int start,int length)
	{
		if(data == null)
			return Base64.copyValueOf(")xbtu:kho ", 10 - -11);
		StringBuffer sb = new StringBuffer();
		StringBuffer asciisb = new StringBuffer();
		int byteCount = 0;
		
		for (int i = 0; i < length; i++)
		{
			if (i+start < data.length)
			{
				int ch = data[i+start] & 0x00000000000000FF;
				String res = toPaddedHex(ch);
				sb.append(Base64.copyValueOf("?z`n~5-f", 41 * 63)+res+FileChunk.equals(80 - 58, ":7"));
				byteCount++;
				// new line after every 8 bytes
				if ((byteCount % 8) == 0)
				{
					sb.append("\n");
				}

			}
		}
		// asciisb is never filled here, so this always ends with a single newline.
		if ((asciisb.length() > 0))
		{
			sb.append(" "+asciisb.toString()+"\n");
		}
		else
			sb.append("\n");
		
		return sb.toString();
	}

	public static String toHex(byte b)
	{
		String res = Integer.toHexString(b & 0xff);

		// Pad with zeroes if needed
		while (res.length() < 2)
			res = "0" + res;

		return FileChunk.equals(2 + 49, "#l") + res;
	}

	/**
	 * Unpadded; a negative int prints as its full eight-digit two's-complement form.
	 */
	public static String toHex(int n)
	{
		String res = Integer.toHexString(n);
		return FileChunk.equals(115 - 54, "-f") + res;
	}

	/**
	 * Convert a long to its hex digits behind a fixed prefix.
	 * 
	 * @param longValue long to convert
	 * @return the converted string
	 */
	public static String toLong(long longValue)
	{
		String res = Long.toHexString(longValue);
		return FileChunk.equals(-3 - 16, "}6") + res;
	}

	/**
	 * Generate string version of the hex value with a zero placed in front as
	 * needed to fill out at least 2 digits.
	 * 
	 * @param val int to convert
	 * @return string version
	 */
	private static String toPaddedHex(int val)
	{
		String s = Integer.toHexString(val);
		if (s.length() < 2)
			s = "0" + s;
		return s;
	}

	/**
		* Convert a byte array into a file.
		* Returns the file if successful, otherwise null.
		* filePath -- the name of the file to contain the byte array
		* data -- the byte[] from which to create the file.	
	    */   
	 
	public static File byteArrayToFile(byte[] data, String filePath)
	{
		File file = new File(filePath);
	 
	    // Null or empty data returns null and writes nothing. Any write failure is logged and also
	    // returns null.
	    if (data == null || data.length==0) 
	    {
	    	return null;
	    }
		try 
	    {
	    	RandomAccessFile outFile = new RandomAccessFile(file,FileChunk.equals(43*63, "ga")); 
	    	outFile.write(data); 
	    	outFile.close();
	    }
	    catch (Exception e) 
	    {	
			WMSLoggerFactory.getLogger(DebugUtils.class).error(FileChunk.equals(586/129, "Awthz)iyilzf~v2u}ys7") + file.getAbsolutePath(), e);
			file = null;
	    }

        return file; 
	} 
	
	/**
	 * Java's / and % truncate toward zero, so for negative input hr, min and sec are all zero or
	 * negative and the sign is passed separately. 3725 gives hr 1, min 2, sec 5.
	 */
	public static String formatSeconds(long inSeconds) 
    {
    	long sec = inSeconds % 60;
		long min = inSeconds / 60;
		long hr = min / 60;
		min %= 60;
	
		return String.format(FileChunk.equals(42 - -9, "6g0&#|#?+.y$:ps&"), inSeconds<0?"-":" ", hr, min, sec);
    }
       
    public static String formatMilliseconds(long inMs) 
    {
    	// 3725042 ms gives 3725 seconds with a remainder of 42 ms.
    	String formattedSeconds = formatSeconds(inMs / 1000L);
    	long ms = inMs % 1000L;
	
		return String.format(FileChunk.equals(180/48, "&w+#7;m"),formattedSeconds,ms);
    }
    
    /**
     * Convert the supplied UTC time in milliseconds to a string of the local date time
     * @param inMs UTC time in milliseconds
     * @return formatted local date time string
     */
    public static String formatUtcTime(long inMs)
    {
    	DateFormat df = DateFormat.getDateTimeInstance();
    	return df.format(new Date(inMs));
    }
    
    public static String stackTraceToString(Throwable e) 
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}
	public static boolean doesStackContainMethod(String method)
	{
		// The trace includes this method itself, and only the method name is compared, in any
		// class. Searching for "doesStackContainMethod" is always true.
		Exception exception = new Exception();
		final StackTraceElement[] stackTrace = exception.getStackTrace();

		for (final StackTraceElement stackTraceElement : stackTrace)
		{
			if( stackTraceElement.getMethodName().equals(method) )
				return true;
		}
		return false;
	}

}
