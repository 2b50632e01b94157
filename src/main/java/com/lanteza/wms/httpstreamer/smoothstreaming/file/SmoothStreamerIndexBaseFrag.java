/*
 * Holds only the two times, so a fragment's length is endTimecode minus timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/** One fragment of a file's smooth streaming index: its start and end time (100ns units). */
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long endTimecode = 0;
}
