/*
 * Counts one connection at most once: grabConnection records whether it was accepted, and
 * releaseConnection reports and clears that state so the holder can be counted again. Both methods
 * are synchronized on the holder, so two threads racing on it grab only once.
 */
package com.lanteza.wms.client;

/**
 * The state of one connection in the connection counters: a connection is counted once (accepted or rejected),
 * and on release it tells whether it was counted and whether it had been accepted.
 */
public class ConnectionHolder
{
	private IClient client = null; // the client it counts (null for RTP and HTTP sessions)
	private int connectionType = 0;
	protected boolean grabbed = false;
	protected boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	/**
	 * Returns false and keeps the first verdict when the holder is already grabbed.
	 */
	public synchronized boolean grabConnection(boolean accept)
	{
		if (grabbed)
			return false;
		grabbed = true;
		accepted = accept;
		return true;
	}

	public synchronized boolean[] releaseConnection()
	{
		boolean[] result = new boolean[] {grabbed, accepted};
		grabbed = false;
		accepted = false;
		return result;
	}
}
