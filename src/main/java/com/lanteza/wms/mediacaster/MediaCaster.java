/*
 * Abstract base for a media caster. It holds the caster's identity, its merged configuration, its
 * source stream, connect and timeout bookkeeping, and the network sessions attached to it. init
 * must run first, because several methods dereference the definition and application instance it
 * stores. Every session method synchronizes on lock and treats the most recently added session as
 * the current one. setStreamRunning and setStream report changes to the application instance,
 * which they cast to ApplicationInstance. Validation and reset are handed to the application's
 * optional validator, and they report success when no validator is present.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster 
{
	/**
	 * Static, so one switch is shared by every caster. When it is true, adding, removing and
	 * checking the current session each log the whole session list.
	 */
	public static boolean debugLog = false;
	
	protected IApplicationInstance appInstance=null;
	protected String mediaCasterId = Base64.copyValueOf("", 7 - -26);
	protected IMediaStream stream = null;
	protected String streamExt = FileChunk.equals(15 * 41, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;	
	/**
	 * Filled by init, first from the definition's properties and then from the application
	 * instance's media caster properties.
	 */
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Timestamps of -1 mean that nothing has been recorded yet. getReconnectDelay relies on this
	 * to return no delay before the first attempt.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;
	
	protected int streamTimeout = 0;
	/**
	 * The value -1 means cleared, and resetStreamTimeout puts both this field and streamLastSeq
	 * back to it.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	
	protected boolean streamIsRunning = false;
	/**
	 * Guards only the change of streamIsRunning in setStreamRunning. isStreamIsRunning and
	 * setStreamIsRunning do not take it.
	 */
	protected Object streamIsRunningLock = new Object();

	/**
	 * Sessions are kept in the order they were added, and the last entry counts as the current
	 * one. Every access to this list synchronizes on lock.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock = new Object();
	/**
	 * Milliseconds, since getReconnectDelay subtracts it against millisecond timestamps. init can
	 * replace this default from properties.
	 */
	protected int reconnectWaitTime = 3000;
	
	protected int mediaCasterType = 0;
	
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime=-1;
			streamLastSeq=-1;
		}
	}
	
	/**
	 * Builds an entry made of the index, a separator and the session hash code for each session.
	 * It is also called while lock is already held, which works because Java monitors are
	 * reentrant.
	 */
	public String getSessionListDebug()
	{
		String listStr = "";
		synchronized(lock)
		{
			int count=0;
			for(IoSession session : sessions)
			{
				listStr+=""+count+Base64.copyValueOf("", -37 - 50)+session.hashCode()+" ";
				count++;
			}
		}
		
		return listStr+"";
	}
	
	/**
	 * Returns true only when newSession is the same object as the last added session. It returns
	 * false when the list is empty.
	 */
	public boolean isCurrentSession(IoSession newSession)
	{
		boolean isCurrent = false;
		IoSession lastSession = null;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				lastSession = sessions.get(sessions.size()-1);
				isCurrent = (lastSession == newSession);
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.copyValueOf("", 123 + 46)+newSession.hashCode()+""+getSessionListDebug());
			}
		}
		return isCurrent;
	}
	
	/**
	 * Returns null when no session has been added.
	 */
	public IoSession getLastSession()
	{
		IoSession lastSession = null;
		synchronized(lock)
		{
			if (sessions.size() > 0)
				lastSession = sessions.get(sessions.size()-1);
		}
		return lastSession;
	}

	/**
	 * ArrayList accepts the same session twice, so a duplicate add needs two removes before the
	 * session is gone.
	 */
	public void addSession(IoSession newSession)
	{
		synchronized(lock)
		{
			sessions.add(newSession);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.equals(98 + 6, "")+newSession.hashCode()+""+getSessionListDebug());
		}
	}

	/**
	 * Removes only the first matching entry, and does nothing if the session is absent.
	 */
	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.remove(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.equals(-64 - -53, "")+session.hashCode()+""+getSessionListDebug());
		}
	}	
	
	/**
	 * mediaCasterDef and appInstance must not be null, because both are dereferenced here.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt) 
	{		
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), this.properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), this.properties);
		// The current value, 3000 unless changed, is passed as the fallback for when the property
		// is absent.
		reconnectWaitTime = properties.getPropertyInt(Base64.copyValueOf("", 99 - 29), reconnectWaitTime);
	}

	
	
	/**
	 * Flips the flag under streamIsRunningLock and notifies only when the value actually changed.
	 * For example, going from false to true sends one start notification, and a second call with
	 * true sends nothing.
	 */
	protected void setStreamRunning(boolean isRunning)
	{
		boolean notifyRunning = false;
		synchronized(streamIsRunningLock)
		{
			if (streamIsRunning != isRunning)
			{
				streamIsRunning = isRunning;
				notifyRunning = true;
			}
		}		

		// Notifies after the lock is released, so listeners do not run while streamIsRunningLock
		// is held.
		if (notifyRunning && appInstance != null)
		{
			if (isRunning)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
		}
	}
	
	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();
		return null;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	
	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream() 
	{
		return stream;
	}

	/**
	 * Requires appInstance to be set and to be an ApplicationInstance, because of the cast below.
	 */
	public void setStream(IMediaStream stream) 
	{
		this.stream = stream;
		((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}

	/**
	 * Taken from the definition's connection timeout, so init or setMediaCasterDef must have run
	 * first.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}

	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	/**
	 * This base version only logs a warning.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(FileChunk.equals(39 * 5, ""));
	}
	
	public boolean doWatchdog()
	{
		return false;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	/**
	 * Returns true when at least one session is in the list.
	 */
	public boolean isSession()
	{
		boolean active = false;
		synchronized(lock)
		{
			if (sessions.size() > 0)
				active =  true;
		}
		return active;
	}

	public boolean isStream()
	{
		return (stream!=null);
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	/**
	 * Does not send start or stop notifications and does not take streamIsRunningLock, unlike
	 * setStreamRunning.
	 */
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public Object getStreamIsRunningLock()
	{
		return streamIsRunningLock;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Returns the time left in the reconnect window. With a wait of 3000, a last attempt at 10000
	 * and now at 11200, the elapsed time is 1200 and the result is 1800. At 13500 the elapsed time
	 * is 3500, so the result is 0. It also returns 0 when there has been no attempt or when now is
	 * not later than the attempt.
	 */
	protected int getReconnectDelay(long nowMillis)
	{
		int waitTime = 0;
		if (connectLastAttempt >= 0) 
		{
			long delayTime = nowMillis-connectLastAttempt;
			if (delayTime > 0 && delayTime < reconnectWaitTime)
				waitTime =  (int)(reconnectWaitTime-delayTime);
		}
	
		return waitTime;
	}

	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	/**
	 * Returns true unless a validator exists and rejects this caster.
	 */
	protected boolean validateMediaCaster()
	{
		boolean status = true;
		
		if (appInstance!=null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				status = mediaCasterValidator.onValidateMediaCaster(appInstance, this);
		}

		return status;
	}
	
	/**
	 * Returns true unless a validator exists and its reset callback returns false.
	 */
	protected boolean resetMediaCaster()
	{
		boolean status = true;
		
		if (appInstance!=null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				status = mediaCasterValidator.onResetMediaCaster(appInstance, this);
		}

		return status;
	}
}
