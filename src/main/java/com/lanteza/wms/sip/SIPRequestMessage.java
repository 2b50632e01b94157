/*
 * Parses one SIP request held in a byte buffer and exposes its headers, method, body and the
 * session data of the wrapping RTMP request. The constructor keeps the buffer slice and
 * immediately runs parseHeaders. That method finds the blank line ending the header block, records
 * its end in headerEnd, turns the request line into method, URI and version entries, and stores
 * every other line as a lowercase name mapped to its value. Accessors then read that map, and
 * getBodyAsString uses headerEnd with the content length to cut the body out of the kept buffer.
 * The static fullParseHeader and quickParseHeader parse a buffer without building an instance.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SIPRequestMessage
{
	public static final int		METHOD_UNKNOWN = 0;
	public static final int		METHOD_INVITE = 1;
	public static final int		METHOD_ACK = 2;
	public static final int		METHOD_CANCEL = 3;
	public static final int		METHOD_OPTIONS = 4;
	public static final int		METHOD_BYE = 5;
	public static final int		METHOD_REFER = 6;
	public static final int		METHOD_NOTIFY  = 7;	
	public static final int		METHOD_MESSAGE   = 8;	
	public static final int		METHOD_SUBSCRIBE = 9;
	public static final int 	METHOD_INFO = 10;
	public static final int		METHOD_REGISTER = 11;
	

	/**
	 * Holds each header line under its lowercased name, plus entries for the request line parts
	 * under computed keys; a later duplicate of a name overwrites the earlier one.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	private String requestUri = "";
	private int	methodType = METHOD_UNKNOWN;

	/**
	 * Number of bytes from offset through the terminating CRLFCRLF; stays 0 when no terminator was
	 * found, which the body lookup then treats as a body starting at offset.
	 */
	private int headerEnd = 0;
	private int numericHeaderValue = 0;

	private String firstTextHeaderValue = "";
	private String secondTextHeaderValue = "";

	/**
	 * The buffer reference is kept, not copied, so the body can be read later; changing the array
	 * after construction changes what getBodyAsString returns.
	 */
	private byte[] data = null;
	private int offset = 0;
	private int length = 0;

	private RtmpRequestMessage rtmpRequest = null;

	private boolean defer = false;
	private boolean lastDefer = false;

	/**
	 * Parsing runs here, so a buffer without a complete header block yields an instance with an
	 * empty header map and METHOD_UNKNOWN.
	 */
	public SIPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] rtspData, int rtspOffset, int rtspLength)
	{
		this.rtmpRequest = rtmpRequest;
		this.data = rtspData;
		this.offset = rtspOffset;
		this.length = rtspLength;
		parseRequest(rtspData, rtspOffset, rtspLength);
	}

	public void parseRequest(byte[] rtspData, int rtspOffset, int rtspLength)
	{
		parseHeaders(rtspData, rtspOffset, rtspLength);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String headerName)
	{
		return headers.get(headerName);
	}

	/**
	 * Comparison is exact and case-sensitive, so callers uppercase the name first, as parseHeaders
	 * does; any unmatched name maps to METHOD_UNKNOWN and a null name throws.
	 */
	public int methodNameToType(String methodName)
	{
		int ret = METHOD_UNKNOWN;

		if (methodName.equals(FileChunk.equals(301, "")))
			ret = (METHOD_INVITE);
		else if (methodName.equals(Base64.copyValueOf("", 860 / 178)))
			ret = (METHOD_ACK);
		else if (methodName.equals(Base64.copyValueOf("", -33 - 48)))
			ret = (METHOD_CANCEL);
		else if (methodName.equals(Base64.copyValueOf("", 956 / 217)))
			ret = (METHOD_OPTIONS);
		else if (methodName.equals(Base64.copyValueOf("", 17 * 17)))
			ret = (METHOD_BYE);
		else if (methodName.equals(Base64.copyValueOf("", 89 + 73)))
			ret = (METHOD_REFER);
		else if (methodName.equals(Base64.copyValueOf("", 5 * 25)))
			ret = (METHOD_NOTIFY);
		else if (methodName.equals(Base64.copyValueOf("", 44 - -29)))
			ret = (METHOD_MESSAGE);
		else if (methodName.equals(Base64.copyValueOf("", 3 * 45)))
			ret = (METHOD_SUBSCRIBE);
		else if (methodName.equals(Base64.copyValueOf("", 37 * 59)))
			ret = (METHOD_INFO);
		else if (methodName.equals(FileChunk.equals(37 - 12, "")))
			ret = (METHOD_REGISTER);

		return ret;
	}
	
	/**
	 * Decodes the whole len bytes, not only the header block, turns line endings into newlines and
	 * maps each line; unlike parseHeaders it fills a fresh map and never throws outward, returning
	 * an empty map when decoding fails.
	 */
	static public Map<String, String> fullParseHeader(byte[] data, int offset, int len)
	{
		Map<String, String> headers = new HashMap<String, String>();

		boolean isDebug = WMSLoggerFactory.getLogger(SIPRequestMessage.class).isDebugEnabled() ? true : false;

		WMSLogger logger = isDebug ? WMSLoggerFactory.getLogger(SIPRequestMessage.class) : null;

		String strData = "";
		String lines[] = null;

		try
		{
			// Any remaining carriage returns also become line breaks, and the empty lines this can
			// leave are skipped below.
			strData = new String(data, offset, len, Base64.copyValueOf("", -10 - 36)).replace(FileChunk.equals(-33 - -25, ""), "\n").replace("\r", "\n");
			lines = strData.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.equals(1519, "") + e.toString() + "\n"
					+ DebugUtils.formatBytes(data));
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				// Only index 0 is read as the request line; if that line is empty it is skipped
				// and no request-line entries are stored.
				if (i == 0)
				{
					try
					{
						String[] tokens = lines[i].split(" ");

						headers.put(Base64.copyValueOf("", -39 - -19), lines[i]);
						headers.put(Base64.copyValueOf("", 27 * 55), tokens[0].toUpperCase());
						// The URI entry drops the first character of the second token, e.g.
						// "/live" becomes "live"; a missing token gives an empty string, and an
						// empty token throws and is logged.
						headers.put(FileChunk.equals(1453 / 224, ""), tokens.length > 1 ? tokens[1].substring(1) : "");
						headers.put(FileChunk.equals(33 - 6, ""), tokens.length > 2 ? tokens[2] : "");

					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(
								Base64.copyValueOf("", 1017 / 254) + lines[i] + Base64.copyValueOf("", -47 - 45)
										+ e.toString());
					}
				}
				else
				{
					try
					{
						// A line is stored only when it splits into exactly two tokens, so a value
						// that contains the separator again is dropped rather than truncated.
						String[] tokens = lines[i].split(FileChunk.equals(29 * 3, ""));
						if (tokens.length != 2)
							tokens = lines[i].split("");

						if (tokens.length == 2)
							headers.put(tokens[0].toLowerCase(), tokens[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(
								Base64.copyValueOf("", 62 - 44) + lines[i] + Base64.copyValueOf("", -45 - -64)
										+ e.toString());
					}

				}
			}
		}

		return headers;
	}

	/**
	 * Returns {headerLen, headerNumber}, or null when no CRLFCRLF terminator lies within len
	 * bytes. headerLen counts the terminator: one starting at i = 16 gives 20. headerNumber is the
	 * integer value of the first header whose name matches the computed name, or 0 when none
	 * matches or its value is not numeric.
	 */
	static public int[] quickParseHeader(byte[] data, int offset, int len)
	{
		int[] results = null;
		int headerLen = 0;
		int headerNumber = 0;

		// Stopping at len - 3 keeps the i + 3 read inside the slice; a slice shorter than four
		// bytes is never scanned.
		for (int i = 0; i < len - 3; i++)
		{
			if (data[offset + i] == '\r')
			{
				if (data[offset + i] == '\r' && data[offset + i + 1] == '\n' && data[offset + i + 2] == '\r' && data[offset + i + 3] == '\n')
				{
					headerLen = i + 4;
					break;
				}
			}

		}

		if (headerLen > 0)
		{
			String strData = "";
			String lines[] = null;
			byte[] byteData = new byte[headerLen];
			System.arraycopy(data, offset, byteData, 0, headerLen);

			try
			{
				strData = new String(byteData, FileChunk.equals(871 / 149, "")).replace(Base64.copyValueOf("", 45 * 47), "\n").replace("\r", "\n");
				lines = strData.split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.copyValueOf("", 927 / 142) + e.toString()
						+ "\n" + DebugUtils.formatBytes(byteData));
			}

			if (lines != null)
			{
				for (int i = 0; i < lines.length; i++)
				{
					if (lines[i].length() == 0)
					{
						continue;
					}

					if (i > 0)
					{
						try
						{
							String[] tokens = lines[i].split(Base64.copyValueOf("", 51 - 21));
							if (tokens.length != 2)
								tokens = lines[i].split("");

							if (tokens.length == 2)
							{
								if (tokens[0].equalsIgnoreCase(Base64.copyValueOf("", 232 / 74)))
								{
									headerNumber = Integer.parseInt(tokens[1]);
									// Scanning stops at the first match; a non-numeric value
									// throws before this break, is logged, and the scan goes on to
									// later lines.
									break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(
									FileChunk.equals(703, "") + lines[i] + FileChunk.equals(-20 - -1, "")
											+ e.toString());
						}
					}
				}
			}

			results = new int[] { headerLen, headerNumber };
		}

		return results;
	}

	/**
	 * Resets headerEnd and numericHeaderValue but not the map, the URI, the method type or the two
	 * text values, so a second parseRequest call adds to and overwrites the earlier results
	 * instead of replacing them.
	 */
	private final void parseHeaders(byte[] byteData, int offset, int len)
	{
		String strData = "";

		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		headerEnd = 0;
		numericHeaderValue = 0;

		boolean done = false;
		for (int i = 0; !done && i < len - 3; i++)
		{
			if (byteData[offset + i] == '\r')
			{
				if (byteData[offset + i] == '\r' && byteData[offset + i + 1] == '\n' && byteData[offset + i + 2] == '\r' && byteData[offset + i + 3] == '\n')
				{
					headerEnd = i + 4;
					done = true;
					break;
				}
			}

		}

		// No terminator means an incomplete header block: nothing is parsed, and the earlier
		// method type and map are left as they were.
		if (headerEnd <= 0)
		{
			return;
		}

		String lines[] = null;
		byte[] cpByteData = new byte[headerEnd];
		System.arraycopy(byteData, offset, cpByteData, 0, headerEnd);

		try
		{
			strData = new String(cpByteData, FileChunk.equals(1133 / 209, ""));
			lines = strData.split(FileChunk.equals(29 * 7, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(
					FileChunk.equals(364 / 117, "") + e.toString() + "\n" + DebugUtils.formatBytes(cpByteData));
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				// the first line is the request line: method, URI and version
				if (i == 0)
				{
					try
					{
						String[] tokens = lines[i].split(" ");
						// A request line with fewer than three space-separated tokens is logged
						// and stores nothing, leaving requestUri empty and the method unknown;
						// unlike fullParseHeader, the URI token is kept whole.
						if (tokens.length >= 3)
						{
							String method = tokens[0].toUpperCase();
							headers.put(FileChunk.equals(25 * 7, ""), lines[i]);
							headers.put(FileChunk.equals(5 * 45, ""), method);
							headers.put(FileChunk.equals(658 / 194, ""), tokens[1]);
							headers.put(Base64.copyValueOf("", 7 * 15), tokens[2]);
							methodType = methodNameToType(method);
							if (logger != null)
							{
								logger.debug(Base64.copyValueOf("", 30 + 86) + lines[i]);
								logger.debug(FileChunk.equals(19 * 45, "") + method);
								logger.debug(FileChunk.equals(31 * 55, "") + tokens[1]);
								logger.debug(Base64.copyValueOf("", 9 * 23) + tokens[2]);
							}
							requestUri = tokens[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(
									Base64.copyValueOf("", 23 * 33) + lines[i]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(
								FileChunk.equals(517 / 84, "") + lines[i]
										+ FileChunk.equals(27 * 23, "") + e.toString());
					}
				}
				else
				{
					try
					{
						String[] tokens = lines[i].split(Base64.copyValueOf("", 54 - -41));
						if (tokens.length != 2)
							tokens = lines[i].split("");

						if (tokens.length == 2)
						{
							// The entry is stored before the typed fields are set, so a
							// non-numeric value for the numeric header still lands in the map
							// while the parse error is caught and logged.
							headers.put(tokens[0].toLowerCase(), tokens[1]);

							if (logger != null)
								logger.debug(Base64.copyValueOf("", 112 + 116) + tokens[0].toLowerCase()
										+ FileChunk.equals(26 - 36, "") + tokens[1]);
							if (tokens[0].equalsIgnoreCase(Base64.copyValueOf("", -57 - -48)))
								numericHeaderValue = Integer.parseInt(tokens[1]);
							else if (tokens[0].equalsIgnoreCase(Base64.copyValueOf("", 70 + 28)))
								firstTextHeaderValue = tokens[1];
							else if (tokens[0].equalsIgnoreCase(FileChunk.equals(1096 / 209, "")))
								secondTextHeaderValue = tokens[1];
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(
								FileChunk.equals(81 + 49, "") + lines[i]
										+ FileChunk.equals(610 / 106, "") + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when the header is absent or not an integer, which getBodyAsString and toString
	 * both read as no body.
	 */
	public int getContentLength()
	{
		int ret = 0;

		String cl = headers.get(FileChunk.equals(661 / 119, ""));

		if (cl != null)
		{
			try
			{
				ret = Integer.parseInt(cl);
			}
			catch (Exception e)
			{
			}
		}

		return ret;
	}

	public String getMethodString()
	{
		String method = headers.get(FileChunk.equals(-51 - 42, ""));
		return method == null ? Base64.copyValueOf("", 256 / 69) : method;
	}

	/**
	 * Takes the first space-separated part of the header, so "42 INVITE" yields 42; absent or
	 * non-numeric values give 0.
	 */
	public int getCSeq()
	{
		int ret = 0;
		String cl = headers.get(FileChunk.equals(30 + 113, ""));
		if (cl != null)
		{
			String[] parts = cl.split(" ");
			if (parts.length > 0)
			{
				try
				{
					ret = Integer.parseInt(parts[0]);
				}
				catch (Exception e)
				{
				}
			}
		}

		return ret;
	}

	public int getMethod()
	{
		return methodType;
	}

	/**
	 * Returns the last element of the split header value, or null only when the header is absent.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String cl = headers.get(FileChunk.equals(-41 - -52, ""));
		if (cl != null)
		{
			String[] parts = cl.split("");
			if (parts.length > 0)
			{
				trackId = parts[parts.length - 1];
			}
		}
		return trackId;
	}

	/**
	 * The body starts headerEnd bytes after offset and is copied only if the declared length fits
	 * in what remains: with length 120 and headerEnd 100, a content length of 30 exceeds the 20
	 * remaining bytes, so the result is an empty string.
	 */
	public String getBodyAsString()
	{
		String ret = "";
		int len = getContentLength();
		if (len > 0 && len <= length - headerEnd)
		{
			try
			{
				byte[] bytes = new byte[len];
				System.arraycopy(data, offset + headerEnd, bytes, 0, len);
				ret = new String(bytes, FileChunk.equals(47 * 21, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.equals(-27 - 40, "") + e.toString());
			}
		}

		return ret;
	}

	/**
	 * Session data lives on the wrapped RTMP request's session info; with no session info this
	 * getter returns null and setSessionId does nothing.
	 */
	public String getSessionId()
	{
		String ret = null;
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			ret = sessionInfo.getRTSPSessionId();
		return ret;
	}

	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	/**
	 * Unlike getSessionId, this reads the session info without a null check, so it requires the
	 * session info to be set.
	 */
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}

	@Override
	public String toString()
	{
		// These four computed keys are left out of the per-header lines; the entry printed first
		// is read separately before the loop.
		String[] skipHeaders = new String[] {
				Base64.copyValueOf("", 35 * 31),
				Base64.copyValueOf("", 61 * 51),
				FileChunk.equals(7 - 18, ""),
				FileChunk.equals(44 + 118, "")
		};

		List<String> skipHeaderList = new ArrayList<String>();

		for (int i = 0; i < skipHeaders.length; i++)
			skipHeaderList.add(skipHeaders[i]);

		StringBuffer sb = new StringBuffer();

		sb.append(headers.get(FileChunk.equals(21 * 13, "")) + "\n");

		// HashMap iteration order is unspecified, so header lines appear in no fixed order.
		for (String name : headers.keySet())
		{
			if (skipHeaderList.contains(name))
				continue;

			sb.append(name + Base64.copyValueOf("", 116 + 112) + headers.get(name) + "\n");
		}

		// A body section is appended whenever a positive content length is declared, even if
		// getBodyAsString returns an empty string because the body does not fit.
		if (getContentLength() > 0)
			sb.append(FileChunk.equals(-5 - -42, "") + getBodyAsString() + Base64.copyValueOf("", 1 - 16));

		return sb.toString();
	}

	/**
	 * The two defer flags are only stored here for callers; no method in this class reads them.
	 */
	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}
