/*
 * Runs a license check against a list of remote hosts over HTTP, reports host and usage details to
 * them, and enforces the outcome by logging banners or ending the process. cs is the entry point:
 * it checks the passed bytes, gathers version, hardware address and serial, runs runLicenseCheck,
 * and on success transforms the packet into a shared map and records lastCheckTime; pg then starts
 * later checks on an MR daemon thread once checkIntervalMs has passed. Each host check is a fixed
 * sequence of three exchanges (handshakeNonce, handshakeKey, validateSerial) over one SubSes,
 * which carries cookies, nonce, realm and keys from step to step, followed by uploadLog calls.
 * Reports that cannot be sent are kept RC4-encrypted and hex-encoded in a state file under the
 * server home, at most ten at a time. lastCheckTime, checkRunning and checkThread are shared
 * between caller threads and MR and are only changed under the lock on this instance.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{
	/**
	 * Connect timeout in milliseconds, applied through gct to every connection httpRequest opens;
	 * it does not limit how long reading the response may take.
	 */
	private int connectTimeout = 8000;
	/**
	 * Version text, hardware-address list and serial filled by collectSystemInfo; checkHost and
	 * runLicenseCheck copy them into each new SubSes, so collectSystemInfo must run before any
	 * check.
	 */
	private String wowzaVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	/**
	 * Server and session GUIDs taken from the Server singleton by collectSystemInfo and written
	 * into every report by buildReport.
	 */
	private String serverGuid = null;
	private String sessionGuid = null;
	/**
	 * -1 until cs finishes a successful check; while it stays -1, pg never schedules a background
	 * check.
	 */
	private long lastCheckTime = -1L;
	/**
	 * True while an MR thread is running; pg sets it and MR clears it, both under the lock on this
	 * instance, so at most one background check runs at a time.
	 */
	private boolean checkRunning = false;
	/**
	 * Counts finished buildReport calls and is itself part of each report, so the first report
	 * carries 0.
	 */
	private int attemptCount = 0;
	/**
	 * Default interval of one hour (3,600,000 ms) between background checks; cs may replace it
	 * with a whole number of hours taken from the decrypted license data.
	 */
	private int checkIntervalMs = 60 * 60 * 1000;

	/**
	 * HTTP proxy used by httpRequest when set; stays null when the server properties name no proxy
	 * host.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;

	/**
	 * The running MR thread, or null; only written under the lock on this instance.
	 */
	private MR checkThread = null;
	
	/**
	 * Reads proxy settings from the server properties once; when no host property is set no proxy
	 * is used, and the port falls back to 8080 when its property is missing.
	 */
	public SubCL()
	{
		// Any failure here, including a missing server instance, leaves the proxy fields null so
		// construction never throws and connections go direct.
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				String proxyHost = server.getProperties().getPropertyStr(Base64.copyValueOf("", 56 - 9), null);
				if (proxyHost != null)
				{
					int proxyPort = server.getProperties().getPropertyInt(FileChunk.equals(-10 - -64, ""), 8080);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				}
				
				// User and password are read even without a proxy host; they only take effect in
				// httpRequest when a proxy exists and both are non-null.
				proxyUser = server.getProperties().getPropertyStr(FileChunk.equals(56 - 17, ""), proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(Base64.copyValueOf("", 34 + 71), proxyPassword);
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Returns the current connect timeout; httpRequest reads it for each new connection.
	 */
	public int gct()
	{
		return this.connectTimeout;
	}
	
	/**
	 * Changes the connect timeout for connections opened after the call; connections already open
	 * keep their value.
	 */
	public void sct(int ms)
	{
		this.connectTimeout = ms;
	}
	
	/**
	 * Joins every map entry as key, separator, value, with a separator string between entries; an
	 * empty map gives an empty string.
	 */
	private final String buildQuery(Map<String, String> map)
	{
		// The order of the pairs follows the map's iteration order, which for the HashMap callers
		// pass is not tied to insertion order.
		Iterator<String> iter = map.keySet().iterator();
		StringBuffer sb = new StringBuffer();

		while(iter.hasNext())
		{
			String k = iter.next();
			String v = (String)map.get(k);

			if (sb.length() > 0)
				sb.append(Base64.copyValueOf("", 35 * 35));

			// Keys and values are appended exactly as given, without any escaping, and a null
			// value becomes the text "null".
			sb.append(k + FileChunk.equals(44 - -56, "") + v + "");
		}

		return sb.toString();
	}

	/**
	 * Sends one request to url and returns the whole response body, copying the response headers
	 * into respHeaders when given; the callers in this class ignore the body and read only the
	 * headers.
	 */
	private final byte[] httpRequest(String url, String methodStr, byte[] data, Map<String, String> headers, Map<String, List<String>> respHeaders) throws Exception
	{
		HttpURLConnection conn = null;
		URL requestUrl = new URL(url);
		// With a proxy configured the connection goes through it, and proxy credentials are added
		// only when both user and password are present.
		if (proxy != null)
		{
			conn = (HttpURLConnection)requestUrl.openConnection(proxy);
			if ((proxyUser != null) & (proxyPassword != null))
			{
				// The credentials are Base64-encoded with Base64.encodeBytes and sent as a request
				// header with a fixed prefix.
				String proxyAuthStr = Base64.encodeBytes(new String(proxyUser + "" + proxyPassword).getBytes());
				conn.setRequestProperty(FileChunk.equals(61 * 55, ""), FileChunk.equals(63 * 9, "") + proxyAuthStr);
			}
		}
		else
		{
			conn = (HttpURLConnection)requestUrl.openConnection();
		}
		
		// Only the connect phase is bounded by the timeout; no read timeout is set here.
		conn.setConnectTimeout(gct());
		
		// A null method leaves HttpURLConnection's default; when data is passed the output stream
		// is opened, which makes the JDK send the body with it.
		if (methodStr != null)
			conn.setRequestMethod(methodStr);

		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		// Default headers are set before the caller's headers, so an entry in headers with the
		// same name replaces them.
		conn.setRequestProperty(Base64.copyValueOf("", 24 - -58), "");

		// A length header is only added when there is a body to send.
		if (data != null)
			conn.setRequestProperty(Base64.copyValueOf("", 31 - 6), data.length + "");

		if (headers != null)
		{
			Iterator<String> iter = headers.keySet().iterator();

			while(iter.hasNext())
			{
				String k = iter.next();
				String v = headers.get(k);
				conn.setRequestProperty(k, v);
			}
		}

		OutputStream out = null;
		DataInputStream dis = null;

		// The body is written and flushed before getInputStream, which is what sends the request
		// and waits for the reply.
		if (data != null)
		{
			out = conn.getOutputStream();
			out.write(data);
			out.flush();
		}

		// getInputStream throws an IOException for error status codes, which callers map to result
		// 4.
		dis = new DataInputStream(conn.getInputStream());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		int copyBufSize = 65536;
		byte[] copyBuffer = new byte[copyBufSize];

		// Copies the body in chunks of up to 64 KiB until read returns -1, pausing 1 ms after each
		// chunk.
		while (true)
		{
			int l = dis.read(copyBuffer, 0, copyBufSize);
			if (l == -1)
				break;

			dos.write(copyBuffer, 0, l);
			Thread.sleep(1);
		}

		// Response headers are copied after the body has been read fully, so respHeaders is only
		// filled when the whole exchange succeeded.
		if (respHeaders != null)
			respHeaders.putAll(conn.getHeaderFields());

		dis.close();

		byte[] result = bos.toByteArray();

		return result;
	}

	/**
	 * First step of a host check: sends a fixed set of arguments plus a fresh client nonce and the
	 * session cookies, then stores the server's nonce and realm in ses for handshakeKey.
	 */
	private final int handshakeNonce(String uri, SubSes ses)
	{
		// Result codes: 0 success, 1 unexpected exception, 2 missing or rejected authorization,
		// nonce or realm, 4 request failed, 5 status header did not match.
		int result = 1;

		try
		{
			HashMap<String, List<String>> headers = new HashMap<String, List<String>>();
			Map<String, String> reqHeaders = new HashMap<String, String>();
			Map<String, String> argList = new HashMap<String, String>();

			argList.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			argList.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			argList.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), ses.generateNonce());
			argList.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));

			// The query string goes into a request header rather than the URL, and the cookies
			// from ses go into another header.
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(argList));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try
			{
				httpRequest(uri, null, null, reqHeaders, headers);
			}
			catch(Exception e)
			{
				result = 4;
				return result;
			}

			// ses.processHeaders turns the raw header lists into a plain map; if the status entry
			// is missing the equals call below throws and the method returns 1.
			Map<String, String> headerData = ses.processHeaders(headers);

			if (!((String)headerData.get(Base64.copyValueOf("", 165 / 53))).equals(Base64.copyValueOf("", -50 - 48)))
			{
				result = 5;
				return result;
			}

			// The authorization header must be present and accepted by ses.authorize before the
			// nonce and realm are read.
			String authReq = (String)headerData.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
			if (authReq == null)
			{
				result = 2;
				return result;
			}

			if (!ses.authorize(authReq, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
			{
				result = 2;
				return result;
			}

			String nonce = (String)headerData.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
			// The nonce and realm are stored in ses before their null checks, so a failed step can
			// leave null values in ses.
			ses.setServerNonce(nonce);
			if (nonce == null)
			{
				result = 2;
				return result;
			}

			String realm = (String)headerData.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
			ses.setServerRealm(realm);
			if (realm == null)
			{
				result = 2;
				return result;
			}

			result = 0;
		}
		catch(Exception e)
		{
		}

		return result;
	}

	/**
	 * Second step: sends an authorization answer built from the stored nonce and realm plus the
	 * session's key, then has ses derive the encryption key from the server's reply.
	 */
	private final int handshakeKey(String uri, SubSes ses)
	{
		// Result codes: 0 success, 1 unexpected exception, 4 request failed, 5 status header did
		// not match, 6 no key in the reply or no key could be derived.
		int result = 1;

		try
		{
			HashMap<String, List<String>> headers = new HashMap<String, List<String>>();
			Map<String, String> reqHeaders = new HashMap<String, String>();
			Map<String, String> argList = new HashMap<String, String>();

			argList.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			argList.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));

			// The authorization argument is only added when handshakeNonce left both a nonce and a
			// realm in ses, so this step depends on the first one.
			String nonce = ses.getServerNonce();
			if (nonce != null)
			{
				String realm = ses.getServerRealm();
				if (realm != null)
				{
					String auhtResp = ses.getAuhtorizeResponse(nonce, realm);
					argList.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), auhtResp);
				}
			}
			argList.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), ses.getDHKey());

			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(argList));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try
			{
				httpRequest(uri, null, null, reqHeaders, headers);
			}
			catch(Exception e)
			{
				result = 4;
				return result;
			}

			Map<String, String> headerData = ses.processHeaders(headers);

			if (!((String)headerData.get(Base64.copyValueOf("", 20 - -25))).equals(Base64.copyValueOf("", 47 * 59)))
			{
				result = 5;
				return result;
			}

			String encKeyStr = (String)headerData.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
			if (encKeyStr == null)
			{
				result = 6;
				return result;
			}

			// The derived key is only checked through ses.getEncKey, so a reply that ses cannot
			// turn into a key also gives 6.
			ses.calculateEncryptionKey(encKeyStr);
			if (ses.getEncKey() == null)
			{
				result = 6;
				return result;
			}

			result = 0;
		}
		catch(Exception e)
		{
		}

		return result;
	}

	/**
	 * Third step: sends the serial encoded by ses and checks that the server's answer equals the
	 * value ses computes from the serial on its own side.
	 */
	private final int validateSerial(String uri, SubSes ses)
	{
		// Result codes: 0 success, 1 unexpected exception (for example a null serial), 3 answer
		// missing or wrong, 4 request failed, 5 status header did not match, 7 the optional state
		// header did not match.
		int result = 1;

		try
		{
			HashMap<String, List<String>> headers = new HashMap<String, List<String>>();
			Map<String, String> reqHeaders = new HashMap<String, String>();
			Map<String, String> argList = new HashMap<String, String>();

			argList.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			argList.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));

			byte[] sbytes = ses.getSerialNumber().getBytes();
			argList.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), ses.encodeToStr(sbytes, 0, sbytes.length));
			// The argument starts with a default value and is replaced when the decrypted license
			// data in MediaStreamBase.sinfo contains a certain marker; any failure while
			// decrypting keeps the default.
			argList.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
	    	try
	        {
	    		String key = (String)MediaStreamBase.sinfo.get("");
	    		String data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
		        if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
		        	argList.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
	        }
	        catch(Exception e) {}

			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(argList));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try
			{
				httpRequest(uri, null, null, reqHeaders, headers);
			}
			catch(Exception e)
			{
				result = 4;
				return result;
			}

			Map<String, String> headerData = ses.processHeaders(headers);

			if (!((String)headerData.get(Base64.copyValueOf("", 23 * 17))).equals(Base64.copyValueOf("", 26 - 10)))
			{
				result = 5;
				return result;
			}

			String validResponse = (String)headerData.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
			if (validResponse == null)
			{
				result = 3;
				return result;
			}

			// The expected answer is computed locally with ses.getValidateResponse; the server's
			// value must match it exactly, not just be present.
			String validateCheck = ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)));
			if (!validResponse.equals(validateCheck))
			{
				result = 3;
				return result;
			}

			// The state header is optional: when absent the step still succeeds, when present it
			// must match the locally computed value or the result is 7.
			String licState = (String)headerData.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
			if (licState != null)
			{
				validateCheck = ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)));
				if (!licState.equals(validateCheck))
				{
					result = 7;
					return result;
				}
			}
			result = 0;
		}
		catch(Exception e)
		{
		}

		return result;
	}

	/**
	 * Builds the plain-text report sent by uploadLog: one line per item, each a label followed by
	 * its value and a newline.
	 */
	private final StringBuffer buildReport(SubSes ses)
	{
		StringBuffer buffer = new StringBuffer();

		try
		{
			buffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			buffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + ses.getWowzaProVersion() + "\n");
			buffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + ses.getMacAddress() + "\n");
			buffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + ses.getSerialNumber() + "\n");
			buffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + attemptCount + "\n");
			buffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGuid + "\n");
			buffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGuid + "\n");

			FileChunk.equals(100 + 110, "");
			String jver = null;
			// Each system property is read in its own try block so that a failing property gives a
			// fixed fallback value instead of stopping the report.
			try
			{
				jver = System.getProperty(FileChunk.equals(55 * 15, ""));
			}
			catch(Exception pe)
			{
				jver = Base64.copyValueOf("", 1488 / 241);
			}
			buffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + jver + "\n");

			FileChunk.equals(-10 - 11, "");
			String jso = null;
			try
			{
				jso = System.getProperty(Base64.copyValueOf("", 36 - -30));
			}
			catch(Exception pe)
			{
				jso = Base64.copyValueOf("", 1505 / 233);
			}
			buffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + jso + "\n");

			Base64.copyValueOf("", 39 + 24);
			String jsa = null;
			try
			{
				jsa = System.getProperty(Base64.copyValueOf("", 49 * 39));
			}
			catch(Exception pe)
			{
				jsa = FileChunk.equals(94 - 71, "");
			}
			buffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + jsa + "\n");

			FileChunk.equals(61 * 33, "");
			String prcnt = null;
			try
			{
				// The processor count comes from the running JVM.
				prcnt = Runtime.getRuntime().availableProcessors() + "";
			}
			catch(Exception pe)
			{
				prcnt = Base64.copyValueOf("", 1325 / 222);
			}
			buffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + prcnt + "\n");

			FileChunk.equals(15 * 23, "");
			String osv = null;
			try
			{
				osv = System.getProperty(Base64.copyValueOf("", 50 - 12));
			}
			catch(Exception pe)
			{
				osv = Base64.copyValueOf("", 19 * 49);
			}
			buffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + osv + "\n");

			FileChunk.equals(62 + 6, "");
			String userName = null;
			try
			{
				userName = System.getProperty(FileChunk.equals(55 + 76, ""));
			}
			catch(Exception pe)
			{
				userName = FileChunk.equals(114 + 36, "");
			}
			buffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + userName + "\n");
			
			Base64.copyValueOf("", 3 * 57);
			String userHome = null;
			try
			{
				userHome = System.getProperty(Base64.copyValueOf("", -59 + 82));
			}
			catch(Exception pe)
			{
				userHome = Base64.copyValueOf("", -35 - -45);
			}
			buffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + userHome + "\n");
	
			FileChunk.equals(88 + 42, "");
			String userDir = null;
			try
			{
				userDir = System.getProperty(FileChunk.equals(48 - 40, ""));
			}
			catch(Exception pe)
			{
				userDir = Base64.copyValueOf("", 23 - -38);
			}
			buffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + userDir + "\n");
			
			// The list comes from MediaStreamBase.sinfo; only the first part of each entry, after
			// splitting, goes into the report line.
			List<String> keepList = (List<String>)MediaStreamBase.sinfo.get(FileChunk.equals(29 - -19, ""));
			String keepStr = "";
			
			Iterator<String> iter = keepList.iterator();
			while(iter.hasNext())
			{
				String ki = iter.next();
				String lst[] = ki.split(FileChunk.equals(652 / 197, ""));
				if (lst.length >= 1)
				{
					if (keepStr.length() > 0)
						keepStr += "";
					keepStr += lst[0];
				}
			}
			buffer.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + keepStr + "\n");

			// The usage line is only added when buildUsageSummary returns something, which it does
			// only when the license data carries a certain marker.
			String memStr = this.buildUsageSummary();
			if (memStr.length() > 0)
				buffer.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + memStr + "\n");

			// attemptCount only grows when every step above succeeded; an exception returns the
			// partly filled buffer and leaves the count unchanged.
			attemptCount++;
		}
		catch(Exception e)
		{
		}

		return buffer;
	}

	/**
	 * Builds a one-line summary of feature flags and tracker counts from the license data and the
	 * server's usage trackers, or returns an empty string when the marker is missing or anything
	 * throws.
	 */
	private final String buildUsageSummary()
	{
		String usageStr = "";
		
		try
		{
			String key = (String)MediaStreamBase.sinfo.get("");
			String data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
	        // Everything below only runs when the decrypted license data contains a certain
	        // marker; otherwise the summary stays empty.
	        if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
	        {
	    		int application_aac_vp6 = 0;
	    		int tcpTranscode_aac_vp6 = 0;
	    		int provision_aac_vp6 = 0;
	    		int alias = 0;
	    		int maxConnections = 0;
	    		
	        	// Each flag counts a marker found at a position greater than 0, so a marker at the
	        	// very start of the data is not counted.
	        	if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
	    			application_aac_vp6++;
	        	if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
	    			application_aac_vp6++;
	    		
		    	if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
		    		tcpTranscode_aac_vp6++;
		    	if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
		    		tcpTranscode_aac_vp6++;

		    	if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
		    		provision_aac_vp6++;
		    	if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
		    		provision_aac_vp6++;
		    	if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
		    		alias++;

		    	// The data is split into lines and each line into two parts; a line with the
		    	// matching key sets maxConnections, and a non-numeric value throws and ends with
		    	// an empty summary.
		    	String lns[] = data.split(Base64.copyValueOf("", 50 - -55));
		    	for(int i = 0; i < lns.length; i++)
		    	{
		    		String lst[] = lns[i].split(Base64.copyValueOf("", 5 + 50));
		    		if (lst.length == 2 && lst[0].equals(""))
		    			maxConnections = Integer.parseInt(lst[1]);
		    	}

		        Server server = Server.getInstance();

		        // Two numbers from sinfo are turned into byte arrays and used as repeating XOR
		        // patterns over ModuleConnect.lc.
		        byte[] prnum1 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", -29 - -16))).toByteArray();
		        byte[] prnum2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 114 - 81))).toByteArray();
	        	byte[] paddingBytesL = new byte[ModuleConnect.lc.length];
	        	System.arraycopy(ModuleConnect.lc, 0, paddingBytesL, 0, ModuleConnect.lc.length);
	        	// paddingBytesL is lc XOR prnum1 (starting at offset 11) XOR prnum2 (starting at
	        	// offset 6); for example with lc of 4 bytes, prnum1 of 3 and prnum2 of 5 bytes,
	        	// byte 0 uses prnum1[2] and prnum2[1].
	        	for(int i = 0; i < paddingBytesL.length; i++)
	        	{
	        		paddingBytesL[i] ^= prnum1[(i + 11) % prnum1.length];
	        		paddingBytesL[i] ^= prnum2[(i + 6) % prnum2.length];
	        	}

		        boolean[][] tmpVP6 = null;
	        	
				Server.ProtocolUsageSessionTracker usageSessionTracker = server.getProtocolUsageTracker();
	        	
	        	// Each tracker below receives a fresh copy of lc XOR prnum1 only, without the
	        	// prnum2 part.
	        	byte[] paddingBytes1102 = new byte[ModuleConnect.lc.length];
	        	System.arraycopy(ModuleConnect.lc, 0, paddingBytes1102, 0, ModuleConnect.lc.length);
	        	for(int i = 0; i < paddingBytes1102.length; i++)
	        	{
	        		paddingBytes1102[i] ^= prnum1[(i + 11) % prnum1.length];
	        	}
	        	
	        	// every tracker must leave the key it was given equal to the expected one, else the server stops
	        	boolean[][] tmpAVC = usageSessionTracker.getAndClear(paddingBytes1102);
	        	// After the call the array must equal paddingBytesL byte for byte, so getAndClear
	        	// has to add the prnum2 pattern to its argument; any difference logs both bytes
	        	// and ends the process.
	        	for(int i = 0; i < ModuleConnect.lc.length; i++)
	        	{
	        		if (paddingBytes1102[i] != paddingBytesL[i])
	        		{
	        			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 3 - -19) + paddingBytes1102[i] + "" + paddingBytesL[i]);
	        			System.exit(1);
	        		}
	        	}

	        	// Trackers 11 to 19, 13, 1 and 2 are read in this order and each result is checked
	        	// the same way before any text is built.
	        	Server.LicenseSessionTracker streamTracker11 = null;
	        	streamTracker11 = server.getLicenseTracker(11);
	        	
	        	byte[] paddingBytes11 = new byte[ModuleConnect.lc.length];
	        	System.arraycopy(ModuleConnect.lc, 0, paddingBytes11, 0, ModuleConnect.lc.length);
	        	for(int i = 0; i < paddingBytes11.length; i++)
	        	{
	        		paddingBytes11[i] ^= prnum1[(i + 11) % prnum1.length];
	        	}
	        	
	        	long[] streamCount11 = streamTracker11.getAndClear(paddingBytes11);
	        	for(int i = 0; i < ModuleConnect.lc.length; i++)
	        	{
	        		if (paddingBytes11[i] != paddingBytesL[i])
	        		{
	        			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(14 - 11, "") + paddingBytes11[i] + "" + paddingBytesL[i]);
	        			System.exit(1);
	        		}
	        	}

	        	Server.LicenseSessionTracker streamTracker12 = null;
	        	streamTracker12 = server.getLicenseTracker(12);
	        	
	        	byte[] paddingBytes12 = new byte[ModuleConnect.lc.length];
	        	System.arraycopy(ModuleConnect.lc, 0, paddingBytes12, 0, ModuleConnect.lc.length);
	        	for(int i = 0; i < paddingBytes12.length; i++)
	        	{
	        		paddingBytes12[i] ^= prnum1[(i + 11) % prnum1.length];
	        	}
	        	
	        	long[] streamCount12 = streamTracker12.getAndClear(paddingBytes12);
	        	for(int i = 0; i < ModuleConnect.lc.length; i++)
	        	{
	        		if (paddingBytes12[i] != paddingBytesL[i])
	        		{
	        			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(59 * 27, "") + paddingBytes12[i] + "" + paddingBytesL[i]);
	        			System.exit(1);
	        		}
	        	}

	        	Server.LicenseSessionTracker streamTracker14 = null;
	        	streamTracker14 = server.getLicenseTracker(14);
	        	
	        	byte[] paddingBytes14 = new byte[ModuleConnect.lc.length];
	        	System.arraycopy(ModuleConnect.lc, 0, paddingBytes14, 0, ModuleConnect.lc.length);
	        	for(int i = 0; i < paddingBytes14.length; i++)
	        	{
	        		paddingBytes14[i] ^= prnum1[(i + 11) % prnum1.length];
	        	}
	        	
	        	long[] streamCount14 = streamTracker14.getAndClear(paddingBytes14);
	        	for(int i = 0; i < ModuleConnect.lc.length; i++)
	        	{
	        		if (paddingBytes14[i] != paddingBytesL[i])
	        		{
	        			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 25 * 61) + paddingBytes14[i] + "" + paddingBytesL[i]);
	        			System.exit(1);
	        		}
	        	}

	        	Server.LicenseSessionTracker streamTracker15 = null;
	        	streamTracker15 = server.getLicenseTracker(15);
	        	
	        	byte[] paddingBytes15 = new byte[ModuleConnect.lc.length];
	        	System.arraycopy(ModuleConnect.lc, 0, paddingBytes15, 0, ModuleConnect.lc.length);
	        	for(int i = 0; i < paddingBytes15.length; i++)
	        	{
	        		paddingBytes15[i] ^= prnum1[(i + 11) % prnum1.length];
	        	}
	        	
	        	long[] streamCount15 = streamTracker15.getAndClear(paddingBytes15);
	        	for(int i = 0; i < ModuleConnect.lc.length; i++)
	        	{
	        		if (paddingBytes15[i] != paddingBytesL[i])
	        		{
	        			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(431 / 92, "") + paddingBytes15[i] + "" + paddingBytesL[i]);
	        			System.exit(1);
	        		}
	        	}

	        	Server.LicenseSessionTracker streamTracker16 = null;
	        	streamTracker16 = server.getLicenseTracker(16);
	        	
	        	byte[] paddingBytes16 = new byte[ModuleConnect.lc.length];
	        	System.arraycopy(ModuleConnect.lc, 0, paddingBytes16, 0, ModuleConnect.lc.length);
	        	for(int i = 0; i < paddingBytes16.length; i++)
	        	{
	        		paddingBytes16[i] ^= prnum1[(i + 11) % prnum1.length];
	        	}
	        	
	        	long[] streamCount16 = streamTracker16.getAndClear(paddingBytes16);
	        	for(int i = 0; i < ModuleConnect.lc.length; i++)
	        	{
	        		if (paddingBytes16[i] != paddingBytesL[i])
	        		{
	        			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(36 - 35, "") + paddingBytes16[i] + "" + paddingBytesL[i]);
	        			System.exit(1);
	        		}
	        	}

	        	Server.LicenseSessionTracker streamTracker17 = null;
	        	streamTracker17 = server.getLicenseTracker(17);
	        	
	        	byte[] paddingBytes17 = new byte[ModuleConnect.lc.length];
	        	System.arraycopy(ModuleConnect.lc, 0, paddingBytes17, 0, ModuleConnect.lc.length);
	        	for(int i = 0; i < paddingBytes17.length; i++)
	        	{
	        		paddingBytes17[i] ^= prnum1[(i + 11) % prnum1.length];
	        	}
	        	
	        	long[] streamCount17 = streamTracker17.getAndClear(paddingBytes17);
	        	for(int i = 0; i < ModuleConnect.lc.length; i++)
	        	{
	        		if (paddingBytes17[i] != paddingBytesL[i])
	        		{
	        			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(20 - -27, "") + paddingBytes17[i] + "" + paddingBytesL[i]);
	        			System.exit(1);
	        		}
	        	}

	        	Server.LicenseSessionTracker streamTracker18 = null;
	        	streamTracker18 = server.getLicenseTracker(18);
	        	
	        	byte[] paddingBytes18 = new byte[ModuleConnect.lc.length];
	        	System.arraycopy(ModuleConnect.lc, 0, paddingBytes18, 0, ModuleConnect.lc.length);
	        	for(int i = 0; i < paddingBytes18.length; i++)
	        	{
	        		paddingBytes18[i] ^= prnum1[(i + 11) % prnum1.length];
	        	}
	        	
	        	long[] streamCount18 = streamTracker18.getAndClear(paddingBytes18);
	        	for(int i = 0; i < ModuleConnect.lc.length; i++)
	        	{
	        		if (paddingBytes18[i] != paddingBytesL[i])
	        		{
	        			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(1068 / 207, "") + paddingBytes18[i] + "" + paddingBytesL[i]);
	        			System.exit(1);
	        		}
	        	}

	        	Server.LicenseSessionTracker streamTracker19 = null;
	        	streamTracker19 = server.getLicenseTracker(19);
	        	
	        	byte[] paddingBytes19 = new byte[ModuleConnect.lc.length];
	        	System.arraycopy(ModuleConnect.lc, 0, paddingBytes19, 0, ModuleConnect.lc.length);
	        	for(int i = 0; i < paddingBytes19.length; i++)
	        	{
	        		paddingBytes19[i] ^= prnum1[(i + 11) % prnum1.length];
	        	}
	        	
	        	long[] streamCount19 = streamTracker19.getAndClear(paddingBytes19);
	        	for(int i = 0; i < ModuleConnect.lc.length; i++)
	        	{
	        		if (paddingBytes19[i] != paddingBytesL[i])
	        		{
	        			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(587 / 93, "") + paddingBytes19[i] + "" + paddingBytesL[i]);
	        			System.exit(1);
	        		}
	        	}

	        	Server.LicenseSessionTracker streamTracker13 = null;
	        	streamTracker13 = server.getLicenseTracker(13);
	        	
	        	byte[] paddingBytes13 = new byte[ModuleConnect.lc.length];
	        	System.arraycopy(ModuleConnect.lc, 0, paddingBytes13, 0, ModuleConnect.lc.length);
	        	for(int i = 0; i < paddingBytes13.length; i++)
	        	{
	        		paddingBytes13[i] ^= prnum1[(i + 11) % prnum1.length];
	        	}
	        	
	        	long[] streamCount13 = streamTracker13.getAndClear(paddingBytes13);
	        	for(int i = 0; i < ModuleConnect.lc.length; i++)
	        	{
	        		if (paddingBytes13[i] != paddingBytesL[i])
	        		{
	        			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(-40 - -57, "") + paddingBytes13[i] + "" + paddingBytesL[i]);
	        			System.exit(1);
	        		}
	        	}

	        	Server.LicenseSessionTracker streamTracker1 = null;
	        	streamTracker1 = server.getLicenseTracker(1);
	        	
	        	byte[] paddingBytes1 = new byte[ModuleConnect.lc.length];
	        	System.arraycopy(ModuleConnect.lc, 0, paddingBytes1, 0, ModuleConnect.lc.length);
	        	for(int i = 0; i < paddingBytes1.length; i++)
	        	{
	        		paddingBytes1[i] ^= prnum1[(i + 11) % prnum1.length];
	        	}
	        	
	        	long[] streamCount1 = streamTracker1.getAndClear(paddingBytes1);
	        	for(int i = 0; i < ModuleConnect.lc.length; i++)
	        	{
	        		if (paddingBytes1[i] != paddingBytesL[i])
	        		{
	        			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 90 - 60) + paddingBytes1[i] + "" + paddingBytesL[i]);
	        			System.exit(1);
	        		}
	        	}

	        	Server.LicenseSessionTracker streamTracker2 = null;
	        	streamTracker2 = server.getLicenseTracker(2);
	        	
	        	byte[] paddingBytes2 = new byte[ModuleConnect.lc.length];
	        	System.arraycopy(ModuleConnect.lc, 0, paddingBytes2, 0, ModuleConnect.lc.length);
	        	for(int i = 0; i < paddingBytes2.length; i++)
	        	{
	        		paddingBytes2[i] ^= prnum1[(i + 11) % prnum1.length];
	        	}
	        	
	        	long[] streamCount2 = streamTracker2.getAndClear(paddingBytes2);
	        	for(int i = 0; i < ModuleConnect.lc.length; i++)
	        	{
	        		if (paddingBytes2[i] != paddingBytesL[i])
	        		{
	        			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 37 + 84) + paddingBytes2[i] + "" + paddingBytesL[i]);
	        			System.exit(1);
	        		}
	        	}

	        	// Collects the provision flag, the maximum connections, the alias flag and three
	        	// counters (indexes 0 to 2) from each tracker that returned an array; a null array
	        	// simply leaves its fields out.
	        	StringBuffer buffer1 = new StringBuffer();
	        	
	        	buffer1.append("");
	        	buffer1.append(Base64.copyValueOf("", 20 + 98));
	        	buffer1.append(FileChunk.equals(1184 / 216, "") + (provision_aac_vp6 >= 2 ? Base64.copyValueOf("", -61 - 29) : Base64.copyValueOf("", 117 + 73)) + "");
	        	buffer1.append(Base64.copyValueOf("", 13 * 51) + maxConnections + "");
	        	buffer1.append(Base64.copyValueOf("", 114 + 26) + (alias > 0 ? FileChunk.equals(41 * 11, "") : Base64.copyValueOf("", 47 * 43)) + "");
	        	if (streamCount1 != null)
	        	{
	        		buffer1.append(Base64.copyValueOf("", -60 - -36) + streamCount1[0] + "");
	        		buffer1.append(FileChunk.equals(415 / 119, "") + streamCount1[1] + "");
	        		buffer1.append(Base64.copyValueOf("", 461 / 76) + streamCount1[2] + "");
	        	}
	        	
	        	if (streamCount2 != null)
	        	{
	        		buffer1.append(FileChunk.equals(36 - 15, "") + streamCount2[0] + "");
	        		buffer1.append(Base64.copyValueOf("", 83 - 43) + streamCount2[1] + "");
	        		buffer1.append(Base64.copyValueOf("", 580 / 112) + streamCount2[2] + "");
	        	}

	        	if (streamCount11 != null)
	        	{
	        		buffer1.append(FileChunk.equals(274 / 83, "") + streamCount11[0] + "");
	        		buffer1.append(FileChunk.equals(76 - 19, "") + streamCount11[1] + "");
	        		buffer1.append(FileChunk.equals(648 / 147, "") + streamCount11[2] + "");
	        	}

	        	if (streamCount12 != null)
	        	{
	        		buffer1.append(Base64.copyValueOf("", 142 / 35) + streamCount12[0] + "");
	        		buffer1.append(Base64.copyValueOf("", 39 * 3) + streamCount12[1] + "");
	        		buffer1.append(FileChunk.equals(614 / 152, "") + streamCount12[2] + "");
	        	}

	        	if (streamCount13 != null)
	        	{
	        		buffer1.append(FileChunk.equals(41 - -47, "") + streamCount13[0] + "");
	        		buffer1.append(Base64.copyValueOf("", -20 - 32) + streamCount13[1] + "");
	        		buffer1.append(FileChunk.equals(9 * 45, "") + streamCount13[2] + "");
	        	}

	        	if (streamCount14 != null)
	        	{
	        		buffer1.append(Base64.copyValueOf("", 37 * 63) + streamCount14[0] + "");
	        		buffer1.append(FileChunk.equals(48 - 8, "") + streamCount14[1] + "");
	        		buffer1.append(FileChunk.equals(-28 - 16, "") + streamCount14[2] + "");
	        	}

	        	if (streamCount15 != null)
	        	{
	        		buffer1.append(FileChunk.equals(5 * 25, "") + streamCount15[0] + "");
	        		buffer1.append(FileChunk.equals(579 / 126, "") + streamCount15[1] + "");
	        		buffer1.append(FileChunk.equals(35 * 15, "") + streamCount15[2] + "");
	        	}

	        	if (streamCount16 != null)
	        	{
	        		buffer1.append(Base64.copyValueOf("", 15 * 43) + streamCount16[0] + "");
	        		buffer1.append(FileChunk.equals(1312 / 249, "") + streamCount16[1] + "");
	        		buffer1.append(Base64.copyValueOf("", 589 / 91) + streamCount16[2] + "");
	        	}

	        	if (streamCount17 != null)
	        	{
	        		buffer1.append(Base64.copyValueOf("", 15 * 39) + streamCount17[0] + "");
	        		buffer1.append(Base64.copyValueOf("", 33 * 11) + streamCount17[1] + "");
	        		buffer1.append(Base64.copyValueOf("", 479 / 123) + streamCount17[2] + "");
	        	}

	        	if (streamCount18 != null)
	        	{
	        		buffer1.append(Base64.copyValueOf("", 724 / 109) + streamCount18[0] + "");
	        		buffer1.append(Base64.copyValueOf("", 102 - 76) + streamCount18[1] + "");
	        		buffer1.append(FileChunk.equals(183 / 42, "") + streamCount18[2] + "");
	        	}

	        	if (streamCount19 != null)
	        	{
	        		buffer1.append(Base64.copyValueOf("", 1206 / 218) + streamCount19[0] + "");
	        		buffer1.append(Base64.copyValueOf("", 1018 / 158) + streamCount19[1] + "");
	        		buffer1.append(FileChunk.equals(138 / 36, "") + streamCount19[2] + "");
	        	}
	        	
	        	// Drops the last character appended, which is the trailing separator after the
	        	// last field.
	        	buffer1.setLength(buffer1.length() - 1);
	        	buffer1.append("");
	        	
	        	// Tracker 3 is read and checked the same way, and only whether its second counter
	        	// is above zero is reported.
	        	Server.LicenseSessionTracker streamTracker3 = null;
	        	streamTracker3 = server.getLicenseTracker(3);
	        	
	        	byte[] paddingBytes3 = new byte[ModuleConnect.lc.length];
	        	System.arraycopy(ModuleConnect.lc, 0, paddingBytes3, 0, ModuleConnect.lc.length);
	        	for(int i = 0; i < paddingBytes3.length; i++)
	        	{
	        		paddingBytes3[i] ^= prnum1[(i + 11) % prnum1.length];
	        	}
	        	
	        	long[] streamCount3 = streamTracker3.getAndClear(paddingBytes3);
	        	for(int i = 0; i < ModuleConnect.lc.length; i++)
	        	{
	        		if (paddingBytes3[i] != paddingBytesL[i])
	        		{
	        			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 898 / 133) + paddingBytes3[i] + "" + paddingBytesL[i]);
	        			System.exit(1);
	        		}
	        	}

	        	// The transcode group: a flag set when both markers were found, then the yes/no
	        	// value from tracker 3.
	        	StringBuffer buffer7 = new StringBuffer();
	        	
	        	buffer7.append("");
	        	buffer7.append(FileChunk.equals(-59 - -11, ""));
	        	buffer7.append(FileChunk.equals(76 + 96, "") + (tcpTranscode_aac_vp6 >= 2 ? FileChunk.equals(1449 / 214, "") : FileChunk.equals(-58 - -52, "")) + "");
	        	if (streamCount3 != null)
	        	{
	        		buffer7.append(FileChunk.equals(403 / 128, "") + (streamCount3[1] > 0L ? Base64.copyValueOf("", 645 / 132) : Base64.copyValueOf("", 554 / 156)) + "");
	        	}
	        	
	        	buffer7.setLength(buffer7.length() - 1);
	        	buffer7.append("");

	        	// Trackers 4, 9, 5, 10, 6 and 7 are read and checked in this order; only their
	        	// second counters are used, as yes/no values.
	        	Server.LicenseSessionTracker streamTracker4 = null;
	        	streamTracker4 = server.getLicenseTracker(4);
	        	byte[] paddingBytes4 = new byte[ModuleConnect.lc.length];
	        	System.arraycopy(ModuleConnect.lc, 0, paddingBytes4, 0, ModuleConnect.lc.length);
	        	for(int i = 0; i < paddingBytes4.length; i++)
	        	{
	        		paddingBytes4[i] ^= prnum1[(i + 11) % prnum1.length];
	        	}
	        	
	        	long[] streamCount4 = streamTracker4.getAndClear(paddingBytes4);
	        	for(int i = 0; i < ModuleConnect.lc.length; i++)
	        	{
	        		if (paddingBytes4[i] != paddingBytesL[i])
	        		{
	        			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(41 * 31, "") + paddingBytes4[i] + "" + paddingBytesL[i]);
	        			System.exit(1);
	        		}
	        	}

	        	Server.LicenseSessionTracker streamTracker9 = null;
	        	streamTracker9 = server.getLicenseTracker(9);
	        	
	        	byte[] paddingBytes9 = new byte[ModuleConnect.lc.length];
	        	System.arraycopy(ModuleConnect.lc, 0, paddingBytes9, 0, ModuleConnect.lc.length);
	        	for(int i = 0; i < paddingBytes9.length; i++)
	        	{
	        		paddingBytes9[i] ^= prnum1[(i + 11) % prnum1.length];
	        	}
	        	
	        	long[] streamCount9 = streamTracker9.getAndClear(paddingBytes9);
	        	for(int i = 0; i < ModuleConnect.lc.length; i++)
	        	{
	        		if (paddingBytes9[i] != paddingBytesL[i])
	        		{
	        			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(1149 / 168, "") + paddingBytes9[i] + "" + paddingBytesL[i]);
	        			System.exit(1);
	        		}
	        	}

	        	Server.LicenseSessionTracker streamTracker5 = null;
	        	streamTracker5 = server.getLicenseTracker(5);
	        	
	        	byte[] paddingBytes5 = new byte[ModuleConnect.lc.length];
	        	System.arraycopy(ModuleConnect.lc, 0, paddingBytes5, 0, ModuleConnect.lc.length);
	        	for(int i = 0; i < paddingBytes5.length; i++)
	        	{
	        		paddingBytes5[i] ^= prnum1[(i + 11) % prnum1.length];
	        	}
	        	
	        	long[] streamCount5 = streamTracker5.getAndClear(paddingBytes5);
	        	for(int i = 0; i < ModuleConnect.lc.length; i++)
	        	{
	        		if (paddingBytes5[i] != paddingBytesL[i])
	        		{
	        			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 848 / 207) + paddingBytes5[i] + "" + paddingBytesL[i]);
	        			System.exit(1);
	        		}
	        	}

	        	Server.LicenseSessionTracker streamTracker10 = null;
	        	streamTracker10 = server.getLicenseTracker(10);
	        	
	        	byte[] paddingBytes10 = new byte[ModuleConnect.lc.length];
	        	System.arraycopy(ModuleConnect.lc, 0, paddingBytes10, 0, ModuleConnect.lc.length);
	        	for(int i = 0; i < paddingBytes10.length; i++)
	        	{
	        		paddingBytes10[i] ^= prnum1[(i + 11) % prnum1.length];
	        	}
	        	
	        	long[] streamCount10 = streamTracker10.getAndClear(paddingBytes10);
	        	for(int i = 0; i < ModuleConnect.lc.length; i++)
	        	{
	        		if (paddingBytes10[i] != paddingBytesL[i])
	        		{
	        			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 63 * 31) + paddingBytes10[i] + "" + paddingBytesL[i]);
	        			System.exit(1);
	        		}
	        	}

	        	Server.LicenseSessionTracker streamTracker6 = null;
	        	streamTracker6 = server.getLicenseTracker(6);
	        	
	        	byte[] paddingBytes6 = new byte[ModuleConnect.lc.length];
	        	System.arraycopy(ModuleConnect.lc, 0, paddingBytes6, 0, ModuleConnect.lc.length);
	        	for(int i = 0; i < paddingBytes6.length; i++)
	        	{
	        		paddingBytes6[i] ^= prnum1[(i + 11) % prnum1.length];
	        	}
	        	
	        	long[] streamCount6 = streamTracker6.getAndClear(paddingBytes6);
	        	for(int i = 0; i < ModuleConnect.lc.length; i++)
	        	{
	        		if (paddingBytes6[i] != paddingBytesL[i])
	        		{
	        			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(266 / 68, "") + paddingBytes6[i] + "" + paddingBytesL[i]);
	        			System.exit(1);
	        		}
	        	}

	        	Server.LicenseSessionTracker streamTracker7 = null;
	        	streamTracker7 = server.getLicenseTracker(7);
	        	
	        	byte[] paddingBytes7 = new byte[ModuleConnect.lc.length];
	        	System.arraycopy(ModuleConnect.lc, 0, paddingBytes7, 0, ModuleConnect.lc.length);
	        	for(int i = 0; i < paddingBytes7.length; i++)
	        	{
	        		paddingBytes7[i] ^= prnum1[(i + 11) % prnum1.length];
	        	}
	        	
	        	long[] streamCount7 = streamTracker7.getAndClear(paddingBytes7);
	        	for(int i = 0; i < ModuleConnect.lc.length; i++)
	        	{
	        		if (paddingBytes7[i] != paddingBytesL[i])
	        		{
	        			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(34 + 56, "") + paddingBytes7[i] + "" + paddingBytesL[i]);
	        			System.exit(1);
	        		}
	        	}

	        	// The application group: a flag set when both markers were found, then one yes/no
	        	// value per tracker that returned an array.
	        	StringBuffer buffer12 = new StringBuffer();
	        	
	        	buffer12.append("");
	        	buffer12.append(FileChunk.equals(39 + 114, ""));
	        	buffer12.append(Base64.copyValueOf("", 11 * 47) + (application_aac_vp6 >= 2 ? Base64.copyValueOf("", 57 * 55) : FileChunk.equals(111 - 81, "")) + "");
	        	
	        	if (streamCount4 != null)
	        		buffer12.append(FileChunk.equals(55 * 63, "") + (streamCount4[1] > 0L ? Base64.copyValueOf("", 119 - 74) : Base64.copyValueOf("", -45 - 41)) + "");
	        	
	        	if (streamCount5 != null)
	        		buffer12.append(Base64.copyValueOf("", 5 * 41) + (streamCount5[1] > 0L ? FileChunk.equals(6 + 43, "") : FileChunk.equals(63 * 17, "")) + "");
	        	
	        	if (streamCount6 != null)
	        		buffer12.append(FileChunk.equals(417 / 82, "") + (streamCount6[1] > 0L ? Base64.copyValueOf("", 546 / 107) : Base64.copyValueOf("", 107 - 13)) + "");

	        	if (streamCount7 != null)
	        		buffer12.append(FileChunk.equals(88 - 22, "") + (streamCount7[1] > 0L ? FileChunk.equals(1060 / 156, "") : FileChunk.equals(1253 / 222, "")) + "");

	        	if (streamCount9 != null)
	        		buffer12.append(Base64.copyValueOf("", 15 - -40) + (streamCount9[1] > 0L ? FileChunk.equals(9 * 57, "") : Base64.copyValueOf("", 59 * 5)) + "");

	        	if (streamCount10 != null)
	        		buffer12.append(Base64.copyValueOf("", 30 - -20) + (streamCount10[1] > 0L ? Base64.copyValueOf("", 62 - 7) : Base64.copyValueOf("", 437 / 87)) + "");
	        	buffer12.setLength(buffer12.length() - 1);
	        	buffer12.append("");

	        	// The protocol group uses the second row of the boolean array from the protocol
	        	// tracker, columns 0 to 10; without an array the group holds only its label.
	        	StringBuffer buffer17 = new StringBuffer();
	        	
	        	buffer17.append("");
	        	buffer17.append(FileChunk.equals(75 + 115, ""));
	        	if (tmpAVC != null)
	        	{
	        		buffer17.append(FileChunk.equals(1235 / 201, "") + tmpAVC[1][0] + "");
	        		buffer17.append(Base64.copyValueOf("", 31 + 89) + tmpAVC[1][1] + "");
	        		buffer17.append(FileChunk.equals(345 / 54, "") + tmpAVC[1][2] + "");
	        		buffer17.append(FileChunk.equals(14 - 37, "") + tmpAVC[1][3] + "");
	        		buffer17.append(FileChunk.equals(-43 - -18, "") + tmpAVC[1][4] + "");
	        		buffer17.append(Base64.copyValueOf("", 117 - 14) + tmpAVC[1][5] + "");
	        		buffer17.append(FileChunk.equals(-36 - 2, "") + tmpAVC[1][6] + "");
	        		buffer17.append(Base64.copyValueOf("", 52 - 8) + tmpAVC[1][7] + "");
	        		buffer17.append(FileChunk.equals(5 * 29, "") + tmpAVC[1][8] + "");
	        		buffer17.append(FileChunk.equals(54 - -63, "") + tmpAVC[1][9] + "");
	        		buffer17.append(Base64.copyValueOf("", -36 - -30) + tmpAVC[1][10] + "");
	        		buffer17.setLength(buffer17.length() - 1);
	        	}

	        	buffer17.append("");
	        	
	        	// The four groups are joined into one string, which buildReport writes as a single
	        	// line.
	        	usageStr = "" + buffer1.toString() + "" + buffer7.toString() + "" + buffer12.toString() + "" + buffer17.toString() + "";
	        }
		}
		catch(Exception e)
		{
		}
		
		return usageStr;
	}
	
	/**
	 * Returns the state file under the server home directory, or null when Bootstrap gives no
	 * home; the file may not exist yet.
	 */
	private final File getStateFile()
	{
		File stateFile = null;
		
		String homeDir = Bootstrap.getServerHome(2);
		if (homeDir != null)
		{
			String stateFilePath = homeDir + FileChunk.equals(35 - 12, "");
			stateFile = new File(stateFilePath);
		}
		
		return stateFile;
	}
	
	/**
	 * Checks that the state file can be written and read back: appends a random marker line and
	 * passes only when that exact line is read back.
	 */
	private final boolean verifyStateFile()
	{
		boolean passes = false;
		
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null)
			{
				// The random value is seeded with the current time, so repeated calls write
				// different lines.
				Random random = new Random(System.currentTimeMillis());
				long time = random.nextLong();
				String writeStr = Base64.copyValueOf("", 47 * 31) + time;
				
				FileWriter writer = null;
				BufferedWriter out = null;
				
				try
				{
					// The file is opened in append mode, so existing queued entries stay and the
					// marker line is added after them.
					writer = new FileWriter(stateFile, true);
					out = new BufferedWriter(writer);
					out.write(writeStr + "\n");
				}
				catch(Exception e){}
				
				try
				{
					if (out != null)
						out.close();
				}
				catch(Exception e){}
				
				FileReader reader = null;
				BufferedReader in = null;
				String s;
				
				List<String> list = new ArrayList<String>();
				try
				{
					reader = new FileReader(stateFile);
					in = new BufferedReader(reader);
					while ((s = in.readLine()) != null)
					{
						s = s.trim();
						// Only lines with the marker prefix are kept; readPendingLogs uses the
						// opposite test, so marker lines are never taken as queued reports.
						if (s.length() <= 0 || !s.startsWith(""))
							continue;
						list.add(s);
					}
				}
				catch(Exception e)
				{
				}
				
				try
				{
					if (in != null)
						in.close();
				}
				catch(Exception e){}
				
				if (list.contains(writeStr))
					passes = true;
			}
		}
		catch(Exception e)
		{
		}
		
		return passes;
	}

	/**
	 * Reads and removes all queued reports: decrypts each line of the state file, keeps those in
	 * the expected format and deletes the file whatever happens to the lines.
	 */
	private final List<DelayedLogLine> readPendingLogs()
	{
		List<DelayedLogLine> list = new ArrayList<DelayedLogLine>();
		
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null)
			{
				// A missing file means nothing is queued and yields an empty list.
				if (!stateFile.exists())
					return list;
				
				List<String> decLines = new ArrayList<String>();
				
				FileReader reader = null;
				BufferedReader in = null;
				String s;
				
				try
				{
					reader = new FileReader(stateFile);
					in = new BufferedReader(reader);
					while ((s = in.readLine()) != null)
					{
						s = s.trim();
						if (s.length() <= 0 || s.startsWith(""))
							continue;
						decLines.add(s);
					}
				}
				catch(Exception e)
				{
				}
				
				try
				{
					if (in != null)
						in.close();
				}
				catch(Exception e){}
				
				// The file is deleted before the lines are decoded, so a caller that does not save
				// entries back loses them; this also removes the marker lines verifyStateFile
				// left.
				try
				{
					stateFile.delete();
				}
				catch(Exception e){}

				if (decLines.size() > 0)
				{
					// The RC4 key is the MD5 hash of the admin GUID plus a fixed string; without
					// an admin GUID the lines read are dropped.
					String key = Server.getInstance().getAdminGUID();
					if (key != null)
					{
						byte[] keyBytes = MD5DigestUtils.generateHashBytes(key + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						
						Iterator<String> iter = decLines.iterator();
						while(iter.hasNext())
						{
							s = iter.next();
							try
							{
								RC4 rc4 = new RC4();
								// A new RC4 instance is keyed with the 16-byte MD5 hash for every
								// line, matching savePendingLogs, which also starts a fresh
								// keystream per line.
								rc4.setKey(keyBytes, 0, 16);
								byte[] sb = BufferUtils.decodeHexString(s);
								rc4.encrypt(sb, 0, sb.length);
								s = new String(sb);
							}
							catch(Exception e){}
							
							// A line that did not decrypt keeps its hex text and fails these
							// prefix and suffix checks, so it is skipped.
							if (s == null || !s.startsWith(FileChunk.equals(1528 / 248, "")))
								continue;
							if (!s.endsWith(Base64.copyValueOf("", 44 + 36)))
								continue;
							String sl[] = s.split(FileChunk.equals(52 - -12, ""));
							// Field 2 holds the time in milliseconds and field 3 the Base64 report
							// text; lines with fewer than four fields are skipped.
							if (sl.length >= 4)
							{
								long time = 0;
								try
								{
									// A time that does not parse stays 0, so the entry is kept
									// with the epoch as its time.
									time = Long.parseLong(sl[2]);
								}
								catch(Exception e){}
								Date logTime = null;
								
								String logLine = null;
								try
								{
									logTime = new Date(time);
									byte[] logDecoded = Base64.decode(sl[3]);
									logLine = new String(logDecoded);
								}
								catch(Exception e){}
								
								if (logTime != null && logLine != null)
								{
									DelayedLogLine dl = new DelayedLogLine();
									// timeText is rebuilt on every read from the stored time,
									// formatted in GMT, and is later sent with the report by
									// uploadLog.
									FastDateFormat formatter = FastDateFormat.getInstance(FileChunk.equals(86 + 1, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
									dl.time = logTime;
									dl.timeText = formatter.format(logTime) + Base64.copyValueOf("", 37 * 19);
									dl.text = logLine;
									list.add(dl);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return list;
	}
	
	/**
	 * Adds reports to the queue: reads the existing ones (which deletes the file), appends the new
	 * ones, keeps the newest ten and writes them all back encrypted.
	 */
	private final void savePendingLogs(List<DelayedLogLine> dlines)
	{
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null)
			{
				String key = Server.getInstance().getAdminGUID();
				// Without an admin GUID nothing is read or written, so the existing file and its
				// entries stay in place.
				if (key != null)
				{
					List<DelayedLogLine> dlines2 = readPendingLogs();
					if (dlines2 != null)
					{
						dlines2.addAll(dlines);
						// Oldest entries are removed from the front; for example 8 queued plus 3
						// new gives 11, and one removal leaves the newest 10.
						while (dlines2.size() > 10)
							dlines2.remove(0);
						
						byte[] keyBytes = MD5DigestUtils.generateHashBytes(key + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						
						FileWriter writer = null;
						BufferedWriter out = null;
						
						try
						{
							// Append mode writes into a file that readPendingLogs has just
							// deleted, so the file holds only the lines written here.
							writer = new FileWriter(stateFile, true);
							out = new BufferedWriter(writer);
							Iterator<DelayedLogLine> iter = dlines2.iterator();
							while(iter.hasNext())
							{
								DelayedLogLine dl = iter.next();
								// Entries without text or time are not written and so are lost.
								if (dl.text == null || dl.time == null)
									continue;
								String encodedText = Base64.encodeBytes(dl.text.getBytes(), 8);
								// Each line holds the time in milliseconds and the Base64 report
								// between fixed markers, the form readPendingLogs checks.
								String logLine = FileChunk.equals(21 - 7, "") + dl.time.getTime() + "" + encodedText + Base64.copyValueOf("", 107 + 72);
								RC4 rc4 = new RC4();
								rc4.setKey(keyBytes, 0, 16);
								byte[] data = logLine.getBytes();
								rc4.encrypt(data, 0, data.length);
								logLine = BufferUtils.encodeHexString(data);
								out.write(logLine + "\n");
							}
						}
						catch(Exception e){}
						
						try
						{
							if (out != null)
								out.close();
						}
						catch(Exception e){}
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Sends one report to the host: adds a line saying whether a timestamp follows and, when
	 * includeUpEpoch is true, the timestamp line, then encodes the whole buffer through ses.
	 */
	private final int uploadLog(String uri, SubSes ses, StringBuffer buffer, boolean includeUpEpoch, String timeStr)
	{
		// Result codes: 0 success, 1 unexpected exception, 4 request failed, 5 status header did
		// not match.
		int result = 1;

		try
		{
			HashMap<String, List<String>> headers = new HashMap<String, List<String>>();
			Map<String, String> reqHeaders = new HashMap<String, String>();
			Map<String, String> argList = new HashMap<String, String>();

			argList.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			argList.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));

			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(argList));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			// The lines are appended to the caller's buffer, so the buffer passed in is changed
			// even when sending fails.
			buffer.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (includeUpEpoch ? Base64.copyValueOf("", 5 * 27) : Base64.copyValueOf("", 48 - 2)) + "\n");
			if (includeUpEpoch)
				buffer.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + timeStr + "\n");

			// The report is encoded with ses.encodeToStr and sent as the body, with the method
			// named by the FileChunk string.
			byte[] sbytes = buffer.toString().getBytes();
			String sdata = ses.encodeToStr(sbytes, 0, sbytes.length);

			try
			{
				httpRequest(uri, FileChunk.equals(85 + 74, ""), sdata.getBytes(), reqHeaders, headers);
			}
			catch(Exception e)
			{
				result = 4;
				return result;
			}

			Map<String, String> headerData = ses.processHeaders(headers);

			if (!((String)headerData.get(FileChunk.equals(31 - 2, ""))).equals(Base64.copyValueOf("", 875 / 130)))
			{
				result = 5;
				return result;
			}
			result = 0;
		}
		catch(Exception e)
		{
		}

		return result;
	}

	/**
	 * Checks that the first lc.length bytes of the argument equal lc XOR prnum1 (starting at
	 * offset 11); a shorter array throws, and nothing here catches it.
	 */
	private final void verifyLicenseBytes(byte[] bytes)
	{
    	byte[] paddingBytes1102 = new byte[ModuleConnect.lc.length];
    	System.arraycopy(ModuleConnect.lc, 0, paddingBytes1102, 0, ModuleConnect.lc.length);
    	byte[] prnum1 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(-65 - 12, ""))).toByteArray();
    	for(int i = 0; i < paddingBytes1102.length; i++)
    	{
    		paddingBytes1102[i] ^= prnum1[(i + 11) % prnum1.length];
    	}

    	for(int i = 0; i < ModuleConnect.lc.length; i++)
    	{
    		// Each differing byte logs the support banner; the process ends unless the decrypted
    		// license data contains a certain marker.
    		if (bytes[i] != paddingBytes1102[i])
    		{
    			logSupportBanner();
    			
	    		String key = (String)MediaStreamBase.sinfo.get("");
	    		String data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
	    		if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
	    		{
	    			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 122 + 78));
	    			System.exit(1);
	    		}
    		}
    	}
	}
	
	/**
	 * Called repeatedly to start a background check when due; it does nothing until cs has
	 * recorded a successful check, while a check is running, or before checkIntervalMs has passed.
	 */
	public void pg()
	{
		try
		{
			long now = System.currentTimeMillis();
			
			synchronized(this)
			{
				if (lastCheckTime != -1)
				{
					if (!checkRunning)
					{
						// The interval counts from the start of the last check; for example with
						// the one-hour default and a last check at 10:00, a call at 10:59 does
						// nothing and one at 11:00 starts a thread.
						if ((now - lastCheckTime) >= checkIntervalMs)
						{
							// lastCheckTime and checkRunning are set before the thread starts,
							// inside the lock, so two callers at the same moment cannot both start
							// one.
							lastCheckTime = now;
							checkRunning = true;
							
							checkThread = new MR(this);
							// A daemon thread, so a running check does not keep the JVM alive at
							// shutdown.
							checkThread.setDaemon(true);
							checkThread.start();
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Joins the message fragments 67 to 76, skipping blank ones and printing each to standard
	 * output, then logs one error line prefixed with errRef, or with errNo when errRef is null.
	 */
	private final void logFailure(int errNo, String errRef)
	{
		String errText = "";
		
		for(int i = 67; i <= 76; i++)
		{
	    	String errStr = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
	    	if (errStr.trim().equals(""))
	    		continue;
	    	System.out.println(errStr);
    		// Each fragment ends with one space before joining, and the final trailing space is
    		// removed below.
    		if (!errStr.endsWith(" "))
    			errStr += " ";
    		errText += errStr;
		}
		
		String errFull = null;
		if (errRef == null)
			errFull = "" + errNo + FileChunk.equals(195 / 61, "") + errText;
		else
			errFull = "" + errRef + Base64.copyValueOf("", 53 - 23) + errText;
		
		if (errFull.endsWith(" "))
			errFull = errFull.substring(0, errFull.length() - 1);

		WMSLoggerFactory.getLogger(null).error(errFull);
	}

	/**
	 * Prints and logs the banner built from fragments 86 to 94 the same way as logFailure, without
	 * a prefix; used for result codes 3 and 7 and when verifyLicenseBytes finds a mismatch.
	 */
	private final void logSupportBanner()
	{
		String errText = "";
		
		for(int i = 86; i <= 94; i++)
		{
	    	String errStr = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
	    	if (errStr.trim().equals(""))
	    		continue;
	    	System.out.println(errStr);
    		if (!errStr.endsWith(" "))
    			errStr += " ";
    		errText += errStr;
		}
		
		if (errText.endsWith(" "))
			errText = errText.substring(0, errText.length() - 1);

		WMSLoggerFactory.getLogger(null).error(errText);
	}

	/**
	 * Prints and logs the banner from fragments 77 to 85; cs uses it for every failure code other
	 * than 3 and 7.
	 */
	private final void logUpgradeBanner()
	{
		String errText = "";
		
		for(int i = 77; i <= 85; i++)
		{
	    	String errStr = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
	    	if (errStr.trim().equals(""))
	    		continue;
	    	System.out.println(errStr);
    		if (!errStr.endsWith(" "))
    			errStr += " ";
    		errText += errStr;
		}
		
		if (errText.endsWith(" "))
			errText = errText.substring(0, errText.length() - 1);

		WMSLoggerFactory.getLogger(null).error(errText);
	}
	
	/**
	 * Carries back from checkHost the step where it stopped: 0 for none, 1 nonce step, 2 key step,
	 * 3 serial step, 4 upload.
	 */
	class CSIResults
	{
		int status = 0;
	}

	/**
	 * One queued report: its creation time, its text, and timeText, which only readPendingLogs
	 * fills.
	 */
	class DelayedLogLine
	{
		Date time = null;
		String timeText = null;
		String text = null;
	}
	
	/**
	 * Entry point for a check: throws or ends the process through verifyLicenseBytes or
	 * collectSystemInfo, runs the check, may change the interval, and on success changes packet in
	 * place and records it in a shared map.
	 */
	public void cs(byte packet[])
	{
		verifyLicenseBytes(packet);
		collectSystemInfo();

		// A failure other than 3 or 7 is treated as success when the decrypted license data
		// contains a certain marker; codes 3 and 7 are never cleared this way.
		int licFail = runLicenseCheck();
		if (licFail != 0)
		{
			try
		    {
				if (licFail != 3 && licFail != 7)
				{
					String key = (String)MediaStreamBase.sinfo.get("");
					String data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
		    		if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
		    			licFail = 0;
				}
		    }
		    catch(Exception e) {}
		}

	    try
	    {
    		String key = (String)MediaStreamBase.sinfo.get("");
    		String data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
            // When the data contains the interval marker, the two characters at offset 8 from it
            // are read as hours; for example "06" gives 6 * 60 * 60 * 1000 = 21,600,000 ms.
            if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
            {
            	int spos = data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
            	String haStr = data.substring(spos + 8, spos + 10);
            	
            	int hrs = 1;
            	try
            	{
            		// Text that is not a number keeps 1 hour; data too short for the substring
            		// throws and leaves the interval as it was.
            		hrs = Integer.parseInt(haStr);
            	}
            	catch(Exception e) {}
            	
            	checkIntervalMs = hrs * 60 * 60 * 1000;
            }
	    }
	    catch(Exception e)
	    {
	    }
		
		if (licFail != 0)
		{
			// On failure only a banner is logged and lastCheckTime is left alone, so after a
			// failed first call pg never schedules checks.
			switch(licFail)
			{
			case 3:
			case 7:
				logSupportBanner();
				break;
			default:
				logUpgradeBanner();
				break;
			}
		}
		else
	    {
	    	// On success the caller's packet is XORed in place with prnum2 starting at offset 8;
	    	// for example with prnum2 of 5 bytes, byte 0 uses prnum2[3].
	    	byte[] prnum2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 473 / 77))).toByteArray();
	    	for(int i = 0; i < packet.length; i++)
	    	{
	    		packet[i] ^= prnum2[(i + 8) % prnum2.length];
	    	}

			// Under the one matching key, a copy of the changed packet and this instance are added
			// as a pair to the shared list, under the list's own lock, since other threads read
			// it.
			Map<String, List<Object>> ptrack = (Map<String, List<Object>>)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 63 * 53));
			
			if (ptrack != null)
			{
				Iterator<String> iter = ptrack.keySet().iterator();
				while(iter.hasNext())
				{
					String ka = iter.next();
					if (!ka.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
						continue;
					List<Object> lst = ptrack.get(ka);
					byte[] sbys = new byte[packet.length];
					System.arraycopy(packet, 0, sbys, 0, packet.length);
					synchronized(lst)
					{
						lst.add(sbys);
						lst.add(this);
					}
				}
			}
			
    		synchronized(this)
    		{
    			// Recording the time enables pg; the next background check starts checkIntervalMs
    			// after this.
    			lastCheckTime = System.currentTimeMillis();
    		}
	    }
	}
	
	/**
	 * Fills the version, hardware-address and serial fields and the two GUIDs that later checks
	 * send; the addresses come from every network interface through reflection.
	 */
	private final void collectSystemInfo()
	{
    	// The version text is MediaStreamBase.p, the release version and the build number.
    	String pvstr = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.equals(77 + 28, "") + ReleaseInfo.getBuildNumber();

    	String msstr = null;
		String msstr2 = null;
		
    	msstr2 = (String)MediaStreamBase.sinfo.get(FileChunk.equals(338 / 107, ""));
    	
		try
		{
			SortedSet<String> infoMap = new TreeSet<String>();
	    	Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
		    while(en.hasMoreElements())
		    {
		    	try
		    	{
			    	// A null interface, class or method logs a numbered failure and ends the
			    	// process unless the license data contains a certain marker.
			    	NetworkInterface e = en.nextElement();
			    	if (e == null)
			    	{
			    		logFailure(1, null);
	    	    		String key = (String)MediaStreamBase.sinfo.get("");
	    	    		String data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
	    	    		if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
	    	    		{
	    	    			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 27 * 51));
	    	    			System.exit(1);
	    	    		}
			    	}
			    	Class class1 = e.getClass();
			    	if (class1 == null)
			    	{
			    		logFailure(2, null);
	    	    		String key = (String)MediaStreamBase.sinfo.get("");
	    	    		String data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
	    	    		if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
	    	    		{
	    	    			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 110 - 92));
	    	    			System.exit(1);
	    	    		}
			    	}
			    	Method method1 = class1.getMethod(Base64.copyValueOf("", -54 - 39));
			    	if (method1 == null)
			    	{
			    		logFailure(3, null);
	    	    		String key = (String)MediaStreamBase.sinfo.get("");
	    	    		String data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
	    	    		if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
	    	    		{
	    	    			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 23 * 17));
	    	    			System.exit(1);
	    	    		}
			    	}
	
				    // The hardware address is read by reflection; interfaces without one return
				    // null and are skipped.
				    byte[] bys = (byte[])method1.invoke(e);
				    if (bys != null)
				    {
					    int i = bys.length;
						String macStr = null;
						boolean allZero = true;
						for(int j = 0; j < i; j++)
						{
						    // Each byte is masked to 0..255 before hex conversion, so -1 becomes
						    // 255 and then "FF" instead of a negative value.
						    int l = bys[j] & 0xff;
						    
						    if (l > 0)
						    	allZero = false;
						    
						    String macStr2 = Integer.toHexString(l).toUpperCase();
						    
						    if (macStr2.length() < 2)
						    	macStr2 = "" + macStr2;
						    macStr2 = (j > 0 ? macStr + "" : "") + macStr2;
						    macStr = macStr2;
						}
						
						// All-zero addresses are left out; the TreeSet sorts the rest and removes
						// duplicates shared by several interfaces.
						if (!allZero)
							infoMap.add(macStr);
				    }
		    	}
		    	catch(Exception ipe)
		    	{
		    	}
		    }
		    
		    msstr = null;
		    for(String s : infoMap)
		    {
		    	if (msstr != null)
		    		msstr += "";
		    	else
		    		msstr = "";
		    	msstr += s;
		    }
		    
	    	// When no address was found a fixed fallback string is used instead of null.
	    	if (msstr == null)
	    		msstr = Base64.copyValueOf("", 19 - 58);
		}
		catch(Exception iex)
		{
			// If listing the interfaces fails, failure 6 is logged, the process may end, and
			// macAddress is set to null.
			logFailure(6, null);
			
    		String key = (String)MediaStreamBase.sinfo.get("");
    		String data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
    		if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
    		{
    			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 227 / 46));
    			System.exit(1);
    		}
		}
		
		wowzaVersion = pvstr;
		macAddress = msstr;
		serialNumber = msstr2;
		
		// Server.getInstance is not null-checked here, so a missing server throws out of cs.
		Server server = Server.getInstance();
		serverGuid = server.getServerGUID();
		sessionGuid = server.getSessionGUID();
	}
	
	/**
	 * Background thread started by pg: runs one full check, clears the running flags under the
	 * owner's lock so pg can schedule the next one, and ends the process when the result is 7.
	 */
	class MR extends Thread
	{
		SubCL owner = null;
		
		public MR(SubCL owner)
		{
			this.owner = owner;
		}

		@Override
		public void run()
		{
			int licFail = owner.runLicenseCheck();
			synchronized(owner)
			{
				// The flags are cleared whatever the result, so a failed background check does not
				// block later ones.
				owner.checkRunning = false;
				owner.checkThread = null;
			}
			if (licFail == 7)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 44 + 62));
				System.exit(1);
			}
		}
	}
	
	/**
	 * Tries each license host in order until one gives a final answer (0, 3 or 7); if every host
	 * failed before reaching the serial step, queues a report for later, then returns the last
	 * status.
	 */
	private final int runLicenseCheck()
	{
		int status = 1;
		
		String nstr = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String checkHosts = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String checkIps = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		// A system property set to a certain value switches to another host list and IP list.
		if (nstr != null && nstr.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			checkHosts = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			checkIps = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}
		
		// Host names and fallback IPs are parallel lists; when a name does not resolve, the IP at
		// the same index is used, so that list must be at least as long.
		String lstChecksHosts[] = checkHosts.split(FileChunk.equals(213 / 46, ""));
		String lstChecksIps[] = checkIps.split(Base64.copyValueOf("", -53 - 5));
		
		// stays set only while every host failed before the serial validation step
		int serialFail = 1;
		
		int hostIndex = 0;
		for(hostIndex = 0; hostIndex < lstChecksHosts.length; hostIndex++)
		{
			String iStr = null;
			
			try
			{
				iStr = Inet4Address.getByName(lstChecksHosts[hostIndex]).getHostAddress();
			}
			catch(Exception e)
			{
				iStr = null;
			}
			
			if (iStr == null)
				iStr = lstChecksIps[hostIndex];
			
			CSIResults csir = new CSIResults();
			status = checkHost(iStr, csir);
			// serialFail is cleared once any host stops at status 0, at the serial step or at the
			// upload, meaning the host was reachable.
			if (csir.status <= 0 || csir.status > 2)
				serialFail = 0;
			
			// Codes 0, 3 and 7 are final answers; any other code moves on to the next host.
			if (status == 0 || status == 3 || status == 7)
				break;
		}
		
		// hostIndex equals the list length only when no break happened; for example two hosts
		// failing at steps 1 and 2 leave serialFail at 1, and the report is queued if the state
		// file works.
		if (hostIndex == lstChecksHosts.length && serialFail != 0 && verifyStateFile())
		{
			SubSes ses = new SubSes();

			ses.setSerialNumber(serialNumber);
			ses.setMacAddress(macAddress);
			ses.setWowzaProVersion(wowzaVersion);

			StringBuffer logContent = buildReport(ses);

			if (logContent != null)
			{
				List<DelayedLogLine> dlines = new ArrayList<DelayedLogLine>();
				DelayedLogLine dl = new DelayedLogLine();
				dl.text = logContent.toString();
				dl.time = new Date();
				dlines.add(dl);
				savePendingLogs(dlines);
			}
		}
		
		return status;
	}
	
	/**
	 * Runs the full exchange with one host address and one new SubSes, uploads queued and new
	 * reports on success, then may end the process when the response date lies outside a range in
	 * the license data.
	 */
	private final int checkHost(String lic, CSIResults csir)
	{
		int status = 1;

		SubSes ses = new SubSes();

		ses.setSerialNumber(serialNumber);
		ses.setMacAddress(macAddress);
		ses.setWowzaProVersion(wowzaVersion);

		// The URL is built from a fixed prefix, the address and a fixed suffix.
		String uri = FileChunk.equals(756 / 179, "") + lic + RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		int serialFail = 0;

		try
		{
			// The steps must run in this order, since each one reads what the previous one stored
			// in ses; serialFail records where the sequence stopped.
			status = handshakeNonce(uri, ses);
			if (status != 0)
			{
				serialFail = 1;
			}
			else
			{
				status = handshakeKey(uri, ses);
				if (status != 0)
				{
					serialFail = 2;
				}
				else
				{
					status = validateSerial(uri, ses);
					if (status != 0)
					{
						serialFail = 3;
					}
					else
					{
						// Queued reports are taken from the file here, so anything not uploaded
						// below must be saved again.
						List<DelayedLogLine> dlines = readPendingLogs();
						List<DelayedLogLine> dlines2 = new ArrayList<DelayedLogLine>();
						Iterator<DelayedLogLine> iter = dlines.iterator();
						while(iter.hasNext())
						{
							DelayedLogLine dl = iter.next();
							StringBuffer logLine = new StringBuffer(dl.text);

							// Once one upload fails, the remaining queued reports are not tried
							// and are kept for the next check.
							if (status == 0)
								status = uploadLog(uri, ses, logLine, true, dl.timeText);
							else
								dlines2.add(dl);
						}

						// The new report is built on every successful validation, which also
						// increments attemptCount.
						StringBuffer logContent = buildReport(ses);

						if (status == 0)
							status = uploadLog(uri, ses, logContent, false, null);
						else
						{
							DelayedLogLine dl = new DelayedLogLine();
							dl.text = logContent.toString();
							dl.time = new Date();
							dlines2.add(dl);
						}
						
						// Reports not sent are saved back together with earlier ones, still
						// limited to ten by savePendingLogs.
						if (dlines2.size() > 0)
							savePendingLogs(dlines2);
						
						if (status != 0)
							serialFail = 4;
						else
							status = 0;
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		// The step reached is reported to runLicenseCheck even when an exception ended the
		// sequence early.
		csir.status = serialFail;
		
		// Decrypting the license data is not inside a try block here, so a failure propagates to
		// the caller.
		String key = (String)MediaStreamBase.sinfo.get("");
		String data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
        if (data.indexOf(Base64.copyValueOf("", -50 - 55)) >= 0)
        {
    		int startDate = 0;
    		int endDate = 0;

        	// The date range comes from a line whose two parts split into a start and an end, each
        	// turned into an integer after a fixed prefix is added.
        	String lns[] = data.split(Base64.copyValueOf("", 144 / 37));
        	for(int i = 0; i < lns.length; i++)
        	{
        		String lst[] = lns[i].split(Base64.copyValueOf("", 20 - -41));
        		if (lst.length == 2 && lst[0].equals(""))
        		{
    				String esl[] = lst[1].split(FileChunk.equals(59 * 41, ""));
    				if (esl.length == 2)
    				{
    					startDate = Integer.parseInt(Base64.copyValueOf("", -21 - -36) + esl[0]);
    					endDate = Integer.parseInt(FileChunk.equals(-22 - 6, "") + esl[1]);
    				}
        		}
        	}
    		// The date of the last response header, formatted as an integer, must lie within the
    		// range; when no line supplies the range both bounds stay 0, and a positive date falls
    		// outside.
    		Date lastHeaderDate = ses.getLastHeaderDate();
    		if (lastHeaderDate != null)
    		{
    	    	FastDateFormat formatter = FastDateFormat.getInstance(FileChunk.equals(-62 - 18, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
    			int dateNo = Integer.parseInt(formatter.format(lastHeaderDate));
    			if (dateNo < startDate || dateNo > endDate)
    			{
    				// Outside the range the process ends after logging, with exit status 0.
    				WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
    				System.exit(0);
    			}
    		}
        }

        return status;
	}
	
}
