/*
 * A MINA demultiplexing decoder that turns each incoming buffer into one MediaCasterMessage
 * holding a byte array. decodable always answers OK, so this decoder accepts every buffer offered
 * to it. decode copies the bytes, passes the message on and reports OK. Each of these methods logs
 * an info message on every call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter 
{
    public MediaCasterDecoder()
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.copyValueOf("", 1029 / 154));
    }

    public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
    {
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.copyValueOf("", 57 * 25));
        return MessageDecoderResult.OK;
    }

    public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception 
    {
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.equals(631 / 157, ""));
        MediaCasterMessage message = new MediaCasterMessage();
        // The array is sized to the buffer's limit, and get fills the whole array starting from
        // the current position.
        byte[] decodedString = new byte[in.limit()];
        in.get(decodedString);
        message.setMessage(decodedString);
        out.write(message);
        return MessageDecoderResult.OK;
    }
}
