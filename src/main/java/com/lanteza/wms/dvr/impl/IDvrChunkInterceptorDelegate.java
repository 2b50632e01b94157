package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

public interface IDvrChunkInterceptorDelegate
{
	public void init(IDvrStreamStore store);
	public boolean shouldStoreChunk(int videoNumber, DvrPacketHolder videoHolder, int audioNumber, DvrPacketHolder audioHolder, int dataNumber, DvrPacketHolder dataHolder);
}
