/*
 * Runs one pass of a connection's exchange, driven by a handshake stage stored on the
 * INetConnection. At stage 0 it writes an opening block and stops. At stage 1 it collects incoming
 * bytes across calls until enough arrive to write a reply, then moves to stage 2. From stage 2 on,
 * request bodies go to NetConnectionProcessData. Each pass after stage 0 then writes queued
 * response functions, lets an attached publisher write, and updates the NetConnection's byte
 * counters. Leftover bytes and the stage persist between calls, so passes for one connection must
 * run in arrival order.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter
{

	/**
	 * Every exception is logged and printed, not rethrown. The stage and queued responses stay as
	 * they were when the failure happened.
	 */
	public static void service(INetConnection inc, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		try
		{
			int handshake = inc.getHandshake();
			if (handshake == 0)
			{
				OutputStream os = resp.getOutputStream();
				// The block is one leading byte of value 3 followed by
				// RequestConnectHandshake.clientHandshakeRTMPFLASH10. That array must be at most
				// 1536 bytes, or arraycopy throws.
				byte clientHandshakeRequest[] = new byte[1537];
				clientHandshakeRequest[0] = 3;
				System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, clientHandshakeRequest, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				os.write(clientHandshakeRequest);
				// Returns before the body is read, so nothing is counted as bytes in on this pass.
				inc.setHandshake(1);
				return;
			}
			int contentLength = req.getContentLength();
			int offset = req.getHeaderLength();
			ByteBuffer iobuf = req.getBody();
			
			((NetConnection)inc).incrementTotalInBytes(contentLength);

			byte readBuf[] = null;
			if (handshake == 1)
			{
				// An empty body at stage 1 returns without writing and keeps any stored leftover
				// bytes.
				if (contentLength == 0) return;
				readBuf = readPayload(inc, iobuf, offset, contentLength);

				// Fewer than 3073 accumulated bytes are stored as leftover data for the next call.
				// For example, 2000 bytes now plus 1500 next time gives 3500 and the reply is
				// written.
				if (readBuf.length < 3073)
				{
					offset = 0;
					inc.setLeftOverData(readBuf, offset, readBuf.length);
					return;
				}
				
				OutputStream os = resp.getOutputStream();
				byte byteResponseNum[] = RequestConnectHandshake.generateClientHandshake(readBuf, 1);
				os.write(byteResponseNum);
				
				inc.setHandshake(2);
				// Zeroing contentLength skips the processing block, which matters because
				// readPayload has already released iobuf. Queued responses are still flushed
				// below.
				contentLength = 0;
				offset = 0;

				INetConnectionCallResult handshakeResult = inc.getHandshakeResult();
				// The handshake callback gets null for both the request and the result.
				if (handshakeResult != null) handshakeResult.onResult(inc, null, null);
			}

			// process incoming data
			if (contentLength > 0)
			{
				inc.setLastValidateTime(System.currentTimeMillis());
				// Entries left in this local list are only logged with their count. Outgoing data
				// goes through inc.getRespFunctions().
				List respFuncs = new ArrayList();
				NetConnectionProcessData.processNextRequest(inc, iobuf, offset, contentLength, respFuncs);
				if (respFuncs.size() > 0)
				{
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.copyValueOf("", 31 - -2) + respFuncs.size());
				}

				inc.packetComplete();
				
				inc.checkPingTimeout();
				inc.checkLastIdlePing();

			    long totalBytesIn = inc.getTotalInBytes();
			    // When total bytes in passes the connection's threshold, the threshold is
			    // advanced. A 16-byte message is then queued whose last four bytes, from index 12,
			    // carry the running total.
			    if (totalBytesIn > inc.getNextConfirmBytesReceived())
			    {
			    	inc.incrementNextConfirmBytesReceived(); 
			        long responseNum = totalBytesIn;
			        
			    	byte functionBuf[] = {0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
			    	BufferUtils.longToByteArray(responseNum, functionBuf, 12, 4);
			    	ResponseFunction responseFunction = new ResponseFunction(inc);
			    	responseFunction.addBytes(functionBuf);
			    	inc.getRespFunctions().add(responseFunction);
			    }
			    
			    inc.setLastValidateTime(System.currentTimeMillis());
			}

			int bytesOut = 0;
			
			OutputStream os = resp.getOutputStream();
			ResponseFunctions respFunctions = inc.getRespFunctions();
			// Only pending responses are written, split by the send chunk size. The returned count
			// is all that is added to total out bytes; the publisher's writes are not counted.
			if (respFunctions.isPending())
			{
				bytesOut += respFunctions.output(os, inc.getSendChunkSize());
			}

			INetConnectionPublisher playlistPublisher = inc.getPublishHandler();
			if (playlistPublisher != null)
			{
				long generationInfo[] = new long[8];
				playlistPublisher.play(inc, os, generationInfo);
			}

			((NetConnection)inc).incrementTotalOutBytes(bytesOut);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.copyValueOf("", 105 / 32) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns any leftover bytes from earlier calls followed by contentLength body bytes read from
	 * offset. Leftover storage is cleared first, and iobuf is released before returning, so
	 * callers must not read iobuf afterward.
	 */
	private static byte[] readPayload(INetConnection inc, ByteBuffer iobuf, int offset, int contentLength)
	{
		byte[] readBuf = null;
		byte[] leftOverData = inc.getLeftOverData();
		inc.clearLeftOverData();
		if (leftOverData != null)
		{
			readBuf = new byte[leftOverData.length + contentLength];
			System.arraycopy(leftOverData, 0, readBuf, 0, leftOverData.length);
			iobuf.position(offset);
			iobuf.get(readBuf, leftOverData.length, contentLength);
		}
		else
		{
			readBuf = new byte[contentLength];
			iobuf.position(offset);
			iobuf.get(readBuf);
		}

		iobuf.release();
		return readBuf;
	}
}
