/*
 * Turns cumulative byte counts and durations, read from the shared global log values, into
 * per-call increments for two log categories: one keyed by virtual host and client, the other by
 * virtual host, client and stream source. onLog first removes the increment values left from
 * before, then looks up the stored totals for the key. It publishes the differences as new global
 * values and stores the new totals as the next baseline. A key seen for the first time only
 * records its baseline and publishes zeros. Because onLog is synchronized, both maps are only
 * touched under this instance's lock.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

// Calculates the incremental byte transfer values for each net connection and stream
public class LogNotifyCalculateIncremental implements ILogNotify
{
	public static final String FD_cs_bytes_inc = ""; //$NON-NLS-1$
	public static final String FD_sc_bytes_inc = ""; //$NON-NLS-1$
	public static final String FD_cs_stream_bytes_inc = ""; //$NON-NLS-1$
	public static final String FD_sc_stream_bytes_inc = ""; //$NON-NLS-1$
	public static final String FD_x_duration_inc = ""; //$NON-NLS-1$
	
	/**
	 * Last cumulative totals for one connection key; each setter replaces a stored total and
	 * returns how far it grew since the previous call.
	 */
	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;
		
		public ClientLogInfo(long csBytes, long scBytes, double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}
		
		/**
		 * Returns the growth and keeps the new total as baseline; a drop is reported as 0, e.g.
		 * stored 1000 then 1500 gives 500, but a later 200 gives 0 and makes 200 the new baseline.
		 */
		public long setCSBytes(long inBytes)
		{
			long inc = inBytes-csBytes;
			csBytes = inBytes;
			if (inc < 0)
				inc = 0;
			return inc;
		}

		public long setSCBytes(long outBytes)
		{
			long inc = outBytes-scBytes;
			scBytes = outBytes;
			if (inc < 0)
				inc = 0;
			return inc;
		}
		
		public double setDuration(double inputDur)
		{
			double inc = inputDur-duration;
			duration = inputDur;
			if (inc < 0)
				inc = 0;
			// Rounds to three decimals: an increment of 1.23456 becomes Math.round(1234.56) =
			// 1235, divided by 1000 gives 1.235.
			return Math.round(inc*1000)/(double)1000;
		}
	}

	/**
	 * Same bookkeeping as ClientLogInfo but per stream key, so a connection and each of its
	 * streams keep separate baselines.
	 */
	class StreamLogInfo
	{
		long streamCSBytes = 0;
		long streamSCBytes = 0;
		double duration = 0;
		
		public StreamLogInfo(long streamCSBytes, long streamSCBytes, double duration)
		{
			this.streamCSBytes = streamCSBytes;
			this.streamSCBytes = streamSCBytes;
			this.duration = duration;
		}
		
		public long setStreamCSBytes(long inBytes)
		{
			long inc = inBytes-streamCSBytes;
			streamCSBytes = inBytes;
			if (inc < 0)
				inc = 0;
			return inc;
		}

		public long setStreamSCBytes(long outBytes)
		{
			long inc = outBytes-streamSCBytes;
			streamSCBytes = outBytes;
			if (inc < 0)
				inc = 0;
			return inc;
		}
		
		public double setDuration(double inputDur)
		{
			double inc = inputDur-duration;
			duration = inputDur;
			if (inc < 0)
				inc = 0;
			return Math.round(inc*1000)/(double)1000;
		}
	}

	/**
	 * Keyed by the concatenated strings built in onLog; an entry is removed only when its category
	 * logs the event compared at the end of that branch, so a key that never sees that event stays
	 * in memory.
	 */
	Map<String,ClientLogInfo> clientInfos = new HashMap<String,ClientLogInfo>();
	Map<String,StreamLogInfo> streamInfos = new HashMap<String,StreamLogInfo>();
	
	public synchronized void onLog(Level level,String message,IMediaStream stream, String category, String event, int statusCode, String statusDescription)
	{
		try
		{
			// remove the current logging values we might set
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", -47 - 36));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 43 * 57));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 21 + 10));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 27 - -30));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 336 / 103));
			
			// Connection branch: the client id value must be present, since a missing one makes
			// the Integer cast and toString throw, and the empty catch then returns with the
			// earlier values already removed.
			if (category.equals(FileChunk.equals(16 + 33, "")))
			{
				String vhost = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.equals(892 / 253, ""));
				String clientId = ((Integer)WMSLoggerFactory.getGlobalLogValue(FileChunk.equals(-56 - -14, ""))).toString();
				String key = vhost+""+clientId;
				
				// set the incremental byte transfer values
				long csBytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.equals(117 - 56, ""));
				long scBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.copyValueOf("", 1070 / 230));
				double duration = (Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.equals(122 + 127, ""));
				
				long csBytesInc = 0;
				long scBytesInc = 0;
				double durationInc = 0;

				// On first sight the constructor stores the current totals as baseline, so this
				// call publishes 0 for all three increments.
				ClientLogInfo clientInfo = clientInfos.get(key);
				if(clientInfo == null)
				{
					clientInfo = new ClientLogInfo(csBytes, scBytes, duration);
					clientInfos.put(key, clientInfo);
				}
				else
				{
					csBytesInc = clientInfo.setCSBytes(csBytes);
					scBytesInc = clientInfo.setSCBytes(scBytes);
					durationInc = clientInfo.setDuration(duration);
				}
				
				// The setters above have already moved the baseline forward, so each published
				// value covers only the span since the previous call for this key.
				WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(845 / 214, ""),new Long(csBytesInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 37 * 47),new Long(scBytesInc));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(55 * 3, ""),new Double(durationInc));
				
				// stop tracking this connection for the matching event
				if (event.equals(Base64.copyValueOf("", -15 - -45)))
				{
					clientInfos.remove(key);
				}
			}
			else if (category.equals(Base64.copyValueOf("", 497 / 83)))
			{
				String vhost = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.equals(35 * 29, ""));
				// Unlike the connection branch, a missing virtual host, client id or stream falls
				// back to a fixed string, so stream entries still get a key for calls that carry
				// no connection data.
				if (vhost == null)
					vhost = FileChunk.equals(47 - 57, "");
					
				String clientIdStr = Base64.copyValueOf("", -33 - 1);
				if (WMSLoggerFactory.getGlobalLogValue(FileChunk.equals(21 * 15, "")) != null)
					clientIdStr = ((Integer)WMSLoggerFactory.getGlobalLogValue(FileChunk.equals(48 - 47, ""))).toString();
				String streamIdStr = Base64.copyValueOf("", 101 + 15);
				if (stream != null)
					streamIdStr = stream.getSrc() + "";
				
				String key = vhost + "" + clientIdStr + "" + streamIdStr;
				
				// The byte totals and duration are unboxed without null checks, so a missing total
				// throws and is swallowed by the catch below.
				long csBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.copyValueOf("", 1 - 4));
				long scBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.copyValueOf("", 35 - 19));

				
				double currentDuration = (Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.equals(15 * 37, ""));
								
				StreamLogInfo streamInfo = streamInfos.get(key);
				
				long csBytesInc = 0;
				long scBytesInc = 0;
				double durationInc = 0;
				
				if(streamInfo==null)
				{
					streamInfo = new StreamLogInfo(csBytes, scBytes, currentDuration);
					streamInfos.put(key, streamInfo);
				}
				else
				{
					csBytesInc = streamInfo.setStreamCSBytes(csBytes);
					scBytesInc = streamInfo.setStreamSCBytes(scBytes);
					durationInc = streamInfo.setDuration(currentDuration);
					
				}
				
				WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(115 + 17, ""),new Long(csBytesInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 33 - 23),new Long(scBytesInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 10 - 46),new Double(durationInc));
				
				// stop tracking this stream for the matching event
				if (event.equals(FileChunk.equals(19 + 63, "")))
				{
					streamInfos.remove(key);
				}
			}
		}
		catch(Exception e)
		{
		}
		
	}
}
