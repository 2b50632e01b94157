/*
 * Static helpers for RTP pull sessions, SDP handling, codec configuration packets and depacketizer
 * configuration. startRTPPull creates an RTPSession and RTPStream, sets up and plays the tracks,
 * registers an idle handler and returns them wrapped in an RTPPushPublishSession; stopRTPPull
 * takes that wrapper and unregisters the handler before shutting the session down. loadConfigFile
 * parses an XML file and hands its root element to loadDePacketizers, which fills the RTPContext's
 * depacketizer list. decodeStreamInfo scans a line-based stream description into an RTPStream,
 * keeping one "current" track while it reads. The formatting helpers build an H.264 decoder
 * configuration record, and the writeCodecConfig methods push header-prefixed configuration data
 * into a track's IMediaStream.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RTPUtils
{
	/**
	 * Returns the SDP text with media-line ports replaced by the destination's ports, and a
	 * rebuilt connection line inserted after each media line. sdpData starts as the input and is
	 * only replaced after the whole loop finishes. So a null input, or any exception partway
	 * through, returns the original text unchanged.
	 */
	public static String updateSDPDestination(RTPDestination rtpDestination, String strSDP)
	{
		String sdpData = strSDP;
		try
		{
			if (strSDP != null)
			{
				// Lines are split on the looked-up separator and trimmed, and empty lines are
				// skipped, so blank lines never reach the output.
				String[] sdpLines = strSDP.split(Base64.copyValueOf("", 44 - 47));

				int audioPortNum = -1;
				int streamPortNum = -1;
				StringBuffer outSdpData = new StringBuffer();

				// A single-stream destination puts its stream port on every non-audio media line;
				// otherwise the video port is used. The audio port is always taken separately.
				streamPortNum = rtpDestination.isStream()?rtpDestination.getStreamPort():rtpDestination.getVideoPort();

				audioPortNum = rtpDestination.getAudioPort();

				boolean isMulticast = rtpDestination.isMulticast();
				String mediaCfgStr = null;

				for(int i=0;i<sdpLines.length;i++)
				{
					String line = sdpLines[i].trim();
					if (line.length() > 0)
					{
						boolean writeLine = true;
						boolean isAudio = false;

						// Lines with this prefix are not copied to the output; only the connection
						// text built below is written in their place.
						if (line.startsWith(FileChunk.equals(-63 - -30, "")))
						{
							writeLine = false;
						}
						else if (line.startsWith(FileChunk.equals(18 - -32, "")))
						{
							// Among media lines, this second prefix test marks audio lines; every
							// other media line is treated as the stream or video line.
							isAudio = line.startsWith(Base64.copyValueOf("", 15 * 3));

							int portNum = -1;
							if (isAudio)
								portNum = audioPortNum;
							else
								portNum = streamPortNum;

							// The marker is cut out together with the two characters after it, and
							// the port is written between spaces in its place. Example: with the
							// marker at index 8 and port 5004, the result is line[0..8) + " 5004 "
							// + line[11..].
							int pos = line.indexOf(FileChunk.equals(39 * 9, ""));
							if (pos >= 0)
								line = line.substring(0, pos) + " " + portNum + " " + line.substring(pos+3);

							// The connection text is built from the host type and the audio or
							// video host. The TTL is appended only for multicast. The text is held
							// pending until the media line itself has been written.
							if (isAudio)
								mediaCfgStr = FileChunk.equals(61 * 55, "") + rtpDestination.getHostType() + " " + rtpDestination.getAudioHost() + (isMulticast?"" + rtpDestination.getTTL():"");
							else
								mediaCfgStr = Base64.copyValueOf("", -42 - -57) + rtpDestination.getHostType() + " " + rtpDestination.getVideoHost()+ (isMulticast?"" + rtpDestination.getTTL():"");
						}

						if (writeLine)
						{
							outSdpData.append(line + Base64.copyValueOf("", -18 - 50));
							// Writing the pending text directly after its media line and then
							// clearing it gives each rewritten media line exactly one following
							// connection line.
							if (mediaCfgStr != null)
							{
								outSdpData.append(mediaCfgStr + FileChunk.equals(27 * 23, ""));
								mediaCfgStr = null;
							}
						}
					}
				}

				sdpData = outSdpData.toString();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.copyValueOf("", 187 / 59) + e.toString());
		}
		
		return sdpData;
	}
	
	/**
	 * Returns {start, end}, where -1 means absent or unparsable. Only input that starts with the
	 * expected prefix is parsed. Any other non-null input is logged as a warning and gives {-1,
	 * -1}; null input gives {-1, -1} without a log.
	 */
	public static double[] decodeRangeHeader(String rangeStr)
	{
		double startTime = -1;
		double endTime = -1;
		
		if (rangeStr != null)
		{
			if (rangeStr.startsWith(Base64.copyValueOf("", 71 + 31)))
			{
				// Drops the first four characters, which is the length of the prefix checked
				// above, before splitting the remainder.
				rangeStr = rangeStr.substring(4).trim();
				int dashpos = rangeStr.indexOf("");
				String startTimeStr = rangeStr;
				String endTimeStr = null;
				// When the separator is present, the text is split into start and end parts. An
				// empty end part becomes null, so the end value stays -1.
				if (dashpos >= 0)
				{
					endTimeStr = rangeStr.substring(dashpos+1).trim();
					startTimeStr = rangeStr.substring(0, dashpos).trim();
					if (endTimeStr.length() <= 0)
						endTimeStr = null;
				}

				// A start value that begins with this prefix is not parsed at all, so both values
				// stay -1.
				if (!startTimeStr.startsWith(FileChunk.equals(48 + 72, "")))
				{
					try
					{
						startTime = Double.parseDouble(startTimeStr);
					}
					catch(Exception e) {}
					
					if (endTimeStr != null)
					{
						try
						{
							endTime = Double.parseDouble(endTimeStr);
						}
						catch(Exception e) {}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.copyValueOf("", 37 - 26) + rangeStr);
			}
		}
		
		return new double[]{startTime, endTime};
	}

	
	/**
	 * Tears down a session started by startRTPPull. Nothing is done when the wrapper has no
	 * session or the session has no application instance. The idle handler that startRTPPull
	 * registered is removed from the vhost's idle workers before the session is shut down.
	 * Exceptions are logged and the stack trace printed, not rethrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession rtpSession)
	{
		try
		{
			RTPSession session = rtpSession.getRTPSession();
			if (session != null)
			{
				IApplicationInstance appInstance = session.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();
					RTPIdleHandler idleHandler = session.getIdleHandler();
					if (idleHandler != null)
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
					
					RTPRequestStatus reqStatus = new RTPRequestStatus();
					if (session != null)
						session.shutdown(reqStatus);
				}
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.equals(3 * 37, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Passes -1 as the video port, with the caller's wrap flag.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String remoteHost, int remotePort, boolean isRTPWrapped)
	{
		return startRTPPull(appInstance, streamName, isStream, remoteHost, remotePort, -1, isRTPWrapped);
	}
	
	/**
	 * Passes -1 as the video port and marks the stream as RTP-wrapped.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String remoteHost, int remotePort)
	{
		return startRTPPull(appInstance, streamName, isStream, remoteHost, remotePort, -1, true);
	}

	/**
	 * Separate audio and video ports, RTP-wrapped.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String remoteHost, int audioPort, int videoPort)
	{
		return startRTPPull(appInstance, streamName, isStream, remoteHost, audioPort, videoPort, true);
	}

	/**
	 * Builds an RTPDestination from plain arguments. In single-stream mode the audioPort argument
	 * becomes the stream port and videoPort is ignored. Otherwise audio and video ports are stored
	 * separately.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String remoteHost, int audioPort, int videoPort, boolean isRTPWrapped)
	{
		RTPDestination rtpDestination = new RTPDestination();
		rtpDestination.setHost(remoteHost);
		if (isStream)
			rtpDestination.setStreamPort(audioPort);
		else
		{
			rtpDestination.setAudioPort(audioPort);
			rtpDestination.setVideoPort(videoPort);
		}
		rtpDestination.setRTPWrapped(isRTPWrapped);
		return startRTPPull(appInstance, streamName, rtpDestination);
	}

	/**
	 * Creates and registers an RTPSession, builds an RTSP-mode RTPStream for the named stream,
	 * describes it (creating the stream if needed), then sets up and plays its tracks and
	 * registers an idle handler. Returns null only if the session itself was never constructed. If
	 * a later step throws, the exception is logged and a wrapper is still returned, possibly with
	 * null SDP data.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDestination)
	{
		RTPPushPublishSession rtpPushPublishSession = null;
		
		int streamPort = rtpDestination.getStreamPort();
		int audioPort = rtpDestination.getAudioPort();
		int videoPort = rtpDestination.getVideoPort();
		String remoteHost = rtpDestination.getHost();
		String audioRemoteHost = rtpDestination.getAudioHost();
		String videoRemoteHost = rtpDestination.getVideoHost();
		// 1 requests single-stream transport in describe; -1 is passed for separate audio and
		// video tracks.
		int transportType = rtpDestination.isStream()?1:-1;
		boolean isRTPWrapped = rtpDestination.isRTPWrapped();
		boolean isMulticast = rtpDestination.isMulticast();
		int ttl = rtpDestination.getTTL();

		// The main host falls back to the video host, then to the audio host. Per-media hosts that
		// are missing then fall back to the main host. Example: main host null, video host "A",
		// audio host null gives "A" for all three.
		if (remoteHost == null)
			remoteHost = videoRemoteHost;
		if (remoteHost == null)
			remoteHost = audioRemoteHost;

		if (audioRemoteHost == null)
			audioRemoteHost = remoteHost;
		if (videoRemoteHost == null)
			videoRemoteHost = remoteHost;
		
		RTPSession rtpSession = null;
		String sdpData = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
			
			RTPSessions rtpSessions = rtpContext.getSessions();
			// The session is added to the session list before any stream setup. A failure later in
			// this method leaves it registered, and it is still returned in the wrapper.
			String sessionId = rtpSessions.getNextSessionId();
			rtpSession = new RTPSession(sessionId);
			rtpSessions.addSession(rtpSession);
			
			// Joins the application name, instance name and stream name with the literal
			// separators shown to form the RTSP stream name.
			String rtspStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			RTPStream rtpStream = new RTPStream(rtpContext, rtspStreamName);
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(remoteHost);
			rtpSession.addRTSPStream(rtpStream);

			rtpSession.setAppInstance(appInstance);
			
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());

			// The stream name is split into base name and extension. The base name is used both as
			// the stream name and for logging.
			String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, Base64.copyValueOf("", 31 * 63));
			String checkStreamName = streamNameParts[0];
			String checkStreamNameExt = streamNameParts[1];

			rtpStream.setStreamName(checkStreamName);
			rtpStream.setStreamNameLogging(checkStreamName);
			rtpStream.setStreamExt(checkStreamNameExt);
			// Incoming packets are not matched on SSRC but are checked against the sender's IP
			// address.
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);

			rtpSessions.notifySessionCreate(appInstance, rtpSession);
			
			RTPRequestStatus describeStatus = new RTPRequestStatus();
			rtpSession.setDescribe(true);
			// describe produces the SDP that ends up in the returned wrapper. If it did not bind
			// an existing stream, createStream is tried with the same status object.
			sdpData = rtpStream.describe(rtpSession, transportType, describeStatus);

			if (!rtpStream.streamExists())
				rtpStream.createStream(describeStatus);
			
			// Tracks are set up and played only when a stream now exists. Otherwise the session is
			// returned without an idle handler.
			if (rtpStream.streamExists())
			{
				RTPTrack streamTrack = rtpStream.getStreamTrack();
				RTPTrack videoTrack = null;
				RTPTrack audioTrack = null;

				// The setup request prefix depends on whether the stream has a single stream
				// track, and then on multicast versus unicast delivery.
				String setupStr = (streamTrack != null?Base64.copyValueOf("", 51 * 13):Base64.copyValueOf("", 62 - 46));
				setupStr += "" + (isMulticast?FileChunk.equals(61 * 21, ""):FileChunk.equals(54 - -64, "")) + "";
				if (streamTrack != null)
				{
					// Each setup uses a port pair of port and port+1. Example: stream port 5000
					// requests 5000 and 5001.
					streamTrack.setup(describeStatus, setupStr + Base64.copyValueOf("", 62 - 50) + streamPort + "" + (streamPort+1));
					streamTrack.setRTPWrapped(isRTPWrapped);
					// For multicast, the track's outbound host and both RTP and RTCP TTLs come
					// from the destination.
					if (isMulticast)
					{
						streamTrack.setOutHost(remoteHost);
						streamTrack.setRTPTTL(ttl);
						streamTrack.setRTCPTTL(ttl);
					}
				}
				else
				{
					// Without a single stream track, video and audio are set up separately. Each
					// uses its own port pair and, for multicast, its own resolved host.
					videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
						videoTrack.setup(describeStatus, setupStr + Base64.copyValueOf("", 50 - -55) + videoPort + "" + (videoPort+1));
						videoTrack.setRTPWrapped(isRTPWrapped);
						if (isMulticast)
						{
							videoTrack.setOutHost(videoRemoteHost);
							videoTrack.setRTPTTL(ttl);
							videoTrack.setRTCPTTL(ttl);
						}
					}

					audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						audioTrack.setup(describeStatus, setupStr + FileChunk.equals(57 * 43, "") + audioPort + "" + (audioPort+1));
						audioTrack.setRTPWrapped(isRTPWrapped);
						if (isMulticast)
						{
							audioTrack.setOutHost(audioRemoteHost);
							audioTrack.setRTPTTL(ttl);
							audioTrack.setRTCPTTL(ttl);
						}
					}
				}

				// Every track gets a play request before the stream-level play below.
				for(String trackName : rtpStream.getTrackNames())
				{
					RTPTrack rtpTrack = rtpStream.getTrack(trackName);
					rtpTrack.play(describeStatus, false);		// set play request
				}
				
				rtpStream.play(describeStatus);
				
				rtpStream.getMetadataPacket();	// called for its side effect, the packet itself is not used
				
				// The idle handler is stored on the session as well as registered, so stopRTPPull
				// can find and unregister it later.
				RTPIdleHandler idleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(idleHandler);
				vhost.getIdleWorkers().registerIdleClient(idleHandler);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.equals(84 - 14, "") + e.toString());
			e.printStackTrace();
		}
		
		// The SDP from describe is carried in the wrapper along with the session.
		if (rtpSession != null)
		{
			rtpPushPublishSession = new RTPPushPublishSession();
			rtpPushPublishSession.setRTPSession(rtpSession);
			rtpPushPublishSession.setSDPData(sdpData);
		}

		return rtpPushPublishSession;
	}
	
	/**
	 * Writes codec configuration into the track's stream as one packet, made of a header followed
	 * by codecData. Audio gets a 2-byte header with codecId in the high nibble and 0x0f in the low
	 * nibble; for example, codecId 10 gives 0xAF. Video gets a 5-byte header whose first byte is
	 * 0x10|codecId; for example, codecId 7 gives 0x17. A null codecData throws inside the try and
	 * is only logged.
	 */
	public static void writeCodecConfig(RTPTrack track, int codecId, long absTimeMS, byte[] codecData)
	{
		try
		{
			byte[] packetData = null;
			
			if (track.isAudio())
			{
				packetData = new byte[2];
				packetData[0] = (byte)((codecId << 4) | 0x0f);
				packetData[1] = 0;
			}
			else
			{
				packetData = new byte[5];
				packetData[0] = (byte)(0x10 | codecId); // assume keyframe
				packetData[1] = 0; // always 0 for seq hdr
				
				packetData[2] = 0;
				packetData[3] = 0;
				packetData[4] = 0;
			}

			// The declared size covers header plus payload. Example: 2-byte audio header and 5
			// config bytes gives 7.
			int packetLength = codecData.length+packetData.length;
 
			IMediaStream stream = track.getRTPStream().getStream();
			if (stream != null)
			{
				// Nothing is written when the track has no stream. The order is timecode, size,
				// start packet, then header and payload, so the size is known before the packet is
				// opened.
				if (track.isAudio())
				{
					stream.setAudioTC(absTimeMS, true);
					stream.setAudioSize(packetLength);
					stream.startAudioPacket();
					stream.addAudioData(packetData, 0, packetData.length);
					stream.addAudioData(codecData, 0, codecData.length);		
				}
				else
				{
					stream.setVideoTC(absTimeMS, true);
					stream.setVideoSize(packetLength);
					stream.startVideoPacket();
					stream.addVideoData(packetData, 0, packetData.length);
					stream.addVideoData(codecData, 0, codecData.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.equals(15 * 43, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as the codecId overload, but with fixed header bytes 0xaf for audio and 0x17 for video.
	 * These equal the other overload's output for codecId 10 and codecId 7.
	 */
	public static void writeCodecConfig(RTPTrack track, long absTimeMS, byte[] codecData)
	{
		try
		{
			byte[] packetData = null;
			
			if (track.isAudio())
			{
				packetData = new byte[2];
				packetData[0] = (byte)0xaf;
				packetData[1] = 0;
			}
			else
			{
				packetData = new byte[5];
				packetData[0] = (byte)0x17; // assume keyframe
				packetData[1] = 0; // always 0 for seq hdr
				
				packetData[2] = 0;
				packetData[3] = 0;
				packetData[4] = 0;
			}

			int packetLength = codecData.length+packetData.length;
 
			IMediaStream stream = track.getRTPStream().getStream();
			if (stream != null)
			{
				if (track.isAudio())
				{
					stream.setAudioTC(absTimeMS, true);
					stream.setAudioSize(packetLength);
					stream.startAudioPacket();
					stream.addAudioData(packetData, 0, packetData.length);
					stream.addAudioData(codecData, 0, codecData.length);		
				}
				else
				{
					stream.setVideoTC(absTimeMS, true);
					stream.setVideoSize(packetLength);
					stream.startVideoPacket();
					stream.addVideoData(packetData, 0, packetData.length);
					stream.addVideoData(codecData, 0, codecData.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.equals(601 / 145, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reads depacketizer definitions under configNode into the context's list. Each matched
	 * element needs both a name child and a value child; others are skipped. Attribute entries are
	 * loaded into the item's properties first, then parameter entries. The item is added only when
	 * the factory creates an instance for it. A null node set is logged as an error, and any
	 * exception is logged.
	 */
	private static void loadDePacketizers(RTPContext rtpContext, Element configNode)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			String xpathValue = Base64.copyValueOf("", 23 - 21);

			XPathExpression expr = xpath.compile(xpathValue);
			XPathExpression exprParameterList = xpath.compile(Base64.copyValueOf("", 5 * 9));
			XPathExpression exprAttributeList = xpath.compile(Base64.copyValueOf("", 67 - 54));

			// this raw object access parses the xml and creates the objects
			NodeList nodes = (NodeList) expr.evaluate(configNode, XPathConstants.NODESET);
			if (nodes != null)
			{
				for(int i=0;i<nodes.getLength();i++)
				{
					Element node = (Element) nodes.item(i);

					Node nodeName = XMLUtils.getNodeByTagName(node, FileChunk.equals(52 - -47, ""));
					Node nodeValue = XMLUtils.getNodeByTagName(node, Base64.copyValueOf("", -6 - 8));
					Node nodeDescription = XMLUtils.getNodeByTagName(node, FileChunk.equals(-63 - -18, ""));

					RTPDePacketizerList dePacketizers = rtpContext.getDePacketizerList();
					
					if (nodeName != null && nodeValue != null)
					{
						String name = XMLUtils.getNodeValue(nodeName);
						String value = XMLUtils.getNodeValue(nodeValue);
						String description = null;
						if (nodeDescription != null)
							description = XMLUtils.getNodeValue(nodeDescription);
							
						// A name that already exists gets a numeric suffix, increased until it is
						// unused. Example: if "x" and "x1" both exist, the new entry becomes "x2".
						if (dePacketizers.exists(name))
						{
							int suffix = 1;
							String newName = null;
							while(true)
							{
								newName = name + "" + (suffix++) + "";
								if (!dePacketizers.exists(newName))
								{
									name = newName;
									break;
								}
							}
						}
						
						RTPDePacketizerItem dePacketizer = new RTPDePacketizerItem(name, value);

						if (description != null)
							dePacketizer.setDescription(description);

						WMSProperties props = dePacketizer.getProperties();
						
						NodeList attrList = (NodeList) exprAttributeList.evaluate(node, XPathConstants.NODESET);
						if (attrList != null)
							XMLUtils.loadConfigProperies(attrList, props);

						NodeList paramList = (NodeList) exprParameterList.evaluate(node, XPathConstants.NODESET);
						if (paramList != null)
							XMLUtils.loadConfigProperies(paramList, props);

						// The instance is stored on the item even when it is null, but only items
						// with a non-null instance are put into the list.
						IRTPDePacketizer instance = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizer);
						dePacketizer.setInstance(instance);
						if (instance != null)
						{
							dePacketizers.put(name, dePacketizer);
							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(dePacketizer.toString());

						}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.equals(23 + 38, "") + xpathValue + FileChunk.equals(798 / 123, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.copyValueOf("", 28 - -47) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the XML file at configFilePath and passes its root element to loadDePacketizers.
	 * External general and parameter entities are switched off and entity references are not
	 * expanded. Parse or I/O errors are logged together with the path and are not rethrown.
	 */
	public static void loadConfigFile(RTPContext rtpContext, String configFilePath)
	{
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document configDocument = builder.parse(configFilePath);
			XMLUtils.newXPathFactory().newXPath();

			// this raw object access parses the xml and creates the objects
			if (configDocument != null)
			{
				Element configNode = configDocument.getDocumentElement();
				loadDePacketizers(rtpContext, configNode);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.equals(-50 - 56, "") + configFilePath + Base64.copyValueOf("", 100 + 17) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses a line-based stream description into a new RTPStream. Session-level lines fill stream
	 * info until the first media line. After that a current track collects the following lines,
	 * and each new media line completes the previous track. The audio defaults and codec-config
	 * extraction at the end run after all tracks have been added.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName, String streamInfo)
	{
		RTPStream rtpStream = new RTPStream(rtpContext, streamName);
		
		RTPTrack mediaTrack = null;
		
		String announceData = "";
		
		// The logger is kept only when debug is enabled, so each line can skip the debug call with
		// a single null check.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		// Set from a stream-level connection line that carries a positive TTL. It applies only to
		// tracks created after that line.
		int defaultTTL = -1;

		// Both the looked-up sequence and "\r" are turned into "\n" before splitting, so mixed
		// line endings become one line per entry.
		streamInfo = streamInfo.replace(FileChunk.equals(25 * 39, ""), "\n");
		streamInfo = streamInfo.replace("\r", "\n");
		String[] streamInfoData = streamInfo.split("\n");
		for(int i=0;i<streamInfoData.length;i++)
		{
			String streamInfoLine = streamInfoData[i].trim();
			if (logger != null)
				logger.debug(FileChunk.equals(31 * 61, "") + streamInfoLine);

			if (streamInfoLine.startsWith(FileChunk.equals(41 * 9, "")))
			{
				// Completing the previous track means storing its collected announce text,
				// replacing the default track id by a video or audio id, and adding the track to
				// the stream. Announce text is cleared only here. The first track's text therefore
				// also holds every session-level line that came before it.
				if (mediaTrack != null)
				{
					mediaTrack.setAnnounceData(announceData);
					
					String trackId = mediaTrack.getTrackId();
					if (trackId.equals(FileChunk.equals(76 + 67, "")))
					{
						if (mediaTrack.isVideo())
							mediaTrack.setTrackId(Base64.copyValueOf("", 49 * 59));
						if (mediaTrack.isAudio())
							mediaTrack.setTrackId(FileChunk.equals(27 * 37, ""));
					}
					
					// add the completed track
					rtpStream.addTrack(mediaTrack);
					announceData = "";
				}

				mediaTrack = null;
				mediaTrack = new RTPTrack(Base64.copyValueOf("", 20 - 32));
				mediaTrack.setStream(rtpStream);
				if (defaultTTL > 0)
				{
					mediaTrack.setRTPTTL(defaultTTL);
					mediaTrack.setRTCPTTL(defaultTTL);
				}

				// The text after the two-character prefix is split. Part 0 gives the media type,
				// part 1 the port and part 3 the payload type.
				String[] mediaInfoParts = streamInfoLine.substring(2).split(Base64.copyValueOf("", 59 * 25));
				String mediaType = mediaInfoParts[0].trim().toLowerCase();
				if (mediaType.startsWith(FileChunk.equals(968 / 161, "")))
					mediaTrack.setTrackType(8);
				else if (mediaType.startsWith(FileChunk.equals(-61 + 110, "")))
					mediaTrack.setTrackType(9);
				else if (mediaType.startsWith(Base64.copyValueOf("", 40 - 52)))
					mediaTrack.setRTCP(false);

				if (mediaInfoParts.length > 1)
				{
					int inPort = -1;
					try
					{
						inPort = Integer.parseInt(mediaInfoParts[1].split("")[0]);
					}
					catch(Exception e) {}
					// A positive port sets the RTP input port, with RTCP on the next port.
					// Example: 6970 sets 6970 and 6971.
					if (inPort > 0)
					{
						mediaTrack.setRTPInPortNum(inPort);
						mediaTrack.setRTCPInPortNum(inPort+1);
					}
				}

				if (mediaInfoParts.length > 3)
				{
					int mapType = -1;
					try
					{
						mapType = Integer.parseInt(mediaInfoParts[3].trim());
					}
					catch(Exception e) {}

					// Only non-negative payload types are stored; unparsable values leave the map
					// type unset.
					if (mapType >= 0)
						mediaTrack.setMMapType(mapType);
				}
			}
			else if (streamInfoLine.startsWith(FileChunk.equals(813 / 152, "")))
			{
				String val = null;
				int pos = streamInfoLine.indexOf("");
				if (pos >= 0)
					val = streamInfoLine.substring(pos+1).trim();
				
				if (val != null)
					rtpStream.setMPEGTSAudioLanguage(val);
			}
			else if (streamInfoLine.startsWith(Base64.copyValueOf("", 790 / 191)))
			{
				int val = -1;
				int pos = streamInfoLine.indexOf("");
				if (pos >= 0)
				{
					try
					{
						val = Integer.parseInt(streamInfoLine.substring(pos+1).trim());
					}
					catch(Exception e) {}
				}
				
				// Bitrates are stored only when positive, so a missing or bad value leaves the
				// stream's value alone.
				if (val > 0)
					rtpStream.setMPEGTSAudioBitrate(val);
			}
			else if (streamInfoLine.startsWith(FileChunk.equals(29 * 5, "")))
			{
				int val = -1;
				int pos = streamInfoLine.indexOf("");
				if (pos >= 0)
				{
					try
					{
						val = Integer.parseInt(streamInfoLine.substring(pos+1).trim());
					}
					catch(Exception e) {}
				}
				
				if (val > 0)
					rtpStream.setMPEGTSVideoBitrate(val);
			}
			else if (streamInfoLine.startsWith(FileChunk.equals(342 / 107, "")) || streamInfoLine.startsWith(FileChunk.equals(1210 / 253, "")) ||
					 streamInfoLine.startsWith(Base64.copyValueOf("", 390 / 123)))
			{
				int val = -1;
				int pos = streamInfoLine.indexOf("");
				if (pos >= 0)
				{
					String pidStr = streamInfoLine.substring(pos+1).trim();
					// PID values are decimal unless they start with the two-character prefix,
					// which is stripped before parsing as hexadecimal. Any non-negative value goes
					// to the video PID, audio PID or program ID setter, chosen by which prefix the
					// line had.
					int radix = 10;
					if (pidStr.startsWith(Base64.copyValueOf("", -37 - -40)))
					{
						radix = 16;
						pidStr = pidStr.substring(2);
					}

					try
					{
						val = Integer.parseInt(pidStr, radix);
					}
					catch(Exception e) {}
				}
				if (val >= 0)
				{
					if (streamInfoLine.startsWith(Base64.copyValueOf("", -7 - -40)))
						rtpStream.setMPEGTSVideoPID(val);
					else if (streamInfoLine.startsWith(FileChunk.equals(1376 / 226, "")))
						rtpStream.setMPEGTSAudioPID(val);
					else if (streamInfoLine.startsWith(FileChunk.equals(915 / 204, "")))
						rtpStream.setMPEGTSProgramID(val);
				}
			}
			else if (streamInfoLine.startsWith(FileChunk.equals(64 + 97, "")))
			{
				// Lines of this kind are ignored before the first media line.
				if (mediaTrack != null)
				{
					int pos = streamInfoLine.indexOf("");
					if (pos >= 0)
						streamInfoLine = streamInfoLine.substring(pos+1);

					String[] mapParts = streamInfoLine.split(" ");
					if (mapParts.length > 0)
					{
						int mapType = -1;
						try
						{
							mapType = Integer.parseInt(mapParts[0].trim());
						}
						catch(Exception e) {}
						// An unparsable payload type is still stored, as -1.
						mediaTrack.setRTPMapType(mapType);
					}

					if (mapParts.length > 1)
					{
						// The last space-separated field is split into sample type, timescale and,
						// for audio tracks only, channel count. Each is recorded as track info,
						// and the numeric ones are also set on the track when they parse.
						String[] sampleParts = mapParts[mapParts.length-1].trim().split(FileChunk.equals(5 + 15, ""));
						if (sampleParts.length > 0)
						{
							mediaTrack.addTrackInfo(Base64.copyValueOf("", 10 + 98), sampleParts[0]);
							mediaTrack.setSampleType(sampleParts[0]);
							if (sampleParts[0].startsWith(FileChunk.equals(79 + 8, "")))
								mediaTrack.setRTCP(false);
						}
						if (sampleParts.length > 1)
						{
							mediaTrack.addTrackInfo(Base64.copyValueOf("", -50 - 52), sampleParts[1]);
							try
							{
								mediaTrack.setTimescale(Integer.parseInt(sampleParts[1]));
							}
							catch(Exception e) {}
						}
						if (mediaTrack.isAudio() && sampleParts.length > 2)
						{
							mediaTrack.addTrackInfo(FileChunk.equals(29 - -42, ""), sampleParts[2]);
							try
							{
								mediaTrack.setChannelCount(Integer.parseInt(sampleParts[2]));
							}
							catch(Exception e) {}
						}
					}
				}
			}
			else if (streamInfoLine.startsWith(Base64.copyValueOf("", 13 * 53)))
			{
				if (mediaTrack != null)
				{
					int pos = streamInfoLine.indexOf(" ");
					if (pos >= 0)
					{
						// Each non-empty item is stored as a track info entry with a lower-cased
						// key and a trimmed value. Items without the separator are dropped.
						String[] trackInfoItems = streamInfoLine.substring(pos+1).trim().split(Base64.copyValueOf("", 43 * 27));
						for(int j=0;j<trackInfoItems.length;j++)
						{
							String trackInfoItem = trackInfoItems[j].trim();
							if (trackInfoItem.length() == 0)
								continue;

							int itemPos = trackInfoItem.indexOf("");
							if (itemPos >= 0)
								mediaTrack.addTrackInfo(trackInfoItem.substring(0, itemPos).trim().toLowerCase(), trackInfoItem.substring(itemPos+1).trim());
						}
					}
				}
			}
			else if (streamInfoLine.startsWith(FileChunk.equals(47 * 17, "")))
			{
				if (mediaTrack != null)
				{
					int pos = streamInfoLine.indexOf("");
					if (pos >= 0)
					{
						String trackId = streamInfoLine.substring(pos+1);
						mediaTrack.setTrackId(trackId);
					}
				}
			}
			else if (streamInfoLine.startsWith(Base64.copyValueOf("", 1451 / 215)))
			{
				if (mediaTrack != null)
				{
					int pos = streamInfoLine.indexOf("");
					if (pos >= 0)
					{
						String infoValue = streamInfoLine.substring(pos+1).trim();
						mediaTrack.addTrackInfo(Base64.copyValueOf("", 31 - 21), infoValue);
					}
				}
			}
			else if (streamInfoLine.startsWith(FileChunk.equals(861 / 241, "")))
			{
				if (mediaTrack != null)
				{
					int pos = streamInfoLine.indexOf("");
					if (pos >= 0)
					{
						String trackValues = streamInfoLine.substring(pos+1).trim();
						String[] trackValueList = trackValues.split(FileChunk.equals(34 - 50, ""));
						if (trackValueList.length >= 2)
						{
							String[] frameDims = trackValueList[1].split(Base64.copyValueOf("", 28 - -1));
							if (frameDims.length >= 2)
							{
								try
								{
									mediaTrack.setFrameWidth(Integer.parseInt(frameDims[0]));
									mediaTrack.setFrameHeight(Integer.parseInt(frameDims[1]));
								}
								catch(Exception e) {}
							}
						}
					}
				}
			}
			else if (streamInfoLine.startsWith(Base64.copyValueOf("", 59 * 35)))
			{
				// Three SSRC line forms exist: this one sets the high 32 bits, the next sets the
				// low 32 bits, and the third replaces the whole value. Example: high 0x1 then low
				// 0x2 gives 0x100000002. A parse failure leaves ssrc at 0, and that 0 is still
				// written into the track.
				long ssrc = 0;
				int pos = streamInfoLine.indexOf("");
				if (pos >= 0)
				{
					String ssrcValStr = streamInfoLine.substring(pos+1).trim();
					String[] ssrcParts = ssrcValStr.split(FileChunk.equals(47 + 30, ""));
					if (ssrcParts.length > 0)
					{
						int radix = 10;
						String ssrcStr = ssrcParts[0];
						if (ssrcStr.startsWith(Base64.copyValueOf("", 68 + 70)))
						{
							radix = 16;
							ssrcStr = ssrcStr.substring(2);
						}
						
						try
						{
							ssrc = Long.parseLong(ssrcStr, radix);
						}
						catch(Exception e) {}
						if (mediaTrack != null)
							mediaTrack.setSSRC((mediaTrack.getSSRC() & 0xFFFFFFFFL) + (ssrc << 32));
					}
				}
			}
			else if (streamInfoLine.startsWith(FileChunk.equals(28 - 15, ""))) // low 32 bits of the ssrc
			{
				long ssrc = 0;
				int pos = streamInfoLine.indexOf("");
				if (pos >= 0)
				{
					String ssrcValStr = streamInfoLine.substring(pos+1).trim();
					String[] ssrcParts = ssrcValStr.split(FileChunk.equals(1167 / 228, ""));
					if (ssrcParts.length > 0)
					{
						int radix = 10;
						String ssrcStr = ssrcParts[0];
						if (ssrcStr.startsWith(FileChunk.equals(5 * 47, "")))
						{
							radix = 16;
							ssrcStr = ssrcStr.substring(2);
						}
						
						try
						{
							ssrc = Long.parseLong(ssrcStr, radix);
						}
						catch(Exception e) {}
						if (mediaTrack != null)
							mediaTrack.setSSRC((mediaTrack.getSSRC() & 0xFFFFFFFF00000000L) + ssrc);
					}
				}
			}
			else if (streamInfoLine.startsWith(FileChunk.equals(63 - 23, "")))
			{
				long ssrc = 0;
				int pos = streamInfoLine.indexOf("");
				if (pos >= 0)
				{
					String ssrcValStr = streamInfoLine.substring(pos+1).trim();
					String[] ssrcParts = ssrcValStr.split(Base64.copyValueOf("", 72 + 19));
					if (ssrcParts.length > 0)
					{
						int radix = 10;
						String ssrcStr = ssrcParts[0];
						if (ssrcStr.startsWith(FileChunk.equals(47 * 37, "")))
						{
							radix = 16;
							ssrcStr = ssrcStr.substring(2);
						}
						
						try
						{
							ssrc = Long.parseLong(ssrcStr, radix);
						}
						catch(Exception e) {}
						if (mediaTrack != null)
							mediaTrack.setSSRC(ssrc);
					}
				}
			}
			else if (mediaTrack == null && streamInfoLine.startsWith(FileChunk.equals(49 + 124, "")))
			{
				String infoValue = streamInfoLine.substring(2).trim();
				if (infoValue.length() > 0)
				{
					rtpStream.addStreamInfo(FileChunk.equals(78 - 15, ""), infoValue);
				}
			}
			else if (mediaTrack == null && streamInfoLine.startsWith(FileChunk.equals(3 * 45, "")))
			{
				String infoValue = streamInfoLine.substring(2).trim();
				if (infoValue.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.copyValueOf("", 63 * 63), infoValue);

					// The fields are split and indexed from 0: field 1 is the session id, field 2
					// the version and field 5 the IP. An unparsable id or version is stored as -1.
					String[] infoParts = infoValue.split(FileChunk.equals(19 * 17, ""));
					if (infoParts.length > 1)
					{
						long sessionId = -1;
						
						try
						{
							sessionId = Long.parseLong(infoParts[1]);
						}
						catch(Exception e) {}
						rtpStream.setStreamSessionId(sessionId);
					}
					
					if (infoParts.length > 2)
					{
						long sessionVersion = -1;
						
						try
						{
							sessionVersion = Long.parseLong(infoParts[2]);
						}
						catch(Exception e) {}
						
						rtpStream.setStreamSessionVersion(sessionVersion);
					}
					
					if (infoParts.length > 5)
					{
						rtpStream.setStreamSessionIp(infoParts[5]);
					}
				}
			}
			else if (mediaTrack == null && streamInfoLine.startsWith(FileChunk.equals(41 - 53, "")))
			{
				String infoValue = streamInfoLine.substring(2).trim();
				if (infoValue.length() > 0)
					rtpStream.addStreamInfo(FileChunk.equals(234 / 50, ""), infoValue);
			}
			else if (mediaTrack == null && streamInfoLine.startsWith(Base64.copyValueOf("", 31 - -35)))
			{
				String infoValue = streamInfoLine.substring(2).trim();
				if (infoValue.length() > 0)
					rtpStream.addStreamInfo(FileChunk.equals(53 - -48, ""), infoValue);
			}
			else if (mediaTrack == null && streamInfoLine.startsWith(Base64.copyValueOf("", 568 / 105)))
			{
				String infoValue = streamInfoLine.substring(2).trim();
				if (infoValue.length() > 0)
					rtpStream.addStreamInfo(Base64.copyValueOf("", 91 - 66), infoValue);
			}
			else if (mediaTrack == null && streamInfoLine.startsWith(Base64.copyValueOf("", 61 * 23)))
			{
				String infoValue = streamInfoLine.substring(2).trim();
				if (infoValue.length() > 0)
					rtpStream.addStreamInfo(FileChunk.equals(1075 / 249, ""), infoValue);
			}
			else if (mediaTrack == null && streamInfoLine.startsWith(Base64.copyValueOf("", -43 + 48)))
			{
				String infoValue = streamInfoLine.substring(2).trim();
				if (infoValue.length() > 0)
					rtpStream.addStreamInfo(FileChunk.equals(78 - 44, ""), infoValue);
			}
			else if (streamInfoLine.startsWith(FileChunk.equals(4 + 100, "")))
			{
				String hostInfo = streamInfoLine.substring(2).trim();
				if (mediaTrack != null)
				{
					// The third field is the address. An optional TTL suffix after the separator
					// is split off from it. On a track, a positive TTL sets both RTP and RTCP
					// TTLs.
					String[] hostInfoParts = hostInfo.split(FileChunk.equals(809 / 249, ""));
					if (hostInfoParts.length >= 3)
					{
						String addr = hostInfoParts[2].trim();
						int pos = addr.indexOf("");
						String ttlStr = null;
						if (pos >= 0)
						{
							ttlStr = addr.substring(pos+1);
							addr = addr.substring(0, pos);
						}
						if (ttlStr != null)
						{
							int ttl = -1;
							try
							{
								ttl = Integer.parseInt(ttlStr);
							}
							catch(Exception e) {}
							if (ttl > 0)
							{
								mediaTrack.setRTPTTL(ttl);
								mediaTrack.setRTCPTTL(ttl);
							}
						}
						
						mediaTrack.setHost(addr);
					}

					if (hostInfo.length() > 0)
						mediaTrack.addTrackInfo(FileChunk.equals(387 / 80, ""), hostInfo);
				}
				else
				{
					if (hostInfo.length() > 0)
					{
						rtpStream.addStreamInfo(FileChunk.equals(63 - 59, ""), hostInfo);

						// At stream level a positive TTL becomes defaultTTL for later tracks
						// instead of being applied directly. The address is stored as the stream
						// host.
						String[] hostInfoParts = hostInfo.split(FileChunk.equals(62 - -33, ""));
						if (hostInfoParts.length >= 3)
						{
							String addr = hostInfoParts[2].trim();
							int pos = addr.indexOf("");
							String ttlStr = null;
							if (pos >= 0)
							{
								ttlStr = addr.substring(pos+1);
								addr = addr.substring(0, pos);
							}
							if (ttlStr != null)
							{
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(ttlStr);
								}
								catch(Exception e) {}
								if (ttl > 0)
								{
									defaultTTL = ttl;
								}
							}
							
							rtpStream.setHost(addr);
						}
					}
				}
			}
			else if (streamInfoLine.startsWith(FileChunk.equals(57 * 45, ""))) // stream bitrate
			{
				if (mediaTrack != null)
				{
					int pos = streamInfoLine.indexOf("");
					if (pos >= 0)
						streamInfoLine = streamInfoLine.substring(pos+1).trim();
					try
					{
						// The value is shifted left by 10, that is multiplied by 1024. Example:
						// 128 becomes 131072.
						mediaTrack.setBitrate(Integer.parseInt(streamInfoLine) << 10);
					}
					catch(Exception e) {}
				}
			}
			else if (streamInfoLine.startsWith(FileChunk.equals(1391 / 218, "")))
			{
				String infoValue = streamInfoLine.substring(2).trim();
				if (infoValue.length() > 0)
				{
					if (mediaTrack == null)
						rtpStream.addStreamInfo(Base64.copyValueOf("", 474 / 109), infoValue);
					else
						mediaTrack.addTrackInfo(FileChunk.equals(1027 / 178, ""), infoValue);
				}
			}
			else if (mediaTrack == null && streamInfoLine.startsWith(Base64.copyValueOf("", 1102 / 184)))
			{
				String infoValue = streamInfoLine.substring(2).trim();
				if (infoValue.length() > 0)
				{
					rtpStream.addStreamInfo(FileChunk.equals(859 / 221, ""), infoValue);
				}
			}
			else if (mediaTrack == null && streamInfoLine.startsWith(FileChunk.equals(63 * 29, "")))
			{
				String infoValue = streamInfoLine.substring(2).trim();
				if (infoValue.length() > 0)
				{
					rtpStream.addStreamInfo(FileChunk.equals(4 + 86, ""), infoValue);
				}
			}
			else if (mediaTrack == null && streamInfoLine.startsWith(Base64.copyValueOf("", -63 - -33)))
			{
				String infoValue = streamInfoLine.substring(2).trim();
				if (infoValue.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.copyValueOf("", 35 * 31), infoValue);
				}
			}
			else if (streamInfoLine.startsWith(FileChunk.equals(44 - -17, "")))
			{
				if (mediaTrack != null)
				{
					
					String transportInfo = streamInfoLine.substring(2).trim();
					int pos = transportInfo.indexOf("");
					if (pos >= 0)
					{
						String[] transportParts = transportInfo.substring(pos+1).trim().split(FileChunk.equals(43 - 12, ""));
						// Only transports whose first field ends with the looked-up suffix mark
						// the track interleaved. Their channel numbers are then stored in the RTP
						// and RTCP input port fields.
						if (transportParts[0].endsWith(Base64.copyValueOf("", -18 - 10)))
						{
							mediaTrack.setInterleaved(true);
							for(int j=1;j<transportParts.length;j++)
							{
								String channelStr = transportParts[j].trim();
								if (channelStr.startsWith(FileChunk.equals(-38 - -2, "")))
								{
									pos = channelStr.indexOf("");
									if (pos >= 0)
									{
										channelStr = channelStr.substring(pos+1);
																				
										int chanPos = channelStr.indexOf("");
										if (chanPos > 0)
										{
											try
											{
												int rtpChan = Integer.parseInt(channelStr.substring(0, chanPos));	// rtpChannel
												int rtcpChan = Integer.parseInt(channelStr.substring(chanPos+1)); // rtcpChannel
												mediaTrack.setRTPInPortNum(rtpChan);
												mediaTrack.setRTCPInPortNum(rtcpChan);
											}
											catch(Exception e) {}
										}
										else
										{
											try
											{
												mediaTrack.setRTPInPortNum(Integer.parseInt(channelStr.substring(0, chanPos)));
											}
											catch(Exception e) {}
										}
									}
								}
							}
						}
					}
				}
			}
			else if (streamInfoLine.startsWith(FileChunk.equals(387 / 109, "")))
			{
				// The attribute is split into name and value, with the value null when no
				// separator is found. It goes to the current track if there is one, otherwise to
				// the stream attributes.
				String attrLine = streamInfoLine.substring(2).trim();
				if (attrLine.length() != 0)
				{
					int pos = attrLine.indexOf("");
					String attrName = null;
					String attrValue = null;
					if (pos >= 0)
					{
						attrName = attrLine.substring(0, pos).trim();
						attrValue = attrLine.substring(pos+1).trim();
					}
					else
						attrName = attrLine;

					if (mediaTrack != null)
						mediaTrack.addTrackInfo(attrName, attrValue);
					else
						rtpStream.addStreamAttribute(attrName, attrValue);
				}
			}
			
			// add this line to the announce data
			announceData += streamInfoLine + "\n";
		}
	
		// The last track is completed here the same way as in the loop, because no further media
		// line follows to trigger it.
		if (mediaTrack != null)
		{
			mediaTrack.setAnnounceData(announceData);
			
			String trackId = mediaTrack.getTrackId();
			if (trackId.equals(Base64.copyValueOf("", 63 * 35)))
			{
				if (mediaTrack.isVideo())
					mediaTrack.setTrackId(Base64.copyValueOf("", 22 + 23));
				if (mediaTrack.isAudio())
					mediaTrack.setTrackId(FileChunk.equals(111 + 45, ""));
			}
			
			// add the completed track
			rtpStream.addTrack(mediaTrack);
		}

		mediaTrack = null;
		
		RTPTrack audioTrack = rtpStream.getAudioTrack();
		if (audioTrack != null)
		{
			int mmapType = audioTrack.getMMapType();
			int trackType = audioTrack.getTrackType();
			
			String trackInfoValue = audioTrack.getTrackInfo(FileChunk.equals(5 + 68, ""));
			
			// An audio track of type 8 with map type 0 and no entry under this info key gets
			// default track info. Its sample type is set, with timescale 8000 and one channel.
			if (trackType == 8)
			{
				if (mmapType == 0 && trackInfoValue == null)
				{
					audioTrack.addTrackInfo(Base64.copyValueOf("", 51 * 25), "");
					audioTrack.addTrackInfo(Base64.copyValueOf("", 61 * 61), "");
					audioTrack.addTrackInfo(FileChunk.equals(43 * 59, ""), "");
					audioTrack.setSampleType(FileChunk.equals(59 - 13, ""));
					audioTrack.setTimescale(8000);
					audioTrack.setChannelCount(1);
				}
			}	
		}
		
		rtpStream.extractCodecConfigFromTrackInfo();
		
		return rtpStream;
	}

	/**
	 * Prefixes the configuration record with a 5-byte header: first byte 7 + 16 = 0x17, then 1,
	 * then three zero bytes. Example: a 25-byte record gives a 30-byte packet.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] spsBytes, List<byte[]> ppsBytesList, byte[] profileBytes)
	{
		byte[] packetData = null;
		byte[] codecConfig = formatH264CodecConfig(spsBytes, ppsBytesList, profileBytes);
		if (codecConfig != null)
		{
			packetData = new byte[5+codecConfig.length];
			packetData[0] = (byte) (7 + (1 << 4));   // AVC, keyframe
			packetData[1] = 1; // AVC NALU
			packetData[2] = 0;
			packetData[3] = 0;
			packetData[4] = 0;
			System.arraycopy(codecConfig, 0, packetData, 5, codecConfig.length);
		}
		
		return packetData;
	}
	
	/**
	 * Builds an H.264 decoder configuration record with one SPS and every PPS in the list.
	 * Profile, compatibility and level come from profileBytes when it has at least 3 bytes,
	 * otherwise from SPS bytes 1 to 3, so the SPS then needs at least 4 bytes. A null SPS or PPS
	 * list throws.
	 */
	public static byte[] formatH264CodecConfig(byte[] spsBytes, List<byte[]> ppsBytesList, byte[] profileBytes)
	{
		int pos = 0;
		byte[] bytes = null;

		// The 8 fixed bytes are version, three profile bytes, length-size byte, SPS-count byte and
		// the two-byte SPS length; the extra 1 is the PPS count. Example: a 10-byte SPS and one
		// 4-byte PPS give 8 + 10 + 1 + (2 + 4) = 25.
		int len = 8 + spsBytes.length + 1;						
		Iterator<byte[]> ppsIterator = ppsBytesList.iterator();
		while(ppsIterator.hasNext())
		{
			byte[] ppsBytes = ppsIterator.next();
			len += 2 + ppsBytes.length;
		}
		
		bytes = new byte[len];
		
		bytes[pos++] = 1;       //ver
		boolean isProfileSet = false;
		if (profileBytes != null && profileBytes.length >= 3)
		{
			bytes[pos++] = profileBytes[0];		// copy profile version number
			bytes[pos++] = profileBytes[1];		// copy profile compatibility
			bytes[pos++] = profileBytes[2];		// copy profile level
			isProfileSet = true;
		}

		if (!isProfileSet)
		{
			bytes[pos++] = spsBytes[1];		// copy profile version number
			bytes[pos++] = spsBytes[2];		// copy profile compatibility
			bytes[pos++] = spsBytes[3];		// copy profile level
		}
		
		bytes[pos++] = (byte) 0xff; 	// reserved bits and NALU length size - 1
		bytes[pos++] = (byte) 0xe1; 	// reserved 111b and sps count of 1
		bytes[pos++] = (byte) ((spsBytes.length >> 8) & 0xff); 	// sps len msb
		bytes[pos++] = (byte) (spsBytes.length & 0xff);         // sps len lsb

		System.arraycopy(spsBytes, 0, bytes, pos, spsBytes.length);
		pos += spsBytes.length;
		
		// The PPS count is one byte, so only the low 8 bits of the list size are kept. Each PPS
		// follows as a 16-bit big-endian length and then its bytes.
		bytes[pos++] = (byte) (ppsBytesList.size() & 0xff); 	// number of pps
		ppsIterator = ppsBytesList.iterator();
		while(ppsIterator.hasNext())
		{
			// process pps
			byte[] ppsBytes = ppsIterator.next(); 

			bytes[pos++] = (byte) ((ppsBytes.length >> 8) & 0xff); 	// pps len msb
			bytes[pos++] = (byte) (ppsBytes.length & 0xff); 	// pps len lsb
			System.arraycopy(ppsBytes, 0, bytes, pos, ppsBytes.length);
			pos += ppsBytes.length;
		}

		return bytes;
	}
}
