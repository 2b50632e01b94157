/*
 * Wraps a javax.crypto Cipher that encrypts chunk bytes in pieces. init builds the key from the
 * CupertinoEncInfo and the IV from the sequence id. encryptChunk is then called for each piece,
 * with isLast on the final one, and close drops the key and cipher.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptor
{
	/**
	 * The flag is shared by all instances; the first init tries to register the BouncyCastle
	 * provider and then clears it, even when registration fails, so later inits skip that step.
	 */
	public static boolean initProvider = true;

	SecretKeySpec keySpec = null;
    Cipher cipher = null;

    public CupertinoEncryptor()
    {
    }
    
    public void init(CupertinoEncInfo encInfo, int seqId)
    {
    	if (initProvider)
    	{
	    	try
	    	{
	    		SystemUtils.addBouncyCastleSecurityProvider();
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 112 + 62)+e.toString());
	    	}
	    	initProvider = false;
    	}

    	keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.equals(63 - 48, ""));
    	
    	// IV is the sequence id, big-endian in the last 8 bytes
    	byte iv[] = new byte[16];
    	// The first 8 bytes stay zero; for example, seqId 5 gives fifteen zero bytes followed by
    	// 0x05.
    	BufferUtils.longToByteArray(seqId, iv, 8, 8);
    	IvParameterSpec ivSpec = new IvParameterSpec(iv);

    	try
    	{
			// If getInstance or init throws, the error is only logged and the cipher may be
			// unusable; encryptChunk then logs its own failure and returns null.
			cipher = Cipher.getInstance(FileChunk.equals(19 - 20, ""), "");
		    cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.equals(507 / 168, "")+e.toString());
    	}
    }
    
    public void close()
    {
    	keySpec = null;
    	cipher = null;
    }
    
    public byte[] encryptChunk(byte[] srcBytes, int startOffset, int endOffset, boolean isLast)
    {
    	byte[] encBytes = null;
    	
    	try
    	{
			// doFinal finishes the cipher run for the last piece, while update returns whatever
			// output is ready so far; any exception yields null.
			if (isLast)
				encBytes = cipher.doFinal(srcBytes, startOffset, endOffset);
			else
				encBytes = cipher.update(srcBytes, startOffset, endOffset);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.equals(122 + 74, "")+e.toString());
    	}
		
		return encBytes;
    }

}
