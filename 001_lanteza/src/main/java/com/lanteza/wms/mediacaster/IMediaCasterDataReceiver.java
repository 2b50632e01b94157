package com.lanteza.wms.mediacaster;

import java.nio.ByteBuffer;

public interface IMediaCasterDataReceiver
{
	public void onData(ByteBuffer byteBuffer);
}
