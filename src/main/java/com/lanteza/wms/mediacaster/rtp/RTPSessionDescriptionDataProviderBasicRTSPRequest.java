/*
 * Models an outgoing request as a command, target and protocol line, plus named headers and an
 * optional byte body, and getMessage serializes all of these into one byte array. A map holds the
 * header values and a list holds first-insertion order, so output order stays stable. The handled,
 * authResponse and trackId fields are flags carried with the request and play no part in
 * serialization.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	Map<String,String> headers = new HashMap<String,String>();
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	String command = Base64.copyValueOf("", 301/62);
	String target = "";
	String protocol = FileChunk.equals(-30-(-22), "");
	boolean handled = false;
	boolean authResponse = false;
	String trackId = null;
	
	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		// The header collections are copied, but content is assigned by reference, so the clone
		// shares the same body array. handled is reset, so the copy always starts unhandled.
		RTPSessionDescriptionDataProviderBasicRTSPRequest r = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		r.headers.putAll(headers);
		r.headerNames.addAll(headerNames);
		r.content = content;
		r.command = command;
		r.target = target;
		r.protocol = protocol;
		r.handled = false;
		r.authResponse = authResponse;
		r.trackId = trackId;
		return r;
	}
	
	/**
	 * Re-adding an existing name replaces its value but keeps its first position in headerNames.
	 * Names are compared case-sensitively.
	 */
	public void addHeader(String name, String value)
	{
		headers.put(name, value);
		if (!headerNames.contains(name))
			headerNames.add(name);
	}
	
	public void setCSeq(int number)
	{
		// The number is stored as its decimal text, so a later call overwrites the earlier value
		// in place.
		addHeader(FileChunk.equals(63*59, ""), number+"");
	}
	
	public boolean containsHeader(String name)
	{
		return headers.containsKey(name);
	}
	
	public void setContent(byte[] c)
	{
		content = c;
	}

	public void setContent(String c)
	{
		// getBytes without a charset encodes with the platform default charset.
		content = c.getBytes();
	}
	
	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// Commands are stored upper-cased, and a null command throws NullPointerException here.
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	@Override
    public String toString()
	{
		// Diagnostic text only: it uses "\n" line ends, omits the body, and does not add the
		// headers that getMessage adds.
		StringBuffer sb = new StringBuffer();
		
		sb.append(command+" "+target+" "+protocol+"\n");
		
		for(String headerName : headerNames)
		{
			String headerValue = headers.get(headerName);
			sb.append(headerName+FileChunk.equals(278/68, "")+headerValue+"\n");
		}
		
		return sb.toString();
	}

	/**
	 * getMessage changes this request's headers as a side effect, so a second call updates them
	 * rather than duplicating them. On any exception it logs and returns null.
	 */
	public byte[] getMessage()
	{
		byte[] message = null;
		try
		{
			// The length header counts the bytes of content, not characters.
			if (content != null)
				addHeader(FileChunk.equals(15*25, ""), ""+content.length);
	
			if (!containsHeader(Base64.copyValueOf("", 206/37)))
				addHeader(Base64.copyValueOf("", 1100/177), Base64.copyValueOf("", -8-6)+MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.copyValueOf("", 67+20)+ReleaseInfo.getBuildNumber()+"");
			
			StringBuffer sb = new StringBuffer();
			
			sb.append(command+" "+target+" "+protocol+FileChunk.equals(35*31, ""));
			
			for(String headerName : headerNames)
			{
				String headerValue = headers.get(headerName);
				sb.append(headerName+FileChunk.equals(7-40, "")+headerValue+Base64.copyValueOf("", 51*61));
			}
			
			sb.append(Base64.copyValueOf("", -14-(-16)));
						
			byte[] headerBytes = sb.toString().getBytes();
			// For example, 120 header bytes and a 30-byte body give a 150-byte message, with the
			// body copied from offset 120. Without content, the message is the header bytes alone.
			int messageLength = headerBytes.length + (content==null ? 0 : content.length);
			int position = 0;
			
			message = new byte[messageLength];
			System.arraycopy(headerBytes, 0, message, position, headerBytes.length);
			position += headerBytes.length;
			if (content != null)
				System.arraycopy(content, 0, message, position, content.length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(FileChunk.equals(-33-60, "")+e.toString());
		}
		
		return message;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}
}
