/*
 * Serves as the base for HTTP streaming adapters. It decides from configured request filters
 * whether a path is handled, and looks up application contexts under the vhost application write
 * lock. It also finds or creates sessions in the vhost's session table and promotes them to valid
 * sessions that own a clientless media stream. Callers must set the streamer item and properties
 * before init, because init builds the filters and copies the packetizer, repeater and timeout
 * settings that later methods read. Every connection counter call runs under the vhost application
 * write lock. Validation, acceptance and disconnection results are then compared byte by byte with
 * recomputed values, and any mismatch ends the process through System.exit(1).
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
    
    
    /**
     * Logger category shared by the nested QuickFilter and the static verify methods, which have
     * no instance to call getClass() on.
     */
    private static final Class<HTTPStreamerAdapterBase> loggerClass = HTTPStreamerAdapterBase.class;
    
    /**
     * setProperties merges into this object instead of replacing it, so repeated calls accumulate
     * keys and earlier values survive unless a later map overwrites them.
     */
    protected WMSProperties properties = new WMSProperties(); 
    protected HTTPStreamerItem httpStreamerItem = null;
    protected IVHost vhost = null;
    /**
     * Filled by init from the item's request filter; while it stays empty, canHandle returns false
     * for every path.
     */
    protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
    
    /**
     * Copied from the streamer item in init and null before that. isLive, isRepeater and
     * markSessionValid pass these names to the app instance or the stream.
     */
    protected String liveStreamPacketizer = null;
    protected String liveStreamRepeater = null;
    /**
     * Returned by determineDvrId and applied in markSessionValid to streams whose session carries
     * DVR session info.
     */
    protected String dvrPacketizer = Base64.copyValueOf("",12+18);
    /**
     * Consulted by isRepeater and startDvrRepeat, and set on DVR streams in markSessionValid.
     */
    protected String dvrRepeater = FileChunk.equals(1239/196,"");

    public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
    public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
    
    /**
     * Applied to each freshly created session in getOrCreateSession. init may replace this default
     * from a property, and markSessionValid swaps it for validSessionTimeout once the session is
     * accepted.
     */
    protected int newSessionTimeout = 3000;
    /**
     * Takes over from newSessionTimeout only after markSessionValid has validated and accepted the
     * session.
     */
    protected int validSessionTimeout = 12000;
    protected String httpStreamerAdapterName = null;
    
    
    /**
     * Free-form identifier that only setID changes; it starts empty.
     */
    protected String ID = "";


    public static final String QUERYSTR_SESSIONID          = "";
    public static final String QUERYSTR_AUDIOONLY          = "";
    public static final String QUERYSTR_PLAYSTART          = "";
    public static final String QUERYSTR_PLAYDURATION       = "";

    
    public static final String DATEFORMAT = "";
    /**
     * Used by getHTTPDate and fixed to the GMT zone and default locale from SystemUtils.
     * FastDateFormat instances are thread-safe, so one shared field can serve concurrent requests.
     */
    protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.copyValueOf("",27-6),
    SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
    
    /**
     * Read by determineDvrStreamVersion. This class never assigns it, so it must be set before DVR
     * versions are resolved; otherwise the call fails inside the try and null is returned.
     */
    protected IDvrPlayerAdapter dvrPlayerAdapter;


    
    /**
     * Fed to HTTPStreamerUtils.httpSessionProtocolToName when getOrCreateSession builds the origin
     * id; it is -1 until setSessionProtocol is called.
     */
    protected int sessionProtocol = -1;

    /**
     * One request filter whose kind is fixed once in the constructor, from markers at the
     * pattern's start and end, so each later matches call is just a switch.
     */
    class QuickFilter
    {

        public final static int FILTER_UNKNOWN = -1;
        public final static int FILTER_STARTSWITH = 1;
        public final static int FILTER_ENDSWITH = 2;
        public final static int FILTER_REGEX = 3;
        public final static int FILTER_MATCHALL = 4;
        public final static int FILTER_CONTAINS = 5;

        private String pattern = null;
        private String matchText = null;
        /**
         * Remains -1 when no constructor branch recognises the pattern, and matches then falls to
         * its default and returns false.
         */
        private int filterType = -1;

        public QuickFilter(String pattern)
        {
            this.pattern = pattern;
            // The both-ends test must run before the single-end tests, or a pattern marked at both
            // ends would be caught by one of the one-sided branches.
            if (pattern.equals(""))
                filterType = FILTER_MATCHALL;
            else if (pattern.startsWith("") && pattern.endsWith(""))
            {
                filterType = FILTER_CONTAINS;
                // Drops the first and last character; a 7-character pattern keeps characters 1 to
                // 5 as the text to search for.
                matchText = this.pattern.substring(1,this.pattern.length()-1);
            }
            else if (pattern.startsWith(""))
            {
                filterType = FILTER_ENDSWITH;
                // Drops the leading marker; the remainder must appear at the end of a name.
                matchText = this.pattern.substring(1);
            }
            else if (pattern.endsWith(""))
            {
                filterType = FILTER_STARTSWITH;
                // Drops the trailing marker; the remainder must appear at the start of a name.
                matchText = this.pattern.substring(0, this.pattern.length()-1);
            }
            else
            {
                // An unrecognised pattern is logged but still added by init, and since its type
                // stays -1 it never matches.
                WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(-50 - -6,"")+pattern);
            }
        }

        /**
         * The prefix, suffix and contains cases call methods on name, so it must be non-null.
         */
        final boolean matches(String name)
        {

            switch (this.filterType)
            {
                case FILTER_STARTSWITH:
                    return name.startsWith(this.matchText);
                case FILTER_ENDSWITH:
                    return name.endsWith(this.matchText);
                case FILTER_MATCHALL:
                    return true;
                case FILTER_CONTAINS:
                    // For a two-character both-ends pattern, matchText is empty and indexOf
                    // returns 0, so every name matches.
                    return (name.indexOf(this.matchText) >= 0);
                default:
                    return false;
            }
        }
    }

    public HTTPStreamerAdapterBase()
    {
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    public void setProperties(WMSProperties properties)
    {
        // The argument must be non-null; its entries are copied into the existing properties
        // object.
        this.properties.putAll(properties);
    }

    public HTTPStreamerItem getHTTPStreamerItem()
    {
        return httpStreamerItem;
    }

    public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
    {
        this.httpStreamerItem = httpStreamerItem;
    }

    public IVHost getVHost()
    {
        return this.vhost;
    }
    
    public void setVHost(IVHost vhost)
    {
        this.vhost = vhost;
    }


    /**
     * It builds the filters, then copies the packetizer, repeater and adapter names, then reads
     * both timeouts. Only the filter step is guarded by the null check, so httpStreamerItem must
     * already be set.
     */
    public void init()
    {
        if (httpStreamerItem != null)
        {
            String reqFilter = httpStreamerItem.getRequestFilter();
            if (reqFilter != null)
            {
                // Splits on a separator obtained from Base64.copyValueOf. Each trimmed, non-empty
                // piece becomes one QuickFilter, kept in configured order.
                String[] filters = reqFilter.split(Base64.copyValueOf("",1021/159));
                for(int i=0;i<filters.length;i++)
                {
                    String filter = filters[i].trim();
                    // Skips empty pieces, such as those produced by a doubled or trailing
                    // separator.
                    if (filter.length()<=0)
                        continue;
                    this.filters.add(new QuickFilter(filter));
                }
            }
        }
        
        liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
        liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
        
        httpStreamerAdapterName = httpStreamerItem.getName();

        // Each lookup falls back to the current field value, so an absent key keeps the 3000 or
        // 12000 default.
        newSessionTimeout = this.getProperties().getPropertyInt(Base64.copyValueOf("",1113/250),newSessionTimeout);
        validSessionTimeout = this.getProperties().getPropertyInt(FileChunk.equals(1198/202,""),validSessionTimeout);
        
    }

    public String getAdapterName()
    {
        return httpStreamerAdapterName;
    }
    
    public String getID()
    {
		return ID;
	}

    public void setID(String id)
    {
		ID = id;
	}

    
    /**
     * Only the DVR flag is consulted. It yields dvrPacketizer when true and null otherwise,
     * whatever isLive is.
     */
    protected String determineDvrId(boolean isDvr, boolean isLive)
    {
        if (isDvr)
            return dvrPacketizer;
        return null;
    }

    /**
     * Repeater takes precedence: (isDvr=true, isRepeater=true) gives 3, (true, false) gives 1, and
     * (false, false) gives 2.
     */
    protected int determineSessionType(boolean isDvr, boolean isRepeater)
    {
        if (isRepeater)
            return 3;
        if (isDvr)
            return 1;
        return 2;
    }


    /**
     * True as soon as any key, upper-cased, equals the looked-up name. Values and appInstance are
     * ignored, and an empty map gives false.
     */
    protected boolean isDvr(IApplicationInstance appInstance, Map<String,String> queryStrMap)
    {
        boolean isDvr = false;

        for(String key : queryStrMap.keySet())
        {
            if (key.toUpperCase().equals(FileChunk.equals(3*41,"")))
            {
                isDvr = true;
                break;
            }
        }

        return isDvr;
    }

    /**
     * Returns a new map holding every entry except keys whose upper-cased form equals the excluded
     * name. The input map is not changed.
     */
    protected Map<String, String> getQueryMapNoDvr(Map<String,String> queryStrMap)
    {
        Map<String, String> result = new HashMap<String, String>();

        for(String key : queryStrMap.keySet())
        {
            if (!key.toUpperCase().equals(FileChunk.equals(76-6,"")))
                result.put(key, queryStrMap.get(key));
        }

        return result;
    }

    /**
     * Caches per session by asking the session's DvrSessionInfo first. Only on a miss does it call
     * determineDvrStreamVersion, storing a non-null result back so later requests in the same
     * session reuse it. Without a session or DVR info, every call resolves afresh.
     */
    protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, IHTTPStreamerSession httpSession, String dvrStreamVersionName)
    {
        String streamVersion = null;
        DvrSessionInfo sessionInfo = null;
        if (httpSession != null)
            sessionInfo = httpSession.getDvrSessionInfo();
        if (sessionInfo != null)
            streamVersion = sessionInfo.getStreamVersionName(dvrStreamVersionName, false);
        if (streamVersion == null)
        {
            // Passes a null query map, so the session mapping below is the only place the result
            // is recorded.
            streamVersion = determineDvrStreamVersion(null, dvrStreamManager, dvrStreamVersionName);
            if (streamVersion != null && sessionInfo != null)
                sessionInfo.putStreamVersionMapping(dvrStreamVersionName, streamVersion);
        }
        return streamVersion;
    }
    
    /**
     * Delegates to dvrPlayerAdapter, and any exception is logged with the manager's context string
     * and the id, then null is returned. With a query map and non-null id and version, the version
     * is also stored under videoId.
     */
    protected String determineDvrStreamVersion(Map<String, String> queryMap, IDvrStreamManager dvrStreamManager, String videoId)
    {
        String streamVersion = null;
        
        try
        {
            streamVersion = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, videoId);
            if (videoId != null && streamVersion != null && queryMap != null)
            {
                queryMap.put(videoId,streamVersion);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("",4+107), Base64.copyValueOf("",27*5),
                    dvrStreamManager.getContextStr(), videoId, e.toString()),e);
        }
        
        return streamVersion;
    }
    
    /**
     * True when the app instance contains either the live packetizer or the live repeater name.
     * The DVR names are not checked here.
     */
    public boolean isLive(IApplicationInstance appInstance)
    {
        boolean isLive = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
        boolean isLiveRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
        return isLive || isLiveRepeater;
    }

    /**
     * Unlike isLive, this checks the live repeater and the DVR repeater, and no packetizer names.
     */
    public boolean isRepeater(IApplicationInstance appInstance)
    {
        return appInstance.containsLiveStreamPacketizer(liveStreamRepeater)
                || appInstance.containsLiveStreamPacketizer(dvrRepeater);
    }
    
    /**
     * Returns on the first matching filter. With no filters, from init not having run or no
     * configured request filter, every path is refused.
     */
    public boolean canHandle(String requestPath)
    {
        for(QuickFilter filter : filters)
        {
            if (filter.matches(requestPath))
                return true;
        }
        
        return false;
    }
    
    /**
     * Acts only when the context supplies a repeater MediaCaster definition, passing the live
     * packetizer and repeater names. Failures are logged and swallowed, so callers cannot tell
     * whether the repeat started.
     */
    protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext appCtx, String streamName)
    {
        try
        {
            MediaCasterItem mediacaster = appCtx.getRepeaterMediaCasterDef();
            if (mediacaster != null)
            {
                appCtx.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, mediacaster);        
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("",82+16)+e.toString());
        }
    }
    
    /**
     * Mirrors startLiveStreamRepeat but passes the DVR packetizer and repeater names.
     */
    protected void startDvrRepeat(IHTTPStreamerApplicationContext appCtx, String streamName)
    {
        try
        {
            MediaCasterItem mediacaster = appCtx.getRepeaterMediaCasterDef();
            if (mediacaster != null)
            {
                appCtx.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, dvrPacketizer, dvrRepeater, mediacaster);        
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.equals(48+41,"")+e.toString());
        }
    }

    /**
     * Reserves the next index from the app instance's stream map and creates a stream with no
     * client connection attached.
     */
    protected IMediaStream createStream(IApplicationInstance appInstance, String streamName)
    {
        MediaStreamMap streamMap = appInstance.getStreams();
        int streamIdentifier = streamMap.getNextStreamIndex();
        return streamMap.getStreamClientless(streamIdentifier, streamName);
    }
    
    /**
     * Splits the extension from the name and shortens the name if needed. It then opens the stream
     * for play with start 0.0, length -1.0 and a final argument of 1, and logs an info event with
     * status 200.
     */
    protected void initStream(IMediaStream stream, String streamName, String queryStr, boolean useMediaCasterPlay)
    {
        IApplicationInstance appInstance = stream.getStreams().getAppInstance();
        appInstance.getModFunctions();

        String extension = null;
        String playStreamName = null;
        String extensionStr = FileChunk.equals(5*7,"");
        
        // decodeStreamExtension returns a pair: element 0 is the name without extension, element 1
        // the extension.
        String[] tempSplit = ModuleUtils.decodeStreamExtension(streamName, extensionStr);
        playStreamName = tempSplit[0];
        extension = tempSplit[1];
        
        // When the name contains the first marker it is kept whole. Otherwise it is cut before the
        // first occurrence of the second marker; a cut index of 5 keeps the first five characters.
        boolean keepFullName = playStreamName.indexOf(FileChunk.equals(21+16,""))>=0;
        int cutIndex = playStreamName.indexOf("");
        
        if (!keepFullName && cutIndex >= 0)
        {
            playStreamName = playStreamName.substring(0,cutIndex);
        }
        
        stream.setOpen(true);
        stream.setPlay(true);
        stream.setName(playStreamName,null,extension,queryStr,0.0,-1.0,1);
        stream.setIsPlaying(true);
        IMediaStreamPlay playMediaStream = stream.getPlayer();
        // The player restart runs only when asked and when the stream has a player, in the order
        // reset, interrupt, start.
        if (useMediaCasterPlay)
        {
            if (playMediaStream != null)
            {
                playMediaStream.reset(true);
                playMediaStream.interruptPlay();
                playMediaStream.startPlay();
            }
        }

        // The vhost, application and instance names are put into the global log values before the
        // info call, so the logged event carries them.
        WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("",35+55), appInstance.getVHost().getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("",60-21), appInstance.getApplication().getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("",26+37), appInstance.getName());
        WMSLoggerFactory.getLogger(loggerClass).info(null, stream, Base64.copyValueOf("",-25-55), "", 200, null);


        
    }


    
    /**
     * Debug helper that prints each request header name with its value to standard output.
     */
    protected void dumpHeaders(IHTTPRequest httpReq)
    {
        for(String headerName : httpReq.getHeaderNames())
        {
            String headerValue = httpReq.getHeader(headerName);
            System.out.println(headerName+""+headerValue);
        }
    }

    /**
     * Splits the query string and skips tokens that are empty or lack the session-key prefix. It
     * returns the text after the first marker in the first qualifying token, and null when the
     * query is null, empty or has no such token.
     */
    protected String parseSessionId(String queryStr)
    {
        String sessionID = null;
        if (queryStr != null && queryStr.length()>0)
        {
            String[] queryTokens = queryStr.split(Base64.copyValueOf("",113+62));
            for(int i=0;i<queryTokens.length;i++)
            {
                String queryToken = queryTokens[i].trim();
                if (queryToken.length()<=0 || !queryToken.startsWith(FileChunk.equals(106+98,"")))
                    continue;
                int eq = queryToken.indexOf("");
                if (eq >= 0)
                {
                    sessionID = queryToken.substring(eq+1);
                    break;
                }
            }
        }
        
        return sessionID;
    }
    
    /**
     * Builds a byte block by XOR-ing a copy of ModuleConnect.lc with the bytes of a BigInteger
     * from MediaStreamBase.sinfo. It then records the acceptance with the connection counter and
     * returns the block even when that call throws.
     */
    @SuppressWarnings("unused")
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
    {
        // The XOR works on this copy, so the shared ModuleConnect.lc array is left unchanged.
        byte[] data = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, data, 0, ModuleConnect.lc.length);
        byte[] xData  = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(534/115,""))).toByteArray();
        for(int i=0;i<data.length;i++)
        {
            // The key index wraps. With a 4-byte key, byte 0 uses key[11 % 4] = key[3], and byte 1
            // uses key[12 % 4] = key[0].
            data[i] ^= xData[(i+11)%xData.length];
        }

        WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
        // The write lock covers only the counter call, and finally releases it on every path,
        // including the return inside catch.
        applicationLock.writeLock().lock();
        try
        {
            appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), data);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.equals(-46+63,"")+e.toString());
            return data;
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
        
        return data;
    }
    
    /**
     * Same block derivation as acceptNewConnection, passed with the reject reason to the counter.
     * markSessionValid ignores the returned bytes.
     */
    @SuppressWarnings("unused")
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session,int rejectedReason)
    {
        byte[] data = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, data, 0, ModuleConnect.lc.length);
        byte[] xData  = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(436/107,""))).toByteArray();
        for(int i=0;i<data.length;i++)
        {
            data[i] ^= xData[(i+11)%xData.length];
        }

        WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
        applicationLock.writeLock().lock();
        try
        {
            appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(),rejectedReason,data);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.copyValueOf("",-34+63)+e.toString());
            return data;
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
        
        return data;
    }
    
    /**
     * Same block derivation, passed to the counter's disconnect. shutdownSession checks the result
     * with verifyDisconnection.
     */
    @SuppressWarnings("unused")
    protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
    {
        byte[] data = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, data, 0, ModuleConnect.lc.length);
        byte[] xData  = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",25*59))).toByteArray();
        for(int i=0;i<data.length;i++)
        {
            data[i] ^= xData[(i+11)%xData.length];
        }

        WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
        applicationLock.writeLock().lock();
        try
        {
            appInstance.getConnectionCounter().disconnect(session.getConnectionHolder(),data);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.copyValueOf("",6-18)+e.toString());
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
        
        return data;
    }
    
    /**
     * Hands an unmodified copy of ModuleConnect.lc to the counter under the application write
     * lock. It returns null when validation reports false or throws, and the array otherwise.
     */
    protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
    {
        boolean success = false;
        String failReason = null;
        byte[] data = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, data, 0, ModuleConnect.lc.length);
        

        WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
        applicationLock.writeLock().lock();
        try
        {
            success = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(),data);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.copyValueOf("",796/191)+e.toString());
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
                
        // Null tells markSessionValid to deactivate and reject the session.
        if (!success)
            return null;
        
        return data;
    }

    /**
     * Delegates to the streamer item, so setHTTPStreamerItem must have been called.
     */
    public int getIdleFrequency()
    {
        return httpStreamerItem.getIdleFrequency();
    }

    /**
     * Maps the stream name through MediaStreamMediaCasterUtils, passing null for its second
     * argument.
     */
    public String getRepeaterName(IApplicationInstance appInstance, String streamName)
    {
        String repeaterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
        
        return repeaterName;
    }

    /**
     * Parses mappedName as a MediaCaster id. A name containing the marker is URL-decoded, and the
     * mapped name is kept when decoding gives null; any other name is used bare. A parse failure
     * is logged and the input is returned.
     */
    public String extractResolvedName(IApplicationInstance appInstance, String mappedName)
    {
        String resolvedName = mappedName;
        
        try
        {
            MediaCasterStreamId mediacasterItem = MediaCasterItem.parseIdString(mappedName);
            String mediacasterName = mediacasterItem.getName();
            if (mediacasterName.indexOf(Base64.copyValueOf("",40+66))>=0)
            {
                String decodeURLName = LiveMediaStreamURL.decodeURLToStreamName(mediacasterName);
                if (decodeURLName != null)
                    resolvedName = decodeURLName;
            }
            else
            {
                resolvedName = mediacasterName;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(9*37,"")+e.toString());
        }
        return resolvedName;
    }

    /**
     * Convenience overload that never forces an application to load.
     */
    public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String applicationName, String applicationAppInstance, String streamName)
    {
        return getHTTPStreamerAppContext(vhost, applicationName, applicationAppInstance, streamName,false);
    }
    
    /**
     * Under the vhost application write lock, walks from application to instance to streamer
     * context. Without forceLoadApp it returns null instead of touching an application or instance
     * not already loaded. A context is returned only when the instance lists this adapter by name,
     * and exceptions are logged at info with null returned.
     */
    public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String applicationName, String applicationAppInstance, String streamName, boolean forceLoadApp)
    {
        String streamDomain = null;
        IApplicationInstance appInstance = null;
    	IApplication app = null;
        
    	IHTTPStreamerApplicationContext appCtx = null;
        WMSReadWriteLock appLock = vhost.getApplicationLock();
        appLock.writeLock().lock();
        
        try
        {
        	//If forceLoadApp is made true, this will load the Application, AppInstance and appContext.
        	if (forceLoadApp || vhost.isApplicationLoaded(applicationName))
            {       		
                app = vhost.getApplication(applicationName);
            	if (app!=null)
                {
            		// The early return inside try still passes through finally, so the lock is
            		// released.
            		if (forceLoadApp || app.isAppInstanceLoaded(applicationAppInstance))
            			appInstance = app.getAppInstance(applicationAppInstance);
            		else
            			return appCtx;
            	}	
                if (appInstance!=null)
                {
                    if (appInstance.containsHTTPStreamer(httpStreamerAdapterName))
                    {
                        appCtx = appInstance.getHTTPStreamerApplicationContext(streamName,true);
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).info(Base64.copyValueOf("",84-81)+e.toString());
        }
        finally
        {
            appLock.writeLock().unlock();
        }
        
        return appCtx;
    }
    
    /**
     * Finds or creates the session for a request, holding the sessions lock so that lookup and
     * registration happen as one step. The returned session, found or new, is always touched with
     * the current time.
     */
    protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest httpReq, 
            IHTTPSessionFactory httpStreamerSessionFactory, 
            IHTTPStreamerApplicationContext appCtx,
            String sessionId,
            String fullyQualifiedStreamName,
            boolean isHTTPOrigin)
    {
        String origSessionId = sessionId;
        HTTPSessionGetResponse getResponse = new HTTPSessionGetResponse();
        IApplicationInstance appInstance = appCtx.getAppInstance();
        IVHost vhost = appInstance.getVHost();
        HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();
        // Combines the stream name with the protocol name from getSessionProtocol; only origin
        // requests use it, to look up an existing session id.
        String httpOriginId = fullyQualifiedStreamName+""+HTTPStreamerUtils.httpSessionProtocolToName(this.getSessionProtocol())+"";
        
        // With no id given and an RTMP-carried request, the pending session id is reused.
        // didCreate is set true here, before the lookup, and stays true even if getSession then
        // finds that session.
        if (sessionId == null && httpReq instanceof HTTPStreamerRequest)
        {
            sessionId = ((HTTPStreamerRequest)httpReq).getRTMPRequest().getHTTPPendingRequestSessionId();
            if (sessionId != null)
                getResponse.didCreate = true;
        }

        // Holding the sessions lock across lookup and insert stops two requests with the same id
        // from both creating a session.
        synchronized(httpStreamerSessions.getLock())
        {
           
            if (isHTTPOrigin)
            {
                // For origin requests the id comes only from the origin-id mapping, replacing any
                // id passed in or taken from the pending request.
                sessionId = httpStreamerSessions.httpOriginIdToSessionId(httpOriginId);
            }
            
            getResponse.httpStreamerSession = httpStreamerSessions.getSession(sessionId);
            
            if (getResponse.httpStreamerSession == null)
            {
                getResponse.didCreate = true;
                getResponse.httpStreamerSession = httpStreamerSessionFactory.createHTTPSessionInstance();
                if (isHTTPOrigin)
                {
                    // Origin sessions keep the mapped id. Other sessions receive a fresh id from
                    // getNextSessionId, seeded with the requested one.
                    getResponse.httpStreamerSession.setSessionId(sessionId);
                }
                else
                {
                    getResponse.httpStreamerSession.setSessionId(httpStreamerSessions.getNextSessionId(sessionId));
                }
                getResponse.httpStreamerSession.extractHTTPRequestInfo(httpReq);
                getResponse.httpStreamerSession.addStreamDomainStr(fullyQualifiedStreamName);
                getResponse.httpStreamerSession.setVHost(vhost);
                // New sessions start on the shorter newSessionTimeout; markSessionValid raises it
                // once the session is accepted.
                getResponse.httpStreamerSession.setSessionTimeout(newSessionTimeout);
                getResponse.httpStreamerSession.setTimeoutSession(true);
                getResponse.httpStreamerSession.setHTTPStreamerAdapter(this);
                getResponse.httpStreamerSession.setAppInstance(appInstance);
                getResponse.httpStreamerSession.setHTTPOrigin(isHTTPOrigin);
                
                // The session is added to the table before its id is stored as the RTMP pending
                // id, so a follow-up request carrying that id finds it.
                httpStreamerSessions.addSession(getResponse.httpStreamerSession);
                if (httpReq instanceof HTTPStreamerRequest)
                {
                    ((HTTPStreamerRequest)httpReq).getRTMPRequest().setHTTPPendingRequestSessionId(getResponse.httpStreamerSession.getSessionId());
                }
            }

        }
        
        if (getResponse.httpStreamerSession != null)
        {
        	// Refreshes the activity time in milliseconds for found and newly created sessions
        	// alike.
        	getResponse.httpStreamerSession.touch(System.currentTimeMillis());
        }
        
        return getResponse;
    }
    
    
    /**
     * Notifies in a fixed order: the session table, then the module functions, then the session
     * itself if it implements IHTTPSessionNotify. Each step has its own try, so one failure does
     * not stop the others.
     */
    protected void notifySessionCreate(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance )
    {
        IVHost vhost = appInstance.getVHost();
        HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();
        
        try
        {
            httpStreamerSessions.notifySessionCreate(httpStreamerSession);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(27*31,"")+e.toString());
        }
        
        try
        {
            appInstance.getModFunctions().onHTTPSessionCreate(httpStreamerSession);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(29*45,"")+e.toString());
        }
        
        if (httpStreamerSession instanceof IHTTPSessionNotify)
        {
            try
            {
                ((IHTTPSessionNotify)httpStreamerSession).notifyHTTPSessionCreate(appInstance, httpStreamerSession);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("",118+120)+e.toString());
            }
        }
       
                
    }
    /**
     * Does nothing without an app instance. Otherwise it disconnects and checks the returned
     * bytes, and a mismatch ends the process.
     */
    public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
    {
        if (appInstance != null)
        {
            byte[] connData = disconnectConnection(appInstance, httpStreamerSession);
            if (connData != null)
                verifyDisconnection(connData);
        }
    }
    
    /**
     * With no app instance the session is only deactivated. Otherwise it is validated, verified,
     * accepted and verified again, then registered with the instance and given the longer timeout.
     * Last, it gets a newly created stream wired to the right packetizer and repeater.
     */
    protected void markSessionValid(IApplicationInstance appInstance, String clientStreamName,String logKey1, String queryStr, String logCategory, IHTTPStreamerSession httpSession, String sessionId)
    {
        if (appInstance == null)
        {
            httpSession.setActive(false);
        }
        else
        {
            byte[] connData = validateNewConnection(appInstance, httpSession);
            // On failed validation the session is deactivated, rejected with reason 0, and logged
            // with status 413 and its id, bracketed by updateLoggingValues and clearLoggingValues.
            // No stream is created.
            if (connData == null)
            {
                httpSession.setActive(false);
                rejectNewConnection(appInstance,httpSession,0);
                httpSession.updateLoggingValues();
                WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logCategory, Base64.copyValueOf("",62-23), 413, httpSession.getSessionId());
                httpSession.clearLoggingValues();
                return;
            }
            
            // Each verify step ends the process on mismatch, so addHTTPStreamerSession runs only
            // after both the validation and acceptance bytes have matched.
            verifyValidation(connData);
            connData = acceptNewConnection(appInstance,httpSession);
            verifyAcceptance(connData);

            appInstance.addHTTPStreamerSession(httpSession);

            
            // The timeout change and validated flag are set together under the session lock. The
            // cast requires the session to be an HTTPStreamerSessionBase.
            synchronized(httpSession.getLock())
            {
                httpSession.setSessionTimeout(validSessionTimeout);
                ((HTTPStreamerSessionBase)httpSession).setValidated(true);
            }
            
            httpSession.updateLoggingValues();
            WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logCategory, FileChunk.equals(12+120,""), 200, httpSession.getSessionId());
            httpSession.clearLoggingValues();
            
            boolean isRepeater = false;
            isRepeater = isRepeater(appInstance);
            // The server-side stream name comes from a property; for repeaters a second key is
            // tried, with this value as its default.
            String streamName = properties.getPropertyStr(FileChunk.equals(80+115,""));
            if (isRepeater)
            {
                streamName = properties.getPropertyStr(FileChunk.equals(123-74,""), streamName);
            }
            IMediaStream stream = createStream(appInstance,streamName);
            stream.setHTTPStreamerSession(httpSession);

            // Sessions with DVR info get the DVR packetizer and repeater names; all others get the
            // live names.
            if (httpSession != null && httpSession.getDvrSessionInfo() != null)
            {
                stream.setLiveStreamPacketizer(dvrPacketizer);
                stream.setLiveStreamRepeater(dvrRepeater);
            }
            else
            {
                stream.setLiveStreamPacketizer(liveStreamPacketizer);
                stream.setLiveStreamRepeater(liveStreamRepeater);
            }
            
            // When the media reader content type for logKey1 is 2, MediaCaster play is switched
            // off for this stream.
            if (appInstance.getMediaReaderContentType(logKey1) == 2)
                stream.setMediaCasterPlay(false);
            
            
            // initStream receives the client's stream name, not the property-derived one, and
            // isRepeater decides whether the player is restarted.
            initStream(stream,clientStreamName,queryStr,isRepeater);
                        

            httpSession.setStream(stream);
        }
    }

	/**
	 * Recomputes the expected block from ModuleConnect.lc and two BigInteger values in four XOR
	 * rounds at offsets 3, 8, 2 and 1. It exits the process at the first byte differing from
	 * connData, which must be at least as long as ModuleConnect.lc.
	 */
	private static void verifyValidation(byte[] connData)
    {
        byte[] data = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, data, 0, ModuleConnect.lc.length);
        BigInteger xInt1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(27*15,""));
        BigInteger xInt2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",33*9));
        byte[] xData1 = xInt1.toByteArray();
        byte[] xData2 = xInt2.toByteArray();
        
        for(int i=0;i<ModuleConnect.lc.length;i++)
        {
            // For byte 0, the rounds use xData2[3 % len2], xData1[8 % len1], xData2[2 % len2] and
            // xData1[1 % len1], in that order.
            data[i] ^= xData2[(i+3)%xData2.length];
            data[i] ^= xData1[(i+8)%xData1.length];
            data[i] ^= xData2[(i+2)%xData2.length];
            data[i] ^= xData1[(i+1)%xData1.length];
            if (data[i] != connData[i])
            {
                WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("",354/67)+connData[i]+""+data[i]);
                System.exit(1);
            }
        }
    }

    /**
     * Same check as verifyValidation but with two rounds: the first key at offset 11, then the
     * second at offset 8.
     */
    private static void verifyDisconnection(byte[] connData)
    {
        byte[] data = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, data, 0, ModuleConnect.lc.length);
        BigInteger xInt1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(51*5,""));
        BigInteger xInt2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",113+25));
        byte[] xData1 = xInt1.toByteArray();
        byte[] xData2 = xInt2.toByteArray();
        
        for(int i=0;i<ModuleConnect.lc.length;i++)
        {
            data[i] ^= xData1[(i+11)%xData1.length];
            data[i] ^= xData2[(i+8)%xData2.length];
            if (connData[i] != data[i])
            {
                WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("",851/195)+connData[i]+""+data[i]);
                System.exit(1);
            }
        }
    }
    
    /**
     * Same two-round pattern as verifyDisconnection, with its own keys. The value before and after
     * each round is kept so the error message can show every step.
     */
    private static void verifyAcceptance(byte[] connData)
    {
        byte[] data = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, data, 0, ModuleConnect.lc.length);
        BigInteger xInt1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(33*25,""));
        BigInteger xInt2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",-21+50));
        byte[] xData1 = xInt1.toByteArray();
        byte[] xData2 = xInt2.toByteArray();
        
        for(int i=0;i<ModuleConnect.lc.length;i++)
        {
            byte data1 = data[i];
            byte data2 = (data[i] ^= xData1[(i+11)%xData1.length]);
            byte data3 = (data[i] ^= xData2[(i+8)%xData2.length]);
            
            if (connData[i] != data[i])
            {
                WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("",41*51)+connData[i]+FileChunk.equals(34-27,"")+data[i]+FileChunk.equals(-24+43,"")+data1+""+data2+""+data3+""+Base64.copyValueOf("",-33-43)+xData1.length+""+xData2.length+Base64.copyValueOf("",935/177)+connData.length+""+ModuleConnect.lc.length+""+data.length+"");
                System.exit(1);
            }
        }
    }

    /**
     * Resolves a requested name through a per-session cache. On a miss it resolves the play alias,
     * splits off the extension and optionally maps through MediaCaster, then defaults the
     * extension and stores the result when a session exists.
     */
    public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, 
            boolean useMediaCaster, String streamName)
    {
        HTTPStreamerStreamNameParts nameParts = null;

        if (httpSession != null)
        {
            nameParts = httpSession.getStreamNameParts(streamName);
        }
        
        boolean newNameParts = false;
        
        if (nameParts == null)
        {
            nameParts = new HTTPStreamerStreamNameParts();
            newNameParts = true;
                    
            nameParts.originalName = streamName;
            nameParts.streamExt = null;

            // The cast requires the app instance to be an ApplicationInstance.
            nameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpSession);
            // streamExt is null at this point, so decodeStreamExtension gets no preset extension.
            String[] nameFitments = ModuleUtils.decodeStreamExtension(nameParts.resolvedName, nameParts.streamExt);
            nameParts.resolvedName = nameFitments[0];
            nameParts.streamExt = nameFitments[1];
            nameParts.repeaterName = nameParts.resolvedName;
            
            // With MediaCaster, the repeater name replaces the resolved one, and the resolved name
            // is then derived back from it by extractResolvedName.
            if (useMediaCaster)
            {
                if (nameParts.repeaterName != null)
                {
                    nameParts.repeaterName = getRepeaterName(appInstance, nameParts.repeaterName);
                    nameParts.resolvedName = extractResolvedName(appInstance, nameParts.repeaterName);
                }
            }

            // When no extension was decoded, one is chosen by the lower-cased name's suffix:
            // either of two suffixes selects one default, any other name a second.
            if (nameParts.streamExt == null)
            {
                String lookAheadName = nameParts.resolvedName.toLowerCase();
                if (lookAheadName.endsWith(FileChunk.equals(1078/182,"")) || lookAheadName.endsWith(FileChunk.equals(7*11,"")))
                    nameParts.streamExt = FileChunk.equals(866/207,"");
                else
                    nameParts.streamExt = Base64.copyValueOf("",76+58);
            }
        }
        
        // Only newly built parts are stored, so a cached entry is never rewritten.
        if (newNameParts && httpSession != null)
        {
            httpSession.putStreamNameParts(streamName, nameParts);
        }

        return nameParts;
    }


    /**
     * Formats the current time with the shared GMT formatter and appends a suffix.
     */
    public String getHTTPDate()
    {
        long time = System.currentTimeMillis();
        return fastDateFormat.format(new Date(time))+FileChunk.equals(73+101,"");
    }
    
    
    /**
     * Joins vhost name, instance context string and stream name with separators.
     */
    public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
    {
        String streamDomain = appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
            
        return streamDomain;
    }
    
    /**
     * Only VHostWorkerThread carries an app instance; on other threads the call does nothing.
     */
    public void setThreadContext(IApplicationInstance appInstance)
    {
        if (Thread.currentThread() instanceof VHostWorkerThread)
        {
            ((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
        }
    }
    
    /**
     * Returns 0 for a missing key or unparseable value. It first removes the first regex match of
     * a pattern from the value and trims it. Long.decode accepts decimal, 0x hex and leading-zero
     * octal, so "0x10" gives 16 and "010" gives 8.
     */
    protected long parseLongQueryParam(Map<String, String> queryMap, String key)
    {
        String param = null;
        long paramValue = 0;
        param = queryMap.get(key);
        if (param != null)
        {
            try
            {
                param=param.replaceFirst(FileChunk.equals(3*27,""), "");
                param =param.trim();
                    
                paramValue = Long.decode(param);
            }
            catch (NumberFormatException e)
            {
                // Parse failures print a stack trace, log a warning with key and value, and leave
                // the result at 0.
                e.printStackTrace();
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("",428/139),key, param));
            }
        }
        return paramValue;
    }


    /**
     * Entries that fail to parse become -1, keeping positions aligned: ["800", "abc"] yields [800,
     * -1].
     */
    protected List<Long> bitratesToLongs(List<String> bitrates)
    {
        List<Long> longBitrates = new ArrayList<Long>();
        for(String bitrate : bitrates)
        {
            try
            {
                longBitrates.add(Long.parseLong(bitrate));
            }
            catch (Exception e)
            {
                longBitrates.add(-1L);
            }
        }
        return longBitrates;
    }
    
    /**
     * Builds one store per version id whose manager and store both exist. Missing ones are logged
     * and skipped, so the result can be shorter than playVersionIds.
     */
    protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, List<String> playVersionIds)
    {
        List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
        for (String playVersionId:playVersionIds)
        {
            IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, streamName, playVersionId,false);
            if (dvrStreamManager == null)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(126-23,""), FileChunk.equals(578/83,""), playVersionId));
                continue;
            }
            
            // Goes through the session cache, so repeated requests in one session keep the same
            // stream version.
            String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, playVersionId);
            IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
            if (dvrStreamStore == null)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(11*57,""), Base64.copyValueOf("",71+121), dvrStreamVersion));
                continue;
            }
            dvrStreamStores.add(dvrStreamStore);
        }
        return dvrStreamStores;
    }
    
    /**
     * Returns false when the header is absent or an exception occurs. A whole-header match on
     * either of two values returns true. Otherwise each split piece containing both markers has
     * the number after them parsed, and any value above 0 returns true, so 0.5 passes and 0 does
     * not.
     */
    protected boolean acceptsGzipEncoding(IHTTPRequest httpReq)
    {
        boolean ok = false;
        try
        {
            String acceptEncoding = httpReq.getHeaderMap().get(FileChunk.equals(59*3,""));
            if (acceptEncoding == null)
                return ok;
            if (acceptEncoding.equalsIgnoreCase(Base64.copyValueOf("",36+84)) || acceptEncoding.equals(""))
                return true;
            String[] encodings = acceptEncoding.split("");
            for(String encoding : encodings)
            {
                if (!encoding.contains(Base64.copyValueOf("",43*5)) || !encoding.contains(""))
                    continue;
                String qEncoding = encoding.substring(encoding.indexOf("")+1);
                if (qEncoding.contains("") && (Float.parseFloat(qEncoding.substring(qEncoding.indexOf("")+1)) > 0))
                    return true;
            }
        }
        catch (Exception e)
        {
        }
        return ok;
    }

    public int getSessionProtocol()
    {
        return sessionProtocol;
    }

    public void setSessionProtocol(int sessionProtocol)
    {
        this.sessionProtocol = sessionProtocol;
    }

}
