/*
 * Writes the mfhd, tfhd, trun and duration-uuid atoms of one fragment back to back into a buffer,
 * each writer starting where the last one ended. The bytes are then parsed into an atom tree and
 * each atom is decoded with AtomDetailParser to check the values that went in. Serialising the
 * unchanged tree must give back the same bytes. After one atom's data is replaced, the result must
 * still parse, with the sizes adjusted.
 */
package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Fragment atoms made by MP4FragmentWriter, read into a tree, parsed in detail and written back. */
public class AtomRoundTripTest
{
	/**
	 * A video packet (type 9) of zero bytes. A timecode of 0 gives frame type 1 and any other
	 * gives 2. Each call to getFragmentList builds a new one-fragment list over the whole array.
	 */
	static class Sample implements IMP4MediaPacket
	{
		long timecode;
		int ctts;
		byte[] data;

		Sample(long timecode, int ctts, int size)
		{
			this.timecode = timecode;
			this.ctts = ctts;
			this.data = new byte[size];
		}

		public int getType() { return 9; }
		public long getTimecode() { return timecode; }
		public int getCTTS() { return ctts; }
		public int getFrameType() { return timecode == 0 ? 1 : 2; }
		public PacketFragmentList getFragmentList()
		{
			PacketFragmentList list = new PacketFragmentList();
			list.addPacketFragment(new PacketFragment(data, 0, data.length));
			return list;
		}
		public int getSize() { return data.length; }
	}

	@Test
	public void fragmentAtomsRoundTrip()
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
		packets.add(new Sample(0, 0, 100));
		packets.add(new Sample(40, 80, 30));
		packets.add(new Sample(80, 0, 25));
		media.packets = packets;
		media.sequenceNumber = 7;
		media.trackId = 2;
		media.lastTimecode = 120;
		media.timescaleAdjust = 1;
		media.startTimecode = 5000;
		media.duration = 120;

		byte[] buffer = new byte[1024];
		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		// Each writer returns the position just past the atom it wrote, so the four calls chain.
		// The 1024-byte buffer leaves room for all of them.
		int pos = MP4FragmentWriter.writeAtomMFHD(buffer, 0, ctx, media);
		pos = MP4FragmentWriter.writeAtomTFHD(buffer, pos, ctx, media);
		pos = MP4FragmentWriter.writeAtomTRUN(buffer, pos, ctx, media);
		pos = MP4FragmentWriter.writeAtomUUIDDuration(buffer, pos, ctx, media);
		// Trimmed to what was written, so the parser sees no trailing zeros.
		byte[] fragment = new byte[pos];
		System.arraycopy(buffer, 0, fragment, 0, pos);

		IAtom tree = new AtomBytesToTree().bytesToAtoms(fragment);
		List<IAtom> atoms = tree.getAtoms();
		// One top-level atom per writer call, in the order written.
		assertEquals(4, atoms.size());
		assertEquals(7, AtomDetailParser.parseMfhdAtom(atoms.get(0)).sequence);
		assertEquals(2, AtomDetailParser.parseTfhdAtom(atoms.get(1)).trackId);

		TrunData trun = AtomDetailParser.parseTrunAtom(atoms.get(2));
		assertEquals(3, trun.records.size());
		assertEquals(40, trun.records.get(0).duration);
		assertEquals(30, trun.records.get(1).size);
		assertEquals(80, trun.records.get(1).ctts);
		// The first duration is the 40 between timecodes 0 and 40. The last is lastTimecode 120
		// minus its timecode 80, again 40.
		assertEquals(40, trun.records.get(2).duration);

		UUIDDurationData duration = AtomDetailParser.parseUUIDDurationAtom(atoms.get(3));
		assertEquals(5000, duration.startTime);
		assertEquals(120, duration.duration);

		// An unchanged tree must serialise to exactly the bytes it was read from.
		assertArrayEquals(fragment, new AtomTreeToBytes().toBytes(tree));

		// a changed atom is written with its new size
		atoms.get(0).setData(new byte[]{0, 0, 0, 0, 0, 0, 0, 9, 1, 2});
		byte[] changed = new AtomTreeToBytes().toBytes(tree);
		assertEquals(fragment.length + 2, changed.length);
		IAtom reread = new AtomBytesToTree().bytesToAtoms(changed);
		assertEquals(9, AtomDetailParser.parseMfhdAtom(reread.getAtoms().get(0)).sequence);
		// The trun still parses after the resized atom, so the atoms that follow it were shifted
		// correctly.
		assertEquals(3, AtomDetailParser.parseTrunAtom(reread.getAtoms().get(2)).records.size());
	}
}
