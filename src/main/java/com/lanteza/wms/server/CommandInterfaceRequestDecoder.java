/*
 * Frames and parses HTTP-style command requests from a MINA buffer for the demux codec. decodable
 * reports OK only when the header terminator has arrived and the buffer holds enough bytes for the
 * declared body. decode then consumes the header and body into a CommandInterfaceRequestMessage
 * and passes it on. Both steps rely on scanHeaderLength, which locates the first blank-line
 * terminator, reads the length header and restores the buffer position so scanning consumes
 * nothing.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter {

    /**
     * 0x200000 is 2,097,152 bytes; together with the content cap, any buffer over 4,194,304 bytes
     * is reported NOT_OK.
     */
    public static final int HEADERLENGTH_MAX = 0x200000;
    public static final int CONTENTLENTH_MAX = 0x200000;

    /**
     * Returning NEED_DATA until the frame is complete makes MINA keep accumulating bytes before
     * calling decode.
     */
    public MessageDecoderResult decodable(IoSession session, ByteBuffer in) {
        MessageDecoderResult result = MessageDecoderResult.NEED_DATA;

        int limit = in.limit();

        if (limit > HEADERLENGTH_MAX + CONTENTLENTH_MAX) {
            result = MessageDecoderResult.NOT_OK;
        } else if (isFrameComplete(session, in)) {
            result = MessageDecoderResult.OK;
        }
        return result;
    }

    /**
     * Returns {headerLength, contentLength}, or null while no terminator has arrived. headerLength
     * counts through the four terminator bytes: for "GET / X\r\n\r\n", the first \r is at index 7,
     * so headerLength is 11.
     */
    private final int[] scanHeaderLength(IoSession session, ByteBuffer in) {
        int headerLength = 0;
        int contentLength = 0;

        int limit = in.limit();
        int currentPosition = in.position();

        try {
            for (int i = 0; i < limit; i++) {
                if (in.get(i) == '\r') {
                    // The bound ensures all four terminator bytes can be read, so a terminator
                    // split across network reads is found on a later call once the rest arrives.
                    if (i + 3 < limit) {
                        if (in.get(i) == '\r' && in.get(i + 1) == '\n' && in.get(i + 2) == '\r' && in.get(i + 3) == '\n') {
                            headerLength = i + 4;

                            byte[] headerBytes = new byte[headerLength];
                            in.get(headerBytes);
                            String header = new String(headerBytes);

                            // Leading CR and LF characters are stripped so that the first
                            // remaining line is the request line.
                            while (header.length() > 0) {
                                String firstChar = header.substring(0, 1);
                                if (firstChar.equals("\n") || firstChar.equals("\r")) {
                                    header = header.substring(1);
                                    if (header.length() == 0)
                                        break;
                                    continue;
                                }
                                break;
                            }

                            // Line endings are normalized to single newlines before splitting; any
                            // resulting empty lines are skipped below.
                            String[] headerLines = (header.replace(FileChunk.equals(45 * 59, ""), "\n").replace("\r", "\n")).split("\n");

                            for (int j = 0; j < headerLines.length; j++) {
                                String headerLine = headerLines[j];
                                if (headerLine.length() == 0)
                                    continue;

                                if (j == 0) {
                                    String[] requestFields = headerLine.split(" ");
                                } else {
                                    String[] headerFields = headerLine.split(FileChunk.equals(567 / 123, ""));
                                    if (headerFields.length == 2) {
                                        if (headerFields[0].equalsIgnoreCase(FileChunk.equals(49 * 49, ""))) {
                                            // A non-numeric value throws and is logged by the
                                            // catch, but headerLength is already set, so the
                                            // result is still returned with contentLength 0.
                                            contentLength = Integer.parseInt(headerFields[1]);
                                        }
                                    }
                                }
                            }
                            // Only the first terminator counts; anything after it is treated as
                            // body.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        	WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(FileChunk.equals(25 * 39, "") + e.toString());
        } finally {
            // Restoring the position lets decodable and decodeRequest each scan the same bytes
            // from the start.
            in.position(currentPosition);
        }

        int[] headerLengths = null;
        if (headerLength > 0) {
            headerLengths = new int[2];
            headerLengths[0] = headerLength;
            headerLengths[1] = contentLength;
        }
        return headerLengths;
    }

    private final boolean isFrameComplete(IoSession session, ByteBuffer in) {
        boolean isDone = false;

        int[] headerLengths = scanHeaderLength(session, in);
        if (headerLengths != null) {
            int headerLength = headerLengths[0];
            int contentLength = headerLengths[1];

            int limit = in.limit();
            if (headerLength > 0) {
                // Example: headerLength 11 and contentLength 5 need a limit of at least 16 before
                // the frame counts as complete.
                if (limit >= headerLength + contentLength)
                    isDone = true;
            }
        }

        return isDone;
    }

    /**
     * decodeRequest returns true whenever a terminator is found, so NEED_DATA results here only
     * when none was found.
     */
    public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception {
        MessageDecoderResult result = MessageDecoderResult.OK;
        CommandInterfaceRequestMessage commandInterfaceRequestMessage = new CommandInterfaceRequestMessage();
        boolean done = decodeRequest(session, in, commandInterfaceRequestMessage);
        if (done) {
            out.write(commandInterfaceRequestMessage);
        } else {
            result = MessageDecoderResult.NEED_DATA;
        }

        return result;
    }

    private final boolean decodeRequest(IoSession session, ByteBuffer in, CommandInterfaceRequestMessage commandInterfaceRequestMessage) {
        boolean isDone = false;
        int[] headerLengths = scanHeaderLength(session, in);
        if (headerLengths != null) {
            int headerLength = headerLengths[0];
            int contentLength = headerLengths[1];
            if (headerLength > 0) {
                // The content length is stored before the body is read, and authorizeRequest later
                // uses this value in its digest.
                commandInterfaceRequestMessage.setContentLength(contentLength);
                try {
                    byte[] headerBytes = new byte[headerLength];
                    // Reads the header from the current position; the body bytes follow
                    // immediately after it.
                    in.get(headerBytes);
                    String header = new String(headerBytes);

                    if (contentLength > 0) {
                        // A body over CONTENTLENTH_MAX is logged and not read, so the message goes
                        // out without a body.
                        if (contentLength > CONTENTLENTH_MAX) {
                        	WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(FileChunk.equals(104 + 60, "") + contentLength + Base64.copyValueOf("", 52 + 67)
                                    + CONTENTLENTH_MAX);
                        } else {
                            byte[] bodyBytes = new byte[contentLength];
                            in.get(bodyBytes);
                            commandInterfaceRequestMessage.setBody(bodyBytes);
                        }
                    }

                    while (header.length() > 0) {
                        String firstChar = header.substring(0, 1);
                        if (firstChar.equals("\n") || firstChar.equals("\r")) {
                            header = header.substring(1);
                            if (header.length() == 0)
                                break;
                            continue;
                        }
                        break;
                    }

                    String[] headerLines = (header.replace(FileChunk.equals(93 + 38, ""), "\n").replace("\r", "\n")).split("\n");

                    String path = "";
                    String protocolStr = "";
                    String method = FileChunk.equals(170 / 33, "");

                    for (int j = 0; j < headerLines.length; j++) {
                        String headerLine = headerLines[j];
                        if (headerLine.length() == 0)
                            continue;
                        if (j == 0) {
                            // The request line is split on single spaces, so "GET /x HTTP/1.1"
                            // yields method, path and protocol; any missing field keeps its
                            // default.
                            String[] requestFields = headerLine.split(" ");
                            if (requestFields.length > 0)
                                method = requestFields[0].trim();
                            if (requestFields.length > 1)
                                path = requestFields[1].trim();
                            if (requestFields.length > 2)
                                protocolStr = requestFields[2].trim();

                            commandInterfaceRequestMessage.setMethod(method);
                            commandInterfaceRequestMessage.setPath(path);
                            commandInterfaceRequestMessage.setProtocolStr(protocolStr);
                        } else {
                            // Only lines that split into exactly two fields are stored, each
                            // trimmed; lines splitting into any other count are dropped.
                            String[] headerFields = headerLine.split(Base64.copyValueOf("", 45 * 21));
                            if (headerFields.length == 2) {
                                if (headerFields[0].equalsIgnoreCase(FileChunk.equals(16 - 34, ""))) {
                                    Integer.parseInt(headerFields[1]);
                                }
                                commandInterfaceRequestMessage.setHeader(headerFields[0].trim(), headerFields[1].trim());
                            }
                        }

                    }

                } catch (Exception e) {
                	WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(FileChunk.equals(1072 / 233, "") + e.toString());
                }

                // Runs even after the catch above logged an exception, so a partly filled message
                // is still emitted.
                commandInterfaceRequestMessage.decodeMessage();

                isDone = true;
            }
        }

        return isDone;
    }

}
