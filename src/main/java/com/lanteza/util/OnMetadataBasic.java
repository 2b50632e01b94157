/*
 * A plain holder with public fields and no methods. Strings start null and numbers start at 0, so
 * null or 0 may mean a field was never filled. Numbers are doubles, so a width of 1280 is held as
 * 1280.0, while videocodecid and audiocodecid are Strings.
 */
package com.lanteza.util;

/**
 * The common fields of a stream's onMetaData, as read by FLVUtils.getOnMetadataData.
 */
public class OnMetadataBasic
{
	public String author = null;
	public String copyright = null;
	public String description = null;
	public String keywords = null;
	public String rating = null;
	public String title = null;
	public String presetname = null;
	public String creationdate = null;
	public String videodevice = null;
	public double framerate = 0;
	public double width = 0;
	public double height = 0;
	public double displayWidth = 0;
	public double displayHeight = 0;
	public double frameWidth = 0;
	public double frameHeight = 0;
	public String videocodecid = null;
	public double videodatarate = 0;
	public double avclevel = 0;
	public double avcprofile = 0;
	public double videokeyframe_frequency = 0;
	public String audiodevice = null;
	public double audiosamplerate = 0;
	public double audiochannels = 0;
	public double audioinputvolume = 0;
	public String audiocodecid = null;
	public double audiodatarate = 0;
}
