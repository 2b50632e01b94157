/*
 * Turns a media reader's first metadata buffer into a Base64 string.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{

	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String metaData = null;
        List<ByteBuffer> metaDataBuffers = mediaReader.getMetadata();
        
        try
        {
        	// A null list fails here inside the try block, so it is logged and null is returned.
        	if (metaDataBuffers.size() > 0)
        	{
	            ByteBuffer metaDataBuffer = metaDataBuffers.get(0);
	            // array() returns the whole backing array, ignoring position and limit, and throws
	            // for buffers without an accessible array.
	            byte[] metaDataBytes = metaDataBuffer.array();
            	metaData = Base64.encodeBytes(metaDataBytes,8);
        	}
        }
        catch(Exception ex)
        {
        	WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.copyValueOf("",19*5)+ex.toString());
        }
        
        return metaData;	
	}
	
}
