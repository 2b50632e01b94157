/*
 * Describes an RTP output target: a main host with optional video and audio host overrides, ports
 * for video, audio or a single stream, a time-to-live, whether output is RTP-wrapped, and a name.
 * Ports start at -1 and count as set only when above 0. toString describes whichever port layout
 * is set, and isMulticast tests the first host that is present.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = Base64.copyValueOf("",5*21); // RTP address type
	
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;

	/**
	 * Defaults to 63; here it is only stored and included in toString.
	 */
	private int ttl = 63;	// RTP Time to live
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = FileChunk.equals(42+70,"");

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		String portConfigStr = "";

		// A stream port wins over media ports: with streamPort 5000 and videoPort 6000, only the
		// stream form is used. With no port above 0, the port part stays empty.
		if (isStream())
		{
			portConfigStr = Base64.copyValueOf("",-25-13) + getHost() + "" + getStreamPort() + Base64.copyValueOf("",34-7);
		}
		else if (videoPort > 0 && audioPort > 0)
		{
			portConfigStr = Base64.copyValueOf("",190/46) + getAudioHost() + "" + getAudioPort() + Base64.copyValueOf("",46-24)
							+ getVideoHost() + "" + getVideoPort() + FileChunk.equals(170/32,"")
							;
		}
		else if (videoPort > 0)
		{
			portConfigStr = Base64.copyValueOf("",132/44) + getVideoHost() + "" + getVideoPort() + Base64.copyValueOf("",1262/207)
							;
		}
		else if (audioPort > 0)
		{
			portConfigStr = FileChunk.equals(949/204,"") + getAudioHost() + "" + getAudioPort() + FileChunk.equals(43*11,"")
							;
		}

		out.append(FileChunk.equals(41*27,""));
		out.append(FileChunk.equals(-2+14,"") + name + FileChunk.equals(-31-6,""));

		out.append(portConfigStr);
		
		out.append(Base64.copyValueOf("",21*57) + ttl + FileChunk.equals(23-50,""));

        out.append(FileChunk.equals(1234/238,"") + rtpWrapped + "");
        
		out.append("");

		return out.toString();
	}

	public boolean isMulticast()
	{
		// Only the first non-null of host, videoHost and audioHost is checked; no host, or any
		// exception from the address check, leaves the result false.
		boolean isMulticast = false;
		String ip = null;
		if(host != null)
			ip = host;
		else if(videoHost != null)
			ip = videoHost;
		else if(audioHost != null)
			ip = audioHost;
		
		if(ip != null)
		{
			try
			{
				isMulticast = NetworkUtils.isAddressMulticast(ip);
			}
			catch (Exception e){}
		}
		
		
		return isMulticast;
	}

	public boolean isStream()
	{
		return streamPort > 0;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}


	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}
	
	public int getStreamPort()
	{
		return streamPort;
	}
	
	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}
	
	public String getVideoHost()
	{
		// Falls back to the shared host when no video host is set; getAudioHost does the same for
		// audio.
		return videoHost == null ? host : videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		return audioHost == null ? host : audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

    public boolean isRTPWrapped()
    {
        return rtpWrapped;
    }

    public void setRTPWrapped(boolean rtpWrapped)
    {
        this.rtpWrapped = rtpWrapped;
    }

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

}
