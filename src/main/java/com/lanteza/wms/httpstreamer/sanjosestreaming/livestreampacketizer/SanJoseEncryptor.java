/*
 * Wraps a javax.crypto Cipher in encrypt mode, keyed from SanJoseEncInfo, with an IV built from a
 * key token. A chunk's bytes are fed through encryptChunk in order, and the last piece is passed
 * with isFinal set so that the cipher finishes. init must run before encryptChunk, and close drops
 * the key and cipher.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Shared by all instances, and cleared after the first attempt even if registering the
	 * provider threw, so registration is tried only once.
	 */
	public static boolean initProvider = true;

	SecretKeySpec keySpec = null;
	Cipher cipher = null;

	public void init(SanJoseEncInfo encInfo, int keyToken)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.equals(-46 - -45, "") + e.toString());
			}
			initProvider = false;
		}

		// The key bytes and algorithm come from the enc info and a string constant.
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.copyValueOf("", 29 + 1));
		// The IV is 16 bytes; keyToken is written into it from offset 8, and the bytes not written
		// stay zero.
		byte[] iv = new byte[16];
		BufferUtils.longToByteArray(keyToken, iv, 8, 8);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		try
		{
			cipher = Cipher.getInstance(Base64.copyValueOf("", 64 - 34), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.equals(33 * 59, "") + e.toString());
		}

	}

	public void close()
	{
		keySpec = null;
		cipher = null;
	}

	/**
	 * update may return null or fewer bytes than it was given while a block is partly filled, and
	 * doFinal returns whatever output remains. Any exception is logged and null is returned.
	 */
	public byte[] encryptChunk(byte[] chunk, int offset, int size, boolean isFinal)
	{
		byte[] ret = null;
		try
		{
			if (isFinal)
				ret = cipher.doFinal(chunk, offset, size);
			else
				ret = cipher.update(chunk, offset, size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", 19 * 17) + e.toString());
		}
		return ret;
	}
}
