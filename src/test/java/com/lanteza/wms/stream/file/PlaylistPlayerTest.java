/*
 * Writes two ten-frame FLV files, each frame tagged with its file's marker letter and its index.
 * It plays them through a two-item playlist on a disconnected stream and scans the player's output
 * for those tagged frames. The media reader opens files through the FLV test's file reader from
 * the temporary folder. play is polled every 20 ms until both files' frames appear in order or 250
 * rounds pass, which gives timed delivery about five seconds.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static com.lanteza.wms.stream.TestStubs.stub;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.flv.MediaReaderFLV;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.record.FLVRecordPlaybackTest;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlaylistPlayerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** an FLV file of ten video frames, 100 ms apart, each {frame type, marker, index, 0x55} */
	private void flv(String name, int marker) throws Exception
	{
		OutputStream out = new FileOutputStream(new File(folder.getRoot(), name + ".flv"));
		FLVUtils.writeHeader(out, 0, null);
		for (int i = 0; i < 10; i++)
		{
			// Frames 0 and 5 start with 0x12 and the others with 0x22. In FLV the high nibble of
			// this byte is the frame type, so these are key frames and inter frames.
			byte[] frame = {(byte)(i % 5 == 0 ? 0x12 : 0x22), (byte)marker, (byte)i, 0x55};
			// Tag type 9 is video, and the timestamps run from 0 to 900 ms.
			FLVUtils.writeChunk(out, ByteBuffer.wrap(frame), frame.length, i * 100, (byte)9);
		}
		out.close();
	}

	/**
	 * Both items start at 0 with the same length setting, so playReset is the only field that
	 * differs between them.
	 */
	private static PlaylistNode node(String name, int playReset)
	{
		PlaylistNode node = new PlaylistNode();
		node.setName(name);
		node.setStreamExt("flv");
		node.setPlayStart(0);
		node.setPlayLen(-1);
		node.setPlayReset(playReset);
		return node;
	}

	/** the markers and indexes of the frames found in the player's output, in order */
	private static String frames(byte[] bytes)
	{
		StringBuilder found = new StringBuilder();
		// Checks every offset for the four-byte pattern: a frame-type byte, marker 'a' or 'b', any
		// index byte, then 0x55. Frames are found wherever the output's tag headers place them;
		// file one's third frame, for example, appends "a2". The index is appended as a decimal
		// number, which is one digit for the indexes 0 to 9 written here.
		for (int i = 0; i + 3 < bytes.length; i++)
		{
			if ((bytes[i] == 0x12 || bytes[i] == 0x22) && (bytes[i + 1] == 'a' || bytes[i + 1] == 'b') && bytes[i + 3] == 0x55)
				found.append((char)bytes[i + 1]).append(bytes[i + 2]);
		}
		return found.toString();
	}

	@Test
	public void playlistPlaysItsItemsInOrder() throws Exception
	{
		flv("one", 'a');
		flv("two", 'b');

		MediaReaderList readers = new MediaReaderList();
		MediaReaderItem flvReader = new MediaReaderItem("flv", MediaReaderFLV.class.getName());
		flvReader.setFileExtension("flv");
		flvReader.getProperties().setProperty("randomAccessReaderClass", FLVRecordPlaybackTest.TestFileReader.class.getName());
		readers.getMediaReaderDefs().put("flv", flvReader);
		// The same deferred one-slot pattern as in the other stream tests: the pool is built from
		// the vhost proxy and then placed where that proxy will read it.
		Object[] threadPool = new Object[1];
		IVHost vhost = stub(IVHost.class, "getThreadPool", threadPool, "getMediaReaders", readers);
		threadPool[0] = new ThreadPool(vhost, "playlist-test", 1);
		IApplicationInstance appInstance = stub(IApplicationInstance.class, "getVHost", vhost, "getStreamProperties", new WMSProperties(),
			"getModFunctions", new ModuleFunctions(), "getStreamStoragePath", folder.getRoot().getPath(), "getMediaReaderProperties", new WMSProperties());
		MediaStreamMap streams = new MediaStreamMap(appInstance);

		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(streams, 2, new WMSProperties());
		Client client = new Client(vhost, 7);
		client.setIsConnected(true);
		stream.setClient(client);
		stream.setOpen(true);
		stream.setPlay(true);
		MediaStreamFilePlay filePlay = new MediaStreamFilePlay();
		filePlay.init(stream, streams);
		stream.setPlayer(filePlay);

		Playlist playlist = new Playlist();
		playlist.add(node("one", 1));
		playlist.add(node("two", 0));
		PlaylistPlayer player = new PlaylistPlayer(playlist, stream);
		player.playStart();
		player.startPlay();
		stream.setIsPlaying(true);

		String expected = "a0a1a2a3a4a5a6a7a8a9b0b1b2b3b4b5b6b7b8b9";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AMFObj audio = new AMFObj(4);
		AMFObj video = new AMFObj(5);
		AMFObj data = new AMFObj(6);
		// The counters array is shared by every play call and accumulates across rounds;
		// counters[3] must end at 20, one for each video frame of the two files.
		long[] counters = new long[8];
		for (int i = 0; i < 250 && !frames(out.toByteArray()).equals(expected); i++)
		{
			player.play(stream, out, audio, video, data, counters);
			Thread.sleep(20);
		}
		assertEquals(expected, frames(out.toByteArray()));
		assertEquals(20, counters[3]);
		player.shutdown();
	}
}
