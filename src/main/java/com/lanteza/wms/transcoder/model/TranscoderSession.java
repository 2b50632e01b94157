/*
 * Runs one live transcoding session. init reads behind-filter settings, creates the native
 * instance and starts an optional packet sorter. It then builds, for each enabled destination, a
 * session destination, its video, audio and data encoder workers and a sort-adder worker, and adds
 * shared decoders and a scaler only when some destination needs them. handlePacket and
 * handleOnMetadata initialise destinations on their first call, learn the source codecs and
 * bitrate, feed timecodes to the sorter, and pass media to the decoder workers and data to the
 * data encoders. About once a second updateBehindFilter averages how long queued packets have
 * waited and raises or lowers frame dropping. Bitrate, codec, counter and last-received fields are
 * shared across threads under one lock, and shutdown drains workers before destroying the native
 * instance and the destinations.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Top-level coordinator for livestream transcoding.
 *
 * <p>{@code TranscoderSession} wires together all per-session resources:
 * the native encoder instance, the packet sorter, decoder/encoder
 * worker threads, destination output streams, and the behind-filter that
 * drops frames when the transcoder falls behind real-time.</p>
 */
public class TranscoderSession
{

	/**
	 * Video drop levels, ordered from least to most dropping. updateBehindFilter picks one by
	 * comparing the averaged wait against thresholds 1 to 5. It then turns the level into a
	 * decoder filter value and a per-encode skip count; level 255 maps to decoder filter 255.
	 */
	public static final int BEHINDFILTER_VIDEO_ALL		= 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME	= 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME	= 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME	= 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY	= 4;
	public static final int BEHINDFILTER_VIDEO_OFF		= 255;
	
	/**
	 * Audio has only these two levels, and audioBehindFilterThreshold alone switches between them.
	 */
	public static final int BEHINDFILTER_AUDIO_ALL		= 0;
	public static final int BEHINDFILTER_AUDIO_OFF		= 255;

	/**
	 * Indexes into the array returned by getEncoderCounts. That array is created with length 3, so
	 * TOTAL equals its size and only the first three values are used as slots.
	 */
	public static final int TRANSCODERCOUNT_AUDIO		= 0;
	public static final int TRANSCODERCOUNT_VIDEO		= 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO	= 2;
	public static final int TRANSCODERCOUNT_TOTAL		= 3;
	
    /**
     * Monitor for the source bitrate and codec fields, the packet counters, the last-received
     * timecode and the session timeout. Getters copy these values out under it, so callers on
     * other threads read a consistent value.
     */
    private Object                                  lock				= new Object();
    /**
     * Milliseconds that shutdownWorkers(true) keeps polling for workers to stop before giving up.
     */
    private int                                     waitForShutdownTimeout		= 3000;
    /**
     * Wrapper for every native call; each call passes nativeObj as the instance handle.
     */
    private TranscoderSessionNative                 nativeSession                   = new TranscoderSessionNative();

    private LiveStreamTranscoder                    liveStreamTranscoder            = null;
    /**
     * Handle returned by createInstance. Zero means there is no native instance; shutdown resets
     * it to zero after destroying the instance.
     */
    private long                                    nativeObj                       = 0;

    private TranscoderStream                        transcoderStream                = null;
    private TranscoderWorkerVideoDecoder            videoDecoderWorker              = null;
    private TranscoderWorkerVideoScaler             videoScalerWorker               = null;
    private TranscoderWorkerAudioDecoder            audioDecoderWorker              = null;
    /**
     * These maps are keyed by destination name. init fills them, and the public accessors below
     * read them under each map's own monitor.
     */
    private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers           = new HashMap<String, TranscoderWorkerVideoEncoder>();
    private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers           = new HashMap<String, TranscoderWorkerAudioEncoder>();
    private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers          = new HashMap<String, TranscoderWorkerDataEncoder>();
    private Map<String, TranscoderWorkerSortAdder> sortAdderWorkers             = new HashMap<String, TranscoderWorkerSortAdder>();
    private Map<String, TranscoderSessionDestination> sessionDestinations       = new HashMap<String, TranscoderSessionDestination>();

    private TranscoderSessionVideo                  sessionVideo                    = new TranscoderSessionVideo();
    private TranscoderSessionAudio                  sessionAudio                    = new TranscoderSessionAudio();
    private TranscoderSessionData                   sessionData                     = new TranscoderSessionData();

    /**
     * Stays true until the first handlePacket or handleOnMetadata call runs initDestinations, so
     * destinations are initialised with the live stream object rather than during init.
     */
    private boolean                                 destinationsPending             = true;

    private TranscoderPacketSorterSession packetSorter         = null;

    /**
     * A value of -1 means no sample has been taken yet, so the first updateBehindFilter call
     * samples at once; after that, samples are at least behindFilterInterval milliseconds apart.
     */
    private long                                    behindFilterTime                = -1;
    private long                                    behindFilterInterval             = 1000;
    /**
     * Ring buffer of the last five wait samples, with their running sum and the total number of
     * samples ever taken; the count selects the slot to overwrite.
     */
    private long[]                                  behindFilterSamples              = new long[5];
    private long                                    behindFilterSum                 = 0;
    private long                                    behindFilterSampleCount         = 0;

	/**
	 * When true, updateBehindFilter still advances behindFilterTime but never samples or changes
	 * levels.
	 */
	private boolean									behindFilterOff                 = false;

    /**
     * Thresholds, in milliseconds of average packet wait, for video levels 1 to 5 and for turning
     * audio off. init can override each one from properties, and a value of zero or less disables
     * that level.
     */
    private int                                     behindFilterThreshold1           = 1500;
    private int                                     behindFilterThreshold2           = 2500;
    private int                                     behindFilterThreshold3           = 3500;
    private int                                     behindFilterThreshold4           = 4000;
    private int                                     behindFilterThreshold5           = 6000;
    private int                                     audioBehindFilterThreshold       = 6000;

    
	/**
	 * Measures source bitrates from packets until it stops calculating. Stream metadata or the RTP
	 * track can stop it early through extractStreamInfo.
	 */
	private TranscoderSessionBitrateCalculator	bitrateCalculator = new TranscoderSessionBitrateCalculator(); 
	private int                                     videoBehindFilterLevel           = BEHINDFILTER_VIDEO_ALL;
    private int                                     audioBehindFilterLevel           = BEHINDFILTER_AUDIO_ALL;
    
	private boolean									active                           = true;
    /**
     * These hold -1 until a bitrate is learned; the matching Available flag marks that a value has
     * been set.
     */
    private long                                    sourceVideoBitrate               = -1;
    private long                                    sourceAudioBitrate               = -1;

    private boolean                                 sourceVideoBitrateAvailable      = false;
    private boolean                                 sourceAudioBitrateAvailable      = false;

    /**
     * Codec ids stay -1 until handlePacket learns them. Once a field is set it is never read from
     * the stream again.
     */
    private int                                     sourceAudioCodec                = -1;
    private int                                     sourceVideoCodec                = -1;

	/**
	 * Starting true means a warning is still allowed. checkCodecSupported clears each flag after
	 * its first warning, so each kind is warned about at most once per session.
	 */
	private boolean									audioCodecWarned                 = true;
    private boolean                                 videoCodecWarned                 = true;
    /**
     * Maps a key made of a context type and index to extra text that doNativeLogging appends to
     * the context of native log lines.
     */
    private Map<String,String> logContextMap                   = new HashMap<String,String>();
    
    private long mediaPacketsAudioProcessed = 0;
    private long mediaPacketsVideoProcessed = 0;
    /**
     * A value of -1 means no decoded media has been seen, and isSessionActive returns false until
     * it is touched.
     */
    private long mediaPacketsLastReceivedTimecode = -1;
    /**
     * Window in milliseconds within which the last media packet must fall for isSessionActive to
     * report true.
     */
    private long sessionActiveTimeout = 500;

    // cycles the behind-filter sample through all thresholds when enabled
    int                                             behindFilterCycleMs              = 20000;
    /**
     * Cycle state: the start of the current step and the step counter. These are used only when
     * behindFilterCycleMode is true.
     */
    long                                            behindFilterCycleStart           = -1;
    int                                             behindFilterCycleIndex           = 0;
    boolean                                         behindFilterCycleMode            = false;
    
    /**
     * The init.
     *
     * @param liveStreamTranscoder the live stream transcoder
     * @param transcoderStream the transcoder stream
     */
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
    {

        // Keeps both references before any later step needs them. The bitrate calculator is
        // initialised first so the first packets can already be measured.
        this.liveStreamTranscoder = liveStreamTranscoder;
        this.transcoderStream = transcoderStream;
        bitrateCalculator.init(liveStreamTranscoder,transcoderStream);

        // Each property read uses the field's current value as its default, so a missing property
        // keeps the built-in threshold.
        WMSProperties props = liveStreamTranscoder.getProperties();
        this.behindFilterOff = props.getPropertyBoolean(FileChunk.equals(57 * 5, ""), behindFilterOff);
        this.behindFilterThreshold1 = props.getPropertyInt(Base64.copyValueOf("", -8 - -46), behindFilterThreshold1);
        this.behindFilterThreshold2 = props.getPropertyInt(Base64.copyValueOf("", 447 / 88), behindFilterThreshold2);
        this.behindFilterThreshold3 = props.getPropertyInt(Base64.copyValueOf("", 446 / 79), behindFilterThreshold3);
        this.behindFilterThreshold4 = props.getPropertyInt(Base64.copyValueOf("", 31 * 51), behindFilterThreshold4);
        this.behindFilterThreshold5 = props.getPropertyInt(FileChunk.equals(26 - -49, ""), behindFilterThreshold5);
        this.audioBehindFilterThreshold = props.getPropertyInt(Base64.copyValueOf("", 21 * 27), audioBehindFilterThreshold);

		try
		{
			// A failed creation returns 0 rather than stopping init; later native calls still
			// receive this handle.
			nativeObj = nativeSession.createInstance();
			// Drains native log output right after creation, so messages from instance setup reach
			// the server log early.
			doNativeLogging();

			// With no instance the license exchange is skipped and only a warning is logged.
			// Session setup still continues below.
			if (nativeObj==0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 115 + 49));
			else
			{

				// Builds a string from two entries of MediaStreamBase.sinfo passed through
				// RTMPRequestAdapter.fS. It then builds the expected value from another sinfo
				// entry followed by RTMPRequestAdapter.fN applied to ModuleConnect.getN(147).
				String customer = (String)MediaStreamBase.sinfo.get("");
				String licenseString = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),customer);
				
				String configLicense = ""+(String)MediaStreamBase.sinfo.get(FileChunk.equals(53 - -16, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147));
				 
				// The challenge is answered only when that expected value appears anywhere in the
				// built string; otherwise the native instance never receives a response.
				if (licenseString.indexOf(configLicense)>=0)
				{
					TranscoderLongByReference challenge = new TranscoderLongByReference();
					nativeSession.getLicenseChallenge(nativeObj, challenge);
				
					byte[] challengeSecret0 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte[] challengeSecret = BufferUtils.longToByteArray(challenge.value);

					// Two bytes of the 8-byte challenge pick the starting offsets into the
					// challenge itself and into the 16-byte value decoded from hex.
					int idx0 = challengeSecret[3]&0xFF;
					int idx1 = challengeSecret[5]&0xFF;

					// Sixteen rounds over an 8-byte array wrap with mod 8, so every challenge byte
					// is XORed twice. Example: with idx0 = 3 and idx1 = 5, round 0 updates byte 3
					// using key byte 5, and round 8 updates byte 3 again using key byte 13.
					for(int i=0; i<16; i++)
						challengeSecret[(idx0+i)%8] = (byte)(challengeSecret[(idx0+i)%8] ^ challengeSecret0[(idx1+i)%16]);
					
					// The mixed bytes are packed back into a long and handed to the native
					// instance as its response.
					nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(challengeSecret));
				}
			}
		}
		catch(Exception e)
		{
			// Any failure in native setup or the exchange is logged and printed, and init
			// continues with the sorter and destinations.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 70 + 63)+e.toString());
			e.printStackTrace();
		}
		
        // The sorter thread starts before any destination exists, so it is running by the time the
        // first packets arrive.
        startPacketSorter();

        List<TranscoderStreamDestination> destinationList = transcoderStream.getDestinations();

        int videoEncoderCount = 0;
        int audioEncoderCount = 0;
        int dataEncoderCount = 0;

        Iterator<TranscoderStreamDestination> destinationIter = destinationList.iterator();
        
        // Collects the fourcc of every enabled video destination, so the code after the loop can
        // tell whether they all share one codec.
        Set<Integer> passthroughCodecs = new HashSet<Integer>();
        
		while(destinationIter.hasNext())
        {
            TranscoderStreamDestination transcoderStreamDestination = destinationIter.next();

            if(!transcoderStreamDestination.isEnable())
                continue;
            
            // Disabled destinations get nothing. For each enabled one, its session destination is
            // stored by name, and a later destination with the same name replaces the earlier
            // entry in every map here.
            TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, transcoderStreamDestination);
            sessionDestinations.put(transcoderStreamDestination.getName(),sessionDestination);
            liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);
            
            TranscoderStreamDestinationVideo transcoderStreamDestinationVideo =  transcoderStreamDestination.getVideo();
            if(transcoderStreamDestinationVideo != null)
            {
				TranscoderWorkerVideoEncoder videoEncoderWorker = new TranscoderWorkerVideoEncoder();
				videoEncoderWorkers.put(transcoderStreamDestination.getName(),videoEncoderWorker);

				TranscoderSessionVideoEncode encode = sessionVideo.addEncodeSession(transcoderStreamDestination.getName());
				// The encode session shares its worker's lock, so the session and the worker
				// synchronise on the same object.
				encode.setLock(videoEncoderWorker.getLock());
				
				passthroughCodecs.add(new Integer(transcoderStreamDestinationVideo.getFourcc()));
				
                videoEncoderCount++;

                liveStreamTranscoder.notifySessionVideoEncodeCreate(encode);
            }

            // AUDIO
            if(transcoderStreamDestination.getAudio() != null)
            {
				TranscoderWorkerAudioEncoder audioEncoderWorker = new TranscoderWorkerAudioEncoder();
				audioEncoderWorkers.put(transcoderStreamDestination.getName(),audioEncoderWorker);

				TranscoderSessionAudioEncode encode = sessionAudio.addEncodeSession(transcoderStreamDestination.getName());
				encode.setLock(audioEncoderWorker.getLock());
				
                audioEncoderCount++;

                liveStreamTranscoder.notifySessionAudioEncodeCreate(encode);
            }

            // DATA
            if(transcoderStreamDestination.getData()  != null)
            {
				TranscoderWorkerDataEncoder dataEncoderWorker = new TranscoderWorkerDataEncoder();
				dataEncoderWorkers.put(transcoderStreamDestination.getName(),dataEncoderWorker);

				TranscoderSessionDataEncode encode = sessionData.addEncodeSession(transcoderStreamDestination.getName());
				encode.setLock(dataEncoderWorker.getLock());
                dataEncoderCount++;

                liveStreamTranscoder.notifySessionDataEncodeCreate(encode);
            }

            // A sort-adder worker is created for every enabled destination, whether or not it has
            // video, audio or data.
            TranscoderWorkerSortAdder sortAdderWorker = new TranscoderWorkerSortAdder();
            sortAdderWorkers.put(transcoderStreamDestination.getName(),sortAdderWorker);
        }
		
		// The source video fourcc is overwritten only when all enabled video destinations name
		// exactly one distinct fourcc. Two destinations with the same fourcc give a set of size 1;
		// two different ones, or no video destinations, leave the source untouched.
		if (passthroughCodecs.size()==1)
		{
			int fourcc = -1;
			
			// The set has one element here, so the loop just extracts it.
			for(Integer fcc : passthroughCodecs)		// ONLY 1.. but because its a set
				fourcc = fcc;
			
			// One specific fourcc value is swapped for another before it is stored on the source.
			if (fourcc == 842094158)
				fourcc = 842094169;
			
			TranscoderStreamSource transcoderStreamSource = transcoderStream.getSource();
			TranscoderStreamSourceVideo transcoderStreamSourceVideo = transcoderStreamSource.getVideo();
			transcoderStreamSourceVideo.setFourcc(fourcc);
		}

	    TranscoderStreamSource transcoderStreamSource = transcoderStream.getSource();
	    TranscoderStreamSourceVideo transcoderStreamSourceVideo = transcoderStreamSource.getVideo();
	    TranscoderStreamSourceAudio transcoderStreamSourceAudio = transcoderStreamSource.getAudio();

	    // Buffer totals and the counts of true and pass-through encodes are pushed into the video
	    // and audio sessions before any worker is initialised.
	    sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
	    sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
	    sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
	    sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());

	    sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
	    sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
	    sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());
		
        // The video decoder and scaler are created only when at least one destination encodes
        // video and the source has video. Without them, handlePacket drops video packets after
        // feeding the sorter.
        if(videoEncoderCount>0)
        {
            // decoder/scaler
        	if (transcoderStreamSourceVideo!=null)
        	{
				videoDecoderWorker = new TranscoderWorkerVideoDecoder();
				videoScalerWorker = new TranscoderWorkerVideoScaler();
	
	            videoDecoderWorker.init(liveStreamTranscoder,transcoderStreamSourceVideo);
	            videoScalerWorker.init(liveStreamTranscoder,transcoderStreamSourceVideo);
        	}
       }
		
        // The audio decoder follows the same rule for audio. Without it, audio packets are not
        // counted and not decoded.
        if(audioEncoderCount>0)
        {
            // audio decoder
        	if (transcoderStreamSourceAudio!=null)
        	{
				audioDecoderWorker = new TranscoderWorkerAudioDecoder();
	            audioDecoderWorker.init(liveStreamTranscoder,transcoderStreamSourceAudio);
        	}
		}

		// Second pass over the same list. Encoder and sort-adder workers are initialised only now,
		// after the shared decoders exist, and each init is announced to liveStreamTranscoder.
		destinationIter = destinationList.iterator();
		while(destinationIter.hasNext())
        {
            TranscoderStreamDestination transcoderStreamDestination = destinationIter.next();

            if(!transcoderStreamDestination.isEnable())
                continue;

            // VIDEO
            TranscoderStreamDestinationVideo transcoderStreamDestinationVideo =  transcoderStreamDestination.getVideo();
            if(transcoderStreamDestinationVideo != null)
            {
            	TranscoderWorkerVideoEncoder videoEncoderWorker = videoEncoderWorkers.get(transcoderStreamDestination.getName());
				if (videoEncoderWorker!=null)
					videoEncoderWorker.init(liveStreamTranscoder,transcoderStreamDestinationVideo);

				liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(transcoderStreamDestination.getName()));
            }

            // AUDIO
            TranscoderStreamDestinationAudio transcoderStreamDestinationAudio = transcoderStreamDestination.getAudio();
            if(transcoderStreamDestinationAudio != null)
            {
				TranscoderWorkerAudioEncoder audioEncoderWorker = audioEncoderWorkers.get(transcoderStreamDestination.getName());
				if (audioEncoderWorker!=null)
					audioEncoderWorker.init(liveStreamTranscoder,transcoderStreamDestinationAudio);

				liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(transcoderStreamDestination.getName()));
            }

            // DATA
            TranscoderStreamDestinationData transcoderStreamDestinationData = transcoderStreamDestination.getData();
            if(transcoderStreamDestinationData != null)
            {
            	TranscoderWorkerDataEncoder dataEncoderWorker = dataEncoderWorkers.get(transcoderStreamDestination.getName());
				if (dataEncoderWorker!=null)
					dataEncoderWorker.init(liveStreamTranscoder,transcoderStreamDestinationData);

				liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(transcoderStreamDestination.getName()));
            }

            TranscoderWorkerSortAdder sortAdderWorker = sortAdderWorkers.get(transcoderStreamDestination.getName());
            if (sortAdderWorker!=null)
            	sortAdderWorker.init(liveStreamTranscoder,transcoderStreamDestination);
        }

		// Drains any native log statements produced while the workers were initialised.
		doNativeLogging();
		
		// If the stream is already attached, its metadata or RTP track may give the source
		// bitrates now, before any packet arrives.
		IMediaStream stream = liveStreamTranscoder.getStream();
		
		// try getting out info from current stream and or rtp track
		if (stream!=null)
		{
			extractStreamInfo(stream);
		}
	}

    /**
     * Do native logging.
     */
	public void doNativeLogging()
    {
		// Pulls pending statements from the native instance, fills in a context string, and sends
		// each one to the server logger at the matching level.
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
        nativeSession.getLogStatements(nativeObj, logStatements);

        if (logStatements.size()>0)
        {
    		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);

    		Iterator<TranscoderLogStatement> logStatementsIterator = logStatements.iterator();
    		while(logStatementsIterator.hasNext())
    		{
    			TranscoderLogStatement logStatement = logStatementsIterator.next();

    			// This default context is used for statements whose contextType is negative.
    			String contextStr = Base64.copyValueOf("", 45 * 37);

    			if (logStatement.contextType>=0)
    			{
 				
    				contextStr = liveStreamTranscoder.getContextStr();
    				
    				Object contextObj = null;
	    			// The key is the decimal digits of the type followed by those of the index;
	    			// for example, type 2 and index 3 look up "23". A registered entry is appended
	    			// to the transcoder's context string.
	    			String mapKey = logStatement.contextType+""+logStatement.contextIndex;
	    			String mappedContextStr;
    				
    				// The map is locked because addLogContextMap may add entries from other
    				// threads while this method runs.
    				synchronized(logContextMap)
    				{
	    				mappedContextStr = logContextMap.get(mapKey);
    				}

    				if (mappedContextStr!=null)
	    				contextStr = contextStr+""+mappedContextStr;
    			}
                // A fixed prefix is added, and a placeholder inside the native text is replaced by
                // the context string built above.
                logStatement.statement = FileChunk.equals(-66 - -13, "")+logStatement.statement.replace(FileChunk.equals(294 / 46, ""), contextStr);

                // Levels 1 to 5 map to debug, info, warn, error and fatal. Statements with any
                // other level are dropped silently.
                switch(logStatement.level)
                {
                    case 1:{
                        logger.debug(logStatement.statement);
                        break;
                    }
                    case 2:{
                        logger.info(logStatement.statement);
                        break;
                    }
                    case 3:{
                        logger.warn(logStatement.statement);
                        break;
                    }
                    case 4:{
                        logger.error(logStatement.statement);
                        break;
                    }
                    case 5:{
                        logger.fatal(logStatement.statement);
                        break;
                    }
                }
    		}
        }
    }

	
	/**
     * Gets the lock.
     *
     * @return the lock
     */
	public Object getLock()
	{
		return lock;
	}

	/**
     * Start packet sorter.
     */
	private final void startPacketSorter()
	{
		// The sorter is created only when the transcoder is set to sort packets; otherwise
		// packetSorter stays null, and every sorter call elsewhere is skipped.
		if (liveStreamTranscoder.isSortPackets())
		{
			String contextStr = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();

			packetSorter = new TranscoderPacketSorterSession(this);
			packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
			packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
			packetSorter.setSorterName(contextStr);
			packetSorter.setName(Base64.copyValueOf("", 312 / 68)+contextStr);
			// Runs as a daemon thread, so it does not keep the JVM alive if shutdown is never
			// reached.
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}
	
    /**
     * Stop packet sorter.
     */
	private final void stopPacketSorter()
	{
		// Does nothing when the sorter was never started.
		if (packetSorter!=null)
			packetSorter.shutdown();
	}
	
    /**
     * Inits the destinations.
     *
     * @param stream the stream
     */
    private final void initDestinations(IMediaStream stream)
    {
    	// Initialises every session destination with the live stream. An exception from one
    	// destination skips the rest and reaches the caller, which logs it.
    	Iterator<TranscoderSessionDestination> destinationIterator = sessionDestinations.values().iterator();
    	while(destinationIterator.hasNext())
    	{
    		TranscoderSessionDestination destination = destinationIterator.next();
    		destination.init(stream);
    	}
	}
	
	/**
     * Shutdown destinations.
     */
	private final void shutdownDestinations()
    {
    	// Calls shutdown on every session destination; exceptions are not caught here.
    	Iterator<TranscoderSessionDestination> destinationIterator = sessionDestinations.values().iterator();
    	while(destinationIterator.hasNext())
    	{
    		TranscoderSessionDestination destination = destinationIterator.next();
    		destination.shutdown();
    	}
	}

    /**
     * Reset destinations.
     */
	private final void resetDestinations()
	{
    	// Calls reset on every destination, for resetStream; the first exception stops the loop.
    	Iterator<TranscoderSessionDestination> destinationIterator = sessionDestinations.values().iterator();
    	while(destinationIterator.hasNext())
    	{
    		TranscoderSessionDestination destination = destinationIterator.next();
    		destination.reset();
    	}
	}
	
	/**
	 * Close destinations.
	 */
	private final void closeDestinations()
	{
    	// Calls close on every destination, for close(stream); the first exception stops the loop.
    	Iterator<TranscoderSessionDestination> destinationIterator = sessionDestinations.values().iterator();
    	while(destinationIterator.hasNext())
    	{
    		TranscoderSessionDestination destination = destinationIterator.next();
    		destination.close();
    	}
	}

    /**
     * Handle on metadata.
     *
     * @param stream the stream
     * @param packet the packet
     * @param timecode the timecode
     * @param updateMode the update mode
     */
    public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean updateMode)
    {
        // Destinations are initialised on whichever arrives first, metadata or a packet.
        if(destinationsPending)
        {
            try
            {
                initDestinations(stream);
			} 
            catch (Exception e) 
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 334 / 111)+e.toString());
			}
            // The flag is cleared even when initialisation failed, so initialisation is never
            // retried.
            destinationsPending = false;
        } 
        
		// Metadata timecodes go to the sorter as data submissions, like data packets do in
		// handlePacket.
		if (packetSorter!=null)
			packetSorter.addDataSubmitTimecode(timecode);
		
		calculateBitrate(stream, packet);
		
        // Bitrate is measured before the metadata is passed through to the data encoders.
        encodeOnMetadataPacket(stream, packet, timecode, updateMode);
    }

    /**
     * Check codec supported.
     *
     * @param packet the packet
     * @return true, if successful
     */
    private final boolean checkCodecSupported(AMFPacket packet)
    {
		// Decides whether a packet's codec can be handled, warning once per kind for unsupported
		// media.
		boolean supported = false;
    	
		// Types 15 and 18 always count as supported, and any type not listed returns false without
		// a warning.
		switch(packet.getType())
		{
			case 15:
			case 18:
			{
				supported = true;
				break;
			}

			case 8:
			{
				int audioCodec = FLVUtils.getAudioCodec(packet);
				// Only these five audio codec ids from FLVUtils.getAudioCodec are accepted.
				supported = (audioCodec==10 ||
						audioCodec==2 ||
						audioCodec==11 ||
						audioCodec==7 ||
						audioCodec==8);
				
				// Empty packets never trigger a warning, since their codec field may not be
				// meaningful.
				if (packet.getSize()>0)
				{
					if (!supported && audioCodecWarned)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -17 - 20)+liveStreamTranscoder.getAppInstance().getContextStr()
						+Base64.copyValueOf("", 3 - 45)+FLVUtils.audioCodecToString(audioCodec));
					    audioCodecWarned = false;
					}
				}
				break;
			}
			case 9:
			{
				int videoCodec = FLVUtils.getVideoCodec(packet);
				// Only these four video codec ids are accepted; the warning logic matches the
				// audio case.
				supported = videoCodec==7 || videoCodec==10 || videoCodec==11 || videoCodec==9;
				
				if (packet.getSize()>0)
				{
					if (!supported && videoCodecWarned)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 891 / 187)+liveStreamTranscoder.getAppInstance().getContextStr()
						+Base64.copyValueOf("", 23 - 43)+FLVUtils.videoCodecToString(videoCodec));
					    videoCodecWarned = false;
					}
				}
				break;
			}
		}
    	
    	return supported;
    }
	
	/**
	 * Extract stream info.
	 *
	 * @param stream the stream
	 */
	public void extractStreamInfo(IMediaStream stream)
	{
        // These local flags make metadata win over the RTP track within one call. A kind that
        // metadata supplies is not overwritten from RTP.
        boolean hadAudio = false;
        boolean hadVideo= false;
        
        // The larger of the audio and video timecodes, clamped to 0 when both are negative, is the
        // start time passed to the metadata provider.
        long maxTimecode = Math.max(stream.getAudioTC(), stream.getVideoTC());  
        if (maxTimecode<0)
        	maxTimecode = 0;
        
        // try getting info from onMetadata
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider!=null)
		{
			List<AMFPacket> packetList = new ArrayList<AMFPacket>();
			// The provider adds its onStart packets to the list, and only the first one is parsed
			// as onMetadata.
			metaDataProvider.onStreamStart(packetList, maxTimecode);
			if (packetList.size()>0)
			{
				OnMetadataBasic metaData = FLVUtils.getOnMetadataData(packetList.get(0));
				if (metaData!=null)
				{
			        if (metaData.audiodatarate>0 && !hadAudio)
			        {
			        	synchronized(this.lock)
			        	{
			        		// Metadata rates are multiplied by 1024 and stored as int; for
			        		// example, a videodatarate of 800 becomes 819200.
			        		this.sourceAudioBitrate = (int)(metaData.audiodatarate*1024);
			        		this.sourceAudioBitrateAvailable = true;
			        	}
			        	
						// The listener is notified outside the lock, using the value just stored.
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(this.getSourceAudioBitrate());
			        	
			        	hadAudio = true;
			        }
			        
			        if (metaData.videodatarate>0 && !hadVideo)
			        {
			        	synchronized(this.lock)
			        	{
	        				this.sourceVideoBitrate = (int)(metaData.videodatarate*1024);
		        			this.sourceVideoBitrateAvailable = true;
		        		}
			        	
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(this.getSourceVideoBitrate());
			        	
			        	hadVideo = true;
			        }
				}
			}
		}			
		
        // try getting info from RTP Track
        RTPStream rtpStream = stream.getRTPStream();
        if (rtpStream != null)
        {
            RTPTrack videoTrack = rtpStream.getVideoTrack();
            if (videoTrack != null)
            {
                int videoBitrate = videoTrack.getBitrate();
                // RTP track bitrates are stored as given, with no scaling, and only for a kind
                // that metadata did not already supply in this call.
                if (videoBitrate>0 && !hadVideo)
                {
                    synchronized(this.lock)
                    {
                        this.sourceVideoBitrate = videoBitrate;
                        this.sourceVideoBitrateAvailable = true;
                    }

                    liveStreamTranscoder.notifyCalculateSourceVideoBitrate(this.getSourceVideoBitrate());

                    hadVideo = true;
                }
            }
            RTPTrack audioTrack = rtpStream.getAudioTrack();
            if (audioTrack != null)
            {
                int audioBitrate = audioTrack.getBitrate();
                if (audioBitrate>0 && !hadAudio)
                {
                    synchronized(this.lock)
                    {
                        this.sourceAudioBitrate = audioBitrate;
                        this.sourceAudioBitrateAvailable = true;
                    }

                    liveStreamTranscoder.notifyCalculateSourceAudioBitrate(this.getSourceAudioBitrate());

                    hadAudio = true;
                }
            }
        }
        
        // Once both bitrates are known from either source, packet-based measurement is stopped.
        if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
        	bitrateCalculator.setCalculating(false);
	}
	
	/**
	 * Calculate bitrate.
	 *
	 * @param stream the stream
	 * @param packet the packet
	 */
	public void calculateBitrate(IMediaStream stream, AMFPacket packet)
	{
		// Feeds packets to the calculator only while it is still calculating. When it finishes,
		// the measured value is copied only into bitrates that are not yet known. For example, if
		// metadata already gave the video bitrate, only the audio value is taken from the
		// calculator.
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream,packet);
			if (!bitrateCalculator.isCalculating())
			{
				boolean notifyVideo = false;
				boolean notifyAudio = false;

				synchronized(this.lock)
				{
					if (!sourceVideoBitrateAvailable)
					{
						this.sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						this.sourceVideoBitrateAvailable = true;
						notifyVideo = true;
					}

					if (!sourceAudioBitrateAvailable)
					{
						this.sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						this.sourceAudioBitrateAvailable = true;
						notifyAudio = true;
					}
				}
					
				// The notifications happen after the lock is released, so listener callbacks never
				// run while holding it.
				if (notifyVideo)
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(this.getSourceVideoBitrate());

				if (notifyAudio)
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(this.getSourceAudioBitrate());
			}
		}
	}
	
	/**
	 * Handle packet.
	 *
	 * @param stream the stream
	 * @param packet the packet
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
    	// Called here only for its warnings; handlePacket does not use the result and still
    	// processes the packet.
    	checkCodecSupported(packet);
    	
        if(destinationsPending)
        {
            try
            {
                initDestinations(stream);
            } catch (Exception e) 
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 47 - -49)+e.toString());
            }
            destinationsPending = false;
        }
        
        // One timestamp is used both for the behind-filter check and for the last-received time.
        long systime = System.currentTimeMillis();
    	updateBehindFilter(systime);

    	int type = packet.getType();
    	
    	synchronized(lock)
    	{
	        // The codec announced at publish time is preferred. If it is unknown, the codec is
	        // read from the packet only when the packet type matches, and the field stays -1 until
	        // one of these yields a value.
	        if (sourceAudioCodec==-1)
	        {
	        	int streamSourceAudioCodec = stream.getPublishAudioCodecId();
	        	
	        	if (streamSourceAudioCodec==-1)
	        	{
	        		if (type==8)
	        		{
	        			streamSourceAudioCodec = FLVUtils.getAudioCodec(packet);
	        		}
	        	}
	        	
	        	if (streamSourceAudioCodec!=-1)
		        	sourceAudioCodec = streamSourceAudioCodec;
	        }
	        
	        if (sourceVideoCodec==-1)
	        {
	        	int streamSourceVideoCodec = stream.getPublishVideoCodecId();
	        	
	        	if (streamSourceVideoCodec==-1)
	        	{
	        		if (type==9)
	        		{
	        			streamSourceVideoCodec = FLVUtils.getVideoCodec(packet);
	        		}
	        	}

	        	if (streamSourceVideoCodec!=-1)
	        		sourceVideoCodec = streamSourceVideoCodec;
	        }
    	}

		calculateBitrate(stream, packet);
    	
        try
        {
        	long timecode;
			// Types 15 and 18 go to the data encoders, 8 to the audio decoder and 9 to the video
			// decoder; every routed type first reports its absolute timecode to the sorter.
			switch(type)
			{
				case 15:
				case 18:
					{
						timecode = packet.getAbsTimecode();
						
						if (packetSorter!=null)
							packetSorter.addDataSubmitTimecode(timecode);
						
						encodeDataPacket(stream, packet);
						break;
					}

				case 8:
					{
						timecode = packet.getAbsTimecode();

						if (packetSorter!=null)
							packetSorter.addAudioSubmitTimecode(timecode);

						// Counters and the last-received time change only when a decoder exists,
						// so isSessionActive reflects media that is actually being decoded.
						if (audioDecoderWorker!=null)
						{
							incMediaPacketsAudioProcessed();
							touchMediaPacketsReceived(systime);

							audioDecoderWorker.handlePacket(stream, packet);
						}
						break;
					}

				case 9:
					{
						timecode = packet.getAbsTimecode();

						if (packetSorter!=null)
							packetSorter.addVideoSubmitTimecode(timecode);

						if (videoDecoderWorker!=null)
						{
							incMediaPacketsVideoProcessed();
							touchMediaPacketsReceived(systime);

							videoDecoderWorker.handlePacket(stream, packet);
						}
						break;
					}
			}
		}
        catch (Exception e)
        {
    		// Any failure while routing is logged together with the packet type and does not
    		// propagate to the caller.
    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(5 * 49, "")+type+FileChunk.equals(47 - 40, "")+e.toString());
		}
	}

	/**
     * Update behind filter.
     *
     * @param systime the systime
     */
    protected void updateBehindFilter(long systime)
    {
    	// Samples at most once per interval. With the default 1000 ms, calls at t=0, 600 and 1001
    	// sample at 0 and 1001 only.
    	if (this.behindFilterTime<0 || (systime-this.behindFilterTime)>this.behindFilterInterval)
    	{
    		this.behindFilterTime = systime;

    		if (!behindFilterOff)
    		{
		        // Long.MAX_VALUE marks that neither the video nor the audio session returned a
		        // packet from peekPacket.
		        long lastTimecode = Long.MAX_VALUE;
		        
		        TranscoderAMFPacketHolder packetHolder = sessionVideo.peekPacket();
		        if (packetHolder!=null && packetHolder.systime<lastTimecode)
		        	lastTimecode = packetHolder.systime;

		        // The earlier systime of the two peeked packets is kept, so the sample measures
		        // the longest current wait.
		        packetHolder = sessionAudio.peekPacket();
		        if (packetHolder!=null && packetHolder.systime<lastTimecode)
		        	lastTimecode = packetHolder.systime;

	    		long sample = 0;

		        // In cycle mode, the measured wait is replaced by a scripted value that steps
		        // through the thresholds every behindFilterCycleMs milliseconds.
		        if (behindFilterCycleMode)
				{
		        	boolean changed = false;
		        	if (behindFilterCycleStart<0)
		        		behindFilterCycleStart = systime;

		        	if ((systime-behindFilterCycleStart)>behindFilterCycleMs)
					{
		        		behindFilterCycleStart = systime; 
		        		behindFilterCycleIndex++;
						changed = true;
					}
					
					// Eleven steps rise from 0 through thresholds 1 to 5 and the audio threshold,
					// then fall back through 4 to 1. For example, step 13 gives 13 mod 11 = 2,
					// which is threshold 2.
					switch((behindFilterCycleIndex)%11)
					{
						case 0: 
							sample = 0;
							break;
						case 1: 
							sample = behindFilterThreshold1;
							break;
						case 2: 
							sample = behindFilterThreshold2;
							break;
						case 3: 
							sample = behindFilterThreshold3;
							break;
						case 4: 
							sample = behindFilterThreshold4;
							break;
						case 5: 
							sample = behindFilterThreshold5;
							break;
						case 6: 
							sample = audioBehindFilterThreshold;
							break;
						case 7: 
							sample = behindFilterThreshold4;
							break;
						case 8: 
							sample = behindFilterThreshold3;
							break;
						case 9: 
							sample = behindFilterThreshold2;
							break;
						case 10: 
							sample = behindFilterThreshold1;
							break;
					}
					
					if (changed)
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.equals(762 / 226, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+FileChunk.equals(44 - -28, "")+sample);
				}
				else
				{
			        // With no queued packets the sample is 0; otherwise it is how many
			        // milliseconds the oldest peeked packet has waited.
			        if (lastTimecode == Long.MAX_VALUE)
			        	sample = 0;
			        else
			        	sample = systime-lastTimecode;
				}
	        
	    		// Ring buffer update: once five samples exist, the slot about to be overwritten is
	    		// removed from the sum first. For example, the sixth sample goes into slot 0 and
	    		// replaces the first sample.
	    		int sampleIndex = (int)(behindFilterSampleCount % behindFilterSamples.length);

		        if (behindFilterSampleCount >= behindFilterSamples.length)
		        	behindFilterSum -= behindFilterSamples[sampleIndex];

		        behindFilterSum += sample;
		        behindFilterSamples[sampleIndex] = sample;
		        behindFilterSampleCount++;

		        // Levels are first evaluated on the sixth sample, so the average always covers
		        // five real samples.
		        if (behindFilterSampleCount > behindFilterSamples.length)
		        {
		        	// Example with the default thresholds: samples 2000, 2600, 2800, 2500 and 2600
		        	// sum to 12500, giving an average of 2500. That reaches threshold 2 but not
		        	// threshold 3 (3500), so the level is SKIP2FRAME.
		        	long behindFilterAvg = behindFilterSum / behindFilterSamples.length;
		        	int newVideoBehindFilter = BEHINDFILTER_VIDEO_ALL;

		        	// The checks run from the highest threshold down, so the most severe level
		        	// that is reached wins, and disabled thresholds are skipped.
		        	if (behindFilterThreshold5>0 && behindFilterAvg>=behindFilterThreshold5)
		        		newVideoBehindFilter = BEHINDFILTER_VIDEO_OFF;
		        	else
		        	if (behindFilterThreshold4>0 && behindFilterAvg>=behindFilterThreshold4)
		        		newVideoBehindFilter = BEHINDFILTER_VIDEO_KEYONLY;
		        	else
		        	if (behindFilterThreshold3>0 && behindFilterAvg>=behindFilterThreshold3)
		        		newVideoBehindFilter = BEHINDFILTER_VIDEO_SKIP4FRAME;
		        	else
		        	if (behindFilterThreshold2>0 && behindFilterAvg>=behindFilterThreshold2)
		        		newVideoBehindFilter = BEHINDFILTER_VIDEO_SKIP2FRAME;
		        	else
		        	if (behindFilterThreshold1>0 && behindFilterAvg>=behindFilterThreshold1)
		        		newVideoBehindFilter = BEHINDFILTER_VIDEO_SKIP1FRAME;
		        	
		        	// The decoder filter and the skip counts are applied and logged only when the
		        	// level changes, not on every sample.
		        	if (newVideoBehindFilter!=videoBehindFilterLevel)
		        	{
		        		switch(newVideoBehindFilter)
		        		{
		        			case BEHINDFILTER_VIDEO_OFF:
		        				sessionVideo.setDecoderFilter(255);
		        				setEncodesSkipFrameCount(0);
		        				break;
		        			case BEHINDFILTER_VIDEO_KEYONLY:
		        				sessionVideo.setDecoderFilter(1);
		        				setEncodesSkipFrameCount(0);
		        				break;
		        			case BEHINDFILTER_VIDEO_SKIP4FRAME:
		        				sessionVideo.setDecoderFilter(0);
		        				setEncodesSkipFrameCount(4);
		        				break;
		        			case BEHINDFILTER_VIDEO_SKIP2FRAME:
		        				sessionVideo.setDecoderFilter(0);
		        				setEncodesSkipFrameCount(2);
		        				break;
		        			case BEHINDFILTER_VIDEO_SKIP1FRAME:
		        				sessionVideo.setDecoderFilter(0);
		        				setEncodesSkipFrameCount(1);
		        				break;
		        			case BEHINDFILTER_VIDEO_ALL:
		        				sessionVideo.setDecoderFilter(0);
		        				setEncodesSkipFrameCount(0);
		        				break;
		        		}
		        		
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.equals(15 + 45, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.copyValueOf("", 7 * 3)+behindFilterLevelName(newVideoBehindFilter));

		        		videoBehindFilterLevel = newVideoBehindFilter;
		       		}

		        	// Audio is either fully on or switched to decoder filter 255 once the average
		        	// reaches audioBehindFilterThreshold.
		        	int newAudioBehindFilter = BEHINDFILTER_AUDIO_ALL;
		        	
		        	if (audioBehindFilterThreshold>0 && behindFilterAvg>=audioBehindFilterThreshold)
		        		newAudioBehindFilter = BEHINDFILTER_AUDIO_OFF;

		        	if (newAudioBehindFilter!=audioBehindFilterLevel)
		        	{
		        		switch(newAudioBehindFilter)
		        		{
		        			case BEHINDFILTER_AUDIO_OFF:
		        				sessionAudio.setDecoderFilter(255);
		        				break;
		        			case BEHINDFILTER_AUDIO_ALL:
		        				sessionAudio.setDecoderFilter(0);
		        				break;
		        		}
		        		
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.equals(26 - 56, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+FileChunk.equals(47 - -49, "")+audioBehindFilterLevelName(newAudioBehindFilter));

		        		audioBehindFilterLevel = newAudioBehindFilter;
		        	}
		        }
    		}
    	}
    }
    
    /**
     * Sets the encodes skip frame count.
     *
     * @param frameCount the new encodes skip frame count
     */
    private final void setEncodesSkipFrameCount(int frameCount)
    {
    	// Applies the same skip count to every video encode session, whatever its destination.
    	Collection<TranscoderSessionVideoEncode> encodes = sessionVideo.getEncodes();
    	
    	Iterator<TranscoderSessionVideoEncode> encodeIterator = encodes.iterator();
    	while(encodeIterator.hasNext())
    	{
    		TranscoderSessionVideoEncode encode = encodeIterator.next();
    		encode.setSkipFrameCount(frameCount);
    	}
    }
    
    /**
     * Returns a readable name for a video level; a value outside the constants keeps the default
     * name.
     */
    private final String behindFilterLevelName(int level)
    {
    	String name = Base64.copyValueOf("", 53 + 63);
    	
    	switch(level)
    	{
    		case BEHINDFILTER_VIDEO_OFF:
    			name = Base64.copyValueOf("", 649 / 105);
    			break;
    		case BEHINDFILTER_VIDEO_KEYONLY:
    			name = FileChunk.equals(380 / 64, "");
    			break;
    		case BEHINDFILTER_VIDEO_SKIP4FRAME:
    			name = Base64.copyValueOf("", 254 / 52);
    			break;
    		case BEHINDFILTER_VIDEO_SKIP2FRAME:
    			name = FileChunk.equals(81 - 20, "");
    			break;
    		case BEHINDFILTER_VIDEO_SKIP1FRAME:
    			name = FileChunk.equals(51 * 55, "");
    			break;
    		case BEHINDFILTER_VIDEO_ALL:
    			name = FileChunk.equals(-72 + 125, "");
    			break;
    	}
    	
    	return name;
    }
    
    /**
     * Returns a readable name for an audio level. It matches the values 255 and 0, which equal the
     * two audio constants.
     */
    private final String audioBehindFilterLevelName(int level)
    {
    	String name = Base64.copyValueOf("", 877 / 225);
    	
    	switch(level)
    	{
    		case BEHINDFILTER_VIDEO_OFF:
    			name = FileChunk.equals(-5 - 16, "");
    			break;
    		case BEHINDFILTER_VIDEO_ALL:
    			name = FileChunk.equals(230 / 47, "");
    			break;
    	}
    	
    	return name;
    }
    
    /**
     * Encode on metadata packet.
     *
     * @param stream the stream
     * @param packet the packet
     * @param timecode the timecode
     * @param updateMode the update mode
     */
    protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket packet, long timecode, boolean updateMode)
    {
    	// Passes onMetadata through to each data encoder that reports itself active, along with
    	// its timecode and update flag.
    	Collection<TranscoderWorkerDataEncoder> encoders = dataEncoderWorkers.values();
    	
    	Iterator<TranscoderWorkerDataEncoder> encodeIterator = encoders.iterator();
    	while(encodeIterator.hasNext())
    	{
    		TranscoderWorkerDataEncoder dataEncodeWorker = encodeIterator.next();

    		if(dataEncodeWorker.isActive())
    			dataEncodeWorker.addPassThroughOnMetadataPacket(packet,timecode,updateMode);
    	}
	}
	
    /**
     * Encode data packet.
     *
     * @param stream the stream
     * @param packet the packet
     */
    protected void encodeDataPacket(IMediaStream stream, AMFPacket packet)
    {
    	// Passes a data packet through to each active data encoder; inactive ones skip it.
    	Collection<TranscoderWorkerDataEncoder> encoders = dataEncoderWorkers.values();
    	
    	Iterator<TranscoderWorkerDataEncoder> encodeIterator = encoders.iterator();
    	while(encodeIterator.hasNext())
    	{
    		TranscoderWorkerDataEncoder dataEncodeWorker = encodeIterator.next();

    		if(dataEncodeWorker.isActive())
    			dataEncodeWorker.addPassThroughPacket(packet);
    	}
	}

	/**
     * Shutdown workers.
     *
     * @param blocking the blocking
     */
    public void shutdownWorkers(boolean blocking)
    {
    	// Deactivates every worker. Only those whose deactivate returns true are waited for.
    	List<ITranscoderWorker> waitWorkerList = new ArrayList<ITranscoderWorker>();
    	
    	if(videoDecoderWorker!=null && videoDecoderWorker.deactivate())
    		waitWorkerList.add(videoDecoderWorker);

    	if(videoScalerWorker!=null && videoScalerWorker.deactivate())
    		waitWorkerList.add(videoScalerWorker);

    	if(audioDecoderWorker!=null && audioDecoderWorker.deactivate())
    		waitWorkerList.add(audioDecoderWorker);

    	Collection<TranscoderWorkerVideoEncoder> videoEncoders = videoEncoderWorkers.values();
    	Iterator<TranscoderWorkerVideoEncoder> videoEncoderIterator = videoEncoders.iterator();
    	while(videoEncoderIterator.hasNext())
    	{
    		TranscoderWorkerVideoEncoder videoEncoderWorker = videoEncoderIterator.next();
	    	if(videoEncoderWorker.deactivate())
	    		waitWorkerList.add(videoEncoderWorker);
    	}
    	
    	Collection<TranscoderWorkerAudioEncoder> audioEncoders = audioEncoderWorkers.values();
    	Iterator<TranscoderWorkerAudioEncoder> audioEncoderIterator = audioEncoders.iterator();
    	while(audioEncoderIterator.hasNext())
    	{
    		TranscoderWorkerAudioEncoder audioEncoderWorker = audioEncoderIterator.next();
	    	if(audioEncoderWorker.deactivate())
	    		waitWorkerList.add(audioEncoderWorker);
    	}
    	
    	Collection<TranscoderWorkerDataEncoder> dataEncoders = dataEncoderWorkers.values();
    	Iterator<TranscoderWorkerDataEncoder> dataEncoderIterator = dataEncoders.iterator();
    	while(dataEncoderIterator.hasNext())
    	{
    		TranscoderWorkerDataEncoder dataEncoderWorker = dataEncoderIterator.next();

    		if(dataEncoderWorker.deactivate())
	    		waitWorkerList.add(dataEncoderWorker);
    	}

    	// Polls until no waited-for worker is running or waitForShutdownTimeout milliseconds have
    	// passed. If the timeout is reached, the workers still running are left as they are.
    	if (blocking && waitWorkerList.size()>0)
    	{
    		long startTime = System.currentTimeMillis();
    		
	    	while(true)
	    	{
	    		// Iterates over a copy because stopped workers are removed from waitWorkerList
	    		// inside the loop.
	    		List<ITranscoderWorker> workerList = new ArrayList<ITranscoderWorker>();
	    		workerList.addAll(waitWorkerList);
	    		
	    		Iterator<ITranscoderWorker> stopWorkerIterator = workerList.iterator();
		    	while(stopWorkerIterator.hasNext())
		    	{
		    		ITranscoderWorker worker = stopWorkerIterator.next();
		    		if (!worker.isRunning())
		    			waitWorkerList.remove(worker);
		    	}
		
		    	long currentTimecode = System.currentTimeMillis();
		    	
		    	// With the default 3000 ms, a worker still running at 3001 ms ends the wait
		    	// anyway.
		    	if ((currentTimecode-startTime)>waitForShutdownTimeout || waitWorkerList.size()<=0)
		    		break;
		    	
		    	try
		    	{
		    		// Sleeps 1 ms between polls; an interrupt or other exception is swallowed and
		    		// polling continues.
		    		Thread.currentThread().sleep(1);
		    	}
		    	catch(Exception e)
		    	{
		    	}
	    	}
	    }
    }

    /**
     * Logs a stop entry, through the video decoder's logger, for each source track and each
     * destination track that has isLogStop set.
     */
    private final void logStopStatus()
    {
    	TranscoderStreamSource transcoderStreamSource = transcoderStream.getSource();
    	
    	if (transcoderStreamSource.getVideo()!=null)
    	{
    		if (transcoderStreamSource.getVideo().isLogStop())
    			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null,null,FileChunk.equals(-15 - 49, ""),"",200,liveStreamTranscoder.getStreamName());
    	}

    	if (transcoderStreamSource.getAudio()!=null)
    	{
    		if (transcoderStreamSource.getAudio().isLogStop())
    			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null,null,Base64.copyValueOf("", -50 - -17),"",200,liveStreamTranscoder.getStreamName());
    	}

    	List<TranscoderStreamDestination> transcoderStreamDestinationList = transcoderStream.getDestinations();
        Iterator<TranscoderStreamDestination> transcoderStreamDestinationIterator = transcoderStreamDestinationList.iterator();
        while(transcoderStreamDestinationIterator.hasNext())
        {
            TranscoderStreamDestination transcoderStreamDestination = transcoderStreamDestinationIterator.next();

        	if (transcoderStreamDestination.getVideo()!=null)
        	{
        		if(transcoderStreamDestination.getVideo().isLogStop())
        		{
        			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.copyValueOf("", 792 / 119)+transcoderStreamDestination.getName()+FileChunk.equals(35 * 39, ""),null,Base64.copyValueOf("", 861 / 190),"",200,liveStreamTranscoder.getStreamName());
        		}
        	}

        	if (transcoderStreamDestination.getAudio()!=null)
        	{
        		if(transcoderStreamDestination.getAudio().isLogStop())
        		{
        			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.copyValueOf("", 77 + 55)+transcoderStreamDestination.getName()+Base64.copyValueOf("", 45 + 39),null,FileChunk.equals(-31 - 20, ""),"",200,liveStreamTranscoder.getStreamName());
        		}
        	}
        }
    }
    
    /**
     * Reset stream.
     *
     * @param stream the stream
     */
    public void resetStream(IMediaStream stream)
    {
    	// Resets every destination and logs any failure, without stopping workers or the native
    	// instance.
    	String contextStr = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"";
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.equals(-8 - -14, "")+contextStr);
        try
        {
        	resetDestinations();
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 55 - 38)+e.toString());
		}
    }
    
    /**
     * Close.
     *
     * @param stream the stream
     */
    public void close(IMediaStream stream)
    {
    	// Closes every destination and logs any failure, without stopping workers or the native
    	// instance.
    	String contextStr = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"";
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.copyValueOf("", -57 - 14)+contextStr);
        try
        {
        	closeDestinations();
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(33 - 2, "")+e.toString());
		}
    }
    
	/**
	 * Shutdown.
	 *
	 * @param stream the stream
	 */
	public void shutdown(IMediaStream stream)
    {
    	// Shutdown order: stop log entries, stop the sorter, wait for the workers to finish their
    	// frames, destroy the native instance, and shut down the destinations last. Each step up
    	// to the native destroy catches its own exception, so a later step still runs.
    	String contextStr = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"";
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.copyValueOf("", 1390 / 208)+contextStr);

		logStopStatus();
		
        try
        {
        	stopPacketSorter();
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(-7 - 51, "")+e.toString());
		}
		
        try
        {
        	// finishes all frames
        	shutdownWorkers(true);
		} 
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(1082 / 189, "")+e.toString());
		}
        
		try
		{
			// Destroys the instance only when the handle is non-zero, then clears it, so a second
			// shutdown does not destroy it again. If destroyInstance throws, the handle is left
			// unchanged.
			if (nativeObj!=0)
				nativeSession.destroyInstance(nativeObj);
			
			nativeObj=0;
		} 
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 380 / 72)+e.toString());
		}

        // Destination shutdown comes last and is not wrapped, so an exception here reaches the
        // caller.
        shutdownDestinations();
	}
	
	/**
	 * Gets the video decoder worker.
	 *
	 * @return the video decoder worker
	 */
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
    {
    	return videoDecoderWorker;
    }

    /**
     * Gets the video scaler worker.
     *
     * @return the video scaler worker
     */
    public TranscoderWorkerVideoScaler getVideoScalerWorker()
    {
    	return videoScalerWorker;
    }

    /**
     * Put video encoder worker.
     *
     * @param name the name
     * @param videoEncoderWorker the video encoder worker
     */
    public void putVideoEncoderWorker(String name,TranscoderWorkerVideoEncoder videoEncoderWorker)
    {
    	// Access is guarded by the map's own monitor, which the other video-encoder accessors also
    	// use.
    	synchronized(videoEncoderWorkers)
    	{
    		videoEncoderWorkers.put(name, videoEncoderWorker);
    	}
    }
    
    /**
     * Gets the video encoder worker.
     *
     * @param name the name
     * @return the video encoder worker
     */
    public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String name)
    {
    	TranscoderWorkerVideoEncoder videoEncoderWorker = null;
    	synchronized(videoEncoderWorkers)
    	{
    		videoEncoderWorker = videoEncoderWorkers.get(name);
    	}
    	return videoEncoderWorker;
    }

    /**
     * Removes the video encoder worker.
     *
     * @param name the name
     * @return the transcoder worker video encoder
     */
    public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String name)
    {
    	TranscoderWorkerVideoEncoder videoEncoderWorker = null;
    	synchronized(videoEncoderWorkers)
    	{
    		videoEncoderWorker = videoEncoderWorkers.remove(name);
    	}
    	return videoEncoderWorker;
    }
    
    /**
     * Gets the video encoder worker names.
     *
     * @return the video encoder worker names
     */
    public Set<String> getVideoEncoderWorkerNames()
    {
    	// Returns a new set copied under the monitor, so callers can iterate while the map
    	// changes.
    	Set<String> videoEncoderWorkerNames = new HashSet<String>();
    	synchronized(videoEncoderWorkers)
    	{
    		videoEncoderWorkerNames.addAll(videoEncoderWorkers.keySet());
    	}
    	return videoEncoderWorkerNames;
    }

    /**
     * Gets the video encoder workers.
     *
     * @return the video encoder workers
     */
    public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
    {
    	// Returns a snapshot list of the workers; adding to or removing from the list does not
    	// change the map.
    	List<TranscoderWorkerVideoEncoder> videoEncoderWorkerList = new ArrayList<TranscoderWorkerVideoEncoder>();
    	synchronized(videoEncoderWorkers)
    	{
    		videoEncoderWorkerList.addAll(videoEncoderWorkers.values());
    	}
    	return videoEncoderWorkerList;
    }
    
	/**
     * Gets the data encoder worker.
     *
     * @param name the name
     * @return the data encoder worker
     */
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
    {
    	TranscoderWorkerDataEncoder dataEncoderWorker = null;
    	synchronized(dataEncoderWorkers)
    	{
    		dataEncoderWorker = dataEncoderWorkers.get(name);
    	}
    	return dataEncoderWorker;
    }

    /**
     * Gets the sort adder worker.
     *
     * @param name the name
     * @return the sort adder worker
     */
    public TranscoderWorkerSortAdder getSortAdderWorker(String name)
    {
    	TranscoderWorkerSortAdder sortAdderWorker = null;
    	synchronized(sortAdderWorkers)
    	{
    		sortAdderWorker = sortAdderWorkers.get(name);
    	}
    	return sortAdderWorker;
    }

	/**
	 * Gets the data encoder workers.
	 *
	 * @return the data encoder workers
	 */
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
    {
    	List<TranscoderWorkerDataEncoder> dataEncoderWorkerList = new ArrayList<TranscoderWorkerDataEncoder>();
    	synchronized(dataEncoderWorkers)
    	{
    		dataEncoderWorkerList.addAll(dataEncoderWorkers.values());
    	}
    	return dataEncoderWorkerList;
    }

    /**
     * Gets the sort adder workers.
     *
     * @return the sort adder workers
     */
    public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
    {
    	List<TranscoderWorkerSortAdder> sortAdderWorkerList = new ArrayList<TranscoderWorkerSortAdder>();
    	synchronized(sortAdderWorkers)
    	{
    		sortAdderWorkerList.addAll(sortAdderWorkers.values());
    	}
    	return sortAdderWorkerList;
    }

    /**
     * Gets the audio encoder workers.
     *
     * @return the audio encoder workers
     */
    public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
    {
    	List<TranscoderWorkerAudioEncoder> audioEncoderWorkerList = new ArrayList<TranscoderWorkerAudioEncoder>();
    	synchronized(audioEncoderWorkers)
    	{
    		audioEncoderWorkerList.addAll(audioEncoderWorkers.values());
    	}
    	return audioEncoderWorkerList;
    }
    
    /**
     * Gets the session destination.
     *
     * @param name the name
     * @return the session destination
     */
    public TranscoderSessionDestination getSessionDestination(String name)
    {
    	TranscoderSessionDestination sessionDestination = null;
    	synchronized(sessionDestinations)
    	{
    		sessionDestination = sessionDestinations.get(name);
    	}
    	return sessionDestination;
    }
	
    /**
     * Removes the session destination.
     *
     * @param name the name
     * @return the transcoder session destination
     */
    public TranscoderSessionDestination removeSessionDestination(String name)
    {
    	TranscoderSessionDestination sessionDestination = null;
    	synchronized(sessionDestinations)
    	{
    		sessionDestination = sessionDestinations.remove(name);
    	}
    	return sessionDestination;
    }
    
    /**
     * Gets the session destination names.
     *
     * @return the session destination names
     */
    public Set<String> getSessionDestinationNames()
    {
    	Set<String> sessionDestinationNames = new HashSet<String>();
    	synchronized(sessionDestinations)
    	{
    		sessionDestinationNames.addAll(sessionDestinations.keySet());
    	}
		return sessionDestinationNames;
	}

    /**
     * Gets the session destinations.
     *
     * @return the session destinations
     */
    public List<TranscoderSessionDestination> getSessionDestinations()
    {
    	List<TranscoderSessionDestination> sessionDestinationList = new ArrayList<TranscoderSessionDestination>();
    	synchronized(sessionDestinations)
    	{
    		sessionDestinationList.addAll(sessionDestinations.values());
    	}
		return sessionDestinationList;
	}

	/**
     * Gets the native obj.
     *
     * @return the native obj
     */
    public long getNativeObj()
	{
		return nativeObj;
	}
	
    /**
     * Gets the native session.
     *
     * @return the native session
     */
    public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	/**
     * Gets the session video.
     *
     * @return the session video
     */
	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

    /**
     * Gets the session audio.
     *
     * @return the session audio
     */
    public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

    /**
     * Gets the session data.
     *
     * @return the session data
     */
    public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

    /**
     * Gets the audio decoder worker.
     *
     * @return the audio decoder worker
     */
    public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
    {
    	return audioDecoderWorker;
    }

	/**
     * Gets the wait for shutdown timeout.
     *
     * @return the wait for shutdown timeout
     */
	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}
	
	/**
     * Sets the wait for shutdown timeout.
     *
     * @param waitForShutdownTimeout the new wait for shutdown timeout
     */
	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}
	
	/**
     * Gets the packet sorter.
     *
     * @return the packet sorter
     */
	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}

    /**
     * Gets the source video bitrate.
     *
     * @return the source video bitrate
     */
    public long getSourceVideoBitrate()
	{
		// Returns -1 until a bitrate is learned; check isSourceVideoBitrateAvailable to tell an
		// unknown rate from a measured one.
		long sourceVideoBitrate = 0;
		
		synchronized(lock)
		{
			sourceVideoBitrate = this.sourceVideoBitrate;
		}
		
		return sourceVideoBitrate;
	}

    /**
     * Gets the source audio bitrate.
     *
     * @return the source audio bitrate
     */
	public long getSourceAudioBitrate()
	{
		long sourceAudioBitrate = 0;
		
		synchronized(lock)
		{
			sourceAudioBitrate = this.sourceAudioBitrate;
		}
		
		return sourceAudioBitrate;
	}
	
    /**
     * Checks if is source video bitrate available.
     *
     * @return true, if is source video bitrate available
     */
    public boolean isSourceVideoBitrateAvailable()
	{
		boolean available = false;
		
		synchronized(lock)
		{
			available = this.sourceVideoBitrateAvailable;
		}
		
		return available;
	}
	
    /**
     * Checks if is source audio bitrate available.
     *
     * @return true, if is source audio bitrate available
     */
    public boolean isSourceAudioBitrateAvailable()
	{
		boolean available = false;
		
		synchronized(lock)
		{
			available = this.sourceAudioBitrateAvailable;
		}
		
		return available;
	}

	/**
     * Gets the source audio codec.
     *
     * @return the source audio codec
     */
	public int getSourceAudioCodec()
	{
		// Returns -1 until handlePacket learns the codec from the stream or a packet.
		int sourceCodec = 0;
		
		synchronized(lock)
		{
			sourceCodec = this.sourceAudioCodec;
		}
		
		return sourceCodec;
	}

    /**
     * Gets the source video codec.
     *
     * @return the source video codec
     */
    public int getSourceVideoCodec()
	{
		int sourceCodec = 0;
		
		synchronized(lock)
		{
			sourceCodec = this.sourceVideoCodec;
		}
		
		return sourceCodec;
	}

	/**
     * Adds the log context map.
     *
     * @param key the key
     * @param value the value
     */
	public void addLogContextMap(String key, String value)
	{
		// Keys should be the context type's digits followed by the index's digits, as
		// doNativeLogging builds them.
		synchronized(logContextMap)
		{
			logContextMap.put(key,value);
		}
	}

	/**
     * Gets the media packets audio processed.
     *
     * @return the media packets audio processed
     */
	public long getMediaPacketsAudioProcessed()
	{
		long count = 0;
		
		synchronized(this.lock)
		{
			count = this.mediaPacketsAudioProcessed;
		}
		
		return count;
	}
	
    /**
     * Inc media packets audio processed.
     *
     * @return the long
     */
    public long incMediaPacketsAudioProcessed()
	{
		// Increments and reads under the lock, so the returned count matches this call's
		// increment.
		long count = 0;
		
		synchronized(this.lock)
		{
			this.mediaPacketsAudioProcessed++;
			count = this.mediaPacketsAudioProcessed;
		}
		
		return count;
	}

    /**
     * Sets the media packets audio processed.
     *
     * @param mediaPacketsAudioProcessed the new media packets audio processed
     */
    public void setMediaPacketsAudioProcessed(long mediaPacketsAudioProcessed)
	{
		synchronized(this.lock)
		{
			this.mediaPacketsAudioProcessed = mediaPacketsAudioProcessed;
		}
	}
	
    /**
     * Gets the media packets video processed.
     *
     * @return the media packets video processed
     */
    public long getMediaPacketsVideoProcessed()
	{
		long count = 0;
		
		synchronized(this.lock)
		{
			count = this.mediaPacketsVideoProcessed;
		}
		
		return count;
	}
	
    /**
     * Inc media packets video processed.
     *
     * @return the long
     */
    public long incMediaPacketsVideoProcessed()
	{
		long count = 0;
		
		synchronized(this.lock)
		{
			this.mediaPacketsVideoProcessed++;
			count = this.mediaPacketsVideoProcessed;
		}
		
		return count;
	}

    /**
     * Sets the media packets video processed.
     *
     * @param mediaPacketsVideoProcessed the new media packets video processed
     */
    public void setMediaPacketsVideoProcessed(long mediaPacketsVideoProcessed)
	{
		synchronized(this.lock)
		{
			this.mediaPacketsVideoProcessed = mediaPacketsVideoProcessed;
		}
	}

	/**
     * Touch media packets received.
     */
	public void touchMediaPacketsReceived()
	{
		// Uses the wall clock, the same base handlePacket passes in, so isSessionActive compares
		// like with like.
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	/**
     * Touch media packets received.
     *
     * @param timecode the timecode
     */
	public void touchMediaPacketsReceived(long timecode)
	{
		synchronized(this.lock)
		{
			this.mediaPacketsLastReceivedTimecode = timecode;
		}
	}
	
	/**
     * Gets the media packets last received timecode.
     *
     * @return the media packets last received timecode
     */
	public long getMediaPacketsLastReceivedTimecode()
	{
		long timecode = -1;
		
		synchronized(this.lock)
		{
			timecode = this.mediaPacketsLastReceivedTimecode;
		}
		
		return timecode;
	}

	/**
     * Sets the media packets last received timecode.
     *
     * @param timecode the new media packets last received timecode
     */
	public void setMediaPacketsLastReceivedTimecode(long timecode)
	{
		synchronized(this.lock)
		{
			this.mediaPacketsLastReceivedTimecode = timecode;
		}
	}

	
	/**
     * Checks if is session active.
     *
     * @param timecode the timecode
     * @return true, if is session active
     */
	public boolean isSessionActive(long timecode)
	{
		// Returns false before any media is touched. Otherwise it checks that the gap is within
		// the timeout: with last = 10000 and the 500 ms default, 10400 gives 400 (true) and 10600
		// gives 600 (false).
		synchronized(this.lock)
		{
			if (mediaPacketsLastReceivedTimecode<0)
				return false;
			
			timecode -= this.mediaPacketsLastReceivedTimecode;
			
			return (timecode<=this.sessionActiveTimeout);
		}
	}
	
	/**
	 * Gets the session active timeout.
	 *
	 * @return the session active timeout
	 */
	public long getSessionActiveTimeout()
	{
		synchronized(this.lock)
		{
			return this.sessionActiveTimeout;
		}
	}
	
    /**
     * Sets the session active timeout.
     *
     * @param timeout the new session active timeout
     */
    public void setSessionActiveTimeout(long timeout)
	{
		synchronized(this.lock)
		{
			this.sessionActiveTimeout = timeout;
		}
	}
	
	/**
     * Gets the destination count.
     *
     * @return the destination count
     */
	public int getDestinationCount()
	{
		int count = 0;
		
		synchronized(sessionDestinations)
    	{
    		count = sessionDestinations.size();
    	}
		
		return count;
	}
	
	/**
     * Gets the encoder counts.
     *
     * @return the encoder counts
     */
	public int[] getEncoderCounts()
	{
		// Counts destinations by which encoders are in use. Names are copied first so that
		// isEncoderInUse runs outside any lock.
		int counts[] = new int[3];
		
		List<String> destinationIds = new ArrayList<String>();
    	synchronized(sessionDestinations)
    	{
    		destinationIds.addAll(sessionDestinations.keySet());
    	}
		
		for(String key : destinationIds)
		{
			TranscoderWorkerAudioEncoder audioEncoderWorker = null;
			TranscoderWorkerVideoEncoder videoEncoderWorker = null;
	    	synchronized(sessionDestinations)
	    	{
	    		audioEncoderWorker = audioEncoderWorkers.get(key);
	    		videoEncoderWorker = videoEncoderWorkers.get(key);
	    	}
	    	
	    	boolean isAudioInUse = false;
			if (audioEncoderWorker!=null)
				isAudioInUse = audioEncoderWorker.isEncoderInUse();

			boolean isVideoInUse = false;
			if (videoEncoderWorker!=null)
				isVideoInUse = videoEncoderWorker.isEncoderInUse();
			
			// Each destination counts in at most one slot: audio and video together take the
			// combined slot, one alone takes its own slot, and neither is not counted.
			if (isAudioInUse && isVideoInUse)
				counts[TRANSCODERCOUNT_AUDIOVIDEO]++;
			else
			if (isAudioInUse)
				counts[TRANSCODERCOUNT_AUDIO]++;
			else
			if (isVideoInUse)
				counts[TRANSCODERCOUNT_VIDEO]++;
		}
		
		return counts;
	}
	
	/**
     * Gets the live stream transcoder.
     *
     * @return the live stream transcoder
     */
	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}
	
}
