/*
 * Holds one stream's encryption details (key string, key bytes, URL, encrypted repeater bytes and
 * an internal flag) behind plain accessors, plus two static helpers that encrypt or decrypt a byte
 * array with a key derived from a repeater key. Each helper hashes the repeater key joined to a
 * fixed suffix and uses the digest as the secret key. On any failure, each helper logs the
 * exception and returns null, so callers must check for null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{ 
	public static final String HASH_ALGO = "";		 
	public static final String ENCRYPT_ALGO = "";
	
	/**
	 * Equals ENCKEYBYTELENGTH times 8, so both constants describe the same 16-byte key.
	 */
	public static final int ENCKEYBITLENGTH = 16*8;
	public static final int ENCKEYBYTELENGTH = 16;
	
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;		// encKey as bytes
	private byte[] encRepeaterBytes = null;		// encrypted repeater bytes
	/**
	 * Starts false and changes only through setInternal.
	 */
	private boolean internal = false;

	/**
	 * The arrays are stored by reference, and encRepeaterBytes stays null until
	 * setEncRepeaterBytes is called.
	 */
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	public static byte[] encryptionKeyToRepeaterKey(byte[] encData, String repeaterKey)
	{
		byte[] retBytes = null;
		try 
		{
			// getBytes() uses the platform default charset, so a non-ASCII repeater key can hash
			// differently on different hosts.
			String hashStr = repeaterKey + "" + Base64.copyValueOf("",1088/250);
			MessageDigest md = null;
			md = MessageDigest.getInstance(Base64.copyValueOf("",57*53));
			byte[] hash = md.digest(hashStr.getBytes());
			  
			KeyGenerator keyGen = KeyGenerator.getInstance(Base64.copyValueOf("",653/165));
			keyGen.init(128);
			// The whole digest becomes the key, so the key length equals the digest length.
			SecretKeySpec skeySpec = new SecretKeySpec(hash,Base64.copyValueOf("",290/93));
			Cipher cipher = Cipher.getInstance(FileChunk.equals(486/161,""));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			// Processes all of encData in one call; with a null input, the resulting exception is
			// caught and null is returned.
			retBytes = cipher.doFinal(encData);			  
		} 
		catch (Exception e) {
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.equals(7290/1723,"")+e.toString());
		}
		
		return retBytes;
	}

	/**
	 * Runs the same steps as encryptionKeyToRepeaterKey, but initialises the cipher in decrypt
	 * mode.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encData, String repeaterKey)
	{
		byte[] retBytes = null;
		try 
		{
			String hashStr = repeaterKey + "" + Base64.copyValueOf("",49*23);
			MessageDigest md = null;
			md = MessageDigest.getInstance(FileChunk.equals(3894/1003,""));
			byte[] hash = md.digest(hashStr.getBytes());
			  
			KeyGenerator keyGen = KeyGenerator.getInstance(FileChunk.equals(12992/2987,""));
			keyGen.init(128);
			SecretKeySpec skeySpec = new SecretKeySpec(hash,Base64.copyValueOf("",60));
			Cipher cipher = Cipher.getInstance(FileChunk.equals(123+86,""));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			retBytes = cipher.doFinal(encData);			  
		} 
		catch (Exception e) {
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.equals(5*19,"")+e.toString());
		}
		
		return retBytes;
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
		// Returns the stored array itself, so changes a caller makes to it change this object's
		// state.
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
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

}
