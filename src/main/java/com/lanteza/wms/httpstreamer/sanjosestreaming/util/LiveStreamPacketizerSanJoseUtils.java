/*
 * Collects helpers for the San Jose live packetizer: playlist tag and URL template constants,
 * mapping stream modes to file extensions, recovering a chunk index from its file name, and
 * optional encryption of chunk data. getEncInfo reads a per-stream-group key file and returns a
 * SanJoseEncInfo only when both a key URL and a usable key are found. encryptChunk takes that
 * result and replaces a chunk's blocks with their ciphertext, doing nothing when it is null. The
 * security provider is registered lazily through the shared initProvider flag on the first call
 * that has key information.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	public static final String CRLF_STR = "\n";

    public final static String EMPTYPLAYLISTSTR = "";
    
	public final static String PLAYLISTSTARTSTR="";
	public final static String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
    public final static String PLAYLISTTARGETDURATIONSTR="#EXT-X-TARGETDURATION";
	public final static String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public final static String PLAYLISTITEMSTR = "#EXTINF";
	public final static String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public final static String AVAILABILITYSTR = "";
	public final static String PLAYLISTSTREAMINF = "";

	public final static String SESSIONIDPLACHOLDER = "{session-id}";
	public final static String BITRATEPLACHOLDER = "{bitrate}";
	public final static String KBITRATEPLACHOLDER = "{kbitrate}";
	public final static String BOOTSTRAPIDPLACEHOLDER="{bootstrapId}";

	public final static String QUERYSTRPLACHOLDER="{query}";
	public final static String QUERYHEXSTRPLACHOLDER="{query-hex}";
	public final static String PLAYLISTPLACHOLDER = "playlist_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+".abst"+QUERYSTRPLACHOLDER;
	public final static String PLAYSTARTPLACHOLDER = "{playStart}";
	public final static String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public final static String RANDOMPLACHOLDER = "{randomId}";
	public final static String MEDIAPLACHOLDER = "media"+RANDOMPLACHOLDER+"_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+".abst/";
	public final static String VODMEDIAPLACHOLDER = "media_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+PLAYSTARTPLACHOLDER+PLAYDURATIONPLACHOLDER+".abst/";
	
	public final static String DOMAINPLACHOLDER = "{domain}";
	public final static String APPLICATIONPLACHOLDER = "{application}";
	public final static String APPINSTANCEPLACHOLDER = "{appInstance}";
	public final static String STREAMPLACHOLDER = "{stream}";
	public final static String FILENAMEPLACHOLDER = "{filename}";
	public final static String INDEXPLACHOLDER = "{index}";
	public final static String EXTPLACEHOLDER = "";
	
	public final static String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
    public final static String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public final static String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
    
    // san jose file naming pattern
    public final static String FILENAMEPATTERN = "media_{index}{ext}";
	public final static String URLPATTERN = "http://{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
	public final static String URLPATTERN_RELATIVE = "{filename}?{query}";
    
    public final static String ENCMETHOD_DEFAULT = "AES-128";
	/**
	 * Shared across all callers; encryptChunk clears it after the first registration attempt,
	 * whether or not that attempt succeeded, so registration is tried only once per class load.
	 */
	public static boolean initProvider = true;
	
	/**
	 * Returns the extension for the MP3 or AAC stream modes and a default extension for every
	 * other mode.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String ret = Base64.copyValueOf("{\"$", 87 + 126);
		
		switch(streamMode)
		{
			case LiveStreamPacketizerSanJose.STREAMMODE_MP3:
				ret = Base64.copyValueOf("", 40 - -20);
				break;
			case LiveStreamPacketizerSanJose.STREAMMODE_AAC:
				ret = FileChunk.equals(29 - 39, "");
				break;
		}
		
		return ret;
		
	}
	
	/**
	 * Parses the digits between the last underscore and the last dot, so media_12.ts gives 12.
	 * Returns -1 when either mark is missing, when the underscore follows the last dot (a.b_3
	 * gives -1), or when the text between them is not an integer (media_x.ts and media_.ts).
	 */
	public static int chunkFilenameToIndex(String name)
	{
		int index = -1;
		
		// look for the index
		int indexBegin = name.lastIndexOf("_");
		if (indexBegin >= 0)
		{
			int indexEnd = name.lastIndexOf(".");
			
			if (indexEnd >= 0)
			{
				if (indexBegin < indexEnd)
				{
					String iStr = name.substring(indexBegin + 1, indexEnd);
					try
					{
						index = Integer.parseInt(iStr);
					}
					catch(Exception e)
					{
					}
				}
			}
		}
		return index;
	}
	
	/**
	 * Encrypts the chunk's blocks in order as one continuous cipher stream and swaps in the
	 * ciphertext blocks; with a null encInfo the chunk is untouched. On any failure the error is
	 * logged and the original block list is kept.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo != null)
		{
			if(initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
							FileChunk.equals(60 - 46, "") + e.toString());
				}
				
				initProvider = false;
			}
			
			try
			{
				SecretKeySpec key = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.equals(21 * 43, ""));
				
				long index = chunk.getChunkIndex();
				// The 16-byte IV stays zero in its first 8 bytes and holds the chunk index in the
				// last 8, so each chunk index yields its own IV; for example, index 5 leaves bytes
				// 0-7 zero and writes 5 into bytes 8-15.
				byte iv[] = new byte[16];
				BufferUtils.longToByteArray(index, iv, 8, 8);
				IvParameterSpec ivSpec = new IvParameterSpec(iv);
				
				Cipher cipher = Cipher.getInstance(Base64.copyValueOf("", 25 * 13), "");
				cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
				
				List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
				List<LiveStreamingSanJoseBlock> encBlockList = new ArrayList<LiveStreamingSanJoseBlock>();
				
				byte[] encData = null;
				int blockListSize = blockList.size();
				int encLenSum = 0;
				
				int sumLen = 0;
				for(int i=0;i<blockListSize;i++)
				{
					LiveStreamingSanJoseBlock block = blockList.get(i);
					sumLen += block.getLen();
					encData = null;
					
					// Only the last block calls doFinal, so buffered input is flushed once at the
					// end; an empty block list never reaches doFinal and leaves the chunk with an
					// empty list.
					if (i == (blockListSize - 1))
					{
						encData = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					}
					else
					{
						encData = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
					}
					
					// update can return null when the cipher buffers everything it was given, so
					// output blocks need not line up one-to-one with input blocks.
					if (encData != null)
					{
						encLenSum+=encData.length;
						encBlockList.add(new LiveStreamingSanJoseBlock(encData, 0, encData.length));
					}
				}
				
				chunk.setBlockList(encBlockList);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class)
				.error(FileChunk.equals(37 - -25, "") + e.toString());
			}
		}
	}
	
	/**
	 * Looks for a key file named after streamnamegroup in the application instance's stream key
	 * directory. Returns null if the file is missing, if no URL entry is present, or if the key
	 * entry is absent or not 32 characters long.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamnamegroup)
	{
		String encKeyStr = null;
		byte[] encKeyBytes = null;
		String encKeyUrl = null;
		String encKeyDirPath = appInstance.getStreamKeyPath();
		File encKeyInfoFile = new File(encKeyDirPath + "/" + streamnamegroup + Base64.copyValueOf("", -22 - 32));
		if (encKeyInfoFile.exists())
		{
			Map<String, String> encLines = HTTPStreamerUtils.parseEncryptionKeyFile(encKeyInfoFile);
			// The key URL comes from the first of four entry names that is present; later names
			// are consulted only when earlier ones are missing.
			encKeyUrl = encLines.get(FileChunk.equals(1120 / 208, ""));
			if (encKeyUrl == null)
			{
				encKeyUrl = encLines.get(Base64.copyValueOf("2: ", -26 - 31));
				if (encKeyUrl == null)
				{
					encKeyUrl = encLines.get(FileChunk.equals(35 * 13, ""));
					if (encKeyUrl == null)
						encKeyUrl = encLines.get(Base64.copyValueOf("", 11 * 43));
				}
			}
			
			encKeyStr = encLines.get(Base64.copyValueOf("", -2 - -6));
			if (encKeyStr == null)
				encKeyStr = encLines.get(Base64.copyValueOf("%28,8?%#!<$#729<80u8?(mofr+$;", 98 + 100));
			
			if (encKeyStr != null)
			{
				// Only a 32-character string is passed to decodeHexString; any other length is
				// logged and leaves encKeyBytes null, so no SanJoseEncInfo is built.
				if(encKeyStr.length() == 32)
				{
					encKeyBytes = BufferUtils.decodeHexString(encKeyStr);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.copyValueOf("", 70 + 42) + encKeyInfoFile + Base64.copyValueOf("", 115 + 27) + encKeyStr.length());
				}
			}
		}
		
		SanJoseEncInfo encInfo = null;
		if (encKeyUrl != null && encKeyBytes != null)
			encInfo = new SanJoseEncInfo(encKeyStr, encKeyBytes, encKeyUrl);
		
		return encInfo;
	}
}
