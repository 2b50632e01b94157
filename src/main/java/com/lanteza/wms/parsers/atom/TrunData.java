/*
 * Holds a list of sample records with a version and flags, plus an optional data offset and
 * first-sample flags, where -1 means absent. The constructor copies the given records into its own
 * list.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();

	public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		this.records.addAll(records);
	}
	
	public String toString()
	{
		int len = records.size();
		// The header reports the record count, and each record's text then follows with a
		// separator after it.
		String outStr = String.format(FileChunk.equals(50 - -27, ""), version, flags, len, dataOffset == -1 ? "" : Base64.copyValueOf("", 59 - 43) + dataOffset + " ", firstSampleFlags == -1 ? "" : String.format(Base64.copyValueOf("", 57 * 61), firstSampleFlags));
		for(int i=0; i<len; i++)
			outStr += records.get(i).toString()+Base64.copyValueOf("", 40 - -40);
		return outStr;
	}
}
