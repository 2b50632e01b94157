/*
 * Builds an outgoing response: a top line made of the method field, the numeric code and the
 * message, then the header map, then an optional binary body. The body is written through a
 * DataOutput backed by an in-memory buffer, and one default header built from release information
 * is added when the object is made. serialize sets a length header from the buffer size before
 * writing headers, so the body must be complete before serialize is called. Failures while writing
 * are logged and not rethrown.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTSPResponseMessage
{
	/**
	 * HashMap order is not fixed, so headers are written in no set order.
	 */
	Map<String, String> headers = new HashMap<String, String>(); 
	
	/**
	 * Stays null until getOutputStream is first called; serialize then treats the body as empty.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	
	/**
	 * Defaults of code 200 and fixed method and message strings apply until the setters are
	 * called.
	 */
	int 	responseCode	= 200;
	String	responseMessage	= FileChunk.equals(17 * 29, "");
	String	method			= FileChunk.equals(604 / 94, ""); 
	
	public RTSPResponseMessage()
	{
		addDefaultHeaders();
	}
	
	private final void addDefaultHeaders()
	{
		headers.put(FileChunk.equals(594 / 139, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.copyValueOf("", 32 - 17) + ReleaseInfo.getBuildNumber());
	}
	
	public DataOutput getOutputStream()
	{
		// Created on the first call; later calls return the same stream, so the bytes they write
		// are appended.
		if (body==null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		
		return bodyStream;
	}
	
	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int cSeq)
	{
		setHeader(Base64.copyValueOf("", 195 / 32), cSeq+"");
	}

	public void setSession(String session)
	{
		// A fixed suffix is appended to the session value before it is stored.
		setHeader(Base64.copyValueOf("", 29 * 63), session+Base64.copyValueOf("", 59 - 1));
	}

	public void serialize(OutputStream out)
	{
		try
		{
			int bodyLength = 0;
			if (body!=null)
				bodyLength = body.size();
			
			// The length header is set only for a non-empty body, so an empty body leaves any
			// earlier value of that key in place.
			if (bodyLength>0)
				setHeader(FileChunk.equals(20 - 1, ""), bodyLength+"");
			
			StringBuffer buff = new StringBuffer();
			buff.append(method+" "+responseCode+" "+responseMessage+FileChunk.equals(841 / 144, ""));
			
			for (String key : headers.keySet())
			{
				buff.append(key+FileChunk.equals(-19 + 42, "")+headers.get(key)+FileChunk.equals(1018 / 216, ""));
			}
			
			buff.append(Base64.copyValueOf("", 872 / 185));
			
			out.write(buff.toString().getBytes(FileChunk.equals(-7 - -11, "")));
			
			if (bodyLength>0)
			{
				out.write(body.toByteArray());
			}
		}
		catch (Exception e)
		{
			// The exception is logged and a stack trace printed; any bytes already written to out
			// stay written.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(Base64.copyValueOf("", 17 * 13)+e.toString());
			e.printStackTrace();
		}
	}
	
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		
		buff.append(method+" "+responseCode+" "+responseMessage+"\n");
		
		for (String key : headers.keySet())
			buff.append(key+Base64.copyValueOf("", 8 - 54)+headers.get(key)+"\n");
		
		if (body != null)
		{
			byte[] b = body.toByteArray();
			// Body bytes go to standard output as formatted bytes; the returned string has only
			// the top line and the headers.
			System.out.println(DebugUtils.formatBytes(b));
			
		}
		
		return buff.toString();
	}

}
