/*
 * Declares what the server exposes about one connected client. This covers its id and its place:
 * virtual host, application, instance, properties, and server host and port. It also covers its
 * protocol and connection state, the request details it came with, calls made to it, AMF response
 * objects and I/O counters, and the access and stream settings kept for each client.
 * ConnectionHolder keeps one of these for each counted connection.
 */
package com.lanteza.wms.client;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public interface IClient
{
	public int getClientId();
	public IVHost getVHost();
	public IApplication getApplication();
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public HostPort getServerHostPort();
	public int getProtocol();
	public boolean isSSL();
	public boolean isEncrypted();
	public boolean isConnected();
	public void touch();

	/**
	 * Request details and timing of the connection: address, URI, query string, referrer, page
	 * URL, Flash version and object encoding, start and validation times, and ping and buffer
	 * settings.
	 */
	public String getIp();
	public String getUri();
	public String getQueryStr();
	public String getReferrer();
	public String getPageUrl();
	public String getFlashVer();
	public boolean isFlashVersion90115();
	public int testFlashVersion(int[] version);
	public int getObjectEncoding();
	public long getConnectTime();
	public String getDateStarted();
	public double getTimeRunningSeconds();
	public long getLastValidateTime();
	public int getPingTimeout();
	public int getBufferTime();
	/**
	 * Setters that change how this one client is handled: idle frequency, whether its connection
	 * is accepted, and whether FMLE connections are validated.
	 */
	public void setIdleFrequency(int idleFrequency);
	public void setAcceptConnection(boolean acceptConnection);
	public void setValidateFMLEConnections(boolean validateFMLEConnections);

	/**
	 * call takes only a handler name; the subscribe calls take a stream name, with an optional
	 * media caster type on fcSubscribe.
	 */
	public void call(String handlerName);
	public void fcSubscribe(String streamName);
	public void fcSubscribe(String streamName, String mediaCasterType);
	public void fcUnSubscribe(String streamName);
	public FastPlaySettings getFastPlaySettings();
	public void clearFastPlaySettings();

	public ResponseFunctions getRespFunctions();
	public AMFObj getResponseAMFObj(int chunkId);
	public AMFObj getRespAMFAudioObj(IMediaStream stream);
	public AMFObj getRespAMFVideoObj(IMediaStream stream);
	public AMFObj getRespAMFDataObj(IMediaStream stream);
	public IOPerformanceCounter getMediaIOPerformanceCounter();
	public IOPerformanceCounter getTotalIOPerformanceCounter();

	/**
	 * The stream and shared-object access values, repeater origin, and packetizer and transcoder
	 * lists are strings with getter and setter pairs; getLiveRepeaterCapabilities has no setter
	 * and returns an int.
	 */
	public String getStreamType();
	public void setStreamType(String streamType);
	public String getStreamReadAccess();
	public void setStreamReadAccess(String streamReadAccess);
	public String getStreamWriteAccess();
	public void setStreamWriteAccess(String streamWriteAccess);
	public String getStreamAudioSampleAccess();
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess);
	public String getStreamVideoSampleAccess();
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess);
	public void setSharedObjectReadAccess(String sharedObjectReadAccess);
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess);
	public String getRepeaterOriginUrl();
	public void setRepeaterOriginUrl(String repeaterOriginUrl);
	public int getLiveRepeaterCapabilities();
	public String getLiveStreamPacketizerList();
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList);
	public String getLiveStreamTranscoderList();
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList);
	public String getSharedObjectReadAccess();
	public String getSharedObjectWriteAccess();
}
