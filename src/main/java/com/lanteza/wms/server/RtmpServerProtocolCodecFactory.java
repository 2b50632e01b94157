/*
 * MINA's demuxing factory uses the registered decoder for input and, for each outgoing message,
 * picks the encoder registered for that message's type.
 */
package com.lanteza.wms.server;

import java.util.Collections;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.codec.demux.MessageEncoder;

/**
 * The codec of the server's protocol ports: RtmpRequestDecoder in; RtmpResponseEncoder out, and the buffers of a
 * FastMinaMessage out as they are.
 */
public class RtmpServerProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	/**
	 * Registered only for FastMinaMessage, so the demuxer routes those messages here.
	 */
	public static class FastMinaMessageEncoder implements MessageEncoder
	{
		public Set getMessageTypes()
		{
			return Collections.singleton(FastMinaMessage.class);
		}

		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
		{
			// Each buffer goes out in list order as its own write, with nothing added between
			// buffers.
			for (ByteBuffer buffer : ((FastMinaMessage)message).getBuffers())
				out.write(buffer);
		}
	}

	public RtmpServerProtocolCodecFactory()
	{
		super.register(RtmpRequestDecoder.class);
		super.register(RtmpResponseEncoder.class);
		super.register(FastMinaMessageEncoder.class);
	}
}
