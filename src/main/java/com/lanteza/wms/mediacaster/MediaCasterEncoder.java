/*
 * A MINA demultiplexing encoder that writes outgoing ByteBuffer messages through unchanged.
 * getMessageTypes tells the demultiplexing codec which message types are routed to this encoder.
 * That set holds only ByteBuffer, is built once in a static block and is wrapped as unmodifiable.
 * Construction and each method call log an info message.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder 
{
    private static final Set messageTypes;

	static 
    {
        final Set set = new HashSet();
        set.add (ByteBuffer.class);
        messageTypes = Collections.unmodifiableSet(set);
    }
    
    public MediaCasterEncoder()
    {
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.equals(545 / 93, ""));
    }

    public void encode(IoSession session, Object data, ProtocolEncoderOutput out) throws Exception 
    {
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.equals(2 - 1, ""));
        // Only ByteBuffer is declared in messageTypes. Any other object reaching this method would
        // fail the cast with a ClassCastException.
        ByteBuffer buf = (ByteBuffer) data;
        out.write (buf);
    }

    public Set getMessageTypes() 
    {
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.copyValueOf("", 45 * 63));
        return messageTypes;
    }    
}
