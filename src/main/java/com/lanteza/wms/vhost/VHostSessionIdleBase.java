/*
 * Gives each idle handler subclass the holder of the session it watches, set once through the
 * constructor.
 */
package com.lanteza.wms.vhost;

/**
 * Base of the per-protocol idle handlers of a virtual host's sessions.
 */
public abstract class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
