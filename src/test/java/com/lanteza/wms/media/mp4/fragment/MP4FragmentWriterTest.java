package com.lanteza.wms.media.mp4.fragment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Header atoms of the init file: the size reckoned for each is the size written. */
public class MP4FragmentWriterTest
{
	@Test
	public void headerSizesFollowTheirOwnVersion()
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.tkhdVersion = 1;
		media.mdhdVersion = 1;
		byte[] buffer = new byte[512];
		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		assertEquals(MP4FragmentWriter.getTKHDSize(media), MP4FragmentWriter.writeAtomTKHD(buffer, 0, ctx, media));
		assertEquals(MP4FragmentWriter.getMDHDSize(media), MP4FragmentWriter.writeAtomMDHD(buffer, 0, ctx, media));
	}
}
