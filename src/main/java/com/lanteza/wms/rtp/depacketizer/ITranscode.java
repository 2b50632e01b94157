package com.lanteza.wms.rtp.depacketizer;

/**
 * A transcoder that the MPEG-TS depacketizer can hand its elementary streams to.
 */
public interface ITranscode
{
}
