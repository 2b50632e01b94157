/*
 * Shared base for RTP depacketizers. It holds the context and item given to init, a property set
 * that setProperties merges into, an RTCP handler bound to this instance, and a receiver-report
 * handler. Subclasses call checkRTPSSRC or checkRTCPSSRC on each packet to drop packets from an
 * unexpected host or SSRC, then call removeRTPPadding and skipRTPExtensions to locate the payload.
 * Codec ids are published to a track at most once per instance. init reads the RTCP warning
 * interval from the properties, so properties merged after init do not change it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";
	
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;
	
	/**
	 * -1 means no SSRC seen yet. The RTP and RTCP checks share this value, so the first packet of
	 * either kind fixes the SSRC that later packets of both kinds are compared against.
	 */
	private long lastSsrc = -1;
	/**
	 * Shared by the RTP and RTCP address warnings and the RTP SSRC warning. Once any one of them
	 * logs, none of them logs again on this instance.
	 */
	private boolean addressWarningLogged = false;
    private boolean rtcpSsrcWarningLogged = false;
	protected boolean debugLog = false;
    
    // RTP check
    private boolean rtpFirstCheck = true;
    /**
     * Copied from the stream's check-SSRC flag on the first RTP packet only.
     */
    private boolean rtpCheckSsrc = true;
    /**
     * Stays null, which turns the RTP address check off, unless the stream asks for an IP check
     * and the first RTP packet came from an InetSocketAddress.
     */
    private String rtpRemoteHostAddress = null;
    
    // RTCP check
    private boolean rtcpFirstCheck = true;
    private boolean rtcpCheckSsrc = true;
    private String  rtcpRemoteHostAddress = null;
    
	
	/**
	 * Milliseconds without time sync before a warning is logged. A value of 0 or less disables the
	 * warning.
	 */
	protected int rtcpMissingWarningTime = 6000;
	/**
	 * -1 until checkRTCPMissingWarning first runs.
	 */
	protected long lastRTCPCheckTime = -1;
	
	protected WMSProperties properties = new WMSProperties();

	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	protected boolean setVideoCodecId=false;
	protected boolean setAudioCodecId=false;
	
    protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();


    /**
     * Returns the payload-bearing length rather than the padding count. When bit 5 of the first
     * header byte is set, the last byte of the packet gives the number of padding bytes to drop.
     * For example, a first byte of 0xA0, a packetLength of 172 and a last byte of 4 give 168. The
     * result is clamped at 0 when the count exceeds the length.
     */
    protected int removeRTPPadding(byte[] data,int position,int packetLength)
    {
    	int padding = packetLength;
        // padding flag is bit 5 of the first RTP header byte
        boolean hasPadding = packetLength > 0 && ((data[position] >> 5) & 0x1) == 1;
    	if (hasPadding)
    	{
    	    padding =  padding - (data[position+packetLength-1]&0xFF);
    	    if (padding < 0)
    	    	padding = 0;
    	}
        return padding;
    }

    /**
     * Only the first call on an instance publishes a codec id. Later calls are ignored, even when
     * they pass a different id.
     */
    protected void setVideoCodecId(RTPTrack rtpTrack,int codecId)
    {
		if (!setVideoCodecId)
		{
			rtpTrack.setPublishVideoCodecId(codecId);
			setVideoCodecId = true;
		}
    }

    protected void setAudioCodecId(RTPTrack rtpTrack,int codecId)
    {
		if (!setAudioCodecId)
		{
			rtpTrack.setPublishAudioCodecId(codecId);
			setAudioCodecId = true;
		}
    }

    /**
     * Merges into the existing set instead of replacing it, so keys that are already present
     * survive unless the incoming set overwrites them.
     */
    public void setProperties(WMSProperties properties)
    {
    	this.properties.putAll(properties);
    }
    
    public WMSProperties getProperties()
    {
    	return properties;
    }
    
    public void init(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
    {
    	this.rtpContext = rtpContext;
    	this.rtpDePacketizerItem = rtpDePacketizerItem;
		// Falls back to the current value, 6000 by default, when the property is absent.
		this.rtcpMissingWarningTime = properties.getPropertyInt(FileChunk.equals(6 + 86, ""),this.rtcpMissingWarningTime);
		initDebugLog();
    }   
    
    protected void initDebugLog()
    {
    	// Debug state is sampled once here, so a log level changed later is not picked up by this
    	// instance.
    	debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
    }
    
    /**
     * Intended to be called while time sync is not ready. The first call only records the start
     * time. A later call warns once more than rtcpMissingWarningTime ms have passed and then
     * restarts the timer. With 6000, calls at t=0 and t=6001 produce one warning, and the next one
     * is not possible before about t=12002.
     */
    public void checkRTCPMissingWarning()
    {
		long now = System.currentTimeMillis();
		if (this.lastRTCPCheckTime == -1)
		{
			this.lastRTCPCheckTime = now;
		}
		else if (this.rtcpMissingWarningTime > 0 && now - this.lastRTCPCheckTime > this.rtcpMissingWarningTime)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.equals(1077 / 161, ""));
			lastRTCPCheckTime = System.currentTimeMillis();
		}
    }
    
    /**
     * Returns true only if both the address test and the SSRC test pass. The host address and the
     * SSRC from the first packet become the reference values for the rest of the stream, with the
     * SSRC reference shared with the RTCP check.
     */
    public boolean checkRTPSSRC(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int position, int packetLength)
    {
    	// Only do these rtpCheckSsrc on the first packet
    	if(rtpFirstCheck)
    	{
        	rtpCheckSsrc = rtpTrack.getRTPStream().isCheckSSRC();    //does the stream force a check of SSRC ?
 
    		 if (rtpTrack.getRTPStream().isCheckIpAddr() && socketAddress != null && socketAddress instanceof InetSocketAddress) 
    		 {
        		rtpRemoteHostAddress = ((InetSocketAddress) socketAddress).getAddress().getHostAddress();
             }
    		
    		 rtpFirstCheck=false;
    	}
    	
    	boolean checkAddress = true;
    	
    	if (rtpRemoteHostAddress!=null && (socketAddress != null && socketAddress instanceof InetSocketAddress && !((InetSocketAddress) socketAddress).getAddress().getHostAddress().equals(rtpRemoteHostAddress))) 
        {
    		checkAddress = false;
        }
    	
    	if (!checkAddress && !addressWarningLogged)
        {
        	WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.equals(-21 - -53, "")+((InetSocketAddress) socketAddress).getAddress().getHostAddress() + ""+rtpRemoteHostAddress);
        	addressWarningLogged = true;
        }
    	
    	boolean checkSourceId = true;
    	
    	if (rtpCheckSsrc)
    	{
    		checkSourceId = false;
    
	    	// Bytes 8 to 11 of the RTP fixed header hold the SSRC.
	    	long sourceId = BufferUtils.byteArrayToLong(data, position + 8, 4);
	    	
	    	if (lastSsrc == -1)
	    	{
	    		lastSsrc = sourceId;
	    		checkSourceId = true;
	    	}
	    	else if (sourceId == lastSsrc) {
	    		checkSourceId = true;
	    	}
	    	
	
	    	if (!checkSourceId && !addressWarningLogged)
	    	{
	        	WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.copyValueOf("", -52 + 122)+Long.toHexString(lastSsrc)+""+Long.toHexString(sourceId));
	    		addressWarningLogged = true;

	    	}
    	}

    	return checkAddress && checkSourceId;
    }
    
    /**
     * Uses the same logic as checkRTPSSRC, but it keeps its own first-packet flags and host
     * address, and it reads the SSRC at a different offset.
     */
    public boolean checkRTCPSSRC(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int position, int packetLength)
    {
    	// Only do these rtcpCheckSsrc on the first packet
    	if(rtcpFirstCheck)
    	{
        	rtcpCheckSsrc = rtpTrack.getRTPStream().isCheckSSRC();    //does the stream force a check of SSRC ?
 
    		 if (rtpTrack.getRTPStream().isCheckIpAddr() && socketAddress != null && socketAddress instanceof InetSocketAddress) 
    		 {
        		rtcpRemoteHostAddress = ((InetSocketAddress) socketAddress).getAddress().getHostAddress();
             }
    		
    		 rtcpFirstCheck=false;
    	}
    	
    	boolean checkAddress = true;
    	
    	if (rtcpRemoteHostAddress!=null && (socketAddress != null && socketAddress instanceof InetSocketAddress && !((InetSocketAddress) socketAddress).getAddress().getHostAddress().equals(rtcpRemoteHostAddress))) 
        {
    		checkAddress = false;
        }
    	
    	if (!checkAddress && !addressWarningLogged)
        {
        	WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.equals(3 * 61, "")+((InetSocketAddress) socketAddress).getAddress().getHostAddress() + ""+rtpRemoteHostAddress);
        	addressWarningLogged = true;
        }
    	
    	boolean checkSourceId = true;
    	
    	if (rtcpCheckSsrc)
    	{
    		checkSourceId = false;
    
	    	// In an RTCP packet, the sender SSRC sits at bytes 4 to 7, right after the 4-byte
	    	// common header.
	    	long sourceId = BufferUtils.byteArrayToLong(data, position + 4, 4);
	    	
	    	if (lastSsrc == -1)
	    	{
	    		lastSsrc = sourceId;
	    		checkSourceId = true;
	    	}
	    	else if (sourceId == lastSsrc) {
	    		checkSourceId = true;
	    	}
	    	
	
	    	if (!checkSourceId && !rtcpSsrcWarningLogged)
	    	{
	        	WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.equals(25 - -14, "")+Long.toHexString(lastSsrc)+""+Long.toHexString(sourceId));
	    		rtcpSsrcWarningLogged = true;

	    	}
    	}

    	return checkAddress && checkSourceId;
    }
    

	/**
	 * Does anything only when the track's stream has an app instance and the listener property
	 * names a class. The class is created through its no-arg constructor, given the timecode
	 * provider, and registered on the rtcpHandler argument rather than the field. Any reflection
	 * or cast failure is logged, and no listener is added.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider,RTCPHandler rtcpHandler,RTPTrack rtpTrack)
	{
		if (rtpTrack.getStream().getAppInstance() != null)
		{
			WMSProperties props = this.properties;
			String propRTCPEventListener = props.getPropertyStr(FileChunk.equals(19 * 63, ""));
			if (propRTCPEventListener != null)
			{
				try
				{
					Class<?> clazz = Class.forName(propRTCPEventListener);
					if (clazz != null)
					{
						IRTCPEventNotify rtcpEventListener = (IRTCPEventNotify)clazz.newInstance();
						if (rtcpEventListener != null)
						{
							rtcpEventListener.setTimecodeProvider(timecodeProvider);
							rtcpHandler.addEventListener(rtcpEventListener);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.copyValueOf("", 637 / 148) + propRTCPEventListener);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(FileChunk.equals(414 / 125, "") + propRTCPEventListener);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(FileChunk.equals(7 * 59, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * cpos is the offset just past the fixed header. The 16-bit length at cpos+2 counts 32-bit
	 * words after the 4-byte extension header. For example, a cpos of 12 with a length of 2 gives
	 * 12 + 3*4 = 24. If the skip would reach or pass packetLength, the original cpos is returned.
	 */
	public int skipRTPExtensions(byte[] packetData,int position,int packetLength,int cpos)
	{
        int startPos = cpos;
        // extension flag is bit 4 of the first RTP header byte
        boolean hasExtFlag = ((packetData[position] >> 4) & 0x1) == 1;
		if (hasExtFlag)
		{
			int extcnt = ((packetData[position+cpos+2] & 0xFF) << 8) + (packetData[position+cpos+3] & 0xFF);
            cpos += (extcnt+1)*4;
            if (cpos >= packetLength)
				cpos = startPos;
		}
		return cpos;
	}

	public RTPReceiverReportHandler getReceiverReportHandler() {
		return receiverReportHandler;
	}
	
	
}
