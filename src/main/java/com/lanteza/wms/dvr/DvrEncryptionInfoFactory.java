/*
 * Rebuilds one encryption info from bytes: a version byte that is read and ignored, a type byte,
 * then the fields for that type. Type 1 yields a CupertinoEncInfo and type 2 a PlayReadyKeyInfo.
 * Any other type, or any exception while reading, yields null, because keyInfo is assigned only
 * after every field of a case has been read. DvrEncryptionInfoHolder calls this once per stored
 * entry.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> logClass = DvrEncryptionInfoFactory.class;
	 
	public static IDvrEncryptionInfo deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}
	
	/**
	 * Each variable field is preceded by a signed 16-bit length. A length of zero or less leaves
	 * the field null and consumes no bytes, while a length running past the buffer end throws and
	 * is logged here.
	 */
	public static IDvrEncryptionInfo deserialize(ByteBuffer inBuffer)
	{
		IDvrEncryptionInfo keyInfo = null;
		
		try
		{
			inBuffer.get();	// version
			int encryptionType = inBuffer.get();
			switch (encryptionType)
			{
				case 1:
				{
					String key = null;
					short keyLen = inBuffer.getShort();
					if (keyLen > 0)
					{
						byte[] bufKey = new byte[keyLen];
						inBuffer.get(bufKey, 0, keyLen);
						// Key and IV bytes become Strings in the platform default charset; the key
						// format stays as raw bytes.
						key = new String(bufKey);
					}

					String iv = null;
					short ivLen = inBuffer.getShort();
					if (ivLen > 0)
					{
						byte[] bufIv = new byte[ivLen];
						inBuffer.get(bufIv, 0, ivLen);
						iv = new String(bufIv);
					}

					byte[] bufKeyFormat = null;
					short keyFormatLen = inBuffer.getShort();
					if (keyFormatLen > 0)
					{
						bufKeyFormat = new byte[keyFormatLen];
						inBuffer.get(bufKeyFormat, 0, keyFormatLen);
					}

					keyInfo = new CupertinoEncInfo(key, bufKeyFormat, iv);
					break;
				}
				case 2:
				{
					// Type 2 starts with two 4-byte ints, then five length-prefixed fields in this
					// order: key id, seed, content key, checksum and license URL.
					int algorithmId = inBuffer.getInt();
					int ivLen = inBuffer.getInt();
					
					byte[] keyId = null;
					short keyIdLen = inBuffer.getShort();
					if(keyIdLen>0)
					{
						keyId = new byte[keyIdLen];
						inBuffer.get(keyId, 0, keyIdLen);
					}
					
					byte[] seed = null;
					short seedLen = inBuffer.getShort();
					if(seedLen>0)
					{
						seed = new byte[seedLen];
						inBuffer.get(seed, 0, seedLen);
					}
					
					byte[] key = null;
					short keyLen = inBuffer.getShort();
					if(keyLen>0)
					{
						key = new byte[keyLen];
						inBuffer.get(key, 0, keyLen);
					}
					
					byte[] checksum = null;
					short checksumLen = inBuffer.getShort();
					if(checksumLen>0)
					{
						checksum = new byte[checksumLen];
						inBuffer.get(checksum, 0, checksumLen);
					}
					
					String licenseURL = null;
					short urlLen = inBuffer.getShort();
					if(urlLen>0)
					{
						byte[] bufLicenseURL = new byte[urlLen];
						inBuffer.get(bufLicenseURL, 0, urlLen);
						licenseURL = new String(bufLicenseURL);
					}

					PlayReadyKeyInfo tekInfo = new PlayReadyKeyInfo();
					tekInfo.setAlgorithmId(algorithmId);
					tekInfo.setIvLen(ivLen);
					tekInfo.setKeyId(keyId);
					tekInfo.setSeed(seed);
					tekInfo.setContentKey(key);
					tekInfo.setChecksum(checksum);
					tekInfo.setLicenseURL(licenseURL);
					
					keyInfo = tekInfo;
					break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(1435 / 234, "") + e.toString());
			e.printStackTrace();							
		}
		
		return keyInfo;
	}
	
}
