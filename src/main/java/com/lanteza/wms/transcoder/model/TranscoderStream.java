/*
 * Holds one transcoder stream's configuration: a single source, a set of named output
 * destinations, and name groups whose lifetime follows init and shutdown. Destinations live in a
 * HashMap that every accessor and counting method locks on. Readers that need to iterate get
 * copied lists or sets, so they can loop without holding the lock. The four counting methods split
 * destinations by whether their audio or video track exists and is pass-through, and toString
 * renders the source followed by every destination. Shared constants define placeholder tokens,
 * sentinel codec values, implementation IDs, frame-fit modes and FOURCC pixel formats for the
 * destination classes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";

	/**
	 * Each placeholder wraps its name in ${...}, so STREAMNAME_PLACEHOLDER is the literal text
	 * ${SourceStreamName}.
	 */
	public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";

	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * Keyed by destination name; putting an existing name replaces the earlier destination. All
	 * access synchronizes on this map itself.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();

	/**
	 * Only the name groups are initialised here; the source and destinations stay as the caller
	 * populated them.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream streamConfig)
	{
		nameGroups.init(liveStreamTranscoder, streamConfig);
	}
	
	/**
	 * Looks only at destinations, so a stream with a source but no outputs still counts as empty.
	 */
	public boolean isEmpty()
	{
		return destinations.size()==0 ? true : false;
	}
	
	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}
	
	/**
	 * Negative sentinel codec values; TranscoderStreamDestination compares a track's codec against
	 * these to report pass-through or disabled tracks.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;

	/**
	 * Skips destinations with no audio, so this plus getCountOfTrueAudioEncodes can be less than
	 * the destination count. Example: A (pass-through audio), B (encoded audio) and C (no audio)
	 * give 1 here and 1 from the true-encode count.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		// Held for the whole loop so a concurrent put or remove cannot disturb the key iteration.
		synchronized(this.destinations)
		{
			Iterator<String> iter = this.destinations.keySet().iterator(); 
			while(iter.hasNext())
			{
				String name = iter.next();
				TranscoderStreamDestination destination = this.destinations.get(name);
				TranscoderStreamDestinationAudio destAudio = destination.getAudio();
				if (destAudio==null || !destAudio.isPassThrough())
					continue;
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Among destinations that have audio, counts each one whose audio is not pass-through.
	 */
	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
		synchronized(this.destinations)
		{
			Iterator<String> iter = this.destinations.keySet().iterator(); 
			while(iter.hasNext())
			{
				String name = iter.next();
				TranscoderStreamDestination destination = this.destinations.get(name);
				TranscoderStreamDestinationAudio destAudio = destination.getAudio();
				if (destAudio==null || destAudio.isPassThrough())
					continue;
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Same rule as the pass-through audio count, applied to each destination's video track.
	 */
	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		synchronized(this.destinations)
		{
			Iterator<String> iter = this.destinations.keySet().iterator(); 
			while(iter.hasNext())
			{
				String name = iter.next();
				TranscoderStreamDestination destination = this.destinations.get(name);
				TranscoderStreamDestinationVideo destVideo = destination.getVideo();
				if (destVideo==null || !destVideo.isPassThrough())
					continue;
				count++;
			}
		}
		
		return count;
	}
	
	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		synchronized(this.destinations)
		{
			Iterator<String> iter = this.destinations.keySet().iterator(); 
			while(iter.hasNext())
			{
				String name = iter.next();
				TranscoderStreamDestination destination = this.destinations.get(name);
				TranscoderStreamDestinationVideo destVideo = destination.getVideo();
				if (destVideo==null || destVideo.isPassThrough())
					continue;
				count++;
			}
		}
		
		return count;
	}
	
	public TranscoderStreamSource getSource()
	{
		return this.source;
	}
	
	public void putDestination(String name, TranscoderStreamDestination destination)
	{
		synchronized(this.destinations)
		{
			this.destinations.put(name, destination);
		}
	}

	public TranscoderStreamDestination getDestination(String name)
	{
		synchronized(this.destinations)
		{
			return this.destinations.get(name);
		}
	}

	public TranscoderStreamDestination removeDestination(String name)
	{
		synchronized(this.destinations)
		{
			return this.destinations.remove(name);
		}
	}
	
	/**
	 * Returns a fresh HashSet copy, so callers can iterate or change it without the lock and
	 * without affecting the map.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(this.destinations)
		{
			names.addAll(this.destinations.keySet());
		}
		
		return names;
	}
	
	/**
	 * Snapshot in HashMap order; later puts or removes do not show in the returned list.
	 */
	public List<TranscoderStreamDestination> getDestinations()
	{
	    List<TranscoderStreamDestination> dests = new ArrayList<TranscoderStreamDestination>();
		synchronized(this.destinations)
		{
		    dests.addAll(this.destinations.values());
		}
		
		return dests;
	}
	
	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	
	/**
	 * Encoder and decoder IDs share numbers but not meanings: 2 is NVIDIA CUDA as an encoder value
	 * and QuickSync software decode as a decoder value.
	 */
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = ENCODING_IMPLEMENTATION_DEFAULT;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;	// Intel QuickSync
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;	// NVIDIA CUDA
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;		// OpenCL
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;	// New Intel QuickSync
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;	// New NVIDIA CUDA
	
	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = ENCODING_IMPLEMENTATION_DEFAULT;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;	// Intel QuickSync
	/**
	 * Same value as DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC, so code cannot tell the two
	 * apart.
	 */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC;	// Alias for Intel QuickSync
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;	// Intel QuickSync (software decode only)

	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = ENCODING_IMPLEMENTATION_DEFAULT;

	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = ENCODING_IMPLEMENTATION_DEFAULT;

	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6; 

	/**
	 * Packs four ASCII characters with the first in the lowest byte: 'Y' 0x59, 'V' 0x56, '1' 0x31,
	 * '2' 0x32 give 0x32315659.
	 */
	public static final int FOURCC_YV12 = ('2'<<24)|('1'<<16)|('V'<<8)|('Y'); // define yuv 420 planar video format

	public static final int FOURCC_I420 = ('0'<<24)|('2'<<16)|('4'<<8)|('I'); // define yuv 420 planar video format
	
	public static final int FOURCC_NV12 = ('2'<<24)|('1'<<16)|('V'<<8)|('N'); // NV12 video format

	public static final int FOURCC_ARGB = ('B'<<24)|('G'<<16)|('R'<<8)|('A'); // ARGB 32 bits per pixel
	public static final int FOURCC_BGRA = ('A'<<24)|('R'<<16)|('G'<<8)|('B'); // BGRA 32 bits per pixel

	public static final int FOURCC_VUYA = ('A'<<24)|('Y'<<16)|('U'<<8)|('V'); // AYUV 32 bits per pixel
	
	@Override
	public String toString()
	{
		// Writes opening text from FileChunk.equals and Base64.copyValueOf, the source's text,
		// more such text, then each destination with a separator before all but the first, ending
		// with a brace.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.equals(15 * 47, ""));		
		sb.append(Base64.copyValueOf("", 322 / 100));
		sb.append(this.source.toString());
		sb.append(Base64.copyValueOf(".!.", 119 + 21));
		sb.append(Base64.copyValueOf("", 9 * 7));
		int count = 0;
		// Iterates a copy from getDestinations, so the map lock is not held while destinations
		// render themselves.
		List<TranscoderStreamDestination> dests = getDestinations();
		Iterator<TranscoderStreamDestination> iter = dests.iterator();
		while(iter.hasNext())
		{
			if (count > 0)
				sb.append(Base64.copyValueOf("0=", 90 + 98));
			
			sb.append(iter.next().toString());
			count++;
		}
		sb.append("}");
		return sb.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return this.nameGroups;
	}
}
