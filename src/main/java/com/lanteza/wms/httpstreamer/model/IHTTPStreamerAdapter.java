/*
 * Contract for a streamer adapter. It is configured with a vhost, properties, a definition and an
 * id, and is then initialised with init. canHandle decides whether a request path belongs to the
 * adapter, and service handles such requests.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage res);
	public WMSProperties getProperties();
	public void setProperties(WMSProperties properties);
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public IVHost getVHost();
	public void setVHost(IVHost vhost);
	public void init();
	public String getID();
	public void setID(String id);
	public boolean canHandle(String requestPath);
	public int getIdleFrequency();
	/**
	 * Ends one session's streaming within the given application instance.
	 */
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession);
}
