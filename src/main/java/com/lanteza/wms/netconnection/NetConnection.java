/*
 * Outgoing messages all pass through respFunctions. call, callConnect, ping and the idle
 * keep-alive queue ResponseFunction objects there, and doIdle writes them to the session once the
 * handshake counter reaches 2. Answers come back through callResults, which hands out transaction
 * ids for result objects, and pingResults, which keeps each ping's send time until its answer or
 * timeout. connect must run first, because it sets the session and resets the handshake. The
 * object's lock guards the byte counters and ping ids; the per-host connectors map has its own
 * lock.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * An RTMP connection that the server opens to another server: NetConnectionConnection opens the socket,
 * NetConnectionSessionHandler and NetConnectionAdapter run the handshake and read the messages, and this
 * class holds the connection's state, queues its calls and pings and hands results to their callers.
 */
public class NetConnection implements INetConnection
{
	/**
	 * Step, in received bytes, by which nextConfirmBytesReceived advances.
	 */
	public static final int CONFIRM_WINDOW = 125000;
	/**
	 * Ping timeout in ms. The idle keep-alive gap is half of it, 6000 ms.
	 */
	public static final int PING_TIMEOUT = 12000;

	/**
	 * One connector per virtual host, shared by all connections and created on first use under the
	 * map's lock.
	 */
	private static Map<IVHost, NetConnectionConnection> connectors = new HashMap<IVHost, NetConnectionConnection>();

	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	private int clientId = -1;
	private IoSession session = null;
	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private INetConnectionPublisher publishHandler = null;
	private int idleFrequency = 250;

	private byte[] leftOverData = null;
	private Map partialFunctions = new HashMap();
	private List reqAMFObjs = new ArrayList();
	/**
	 * One AMFObj per chunk id, made on first request with the objectEncoding current at that time.
	 */
	private Map<Integer, AMFObj> respAMFObjs = new HashMap<Integer, AMFObj>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private NetConnectionCallResults callResults = new NetConnectionCallResults();
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();
	private IMediaStream targetStream = null;
	private String streamType = null;

	private int objectEncoding = 0;
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;

	private long totalInBytes = 0;
	private long totalOutBytes = 0;
	private long mediaInBytes = 0;
	private long nextConfirmBytesReceived = CONFIRM_WINDOW;
	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Totals as of the last addIOPerformance call, so each call deals only with what came since.
	 */
	private IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();

	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastPingWriteId = -1;
	private long lastIdlePingTime = 0;
	/**
	 * Time of the last complete incoming packet. checkLastIdlePing measures idleness from this or
	 * the last idle ping, whichever is later.
	 */
	private long lastPacketTime = 0;
	private int nextPingId = 1;
	private int liveRepeaterCapabilities = 0;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
	}

	/**
	 * Opens the socket to the other server; the handshake then runs on the session and handshakeResult is told when it is done.
	 */
	public void connect(String hostname, int port, int timeout, INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
		this.handshake = 0;
		NetConnectionConnection connector = null;
		IVHost vhost = appInstance.getVHost();
		synchronized(connectors)
		{
			connector = connectors.get(vhost);
			if (connector == null)
			{
				// The cast requires the vhost to be a VHost; otherwise a ClassCastException is
				// thrown.
				connector = new NetConnectionConnection((VHost)vhost);
				connectors.put(vhost, connector);
			}
		}
		session = connector.connect(this, hostname, port, timeout);
	}

	public IoSession getSession()
	{
		return session;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	/**
	 * Idle work: the idle handler runs, then the queued calls and pings go out on the session.
	 */
	public void doIdle()
	{
		// Read once, so the checks and the write use the same session even if connect replaces it
		// meanwhile.
		IoSession ioSession = session;
		if (ioSession == null || !ioSession.isConnected())
			return;
		if (idleHandler != null)
			idleHandler.onIdle(this, ioSession);
		// The idle handler runs even before the handshake is done, but queued messages wait until
		// the handshake counter reaches 2.
		if (handshake < 2 || !respFunctions.isPending())
			return;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// output gets the send chunk size and returns a byte count, which feeds the out-byte
		// total. The bytes go out in one write.
		int len = respFunctions.output(out, sendChunkSize);
		if (len > 0)
		{
			ioSession.write(ByteBuffer.wrap(out.toByteArray()));
			incrementTotalOutBytes(len);
		}
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public void setLeftOverData(byte[] data, int offset, int len)
	{
		// Copies the range so the caller's buffer can be reused.
		leftOverData = new byte[len];
		System.arraycopy(data, offset, leftOverData, 0, len);
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void addPartialFunction(Integer wmsNumber, RequestFunction function)
	{
		partialFunctions.put(wmsNumber, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public synchronized AMFObj getResponseAMFObj(int chunkId)
	{
		AMFObj amfObj = respAMFObjs.get(chunkId);
		if (amfObj == null)
		{
			amfObj = new AMFObj(chunkId, objectEncoding);
			respAMFObjs.put(chunkId, amfObj);
		}
		return amfObj;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public MediaStreamMap getStreams()
	{
		// Returns the application instance's streams, not the ones registered here.
		return appInstance.getStreams();
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized(streams)
		{
			// A stream registered twice is kept once.
			if (!streams.contains(stream))
				streams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized(streams)
		{
			streams.remove(stream);
		}
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public long getTotalInBytes()
	{
		return totalInBytes;
	}

	public synchronized void incrementTotalInBytes(int len)
	{
		totalInBytes += len;
		totalIOPerformanceCounter.incrementMessagesIn(len);
	}

	public synchronized void incrementTotalOutBytes(int len)
	{
		totalOutBytes += len;
		totalIOPerformanceCounter.incrementMessagesOut(len);
	}

	public synchronized void incrementMediaInBytes(int len)
	{
		mediaInBytes += len;
	}

	public synchronized void addIOPerformance(IOPerformanceCounter counter)
	{
		// After counter.addDifference is given the current totals and the previous snapshot, the
		// current totals become the new snapshot.
		IOPerformanceCounter newTotal = totalIOPerformanceCounter.clone();
		counter.addDifference(newTotal, totalIOPerformanceLast);
		totalIOPerformanceLast = newTotal;
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public void incrementNextConfirmBytesReceived()
	{
		// Moves the threshold in whole windows until it reaches the total. With 300000 bytes in
		// and a threshold of 125000, it goes to 250000 and then 375000.
		while (nextConfirmBytesReceived < totalInBytes)
			nextConfirmBytesReceived += CONFIRM_WINDOW;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void packetComplete()
	{
		// Defers idle pings, which only go out after PING_TIMEOUT / 2 without a packet.
		lastPacketTime = System.currentTimeMillis();
	}

	/**
	 * Numbers all become doubles, so Integer 5 is sent as 5.0. null becomes the no-argument
	 * AMFDataItem, and types not listed here are sent as their toString text.
	 */
	private static AMFData toAMFData(Object param)
	{
		if (param == null)
			return new AMFDataItem();
		if (param instanceof AMFData)
			return (AMFData)param;
		if (param instanceof String)
			return new AMFDataItem((String)param);
		if (param instanceof Boolean)
			return new AMFDataItem(((Boolean)param).booleanValue());
		if (param instanceof Number)
			return new AMFDataItem(((Number)param).doubleValue());
		if (param instanceof Date)
			return new AMFDataItem((Date)param);
		return new AMFDataItem(param.toString());
	}

	public void call(String functionName, INetConnectionCallResult resultObj, Object... params)
	{
		call(functionName, null, resultObj, params);
	}

	/**
	 * Queues a call to the other server; a result object gets the answer through the call results by transaction id.
	 */
	public void call(String functionName, IMediaStream stream, INetConnectionCallResult resultObj, Object... params)
	{
		// Without a result object the transaction id is 0 and no answer is matched. With one,
		// callResults.add supplies the id.
		int transactionId = resultObj == null ? 0 : callResults.add(resultObj);
		ResponseFunction function = new ResponseFunction(this);
		function.createDefaultMessage(functionName, transactionId);
		if (params != null)
		{
			for (Object param : params)
				function.addBody(toAMFData(param));
		}
		// Stream messages carry the stream's src; connection-level calls carry 0.
		function.setSrc(stream == null ? 0 : stream.getSrc());
		respFunctions.add(function);
	}

	public void callConnect(INetConnectionCallResult resultObj, AMFDataObj connectData)
	{
		// The connect call always registers its result object, so its answer reaches resultObj.
		int transactionId = callResults.add(resultObj);
		ResponseFunction function = new ResponseFunction(this);
		function.createConnectMessage("connect", transactionId);
		function.addBody(connectData);
		respFunctions.add(function);
	}

	/**
	 * A call from the other server that no stream takes: nothing on this side answers it.
	 */
	public void handleCallback(RequestFunction function)
	{
		WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback[" + netConnectionId + "]: " + function.getMessage());
	}

	/**
	 * Queues a ping request (user control event 6); the answer (event 7) comes back with the same id.
	 */
	public void ping(INetConnectionPingResult pingResult)
	{
		int pingId;
		synchronized(this)
		{
			// Taken under the lock so that concurrent pings get distinct ids. Ids start at 1,
			// leaving 0 for idle pings.
			pingId = nextPingId++;
		}
		// The send time is recorded before the ping is queued, so the timeout counts from queueing
		// rather than from the actual write.
		pingResults.add(System.currentTimeMillis(), pingId, pingResult);
		queuePing(pingId);
	}

	private void queuePing(int pingId)
	{
		// Bytes 0 and 1 hold the event type and bytes 2 to 5 the ping id, high byte first.
		byte[] body = new byte[6];
		body[1] = 6;
		body[2] = (byte)(pingId >> 24);
		body[3] = (byte)(pingId >> 16);
		body[4] = (byte)(pingId >> 8);
		body[5] = (byte)pingId;
		ResponseFunction function = new ResponseFunction(this);
		function.setMessageBytes(body);
		function.setType(4);
		function.setSrc(0);
		function.setRetAMFNumber(2);
		respFunctions.add(function);
	}

	public void handlePingResult(int pingId, boolean result)
	{
		pingResults.handleResult(this, pingId, result);
	}

	public void checkPingTimeout()
	{
		pingResults.checkPingTimeout(this, System.currentTimeMillis());
	}

	/**
	 * Keeps an established connection alive: when nothing has come in for half the ping timeout, a ping
	 * (id 0, whose answer nothing waits for).
	 */
	public void checkLastIdlePing()
	{
		long now = System.currentTimeMillis();
		if (handshake < 2)
			return;
		// The first call after the handshake only sets the baseline.
		if (lastIdlePingTime == 0)
		{
			lastIdlePingTime = now;
			return;
		}
		// With the last idle ping at 10000, the last packet at 14000 and now at 20000, the gap is
		// 6000 and a ping goes out.
		if (now - Math.max(lastIdlePingTime, lastPacketTime) >= PING_TIMEOUT / 2)
		{
			lastIdlePingTime = now;
			queuePing(0);
		}
	}

	public void close()
	{
		// The session field stays set, and doIdle skips a session that reports it is not
		// connected.
		IoSession ioSession = session;
		if (ioSession != null)
			ioSession.close();
	}
}
