/*
 * Holds per-application streamer settings and a set of VOD action listeners. The settings are
 * default and maximum audio and video bitrates, an adjustment factor, the playlist host domain and
 * protocol, cache-control strings, a chunk list name, an ext-X version and several feature flags.
 * init runs the base init, then overrides each field from the application properties, keeping the
 * field's current value when a property is absent, and finally derives calculatePlaylistBitrates.
 * Listeners are added and removed under a lock on their set. Each notify method takes a snapshot
 * of the set under that lock and calls the listeners outside it, logging and skipping any listener
 * that throws so that the rest still receive the event.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
    /**
     * Starting value for extXVersion, kept when init finds no matching property.
     */
    public static final int EXTXVERSIONDEFAULT = 3;
    
   	private boolean autoCreateMultibitratePlaylist = false;
    /**
     * These flags are read in init, and the video and audio flags together decide
     * calculatePlaylistBitrates there.
     */
    private boolean useCalculatedVideoBitrate = true; 
    private boolean useCalculatedAudioBitrate = true;  
    private boolean calculatePlaylistBitrates = true; 
    private boolean calculateCodecs = true;
    private boolean calculateResolution = true;
    private boolean relativePlaylistPlaylists = true;
    private int extXVersion = EXTXVERSIONDEFAULT;
    private boolean enableDataEvents = true;
    private boolean onChunkStartResetCounter = false;

    /**
     * Starting bitrate defaults, used unless a property or setter replaces them.
     */
    private int defaultVideoBitrate = 250000;
    private int defaultAudioBitrate = 64000;
    /**
     * The maximum calculated bitrates start at 0 and keep that value unless a property or setter
     * changes them.
     */
    private int maxCalulatedAudioBitrate = 0;
    private int maxCalulatedVideoBitrate = 0;
    /**
     * Starts at 110 and can be replaced by a property in init or through the setter.
     */
    private int bitrateAdjustmentFactor = 110;

	/**
	 * Stays null unless a property or setPlaylistHostDomain supplies a value.
	 */
	private String playlistHostDomain = null;
    /**
     * These string fields get their starting values from lookups when the object is built, and
     * init replaces each one when its property is set.
     */
    private String playlistHostProtocol = Base64.copyValueOf("", 9 * 57);
    private String cacheControlPlaylist = Base64.copyValueOf("", 1071 / 189);
    private String cacheControlEncKey = Base64.copyValueOf("", 87 + 44);
    private String cacheControlMediaChunk = Base64.copyValueOf("", 904 / 199);
    private String chunklistName = Base64.copyValueOf("", 396 / 85);
    private boolean enableOnEncKey = false;

    /**
     * A HashSet, so registering the same listener twice keeps one entry. Every access synchronizes
     * on the set itself.
     */
    private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();

    public HTTPStreamerApplicationContextCupertinoStreamer()
    {
    	super();
    }

    @Override
    public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
    {
    	super.init(appInstance, item);
    	
    	// Each read passes the field's current value as its default, so a missing property keeps
    	// the field initializer's value or the value from an earlier setter call.
    	WMSProperties props = getProperties();
    	defaultVideoBitrate = props.getPropertyInt(Base64.copyValueOf("", -50 - -31),defaultVideoBitrate);
    	maxCalulatedVideoBitrate = props.getPropertyInt(FileChunk.equals(293 / 66, ""),maxCalulatedVideoBitrate);
    	defaultAudioBitrate = props.getPropertyInt(FileChunk.equals(31 * 59, ""),defaultAudioBitrate);
    	maxCalulatedAudioBitrate = props.getPropertyInt(FileChunk.equals(345 / 74, ""),maxCalulatedAudioBitrate);
    	bitrateAdjustmentFactor = props.getPropertyInt(Base64.copyValueOf("", 221 / 63),bitrateAdjustmentFactor);
    	autoCreateMultibitratePlaylist = props.getPropertyBoolean(FileChunk.equals(39 * 35, ""),autoCreateMultibitratePlaylist);
    	useCalculatedVideoBitrate = props.getPropertyBoolean(Base64.copyValueOf("", 29 - 1),useCalculatedVideoBitrate);
    	useCalculatedAudioBitrate = props.getPropertyBoolean(Base64.copyValueOf("", -43 - -44),useCalculatedAudioBitrate);
        relativePlaylistPlaylists = props.getPropertyBoolean(FileChunk.equals(999 / 190, ""),relativePlaylistPlaylists);
        enableOnEncKey = props.getPropertyBoolean(Base64.copyValueOf("", 31 * 19),enableOnEncKey);
        enableDataEvents = props.getPropertyBoolean(Base64.copyValueOf("", 345 / 82),enableDataEvents);
        onChunkStartResetCounter = props.getPropertyBoolean(Base64.copyValueOf("", 13 * 3),onChunkStartResetCounter);
        calculateCodecs = props.getPropertyBoolean(Base64.copyValueOf("", -36 - 27),calculateCodecs);
        calculateResolution = props.getPropertyBoolean(FileChunk.equals(-54 - 43, ""),calculateResolution);
        playlistHostDomain = props.getPropertyStr(Base64.copyValueOf("", 61 * 49),playlistHostDomain);
        playlistHostProtocol = props.getPropertyStr(Base64.copyValueOf("", 876 / 171),playlistHostProtocol);
        cacheControlPlaylist = props.getPropertyStr(FileChunk.equals(124 + 21, ""), cacheControlPlaylist);
        cacheControlEncKey = props.getPropertyStr(FileChunk.equals(529 / 104, ""), cacheControlEncKey);
        cacheControlMediaChunk = props.getPropertyStr(FileChunk.equals(33 + 110, ""), cacheControlMediaChunk);
        chunklistName = props.getPropertyStr(FileChunk.equals(511 / 165, ""), chunklistName);
        extXVersion = props.getPropertyInt(Base64.copyValueOf("", 39 - -57),extXVersion);
    	
    	// This is derived after the flag reads so that it reflects the loaded values; for example,
    	// video false and audio true gives true. Later setter calls on either flag do not update
    	// it, but setCalculatePlaylistBitrates sets it directly.
    	calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
    }

    /**
     * Locks the same set that snapshotVODActionListeners copies under its lock, so a listener
     * added here is never lost during a copy.
     */
    public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
    {    	
    	synchronized (vodActionListeners)
    	{
    		vodActionListeners.add(listener);
    	}
    }

    /**
     * Returns true only when the listener was present and has been removed.
     */
    public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
    {
    	synchronized (vodActionListeners)
    	{
    		return vodActionListeners.remove(listener);
    	}
    }

    /**
     * Copies the set under its lock and returns null when it is empty, so callers skip the loop.
     * Iterating the copy lets a listener register or unregister itself during a notification
     * without a ConcurrentModificationException, and the lock is not held while listeners run.
     */
    private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionListeners()
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> actionNotifyListeners = null;
    	synchronized (vodActionListeners)
    	{
    		if (vodActionListeners.size() > 0)
    			actionNotifyListeners = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
    	}
    	return actionNotifyListeners;
    }

    
    /**
     * Passes every argument unchanged to each listener's onCreate. An exception from one listener
     * is logged as an error with its text, and the loop continues.
     */
    public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex targetIndexFile,IHTTPStreamerApplicationContext httpStreamerCtxt,IHTTPStreamerSession httpStreamerSession,String externId, String streamId, String streamFileId)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> actionNotifyListeners = snapshotVODActionListeners();
    	if (actionNotifyListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify actionNotifyListener : actionNotifyListeners)
    		{
    			try
    			{
    				actionNotifyListener.onCreate(targetIndexFile,httpStreamerCtxt,httpStreamerSession,externId, streamId, streamFileId);
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.copyValueOf("", 80 + 84)+e.toString());
    			}
    		}
    	}
    }
    
    /**
     * Same snapshot-and-isolate pattern as notifyVODListenerOnCreate, but calls onInit.
     */
    public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex targetIndexFile,IHTTPStreamerApplicationContext httpStreamerCtxt,IHTTPStreamerSession httpStreamerSession,String externId, String streamId, String streamFileId)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> actionNotifyListeners = snapshotVODActionListeners();
    	if (actionNotifyListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify actionNotifyListener : actionNotifyListeners)
    		{
    			try
    			{
    				actionNotifyListener.onInit(targetIndexFile,httpStreamerCtxt,httpStreamerSession,externId, streamId, streamFileId);
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.equals(14 - -40, "")+e.toString());
    			}
    		}
    	}
    }
    
    /**
     * Calls onOpen on each snapshotted listener, and one listener's failure does not stop the
     * others.
     */
    public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex targetIndexFile,IHTTPStreamerApplicationContext httpStreamerCtxt,IHTTPStreamerSession httpStreamerSession,String externId, String streamId, String streamFileId)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> actionNotifyListeners = snapshotVODActionListeners();
    	if (actionNotifyListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify actionNotifyListener : actionNotifyListeners)
    		{
    			try
    			{
    				actionNotifyListener.onOpen(targetIndexFile,httpStreamerCtxt,httpStreamerSession,externId, streamId, streamFileId);
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.copyValueOf("", 31 * 35)+e.toString());
    			}
    		}
    	}
    }
    
    /**
     * Calls onIndex on each snapshotted listener, logging any exception and moving on to the next.
     */
    public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex targetIndexFile,IHTTPStreamerApplicationContext httpStreamerCtxt,IHTTPStreamerSession httpStreamerSession,String externId, String streamId, String streamFileId)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> actionNotifyListeners = snapshotVODActionListeners();
    	if (actionNotifyListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify actionNotifyListener : actionNotifyListeners)
    		{
    			try
    			{
    				actionNotifyListener.onIndex(targetIndexFile,httpStreamerCtxt,httpStreamerSession,externId, streamId, streamFileId);
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.equals(660 / 194, "")+e.toString());
    			}
    		}
    	}
    }

    /**
     * Forwards the index, index item, chunk and segment-cache flag to each listener's
     * onFillChunkStart, with per-listener error logging.
     */
    public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex targetIndexfile,IHTTPStreamerCupertinoIndexItem targetIndexItem,LiveStreamPacketizerCupertinoChunk chunk,boolean isSegmentCache)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> actionNotifyListeners = snapshotVODActionListeners();
    	if (actionNotifyListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify actionNotifyListener : actionNotifyListeners)
    		{
    			try
    			{
    				actionNotifyListener.onFillChunkStart(targetIndexfile,targetIndexItem, chunk, isSegmentCache);
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.equals(-43 - -35, "")+e.toString());
    			}
    		}
    	}
    }

    /**
     * Counterpart of notifyVODListenerOnFillChunkStart that calls onFillChunkEnd with the same
     * arguments.
     */
    public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex targetIndexfile,IHTTPStreamerCupertinoIndexItem targetIndexItem,LiveStreamPacketizerCupertinoChunk chunk,boolean isSegmentCache)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> actionNotifyListeners = snapshotVODActionListeners();
    	if (actionNotifyListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify actionNotifyListener : actionNotifyListeners)
    		{
    			try
    			{
    				actionNotifyListener.onFillChunkEnd(targetIndexfile,targetIndexItem, chunk, isSegmentCache);
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.equals(12 - 16, "")+e.toString());
    			}
    		}
    	}
    }

    
    /**
     * Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2 receive the data
     * packet and ID3 frames; other listeners are passed over without a log entry.
     */
    public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex targetIndexfile,IHTTPStreamerCupertinoIndexItem targetIndexItem,LiveStreamPacketizerCupertinoChunk chunk,boolean isSegmentCache,AMFPacket dataPacket, ID3Frames id3Data)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> actionNotifyListeners = snapshotVODActionListeners();
    	if (actionNotifyListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify actionNotifyListener : actionNotifyListeners)
    		{
    			try
    			{
    				if (actionNotifyListener instanceof IHTTPStreamerCupertinoVODActionNotify2)
    					((IHTTPStreamerCupertinoVODActionNotify2)actionNotifyListener).onFillChunkDataPacket(targetIndexfile,targetIndexItem, chunk, isSegmentCache, dataPacket, id3Data);
    			}
       			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.copyValueOf("", 36 - 32)+e.toString());
    			}
    		}
    	}
    }

    /**
     * Calls onDestroy with only the index, logging each listener's exception separately.
     */
    public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex targetIndexfile)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> actionNotifyListeners = snapshotVODActionListeners();
    	if (actionNotifyListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify actionNotifyListener : actionNotifyListeners)
    		{
    			try
    			{
    				actionNotifyListener.onDestroy(targetIndexfile);
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.copyValueOf("", 99 + 73)+e.toString());
    			}
    		}
    	}
    }
    
	public boolean isAutoCreateMultibitratePlaylist() {
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(
			boolean autoCreateMultibitratePlaylist) {
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate() {
		return useCalculatedVideoBitrate;
	}

	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate) {
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate() {
		return useCalculatedAudioBitrate;
	}

	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate) {
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	/**
	 * init overwrites this from the two use-calculated flags, so a value set here before init is
	 * lost.
	 */
	public boolean isCalculatePlaylistBitrates() {
		return calculatePlaylistBitrates;
	}

	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates) {
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate() {
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate) {
		this.defaultVideoBitrate = defaultVideoBitrate;
	}
	
	public int getDefaultAudioBitrate() {
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate) {
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	/**
	 * The setters below change a value directly; they do not touch calculatePlaylistBitrates or
	 * any other derived state.
	 */
	public int getMaxCalulatedAudioBitrate() {
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate) {
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate() {
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate) {
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor() {
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor) {
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain() {
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String hostDomain) {
		this.playlistHostDomain = hostDomain;
	}

	public boolean isCalculateCodecs() {
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs) {
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution() {
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution) {
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists() {
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists) {
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public String getPlaylistHostProtocol() {
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol) {
		this.playlistHostProtocol = playlistHostProtocol;
	}

	/**
	 * Starts at EXTXVERSIONDEFAULT unless a property in init or this setter replaces it.
	 */
	public int getExtXVersion() {
		return extXVersion;
	}

	public void setExtXVersion(int extXVersion) {
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist() {
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist) {
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlEncKey() {
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey) {
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk() {
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk) {
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	/**
	 * Holds the configured chunk list name string, replaced in init when its property is set.
	 */
	public String getChunklistName() {
		return chunklistName;
	}

	public void setChunklistName(String chunklistName) {
		this.chunklistName = chunklistName;
	}

	public boolean isEnableOnEncKey() {
		return enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnEncKey) {
		this.enableOnEncKey = enableOnEncKey;
	}

	/**
	 * Read from a property in init, and false by default.
	 */
	public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

}
