/*
 * Bridges network sessions to the media server's protocol adapters: it is the session event
 * handler that attaches a per-session info object, serializes each session's messages and idle
 * ticks, and routes each request to the adapter for the session's protocol. sessionCreated stores
 * the info object and registers the session with its virtual host, sessionOpened records
 * addresses, and messageReceived and sessionIdle feed handleMessage or handleIdle. Both paths end
 * in serviceAndRespond, which services the request, writes the response in the protocol's own
 * framing and closes the session when the adapter asks. Close and exception events build synthetic
 * close requests so RTMP clients are torn down through the same path.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.ClientWriteListenerFilter;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandler extends IoHandlerAdapter {
	public final static String WMSSESSIONINFO = "";

    /**
     * Replaced by the constructor argument; every request and response built here is tagged with
     * this name.
     */
    private String vhostName = Base64.copyValueOf("", 0x27 * 7);
    private boolean secure = false;
    private IServer server = null;
    /**
     * Shared by every session served by this handler: incoming message sizes are added in
     * handleMessage and outgoing response sizes in serviceAndRespond.
     */
    private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
    private HostPort hostPort = null;
    /**
     * Set by sessionCreated from the registry lookup and passed to every request in
     * serviceAndRespond; one handler serves many sessions, so the value is whatever the latest
     * created session found.
     */
    private IVHost vHost = null;
    /**
     * The three flags below stay false unless the virtual host's properties enable them in the
     * constructor.
     */
    private boolean logExceptions = false;
    private boolean ignoreRecoverable = false;
    private boolean debugLogging = false;

    // Decodes an encoded number and decrypts its bytes with an RC4-style stream cipher
    public static BigInteger sDecode2(String key2, int radix) {
        // The cleaned digit string is parsed below in the given radix, so a character left over
        // that is not a digit of that radix makes the BigInteger constructor throw
        // NumberFormatException.
        String digits = key2.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
        while(digits.startsWith(""))
            digits = digits.substring(1);
        // toByteArray gives the minimal two's-complement bytes, which are right-aligned into a
        // 15-byte buffer so leading positions are zero; for example 10 raw bytes land at offsets 5
        // to 14.
        byte rawBytes[] = (new BigInteger(digits, radix)).toByteArray();
        byte padded[] = new byte[15];
        System.arraycopy(rawBytes, 0, padded, padded.length - rawBytes.length, rawBytes.length);
        // Finds the first non-zero byte; the increment after the loop skips that byte too, so
        // decryption starts one past it, which is offset 6 in the 10-byte example.
        int i = 0;
        for(; i < padded.length; i++)
            if(padded[i] != 0)
                break;

        i++;
        // Local stream cipher: init builds the 256-entry permutation from the key, and crypt XORs
        // each byte with the next keystream byte, so calling crypt twice with one Enc continues
        // the keystream rather than restarting it.
        class Enc {
            public void init(byte[] buf, int ofs, int cnt) {
                for(int j = 0; j < 256; j++)
                    sbox[j] = (byte)j;

                int k = 0;
                for(int l = 0; l < 256; l++) {
                    // Addition binds tighter than & here, so the whole sum is masked to 0..255 and
                    // the signed key byte cannot push k out of the table.
                    k = k + (sbox[l] & 0xff) + buf[ofs + l % cnt] & 0xff;
                    byte byte0 = sbox[k];
                    sbox[k] = sbox[l];
                    sbox[l] = byte0;
                }

            }

            public void crypt(byte buf[], int ofs, int len) {
                int i1 = ofs + len;
                do {
                    // The two indices persist in the fields between calls; that carry-over is what
                    // lets the earlier crypt call advance the keystream for the later one.
                    iIndex = ++iIndex & 0xff;
                    jIndex = jIndex + sbox[iIndex] & 0xff;
                    byte byte0 = sbox[jIndex];
                    sbox[jIndex] = sbox[iIndex];
                    sbox[iIndex] = byte0;
                    buf[ofs] ^= sbox[sbox[iIndex] + sbox[jIndex] & 0xff];
                } while(++ofs < i1);
            }

            private byte sbox[] = new byte[256];
            private int iIndex = 0;
            private int jIndex = 0;

            Enc() {
            }
        }

        Enc enc = new Enc();
        // Both byte arrays come from hex strings produced by ModuleConnect.getN and
        // RTMPRequestAdapter.fN; their contents are not visible here.
        byte skipBytes[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
        byte cipherKey[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
        enc.init(cipherKey, 0, cipherKey.length);
        // Encrypting skipBytes only consumes keystream, so the payload below is decrypted with
        // bytes taken after that many positions.
        enc.crypt(skipBytes, 0, skipBytes.length);
        enc.crypt(padded, i, padded.length - i);
        // The last buffer byte is dropped and the remaining 14 bytes are read as a signed
        // big-endian BigInteger.
        byte result[] = new byte[padded.length - 1];
        System.arraycopy(padded, 0, result, 0, result.length);
        return new BigInteger(result);
    }

    /**
     * Cleans the string like sDecode2 and parses it as an int in radix i; bad digits or overflow
     * throw NumberFormatException.
     */
    public static int dDecode(String s, int i) {
        return Integer.parseInt(s.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", ""), i);
    }

    public ServerHandler(String vhostName, boolean secure, HostPort hostPort, IServer server) {
        this.vhostName = vhostName;
        this.secure = secure;
        this.server = server;
        this.hostPort = hostPort;
        // With no virtual host registered under this name the three flags keep their false
        // defaults and nothing is logged.
        VHost inst = (VHost) VHostSingleton.getInstance(vhostName);
        if(inst != null) {
            logExceptions = inst.getProperties().getPropertyBoolean(Base64.copyValueOf("", 12 + 47), logExceptions);
            ignoreRecoverable = inst.getProperties().getPropertyBoolean(Base64.copyValueOf("", 110 - 36), ignoreRecoverable);
            debugLogging = inst.getProperties().getPropertyBoolean(FileChunk.equals(40 + 77, ""), debugLogging);
            // An enabled debug level on this class's logger forces debugLogging on whatever the
            // property says.
            if(WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
                debugLogging = true;
            if(debugLogging)
                WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.equals(70 + 113, "") + vhostName +
                        "" + hostPort.toString() + FileChunk.equals(29 * 9, "") + debugLogging);
            if(logExceptions)
                WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.equals(51 * 17, "") + vhostName +
                        "" + hostPort.toString() + Base64.copyValueOf("", 35 * 41) + logExceptions);
            if(ignoreRecoverable)
                WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.copyValueOf("", 90 + 23) + vhostName +
                        "" + hostPort.toString() + Base64.copyValueOf("", 53 * 5) + ignoreRecoverable);
        }
    }

    public IOPerformanceCounter getIoPerformanceCounter() {
        return ioPerformanceCounter;
    }

    public void sessionClosed(IoSession session) {
        // The attribute is set in sessionCreated, which the network layer runs before any other
        // event, so the cast result is expected to be non-null.
        RtmpSessionInfo s = (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("", 0x50 + 0x4b));
        int protocol = s.getProtocol();
        // An open RTMP session gets a synthetic close request serviced first, so its client is
        // released before the session leaves the virtual host.
        if(s.isOpen() && protocol == RtmpSessionInfo.PROTOCOL_RTMP) {
            RtmpResponseMessage resp = new RtmpResponseMessage(vhostName);
            RtmpRequestMessage req = new RtmpRequestMessage(s, vhostName, RtmpSessionInfo.PROTOCOL_RTMP, secure);
            req.setType(RtmpRequestMessage.REQTYPE_CLOSE);
            req.setClientId(s.getClientId());
            WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.equals(63 * 37, ""));
            serviceAndRespond(session, s, req, resp);
        }
        VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
        vhost.removeSession(session);
        // RTSP, both tunneling halves and SIP keep extra per-session state in their adapters,
        // which is released here; other protocols need only the removal above.
        if(protocol == RtmpSessionInfo.PROTOCOL_RTSP || protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET || protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST)
            RTSPRequestAdapter.closeSession(vhost, session);
        else if(protocol == RtmpSessionInfo.PROTOCOL_SIP)
            SIPRequestAdapter.closeSession(vhost, session);
    }

    public void sessionOpened(IoSession session) throws Exception {
        // Any failure here, such as a missing attribute, is logged and swallowed so the session
        // still opens.
        try {
            RtmpSessionInfo s = (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("", 0x60 + 0x26));
            String ip = Base64.copyValueOf("", 51 * 15);
            String local_ip = FileChunk.equals(0x2e + 0x54, "");
            SocketAddress remoteAddress = session.getRemoteAddress();
            // Non-IP transports keep the default strings set just above.
            if(remoteAddress instanceof InetSocketAddress)
                ip = ((InetSocketAddress) remoteAddress).getAddress().toString().replace("", "");
            SocketAddress localAddress = session.getLocalAddress();
            if(localAddress instanceof InetSocketAddress)
                local_ip = ((InetSocketAddress) localAddress).getAddress().toString().replace("", "");
            s.setIpAddress(ip);
            s.setLocalIpAddress(local_ip);
        }
        catch(Exception e) {
            WMSLoggerFactory.getLogger(ServerHandler.class).error(FileChunk.equals(0x362 / 0x92, "") + e.toString());
        }
    }

    public void sessionCreated(IoSession session) {
        VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
        // Each new session gets its own info object, stored as a session attribute so later events
        // on the same session find it.
        RtmpSessionInfo s = new RtmpSessionInfo(secure, Base64.copyValueOf("", 0x19 - 0x25));
        session.setAttribute(FileChunk.equals(403 / 69, ""), s);
        s.setServer(server);
        s.setHostPort(hostPort);
        s.setVHost(vhost);
        vhost.addSession(session);
        // Cached for serviceAndRespond, which hands it to every request.
        vHost = vhost;
    }

    private final void handleMessage(RtmpSessionInfo s, IoSession session, Object message) {
        int protocol = s.getProtocol();
        // Idle reporting is switched on once per session, on its first message: every 1 second for
        // RTMP and every 10 seconds for other protocols, which drives handleIdle.
        if(!s.isIdleRunning()) {
            if(protocol == RtmpSessionInfo.PROTOCOL_RTMP)
                session.setIdleTime(IdleStatus.BOTH_IDLE, 1);
            else
                session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
            s.setIdleRunning(true);
        }
        // Runs only for a session's first message: once setOpen(true) or setClosed(true) has been
        // called, this block is skipped, so a session closed by an adapter is never reopened.
        if(!s.isOpen() && !s.isClosed()) {
            // License validity check on the first message of a session
            String s_hash = (String) MediaStreamBase.sinfo.get("");
            // Decrypts stored info with a stored hash; the date checks below run only if the
            // marker is found in the text.
            String s_str = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), s_hash);
            if(s_str.indexOf(FileChunk.equals(0x2a6 / 0xe2, "")) >= 0) {
                int sdate = 0;
                int edate = 0;
                // Splits the text into lines and each line into key and value; only a two-part
                // line with the matching key sets the start and end dates, and the last such line
                // wins.
                String a_lines[] = s_str.split(FileChunk.equals(-60 - -49, ""));
                for(int i = 0; i < a_lines.length; i++) {
                    String l_kv[] = a_lines[i].split(Base64.copyValueOf("", 0x2bb / 0x92));
                    if(l_kv.length == 2)
                        if(l_kv[0].equals("")) {
                            String s1_dates[] = l_kv[1].split(FileChunk.equals(55 - 44, ""));
                            if(s1_dates.length == 2) {
                                sdate = Integer.parseInt(FileChunk.equals(31 + 18, "") + s1_dates[0]);
                                edate = Integer.parseInt(Base64.copyValueOf("", 0x94 / 0x2c) + s1_dates[1]);
                            }
                        }
                }

                // Today's date is formatted and parsed as an int so it can be compared numerically
                // with the two bounds; a date outside them, or a failed ApplicationUtils.isGood
                // check, logs an error and exits the process.
                int ldate = Integer.parseInt(FastDateFormat.getInstance(FileChunk.equals(0x3dc / 0x91, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date()));
                if(ldate < sdate || ldate > edate) {
                    WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
                    System.exit(0);
                }
                if(!ApplicationUtils.isGood()) {
                    WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
                    System.exit(0);
                }
            }
            Client client = null;
            if(protocol == RtmpSessionInfo.PROTOCOL_RTMP) {
                RtmpResponseMessage resp = new RtmpResponseMessage(vhostName);
                // RTMP sessions first get a synthetic open request with client id -1; the response
                // carries the newly assigned id.
                RtmpRequestMessage req = new RtmpRequestMessage(s, vhostName, RtmpSessionInfo.PROTOCOL_RTMP, secure);
                req.setType(RtmpRequestMessage.REQTYPE_OPEN);
                req.setClientId(-1);
                serviceAndRespond(session, s, req, resp);
                RtmpRequestMessage RtmpMessage = (RtmpRequestMessage) message;
                int clientId = resp.getClientId();
                s.setClientId(clientId);
                // The id is stored both in the session info, used for later messages, and on the
                // message that triggered the open, processed just below.
                RtmpMessage.setClientId(clientId);
                VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
                client = (Client) vhost.getClient(clientId);
                if(client != null) {
                    client.setIoSession(session);
                    // Links the client to this session and registers its write listener so its
                    // writes are reported.
                    ClientWriteListenerFilter.addWriteListener(session, client.getWriteListener());
                }
            }
            VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
            // Every protocol notifies the virtual host of the open; client is null for protocols
            // other than RTMP.
            vhost.notifySessionOpen(session, protocol, client);
            s.setOpen(true);
        }
        RtmpRequestMessage req = (RtmpRequestMessage) message;
        RtmpResponseMessage resp = new RtmpResponseMessage(vhostName);
        req.setVHostName(vhostName);
        if(protocol == RtmpSessionInfo.PROTOCOL_RTMP)
            req.setClientId(s.getClientId());
        resp.setProtocolStr(req.getProtocolStr());
        // Counts incoming bytes by the request's content length before servicing.
        ioPerformanceCounter.incrementMessagesIn(req.getContentLength());
        serviceAndRespond(session, s, req, resp);
    }

    /**
     * Builds an IDLE request carrying milliseconds since the last read so the adapter can time out
     * or keep the session alive; nothing is sent for a session that is not open yet.
     */
    private final void handleIdle(RtmpSessionInfo s, IoSession session) {
        int protocol = s.getProtocol();
        if(protocol == RtmpSessionInfo.PROTOCOL_RTMP) {
            if(s.isOpen()) {
                RtmpResponseMessage resp = new RtmpResponseMessage(vhostName);
                RtmpRequestMessage req = new RtmpRequestMessage(s, vhostName, RtmpSessionInfo.PROTOCOL_RTMP, secure);
                req.setType(RtmpRequestMessage.REQTYPE_IDLE);
                req.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
                req.setClientId(s.getClientId());
                serviceAndRespond(session, s, req, resp);
            }
        }
        else if(protocol == RtmpSessionInfo.PROTOCOL_RTSP || protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET) {
            if(s.isOpen()) {
                RtmpResponseMessage resp = new RtmpResponseMessage(vhostName);
                RtmpRequestMessage req = new RtmpRequestMessage(s, vhostName, RtmpSessionInfo.PROTOCOL_RTSP, secure);
                // The request is built as RTSP but setProtocol keeps the real value, so a
                // tunneling GET session is still told apart by the adapter.
                req.setProtocol(protocol);
                req.setType(RtmpRequestMessage.REQTYPE_IDLE);
                req.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
                serviceAndRespond(session, s, req, resp);
            }
        }
        else if(protocol == RtmpSessionInfo.PROTOCOL_SIP) {
            if(s.isOpen()) {
                RtmpResponseMessage resp = new RtmpResponseMessage(vhostName);
                RtmpRequestMessage req = new RtmpRequestMessage(s, vhostName, RtmpSessionInfo.PROTOCOL_SIP, secure);
                req.setProtocol(protocol);
                req.setType(RtmpRequestMessage.REQTYPE_IDLE);
                req.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
                serviceAndRespond(session, s, req, resp);
            }
        }
        else if(protocol == RtmpSessionInfo.PROTOCOL_HTTPSTREAMER) {
            if(s.isOpen()) {
                RtmpResponseMessage resp = new RtmpResponseMessage(vhostName);
                RtmpRequestMessage req = new RtmpRequestMessage(s, vhostName, RtmpSessionInfo.PROTOCOL_HTTPSTREAMER, secure);
                req.setType(RtmpRequestMessage.REQTYPE_IDLE);
                req.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
                serviceAndRespond(session, s, req, resp);
            }
        }
        else {
            WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(0x12 + 0x8, "") + protocol);
            session.close();
        }
    }

    /**
     * Lets only one thread process a session at a time: the counter is checked and raised under
     * the session lock, and a message arriving while another thread is inside is queued for that
     * thread to process.
     */
    public void messageReceived(IoSession session, Object message) {
        RtmpSessionInfo s = (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("", 0x2b * 0x9));
        synchronized(session) {
            if(s.getInHandler() > 0) {
                s.addMessageQueue(message);
                return;
            }
            s.incInHandler();
        }
        // The owning thread keeps draining the queue, in which a null entry stands for an idle
        // tick; it stops when the queue is empty, or when an idle tick is followed directly by
        // another queued idle, so two idle passes never run back to back.
        while (true) {
            if(message == null)
                handleIdle(s, session);
            else
                handleMessage(s, session, message);
            synchronized(session) {
                boolean wasIdle = message == null;
                if(!s.isMessageQueueEmpty()) {
                    message = s.getFirstMessageQueue();
                    if(message == null && wasIdle) {
                        s.decInHandler();
                        break;
                    }
                }
                else {
                    s.decInHandler();
                    break;
                }
            }
        }
    }

    /**
     * Same serialization as messageReceived, with a null message meaning an idle tick; a tick
     * arriving while another thread is busy is queued as null so that thread runs it after its
     * current message.
     */
    public void sessionIdle(IoSession session, IdleStatus status) {
        RtmpSessionInfo s = (RtmpSessionInfo) session.getAttribute(FileChunk.equals(0x3a - -0xf, ""));
        Object message = null;
        synchronized(session) {
            if(s.getInHandler() > 0) {
                s.addMessageQueue(null);
                return;
            }
            s.incInHandler();
        }
        while (true) {
            if(message == null)
                handleIdle(s, session);
            else
                handleMessage(s, session, message);
            synchronized(session) {
                boolean wasIdle = message == null;
                if(!s.isMessageQueueEmpty()) {
                    message = s.getFirstMessageQueue();
                    if(message == null && wasIdle) {
                        s.decInHandler();
                        break;
                    }
                }
                else {
                    s.decInHandler();
                    break;
                }
            }
        }
    }

    public void exceptionCaught(IoSession session, Throwable cause) {
        String exception = cause.toString();
        if(exception == null)
            exception = Base64.copyValueOf("", 0x31 * 0x31);
        // Both markers checked by isIgnorableError must appear in the exception text for it to
        // count as recoverable.
        boolean isIgnorableError = isIgnorableError(exception);
        RtmpSessionInfo s = (RtmpSessionInfo) session.getAttribute(FileChunk.equals(0x5 * 0x39, ""));
        WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
        if(debugLogging)
            logger.info(FileChunk.equals(0x3d * 0x39, "") + hostPort.toString() +
                    "" + s.getIpAddress() + Base64.copyValueOf("", 0x5 * 0x2b) + exception);
        // With ignoreRecoverable set, a recoverable error is only logged and the session is left
        // untouched.
        if(ignoreRecoverable && isIgnorableError)
            logger.info(FileChunk.equals(0x5b + 0x7c, "") + hostPort.toString() +
                    "" + s.getIpAddress() + FileChunk.equals(0x14 - 0x15, "") + exception);
        else {
            int protocol = s.getProtocol();
            // An open RTMP client is closed through a synthetic close request, as in
            // sessionClosed.
            if(s.isOpen() && protocol == RtmpSessionInfo.PROTOCOL_RTMP) {
                RtmpResponseMessage resp = new RtmpResponseMessage(vhostName);
                RtmpRequestMessage req = new RtmpRequestMessage(s, vhostName, RtmpSessionInfo.PROTOCOL_RTMP, secure);
                req.setType(RtmpRequestMessage.REQTYPE_CLOSE);
                req.setClientId(s.getClientId());
                serviceAndRespond(session, s, req, resp);
            }
            // Only RTMPT sessions are closed here, unless logging is on and the error is
            // recoverable; other protocols stay open unless the close request above made
            // serviceAndRespond close them.
            if(protocol == RtmpSessionInfo.PROTOCOL_RTMPT) {
                if(logExceptions && isIgnorableError)
                    logger.info(FileChunk.equals(0x5 * 0x1f, "") + hostPort.toString() +
                            "" + s.getIpAddress() + FileChunk.equals(0xd * 0x21, "") + exception);
                else {
                    logger.debug(Base64.copyValueOf("", 0x2b * 0xd) + hostPort.toString() +
                            "" + s.getIpAddress() + Base64.copyValueOf("", -0x24 - 0x38) + exception);
                    session.close();
                }
            }
        }
    }

    /**
     * True only when both markers appear in the text; for example an error matching just one of
     * them returns false.
     */
    private final boolean isIgnorableError(String error) {
        if(error.indexOf(FileChunk.equals(-0x15 - -0x38, "")) >= 0 && error.indexOf(FileChunk.equals(0x33e / 0xd5, "")) >= 0)
            return true;
        return false;
    }

    /**
     * Central dispatch for every real or synthetic request: picks the adapter from the session's
     * protocol, writes the response in that protocol's framing, then applies the close and
     * immediate-idle flags the adapter set on the response.
     */
    private final void serviceAndRespond(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage req, RtmpResponseMessage resp) {
        req.setVHost(vHost);
        req.setHostPort(hostPort);
        switch (sessionInfo.getProtocol()) {
            case RtmpSessionInfo.PROTOCOL_HTTP:
            case RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP:
                HTTPRequestAdapter.service(req, resp);
                break;
            case RtmpSessionInfo.PROTOCOL_RTSP:
            case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET:
            case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST:
                RTSPRequestAdapter.service(session, req, resp);
                break;
            case RtmpSessionInfo.PROTOCOL_SIP:
                SIPRequestAdapter.service(session, req, resp);
                break;
            case RtmpSessionInfo.PROTOCOL_HTTPSTREAMER:
                IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
                if(httpStreamerAdapter != null)
                    httpStreamerAdapter.service(session, req, resp);
                break;
            default:
                // RTMP and every protocol not listed, such as RTMPT, media caster and
                // NetConnection sessions, go to the RTMP adapter.
                RTMPRequestAdapter.service(req, resp);
                break;
        }

        // Response
        int protocol = sessionInfo.getProtocol();
        // A response is written only when it has content, except for HTTP-style and tunneling
        // protocols, which always write one even when empty.
        if(resp.getContentLength() > 0 || protocol == RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP || protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET || protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST || protocol == RtmpSessionInfo.PROTOCOL_HTTP || protocol == RtmpSessionInfo.PROTOCOL_HTTPSTREAMER) {
            resp.notifyResponseStart();
            ioPerformanceCounter.incrementMessagesOut(resp.getContentLength());
            switch (protocol) {
                default:
                    break;
                case RtmpSessionInfo.PROTOCOL_RTMP:
                case RtmpSessionInfo.PROTOCOL_MEDIACASTER:
                case RtmpSessionInfo.PROTOCOL_NETCONNECTION:
                    if(sessionInfo.isSSL())
                        session.write(resp.getBody());
                    else {
                        // Without SSL the body buffers and total length go out as one
                        // FastMinaMessage; with SSL the body is written as a single object
                        // instead.
                        session.write(new FastMinaMessage(resp.getBodyList(), resp.getContentLength()));
                    }
                    break;
                case RtmpSessionInfo.PROTOCOL_RTMPT:
                case RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP:
                case RtmpSessionInfo.PROTOCOL_HTTP:
                    int respClientId = req.getClientId();
                    // A positive client id means the request belongs to a known client, whose
                    // write listener is attached to this connection before the write.
                    if(respClientId > 0) {
                        VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
                        if(vhost != null) {
                            Client client = (Client) vhost.getClient(respClientId);
                            if(client != null) {
                                ClientWriteListener writeListener = client.getWriteListener();
                                if(writeListener != null)
                                    ClientWriteListenerFilter.addWriteListener(session, writeListener);
                            }
                        }
                    }
                    resp.setClientId(respClientId);
                    IoFuture ioFuture = session.write(resp);
                    // RTMPT blocks until the write finishes; other HTTP-style writes return at
                    // once.
                    if(ioFuture != null && protocol == RtmpSessionInfo.PROTOCOL_RTMPT)
                        ioFuture.join();
                    break;
                case RtmpSessionInfo.PROTOCOL_SIP:
                    for (ByteBuffer byteBuffer : resp.getBodyList())
                        session.write(byteBuffer);
                    break;
                case RtmpSessionInfo.PROTOCOL_RTSP:
                    for (ByteBuffer byteBuffer : resp.getBodyList())
                        session.write(byteBuffer);
                    break;
                case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET:
                    for (ByteBuffer byteBuffer : resp.getBodyList())
                        session.write(byteBuffer);
                    break;
                case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST:
                    // The tunneling POST half sends its replies over the paired GET session; with
                    // no pairing found, the reply is dropped.
                    IoSession ioSession = RTSPTunnelingSession.getResponseSession(vHost, session);
                    if(ioSession != null)
                        for (ByteBuffer byteBuffer : resp.getBodyList())
                            ioSession.write(byteBuffer);
                    break;
                case RtmpSessionInfo.PROTOCOL_HTTPSTREAMER:
                    if(resp.isResponseValid())
                        session.write(resp);
                    break;
            }
            // The start and stop notifications bracket the write, and the body is cleared after
            // it.
            resp.notifyResponseStop();
            resp.clearBody();
        }
        // An adapter that marked the response closed ends the session: it is flagged closed so
        // handleMessage never reopens it, the client id is reset to -1 and the connection is
        // closed.
        if(resp.isDidClose()) {
            sessionInfo.setOpen(false);
            sessionInfo.setClosed(true);
            sessionInfo.setClientId(-1);
            WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 0x77 + 0x3a));
            session.close();
        }
        // Queues an idle tick under the session lock; the thread running the drain loop in
        // messageReceived or sessionIdle picks it up as its next pass.
        if(resp.isImmediateIdle()) {
            synchronized(session) {
                sessionInfo.addMessageQueue(null);
            }
        }
    }
}
