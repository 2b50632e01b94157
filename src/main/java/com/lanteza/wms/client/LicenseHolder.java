/*
 * Reuses ConnectionHolder's grab and release rules with no client attached; isValid reads the same
 * flags under the same lock.
 */
package com.lanteza.wms.client;

/**
 * The state of one licensed use in the licence counters: it is counted once (accepted or rejected),
 * it is valid while accepted, and on release it tells whether it was counted and whether it had been accepted.
 */
public class LicenseHolder extends ConnectionHolder
{
	public LicenseHolder()
	{
		super(null);
	}

	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}
