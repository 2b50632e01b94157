/*
 * Abstract base for live-stream DVR recorders. init merges recorder and application DVR
 * properties, reads timeouts and limits from them, optionally starts recording, and registers the
 * object for idle callbacks. Packet, start and reset notifications are queued as events and
 * drained in FIFO order by run on the virtual host's handler thread pool. Subclasses handle each
 * event in internalHandlePacket, internalStartStream and internalResetStream. Idle callbacks drive
 * checkTimeout, which removes the recorder from the stream map once data stops arriving. The DVR
 * manager is found by scanning the application's live stream packetizers.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	/**
	 * Event types are read by the switch in run. An event with any other type is counted but has
	 * no effect.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1; 
	public static final int EVENT_RESETSTREAM = 2;
	
	/**
	 * Default cap per run. Because run tests eventCount > maxEventsPerRun after each event, a cap
	 * of 20 lets one run handle 21 events before it hands off.
	 */
	public static final int MAXEVENTSPERRUN = 20;
	
	private static final Class<LiveStreamDvrRecorderBase> loggerClass = LiveStreamDvrRecorderBase.class;

	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;

	/**
	 * 5 * 60 * 1000 = 300000 ms, the allowed gap between touch calls before the recorder is
	 * removed.
	 */
	protected int streamTimeout = 5 * 60 * 1000;
	/**
	 * 60000 ms allowed before the first touch, counted from the first timeout check.
	 */
	protected int streamStartupTimeout = 60 * 1000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	
	/**
	 * A value of -1 means unset. checkTimeout uses the two -1 states to tell whether the stream
	 * has sent data yet and whether the startup timer has begun.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;

	protected long lastCheckTime = -1;
	/**
	 * Minimum number of ms between checkTimeout calls triggered from onIdle.
	 */
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, lastStreamUpdate and the two timeout values.
	 */
	protected Object timeoutLock = new Object();

	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;

	protected boolean isActive = true;
	
	protected WMSProperties properties = new WMSProperties();

	/**
	 * The queue and isRunning are changed only under runnerLock. A new run is submitted only while
	 * isRunning is false, so these paths never queue a second run while one is active.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();

	protected int id = 0;
	
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean shouldStartRecordingOnStartup = true;
	
	protected IMediaStream stream = null;
	protected IDvrStreamManager dvrManager;
	/**
	 * Serializes the packetizer scan in createDvrManager.
	 */
	protected Object lock = new Object();

	/**
	 * Reads values from MediaStreamBase.sinfo and requires the derived text to contain two
	 * expected substrings. If either is missing, or any exception is thrown on the way, a
	 * LicensingException is thrown. The factory catches this, so it then returns null.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
    {
    	try
    	{
    		String signature = (String) MediaStreamBase.sinfo.get("");
    		String testStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), signature);

    		if (testStr.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.equals(10-63,"")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(135))) < 0)
    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

    		if (testStr.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.copyValueOf("",442/100)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(141))) < 0)
    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}
    	catch (Exception e)
    	{
    		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}
    }

	/**
	 * Fields are set before validateStorageConfig because that method uses appInstance and
	 * getContextStr. The application DVR properties are put after the item's, so they replace item
	 * values for the same keys. Each property read keeps the current field value when the key is
	 * absent. Recording may start before the object registers as an idle client.
	 */
	@Override
	public void init(String streamName, String name, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		this.streamName = streamName;
		this.recordingStreamName = streamName;
		this.recorderName = name;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		
		// log storage settings
		validateStorageConfig();

		properties.putAll(dvrRecorderItem.getProperties());
		
		// get common settings from application context
		properties.putAll(appInstance.getDvrProperties());

		logger.info(String.format(FileChunk.equals(29*35,""),Base64.copyValueOf("",1218/237), getContextStr(), properties));

		streamTimeout = properties.getPropertyInt(Base64.copyValueOf("",5+95), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(FileChunk.equals(33+80,""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.copyValueOf("",443/72), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.copyValueOf("",17*21), maxEventsPerRun);
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.copyValueOf("",97+108), shouldStartRecordingOnStartup);
		
		if (shouldStartRecordingOnStartup())
			startRecording();
		
		// add us as an idle worker
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	/**
	 * Scans for a DVR manager again on every call and starts it if one is found. Returns the
	 * manager, or null after a warning when none exists.
	 */
	@Override
	public IDvrStreamManager startRecording()
	{
		createDvrManager();
		
		if (dvrManager != null)
		{
			// start the recording
			dvrManager.startRecording();
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(1209/174,""), Base64.copyValueOf("",59*51),getContextStr()));
		}
		
		return dvrManager;
	}
	
	/**
	 * Logs an error when the store name is empty, when the store is not defined on the virtual
	 * host, or when the storage directory is empty. It only logs, so init continues in every case.
	 */
	private final void validateStorageConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
		
		String storeName = dvrApplicationContext.getStoreName();
		
		if (StringUtils.isEmpty(storeName))
			logger.error(String.format(Base64.copyValueOf("",33-(-40)),FileChunk.equals(1291/253,""), getContextStr()));
		else if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
			logger.error(String.format(FileChunk.equals(49*7,""),FileChunk.equals(58+69,""), getContextStr(),storeName));
		
		if (StringUtils.isEmpty(dvrApplicationContext.getStorageDir()))
			logger.error(String.format(Base64.copyValueOf("",(-47)-17),FileChunk.equals(67+71,""), getContextStr()));
	}
	
	/**
	 * Returns the trimmed, non-blank names from the application's packetizer list. A null list
	 * gives an empty result.
	 */
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> names = new ArrayList<String>();

		String packetizers = appInstance.getLiveStreamPacketizerList();
		if (packetizers != null)
		{
			packetizers = packetizers.replace("","");
			packetizers = packetizers.replace("","");
			String[] nameArray = packetizers.split(FileChunk.equals(-38-(-13),""));

			for (int i = 0; i < nameArray.length; i++)
			{
				String name = nameArray[i].trim();
				if (name.length() > 0)
					names.add(name);
			}
		}
		
		return names;
	}
	
	/**
	 * Does nothing if appInstance or either stream name is null. The loop does not stop at the
	 * first match, so the last defined packetizer that is an IDvrStreamManager becomes dvrManager.
	 * If nothing matches, dvrManager keeps its earlier value. An exception ends the scan and is
	 * logged.
	 */
	protected void createDvrManager()
	{
		if (this.appInstance == null || this.streamName == null || this.recordingStreamName == null)
			return;
		
		synchronized(lock)
		{
			try
			{
				MediaStreamMap streams = this.appInstance.getStreams();

				LiveStreamPacketizerList lspl = this.appInstance.getVHost().getLiveStreamPacketizerList();
				
				for(String packetizerName : getPacketizerNames())
				{
					// check that the packetizer is defined
					if (lspl.getLiveStreamPacketizerDef(packetizerName) == null)
						continue;
					
					IDvrStreamManager dvrsm = null;
					ILiveStreamPacketizer lsp = streams.getLiveStreamPacketizer(this.recordingStreamName, packetizerName, true);
					
					if (lsp instanceof IDvrStreamManager)
						dvrsm = (IDvrStreamManager)lsp;
					
					if (dvrsm == null)
						continue;
					
					dvrManager = dvrsm;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("",61+91),e);
			}
		}
		
		if (dvrManager == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(79-59,""),Base64.copyValueOf("",-49-30),getContextStr()));
		}
	}
	
	/**
	 * The first pass has no event, so it only takes the head of the queue. When the cap is passed,
	 * isRunning is cleared and the rest of the queue goes to a fresh pool task. This happens even
	 * if the queue is empty, in which case the new run just stops.
	 */
	public void run()
	{
		boolean schedule = false;
		
		int eventCount = 0;
		DvrRecorderEventHolder event = null;
		
		while(true)
		{
			if (event != null)
			{
				switch(event.eventType)
				{
					case EVENT_PACKET:
						internalHandlePacket(event.stream, event.packet);
						break;
		
					case EVENT_STARTSTREAM:
						internalStartStream(event.stream);
						break;
		
					case EVENT_RESETSTREAM:
						internalResetStream(event.stream);
						break;
				}
				eventCount++;
			}
			
			synchronized(runnerLock)
			{			
				// too many events in this run: hand the rest to a new run
				if (eventCount > maxEventsPerRun)
				{
					isRunning = false;
					schedule = true;
					break;
				}

				// if we have more events, then process
				if (events.size() > 0)
					event = events.remove(0);
				else
				{
					// no more work, stop running
					isRunning = false;
					break;
				}
			}
		}
		
		if (schedule)
		{
			// The lock was released after the loop, so addRecorderEvent may already have started a
			// run. isRunning is checked again to avoid submitting a second one.
			synchronized(runnerLock)
			{
				if (!isRunning)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}
	
	/**
	 * Adds the event to the tail of the queue and starts a runner only if none is active.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder event)
	{
		synchronized(runnerLock)
		{
			events.add(event);
			if (isRunning == false)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}

	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket dvrpacket);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);

	/**
	 * The packet is stamped with the wall-clock time it was queued, not the time it is handled.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfpacket)
	{
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(amfpacket, System.currentTimeMillis())));
	}

	public IMediaStream getStream()
	{
		return stream;
	}
	
	/**
	 * stream is updated at once, so getStream shows the new stream before the queued event is
	 * processed. resetStream behaves the same way.
	 */
	@Override
	public void startStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	/**
	 * Adds the application and instance names only when appInstance is set. The recording name is
	 * added only when it differs from streamName. Any exception, for example a null
	 * recordingStreamName, is swallowed and whatever text was built so far is returned.
	 */
	public String getContextStr()
	{
		String connectionStr = "";
		try
		{
			if (appInstance != null)
			{
				connectionStr = appInstance.getApplication().getName()+""+appInstance.getName();
			}
			connectionStr += ""+streamName;

			if (!recordingStreamName.equals(streamName))
				connectionStr += ""+recordingStreamName;

		}
		catch(Exception e){}

		return connectionStr;
	}

	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * The first call always checks. Later calls are throttled: with lastCheckTime 1000 and an
	 * interval of 250, a timeStamp of 1200 is skipped and 1250 runs the check.
	 */
	public void onIdle(long timeStamp)
	{
		if (this.lastCheckTime == -1 || timeStamp - this.lastCheckTime >= checkTimeoutInterval)
		{
			this.lastCheckTime = timeStamp;
			checkTimeout(timeStamp);
		}
	}	
	
	/**
	 * Stops any manager and unregisters from idle callbacks. Events already queued are still
	 * handed to the internal handlers.
	 */
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}

		// stop the recording
		if (dvrManager != null)
			dvrManager.stopRecording();
		
		// remove us as an idle worker
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}

	/**
	 * Sets lastStreamUpdate, which switches checkTimeout from the startup limit to the running
	 * limit.
	 */
	public void touch(long timeStamp)
	{
		// update stream update timestamp
		synchronized (timeoutLock)
		{
			lastStreamUpdate = timeStamp;
		}
	}

	/**
	 * Before any touch, the first check only starts the startup timer. For example, with a start
	 * at 0 and a limit of 60000, removal happens at 60001, not at 60000. After a touch, removal
	 * happens once more than streamTimeout ms have passed since the last touch. Removal runs
	 * outside timeoutLock.
	 */
	protected void checkTimeout(long timeStamp)
	{
		boolean unregister = false;
		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					// stream has not sent data yet: start the startup timer
					this.lastStreamStartTime = timeStamp;
				}
				else
				{
					if (timeStamp - lastStreamStartTime > streamStartupTimeout)
						unregister = true;
				}
			}
			else
			{
				if (timeStamp - lastStreamUpdate > streamTimeout)
					unregister = true;
			}
		}

		if (unregister)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("",53*21), Base64.copyValueOf("",38+121), getContextStr()));
			appInstance.getStreams().removeDvrRecorder(streamName, this.recorderName);
		}
	}

	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}
	

	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}
	
	public int getDvrRecorderId()
	{
		return id;
	}
	
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}
	
	public boolean canRecordAudio()
	{
	    return canRecordAudio;
	}
	
	public void setRecordAudio(boolean record)
	{
		canRecordAudio = record;
	}
	
	public boolean canRecordVideo()
	{
	    return canRecordVideo;
	}

	public void setRecordVideo(boolean record)
	{
	    canRecordVideo = record;
	}

	public boolean canRecordData()
	{
	    return canRecordData;
	}

	public void setRecordData(boolean record)
	{
	    canRecordData = record;
	}
	
	public boolean shouldStartRecordingOnStartup()
	{
	    return shouldStartRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean record)
	{
		shouldStartRecordingOnStartup = record;
	}
	
	public void setRecordingName(String recordingStreamName)
	{
		this.recordingStreamName = recordingStreamName;
	}

	public String getRecordingName()
	{
		return recordingStreamName;
	}

	/**
	 * With no manager, both isRecording and isRecordingPaused report false.
	 */
	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;
		
		return dvrManager.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
		
		return dvrManager.isRecordingPaused();
	}

	/**
	 * Returns true only when the manager returns a store. stopRecording, pauseRecording and
	 * resumeRecording all follow this rule, and all return false when there is no manager.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.stopRecording();
		return dvrStreamStore != null;
	}

	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.pauseRecording();
		return dvrStreamStore != null;
	}

	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.resumeRecording();
		return dvrStreamStore != null;
	}
	
	public LicenseHolder getLicenseHolder() { return null; }

	/**
	 * One queued notification. packet stays null for start and reset events.
	 */
	class DvrRecorderEventHolder
	{
		int eventType = 0;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public DvrRecorderEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}
}
