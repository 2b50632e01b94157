/*
 * Callbacks from a ConnectionCounter on accept, on reject (with an int reject type) and on
 * disconnect, each given the holder and the time as both a Date and a long.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date now, long time);
	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int rejectType, Date now, long time);
	public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean isNetConnectionClosed, Date now, long time);
}
