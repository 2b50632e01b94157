/*
 * NetConnection.doIdle calls onIdle on every pass while the session is connected, including before
 * the handshake is done.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

/** Told of the session events of an outgoing connection. */
public interface INetConnectionIdle
{
	public void onIdle(INetConnection netConnection, IoSession session);

	public void onSessionOpened(INetConnection netConnection, IoSession session);

	public void onSessionClosed(INetConnection netConnection, IoSession session);
}
