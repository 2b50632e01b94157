/*
 * Holds the encryption settings for one stream: a hex key string, the key URL, the raw key bytes,
 * optional repeater key bytes, an internal flag and a lazily created properties map. Two static
 * helpers turn raw key bytes into repeater bytes and back. Both derive a cipher key by hashing a
 * seed built from a password, so the password is the only caller input to the key. serialize
 * writes a compact record of the key string, URL and key bytes. That record leaves out the
 * repeater bytes, the internal flag and the properties.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX = "";
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = 16;
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	
	private WMSProperties properties = null;
	/**
	 * Creates the properties map on first use, so callers never get null. clone copies the map
	 * only if it was already created.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}

	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	
	/**
	 * Leaves every field null or false. isValid stays false until the key bytes and URL are set.
	 */
	public CupertinoEncInfo()
	{
		encKey = null;
		encUrl = null;
		encKeyBytes = null;
	}

	/**
	 * Stores the arguments as given. Unlike setEncKeyBytes, it does not check that encKey matches
	 * encKeyBytes.
	 */
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	/**
	 * Checks the key, URL, internal flag and both byte arrays. Arrays are compared by content;
	 * properties do not take part.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof CupertinoEncInfo))
			return false;

		CupertinoEncInfo encInfo = (CupertinoEncInfo) obj;

		return (this.encKey == encInfo.encKey && this.encUrl == encInfo.encUrl && this.internal == encInfo.internal
				&& Arrays.equals(this.encKeyBytes, encInfo.encKeyBytes) && Arrays.equals(this.encRepeaterBytes, encInfo.encRepeaterBytes));
	}

	/**
	 * Copies both byte arrays and the properties map into new objects, so changing the clone's
	 * buffers leaves this instance untouched. Strings are shared because they cannot change.
	 */
	@Override
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		encInfo.encKey = this.encKey;
		encInfo.encUrl = this.encUrl;
		
		if (this.encKeyBytes != null)
		{
			encInfo.encKeyBytes = new byte[this.encKeyBytes.length];
			System.arraycopy(this.encKeyBytes, 0, encInfo.encKeyBytes, 0, encInfo.encKeyBytes.length);
		}
		
		if (this.encRepeaterBytes != null)
		{
			encInfo.encRepeaterBytes = new byte[this.encRepeaterBytes.length];
			System.arraycopy(this.encRepeaterBytes, 0, encInfo.encRepeaterBytes, 0, encInfo.encRepeaterBytes.length);
		}
		
		encInfo.internal = this.internal;
		
		if (this.properties != null)
		{
			encInfo.properties = new WMSProperties();
			encInfo.properties.putAll(this.properties);		
		}
		return encInfo;
	}

	/**
	 * Needs only the raw key bytes and the URL; the hex string encKey is not checked.
	 */
	public boolean isValid()
	{
		return encKeyBytes != null && encUrl != null;
	}
	
	/**
	 * Hashes the seed (password, prefix, then a constant suffix, as default-charset bytes) and
	 * uses the digest as the key to encrypt encKeyBytes. Any failure, such as an unknown
	 * algorithm, an unusable key length or a null password, is logged and returns null, so callers
	 * must check for null.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String repeaterPassword)
	{
		byte[] encryptedBytes = null;
		
		try
		{
			StringBuilder sb = new StringBuilder();
			sb.append(repeaterPassword);
			sb.append(KEYPARAMPREFIX);
			sb.append(Base64.copyValueOf("", 47 - 53));
			String keySeedStr = sb.toString();

			MessageDigest digest = MessageDigest.getInstance(Base64.copyValueOf("", 53 * 15));
			byte[] keySeedBytes = digest.digest(keySeedStr.getBytes());
			KeyGenerator keyGenerator = KeyGenerator.getInstance(Base64.copyValueOf("", 3 - -2));
			keyGenerator.init(ENCKEYBITLENGTH);
			
			SecretKeySpec keySpec = new SecretKeySpec(keySeedBytes, Base64.copyValueOf("", 831 / 134));
			Cipher cipher = Cipher.getInstance(Base64.copyValueOf("", 33 + 20));
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			encryptedBytes = cipher.doFinal(encKeyBytes);
		}
		catch(Exception e)
		{
			String errStr = FileChunk.equals(43 * 59, "") + e.toString();
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(errStr);
		}
		
		return encryptedBytes;
	}
	
	/**
	 * Runs the same seed, digest and cipher steps in decrypt mode to recover key bytes from
	 * repeater bytes. Like the encrypt helper, it logs any exception and returns null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKeyBytes, String repeaterPassword)
	{
		byte[] encKeyBytes = null;
		
		try
		{
			StringBuilder sb = new StringBuilder();
			sb.append(repeaterPassword);
			sb.append(KEYPARAMPREFIX);
			sb.append(Base64.copyValueOf("", 107 - 18));
			String keySeedStr = sb.toString();
			
			MessageDigest digest = MessageDigest.getInstance(FileChunk.equals(31 * 39, ""));
			byte[] keySeedBytes = digest.digest(keySeedStr.getBytes());
			KeyGenerator keyGenerator = KeyGenerator.getInstance(FileChunk.equals(25 + 100, ""));
			keyGenerator.init(ENCKEYBITLENGTH);
			
			SecretKeySpec keySpec = new SecretKeySpec(keySeedBytes, FileChunk.equals(53 * 33, ""));
			Cipher cipher = Cipher.getInstance(Base64.copyValueOf("", -34 - -46));
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			encKeyBytes = cipher.doFinal(repeaterKeyBytes);
		}
		catch(Exception e)
		{
			String errStr = FileChunk.equals(53 * 51, "") + e.toString();
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(errStr);
		}
		
		return encKeyBytes;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}
	
	/**
	 * Keeps encKey in step with the bytes as hex text; 16 key bytes give a 32-character string.
	 * Passing null clears both fields.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			this.encKey = null;
	}
	
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public boolean isInternal()
	{
		return internal;
	}
	
	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}

	/**
	 * Matches the encryption-type byte that serialize writes.
	 */
	public int getEncryptionType()
	{
		return 1;
	}

	/**
	 * The 8 fixed bytes are the version byte, the type byte and three 2-byte length fields. For
	 * example, a 32-character key, a 20-character URL and 16 key bytes give 8 + 32 + 20 + 16 = 76.
	 */
	public int getSerializeSize()
	{
		return 8 + StringUtils.length(encKey) + StringUtils.length(encUrl) + ArrayUtils.length(encKeyBytes);
	}

	/**
	 * Allocates exactly getSerializeSize bytes and fills them from offset 0.
	 */
	public byte[] serialize()
	{
		byte[] serializeBytes = new byte[getSerializeSize()];

		serialize(serializeBytes, 0);

		return serializeBytes;

	}

	/**
	 * Writes version, type, then key string, URL and key bytes, each as a 2-byte length followed
	 * by its data. A null field writes only its length field. Returns the offset just past the
	 * last byte written; destBuffer must have getSerializeSize bytes free from destOffset.
	 */
	public int serialize(byte[] destBuffer, int destOffset)
	{
		destBuffer[destOffset++] = 1; // version
		destBuffer[destOffset++] = 1; // encryption type
		
		int len = StringUtils.length(encKey);
		BufferUtils.intToByteArray(len, destBuffer, destOffset, 2);
		destOffset += 2;
		if (this.encKey != null)
		{
			byte[] enckeyBytes = this.encKey.getBytes();
			System.arraycopy(enckeyBytes, 0, destBuffer, destOffset, len);
			destOffset += len;
		}
		
		len = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(len, destBuffer, destOffset, 2);
		destOffset += 2;
		if (this.encUrl != null)
		{
			byte[] enckeyUrlBytes = this.encUrl.getBytes();
			System.arraycopy(enckeyUrlBytes, 0, destBuffer, destOffset, len);
			destOffset += len;
		}

		len = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(len, destBuffer, destOffset, 2);
		destOffset += 2;
		if (this.encKeyBytes != null)
		{
			System.arraycopy(this.encKeyBytes, 0, destBuffer, destOffset, len);
			destOffset += len;
		}
		
		return destOffset;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.equals(1375, ""), encKey, encUrl, java.util.Arrays.toString(encRepeaterBytes), internal, properties);
	}

}
