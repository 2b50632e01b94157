/*
 * Runs one read through two stages: parsing fills a list of requests, and then their functions
 * run.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Processes a client's RTMP data once its handshake is done: splits the data into requests and runs their functions.
 */
public class ClientWorker
{
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer requestBody, int requestOffset, int requestLength)
	{
		// Starts empty and is filled by processNextRequest.
		List requests = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, requestBody, requestOffset, requestLength, requests);
		// Touched between the two stages, so the last-touch time is updated even when the read
		// held no complete request, and before any function runs.
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, requests);
	}
}
