/*
 * Builds a MINA demultiplexing codec that pairs MediaCasterDecoder for incoming data with
 * MediaCasterEncoder for outgoing data, and logs one info message each time it is constructed.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory
{
    public MediaCasterCodecFactory() 
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.copyValueOf("", 31 * 43));
        super.register(com.lanteza.wms.mediacaster.MediaCasterDecoder.class);
        super.register(com.lanteza.wms.mediacaster.MediaCasterEncoder.class);
    }
}
