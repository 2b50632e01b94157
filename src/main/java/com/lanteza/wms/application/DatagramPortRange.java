/*
 * Checks whether a port lies in an inclusive range. The constructor orders its bounds, so new
 * DatagramPortRange(6000, 5000) accepts 5000 through 6000.
 */
package com.lanteza.wms.application;

/**
 * A range of UDP ports (inclusive) that an application instance accepts incoming RTP on; createAllPorts() takes every port.
 */
public class DatagramPortRange
{
	private int startPort = 0;
	private int endPort = 65535;

	public DatagramPortRange(int startPort, int endPort)
	{
		this.startPort = Math.min(startPort, endPort);
		this.endPort = Math.max(startPort, endPort);
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		return port >= startPort && port <= endPort;
	}
}
