/*
 * Pulls a ShoutCast-style audio stream over a network session and republishes it as a live server
 * stream. init creates and publishes the stream, then resolves the stream name to a source URL;
 * that schedules a Reconnector on the vhost thread pool, which opens the session. Bytes arriving
 * in onData go to a ShoutCastDecoder, which calls back into FrameReceiver for MP3 frames, AAC
 * frames and metadata. FrameReceiver timestamps the audio and writes it into the stream as
 * FLV-style audio packets. The shared lock guards the URL, session, decoder and metadata state;
 * reconnectLock guards only the reconnect and watchdog flags. A watchdog detects a stalled stream
 * and forces a reconnect.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Acts as the media caster, as the sink for raw session data and as the metadata listener that
 * fans decoder events out to registered IShoutCastMetaDataNotify listeners.
 */
public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	/**
	 * Set to null on each new connection, so the first onData of a session builds a fresh decoder.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Survives reconnects unless resetStream clears it; a new instance restarts timecodes and the
	 * format tracking at zero.
	 */
	private FrameReceiver frameReceiver = null;
	private ShoutCastURL url = null;
	/**
	 * When set, connectSession uses this in place of url.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Read by sessionClosed and resetConnection to decide whether losing the session should
	 * trigger a new connection; closeStream clears it to stop reconnecting.
	 */
	private boolean shouldReconnect = false;
	/**
	 * True from scheduleReconnect until the Reconnector connects or gives up, so at most one
	 * Reconnector is queued at a time.
	 */
	private boolean reconnectScheduled = false;
	/**
	 * Set while doWatchdogInternal runs; the Reconnector skips a connect attempt while it is true.
	 */
	private boolean watchdogBusy = false;
	private Object reconnectLock = new Object();
	/**
	 * Holds the header metadata packet so MetaDataProvider can read it without taking the lock;
	 * connectSession clears it.
	 */
	private AtomicReference headerPacket = new AtomicReference(null);
	/**
	 * Metadata packets in order of absolute timecode, kept so that a player joining late gets the
	 * latest one.
	 */
	private LinkedList<AMFPacket> metaDataPackets = new LinkedList<AMFPacket>();
	private String characterEncoding = FileChunk.equals(-15 - 29, "");
	/**
	 * A value above 1 makes onFrameMP3 batch this many MP3 frames into each stream packet; 1 or
	 * less sends each frame alone.
	 */
	private int packetsPerBuffer = 4;
	private int reconnectLimit = 1;

	/**
	 * Guarded by its own monitor; notifications copy it first, so callbacks run outside that
	 * monitor.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();

	/**
	 * When false, decoder metadata is still passed to listeners but is not written into the stream
	 * or kept for new players.
	 */
	private boolean sendOnMetaDataEvents = true;

	public ShoutCastReceiver()
	{
		super();
		mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.equals(17 * 21, ""));
	}

	/**
	 * Reads tuning properties, builds and publishes a clientless stream, and only then resolves
	 * the source. The order matters because scheduleReconnect reaches the thread pool through
	 * getStream(), which must already be non-null.
	 */
	@Override
	public void init(MediaCasterStreamItem mcsi, MediaCasterItem mci, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mcsi, mci, appInstance, streamName, streamExt);
		streamTimeout = getProperties().getPropertyInt(FileChunk.equals(19 * 7, ""), streamTimeout);
		characterEncoding = getProperties().getPropertyStr(FileChunk.equals(40 - -32, ""), characterEncoding);
		packetsPerBuffer = getProperties().getPropertyInt(Base64.copyValueOf("", 55 * 53), packetsPerBuffer);
		reconnectLimit = getProperties().getPropertyInt(Base64.copyValueOf("", 25 * 23), reconnectLimit);

		MediaStreamMap streams = appInstance.getStreams();
		// The stream takes the next free index in the application's stream map; closeStream later
		// removes it by its src index.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mci.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.copyValueOf("", 50 - -28), "", 200, null);

		String streamNameFromId = mci.idStringToName(streamName);
		boolean isRecording = false;
		boolean isAppend = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecording);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");
		// Lets players that start mid-stream receive the stored header and metadata packets.
		stream.setMetaDataProvider(new MetaDataProvider());
		streams.notifyPlayPublish(stream);
		stream.startPublishing();

		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 13 * 31), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -23 - 1), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 9 * 17), appInstance.getName());
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.equals(11 + 104, ""), "", 200, streamName);
		stream.notifyActionPublish(streamName, isRecording, isAppend);

		setStream(stream);

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.copyValueOf("", 11 - 3) + packetsPerBuffer);

		// Uses the name before stream-name mapping; a successful resolve schedules the first
		// connection.
		resolveStreamAlias(streamNameFromId);
	}

	/**
	 * Opens a session to the redirect URL if one exists, otherwise to url. It returns null when
	 * there is no URL or when the connect throws. Callers must hold or be able to take lock.
	 */
	private final IoSession connectSession()
	{
		synchronized(lock)
		{
			if (url == null)
				return null;

			ShoutCastURL connectUrl = redirectUrl == null ? url : redirectUrl;

			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.equals(61 * 19, "") + connectUrl.toString());

			// Metadata from the previous connection must not be handed to players of the new one.
			headerPacket.set(null);
			metaDataPackets.clear();
			
			VHost vhost = (VHost) getStream().getStreams().getVHost();
			MediaCasterConnection mcc = vhost.getMediaCasterConnection();
			sessionHandler.setPath(connectUrl.getPathWithQuery());
			// Forces onData to create a new decoder for the new session's bytes.
			decoder = null;
			
			// Rounds the millisecond timeout up to whole seconds: 2500 gives (2500+999)/1000 = 3,
			// 2000 gives 2, 0 gives 0.
			int connectTimeout = (getMediaCasterDef().getConnectionTimeout() + 999) / 1000;
			
			IoSession ioSession = null;
			try
			{
				ioSession = mcc.connect(sessionHandler, connectUrl.getIp(), connectUrl.getPort(), connectTimeout);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.equals(5 * 11, "") + e.toString());
			}

			return ioSession;
		}
	}

	/**
	 * Splits a URI string into host, port, path and query with java.net.URI. It returns null if
	 * the string does not parse or has no host.
	 */
	private final ShoutCastURL parseUrl(String s)
	{
		String ip = null;
		int port = -1;
		String path = null;
		String query = null;
		try
		{
			URI uri = new URI(s);
			ip = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.equals(-27 - 6, "") + e.toString());
		}

		// URI reports -1 when no port is given, so a URI with host h and path /a yields port 80.
		if (port == -1)
			port = 80;

		if (path == null)
			path = "";
		else if (path.length() == 0)
			path = "";

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.equals(-12 - 24, "") + s + FileChunk.equals(58 - -35, "") + ip + FileChunk.equals(55 * 51, "") + port + FileChunk.equals(9 * 41, "") + path);

		// A relative or opaque URI has no host, so no ShoutCastURL is built.
		if (ip != null)
		{
			ShoutCastURL surl = new ShoutCastURL(ip, port, path);
			if (query != null)
				surl.setQuery(query);
			return surl;
		}
		
		return null;
	}

	/**
	 * The flag is tested and set under reconnectLock, but the task is submitted outside the lock.
	 * Only the first caller until the flag is cleared queues a Reconnector.
	 */
	private final void scheduleReconnect()
	{
		boolean doReconnect = false;

		synchronized(reconnectLock)
		{
			if (!reconnectScheduled)
			{
				reconnectScheduled = true;
				doReconnect = true;
			}
		}

		if (doReconnect)
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}

	/**
	 * Asks the application instance to turn the stream name into a source URL. It returns true
	 * only when that URL parses, in which case a reconnect is scheduled.
	 */
	private final boolean resolveStreamAlias(String streamName)
	{
		boolean result = false;

		synchronized(lock)
		{
			String useStreamName = streamName;

			String aliasUrlStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);

			if (aliasUrlStr != null)
			{
				url = parseUrl(aliasUrlStr);

				if (url != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.equals(-63 - -9, "") + aliasUrlStr + "" + url.toString());
					// Set before scheduling so the Reconnector's check of shouldReconnect passes.
					shouldReconnect = true;
					result = true;
					scheduleReconnect();

				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.equals(41 - 5, ""));
					shouldReconnect = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(FileChunk.equals(-58 - 62, "") + useStreamName);
				shouldReconnect = true;
			}
		}

		return result;
	}

	/**
	 * Stops reconnecting, closes the current session and unpublishes and removes the stream.
	 * Clearing url and shouldReconnect first makes a running Reconnector exit its loop, and stops
	 * sessionClosed from scheduling another connect.
	 */
	private final void closeStream()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.equals(-66 - -39, "") + url);

			url = null;
			redirectUrl = null;
			shouldReconnect = false;

			IoSession ioSession = getLastSession();

			if (ioSession != null)
			{
				removeSession(ioSession);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.copyValueOf("", 671 / 138));
				ioSession.close();
			}

			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				int streamIdx = getStream().getSrc();
				// Exceptions while unpublishing are only logged, so the stream is still removed
				// from the map and detached below.
				try
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 958 / 167), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(22 + 80, ""), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(52 + 10, ""), appInstance.getName());
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.equals(565 / 139, ""), "", 200, stream.getName());
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.equals(-54 - -37, "") + e.toString());
				}
				streams.removeStream(streamIdx);
				setStream(null);
			}
		}
	}

	public void sessionOpened(IoSession session)
	{
	}

	/**
	 * Removes the session and schedules a reconnect only if it was the current session and
	 * reconnecting is still wanted. This way a stale session closing late does not start a new
	 * connection.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.equals(9 + 21, ""));

		synchronized(lock)
		{
			boolean isCurrentSession = isCurrentSession(session);

			removeSession(session);
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.copyValueOf("", 736 / 220) + isCurrentSession + FileChunk.equals(53 * 35, "") + shouldReconnect);

			if (isCurrentSession)
			{
				if (shouldReconnect)
					scheduleReconnect();
			}
		}
	}

	/**
	 * Feeds each received buffer to the decoder, creating the decoder and frame receiver on first
	 * use. It also counts the bytes against the stream's and the application's IO counters.
	 */
	public void onData(ByteBuffer byteBuffer)
	{
		synchronized(lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}

			byte[] data = null;
			int len = byteBuffer.limit();

			// array() throws for a buffer with no accessible backing array; data stays null then,
			// and the readable bytes are copied out instead.
			try
			{
				data = byteBuffer.array();
			}
			catch (Exception e)
			{
				// fall back to copying the buffer below
			}

			if (data == null)
			{
				data = new byte[byteBuffer.limit()];
				byteBuffer.get(data);
			}

			decoder.addData(data, 0, len);

			IMediaStream stream = getStream();
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(len, 1); // make sure the stream gets the IO data as well

			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(len, 1);
		}
	}

	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.copyValueOf("", 35 - 38));
				((IMediaStreamTimecodeControl) stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(Base64.copyValueOf("", 41 + 48));
		}
	}

	/**
	 * Dropping the frame receiver makes the next decoder start timecodes from zero and detect the
	 * audio format again.
	 */
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();

		frameReceiver = null;
		streamMissingTime = -1;
		streamLastSeq = -1;
	}

	public void shutdown(boolean immediate)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.equals(739 / 120, "") + url);
		closeStream();
	}

	public void registerPlayer(IMediaStreamPlay player) {}
	public void unregisterPlayer(IMediaStreamPlay player) {}

	/**
	 * Closes the last session and, if reconnecting is wanted, schedules a new connection. If
	 * sessionClosed also asks for one, the reconnectScheduled flag absorbs the second request.
	 */
	public void resetConnection()
	{
		synchronized(lock)
		{
			IoSession ioSession = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.equals(2 - 33, "") + ioSession);
			if (ioSession != null)
			{
				removeSession(ioSession);
				ioSession.close();
			}

			if (shouldReconnect)
				scheduleReconnect();
		}
	}

	@Override
	public void forceReset()
	{
		resetConnection();
	}

	/**
	 * Only stores the target; it is used by the next connectSession. An unparsable URL leaves
	 * redirectUrl null, so the next connection goes to url.
	 */
	public void doRedirect(String url)
	{
		synchronized(lock)
		{
			redirectUrl = parseUrl(url);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.equals(-52 - 16, "") + redirectUrl);
	}

	/**
	 * Skips the check while a reconnect is pending, and marks itself busy so the Reconnector waits
	 * for it. An exception inside the check is logged and the busy flag is still cleared.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean result = false;

		synchronized(reconnectLock)
		{
			if (reconnectScheduled)
				return result;
			watchdogBusy = true;
		}

		try
		{
			result = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(Base64.copyValueOf("", -98 + 108) + e.toString());
		}

		synchronized(reconnectLock)
		{
			watchdogBusy = false;
		}

		return result;
	}

	/**
	 * Detects a stalled stream from the sequence number of the newest play packet. It records a
	 * reason code: 1 when streamTimeout is not positive, 2 with no session, 4 with no stream, 100
	 * when checked and 101 when stalled.
	 */
	public boolean doWatchdogInternal()
	{
		if (validateMediaCaster())
		{
			boolean streamStalled = false;
			boolean streamUnresponsive = false;
			long curTime = System.currentTimeMillis();

			int watchdogInfo;

			if (streamTimeout <= 0)
				watchdogInfo = 1;
			else
			{
				synchronized(lock)
				{
					IoSession ioSession = getLastSession();
					if (ioSession == null)
						watchdogInfo = 2;
					else
					{
						IMediaStream stream = getStream();
						if (stream == null)
							watchdogInfo = 4;
						else
						{
							watchdogInfo = 100;
							List<AMFPacket> packetList = stream.getPlayPackets();

							// An empty packet list, or a newest sequence number equal to the last
							// one seen, counts as no progress since the previous run.
							if (packetList.size() == 0)
								streamStalled = true;
							else
							{
								long seq = packetList.get(packetList.size()-1).getSeq();
								if (seq != streamLastSeq)
									streamLastSeq = seq;
								else
									streamStalled = true;
							}

							// The first stalled run stamps streamMissingTime; later runs compare
							// against it. With streamTimeout 12000 and a stamp at 1000, a run at
							// 14000 finds 13000 > 12000 and marks the stream unresponsive.
							if (streamStalled)
							{
								watchdogInfo = 101;
								if (streamMissingTime == -1)
									streamMissingTime = curTime;
								else if ((curTime - streamMissingTime) > streamTimeout)
									streamUnresponsive = true;
							}
							else
								streamMissingTime = -1;

							// Only a successful resetMediaCaster leads to forceReset, which closes
							// the session and schedules a reconnect.
							if (streamUnresponsive)
							{
								if (resetMediaCaster())
								{
									setStreamRunning(false);
									setStreamTimeoutLastReset(curTime);
									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.equals(21 * 43, "") + url + Base64.copyValueOf("", 25 * 27));
									forceReset();
								}
							}
							else if (!streamStalled)
								setStreamRunning(true);
						}
					}
				}
			}

			setStreamTimeoutReason(watchdogInfo);
			setStreamTimeoutLastTime(curTime);
		}

		return false;
	}

	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}
		
	/**
	 * Add a ShoutCast meta data listener
	 * 
	 * @param listener the listener to add
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized(metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}

	/**
	 * Remove a ShoutCast meta data listener
	 * 
	 * @param listener the listener to remove
	 * @return true if the listener was removed
	 */
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized(metaDataListeners)
		{
			return metaDataListeners.remove(listener);
		}
	}

    public void notifyMetaDataHeaderData(Map<String, String> headerData)
    {
		// Works from a copy, so listeners may add or remove listeners during the callback, and
		// callbacks run without the set's monitor.
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify notify : listeners)
			notify.onHeaderData(this, headerData);
    }

    public void notifyMetaDataMetaData(Map<String, String> metaData)
    {
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify notify : listeners)
			notify.onMetaData(this, metaData);
    }
    
    public void notifyAACEncodeInfo(int sampleRate, int channels, int sampleCount)
    {
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify notify : listeners)
			notify.onAACEncodeInfo(this, sampleRate, channels, sampleCount);
    }
    
    public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
    {
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify notify : listeners)
			notify.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
    }

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendMetaDataEvents;
	}

	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized(lock)
		{
			metaDataPackets.add(packet);
		}
	}

	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			headerPacket.set(packet);
		}
	}

    /**
     * Runs on the vhost thread pool and retries connecting until it succeeds or reconnecting is no
     * longer wanted. It sleeps at least 100 ms before each attempt.
     */
    class Reconnector implements Runnable
    {
    	private ShoutCastReceiver receiver = null;

    	public Reconnector(ShoutCastReceiver receiver)
    	{
    		this.receiver = receiver;
    	}

        public void run()
        {
        	try
        	{
		        // Clears decoder and timecode state so the new connection's audio starts again
		        // from timecode zero.
		        resetStream();
		        resetStreamTimecodes();
		        setStreamRunning(false);

				while (true)
				{
					long now = System.currentTimeMillis();

					// getReconnectDelay supplies the back-off; the floor of 100 ms keeps the loop
					// from spinning.
					int delay = Math.max(getReconnectDelay(now), 100);
					WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 37 + 98) + delay);

					if (delay > 0)
						Thread.sleep(delay);

					// While the watchdog runs, this attempt is skipped and the loop sleeps again.
					synchronized(reconnectLock)
					{
						if (watchdogBusy)
							continue;
					}
					
					boolean isValid = getMediaCasterStreamItem().isValid();
					
					long connTime = System.currentTimeMillis();

					setConnectLastAttempt(connTime);
					
					resetStreamTimeout();

					// Giving up clears reconnectScheduled, so a later scheduleReconnect can start
					// a new Reconnector.
					synchronized(lock)
					{
						if (url == null || !shouldReconnect || !isValid)
						{
							synchronized(reconnectLock)
							{
								reconnectScheduled = false;
							}
							break;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						
		                // On success the session is registered and reconnectScheduled is cleared
		                // before listeners are told; on failure the loop tries again after the
		                // next delay.
		                IoSession ioSession = connectSession();
						if (ioSession != null)
						{
							setConnectLastSuccess(connTime);

							addSession(ioSession);

							synchronized(reconnectLock)
							{
								reconnectScheduled = false;
							}

							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							break;
						}
						else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
						}
					}
				}
			}
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.equals(1 + 45, "") + e.toString());
	        }
        }
    }

    /**
     * Remembers the audio format of the frames now held in the packet buffer, so a format change
     * can flush the buffer first.
     */
    class PacketInfo
    {
    	int mp3Frequency = -1;
    	int mp3SamplesPerFrame = -1;
    	int mp3Channels = -1;

    	int aacFrequency = -1;
    	int aacSamplesPerFrame = -1;
    	int aacChannels = -1;

    	public PacketInfo()
    	{
    	}

    	/**
    	 * True once either an MP3 or an AAC frequency has been recorded.
    	 */
    	public boolean isSet()
    	{
    		return mp3Frequency != -1 || aacFrequency != -1;
    	}

    	public boolean isEqualAAC(int freq, int samplesPerFrame, int channels)
    	{
    		return aacFrequency == freq && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels;
    	}

    	public boolean isEqualMP3(int freq, int samplesPerFrame, int channels)
    	{
    		return mp3Frequency == freq && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels;
    	}

    	public int getMP3frequency()
    	{
    		return mp3Frequency;
    	}

    	public void setMP3frequency(int mp3Frequency)
    	{
    		this.mp3Frequency = mp3Frequency;
    	}

    	public int getMP3samplesPerFrame()
    	{
    		return mp3SamplesPerFrame;
    	}

    	public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
    	{
    		this.mp3SamplesPerFrame = mp3SamplesPerFrame;
    	}

    	public int getMP3channels()
    	{
    		return mp3Channels;
    	}

    	public void setMP3channels(int mp3Channels)
    	{
    		this.mp3Channels = mp3Channels;
    	}

    	public int getAACfrequency()
    	{
    		return aacFrequency;
    	}

    	public void setAACfrequency(int aacFrequency)
    	{
    		this.aacFrequency = aacFrequency;
    	}

    	public int getAACsamplesPerFrame()
    	{
    		return aacSamplesPerFrame;
    	}

    	public void setAACsamplesPerFrame(int aacSamplesPerFrame)
    	{
    		this.aacSamplesPerFrame = aacSamplesPerFrame;
    	}

    	public int getAACchannels()
    	{
    		return aacChannels;
    	}

    	public void setAACchannels(int aacChannels)
    	{
    		this.aacChannels = aacChannels;
    	}
    }

    /**
     * Gathers several encoded frames into one stream audio packet. The packet's timecode comes
     * from the first frame gathered.
     */
    class PacketBuffer
    {
    	byte[] buffer = null;
    	int length = 0;
    	int packetCount = 0;
    	long timecode = 0;
    	int sizeFactor = 0;
    	long firstTimecode = -1;
    	long lastFlushTimecode = -1;

    	public PacketBuffer(int sizeFactor)
    	{
    		this.sizeFactor = sizeFactor;
    	}

    	/**
    	 * Writes the gathered bytes, prefixed by audioHeaderData, as one audio packet, then
    	 * empties the buffer. The first flush sends absolute timecode 0; each later flush sends
    	 * the gap between this batch's first frame and the previous batch's. For example, batches
    	 * starting at 0 and 104 send 0 and then 104.
    	 */
    	public void flush(IMediaStream stream, byte[] audioHeaderData)
    	{
			if (buffer != null && length > 0)
			{
				if (lastFlushTimecode < 0)
					stream.setAudioTC(0, true);
				else
					stream.setAudioTC(firstTimecode - lastFlushTimecode, false);

				lastFlushTimecode = firstTimecode;
				firstTimecode = -1;

				stream.setAudioSize(audioHeaderData.length + length);
				stream.startAudioPacket();
				stream.addAudioData(audioHeaderData, 0, audioHeaderData.length);
				stream.addAudioData(buffer, 0, length);
			}

			length = 0;
			packetCount = 0;
    	}

    	public void setTimecode(long tc)
    	{
    		if (firstTimecode < 0)
    			firstTimecode = tc;
    	}
    	
    	/**
    	 * Allocates once, sized from the first frame. A 418-byte frame with sizeFactor 4 gives
    	 * max(418, 512) * 4 * 2 = 4096 bytes.
    	 */
    	public void setSize(int recvLength)
    	{
    		if (buffer == null)
				buffer = new byte[Math.max(recvLength, 512) * sizeFactor * 2];
    	}

    	public void inc()
    	{
    		packetCount++;
    	}

    	public void add(byte[] recvBuffer, int start, int recvLength)
    	{
    		if (buffer == null)
				buffer = new byte[Math.max(recvLength, 512) * sizeFactor * 2];

    		System.arraycopy(recvBuffer, start, buffer, length, recvLength);
    		length = length + recvLength;
    	}
    }
    
	/**
	 * Supplies the packets a newly started player needs: the header packet and the newest metadata
	 * packet at or before its start time.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		public MetaDataProvider()
		{
		}

		public void onStreamStart(List newPackets, long timecode)
		{
			{
				AMFPacket headerPacket = (AMFPacket)ShoutCastReceiver.this.headerPacket.get();
				
				if (headerPacket != null)
					newPackets.add(headerPacket);

				synchronized(lock)
				{
					AMFPacket metaDataPacket = null;
					long lastTimecode = -1;
					// Relies on metaDataPackets being in ascending timecode order; it stops at the
					// first packet later than the player's timecode.
					for (AMFPacket mdp : metaDataPackets)
					{
						if (timecode < mdp.getAbsTimecode())
							break;
						metaDataPacket = mdp;
						lastTimecode = mdp.getAbsTimecode();
					}

					if (metaDataPacket != null)
					{
						newPackets.add(metaDataPacket);

						// Prunes, from the oldest, packets more than ten minutes older than the
						// player's timecode, stopping at the chosen packet. With packets at 0,
						// 300000 and 700000 ms and timecode 800000, the packet at 0 is removed,
						// and the loop stops at 300000 because 500000 <= 600000.
						for (Iterator<AMFPacket> i = metaDataPackets.iterator(); i.hasNext(); )
						{
							AMFPacket mdp = i.next();
							long timeoutMillis = 10 * 60 * 1000;
							long remaining = timecode - mdp.getAbsTimecode();
							if ((mdp.getAbsTimecode() == lastTimecode) || remaining <= timeoutMillis)
								break;
							i.remove();
						}
					}
				}
			}
		}

    }

    /**
     * Receives decoded frames and metadata from ShoutCastDecoder. It derives timecodes from the
     * number of samples sent and writes FLV-style packets into the stream. timecode and
     * samplesSent are shared by the MP3 and AAC paths.
     */
    class FrameReceiver implements IShoutCastFrameReceiver
    {
    	boolean firstFrame = true;
    	long lastTimecode = 0;
    	long samplesSent = 0;
    	long timecode = 0;

    	int frameCount = 0;

    	int mp3Frequency = -1;
    	int mp3SamplesPerFrame = -1;
    	int mp3Channels = -1;
    	long mp3BaseTimecode = 0;

    	int aacFrequency = -1;
    	int aacSamplesPerFrame = -1;
    	int aacChannels = -1;
    	long aacBaseTimecode = 0;

    	PacketInfo packetInfo = new PacketInfo();

    	PacketBuffer packetBuffer = null;

		public FrameReceiver()
		{
		}

		/**
		 * Truncates to whole milliseconds: 1152 samples at 44100 Hz gives 26.
		 */
		private final long samplesToMillis(long samples, int freq)
		{
			return (samples * 1000) / freq;
		}

		/**
		 * Builds an AMF data message holding the name followed by a mixed array of the metadata.
		 * Four specific keys are stored as numbers, with 0 when the value is not an integer; all
		 * other keys are stored as strings.
		 */
		private final AMFPacket buildMetaDataPacket(Map metaData, String name, int streamId)
		{
	        AMFDataList dataList = new AMFDataList();
	        AMFDataMixedArray dataArray = new AMFDataMixedArray();

			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			
			if (logger != null)
				logger.debug(FileChunk.equals(10 - 27, ""));

			Set keys = metaData.keySet();
			for (Iterator i = keys.iterator(); i.hasNext(); )
			{
				String key = (String) i.next();
				String value = (String) metaData.get(key);

				if (logger != null)
					logger.debug(FileChunk.equals(120 - 49, "") + key + Base64.copyValueOf("", 80 + 120) + value);

				if (key.equals(Base64.copyValueOf("", 1175 / 244)))
	            {
					int intVal = 0;
					try
					{
						intVal = Integer.parseInt(value);
					}
					catch (Exception e) {}
	            	dataArray.put(key, new AMFDataItem((double)intVal));
	            }
				else if (key.equals(FileChunk.equals(360 / 73, "")))
	            {
					int intVal = 0;
					try
					{
						intVal = Integer.parseInt(value);
					}
					catch (Exception e) {}
	            	dataArray.put(key, new AMFDataItem((double)intVal));
	            }
				else if (key.equals(FileChunk.equals(54 + 4, "")))
	            {
					int intVal = 0;
					try
					{
						intVal = Integer.parseInt(value);
					}
					catch (Exception e) {}
	            	dataArray.put(key, new AMFDataItem((double)intVal));
	            }
				else if (key.equals(Base64.copyValueOf("", 98 + 47)))
	            {
					int intVal = 0;
					try
					{
						intVal = Integer.parseInt(value);
					}
					catch (Exception e) {}
	            	dataArray.put(key, new AMFDataItem((double)intVal));
	            }
	            else
	            {
		            dataArray.put(key, new AMFDataItem(value));
	            }
			}

			dataList.add(new AMFDataItem(name));
			dataList.add(dataArray);

	        byte[] dataData = dataList.serialize();
	        int size = dataData.length;

	        // Type 18 is the RTMP/FLV AMF0 data message type; the packet carries the stream's src
	        // id.
	        AMFPacket curPacket = new AMFPacket(18, streamId, size);
	        curPacket.addData(dataData, 0, size);
	        return curPacket;
		}

		/**
		 * Listener errors are logged so they cannot stop the metadata from reaching the stream.
		 */
		public void onMetaData(Map<String, String> metaData)
		{
			try
			{
				notifyMetaDataMetaData(metaData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.equals(-31 - -36, "") + e.toString());
			}

			{
				synchronized(lock)
				{
					IMediaStream stream = getStream();
					if (sendOnMetaDataEvents && stream != null)
					{
						// This copy is stamped with the current timecode and kept for players that
						// join later through MetaDataProvider.
						AMFPacket curPacket = buildMetaDataPacket(metaData, Base64.copyValueOf("", 659 / 97), stream.getSrc());
						
						curPacket.setAbsTimecode(timecode);
						metaDataPackets.add(curPacket);
			
						// A second packet, under a different name, is written live into the stream
						// at the current timecode.
						curPacket = buildMetaDataPacket(metaData, FileChunk.equals(254 / 47, ""), stream.getSrc());
						
						AMFDataList dataList = new AMFDataList(curPacket.getData());

						stream.setDataType(18);
						stream.setDataTC(timecode, true);
						stream.setDataSize(curPacket.getSize());
						stream.startDataPacket();
						stream.addDataData(curPacket.getData(), 0, curPacket.getSize());
					}
				}
			}
		}

		/**
		 * Keeps only the newest header packet; MetaDataProvider hands it to each starting player,
		 * and connectSession clears it.
		 */
		public void onHeaderData(Map<String, String> metaData)
		{
			try
			{
				notifyMetaDataHeaderData(metaData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.equals(-51 - 9, "") + e.toString());
			}

			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					AMFPacket curPacket = buildMetaDataPacket(metaData, FileChunk.equals(17 * 49, ""), stream.getSrc());
					headerPacket.set(curPacket);
				}
			}
		}

		/**
		 * Sends the FLV AAC sequence header at timecode 0: byte 0xAF marks AAC audio, 0 marks a
		 * config packet, and encodeAACCodecConfig fills the two bytes after them.
		 */
		public void onCodecConfigAAC(AACFrame frame, byte[] data, long timecode)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					stream.setAudioTC(0, true);
					int sampleRateIndex = frame.getRateIndex();
					int channelIndex = frame.getChannelIndex();

					byte[] audioHeaderData = new byte[4];
					audioHeaderData[0] = (byte) 0xAF;
					audioHeaderData[1] = 0;
					AACUtils.encodeAACCodecConfig(frame, audioHeaderData, 2);
					stream.setAudioSize(audioHeaderData.length);
					stream.startAudioPacket();
					stream.addAudioData(audioHeaderData, 0, audioHeaderData.length);
				}
			}
		}

		/**
		 * Strips the 7-byte ADTS header from each AAC frame and sends the rest behind the two-byte
		 * FLV AAC raw header (0xAF, 1). The tc argument is used as the frame's start offset within
		 * data.
		 */
		public void onFrameAAC(AACFrame frame, byte[] data, long tc)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();

				if (stream != null)
				{
					int samplesPerFrame = frame.getSampleCount();
					int freq = frame.getSampleRate();
					int channels = frame.getChannels();

					if (aacFrequency == -1)
					{
						aacFrequency = freq;
						aacChannels = channels;
						aacSamplesPerFrame = samplesPerFrame;
						
						notifyAACEncodeInfo(freq, channels, samplesPerFrame);
					}

					// A change in rate, frame size or channels restarts sample counting from the
					// current timecode, so later timecodes stay continuous.
					if (aacFrequency != freq || aacSamplesPerFrame != samplesPerFrame || aacChannels != channels)
					{
						aacFrequency = freq;
						aacSamplesPerFrame = samplesPerFrame;
						aacChannels = channels;

						notifyAACEncodeInfo(freq, channels, samplesPerFrame);

						aacBaseTimecode = timecode;
						samplesSent = 0; // reset
					}

					// Timecodes come from the total samples sent, not from adding per-frame
					// rounded values, so truncation does not build up. For example, 1024-sample
					// frames at 44100 Hz give totals of 23, 46 and 69 ms, sent as deltas of 23.
					long aacTc = 0;
					if (firstFrame)
					{
						aacTc = 0;
						samplesSent = 0;
						timecode = 0;
					}
					else
					{
						samplesSent = samplesSent + samplesPerFrame;
						long scAacTc = samplesToMillis(samplesSent, freq);
						aacTc = (aacBaseTimecode + scAacTc) - (timecode);
						timecode = timecode + aacTc;
					}

					stream.setAudioTC(aacTc, firstFrame);

					byte[] audioHeaderData = new byte[2];
					audioHeaderData[0] = (byte) 0xAF;
					audioHeaderData[1] = 1;
					stream.setAudioSize(audioHeaderData.length + frame.getSize()-7);
					stream.startAudioPacket();
					stream.addAudioData(audioHeaderData, 0, audioHeaderData.length);
					stream.addAudioData(data, (int)(tc+7), frame.getSize()-7);

					firstFrame = false;
				}
			}
		}

		/**
		 * Tracks the MP3 format like the AAC path, computes the same sample-based timecode and
		 * either buffers frames or sends each one at once. The header bytes and tag bytes come
		 * from the decoder.
		 */
		public void onFrameMP3(int freq, int samplesPerFrame, int channels, byte[] frameData, byte[] audioHeaderData, byte[] mp3Tag)
		{
			synchronized(lock)
			{
				if (mp3Frequency == -1)
				{
					mp3Frequency = freq;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					
					notifyMP3EncodeInfo(freq, channels, samplesPerFrame);
				}

				if (mp3Frequency != freq || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
				{
					mp3Frequency = freq;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;

					notifyMP3EncodeInfo(freq, channels, samplesPerFrame);

					mp3BaseTimecode = timecode;
					samplesSent = 0; // reset
				}

				IMediaStream stream = getStream();
				if (stream != null)
				{
					// At 44100 Hz with 1152 samples per frame, frames two to four give totals of
					// 26, 52 and 78 ms, so each delta is 26. A remainder can make an occasional
					// delta one larger.
					long mp3Tc = 0;
					if (firstFrame)
					{
						mp3Tc = 0;
						samplesSent = 0;
						timecode = 0;
					}
					else
					{
						samplesSent = samplesSent + samplesPerFrame;
						long scMp3Tc = samplesToMillis(samplesSent, freq);
						mp3Tc = (mp3BaseTimecode + scMp3Tc) - (timecode);
						timecode = timecode + mp3Tc;
					}

					// In buffered mode the per-frame delta is not used; the buffer takes the
					// running timecode of its first frame instead.
					if (packetsPerBuffer > 1)
					{
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(packetsPerBuffer);

						// If the buffered frames had a different format, they are flushed before
						// this frame joins the buffer, using the header bytes passed with this
						// frame.
						if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
							packetBuffer.flush(stream, audioHeaderData);

						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(frameData.length + mp3Tag.length);
						packetBuffer.add(frameData, 0, frameData.length);
						packetBuffer.add(mp3Tag, 0, mp3Tag.length);
						packetBuffer.inc();

						// With packetsPerBuffer 4, every fourth frame sends a packet containing
						// four frames and their tags.
						if (packetBuffer.packetCount >= packetsPerBuffer)
							packetBuffer.flush(stream, audioHeaderData);

						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
					}
					else
					{
						stream.setAudioTC(mp3Tc, firstFrame);
						stream.setAudioSize(frameData.length + audioHeaderData.length + mp3Tag.length);
						stream.startAudioPacket();
						stream.addAudioData(audioHeaderData, 0, audioHeaderData.length);
						stream.addAudioData(frameData, 0, frameData.length);
						stream.addAudioData(mp3Tag, 0, mp3Tag.length);
					}

					firstFrame = false;
				}
			}
		}

		/**
		 * Trims the stream under the shared lock when the decoder asks for it; it does nothing
		 * once the stream is gone.
		 */
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized(lock)
				{
					stream.trim();
				}
			}
		}
    }
}
