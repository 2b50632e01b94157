/*
 * Delivers one grabbed native frame to a holder's grab result callback as a Runnable. It does
 * nothing when the frame or the result is null, and it logs rather than rethrows any exception
 * from the callback, so the running thread keeps going.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder grabHolder = null;
	private TranscoderNativeVideoFrame frame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder theGrabHolder, TranscoderNativeVideoFrame theFrame)
	{
		grabHolder = theGrabHolder;
		frame = theFrame;
	}

	@Override
	public void run()
	{
		if (frame != null && grabHolder.grabResult != null)
		{
			try
			{
				grabHolder.grabResult.onGrabFrame(frame);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(-62 - -23, "") + e.toString());
			}
		}
	}
}
