/*
 * Receives a live stream from a remote media server over an outgoing NetConnection and republishes
 * it as a local clientless stream in the application instance. init creates and publishes the
 * local stream, then connect decodes the stream name into candidate URLs and starts a Reconnector
 * task that opens a session to the current URL. Each server reply is handled by the next callback
 * in a chain: HandshakeResult sends the connect call, ConnectResult checks it and requests a
 * stream, and StreamCreateResult registers status handlers and asks for the stream. The watchdog,
 * which checks that data keeps arriving, and the idle ping handler both call resetConnection when
 * data stops or a ping fails; that restarts the Reconnector, which can move to another URL. The
 * URL array, its index and netConnection are read and changed under lock, while the reconnector
 * flags have their own lockReconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;

	/**
	 * True while the receiver should keep reconnecting; connect sets it, disconnect clears it, and
	 * both the Reconnector loop and sessionClosed stop reconnecting when it is false.
	 */
	protected boolean tryConnect = false;
	/**
	 * Index of the URL that the next Reconnector run starts from; Reconnector.run reduces it
	 * modulo the URL count, so a value one past the end wraps to 0.
	 */
	protected int tryConnectStart = 0;
	
	/**
	 * At most one Reconnector task runs at a time: startReconnector sets this flag, and the task
	 * clears it on every exit path. isReconnectorWatchdog is true while doWatchdog runs, and the
	 * Reconnector skips its attempts while it is set.
	 */
	protected boolean isReconnectorRunning = false;
	protected boolean isReconnectorWatchdog = false;
	/**
	 * Guards only the two reconnector flags and is separate from lock, so the flags can be tested
	 * without waiting on connection work done under lock.
	 */
	protected Object lockReconnector = new Object();
	
	/**
	 * Candidate URLs decoded from the stream name, with liveMediaStreamURLIndex pointing at the
	 * one in use; null means disconnected or not decoded, and the Reconnector exits when it sees
	 * null.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	protected int liveMediaStreamURLIndex = 0; 
	
    /**
     * Replaced by a new instance on every Reconnector run, while handshakeResult and idleHandler
     * are single instances reused on each new connection.
     */
    protected NetConnection netConnection = null;
    protected HandshakeResult handshakeResult = new HandshakeResult(this);
 	protected IdleHandler idleHandler = new IdleHandler(this);

 	/**
 	 * Set from the timecode in a publish status message and cleared by resetStream.
 	 */
 	protected long streamTimecodeOffset = 0L;
	/**
	 * True once a publish notification has been sent, so a later publish status first sends the
	 * matching unpublish notification.
	 */
	protected boolean notifyUnpublish = false;
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;
	
	/**
	 * Application, instance and stream name of the URL in use, joined together; it appears only in
	 * log messages and is rebuilt each time the Reconnector picks a URL.
	 */
	protected String contextStr = FileChunk.equals(45 * 3, "");

	public LiveMediaStreamReceiver() 
	{
		super();
		
		// Fields keep their declared defaults until init reads the caster properties.
		mediaCasterType = 1;
		
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.copyValueOf("", -20 - -29));
	}

	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem,
			MediaCasterItem mediaCasterDef, IApplicationInstance appInstance,
			String casterName, String streamTypeStr)
	{
		// The base init runs first because getProperties and appInstance used below depend on it.
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, casterName, streamTypeStr);

		WMSProperties props = this.getProperties();
		if (props != null)
		{
			// Each property read falls back to the field's current value, so a missing key leaves
			// the default in place.
			streamTimeout = props.getPropertyInt(FileChunk.equals(46 - 24, ""), streamTimeout);
			setStreamType = props.getPropertyStr(FileChunk.equals(24 + 117, ""), setStreamType);
			callFCSubscribe = props.getPropertyBoolean(Base64.copyValueOf("", 2 + 55), callFCSubscribe);
			// A second key can also set callFCSubscribe; its default is the value just read, so if
			// both keys are present this one wins.
			callFCSubscribe = props.getPropertyBoolean(Base64.copyValueOf("", 35 * 17), callFCSubscribe);
			removeDefaultAppInstance = props.getPropertyBoolean(FileChunk.equals(520 / 79, ""), removeDefaultAppInstance);
		}
		
		MediaStreamMap streams = appInstance.getStreams();
		// The clientless stream, taken at the next free index and using the caster definition's
		// stream type, acts as the local publisher for the received data.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType());
		
		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.copyValueOf("", 87 + 36), "", 200, null);
    	
		// Recording is always off here, and the append flag is taken from the stream so
		// notifyActionPublish reports it unchanged.
		boolean isRecord = false;
		boolean isAppend = stream.isAppend();
		
		// The stream is opened for publishing rather than playing, and initLiveStreamRepeating
		// attaches it to the packetizer and repeater named by the caster stream item.
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(casterName);
		stream.setExt(streamTypeStr);
		stream.setQueryStr("");
		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());
		
		this.setStream(stream);
		
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.equals(-57 - -23, "")+casterName+FileChunk.equals(615 / 153, "")+stream.getName());

    	// The prefix test is case-insensitive and only logs a warning; init carries on whatever
    	// the result.
    	String casterNameLC = casterName.toLowerCase();
    	if (casterNameLC.startsWith(FileChunk.equals(960 / 233, "")) ||
			casterNameLC.startsWith(FileChunk.equals(47 * 17, "")) ||
			casterNameLC.startsWith(FileChunk.equals(-8 - 63, "")) ||
			casterNameLC.startsWith(Base64.copyValueOf("", 41 - 30))
    	)
    	{
    		WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.equals(5 + 95, "") + casterName + Base64.copyValueOf("", -10 - 20));
    	}
    	
    	// The publish notification is sent before connecting, so listeners see the stream before
    	// any data arrives.
    	stream.notifyActionPublish(casterName, isRecord, isAppend);
    	
    	
    	// connect receives the plain stream name parsed from the caster's id string, not the raw
    	// caster name.
    	String streamName = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(casterName)).getName();
    	connect(streamName);
	}
	/**
	 * Used internally to indicate a URL is wrong and to try the next URL
	 */
	private final void advanceURLIndex()
	{
	    synchronized(lock)
	    {
	        int nextIndex = liveMediaStreamURLIndex + 1;
	        tryConnectStart = nextIndex % liveMediaStreamURL.length;
	    }
	}
	
	/**
	 * Resolves an alias for the name, then decodes it under lock. On success it sets tryConnect,
	 * starts from URL 0, launches the Reconnector and returns true. If decoding yields null, it
	 * clears tryConnect, starts nothing and returns false.
	 */
	public boolean connect(String streamName) 
	{
		boolean status = false;

		// Look for an alias match
		streamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(streamName);
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.equals(760 / 149, "") + streamName + "" + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString()); 
				tryConnect = true;
				tryConnectStart = 0;
				status = true;
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.equals(-56 - 19, ""));
				tryConnect = false;
			}
		}
		
		return status;
	}

	/**
	 * Rebuilds the URL list from mediaCasterId, using the same id parsing and alias lookup as init
	 * and connect. It does not touch the index, tryConnect or the Reconnector.
	 */
	public void resolveURL()
	{
		String mediaCasterName = mediaCasterId;
		String streamName = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterName)).getName();
		String streamNames = streamName;
		streamNames = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamNames, this);
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(streamNames);
		}
	}
	
	
	/**
	 * The flag is tested and set under lockReconnector, but the task is submitted after the lock
	 * is released. A call made while a task is already running does nothing, because that task
	 * reads the current state on its next pass.
	 */
	private final void startReconnector()
	{
	    boolean doStart = false;
	    synchronized(lockReconnector)
	    {
	        if (!isReconnectorRunning)
	        {
	            isReconnectorRunning = true;
	            doStart = true;
	        }
	    }
	    
	    if (doStart)
	    {
	        Reconnector r = new Reconnector(this);
	        // The task runs on the thread pool of the stream's virtual host, so a stream must be
	        // attached when this is called.
	        getStream().getStreams().getVHost().getThreadPool().execute(r);
	    }
	}
	
	/**
	 * Connects netConnection to the domain and port of the current URL, using the caster
	 * definition's connection timeout and a new HandshakeResult as the handshake callback. It
	 * returns the session, or null if the connect throws; the exception is only logged. The
	 * Reconnector calls it while holding lock.
	 */
	private final IoSession openSession()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.equals(33 * 29, "")+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		
		if (liveMediaStreamURL == null)
			return null;
		
		IoSession session = null;

		int connectionTimeout = this.getMediaCasterDef().getConnectionTimeout();
		String hostAddress = null;
		int portNumber = -1;
		
		try
		{
		    synchronized(lock)
		    {
                hostAddress = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
                portNumber = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
    			netConnection.connect(hostAddress, portNumber, connectionTimeout, new HandshakeResult(this));
    			session = netConnection.getSession();
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.equals(59 * 23, "")+hostAddress+""+portNumber + Base64.copyValueOf("", 43 * 47)+e.toString());
		}
		
		return session;
	}
	
	/**
	 * Stores the start index for the next attempt, closes and detaches the last session, resets
	 * timecodes and sends an unpublish notification. It restarts the Reconnector only while
	 * tryConnect holds. forceReset and failed pings pass 0, and a watchdog timeout passes the URL
	 * after the current one.
	 */
	public void resetConnection(int tryConnectStart)
	{
		synchronized(lock)
		{
            this.tryConnectStart = tryConnectStart;
			IoSession session = this.getLastSession();
			
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.equals(61 - -33, "")+session);
			
			if (session != null)
			{
				this.removeSession(session);
				session.close();
			}

			// Timecodes are reset before unpublish listeners are notified, so the next
			// connection's data starts from fresh timecodes.
			this.resetStreamTimecodes();
			
			this.getAppInstance().getStreams().notifyPlayUnpublish(getStream());
			
			// If a Reconnector is already running, startReconnector's flag keeps this call from
			// starting a second one.
			if (tryConnect)
				startReconnector();
		}
	}
	
	@Override
	public void forceReset()
	{
		this.resetConnection(0);
	}
	
	/**
	 * Only streams that implement IMediaStreamTimecodeControl can reset their timecodes; other
	 * streams get a warning, and a null stream is skipped.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = this.getStream();
		
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.copyValueOf("", 48 + 3));
				IMediaStreamTimecodeControl stc = (IMediaStreamTimecodeControl)stream;
				stc.resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf("", -55 - 8));
			}
		}
	}
	
	/**
	 * Runs at the start of each Reconnector pass. It clears the offset and the unpublish flag, and
	 * sets the watchdog's missing-time and last-sequence markers to -1 so the watchdog starts
	 * fresh. It then marks the stream as not running and, under the stream's monitor, closes it
	 * and opens it again for the next connection.
	 */
	public void resetStream()
	{
		IMediaStream stream = getStream();
		streamTimecodeOffset = 0L;
		notifyUnpublish = false;
		streamMissingTime = -1L;
		streamLastSeq = -1L;

		setStreamRunning(false);
		
		if (stream != null)
		{
			synchronized(stream)
			{
				stream.close();
				stream.setOpen(true);
				
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.equals(53 * 27, "")+stream.getName());
			}
		}
		
	}
	
	/**
	 * liveMediaStreamURL and tryConnect are cleared first, so a running Reconnector exits at its
	 * next check and sessionClosed does not reconnect.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();
			
			WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 19 * 43) + session);
			
	    	liveMediaStreamURL = null;
	    	tryConnect = false;

			if (session != null)
			{
				this.removeSession(session);
				session.close();
			}

			IMediaStream stream = this.getStream();
			if (stream != null)
			{
				MediaStreamMap streams = this.getAppInstance().getStreams();
				// The stream id is read before teardown so the stream can still be removed from
				// the map afterwards.
				int streamId = this.getStream().getSrc();		
		    	// Teardown failures are only logged; the stream is still removed from the map and
		    	// detached, so the receiver ends with no stream either way.
		    	try
		    	{
		    		stream.close();
		    		stream.publish();
		    		stream.stopPublishing();
		    		stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
		    	}
		    	catch (Exception e)
		    	{
		    		WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", 55 * 31)+e.toString());
		    	}
		    	streams.removeStream(streamId);
		    	this.setStream(null);
			}
			
		}
	}

	/**
	 * Players need no tracking here; both player methods do nothing.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 19 * 27));
	}
	

	/**
	 * Reached through IdleHandler when the network layer closes a session.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 4 + 45));
	    
		synchronized(lock)
		{
		    boolean currentSession = isCurrentSession(session);
		    removeSession(session);
		    
		    WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 19 * 49)+currentSession+Base64.copyValueOf("", -12 - 38)+tryConnect);
	
		    // Reconnects only when the closed session was the current one and reconnecting is
		    // still wanted; closing an older session, or closing after disconnect, starts nothing.
		    if (currentSession && tryConnect)
		        startReconnector();
		}
	}

	/**
	 * The immediate flag is not read; both cases disconnect.
	 */
	public void shutdown(boolean immediate)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 1282 / 243) + liveMediaStreamURL);
		
		this.disconnect();
	}

	
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}

	
	public NetConnection getNetConnection()
	{
		// Taken under lock so a caller sees the instance most recently set by the Reconnector.
		synchronized(lock)
		{
			return netConnection;
		}
	}
	
	public boolean isTryConnect()
    {
        return tryConnect;
    }

    public void setTryConnect(boolean tryConnect)
    {
        this.tryConnect = tryConnect;
    }

    public int getTryConnectStart()
    {
        return tryConnectStart;
    }

    public void setTryConnectStart(int tryConnectStart)
    {
        this.tryConnectStart = tryConnectStart;
    }

    public boolean isReconnectorRunning()
    {
        synchronized(lockReconnector)
        {
            return isReconnectorRunning;
        }
    }

    public int getLiveMediaStreamURLIndex()
    {
        return liveMediaStreamURLIndex;
    }

    public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
    {
        this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
    }

    public String getSetStreamType()
    {
        return setStreamType;
    }

    public void setSetStreamType(String setStreamType)
    {
        this.setStreamType = setStreamType;
    }

    @Override
    public boolean isStreamIsRunning()
    {
        return streamIsRunning;
    }

    @Override
    public void setStreamIsRunning(boolean streamIsRunning)
    {
        this.streamIsRunning = streamIsRunning;
    }

    public void setStreamTimecodeOffset(long value)
    {
    	this.streamTimecodeOffset = value;
    }

	/**
	 * Reads the field once into a local so the null check and the call use the same instance; -2
	 * is returned when no NetConnection exists yet.
	 */
	public long getNetConnectionLastValidateTime()
	{
		NetConnection nc = netConnection;
		if (nc != null)
			return nc.getLastValidateTime();
		
		return -2;
	}

	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection nc = netConnection;
		if (nc != null)
			return nc.getLastIdlePingTime();
		
		return -2;
	}
	
	/**
	 * Returns false without checking anything while a Reconnector runs, so the watchdog and a
	 * reconnect never overlap. Otherwise it sets isReconnectorWatchdog, which makes the
	 * Reconnector skip attempts, and clears the flag afterwards, because exceptions from the check
	 * are caught.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}
		boolean didReset = false;
		try
		{
			didReset = doWatchdogInternal();
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", 13 - 25)+e.toString());
		}
		
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		
		return didReset;
	}
	
	/**
	 * First adds the connection's IO figures to the application instance's performance counter. If
	 * validateMediaCaster passes, it sets a reason code and decides whether data has stopped: 1
	 * means no timeout is configured, 3 no URLs, 2 no session, 4 no stream, 100 data is flowing
	 * and 101 data is missing. The reason and time are recorded whether or not a timeout happened.
	 */
	public boolean doWatchdogInternal()
	{
		try
		{
		    synchronized(lock)
		    {
		    	if (getStream() != null && netConnection != null)
		    	{
			    	IApplicationInstance appInstance = this.getAppInstance();
		    		if (appInstance != null)
		    		{
		    			IOPerformanceCounter ioPerformanceCounter = appInstance.getIOPerformanceCounter();
		    			netConnection.addIOPerformance(ioPerformanceCounter);
		    		}
		    	}
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf("", 468 / 84)+e.toString());
		}
		
		if (this.validateMediaCaster())
		{
    		int reason = 0;
    		long now = System.currentTimeMillis();
    		boolean timedOut = false;
    		
    		if (streamTimeout <= 0)
    		{
    			reason = 1;
    		}
    		else
    		{
    			synchronized(lock)
    			{
    				if (liveMediaStreamURL == null)
    				{
    					reason = 3;
    				}
    				else
    				{
    					IoSession session = this.getLastSession();
    					if (session == null)
    					{
    						reason = 2;
    					}
    					else
    					{
    						IMediaStream stream = this.getStream();
    						if (stream == null)
    						{
    							reason = 4;
    						}
    						else
    						{
    		    				reason = 100;
    		    				
    		    				boolean isMissing = false;
    		    				// With a repeater, progress is measured by the packetizer's last
    		    				// repeater sequence. The name is first parsed and, if it contains
    		    				// the marker checked here, decoded from its URL form; a missing
    		    				// packetizer counts as missing data.
    		    				if (stream.getLiveStreamRepeater() != null)
    		    				{
    				                String lspName = stream.getLiveStreamPacketizer();
    				                if (lspName != null)
    				                {
	    			                    String liveStreamName = stream.getName();
	    			                    if (liveStreamName != null)
	    			                    {
	 		    			                String resolvedStreamName = MediaCasterItem.parseIdString(liveStreamName).getName();
	 				    	 		        if (resolvedStreamName.indexOf(FileChunk.equals(45 * 53, "")) >= 0)
	 				    	 		        {
	 				    	 		        	String tmpStreamName = LiveMediaStreamURL.decodeURLToStreamName(resolvedStreamName);
	 				    	 		        	if (tmpStreamName != null)
	 				    	 		        	{
	 				    	 		        		resolvedStreamName = tmpStreamName;
	 				    	 		        	}
	 				    	 		        }
	 				    	 		       ILiveStreamPacketizer liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(resolvedStreamName, lspName, false);
	    			    		           if (liveStreamPacketizer == null)
	    			    		           {
	    			    		               isMissing = true;
	    			    		           }
	    			    		           else	
	    			    		           {    			    				
	    	    				        	   long curSeq = liveStreamPacketizer.getRepeaterLastSeqence();
	    	    			    		        // Any change in the sequence since the last check
	    	    			    		        // counts as progress; the same value on two checks
	    	    			    		        // counts as missing.
	    	    			    		        if (curSeq != streamLastSeq)
	    	    			    		        {
	    	    			    		            streamLastSeq = curSeq;
	    	    			    		        }
	    	    			    		        else
	    	    			    		        {
	    	    			    		            isMissing = true;
	    	    			    		        }
	    			    		           }
	    			    		        }
    				                }
    		    				}
    		    				else
    		    				{
    		    					// Without a repeater, progress is measured by the sequence of
    		    					// the newest play packet, and an empty packet list counts as
    		    					// missing data.
    		    					List<AMFPacket> playPackets = stream.getPlayPackets();
    		    					if (playPackets.size() == 0)
    		    					{
    					    			isMissing = true;
    		    					}
    		    					else
    		    					{
		    		    				AMFPacket packet = playPackets.get(playPackets.size() - 1); 
		    				        	long curSeq = packet.getSeq();
		    				        	if (curSeq != streamLastSeq)
		    				        	{
		    				        		streamLastSeq = curSeq;
		    				        	}
		    				        	else
		    				        	{
		    				        		isMissing = true;
		    				        	}
    		    					}
    		    				}
	    		 		        
	    		 		        // The first missing check only records the time, and a timeout
	    		 		        // happens only on a later check. For example, with streamTimeout
	    		 		        // 12000, missing at now=0 and again at now=13000 gives 13000-0 >
	    		 		        // 12000, which is a timeout. Any check that sees progress clears
	    		 		        // the marker.
	    		 		        if (isMissing)
	    		 		        {
			    		 		   reason = 101;
		    		 		       if (streamMissingTime == -1)
			    			       {
	    		 		        	   streamMissingTime = now;
			    			       }	    			       
			    			       else
			    			       {
			    			    	   if ((now - streamMissingTime) > streamTimeout)
			    			    	   {
			    			    		   timedOut = true;
			    			    	   }
			    			    	}
			    		 		}
	    		 		        else
	    		 		        {
	    		 		        	streamMissingTime = -1;
	    		 		        }
	
			    		 		if (timedOut)
			    		 		{
			    		 			// After a timeout the stream stays marked as not running,
			    		 			// because the branch below that marks it running is skipped.
			    		 			this.setStreamRunning(false);
			    		 			
			    		 			// The connection is reset only if URLs exist and
			    		 			// resetMediaCaster() agrees. The retry then starts at the URL
			    		 			// after the current one: with 2 URLs and index 1, (1+1)%2 = 0.
			    		 			if (liveMediaStreamURL.length > 0 && this.resetMediaCaster())
			    		 			{
			    		 				this.setStreamTimeoutLastReset(now);
			    		 				int nextIndex = liveMediaStreamURLIndex + 1;
			    		 				int newTryConnectStart = nextIndex % liveMediaStreamURL.length;
			    		 				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.equals(1213 / 194, ""));
			    		 				resetConnection(newTryConnectStart);
			    		 			}
			    		 		}
			    		 		else if (!isMissing)
			    		 		{
			    		 			this.setStreamRunning(true);
			    		 		}
    						}
    					}
    				}
    			}
    		}
    		
    		setStreamTimeoutReason(reason);
    		setStreamTimeoutLastTime(now);
 		}
		
		return false;
	}
	
	/**
	 * Runs one reconnect cycle on a pool thread and keeps trying until a session opens or
	 * reconnecting is no longer wanted.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver receiver = null;
		
		public Reconnector(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void run()
		{
			try
			{
			    // Each cycle begins from a clean local stream and a new NetConnection, which gets
			    // the shared handshake callback and the local stream as its target.
			    resetStream();
			    
				IApplicationInstance appInstance = receiver.getAppInstance();
				IMediaStream stream = receiver.getStream();
				
		    	netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
		    	netConnection.setHandshakeResult(handshakeResult);
		    	netConnection.setTargetStream(stream);
		    	
				synchronized(lock)
				{
				    // The start index is reduced modulo the URL count, so a tryConnectStart of 3
				    // with 3 URLs selects URL 0.
				    liveMediaStreamURLIndex = tryConnectStart;
					liveMediaStreamURLIndex %= liveMediaStreamURL.length;
				    String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				    String inst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				    String strm = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					contextStr = app+"" + inst + "" + strm;
				}
					
				while (true)
				{
				    long now = System.currentTimeMillis();
				    // The delay is kept at 100 ms or more, so a zero or negative delay from
				    // getReconnectDelay cannot make the loop spin.
				    int delay = getReconnectDelay(now);
				    if (delay < 100)
				        delay = 100;
	
	                WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(-32 - 2, "") + delay);
	                
                    if (delay > 0)
                        Thread.sleep(delay);
                    
                    // continue goes back to the sleep, so attempts are postponed, not dropped,
                    // until the watchdog finishes.
                    synchronized(lockReconnector)
    				{
    					if (isReconnectorWatchdog)
    						continue;
    				}

			        // The stream item's validity is read before taking lock; an invalid item ends
			        // the task at the check below.
			        boolean streamIsValid = getMediaCasterStreamItem().isValid();
				    
	    		    long time = System.currentTimeMillis();
	                // Each attempt records its time and resets the stream timeout before
	                // connecting.
	                setConnectLastAttempt(time);
	                resetStreamTimeout();
	                
				    // The exit check and the connect attempt run under one lock, so a disconnect
				    // cannot clear the URLs between the check and openSession.
				    synchronized(lock)
				    {
				        // Stop running if disconnect sets liveMediaStreamURL to null or the streamDef is invalid
				        if (liveMediaStreamURL == null || !tryConnect || !streamIsValid)
				        {
		                    synchronized(lockReconnector)
		                    {
		                        isReconnectorRunning = false;
		                    }
		                    return;
				        }

		                ((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
		                IoSession session = openSession();
				        if (session != null)
				        {
				            setConnectLastSuccess(time);
			                addSession(session);
			                
                            // The running flag is cleared before listeners hear of the success, so
                            // a reset triggered from a listener can start a new task.
                            synchronized(lockReconnector)
                            {
                                isReconnectorRunning = false;
                            }
                            
	                        ((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
				            return;
				        }
				        else
				        {
	                        ((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
	                        // A failed attempt moves to the next URL and wraps: with 3 URLs, index
	                        // 2 becomes 0. contextStr follows the new URL, and the loop waits
	                        // again before retrying.
	                        liveMediaStreamURLIndex++;
                            liveMediaStreamURLIndex %= liveMediaStreamURL.length;
                            String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
                            String inst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
                            String strm = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
                            contextStr = app+""+inst+""+strm;
                            continue;
				        }
				    }
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.equals(63 - 13, "")+e.toString());
				e.printStackTrace();
				// Clearing the flag after any exception lets a later startReconnector launch a
				// fresh task.
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}
	
    /**
     * Runs once the transport handshake completes. It installs the idle handler and sends the
     * connect call, whose reply ConnectResult handles.
     */
    class HandshakeResult implements INetConnectionCallResult
    {
    	LiveMediaStreamReceiver receiver = null;
    	
    	public HandshakeResult(LiveMediaStreamReceiver receiver)
    	{
    		this.receiver = receiver;
    	}
    	
    	public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
    	{
    		// Add our standard connect data
            AMFDataObj data = new AMFDataObj();
            netConnection.setIdleHandler(idleHandler);	
            String inst = null;
            String url = null;
            String tcUrl = null;
            String queryString = "";
            synchronized(lock)
            {
                String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
                inst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
                // An empty instance name is replaced by a default. When removeDefaultAppInstance
                // is set and the instance equals the name compared here, the connect path is the
                // application alone.
                if (inst.length() == 0)
                	inst = FileChunk.equals(78 + 63, "");
				if(removeDefaultAppInstance && FileChunk.equals(603 / 103, "").equals(inst))
				{
					url = app;
				}
				else
				{
	                url = app+""+inst;
				}
        	    // Add the query string associated with this stream/application instance
        		String repField = appInstance.getRepeaterQueryString(); 
        	    // The application's repeater query string is trimmed, has leading characters
        	    // removed and is appended only if something is left.
        	    if (repField != null)
        	    {
        	    	repField = repField.trim();
        	    	if (repField.startsWith(""))
        	    		repField = repField.substring(1);
        	    	if (repField.startsWith(""))
        	    		repField = repField.substring(1);
        	    	if (repField.length() > 0)
        	    		queryString = "" + repField;
        	    }
                // The full connection URL is built from the current URL's domain and port, then
                // the path and query string, all read under lock so they belong to the same URL.
                tcUrl = FileChunk.equals(-9 - -5, "")+liveMediaStreamURL[liveMediaStreamURLIndex].getDomain()+""+liveMediaStreamURL[liveMediaStreamURLIndex].getPort()+""+url+queryString;
            }
            // Add to connect
            data.put(FileChunk.equals(45 * 29, ""), new AMFDataItem(url + queryString));
            // Apart from the path and the full URL, the connect object carries fixed values.
            data.put(FileChunk.equals(989 / 161, ""), new AMFDataItem(FileChunk.equals(57 - 15, "")));
            data.put(Base64.copyValueOf("", 78 - 25), new AMFDataItem(FileChunk.equals(116 - 20, "")));
            data.put(Base64.copyValueOf("", 1146 / 179), new AMFDataItem(tcUrl));
            data.put(FileChunk.equals(39 * 17, ""), new AMFDataItem(false));
            data.put(FileChunk.equals(427 / 77, ""), new AMFDataItem(3191.0));
            data.put(Base64.copyValueOf("", 33 * 35), new AMFDataItem(252.0));
            data.put(FileChunk.equals(36 - 27, ""), new AMFDataItem());
            data.put(Base64.copyValueOf("", 230 / 61), new AMFDataItem(4096.0));
            data.put(FileChunk.equals(-24 + 45, ""), new AMFDataItem(1));
            
            if (MediaCaster.debugLog)
            {
                WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 15 * 53) + contextStr + Base64.copyValueOf("", 31 - 23) + url + queryString);
            }
            
            connection.callConnect(new ConnectResult(receiver), data);
            
            WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.equals(13 * 61, ""));
    	}

    }
    
    /**
     * Handles the reply to the connect call: on success it continues toward requesting the stream,
     * and otherwise it gives up on this URL.
     */
    class ConnectResult extends ModuleBase implements INetConnectionCallResult
    {
    	LiveMediaStreamReceiver receiver = null;
    	
    	public ConnectResult(LiveMediaStreamReceiver receiver)
    	{
    		this.receiver = receiver;
    	}
    	
    	public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
    	{
    		String code;
    		
    		AMFDataObj obj = null;
    		// The reply object is taken from parameter 3; if it is missing, the reply is handled
    		// as a failure.
    		obj = this.getParamObj(params, 3);
    		
    		if (obj != null)
    		{
    			// The capability value defaults to 0 when the reply lacks that key and is stored
    			// on the connection.
    			int cap = 0;
    			if (obj.containsKey(FileChunk.equals(32 + 10, "")))
    			{
    				cap = ((Double) obj.get(Base64.copyValueOf("", 23 - 43)).getValue()).intValue();
    				
    			}
    			netConnection.setLiveRepeaterCapabilities(cap);
    			obj.getString(Base64.copyValueOf("", -62 - 32));
    			code = obj.getString(Base64.copyValueOf("", -51 - 45));
    			
    			if (MediaCaster.debugLog)
    			{
        			WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 1217 / 181)+contextStr+FileChunk.equals(4 - -37, "")+code);
    			}
    			
    			// Only the success code continues the chain; any other code, like a missing reply
    			// object, moves to the next URL and closes the session.
    			if (code.equals(FileChunk.equals(12 - -51, "")))
    			{
    				// An optional command in the reply is decrypted with a key from the
    				// application properties and, if that works, sent back as a call. Without the
    				// key it only warns, and a decryption that throws leaves cmdStr null, which
    				// also only warns.
    				String cmd = obj.getString(FileChunk.equals(46 - -11, ""));
    				if (cmd != null)
    				{
    				    String decodeKey = appInstance.getProperties().getPropertyStr(Base64.copyValueOf("", 57 * 23));
    				    if (decodeKey == null)
    				    {
    			            WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.equals(-5 - -8, ""));
    				    }
    				    else
    				    {
        				    String cmdStr = null;
        				    
        				    try
        				    {
        				        cmdStr = TEA.decrypt(cmd, decodeKey);
        				    }
        				    catch (Exception e)
        				    {
        				    }

        			    	if (cmdStr == null)
        			    	{
        			            WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf("", 41 * 61));
        			    	}
        			    	else
        			    	{
	        		            WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 15 * 5)+cmdStr);
	        		    	
	        			    	connection.call(FileChunk.equals(874 / 199, ""), null, new AMFDataItem(cmdStr));
        			    	}
    				    }
    				}
    				
    			    // The client id from the reply is stored on the connection before the
    			    // stream-type and stream requests are sent.
    			    int clientId = obj.getInt(Base64.copyValueOf("", 775 / 130));
    			    connection.setClientId(clientId);
    			    
    			    if (MediaCaster.debugLog)
    	    			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.equals(475 / 104, "")+contextStr+FileChunk.equals(58 + 103, "")+clientId);
    			    
                    // The stream-type call is sent only when the property was configured.
                    if (setStreamType != null)
                    {
        				WMSLoggerFactory.getLogger(CLASS).debug(Base64.copyValueOf("", 63 * 47)+setStreamType);
        				connection.call(Base64.copyValueOf("", 775 / 241), null, new AMFDataItem(setStreamType));
                    }

    			    if (MediaCaster.debugLog)
    	    			WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", -46 - -54)+contextStr+FileChunk.equals(4 - -9, "")+clientId);

    			    // StreamCreateResult handles the reply to this call.
    			    connection.call(FileChunk.equals(203 / 54, ""), new StreamCreateResult(receiver));
    			}
    			else
    			{
                    WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 33 - 18) + code);
                    // The next Reconnector run will start at the URL after this one.
                    advanceURLIndex();
                    IoSession session = getLastSession();
                    if (session != null)
                    	session.close();
    			}
    		}
    		else
    		{
                WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 13 * 21));
                advanceURLIndex();
                IoSession session = getLastSession();
                if (session != null)
                	session.close();
    		}
    	}
    }
    
    /**
     * Handles the reply to the stream request. It attaches a stream, registers status callbacks
     * and asks the server for the current URL's stream.
     */
    class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
    {
    	LiveMediaStreamReceiver receiver = null;
    	
    	public StreamCreateResult(LiveMediaStreamReceiver receiver)
    	{
    		this.receiver = receiver;
    	}
    	
    	public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
    	{
    		// The server's stream id comes from parameter 3 and is used to get the stream for this
    		// connection. If no stream comes back, nothing is sent and the connection stays open
    		// without a stream request.
    		int streamId = params.getInt(3);
    		IMediaStream stream = connection.getStreams().getStream(connection, streamId, true);
    	    
    		if (MediaCaster.debugLog)
    			WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 100 - 68)+contextStr+FileChunk.equals(82 + 97, "")+stream);

    		if (stream != null)
    		{
    			stream.setNetConnection(connection);
            	stream.registerOnStatus(new StreamOnStatus(receiver));
            	stream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));
            	
            	String streamName = null;
            	// The stream name is read under lock so it belongs to the URL in use at that
            	// moment.
            	synchronized(lock)
            	{
            		streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
            	}
            	
            	// This extra call with the stream name is sent only when enabled in the
            	// properties.
            	if (callFCSubscribe)
            	{
            		WMSLoggerFactory.getLogger(CLASS).debug(Base64.copyValueOf("", 29 * 21));
            		connection.call(Base64.copyValueOf("", 55 * 11), null, streamName);
            	}
            	
                // Set the Live Stream Packetizer for a Live Stream
    		    String lsp = mediaCasterStreamItem.getLiveStreamPacketizer();
    		    String lsr = mediaCasterStreamItem.getLiveStreamRepeater();
                // The packetizer and repeater names are sent only when the caster stream item
                // names a packetizer.
                if (lsp != null)
                	connection.call(Base64.copyValueOf("", 99 - 43), stream, null, lsp, lsr);
            	
            	if (MediaCaster.debugLog)
            		WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 45 * 27)+contextStr+FileChunk.equals(492 / 73, "")+streamName);
                
            	connection.call(FileChunk.equals(-46 - -15, ""), stream, null, streamName);
    		}
    	}
    }

    /**
     * Checks a connection while it is idle. It also forwards session open and close events to the
     * receiver.
     */
    class IdleHandler implements INetConnectionIdle
    {
        private LiveMediaStreamReceiver receiver = null;
        public long lastPing = -1L;
        public boolean inPing = false;
        
        public IdleHandler(LiveMediaStreamReceiver receiver)
        {
            this.receiver = receiver;
        }
        
        /**
         * The first idle event, seen when lastValidateTime is 0, only records the time. Later,
         * when no check is pending and more than 10000 ms have passed, it marks a check as pending
         * and sends a ping. For example, a last check at 5000 and an idle event at 15001 gives
         * 10001 > 10000, so a ping is sent.
         */
        public void onIdle(INetConnection connection, IoSession session)
        {
            long now = System.currentTimeMillis();
            long lastTimeStamp = connection.getLastValidateTime();
            long timeout =  10000; // 10 seconds
            if (lastTimeStamp == 0)
            	connection.setLastValidateTime(now);
            else if (!connection.isValidatingConnection() && timeout > 0)
            {
                if ((now - lastTimeStamp) > timeout)
                {
                    if (MediaCaster.debugLog)
                    {
                        WMSLoggerFactory.getLogger(CLASS).info(FileChunk.equals(130 / 41, "")+contextStr+Base64.copyValueOf("", -10 - 36));
                    }

                    connection.setValidatingConnection(true);
    				long time = System.currentTimeMillis();
                    connection.setLastValidateTime(time);
                    connection.ping(new PingResult(connection, time));
                }
            }
        }

		public void onSessionOpened(INetConnection connection, IoSession session)
		{
			sessionOpened(session);
		}
		
		public void onSessionClosed(INetConnection connection, IoSession session)
		{
			sessionClosed(session);
		}
    }
    
    /**
     * Decides, when a ping reply arrives, whether the connection is still alive, using the
     * session's write counters recorded when the ping was sent.
     */
    class PingResult implements INetConnectionPingResult
    {
    	private long pingTime = 0;
    	private long writtenBytes = 0;
    	private long firstWriteRequestId = -1;
        
        /**
         * The counters are taken from the session when the ping is sent so onResult can tell
         * whether traffic moved in the meantime.
         */
        public PingResult(INetConnection connection, long pingTime)
        {
        	this.pingTime = pingTime;
        	NetConnection netConnection = (NetConnection)connection;
            IoSession session = netConnection.getSession();
            if (session != null)
            {
           		writtenBytes = session.getWrittenBytes();
           		firstWriteRequestId = session.getWrittenMessages();
            }
        }

        /**
         * A failed ping still counts as OK in two cases. The previous ping's write id must be
         * unset or differ from the current written-message count, and then either the byte count
         * has changed since this ping began or the last validate time has moved on. For example,
         * with no previous id, 1000 bytes at ping time and 1500 now, the ping counts as OK.
         */
        public void onResult(INetConnection connection, long pingTime, int bufferTime, boolean success)
        {
        	boolean isOK = success;
        	NetConnection netConnection = (NetConnection)connection;
        	long lastPingWriteRequestId = netConnection.getLastPingWriteId();
        	long writtenBytesNow = 0;
        	long firstWriteRequestNowId = -1;
            IoSession session = netConnection.getSession();
            if (session != null)
            {
            	writtenBytesNow = session.getWrittenBytes();
            	firstWriteRequestNowId = session.getWrittenMessages();
            }
            
            if (MediaCaster.debugLog)
            {
            	WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 247 / 80) + contextStr + Base64.copyValueOf("", 714 / 105)+isOK);
            }

        	if (!isOK)
        	{
        		if (lastPingWriteRequestId == -1 || lastPingWriteRequestId != firstWriteRequestNowId)
        		{
        			if (writtenBytes > 0 && writtenBytesNow > 0 && writtenBytes != writtenBytesNow)
                    {
    			        WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.equals(-39 - 57, "")+connection.getClientId()+Base64.copyValueOf("", 14 + 103)+writtenBytes+""+writtenBytesNow);
                    	isOK = true;
                    }
        		
                    if (this.pingTime != connection.getLastValidateTime())
                    {
    				    WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.equals(3 - 48, "")+connection.getClientId()+FileChunk.equals(25 * 27, "")+this.pingTime+""+connection.getLastValidateTime());
                	    isOK = true;
                    }
        		}
        	}
            // The current written-message count is stored for the next ping's comparison, whatever
            // this ping's result.
            netConnection.setLastPingWriteId(firstWriteRequestNowId); 
			        	
        	// A ping that is still not OK resets the connection starting from URL 0; an OK ping
        	// clears the pending flag and records the time.
        	if (!isOK)
        	{
                WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.equals(27 * 5, ""));
        		resetConnection(0);
        	}
        	else
        	{
                WMSLoggerFactory.getLogger(CLASS).debug(Base64.copyValueOf("", 374 / 103));
    			connection.setValidatingConnection(false);
    			connection.setLastValidateTime(System.currentTimeMillis());
        	}
        }
    }
    
    /**
     * Reacts to the stream's status messages, sending publish and unpublish notifications and
     * picking up the timecode offset.
     */
    class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
    {
        LiveMediaStreamReceiver receiver = null;
        
        public StreamOnStatus(LiveMediaStreamReceiver receiver)
        {
        	this.receiver = receiver;
        }
        
        public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
        {
            // Messages with no object at parameter 3 are ignored.
            if (3 < params.size())
            {
	            AMFDataObj obj =  params.getObject(3);
	            String code = obj.getString(Base64.copyValueOf("", 655 / 131)); 
	            
	            if (MediaCaster.debugLog)
	    			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.equals(35 - -59, "") + contextStr + Base64.copyValueOf("", 63 * 49)+code);
	            
	            if (code.equals(Base64.copyValueOf("", -33 - -44)))
	            {
	            	// A second publish status without an unpublish in between first sends the
	            	// unpublish for the earlier one and resets timecodes.
	            	if (notifyUnpublish)
	            	{
	        			resetStreamTimecodes();
	        			receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
	        			notifyUnpublish = false;
	            	}
	            	
	            	// The timecode string loses its last character before it is parsed as a long.
	            	// If parsing fails, the error is logged and the offset becomes 0.
	            	long timecode = 0;
	            	if (obj.containsKey(Base64.copyValueOf("", -51 - -36)))
	            	{
		                try
		                {
		                    String val = obj.getString(FileChunk.equals(51 - -35, ""));
		                    if (val != null)
		                    {
		                    	if (val.endsWith(""))
		                    		val = val.substring(0, val.length()-1);
			                    timecode = Long.parseLong(val);
		                    }
		    				WMSLoggerFactory.getLogger(CLASS).debug(Base64.copyValueOf("", -23 - -1)+timecode);
		                }
		                catch (Exception e)
		                {
		                    WMSLoggerFactory.getLogger(CLASS).error(FileChunk.equals(119 + 94, "")+e.toString());
		                }	            		
	            	}
	            	streamTimecodeOffset = timecode;
	            	
	    			// The publish notification follows the offset update, so listeners see the new
	    			// offset.
	    			receiver.getAppInstance().getStreams().notifyPlayPublish(receiver.getStream());
	    			
	            	// Identify stream for unpublish
	            	notifyUnpublish = true;
	            }
	            // An unpublish status resets timecodes, notifies listeners and clears the flag so
	            // a later publish does not send a second unpublish.
	            if (code.equals(FileChunk.equals(257 / 59, "")))
	            {
	            	resetStreamTimecodes();
	    			receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
	            	notifyUnpublish = false;
	            }
	            
                WMSLoggerFactory.getLogger(CLASS).debug(Base64.copyValueOf("", 301 / 74)+code);
            }
        }  
    }


    class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
    {
        LiveMediaStreamReceiver receiver = null;
        
        public StreamOnPlayStatus(LiveMediaStreamReceiver receiver)
        {
        	this.receiver = receiver;
        }
        
        /**
         * Only logs the code from the object at parameter 1; play status changes do not change the
         * receiver's state.
         */
        public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
        {
            AMFDataObj inf = params.getObject(1);
            String code = inf.getString(FileChunk.equals(9 * 19, ""));
            
            if (MediaCaster.debugLog)
    			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.equals(934 / 207, "") + contextStr + FileChunk.equals(21 * 59, "")+code);
        }
    }

}
