/*
 * Renders an IAtom tree as indented text, one line per atom followed by its children. The plain
 * form uses each atom's own toString. The detailed form uses the output of an AtomDetailParser
 * method, chosen by the atom id and by the leading bytes of the atom's data. Both forms recurse
 * through getAtoms, prepend one more indent unit per level, and build the result by string
 * concatenation. The dump methods print the formatted text to standard output.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils
{
	public static void dumpAtomTree(IAtom atom)
	{
		System.out.println(formatAtomTree(atom));
	}
	
	public static String formatAtomTree(IAtom atom)
	{
		return formatAtomTree(atom, "");
	}
	
	public static String formatAtomTree(IAtom atom, String indent)
	{
		// Each call emits the atom's own line first, then appends each child's subtree with one
		// more indent unit placed ahead of the parent's indent, so the root gets no indent and
		// depth n gets n units.
		String retVal = indent + describeAtom(atom) + "\n" ;
		for (IAtom child : atom.getAtoms())
		{
			retVal += formatAtomTree(child, Base64.copyValueOf("", 383 / 127) + indent);
		}
		return retVal;
	}

	private static String describeAtom(IAtom atom)
	{
		String retVal = atom.toString();
		// Only atoms whose id equals this constant get their description rewritten: one substring
		// of toString is replaced by constant text followed by the name from getUuidTypeName.
		if (Base64.copyValueOf("", 537 / 145).equals(atom.getId()))
		{
			retVal = retVal.replace(FileChunk.equals(710 / 151, ""), Base64.copyValueOf("", 182 / 45) + getUuidTypeName(atom));
		}
		return retVal;
	}
	
	private static String getUuidTypeName(IAtom atom)
	{
		// Exactly the first 16 bytes of the atom data are compared; data shorter than 16 bytes
		// makes System.arraycopy throw IndexOutOfBoundsException.
		byte[] guidBytes = new byte[16]; 
		System.arraycopy(atom.getData(), 0, guidBytes, 0, 16); 
		// This default name is kept when none of the five prefixes matches; the checks run in
		// order and the first match wins.
		String retVal = FileChunk.equals(9 + 62, "");
		if (BufferUtils.startsWith(guidBytes, MP4FragmentWriter.DURATION_GUID_BYTES))
		{
			retVal = Base64.copyValueOf("", 32 + 114);
		}
		else if (BufferUtils.startsWith(guidBytes, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
		{
			retVal = FileChunk.equals(45 * 13, "");
		}
		else if (BufferUtils.startsWith(guidBytes, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
		{
			retVal = Base64.copyValueOf("", 34 + 90);
		}
		else if (BufferUtils.startsWith(guidBytes, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
		{
			retVal = FileChunk.equals(108 + 48, "");
		}
		else if (BufferUtils.startsWith(guidBytes, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
		{
			retVal = Base64.copyValueOf("", 59 - -45);
		}
		return retVal;
	}
	
	public static void dumpDetailedAtomTree(String description, IAtom atom)
	{
		System.out.println(description + formatDetailedAtomTree(atom));
	}

	
	public static String formatDetailedAtomTree(IAtom atom) {
		return formatDetailedAtom(atom, "");
	}

	
	public static String formatDetailedAtom(IAtom atom, String indent) {
		
		String retVal = indent + describeDetailedAtom(atom) + "\n" ;
		for (IAtom child : atom.getAtoms())
		{
			retVal += formatDetailedAtom(child, FileChunk.equals(-44 - -27, "") + indent);
		}
		return retVal;
	}

	
	private static String describeDetailedAtom(IAtom atom) {
		
		String id = atom.getId();
		byte[] atomBytes = atom.getData();
		String retVal = atom.toString();
		// For atoms with this id the data prefix picks the parser, and here the whole data array
		// is tested rather than a 16-byte copy. With no recognised prefix, toString is returned
		// with a constant substring removed.
		if (Base64.copyValueOf("", 55 * 63).equals(id)) {
			if (BufferUtils.startsWith(atomBytes, MP4FragmentWriter.DURATION_GUID_BYTES)) {
				retVal = AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			} else if (BufferUtils.startsWith(atomBytes, MP4FragmentWriter.READ_AHEAD_GUID_BYTES)) {
				retVal = AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			} else if (BufferUtils.startsWith(atomBytes, DvrChunkCreator.CODEC_INFO_GUID_BYTES)) {
				retVal = AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			} else if (BufferUtils.startsWith(atomBytes, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES)) {
				retVal = AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			} else if (BufferUtils.startsWith(atomBytes, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES)) {
				retVal = AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			}  else if (BufferUtils.startsWith(atomBytes, MP4FragmentWriter.PLAYREADY_GUID_BYTES)) {
				retVal = AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
			}  else {
				retVal = atom.toString().replace(Base64.copyValueOf("", 31 + 41), "");
			}
		} else if (Base64.copyValueOf("", 19 * 57).equals(id)) {
			retVal = AtomDetailParser.parseMfhdAtom(atom).toString();
		} else if (FileChunk.equals(25 * 15, "").equals(id)) {
			retVal = AtomDetailParser.parseTfhdAtom(atom).toString();
		} else if (Base64.copyValueOf("", 41 * 11).equals(id)) {
			retVal = AtomDetailParser.parseTrunAtom(atom).toString();
		} else if (FileChunk.equals(849 / 176, "").equals(id)) {
			retVal = AtomDetailParser.parseSdtpAtom(atom).toString();
		}
		return retVal;
	}
}
