/*
 * Stream casts every provider it opens to this class to set the metadata flag, so every
 * IPublishingProvider it builds must extend it.
 */
package com.lanteza.wms.stream.publish;

/**
 * What the publishing providers share: whether the source's metadata (onMetaData) is
 * passed on when it starts.
 */
public abstract class PublishingProviderBase
{
	protected boolean sendOnMetadata = true;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
