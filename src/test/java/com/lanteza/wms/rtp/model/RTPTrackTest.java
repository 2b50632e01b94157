package com.lanteza.wms.rtp.model;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Setting up an RTP track: a failure while the track gets its depacketizer or its ports is told to the caller
 * through the request status, so that it answers with an error.
 */
public class RTPTrackTest
{
	@Test
	public void failedPublishSetupIsReported()
	{
		// a publish stream without an RTP context: the depacketizer lookup fails
		RTPStream rtpStream = new RTPStream(null, "test");
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);

		RTPRequestStatus status = new RTPRequestStatus();
		track.setup(status, null);
		assertFalse(status.isGood());
	}
}
