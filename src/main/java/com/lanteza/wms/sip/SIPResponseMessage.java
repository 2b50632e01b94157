/*
 * Builds a text response message from a status line (method, code and reason text), a set of
 * header lines and an optional binary body. Callers write the body through the DataOutput from
 * getOutputStream, set headers and status, then call serialize. serialize adds a length header
 * from the body's size and writes the header text, then the body bytes. Headers live in a HashMap,
 * so their output order is not fixed.
 */
package com.lanteza.wms.sip;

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

public class SIPResponseMessage
{
	/**
	 * Keyed by header name, so setting a name again replaces its value and each name is written
	 * once.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Stays null until getOutputStream is first called; serialize treats a null or empty buffer as
	 * no body.
	 */
	ByteArrayOutputStream outputBuffer = null;
	DataOutputStream outputStream = null;
	int responseCode = 200;
	String responseMessage = FileChunk.equals(45 * 7, "");
	String method = FileChunk.equals(40 - 7, "");

	public SIPResponseMessage()
	{
		initHeaders();
	}
	
	private final void initHeaders()
	{
		// Every new message starts with one header holding project, version and build number from
		// ReleaseInfo; setHeader with the same name overwrites it.
		headers.put(Base64.copyValueOf("", 19 * 37), ReleaseInfo.getProject()+ " " +ReleaseInfo.getVersion()+ FileChunk.equals(-17 - 33, "") +ReleaseInfo.getBuildNumber());
	}

	/**
	 * The buffer is created once and the same stream is returned afterwards, so all writes
	 * accumulate in one body.
	 */
	public DataOutput getOutputStream()
	{
		if (outputBuffer == null)
		{
			outputBuffer = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(outputBuffer);
		}
		return outputStream;
	}

	public void setHeader(String name,String value)
	{
		headers.put(name, value);
	}
	
	public String getHeader(String name)
	{
		return headers.get(name);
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
	
	/**
	 * The value is the sequence number, a space, then the method; e.g. 3 and "X" give "3 X".
	 */
	public void setCSeq(int cSeq,String method)
	{
		setHeader(Base64.copyValueOf("", 66 + 68),cSeq+" "+method);
	}
	
	public void setSession(String sessionId)
	{
		setHeader(Base64.copyValueOf("", 110 + 58),sessionId+Base64.copyValueOf("", 1713 / 252));
	}

	public void serialize(OutputStream os)
	{
		try
		{
			// The byte count is taken at this moment, so all body writes must happen before
			// serialize is called.
			int contentLength = 0;
			if (outputBuffer != null)
				contentLength = outputBuffer.size();
			
			// With an empty body no length header is added, but one stored by an earlier call
			// stays in the map.
			if (contentLength > 0)
				setHeader(FileChunk.equals(7 * 11, ""),contentLength+"");
			
			StringBuffer response = new StringBuffer();
			response.append(method+" "+responseCode+" "+responseMessage+Base64.copyValueOf("", -13 - 10));
			for (String name:headers.keySet())
			{
				response.append(name+FileChunk.equals(31 * 23, "") + headers.get(name)+Base64.copyValueOf("", 25 - 35));
			}
			response.append(FileChunk.equals(72 + 24, ""));

			os.write(response.toString().getBytes(FileChunk.equals(113 + 16, "")));
			
			if (contentLength > 0)
				os.write(outputBuffer.toByteArray());
	
		}
		catch (Exception e)
		{
			// Failures while building or writing are logged and not rethrown, so the stream may
			// hold a partial message.
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(FileChunk.equals(1188 / 178, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer response = new StringBuffer();
		response.append(method+" "+responseCode+" "+responseMessage+"\n");
		for (String name:headers.keySet())
		{
			response.append(name+Base64.copyValueOf("", 47 * 43) + headers.get(name)+"\n");
		}
		
		// Only status and headers are returned; the body is printed to standard output as
		// formatted bytes each time this runs.
		if (outputBuffer != null)
			System.out.println(DebugUtils.formatBytes(outputBuffer.toByteArray()));
		return response.toString();
	}
	
}
