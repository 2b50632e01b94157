/*
 * Listener told, with the caster concerned, when a caster is created or destroyed, when a player
 * registers or unregisters, and when its source stream is set.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

public interface IMediaCasterNotify
{
	public void onMediaCasterCreate(IMediaCaster mediaCaster);
	public void onMediaCasterDestroy(IMediaCaster mediaCaster);
	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);
	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);
	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream);
}
