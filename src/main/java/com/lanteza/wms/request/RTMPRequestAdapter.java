/*
 * Handles each RTMP or RTMPT request for a client: it routes FCS requests elsewhere, registers new
 * clients, and restores the order of out-of-order RTMPT posts. Otherwise it moves the client
 * through the handshake states 0 to 3 and then passes the payload on to the request processors.
 * After the request type is handled, it writes pending function results, stream data or a one-byte
 * RTMPT reply into the response stream. On RTMP idle requests, validateConnection starts a ping
 * and judges the result from socket write counters. All work for a known client runs under that
 * client's request lock, and unfinished input is held between calls as the client's leftover data.
 * A few static helpers parse and reorder string values.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter
{
    /**
     * Table of one-byte RTMPT reply codes indexed by the client's response index. Because it is
     * empty, every plain RTMPT reply ends up as 0x21.
     */
    static final byte[] EMPTY_BYTES = {};
    static long lastRequestId = -1;

    /**
     * Parses the argument as a base-36 integer and takes its two's-complement bytes. Each byte is
     * XORed with two entries of bb, whose positions are offset by the length plus five and by a
     * value read from bb. The result is returned as a String in the platform charset.
     */
    public static String fN(String b36)
    {
        BigInteger b = new BigInteger(b36, 36);
        byte[] bb = {};
        byte[] vb = b.toByteArray();

        int v = vb.length + 5;
        int v2 = bb[(vb.length % bb.length)] & 0xff;
        int l = vb.length;
        for (int i = 0; i < l; i++)
        {
            vb[i] = (byte) (vb[i] ^ bb[(i + v) % bb.length]);
            vb[i] = (byte) (vb[i] ^ bb[(i + v2) % bb.length]);
        }
        return new String(vb);
    }

    /**
     * Delegates directly to Server.fS with the same arguments.
     */
    public static String fS(byte[] t, String s)
    {
        return Server.fS(t, s);
    }

    /**
     * Drops the characters at indexes 11 and 21, leaving 23 characters from indexes 0-10, 12-20
     * and 22-24. The character at index 11, decoded with code, selects a permutation from
     * ModuleConnect.getS2. Each remaining character at position i is then moved to position
     * s2i[i]. The input must have at least 25 characters, or substring throws
     * StringIndexOutOfBoundsException.
     */
    public static String sDescramble2(String s, int code)
    {
        String result = "";
        int[] s2i = ModuleConnect.getS2(ServerHandler.dDecode(s.substring(11, 12), code));

        result = s.substring(0, 11) + s.substring(12, 21) + s.substring(22, 25);
        StringBuilder sb = new StringBuilder(result);

        int len = result.length();
        for (int i = 0; i < len; i++)
        {
            int newi = s2i[i];
            sb.setCharAt(newi, result.charAt(i));
        }
        result = sb.toString();
        return result;
    }

    /**
     * Splits the string on a separator produced by Base64.copyValueOf and concatenates at most the
     * first five pieces, dropping the separators. For an input with three pieces, all three are
     * joined.
     */
    public static String sUnpretty(String s)
    {
        String[] sa = s.split(Base64.copyValueOf("", 49 + 124));
        String result = "";
        for (int i = 0; i < sa.length && i < 5; i++)
        {
            result = result + sa[i];
        }
        return result;
    }

    /**
     * Splits the string on a separator from FileChunk.equals and returns the sixth piece (index
     * 5). It returns null when there are five pieces or fewer.
     */
    public static String sBaggage(String s)
    {
        String result = "";
        String[] sa = s.split(FileChunk.equals(25 * 45, ""));
        if (sa.length > 5)
        {
            result = sa[5];
            return result;
        }
        return null;
    }

    /**
     * Entry point for one request. FCS requests are handed off. A client id of -1 creates a
     * client. For a known client, everything else runs while holding the client's request lock, so
     * two requests for the same client never interleave their handshake, reordering or response
     * state. Any exception is caught and printed, so the caller never sees a failure.
     */
    public static void service(RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
    {
        long t1 = System.currentTimeMillis();
        boolean processedRequest = false;

        Client client = null;
        int requestType = -1;
        try
        {
            requestType = rtmpRequest.getType();

            if (requestType == RtmpRequestMessage.REQTYPE_FCS)
            {
                FCSRequestAdapter.service(rtmpRequest, rtmpResponse);
                return;
            }

            // Every path past the FCS check needs the vhost named by the request. A missing vhost
            // would surface as an exception inside the try block.
            int clientId = rtmpRequest.getClientId();
            IVHost vhost = VHostSingleton.getInstance(rtmpRequest.getVHostName());

            // A client id of -1 marks the first contact on a session. A client is created and its
            // id is returned to the caller in the response.
            if (clientId == -1)
            {
                if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
                    WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.equals(12 - -64, ""));

                client = (Client) vhost.getClient(-1, true);
                clientId = client.getClientId();

                rtmpResponse.setClientId(clientId);

                int protocol = rtmpRequest.getProtocol();
                // RTMPT clients learn their id from the text body, for example "42\n". The
                // sequence number after this request becomes the next one expected in order.
                if (protocol == RtmpSessionInfo.PROTOCOL_RTMPT)
                {
                    String response = clientId + "\n";
                    client.incrementTotalOutBytes(response.length());
                    rtmpResponse.getOutputStream().write(response.getBytes());
                    client.setRequestRTMPTSequence(rtmpRequest.getSequence() + 1);
                }
                client.setProtocol(protocol);
                client.setSSL(rtmpRequest.isSSL());
                client.setServerHostPort(rtmpRequest.getSessionInfo().getHostPort());
                return;
            }

            // An unknown or already removed client id ends the request with an empty response.
            client = (Client) vhost.getClient(clientId);
            if (client == null)
            {
                return;
            }

            synchronized (client.getRequestLock())
            {
                client.touch();
                client.setThreadContext();

                WMSLogger logger = null;
                if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
                    logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);

                // The response index picks the next RTMPT reply byte. It restarts whenever the
                // request type changes, so idle and send sequences count separately.
                if (client.getLastRequestType() != requestType)
                    client.resetResponseIndex();
                client.setLastRequestType(requestType);

                int requestLength = rtmpRequest.getContentLength();
                int requestOffset = rtmpRequest.getHeaderLength();
                ByteBuffer requestBody = rtmpRequest.getBody();

                // RTMPT posts can arrive out of order. Each carries a sequence number, and the
                // client records the next one it expects.
                if (rtmpRequest.getProtocol() == RtmpSessionInfo.PROTOCOL_RTMPT)
                {
                    long requestId = rtmpRequest.getSequence();
                    Long requestIdLong = new Long(requestId);
                    long expectedRequestId = client.getRequestRTMPTSequence();
                    Map<Long, RequestRTMPTHolder> requestPending = client.getRequestPending();
                    // Fast path: nothing is buffered and this is the expected post, so the
                    // expected sequence simply moves forward by one.
                    if (requestPending.size() <= 0 && requestId == expectedRequestId)
                    {
                        client.setRequestRTMPTSequence(requestId + 1);
                    }
                    else
                    {
                        // With more than 200 posts already buffered, the post is not stored. Only
                        // a warning is logged, and the request keeps its own type below.
                        if (requestPending.size() > 200)
                        {
                            WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(FileChunk.equals(19 * 35, "")
                                    + client.getClientId() + Base64.copyValueOf("", 18 - 49) + requestPending.size());
                        }
                        else
                        {
                            WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.copyValueOf("", 623 / 139)
                                    + client.getClientId() + Base64.copyValueOf("", 124 + 107) + requestPending.size()
                                    + FileChunk.equals(5 * 13, "") + requestId + "" + client.getRequestRTMPTSequence());

                            // Out-of-order or catch-up path. The post is saved as a holder, and a
                            // SEND's payload is copied out so the network buffer can be released
                            // at once. The current request is then downgraded to IDLE, so only a
                            // merged buffer can turn it back into a SEND.
                            RequestRTMPTHolder holder = new RequestRTMPTHolder();
                            holder.sequence = requestId;
                            holder.reqType = requestType;
                            if (requestType == RtmpRequestMessage.REQTYPE_SEND)
                            {
                                holder.buffer = new byte[requestLength];
                                requestBody.position(requestOffset);
                                requestBody.get(holder.buffer, 0, requestLength);
                                requestBody.release();
                            }
                            requestBody = null;
                            requestOffset = 0;
                            requestLength = 0;
                            requestType = RtmpRequestMessage.REQTYPE_IDLE;
                            requestPending.put(requestIdLong, holder);

                            // The missing post has arrived. For example, with 5 expected and posts
                            // 6 and 7 already held, the walk from 5 collects 5, 6 and 7 until it
                            // finds no holder for 8.
                            if (requestId == expectedRequestId)
                            {
                                // Gather all consecutive pending requests into one buffer
                                int bufferSize = 0;
                                boolean shutdown = false;
                                ByteBuffer buffer = null;
                                long tmp = requestId;
                                while (true)
                                {
                                    Long tmpLong = new Long(tmp++);
                                    RequestRTMPTHolder tmpHolder = requestPending.get(tmpLong);
                                    if (tmpHolder == null)
                                        break;
                                    if (tmpHolder.buffer != null)
                                        bufferSize += tmpHolder.buffer.length;
                                    // A buffered CLOSE among the run does not close the client at
                                    // once. Shutdown is flagged only once merged data exists to
                                    // deliver.
                                    if (tmpHolder.reqType == RtmpRequestMessage.REQTYPE_CLOSE)
                                        shutdown = true;
                                }

                                buffer = null;
                                if (bufferSize > 0)
                                {
                                    buffer = ByteBuffer.allocate(bufferSize, false);
                                }

                                // The second walk removes the same consecutive run and appends
                                // each payload in sequence order. Each step moves the expected
                                // sequence forward, so in the example it ends at 8.
                                tmp = requestId;
                                while (true)
                                {
                                    Long tmpLong = new Long(tmp++);
                                    RequestRTMPTHolder tmpHolder = requestPending.remove(tmpLong);
                                    if (tmpHolder == null)
                                        break;

                                    client.setRequestRTMPTSequence(tmpHolder.sequence + 1);

                                    if (tmpHolder.buffer != null)
                                        buffer.put(tmpHolder.buffer);
                                }

                                // The merged bytes replace the request body, so the SEND handling
                                // below sees one contiguous stream in the correct order.
                                if (buffer != null)
                                {
                                    buffer.position(0);
                                    requestBody = buffer;
                                    requestOffset = 0;
                                    requestLength = bufferSize;
                                    requestType = RtmpRequestMessage.REQTYPE_SEND;
                                    if (shutdown)
                                        client.setShutdownClient(true);
                                }
                            }
                            else
                            {
                                // There is still a gap in the sequence. The total buffered payload
                                // is summed so that a client whose gap never fills cannot hold
                                // unbounded memory.
                                int bufferSize = 0;
                                for (Iterator<RequestRTMPTHolder> it = requestPending.values().iterator(); it.hasNext();)
                                {
                                    RequestRTMPTHolder tmpHolder = it.next();
                                    if (tmpHolder.buffer != null)
                                        bufferSize += tmpHolder.buffer.length;
                                }
                                // Exceeding the client's pending-read byte limit or 200 held posts
                                // marks the client for shutdown. The IDLE check then closes it on
                                // a later request.
                                if (bufferSize > client.getMaximumPendingReadBytes() || requestPending.size() > 200)
                                {
                                    client.setShutdownClient(true);
                                }
                            }
                            WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.copyValueOf("", 19 * 47)
                                    + client.getClientId() + FileChunk.equals(10 - 46, "") + requestPending.size() + FileChunk.equals(61 - -49, "")
                                    + requestId + "" + client.getRequestRTMPTSequence());
                        }
                    }
                }

                // The send flag is cleared only when an idle request closes a client that was
                // flagged for shutdown, so no data is written for a removed client.
                boolean send = true;
                switch (requestType)
                {
                    case RtmpRequestMessage.REQTYPE_CLOSE:
                    {
                        closeClient(client, rtmpRequest, rtmpResponse);
                        break;
                    }
                    case RtmpRequestMessage.REQTYPE_IDLE:
                    {
                        // For plain RTMP, idle requests are where connection validation runs. The
                        // ping timeout check and the shutdown flag are evaluated on every idle
                        // request.
                        client.touch();
                        if (rtmpRequest.getProtocol() == RtmpSessionInfo.PROTOCOL_RTMP)
                        {
                            validateConnection(rtmpRequest, client);
                        }
                        client.checkPingTimeout();
                        if (client.isShutdownClient())
                        {
                            closeClient(client, rtmpRequest, rtmpResponse);
                            send = false;
                        }
                        break;
                    }
                    case RtmpRequestMessage.REQTYPE_SEND:
                    {
                        client.touch();

                        client.incrementTotalInBytes(requestLength);

                        // The handshake counter moves 0 → 1 → 2 → 3. States 0 and 1 return early,
                        // before any response block is built.
                        int handshake = client.getHandshake();
                        byte[] b = null;
                        if (handshake == 0)
                        {
                            // State 0: the first read is the version byte plus the 1536-byte
                            // client handshake block, 1537 bytes in all. Shorter input is kept as
                            // leftover and joined with the next read.
                            b = readRequestBody(client, requestBody, requestOffset, requestLength);

                            if (logger != null)
                                logger.info(FileChunk.equals(-33 - 25, "") + b.length);

                            if (b.length < 1536 + 1)
                            {
                                client.setLeftOverData(b, 0, b.length);
                                return;
                            }

                            client.setHandshake(1);

                            byte[] clientHandshake = b;
                            client.setLastHandshakeByte(clientHandshake[1536]);

                            // A first byte of 0x06 selects the encrypted handshake variant.
                            boolean isEncrypted = clientHandshake[0] == 0x06;
                            client.setEncrypted(isEncrypted);

                            OutputStream os = rtmpResponse.getOutputStream();

                            byte[] serverHandshakePayload = null;
                            int handshakeOffset = 1;
                            // If byte 5 of the message is zero, the client's 1536-byte block at
                            // offsets 1..1536 is echoed back unchanged. Otherwise a server block
                            // is generated at the offset located inside the client block.
                            if (clientHandshake[5] == 0)
                            {
                                serverHandshakePayload = new byte[1536];
                                System.arraycopy(clientHandshake, 1, serverHandshakePayload, 0, 1536);
                            }
                            else
                            {
                                handshakeOffset = RequestConnectHandshake.getClientHandshakeLocation(
                                        clientHandshake, 1);

                                serverHandshakePayload = RequestConnectHandshake
                                        .generateServerHandshake(
                                                clientHandshake, 1, handshakeOffset,
                                                isEncrypted
                                        );

                            }

                            byte serverHandshakeType = RequestConnectHandshake
                                    .getServerHandshakeType(clientHandshake[0]);

                            byte[] serverHandshakeHeader = new byte[4];
                            int serverHandshakeHeaderLen = 0;

                            // Plain RTMP sends just the handshake type byte. RTMPT first sends a
                            // 0x01 byte and then the type, giving a 2-byte header.
                            if (rtmpRequest.getProtocol() == RtmpSessionInfo.PROTOCOL_RTMP)
                            {
                                serverHandshakeHeader[0] = serverHandshakeType;
                                os.write(serverHandshakeHeader, 0, 1);
                                serverHandshakeHeaderLen += 1;
                            }
                            else
                            {
                                serverHandshakeHeader[0] = 0x01;
                                serverHandshakeHeader[1] = serverHandshakeType;
                                os.write(serverHandshakeHeader, 0, 2);
                                serverHandshakeHeaderLen += 2;
                            }

                            // After the header, the server block is written, either generated for
                            // encryption or a fixed byte array. The response payload chosen above
                            // follows it.
                            if (isEncrypted)
                            {
                                os.write(RequestConnectHandshake.generateServerHandshake(client,
                                        clientHandshake, 1, handshakeOffset, isEncrypted));
                            }
                            else
                            {
                                os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
                            }
                            os.write(serverHandshakePayload);

                            // The outbound byte count adds the fixed array's length, the payload
                            // length and the header length.
                            client.incrementTotalOutBytes(RequestConnectHandshake.clientHandshakeRTMPFMS3.length + serverHandshakePayload.length + serverHandshakeHeaderLen);

                            // Any bytes beyond the first 1537 already belong to the next handshake
                            // message, so they are carried over as leftover data.
                            if (b.length > 1536 + 1)
                            {
                                client.setLeftOverData(b, 1536 + 1, b.length - (1536 + 1));
                            }

                            return;
                        }
                        else if (handshake == 1)
                        {
                            // State 1: the client's 1536-byte reply to the server block is
                            // expected. Anything up to 1536 bytes is held back until more arrives.
                            b = readRequestBody(client, requestBody, requestOffset, requestLength);

                            if (logger != null)
                                logger.debug(Base64.copyValueOf("", 1105 / 203)
                                        + b.length);

                            if (b.length <= 1536)
                            {
                                client.setLeftOverData(b, 0, b.length);
                                return;
                            }

                            // The first four bytes of the client's reply are stored as the
                            // client's timebase.
                            long timeBase = 0xFFFFFFFFFFFFFFFFL & BufferUtils.byteArrayToInt(b, 0);
                            client.setTimebase(timeBase);

                            handshake = 2;
                            client.setHandshake(handshake);

                            // Bytes after the 1536-byte reply are the start of the first RTMP
                            // message. They move into b, so state 2 handles them in this same call
                            // without reading the body again.
                            byte[] handshakeBytes = b;
                            b = new byte[handshakeBytes.length - 1536];
                            System.arraycopy(handshakeBytes, 1536, b, 0, b.length);
                        }

                        // State 2: waits for the complete first message, which is processed with
                        // RequestProcessData and RequestProcessFunctions instead of ClientWorker.
                        if (handshake == 2)
                        {
                            boolean process = false;

                            if (b == null)
                                b = readRequestBody(client, requestBody, requestOffset, requestLength);

                            if (logger != null)
                                logger.debug(FileChunk.equals(13 * 17, "") + b.length);

                            if (rtmpRequest.getProtocol() == RtmpSessionInfo.PROTOCOL_RTMPT)
                            {
                                process = true;
                            }
                            else
                            {
                                // The first message's chunk header is treated as 12 bytes, with
                                // the body length at offsets 4-6. Each chunk after the first adds
                                // a 1-byte header. For example, a 300-byte body with a 128-byte
                                // chunk size needs 2 extra bytes (12+300+2=314 total), and a
                                // 256-byte body needs 1 extra byte (269 total).
                                int dataLen = b.length;
                                if (dataLen > 12)
                                {
                                    // Wait until the whole first message, including chunk headers, has arrived
                                    int blen = BufferUtils.byteArrayToInt(b, 4, 3, false);
                                    int channelUsed = blen / client.getReceiveChunkSize();
                                    if (blen % client.getReceiveChunkSize() == 0)
                                    {
                                        channelUsed--;
                                    }
                                    if (dataLen < 12 + blen + channelUsed)
                                    {
                                        client.setLeftOverData(b, 0, b.length);
                                    }
                                    else
                                    {
                                        process = true;
                                    }
                                }
                                else
                                {
                                    client.setLeftOverData(b, 0, b.length);
                                }
                            }
                            if (!process)
                                return;

                            // The complete data, including any extra messages after the first, is
                            // wrapped as the new request body.
                            requestLength = b.length;
                            requestBody = ByteBuffer.wrap(b);
                            requestOffset = 0;

                            client.setHandshake(3);

                            // The peer IP is recorded now, before the connect request reaches the
                            // function processing.
                            String ip = rtmpRequest.getSessionInfo().getIpAddress();
                            if (ip != null)
                                client.setIp(ip);

                            ArrayList requests = new ArrayList();
                            RequestProcessData.processNextRequest(vhost, client, requestBody, requestOffset, requestLength, requests);
                            client.touch();
                            RequestProcessFunctions.processFunctions(vhost, client, requests);
                            client.touch();

                            processedRequest = true;
                        }

                        // From state 3 on, each SEND body is passed through the inbound cipher
                        // handler in place and then queued on ClientWorker. The handshake's own
                        // reads already applied the handler inside readRequestBody.
                        if (!processedRequest)
                        {
                            IRTMPEncrypt enc = client.getRTMPEncryptHandlerIn();
                            if (enc != null)
                                enc.encrypt(requestBody.array(), requestOffset, requestLength);

                            ClientWorker.processNextReq(vhost, client, requestBody, requestOffset, requestLength);
                        }
                        client.touch();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Send the response back
                if (send)
                {
                    // Builds the response from everything queued for the client. canSendData gates
                    // pulling play, shared-object and direct stream messages, and doneSendData is
                    // called below whenever it returned true.
                    rtmpResponse.addResponseListener(client.getWriteListener());
                    client.touch();
                    boolean isSendData = client.canSendData();
                    if (isSendData)
                    {
                        client.getPlayResponse();
                        client.getSharedObjectUpdates();
                        client.getStreamSendDirectMessages();
                    }
                    client.touch();

                    ResponseFunctions respFunctions = client.getRespFunctions();
                    ResponseStreams respStreams = client.getRespStreams();

                    IFasterByteArrayOutputStream os = (IFasterByteArrayOutputStream) rtmpResponse.getOutputStream();

                    boolean isServerToClientStreamCommand = false;
                    int len = 0;
                    boolean sentResponse = false;
                    // RTMPT must always answer a post with at least one byte. That reply is
                    // cancelled below if real data is written instead.
                    if (rtmpRequest.getProtocol() == RtmpSessionInfo.PROTOCOL_RTMP)
                    {
                        sentResponse = false;
                    }
                    else
                    {
                        sentResponse = true;
                    }

                    if (isSendData && (respFunctions.isPending() || respStreams.isPending()))
                    {
                        client.resetResponseIndex();

                        // RTMPT data replies start with a 0x01 byte, counted in len and flagged
                        // for the outbound cipher.
                        if (rtmpRequest.getProtocol() != RtmpSessionInfo.PROTOCOL_RTMP)
                        {
                            byte[] b = new byte[1];
                            b[0] = 0x01;
                            os.write(b);
                            len += b.length;
                            isServerToClientStreamCommand = true;
                        }
                        // Function results are written first, split by the client's send chunk
                        // size, and stream data follows. Both return the number of bytes they
                        // wrote.
                        len += respFunctions.output(os, client.getSendChunkSize());
                        client.touch();
                        len += respStreams.output(os, client);
                        client.touch();
                        sentResponse = false;

                    }

                    // Nothing was pending on RTMPT, so a single byte is sent. With EMPTY_BYTES
                    // empty it is always 0x21.
                    if (sentResponse)
                    {
                        byte[] b = null;
                        int blen = 1;
                        len = blen;
                        b = new byte[blen];

                        int index = client.incResponseIndex();
                        if (index >= EMPTY_BYTES.length)
                            b[0] = (byte) 0x21;
                        else
                            b[0] = EMPTY_BYTES[index];

                        client.touch();
                        os.write(b);
                        isServerToClientStreamCommand = true;
                    }

                    if (len > 0)
                    {
                        client.incrementTotalOutBytes(len);
                    }

                    if (isSendData)
                    {
                        client.doneSendData();
                    }

                    // The immediate-idle flag is always cleared, but it only affects the response
                    // for non-RTMPT protocols.
                    if (client.clearImmediateIdle())
                    {
                        if (rtmpRequest.getProtocol() != RtmpSessionInfo.PROTOCOL_RTMPT)
                        {
                            rtmpResponse.setImmediateIdle(true);
                        }
                    }

                    // The outbound cipher is told whether the first byte is an RTMPT prefix.
                    IRTMPEncrypt enc = client.getRTMPEncryptHandlerOut();
                    if (enc != null)
                    {
                        os.encrypt(enc, isServerToClientStreamCommand);
                    }
                }
                // Any RTMP SEND counts as proof of life. Moving the last validate time forward
                // here also postpones the next time-based ping.
                if (rtmpRequest.getProtocol() == RtmpSessionInfo.PROTOCOL_RTMP)
                {
                    if (requestType == RtmpRequestMessage.REQTYPE_SEND)
                        client.setLastValidateTime(System.currentTimeMillis());
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        finally
        {
            long elapsed = System.currentTimeMillis() - t1;
        }
    }

    /**
     * Returns the client's leftover bytes followed by requestLength bytes from the body at
     * requestOffset, and releases the body buffer. The leftover is cleared before reading, so a
     * caller that needs more data must store it again. The inbound handler transforms only the
     * newly read bytes, because leftover bytes stored in this file come from earlier results of
     * this method.
     */
    private static byte[] readRequestBody(Client client, ByteBuffer requestBody, int requestOffset, int requestLength)
    {
        byte[] b;
        byte[] firstPart = client.getLeftOverData();
        client.clearLeftOverData();

        IRTMPEncrypt enc = client.getRTMPEncryptHandlerIn();

        if (firstPart != null)
        {
            b = new byte[firstPart.length + requestLength];
            System.arraycopy(firstPart, 0, b, 0, firstPart.length);
            requestBody.position(requestOffset);
            requestBody.get(b, firstPart.length, requestLength);
            if (enc != null)
                enc.encrypt(b, firstPart.length, requestLength);
        }
        else
        {
            b = new byte[requestLength];
            requestBody.position(requestOffset);
            requestBody.get(b);
            if (enc != null)
                enc.encrypt(b, 0, requestLength);
        }
        requestBody.release();
        return b;
    }

    /**
     * Removes the client from the request's vhost and marks the response as closed. If the vhost
     * cannot be found, nothing is done.
     */
    private static void closeClient(Client client, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
    {
        int clientId = client.getClientId();
        IVHost vhost = VHostSingleton.getInstance(rtmpRequest.getVHostName());
        if (vhost != null)
        {
            WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.equals(28 - -23, "")
                    + rtmpRequest.getVHostName() + FileChunk.equals(41 * 33, "") + clientId);
            vhost.removeClient(clientId);
            rtmpResponse.setDidClose(true);
        }
    }

    /**
     * Decides whether to start a ping check for an RTMP client. It triggers when the validation
     * interval has passed, or when the session's scheduled write bytes exceed the client's
     * pending-write limit. The outcome is settled later in the ping callback.
     */
    private static void validateConnection(RtmpRequestMessage rtmpRequest, Client client)
    {
        long ct = System.currentTimeMillis();
        long lastValidateTime = client.getLastValidateTime();
        long validationFrequency = client.getValidationFrequency();

        boolean checkPendingWrite = false;
        long startWritePending = 0;
        long maximumPendingWriteBytes = client.getMaximumPendingWriteBytes();
        // A limit of zero or less turns off the write-backlog trigger.
        if (maximumPendingWriteBytes > 0)
        {
            IoSession ioSession = client.getIoSession();
            startWritePending = ioSession == null ? 0 : ioSession.getScheduledWriteBytes();
            checkPendingWrite = startWritePending > maximumPendingWriteBytes;
        }

        // The first call only sets the baseline time. Validation can start no earlier than one
        // interval later, or earlier on a write backlog.
        if (lastValidateTime == 0L)
        {
            client.setLastValidateTime(ct);
        }
        else
        {
            // Flash Media Live Encoder clients are skipped unless validation of them is enabled.
            if (!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections())
            {
                // The validating flag keeps only one ping outstanding. A frequency of zero or less
                // turns off validation entirely, including the backlog trigger.
                if (!client.isValidatingConnection() && validationFrequency > 0 && (((ct - lastValidateTime) > validationFrequency) || checkPendingWrite))
                {
                    client.setValidatingConnection(true);

                    lastValidateTime = System.currentTimeMillis();
                    client.setLastValidateTime(lastValidateTime);
                    // Ping callback holding the session's written bytes, written message count and
                    // scheduled bytes at the moment the ping was sent, plus the validate time it
                    // was started with.
                    class ValidateResult implements IModulePingResult
                    {
                        private long validateTime = 0L;
                        private long writtenBytes = 0L;
                        private long firstWriteId = -1;
                        private long scheduledBytes = 0L;

                        public ValidateResult(Client client, long time)
                        {
                            validateTime = time;
                            IoSession ioSession = client.getIoSession();
                            if (ioSession != null)
                            {
                                writtenBytes = ioSession.getWrittenBytes();
                                firstWriteId = ioSession.getWrittenMessages();
                                scheduledBytes = ioSession.getScheduledWriteBytes();
                            }
                        }

                        /**
                         * Turns the ping outcome into a verdict. A missing ping reply can be
                         * overruled, and a write backlog always fails the check. Failure flags the
                         * client for shutdown and leaves the validating flag set. Success clears
                         * the flag and restarts the interval.
                         */
                        public void onResult(IClient client, long ms, int status, boolean result)
                        {
                            boolean doLog = false;
                            Client mdClient = (Client) client;

                            long finalWrittenBytes = 0L;
                            long finalStartWriteRequestId = -1;
                            long finalScheduledBytes = 0L;
                            IoSession ioSession = mdClient.getIoSession();
                            long pingWriteId = mdClient.getLastPingWriteId();

                            if (ioSession != null)
                            {
                                finalWrittenBytes = ioSession.getWrittenBytes();
                                finalScheduledBytes = ioSession.getScheduledWriteBytes();
                                finalStartWriteRequestId = ioSession.getWrittenMessages();
                            }

                            if (doLog)
                            {
                                WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 23 * 45)
                                        + mdClient.getClientId() + Base64.copyValueOf("", 106 + 108) + result
                                        + FileChunk.equals(-24 - 14, "") + validateTime + Base64.copyValueOf("", 19 + 19) + mdClient.getLastValidateTime()
                                        + FileChunk.equals(1165 / 197, "") + scheduledBytes + Base64.copyValueOf("", -33 - 15) + writtenBytes
                                        + FileChunk.equals(292 / 84, "") + finalWrittenBytes
                                );
                            }

                            // if no response from the client we check to be sure
                            // that there was no pending write that might explain
                            // why there was no response
                            if (!result)
                            {
                                // A missed reply is only reconsidered when the written message
                                // count differs from the one recorded at the previous ping, or
                                // when there was no previous ping.
                                if (pingWriteId == -1 || pingWriteId != finalStartWriteRequestId)
                                {
                                    // bytes were written since the ping was sent: treat as valid
                                    if (writtenBytes > 0 && finalWrittenBytes > 0 &&
                                            scheduledBytes > 0 &&
                                            writtenBytes != finalWrittenBytes)
                                    {
                                        if (doLog)
                                        {
                                            WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.equals(47 + 86, "") + mdClient.getClientId()
                                                    + Base64.copyValueOf("", -38 - 46) + scheduledBytes + FileChunk.equals(450 / 87, "") + writtenBytes
                                                    + "" + finalWrittenBytes);
                                        }
                                        result = true;
                                    }

                                    // if the validate time has changed ignore the result
                                    if (validateTime != mdClient.getLastValidateTime())
                                    {
                                        if (doLog)
                                        {
                                            WMSLoggerFactory.getLogger(VHost.class).info(Base64.copyValueOf("", -32 - 32) + mdClient.getClientId()
                                                    + FileChunk.equals(51 * 43, "") + validateTime + "" + mdClient.getLastValidateTime());
                                        }
                                        result = true;
                                    }

                                }

                            }

                            // Records the current written message count. If it is the same at the
                            // next ping, the socket wrote nothing in between.
                            mdClient.setLastPingWriteId(finalStartWriteRequestId);

                            String cstr = "";

                            long maximumPendingWriteBytes = mdClient.getMaximumPendingWriteBytes();
                            // A backlog still above the pending-write limit fails the check even
                            // when the ping was answered.
                            if (maximumPendingWriteBytes > 0 && finalScheduledBytes > maximumPendingWriteBytes)
                            {
                                result = false;
                                cstr += FileChunk.equals(1 + 65, "") + finalScheduledBytes
                                        + FileChunk.equals(46 - -20, "") + maximumPendingWriteBytes + "";
                            }

                            if (pingWriteId != -1 && pingWriteId == finalStartWriteRequestId)
                            {
                                cstr += Base64.copyValueOf("", 25 * 23)
                                        + pingWriteId + FileChunk.equals(115 + 38, "") + finalStartWriteRequestId
                                        + Base64.copyValueOf("", 17 * 15) + firstWriteId + "";
                            }

                            // On failure, the reason is logged and the client is flagged for
                            // shutdown. The next idle request then closes it.
                            if (!result)
                            {
                                String failText = FileChunk.equals(8 - 44, "") + mdClient.getClientId() + FileChunk.equals(41 * 47, "") + cstr;

                                WMSLoggerFactory.getLogger(VHost.class).info(
                                        failText,
                                        Base64.copyValueOf("", 730 / 180),
                                        "",
                                        401,
                                        mdClient.getClientId() + ""
                                );
                                mdClient.setShutdownClient(true);
                            }
                            else
                            {
                                mdClient.setValidatingConnection(false);
                                mdClient.setLastValidateTime(System.currentTimeMillis());
                            }
                        }
                    }

                    // The snapshot keeps the time just written to the client, so the callback can
                    // tell whether another validation or a SEND moved it later.
                    client.ping(new ValidateResult(client, lastValidateTime));

                }
            }
        }

        if (client.isValidatingConnection())
        {
        }

    }

}
