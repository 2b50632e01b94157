/*
 * Joins one response connection with any number of request connections into a single RTSP tunnel,
 * keyed by a tunneling session id. Request connections deliver base64 text. handleMessage buffers
 * that text per connection, decodes it in whole quads, checks for a complete RTSP message and
 * hands the message to RTSPRequestAdapter against the response connection. Until
 * setResponseSession has supplied that connection, handleMessage only registers the request
 * connection. The lock object guards all mutable fields, and the close methods record state under
 * it but do shutdown work after releasing it.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * Guards every mutable field below; exposed through getLock and taken by the static
	 * getResponseSession.
	 */
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String tunnelingSessionId = null;
	private String rtspSessionId = null;
	private IoSession responseSession = null;
	/**
	 * One entry per request connection, each with its own leftover base64 text, so text split
	 * across requests on one connection is rejoined in order.
	 */
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until closeSessionGET closes the response connection, then holds the wall-clock
	 * millis of that close.
	 */
	private long closeTime = -1;
	
	/**
	 * Returns null when any link is missing: no session info on the connection, no tunneling id in
	 * it, or no tunnel with that id in the vhost's RTP context.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession ioSession)
	{
		IoSession responseSession = null;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.equals(-28 + 48, ""));
		if (rtmpSessionInfo != null)
		{
			String tunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
			if (tunnelingSessionId != null)
			{
				RTSPTunnelingSession tunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
				if (tunnelingSession != null)
				{
					synchronized(tunnelingSession.lock)
					{
						responseSession=tunnelingSession.getResponseSession();
					}
				}
			}
		}
	
		return responseSession;
	}	

	/**
	 * Builds a lookup key by joining the remote host address text with the value of one header
	 * from the request body. Returns null when the body has no parseable header block or that
	 * header is absent.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession ioSession, RtmpRequestMessage request)
	{
		String hostAddress = Base64.copyValueOf("", 535 / 167);
		SocketAddress remoteAddress = ioSession.getRemoteAddress();
		if (remoteAddress instanceof InetSocketAddress)
			hostAddress = ((InetSocketAddress)remoteAddress).getAddress().toString().replace("", "");
		
		String rtspSessionId = null;
		
		byte[] data = request.getBody().array();
		if (data != null)
		{
            int[] lens = RTSPRequestMessage.quickParseHeader(data, 0, data.length);
            // lens[0] is the header length; null or zero means no header block was found, so no
            // header parsing is done.
            if (lens != null && lens[0] > 0)
            {
    			Map headers = RTSPRequestMessage.fullParseHeader(data, 0, lens[0]);
    			if (headers != null)
    			{
    				String sessionId = (String)headers.get(Base64.copyValueOf("", 29 * 29));
    				if (sessionId != null)
    					rtspSessionId=sessionId;
    			}
            }
		}
		
		if (rtspSessionId == null)
			return null;
		
		return hostAddress + "" + rtspSessionId;
	}

	public RTSPTunnelingSession(RTPContext rtpContext, String sessionId)
	{
		this.rtpContext=rtpContext;
		this.tunnelingSessionId=sessionId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public IoSession getResponseSession()
	{
		synchronized(this.lock)
		{
			return responseSession;
		}
	}
	
	public void setResponseSession(IoSession responseSession)
	{
		WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 14 + 60) + tunnelingSessionId + "");
		
		synchronized(this.lock)
		{
			this.responseSession=responseSession;
		}
	}
	
	public RTPContext getRTPContext()
	{
		synchronized(this.lock)
		{
			return rtpContext;
		}
	}
	
	public String getRTSPTunnelingSessionId()
	{
		synchronized(this.lock)
		{
			return tunnelingSessionId;
		}
	}
	
	public void handleMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean isPipeliningRequest)
	{
		synchronized(this.lock)
		{
			RequestSession requestSession = requestSessions.get(ioSession);
			
			if (requestSession == null)
			{
				requestSession = new RequestSession(ioSession);
				requestSessions.put(ioSession, requestSession);
				WMSLoggerFactory.getLogger(null).info(FileChunk.equals(105 - 23, "") + tunnelingSessionId + "");
			}
			
			if (responseSession != null)
			{
				byte[] data = request.getBody().array();
				int dataOffset = 0;
				int dataLen = request.getContentLength();
				
				// A pipelined request carries its own header in front of the base64 text, so
				// quickParseHeader's header length is skipped and subtracted from the content
				// length.
				if (isPipeliningRequest)
				{
					int[] lens = RTSPRequestMessage.quickParseHeader(data, 0, data.length);
					if (lens != null)
					{
						dataOffset = lens[0];
						dataLen = dataLen - dataOffset;
					}
				}
					
				if (dataLen >= 0)
				{
					// prepend the base64 text left over from the previous request
					if (requestSession.pendingData != null)
					{
						// The leftover text goes first so the base64 stream stays in order across
						// requests.
						byte[] newData = new byte[dataLen + requestSession.pendingData.length];
						System.arraycopy(requestSession.pendingData, 0, newData, 0, requestSession.pendingData.length);
						System.arraycopy(data, dataOffset, newData, requestSession.pendingData.length, dataLen);
						
						data = newData;
						dataLen = dataLen + requestSession.pendingData.length;
						dataOffset = 0;
						requestSession.pendingData = null;
					}
		
					
					if (dataLen > 0)
					{
						// only whole base64 quads can be decoded
						int validLen = dataLen - (dataLen % 4);
						
						// For example, 10 characters give validLen 8, which decodes to 6 bytes;
						// the 2 extra characters are carried over through pendingData.
						if (validLen > 0)
						{
							byte[] dataBytes = null;
							try
							{
								dataBytes = Base64.decode(new String(data, dataOffset, validLen));
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(88 + 107, "")+tunnelingSessionId+FileChunk.equals(1714 / 247, "")+e.toString());
							}
							
							if (dataBytes != null)
							{
								int dataBytesLen = dataBytes.length;
								boolean isMessageComplete = false;
								
								int lens[] = RTSPRequestMessage.quickParseHeader(dataBytes, 0, dataBytesLen);
								// lens[0] + lens[1] is taken as the full message length; decoded
								// bytes past it belong to a following message and are cut from
								// dataBytesLen.
								if (lens != null && dataBytesLen >= lens[0] + lens[1])
								{
									isMessageComplete = true;
									dataBytesLen = lens[0] + lens[1];
								}
								
								// The whole text, partial quad included, is kept so decoding
								// restarts from its start once more text arrives.
								if (!isMessageComplete)
								{
									System.out.println(FileChunk.equals(13 * 63, "")+dataLen);
									requestSession.pendingData = new byte[dataLen];
									System.arraycopy(data, dataOffset, requestSession.pendingData, 0, requestSession.pendingData.length);
								}
								else
								{
									// length of the base64 text that encoded the complete message
									int validBytesAdj = ((dataBytesLen / 3) << 2) + ((dataBytesLen % 3 > 0) ? 4 : 0);
									
									// validBytesAdj rounds the message byte count up to whole
									// quads. A 5-byte message gives (5/3)<<2 = 4, plus 4 for the
									// remainder, so 8 characters; with dataLen 10 the last 2
									// characters become pendingData. One message is dispatched per
									// call.
									if (validBytesAdj < dataLen)
									{
										requestSession.pendingData = new byte[dataLen-validBytesAdj];
										System.arraycopy(data, dataOffset+validBytesAdj, requestSession.pendingData, 0, requestSession.pendingData.length);
									}
										
									try
									{
										IVHost vhost = rtpContext.getVHost();
										// The decoded request is built from the response
										// connection's session info, not the request connection's.
										RtmpSessionInfo sessionInfo = (RtmpSessionInfo)responseSession.getAttribute(Base64.copyValueOf("", 30 - -3));
										RtmpRequestMessage decodedRequest = new RtmpRequestMessage(sessionInfo, vhost.getName(), 34, false);
										decodedRequest.setVHost(vhost);
										decodedRequest.setBody(ByteBuffer.wrap(dataBytes, 0, dataBytesLen));
										RTSPRequestAdapter.decodeMessage(responseSession, decodedRequest, response);
									
										String srtspSessionId = sessionInfo.getRTSPSessionId();
										// Only the first RTSP session id seen is kept;
										// closeSessionGET uses it to find the RTP session to shut
										// down.
										if (rtspSessionId == null && srtspSessionId != null)
											rtspSessionId = srtspSessionId;
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(1601 / 230, "")+tunnelingSessionId+Base64.copyValueOf("", 102 - 53)+e.toString());
									}
								}
							}
						}
						else
						{
							// Fewer than four characters cannot be decoded yet, so they wait for
							// the next request.
							requestSession.pendingData = new byte[dataLen];
							System.arraycopy(data, dataOffset, requestSession.pendingData, 0, dataLen);
						}
						
					}
				}
			}
		}	
	}

	public void handleIdle(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		synchronized(this.lock)
		{
			if (responseSession != null)
			{
				RTSPRequestAdapter.handleIdle(responseSession, request, response);
			}
		}
	}
	
	public long getCloseTime()
	{
		synchronized(this.lock)
		{
			return closeTime;
		}
	}
	
	/**
	 * Acts only when ioSession is the current response connection; for any other connection the
	 * state is left unchanged and wasFound logs false.
	 */
	public void closeSessionGET(IVHost vhost, IoSession ioSession)
	{
		boolean wasFound = false;
		
		RTPSessions sessions = null;
		RTPSession rtpSession=null;
		
		synchronized(this.lock)
		{
			if (responseSession == ioSession)
			{
				if (rtspSessionId != null)
				{
					sessions = rtpContext.getSessions();
					rtpSession = sessions.getSession(rtspSessionId);
				}
				
				responseSession = null;
				closeTime = System.currentTimeMillis();
				wasFound = true;
			}
		}
		
		// The RTP session is shut down after the lock is released, and only while it is still
		// connected.
		try
		{
			if (sessions != null && rtpSession != null && rtpSession.isConnected())
				rtpContext.shutdownRTPSession(rtpSession);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 4 - -58) + tunnelingSessionId +  FileChunk.equals(-52-48, "")+e.toString());
		}
		
		WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 614 / 181) + tunnelingSessionId + FileChunk.equals(699 / 184, "") + wasFound);
	}
	
	/**
	 * Removing the entry also discards any leftover base64 text it held.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession ioSession)
	{
		RequestSession requestSession = null;
		synchronized(this.lock)
		{
			requestSession = requestSessions.remove(ioSession);
		}
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.equals(723 / 165, "") + tunnelingSessionId + FileChunk.equals(38-19, "") + (requestSession != null));
	}

	public void closeAllPOSTSessions()
	{
		// Connections are copied under the lock and closed outside it, so the map can change while
		// the loop runs, for example through closeSessionPOST.
		List<RequestSession> closeList = new ArrayList<RequestSession>();
				
		synchronized(this.lock)
		{
			closeList.addAll(requestSessions.values());
		}
		
		for(RequestSession requestSession : closeList)
		{
			try
			{
				requestSession.ioSession.close();
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 736 / 167) + tunnelingSessionId + Base64.copyValueOf("", 7-34)+e.toString());
			}
		}
	}
	
	/**
	 * Forgets all connections without closing any of them.
	 */
	public void shutdown()
	{
		synchronized(this.lock)
		{
			requestSessions.clear();
			responseSession = null;
		}
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.equals(319 / 92, "") + tunnelingSessionId + "");
	}

	class RequestSession
	{
		IoSession ioSession = null;
		/**
		 * Base64 text not yet decoded: a partial quad, an incomplete message, or text after a
		 * dispatched message. It is null when nothing is waiting.
		 */
		byte[] pendingData = null;
		
		public RequestSession(IoSession ioSession)
		{
			this.ioSession = ioSession;
		}
	}
}
