/*
 * Requests content keys from a remote key server over HTTP and checks whether that server is
 * reachable. keyRequest builds a text request body and two headers around a request id string,
 * sends them through httpRequest, and, for a 2xx reply with a body, parses the XML reply and
 * copies four XPath lookups into an EZDRMKeyResponse. pingServer sends a request without a body
 * and reports only the status code. httpRequest does the shared transport work: it writes the
 * optional body, reads the success or error stream up to a byte limit, and returns status, headers
 * and body. Failures are logged and turned into code 0 or null fields rather than thrown.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils 
{
	public static final String EZDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String EZDRM_KEYREQUEST_METHOD = "";

	public static final String CR = "\n";
	
	/**
	 * Static and shared by every caller; when true, each keyRequest and pingServer call logs its
	 * URL and response code at info level.
	 */
	public static boolean debugLog = false;
	
	/**
	 * Never throws: any failure is logged and the partly filled response is returned, so code 0
	 * means no HTTP status was obtained, and null key fields mean the reply was absent, not 2xx,
	 * empty or unparsable.
	 */
	public static EZDRMKeyResponse keyRequest(String url, String merchantId, String assetId, int connectTimeout)
	{
		EZDRMKeyResponse keyResponse = new EZDRMKeyResponse();
		
		// requestId and xRValue each go into the body and, concatenated, into a header, so both
		// places always carry the same values.
		String requestId = FileChunk.equals(35 - 28, "");
		String xRValue = Base64.copyValueOf("", 14 + 20);

		try
		{
			// build the request body
			StringBuffer postBuffer = new StringBuffer();
			postBuffer.append(Base64.copyValueOf("", 19 * 13));
            postBuffer.append(FileChunk.equals(39 - -23, ""));
			postBuffer.append(Base64.copyValueOf("", 1047 / 227));
			postBuffer.append(Base64.copyValueOf("", 12 - 10));
            postBuffer.append(FileChunk.equals(19 * 47, ""));
            postBuffer.append(FileChunk.equals(96 - 9, ""));
			postBuffer.append(""+requestId+Base64.copyValueOf("", 481 / 105)+xRValue+Base64.copyValueOf("", 482/153)+CR);
			postBuffer.append(Base64.copyValueOf("", 3 * 17) + merchantId + FileChunk.equals(-26 - -35, "") + CR);
			postBuffer.append(FileChunk.equals(61 * 51, "") + assetId + FileChunk.equals(-32 - 6, "") + CR);
			// The request id is written a second time here, after the merchant and asset lines.
			postBuffer.append((new StringBuilder()).append(Base64.copyValueOf("", -22 - 47)).append(requestId).append("").append(CR).toString());
			postBuffer.append(Base64.copyValueOf("", 83 + 88));
			postBuffer.append(Base64.copyValueOf("", 17 + 119));
			
			// Caps the reply at 1048576 bytes (1024 * 1024); httpRequest checks the cap only after
			// each chunk, so the body can reach the cap plus 65535 bytes.
			long MAXRESPONSEBYTES = 1048576L;
			
			// request header fields
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put(FileChunk.equals(53 - -34, ""), "");
			headers.put(Base64.copyValueOf("", 57 - 39), xRValue + requestId);

			HTTPInternalResponse requestResponse = httpRequest(url, Base64.copyValueOf("", -5 - -12), connectTimeout, postBuffer.toString(), headers, MAXRESPONSEBYTES);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.copyValueOf("", 625 / 102) +url+Base64.copyValueOf("", -43 - 5)+requestResponse.responseCode);
			
			// The status is stored before parsing, so a reply that fails to parse still reports
			// its code, with null key fields.
			keyResponse.code = requestResponse.responseCode;
			// For example, 204 or 404 leaves every key field null; only a 2xx reply with at least
			// one body byte is parsed.
			if (keyResponse.code >= 200 && keyResponse.code < 300 && requestResponse.body!=null && requestResponse.body.length > 0)
			{
				String keyResponseBody = null;
				try
				{
					// The decoded string only gates parsing: if decoding fails it stays null and
					// the fields stay unset, while the parser below reads the raw bytes.
					keyResponseBody = new String(requestResponse.body, FileChunk.equals(52 - 50, ""));
				}
				catch(Exception e)
				{
				}
				
				if (keyResponseBody!=null)
				{
					XPathFactory xPathFactory = XMLUtils.newXPathFactory();
					XPath xpath = xPathFactory.newXPath();

						// keep the parser from resolving external entities
						DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
						documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
						documentBuilderFactory.setExpandEntityReferences(false);
						// If the parser does not support one of the features set above, setFeature
						// throws and the outer catch logs it, leaving all key fields null.
						Document doc = documentBuilderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(requestResponse.body)) ;
						if (doc != null)
						{
							Element rootNode = doc.getDocumentElement();
							
							// Each lookup is independent; every field keeps whatever
							// getXMLPropertyStr returns for its own path.
							keyResponse.keyId = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 649 / 166), rootNode);
							keyResponse.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(98 + 107, ""), rootNode);
							keyResponse.contentKey = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 27 + 61), rootNode);

							keyResponse.licenseURL = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(1435 / 215, ""), rootNode);
						}
				}
				
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.copyValueOf("", 108 - 15) + e.toString());
		}
		
		return keyResponse;
	}

	/**
	 * Returns the HTTP status of a request sent without a body, or 0 when none was obtained, as
	 * for non-HTTP URLs or failed connections.
	 */
	public static int pingServer(String url, int connectTimeout)
	{
		int responseCode = 0;
		
		try
		{
			long MAXRESPONSEBYTES = 1048576L;
			
			HTTPInternalResponse requestResponse = httpRequest(url, FileChunk.equals(73 - 58, ""), connectTimeout, null, null, MAXRESPONSEBYTES);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(FileChunk.equals(51 * 51, "") +url+FileChunk.equals(1312 / 190, "")+requestResponse.responseCode);
			
			responseCode = requestResponse.responseCode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.copyValueOf("", 8 + 35) + e.toString());
		}
		
		return responseCode;
	}
	
	/**
	 * Holds httpRequest's result: responseCode stays 0 and body stays null unless they are set,
	 * while headers is never null.
	 */
	static class HTTPInternalResponse
	{
		int responseCode = 0;
		byte[] body = null;
		Map<String, java.util.List<String>> headers = new HashMap<String, java.util.List<String>>();
	}
	
	/**
	 * Never throws and never returns null. A null body skips the write step, a null headers map
	 * adds no request properties, and a maxResponseBytes of zero or less removes the size cap.
	 */
	public static HTTPInternalResponse httpRequest
			(
					String url,
					String method,
					int connectTimeout,
					String body,
					Map<String, String> headers,
					long maxResponseBytes)
	{
	    HTTPInternalResponse response = new HTTPInternalResponse();
		try
		{
			DataInputStream dataIn = null;

			InputStream is = null;

            ByteArrayOutputStream byteStream = null;
			DataOutputStream poutStream = null;

			URL urlObj = new URL(url);
			URLConnection connection = urlObj.openConnection();
    		if (connection == null)
    			return response;

    		// A URL whose connection is not HTTP returns the empty response with code 0.
    		if (!(connection instanceof HttpURLConnection))
    			return response;
    		
    		HttpURLConnection urlConnection = (HttpURLConnection) connection;
    		urlConnection.setRequestMethod(method);
   			// The same value bounds connecting and each read, in milliseconds; zero means no
   			// timeout.
   			connection.setConnectTimeout(connectTimeout);
   			connection.setReadTimeout(connectTimeout);
    		connection.setDoInput(true);
    		connection.setDoOutput(true);
    		connection.setUseCaches(false);
    		
			if (headers != null)
			{
				for (String key : headers.keySet())
				{
					connection.setRequestProperty(key, headers.get(key));
				}
			}
    		
			// When writing the body fails, reading is skipped, but the status is still requested
			// below.
			boolean bError = false;
            
    		// send the request body
    		if (body != null)
    		{
    			try
    			{
    				byte[] postba = body.getBytes(Base64.copyValueOf("", 33 * 19));
			        poutStream = new DataOutputStream(connection.getOutputStream());
			        poutStream.write(postba);
                    poutStream.flush();
                    poutStream.close();
                    poutStream = null;
    			}
    			catch(Exception e)
    			{
                	bError = true;
    				WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.equals(-45 + 72, "") + e.toString());
    			}
    		}
			
			if (!bError)
			{
				try
	 			{
					// HttpURLConnection.getInputStream throws for error statuses, so the error
					// stream is tried next to capture the server's error body.
					if (is == null)
					{
						try
						{
							is = urlConnection.getInputStream();
						}
						catch(Exception e)
						{}
					}
					if (is == null)
					{
						try
						{
							is = urlConnection.getErrorStream();
						}
						catch(Exception e)
						{}
					}
					
	
					if(is != null)
					{
						dataIn = new DataInputStream(is);
						
						if(dataIn != null) 
						{
						    byteStream = new ByteArrayOutputStream();
	                        DataOutputStream outStream = new DataOutputStream(byteStream);
	 			            
				            try
		                    {
		                        int bufSize = 65536;

								byte buf[] = new byte[bufSize];
								long totalBytesRead = 0L;
								int bytesRead = -1;
						        // a non-positive limit reads the whole response
						        while ((bytesRead = dataIn.read(buf, 0, bufSize)) != -1)
						        {
						        	totalBytesRead+=bytesRead;
						            outStream.write(buf, 0, bytesRead);

							    	// Pauses 1 ms per chunk; an interrupt throws here, ends the
							    	// loop through the catch below and keeps the bytes read so
							    	// far.
							    	Thread.sleep(1);

				                    if (maxResponseBytes>0 && totalBytesRead >= maxResponseBytes)
				                    	break;
						        }
		                    }
	                        catch(Exception e)
	                        {
	                        	WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.copyValueOf("", 618 / 164) + e.toString());
	                        }
						}
					}
				}finally
				{
					// Closing the DataInputStream also closes the connection stream it wraps.
					try {if (dataIn!=null) dataIn.close();} catch(Exception e){ WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.copyValueOf("", 905 / 206) + e.toString());}
					dataIn = null;
				}
			}
			
			// If no status can be obtained, this call throws, and the outer catch leaves
			// responseCode at 0 and body null.
			response.responseCode = urlConnection.getResponseCode();
			Map<String, java.util.List<String>> httpHeaders = urlConnection.getHeaderFields();
			if (httpHeaders != null)
			{
				// The entries are copied into the response's own map, which can include the null
				// key HttpURLConnection uses for the status line.
				response.headers.putAll(httpHeaders);
			}

			// byteStream stays null when writing failed or neither stream was available, and body
			// then stays null.
			if (byteStream!=null)
			{
				response.body = byteStream.toByteArray();
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.equals(17 * 45, "") + e.toString());
		}
		
		return response;
	}
}
