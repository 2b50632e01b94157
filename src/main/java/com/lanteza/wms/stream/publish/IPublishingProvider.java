/*
 * Stream calls play on its worker thread about every 50 ms and closes the provider once play
 * returns false. setDuration receives milliseconds, computed as the item's length in seconds times
 * 1000, and is called only for lengths above 0.
 */
package com.lanteza.wms.stream.publish;

/**
 * A source that a server-side Stream plays into its Publisher: a file (media reader)
 * or a live stream of the same application.
 */
public interface IPublishingProvider
{
	/**
	 * Hands the packets due now to the publisher.
	 * @return false once the source has no more to play
	 */
	public boolean play(Publisher publisher);
	public void setDuration(long duration);
	public void close();
}
