/*
 * Sets up an application instance whose media readers map the smil extension to a reader class, so
 * HTTPStreamerSanJoseIndex builds its items from that reader's playlist. The test checks that the
 * play start and duration passed to init reach the single item.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static com.lanteza.wms.stream.TestStubs.stub;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import org.junit.Test;

/** A VOD index: the items it makes for a stream or a playlist's renditions. */
public class HTTPStreamerSanJoseIndexTest
{
	/** a playlist reader, loaded by its class name, whose list holds one video rendition */
	public static class OneRenditionReader implements IMediaListReader
	{
		/**
		 * The reader keeps no state: configuration and open are ignored, and every getMediaList
		 * call builds a fresh list.
		 */
		public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
		{
		}

		public void setProperties(WMSProperties properties)
		{
		}

		public void open(String streamExt, String streamName)
		{
		}

		public MediaList getMediaList()
		{
			// One segment with one rendition of type 9, a total bitrate of 500000 and an mp4:
			// name; this gives the single order item the test counts.
			MediaListRendition rendition = new MediaListRendition();
			rendition.setType(9);
			rendition.setName("mp4:cam_500.mp4");
			rendition.setBitrateTotal(500000);
			MediaListSegment segment = new MediaListSegment();
			segment.addRendition(rendition);
			MediaList mediaList = new MediaList();
			mediaList.addSegment(segment);
			return mediaList;
		}

		public void close()
		{
		}
	}

	@Test
	public void playlistItemsTakeTheRequestedRange()
	{
		MediaReaderList readers = new MediaReaderList();
		// The reader is registered under the smil extension by its class name, and init below is
		// given that extension.
		readers.getMediaReaderDefs().put("smil", new MediaReaderItem("smil", OneRenditionReader.class.getName()));
		Object[] streams = new Object[1];
		IApplicationInstance appInstance = stub(IApplicationInstance.class, "getVHost", stub(IVHost.class, "getMediaReaders", readers),
			"getMediaReaderContentType", 2, "getApplication", stub(IApplication.class), "getStreams", streams);
		// MediaStreamMap needs the app instance, so it is created after the stub and put into the
		// array the stub was given.
		streams[0] = new MediaStreamMap(appInstance);
		IHTTPStreamerApplicationContext appContext = stub(IHTTPStreamerApplicationContext.class, "getAppInstance", appInstance);

		HTTPStreamerSanJoseIndex index = new HTTPStreamerSanJoseIndex();
		// init gets the name cam with extension smil, start 30000 and duration 60000; order then
		// holds one item that carries those two values.
		index.init(appContext, null, "cam", "smil", "cam", 30000, 60000);
		assertEquals(1, index.order.size());
		assertEquals(30000, index.order.get(0).getPlayStart());
		assertEquals(60000, index.order.get(0).getPlayDuration());
	}
}
