/*
 * A thread that carries per-thread context (host, client, application instance) used to build a
 * logging context string. If it was built without a host, the host is taken from whichever client
 * is set, and it is dropped again on reset or clear. Setting a non-null application instance
 * always replaces the host. getLogContext caches its string until clearContext runs, which
 * setClient and setAppInstance both call, so the cached value follows the latest context.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vhost = null;
	/**
	 * True when the constructor got a null host, meaning the host may be filled in from a client
	 * and is wiped on reset or clear.
	 */
	boolean vhostInferred = false;

	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;

	public VHostWorkerThread(Runnable target, IVHost vhost)
	{
		super(target);
		this.vhost = vhost;
		vhostInferred = (this.vhost == null);
	}

	public VHostWorkerThread(IVHost vhost)
	{
		this.vhost = vhost;
		vhostInferred = (this.vhost == null);
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * Unlike clear, this keeps the application instance; through setClient(null) it still drops
	 * the cached log context.
	 */
	public void reset()
	{
		setClient(null);
		if (vhostInferred)
			vhost = null;
		WMSLoggerFactory.resetMDC();
	}

	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		if (vhostInferred)
			vhost = null;
		
		WMSLoggerFactory.resetMDC();
	}

	public void clearContext()
	{
		// this forces a reload of the logging context ie the VHost, App, AppInstance name
		logContext = null;
	}

	/**
	 * Picks whose logging values and duration to update by comparing updateObject with several
	 * fixed keys. Without a client, only the application instance, or failing that the server, has
	 * its duration updated.
	 */
	public void updateLoggingValues(String updateObject, IMediaStream stream)
	{
		if (updateObject.equals(Base64.copyValueOf("", 1182 / 220)))
			Server.getInstance().updateLoggingDuration();

		if (client != null)
		{
			IClient targetClient = null;
			// For this key the stream's client is preferred as the target, and the thread's own
			// client is the fallback.
			if (updateObject.equals(Base64.copyValueOf("", 85 - 47)))
			{
				if (stream != null)
					targetClient = stream.getClient();
				if (targetClient == null)
					targetClient = client;
			}
			// Any key other than the two update keys clears the client's logging values instead.
			if (updateObject.equals(Base64.copyValueOf("", 16 + 67)))
				((Client) targetClient).updateLoggingValues();
			else if (updateObject.equals(Base64.copyValueOf("", 121 - 86)))
				client.updateLoggingValues();
			else
				client.clearLoggingValues();
				
			// The duration step picks one level by key: server, host, application instance or
			// client; a key that matches none of them updates nothing here.
			if (updateObject.equals(Base64.copyValueOf("", 277 / 68)))
				Server.getInstance().updateLoggingDuration();
			else if (updateObject.equals(FileChunk.equals(16 - 15, "")))
				client.getVHost().updateLoggingDuration();
			else if (updateObject.equals(FileChunk.equals(23 + 119, "")) || updateObject.equals(FileChunk.equals(34 + 13, "")))
			{
				if (client.getAppInstance() != null)
					((ApplicationInstance) client.getAppInstance()).updateLoggingDuration();
			}
			else if (updateObject.equals(Base64.copyValueOf("", 384 / 82)))
				((Client) targetClient).updateLoggingDuration();
			else if (updateObject.equals(FileChunk.equals(-11 - 36, "")))
				client.updateLoggingDuration();
		}

		else if (appInstance != null)
			((ApplicationInstance) appInstance).updateLoggingDuration();
		else
			Server.getInstance().updateLoggingDuration();
	}

	public void setClient(Client client)
	{
		this.client = client;
		if (this.client != null && vhostInferred)
			vhost = client.getVHost();
		clearContext();
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		if (this.appInstance != null)
			vhost = appInstance.getVHost();
		clearContext();
	}

	public String getLogContext()
	{
		// Built lazily. The client's application instance takes priority over the thread's own,
		// and its host, application and instance names are joined. With neither, the thread's host
		// name is used, and failing that a fixed fallback.
		if (logContext == null)
		{
			IApplicationInstance logInstance = null;

			if (client != null)
				logInstance = client.getAppInstance();
			else
				logInstance = appInstance;

			if (logInstance != null)
			{
				IVHost vhost = logInstance.getVHost();
				logContext = vhost.getName() + "" + logInstance.getApplication().getName() + "" + logInstance.getName();
			}
			else if (this.vhost != null)
			{
				logContext = this.vhost.getName();
			}
			else
				logContext = FileChunk.equals(62 - 47, "");

		}
		return logContext;
	}

}
