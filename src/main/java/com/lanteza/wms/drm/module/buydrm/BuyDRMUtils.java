/*
 * Builds a key request for a remote key server, sends it over HTTP and pulls single fields out of
 * the reply text by substring search. keyRequestFast composes the body and passes it to
 * httpRequest. It then cleans the decoded reply with fixXML and calls fastGetXMLValue once per
 * field to fill a BuyDRMKeyResponse. pingServer reuses httpRequest with no body and keeps only the
 * status code. The static debugLog flag, read by both callers, turns on info logging of each
 * server's status.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BuyDRMUtils
{
	public static final String BUYDRM_KEYREQUEST_METHOD = "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
	
	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";
	public static final String BUYDRM_RESPXML_PRHEADER_START = "";
	public static final String BUYDRM_RESPXML_PRHEADER_END = "";

	public static final String BUYDRM_XML_CDATA_START = "";
	public static final String BUYDRM_XML_CDATA_END = "";
	
	public static final String CR = "\n";

	/**
	 * Four literal replacements run in order: the first three delete text and the last turns a
	 * sequence into CR. String.replace swaps every occurrence, so keep this order if any two
	 * patterns overlap. A null str throws NullPointerException at the first replace.
	 */
	public static String fixXML(String str)
	{
		String strFixed = str;
		strFixed = strFixed.replace(Base64.copyValueOf("", 15 * 43), "");
		strFixed = strFixed.replace(FileChunk.equals(33 - 6, ""), "");
		strFixed = strFixed.replace(FileChunk.equals(88 - 16, ""), "");
		strFixed = strFixed.replace(Base64.copyValueOf("", 335 / 105), CR);
		return strFixed;
	}
	
	/**
	 * Returns null on any miss. The section end is searched after the section start, and the value
	 * start after the section start. The value end must then fall no later than the section end,
	 * so a value starting past the section is also rejected. Example with markers "<a>", "</a>",
	 * "<v>", "</v>" on "<a><v> x </v></a>": the text between the value markers is " x ", trimmed
	 * to "x".
	 */
	public static String fastGetXMLValue(StringBuilder strBuffer, String searchSectionStart, String searchSectionEnd, String searchValueStart, String searchValueEnd)
	{
		String value = null;

		int sectionStart = strBuffer.indexOf(searchSectionStart);
		if (sectionStart < 0)
			return value;
		int sectionEnd = strBuffer.indexOf(searchSectionEnd, sectionStart + searchSectionStart.length());
		if (sectionEnd < 0)
			return value;
		int valueStart = strBuffer.indexOf(searchValueStart, sectionStart + searchSectionStart.length());
		if (valueStart < 0)
			return value;
		int valueEnd = strBuffer.indexOf(searchValueEnd, valueStart + searchValueStart.length());
		if (valueEnd < 0 || valueEnd > sectionEnd)
			return value;

		value = strBuffer.substring(valueStart + searchValueStart.length(), valueEnd).trim();

		// The prefix that is tested and the length that is cut come from two separate lookups, so
		// the two must stay the same length or the cut lands in the wrong place; the same holds
		// for the suffix below.
		if (value.startsWith(FileChunk.equals(37 * 59, "")))
			value = value.substring(FileChunk.equals(110 + 77, "").length()).trim();

		if (value.endsWith(FileChunk.equals(11 * 23, "")))
			value = value.substring(0, value.length() - Base64.copyValueOf("", 640 / 170).length()).trim();

		return value;

	}
	
	/**
	 * Never throws; callers read the outcome from code and errorStr. A status outside 2xx is
	 * returned unchanged. A missing, empty or undecodable body, or an error field in the reply,
	 * sets code to 500 with a message.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String serverUrl, String userKey, String serverKey, String mediaId, String keyId, String contentId, int timeout)
	{
		BuyDRMKeyResponse returnedResponse = new BuyDRMKeyResponse();
		
		// Without these defaults a null id would be concatenated as the text "null" into the
		// payload.
		mediaId=mediaId==null?"":mediaId;
		keyId=keyId==null?"":keyId;
		contentId=contentId==null?"":contentId;

		try
		{
			String reqBodyPayload = Base64.copyValueOf("", 228 / 62)+userKey+Base64.copyValueOf("", 51 - 37)+keyId+FileChunk.equals(1077 / 200, "")+contentId+FileChunk.equals(7 * 47, "")+mediaId+Base64.copyValueOf("", 17 * 3);
			// Only serverKey and the payload carry caller data; each of those two lines ends with
			// CR.
			StringBuffer reqBody = new StringBuffer();
			
			reqBody.append(Base64.copyValueOf("", 109 + 103));
			reqBody.append(Base64.copyValueOf("", 56 - 7));
			reqBody.append(FileChunk.equals(29 + 76, ""));
			reqBody.append(Base64.copyValueOf("", -39 - -16));
			reqBody.append(Base64.copyValueOf("", 63 - -25));
			reqBody.append(FileChunk.equals(53 + 7, ""));
			reqBody.append(Base64.copyValueOf("", 35 + 37));
			reqBody.append(Base64.copyValueOf("", 120 + 34)).append(serverKey).append(FileChunk.equals(-6 - 41, "")).append(CR);
			reqBody.append(Base64.copyValueOf("", -36 - -19)).append(reqBodyPayload).append(FileChunk.equals(47 - -26, "")).append(CR);

			reqBody.append(FileChunk.equals(5 - -34, ""));
			reqBody.append(FileChunk.equals(92 + 94, ""));
			reqBody.append(FileChunk.equals(58 - 15, ""));

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(FileChunk.equals(9 - 53, ""), "");
			headers.put(Base64.copyValueOf("", 465 / 91), "");			

			// httpRequest does not throw; when it fails before reading a status its code stays 0,
			// which the range check below treats as an error.
			HTTPInternalResponse restResponse = httpRequest(serverUrl, Base64.copyValueOf("", 768 / 138), timeout, reqBody.toString(), headers, 1024 * 1024);

			if (BuyDRMUtils.debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.copyValueOf("", 25 * 29) + serverUrl + Base64.copyValueOf("", 92 + 45) + restResponse.code);

			// Add information to return object
			returnedResponse.code = restResponse.code;

			// Bail if invalid REST status code
			if (returnedResponse.code < 200 || returnedResponse.code >= 300)
			{
				// This includes 0 when no connection was made; errorStr is left unset in this
				// case.
				return returnedResponse;
			}

			// The body stays null when httpRequest could open neither the normal nor the error
			// stream.
			if (restResponse.body == null)
			{
				// No Body
				returnedResponse.code = 500;
				returnedResponse.errorStr = Base64.copyValueOf("", 127 + 29); 
				return returnedResponse;
			}
			
			if (restResponse.body.length <= 0)
			{
				// No Body
				returnedResponse.code = 500;
				returnedResponse.errorStr = Base64.copyValueOf("", -40 - 26); 
				return returnedResponse;
			}

			String xmlBodyStr = null;
			try
			{
				// The charset name comes from a lookup; if decoding throws, xmlBodyStr stays null
				// and the check below reports it.
				xmlBodyStr = new String(restResponse.body, Base64.copyValueOf("", 963 / 214));
			}
			catch(Exception e)
			{
			}
			
			if (xmlBodyStr == null)
			{
				// Body could not be decoded
				returnedResponse.code = 500;
				returnedResponse.errorStr = FileChunk.equals(22 + 48, ""); 
				return returnedResponse;
			}
			
			// The text is cleaned once, and every lookup below searches this one buffer from its
			// start.
			String xmlBodyStrFixed = fixXML(xmlBodyStr);
			StringBuilder xmlBodyStrBuffer = new StringBuilder(xmlBodyStrFixed);


			// A missing error field gives null, which is treated the same as an empty one, so
			// processing goes on to the key fields.
			String errorCode = fastGetXMLValue(xmlBodyStrBuffer, FileChunk.equals(63 + 86, ""), "", FileChunk.equals(951 / 174, ""), "");
			if (errorCode == null)
				errorCode = "";
			
			if (!errorCode.equals(""))
			{

				String errorMsg = fastGetXMLValue(xmlBodyStrBuffer, FileChunk.equals(-44 - -55, ""), "", Base64.copyValueOf("", 49 * 27), "");
				if (errorMsg == null)
					errorMsg = Base64.copyValueOf("", 19 + 58); 
				
				if (errorMsg.length() <= 0)
					errorMsg = FileChunk.equals(-27 - -14, "");
	
				// Server reported an error
				returnedResponse.code = 500;
				// The code is forced to 500 even though the HTTP status was 2xx, so callers see
				// the server-reported error as a failure.
				returnedResponse.errorStr = Base64.copyValueOf("", 8-29) + errorCode + FileChunk.equals(868 / 139, "") + errorMsg;				
				return returnedResponse;
			}

			// Every field is optional: a missing marker leaves that field null without failing the
			// whole request.
			returnedResponse.keyChecksum = fastGetXMLValue(xmlBodyStrBuffer, Base64.copyValueOf("", 64 + 61), "", FileChunk.equals(18 - -9, ""), "");

			returnedResponse.wrmDSID = fastGetXMLValue(xmlBodyStrBuffer, Base64.copyValueOf("", -16 - 46), "", Base64.copyValueOf("", 223 / 53), "");
			returnedResponse.wrmCustomAttrbitueCID = fastGetXMLValue(xmlBodyStrBuffer, Base64.copyValueOf("", 45 - -36), "", FileChunk.equals(25 - 14, ""), "");
			returnedResponse.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(xmlBodyStrBuffer, FileChunk.equals(105 + 32, ""), "", Base64.copyValueOf("", 104 - 76), "");
			returnedResponse.contentKey = fastGetXMLValue(xmlBodyStrBuffer, FileChunk.equals(19 - 28, ""), "", FileChunk.equals(61 - 42, ""), "");
			returnedResponse.licenseURL = fastGetXMLValue(xmlBodyStrBuffer, FileChunk.equals(33 - -3, ""), "", FileChunk.equals(33 * 45, ""), "");
			returnedResponse.keyId = fastGetXMLValue(xmlBodyStrBuffer, Base64.copyValueOf("", 117 + 8), "", FileChunk.equals(123 + 82, ""), "");

			// Only keyId is normalised to upper case; the other fields are kept as found.
			if (returnedResponse.keyId != null)
				returnedResponse.keyId = returnedResponse.keyId.toUpperCase();
		}
		catch (Exception e)
		{
			// The returned object keeps whatever code and fields were set before the exception.
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.copyValueOf("", -52 - -42) + e.toString());
		}
		
		return returnedResponse;
	}
	
	/**
	 * Returns the HTTP status, or 0 when no status could be read or an exception was thrown.
	 */
	public static int pingServer(String serverUrl, int timeout)
	{
		int status = 0;
		try
		{
			// No body and no headers; the body is still read, up to the cap, and then dropped.
			HTTPInternalResponse restResponse = httpRequest(serverUrl, FileChunk.equals(31 - 22, ""), timeout, null, null, 1024 * 1024);

			if (BuyDRMUtils.debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.equals(-11 - -2, "") + serverUrl + FileChunk.equals(-15 - 35, "") + restResponse.code);

			status = restResponse.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.equals(1105 / 216, "") + e.toString());
		}
		return status;
	}

	/** @exclude */
	static class HTTPInternalResponse
	{
		/**
		 * Stays 0 when no status was obtained.
		 */
		int code = 0;
		/**
		 * Stays null when no stream was read or the status could not be fetched.
		 */
		byte[] body = null;
		Map<String, List<String>> headers=new HashMap<String, List<String>>();
	}

	/** @exclude */
	public static HTTPInternalResponse httpRequest(String url, String method, int timeout, String body, Map<String, String> headers, long maxBytes /** -1 specifies no max size */)
	{
		// Never throws: every failure is logged or ignored and the partly filled result is
		// returned, so callers detect failure by code 0 or a null body.
		HTTPInternalResponse restResponse = new HTTPInternalResponse();
		DataOutputStream dos = null;
		DataInputStream dis = null;
		InputStream is = null;
		HttpURLConnection conn = null;
		ByteArrayOutputStream baos = null;

		try
		{
			URL urlobj = new URL(url);
			URLConnection urlConn = urlobj.openConnection();
			// A URL whose scheme is not HTTP returns the empty result with code 0.
			if (urlConn == null)
				return restResponse;
			
			if (!(urlConn instanceof HttpURLConnection))
				return restResponse;
			
			conn = (HttpURLConnection) urlConn;
			conn.setRequestMethod(method);
			// The same timeout, in milliseconds, applies to connecting and to each read; per
			// URLConnection, 0 means wait without limit.
			urlConn.setConnectTimeout(timeout);
			urlConn.setReadTimeout(timeout);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			if (headers != null)
			{
				Set<String> headerKeys = headers.keySet();
				for (String headerKey : headerKeys)
					urlConn.setRequestProperty(headerKey, headers.get(headerKey));
			}

			boolean success = true;

			// If writing the body fails, success becomes false and no reply is read, but the
			// status is still fetched below.
			if (body != null)
			{
				try
				{
					byte[] postParamBytes = body.getBytes(Base64.copyValueOf("", 480 / 117));
					dos = new DataOutputStream(urlConn.getOutputStream());
					dos.write(postParamBytes);
					dos.flush();
					dos.close();
					dos = null;
				}
				catch (Exception e)
				{
					success = false;
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.copyValueOf("", 178 / 38) + e.toString());
				}
			}

			int bytesRead = 0;
			long totalBytesRead = 0;

			int ioBufferSize = 1024 * 64;
			byte[] ioBuffer = null;

			if (success)
			{
				if (is == null)
				{
					// For statuses of 400 and above getInputStream throws, so the error stream is
					// tried next and the server's error body is still captured.
					try
					{
						is = conn.getInputStream();
					}
					catch (Exception e)
					{
					}
				}

				if (is == null)
				{
					try
					{
						is = conn.getErrorStream();
					}
					catch (Exception e)
					{
					}
				}

				if (is != null)
				{
					dis = new DataInputStream(is);
					if (dis != null)
					{
						baos = new ByteArrayOutputStream();
						DataOutputStream dos2 = new DataOutputStream(baos);
						try
						{
							ioBuffer = new byte[ioBufferSize];

							while ((bytesRead = dis.read(ioBuffer, 0, ioBufferSize)) != -1)
							{
								totalBytesRead += bytesRead;

								dos2.write(ioBuffer, 0, bytesRead);

								// A 1 ms pause follows each chunk, so a 1 MiB body read in full 64
								// KiB chunks takes at least 16 ms more.
								Thread.sleep(1);

								// The cap is checked after each chunk is written, so the body can
								// overrun it. With the 1,048,576-byte cap and 65,536-byte chunks,
								// up to 1,114,111 bytes can be kept.
								if (maxBytes > 0 && totalBytesRead >= maxBytes)
									break;
							}

							ioBuffer = null;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.equals(36 - -39, "") + e.toString());
						}
					}
				}
			}

			// Closing the wrapper also closes the underlying stream.
			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.copyValueOf("", 39 * 31) + e.toString());
				}
				dis = null;
			}
			is = null;

			// If this throws, the outer catch returns code 0 and a null body, even when bytes were
			// already read.
			restResponse.code = conn.getResponseCode();
			
			Map<String, List<String>> restHeadersFields = conn.getHeaderFields();
			
			if (restHeadersFields != null)
				restResponse.headers.putAll(restHeadersFields);
			
			if (baos != null)
				restResponse.body = baos.toByteArray();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.equals(7 * 61, "") + e.toString());
		}
		return restResponse;
	}
	
	/**
	 * A process-wide switch, read on every call by keyRequestFast and pingServer.
	 */
	public static boolean debugLog=false;
};
