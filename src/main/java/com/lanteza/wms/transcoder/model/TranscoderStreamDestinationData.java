/*
 * Data-track settings for a destination: records only the owner and renders as fixed text whatever
 * its state.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData  extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	@Override
	public String toString()
	{
		return Base64.copyValueOf("", 49 + 121);
	}
}
