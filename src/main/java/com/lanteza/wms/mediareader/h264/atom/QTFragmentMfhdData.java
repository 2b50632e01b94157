/*
 * Public fields of one track fragment header that QTAtommoof fills and then reads when placing
 * samples.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The track fragment header values of one track within one movie fragment.
 */
public class QTFragmentMfhdData
{
	public int trakId = 0;
	/**
	 * startSampleOffset is the fragment's first sample in the track, and setMdatFileOffset uses
	 * trunSampleOffset as the sample count.
	 */
	public long startSampleOffset = 0;
	public int trunSampleOffset = 0;
	public long base_data_offset = 0;
	public int sample_description_index = 0;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	/**
	 * True while the fragment's chunk still needs a file offset from setMdatFileOffset, which
	 * clears it.
	 */
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
