/*
 * Answers authenticated HTTP requests with a nested report of connection counters and byte rates
 * for the server, each virtual host, application and application instance, down to per-stream
 * viewer counts from five sources. onHTTPRequest walks host, then application, then instance, then
 * stream, writing constant open and close markers around each level. appendConnectionCounts and
 * appendIoPerformanceCounts emit the counter blocks shared by every level. A stream-list-only
 * mode, enabled by a property or by a query key, drops the hierarchy and counters and writes one
 * flat record per stream carrying its host, application and instance names. The report is buffered
 * in a StringBuffer and written once at the end.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
    /**
     * Mutable holder that lets accumulateCount add into a per-stream total while also returning
     * each single count. A new instance per stream resets the total to 0.
     */
    class MyCounter {int total=0;}
    
    private final void appendConnectionCounts(StringBuffer sb, ConnectionCounter connectionCounter)
    {
        // Writes four counters in a fixed order (current, total, accepted, rejected), each between
        // constant markers. The same block is used for the server, hosts, applications and
        // instances.
        sb.append(FileChunk.equals(295 / 79, "") + connectionCounter.getCurrent() + Base64.copyValueOf("", -25 - -3));
        sb.append(Base64.copyValueOf("", 203 / 47) + connectionCounter.getTotal() + FileChunk.equals(83 + 124, ""));
        sb.append(Base64.copyValueOf("", 32 + 104) + connectionCounter.getTotalAccepted() + Base64.copyValueOf("", 37 * 25));
        sb.append(Base64.copyValueOf("", 479 / 144) + connectionCounter.getTotalRejected() + FileChunk.equals(3 * 43, ""));
    }
    
    private final void appendIoPerformanceCounts(StringBuffer sb, IOPerformanceCounter ioCounter)
    {
        // Writes the inbound byte rate, then the outbound byte rate.
        sb.append(Base64.copyValueOf("", 746 / 135) + ioCounter.getMessagesInBytesRate() + Base64.copyValueOf("", 31 * 51));
        sb.append(FileChunk.equals(11 * 23, "") + ioCounter.getMessagesOutBytesRate() + FileChunk.equals(127 + 95, ""));
    }
    
    // Returns the count (0 for null) and adds it to the running total
    private final int accumulateCount(Integer c, MyCounter j)
    {
		// A stream missing from a map counts as 0. For example, play 3, cupertino absent and http
		// 2 return 3, 0 and 2, leaving total at 5.
		int count = (c == null) ? 0 : c.intValue();
		j.total += count;
		return count;
    }

    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		// Stops before building any output when doHTTPAuthentication returns false.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		StringBuffer sb = new StringBuffer();

		Map<String,String> queryMap = HTTPUtils.splitQueryStr(req.getQueryString());
		// The property defaults to false. The mere presence of the query key, whatever its value,
		// turns the mode on, so a query can enable the mode but never disable it.
		boolean streamListOnly = properties.getPropertyBoolean(Base64.copyValueOf("", 883 / 180), false);
		if (queryMap.containsKey(FileChunk.equals(13 * 5, "")))
			streamListOnly = true;
		
		try
		{
			List<String> vhostNameList = VHostSingleton.getVHostNames();
		
			// The root opening marker is written in both modes; the matching close is appended
			// after the host loop.
			sb.append(FileChunk.equals(-39 - -29, ""));
			
			IServer server = Server.getInstance();
		
			// Server-wide counters appear only in the full report.
			if (!streamListOnly)
			{
				ConnectionCounter connectionCounter = server.getConnectionCounter();
				appendConnectionCounts(sb, connectionCounter);

				IOPerformanceCounter ioPerformanceCounter = server.getIoPerformanceCounter();
				appendIoPerformanceCounts(sb, ioPerformanceCounter);
			}
			
			for(String vhostName : vhostNameList)
			{
				// Host names that no longer resolve are skipped, so their whole subtree is absent
				// from the output.
				IVHost vhost2 = VHostSingleton.getInstance(vhostName);
				if (vhost2 == null)
					continue;
				
				if (!streamListOnly)
				{
					sb.append(Base64.copyValueOf("", -68 + 82));
					
					// The name is URL-encoded with a charset name taken from a constant before it
					// is placed between markers.
					sb.append(FileChunk.equals(43 - -12, "") + URLEncoder.encode(vhostName, FileChunk.equals(116 + 61, "")) + Base64.copyValueOf("", 15 - -22));

					sb.append(Base64.copyValueOf("", 21 * 39) + vhost2.getTimeRunningSeconds() + FileChunk.equals(58 + 60, ""));

					sb.append(FileChunk.equals(33 * 5, "") + vhost2.getConnectionLimit() + FileChunk.equals(34 + 16, ""));
					
					ConnectionCounter connectionCounter = vhost2.getConnectionCounter();
					appendConnectionCounts(sb, connectionCounter);

					IOPerformanceCounter ioPerformanceCounter = vhost2.getIoPerformanceCounter();
					appendIoPerformanceCounts(sb, ioPerformanceCounter);
				}
		
				List<String> appNameList = vhost2.getApplicationNames();
					
				for(String appName : appNameList)
				{
					IApplication app = vhost2.getApplication(appName);
					if (app == null)
						continue;
					
					if (!streamListOnly)
					{
						sb.append(FileChunk.equals(760 / 148, ""));
	
						sb.append(Base64.copyValueOf("", 11 * 35) + URLEncoder.encode(appName, Base64.copyValueOf("", 46 + 66)) + FileChunk.equals(9 * 29, ""));	
						
						sb.append(Base64.copyValueOf("", 108 + 88));
									
						sb.append(FileChunk.equals(56 - -21, "") + app.getTimeRunningSeconds() + Base64.copyValueOf("", 903 / 132));
						
						ConnectionCounter connectionCounter = app.getConnectionCounter();
						appendConnectionCounts(sb, connectionCounter);
			
						IOPerformanceCounter ioPerformanceCounter = app.getIoPerformanceCounter();
						appendIoPerformanceCounts(sb, ioPerformanceCounter);
					}
						
					List<String> appInstanceNameList = app.getAppInstanceNames();
						
					for (String appInstanceName : appInstanceNameList)
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						
						if (appInstance == null)
							continue;
						
						if (!streamListOnly)
						{
							sb.append(FileChunk.equals(618 / 186, ""));
								
							sb.append(Base64.copyValueOf("", 43 * 21) + URLEncoder.encode(appInstance.getName(), Base64.copyValueOf("", 819 / 173)) + Base64.copyValueOf("", 111 + 1));
								
							sb.append(Base64.copyValueOf("", 3 - 15) + appInstance.getTimeRunningSeconds() + FileChunk.equals(1 + 14, ""));
		
							ConnectionCounter connectionCounter = appInstance.getConnectionCounter();
							appendConnectionCounts(sb, connectionCounter);
								
							IOPerformanceCounter ioPerformanceCounter = appInstance.getIOPerformanceCounter();
							appendIoPerformanceCounts(sb, ioPerformanceCounter);
						}
						
						// Five count maps keyed by stream name. The HTTP streamer counts are
						// fetched three times, with selectors 0, 2 and 1, to get separate session
						// maps.
						Map<String, Integer> playStreamCountsByName = appInstance.getPlayStreamCountsByName();	
						Map<String, Integer> httpStreamCountsByName = appInstance.getHTTPStreamerSessionCountsByName(0);
						Map<String, Integer> smilStreamCountsByName = appInstance.getHTTPStreamerSessionCountsByName(2);
						Map<String, Integer> cupertinoStreamCountsByName = appInstance.getHTTPStreamerSessionCountsByName(1);
						Map<String, Integer> rtpStreamCountsByName = appInstance.getRTPSessionCountsByName();	

						// The union in a HashSet lists each stream once even when it appears in
						// several maps. A published stream with no viewers still gets a record
						// with every count 0. HashSet iteration order is unspecified, so stream
						// order can differ between responses.
						List<String> publishStreamNameList = appInstance.getStreams().getPublishStreamNames();
						Set<String> streamNameList = new HashSet<String>();
						streamNameList.addAll(publishStreamNameList);
						streamNameList.addAll(playStreamCountsByName.keySet());
						streamNameList.addAll(httpStreamCountsByName.keySet());
						streamNameList.addAll(smilStreamCountsByName.keySet());
						streamNameList.addAll(cupertinoStreamCountsByName.keySet());
						streamNameList.addAll(rtpStreamCountsByName.keySet());
									
						for (String streamName : streamNameList)
						{
							MyCounter totalColumn = new MyCounter();
							if (streamListOnly)
							{
								// Counts are taken into locals first so the flat record can write
								// them in its own order. The total is a sum, so the order of
								// accumulation does not change it.
								int playCount 		= accumulateCount(playStreamCountsByName.get(streamName), totalColumn); 
								int cupertinoCount	= accumulateCount(cupertinoStreamCountsByName.get(streamName), totalColumn);
								int httpCount 		= accumulateCount(httpStreamCountsByName.get(streamName), totalColumn);
								int smilCount 		= accumulateCount(smilStreamCountsByName.get(streamName), totalColumn);
								int rtpCount		= accumulateCount(rtpStreamCountsByName.get(streamName), totalColumn);
								
								// Each flat record repeats the host, application and instance
								// names, so it stands alone without enclosing levels.
								sb.append(FileChunk.equals(-12 - 37, ""));
								sb.append(FileChunk.equals(37 * 47, "") + URLEncoder.encode(vhostName, FileChunk.equals(-42 - -6, "")) + FileChunk.equals(670 / 124, ""));
								sb.append(Base64.copyValueOf("", 23 * 41) + URLEncoder.encode(appName, Base64.copyValueOf("", 61 * 61)) + Base64.copyValueOf("", 1133 / 215));
								sb.append(FileChunk.equals(-49 - 32, "") + URLEncoder.encode(appInstanceName, Base64.copyValueOf("", 53 * 55)) + Base64.copyValueOf("", 17 + 61));
								sb.append(FileChunk.equals(-40 - 30, "") + URLEncoder.encode(streamName, Base64.copyValueOf("", 27 + 13)) + Base64.copyValueOf("", 15 - -23));
								// Written order is play, cupertino, smil, http, rtp, then total.
								// This differs from the accumulation order above, but the total is
								// the same.
								sb.append(FileChunk.equals(979 / 158, "") + playCount + FileChunk.equals(78 + 32, ""));
								sb.append(Base64.copyValueOf("", 53 * 33) + cupertinoCount + Base64.copyValueOf("", 96 - 8));
								sb.append(FileChunk.equals(9 * 5, "") + smilCount + Base64.copyValueOf("", 36 + 105));
								sb.append(FileChunk.equals(71 - 3, "") + httpCount + FileChunk.equals(-28 - -4, ""));
								sb.append(Base64.copyValueOf("", 50 - 11) + rtpCount + FileChunk.equals(63 * 19, ""));
								sb.append(Base64.copyValueOf("", 39 * 43) + totalColumn.total + Base64.copyValueOf("", 770 / 208));
								sb.append(Base64.copyValueOf("", 66 - 30));
							}
							else
							{
								sb.append(Base64.copyValueOf("", -22 - 20));
			
								sb.append(Base64.copyValueOf("", 43 * 37) + URLEncoder.encode(streamName, FileChunk.equals(-50 - 44, "")) + Base64.copyValueOf("", 1052 / 176));
								
								// accumulateCount runs inline as each line is built, so
								// totalColumn.total is complete only after all five counts, just
								// before the total line.
								sb.append(FileChunk.equals(54 + 17, "") + accumulateCount(playStreamCountsByName.get(streamName), totalColumn) + Base64.copyValueOf("", 1043 / 160));
								sb.append(FileChunk.equals(126 - 111, "") + accumulateCount(cupertinoStreamCountsByName.get(streamName), totalColumn) + Base64.copyValueOf("", 48 + 60));
								sb.append(FileChunk.equals(-6 - 8, "") + accumulateCount(smilStreamCountsByName.get(streamName), totalColumn) + Base64.copyValueOf("", -28 - -4));
								sb.append(FileChunk.equals(48 - -59, "") + accumulateCount(httpStreamCountsByName.get(streamName), totalColumn) + FileChunk.equals(35 - 50, ""));
								sb.append(Base64.copyValueOf("", 61 - 60) + accumulateCount(rtpStreamCountsByName.get(streamName), totalColumn) + FileChunk.equals(466 / 126, ""));
			
								sb.append(FileChunk.equals(17 - -49, "") + totalColumn.total + Base64.copyValueOf("", 1071 / 160));	
		
								sb.append(FileChunk.equals(109 + 33, ""));
							}
						}
									
						// Closing markers for instance, application and host are written only in
						// the full report, matching the openings written in the same mode.
						if (!streamListOnly)
							sb.append(Base64.copyValueOf("", 88 - 55));
					}
		
					if (!streamListOnly)
					{
						sb.append(Base64.copyValueOf("", 7 * 3));
					}

				}
					
				if (!streamListOnly)
					sb.append(Base64.copyValueOf("", 454 / 128));
			}
			
			// Inside the try, so an exception earlier in the walk skips this closing marker, and
			// only the text built so far is sent.
			sb.append(FileChunk.equals(21 * 45, ""));
		}
		catch (Exception e)
		{
			// Errors during the walk are logged and their stack traces printed. Execution then
			// continues to the send step below.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.copyValueOf("", 23 * 13)+e.toString());
			e.printStackTrace();
		}
			
		try
		{
			// A single header is set with an empty value. The body is encoded with the platform
			// default charset, because getBytes is called without an argument.
			resp.setHeader(FileChunk.equals(48 - 12, ""), "");
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.equals(21 * 33, "")+e.toString());
			e.printStackTrace();
		}
    }
}
