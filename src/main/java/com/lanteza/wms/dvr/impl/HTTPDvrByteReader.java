/*
 * Sends a raw HTTP GET over the inherited socket and reads the full reply into one byte array.
 * readDirect builds the request text once and retries sending it up to maxRetries times,
 * reconnecting whenever the socket is closed. It accepts only a 2xx reply that has a buffer.
 * sendRequest grows its buffer as data arrives and resizes it to fit the body once the header is
 * parsed. It closes the socket on any failure or when the reply is not keep-alive.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> CLASS = HTTPDvrByteReader.class;

	public HTTPDvrByteReader(String host, int port)
	{
		super(host, port);
	}

	protected void getGetCommand(String urlPath)
	{
        // msgBuf is shared and reused, so it is cleared first so that an earlier request's text is
        // not sent again.
        msgBuf.setLength(0);
        msgBuf.append(FileChunk.equals(923 / 147, "")+getRequestPath(urlPath, host, port)+Base64.copyValueOf("", 25 + 8)+FileChunk.equals(27 - -37, ""));
        msgBuf.append(FileChunk.equals(-66 - 22, "")+host+""+port+Base64.copyValueOf("", 71 - 58));
        if (userAgent != null)
        	msgBuf.append(FileChunk.equals(456 / 71, "")+userAgent+Base64.copyValueOf("", 79 - 21));
        msgBuf.append(FileChunk.equals(23 * 11, ""));
        msgBuf.append(FileChunk.equals(741 / 212, ""));
        msgBuf.append(Base64.copyValueOf("", 55 * 33));
	}
	
	public HTTPByteReaderResult readDirect(String urlPath)
	{
		HTTPByteReaderResult result = null;
		reqPath = urlPath;

		getGetCommand(urlPath);
		// The bytes are encoded once and resent unchanged on each retry.
		byte[] requestByteData = msgBuf.toString().getBytes();
		for (int i = 0; i < maxRetries; i++)
		{
			// The attempt index goes into the debug prefix so that log lines from separate retries
			// can be told apart.
			debugPrefix = Base64.copyValueOf("", 40 - -52)+i+FileChunk.equals(1061 / 212, "");
			if (!isOpen())
				reconnect();
			if (isOpen())
			{
				SendResult sendResult = sendRequest(requestByteData, 0, false);
				if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300)
				{
					result = new HTTPByteReaderResult();
					result.buffer = sendResult.buffer;
					result.contentLength = sendResult.contentLength;
					result.headerLength = sendResult.headerLength;
				}
				if (result != null)
					break;
			}
		}
		
    	// Uses are counted whether or not a result was obtained. After maxUsesBeforeReconnect
    	// calls the connection is closed and reopened on the next call.
    	uses++;
    	if (uses >= maxUsesBeforeReconnect)
    	{
    		uses = 0;
    		close();
    	}
		
		return result;
	}
	
	@Override
	public SendResult sendRequest(byte[] sendData, int offset, boolean headersOnly)
	{
		if (socket == null)
			return null;
		
		OutputStream os = null;
		InputStream is = null;
		try
		{
			os = socket.getOutputStream();
			is = socket.getInputStream();
		}
		catch(Exception e)
		{
			return null;
		}
		
		if (os == null || is == null)
			return null;
		
		SendResult result = new SendResult();
		// The initial capacity is offset plus 4096 bytes.
		result.buffer = new byte[offset+4096];
        int total = 0;
        int count = 0;

        try
        {
            os.write(sendData);
            
            do
            {
            	// When the buffer is full it grows by 1024 bytes and the bytes already read are
            	// copied over.
            	int alen = result.buffer.length-total;
            	if (alen <= 0)
            	{
            		byte[] bbuffer = new byte[result.buffer.length+1024];
            		System.arraycopy(result.buffer, 0, bbuffer, 0, result.buffer.length);
            		result.buffer = bbuffer;
            		alen = result.buffer.length-total;
            	}
            	
            	count = is.read(result.buffer, total, alen);
                // End of stream before the reply is complete discards the whole result, and the
                // socket is then closed below.
                if (count == -1)
                {
                	result = null;
                	break;
                }

                total += count;
                
                if (!result.gotHeader)
                {
                	parseHeader(result, result.buffer, 0, total, headersOnly);
                	if (result.gotHeader)
                	{
                		// This stops the header total plus content length from going past the
                		// largest int array size. Such a reply is abandoned.
                		if (result.contentLength > (long)Integer.MAX_VALUE - total)
                		{
                			result = null;
                			break;
                		}
            			// The buffer is resized to the bytes read so far plus the content length.
            			// A negative length counts as zero. For example, 600 bytes read with a
            			// content length of 10000 gives a buffer of 10600.
            			byte[] bbuffer = new byte[total+(int)Math.max(0L, result.contentLength)];
            			System.arraycopy(result.buffer, 0, bbuffer, 0, total);
            			result.buffer = bbuffer;
            			alen = result.buffer.length-total;
                	}
                }
            }
            while(!result.gotHeader || total < result.size() && !headersOnly);
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", 122 - 61)+getConextPath()+Base64.copyValueOf("", 471 / 102)+e.toString());
        	result = null;
        }
        
        if (result == null)
        {
        	close();
        }
        else
        {
        	// Even a successful reply closes the socket when the server did not ask to keep the
        	// connection alive.
        	if (!result.keepAlive)
        		close();
        }
        
	    return result;
	}
		
}
