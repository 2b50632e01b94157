/*
 * Mutable per-player state for file playback, mostly plain fields behind getters and setters.
 * reset clears the per-node state when a new node starts. Fields that span nodes keep their
 * values, among them firstStream, lastTC, startTCOffset, realStartTime, the seek request and
 * seekTypes. enterReader and leaveReader bracket a reader's write pass, and setInterruptPlay
 * raises breakLoop only inside one, for a loop checking isBreakLoop. The codec compare methods
 * tell a sender whether a config differs from the last one stored.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The play position and send state of a PlaylistPlayer: which node plays, the timecodes
 * sent so far, the pending seek, the codec configs last sent, and the write control and
 * results that the media readers use while writing packets.
 */
public class PlaylistCursor
{
	private PlaylistNode node = null;
	/**
	 * Created once and reset in place by reset, so references returned by getWriteControl and
	 * getWriteResults stay valid across nodes.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	/**
	 * Null means normal speed; calcTCAdj scales timecodes only when the multiplier is above 1.
	 */
	private FastPlaySettings fastPlaySettings = null;

	private boolean firstStream = true;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	/**
	 * Starts true, and reset sets it true again for every new node.
	 */
	private boolean waitForKeyFrame = true;
	private boolean seeking = false;
	/**
	 * These three start true and reset sets all of them back to true for each node.
	 */
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private boolean lastAudioWasZero = false;
	private boolean videoCanDFrame = false;
	private boolean videoCanPFrame = false;

	/**
	 * inReader marks a reader pass under way. breakLoop can only turn true while it is set, and
	 * enterReader and leaveReader both clear it, so a request never carries over into the next
	 * pass.
	 */
	private boolean inReader = false;
	private boolean breakLoop = false;

	/**
	 * startTC is the base that calcTCAdj scales from; reset zeroes it along with realStartTC.
	 */
	private long startTC = 0;
	private long realStartTC = 0;
	private long startTCOffset = 0;
	/**
	 * -1 marks no end timecode; reset restores -1.
	 */
	private long endTC = -1;
	/**
	 * lastTC is not cleared by reset, so it carries from one node to the next; getLastTCAdj maps
	 * it through calcTCAdj.
	 */
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastVideoFastTC = 0;
	private long lastBroadcastTC = 0;
	/**
	 * -1 marks no forced video timecode; reset restores -1.
	 */
	private long forceVideoTC = -1;
	/**
	 * Left untouched by reset, unlike the timecodes above it.
	 */
	private long realStartTime = 0;
	private int lastSendBufferTime = 0;
	/**
	 * Raised by incSendSeqCount, zeroed by reset at each node.
	 */
	private int sendSeqCount = 0;

	/**
	 * The seek request starts at SEEKTYPE_NONE with targets of 1, and reset leaves type, targets
	 * and locations alone; it clears only the two seek stream positions.
	 */
	private int seekType = PlaylistPlayer.SEEKTYPE_NONE;
	private int seekTarget = 1;
	private int seekVideoTarget = 1;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	/**
	 * Filled by addSeekType and emptied only by clearSeekTypes; getSeekTypes returns this list
	 * itself, not a copy, so callers changing it change the cursor's state.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;

	/**
	 * -1 marks no sample description seen; resetSampleDesc restores both, and reset calls it.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	/**
	 * Last codec config bytes stored per track; null means none yet, so the next compare always
	 * reports a change.
	 */
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;

	/**
	 * Bumped per packet and zeroed by resetPacketCounts, which reset also calls.
	 */
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;

	/**
	 * Starts a new node: clears the per-node timecodes, seek and codec state.
	 */
	public void reset()
	{
		// lastTC, startTCOffset and realStartTime are deliberately absent from this list, so they
		// survive a node change.
		startTC = 0;
		realStartTC = 0;
		endTC = -1;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastVideoFastTC = 0;
		lastBroadcastTC = 0;
		forceVideoTC = -1;
		sendSeqCount = 0;
		lastSendBufferTime = 0;
		waitForKeyFrame = true;
		sendAbsAudioTC = true;
		sendAbsVideoTC = true;
		sendAbsBroadcastTC = true;
		seekStartStreamPos = null;
		seekVideoStreamPos = null;
		resetSampleDesc();
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
		resetPacketCounts();
		// Both are cleared in place; the write control keeps its chunk size because its own reset
		// does not touch it.
		writeControl.reset();
		writeResults.reset();
	}

	public void enterReader()
	{
		inReader = true;
		breakLoop = false;
	}

	public void leaveReader()
	{
		inReader = false;
		breakLoop = false;
	}

	/**
	 * Asks the play loop that is running now to stop at its next check.
	 */
	public void setInterruptPlay()
	{
		// Outside a reader pass the call does nothing, so an interrupt arriving between passes is
		// dropped rather than stopping the next pass.
		if (inReader)
			breakLoop = true;
	}

	public boolean isBreakLoop()
	{
		return breakLoop;
	}

	/**
	 * Maps a stream timecode to the clock: in fast play the stream advances
	 * multiplier times faster than the clock from the start timecode.
	 */
	public long calcTCAdj(long timecode)
	{
		// Example: startTC 1000, multiplier 4, timecode 9000 gives 1000 + 8000 / 4 = 3000. With no
		// settings or a multiplier of 1 or less the timecode returns unchanged.
		if (fastPlaySettings != null && fastPlaySettings.getMultiplier() > 1)
			return startTC + (long)((timecode - startTC) / fastPlaySettings.getMultiplier());
		return timecode;
	}

	public long getLastTCAdj()
	{
		// Same fast-play mapping applied to lastTC.
		return calcTCAdj(lastTC);
	}

	public boolean compareAndSetAudioCodecConfig(byte[] config)
	{
		// Returns false only when old and new are both non-null and equal byte for byte. Otherwise
		// it stores the new config, even a null one, and returns true. So passing null always
		// reports a change and clears the stored value.
		if (config != null && lastAudioCodecConfig != null && Arrays.equals(config, lastAudioCodecConfig))
			return false;
		lastAudioCodecConfig = config;
		return true;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] config)
	{
		// Same rule as the audio version, kept separately for the video track.
		if (config != null && lastVideoCodecConfig != null && Arrays.equals(config, lastVideoCodecConfig))
			return false;
		lastVideoCodecConfig = config;
		return true;
	}

	public void setLastAudioCodecConfig(byte[] config)
	{
		// Stores without comparing; the next compareAndSetAudioCodecConfig checks against this
		// value.
		lastAudioCodecConfig = config;
	}

	public void setLastVideoCodecConfig(byte[] config)
	{
		// Stores without comparing; the next video compare checks against this value.
		lastVideoCodecConfig = config;
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public void addSeekType(int type)
	{
		// Appends; duplicates are kept in the order added.
		seekTypes.add(new Integer(type));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	public void incLastVideoFastTC(long value)
	{
		// Adds to the running value instead of replacing it; reset sets it back to 0.
		lastVideoFastTC += value;
	}

	/**
	 * The accessors below store and return references as they are, with no checks, so arrays and
	 * stream positions are shared with the caller.
	 */
	public PlaylistNode getNode() { return node; }
	public void setNode(PlaylistNode node) { this.node = node; }
	public PlaylistWriteControl getWriteControl() { return writeControl; }
	public PlaylistReaderWriteResults getWriteResults() { return writeResults; }
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings) { this.fastPlaySettings = fastPlaySettings; }

	public boolean isFirstStream() { return firstStream; }
	public void setFirstStream(boolean firstStream) { this.firstStream = firstStream; }
	public boolean isPlaylistReset() { return playlistReset; }
	public void setPlaylistReset(boolean playlistReset) { this.playlistReset = playlistReset; }
	public boolean isStartPlaying() { return startPlaying; }
	public void setStartPlaying(boolean startPlaying) { this.startPlaying = startPlaying; }
	public boolean isFillBuffer() { return fillBuffer; }
	public void setFillBuffer(boolean fillBuffer) { this.fillBuffer = fillBuffer; }
	public boolean isDelayedFillBuffer() { return delayedFillBuffer; }
	public void setDelayedFillBuffer(boolean delayedFillBuffer) { this.delayedFillBuffer = delayedFillBuffer; }
	public boolean isWaitForKeyFrame() { return waitForKeyFrame; }
	public void setWaitForKeyFrame(boolean waitForKeyFrame) { this.waitForKeyFrame = waitForKeyFrame; }
	public void setSeeking(boolean seeking) { this.seeking = seeking; }
	public boolean isSendAbsAudioTC() { return sendAbsAudioTC; }
	public void setSendAbsAudioTC(boolean sendAbsAudioTC) { this.sendAbsAudioTC = sendAbsAudioTC; }
	public boolean isSendAbsVideoTC() { return sendAbsVideoTC; }
	public void setSendAbsVideoTC(boolean sendAbsVideoTC) { this.sendAbsVideoTC = sendAbsVideoTC; }
	public boolean isSendAbsBroadcastTC() { return sendAbsBroadcastTC; }
	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC) { this.sendAbsBroadcastTC = sendAbsBroadcastTC; }
	public void setLastAudioWasZero(boolean lastAudioWasZero) { this.lastAudioWasZero = lastAudioWasZero; }
	public void setVideoCanDFrame(boolean videoCanDFrame) { this.videoCanDFrame = videoCanDFrame; }
	public void setVideoCanPFrame(boolean videoCanPFrame) { this.videoCanPFrame = videoCanPFrame; }

	public long getStartTC() { return startTC; }
	/**
	 * Moving startTC moves the point calcTCAdj scales from, which shifts every fast-play timecode
	 * after it.
	 */
	public void setStartTC(long startTC) { this.startTC = startTC; }
	public void setRealStartTC(long realStartTC) { this.realStartTC = realStartTC; }
	public long getStartTCOffset() { return startTCOffset; }
	public void setStartTCOffset(long startTCOffset) { this.startTCOffset = startTCOffset; }
	public long getEndTC() { return endTC; }
	public void setEndTC(long endTC) { this.endTC = endTC; }
	public long getLastTC() { return lastTC; }
	public void setLastTC(long lastTC) { this.lastTC = lastTC; }
	public long getLastAudioTC() { return lastAudioTC; }
	public void setLastAudioTC(long lastAudioTC) { this.lastAudioTC = lastAudioTC; }
	public long getLastVideoTC() { return lastVideoTC; }
	public void setLastVideoTC(long lastVideoTC) { this.lastVideoTC = lastVideoTC; }
	public long getLastVideoFastTC() { return lastVideoFastTC; }
	public void setLastVideoFastTC(long lastVideoFastTC) { this.lastVideoFastTC = lastVideoFastTC; }
	public long getLastBroadcastTC() { return lastBroadcastTC; }
	public void setLastBroadcastTC(long lastBroadcastTC) { this.lastBroadcastTC = lastBroadcastTC; }
	public long getForceVideoTC() { return forceVideoTC; }
	public void setForceVideoTC(long forceVideoTC) { this.forceVideoTC = forceVideoTC; }
	public long getRealStartTime() { return realStartTime; }
	public void setRealStartTime(long realStartTime) { this.realStartTime = realStartTime; }
	public int getLastSendBufferTime() { return lastSendBufferTime; }
	public void setLastSendBufferTime(int lastSendBufferTime) { this.lastSendBufferTime = lastSendBufferTime; }
	public int getSendSeqCount() { return sendSeqCount; }
	public void setSendSeqCount(int sendSeqCount) { this.sendSeqCount = sendSeqCount; }

	public int getSeekType() { return seekType; }
	public void setSeekType(int seekType) { this.seekType = seekType; }
	public int getSeekTarget() { return seekTarget; }
	public void setSeekTarget(int seekTarget) { this.seekTarget = seekTarget; }
	public int getSeekVideoTarget() { return seekVideoTarget; }
	public void setSeekVideoTarget(int seekVideoTarget) { this.seekVideoTarget = seekVideoTarget; }
	public long getSeekReqLocation() { return seekReqLocation; }
	public void setSeekReqLocation(long seekReqLocation) { this.seekReqLocation = seekReqLocation; }
	public long getSeekResLocation() { return seekResLocation; }
	public void setSeekResLocation(long seekResLocation) { this.seekResLocation = seekResLocation; }
	public IMediaReaderStreamPosition getSeekStartStreamPos() { return seekStartStreamPos; }
	public void setSeekStartStreamPos(IMediaReaderStreamPosition pos) { this.seekStartStreamPos = pos; }
	public IMediaReaderStreamPosition getSeekVideoStreamPos() { return seekVideoStreamPos; }
	public void setSeekVideoStreamPos(IMediaReaderStreamPosition pos) { this.seekVideoStreamPos = pos; }

	public long getAudioSampleDesc() { return audioSampleDesc; }
	public void setAudioSampleDesc(long audioSampleDesc) { this.audioSampleDesc = audioSampleDesc; }
	public long getVideoSampleDesc() { return videoSampleDesc; }
	public void setVideoSampleDesc(long videoSampleDesc) { this.videoSampleDesc = videoSampleDesc; }
}
