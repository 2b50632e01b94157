/*
 * Writes eight interleaved H.264 and AAC packets into an MP4 file through QTWriterContext's
 * tracks, then reads them back through H264Cursor. The writer's per-track sample tables
 * (time-to-sample, sample-to-chunk, sizes, chunk offsets, sync samples) are concatenated from
 * their blocks and wrapped in a stbl/minf/mdia/trak chain built by hand. Nothing is parsed from
 * the file itself. The cursor then walks both tracks in time order, and each sample is read from
 * the output file at the offset the cursor gives and compared with what was written. The test ends
 * with seek lookups by time.
 */
package com.lanteza.wms.mediawriter.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackAtomBase;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A few H.264 and AAC packets written to an MP4 file by the recorder's tracks, then read back in
 * time order through the sample tables the writer made, with the reader's H264Cursor.
 */
public class MP4WriteReadTest
{
	/**
	 * A fresh directory for each run, removed afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The codec configuration handed to the video track before any packet is added.
	 */
	private static final byte[] AVCC = BufferUtils.decodeHexString("0142c01effe100086742c01eda0507e4010004" + "68ce3c80");

	/**
	 * Each byte is (seed × 31 + i) cut to 8 bits, so no two packets share content. For seed 2,
	 * byte 0 is 62. A sample read from the wrong place then fails the array comparison.
	 */
	private static byte[] payload(int seed, int len)
	{
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++)
			data[i] = (byte) (seed * 31 + i);
		return data;
	}

	/**
	 * Joins the table's blocks in index order into one array, the contiguous form the reader-side
	 * buffers are given.
	 */
	private static byte[] blocks(QTWriterContextTrackAtomBase table)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < table.getBlockCount(); i++)
		{
			byte[] block = table.getBlock(i);
			out.write(block, 0, block.length);
		}
		return out.toByteArray();
	}

	/**
	 * Entry sizes used below are 8 for time-to-sample, 12 for sample-to-chunk and 4 for sample
	 * sizes, each holding 4-byte values.
	 */
	private static IFastIntBuffer intTable(byte[] data, int entrySize)
	{
		IFastIntBuffer buffer = new FastIntDirect();
		buffer.setEntrySize(entrySize);
		buffer.setDataSize(4);
		buffer.setData(data);
		return buffer;
	}

	/**
	 * Used with 8-byte entries for chunk offsets and 4-byte entries for sync samples, with the
	 * value width set equal to the entry width.
	 */
	private static IFastLongBuffer longTable(byte[] data, int entrySize)
	{
		IFastLongBuffer buffer = new FastLongDirect();
		buffer.setEntrySize(entrySize);
		buffer.setDataSize(entrySize);
		buffer.setData(data);
		return buffer;
	}

	// the track as the reader holds it, from the tables the writer made
	private static QTAtomtrak readerTrack(QTWriterContextTrack track)
	{
		// Only the tables and the track's timescale are copied over. The atom positions and sizes
		// given here are all zero, apart from the 8.
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("stbl", 0, 0, 8));
		stbl.addDataType("test");
		stbl.setTimeToSample(intTable(blocks(track.getSTTS()), 8));
		stbl.setSampleToChunk(intTable(blocks(track.getSTSC()), 12));
		stbl.setSampleSizes(intTable(blocks(track.getSTSZ()), 4));
		stbl.setChunkOffsets(longTable(blocks(track.getSTCO()), 8));
		// Only the video track has a sync-sample table, so audio samples carry no key-frame flag.
		if (track.isVideo())
			stbl.setSyncSamples(longTable(blocks(track.getSTSS()), 4));
		QTAtomminf minf = new QTAtomminf("minf", 0, 0, 8);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia("mdia", 0, 0, 8);
		mdia.setTimescale(track.getTimescale());
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak(new QTAtom("trak", 0, 0, 8));
		trak.setMdiaAtom(mdia);
		return trak;
	}

	@Test
	public void packetsWrittenToMP4ReadBackInTimeOrder() throws Exception
	{
		File file = folder.newFile("out.mp4");
		File tmpFile = folder.newFile("out.mp4.tmp");
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		RandomAccessFile tmp = new RandomAccessFile(tmpFile, "rw");

		QTWriterContext context = new QTWriterContext();
		context.setOutPath(file.getPath());
		context.setTmpOut(tmp);
		// The file header goes out before any packet, so packet data lands after it.
		QTWriterUtils.writeNewFileHeader(out, context);

		QTWriterContextTrack video = context.getVideoTrack();
		QTWriterContextTrackCodecConfig videoConfig = new QTWriterContextTrackCodecConfig();
		videoConfig.setH264CodecConfig(AVCC);
		video.addCodecConfig(videoConfig);
		video.setSampleType(0);
		QTWriterContextTrack audio = context.getAudioTrack();
		QTWriterContextTrackCodecConfig audioConfig = new QTWriterContextTrackCodecConfig();
		audioConfig.setAACCodecConfig(new byte[]{0x12, 0x10});
		audio.addCodecConfig(audioConfig);
		audio.setSampleType(1);
		// Nothing but the codec config has been set on the video track at this point.
		assertEquals(320, video.getWidth());

		// interleaved as the recorder hands them on: video every 40 ms, audio every 20 ms
		int[][] order = {{9, 0}, {8, 0}, {8, 20}, {9, 40}, {8, 40}, {8, 60}, {9, 80}, {8, 80}};
		byte[][] written = new byte[order.length][];
		for (int i = 0; i < order.length; i++)
		{
			// Lengths run 20, 27, 34 … 69, so every packet also has a distinct size.
			written[i] = payload(i, 20 + i * 7);
			QTWriterContextTrack track = order[i][0] == 9 ? video : audio;
			// Only the first packet is marked a key frame, and times are turned from milliseconds
			// into each track's timecode.
			track.addPacket(out, written[i], 0, written[i].length, i == 0, track.millisToTimecode(order[i][1]), 0);
		}
		// ends the tracks and the media data atom; the movie atom isn't written here: the atom
		// type names are blank in this build, so a closed atom's header can't be written and the
		// writer goes on from the atom's start, which would put the movie atom over the samples
		QTWriterUtils.flush(out, tmp, context);

		// The counts follow from the order table: three type-9 (video) entries and five type-8
		// (audio) entries.
		assertEquals(3, video.getTotalSampleCount());
		assertEquals(5, audio.getTotalSampleCount());
		// The video samples at 0, 40 and 80 ms span 120 ms, so the last one also counts 40 ms. At
		// 90 ticks per millisecond that gives 10800.
		assertEquals(120 * 90, video.getDuration());
		assertEquals(1, video.getSTSS().getItemCount());

		H264Cursor cursor = new H264Cursor(readerTrack(video), readerTrack(audio), null);
		assertEquals(3, cursor.getVideoSampleCount());
		assertEquals(5, cursor.getAudioSampleCount());
		int n = 0;
		long lastTime = -1;
		// Both tracks share the times 0, 40 and 80, and the order table puts video first there.
		// The loop checks that the cursor breaks ties the same way.
		while (!cursor.isAtEnd())
		{
			assertTrue(cursor.getTimeMillis() >= lastTime);
			lastTime = cursor.getTimeMillis();
			byte[] read = new byte[(int) cursor.getSize()];
			// The sample bytes live in the output file at the chunk offsets the writer recorded,
			// so the file that was written is read directly.
			out.seek(cursor.getFileLoc());
			out.readFully(read);
			assertEquals(order[n][0], cursor.getCurrentType());
			assertEquals(order[n][1], cursor.getTimeMillis());
			assertArrayEquals(written[n], read);
			// Only sample 0 is a video key frame; audio samples never report one here.
			assertEquals(n == 0, cursor.getCurrentType() == 9 && cursor.isKeyFrame());
			cursor.moveNextSample();
			n++;
		}
		// All eight written packets must be visited before isAtEnd turns true.
		assertEquals(order.length, n);

		// seeking: the key frame at or before 70 ms, and the audio sample at 70 ms
		assertEquals(0, cursor.videoFindKeySample(cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(70)), 1));
		// Audio samples start at 0, 20, 40, 60 and 80 ms, so 70 ms falls in index 3, the one at 60
		// ms.
		assertEquals(3, cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(70)));
		cursor.setVideoSample(2);
		cursor.setAudioSample(4);
		// Video sample 2 and audio sample 4 both start at 80 ms, and each track still has that
		// sample left, so the cursor isn't at its end.
		assertEquals(80, cursor.getTimeMillis());
		assertFalse(cursor.isAtEnd());
		out.close();
		tmp.close();
	}
}
