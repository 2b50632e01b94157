/*
 * Turns a CommandInterfaceResponseMessage into an HTTP-style response for a MINA demultiplexing
 * encoder. It writes a status line of protocol, numeric code and the text from
 * HTTPUtils.statusCodeToStr, then one line per header, then a length line when the body is
 * non-empty, then a blank line, then the raw body bytes. getMessageTypes tells the demux codec
 * which message class is routed here.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class CommandInterfaceRequestEncoder implements MessageEncoder
{
	/**
	 * Built once in the static block and wrapped unmodifiable, so callers of getMessageTypes
	 * cannot change which classes reach this encoder.
	 */
	private static final Set messageTypes;
	static
	{
		Set types = new HashSet();
		types.add(CommandInterfaceResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(types);
	}

	public Set getMessageTypes()
	{
		return messageTypes;
	}

	/**
	 * CR LF, written as raw bytes rather than through the charset encoder, ends every line.
	 */
	private static final byte[] crlf = new byte[] { 13, 10 };

	public void encode(IoSession session, Object obj, ProtocolEncoderOutput out) throws Exception
	{
		// CharsetEncoder objects keep internal state, so each call gets its own.
		CharsetEncoder encoder = CharsetUtil.getDefaultCharset().newEncoder();

		// Starts at 1024 bytes and auto-expands, so long header lists or large bodies grow the
		// buffer instead of overflowing it.
		ByteBuffer outBuffer = ByteBuffer.allocate(1024);
		outBuffer.setAutoExpand(true);

		// write the initial header line
		CommandInterfaceResponseMessage responseMessage = (CommandInterfaceResponseMessage)obj;

		// With a 200 code the line reads as the protocol string, a space, "200", a space, then the
		// status text.
		outBuffer.putString(responseMessage.getProtocolStr() + " ", encoder);
		outBuffer.putString(String.valueOf(responseMessage.getResponseCode()), encoder);
		outBuffer.putString(" " + HTTPUtils.statusCodeToStr(responseMessage.getResponseCode()), encoder);
		outBuffer.put(crlf);

		// Headers come out in HashSet iteration order, not in the order they were set.
		for (String headerName : responseMessage.getHeaderNames())
		{
			String headerValue = responseMessage.getHeader(headerName);
			outBuffer.putString(headerName, encoder);
			// The separator between each header name and its value comes from the helper call.
			outBuffer.putString(FileChunk.equals(-47 - 51, "$?"), encoder);
			outBuffer.putString(headerValue, encoder);
			outBuffer.put(crlf);
		}

		byte[] body = responseMessage.getBody();
		// A null body and a zero-length body both leave bodyLen at 0, so neither writes a length
		// line.
		int bodyLen = 0;
		if (body != null)
			bodyLen = body.length;

		if (bodyLen > 0)
		{
			outBuffer.putString(FileChunk.equals(21 * 7, ""), encoder);
			outBuffer.putString(Base64.copyValueOf("1,", 3 - -8), encoder);
			outBuffer.putString(bodyLen + "", encoder);
			outBuffer.put(crlf);
		}

		// The blank line ending the header block is always written, even with no body.
		outBuffer.put(crlf);
		if (body != null)
			outBuffer.put(body);

		// flip sets the limit to the bytes written and the position to 0, so out.write sends
		// exactly what was put.
		outBuffer.flip();
		out.write(outBuffer);
	}

}
