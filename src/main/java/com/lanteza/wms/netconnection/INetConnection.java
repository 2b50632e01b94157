/*
 * NetConnection is the implementation shown. The methods cover identity and handshake state, state
 * kept between reads of incoming data, and the outgoing call queue. They also cover byte counting
 * for acknowledgements, pings and closing.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

/** An RTMP connection that the server opens to another server. */
public interface INetConnection
{
	public int getNetConnectionId();

	public IApplicationInstance getAppInstance();

	public int getClientId();

	public void setClientId(int clientId);

	public int getHandshake();

	public void setHandshake(int handshake);

	public INetConnectionCallResult getHandshakeResult();

	public INetConnectionIdle getIdleHandler();

	public int getIdleFrequency();

	public void doIdle();

	public INetConnectionPublisher getPublishHandler();

	public byte[] getLeftOverData();

	/**
	 * In NetConnection the range is copied, so the caller may reuse its array.
	 */
	public void setLeftOverData(byte[] data, int offset, int len);

	public void clearLeftOverData();

	public Map getPartialFunctions();

	public void addPartialFunction(Integer wmsNumber, RequestFunction function);

	public void clearPartialFunctions();

	public List getReqAMFObjs();

	public AMFObj getResponseAMFObj(int chunkId);

	public ResponseFunctions getRespFunctions();

	public NetConnectionCallResults getCallResults();

	public MediaStreamMap getStreams();

	public String getStreamType();

	public void registerStream(IMediaStream stream);

	public void unregisterStream(IMediaStream stream);

	public int getObjectEncoding();

	public int getReceiveChunkSize();

	public void setReceiveChunkSize(int receiveChunkSize);

	public int getSendChunkSize();

	public long getTotalInBytes();

	/**
	 * A threshold of received bytes, which incrementNextConfirmBytesReceived moves past
	 * getTotalInBytes in fixed steps.
	 */
	public long getNextConfirmBytesReceived();

	public void incrementNextConfirmBytesReceived();

	public long getLastValidateTime();

	public void setLastValidateTime(long lastValidateTime);

	public boolean isValidatingConnection();

	public void setValidatingConnection(boolean validatingConnection);

	public void packetComplete();

	/**
	 * In NetConnection, calls are queued and go out on the next idle pass once the handshake is
	 * done. Parameters are turned into AMF values.
	 */
	public void call(String functionName, INetConnectionCallResult resultObj, Object... params);

	public void call(String functionName, IMediaStream stream, INetConnectionCallResult resultObj, Object... params);

	public void callConnect(INetConnectionCallResult resultObj, AMFDataObj connectData);

	public void handleCallback(RequestFunction function);

	/**
	 * Each ping gets a new id counting from 1. The result object hears of the answer or a timeout
	 * through handlePingResult and checkPingTimeout.
	 */
	public void ping(INetConnectionPingResult pingResult);

	public void handlePingResult(int pingId, boolean result);

	public void checkPingTimeout();

	public void checkLastIdlePing();

	public void close();
}
