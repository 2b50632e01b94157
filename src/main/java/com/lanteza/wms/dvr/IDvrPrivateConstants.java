package com.lanteza.wms.dvr;

interface IDvrPrivateConstants
{
	public static final String PROPERTY_INTERCEPTOR_CHUNK_DELEGATE = "dvrChunkInterceptorDelegate";
	
	/**
	 * Property: DVR UTC Time Alignment Driver class name to use.<p>
	 * Specify the class name that should be created to analyze packet headers to obtain UTC time information.
	 */
	public final static String PROPERTY_UTC_DELEGATE_CLASS = "dvrUtcTimeDelegate";

	/**
	 * Property: DVR UTC Align Timestamps to Audio <p>
	 * <p>
	 * Example: 
	 * <pre>
	 *  <Property>
	 *   	<Name>dvrUtcAlignToAudio</Name>
	 *   	<Value>true</Value>
	 *   	<Type>Boolean</Type>
	 *   </Property>
	 *</pre>
	 *<p>
	 *The default is true.
	 */
	public final static String PROPERTY_UTC_ALIGN_TO_AUDIO = "dvrUtcAlignToAudio";
	public final static boolean DEFAULT_PROPERTY_UTC_ALIGN_TO_AUDIO = true;

	/**
	 * Property: DVR on ntp failures use the wowza packet arrival time<p>
	 * <p>
	 * Example: 
	 * <pre>
	 *  <Property>
	 *   	<Name>dvrUtcAUseWowzaPacketArrivalTime</Name>
	 *   	<Value>true</Value>
	 *   	<Type>Boolean</Type>
	 *   </Property>
	 *</pre>
	 * <p>
	 * The default is false.
	 */
	public final static String PROPERTY_UTC_USE_WOWZA_PACKET_ARRIVAL = "dvrUtcAUseWowzaPacketArrivalTime";
	public final static boolean DEFAULT_PROPERTY_UTC_USE_WOWZA_PACKET_ARRIVAL = false;
	
	
	
	
	/**
	 * Property: Minimum number of available chunks.<p>
	* <p>
	 * Example: 
	 * <pre>
	 *  <Property>
	 *   	<Name>dvrMinimumAvailableChunks</Name>
	 *   	<Value>3</Value>
	 *   	<Type>Integer</Type>
	 *   </Property>
	 *</pre>
	 */
	public final static String PROPERTY_MINIMUM_AVAILABLE_CHUNKS = "dvrMinimumAvailableChunks";
	public final static int DEFAULT_PROPERTY_MINIMUM_AVAILABLE_CHUNKS = 3;	

	
	/**
	 * Property: Manifest purge cache size. <p>
	 * <p>
	 * Example: 
	 * <pre>
	 *  <Property>
	 *   	<Name>dvrManifestPurgeCacheSize</Name>
	 *   	<Value>10</Value>
	 *   	<Type>Integer</Type>
	 *   </Property>
	 *</pre>
	 */
	public final static String PROPERTY_MANIFEST_PURGE_CACHE_SIZE = "dvrManifestPurgeCacheSize";
	public final static int DEFAULT_PROPERTY_MANIFEST_PURGE_SIZE = 10;
	
	
	
	
	/**
	 * Property: Use an alternate purge controller with the DVR recorder.<p>
	 *<p>
	 *The property value is the name of a class that implements {@link com.lanteza.wms.dvr.IDvrPurgeController}.
	 */
	public final static String PROPERTY_PURGE_CONTROL_CLASS = "dvrPurgeControlClass";
	public final static String DEFAULT_PROPERTY_PURGE_CONTROL_CLASS = ""; 
	
	
	public final static String PROPERTY_MBR_USE_SIMPLEALIGNMENT = "dvrMbrUseSimpleAligner";
	
	
	
	public final static String PROPERTY_MAX_ALLOWABLE_CHUNK_DURATION = "dvrMaxAllowableChunkDuration";	
	public final static int DEFAULT_PROPERTY_MAX_ALLOWABLE_CHUNK_DURATION = 1000 * 60 * 2;
	
	/**
	 * Property: Internal system control for recalculating duration when the audio and video start times differ by more than this value.
	 */
	public final static String PROPERTY_RECALC_DURATION_MAX_AV_DIFFERENCE_TRIGGER = "dvrRecalcDurationMaxAVStartDifference";
	public final static int DEFAULT_PROPERTY_RECALC_DURATION_MAX_AV_DIFFERENCE_TRIGGER = 500;
	
	/**
	 * @see <code>IDvrPrivateConstants.PROPERTY_RECALC_DURATION_MAX_AV_DIFFERENCE_TRIGGER</code>
	 */
	public final static String PROPERTY_RECALC_DURATION_TRIGGER_SIZE = "dvrRecalcDurationMaxChunkSize";
	public final static int DEFAULT_PROPERTY_RECALC_DURATION_TRIGGER_SIZE = 60000;
	
	/**
	 * Property: Max save holder size. <p>
	 */
	public final static String PROPERTY_MAX_SAVE_HOLDER_SIZE = "dvrMaxSaveHolderSize";
	public final static int DEFAULT_PROPERTY_MAX_SAVE_HOLDER_SIZE = 500;

	
	/**
	 * Property: Maximum Time to wait for codecs <p>
	 */
	public final static String PROPERTY_WAIT_FOR_CODEC_TIME = "dvrWaitForCodecTime";
	public final static int DEFAULT_PROPERTY_WAIT_FOR_CODEC_TIME = 8000;

	
	/**
	 * Property: Number of audio track groups <p>
	 */
	public final static String PROPERTY_AUDIO_GROUP_COUNT = "dvrAudioGroupCount";
	public final static int DEFAULT_PROPERTY_AUDIO_GROUP_COUNT = 3;

	
	/**
	 * Default stream idle timeout in milliseconds.
	 */	
	public final static int DEFAULT_PROPERTY_STREAM_IDLE_TIMEOUT = 5 * 60 * 1000;

	
	/**
	 * Default stream startup timeout in milliseconds.
	 */	
	public final static int DEFAULT_PROPERTY_STREAM_STARTUP_TIMEOUT = 1 * 60 * 1000;

	/**
	 * Property name that enables debug logging of the MBR resolver.
	 * @see <code>IDvrPrivateConstants.PROPERTY_DEBUG_MBR_RESOLVER_GAP_DETAILS</code>
	 * @see <code>IDvrPrivateConstants.PROPERTY_DEBUG_MBR_RESOLVER_INTERSECTION_DETAILS</code>
	 */
	public final static String PROPERTY_DEBUG_MBR_RESOLVER = "dvrDebugMbrResolver";

	/**
	 * Property name that enables verbose logging of MBR resolver gap details.
	 */
	public final static String PROPERTY_DEBUG_MBR_RESOLVER_GAP_DETAILS = "dvrDebugMbrResolverGapDetails";

	/**
	 * Property name that enables verbose logging of MBR resolver intersection calculations.
	 */
	public final static String PROPERTY_DEBUG_MBR_RESOLVER_INTERSECTION_DETAILS = "dvrDebugMbrResolverIntersectionDetails";
	
	
	public final static String CHUNK_FILENAME_FORMAT_METADATA = "";
	
	public final static String CHUNK_FILENAME_FORMAT_VIDEO = "";
	public final static String CHUNK_FILENAME_FORMAT_AUDIO = "";
	public final static String CHUNK_FILENAME_FORMAT_DATA = "";
	public final static String CHUNK_FOLDER_FORMAT = "";

}
