/*
 * Contract for an object set up by init with a stream item, a caster definition, an application
 * instance, an id and a stream extension. It holds the IMediaStream it is tied to, its properties
 * and a type number, and it takes MINA sessions through add and remove calls and open and close
 * callbacks. It also registers players, answers a boolean watchdog check, and offers a forced
 * reset and a shutdown that may be immediate.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;
import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public IoSession getLastSession();
	public void addSession(IoSession newSession);
	public void removeSession(IoSession session);
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	public IVHost getVHost();
	public String getMediaCasterId();
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	public IApplicationInstance getAppInstance();
	public void setAppInstance(IApplicationInstance appInstance);
	public MediaCasterItem getMediaCasterDef();
	public int getIdleTimeout();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public void forceReset();
	public boolean doWatchdog();
	public WMSProperties getProperties();
	public String getStreamExt();
	public void setStreamExt(String streamExt);
	public void setStreamTimeoutLastReset(long streamTimeoutLastReset);
	public boolean isStream();
	public int getMediaCasterType();
	public void setMediaCasterType(int mediaCasterType);
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	public void shutdown(boolean immediate);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
}
