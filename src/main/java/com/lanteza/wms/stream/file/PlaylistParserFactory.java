/*
 * Creates a PlaylistParser from a class name through reflection, using the no-argument
 * constructor. Any failure, such as an unknown class, a class without a usable constructor, or one
 * that is not a PlaylistParser, is logged and yields null, so callers must check the result.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory {
	public static PlaylistParser getInstance(String className)
	{
		PlaylistParser r = null;
		try
		{
			Class<?> clazz = Class.forName(className);
			if(clazz == null) {
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.copyValueOf("", 123 - 112) + className);
			}
			else {
				// The cast throws ClassCastException for a class that does not implement
				// PlaylistParser; the catch below handles it.
				r = (PlaylistParser) clazz.newInstance();
				if(r == null) {
					WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.copyValueOf("", 47 * 29) + className);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.equals(70 - 29, "") + className + FileChunk.equals(5 + 31, "") + e.toString());
			e.printStackTrace();
		}
		return r;
	}

}
