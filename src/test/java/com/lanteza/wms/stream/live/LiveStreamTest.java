/*
 * Exercises the live stream path in four ways. A MediaStreamLive is fed frame by frame and read
 * back through a MediaStreamLivePlay into output bytes. Codec configs are looked up by timecode,
 * and a key frame missing its picture parameters gets them injected. Module commands run against a
 * started vhost: publish and unpublish with a waiting player, and getStreamLength over a list of
 * names. The lighter tests stub the vhost and application instance, while the command tests start
 * a vhost in a temporary folder and shut it down at their end.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.lanteza.wms.stream.TestStubs.stub;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.flv.MediaReaderFLV;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.TestStubs;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiveStreamTest
{
	/**
	 * A fresh folder for each test, handed to TestStubs.startVHost by the tests that start a
	 * vhost.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A plain search for part in data, starting at from, that returns the first matching index or
	 * -1. The loop bound keeps a match from running past the end. Example: data {1,2,3,2,3}, part
	 * {2,3} and from 2 give 3, since index 2 holds 3 and index 3 starts the match.
	 */
	private static int indexOf(byte[] data, byte[] part, int from)
	{
		for (int i = from; i + part.length <= data.length; i++)
		{
			int j = 0;
			while (j < part.length && data[i + j] == part[j])
				j++;
			if (j == part.length)
				return i;
		}
		return -1;
	}

	@Test
	public void publishedLiveStreamIsSeenByAPlayer()
	{
		Object[] threadPool = new Object[1];
		IVHost vhost = stub(IVHost.class, "getThreadPool", threadPool);
		// The ThreadPool needs the vhost in its constructor, so the array given to the stub is
		// filled only now.
		threadPool[0] = new ThreadPool(vhost, "live-test", 1);
		IApplicationInstance appInstance = stub(IApplicationInstance.class, "getVHost", vhost, "getStreamProperties", new WMSProperties());
		MediaStreamMap streams = new MediaStreamMap(appInstance);

		// the publisher's stream receives five video frames, the first a key frame
		MediaStreamLive live = new MediaStreamLive();
		live.init(streams, 1, new WMSProperties());
		live.setName("live");
		byte[][] frames = new byte[5][];
		for (int i = 0; i < frames.length; i++)
		{
			// Each frame gets distinct middle bytes (0x60+i, 0x70+i), so the ordered search after
			// play can tell the frames apart.
			frames[i] = new byte[] {(byte)(i == 0 ? 0x12 : 0x22), (byte)(0x60 + i), (byte)(0x70 + i), 0x55};
			// Timecodes run 0, 40, 80, 120 and 160, which is why the last packet's absolute
			// timecode is 160.
			live.setVideoTC(i * 40, true);
			live.setVideoSize(frames[i].length);
			live.startVideoPacket();
			live.addVideoData(frames[i], 0, frames[i].length);
		}
		live.flush();
		// These are read only after flush, once all five frames have been handed over.
		assertEquals(5, live.getPlayPackets().size());
		assertEquals(160, live.getLastPacket().getAbsTimecode());

		// a client's stream plays it through MediaStreamLivePlay
		MediaStreamDisconnected playStream = new MediaStreamDisconnected();
		playStream.init(streams, 2, new WMSProperties());
		playStream.setClient(new Client(vhost, 7));
		playStream.setName("live");
		playStream.setPlay(true);
		playStream.setOpen(true);
		MediaStreamLivePlay player = new MediaStreamLivePlay();
		// The player and stream are tied both ways before startPlay: init gives the player its
		// stream, and setPlayer gives the stream its player.
		player.init(playStream, streams);
		playStream.setPlayer(player);
		player.startPlay();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// play writes the live stream's packets to out and returns a byte count, which must equal
		// what out now holds.
		int sent = player.play(live, out, new AMFObj(4), new AMFObj(5), new AMFObj(6), new long[8]);
		assertEquals(out.size(), sent);
		byte[] bytes = out.toByteArray();
		int at = 0;
		// Each frame must be found, and in order, since each search starts where the previous
		// frame was found.
		for (byte[] frame : frames)
		{
			at = indexOf(bytes, frame, at);
			assertTrue(at >= 0);
		}
	}

	@Test
	public void lateJoinerGetsTheCodecConfigInForceAtItsTimecode()
	{
		// The stream is never initialised, because only the timecode-keyed store of codec configs
		// is used.
		MediaStreamLive stream = new MediaStreamLive();
		AMFPacket first = new AMFPacket(9, 1, 0);
		AMFPacket second = new AMFPacket(9, 1, 0);
		stream.addVideoCodecConfigPacket(1000, first);
		stream.addVideoCodecConfigPacket(5000, second);

		// A lookup gives the config with the latest timecode not after the one asked. So 3000
		// gives the config at 1000, while 5000 and 9000 give the one at 5000. The timecode 10
		// comes before every config, yet it still gets the earliest one.
		assertSame(first, stream.getVideoCodecConfigPacket(3000));
		assertSame(second, stream.getVideoCodecConfigPacket(5000));
		assertSame(second, stream.getVideoCodecConfigPacket(9000));
		assertSame(first, stream.getVideoCodecConfigPacket(10));
	}

	@Test
	public void keyFrameWithoutItsPictureParametersGetsThemFromTheCodecConfig() throws Exception
	{
		Object[] threadPool = new Object[1];
		IVHost vhost = stub(IVHost.class, "getThreadPool", threadPool);
		threadPool[0] = new ThreadPool(vhost, "inject-test", 1);
		IApplicationInstance appInstance = stub(IApplicationInstance.class, "getVHost", vhost, "getStreamProperties", new WMSProperties());
		MediaStreamLive live = new MediaStreamLive();
		live.init(new MediaStreamMap(appInstance), 1, new WMSProperties());
		live.setName("inject");
		// the setting is read under a hidden property name
		java.lang.reflect.Field inject = LiveReceiver.class.getDeclaredField("injectVideoCodecConfig");
		inject.setAccessible(true);
		inject.setBoolean(live.liveReceiver, true);

		// codec config: SPS {0x67, 0x42} and PPS {0x68, 0x77}, 4-byte NAL lengths
		byte[] avcc = {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 2, 0x67, 0x42, 1, 0, 2, 0x68, 0x77};
		AMFPacket config = new AMFPacket(9, 1, avcc.length);
		config.addData(avcc, 0, avcc.length);
		// It is registered at timecode 0, the same timecode as the frame below, so the lookup for
		// that frame finds this config.
		live.addVideoCodecConfigPacket(0, config);

		// a key frame that carries the SPS but no PPS
		byte[] frame = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x67, 0x42, 0, 0, 0, 2, 0x65, 0x11};
		live.setVideoTC(0, true);
		live.setVideoSize(frame.length);
		live.startVideoPacket();
		live.addVideoData(frame, 0, frame.length);
		live.flush();

		byte[] sent = live.getLastPacket().getData();
		// The PPS with its 4-byte length was absent from the frame as it came in, but it must
		// appear in the outgoing packet.
		assertTrue(indexOf(sent, new byte[] {0, 0, 0, 2, 0x68, 0x77}, 0) >= 0);
	}

	/** a client's command on its last created stream, handed to the application instance's module functions */
	private static void command(IApplicationInstance instance, Client client, String name, AMFDataItem arg)
	{
		// The list is laid out as the name, the number 0.0, an empty item and then the argument,
		// so the argument is the fourth entry.
		AMFDataList params = new AMFDataList();
		params.add(name);
		params.add(0.0);
		params.add(new AMFDataItem());
		params.add(arg);
		RequestFunction function = new RequestFunction();
		// The request's source is the client's last stream id, so the command acts on the stream
		// that createStream just made for that client.
		function.setSrc(client.getLastStreamId());
		instance.getModFunctions().invoke(name, client, function, params);
	}

	@Test
	public void unpublishFreesTheNameAndTellsThePlayer() throws Exception
	{
		VHost vhost = TestStubs.startVHost(tmp, "unpublish", "live");
		// Registers the live type, so the streams created below for clients whose stream type is
		// "live" get MediaStreamLive and its player.
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		IApplicationInstance instance = vhost.getApplication("live").getAppInstance("first");
		// Adding the core module makes createStream callable through getModFunctions, as the vhost
		// tests also check.
		ModuleUtils.addModuleToApp(instance, "core", ModuleCore.class.getName());

		Client[] clients = new Client[2];
		for (int i = 0; i < clients.length; i++)
		{
			clients[i] = (Client)vhost.getClient(-1, true);
			clients[i].init(instance);
			clients[i].setIsConnected(true);
			clients[i].setStreamType("live");
			command(instance, clients[i], "createStream", new AMFDataItem());
		}
		// Client 0 publishes cam1 and client 1 plays it, so a stream named cam1 must exist before
		// the unpublish.
		command(instance, clients[0], "publish", new AMFDataItem("cam1"));
		command(instance, clients[1], "play", new AMFDataItem("cam1"));
		assertNotNull(instance.getStreams().getStream("cam1"));

		// The player's responses are cleared first, so the check after the unpublish sees only
		// what the unpublish sent.
		clients[1].getRespFunctions().clear();
		// publish with false as its argument unpublishes: afterwards the name no longer finds a
		// stream, and the player has a response waiting.
		command(instance, clients[0], "publish", new AMFDataItem(false));
		assertNull(instance.getStreams().getStream("cam1"));
		assertTrue(clients[1].getRespFunctions().isPending());
		vhost.shutdown();
	}

	/** a media reader whose duration is a second for each letter of the media name */
	public static class NameLengthReader extends MediaReaderFLV
	{
		/**
		 * Set by init and read only by getDuration.
		 */
		private String name = "";

		public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String basePath, String mediaName)
		{
			// Only the media name is kept; the other init arguments are ignored.
			name = mediaName;
		}

		public long getDuration()
		{
			// Example: the media name "abcd" gives 4 * 1000 = 4000.
			return name.length() * 1000L;
		}
	}

	@Test
	public void streamLengthIsGivenForEachNameOfAList() throws Exception
	{
		VHost vhost = TestStubs.startVHost(tmp, "lengths", "live");
		// Media readers for flv are replaced by NameLengthReader, so each length comes from the
		// name after "flv:".
		vhost.getMediaReaders().getMediaReaderDefs().put("flv", new MediaReaderItem("flv", NameLengthReader.class.getName()));
		Client client = (Client)vhost.getClient(-1, true);
		client.init(vhost.getApplication("live").getAppInstance("first"));

		// The names are keyed "0" and "1", and the answer keeps that order. "flv:ab" gives 2000
		// and "flv:abcd" gives 4000 from the reader, reported as 2 and 4, so the lengths come back
		// in seconds.
		AMFDataMixedArray names = new AMFDataMixedArray();
		names.put("0", "flv:ab");
		names.put("1", "flv:abcd");
		AMFDataList params = new AMFDataList();
		params.add("getStreamLength");
		params.add(1.0);
		params.add(new AMFDataItem());
		params.add(names);
		// Called directly on ModuleCore rather than through module functions, so the core module
		// is never added here.
		ModuleCore.getStreamLength(client, new RequestFunction(), params);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 4096);
		byte[] result = out.toByteArray();
		// The first 12 bytes of the output are skipped before the rest is decoded as an AMF list,
		// and the lengths sit in its fourth entry.
		assertEquals("[2, 4]", new AMFDataList(result, 12, result.length - 12).get(3).toString());
		vhost.shutdown();
	}
}
