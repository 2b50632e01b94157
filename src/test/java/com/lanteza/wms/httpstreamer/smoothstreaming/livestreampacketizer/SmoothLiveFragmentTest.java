/*
 * Feeds a live Smooth Streaming packetizer whole audio fragments of 80 samples, with header bytes
 * made here. It reads fragments back as header plus samples, checks the fragment start, stop and
 * time lists, trims a fragment list by target duration and minimum count, and replays the origin's
 * repeater items into a second packetizer through a wire form built here. Each fragment is driven
 * in the order start, media packets, end, header. Every call passes the fragment's start time, and
 * lookups use that same time.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.PacketFragment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A live audio track cut into fragments: each fragment is its header (moof box, then the mdat box header)
 * followed by its samples; the manifest's fragment times; old fragments dropped; and an edge rebuilding the
 * fragments from the origin's repeater items. The packet handler writes its headers with MP4FragmentWriter,
 * whose box names are hidden strings, so the test starts behind it and makes the header boxes itself.
 */
public class SmoothLiveFragmentTest
{
	static final long FRAME = 230000;	// 23 ms in 100 ns units
	static final int FRAMES = 80;		// frames per fragment

	/**
	 * Returns a 16 byte moof box followed by the first 8 bytes of an mdat box. Only byte 3 (moof
	 * size 16) and bytes 16 to 19 (the big-endian mdat size) are set. The mdat size counts its own
	 * 8 header bytes plus sampleBytes, so the header followed by the samples forms a complete
	 * mdat.
	 */
	static SmoothStreamingFragmentHeader header(int sampleBytes)
	{
		// moof box (size, type, 8 bytes of content) then the mdat box header sized over the samples
		byte[] boxes = new byte[16 + 8];
		boxes[3] = 16;
		int mdatSize = 8 + sampleBytes;
		boxes[16] = (byte)(mdatSize >> 24);
		boxes[17] = (byte)(mdatSize >> 16);
		boxes[18] = (byte)(mdatSize >> 8);
		boxes[19] = (byte)mdatSize;
		SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
		header.setHeaderData(new PacketFragment(boxes, 0, boxes.length));
		return header;
	}

	/** fragments fragments of FRAMES 50 byte samples, the first byte of each sample its number */
	static LiveStreamPacketizerSmoothStreaming feed(int fragments)
	{
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		SmoothStreamingMediaInfoAudio mediaInfo = new SmoothStreamingMediaInfoAudio();
		int sample = 0;
		for (int f = 0; f < fragments; f++)
		{
			// Fragments are contiguous: fragment f starts at f * 80 * 230000 = f * 18400000 and
			// ends where the next one starts. The int product f * FRAMES is widened to long only
			// when it is multiplied by FRAME.
			long start = f * FRAMES * FRAME;
			packetizer.startFragmentAudio(start);
			for (int i = 0; i < FRAMES; i++)
			{
				byte[] data = new byte[50];
				// The sample count runs on across fragments, so the first sample of fragment 1 is
				// numbered 80; as a byte, the numbering wraps past 127.
				data[0] = (byte)sample++;
				SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
				packet.setType(8);
				packet.setTimecode(start + i * FRAME);
				packet.getFragmentList().addPacketFragment(new PacketFragment(data, 0, data.length));
				packetizer.addFragmentAudioMediaPacket(start, packet);
			}
			packetizer.endFragmentAudio(start, start + FRAMES * FRAME);
			// The mdat header is sized over 80 * 50 = 4000 sample bytes, so it states 4008.
			packetizer.setFragmentAudioHeader(start, header(FRAMES * 50), mediaInfo);
		}
		return packetizer;
	}

	/**
	 * Writes the list's fragments out in order; getFragments yields plain objects, so each is
	 * cast.
	 */
	static byte[] bytes(PacketFragmentList list)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object item : list.getFragments())
		{
			IPacketFragment fragment = (IPacketFragment)item;
			out.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		}
		return out.toByteArray();
	}

	/**
	 * Reads a big-endian unsigned 32 bit value, as box sizes are stored.
	 */
	static int int32(byte[] b, int pos)
	{
		return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
	}

	@Test
	public void fragmentsAreHeaderThenSamples()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = feed(4);

		// Looking up the exact start of the second fragment, 18400000, returns that fragment's
		// header followed by its samples.
		byte[] fragment = bytes(packetizer.getAudioPacket(FRAMES * FRAME, false));
		int moofSize = int32(fragment, 0);
		int mdatSize = int32(fragment, moofSize);
		// The moof box (16 bytes) plus the mdat box (4008 bytes) make 4024 bytes, the whole
		// fragment.
		assertEquals(fragment.length, moofSize + mdatSize);
		assertEquals(FRAMES * 50, mdatSize - 8);
		// the second fragment's samples follow its header in order
		assertEquals((byte)FRAMES, fragment[moofSize + 8]);
		assertEquals((byte)(FRAMES + 1), fragment[moofSize + 8 + 50]);
		// 230000 is the start of no fragment, so the lookup returns null.
		assertEquals(null, packetizer.getAudioPacket(FRAME, false));

		// the manifest lists back to back fragments
		long[] startStop = packetizer.audioFragments.getStartStopTimecodes(2);
		assertEquals(0, startStop[0]);
		assertEquals(4 * FRAMES * FRAME, startStop[1]);
		assertEquals(2 * FRAMES * FRAME, startStop[2]);
		// Between the second fragment's start and the fourth's, two entries come back, the second
		// and third fragments. The fragment starting at the upper bound is left out, and each
		// entry's [1] equals the next entry's [0].
		List<long[]> times = packetizer.audioFragments.getTimeInfo(FRAMES * FRAME, 3 * FRAMES * FRAME, 1);
		assertEquals(2, times.size());
		assertEquals(FRAMES * FRAME, times.get(0)[0]);
		assertEquals(times.get(0)[1], times.get(1)[0]);
		// With -1 for both bounds, all four fragments come back.
		assertEquals(4, packetizer.audioFragments.getTimeInfo(-1, -1, 2).size());
		assertEquals(3, packetizer.audioFragments.getTimeInfo(3 * FRAMES * FRAME, -1, 3).size());
	}

	@Test
	public void oldFragmentsAreDroppedKeepingTheMinimum()
	{
		// The target duration is in milliseconds while fragment times are in 100 ns units, so 5000
		// corresponds to 50000000.
		SmoothStreamingFragments fragments = new SmoothStreamingFragments(8);
		fragments.setSmoothBufferTargetDuration(5000);	// 5 s
		fragments.setSmoothBufferMinFragmentCount(3);
		for (int i = 0; i < 10; i++)
		{
			SmoothStreamingFragment fragment = new SmoothStreamingFragment();
			fragment.setStartTimecode(i * 20000000L);	// 2 s each
			fragment.setStopTimecode((i + 1) * 20000000L);
			fragments.addFragment(fragment.getStartTimecode(), fragment);
			// Trimming after every add keeps the list near the window as it grows.
			fragments.trim(-1);
		}
		// the last start is 18 s: fragments starting before 13 s go
		assertEquals(3, fragments.size());
		// The first remaining start is 14 s, 140000000 in 100 ns units; three fragments also meet
		// the minimum count of 3.
		assertEquals(140000000L, fragments.getStartStopTimecodes(1)[0]);

		fragments.setSmoothBufferMinFragmentCount(5);
		// With the minimum raised to 5, above the 3 fragments held, trim with 400000000 removes
		// nothing.
		fragments.trim(400000000L);
		assertEquals(3, fragments.size());
		fragments.clear();
		// After clear, the last start time reads -1.
		assertEquals(-1, fragments.getLastStartTimecode());
	}

	/**
	 * Builds the message that deserialize reads. It is a 2 byte big-endian header length, then a
	 * header of byte 1, repeater type, item type, fragment id, start time and end time, then a
	 * body that depends on the repeater type. A media packet body holds type, timecode, CTTS,
	 * frame type and length-prefixed data; a header body holds length-prefixed header bytes and
	 * length-prefixed serialized audio media info; other types have no body.
	 */
	static byte[] wire(SmoothStreamingRepeaterHolder item, long fragmentId) throws Exception
	{
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(header);
		dos.writeByte(1);
		dos.writeByte(item.getRepeaterType());
		dos.writeByte(item.getType());
		dos.writeLong(fragmentId);
		dos.writeLong(item.getStartTime());
		dos.writeLong(item.getEndTime());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream bos = new DataOutputStream(body);
		if (item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET)
		{
			SmoothStreamingMediaPacket packet = item.getMediaPacket();
			bos.writeByte(packet.getType());
			bos.writeLong(packet.getTimecode());
			bos.writeInt(packet.getCTTS());
			bos.writeByte(packet.getFrameType());
			byte[] data = bytes(packet.getFragmentList());
			bos.writeInt(data.length);
			bos.write(data);
		}
		else if (item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_HEADER)
		{
			IPacketFragment headerData = item.getFragmentHeader().getHeaderData();
			bos.writeInt(headerData.getLen());
			bos.write(headerData.getBuffer(), headerData.getOffset(), headerData.getLen());
			byte[] mediaInfo = item.getMediaInfoAudio().serialize();
			bos.writeInt(mediaInfo.length);
			bos.write(mediaInfo);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header is 3 bytes plus three longs, 27 bytes in all. write(int) keeps only the low 8
		// bits, so size >> 8 gives the high byte, 0, and size gives 27.
		out.write(header.size() >> 8);
		out.write(header.size());
		out.write(header.toByteArray());
		out.write(body.toByteArray());
		return out.toByteArray();
	}

	@Test
	public void edgeRebuildsOriginFragments() throws Exception
	{
		LiveStreamPacketizerSmoothStreaming origin = feed(3);
		List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
		origin.getRepeaterAudioItems(items, -1);
		// Each fragment yields one start, 80 packets, one end and one header item, 83 in all, or
		// 249 for three fragments.
		assertEquals(3 * (FRAMES + 3), items.size());
		assertEquals(origin.getRepeaterAudioLastSeqence(), items.get(items.size() - 1).getSequence());

		LiveStreamPacketizerSmoothStreaming edge = new LiveStreamPacketizerSmoothStreaming();
		for (SmoothStreamingRepeaterHolder item : items)
		{
			// Fragment id 0 is written for every item; the edge is driven by the start and end
			// times alone.
			byte[] message = wire(item, 0);
			SmoothStreamingRepeaterHolder holder = SmoothStreamingRepeaterHolder.deserialize(message, 0, message.length);
			assertNotNull(holder);
			// Repeater types 1 to 5 map to start, media packet, header, end and clear; any other
			// type is ignored.
			switch (holder.getRepeaterType())
			{
				case 1:
					edge.startFragmentAudio(holder.getStartTime());
					break;
				case 2:
					edge.addFragmentAudioMediaPacket(holder.getStartTime(), holder.getMediaPacket());
					break;
				case 3:
					edge.setFragmentAudioHeader(holder.getStartTime(), holder.getFragmentHeader(), holder.getMediaInfoAudio());
					break;
				case 4:
					edge.endFragmentAudio(holder.getStartTime(), holder.getEndTime());
					break;
				case 5:
					edge.clearFragmentAudio();
					break;
				default:
					break;
			}
		}
		assertEquals(3, edge.audioFragments.size());
		for (int f = 0; f < 3; f++)
			assertTrue(java.util.Arrays.equals(bytes(origin.getAudioPacket(f * FRAMES * FRAME, false)), bytes(edge.getAudioPacket(f * FRAMES * FRAME, false))));
	}
}
