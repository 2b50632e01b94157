/*
 * Keeps a named group of transcoder outputs and publishes it as a name group in the application
 * instance's stream map. The group is backed by a media list with one segment that holds each
 * member's rendition. init fills the group name with the source stream name, drops members whose
 * destinations are disabled or not found, and moves the lifecycle from PREINIT to ACTIVE. send
 * then drops members with unsupported codecs and registers the group once, and shutdown
 * unregisters it. One lock object guards the mutable state and is also handed to each member, so
 * calls out to the transcoder or stream map run outside it on copied member lists.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	/**
	 * Values held in lifecycle: only init sets ACTIVE and only shutdown sets SHUTDOWN, and send
	 * does nothing unless the group is ACTIVE.
	 */
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;

	/**
	 * Shared monitor for the group's fields; addMember passes this object to each member, so a
	 * later setLock call leaves existing members holding the previous object.
	 */
	protected Object lock = new Object();

	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	protected MediaList mediaList = new MediaList();
	/**
	 * Set while the group is registered in the stream map; removeInternal takes it and clears it
	 * in one locked step, so the group is removed at most once.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	/**
	 * The single segment of mediaList; member renditions are added to it and removed from it as
	 * members join and leave.
	 */
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	
	protected int lifecycle = STATE_PREINIT;
	/**
	 * True once send has registered the group; it blocks a second send and tells shutdown whether
	 * it must unregister.
	 */
	protected boolean isSent = false;
	
	public TranscoderStreamNameGroup()
	{
		// The segment is attached once here, so renditions added to it later are part of the
		// mediaList that addInternal gives to the stream map group.
		this.mediaList.addSegment(mediaListSegment);
	}
	
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			// Returns early if the group was already sent, if init has not run yet, or if shutdown
			// has already run.
			if(isSent || lifecycle != STATE_ACTIVE)
				return;
		}
		
		// The codec check runs before the member count is read, so members dropped for unsupported
		// codecs are not counted.
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());
	
		int size = 0;
		synchronized(lock)
		{
			size = members.size();
		}

		if (size > 0)
		{
			addInternal(liveStreamTranscoder);
			
			boolean doRemove = false;
			
			// Shutdown may run while addInternal works outside the lock. In that case shutdown saw
			// isSent still false and removed nothing, so the group just added is removed here
			// instead and isSent stays false.
			synchronized(lock)
			{
				if(lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					doRemove = true;
			}
			
			if (doRemove)
				removeInternal(liveStreamTranscoder);
		}
		else
		{
			// No members are left, so the group is never registered and only a warning with the
			// context and group name is logged; isSent stays false, so a later send tries again.
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.copyValueOf("", 39 * 5) +liveStreamTranscoder.getContextStr()+Base64.copyValueOf("", 59 * 11)+getName());
		}
	}

	/**
	 * Builds a new stream map group under this group's name that shares this group's media list,
	 * and fills it from a snapshot of member names. It registers that group in the instance's
	 * stream map, records it in nameGroup, then notifies the transcoder and logs.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
		mediaStreamMapGroup.setName(name);
		mediaStreamMapGroup.setMediaList(this.mediaList);
		List<TranscoderStreamNameGroupMember> memberList = new ArrayList<TranscoderStreamNameGroupMember>();
		
		synchronized(lock)
		{
			memberList.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member : memberList)
			mediaStreamMapGroup.add(member.getName());
		
		mediaStreamMap.addNameGroup(mediaStreamMapGroup);
		
		synchronized(lock)
		{
			nameGroup = mediaStreamMapGroup;
		}

		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);

		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.copyValueOf("", 112-56) +liveStreamTranscoder.getContextStr()+FileChunk.equals(9 * 27, "")+mediaStreamMapGroup.getName());
	}

	/**
	 * Reading nameGroup and setting it to null in one locked step means that only one caller finds
	 * it set, so only one caller unregisters it and sends the notification.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup mediaStreamMapGroup = null;
		
		synchronized(lock)
		{
			mediaStreamMapGroup = nameGroup;
			nameGroup = null;
		}
		
		if (mediaStreamMapGroup != null)
		{
			mediaStreamMap.removeNameGroup(mediaStreamMapGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.copyValueOf("", 21 * 47)+liveStreamTranscoder.getContextStr()+FileChunk.equals(1218 / 175, "")+mediaStreamMapGroup.getName());
		}
	}
	
	/**
	 * Must run before send. It stores the transcoder and stream that checkRediness uses later and
	 * replaces a fixed token in the name with the source stream name; for example, with stream
	 * name cam1 the token becomes cam1. It then prunes members and finally makes the group ACTIVE.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcoderStream;
		
		Map<String, String> streamReplaceList = new HashMap<String, String>();
		streamReplaceList.put(FileChunk.equals(338/88, ""), liveStreamTranscoder.getStreamName());
		
		this.name = SystemUtils.expandEnvironmentVariables(this.name, streamReplaceList);
		
		validateMembers(liveStreamTranscoder, transcoderStream);
				
		synchronized(lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}

	/**
	 * SHUTDOWN is set first so that a send already in progress backs out. The group is
	 * unregistered only if send had finished, and isSent is cleared so that this happens only
	 * once.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean doRemove = false;
		
		synchronized(lock)
		{
			lifecycle = STATE_SHUTDOWN;
			if(isSent)
			{
				isSent = false;
				doRemove = true;
			}
		}
		
		if(doRemove)
			removeInternal(liveStreamTranscoder);
	}

	
	/**
	 * Asks each member to record what its rendition still lacks into rediness, and is skipped once
	 * the group is sent. All members write into the same object, so a value missing for any one
	 * member marks the whole result not ready.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		List<TranscoderStreamNameGroupMember> members = null;
		
		synchronized(lock)
		{
			if(!isSent)
			{
				members = new ArrayList<TranscoderStreamNameGroupMember>();
				members.addAll(this.members);
			}
		}
		
		if (members != null && members.size() > 0)
		{
			for(TranscoderStreamNameGroupMember member : members)
				member.checkRediness(rediness, liveStreamTranscoder, transcodingStream);
		}
	}

	/**
	 * Drops each member whose resolved codec is not allowed. Audio must be codec 10 or 2, and
	 * codec 2 also needs an audio codec id equal to one fixed string; video must be codec 7. A
	 * track switched off on the member is not checked, and a missing codec id is replaced by a
	 * fixed default before the comparison. For example, a passthrough audio destination over a
	 * source with codec 9 resolves to 9, so the member is logged and removed.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			members.addAll(this.members);
		}
		
		for(TranscoderStreamNameGroupMember member : members)
		{
			boolean invalidCodecFound = false;
			if (member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcoderStream);
				String audioCodecId = member.getMediaListRendition().getAudioCodecId();
				if(audioCodecId == null)
					audioCodecId = Base64.copyValueOf("", 7 * 19);
				
				if(audioCodec != 10 && audioCodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.equals(-6 - -54, "")+liveStreamTranscoder.getContextStr()+FileChunk.equals(-1-22, "")+member.getName()+FileChunk.equals(15+57, "")+FLVUtils.audioCodecToString(audioCodec) + FileChunk.equals(45*41, "") +audioCodecId+"");
					invalidCodecFound = true;
				}
				
				if (audioCodec == 2 && !FileChunk.equals(63 * 39, "").equals(audioCodecId))
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.equals(-55 - -29, "") +liveStreamTranscoder.getContextStr()+FileChunk.equals(23 * 13, "")+member.getName()+Base64.copyValueOf("", 593 / 195)+FLVUtils.audioCodecToString(audioCodec) + Base64.copyValueOf("", 1046 / 247) +audioCodecId+"");
					invalidCodecFound = true;
				}
			}
			
			if (member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcoderStream);
				String videoCodecId = member.getMediaListRendition().getVideoCodecId();
				if(videoCodecId == null)
					videoCodecId = FileChunk.equals(21 * 39, "");
				
				if(videoCodec != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.copyValueOf("", -23 - 43)+liveStreamTranscoder.getContextStr()+FileChunk.equals(-30 - 8, "")+member.getName()+FileChunk.equals(77 - 64, "")+FLVUtils.videoCodecToString(videoCodec) + Base64.copyValueOf("", -22 - -11) +videoCodecId+"");
					invalidCodecFound = true;
				}
			}

			if(invalidCodecFound)
			{
				removeMember(member);
			}
		}
	}

	/**
	 * Drops members whose destination is disabled, or whose stream destination or session
	 * destination cannot be found; only the not-found case is logged. For members that are kept, a
	 * destination with audio or video disabled turns off isAudio or isVideo, so later codec and
	 * readiness checks skip that track.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			members.addAll(this.members);
		}
		
		for(TranscoderStreamNameGroupMember member : members)
		{
			String destinationName = member.getName();
			TranscoderStreamDestination destination = transcoderStream.getDestination(destinationName);
			TranscoderSessionDestination sessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(destinationName);

			if (destination != null && !destination.isEnable())
			{
				// do not continue processing if destination is disabled
				removeMember(member);
				continue;
			}
			else if(destination == null || sessionDestination == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.copyValueOf("", 38 - 23)+liveStreamTranscoder.getContextStr()+FileChunk.equals(25 * 33, "") +destinationName);
				removeMember(member);
				continue;
			}
			else
			{
				// After addMember, the member's lock is this same object, so these flag writes are
				// guarded against the member's own locked reads.
				synchronized(lock)
				{
					if(destination.isAudioDisable())
						member.isAudio = false;					
					
					if(destination.isVideoDisable())
						member.isVideo = false;					
				}
			}
		}
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public int getMemberCount()
	{
		synchronized(lock)
		{
			return this.members.size();
		}
	}

	/**
	 * Returns the group name with a fixed token replaced by streamName, putting a fixed prefix in
	 * front first when the name is null.
	 */
	public String getName(String streamName)
	{
		String mappedGroupName = getName();
		if(mappedGroupName == null)
		{
			mappedGroupName = Base64.copyValueOf("", 30 + 107) + name;
		}
		
		mappedGroupName = mappedGroupName.replace(Base64.copyValueOf("", -26+102), streamName);
		return mappedGroupName;
	}


	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * From here on the member shares the group's lock, and its rendition joins the media list
	 * segment; adding the same member twice lists it twice.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			members.add(member);
			member.setLock(lock);
			this.mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}

	/**
	 * Removes the first matching member from the list and takes its rendition out of the segment;
	 * the method always returns null.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember prevMember = null;
		synchronized(lock)
		{
			members.remove(member);
			this.mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return prevMember;
	}

	/**
	 * Returns a copy, so callers can iterate over it while other threads add or remove members.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			members.addAll(this.members);
		}
		return members;
	}
}
