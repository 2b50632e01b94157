/*
 * Runs live transcoding for one incoming stream. init finds and loads a transcoding template,
 * applies application properties over the field defaults, then initializes the session and stream
 * objects that do the work. Packets and metadata reach the TranscoderSession only while the
 * license holder reports valid, and reset, close and shutdown are passed on to the session and
 * stream objects. A listener set gets callbacks at fixed points of init, reset and shutdown, and
 * when the session creates, sets up or learns codec details of its encoders and decoders. The
 * constructor refuses to build the object unless license data held by MediaStreamBase passes its
 * checks.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase {
	/**
	 * Both objects are built empty along with the transcoder and are configured only when init
	 * passes this transcoder to their init methods. close and shutdown act on these same
	 * instances.
	 */
	private TranscoderSession transcoderSession = new TranscoderSession();
	private TranscoderStream transcoderStream = new TranscoderStream();

	/**
	 * Defaults only: init replaces each buffer count with the matching application property when
	 * that property is set, and otherwise keeps the current value.
	 */
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;

	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;

	/**
	 * Set only from its property in init, since there is a getter but no setter.
	 */
	private long streamNameGroupDelayStartTimeout = 5000L;

	/**
	 * Packet sorting settings, with defaults of a 750 buffer size and a 75 flush interval. init
	 * can override them from properties before the session is initialized.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;

	/**
	 * Both start null and are filled from the application's transcoder context in init.
	 * templateDir is then expanded with vhost and application values.
	 */
	private String templateName = null;
	private String templateDir = null;

	/**
	 * Guarded by synchronizing on the set itself. Because it is a HashSet, registering the same
	 * listener twice keeps one entry, and the callback order is not fixed.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();

	/**
	 * Frame-rate defaults of 29.97 and 80.0, each replaceable by a property in init or through its
	 * setter.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80.0;

	/**
	 * Gates media handling: handlePacket and handleOnMetadata forward only while this reports
	 * valid.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	private IMediaStream stream = null;
	
	/**
	 * Defaults to true. init can override it from a property.
	 */
	private boolean addTranscoderInfoToOnMetadata = true;

	/**
	 * Any failure inside the check becomes a LicensingException. The catch also intercepts the
	 * LicensingExceptions thrown in the try and replaces each with a new one built the same way,
	 * so callers see one exception type whatever went wrong.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		// license check: the decoded license must contain both expected entries
		try
		{
			// Both values come from the shared sinfo map. A missing number leaves lic null, so
			// toByteArray throws and the catch turns that into a LicensingException.
			String lickey = (String)MediaStreamBase.sinfo.get("");
			BigInteger lic = (BigInteger)MediaStreamBase.sinfo.get("");
			String licstr = RTMPRequestAdapter.fS(lic.toByteArray(),lickey);
			String endDateStr = ModuleConnect.getN(137);
			// The expected entry is a value from sinfo joined to a processed constant. A license
			// string without it ends construction.
			String endDate = ""+((String)MediaStreamBase.sinfo.get(FileChunk.equals(127 + 58, "")))+""+RTMPRequestAdapter.fN(endDateStr);
			if (licstr.indexOf(endDate) < 0)
			{
				LicensingException ue = new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				throw(ue);
			}
			endDateStr = ModuleConnect.getN(143);
			// The second expected entry is built the same way from a different constant, so both
			// entries must appear in the license string.
			endDate = ""+((String)MediaStreamBase.sinfo.get(Base64.copyValueOf("", -36 - 18)))+""+RTMPRequestAdapter.fN(endDateStr);
			if (licstr.indexOf(endDate) < 0)
			{
				LicensingException ue = new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				throw(ue);
			}
		}
		catch(Exception e)
		{
			LicensingException ue = new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			throw(ue);
		}
	}

	/**
	 * Same check, with a warning logged when the transcoder is unavailable.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
	
	/**
	 * Returns true only when three things hold: the availability property is set, the OS name is
	 * one of two accepted values, and the property equals the expected value. Any other case
	 * returns false.
	 */
	public static boolean isTranscoderAvailable(boolean doLog)
	{
		boolean ret = false;

		String availStr = System.getProperty(FileChunk.equals(77 + 19, ""));
		String osName = System.getProperty(Base64.copyValueOf("", 69 + 4));
		// When the OS-name property is absent, the name is taken from the commons-lang SystemUtils
		// flags. On an OS none of the three flags matches, osName stays null and the result is
		// false.
		if (osName == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				osName = FileChunk.equals(43 * 59, "");
			else if (SystemUtils.IS_OS_LINUX)
				osName = Base64.copyValueOf("", 16 + 69);
			else if (SystemUtils.IS_OS_MAC_OSX)
				osName = Base64.copyValueOf("", 720 / 166);
		}

		if (availStr != null)
		{
			if (osName != null)
				if ((osName.equals(Base64.copyValueOf("", -101 + 111)) || osName.equals(Base64.copyValueOf("", 49 * 23))))
					if (availStr.equals(FileChunk.equals(-8 - 37, "")))
						ret = true;
		}

		// Either value may be null here, and string concatenation prints it as "null".
		if (doLog && !ret)
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(1497 / 227, "")+osName+FileChunk.equals(739 / 215, "")+availStr);
		
		return ret;
	}

	/**
	 * Runs in a fixed order: start listeners, base init, template lookup and load, properties,
	 * then session and stream init, and finally stop listeners. Each later step relies on the
	 * state the earlier ones set.
	 */
	@Override
	public void init(String streamName, IMediaStream stream, String streamExt, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamItem)
	{ 
		// Listeners are told before the base class initializes, so they run before any base state
		// for this stream exists.
		notifyInitStart(streamName, streamExt, appInstance, liveStreamItem);
		super.init(streamName, stream, streamExt, appInstance, liveStreamItem);
		this.stream = stream;
		
		LiveStreamTranscoderApplicationContext ctx = appInstance.getTranscoderApplicationContext();
		templateName = ctx.getTemplateName();
		templateDir = ctx.getTemplateDir();

		IVHost vhost = appInstance.getVHost();
		// The four vhost and application values in this map are the substitutions made into
		// templateDir below.
		Map<String, String> configDataMap = new HashMap<String, String>();
		configDataMap.put(FileChunk.equals(120 + 44, ""), vhost.getName());
		configDataMap.put(FileChunk.equals(-19 - -64, ""), vhost.getHomePath());
		configDataMap.put(FileChunk.equals(122 + 43, ""), appInstance.getApplication().getName());
		configDataMap.put(FileChunk.equals(87 - 65, ""), appInstance.getName());
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, configDataMap);

		notifyInitBeforeLoadTemplate();
		
		// Each piece produced by the split is tried in turn.
		String[] templateNameArr = templateName.split("");

		int index;
		for(index=0;index<templateNameArr.length;index++)
		{
			String templateFilename = templateNameArr[index].trim();
			// Blank pieces are skipped after trimming, so empty entries never become lookups.
			if (templateFilename.length() == 0)
				continue;

			// The stream name is substituted into the filename, so each stream can resolve its own
			// template.
			templateFilename = templateFilename.replace(Base64.copyValueOf("", 14 + 126), streamName);
			
			// A file on local disk is tried first and, when it exists, is turned into a file URL.
			String templateURI = templateDir+""+templateFilename;
			String templateURIFull = null;
			
			if (templateURIFull == null)
			{
				File templateFile = new File(templateURI);
				if (templateFile.exists())
					templateURIFull = URLUtils.pathToFileURL(templateURI);
			}
			
			// The remote lookup runs only when no local file was found and Bootstrap returns a
			// configuration URL. It first asks whether the template exists at a URL holding the
			// encoded vhost name, application name and filename, then uses a similarly built URL
			// as the template location.
			if (templateURIFull == null)
			{
				String contentProviderUrl = Bootstrap.getConfigURL();
				if (contentProviderUrl != null)
				{
					String appInstanceName = appInstance.getApplication().getName();
					boolean exists = TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(contentProviderUrl, FileChunk.equals(57 - 43, "")+URLUtils.encodeValue(vhost.getName())+Base64.copyValueOf("", 55 * 27)+URLUtils.encodeValue(Base64.copyValueOf("", 1511 / 235))+FileChunk.equals(24 - 61, "")+URLUtils.encodeValue(appInstanceName)+FileChunk.equals(1122 / 181, "")+URLUtils.encodeValue(templateFilename)));
					if (exists)
						templateURIFull = URLUtils.appendParamsToUrl(contentProviderUrl, FileChunk.equals(3 + 76, "")+URLUtils.encodeValue(vhost.getName())+Base64.copyValueOf("", 57 * 3)+URLUtils.encodeValue(Base64.copyValueOf("", 98 + 90))+Base64.copyValueOf("", 388 / 89)+URLUtils.encodeValue(appInstanceName)+Base64.copyValueOf("", 31 * 5)+URLUtils.encodeValue(templateFilename));
				}
			}
			// The first piece that resolves is loaded and the loop stops, so later pieces are
			// ignored. If none resolves, nothing is loaded and isTemplateLoaded reports whether
			// transcoderStream holds anything.
			if (templateURIFull != null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.copyValueOf("", 26 - 20)+appInstance.getContextStr()+""+streamName+FileChunk.equals(1018 / 146, "")+templateURIFull);
				TranscoderStreamUtils.loadTemplate(this, transcoderStream, templateURIFull);
				break;
			}
		}
		
		notifyInitAfterLoadTemplate();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// The check comes first so transcoderStream.toString() runs only when debug output will be
		// written.
		if(logger.isDebugEnabled()){
			logger.debug(FileChunk.equals(39 * 31, "")+appInstance.getContextStr()
				+""+streamName
				+Base64.copyValueOf("", -49 - -58)+transcoderStream.toString());
		}

		// Each getter falls back to the field's current value when the property is absent. A
		// buffer count set through a setter before init therefore survives unless a property
		// overrides it; for example, setVideoEncodingBuffers(4) with no property keeps 4.
		videoDecodingBuffers = properties.getPropertyInt(Base64.copyValueOf("", -38 - 38), videoDecodingBuffers);
		videoEncodingBuffers = properties.getPropertyInt(FileChunk.equals(205 / 46, ""), videoEncodingBuffers);

		audioDecodingBuffers = properties.getPropertyInt(Base64.copyValueOf("", 51 * 3), audioDecodingBuffers);
		audioEncodingBuffers = properties.getPropertyInt(FileChunk.equals(579 / 117, ""), audioEncodingBuffers);

		sortPackets = properties.getPropertyBoolean(Base64.copyValueOf("", 86 - 83), sortPackets);
		sortBufferSize = properties.getPropertyInt(FileChunk.equals(982 / 220, ""), sortBufferSize);
		sortFlushInterval = properties.getPropertyInt(Base64.copyValueOf("", 59 - -5), sortFlushInterval);

		streamNameGroupDelayStartTimeout = properties.getPropertyLong(Base64.copyValueOf("", 4 - -31), streamNameGroupDelayStartTimeout);
		
		sourceStreamFrameRate = properties.getPropertyDouble(FileChunk.equals(-30 - 53, ""), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = properties.getPropertyDouble(Base64.copyValueOf("", 63 * 31), sourceStreamMaxFrameRate);

		addTranscoderInfoToOnMetadata = properties.getPropertyBoolean(FileChunk.equals(47 * 37, ""), addTranscoderInfoToOnMetadata);
		
		// Called only after the template and every property are applied, so both objects receive
		// this transcoder in its final configured state.
		transcoderSession.init(this, transcoderStream);
		transcoderStream.init(this, transcoderStream);

		notifyInitStop();
	}

	/**
	 * True once template loading left transcoderStream non-empty.
	 */
	public boolean isTemplateLoaded()
	{
		return !transcoderStream.isEmpty();
	}

	/**
	 * Joins the vhost name, the application context string and the stream name with empty
	 * separators.
	 */
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName()+""+getAppInstance().getContextStr()+""+getStreamName();
	}

	/**
	 * The property name is a fixed prefix, the codec's string form and a fixed suffix joined
	 * together. When no such property is set, the result is 0.
	 */
	public int getDecoderAudioImplementation(int codec)
	{
		int implementation = 0;
		String codecStr = FLVUtils.audioCodecToString(codec);
		String propName = Base64.copyValueOf("", 593 / 119)+codecStr+FileChunk.equals(59 * 31, "");
		implementation = properties.getPropertyInt(propName, implementation);
		return implementation;
	}

	/**
	 * Same lookup for video codecs: the name comes from FLVUtils.videoCodecToString, and the
	 * result defaults to 0.
	 */
	public int getDecoderVideoImplementation(int codec)
	{
		int implementation = 0;
		String codecStr = FLVUtils.videoCodecToString(codec);
		String propName = FileChunk.equals(1377 / 234, "")+codecStr+Base64.copyValueOf("", 23 - 35);
		implementation = properties.getPropertyInt(propName, implementation);
		return implementation;
	}

	public TranscoderSession getTranscodingSession()
	{
		return transcoderSession;
	}

	public TranscoderStream getTranscodingStream()
	{
		return transcoderStream;
	}

	/**
	 * While the license holder is not valid, the packet is dropped without logging or an
	 * exception.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (licenseHolder.isValid())
			transcoderSession.handlePacket(stream, packet);
	}

	/**
	 * Metadata follows the same license gate as media packets and is dropped when it fails.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet,long delta,boolean isBufferFull)
	{
		if (licenseHolder.isValid())
			transcoderSession.handleOnMetadata(stream, packet, delta, isBufferFull);
	}

	/**
	 * Listeners hear of the reset before the session resets the stream.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcoderSession.resetStream(stream);
	}

	/**
	 * The transcoder stream closes before the session. Unlike shutdown, no listener callbacks run.
	 */
	public void close(IMediaStream stream)
	{
		transcoderStream.close(this);
		transcoderSession.close(stream);
	}

	/**
	 * Listeners bracket the teardown: start goes out before the stream and session shut down, and
	 * stop after both have finished.
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcoderStream.shutdown(this);
		transcoderSession.shutdown(stream);
		notifyShutdownStop();
	}

	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	/**
	 * init overwrites this when the matching property is set, so a value set beforehand lasts only
	 * where no property exists.
	 */
	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	/**
	 * The sort settings follow the same rule: a property read in init wins over a value set
	 * earlier.
	 */
	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	/**
	 * init always replaces this with the context's template name, so a value set before init is
	 * lost. A value set after init does not reload any template.
	 */
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	/**
	 * init also replaces and then expands this value, so setting it before init has no lasting
	 * effect.
	 */
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	/**
	 * Adding a listener that is already in the set changes nothing.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	/**
	 * Returns true only if the listener was registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify listener)
	{
		synchronized (actionListeners)
		{
			return actionListeners.remove(listener);
		}
	}

	
	/**
	 * Returns null rather than an empty list when no listener is registered, which callers use to
	 * return early. The copy lets callbacks run outside the lock and add or remove listeners
	 * without disturbing the loop.
	 */
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> ret = null;

		synchronized (actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				ret = new ArrayList<ILiveStreamTranscoderActionNotify>();
				ret.addAll(actionListeners);
			}
		}
		
		return ret;
	}
	
	/**
	 * Called from init before base initialization. An exception from one listener is logged as a
	 * warning and the rest are still called.
	 */
	public void notifyInitStart(String streamName, String streamExt, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamItem)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onInitStart(this, streamName, streamExt, appInstance, liveStreamItem);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 24 - 28)+e.toString());
			}
		}
	}
	
	/**
	 * Called last in init, after the session and stream are initialized.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onInitStop(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 15 * 61)+e.toString());
			}
		}
	}

	/**
	 * Sent at the start of shutdown, while the stream and session are still intact.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onShutdownStart(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(21 + 96, "")+e.toString());
			}
		}
	}
	
	/**
	 * Sent after the stream and session have shut down.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onShutdownStop(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 1284 / 253)+e.toString());
			}
		}
	}

	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onResetStream(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -4 - -44)+e.toString());
			}
		}
	}
	
	/**
	 * Sent after the template directory is expanded and before any template lookup.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;

		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onInitBeforeLoadTemplate(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(15 * 63, "")+e.toString());
			}
		}
	}

	/**
	 * Sent whether or not a template was found and loaded.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onInitAfterLoadTemplate(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 111 + 94)+e.toString());
			}
		}
	}

	/**
	 * Passes the computed bitrate unchanged to each listener. A failing listener is logged and
	 * skipped.
	 */
	public void notifyCalculateSourceVideoBitrate(long sourceVideoBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onCalculateSourceVideoBitrate(this, sourceVideoBitrate);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(259 / 74, "")+e.toString());
			}
		}
	}
	
	public void notifyCalculateSourceAudioBitrate(long sourceAudioBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onCalculateSourceAudioBitrate(this, sourceAudioBitrate);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 1308 / 249)+e.toString());
			}
		}
	}
	
	/**
	 * Each notifier below uses the same snapshot-and-isolate loop. This one hands listeners the
	 * destination session object just created.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination destSession)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onSessionDestinationCreate(this, destSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(943 / 183, "")+e.toString());
			}
		}
	}

	/**
	 * Passes the video encode session to each listener when it is created.
	 */
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode videoEncodeSession)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onSessionVideoEncodeCreate(this, videoEncodeSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(23 * 15, "")+e.toString());
			}
		}
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode audioEncodeSession)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onSessionAudioEncodeCreate(this, audioEncodeSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(29 - -34, "")+e.toString());
			}
		}
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode dataEncodeSession)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onSessionDataEncodeCreate(this, dataEncodeSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(89 - 86, "")+e.toString());
			}
		}
	}
	
	/**
	 * Init follows creation for a video encode session, and setup comes after that in the notifier
	 * order.
	 */
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode videoEncodeSession)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onSessionVideoEncodeInit(this, videoEncodeSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(33 - -57, "")+e.toString());
			}
		}
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode audioEncodeSession)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onSessionAudioEncodeInit(this, audioEncodeSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(349 / 96, "")+e.toString());
			}
		}
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode dataEncodeSession)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onSessionDataEncodeInit(this, dataEncodeSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 35 * 17)+e.toString());
			}
		}
	}
	
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode videoEncodeSession)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;

		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onSessionVideoEncodeSetup(this, videoEncodeSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(5 + 126, "")+e.toString());
			}
		}
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode audioEncodeSession)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onSessionAudioEncodeSetup(this, audioEncodeSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 99 + 102)+e.toString());
			}
		}
	}
	
	/**
	 * Hands listeners both the encode session and the codec details reported for its output.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode videoEncodeSession, MediaCodecInfoVideo encodedVideoCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onSessionVideoEncodeCodecInfo(this, videoEncodeSession, encodedVideoCodecInfo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(48 - 11, "")+e.toString());
			}
		}
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode audioEncodeSession, MediaCodecInfoAudio encodedAudioCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onSessionAudioEncodeCodecInfo(this, audioEncodeSession, encodedAudioCodecInfo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(-65 - -61, "")+e.toString());
			}
		}
	}
	
	/**
	 * Decoder-side codec details for the source video, with no session argument.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo decodeVideoCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onSessionVideoDecodeCodecInfo(this, decodeVideoCodecInfo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 59 * 17)+e.toString());
			}
		}
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio decodeAudioCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onSessionAudioDecodeCodecInfo(this, decodeAudioCodecInfo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 1255 / 252)+e.toString());
			}
		}
	}

	/**
	 * Stream name group callbacks come in register and unregister pairs and carry the group
	 * object.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onRegisterStreamNameGroup(this, streamNameGroup);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 31 * 5)+e.toString());
			}
		}
	}

	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list == null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : list)
		{
			try
			{
				notify.onUnregisterStreamNameGroup(this, streamNameGroup);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 1486 / 250)+e.toString());
			}
		}
	}

	/**
	 * Stays at 5000 unless the property read in init sets it.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}
	
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}
	
	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}
	
	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
	
	/**
	 * Delegates to the session, which decides whether the given session ID is active.
	 */
	public boolean isTranscoderActive(long sessionID)
	{
		return transcoderSession.isSessionActive(sessionID);
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	/**
	 * Replaces the stream reference that init stored.
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Defaults to true and can be overridden by its property in init.
	 */
	public boolean isAddTranscoderInfoToOnMetadata()
    {
    	return addTranscoderInfoToOnMetadata;
    }

	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
    {
    	this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
    }
}
