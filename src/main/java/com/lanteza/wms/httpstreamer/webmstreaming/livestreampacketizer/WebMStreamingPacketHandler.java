package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

/** Logger category of the WebM live packetizer (WebMUtils logs under it). */
public class WebMStreamingPacketHandler
{
}
