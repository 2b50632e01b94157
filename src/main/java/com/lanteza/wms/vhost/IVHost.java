/*
 * Defines a virtual host: its name, home path and properties, its life cycle through init and
 * shutdown, and the applications and clients it holds. It also gives access to the shared services
 * that other parts reach through it. Several getters return the types defined alongside it:
 * HostPort and HostPortConfig for listening, ThreadPool and IdleWorkers for work, StreamList and
 * StartupStream for stream types, and HTTPStreamerContext for HTTP streaming state. Most of the
 * setters hold numeric tuning values such as timeouts, frequencies, pool sizes and pending byte
 * limits.
 */
package com.lanteza.wms.vhost;

import java.util.Map;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.IIdleWorkerNotify;

import java.util.List;
import java.util.Properties;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public interface IVHost
{
	public String getName();
	public String getHomePath();
	public WMSProperties getProperties();
	public void init(String configPath);
	public void shutdown();
	public double getTimeRunningSeconds();

	public IApplication getApplication(String applicationName);
	public boolean isApplicationLoaded(String applicationName);
	public List<String> getApplicationNames();
	public List<String> getApplicationFolderNames();
	public WMSReadWriteLock getApplicationLock();
	public void startApplicationInstance(String applicationName, String appInstanceName);
	public void shutdownApplication(String applicationName);
	public void addApplicationListener(IApplicationNotify listener);
	public void removeApplicationListener(IApplicationNotify listener);

	public IClient getClient(int clientId);
	public IClient getClient(int clientId, boolean create);
	public void removeClient(int clientId);

	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int connectionType);
	public long getConnectionLimit();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int index);

	/**
	 * Acceptor listeners added below receive one of these HostPort objects and a property map when
	 * its acceptor is created or destroyed.
	 */
	public List<HostPort> getHostPortsList();
	public void setAdminInterfaceHostPort(HostPort hostPort);
	/**
	 * A HostPortConfig applies its settings through configureSocketAcceptor or
	 * configureSocketConnector; values left unset keep MINA's defaults.
	 */
	public HostPortConfig getNetConnectionHostPortConfig();
	public void addAcceptorListener(IAcceptorNotify listener);
	public void removeAcceptorListener(IAcceptorNotify listener);

	/**
	 * ThreadPool threads are daemon VHostWorkerThreads bound to the IVHost passed to the pool's
	 * constructor.
	 */
	public ThreadPool getHandlerThreadPool();
	public ThreadPool getTransportThreadPool();
	public ThreadPool getIOScheduler();
	/**
	 * IdleWorkers.start and stop take a list of IIdleWorkerNotify listeners and tell each one
	 * about every worker they create or halt.
	 */
	public IdleWorkers getIdleWorkers();
	public void addIdleWorkerListener(IIdleWorkerNotify listener);
	public void removeIdleWorkerListener(IIdleWorkerNotify listener);

	/**
	 * StreamList.getStreamDef returns null for a null or unknown type name.
	 */
	public StreamList getStreamTypes();
	/**
	 * A StartupStream names an application, a media caster type and a stream; its toString reads
	 * as application/stream (type).
	 */
	public void addStartupStream(StartupStream startupStream);
	public boolean isStartStarupStreams();
	public void setStartStarupStreams(boolean startStartupStreams);

	public AuthenticationList getAuthenticationList();
	public HTTPStreamerList getHTTPStreamerList();
	/**
	 * The context's content keys last as long as the context does; getEncKey returns the same 16
	 * bytes for the same application, instance and stream.
	 */
	public HTTPStreamerContext getHTTPStreamerContext();
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String name);
	public LiveStreamPacketizerList getLiveStreamPacketizerList();
	public LiveStreamTranscoderList getLiveStreamTranscoderList();
	public DvrRecorderList getDvrRecorderList();
	public DvrStoreList getDvrStoreList();
	public MediaCasterList getMediaCasterList();
	public MediaCasterSettings getMediaCasterSettings();
	public RTPContext getRTPContext();
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();
	public UDPTransportManager getUDPTransportManager();
	public Properties getDynamicLogProperties();
	public void setDynamicLogProperties(Properties dynamicLogProperties);
	public void updateLoggingDuration();

	public int getNetConnectionProcessorCount();
	public void setNetConnectionProcessorCount(int netConnectionProcessorCount);
	public int getNetConnectionIdleFrequency();
	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency);
	public int getKeepAliveTimeout();
	public void setKeepAliveTimeout(int keepAliveTimeout);
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int coreTransportPoolSize);
	public int getFileIOPoolSize();
	public void setFileIOPoolSize(int fileIOPoolSize);
	public int getIdleCheckFrequency();
	public void setIdleCheckFrequency(int idleCheckFrequency);
	public int getIdleWorkerCount();
	public void setIdleWorkerCount(int idleWorkerCount);
	public int getIdleMinimumWaitTime();
	public void setIdleMinimumWaitTime(int idleMinimumWaitTime);
	public int getClientTimeout();
	public void setClientTimeout(int clientTimeout);
	public int getClientIdleFrequency();
	public void setClientIdleFrequency(int clientIdleFrequency);
	public int getRTPIdleFrequency();
	public void setRTPIdleFrequency(int rtpIdleFrequency);
	public int getApplicationTimeout();
	public void setApplicationTimeout(int applicationTimeout);
	public int getPingTimeout();
	public void setPingTimeout(int pingTimeout);
	public int getValidationFrequency();
	public void setValidationFrequency(int validationFrequency);
	public int getMaximumPendingWriteBytes();
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);
	public int getMaximumPendingReadBytes();
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes);
	public int getMaximumSetBufferTime();
	public void setMaximumSetBufferTime(int maximumSetBufferTime);
	public ThreadPool getThreadPool();
	public int getMediaReaderContentType(String extension);
	public MediaReaderList getMediaReaders();
	public MediaWriterList getMediaWriters();
	public Map<String, Map<String, String>> getMp3TagMap();
	public int getNextNetConnectionId();
	public void killClient(int clientId);
	public void putHTTPStreamerAdapter(String name, IHTTPStreamerAdapter httpStreamerAdapter);
}
