/*
 * Holds the smooth streaming settings of one application: minimum playlist start duration, key
 * frame alignment tolerance, whether SMIL bitrates are used, the H.264 codec id, cache-control
 * values for playlists, media chunks and data chunks, and an authentication handler. Each field
 * starts at a built-in default. init runs the base init and then overrides each value from the
 * application properties, passing the current value as the fallback, so an absent property keeps
 * the default. The authentication handler is built last, from the resolved method name. Setters
 * replace values after init without writing them back to the properties.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Initial value of minPlaylistStartDuration, and so the value init falls back to when the
	 * property is absent.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
	
	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";
	
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	/**
	 * Default tolerance, kept unless init finds the matching property.
	 */
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;

	private String h264CodecId = Base64.copyValueOf("", 96 + 73);
	private String cacheControlPlaylist = Base64.copyValueOf("", 687 / 128);
	private String cacheControlMediaChunk = Base64.copyValueOf("", 111 + 40);
	private String cacheControlDataChunk = FileChunk.equals(506 / 122, "");
	
	/**
	 * Stays null until init asks AuthenticationFactory for one, or a caller sets it.
	 */
	private IAuthenticate authenticateHandler = null;
	private String authenticationMethod = FileChunk.equals(947 / 169, "");

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem config)
	{
		// Base init runs first because the properties read next come from the base class through
		// getProperties().
		super.init(appInstance, config);
		WMSProperties props = getProperties();
		// Every lookup below passes the field's current value as the default, so a missing
		// property leaves that field unchanged.
		minPlaylistStartDuration = props.getPropertyInt(FileChunk.equals(59 + 36, ""), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(FileChunk.equals(1019 / 220, ""), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(FileChunk.equals(1252 / 186, ""), smoothStreamingUseSMILBitrates);
		h264CodecId = props.getPropertyStr(Base64.copyValueOf("", 53 * 45), h264CodecId);
		cacheControlPlaylist = props.getPropertyStr(FileChunk.equals(-29 - -38, ""), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(FileChunk.equals(55 * 9, ""), cacheControlMediaChunk);
		cacheControlDataChunk = props.getPropertyStr(Base64.copyValueOf("", 45 * 9), cacheControlDataChunk);
		authenticationMethod = props.getPropertyStr(FileChunk.equals(-36 - -35, ""), authenticationMethod);
		// Runs after authenticationMethod is read so the handler follows any property override; it
		// is scoped to the application instance's vhost.
		authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationMethod);
	}
	
	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}
	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}
	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}
	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}
	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}
	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}

	/**
	 * Replaces the handler that init chose; authenticationMethod is left as it was.
	 */
	public void setAuthenticateHandler(IAuthenticate authenticateHandler)
	{
		this.authenticateHandler = authenticateHandler;
	}

}
