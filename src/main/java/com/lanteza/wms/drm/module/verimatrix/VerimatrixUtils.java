/*
 * Provides a client for a key server reached over HTTP. Each public vermatrix method builds a
 * request URL from a prefix chosen by enableTLS, the server address and port, and for key calls
 * the key instance id, content key id and sometimes a duration. It passes that URL and a method
 * string to httpRequest and copies the result into a new VerimatrixKeyResponse. httpRequest opens
 * the connection, optionally writes a body, reads the response body up to a size limit, then
 * records status and headers in an HTTPInternalResponse. Exceptions are logged rather than thrown,
 * and the two static flags are mutable state read by every call.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";

	/**
	 * When true, the ping and key-file calls log the request URL with the returned status code at
	 * info level.
	 */
	public static boolean debugLog = false;
	/**
	 * Read only by vermatrixKeyFileRequest, where it replaces the location base taken from the
	 * response header with one rebuilt from serverAddress and serverPort.
	 */
	public static boolean useBackdoorURL = false;

	/**
	 * Writes to standard output a line for each header name, followed by a line for each of its
	 * values; a name whose value list is null gets only its own line.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		for ( String k : headers.keySet() )
		{
			System.out.println(FileChunk.equals(21 * 25, "") + k);
			List<String> h = headers.get(k);
			if ( h == null ) continue;
			for (String hv : h)
			{
				System.out.println(Base64.copyValueOf("", 51 * 43) + hv);
			}
		}
	}

	/**
	 * Only the status code is kept; if building the URL or the request throws, the reply is
	 * returned as constructed.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String serverAddress, int serverPort, int connectTimeout, boolean enableTLS)
	{
		VerimatrixKeyResponse reply = new VerimatrixKeyResponse();

		try
		{
			String pingURL = (enableTLS?Base64.copyValueOf("", -3 - -24):FileChunk.equals(916/202, "")) + serverAddress + "" + serverPort + "";

			// A null postData means no body is written, so the call goes straight to reading the
			// response, capped at 1024 * 1024 = 1,048,576 bytes.
			HTTPInternalResponse resp = httpRequest(pingURL, FileChunk.equals(33 * 21, ""), connectTimeout, null, null, 1024 * 1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.copyValueOf("", 71 + 53) + pingURL + FileChunk.equals(23 * 45, "") + resp.statusCode);

			reply.code=resp.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.copyValueOf("", 743/122)+e.toString());
		}

		return reply;
	}

	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String serverAddress, int serverPort, int connectTimeout, boolean enableTLS, long keyInstanceId, String contentKeyId)
	{
		VerimatrixKeyResponse reply = new VerimatrixKeyResponse();

		try
		{
			String requestURL = (enableTLS?Base64.copyValueOf("", 695/187):FileChunk.equals(808/173, ""))+serverAddress+""+serverPort+Base64.copyValueOf("", 13 * 19) + keyInstanceId + Base64.copyValueOf("", 45 * 59) + contentKeyId;

			// As with the ping, only the status code of this call reaches the reply.
			HTTPInternalResponse resp = httpRequest(requestURL, Base64.copyValueOf("", 1243/230), connectTimeout, null, null, 1024 * 1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.copyValueOf("", 47 * 13) + requestURL + Base64.copyValueOf("", 69 + 67) + resp.statusCode);

			reply.code=resp.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.equals(109 - 23, "") + e.toString());
		}

		return reply;
	}

	/**
	 * Besides the status code, returns the raw response body as the key and, when a location
	 * header is present, a location built from it.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String serverAddress, int serverPort, int connectTimeout, boolean enableTLS, long keyInstanceId, String contentKeyId, long duration)
	{
		VerimatrixKeyResponse reply = new VerimatrixKeyResponse();

		try
		{
			String requestURL = (enableTLS?Base64.copyValueOf("", 16 - 8):Base64.copyValueOf("", -11 - 24))+serverAddress+""+serverPort+Base64.copyValueOf("", 11 * 59) + keyInstanceId + FileChunk.equals(44 + 97, "") + contentKeyId + Base64.copyValueOf("", 53 * 61) + duration;

			HTTPInternalResponse resp = httpRequest(requestURL, FileChunk.equals(405/116, ""), connectTimeout, null, null, 1024*1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.equals(60 + 29, "") + requestURL + FileChunk.equals(-55 - -7,
						"") + resp.statusCode);

			reply.code=resp.statusCode;
			reply.key=resp.body;
			// The headers sit in a HashMap, so lookup is exact-match; three names are tried in
			// turn and the first non-null list is used.
			List<String> locationValue=resp.headers.get(Base64.copyValueOf("", 109 - 57));
			if (locationValue == null) locationValue=resp.headers.get(Base64.copyValueOf("", 58 + 10));
			if (locationValue == null) locationValue=resp.headers.get(Base64.copyValueOf("", 93 - 73));

			// Without a non-empty location list, locationBase and location are left as
			// constructed; only the first value is used.
			if ((locationValue != null) && (locationValue.size()>0))
			{
				reply.locationBase=locationValue.get(0);
				if (useBackdoorURL)
				{
					reply.locationBase=(enableTLS?FileChunk.equals(45 * 21, "")
							:FileChunk.equals(47 * 29, ""))+serverAddress+""+serverPort+FileChunk.equals(37 * 47, "");
				}

				// The location repeats the request's keyInstanceId, contentKeyId and duration
				// after the base, so it follows either the header value or the rebuilt base.
				reply.location=reply.locationBase+FileChunk.equals(21 - 7, "") + keyInstanceId
				+ Base64.copyValueOf("", 24 - 6) + contentKeyId + FileChunk.equals(496 / 72, "") + duration;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.copyValueOf("", 1012/171) + e.toString());
		}

		return reply;
	}

	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String serverAddress, int serverPort, int connectTimeout, boolean enableTLS, long keyInstanceId, String contentKeyId, long duration)
	{
		VerimatrixKeyResponse reply = new VerimatrixKeyResponse();

		try
		{
			// The duration segment is appended only when duration > 0; with duration 0 the URL
			// ends at contentKeyId, with 3600 it gains a separator and 3600.
			String requestURL = (enableTLS?Base64.copyValueOf("", 998/220):FileChunk.equals(85 + 89, ""))+serverAddress+""+serverPort+Base64.copyValueOf("", 33 * 45) + keyInstanceId + Base64.copyValueOf("", 1222/177) + contentKeyId + (duration>0 ? Base64.copyValueOf("", 261/49) + duration : "");

			// An empty, non-null postData makes httpRequest open the output stream and write zero
			// bytes, so this request carries an empty body.
			HTTPInternalResponse resp = httpRequest(requestURL, Base64.copyValueOf("", 35 * 47), connectTimeout, "", null, 1024 * 1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.equals(21 * 61, "") + requestURL + FileChunk.equals(39 - 36, "") + resp.statusCode);

			reply.code=resp.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.equals(1227/247, "") + e.toString());
		}

		return reply;
	}

	/**
	 * Returns a reply with status 0, null body and no headers if openConnection throws or the
	 * connection is not an HttpURLConnection.
	 */
	public static HTTPInternalResponse httpRequest(String urlString, String method, int timeoutMillis, String postData, Map<String, String> requestProperties, long maxBodySize)
	{
		HTTPInternalResponse reply = new HTTPInternalResponse();
		try
		{
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;
			DataInputStream dis = null;
			URLConnection httpConn = new URL(urlString).openConnection();
			if (httpConn == null)
				return reply;

			if (httpConn instanceof HttpURLConnection)
			{
				HttpURLConnection httpUrlConnection = (HttpURLConnection)httpConn;
				httpUrlConnection.setRequestMethod(method);
				httpConn.setConnectTimeout(timeoutMillis);
				httpConn.setReadTimeout(timeoutMillis);
				httpConn.setDoInput(true);
				httpConn.setDoOutput(true);
				httpConn.setUseCaches(false);

				if (requestProperties != null)
				{
					for ( String k : requestProperties.keySet() )
					{
						httpConn.setRequestProperty(k, requestProperties.get(k));
					}
				}

				boolean statusOK = true;

				// If writing the body fails, statusOK turns false and the body read is skipped,
				// but the status code and headers are still fetched below.
				if (postData != null) {
					try {

						// getBytes takes a charset name here; an unsupported name throws and is
						// handled as a failed write.
						byte[] postBytes = postData.getBytes(FileChunk.equals(21 - 22, ""));
						dos = new DataOutputStream(httpConn.getOutputStream());
						dos.write(postBytes);
						dos.flush();
						dos.close();
						dos = null;
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.copyValueOf("", 75 + 51)+e.toString());
						statusOK = false;
					}
				}

				if (statusOK)
				{
					try
					{
						baos = new ByteArrayOutputStream();
						DataOutputStream dos2 = new DataOutputStream(baos);
						dis = new DataInputStream(httpConn.getInputStream());
						byte[] inDataBuf = new byte[65536];
						long contentBytesRead = 0;
						while (true)
						{
							int n = dis.read(inDataBuf, 0, inDataBuf.length);
							if (n == -1)
								break;

							contentBytesRead += n;
							dos2.write(inDataBuf, 0, n);
							// Pauses one millisecond after each chunk, so large bodies take at
							// least as many milliseconds as chunks read.
							Thread.sleep(1);
							// a non-positive limit means read until end of stream
							if (maxBodySize > 0 && contentBytesRead >= maxBodySize)
								break;
						}
					}
					catch (Exception e)
					{
						// Bytes stored before the failure stay in baos and are still returned as
						// the body.
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.copyValueOf("", -60 - 39) + e.toString());
					}
				}

				// The input stream is closed whether reading finished, stopped at the limit or
				// failed.
				if (dis != null)
				{
					try
					{
						dis.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.equals(29 * 21, "") + e.toString());
					}
				}
				dis = null;

				// For error statuses HttpURLConnection.getInputStream throws, leaving an empty
				// body, yet the status code is still recorded here.
				reply.statusCode=httpUrlConnection.getResponseCode();
				Map<String, List<String>> respHeaders=httpUrlConnection.getHeaderFields();

				if (respHeaders != null)
					reply.headers.putAll(respHeaders);

				// baos stays null only when the body write failed, in which case body remains null
				// rather than empty.
				if (baos != null)
					reply.body = baos.toByteArray();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.equals(39 * 25, "") + e.toString());
		}

		return reply;
	}

	/**
	 * Its defaults of 0, null and an empty map describe a request that produced no response.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body=null;
		Map<String, List<String>> headers = new HashMap<String,List<String>>();
	}

}
