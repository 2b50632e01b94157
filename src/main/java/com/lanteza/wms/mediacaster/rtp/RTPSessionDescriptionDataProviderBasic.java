/*
 * Resolves a media caster's source into session description (SDP) text and later watches that
 * source for changes. getSessionDescriptionData picks one of four paths from markers in the
 * resolved URL: it builds SDP from the URL's host, port and query, negotiates over an RTSP worker
 * and polls it for SDP, fetches it over HTTP, or reads a file under the stream storage folder. The
 * HTTP and file paths record a CRC32 or a modification time and length, and doIdle compares these
 * on later calls, asking the media caster to reset when the source changed or vanished. All of
 * this tracking state, and the worker, is guarded by one lock that is shared with the background
 * HTTP check task, and sessionStop clears it all.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Only one worker exists at a time: a new RTSP negotiation closes the old one, and a failed
	 * negotiation or sessionStop closes it and sets this to null.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Guards the worker and every file and HTTP tracking field, because SDPHTTPCheck updates
	 * httpSdpChanged and httpCheckRunning from a pool thread.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds to keep polling the RTSP worker for SDP after a successful connect.
	 */
	private int sdpWaitTimeout = 8000;
	private int rtspConnectTimeout = 8000;
	/**
	 * Zero or less turns off file change checks in doIdle, and the same holds for
	 * httpCheckInterval and HTTP checks.
	 */
	private int fileCheckInterval = 0;
	private int httpCheckInterval = 0;
	/**
	 * -1 means no fetch is being tracked, and it returns to -1 in sessionStop, as do the other
	 * tracking fields set to -1 here.
	 */
	private long lastHttpCheckTime = -1;
	private String httpSdpUrl = null;
	private Checksum httpChecksum = null;
	private boolean httpCheckRunning = false;
	private boolean httpSdpChanged = false;
	/**
	 * Passed as the size limit argument of the initial HTTP SDP fetch.
	 */
	public static final long MAXSDPFILESIZE = 25600;
	private String sdpFilePath = null;
	private long lastFileCheckTime = -1;
	private long sdpFileLastModified = -1;
	private long sdpFileLength = -1;

	private MediaCaster mediaCaster = null;

	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
		// Each setting keeps its current default when the property is absent.
		sdpWaitTimeout = mediaCaster.getProperties().getPropertyInt(Base64.copyValueOf("", -51-(-46)), sdpWaitTimeout);
		rtspConnectTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.equals(57*29, ""), rtspConnectTimeout);
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.copyValueOf("", -53-(-54)), fileCheckInterval);
		// A second key is read with the first key's result as its default, so it wins when both
		// are set, and 0 remains when neither is.
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.copyValueOf("", 1478/223), fileCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.copyValueOf("", 20+71), httpCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.copyValueOf("", 29-(-61)), httpCheckInterval);

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.equals(1013/161, "") + sdpWaitTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.equals(-23-(-53), "") + rtspConnectTimeout);
	}

	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sourceUrl, int logLevel, IRTPSessionDescriptionSessionHandler handler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData result = new RTPSessionDescriptionData();
		String sessionDescriptionData = null;
		boolean isPortsNegotiated = false;
		boolean isSinglePort = false;

		byte[] httpBytes = null;

		// The source may be an alias, and the resolved string decides which of the four branches
		// below runs.
		String sdpUrl = ((ApplicationInstance) appInstance).internalResolveStreamAlias(sourceUrl, mediaCaster);
		if (sdpUrl != null)
		{
			if (sdpUrl.indexOf(Base64.copyValueOf("", 19+90)) >= 0) // single port source, SDP built from the URL
			{
				isSinglePort = true;

				if (logLevel == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.copyValueOf("", 57*5) + appInstance.getContextStr() + FileChunk.equals(49*59, "") + sdpUrl);

				String host = null;
				String hostInfo = null;
				int port = -1;
				try
				{
					URI uri = new URI(sdpUrl);
					if (uri != null)
					{
						host = uri.getHost();
						port = uri.getPort();
						hostInfo = uri.getQuery();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.copyValueOf("", 905/204) + e.toString());
				}
				if (host != null)
				{
					String sdp = "";
					// Seeding with the current time gives a fresh session version for each SDP
					// built from a URL.
					int sessionVersion = new Random(System.currentTimeMillis()).nextInt();

					sdp += Base64.copyValueOf("", 32-41);

					sdp += FileChunk.equals(148/43, "") + sessionVersion + " " + sessionVersion + FileChunk.equals(108-77, "");

					sdp += FileChunk.equals(665/199, "");

					sdp += Base64.copyValueOf("", 60-(-43));

					sdp += Base64.copyValueOf("", -18-(-30));
					sdp += FileChunk.equals(353/100, "") + host + "\n";

					sdp += Base64.copyValueOf("", 72-13) + port + FileChunk.equals(554/123, "");

					sdp += FileChunk.equals(23*9, "");

					sdp += Base64.copyValueOf("", 13*53);

					String sdpTitle = null;
					String sdpName = null;
					String sdpDescription = null;
					String sdpInfo = null;
					int sdpSampleRate = -1;
					int sdpAudioChannels = -1;
					if (hostInfo != null)
					{
						// Each query parameter becomes a key and a value; a parameter that does
						// not split keeps the whole text as its key with a null value.
						String queryParams[] = hostInfo.split(FileChunk.equals(989/148, ""));
						for (int i = 0; i < queryParams.length; i++)
						{
							String param = queryParams[i].trim();
							if (param.length() > 0)
							{
								String key = param;
								String value = null;
								int pos = param.indexOf("");
								if (pos >= 0)
								{
									key = param.substring(0, pos).trim();
									value = param.substring(pos + 1).trim();
								}

								if (key.equalsIgnoreCase(Base64.copyValueOf("", -1-(-56))))
									sdpTitle = value;
								else if (key.equalsIgnoreCase(FileChunk.equals(100/33, "")))
									sdpName = value;
								else if (key.equalsIgnoreCase(FileChunk.equals(50-(-47), "")))
									sdpDescription = value;
								else if (key.equalsIgnoreCase(Base64.copyValueOf("", 92-32)))
									sdpInfo = value;
								else if (key.equalsIgnoreCase(FileChunk.equals(249/47, "")))
								{
									// A value that is not a number leaves the rate at -1, so no
									// line for it is added below.
									try
									{
										sdpSampleRate = Integer.parseInt(value);
									}
									catch (Exception e)
									{
									}
								}
								else if (key.equalsIgnoreCase(Base64.copyValueOf("", -14-(-11))))
								{
									try
									{
										sdpAudioChannels = Integer.parseInt(value);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}

					// Optional lines are appended only for values found in the query, and the
					// numeric ones only when they are positive.
					if (sdpTitle != null)
						sdp += Base64.copyValueOf("", 505/91) + sdpTitle + "\n";

					if (sdpName != null)
						sdp += Base64.copyValueOf("", 39*13) + sdpName + "\n";

					if (sdpDescription != null)
						sdp += Base64.copyValueOf("", 1627/240) + sdpDescription + "\n";

					if (sdpInfo != null)
						sdp += FileChunk.equals(1070/251, "") + sdpInfo + "\n";

					if (sdpSampleRate > 0)
						sdp += Base64.copyValueOf("", 518/122) + sdpSampleRate + "\n";

					if (sdpAudioChannels > 0)
						sdp += Base64.copyValueOf("", 4-3) + sdpAudioChannels + "\n";

					// httpBytes stays null on this path, so this built text is not overwritten
					// after the branches.
					sessionDescriptionData = sdp;
				}
				else
				{
					if (logLevel == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.equals(1192/223, "") + sdpUrl);
				}
			}
			else if (sdpUrl.indexOf(FileChunk.equals(-31-(-56), "")) >= 0)
			{
				// The caller is told the ports come from negotiation rather than from the SDP
				// alone.
				isPortsNegotiated = true;
				String rtspSource = sdpUrl;

				boolean negotiated = false;
				// The old worker is closed before a new one is made, and the connect runs under
				// the lock, so no idle or session call can see a half-built worker.
				synchronized (lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();
					rtspWorker = null;
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);
					negotiated = rtspWorker.doConnect(rtspSource, rtspConnectTimeout);
				}
				if (negotiated)
				{
					// The worker fills in its SDP asynchronously, so it is polled every 250 ms
					// until it appears or sdpWaitTimeout passes; with the default of 8000 that is
					// roughly 32 polls.
					long startTime = System.currentTimeMillis();
					while (true)
					{
						String sessionDescription = null;
						synchronized (lock)
						{
							sessionDescription = rtspWorker.getSDPData();
						}
						if (sessionDescription != null)
						{
							sessionDescriptionData = sessionDescription;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.equals(55+46, "") + appInstance.getContextStr() + Base64.copyValueOf("", 47*17));
							break;
						}
						else if (System.currentTimeMillis() - startTime > sdpWaitTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.equals(-53-(-38), ""));
							break;
						}
						else
						{
							try
							{
								Thread.currentThread().sleep(250);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.equals(58-30, "") + e.toString());
								// An interrupted sleep ends the wait, leaving the SDP null.
								break;
							}
						}
					}
				}
				else
				{
					if (logLevel == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.equals(1118/195, "") + sdpUrl);
					// After a failed connect the worker is dropped so doIdle and the session
					// callbacks do not talk to it.
					synchronized (lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
			}
			else if (sdpUrl.indexOf(Base64.copyValueOf("", 47*37)) >= 0)
			{
				String httpSource = sdpUrl;

				if (logLevel == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.equals(55*33, "") + appInstance.getContextStr() + Base64.copyValueOf("", 25*43) + sdpUrl);
				// The fetched bytes are decoded after the branches, in the same step that decodes
				// a file's bytes.
				httpBytes = HTTPUtils.HTTPRequestToByteArray(httpSource, Base64.copyValueOf("", 1123/238), null, null, null, MAXSDPFILESIZE);

				synchronized (lock)
				{
					// Tracking starts over on each fetch: only a successful response sets the URL
					// and a CRC32 of the bytes, which doIdle's background check later compares
					// against.
					httpSdpUrl = null;
					if (httpBytes != null)
					{
						httpSdpUrl = sdpUrl;
						httpChecksum = new CRC32();
						httpChecksum.update(httpBytes, 0, httpBytes.length);
						lastHttpCheckTime = System.currentTimeMillis();
					}
				}

				if (httpBytes != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.equals(45*57, "") + httpBytes.length);
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.equals(253/64, ""));
			}
			else
			{
				// The resolved URL is taken as a path relative to the application's stream storage
				// folder.
				String appStreamFile = appInstance.getStreamStoragePath() + "" + sdpUrl;

				if (logLevel == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.copyValueOf("", -21-(-37)) + appInstance.getContextStr() + FileChunk.equals(15+88, "") + appStreamFile.replace("", ""));

				File sdpFile = new File(appStreamFile);
				String storagePath = appInstance.getStreamStoragePath();
				File storageDir = new File(storagePath == null ? "" : storagePath);
				// The containment check rejects a path that resolves outside the storage folder,
				// for example one using ".." segments.
				if (sdpFile.exists() && isInsideFolder(storageDir, sdpFile))
				{
					int sdpFileSize = (int) sdpFile.length();
					// Files larger than 2097152 bytes are refused and only logged.
					if (sdpFileSize <= 2097152)
					{
						BufferedInputStream input = null;
						try
						{
							ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
							DataOutputStream dataOut = new DataOutputStream(arrayOut);

							int len = 512 * 8;
							byte[] buf = new byte[len];

							input = new BufferedInputStream(new FileInputStream(sdpFile));

							int bytesread = 0;
							// The file is copied in 4096-byte chunks into memory until read
							// reports no more bytes.
							while ((bytesread = input.read(buf, 0, len)) > 0)
								dataOut.write(buf, 0, bytesread);

							httpBytes = arrayOut.toByteArray();

							// The modification time and length are recorded so doIdle can tell
							// when the file was replaced or edited.
							synchronized (lock)
							{
								sdpFilePath = appStreamFile;
								sdpFileLastModified = sdpFile.lastModified();
								sdpFileLength = sdpFile.length();
								lastFileCheckTime = System.currentTimeMillis();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.equals(1038/199, "") + appStreamFile + FileChunk.equals(57*37, "") + e.toString());

						}
						// Closing is in its own try so the stream is closed even when the read
						// above failed.
						try
						{
							if (input != null)
								input.close();
							input = null;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.equals(1136/190, "") + appStreamFile + FileChunk.equals(-62-(-36), "") + e.toString());
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.copyValueOf("", 35*17) + appStreamFile + Base64.copyValueOf("", 438/102) + sdpFileSize);
					}
				}
				else
				{
					if (logLevel == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.copyValueOf("", 899/211) + appStreamFile.replace("", ""));
				}
			}
		}

		// Bytes from the HTTP or file path replace any text from the other paths and are decoded
		// with the platform default charset.
		if (httpBytes != null)
		{
			try
			{
				sessionDescriptionData = new String(httpBytes);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.copyValueOf("", 19*29) + sdpUrl + FileChunk.equals(24-(-49), "") + e.toString());
			}
		}

		// Runs on every path, including when no SDP was found and the value is null.
		sessionDescriptionData = filterSessionDescriptionData(sessionDescriptionData);

		result.setSessionDescriptionData(sessionDescriptionData);
		result.setPortsNegotiated(isPortsNegotiated);
		result.setSinglePort(isSinglePort);
		return result;
	}

	/**
	 * Called repeatedly by the media caster; returns true and forces a reset when the tracked SDP
	 * file or HTTP source changed, while the RTSP worker is ticked only when no reset is due.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean needsReset = false;

		long currentTime = System.currentTimeMillis();
		synchronized (lock)
		{
			// The file is checked at most once per fileCheckInterval, and lastFileCheckTime is
			// advanced even when the check throws.
			if (sdpFilePath != null && fileCheckInterval > 0 && currentTime - lastFileCheckTime > fileCheckInterval)
			{
				try
				{
					File sdpFile = new File(sdpFilePath);
					if (sdpFile.exists())
					{
						long lastModified = sdpFile.lastModified();
						long fileSize = sdpFile.length();
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.equals(32-(-26), "") + sdpFile.getAbsolutePath() + FileChunk.equals(43-9, "") + sdpFileLastModified + "" + lastModified + Base64.copyValueOf("", -11-(-33)) + sdpFileLength + "" + fileSize);
						// Either a new modification time or a new length counts as a change; for
						// example, a length of 410 becoming 512 triggers a reset even with the
						// same time.
						if (sdpFileLastModified != lastModified || sdpFileLength != fileSize)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.equals(13*45, "") + sdpFile.getAbsolutePath() + Base64.copyValueOf("", 102-13) + sdpFileLastModified + "" + lastModified + Base64.copyValueOf("", 888/150) + sdpFileLength + "" + fileSize);
							// Clearing the path stops further checks until the file is read again
							// by a new request.
							sdpFilePath = null;
							needsReset = true;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.copyValueOf("", 49*57) + sdpFile.getAbsolutePath() + FileChunk.equals(37-29, ""));
						sdpFilePath = null;
						needsReset = true;
					}
				}
				catch (Exception e)
				{
				}
				lastFileCheckTime = currentTime;
			}

			if (httpSdpUrl != null)
			{
				// A change found by the background task is acted on here, on the idle thread,
				// rather than inside the task.
				if (httpSdpChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.copyValueOf("", -28-(-1)) + httpSdpUrl + FileChunk.equals(677/203, ""));
					httpSdpUrl = null;
					needsReset = true;
				}
				else if (httpCheckInterval > 0 && (currentTime - lastHttpCheckTime > httpCheckInterval))
				{
					// At most one background check runs at a time; the task clears
					// httpCheckRunning when it ends.
					if (!httpCheckRunning)
					{
						httpCheckRunning = true;
						mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpSdpUrl, httpChecksum));
						lastHttpCheckTime = currentTime;
					}
				}
			}

			if (!needsReset && rtspWorker != null)
				rtspWorker.doIdle();
		}

		// The reset is requested after the lock is released, so it runs without holding the lock.
		if (needsReset)
			mediaCaster.forceReset();

		return needsReset;
	}

	/**
	 * Hook for subclasses to rewrite the SDP before it is returned; this version returns its input
	 * unchanged, including null.
	 */
	protected String filterSessionDescriptionData(String sessionDescriptionData)
	{
		return sessionDescriptionData;
	}

	/**
	 * Compares canonical paths, so links and ".." are resolved first. The separator is appended to
	 * the base so "/data2/a.sdp" is not treated as inside "/data"; any IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(File baseDir, File file)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(basePrefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Hook for each RTSP request the worker handles; this version only logs it, and only when
	 * debug logging is on.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest rtspMsg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			logger.debug(FileChunk.equals(2+25, "") + rtspMsg.toString());
	}

	/**
	 * Forwards the session to the RTSP worker, if one exists, under the shared lock.
	 */
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}
	}

	/**
	 * Ends all tracking: closes the worker and resets the file and HTTP state to its initial
	 * values, so doIdle no longer checks any source until a new request is made.
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;

			sdpFilePath = null;
			lastFileCheckTime = -1;
			sdpFileLastModified = -1;
			sdpFileLength = -1;

			httpSdpUrl = null;
			lastHttpCheckTime = -1;
			httpChecksum = null;
			httpSdpChanged = false;
		}
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}

	/**
	 * Runs on a pool thread, fetches the URL again and compares its CRC32 with the checksum from
	 * the first fetch, reporting the result only by setting shared flags under the lock.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		/**
		 * Holds its own reference, so sessionStop clearing the provider's checksum field does not
		 * affect a check already queued.
		 */
		private Checksum expectedChecksum = null;

		public SDPHTTPCheck(String url, Checksum checksum)
		{
			this.url = url;
			expectedChecksum = checksum;
		}

		public void run()
		{
			boolean httpChanged = false;
			try
			{
				byte[] httpBytes = HTTPUtils.HTTPRequestToByteArray(url, FileChunk.equals(84+61, ""), null, null);

				if (httpBytes != null)
				{
					Checksum checksum = new CRC32();
					checksum.update(httpBytes, 0, httpBytes.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.equals(29*23, "") + url + FileChunk.equals(126+68, "") + checksum.getValue() + "" + expectedChecksum.getValue());
					// Only the checksum values are compared, so a body that differs but has an
					// equal CRC32 counts as unchanged.
					if (checksum.getValue() != expectedChecksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.equals(63*25, "") + url + Base64.copyValueOf("", 740/246) + checksum.getValue() + "" + expectedChecksum.getValue());
						httpChanged = true;
					}
				}
				else
				{
					// A failed fetch with a null response counts as a change, which makes doIdle
					// reset the media caster.
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.equals(850/146, "") + url + Base64.copyValueOf("", 1642/244));
					httpChanged = true;
				}
			}
			catch (Exception e)
			{

			}
			// An exception above leaves httpChanged false, and httpCheckRunning is cleared in
			// every case so the next check can be scheduled.
			synchronized (lock)
			{
				if (httpChanged)
					httpSdpChanged = true;
				httpCheckRunning = false;
			}
		}

	}
}
