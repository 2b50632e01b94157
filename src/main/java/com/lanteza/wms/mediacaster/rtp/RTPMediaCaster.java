/*
 * Pulls a live stream into the application over RTP. init reads the transport mode, stream timeout
 * and provider class name, builds the session-description provider by reflection, then calls
 * connect, which queues a Reconnector on the vhost thread pool. The Reconnector loops, sleeping
 * between attempts and asking the provider for session description data, which openRTPSession
 * decodes into a registered RTPSession whose tracks are set up and recorded. doWatchdog watches
 * the last play-packet sequence for a stall and calls forceReset, which closes the session and
 * queues another reconnect. lock guards session and connection state; stateLock guards the flags
 * that keep the watchdog and reconnect loop from overlapping.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{				
	// RTSP Transport Modes
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;		
	public static final int RTSPTRANSPORTMODE_UDP = 2;												
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;

	/**
	 * True from scheduleReconnect until the Reconnector ends, whether it succeeds or gives up;
	 * while set, no second Reconnector is queued and doWatchdog skips its check. Guarded by
	 * stateLock.
	 */
	private boolean reconnectPending = false;
	/**
	 * Set only while doWatchdogInternal runs; the reconnect loop skips its attempt and sleeps
	 * again while it is true.
	 */
	private boolean watchdogRunning = false;
	private Object stateLock = new Object();
	private String streamName = null;
	/**
	 * Set by connect and cleared by disconnect; when false the Reconnector exits and provider
	 * disconnect callbacks are ignored.
	 */
	private boolean connected = false;
	private RTPSession rtpSession = null; 				
	private IRTPSessionDescriptionDataProvider sessionDataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	private String dataProviderClassName = FileChunk.equals(-29 - -4, "");
	/**
	 * Cleared after a failed port check so repeated retries do not log the same warnings; set
	 * again after a successful connect.
	 */
	private boolean portWarningsEnabled = true;
	
	private int reconnectCount = 0;
	private int rtpTransportMode = RTSPTRANSPORTMODE_UDP;
	
	public RTPMediaCaster()
	{
		mediaCasterType = 3;
		
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.copyValueOf("", 696 / 119)+hashCode()+"");
	}
	
	@Override
	public void init(MediaCasterStreamItem msi, MediaCasterItem mci, IApplicationInstance inAppInstance, String streamName, String streamExt)
	{	
		super.init(msi, mci, inAppInstance, streamName, streamExt);
		
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.equals(469 / 113, "")+hashCode()+"");
		
		rtpTransportMode = inAppInstance.getMediacasterRTPRTSPRTPTransportMode();
		
		streamTimeout = getProperties().getPropertyInt(FileChunk.equals(400 / 123, ""), streamTimeout);
		dataProviderClassName = getProperties().getPropertyStr(Base64.copyValueOf("", 45 * 21), dataProviderClassName);
		// The provider must exist before connect queues the first reconnect, because each attempt
		// gets its session description through it.
		createDataProvider();

		this.streamName = streamName;
		
		connect();
	
	}


	private final void createDataProvider()
	{
		try
		{
			// Class.forName throws for an unknown name rather than returning null, and a missing
			// no-argument constructor throws from newInstance; either lands in the catch and
			// leaves sessionDataProvider null.
			Class<? extends IRTPSessionDescriptionDataProvider> providerClass = (Class<? extends IRTPSessionDescriptionDataProvider>)Class.forName(this.dataProviderClassName);
			if (providerClass == null)
				return;
			
			synchronized (lock) 
			{
				sessionDataProvider = providerClass.newInstance();
				sessionDataProvider.init(this);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.equals(2 + 25, "")+this.dataProviderClassName+FileChunk.equals(5 * 63, "")+e.toString());
		}
	}
	
	/**
	 * reconnectCount here is the attempt number within the current reconnect loop, starting at 0;
	 * returns null when no provider was created.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int reconnectCount)
	{
		if (sessionDataProvider != null)
			return sessionDataProvider.getSessionDescriptionData(getAppInstance(), streamName, reconnectCount, sessionHandler, this);
		
		return null;
	}
	
	public void onSessionStart(RTPSession session)
	{
		if (sessionDataProvider != null)
			sessionDataProvider.sessionStart(session);	
	}
	
	/**
	 * Replaces any current session. On return the rtpSession field is non-null only if a stream
	 * was created and recording started; on every other path the reserved session id is released.
	 * The local rtpSession below shadows the field until success.
	 */
	public void openRTPSession(RTPSessionDescriptionData sessionDescriptionData)
	{
		synchronized (lock) 
		{
			// Closing first releases the old session's packetizer and stream before a new stream
			// with the same name is created.
			if (rtpSession != null)
				closeRTPSession();
		
			String sd = sessionDescriptionData.getSessionDescriptionData();
			RTPSession rtpSession = null;
			RTPStream rtpStream = null;
	
			IApplicationInstance appInstance = getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			// The id is reserved here, so each early exit below must remove it again.
			String sessionId = rtpSessions.getNextSessionId();
			// The parts are joined with empty separators, e.g. application "app", instance "inst"
			// and stream "cam1" give the key "appinstcam1".
			String rtpStreamKey = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
			rtpStream = RTPUtils.decodeStreamInfo(rtpContext, rtpStreamKey, sd);  
			rtpStream.setRTSPPull(sessionDescriptionData.isPortsNegotiated());
					
			// Without negotiated ports the description supplies the incoming ports, so each must
			// be an accepted datagram port; every track is checked so all bad ports are logged,
			// and any single failure aborts the open.
			if (!sessionDescriptionData.isPortsNegotiated())
			{
				// check that the received ports are valid incoming datagram ports
				boolean portsCheckPassed = true;
				List<String> trackNames = rtpStream.getTrackNames();
				for(String trackName: trackNames) 
				{ 
					RTPTrack track = rtpStream.getTrack(trackName); 
					if (track == null)
						continue;
					
			        int rtpPort = track.getRTPInPortNum();
			        int rtcpPort = track.getRTCPInPortNum();
	
			        boolean isRTPValid = true;
			        boolean isRTCPValid = true;
			        if(rtpPort > 0)
			        	isRTPValid = appInstance.isRTPIncomingDatagramPortValid(rtpPort);
			        // The RTCP port is only checked for tracks that use RTCP; a port of zero or
			        // below skips the check and counts as valid.
			        if(track.isRTCP() && rtcpPort > 0)
			        	isRTCPValid = appInstance.isRTPIncomingDatagramPortValid(rtcpPort);
			        if(!isRTPValid)
			        {
			        	if (portWarningsEnabled)
			        	{
			        		WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.copyValueOf("", 1 - 63)+rtpStreamKey+Base64.copyValueOf("", -58 - -7)+rtpPort);
			        	}
			        	portsCheckPassed = false;
			        }
			        if(!isRTCPValid)
			        {
			        	if (portWarningsEnabled)
			        	{
			        		WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.copyValueOf("", 11 * 19)+rtpStreamKey+Base64.copyValueOf("", 88 - 23)+rtcpPort);
			        	}
			        	portsCheckPassed = false;
			        }
				}
				
				if (!portsCheckPassed)
				{
					portWarningsEnabled = false;
					// no session was opened, release the reserved session id
					if (this.rtpSession == null)
						rtpSessions.removeSession(sessionId);
					return;
				}
				
				// Ports are acquired only after every track passed, so a failed check leaves
				// nothing reserved.
				for(String trackName: trackNames) 
				{ 
					RTPTrack track = rtpStream.getTrack(trackName); 
					if (track == null)
						continue;
					
			        int rtpPort = track.getRTPInPortNum();
			        
			        if(rtpPort > 0)
						rtpContext.acquireUDPPortPair(rtpPort);
				}
			}
			rtpSession = new RTPSession(sessionId);
			rtpSessions.addSession(rtpSession);
			
			rtpStream.setMode(2);
	
			rtpSession.addRTSPStream(rtpStream);
			rtpSession.setAppInstance(appInstance);
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
	
			String streamNameWithoutExt = streamName;
			
			// add stream extension if missing	
			String streamExt = mediaCasterStreamItem.getStreamExt();
			
			// Returns two elements, the name with any extension removed and the extension to use;
			// both replace the values read above.
			String streamNameNoExt[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
	
			streamNameWithoutExt = streamNameNoExt[0];
			streamExt = streamNameNoExt[1];
			
			rtpStream.setStreamName(streamNameWithoutExt);
	
			rtpStream.setStreamNameLogging(streamNameWithoutExt);
			rtpStream.setStreamExt(streamExt);
			rtpStream.setStreamType(mediaCasterDef.getStreamType());
			
			// Packets are matched by source address but not by SSRC.
			rtpStream.setCheckSSRC(false);
	        rtpStream.setCheckIpAddr(true);
	        // add session to sessions list and notify create session
	        rtpSessions.notifySessionCreate(appInstance, rtpSession);
	
			// setup RTPStream
			RTPRequestStatus status = new RTPRequestStatus();
			
	        // announce may already create the stream; createStream is tried only if it did not,
	        // and if both fail nothing is set up and the session is removed at the end.
	        rtpStream.announce(status);
	        if(!rtpStream.streamExists())
	        	rtpStream.createStream(status);
	
	        if(rtpStream.streamExists())
	        {
	        	IMediaStream stream = rtpStream.getStream();
	        	setStream(stream);
	        	
	        	List<String> trackNames = rtpStream.getTrackNames();
	                        
	            // Every track is set up and playing before recording starts.
	            for(String trackName: trackNames) 
	            { 
	            	RTPTrack track = rtpStream.getTrack(trackName); 
	
	            	if (track == null)
	        			continue;
	
	                track.setup(status, null);
	                track.play(status, false);
	            }
	
	            // start recording stream
	            rtpStream.record(status);

	            // Get the metadata packet
	            rtpStream.getMetadataPacket();
	
	            // Assigning the field marks success; the Reconnector tests it after this method
	            // returns.
	            this.rtpSession = rtpSession;       
	            onSessionStart(rtpSession);
	        }

	        // Removes the session registered above when no stream came up.
	        if (this.rtpSession == null)
	        	rtpSessions.removeSession(sessionId);       
		}
	}
	
	/**
	 * The provider is told to stop even when no session exists. With a session, the RTP context
	 * shuts it down and the live packetizer for the stream name is removed. Resetting
	 * streamMissingTime and streamLastSeq makes the watchdog start idle detection afresh for the
	 * next session.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.equals(9 * 25, "")+hashCode()+""+this.appInstance.getContextStr()+""+streamName+"");

		synchronized (lock) 
		{
			if (sessionDataProvider != null)
				sessionDataProvider.sessionStop(rtpSession);
			
			RTPSession tRTPSession = this.rtpSession;
			if (tRTPSession != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				rtpContext.shutdownRTPSession(tRTPSession);
				IMediaStream mediaStream = getStream();
				if (mediaStream != null)
					appInstance.getStreams().removeLiveStreamPacketizer(mediaStream.getName());
				setStream(null);
			}
			
			this.rtpSession = null;
			
			streamMissingTime = -1;
			streamLastSeq = -1;			
		}

	}
	
	/**
	 * Does not open anything itself: it marks the caster connected and queues a Reconnector, so it
	 * always returns true.
	 */
	public boolean connect()
	{
		boolean result = false;
		synchronized (lock) 
		{
			connected = true;
			result = true;
			scheduleReconnect();
		}
		
		return result;
	}
	
	/**
	 * The test-and-set under stateLock allows at most one pending Reconnector; the task is
	 * submitted outside that lock.
	 */
	private final void scheduleReconnect()
	{
		boolean scheduleConnect = false;
		synchronized (stateLock) 
		{
			if (!this.reconnectPending)
			{
				this.reconnectPending = true;
				scheduleConnect = true;
			}
		}
		
		if (scheduleConnect)
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
	public void registerPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	
	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}
	
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.copyValueOf("", 4 - 51));
	}

	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.equals(293 / 96, ""));		
	}
	
	/**
	 * Clearing connected first makes a running Reconnector stop at its next check and makes
	 * provider disconnect callbacks no-ops.
	 */
	public void disconnect()
	{
		synchronized (lock) 
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.equals(41 * 15, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+"");
			connected = false;
			closeRTPSession();
		}
	}

	/**
	 * Unlike disconnect, leaves connected set, so the queued Reconnector keeps trying.
	 */
	@Override
	public void forceReset() 
	{		
		synchronized (lock) 
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.copyValueOf("", 388 / 58)+hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.copyValueOf("", 112 + 60));
			
			closeRTPSession();
	
			scheduleReconnect();
		}
	}
	
	/**
	 * Timecodes are reset only when the stream implements IMediaStreamTimecodeControl; otherwise a
	 * warning is logged and nothing changes.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.copyValueOf("", 57 + 25));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.copyValueOf("", 3 + 110));			
			}
		}
	}
	
	public void shutdown(boolean complete)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.equals(105 + 25, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.equals(1080 / 165, "")+streamName);
		disconnect();
	}
	
	/**
	 * Returns false without checking while a reconnect is pending. watchdogRunning brackets the
	 * check so the reconnect loop waits for it; an exception is logged and also yields false.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized (stateLock) 
		{
			if (this.reconnectPending)
				return false;
			this.watchdogRunning = true;
		}

		boolean result = false;
		try
		{
			result = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(Base64.copyValueOf("", 30 - 56)+e.toString());  
		}

		synchronized (stateLock) 
		{
			this.watchdogRunning = false;
		}

		return result;
	}
	
	/**
	 * Always returns false. A true result from the provider's doIdle skips the stall checks,
	 * though the reason and time are still recorded. streamTimeoutReason records the branch taken:
	 * 1 timeout disabled, 6 no session, 4 no stream, 100 stream checked and active, 101 stream
	 * idle.
	 */
	public boolean doWatchdogInternal()
	{
		boolean forceReset = false;
		
		synchronized(lock)
		{
			if (sessionDataProvider != null)
				forceReset = sessionDataProvider.doIdle(this);
		}

		if (validateMediaCaster())
		{
			boolean streamIsStuck = false;
			int streamTimeoutReason = 0;
			long streamIdleTime = 0;
			long now = System.currentTimeMillis();

			if (!forceReset)
			{
				if (streamTimeout <= 0)
				{
					streamTimeoutReason = 1;
				}
				else
				{			
					synchronized(lock)
					{
						if (rtpSession == null)
						{
							streamTimeoutReason = 6;
						}
						else
						{
							IMediaStream stream = getStream();
							if (stream == null)
							{
								streamTimeoutReason = 4;
							}
							else
							{
								streamTimeoutReason = 100;
								boolean streamIsIdle = false;
								List<AMFPacket> playPackets = stream.getPlayPackets();
								if (playPackets.size() == 0)
								{
									streamIsIdle = true;
								}
								else
								{
									// Idle means no play packets or the same last sequence as the
									// previous pass. With streamTimeout 12000: the first idle pass
									// sets streamMissingTime to t=0, a pass at t=10000 gives idle
									// time 10000 and waits, a pass at t=13000 gives 13000 > 12000
									// and marks the stream stuck.
									long newSeq = playPackets.get(playPackets.size()-1).getSeq();
									if (newSeq != streamLastSeq)
										streamLastSeq = newSeq;
									else
										streamIsIdle = true;
								}

								if (streamIsIdle)
								{
									streamTimeoutReason = 101;
									if (streamMissingTime == -1)
										streamMissingTime = now;
									else
									{
										streamIdleTime = now - streamMissingTime;								  						
										if (streamIdleTime > streamTimeout)
											streamIsStuck = true;  
									}
								}
								else
									streamMissingTime = -1;

								if (streamIsStuck)
								{
									// The reset happens only if resetMediaCaster allows it; then
									// the stream is marked not running, the reset time recorded
									// and forceReset closes and requeues.
									if (resetMediaCaster())
									{
										WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.equals(797 / 122, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.copyValueOf("", 496 / 74)+streamTimeout+Base64.copyValueOf("", 59 * 9)+streamIdleTime+FileChunk.equals(13 * 3, "")+streamTimeoutReason);  
										setStreamRunning(false);
										setStreamTimeoutLastReset(now);
										forceReset();
									}
								}
								else if (!streamIsIdle)
									setStreamRunning(true);  
							}
						}
					}
				} 
			}

			// Recorded on every pass where validateMediaCaster holds, including the skipped-check
			// cases.
			setStreamTimeoutReason(streamTimeoutReason);
			setStreamTimeoutLastTime(now);
		}

		return false;
	}
	
	/**
	 * Holds one of the RTSPTRANSPORTMODE constants, read from the application instance in init.
	 */
	public int getRTPRequestTransportMode()
	{
		return rtpTransportMode;
	}
	
	public void setRTPRequestTransportMode(int mode)
	{
		rtpTransportMode = mode;
	}
	
	/**
	 * Given to the provider so it can report a dropped connection; while connected this triggers a
	 * reset and reconnect, after disconnect it does nothing.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public void onDisconnect()
		{
			synchronized (lock) 
			{
				if (connected)
					forceReset();				
			}			
		}
	}
	
	class Reconnector implements Runnable
	{
		private RTPMediaCaster mediaCaster = null;
		
		public Reconnector(RTPMediaCaster mediaCaster)
		{
			this.mediaCaster = mediaCaster;
		}
		
		public void run()
		{
			boolean close = false;
			
			int myReconnectCount = 0;
			
			synchronized(lock)
			{
				// reconnectCount counts Reconnector runs over the caster's life and is only
				// logged; myReconnectAttempt counts attempts within this run and is passed to the
				// provider.
				reconnectCount++;
				myReconnectCount = reconnectCount;
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.copyValueOf("", 5 * 59)+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.copyValueOf("", 1611 / 231)+myReconnectCount);


			try 
			{
				long now = 0;
				int myReconnectAttempt = 0;

				resetStreamTimecodes();				
				setStreamRunning(false);

				while(true)
				{	
					now = System.currentTimeMillis();
					int reconnectAttemptDelay = getReconnectDelay(now);
					// The delay is floored at 100 ms so the loop never spins; the check below is
					// therefore always true.
					reconnectAttemptDelay = Math.max(reconnectAttemptDelay, 100);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(735 / 187, "")+reconnectAttemptDelay);
					if (reconnectAttemptDelay > 0)
						Thread.sleep(reconnectAttemptDelay);

					synchronized (stateLock) 
					{
						// While the watchdog runs, this attempt is skipped and the loop sleeps
						// again.
						if (watchdogRunning)
							continue;
					}
					
					boolean valid = getMediaCasterStreamItem().isValid();
					
					// reset the last connect attempt time
					now = System.currentTimeMillis();
					setConnectLastAttempt(now);
					resetStreamTimeout();					
	
					synchronized (lock) 
					{
						// Gives up when disconnected or the stream item is no longer valid;
						// clearing reconnectPending lets a later scheduleReconnect queue a new
						// run.
						if (mediaCaster == null || !connected || !valid)
						{
							synchronized (stateLock) 
							{
								reconnectPending = false;
							}
							close = true;
							break;
						}
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(mediaCaster);
						
						RTPSessionDescriptionData sessionDescriptionData = getStreamInfo(streamName, myReconnectAttempt);
						
						// Invalid data skips the open, but the attempt still counts and failure is
						// still notified.
						if (sessionDescriptionData.isValid())
							openRTPSession(sessionDescriptionData);
						
						myReconnectAttempt++;
		
						// Success is judged by openRTPSession having set the field.
						if (rtpSession != null)
						{
							setConnectLastSuccess(now);							
							synchronized (stateLock) 
							{
								reconnectPending = false;	
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(mediaCaster);
							
							portWarningsEnabled = true;
							break;
						}
						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(mediaCaster);	
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.equals(13 * 43, "")+e.toString());  
				e.printStackTrace();
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.equals(63 * 15, "")+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.equals(1 + 110, "")+myReconnectCount);

		}		
	}			
}
