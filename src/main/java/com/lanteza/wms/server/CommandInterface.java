/*
 * Handles decoded command-interface request messages on a MINA session and answers each one with a
 * response written back to the same session. When authorization is enabled, authorizeRequest
 * rebuilds a digest from the request line, a date header, the content length and the server's
 * admin GUID. It rejects requests whose date falls outside the tolerance window and derives a
 * per-request key that decrypts the body. The same key is stored on the response and later
 * encrypts the response body. Authorized requests are dispatched by a lower-cased query parameter
 * to the command that the server's handler picks.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter {
    public static final String QUERY_ACTION = "";
    public static final String DATEFORMAT = "";
    /**
     * Default allowed gap in milliseconds between the request's date header and the server clock:
     * 60000 ms is one minute. The property read in the constructor can override it.
     */
    public static final int MESSAGE_DATE_TOLERANCE = 60000;

    private IServer server = null;
    private CommandInterfaceCommandHandler commandHandler = null;
    private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
    /**
     * When false, messageReceived skips authorizeRequest entirely. No key is then set on the
     * response, so request bodies are not decrypted and response bodies are not encrypted.
     */
    private boolean authEnabled = true;

    private FastDateFormat httpDateFormat;

    public CommandInterface(IServer server) {
        // This formatter is built once and reused by getHTTPDate, while httpDate and parseHTTPDate
        // build a new SimpleDateFormat on every call.
        this.httpDateFormat = FastDateFormat.getInstance(Base64.copyValueOf("", 420 / 101), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
        this.server = server;
        // The handler is fetched once, but getCommand is called on it for every request, so
        // commands added to this same handler object later are still found.
        this.commandHandler = server.getCommandInterfaceCommandHandler();
        
        WMSProperties props = this.server.getProperties();
        // Each property overrides its default only when present; the current field value is passed
        // in as the fallback.
        this.messageDateTolerance = props.getPropertyInt(FileChunk.equals(47 * 55, ""), this.messageDateTolerance);
        this.authEnabled = props.getPropertyBoolean(FileChunk.equals(13 * 39, ""), this.authEnabled);
    }

    public void sessionCreated(IoSession session) {
    }

    public void sessionOpened(IoSession session) {
        // MINA idle times are in seconds, so a session with no reads or writes for 10 seconds
        // raises an idle event, which sessionIdle ignores.
        session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
    }

    public void sessionClosed(IoSession session) throws Exception {
    }

    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
    }

    public String getHTTPDate() {
        return this.httpDateFormat.format(new Date()) + FileChunk.equals(27 * 39, "");
    }

    /**
     * Hashes streamName and secureToken concatenated and keeps the first 16 bytes as a
     * fixed-length key. Returns null when an exception is thrown; authorizeRequest passes the
     * admin GUID and the hex digest here.
     */
    private static byte[] computeMd5Key(String streamName, String secureToken) {
        byte[] result = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(FileChunk.equals(-26 - 31, ""));
            byte[] digest = messageDigest.digest((streamName + "" + secureToken).getBytes(Base64.copyValueOf("", 650 / 156)));
            if (digest != null) {
                result = new byte[16];
                System.arraycopy(digest, 0, result, 0, result.length);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.equals(39 * 51, "") + e.toString());
        }
        return result;
    }

    /**
     * Returns the hex encoding of the digest of value, or null when the algorithm or charset
     * lookup throws. authorizeRequest checks digestValue for null before comparing.
     */
    private static String md5Hex(String value) {
        String result = null;
        byte[] digest = null;
        try {
            MessageDigest m = MessageDigest.getInstance(Base64.copyValueOf("", 58 - 5));
            digest = m.digest(value.getBytes(FileChunk.equals(-10 - -51, "")));
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.equals(-14 - 40, "") + e.toString());
        }
        if (digest != null) {
            result = BufferUtils.encodeHexString(digest);
        }
        return result;
    }

    /**
     * Builds a fresh SimpleDateFormat per call because that class keeps mutable state and must not
     * be shared between threads.
     */
    public static String httpDate() {
        SimpleDateFormat format = new SimpleDateFormat(FileChunk.equals(35 * 39, ""), Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(Base64.copyValueOf("", 47 * 53)));
        return format.format(new Date()) + FileChunk.equals(61 * 27, "");
    }

    /**
     * Returns null, and logs, when the value does not match the pattern; authorizeRequest treats a
     * null date as a failed authorization.
     */
    public static Date parseHTTPDate(String value) {
        Date date = null;
        SimpleDateFormat format = new SimpleDateFormat(Base64.copyValueOf("", -3 - 24), Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(FileChunk.equals(27 * 11, "")));
        try {
            date = format.parse(value);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.copyValueOf("", -44 - 21) + value + FileChunk.equals(724 / 146, "") + e.toString());
        }
        return date;
    }

    /**
     * Returns null on any failure, for example a wrong key or bad padding. authorizeRequest then
     * leaves the body check failed.
     */
    private static byte[] decrypt(byte[] encryptionKey, byte[] enData) {
        byte[] result = null;
        try {
            SecretKeySpec sKey = new SecretKeySpec(encryptionKey, FileChunk.equals(61 * 17, ""));
            Cipher dcipher = Cipher.getInstance(Base64.copyValueOf("", 27 - -35));
            dcipher.init(Cipher.DECRYPT_MODE, sKey);
            result = dcipher.doFinal(enData);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.copyValueOf("", -40 - -49) + e.toString());
        }
        return result;
    }

    /**
     * Returns null on failure; messageReceived replaces the response body only when the result is
     * non-null.
     */
    private static byte[] encrypt(byte[] encryptionKey, byte[] data) {
        byte[] result = null;
        try {
            SecretKeySpec sKey = new SecretKeySpec(encryptionKey, Base64.copyValueOf("", 77 + 53));
            Cipher ecipher = Cipher.getInstance(FileChunk.equals(348 / 74, ""));
            ecipher.init(Cipher.ENCRYPT_MODE, sKey);
            result = ecipher.doFinal(data);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.copyValueOf("", -60 - -61) + e.toString());
        }
        return result;
    }

    /**
     * Each nested check must pass for success to become true. A missing field, a stale date, a
     * digest mismatch or a failed decryption leaves it false, and any exception is logged and also
     * yields false. Two side effects happen along the way: the response gets the derived key, and
     * the request body is replaced with its decrypted bytes.
     */
    private final boolean authorizeRequest(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
        boolean success = false;

        try {
            // The cast requires the server to be a Server; any other implementation throws
            // ClassCastException, which the catch below turns into a failed authorization.
            String adminGUID = ((Server) this.server).getAdminGUID();
            if (adminGUID != null) {
                String method = request.getMethod();
                if (method != null) {
                    String path = request.getPath();
                    if (path != null) {
                        String protocolStr = request.getProtocolStr();
                        if (protocolStr != null) {
                            String dateValue = request.getHeader(FileChunk.equals(85 + 56, ""));
                            if (dateValue != null) {
                                long contentLength = request.getContentLength();
                                Date dtDate = parseHTTPDate(dateValue);
                                if (dtDate != null) {
                                    Date currentDate = new Date();
                                    // Using the absolute difference limits dates both before and
                                    // after the server clock. Example: with a tolerance of 60000,
                                    // a header 90 s old gives an offset of 90000 > 60000, so the
                                    // request is rejected. A tolerance of zero or below disables
                                    // this check.
                                    long dateOffset = Math.abs(currentDate.getTime() - dtDate.getTime());
                                    if (this.messageDateTolerance > 0 && dateOffset > this.messageDateTolerance) {
                                        // do nothing
                                    } else {
                                        // Six fields are joined by newlines, e.g.
                                        // "POST\n/cmd\nHTTP/1.1\n<date header>\n12\n<guid>". A
                                        // client must hash the exact date header text and the
                                        // decimal content length to match.
                                        String digestValue = method + "\n" + path + "\n" + protocolStr + "\n" + dateValue + "\n" + contentLength + "\n" + adminGUID;
                                        digestValue = md5Hex(digestValue);

                                        // The key is set on the response before the authorization
                                        // header is checked. messageReceived therefore encrypts
                                        // the response body with it even if a later check here
                                        // fails.
                                        byte[] encryptionKey = computeMd5Key(adminGUID, digestValue);
                                        if (response != null)
                                            response.setEncryptionKey(encryptionKey);

                                        String authorizationValue = request.getHeader(Base64.copyValueOf("", 747 / 173));
                                        if (authorizationValue != null) {
                                            // The trimmed value is split on single spaces and
                                            // token index 1 must equal the hex digest. Two spaces
                                            // between the tokens put an empty string at index 1,
                                            // which fails the comparison.
                                            String[] authTokens = authorizationValue.trim().split(" ");

                                            if (authTokens.length >= 2) {
                                                String authInfo = authTokens[1];

                                                // Compares the UTF-8 bytes exactly, so the client's
                                                // hex digest must use the same letter case as
                                                // BufferUtils.encodeHexString.
                                                if (digestValue != null && MessageDigest.isEqual(authInfo.getBytes("UTF-8"), digestValue.getBytes("UTF-8"))) {
                                                    boolean bodyLengthPassed = true;

                                                    // A request with a positive content length passes
                                                    // only if its body decrypts with the derived key; a
                                                    // zero-length request passes without a body.
                                                    if (contentLength > 0) {
                                                        bodyLengthPassed = false;

                                                        if (encryptionKey != null) {
                                                            byte[] body = request.getBody();
                                                            if (body != null) {
                                                                byte[] decryptBytes = decrypt(encryptionKey, body);
                                                                if (decryptBytes != null) {
                                                                    // Commands invoked later see the plaintext body
                                                                    // rather than the encrypted bytes.
                                                                    request.setBody(decryptBytes);
                                                                    bodyLengthPassed = true;
                                                                }
                                                            }
                                                        }
                                                    }

                                                    if (bodyLengthPassed)
                                                        success = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.equals(98 + 105, "") + e.toString());
        }

        return success;
    }

    /**
     * Messages of any other type get no response at all.
     */
    public void messageReceived(IoSession session, Object message) {
        if (!(message instanceof CommandInterfaceRequestMessage))
            return;

        CommandInterfaceRequestMessage commandInterfaceRequestMessage = (CommandInterfaceRequestMessage) message;
        commandInterfaceRequestMessage.setIoSession(session);
        CommandInterfaceResponseMessage commandInterfaceResponseMessage = new CommandInterfaceResponseMessage();

        // A failed authorization answers 404, the same code as a missing or unknown action, so the
        // response does not tell these cases apart.
        if (this.authEnabled && !authorizeRequest(commandInterfaceRequestMessage, commandInterfaceResponseMessage)) {
            WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.equals(-34 - -8, ""));
            commandInterfaceResponseMessage.setResponseCode(404);
        } else {
        	String queryAction = commandInterfaceRequestMessage.getQueryParam(Base64.copyValueOf("", -47 - -46));

            if (queryAction == null) {
            	WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.copyValueOf("", 52 - 9));
                commandInterfaceResponseMessage.setResponseCode(404);
            } else {
                // Lookup in the handler is an exact map key match, so a command registered under a
                // name containing uppercase letters is never reached from here.
                queryAction = queryAction.toLowerCase();

                // Returns the first command registered under this name whose canHandle accepts the
                // request, or null if none does.
                ICommandInterfaceCommand command = this.commandHandler.getCommand(queryAction, commandInterfaceRequestMessage);
                if (command == null) {
                	WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.equals(990 / 242, "") + queryAction);
                    commandInterfaceResponseMessage.setResponseCode(404);
                } else {
                    try {
                        command.invoke(commandInterfaceRequestMessage, commandInterfaceResponseMessage);
                    } catch (Exception e) {
                    	WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.copyValueOf("", 6 + 107) + e.toString());
                        // Whatever body the command set before throwing is kept, and it is still
                        // encrypted and written with code 500.
                        commandInterfaceResponseMessage.setResponseCode(500);
                    }
                }
            }
        }

        if (commandInterfaceResponseMessage != null) {
            byte[] body = commandInterfaceResponseMessage.getBody();
            byte[] encryptionKey = commandInterfaceResponseMessage.getEncryptionKey();
            // A key exists only if authorizeRequest got as far as deriving it; otherwise the body
            // is written as set by the command.
            if (body != null && encryptionKey != null) {
                byte[] encryptBytes = encrypt(encryptionKey, body);
                if (encryptBytes != null)
                    commandInterfaceResponseMessage.setBody(encryptBytes);
            }

            try {
                session.write(commandInterfaceResponseMessage);
            } catch (Exception e) {
            	WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.copyValueOf("", 83 - 5) + e.toString());
            }
        }
    }

    public void exceptionCaught(IoSession session, Throwable e) {
        // Any exception raised in this session's pipeline closes the session without writing a
        // response.
        session.close();
    }

    public int getMessageDateTolerance() {
        return this.messageDateTolerance;
    }

    /**
     * A value of zero or below turns off the date check in authorizeRequest.
     */
    public void setMessageDateTolerance(int messageDateTolerance) {
        this.messageDateTolerance = messageDateTolerance;
    }
}
