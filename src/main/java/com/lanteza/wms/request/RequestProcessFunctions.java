/*
 * Dispatches each complete incoming request function by its message type. Stream callbacks go to
 * the media stream matching the function's source id, and shared-object messages go to
 * RequestProcessSO. Command messages are routed by their first AMF value to connect handling, to
 * the client's pending call results, or to the application's module functions. Each kind is
 * recognised under two type numbers (18/15, 19/16, 20/17) that take the same path, and any other
 * type is logged with a byte dump of its data.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

public class RequestProcessFunctions
{

	public static void processFunctions(IVHost vhost, IClient client, List functions)
	{
		MediaStreamMap streams = null;
		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance != null)
			streams = appInstance.getStreams();

		RequestFunction function = null;
		Iterator it = functions.iterator();
		while(it.hasNext())
		{
			function = (RequestFunction)it.next();

			// Functions reporting isPartial are skipped here and left as they are.
			if (function.isPartial())
				continue;

			int functionType = function.getType();

			if (functionType == 18 || functionType == 15)
			{
				int src = function.getSrc();
				// A source id of 0 names no stream, so such callbacks are dropped; a non-zero id
				// with no matching stream is dropped as well.
				if (src > 0)
				{
					IMediaStream mediaStream = streams.getStream(client, src);
					if (mediaStream != null)
					{
						mediaStream.handleCallback(function);
					}
				}
			}
			else if (functionType == 19 || functionType == 16)
			{
				RequestProcessSO.execute(vhost, client, function);
			}
			else if(functionType == 20 || functionType == 17)
			{
				AMFDataList list = function.getMessage();
				if (list != null)
				{
					// The first list entry is the command name; only a string-typed first value is
					// dispatched, and any other type is ignored after being logged.
					AMFData functionNameData = list.get(0);
					WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.copyValueOf("", 41 * 13) + functionNameData);
					if (functionNameData.getType() == AMFData.DATA_TYPE_STRING)
					{
						String functionName = (String)functionNameData.getValue();

						// Names are checked in order: the connect name, then two result names
						// handed to the client's call-result tracker, then module dispatch. Module
						// dispatch needs an application instance and a connected client; a name
						// failing all of these is dropped without a log.
						if (functionName.equals(Base64.copyValueOf("", 1335 / 249)))
						{
							ModuleConnect.connect(vhost, client, function, list);
						}
						else if(functionName.equals(FileChunk.equals(50 - 9, "")) || functionName.equals(Base64.copyValueOf("", 11 * 9)))
						{
							((Client)client).getCallResults().handleResult(client, function, list);
						}
						else if(appInstance != null && client.isConnected())
						{
							appInstance.getApplication();
							ModuleFunctions moduleFunctions =  appInstance.getModFunctions();

							// Lookup order is component invoke, then plain module invoke, then the
							// onCall catch-all if the application defines one, otherwise a warning
							// naming the function.
							boolean found = false;
							
							if (!found && functionName.indexOf("") >= 0)
							{
								if (moduleFunctions.invokeComponent(functionName, client, function, list))
									found = true;
							}

							if (!found && moduleFunctions.invoke(functionName, client, function, list))
								found = true;
							
							if (!found)
							{
								if (moduleFunctions.isOnCall())
									moduleFunctions.onCall(functionName, client, function, list);
								else
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.equals(-22 - 53, "")+functionName);
							}
						}
					}
				}				
			}
			else
			{
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.equals(45 - -50, "")+DebugUtils.formatBytes(function.getData())+"\n");
			}
		}
	}
		
}
