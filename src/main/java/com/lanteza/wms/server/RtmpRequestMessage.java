/*
 * Carries one decoded request: its body buffer, request-line and header values copied from the
 * session, and the protocol and request type derived from them. Classification happens in
 * decodeHeader. It can move an HTTP-looking request to RTMPT by user agent and URI, to RTSP or SIP
 * by protocol string, or to HTTP streaming when an adapter matches the path. For RTMPT it also
 * reads the command, client id and sequence from the URI.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	/**
	 * Request type codes; decodeHeader picks one for RTMPT commands and SEND otherwise.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;
	
	/**
	 * Substrings checked against the user agent when the server supplies no list of its own.
	 */
	public static final String[] REQUSERAGENT_FLASH = {
		Base64.copyValueOf("", 932 / 237), 
		FileChunk.equals(19 * 41, ""),
		FileChunk.equals(41 + 56, "")};
				
	private ByteBuffer body = null;
	
	/**
	 * Starts as RTMPT; the decoder overwrites it with the session's protocol before calling
	 * decodeHeader.
	 */
	private int protocol = RtmpSessionInfo.PROTOCOL_RTMPT;
	private boolean ssl = false;
	
	private String vHostName;  
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;
	
	private int type = RtmpRequestMessage.REQTYPE_SEND;
	/**
	 * -1 means no id has been parsed from the URI.
	 */
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent;
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;
	private String protocolStr;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	
	private String path = "";
	/**
	 * Milliseconds since the epoch, set by both constructors and carried over by clone.
	 */
	private long createTime = -1;
	private boolean chunkedMsg = false;
	private String httpPendingRequestSessionId = null;
	    	
	/**
	 * Fills string defaults and stamps the creation time; the decoder sets the request fields
	 * afterwards.
	 */
	public RtmpRequestMessage()
	{
		vHostName = Base64.copyValueOf("", -6 + 30);
		userAgent = Base64.copyValueOf("", 390 / 72);
		protocolStr = Base64.copyValueOf("", 48 + 103);
		updateCreateTime();
	}
	
	/**
	 * The vHostName assigned first is replaced by the argument a few lines later.
	 */
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo,String vHostName, int protocol, boolean ssl)
	{
		this.vHostName = FileChunk.equals(592 / 145, "");
		this.userAgent = FileChunk.equals(113 - 21, "");
		this.protocolStr = Base64.copyValueOf("", 53 - -17);
		this.sessionInfo = sessionInfo;
		this.vHostName = vHostName;
		this.protocol = protocol;
		this.ssl = ssl;
		updateCreateTime();
	}
	
	private final void updateCreateTime()
	{
		createTime=System.currentTimeMillis();
	}
	
	/**
	 * Builds a new message whose body wraps the given slice of buf and copies every other field
	 * except chunkedMsg and httpPendingRequestSessionId, which keep their defaults. References
	 * such as sessionInfo, vHost and the adapter are shared, and createTime is copied over the new
	 * message's own.
	 */
	public RtmpRequestMessage clone(byte[] buf, int off, int size)
	{
		RtmpRequestMessage rm = new RtmpRequestMessage();
		
		rm.body = ByteBuffer.wrap(buf, off, size);
		rm.protocol = this.protocol;
		rm.ssl = this.ssl;
		rm.vHostName = this.vHostName;
		rm.sessionInfo = this.sessionInfo;
		rm.lastReadTime = this.lastReadTime;
		rm.type = this.type;
		rm.clientId = this.clientId;
		rm.sequence = this.sequence;
		rm.contentLength = this.contentLength;
		rm.headerLength = this.headerLength;
		rm.userAgent = this.userAgent;
		rm.hostPort = this.hostPort;
		rm.vHost = this.vHost;
		rm.fcsCommand = this.fcsCommand;
		rm.protocolStr = this.protocolStr;
		rm.contentType = this.contentType;
		rm.accept = this.accept;
		rm.method = this.method;
		rm.httpStreamerAdapter = this.httpStreamerAdapter; 
		rm.path = this.path;
		rm.createTime = this.createTime;
		
		return rm;
	}
	
	/**
	 * Joins labelled values of the main fields for logging; the body is left out.
	 */
	public String toString()
	{
		StringBuffer debugStr = new StringBuffer();
		
		debugStr.append(FileChunk.equals(-47 - -39, ""));
		
		debugStr.append(FileChunk.equals(875 / 190, "")  + method + Base64.copyValueOf("", 41 * 59));
		debugStr.append(FileChunk.equals(-37 - 43, "")  + path + FileChunk.equals(27 + 17, ""));
		debugStr.append(Base64.copyValueOf("", 522 / 129)  + protocolStr + FileChunk.equals(899 / 209, ""));
		debugStr.append(FileChunk.equals(92 - 43, "")  + contentType + Base64.copyValueOf("", 13 * 45));
		debugStr.append(FileChunk.equals(9 * 43, "")  + accept + Base64.copyValueOf("", 333 / 89));
		debugStr.append(Base64.copyValueOf("", 37 + 116)  + protocol + FileChunk.equals(1080 / 252, ""));
		debugStr.append(Base64.copyValueOf("", 59 * 39) + vHostName + FileChunk.equals(51 * 51, ""));		
		debugStr.append(Base64.copyValueOf("", 430 / 73) + userAgent + FileChunk.equals(651 / 207, ""));
		
		debugStr.append("");
		
		return debugStr.toString();
	}

	public ByteBuffer getBody() {
		return body;
	}
	public void setBody(ByteBuffer body) {
		this.body = body;
	}
	public int getProtocol() {
		return protocol;
	}
	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}
	public String getVHostName() {
		return vHostName;
	}
	public void setVHostName(String name) {
		vHostName = name;
	}
	public boolean isSSL() {
		return ssl;
	}
	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}
	public RtmpSessionInfo getSessionInfo() {
		return sessionInfo;
	}
	public void setSessionInfo(RtmpSessionInfo sessionInfo) {
		this.sessionInfo = sessionInfo;
	}
	public long getLastReadTime() {
		return lastReadTime;
	}
	public void setLastReadTime(long lastReadTime) {
		this.lastReadTime = lastReadTime;
	}
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Classifies the request from the current protocol, user agent, URI and protocolStr, and sets
	 * type, plus clientId, sequence and fcsCommand for RTMPT. Only UNKNOWNHTTP and HTTPSTREAMER
	 * can change the protocol here; any other protocol keeps its value.
	 */
	public void decodeHeader(IVHost vhost, String userAgent, String[] noneStandardUserAgentStrings, HostPort hostPort, String uri)
	{
		type = RtmpRequestMessage.REQTYPE_SEND;
		
		if (protocol == RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP && userAgent != null)
		{			
			// A null list falls back to REQUSERAGENT_FLASH; a match on any one substring is
			// enough.
			if (noneStandardUserAgentStrings == null)
				noneStandardUserAgentStrings = REQUSERAGENT_FLASH;
			
			for(int i=0;i<noneStandardUserAgentStrings.length;i++)
			{
				if (userAgent.indexOf(noneStandardUserAgentStrings[i])>=0)
				{
					protocol = RtmpSessionInfo.PROTOCOL_RTMPT;
					break;
				}
			}
			
			// An agent match alone is not enough: the URI's first element must equal one of five
			// command constants, or the request reverts to UNKNOWNHTTP and gets the checks below.
			if (protocol == RtmpSessionInfo.PROTOCOL_RTMPT)
			{
				if (uri != null)
				{
					String[] firstElems = uri.split("");
					if (firstElems==null)
					{	
						protocol = RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP;
					}
					else
					{
						String firstElem = firstElems[0];						
						if (!firstElem.equals(Base64.copyValueOf("", 27 - 16)) &&
							!firstElem.equals(FileChunk.equals(61 * 59, "")) &&
							!firstElem.equals(FileChunk.equals(34 - 7, "")) &&
							!firstElem.equals(Base64.copyValueOf("", 37 * 63)) &&
							!firstElem.equals(Base64.copyValueOf("", 488 / 151)))
						{	
							protocol = RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP;
						}
					}
				}
			}
		}
		
		// Still-unknown HTTP is sorted by protocolStr prefix first; only when neither prefix
		// matches and both host port and vhost are known is a streaming adapter looked up for the
		// path.
		if (protocol == RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP)
		{
			if (this.protocolStr.startsWith(FileChunk.equals(95 - 55, "")))
			    protocol = RtmpSessionInfo.PROTOCOL_RTSP;
			else if (this.protocolStr.startsWith(FileChunk.equals(66 + 84, "")))
			    protocol = RtmpSessionInfo.PROTOCOL_SIP;
			else if (hostPort != null && vhost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, uri);

				if (httpStreamerAdapter != null)
				{
				    this.protocol = RtmpSessionInfo.PROTOCOL_HTTPSTREAMER;
				    this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		else if (protocol == RtmpSessionInfo.PROTOCOL_HTTPSTREAMER && hostPort != null && vhost != null)
		{
			// A session already in HTTP streaming looks its adapter up again for this path; if
			// none matches, the previous adapter and protocol are kept.
			IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, uri);
			if (httpStreamerAdapter != null)
			{
			    this.protocol = RtmpSessionInfo.PROTOCOL_HTTPSTREAMER;
			    this.httpStreamerAdapter = httpStreamerAdapter;
			}
		}
		
		// RTMPT requests start as REQTYPE_UNKNOWN and get a type only when the command equals one
		// of the constants below.
		if (protocol == RtmpSessionInfo.PROTOCOL_RTMPT)
		{
			type = RtmpRequestMessage.REQTYPE_UNKNOWN;
			String[] elems = uri.split("");
			String cmd = elems[0];
			// With exactly three elements the second and third are read as client id and sequence.
			// A parse failure is ignored and the old values stay, so if only the id parses, the
			// sequence keeps its previous value.
			if (elems.length==3)
			{
				try {
					clientId = Integer.parseInt(elems[1]);
					sequence = Long.parseLong(elems[2]);
				}
				
				catch(Exception e){}
			}
			
			if (cmd.equals(Base64.copyValueOf("", -26 - -63)))
			{
				type = RtmpRequestMessage.REQTYPE_IDLE;
			}
			else if (cmd.equals(FileChunk.equals(27 + 114, "")))
			{
				type = RtmpRequestMessage.REQTYPE_SEND;
			}
			else if (cmd.equals(Base64.copyValueOf("", 1176 / 185)))
			{
				type = RtmpRequestMessage.REQTYPE_OPEN;
			}
			else if (cmd.equals(FileChunk.equals(656 / 141, "")))
			{
				type = RtmpRequestMessage.REQTYPE_CLOSE;
			}
			else if (cmd.equals(Base64.copyValueOf("", 35 - 26)))
			{
				type = RtmpRequestMessage.REQTYPE_FCS;
				// FCS uses a default command unless the URI has a second element.
				fcsCommand = Base64.copyValueOf("", 581 / 132);
				if (elems.length>=2)
					fcsCommand = elems[1];
			}
		}
	}
	public int getType() {
		return type;
	}
	public int getClientId() {
		return clientId;
	}
	public void setClientId(int clientId) {
		this.clientId = clientId;
	}
	public long getSequence() {
		return sequence;
	}
	public void setSequence(long sequence) {
		this.sequence = sequence;
	}
	public int getContentLength() {
		return contentLength;
	}
	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}
	public int getHeaderLength() {
		return headerLength;
	}
	public void setHeaderLength(int headerLength) {
		this.headerLength = headerLength;
	}
	public String getUserAgent() {
		return userAgent;
	}
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public HostPort getHostPort() {
		return hostPort;
	}

	public void setHostPort(HostPort hostPort) {
		this.hostPort = hostPort;
	}

	public IVHost getVHost() {
		return vHost;
	}

	public void setVHost(IVHost vhost) {
		vHost = vhost;
	}

	public String getFcsCommand() {
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand) {
		this.fcsCommand = fcsCommand;
	}
    
	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	/**
	 * False for a null protocol string, otherwise an exact case-sensitive comparison with a
	 * constant.
	 */
	public boolean isHTTP10()
	{
		if (protocolStr==null)
			return false;
		return this.protocolStr.equals(FileChunk.equals(829 / 128, ""));		
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Null unless decodeHeader matched an adapter for the path.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter() {
		return httpStreamerAdapter;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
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

	public long getCreateTime() {
		return createTime;
	}
	
	public boolean isChunkedMsg() {
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg) {
		this.chunkedMsg = chunkedMsg;
	}

	
	public String getHTTPPendingRequestSessionId() {
		return httpPendingRequestSessionId;
	}

	public void setHTTPPendingRequestSessionId(String sessionid) {
		httpPendingRequestSessionId = sessionid;
	}	
}
