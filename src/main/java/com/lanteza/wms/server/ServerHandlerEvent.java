/*
 * Holds one queued handler event as four values set in the constructor and never changed
 * afterwards, since there are no setters. A reader has to check getType to learn which of message,
 * status and cause the event carries.
 */
package com.lanteza.wms.server;

import org.apache.mina.common.IdleStatus;

/**
 * A MINA handler event queued for a session by ServerHandlerThreadedSession: its type (1 created, 2 opened, 3 closed,
 * 4 message, 5 idle, 6 exception) and its message, idle status or cause.
 */
public class ServerHandlerEvent
{
	private int type = 0;
	private Object message = null;
	private IdleStatus status = null;
	private Throwable cause = null;

	public ServerHandlerEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		this.type = type;
		this.message = message;
		this.status = status;
		this.cause = cause;
	}

	public int getType()
	{
		return type;
	}

	public Object getMessage()
	{
		return message;
	}

	public IdleStatus getStatus()
	{
		return status;
	}

	public Throwable getCause()
	{
		return cause;
	}
}
