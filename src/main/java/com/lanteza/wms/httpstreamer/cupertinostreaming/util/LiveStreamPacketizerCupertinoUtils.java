/*
 * Static helpers used by the live packetizer for HLS-style output. It defines playlist tag strings
 * and placeholder templates for chunk file names and URLs, and converts between stream modes, file
 * extensions and chunk indexes. It also loads a stream's key file into a CupertinoEncInfo and
 * encrypts a chunk's blocks with that key. The rest format durations, resolutions and codec
 * strings. The only shared state is the static initProvider flag, which the first encryptChunk
 * call clears.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * The first encryptChunk call tries to register the BouncyCastle provider. It clears this flag
	 * even if registration fails, so the attempt is made only once.
	 */
	public static boolean initProvider = true;
	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:"+EXTXVERSIONPLACEHOLDER;
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";
	
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public static final String AUDIOONLYPLACHOLDER = "{audioOnly}";
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYSTARTVALUE = "{playStartValue}";
	public static final String PLAYSTARTPLACHOLDER = "{playStartName}={playStartValue}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYDURATIONVALUE = "{playDurationValue}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDurationName}={playDurationValue}";
	public static final String QUERYSTRAUDIOONLYPLACHOLDER = "{query}{audioOnly}";
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	/**
	 * Template for the playlist key tag; the method and key URL placeholders are replaced
	 * elsewhere. ENCKEYSTRWITHIV adds an IV attribute.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\",IV=\"{encIV}\"";
	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	public static final String RESOLUTIONSTR = ",RESOLUTION="+RESOLUTIONWIDTHPLACEHOLDER+"x"+RESOLUTIONHEIGHTPLACEHOLDER;
	public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";
	public static final String BITRATEPLACEHOLDER = "{bitrate}";
	/**
	 * Chunk names follow media name, bitrate, "_", index, extension. chunkFilenameToIndex depends
	 * on the index sitting between the last "_" and the last ".".
	 */
	public static final String FILENAMEPATTERN = MEDIANAMEPLACEHOLDER+BITRATEPLACEHOLDER+"_"+INDEXPLACHOLDER+"{ext}";
	/**
	 * Absolute chunk URL with domain, application, instance and stream; URLPATTERN_RELATIVE keeps
	 * only the filename and query.
	 */
	public static final String URLPATTERN = DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	public static final String ENCMETHOD_DEFAULT = "AES-128";
	public static final String DEFAULT_MEDIANAME = "media";
	public static final String DEFAULT_CHUNKLISTNAME = "chunklist";

	
	/**
	 * Stream modes other than MP3 and AAC fall back to the default extension set first.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String ext = Base64.copyValueOf("", 123 + 41);
		
		switch (streamMode)
		{
		case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
			ext = FileChunk.equals(8 + 26, "");
			break;
		case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
			ext = Base64.copyValueOf("", 39 * 51);
			break;
		}
		
		return ext;
	}
	
	/**
	 * Parses the digits between the last "_" and the last "."; for example, "media_w1_45.ts" gives
	 * 45. Returns -1 if there is no "_", no "." after it, or non-numeric text; the parse exception
	 * is swallowed.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int index = -1;
		
		int startPos = filename.lastIndexOf("_");
		if (startPos >= 0)
		{
			int endPos = filename.lastIndexOf(".");
			if (endPos >= 0 && startPos < endPos)
				try
				{
					index = Integer.parseInt(filename.substring(startPos+1, endPos));
				}
				catch(Exception e)
				{
				}
		}
				
		return index;
	}
	
	/**
	 * Replaces the chunk's block list with encrypted blocks. A null encInfo leaves the chunk
	 * unchanged.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{
		if (encInfo == null)
			return;
		
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(-54 - -6, "") + e.toString());
			}
			initProvider = false;
		}
		
		try
		{
			SecretKeySpec keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.copyValueOf("", 51 - -41));
			
			// use chunk index as IV
			long chunkIndex = chunk.getChunkIndex();
			// 16-byte IV whose first 8 bytes stay zero; the chunk index fills the last 8, so each
			// chunk index gets its own IV.
			byte[] ivBytes = new byte[16];
			BufferUtils.longToByteArray(chunkIndex, ivBytes, 8, 8);
			
			IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
			Cipher cipher = Cipher.getInstance(Base64.copyValueOf("", 20 + 112), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			
			List<LiveStreamingCupertinoBlock> currList = chunk.getBlockList();
			List<LiveStreamingCupertinoBlock> newList = new ArrayList<LiveStreamingCupertinoBlock>();
			int listSize = currList.size();
			int outLen = 0;
			int inLen = 0;
			for (int i = 0; i < listSize; i++)
			{
				LiveStreamingCupertinoBlock block = currList.get(i);
				inLen += block.getLen();
				byte[] outBytes = null;
				
				// Only the last block goes through doFinal, so any final padding is added once at
				// the end of the chunk. An empty block list never reaches doFinal and ends up as
				// an empty list.
				if (i == listSize - 1)
					outBytes = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
				else
					outBytes = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
				
				// update returns null when the input does not yet fill a cipher block; that input
				// is held by the cipher, and no empty block is added.
				if (outBytes != null)
				{
					outLen += outBytes.length;
					LiveStreamingCupertinoBlock newBlock = new LiveStreamingCupertinoBlock(outBytes, 0, outBytes.length);
					newList.add(newBlock);
				}
			}
			
			// Runs only when no exception occurred; on failure the error is logged and the chunk
			// keeps its original blocks.
			chunk.setBlockList(newList);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("", 30 - 60) + e.toString()); 
		}
	}

	/**
	 * Reads the key file in the application's stream key path, named after the stream. A missing
	 * file returns null.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encKey = null;
		byte[] encKeyBytes = null;
		String encUrl = null;
		
		String streamPath = appInstance.getStreamKeyPath();
		File keyFile = new File(streamPath + "/" + streamName + Base64.copyValueOf("", 901 / 181));
		if (keyFile.exists())
		{
			Map<String, String> propsMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			// Tries up to four property names for the key URL; the first non-null value wins.
			encUrl = propsMap.get(FileChunk.equals(97 + 47, ""));
			if (encUrl == null)
			{
				encUrl = propsMap.get(FileChunk.equals(66 + 126, "53+"));
				if (encUrl == null)
				{
					encUrl = propsMap.get(FileChunk.equals(49 - 35, ""));
					if (encUrl == null)
						encUrl = propsMap.get(Base64.copyValueOf("", 72 - 64));
				}
			}
			
			encKey = propsMap.get(Base64.copyValueOf("", 775 / 129));
			if (encKey == null)
				encKey = propsMap.get(FileChunk.equals(48 + 73, ""));
			
			if (encKey != null)
			{
				// Accepts only 32 hex characters (2 × 16 bytes); any other length is logged as a
				// warning and leaves encKeyBytes null.
				if (encKey.length() == 2*CupertinoEncInfo.ENCKEYBYTELENGTH)
					encKeyBytes = BufferUtils.decodeHexString(encKey);
				else
				{
					String warn = FileChunk.equals(6 - -8, "") + keyFile + FileChunk.equals(11 * 23, "") + encKey.length();
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(warn);
				}
			}
		}

		CupertinoEncInfo encInfo = null;
		// Returns null unless both a URL and decoded key bytes were found.
		if (encUrl != null && encKeyBytes != null)
			encInfo = new CupertinoEncInfo(encKey, encKeyBytes, encUrl);
		
		return encInfo;
	}
	
	/**
	 * Rounds to the nearest second and never returns less than 1. For example, 1499 ms gives 1,
	 * 1500 ms gives 2, and 400 ms rounds to 0 and is raised to 1.
	 */
	public static int millisToSecondsDuration(long ms)
	{
		int intDuration = (int) Math.round((double) ms/1000.0);
		if (intDuration <= 0)
			intDuration = 1;
		return intDuration;
	}
	
	/**
	 * Returns null when the codec info is missing or either display dimension is not positive.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo videoCodecInfo)
	{
		String resolutionStr = null;
		if (videoCodecInfo != null)
		{
			int width = videoCodecInfo.getDisplayWidth();
			int height = videoCodecInfo.getDisplayHeight();
			if (width > 0 && height > 0)
				resolutionStr = new StringBuilder().append(width).append("").append(height).toString();
		}
		
		return resolutionStr;
	}
	
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo)
	{
		String codecsStr = null;
		if (audioCodecInfo != null)
		{
			// Codec id 2 always gives the prefix plus the audio object type. Codec id 10 does so
			// only when the object type is positive. Other ids return null.
			switch (audioCodecInfo.getCodecId())
			{
			case 2:
				codecsStr = FileChunk.equals(258 / 76, "") + audioCodecInfo.getAudioObjectType();
				break;
			case 10:
				if (audioCodecInfo.getAudioObjectType() > 0)
					codecsStr = FileChunk.equals(-10 - 55, "") + audioCodecInfo.getAudioObjectType();
				break;
			}
		}
		return codecsStr;
	}
	
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo)
	{
		return codecInfoVideoToCodecsStr(videoCodecInfo, false);
	}
	
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, boolean omitLevel)
	{
		String codecsStr = null;
		if (videoCodecInfo != null)
		{
			// Only codec id 7 produces a string. With omitLevel it is fixed; otherwise profile and
			// level must both be positive, for example profile 66 and level 30 give the prefix
			// followed by "66.30".
			switch (videoCodecInfo.getCodecId())
			{
			case 7:
				if (omitLevel)
					codecsStr = Base64.copyValueOf("", 5 * 45);
				else
				{
					int level = videoCodecInfo.getVideoLevel();
					int profile = videoCodecInfo.getVideoProfile();
					if (profile > 0 && level > 0)
						codecsStr = FileChunk.equals(57 * 17, "")+profile+"."+level;
				}
				break;
			}
		}
		return codecsStr;
	}

	/**
	 * Defaults to mode 1. The extension includes its dot, and both prefix checks run, so the
	 * second check wins if both match.
	 */
	public static int chunkFilenameToStreamMode(String filename)
	{
		int streamMode = 1;

		int extPos = filename.lastIndexOf(".");
		if (extPos >= 0)
			try
			{
				String ext = filename.substring(extPos);
				if (!StringUtils.isEmpty(ext))
				{
					if (ext.startsWith(Base64.copyValueOf("", 45 * 57)))
						streamMode = 3;

					if (ext.startsWith(FileChunk.equals(81 + 125, "")))
						streamMode = 2;
				}
			}
			catch (Exception e)
			{
			}

		return streamMode;
	}

}
