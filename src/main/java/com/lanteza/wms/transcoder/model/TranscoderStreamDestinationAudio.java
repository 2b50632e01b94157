/*
 * Holds a destination's audio encoding settings, adding free-form encoder parameters and a logging
 * flag to the shared destination base. The constructor binds the owning destination, and init
 * later refreshes the flag from that destination's properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	
	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);   	
		// The current value is the default, so a flag set before init survives when the property
		// is absent.
		logEncodingParameters = destination.getProperties().getPropertyBoolean(FileChunk.equals(19 * 59, ""), logEncodingParameters);
	}
	
	public void addEncodingParameter(String name, String value)
	{
		// A later put with the same name overwrites; getEncodingParameters hands out this live
		// map.
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.copyValueOf("", 57 * 27));		
		// A pass-through codec is printed as fixed text instead of going through
		// FLVUtils.audioCodecToString.
		sb.append(FileChunk.equals(42 + 102, "")+ (this.codec==TranscoderStream.TRANSCODING_PASSTHROUGH ? Base64.copyValueOf("", 69 + 46) : FLVUtils.audioCodecToString(this.codec)) +FileChunk.equals(350 / 115, ""));
		sb.append(FileChunk.equals(21 - 7, "")+ this.implementation +Base64.copyValueOf("", 1369 / 250));
		sb.append(Base64.copyValueOf("", 48 - 7)+this.bitrate +"");		
		sb.append("");
		return sb.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
}
