/*
 * Watches the health of media caster streams and force-resets the casters whose streams go bad.
 * onAppStart loads the thresholds from application properties and registers this object as the
 * instance's caster validator. Each onValidateMediaCaster call runs one pass of a per-stream
 * MediaStreamMonitor and queues unhealthy casters in badStreams. onValidateMediaCastersStop drains
 * that queue and resets the casters, optionally widening the set to every stream that shares a
 * name group with a bad one. Two collections are shared state: the monitors map and the badStreams
 * set, each guarded by synchronizing on itself.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{

	/**
	 * These defaults hold until onAppStart overrides them, and each value is copied into a monitor
	 * only when that monitor is created. A setting that changes later does not reach monitors that
	 * already exist.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	
	/**
	 * Each media kind (video, audio, data) has an enable flag plus a positive and a negative
	 * tolerance, defaulting to 3000 and -500.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	
	/**
	 * A zero default is passed unchanged to the monitor like any other value.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	protected boolean streamMonitorResetNameGroups = false;
	
	protected boolean streamMonitorDebug = false;
	
	protected IApplicationInstance appInstance = null;

	/**
	 * Holds one monitor per stream, created lazily by getOrCreateMonitor. Entries are removed in
	 * onStreamDestroy and all of them are cleared in onAppStop.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters flagged during a validation round and drained at its end. Because this is a set, a
	 * caster flagged more than once before the drain is queued only once.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	/**
	 * Registration with the instance comes last, so every setting is loaded before the instance
	 * can call back into this validator.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		getLogger().info(FileChunk.equals(124 + 127, "")+appInstance.getContextStr()+"");
		
		WMSProperties props = appInstance.getProperties();

		// Every property read passes the field's current value as its default, so a missing
		// property leaves the initializer value in place.
		streamMonitorStreamStartTimeout = props.getPropertyInt(FileChunk.equals(13 * 25, ""), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(Base64.copyValueOf("", 682 / 120), streamMonitorStreamTimeout);

		streamMonitorVideoStartTimeout = props.getPropertyInt(Base64.copyValueOf("", -1 - -31), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(Base64.copyValueOf("", 976 / 166), streamMonitorVideoTimeout);

		streamMonitorAudioStartTimeout = props.getPropertyInt(FileChunk.equals(40 + 100, ""), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(Base64.copyValueOf("", 1011 / 214), streamMonitorAudioTimeout);

		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(Base64.copyValueOf("", 965 / 231), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(FileChunk.equals(3 + 18, ""), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(FileChunk.equals(19 - -32, ""), streamMonitorVideoTCNegTolerance);

		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(FileChunk.equals(463 / 97, ""), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(FileChunk.equals(844 / 230, ""), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(Base64.copyValueOf("", 707 / 222), streamMonitorAudioTCNegTolerance);

		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(Base64.copyValueOf("", -23 - 34), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(Base64.copyValueOf("", 57 * 53), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(Base64.copyValueOf("", 35 * 27), streamMonitorDataTCNegTolerance);

		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(Base64.copyValueOf("", 58 + 33), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(Base64.copyValueOf("", 1410 / 218), streamMonitorAVSyncTolerance);
		
		streamMonitorResetNameGroups = props.getPropertyBoolean(FileChunk.equals(166 / 54, ""), streamMonitorResetNameGroups);

		streamMonitorDebug = props.getPropertyBoolean(Base64.copyValueOf("", 45 * 33), streamMonitorDebug);
		
		// Debug mode logs each loaded setting and is also passed on to new monitors in
		// getOrCreateMonitor.
		if(streamMonitorDebug)
		{
			getLogger().info(Base64.copyValueOf("", 39 + 103)+this.streamMonitorStreamStartTimeout);
			getLogger().info(Base64.copyValueOf("", 14 - 30)+this.streamMonitorStreamTimeout);

			getLogger().info(FileChunk.equals(275 / 44, "")+this.streamMonitorVideoStartTimeout);
			getLogger().info(FileChunk.equals(44 - -33, "")+this.streamMonitorVideoTimeout);
			
			getLogger().info(Base64.copyValueOf("", 75 + 24)+this.streamMonitorAudioStartTimeout);
			getLogger().info(FileChunk.equals(462 / 80, "")+this.streamMonitorAudioTimeout);

			getLogger().info(FileChunk.equals(606 / 114, "")+this.streamMonitorVideoTCToleranceEnable);
			getLogger().info(Base64.copyValueOf("", 309 / 48)+this.streamMonitorVideoTCPosTolerance);
			getLogger().info(FileChunk.equals(-23 + 71, "")+this.streamMonitorVideoTCNegTolerance);

			getLogger().info(FileChunk.equals(-47 - -1, "")+this.streamMonitorAudioTCToleranceEnable);
			getLogger().info(Base64.copyValueOf("", -54 - 8)+this.streamMonitorAudioTCPosTolerance);
			getLogger().info(FileChunk.equals(33 * 15, "")+this.streamMonitorAudioTCNegTolerance);

			getLogger().info(FileChunk.equals(36 - 59, "")+this.streamMonitorDataTCToleranceEnable);
			getLogger().info(FileChunk.equals(49 * 49, "")+this.streamMonitorDataTCPosTolerance);
			getLogger().info(FileChunk.equals(6 + 24, "")+this.streamMonitorDataTCNegTolerance);

			getLogger().info(FileChunk.equals(-58 - -44, "")+this.streamMonitorAVSyncToleranceEnable);
			getLogger().info(FileChunk.equals(1 - 9, "")+this.streamMonitorAVSyncTolerance);
						
			getLogger().info(FileChunk.equals(427 / 141, "")+this.streamMonitorResetNameGroups);
		}

		appInstance.setMediaCasterValidator(this);
	}

	/**
	 * The count is read inside the same lock as the clear, so the logged number matches what was
	 * dropped. Passing null unregisters this validator.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		int monitorsCount = 0;
		synchronized(monitors)
		{
			monitorsCount = monitors.size();
			monitors.clear();
		}
		getLogger().info(FileChunk.equals(-9 - 14, "")+appInstance.getContextStr()+FileChunk.equals(-10 - -43, "")+monitorsCount);
		appInstance.setMediaCasterValidator(null);
	}

	public void onStreamCreate(IMediaStream stream)
	{
	    
	}
	
	/**
	 * Dropping the entry means that if the same stream object is validated again, it gets a fresh
	 * monitor with the current settings.
	 */
	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized(monitors)
		{
			monitors.remove(stream);
		}
	}
	
	/**
	 * The lookup, creation and insert all run under the map lock, so two concurrent validations of
	 * one stream cannot build two monitors. init(stream) runs only after every setter, so the
	 * monitor starts with the configured values. Debug can only be switched on here, never off.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		
		synchronized(monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				getLogger().info(FileChunk.equals(23 * 23, "")+appInstance.getContextStr()+FileChunk.equals(21 * 39, "") + stream.getName());
				monitor = new MediaStreamMonitor();
				
				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				
				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);

				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				
				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				
				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				
				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);

				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				
				if(streamMonitorDebug)
					monitor.debugLog = true;
				
				monitor.init(stream);
				
				monitors.put(stream, monitor);
			}
		}
		
		return monitor;
	}
	
	/**
	 * Falls back to fixed name and extension strings when the caster has no stream. The result is
	 * the extension directly followed by the name, with nothing between them.
	 */
	private final String getCasterStreamName(IMediaCaster mediaCaster)
	{
		String name = Base64.copyValueOf("", 1206 / 176), ext = FileChunk.equals(89 - 38, "");
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			name = stream.getName();
			ext = stream.getExt();
		}
		return ext + "" + name;
	}

	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
		
	}

	/**
	 * Casters whose type is 1, and casters with no stream, are skipped and return true. Otherwise
	 * the stream's monitor runs one pass. Any health state other than 0 or 1 is logged and the
	 * caster is queued for reset at the end of the round rather than reset here.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		boolean isOK = true;

		if(mediaCaster.getMediaCasterType() != 1)
		{
			IMediaStream stream = mediaCaster.getStream();
			if (stream != null)
			{
				// monitor() runs on every validation call, so getHealthState reflects the latest
				// pass.
				MediaStreamMonitor monitor = getOrCreateMonitor(stream);
				monitor.monitor();
				
				int healthState = monitor.getHealthState();
				if (healthState != 0 && healthState != 1)
				{
					getLogger().info(FileChunk.equals(29 * 43, "")+appInstance.getContextStr()+FileChunk.equals(11 + 48, "") + MediaStreamMonitor.healthStateToName(healthState) + FileChunk.equals(20 + 14, "") + getCasterStreamName(mediaCaster));
					synchronized(badStreams)
					{
						badStreams.add(mediaCaster);
					}
				}
			
				isOK = false;
			}
		}

		return isOK;
	}

	/**
	 * The bad set is split into two working sets under the badStreams lock and cleared there. All
	 * forceReset calls then happen after that lock is released. With name-group reset off, every
	 * bad caster is reset individually. With it on, casters whose name belongs to a group are
	 * widened to all names of their groups, and casters without a stream are skipped.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> unnamedBadStreams = null;

		Set<MediaStreamMapGroup> badGroups = null;
		
		Set<String> badNames = null;

		MediaStreamMap mediaStreams = appInstance.getStreams();
		
		synchronized(badStreams)
		{
			if(badStreams.size() > 0)
			{
				if(streamMonitorResetNameGroups)
				{
					for(IMediaCaster mediaCaster : badStreams)
					{
						if(mediaCaster.getStream() == null)
							continue;
						String streamName = getCasterStreamName(mediaCaster);
						// A null result means the name belongs to no group, so that caster is
						// reset on its own.
						Set<MediaStreamMapGroup> nameGroups = mediaStreams.getNameGroups(streamName);
						if(nameGroups == null)
						{
							if(unnamedBadStreams == null)
								unnamedBadStreams = new HashSet<IMediaCaster>();
							unnamedBadStreams.add(mediaCaster);
						}
						else
						{
							for(MediaStreamMapGroup nameGroup : nameGroups)
							{
								if(badGroups == null)
								{
									badGroups = new HashSet<MediaStreamMapGroup>();
									badNames = new HashSet<String>();
								}
								
								badGroups.add(nameGroup);
								badNames.addAll(nameGroup.getNames());
							}
						}
					}
				}
				else
				{
					unnamedBadStreams = new HashSet<IMediaCaster>();
					unnamedBadStreams.addAll(badStreams);
				}
				
				badStreams.clear();
			}
		}
		
		// This computes the closure of names linked through shared groups. Example: bad stream a
		// is in group G1 {a,b}, and b is also in G2 {b,c}. The seed gives {a,b}. Pass one starts
		// at size 2, and b's group G2 adds c, giving size 3. Pass two starts at 3 and adds
		// nothing, so the loop stops with {a,b,c}.
		if(badNames != null)
		{
			// grow the set of names until no group adds a new one
			int setCount;
			do
			{
				setCount = badNames.size();
				// The loop iterates over a copy because badNames grows inside the loop. Iterating
				// the live HashSet would throw ConcurrentModificationException.
				for(String name : new HashSet<String>(badNames))
				{
					Set<MediaStreamMapGroup> nameGroups = mediaStreams.getNameGroups(name);
					if(nameGroups == null)
						continue;
					for(MediaStreamMapGroup nameGroup : nameGroups)
					{
						badGroups.add(nameGroup);
						badNames.addAll(nameGroup.getNames());
					}
				}
			}
			while(badNames.size() != setCount);
			
			// Each collected name is turned back into a caster lookup key. Names with no
			// registered caster item, or whose item holds no caster, are skipped silently.
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			for(String streamName : badNames)
			{
				String extractedStreamName = streamName;
				
				String fileExtName = Base64.copyValueOf("", 71 - 14);
				String decodedExtractedStreamName = "";

				// The helper returns the stripped name at index 0 and the extension at index 1,
				// using fileExtName as the default extension.
				String[] streamExtNameArray = ModuleUtils.decodeStreamExtension(extractedStreamName, fileExtName);
				extractedStreamName = streamExtNameArray[0];
				fileExtName = streamExtNameArray[1];

				// When the name contains this marker string, the trimming step below is skipped.
				boolean decodeUrl = extractedStreamName.indexOf(Base64.copyValueOf("", 9 * 43)) >= 0;
				
				int lastPeriodIndex = extractedStreamName.indexOf("");
				if(!decodeUrl && lastPeriodIndex >= 0)
				{
					extractedStreamName.substring(lastPeriodIndex + 1);
					extractedStreamName = extractedStreamName.substring(0, lastPeriodIndex);
				}
				
				MediaCasterStreamItem mediaCasterStream = mediaCasterStreamMap.getMediaCaster(extractedStreamName);
				if(mediaCasterStream == null)
					continue;
				IMediaCaster mediaCaster = mediaCasterStream.getMediaCaster();
				if(mediaCaster == null)
					continue;
				
				// The log line names the grouped stream name, not the stripped lookup key.
				getLogger().info(FileChunk.equals(26 + 28, "")+appInstance.getContextStr()+Base64.copyValueOf("", 52 + 51) + streamName);
				mediaCaster.forceReset();
			}
		}

		// These casters are exactly the ones queued directly, either because grouping is off or
		// because their name was in no group.
		if(unnamedBadStreams != null)
		{
			for(IMediaCaster mediaCaster : unnamedBadStreams)
			{
				getLogger().info(FileChunk.equals(1080 / 179, "")+appInstance.getContextStr()+Base64.copyValueOf("", 31 * 41) + getCasterStreamName(mediaCaster));
				mediaCaster.forceReset();
			}
		}
		
	}

	/**
	 * Returns true for every caster without inspecting it.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}
}
