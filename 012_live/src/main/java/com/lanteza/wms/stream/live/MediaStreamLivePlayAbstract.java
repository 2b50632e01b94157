package com.lanteza.wms.stream.live;

public abstract class MediaStreamLivePlayAbstract implements com.lanteza.wms.stream.IMediaStreamPlay
{
}
