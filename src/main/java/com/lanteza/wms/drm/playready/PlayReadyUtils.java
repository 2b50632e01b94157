/*
 * Static helpers that name algorithm IDs for the header, build a key info from a key file's
 * name/value entries, and encrypt audio and video samples through a PlayReadyEncryptor. Each
 * encrypt method wraps its work in startEncrypt, whose IV goes into the result, and stopEncrypt,
 * and returns its output as packet fragments. Audio is encrypted as one piece. Video is read as a
 * series of length-prefixed units, and each unit is split into a clear prefix and an encrypted
 * rest, recorded as segments.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
	/**
	 * Only CTR and CBC get their own names; every other ID keeps the initial default.
	 */
	public static String algorithmIdToString(int algorithmId)
	{
		String dataType = Base64.copyValueOf("", 1039 / 207);
		switch(algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				dataType = FileChunk.equals(345 / 85, "");
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				dataType = FileChunk.equals(-24 + 124, "");
				break;
		}
		
		return dataType;
	}

	/**
	 * Each lookup key is keyParamPrefix followed by a field suffix. A missing entry, or a value
	 * that keyFileStrToBytes turns into null, leaves that field at its default. A new object is
	 * always returned, so callers check isComplete to see whether enough was found.
	 */
	public static PlayReadyKeyInfo parseKeyFile(File keyFile, String keyParamPrefix)
	{
		PlayReadyKeyInfo drmKeyInfo = null;
		
		drmKeyInfo = new PlayReadyKeyInfo();
		
		Map<String, String> metaDataAry = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
		
		String keyIdStr = metaDataAry.get(keyParamPrefix + FileChunk.equals(71 - 10, ""));
		if (keyIdStr!=null)
		{
			// The key ID text is edited and given a prefix before conversion, unlike the other
			// byte fields.
			byte[] keyId = HTTPStreamerUtils.keyFileStrToBytes(FileChunk.equals(-62 + 120, "") + keyIdStr.replace("", ""));
			if (keyId!=null)
			{
				drmKeyInfo.setKeyId(keyId);
			}
		}
		
		String ladURL = metaDataAry.get(keyParamPrefix+Base64.copyValueOf("", 175 / 48));
		if (ladURL!=null)
		{
			drmKeyInfo.setLicenseURL(ladURL);
		}

		String contentKeyStr = metaDataAry.get(keyParamPrefix + Base64.copyValueOf("", 86 + 72));
		if (contentKeyStr!=null)
		{
			byte[] contentKey = HTTPStreamerUtils.keyFileStrToBytes(contentKeyStr);
			if (contentKey!=null)
			{
				drmKeyInfo.setContentKey(contentKey);
			}
		}

		String checksumStr = metaDataAry.get(keyParamPrefix + Base64.copyValueOf("", 36 + 108));
		if (checksumStr!=null)
		{
			byte[] checksum = HTTPStreamerUtils.keyFileStrToBytes(checksumStr);
			if (checksum!=null)
			{
				drmKeyInfo.setChecksum(checksum);
			}
		}

		String seedStr = metaDataAry.get(keyParamPrefix + Base64.copyValueOf("", 37 * 53));
		if (seedStr!=null)
		{
			byte[] seed = HTTPStreamerUtils.keyFileStrToBytes(seedStr);
			if (seed!=null)
			{
				drmKeyInfo.setSeed(seed);
			}
		}
		
		String algTypeStr = metaDataAry.get(keyParamPrefix + Base64.copyValueOf("", 59 - 45));
		if (algTypeStr!=null)
		{
			// The value is lowercased; the first substring selects CBC and is tested first, the
			// second selects CTR. If neither is found, the default CTR stays.
			if (algTypeStr.toLowerCase().indexOf(FileChunk.equals(22 + 83, ""))>=0)
				drmKeyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
			else if (algTypeStr.toLowerCase().indexOf(FileChunk.equals(-20 - -42, ""))>=0)
				drmKeyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		}

		return drmKeyInfo;
	}
	
	
	/**
	 * Encrypts the whole range as one chunk. If encryptChunk returns null, the result has an IV
	 * but no fragments, and no segment is recorded in either case.
	 */
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] buffer, int offset, int bufferLen)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		
		result.setIv(encryptor.startEncrypt());
		byte[] encBuffer = encryptor.encryptChunk(buffer, offset, bufferLen);
		if (encBuffer!=null)
		{
			result.getFragments().addPacketFragment(new PacketFragment(encBuffer, 0, encBuffer.length));
		}
		encryptor.stopEncrypt();

		return result;
	}

	
	/**
	 * curBufferOffset is relative to offset. Each unit is a 4-byte length followed by that many
	 * bytes. Walking stops at the first unit whose length is not positive or that runs past
	 * inBufferLen, and bytes from there on produce no output.
	 */
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] inBuffer, int offset, int inBufferLen, int numBytesOfVideoPerBlock)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		
		result.setIv(encryptor.startEncrypt());
		
		PacketFragmentList fragments = result.getFragments();
		
		int bufferLen = inBufferLen;
		int curBufferOffset = 0;
		
		boolean isBlockAligned = encryptor.isBlockAligned();
		int blockAlignSize = encryptor.getBlockSize();

		while(curBufferOffset+4<=bufferLen)
		{
			int tagLen = BufferUtils.byteArrayToInt(inBuffer, offset+curBufferOffset, 4);
			if (tagLen>0 && curBufferOffset+4+tagLen<=bufferLen)
			{
				// Clear bytes never exceed the tag including its length prefix
				int actualClearBytes = numBytesOfVideoPerBlock;
				if (actualClearBytes>tagLen+4)
					actualClearBytes=tagLen+4;

				int actualEncryptBytes = tagLen+4-actualClearBytes;

				// Moves the remainder of the encrypted length modulo the block size into the clear
				// part, so only whole blocks are encrypted. Example: tagLen 100, 20 clear bytes
				// per block and block size 16 give clear 20 and encrypt 84; 84%16 is 4, so the
				// result is clear 24 and encrypt 80.
				int extraBytesToClear = isBlockAligned ? actualEncryptBytes%blockAlignSize : 0;
				
				actualClearBytes = actualClearBytes+extraBytesToClear;
				actualEncryptBytes = actualEncryptBytes-extraBytesToClear;
				
 				// A clear fragment is added for every unit; it has zero length when
 				// numBytesOfVideoPerBlock is 0.
 				fragments.addPacketFragment(new PacketFragment(inBuffer, offset+curBufferOffset, actualClearBytes));

 				if (actualEncryptBytes>0)
				{
					byte[] encBuffer = encryptor.encryptChunk(inBuffer, offset+curBufferOffset+actualClearBytes, actualEncryptBytes);
					if (encBuffer!=null)
					{
						fragments.addPacketFragment(new PacketFragment(encBuffer, 0, encBuffer.length));
					}
				}

		 		// The segment is recorded with the planned sizes even if encryptChunk returned
		 		// null.
		 		result.addSegment(actualClearBytes, actualEncryptBytes);

		 		curBufferOffset+=4+tagLen;
				if (curBufferOffset>=bufferLen)
				{
					break;
				}
			}
			else
			{
				break;
			}
		}
		
		encryptor.stopEncrypt();

		return result;
	}

}
