package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A live AAC stream cut into fragments (moof box, then mdat box holding the samples), the manifest's fragment
 * times, and an edge rebuilding the fragments from the origin's repeater items.
 */
public class SmoothLiveFragmentTest
{
	static final int FRAMES = 450;	// about 10 s of 23 ms frames: fragments of 2 s

	static LiveStreamPacketizerSmoothStreaming feed()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		packetizer.packetHandler.init(packetizer);
		packetizer.internalHandlePacket(null, packet(0, new byte[] {(byte)0xAF, 0, 0x12, 0x10}));
		for (int i = 0; i < FRAMES; i++)
		{
			byte[] frame = new byte[2 + 50];
			frame[0] = (byte)0xAF;
			frame[1] = 1;
			frame[2] = (byte)i;
			packetizer.internalHandlePacket(null, packet(i * 23L, frame));
		}
		return packetizer;
	}

	static AMFPacket packet(long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(8, 0, data.length);
		System.arraycopy(data, 0, packet.getData(), 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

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

	static int int32(byte[] b, int pos)
	{
		return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
	}

	@Test
	public void audioFragmentsAreMoofThenMdat()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = feed();

		PacketFragmentList first = packetizer.getAudioPacket(0, false);
		assertNotNull(first);
		byte[] fragment = bytes(first);
		int moofSize = int32(fragment, 0);
		assertTrue(moofSize > 8 && moofSize < fragment.length);
		int mdatSize = int32(fragment, moofSize);
		assertEquals(fragment.length, moofSize + mdatSize);
		int frames = (mdatSize - 8) / 50;
		assertEquals(mdatSize - 8, frames * 50);
		assertTrue(frames > 50 && frames < 100);
		// the samples follow in order: the first frame's marker byte is 0, the next one's 1
		assertEquals(0, fragment[moofSize + 8]);
		assertEquals(1, fragment[moofSize + 8 + 50]);

		// the manifest lists back to back fragments, each starting where the last one stopped
		long[] startStop = packetizer.audioFragments.getStartStopTimecodes(2);
		assertEquals(0, startStop[0]);
		List<long[]> times = packetizer.audioFragments.getTimeInfo(-1, -1, 2);
		assertTrue(times.size() >= 2);
		for (int i = 1; i < times.size(); i++)
			assertEquals(times.get(i - 1)[1], times.get(i)[0]);
		assertEquals(startStop[1], times.get(times.size() - 1)[1]);
	}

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
		out.write(header.size() >> 8);
		out.write(header.size());
		out.write(header.toByteArray());
		out.write(body.toByteArray());
		return out.toByteArray();
	}

	@Test
	public void edgeRebuildsOriginFragments() throws Exception
	{
		LiveStreamPacketizerSmoothStreaming origin = feed();
		List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
		origin.getRepeaterAudioItems(items, -1);
		assertTrue(items.size() > FRAMES / 2);
		assertEquals(origin.getRepeaterAudioLastSeqence(), items.get(items.size() - 1).getSequence());

		LiveStreamPacketizerSmoothStreaming edge = new LiveStreamPacketizerSmoothStreaming();
		for (SmoothStreamingRepeaterHolder item : items)
		{
			byte[] message = wire(item, 0);
			SmoothStreamingRepeaterHolder holder = SmoothStreamingRepeaterHolder.deserialize(message, 0, message.length);
			assertNotNull(holder);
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
		assertTrue(java.util.Arrays.equals(bytes(origin.getAudioPacket(0, false)), bytes(edge.getAudioPacket(0, false))));
		assertEquals(origin.audioFragments.size(), edge.audioFragments.size());
	}
}
