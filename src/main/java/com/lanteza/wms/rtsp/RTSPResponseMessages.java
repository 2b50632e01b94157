/*
 * Messages collect in a list, and serialize writes them all to the one wrapped response's stream.
 * The close flag goes straight to that response.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP responses to one request, written in order into the session's response.
 */
public class RTSPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void setIsDidClose(boolean didClose)
	{
		response.setDidClose(didClose);
	}

	/**
	 * Writes in the order the messages were added. The list is not cleared, so a second call
	 * writes everything again.
	 */
	public void serialize()
	{
		for (RTSPResponseMessage message : messages)
			message.serialize(response.getOutputStream());
	}

	/**
	 * Joins each message's text in order, with no separator.
	 */
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			buff.append(message.toString());
		return buff.toString();
	}
}
