package com.lanteza.wms.util;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Level;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The vhost's config lists (HTTP streamers, live stream transcoders, live stream packetizers): an entry that
 * fails to load is logged and skipped, and the entries after it are still loaded.
 */
public class ConfigItemLoadTest
{
	private final List<String> errors = new ArrayList<String>();

	@Before
	public void listen()
	{
		Server.logNotifier = new ILogNotify()
		{
			public void onLog(Level level, String message, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
			{
				if (level == Level.ERROR)
					errors.add(message);
			}
		};
	}

	@After
	public void stopListening()
	{
		Server.logNotifier = null;
	}

	private static Element config() throws Exception
	{
		String xml = "<Root><Entry/><Entry/><Entry/></Root>";
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	/** each of the three entries is tried and logs its own failure; none stops the list with a NullPointerException */
	private void assertEachEntryTried()
	{
		assertEquals(errors.toString(), 3, errors.size());
		for (String error : errors)
			assertEquals(error, -1, error.indexOf("NullPointerException"));
		errors.clear();
	}

	@Test
	public void entryThatFailsIsSkippedInEachList() throws Exception
	{
		VHost vhost = new VHost("config");
		HTTPStreamerUtils.loadHTTPStreamerList(config(), "Entry", vhost);
		assertEachEntryTried();
		LiveStreamTranscoderUtils.loadLiveStreamTranscoderList(config(), "Entry", vhost);
		assertEachEntryTried();
		LiveStreamPacketizerUtils.loadLiveStreamPacketizerList(config(), "Entry", vhost);
		assertEachEntryTried();

		assertEquals(0, vhost.getHTTPStreamerList().getOrder().size());
		assertEquals(0, vhost.getLiveStreamTranscoderList().getLiveStreamTranscoderDefs().size());
		assertEquals(0, vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().size());
	}
}
