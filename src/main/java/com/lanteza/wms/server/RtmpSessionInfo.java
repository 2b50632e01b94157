/*
 * Keeps the per-connection state of a server session. This covers protocol and SSL flags,
 * addresses and counters, and the parsed header fields of the current request. It also holds a
 * queue of pending messages, leftover data, RTP interleave handlers keyed by channel, and
 * chunked-transfer state. RtmpResponseEncoder reads this object from the IoSession attributes and
 * uses isSSL to choose between one combined buffer and separate buffers. resetHeader clears the
 * header fields between requests, while chunked state survives until the chunked message is marked
 * done. Only the HTTP session set, the RTP handler map and the pending request use locking or an
 * atomic reference; the other fields are plain.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class RtmpSessionInfo {
	/**
	 * Protocol codes are stored in the int protocol field; gotHeader compares that field against
	 * the two RTSP tunneling codes.
	 */
	public static final byte PROTOCOL_UNKNOWN = 0;
	public static final byte PROTOCOL_RTMP = 1;
	public static final byte PROTOCOL_RTMPT = 3;
	public static final byte PROTOCOL_MEDIACASTER = 16;
	public static final byte PROTOCOL_NETCONNECTION = 17;
	public static final byte PROTOCOL_UNKNOWNHTTP = 32;
	public static final byte PROTOCOL_HTTP = 33;
	public static final byte PROTOCOL_RTSP = 34;
	public static final byte PROTOCOL_RTSPHTTP = 35;
	public static final byte PROTOCOL_MMSH = 36;
	public static final byte PROTOCOL_HTTPSTREAMER = 37;
	public static final byte PROTOCOL_RTSPTUNNELINGGET = 38;
	public static final byte PROTOCOL_RTSPTUNNELINGPOST = 39;
	public static final byte PROTOCOL_SIP = 40;

	private boolean open = false;
	private boolean closed = false;
	private int reqIndex = 0;
	private int clientId = -1;
	/**
	 * Starts at 0, which equals PROTOCOL_UNKNOWN, until setProtocol runs.
	 */
	private int protocol = 0;
	private int headerLength = 0;
	private int contentLength = 0;
	private boolean idleRunning = false;
	private boolean ssl = false;
	private String ipAddress = "";
	private String localIpAddress = "";
	/**
	 * A counter moved by incInHandler and decInHandler, each of which returns the new value.
	 */
	private int inHandler = 0;
	/**
	 * A raw list of queued messages, which may include null entries.
	 */
	private List messageQueue = new ArrayList();
	private String path = "";
	private String userAgent = null;
	private String protocolStr = Base64.copyValueOf("", -46 - 15);
	private IServer server = null;
	private HostPort hostPort = null;
	private boolean didNotifySessionOpen = false;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private boolean rtspPacket = false;
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();
	private IVHost vHost = null;
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private boolean closeOnIdle = false;
	/**
	 * Held in an AtomicReference so getAndClearPendingRequest hands a request to at most one
	 * caller.
	 */
	private AtomicReference<RtmpRequestMessage> pendingRequest = 
		new AtomicReference<RtmpRequestMessage>(null);
	/**
	 * These three values start at -1 until they are set.
	 */
	private long lastBytesWrittenBytes = -1;
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	private int rtspRequestTimeout = 10000;
	private int lowLevelIsSending = 0;
	private RtmpChunkedInfo chunkedInfo = null;
	private boolean chunkedMsgDone = false;
	
	/**
	 * The SSL flag fixed here is what RtmpResponseEncoder checks when it encodes responses for
	 * this session.
	 */
	public RtmpSessionInfo(boolean isSSL,String ipAddress) {
		this.ssl = isSSL;
		this.ipAddress = ipAddress;
	}

	public void addHTTPSession(IHTTPStreamerSession httpSession) {
		synchronized (httpSessions) {
			httpSessions.add(httpSession);
		}
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it while other threads add
	 * sessions.
	 */
	public Set<IHTTPStreamerSession> getHTTPSession() {
		Set<IHTTPStreamerSession> cloneSet = new HashSet<IHTTPStreamerSession>();
		synchronized (httpSessions) {
			cloneSet.addAll(httpSessions);
		}
		return cloneSet;
	}
	
	/**
	 * Atomically returns the current request and leaves null behind, so two callers racing here
	 * cannot both receive the same request.
	 */
	public RtmpRequestMessage getAndClearPendingRequest() {
		return pendingRequest.getAndSet(null);
	}

	public RtmpRequestMessage getPendingRequest() {
		return pendingRequest.get();
	}

	public void setPendingRequest(RtmpRequestMessage request) {
		pendingRequest.set(request);
	}

	public boolean isPendingRequest() {
		return pendingRequest.get() != null;
	}

	/**
	 * Clears one request's header fields so the next request starts from zero. chunkedInfo is kept
	 * unless the chunked message was marked done, so a chunked body spread over several reads
	 * keeps its state across resets. The done flag itself is always cleared.
	 */
	public void resetHeader() {
		headerLength = 0;
		contentLength = 0;
		path = "";
		userAgent = null;
		if(chunkedMsgDone)
			chunkedInfo = null;
		chunkedMsgDone = false;
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public int getReqIndex() {
		return reqIndex;
	}

	public void setReqIndex(int reqIndex) {
		this.reqIndex = reqIndex;
	}

	/**
	 * Pre-increment returns the new value: starting from 0, the first call returns 1.
	 */
	public int incReqIndex() {
		return ++reqIndex;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public int getHeaderLength() {
		return headerLength;
	}

	public void setHeaderLength(int headerLength) {
		this.headerLength = headerLength;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * The RTSP tunneling protocols count as having a header even when headerLength is 0, so this
	 * is true for them before any header length is set.
	 */
	public boolean gotHeader() {
		return (headerLength > 0)
				|| (protocol == PROTOCOL_RTSPTUNNELINGGET || protocol == PROTOCOL_RTSPTUNNELINGPOST);
	}

	/**
	 * Total bytes of the current request; for example, a 200-byte header and a 1000-byte body give
	 * 1200.
	 */
	public int getReqSize() {
		return headerLength + contentLength;
	}

	public boolean isIdleRunning() {
		return idleRunning;
	}

	public void setIdleRunning(boolean idlerRunning) {
		this.idleRunning = idlerRunning;
	}

	public boolean isSSL() {
		return ssl;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getInHandler() {
		return inHandler;
	}

	public int incInHandler() {
		return ++inHandler;
	}

	public int decInHandler() {
		return --inHandler;
	}

	/**
	 * remove(0) throws IndexOutOfBoundsException on an empty queue, so check isMessageQueueEmpty
	 * first. It may also return null, since null entries can be queued.
	 */
	public Object getFirstMessageQueue() {
		return messageQueue.remove(0);
	}

	public boolean isMessageQueueEmpty() {
		return messageQueue.size() == 0;
	}

	/**
	 * Example: with queue [A], a null is appended, giving [A, null]; a second null is then
	 * dropped; an empty queue accepts a null.
	 */
	public void addMessageQueue(Object message) {
		boolean ok = true;

		// a null message is not queued directly after another null
		if (message == null && messageQueue.size() > 0)
			ok = messageQueue.get(messageQueue.size() - 1) != null;

		if (ok)
			messageQueue.add(message);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public IServer getServer() {
		return server;
	}

	public void setServer(IServer server) {
		this.server = server;
	}

	public HostPort getHostPort() {
		return hostPort;
	}

	public void setHostPort(HostPort hostPort) {
		this.hostPort = hostPort;
	}

	public boolean isDidNotifySessionOpen() {
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen) {
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getRTSPSessionId() {
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId) {
		this.rtspSessionId = rtspSessionId;
	}

	public boolean isRTSPPacket() {
		return rtspPacket;
	}

	public void setRTSPPacket(boolean resend) {
		this.rtspPacket = resend;
	}

	public void addLeftover(RtmpLeftover leftover) {
		leftovers.add(leftover);
	}

	public boolean isLeftover() {
		return leftovers.size() > 0;
	}

	public void clearLeftover() {
		leftovers.clear();
	}

	/**
	 * Returns the live list, so changes made through it alter this session's leftovers; isLeftover
	 * is true while the list holds any entry.
	 */
	public List<RtmpLeftover> getLeftovers() {
		return leftovers;
	}

	/**
	 * Returns null for a channel with no registered handler; a later add on the same channel
	 * replaces the earlier handler.
	 */
	public IRTPMessageHandler getRTPInterleaveHandler(int channel) {
		synchronized (rtpInterleaveHandlers) {
			return rtpInterleaveHandlers.get(Integer.valueOf(channel));
		}
	}

	public void addRTPInterleaveHandler(int channel,
			IRTPMessageHandler messageHandler) {
		synchronized (rtpInterleaveHandlers) {
			rtpInterleaveHandlers.put(Integer.valueOf(channel), messageHandler);
		}
	}

	public void clearRTPInterleaveHandler() {
		synchronized (rtpInterleaveHandlers) {
			rtpInterleaveHandlers.clear();
		}
	}

	public String getAccept() {
		return accept;
	}

	public void setAccept(String accept) {
		this.accept = accept;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public IVHost getVHost() {
		return vHost;
	}

	public void setVHost(IVHost vHost) {
		this.vHost = vHost;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter() {
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter) {
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public boolean isCloseOnIdle() {
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle) {
		this.closeOnIdle = closeOnIdle;
	}

	public long getLastBytesToWriteBytes() {
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWrite) {
		this.lastBytesToWriteBytes = lastBytesToWrite;
	}

	public long getLastBytesToWriteTimecode() {
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode) {
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public int getRTSPRequestTimeout() {
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int timeout) {
		rtspRequestTimeout = timeout;
	}

	public int getLowLevelIsSending() {
		return lowLevelIsSending;
	}

	public void setLowLevelIsSending(int lowLevelIsSending) {
		this.lowLevelIsSending = lowLevelIsSending;
	}

	public String getRTSPTunnelingSessionId() {
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId) {
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public String getLocalIpAddress() {
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress) {
		this.localIpAddress = localIpAddress;
	}

	public long getLastBytesWrittenBytes() {
		return lastBytesWrittenBytes;
	}

	public void setLastBytesWrittenBytes(long lastData) {
		this.lastBytesWrittenBytes = lastData;
	}

	public RtmpChunkedInfo getChunkedInfo() {
		return chunkedInfo;
	}

	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo) {
		this.chunkedInfo = chunkedInfo;
	}
	
	/**
	 * True from setChunkedInfo with a non-null value until resetHeader runs after
	 * setChunkedMsgDone(true).
	 */
	public boolean inChunkedMessage() {
		return chunkedInfo!=null;
	}
	
	public boolean isChunkedMsgDone() {
		return chunkedMsgDone;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone) {
		this.chunkedMsgDone = chunkedMsgDone;
	}
}
