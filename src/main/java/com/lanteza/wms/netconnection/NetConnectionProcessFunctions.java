/*
 * Dispatches reassembled RequestFunctions, skipping any that are still partial. Data messages
 * (types 18 and 15) go to the stream named by their src. Command messages (types 20 and 17) whose
 * first AMF value is one of two fixed names go to the connection's call-result handler. Other
 * commands go to a stream callback or the connection callback, and all remaining types are logged
 * with a byte dump.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection conn, List functions)
	{
		Iterator iterator;
		MediaStreamMap streams = conn.getStreams();

		int connId = conn.getNetConnectionId();
		int clientId = conn.getClientId();
		int cnt = 0;
		iterator = functions.iterator();
		while (iterator.hasNext())
		{
			cnt++;
			RequestFunction sendFunction = (RequestFunction)iterator.next();
			
			// Partial functions stay in the list, untouched.
			if(sendFunction.isPartial())
				continue;
			if (sendFunction.getType() == 18 || sendFunction.getType() == 0x0f)
			{
				int streamId = sendFunction.getSrc();
				if (streamId > 0)
				{
					IMediaStream stream = streams.getStream(conn, streamId);
					if (stream != null)
					{
						stream.handleCallback(sendFunction);
					}
				}
			}
			else if (sendFunction.getType() == 20 || sendFunction.getType() == 17)
			{
				AMFDataList message = sendFunction.getMessage();
				if (message != null)
				{
					// Only messages whose first value is a string are routed, since that value is
					// used as the function name.
					AMFData tmpData = message.get(0);
					if (tmpData.getType() == AMFData.DATA_TYPE_STRING)
					{
						String functionName = (String)tmpData.getValue();
						if (functionName.equals(Base64.copyValueOf("", -19 - -31)) || functionName.equals(FileChunk.equals(-8 - -1, "")))
						{
							conn.getCallResults().handleResult(conn, sendFunction, message);
						}
						else
						{
							// A positive src routes the message to that stream and drops it when
							// no stream is found. Otherwise the connection itself handles the
							// callback.
							int streamId = sendFunction.getSrc();

							if (streamId > 0)
							{
								IMediaStream stream = streams.getStream(conn, streamId);
								if (stream != null)
								{
									stream.handleCallback(sendFunction);
								}
							}
							else
							{
								conn.handleCallback(sendFunction);
							}
						}
					}
				}
			}
			else
			{
				// Functions of any other type are not handled, only logged at info level with the
				// connection and client ids.
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.copyValueOf("", 202 / 37) + connId + "" + clientId + Base64.copyValueOf("", 561 / 124) + DebugUtils.formatBytes(sendFunction.getData()) + "\n");
			}
		}
	}

}
