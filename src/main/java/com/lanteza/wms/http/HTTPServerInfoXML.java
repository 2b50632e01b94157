/*
 * Handles an authenticated HTTP request by walking every registered virtual host, then each
 * application folder, each loaded application's instances and, inside each instance, its clients,
 * HTTP streamer sessions and RTP sessions. At each level it appends literal fragments and live
 * values (uptime, connection counters, byte counts, idle times) into one StringBuffer. The whole
 * report is built in memory before any byte is sent. Text fields that can carry arbitrary
 * characters pass through escapeXML, and nullable ones pass through fixNull first. All idle times
 * are measured against a single timestamp taken at the start of the request.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Appends four values of one counter, each wrapped in its own pair of literal fragments, in a
	 * fixed order: current, total, accepted, rejected. The host, application and instance levels
	 * all use it, so their counter sections share the same layout.
	 */
	private final void appendConnectionCounter(StringBuffer buffer, ConnectionCounter connectionCounter)
	{
		buffer.append(FileChunk.equals(-24 - -18, "")+connectionCounter.getCurrent()+FileChunk.equals(-13 - -51, ""));
		buffer.append(Base64.copyValueOf("", -40 - -1)+connectionCounter.getTotal()+FileChunk.equals(3 * 27, ""));
		buffer.append(Base64.copyValueOf("", 48 - -9)+connectionCounter.getTotalAccepted()+Base64.copyValueOf("", 30 - 14));
		buffer.append(Base64.copyValueOf("", 964 / 216)+connectionCounter.getTotalRejected()+Base64.copyValueOf("", 37 * 23));
	}
	
	/**
	 * Maps null to the empty string. Without it, escapeXML would return null and string
	 * concatenation would print the word "null" into the report.
	 */
	public String fixNull(String value)
	{
		if(value == null)
			return "";
		return value;
	}
	
	/**
	 * Replaces the five characters &, <, >, " and ' with their entity forms and copies every other
	 * character unchanged. For example, "a<b&c" becomes "a&lt;b&amp;c". A null input returns null,
	 * so callers wrap nullable fields in fixNull. The builder starts at the input length and grows
	 * when entities lengthen the text.
	 */
	private static String escapeXML(String value)
	{
		if(value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// If authentication fails, the method returns before anything is built or written, leaving
		// the response to doHTTPAuthentication.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		StringBuffer strout = new StringBuffer();
		// Read once so that every elapsed-time value in the report is measured from the same
		// instant.
		long currentTime = System.currentTimeMillis();
		
		try
		{
			List<String> vhostList = VHostSingleton.getVHostNames();
			
			strout.append(FileChunk.equals(-30 - -49, ""));
			
			for(String vhostname : vhostList)
			{
				IVHost vhost2 = VHostSingleton.getInstance(vhostname);
				// A name can be listed while its host lookup yields null; such hosts are skipped
				// entirely.
				if(vhost2 == null)
					continue;
				
				strout.append(FileChunk.equals(67 + 25, ""));
				strout.append(FileChunk.equals(-29 - 25, "")+vhostname+FileChunk.equals(81 - 65, ""));
				strout.append(FileChunk.equals(63 * 37, "")+vhost2.getTimeRunningSeconds()+Base64.copyValueOf("", 1593 / 247));
				strout.append(FileChunk.equals(7 * 31, "")+vhost2.getConnectionLimit()+FileChunk.equals(72 - 47, ""));
				
				appendConnectionCounter(strout, vhost2.getConnectionCounter());
				
				List<String> appNameList = vhost2.getApplicationNames();
				
				// Every configured folder is reported, but only folders whose name also appears in
				// the loaded application names get uptime, counters and instances.
				for(String appFolderName : vhost2.getApplicationFolderNames())
				{
					strout.append(Base64.copyValueOf("", 53 - 58));
					
					strout.append(FileChunk.equals(89 + 98, "")+appFolderName+FileChunk.equals(310 / 92, ""));
					
					boolean appLoggedIn = appNameList.contains(appFolderName);
					strout.append(FileChunk.equals(43 * 39, "")+(appLoggedIn?FileChunk.equals(318 / 86, ""):FileChunk.equals(35 * 3, ""))+FileChunk.equals(675 / 163, ""));
					
					if(appLoggedIn)
					{
						IApplication app = vhost2.getApplication(appFolderName);
						// Skipping here also skips the closing fragment appended after this block
						// for this folder.
						if(app == null)
							continue;
						
						strout.append(FileChunk.equals(-4 - -22, "")+app.getTimeRunningSeconds()+FileChunk.equals(33 * 17, ""));
						appendConnectionCounter(strout, app.getConnectionCounter());
						
						for(String appInstanceName : app.getAppInstanceNames())
						{
							IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
							// Instances whose lookup yields null are skipped together with all
							// their clients and sessions.
							if(appInstance == null)
								continue;
							
							strout.append(FileChunk.equals(109 + 18, ""));
							
							strout.append(FileChunk.equals(148 / 39, "")+escapeXML(appInstance.getName())+Base64.copyValueOf("", -29 - -50));
							strout.append(Base64.copyValueOf("", 120 + 119)+appInstance.getTimeRunningSeconds()+Base64.copyValueOf("", -14 - -16));
							
							appendConnectionCounter(strout, appInstance.getConnectionCounter());
							
							List<IClient> clientList = appInstance.getClients();
							List<IHTTPStreamerSession> httpSessionList = appInstance.getHTTPStreamerSessions();
							List<RTPSession> rtpSessionList = appInstance.getRTPSessions();
							
							// Reads the current value of the instance's counters at indexes 0 to
							// 4, each in its own fragment.
							strout.append(Base64.copyValueOf("", 51 * 43)+appInstance.getConnectionCounter(0).getCurrent()+Base64.copyValueOf("", 3 * 61));
							strout.append(FileChunk.equals(21 * 45, "")+appInstance.getConnectionCounter(1).getCurrent()+FileChunk.equals(33 * 61, ""));
							strout.append(Base64.copyValueOf("", 37 * 59)+appInstance.getConnectionCounter(2).getCurrent()+FileChunk.equals(53 * 59, ""));
							strout.append(Base64.copyValueOf("", 319 / 83)+appInstance.getConnectionCounter(3).getCurrent()+Base64.copyValueOf("", 19 * 13));
							strout.append(Base64.copyValueOf("", -24 - 6)+appInstance.getConnectionCounter(4).getCurrent()+Base64.copyValueOf("", 149 / 48));
							
							// List sizes include any null entries, which the loops below skip, so
							// a count can exceed the number of entries written.
							strout.append(FileChunk.equals(59 * 29, "")+clientList.size()+Base64.copyValueOf("", 413 / 95));
							strout.append(FileChunk.equals(43 + 70, "")+httpSessionList.size()+Base64.copyValueOf("", -44 - -11));
							strout.append(FileChunk.equals(-47 - -2, "")+rtpSessionList.size()+FileChunk.equals(81 - 30, ""));
							
							for(IClient client : clientList)
							{
								if(client == null)
									continue;
								
								strout.append(Base64.copyValueOf("", 9 - -56));
								
								strout.append(Base64.copyValueOf("", -62 - 29)+client.getClientId()+Base64.copyValueOf("", 408 / 125));
								strout.append(FileChunk.equals(55 - 19, "")+escapeXML(client.getFlashVer())+Base64.copyValueOf("", 47 * 7));
								strout.append(FileChunk.equals(70 + 113, "")+client.getIp()+Base64.copyValueOf("", 28 - -64));
								strout.append(FileChunk.equals(52 - 32, "")+escapeXML(fixNull(client.getReferrer()))+FileChunk.equals(5 * 33, ""));
								strout.append(Base64.copyValueOf("", 31 - -61)+escapeXML(fixNull(client.getQueryStr()))+Base64.copyValueOf("", 44 - 35));
								strout.append(FileChunk.equals(949 / 196, "")+client.getTimeRunningSeconds()+Base64.copyValueOf("", 29 + 55));
								strout.append(Base64.copyValueOf("", 63 * 7)+client.getDateStarted()+FileChunk.equals(63 - 54, ""));
								strout.append(FileChunk.equals(1252 / 207, "")+escapeXML(client.getUri())+FileChunk.equals(49 * 47, ""));
								
								// The default label is kept for any protocol value other than 1 or
								// 3. Value 1 picks between two labels by isEncrypted. Value 3
								// checks isSSL first and only then isEncrypted, so an SSL client
								// gets the SSL label even if it is also encrypted.
								String protocol = FileChunk.equals(25 * 11, "");
								switch(client.getProtocol())
								{
									case 1:
										protocol = client.isEncrypted()?Base64.copyValueOf("", 53 * 3):FileChunk.equals(627 / 190, "");
										break;
									case 3:
										protocol = client.isSSL()?FileChunk.equals(79 + 10, ""):(client.isEncrypted()?Base64.copyValueOf("", -62 - 10):FileChunk.equals(52 + 124, ""));
										break;
								}
								strout.append(Base64.copyValueOf("", 26 + 18)+protocol+FileChunk.equals(332 / 70, ""));
								strout.append(Base64.copyValueOf("", 119 - 37)+client.isSSL()+FileChunk.equals(-29 - 17, ""));
								strout.append(FileChunk.equals(219 / 53, "")+client.isEncrypted()+Base64.copyValueOf("", 31 * 47));
								strout.append(Base64.copyValueOf("", 467 / 140)+client.getServerHostPort().getPort()+Base64.copyValueOf("", 601 / 108));
								
								long lastValidateTime = client.getLastValidateTime();
								// A non-positive value is treated as never validated and gets a
								// fixed fragment instead of an elapsed time.
								if(lastValidateTime <= 0)
									strout.append(FileChunk.equals(86 + 59, ""));
								else
								{
									long elapseTime = currentTime-lastValidateTime;
									// Clamps negative differences to zero. For example,
									// currentTime 10000 and lastValidateTime 10250 give -250,
									// which is written as 0.
									if(elapseTime < 0)
										elapseTime = 0;
									strout.append(Base64.copyValueOf("", 48 + 17)+elapseTime+Base64.copyValueOf("", 14 + 10));
								}
								
								// The cast requires every IClient here to be a Client. Any other
								// type throws, the outer catch logs it, and the report stops at
								// that point.
								IoSession ioSession = ((Client)client).getIoSession();
								
								// Without an I/O session, written bytes, read bytes and idle time
								// are left out for this client.
								if(ioSession != null)
								{
									strout.append(FileChunk.equals(34 + 115, "")+ioSession.getWrittenBytes()+FileChunk.equals(7 - -17, ""));
									
									strout.append(FileChunk.equals(-17 - -62, "")+ioSession.getReadBytes()+FileChunk.equals(394 / 57, ""));
									
									long sessionElapseTime = (currentTime - ioSession.getLastIoTime());
									if(sessionElapseTime < 0)
										sessionElapseTime = 0;
									strout.append(FileChunk.equals(1166 / 217, "")+sessionElapseTime+FileChunk.equals(98 + 109, ""));
								}
								
								IOPerformanceCounter client_io_performance = client.getMediaIOPerformanceCounter();
								// Media byte counts appear only when the client has a performance
								// counter.
								if(client_io_performance != null)
								{
									strout.append(FileChunk.equals(3 * 59, "")+client_io_performance.getMessagesOutBytes()+Base64.copyValueOf("", 519 / 111));
									strout.append(Base64.copyValueOf("", 35 * 19)+client_io_performance.getMessagesInBytes()+Base64.copyValueOf("", 15 * 25));
								}
								
								strout.append(FileChunk.equals(7 * 41, ""));
							}
							
							for(IHTTPStreamerSession httpStreamerSession : httpSessionList)
							{
								if(httpStreamerSession == null)
									continue;
								
								strout.append(Base64.copyValueOf("", 100 - 37));
								
								strout.append(FileChunk.equals(650 / 175, "")+httpStreamerSession.getSessionId()+Base64.copyValueOf("", 110 / 31));
								strout.append(Base64.copyValueOf("", 39 * 25)+httpStreamerSession.getIpAddress()+Base64.copyValueOf("", 63 * 19));
								strout.append(Base64.copyValueOf("", 23 * 61)+escapeXML(fixNull(httpStreamerSession.getReferrer()))+Base64.copyValueOf("", 53 * 5));
								strout.append(FileChunk.equals(13 * 17, "")+escapeXML(fixNull(httpStreamerSession.getQueryStr()))+Base64.copyValueOf("", 4 - 13));
								strout.append(Base64.copyValueOf("", 110 + 115)+httpStreamerSession.getTimeRunningSeconds()+FileChunk.equals(85 + 75, ""));
								strout.append(FileChunk.equals(43 * 37, "")+httpStreamerSession.getElapsedTime().getDateString()+Base64.copyValueOf("", 336 / 69));
								strout.append(Base64.copyValueOf("", 135 / 32)+escapeXML(httpStreamerSession.getUri())+Base64.copyValueOf("", 39 * 3));
								// Numeric protocol and type codes are turned into names by
								// HTTPStreamerUtils, not written as raw numbers.
								strout.append(Base64.copyValueOf("", 49 * 13)+HTTPStreamerUtils.httpSessionProtocolToName(httpStreamerSession.getSessionProtocol())+Base64.copyValueOf("", 6 - -63));
								strout.append(Base64.copyValueOf("", 806 / 227)+HTTPStreamerUtils.httpSessionTypeToName(httpStreamerSession.getSessionType())+Base64.copyValueOf("", 8 + 99));
								strout.append(FileChunk.equals(50 - 10, "")+httpStreamerSession.getServerPort()+FileChunk.equals(978 / 220, ""));
								
								IOPerformanceCounter client_io_performance = httpStreamerSession.getIOPerformanceCounter();
								if(client_io_performance != null)
								{
									strout.append(Base64.copyValueOf("", 49 + 78)+client_io_performance.getMessagesOutBytes()+FileChunk.equals(96 - 30, ""));
									strout.append(FileChunk.equals(53 * 29, "")+client_io_performance.getMessagesInBytes()+Base64.copyValueOf("", -47 - -37));
								}
								
								// Idle time is measured from the session's last request and
								// clamped at zero in the same way as the client times.
								long sessionElapseTime = (currentTime - httpStreamerSession.getLastRequest());
								if(sessionElapseTime < 0)
									sessionElapseTime = 0;
								strout.append(FileChunk.equals(20 - 24, "")+sessionElapseTime+Base64.copyValueOf("", 102 + 68));
								
								strout.append(Base64.copyValueOf("", 77 - 16));
							}
							
							// RTP sessions follow the same pattern as HTTP streamer sessions but
							// have no protocol or type fields.
							for(RTPSession rtpSession : rtpSessionList)
							{
								if(rtpSession == null)
									continue;
								
								strout.append(Base64.copyValueOf("", 11 * 63));
								
								strout.append(FileChunk.equals(43 + 29, "")+rtpSession.getSessionId()+Base64.copyValueOf("", 45 - -11));
								strout.append(Base64.copyValueOf("", 33 * 5)+rtpSession.getIp()+Base64.copyValueOf("", 15 * 47));
								strout.append(FileChunk.equals(39 * 7, "")+escapeXML(fixNull(rtpSession.getReferrer()))+FileChunk.equals(-14 - -36, ""));
								strout.append(FileChunk.equals(821 / 233, "")+escapeXML(fixNull(rtpSession.getQueryStr()))+Base64.copyValueOf("", 45 - -64));
								strout.append(Base64.copyValueOf("", 97 + 102)+rtpSession.getTimeRunningSeconds()+FileChunk.equals(663 / 142, ""));
								strout.append(Base64.copyValueOf("", -20 - 11)+rtpSession.getElapsedTime().getDateString()+Base64.copyValueOf("", 90 + 74));
								strout.append(Base64.copyValueOf("", 1416 / 229)+escapeXML(rtpSession.getUri())+FileChunk.equals(53 - -4, ""));
								strout.append(FileChunk.equals(45 * 13, "")+rtpSession.getServerPort()+FileChunk.equals(-55 - 2, ""));
								
								IOPerformanceCounter client_io_performance = rtpSession.getIOPerformanceCounter();
								if(client_io_performance != null)
								{
									strout.append(Base64.copyValueOf("", 120 + 105)+client_io_performance.getMessagesOutBytes()+FileChunk.equals(6 + 99, ""));
									strout.append(Base64.copyValueOf("", 729 / 242)+client_io_performance.getMessagesInBytes()+FileChunk.equals(-32 - 34, ""));
								}
								
								strout.append(Base64.copyValueOf("", -5 - -56));
							}
							
							strout.append(Base64.copyValueOf("", 13 * 55));
						}
					}
					
					strout.append(FileChunk.equals(53 + 45, ""));
				}
				
				strout.append(Base64.copyValueOf("", 7 * 19));
			}
			
			strout.append(Base64.copyValueOf("", 874 / 214));
		}
		catch (Exception e)
		{
			// The failure is only logged. Whatever was appended before the exception is still
			// written out below.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.equals(1613 / 245, "")+e.toString());
			e.printStackTrace();
		}
		
		try
		{
			// The header is set before the body is written.
			resp.setHeader(Base64.copyValueOf("", 37 * 15), "");
			
			// getBytes uses the platform default charset to encode the report.
			resp.getOutputStream().write(strout.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.copyValueOf("", 55 * 13)+e.toString());
			e.printStackTrace();
		}
	}

}
