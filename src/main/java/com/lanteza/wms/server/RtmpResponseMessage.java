/*
 * Builds one response from a protocol string, a status code, a lazily created header map and a
 * body stream. It also holds flags that RtmpResponseEncoder reads to decide whether to emit the
 * header, the body and a length line. The body stream comes from the VHost named in the
 * constructor, or is a local FasterByteArrayOutputStream when no such VHost exists, and is created
 * on first use. notifyResponseStart and notifyResponseStop call the registered listeners, each
 * working on a copy of the listener list.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayDynamicStreaming;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage {
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";
	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;

	/**
	 * Stays null until the first init method or header accessor runs; whichever init runs first
	 * decides the default entries.
	 */
	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream bodyStream = null;
	private int responseCode = HTTP_STATUS_SUCCESS;
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vhostName = "";
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;
	private String protocolStr = Base64.copyValueOf("", 19 - -5);
	private boolean addCRLF = false;
	/**
	 * -1 means not forced; the encoder treats any value of 0 or more as the length to advertise.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;

	public RtmpResponseMessage(String vhostName) {
		this.vhostName = vhostName;
	}

	/**
	 * Adds up string lengths to get the header size. It counts the protocol plus a space, the
	 * code's digits plus a space, the status text plus CRLF, and two extra for each key and for
	 * each non-null value. It adds a length line when a body is to be sent, plus a fixed 4.
	 * Example: code 200 adds 3 + 1 = 4, and a 1500-byte body adds 4 + 2 = 6 for its digits. Null
	 * keys are skipped, and a null value counts only its key.
	 */
	public int getHeaderSize() {
		int ret = 0;

		ret += protocolStr.length() + 1;
		ret += String.valueOf(responseCode).length() + 1;
		ret += HTTPUtils.statusCodeToStr(responseCode).length() + 2;

		if (headers != null) {
			for (String key : headers.keySet()) {
				if (key == null)
					continue;
				ret += key.length() + 2;
				String val = headers.get(key);
				if (val == null)
					continue;
				ret += val.length() + 2;
			}
		}

		if (sendBody && bodyStream != null) {
			ret += FileChunk.equals(105 - 25, "").length();
			ret += String.valueOf(bodyStream.size()).length() + 2;
		}

		ret += 4;

		return ret;
	}

	public void addResponseListener(IResponseListener responseListener) {
		synchronized (responseListeners) {
			responseListeners.add(responseListener);
		}
	}

	public void removeResponseListener(IResponseListener responseListener) {
		synchronized (responseListeners) {
			responseListeners.remove(responseListener);
		}
	}

	public void notifyResponseStart() {
		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners during its callback without disturbing this loop.
		ArrayList<IResponseListener> listeners = null;
		synchronized (responseListeners) {
			listeners = new ArrayList<IResponseListener>(responseListeners);
		}
		Iterator<IResponseListener> it = listeners.iterator();
		while (it.hasNext()) {
			IResponseListener listener = it.next();
			listener.onResponseWriteStart(this);
		}
	}

	public void notifyResponseStop() {
		ArrayList<IResponseListener> listeners = null;
		synchronized (responseListeners) {
			listeners = new ArrayList<IResponseListener>(responseListeners);
		}
		Iterator<IResponseListener> it = listeners.iterator();
		while (it.hasNext()) {
			IResponseListener listener = it.next();
			listener.onResponseWriteStop(this);
		}
	}

	/**
	 * Fills the map only if it is still null. initHeadersHTTP or initHeadersMinimal must therefore
	 * be called before setHeader, removeHeader, getHeaders or setContentType, which all fall back
	 * to this default set.
	 */
	private final void initHeaders() {
		if (headers == null) {
			headers = new HashMap<String, String>();
			headers
					.put(
							FileChunk.equals(709 / 114, ""), "no-cache");
			headers.put(FileChunk.equals(
					58 - 1, ""), "Keep-Alive");
			headers.put(FileChunk.equals(1006 / 177, ""),
					"FlashCom/3.5.7");
			headers.put(FileChunk.equals(
					28 + 47, ""), "application/x-fcs");
		}
	}

	public void initHeadersHTTP() {
		if (headers == null) {
			headers = new HashMap<String, String>();
			headers.put(FileChunk.equals(-4 - -18, ""), "no-cache");
			headers.put(FileChunk.equals(1169 / 201, ""), "Keep-Alive");
			headers.put(FileChunk.equals(-34 - -52, ""), "FlashCom/3.5.7");
			headers.put(Base64.copyValueOf("", 76 + 13), "text/html");
		}
	}

	/**
	 * Creates a map with a single entry, and again only when no map exists yet.
	 */
	public void initHeadersMinimal() {
		if (headers == null) {
			headers = new HashMap<String, String>();
			headers.put(Base64.copyValueOf("", 942 / 173), "FlashCom/3.5.7");
		}
	}

	/**
	 * Looks up the VHost by the name passed to the constructor; the stream is created once and
	 * reused until clearBody drops it.
	 */
	private final IFasterByteArrayOutputStream getOrCreateBodyStream() {
		if (bodyStream == null) {
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);

			if (vhost == null)
				bodyStream = new FasterByteArrayOutputStream(10240);
			else
				bodyStream = vhost.getOutputStream();
		}

		return bodyStream;
	}

	public void setHeader(String key, String value) {
		initHeaders();
		headers.put(key, value);
	}

	public void removeHeader(String key) {
		initHeaders();
		headers.remove(key);
	}

	public Map<String, String> getHeaders() {
		initHeaders();
		return headers;
	}

	public void setContentType(String ct) {
		initHeaders();
		headers.put(FileChunk.equals(19 * 21, ""), ct);
	}

	public void setResponseCode(int respCode) {
		responseCode = respCode;
		responseCodeSet = true;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Exceptions are printed and swallowed, so a failed write never reaches the caller.
	 */
	public void appendBody(byte[] buf) {
		try {
			getOrCreateBodyStream();
			bodyStream.write(buf, 0, buf.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public OutputStream getOutputStream() {
		return getOrCreateBodyStream();
	}

	public void appendBody(String bodyPart) {
		try {
			getOrCreateBodyStream();
			// getBytes without an argument encodes with the platform default charset.
			byte[] buf = bodyPart.getBytes();
			bodyStream.write(buf, 0, buf.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ByteBuffer getBody() {
		return bodyStream == null ? null : bodyStream.toByteBuffer();
	}

	/**
	 * With no body stream a fresh empty list is returned, so changes to it do not affect this
	 * message.
	 */
	public List<ByteBuffer> getBodyList() {
		return bodyStream == null ? new ArrayList<ByteBuffer>() : bodyStream
				.getBuffers();
	}

	/**
	 * Returns null both when no body exists and when the stream does not support dynamic
	 * streaming; getAfterBlocks behaves the same way.
	 */
	public List<ByteBuffer> getBeforeBlocks() {
		if (bodyStream == null || !(bodyStream instanceof IFasterByteArrayDynamicStreaming))
			return null;
			
		return ((IFasterByteArrayDynamicStreaming) bodyStream).getBeforeBlocks();
	}
	
	public List<ByteBuffer> getAfterBlocks() {
		if (bodyStream == null || !(bodyStream instanceof IFasterByteArrayDynamicStreaming))
			return null;
			
		return ((IFasterByteArrayDynamicStreaming) bodyStream).getAfterBlocks();
	}

	/**
	 * The stream is reset and then dropped, so the next append obtains a new one through
	 * getOrCreateBodyStream.
	 */
	public void clearBody() {
		if (bodyStream != null) {
			bodyStream.reset();
		}
		bodyStream = null;
	}

	public int getBodyLength() {
		return bodyStream == null ? 0 : bodyStream.size();
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public int getContentLength() {
		return bodyStream == null ? 0 : bodyStream.size();
	}

	/**
	 * True once a body stream exists or setResponseCode has been called, even if that call set the
	 * default 200.
	 */
	public boolean isResponseValid() {
		return (bodyStream != null) || responseCodeSet;
	}

	public IClient getClient() {
		return client;
	}

	public void setClient(IClient client) {
		this.client = client;
	}

	public boolean isDidClose() {
		return didClose;
	}

	public void setDidClose(boolean didClose) {
		this.didClose = didClose;
	}

	/**
	 * On a mismatch, logs both lengths as an error and, when a body exists, logs a formatted dump
	 * of its bytes at info level.
	 */
	public void checkContentLength() {
		if (getContentLength() != getBodyLength()) {
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(FileChunk.equals(805 / 252, "")
					+ getContentLength() + ":" + getBodyLength());
			if (bodyStream != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(
						Base64.copyValueOf("", 33 * 23)
								+ DebugUtils.formatBytes(bodyStream
										.toByteArray()));
		}
	}

	public boolean isImmediateIdle() {
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle) {
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody() {
		return sendBody;
	}

	public void setSendBody(boolean sendBody) {
		this.sendBody = sendBody;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10() {
		// A null protocol string gives false instead of throwing.
		return protocolStr == null ? false : protocolStr
				.equals(FileChunk.equals(39 * 33, ""));
	}

	public boolean isAddCRLF() {
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF) {
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength() {
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength) {
		this.forcedContentLength = forcedContentLength;
	}

	/**
	 * When false, outputHeader writes nothing and encode sends only the body buffers.
	 */
	public boolean isSendHeader() {
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader) {
		this.sendHeader = sendHeader;
	}
}
