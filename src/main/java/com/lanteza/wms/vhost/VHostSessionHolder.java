/*
 * Bundles the state kept for one MINA session of a virtual host in public fields with no
 * constructor, so each field stays null or 0 until a caller fills it in.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.support.BaseIoSession;

/**
 * A MINA session of a virtual host with its protocol, its client (RTMP) and the idle handler registered for it.
 */
public class VHostSessionHolder
{
	public BaseIoSession session = null;
	public IVHost vhost = null;
	public Client client = null;
	public int protocol = 0;
	public IIdleNotify idleNotify = null;
}
