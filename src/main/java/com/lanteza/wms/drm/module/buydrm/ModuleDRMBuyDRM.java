/*
 * Acquires PlayReady key data for Smooth Streaming streams, for both on-demand sessions and live
 * streams, by looking stream names up in a key cache and copying the result into the key-info
 * object the streamer supplies. The constructor must pass a licence check before anything else
 * runs; onAppStart then reads every setting from the application properties, chooses how stream
 * names map to keys (a mapper class or a map file), builds the key cache and starts a daemon
 * worker whose doWork trims that cache. Each create callback checks isSetupGood, asks the cache
 * for the stream, and on success tells registered notifiers and registers a licence on the stream.
 * On a failed or errored lookup it can instead fill in random key material when ifFailFakeKey is
 * set.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Server module whose configuration fields are plain defaults until onAppStart overwrites them
 * from the application properties; the getters and setters below expose the same fields to
 * collaborators such as the key cache and worker.
 */
public class ModuleDRMBuyDRM extends ModuleBase {

    public static final String  BUYDRM_SERVICEURL            = "";
    public static final String  CR                           = "\n";

    /**
     * Service endpoint; together with userKey and serverKey it must be non-null for isSetupGood to
     * allow key lookups.
     */
    private String              serviceUrl                   = Base64.copyValueOf("", 56 - -62);
    /**
     * Starts null and stays null unless the properties supply it, in which case onAppStart logs an
     * error and every request is skipped.
     */
    private String              userKey                      = null;
    private String              serverKey                    = Base64.copyValueOf("", 842 / 121);
    /**
     * Secret mixed into the hash in keyIdGenSharedSecret; it stays null unless configured.
     */
    private String              keyIdGenSharedSecret         = null;

    private IApplicationInstance appInstance                 = null;
    /**
     * Per-application variables filled once in onAppStart; copyEnvMap hands out copies and
     * getEnvMap hands out this live map.
     */
    private Map<String, String> envMap                       = new HashMap<String, String>();

    /**
     * Set only when no mapper class is configured and a map file property exists; either this or
     * streamNameToKeyInfo is needed by isSetupGood.
     */
    private File                streamMapFilePtr             = null;

    private boolean             debugLog                     = false;
    private String              pathDelimiter                = "";
    private String              nameDelimiter                = "";

    /**
     * Monitor that isServerAvailable enters and getLock exposes so callers can synchronize on the
     * same object.
     */
    private Object              lock                         = new Object();

    private BuyDRMWorker        worker                       = null;
    /**
     * Passed to the worker by setInterval during onAppStart only, so changing it later does not
     * reach a running worker.
     */
    private int                 workInterval                 = 250;
    /**
     * 1000 * 60 * 30 = 1,800,000, which is thirty minutes if the cache counts it in milliseconds.
     */
    private int                 cacheTimeout                 = 1000 * 60 * 30;
    /**
     * Created in onAppStart, so the create callbacks and doWork depend on onAppStart having run
     * first.
     */
    private BuyDRMKeyCache      keyCache                     = null;

    /**
     * When true, failed or errored key lookups get random key material from setFakeKey instead of
     * leaving the key info untouched.
     */
    private boolean             ifFailFakeKey                = false;
    private String              failLicenseURL               = Base64.copyValueOf("", 16 - -42);

    private int                 requestTimeout               = 5000;
    private int                 connectTimeout               = 5000;

    /**
     * Optional pluggable mapping loaded by class name in onAppStart; when a class name is
     * configured it takes precedence over the map file.
     */
    private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo   = null;

    /**
     * Assigned only after the licence check succeeds; keyIdGenRandom draws from it.
     */
    private Random              random                       = null;

    /**
     * Guarded by synchronizing on the set itself; as a HashSet it keeps one entry per equal
     * notifier.
     */
    private Set<IBuyDRMStreamActionNotify> actionNotifiers   = new HashSet<IBuyDRMStreamActionNotify>();

    /**
     * Defaults to true, so successful lookups log key ID, content ID and media ID unless the
     * property turns it off; the content key itself is never added to that log line.
     */
    private boolean             logKeyInfo                   = true;

    /**
     * Refuses to construct the module unless the licence data held by MediaStreamBase passes two
     * substring checks.
     */
    public ModuleDRMBuyDRM() throws LicensingException {
        // license check
        try {
            // The wrapping try means any failure here, such as a missing entry or a failed cast,
            // also ends as a LicensingException.
            String key = (String) MediaStreamBase.sinfo.get("");
            String act = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);
            // Both checks require a marker string to appear in the decoded text; indexOf returning
            // -1 means it is absent and construction fails.
            if (act.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 84 - 55)) + ""
                    + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0) {
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            }
            if (act.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.equals(10 + 33, "")) + ""
                    + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0) {
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            }
        } catch (Exception e) {
            // The LicensingExceptions thrown above land here too and are rethrown with the same
            // message, so callers see one exception type for every failure.
            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }

        // Created only after the check passes, so a module that failed licensing never holds a
        // random source.
        random = new SecureRandom();
    }

    /**
     * Copies settings from the application properties into the fields, keeping each current value
     * as the default when a property is absent, then wires key mapping, the cache and the worker.
     */
    public void onAppStart(IApplicationInstance appInstance) {
        this.appInstance = appInstance;

        getLogger().info(FileChunk.equals(10 - 22, "") + appInstance.getContextStr() + "");

        // Each getProperty call below receives the field's current value as its fallback, so unset
        // properties leave the declared defaults in place.
        WMSProperties props = appInstance.getProperties();
        serviceUrl = props.getPropertyStr(FileChunk.equals(2 + 24, ""), serviceUrl);
        userKey = props.getPropertyStr(Base64.copyValueOf("", 1122 / 169), userKey);

        serverKey = props.getPropertyStr(FileChunk.equals(15 * 49, ""), serverKey);
        debugLog = props.getPropertyBoolean(Base64.copyValueOf("", 14 - -23), debugLog);
        logKeyInfo = props.getPropertyBoolean(FileChunk.equals(20 - -39, ""), logKeyInfo);
        pathDelimiter = props.getPropertyStr(Base64.copyValueOf("", -47 - 33), pathDelimiter);
        nameDelimiter = props.getPropertyStr(Base64.copyValueOf("", 617 / 107), nameDelimiter);

        workInterval = props.getPropertyInt(FileChunk.equals(73 + 5, ""), workInterval);

        cacheTimeout = props.getPropertyInt(FileChunk.equals(1007 / 219, ""), cacheTimeout);
        ifFailFakeKey = props.getPropertyBoolean(FileChunk.equals(241 / 53, ""), ifFailFakeKey);
        failLicenseURL = props.getPropertyStr(Base64.copyValueOf("", 101 + 121), failLicenseURL);

        requestTimeout = props.getPropertyInt(FileChunk.equals(-4 - 53, ""), requestTimeout);
        connectTimeout = props.getPropertyInt(FileChunk.equals(409 / 66, ""), connectTimeout);
        keyIdGenSharedSecret = props.getPropertyStr(Base64.copyValueOf("", 37 - -35), keyIdGenSharedSecret);

        // Optional list of notifier class names; each non-empty trimmed entry is loaded by
        // addActionListener(String), and entries that fail are logged and skipped.
        String strActionNotifiers = props.getPropertyStr(FileChunk.equals(52 + 92, ""), null);
        if (strActionNotifiers != null) {
            String[] seperateActionNotifiers = strActionNotifiers.split("");
            for (int i = 0; i < seperateActionNotifiers.length; i++) {
                String actionNotifierName = seperateActionNotifiers[i].trim();
                if (actionNotifierName.length() > 0)
                    addActionListener(actionNotifierName);
            }
        }

        // Pushes the configured delimiter into the shared map-file helper before any map file is
        // requested below.
        BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

        // Start-up continues without a user key; isSetupGood will then reject every request, so
        // the error log is the only sign of the problem.
        if (userKey == null)
            getLogger().error(Base64.copyValueOf("", 16 - 8));

        // get some common environment variables for the map file name if needed
        BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
        // Variables available for expansion in the map-file path, built from the virtual host,
        // application and instance.
        Map<String, String> vars = new HashMap<String, String>();
        vars.put(Base64.copyValueOf("", 27 * 57), appInstance.getVHost().getName());
        vars.put(Base64.copyValueOf("", 234 / 39), appInstance.getVHost().getHomePath());
        vars.put(FileChunk.equals(7 + 66, ""), appInstance.getApplication().getName());
        vars.put(Base64.copyValueOf("", 21 * 63), appInstance.getName());

        // A mapper class name wins: when it is set, the map-file property is never read and
        // streamMapFilePtr stays null.
        String mapClassName = props.getPropertyStr(Base64.copyValueOf("", -66 - -6));
        if (mapClassName != null) {
            try {
                Class<?> mapClass = Class.forName(mapClassName);
                if (mapClass != null) {
                    // If the class does not implement IBuyDRMStreamNameToKeyInfo or cannot be
                    // instantiated, the exception is caught below, logged, and the mapper stays
                    // null.
                    streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo) mapClass.newInstance();
                    if (streamNameToKeyInfo != null)
                        streamNameToKeyInfo.init(appInstance);
                } else
                    getLogger().warn(Base64.copyValueOf("", 15 + 84) + mapClassName);
            } catch (Exception e) {
                getLogger().error(Base64.copyValueOf("", 28 - 21) + e.toString());
            }
        } else {
            // if file name is null, then no file
            String streamMapFile = props.getPropertyStr(FileChunk.equals(734 / 105, ""));
            // With neither a mapper class nor a map file, only a warning is logged and isSetupGood
            // stays false.
            if (streamMapFile == null) {
                getLogger().warn(Base64.copyValueOf("", 100 + 23));
            } else {
                // expand any variables in the file name
                streamMapFile = SystemUtils.expandEnvironmentVariables(streamMapFile, vars);

                // create the file pointer
                streamMapFilePtr = new File(streamMapFile);
                // Logs the absolute path so the result of variable expansion can be checked.
                if (debugLog)
                    getLogger().info(FileChunk.equals(9 * 5, "") + streamMapFilePtr.getAbsolutePath());
            }
        }

        // Asks the shared map-file helper for this file once at start-up, ahead of the first
        // stream request.
        if (streamMapFilePtr != null)
            BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFilePtr);

        // Fills the per-application variables handed out through copyEnvMap and getEnvMap.
        envMap.put(FileChunk.equals(100 + 6, ""), appInstance.getVHost().getName());
        envMap.put(FileChunk.equals(5 * 13, ""), appInstance.getApplication().getName());
        envMap.put(FileChunk.equals(60 + 105, ""), appInstance.getName());
        envMap.put(Base64.copyValueOf("", 59 + 59), appInstance.getName());

        // The cache is built before the worker starts because the worker's doWork trims it.
        keyCache = new BuyDRMKeyCache(this);

        // create the worker thread that periodically trims the key cache
        worker = new BuyDRMWorker(this);
        worker.setInterval(workInterval);
        // Daemon status keeps this thread from holding the JVM open on shutdown; onAppStop stops
        // it explicitly.
        worker.setDaemon(true);
        worker.setName(Base64.copyValueOf("", 21 - 43));
        worker.start();
    }

    // keyid generated by shared secret
    protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String inStreamName) {
        byte[] hashKey = MD5DigestUtils.generateHashBytes(getKeyIdGenSharedSecret() + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + inStreamName);
        byte[] keyId = new byte[16];
        // Copies the first 16 bytes of the hash result into the key ID.
        System.arraycopy(hashKey, 0, keyId, 0, keyId.length);
        return keyId;
    }

    // keyid generated randomly
    protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String inStreamName) {
        byte[] keyId = new byte[16];
        random.nextBytes(keyId);
        return keyId;
    }

    /**
     * True only when service URL, user key and server key are all set and at least one mapping
     * source exists (map file or mapper class); the create callbacks skip key lookup otherwise.
     */
    public boolean isSetupGood() {
        return ((serviceUrl != null) && (userKey != null) && (serverKey != null) && ((streamMapFilePtr != null) || (streamNameToKeyInfo != null)));
    }

    /**
     * Returns a new HashMap each call, so callers may change the result without touching envMap.
     */
    public Map<String, String> copyEnvMap() {
        Map<String, String> ret = new HashMap<String, String>();
        ret.putAll(envMap);
        return ret;
    }

    /**
     * Called when an on-demand session needs PlayReady data; a null stream name makes it do
     * nothing, otherwise it looks the key up with this session and fills keyInfo on success.
     */
    public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo) {
        String streamName = httpSession.getStreamName();
        if ((streamName != null)) {
            if (!isSetupGood()) {
                getLogger().warn(Base64.copyValueOf("", 26 + 48)
                        + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 58 - -36));
            } else {
                BuyDRMKeyCacheResponse cached_info = null;
                // Passes the HTTP session, unlike the live path which passes null.
                cached_info = keyCache.lookupKey(appInstance, streamName, httpSession, Base64.copyValueOf("", 4 + 6));
                // A null response is only logged; keyInfo is left as the caller supplied it.
                if (cached_info == null) {
                    getLogger().warn(FileChunk.equals(95 - 21, "") + appInstance.getContextStr() + "" + streamName + FileChunk.equals(447 / 92, ""));
                } else {
                    boolean licenseAdded = false;
                    switch (cached_info.getStatus()) {
                        case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
                            getLogger().warn(Base64.copyValueOf("", 41 * 15) + appInstance.getContextStr() + "" + streamName + FileChunk.equals(732 / 198, ""));
                            break;
                        // Only this branch sets licenseAdded, so only a successful lookup
                        // registers a licence on the stream.
                        case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
                            if (debugLog) {
                                getLogger().info(Base64.copyValueOf("", 5 * 5) + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", -50 - 20));
                            }
                            // Summary handed to notifiers and the log, built from the cached key
                            // ID string, content ID and media ID.
                            BuyDRMKeyInfo buyDrmKeyInfo = new BuyDRMKeyInfo(cached_info.getKeyInfo().getKeyIdAsString(), cached_info.getContentId(), cached_info.getMediaId());
                            if (logKeyInfo) {
                                StringBuffer sb = new StringBuffer();
                                sb.append(Base64.copyValueOf("", -37 + 56));
                                sb.append(Base64.copyValueOf("", 799 / 170) + appInstance.getVHost().getName() + Base64.copyValueOf("", 766 / 175));
                                sb.append(FileChunk.equals(62 + 79, "") + appInstance.getContextStr() + FileChunk.equals(46 - 22, ""));
                                sb.append(FileChunk.equals(958 / 187, "") + streamName + FileChunk.equals(293 / 62, ""));
                                sb.append(Base64.copyValueOf("", 437 / 73) + httpSession.getSessionId() + Base64.copyValueOf("", 15 * 61));
                                sb.append(FileChunk.equals(101 + 46, "") + buyDrmKeyInfo.getKeyId() + Base64.copyValueOf("", 2 + 21));
                                sb.append(FileChunk.equals(99 + 72, "") + buyDrmKeyInfo.getContentId() + FileChunk.equals(-9 - -43, ""));
                                sb.append(FileChunk.equals(-74 + 87, "") + buyDrmKeyInfo.getMediaId() + "");
                                sb.append("");
                                getLogger().info(sb.toString());
                            }
                            // Notifiers run before applyKeyInfo fills keyInfo; they receive the
                            // BuyDRMKeyInfo summary rather than keyInfo.
                            notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDrmKeyInfo);
                            applyKeyInfo(keyInfo, cached_info);
                            licenseAdded = true;
                            break;
                        case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
                            if (debugLog) {
                                getLogger().info(Base64.copyValueOf("", 15 + 10) + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 61 - 1));
                            }
                            break;
                        // A failed key request and a general error are handled the same way: warn
                        // with the status text and, if enabled, fill random key material; no
                        // licence is added in either case.
                        case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
                            getLogger().warn(FileChunk.equals(1299 / 245, "") + appInstance.getContextStr() + "" + streamName + FileChunk.equals(42 + 50, "")
                                    + cached_info.getStatusStr());
                            if (ifFailFakeKey) {
                                setFakeKey(keyInfo);
                            }
                            break;
                        case BuyDRMKeyCacheResponse.STATUS_ERROR:
                            getLogger().warn(FileChunk.equals(111 + 53, "") + appInstance.getContextStr() + "" + streamName + FileChunk.equals(1087 / 222, "")
                                    + cached_info.getStatusStr());
                            if (ifFailFakeKey) {
                                setFakeKey(keyInfo);
                            }
                            break;
                        default:
                            break;
                    }

                    if (licenseAdded) {
                        // The session's stream may be null, in which case no licence is registered
                        // even though keyInfo was filled.
                        IMediaStream stream = httpSession.getStream();
                        if (stream != null) {
                            stream.getStreams().addLicense(stream, 10);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies checksum, key ID, content key, licence URL and WRMDSID from the cached key info onto
     * the streamer's object, then adds the cached custom attributes to it.
     */
    private final void applyKeyInfo(PlayReadyKeyInfo dstKeyInfo, BuyDRMKeyCacheResponse cachedInfo) {
        dstKeyInfo.setChecksum(cachedInfo.getKeyInfo().getChecksum());
        dstKeyInfo.setKeyId(cachedInfo.getKeyInfo().getKeyId());
        dstKeyInfo.setContentKey(cachedInfo.getKeyInfo().getContentKey());
        dstKeyInfo.setLicenseURL(cachedInfo.getKeyInfo().getLicenseURL());
        dstKeyInfo.setWRMDSID(cachedInfo.getKeyInfo().getWRMDSID());
        dstKeyInfo.addWRMCustomAttributes(cachedInfo.getKeyInfo().getWRMCustomAttributes());
    }

    /**
     * Live counterpart of the VOD callback: same status handling, but the lookup gets no session
     * and the stream is found by name in the given application instance.
     */
    public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo) {
        if (!isSetupGood()) {
            getLogger().warn(FileChunk.equals(81 - 29, "")
                    + appInstance.getContextStr() + "" + streamName + FileChunk.equals(585 / 157, ""));
        } else {

            BuyDRMKeyCacheResponse cached_info = null;
            // Null session argument, since a live stream is set up without an HTTP session.
            cached_info = keyCache.lookupKey(appInstance, streamName, null, FileChunk.equals(13 + 23, ""));
            if (cached_info == null) {
                getLogger().warn(FileChunk.equals(487 / 96, "") + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 60 + 87));
            } else {
                boolean licenseAdded = false;
                switch (cached_info.getStatus()) {
                    case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
                        getLogger().warn(Base64.copyValueOf("", 5 * 35) + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 98 + 107));
                        break;
                    case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
                        if (debugLog) {
                            getLogger().info(FileChunk.equals(678 / 155, "") + appInstance.getContextStr() + "" + streamName + FileChunk.equals(70 + 31, ""));
                        }
                        BuyDRMKeyInfo buyDrmKeyInfo = new BuyDRMKeyInfo(cached_info.getKeyInfo().getKeyIdAsString(), cached_info.getContentId(), cached_info.getMediaId());

                        if (logKeyInfo) {
                            StringBuffer sb = new StringBuffer();
                            sb.append(Base64.copyValueOf("", -19 - -56));
                            sb.append(FileChunk.equals(62 - 29, "") + appInstance.getVHost().getName() + FileChunk.equals(233 / 59, ""));
                            sb.append(Base64.copyValueOf("", 519 / 106) + appInstance.getContextStr() + FileChunk.equals(90 - 29, ""));
                            sb.append(Base64.copyValueOf("", 55 - 1) + streamName + FileChunk.equals(7 - -40, ""));
                            sb.append(FileChunk.equals(-25 - 19, "") + buyDrmKeyInfo.getKeyId() + FileChunk.equals(31 * 23, ""));
                            sb.append(Base64.copyValueOf("", 11 + 38) + buyDrmKeyInfo.getContentId() + FileChunk.equals(882 / 210, ""));
                            sb.append(Base64.copyValueOf("", -54 - 51) + buyDrmKeyInfo.getMediaId() + "");
                            sb.append("");
                            getLogger().info(sb.toString());
                        }

                        notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDrmKeyInfo);
                        applyKeyInfo(keyInfo, cached_info);

                        licenseAdded = true;
                        break;
                    case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
                        if (debugLog) {
                            getLogger().info(Base64.copyValueOf("", 556 / 138) + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 73 + 31));
                        }
                        break;
                    case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
                        getLogger().warn(Base64.copyValueOf("", 788 / 232) + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 23 - -14)
                                + cached_info.getStatusStr());
                        if (ifFailFakeKey) {
                            setFakeKey(keyInfo);
                        }
                        break;
                    case BuyDRMKeyCacheResponse.STATUS_ERROR:
                        getLogger().warn(Base64.copyValueOf("", -17 - -60) + appInstance.getContextStr() + "" + streamName + FileChunk.equals(49 * 21, "")
                                + cached_info.getStatusStr());
                        if (ifFailFakeKey) {
                            setFakeKey(keyInfo);
                        }
                        break;
                    default:
                        break;
                }
                if (licenseAdded) {
                    // Found by name in the application instance, so a stream not yet registered
                    // there gets no licence although keyInfo was filled.
                    IMediaStream stream = appInstance.getStreams().getStream(streamName);
                    if (stream != null) {
                        stream.getStreams().addLicense(stream, 9);
                    }
                }
            }
        }
    }

    /**
     * Fills keyInfo with a random 16-byte key ID, 16-byte content key and 8-byte checksum and
     * points it at failLicenseURL; WRMDSID and custom attributes are left as they were.
     */
    protected void setFakeKey(PlayReadyKeyInfo keyInfo) {

        // A separate SecureRandom created on each call rather than the module's random field.
        Random random = new SecureRandom();

        byte[] keyId = new byte[16];
        byte[] key = new byte[16];
        byte[] checksum = new byte[8];

        random.nextBytes(keyId);
        random.nextBytes(key);
        random.nextBytes(checksum);

        keyInfo.setKeyId(keyId);
        keyInfo.setContentKey(key);
        keyInfo.setChecksum(checksum);
        keyInfo.setLicenseURL(failLicenseURL);

    }

    /**
     * Called by the worker on each interval; it requires keyCache, which onAppStart creates before
     * starting the worker.
     */
    public void doWork() {
        keyCache.trim();
    }

    /**
     * Drops all cached entries, so the next create callback for any stream goes through a fresh
     * lookup.
     */
    public void clearKeyCache() {
        keyCache.clearCache();
    }

    /**
     * Stops the worker thread when the application instance stops.
     */
    public void onAppStop(IApplicationInstance appInstance) {
        // Setting worker to null makes a second stop call a no-op; the key cache is not cleared
        // here.
        if (worker != null) {
            worker.stopWorker();
            worker = null;
        }
    }

    public boolean isServerAvailable() {
        boolean ret = true;
        synchronized (lock) {
        }
        return ret;
    }

    public Object getLock() {
        return lock;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getServerKey() {
        return serverKey;
    }

    public void setServerKey(String serverKey) {
        this.serverKey = serverKey;
    }

    public String getKeyIdGenSharedSecret() {
        return keyIdGenSharedSecret;
    }

    public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret) {
        this.keyIdGenSharedSecret = keyIdGenSharedSecret;
    }

    public String getPathDelimiter() {
        return pathDelimiter;
    }

    public void setPathDelimiter(String pathDelimiter) {
        this.pathDelimiter = pathDelimiter;
    }

    public String getNameDelimiter() {
        return nameDelimiter;
    }

    /**
     * Changes only this field; BuyDRMStreamNameMapFiles received its delimiter in onAppStart and
     * is not updated here.
     */
    public void setNameDelimiter(String nameDelimiter) {
        this.nameDelimiter = nameDelimiter;
    }

    public int getWorkInterval() {
        return workInterval;
    }

    public void setWorkInterval(int workInterval) {
        this.workInterval = workInterval;
    }

    public boolean isIfFailFakeKey() {
        return ifFailFakeKey;
    }

    public void setIfFailFakeKey(boolean ifFailFakeKey) {
        this.ifFailFakeKey = ifFailFakeKey;
    }

    public String getFailLicenseURL() {
        return failLicenseURL;
    }

    public void setFailLicenseURL(String failLicenseURL) {
        this.failLicenseURL = failLicenseURL;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    /**
     * Returns the live map, unlike copyEnvMap, so changes made through it affect every later copy.
     */
    public Map<String, String> getEnvMap() {
        return envMap;
    }

    public File getStreamMapFilePtr() {
        return streamMapFilePtr;
    }

    public boolean isDebugLog() {
        return debugLog;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo() {
        return streamNameToKeyInfo;
    }

    public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo) {
        this.streamNameToKeyInfo = streamNameToKeyInfo;
    }

    public int getCacheTimeout() {
        return cacheTimeout;
    }

    public void setCacheTimeout(int cacheTimeout) {
        this.cacheTimeout = cacheTimeout;
    }

    public IApplicationInstance getAppInstance() {
        return appInstance;
    }

    /**
     * Loads the named class and registers a new instance of it; because each call builds a fresh
     * instance, listing the same class twice yields two notifiers unless the class overrides
     * equals.
     */
    public void addActionListener(String actionNotifierClassName) {
        try {
            Class<?> c = Class.forName(actionNotifierClassName);
            if (c != null) {
                // A class that is not an IBuyDRMStreamActionNotify fails this cast and is logged
                // by the catch below without stopping start-up.
                IBuyDRMStreamActionNotify actionNotifier = (IBuyDRMStreamActionNotify) c.newInstance();
                if (actionNotifier != null)
                    addActionListener(actionNotifier);
            } else {
                getLogger().warn(Base64.copyValueOf("", 8 + 35) + this.appInstance.getContextStr() + FileChunk.equals(37 * 15, "") + actionNotifierClassName);
            }
        } catch (Exception e) {
            getLogger().error(Base64.copyValueOf("", -25 - 42) + this.appInstance.getContextStr() + FileChunk.equals(-34 - 5, "") + actionNotifierClassName
                    + FileChunk.equals(560 / 99, "") + e.toString());
        }
    }

    /**
     * Adding a notifier already in the set has no effect.
     */
    public void addActionListener(IBuyDRMStreamActionNotify actionNotifier) {
        synchronized (actionNotifiers) {
            actionNotifiers.add(actionNotifier);
        }
    }

    public void removeActionListener(IBuyDRMStreamActionNotify actionNotifier) {
        synchronized (actionNotifiers) {
            actionNotifiers.remove(actionNotifier);
        }
    }

    /**
     * Copies the notifier set under its lock and calls each notifier outside it, so a notifier can
     * add or remove listeners during the callback without a concurrent-modification failure.
     */
    public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, HTTPStreamerSessionSmoothStreamer httpSession, BuyDRMKeyInfo keyInfo) {
        List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
        synchronized (actionNotifiers) {
            list.addAll(actionNotifiers);
        }
        for (IBuyDRMStreamActionNotify actionNotifier : list) {
            try {
                // Any exception from one notifier is caught, so the loop still reaches the
                // remaining notifiers and the VOD callback continues.
                actionNotifier.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same snapshot-then-call pattern as the VOD notification, for live streams.
     */
    public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo) {
        List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
        synchronized (actionNotifiers) {
            list.addAll(actionNotifiers);
        }
        for (IBuyDRMStreamActionNotify actionNotifier : list) {
            try {
                actionNotifier.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
            } catch (Exception e) {
            }
        }
    }

}
