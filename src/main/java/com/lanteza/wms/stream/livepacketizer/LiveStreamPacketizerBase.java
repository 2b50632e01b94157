/*
 * Abstract base for live stream packetizers that turns incoming packets and stream start and reset
 * calls into queued events, then drains them on the virtual host's handler thread pool with at
 * most one runner at a time. Callers use handlePacket, startStream and resetStream.
 * addPacketizerEvent appends each event under runnerLock and schedules run when no runner is
 * active, and run hands every event to the subclass's internal methods in arrival order. The class
 * also registers as an idle client, so onIdle periodically calls checkTimeout, which asks the
 * application instance to remove the packetizer once the stream stops being touched. init must run
 * before any event is queued, because scheduling and removal both go through the application
 * instance.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable {

	/**
	 * Event type codes stored in each queued holder and dispatched by the switch in run.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	/**
	 * Default per-run budget; a run yields its thread once it has processed more than this many
	 * events.
	 */
	public static final int MAXEVENTSPERRUN = 20;

	/**
	 * One queued unit of work; the two-argument constructor leaves packet null, which is what
	 * start and reset events use.
	 */
	class PacketizerEventHolder {
		int eventType = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;

		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet) {
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public PacketizerEventHolder(int eventType, IMediaStream stream) {
			this.eventType = eventType;
			this.stream = stream;
		}

	}

	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * Milliseconds allowed after the last touch before the packetizer is removed.
	 */
	protected int streamTimeout = 12000;
	/**
	 * Computed once from the default, so the startup timeout is 24000. A streamTimeout configured
	 * in init does not double into it.
	 */
	protected int streamStartupTimeout = streamTimeout << 1;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * -1 means touch has never been called, which sends checkTimeout down the startup path.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	/**
	 * FIFO queue guarded by runnerLock. isRunning, also changed only under runnerLock, stays true
	 * while a run is scheduled or executing, so only one runner drains the queue.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = -1;
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	protected IMediaStream startStream = null;
	/**
	 * An add is rejected while the queue holds more than this, so the queue can reach
	 * maxEventCount + 1 entries. maxEventCountErrors counts consecutive rejections.
	 */
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;

	public void init(String streamName, String packetizerName, IApplicationInstance appInstance,
			LiveStreamPacketizerItem liveStreamPacketizerItem) {
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		this.isRepeater = liveStreamPacketizerItem.isRepeater();
		// Item properties are merged first and the application instance's packetizer properties
		// second. The four timing settings below are then read from the merged set, each keeping
		// its current value as the default.
		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		streamTimeout = properties.getPropertyInt(Base64.copyValueOf("", 3), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(FileChunk.equals(88, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(FileChunk.equals(-38, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.copyValueOf("", 33), maxEventsPerRun);

		// Registration makes the idle workers call onIdle; shutdown undoes it.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void run() {
		int eventsRun = 0;
		boolean reRun = false;

		PacketizerEventHolder packetizerEventHolder = null;
		// The first pass has no event yet and only fetches one. Each later pass runs the fetched
		// event and then fetches the next.
		do {
			if (packetizerEventHolder != null) {
				try {
					switch (packetizerEventHolder.eventType) {
					case EVENT_PACKET:
						internalHandlePacket(packetizerEventHolder.stream, packetizerEventHolder.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(packetizerEventHolder.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(packetizerEventHolder.stream);
						break;
					}
				} catch (Exception e) {
					// A failing handler is logged and still counted, so one bad event does not
					// stop the rest of the queue.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class)
							.error(FileChunk.equals(101, "") + e.toString());
				}
				eventsRun++;
			}

			synchronized (runnerLock) {
				// With the default of 20, this check passes only after 21 events have run, so one
				// run handles at most 21 events before it gives up the thread.
				if (eventsRun > maxEventsPerRun) {
					reRun = true;
					isRunning = false;
					break;
				}

				if (events.size() > 0) {
					packetizerEventHolder = events.remove(0);
				} else {
					packetizerEventHolder = null;
					isRunning = false;
					break;
				}
			}
		} while (true);

		// The run first clears isRunning and then resubmits itself. The isRunning check skips the
		// resubmit if an add has already scheduled a new run in between.
		if (reRun) {
			synchronized (runnerLock) {
				if (!isRunning) {
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}

	protected void addPacketizerEvent(PacketizerEventHolder packetizerEventHolder) {
		boolean error = false;
		synchronized (runnerLock) {
			// The full queue drops the new event rather than blocking the caller.
			if (events.size() > maxEventCount) {
				error = true;
			} else {
				events.add(packetizerEventHolder);
				maxEventCountErrors = 0;
				if (!isRunning) {
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}

		if (error) {
			// Warns on the 1st, 501st, 1001st and later rejections in a row; a successful add
			// resets the count to 0.
			if (maxEventCountErrors % 500 == 0) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(Base64.copyValueOf("", 1551) + maxEventCountErrors);
			}
			maxEventCountErrors++;
		}

	}

	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		PacketizerEventHolder packetizerEventHolder = new PacketizerEventHolder(EVENT_PACKET, stream, packet);
		addPacketizerEvent(packetizerEventHolder);
	}

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);

	public IMediaStream getStartStream() {
		return startStream;
	}

	public void startStream(IMediaStream stream) {
		// startStream is set on the caller's thread at once, before the queued event reaches
		// internalStartStream; resetStream does the same.
		startStream = stream;
		PacketizerEventHolder packetizerEventHolder = new PacketizerEventHolder(EVENT_STARTSTREAM, stream);
		addPacketizerEvent(packetizerEventHolder);
	}

	public abstract void internalStartStream(IMediaStream stream);

	public void resetStream(IMediaStream stream) {
		startStream = stream;
		PacketizerEventHolder packetizerEventHolder = new PacketizerEventHolder(EVENT_RESETSTREAM, stream);
		addPacketizerEvent(packetizerEventHolder);
	}

	public abstract void internalResetStream(IMediaStream stream);

	public IApplicationInstance getApplicationInstance() {
		return appInstance;
	}

	public String getContextStr() {
		// Without an application instance this is the stream name, or "" when that is null.
		// Otherwise the application name, instance name and stream name are joined with nothing
		// between them.
		String ctxStr = streamName == null ? "" : streamName;
		if (appInstance != null)
			ctxStr = appInstance.getApplication().getName() + "" + appInstance.getName() + ""
					+ streamName;
		return ctxStr;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public void onIdle(long curTimeMillis) {
		// Throttles checks to one per checkTimeoutInterval, 250 ms by default; the first idle call
		// always checks.
		if (lastCheckTime == -1 || curTimeMillis - lastCheckTime >= checkTimeoutInterval) {
			lastCheckTime = curTimeMillis;
			checkTimeout(curTimeMillis);
		}
	}

	public void shutdown() {
		synchronized (timeoutLock) {
			// Clearing the flag under timeoutLock lets isActive read it consistently from other
			// threads.
			isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive() {
		boolean status = false;
		synchronized (timeoutLock) {
			status = this.isActive;
		}
		return status;
	}

	/**
	 * checkTimeout compares this time with the time passed to onIdle, so both must come from the
	 * same clock.
	 */
	public void touch(long time) {
		synchronized (timeoutLock) {
			lastStreamUpdate = time;
		}

	}

	protected void checkTimeout(long curTimeMillis) {
		boolean removeLiveStreamPacketizer = false;
		// repeaters and repeater edges are not timed out here

		if (this.isRepeater)
			return;

		if (this.isRepeaterEdge)
			return;

		synchronized (timeoutLock) {
			// Startup path: the first check records a start time, and removal follows once no
			// touch has arrived within streamStartupTimeout. For example, start 0 and now 24001
			// gives 24001 > 24000.
			if (lastStreamUpdate == -1) {
				if (lastStreamStartTime == -1) {
					lastStreamStartTime = curTimeMillis;
				} else if (curTimeMillis - lastStreamStartTime > streamStartupTimeout) {
					removeLiveStreamPacketizer = true;
				}
			} else {
				// Example: last touch 1000 and now 13001 gives 12001 > 12000, so the packetizer is
				// removed.
				if (curTimeMillis - lastStreamUpdate > streamTimeout) {
					removeLiveStreamPacketizer = true;
				}
			}
		}

		if (removeLiveStreamPacketizer) {
			// Removal is requested after timeoutLock is released.
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	public int getStreamTimeout() {
		int timeout = 0;
		synchronized (timeoutLock) {
			timeout = streamTimeout;
		}
		return timeout;
	}

	public void setStreamTimeout(int timeout) {
		synchronized (timeoutLock) {
			streamTimeout = timeout;
		}
	}

	public int getStreamStartupTimeout() {
		int timeout = 0;
		synchronized (timeoutLock) {
			timeout = streamStartupTimeout;
		}
		return timeout;
	}

	public void setStreamStartupTimeout(int timeout) {
		synchronized (timeoutLock) {
			streamStartupTimeout = timeout;
		}
	}

	public void getRepeaterItems(List<CupertinoRepeaterHolder> seqQueue, long lastSequence) {
		// not implemented
	}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> seqQueue, long lastSequence) {
		// not implemented
	}

	public long getRepeaterLastSeqence() {
		// not implemented
		return -1;
	}

	public int getLiveStreamPacketizerId() {
		return id;
	}

	public void setLiveStreamPacketizerId(int id) {
		this.id = id;
	}

	public boolean isRepeaterEdge() {
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge) {
		this.isRepeaterEdge = isRepeaterEdge;
	}

	public boolean isPacketizeAudio() {
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean packetizeAudio) {
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo() {
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean packetizeVideo) {
		this.packetizeVideo = packetizeVideo;
	}

	public boolean isPacketizeData() {
		return packetizeData;
	}

	public void setPacketizeData(boolean packetizeData) {
		this.packetizeData = packetizeData;
	}

	public int getMaxEventCount() {
		return maxEventCount;
	}

	public void setMaxEventCount(int maxEventCount) {
		this.maxEventCount = maxEventCount;
	}

}
