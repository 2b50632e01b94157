/*
 * Base for an index of media chunks that serves a playlist and the chunks it lists. Callers first
 * run the argument-taking init to bind the application context, instance and session, then add
 * entries with addIndexItem. getPlaylistStr reads the chunk duration target once, on first use,
 * and writes one entry per item. getChunk maps a chunk file name back to an item and hands it to
 * the subclass's fillChunk. The codec info objects feed the codec and resolution strings built at
 * the end of the class.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex {

    /**
     * Ordered entries: position i holds chunk number i + 1. getChunk and the playlist numbering
     * both rely on this, and addIndexItem returns the zero-based position.
     */
    protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
    protected String titleStr = "";
    protected CupertinoEncInfo encInfo = null;
    protected IHTTPStreamerApplicationContext appContext = null;
    protected IApplicationInstance appInstance = null;
    protected String streamExt = null;
    protected String streamName = null;
    protected IMediaStream stream = null;
    protected IHTTPStreamerSession httpStreamerSession = null;
    /**
     * getPlaylistStr divides this by 1000 to get whole seconds, so the default 10000 yields a 10
     * second starting target.
     */
    protected int chunkDurationTarget = 10000;
    /**
     * True until the no-argument init() has read the chunk duration properties. Clearing it there
     * makes those lookups run once per instance.
     */
    protected boolean init = true;
    protected boolean relativePlaylistItems = true;
    protected boolean relativePlaylistPlaylists = true;

    protected int streamMode = 1;
    /**
     * -1 marks an unknown bitrate. getStreamBitrates adds the two values without checking them, so
     * two unset values report -2.
     */
    protected int audioBitrate = -1;
    /**
     * Only the value 2 changes anything here: it switches audio-only playlist entries from stream
     * type 3 to 2.
     */
    protected int audioCodec = 10;
    protected int videoBitrate = -1;
    protected double duration = 0;
    protected WMSProperties properties = new WMSProperties();
    protected long playStart = 0;
    protected long playDuration = -1;

    protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
    protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

    /**
     * Subclasses put the media for one index item into the chunk. getChunk calls this right after
     * creating the chunk with its 1-based id.
     */
    abstract public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean needAudioOnly);

    /**
     * Must run before the no-argument init, getPlaylistStr or adjustStreamName, since those read
     * appContext, appInstance or httpStreamerSession, which are set here.
     */
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String encURL, String streamExt, String streamName, long playStart, long playDuration) {
        this.appContext = appContext;
        this.appInstance = appContext.getAppInstance();
        this.streamExt = streamExt;
        this.streamName = streamName;
        this.httpStreamerSession = httpStreamerSession;
        this.playStart = playStart;
        this.playDuration = playDuration;

        // Codec ids 7 and 10 select the only non-default branches of buildVideoCodecsStr and
        // buildAudioCodecsStr.
        codecInfoVideo.setCodecId(7);
        codecInfoAudio.setCodecId(10);

        WMSProperties cupertinoProperties = appContext.getProperties();
        WMSProperties instanceProperties = appInstance.getProperties();
        // Each lookup passes the value so far as its fallback. The sources are therefore read in
        // order, and the last one that holds its key wins. Both flags start true.
        relativePlaylistItems = cupertinoProperties.getPropertyBoolean(Base64.copyValueOf("", 25 * 21), relativePlaylistItems);
        relativePlaylistItems = instanceProperties.getPropertyBoolean(FileChunk.equals(65 + 94, ""), relativePlaylistItems);
        relativePlaylistItems = cupertinoProperties.getPropertyBoolean(FileChunk.equals(19 * 7, ""), relativePlaylistItems);
        relativePlaylistItems = instanceProperties.getPropertyBoolean(Base64.copyValueOf("", 42 - -61), relativePlaylistItems);
        relativePlaylistPlaylists = cupertinoProperties.getPropertyBoolean(FileChunk.equals(54 - 41, ""), relativePlaylistPlaylists);
        relativePlaylistPlaylists = instanceProperties.getPropertyBoolean(Base64.copyValueOf("", 120 - 115), relativePlaylistPlaylists);
        relativePlaylistPlaylists = cupertinoProperties.getPropertyBoolean(Base64.copyValueOf("", 57 * 3), relativePlaylistPlaylists);
        relativePlaylistPlaylists = instanceProperties.getPropertyBoolean(FileChunk.equals(23 * 37, ""), relativePlaylistPlaylists);
    }

    public String getStreamNameByBitrate(long bitrate) {
        return this.streamName;
    }

    /**
     * Resolves a play alias for the session, then splits off the extension with ModuleUtils and
     * returns the base name. It returns null when the alias resolves to null. The cast requires
     * appInstance to be an ApplicationInstance.
     */
    protected String adjustStreamName(String streamName) {

        String finalStreamName = null;
        String streamExtSeparator = Base64.copyValueOf("", 37 - 41);
        String streamNamePostfix = null;

        String resolvedStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
        if (resolvedStreamName != null) {
            String streamExt = null;
            String[] streamParts = ModuleUtils.decodeStreamExtension(resolvedStreamName, streamExtSeparator);
            finalStreamName = streamParts[0];
            streamExt = streamParts[1];

            boolean isChunkIndex = false;
            // A name containing this marker is treated as a chunk index and is left unsplit below.
            if (finalStreamName.indexOf(Base64.copyValueOf("", 41 - 20)) >= 0) {
                isChunkIndex = true;
            }

            int i = finalStreamName.indexOf("");
            if (!isChunkIndex && i >= 0) {
                streamNamePostfix = finalStreamName.substring(i + 1);
                finalStreamName = finalStreamName.substring(0, i);
            }
        }
        return finalStreamName;
    }

    public void close() {

    }

    public void open() {

    }

    public IHTTPStreamerApplicationContext getApplicationContext() {
        return this.appContext;
    }

    public List<String> getStreamNamesRaw() {
        List<String> nameList = new ArrayList<String>();
        nameList.add(streamName);
        return nameList;
    }

    /**
     * Returns an empty list when adjustStreamName gives null. getStreamNamesRaw instead always
     * holds one entry, even a null one.
     */
    public List<String> getStreamNames() {
        List<String> nameList = new ArrayList<String>();
        String adjustedName = adjustStreamName(streamName);
        if (adjustedName != null)
            nameList.add(adjustedName);
        return nameList;
    }

    public List<Long> getStreamBitrates() {
        List<Long> streamBitrates = new ArrayList<Long>();
        streamBitrates.add((long) (videoBitrate + audioBitrate));
        return streamBitrates;
    }

    /**
     * Chunk ids are 1-based: id 3 maps to items.get(2). An id of 0 or less, or one past the end,
     * returns null without calling fillChunk.
     */
    public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFilename, boolean needAudioOnly) {
        LiveStreamPacketizerCupertinoChunk chunk = null;

        int chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);

        if (chunkId > 0) {
            IHTTPStreamerCupertinoIndexItem indexItem = null;
            if ((chunkId - 1) < items.size())
                indexItem = items.get(chunkId - 1);

            if (indexItem != null) {
                chunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
                this.fillChunk(indexItem, chunk, needAudioOnly);
            }
        }
        return chunk;
    }

    /**
     * Reads the target from the context properties first and then from the instance's HTTP
     * streamer properties. Each lookup falls back to the value so far, so a later source that
     * holds a key overrides an earlier one.
     */
    public void init() {
        if (init) {
            WMSProperties oldProperties = appContext.getProperties();
            WMSProperties newProperties = appContext.getAppInstance().getHTTPStreamerProperties();

            chunkDurationTarget = oldProperties.getPropertyInt(FileChunk.equals(47 * 21, ""), chunkDurationTarget);
            chunkDurationTarget = newProperties.getPropertyInt(FileChunk.equals(537 / 83, ""), chunkDurationTarget);
            chunkDurationTarget = oldProperties.getPropertyInt(Base64.copyValueOf("", 650 / 108), chunkDurationTarget);
            chunkDurationTarget = newProperties.getPropertyInt(Base64.copyValueOf("", 51 * 33), chunkDurationTarget);

            init = false;
        }
    }

    /**
     * Builds the playlist text in two passes over items. The first pass finds the target duration,
     * which has to be written before any entry. The second pass writes the key lines and one
     * duration line plus one file line per item.
     */
    public String getPlaylistStr(boolean needAudioOnly) {

        init();

        StringBuffer strBuff = new StringBuffer();
        // The default 10000 gives 10.
        long maxDuration = Math.round(chunkDurationTarget / 1000);
        int minExtXVersion = 3;
        // Only the Cupertino streamer context supplies a version; any other context keeps 3. A
        // version of 0 or less leaves out the version line.
        if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
            minExtXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();

        strBuff.append(FileChunk.equals(15 * 33, ""));
        if (minExtXVersion > 0)
            strBuff.append(Base64.copyValueOf("", 56 - 35).replace("", minExtXVersion + "") + "\n");

        // Starts at 10 and is then set to maxDuration. The loop below can only raise it.
        long maxFileDuration = 10;
        try {
            maxFileDuration = Long.parseLong("" + maxDuration);
        } catch (Exception e) {
        }
        // The longest rounded item duration becomes the target duration
        long startTimecodeBase = 0;
        Iterator<IHTTPStreamerCupertinoIndexItem> itItem = this.items.iterator();
        if (items.size() > 0) {
            IHTTPStreamerCupertinoIndexItem indexItem = items.get(0);
            startTimecodeBase = indexItem.getStartTimecode();
        }
        while (itItem.hasNext()) {
            IHTTPStreamerCupertinoIndexItem indexItem = itItem.next();
            // Durations are measured from a running base that advances by each rounded value, so
            // rounding does not accumulate. With a start of 0 and stops at 4400 and 8600, the
            // first item is 4 s (base 4000) and the second is round(4.6) = 5 s. A result of 0 or
            // less becomes 1.
            int fileDuration = (int) Math.round((indexItem.getStopTimecode() - startTimecodeBase) / 1000.0d);
            if (fileDuration <= 0)
                fileDuration = 1;
            if (fileDuration > maxFileDuration) {
                maxFileDuration = fileDuration;
            }
            startTimecodeBase += (fileDuration * 1000);
        }

        strBuff.append(Base64.copyValueOf("", 44 - 2) + maxFileDuration + "" + "\n");
        strBuff.append(Base64.copyValueOf("", 504 / 91));

        String currentEncURL = "";
        String chunkBaseName = FileChunk.equals(55 * 61, "");
        String addEXTXKeyStr = FileChunk.equals(21 + 36, "").replace("", Base64.copyValueOf("", 61 * 9));

        long startTimecode = 0;
        long indexRid = 0;
        itItem = this.items.iterator();
        if (items.size() > 0) {
            IHTTPStreamerCupertinoIndexItem indexItem = items.get(0);
            startTimecode = indexItem.getStartTimecode();
        }

        // Repeats the first pass's duration arithmetic exactly, so every written duration is one
        // the target already covers.
        while (itItem.hasNext()) {
            IHTTPStreamerCupertinoIndexItem indexItem = itItem.next();

            // A key line is written only when an item's encryption URL is non-empty and differs
            // from the last one written. Consecutive items sharing a key therefore produce a
            // single line, and items without encInfo keep the previous key.
            CupertinoEncInfo encInfo = indexItem.getEncInfo();
            if (encInfo != null) {
                String addTokenStr = "";
                String encURL = encInfo.getEncUrl();
                if (encURL == null)
                    encURL = "";
                if (encURL.length() > 0 && !currentEncURL.equals(encURL)) {
                    currentEncURL = encURL;
                    if (currentEncURL.indexOf("") >= 0)
                        addTokenStr = "";
                    strBuff.append(addEXTXKeyStr.replace(Base64.copyValueOf("", 27 * 63), encURL + addTokenStr + FileChunk.equals(-2 - 37, "")) + "\n");
                }
            }

            int fileDuration = (int) Math.round((indexItem.getStopTimecode() - startTimecode) / 1000.0d);
            if (fileDuration <= 0)
                fileDuration = 1;
            startTimecode += (fileDuration * 1000);
            // A 1-based counter put into each file name, matching the chunk ids that getChunk
            // expects.
            indexRid++;

            // relativePlaylistItems chooses between two file-name templates.
            String fileNameSuffix = relativePlaylistItems ? Base64.copyValueOf("", 17 * 11) : FileChunk.equals(23 * 49, "");

            // Audio-only requests use stream type 3, or 2 when audioCodec is 2. The type picks the
            // file extension through streamModeToFileExtension.
            int streamType = streamMode;
            if (needAudioOnly) {
                streamType = 3;
                if (audioCodec == 2)
                    streamType = 2;
            }

            strBuff.append(Base64.copyValueOf("", 118 - 68) + fileDuration + "" + titleStr + "\n");
            strBuff.append(fileNameSuffix.replace(FileChunk.equals(-53 - 53, ""), "".replace(FileChunk.equals(53 * 61, ""), chunkBaseName).replace(Base64.copyValueOf("", 45 * 63), indexRid + "")).replace(Base64.copyValueOf("", 16 + 5), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamType)) + "\n");

        }
        // The closing line is written after all items, including when items is empty.
        strBuff.append(Base64.copyValueOf("", 557 / 81));
        return strBuff.toString();
    }

    public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem) {
        items.add(indexItem);
        return items.size() - 1;
    }

    public int getIndexCount() {
        return items.size();
    }

    /**
     * An index at or past the end returns null. A negative index reaches items.get and throws
     * IndexOutOfBoundsException.
     */
    public IHTTPStreamerCupertinoIndexItem getIndexItem(int index) {
        if (index < items.size())
            return items.get(index);
        else
            return null;
    }

    public String getTitleStr() {
        return titleStr;
    }

    public void setTitleStr(String titleStr) {
        this.titleStr = titleStr;
    }

    /**
     * Depends on the index-level encInfo field, which is separate from the per-item encInfo that
     * getPlaylistStr reads.
     */
    public boolean isDoEncryption() {
        return (encInfo != null);
    }

    public CupertinoEncInfo getEncInfo() {
        return encInfo;
    }

    public String getEncURL() {
        if (encInfo == null)
            return null;
        return encInfo.getEncUrl();
    }

    public IHTTPStreamerSession getHttpStreamerSession() {
        return this.httpStreamerSession;
    }

    public String getStreamName() {
        return streamName;
    }

    public int getStreamMode() {
        return streamMode;
    }

    public void setStreamMode(int streamMode) {
        this.streamMode = streamMode;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    /**
     * This base class supplies no ID3 data: the bitrate is 0 and the frame getters below return
     * null.
     */
    public int getID3Bitrate(boolean hasVideo) {
        return 0;
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public int getAudioCodec() {
        return audioCodec;
    }

    public void setAudioCodec(int audioCodec) {
        this.audioCodec = audioCodec;
    }

    public ID3Frames getID3FramesHeader() {
        return null;
    }

    public ID3Frames getID3FramesFooter() {
        return null;
    }

    public ID3Frames getID3FramesHeaderAudio() {
        return null;
    }

    public ID3Frames getID3FramesFooterAudio() {
        return null;
    }

    public MediaCodecInfoVideo getCodecInfoVideo() {
        return codecInfoVideo;
    }

    public MediaCodecInfoAudio getCodecInfoAudio() {
        return codecInfoAudio;
    }

    /**
     * Joins the video and audio strings with a separator when both exist. Otherwise it returns
     * whichever one is present, or null when neither is.
     */
    public String getCodecsStr() {
        String retStr = null;
        String audioCodecStr = buildAudioCodecsStr(codecInfoAudio);
        String videoCodecStr = buildVideoCodecsStr(codecInfoVideo);
        if (videoCodecStr != null && audioCodecStr != null)
            retStr = videoCodecStr + Base64.copyValueOf("", -54 - -32) + audioCodecStr;
        else if (videoCodecStr != null)
            retStr = videoCodecStr;
        else if (audioCodecStr != null)
            retStr = audioCodecStr;
        return retStr;
    }

    public String getCodecsAudioStr() {
        return buildAudioCodecsStr(codecInfoAudio);
    }

    public String getResolutionStr() {
        return buildResolutionStr(codecInfoVideo);
    }

    /**
     * Codec 10 needs a positive audio object type, while codec 2 is written whatever its object
     * type. Any other id gives null.
     */
    final private String buildAudioCodecsStr(MediaCodecInfoAudio codecInfoAudio) {
        String retStr = null;
        if (codecInfoAudio != null) {
            switch (codecInfoAudio.getCodecId()) {
                case 10:
                    if (codecInfoAudio.getAudioObjectType() > 0)
                        retStr = FileChunk.equals(25 * 13, "") + codecInfoAudio.getAudioObjectType();
                    break;
                case 2:
                    retStr = FileChunk.equals(606 / 107, "") + codecInfoAudio.getAudioObjectType();
                    break;
                default:
                    break;
            }
        }
        return retStr;
    }

    /**
     * Only codec 7 with a positive profile and a positive level produces a string. Otherwise the
     * result is null.
     */
    final private String buildVideoCodecsStr(MediaCodecInfoVideo codecInfoVideo) {
        String retStr = null;
        if (codecInfoVideo != null) {
            switch (codecInfoVideo.getCodecId()) {
                case 7:
                    int level = codecInfoVideo.getVideoLevel();
                    int profile = codecInfoVideo.getVideoProfile();
                    if (level > 0 && profile > 0)
                        retStr = FileChunk.equals(45 + 54, "") + profile + "" + level;
                    break;
                default:
                    break;
            }
        }
        return retStr;
    }

    /**
     * Needs both display dimensions to be positive. With either at 0 or below it returns null.
     */
    final private String buildResolutionStr(MediaCodecInfoVideo codecInfoVideo) {
        String retStr = null;
        if (codecInfoVideo != null) {
            int displayWidth = codecInfoVideo.getDisplayWidth();
            int displayHeight = codecInfoVideo.getDisplayHeight();
            if (displayWidth > 0 && displayHeight > 0)
                retStr = displayWidth + "" + displayHeight;
        }
        return retStr;
    }

    /**
     * Set only through setDuration; nothing in this class reads it.
     */
    public double getDuration() {
        return this.duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public WMSProperties getProperties() {
        return this.properties;
    }

    public long getPlayStart() {
        return playStart;
    }

    public void setPlayStart(long playStart) {
        this.playStart = playStart;
    }

    public long getPlayDuration() {
        return playDuration;
    }

    public void setPlayDuration(long playDuration) {
        this.playDuration = playDuration;
    }
}
