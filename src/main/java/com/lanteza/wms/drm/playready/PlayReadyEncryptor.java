/*
 * Encrypts chunks of data with a content key in counter mode or cipher-block-chaining mode, chosen
 * by the algorithm id of the key info given to init. Callers call init once, then call
 * startEncrypt for each unit of data to get its IV, then call encryptChunk one or more times;
 * stopEncrypt and startSegment do nothing. A 64-bit counter seeded with random bytes supplies each
 * IV. counterBlock, blockIndex and iv are shared between startEncrypt and the encrypt methods, so
 * chunks of one unit must be encrypted before the next startEncrypt.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * Static, so it is shared by all instances; the first ensureSecurityProvider call clears it
	 * even if registration failed, so registration is tried once per class load.
	 */
	public static boolean initProvider = true;
	
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;
	
	private SecretKeySpec secretKey = null;
	private Cipher _cipher = null;
	private PlayReadyKeyInfo keyInfo = null;
	private long counter = 0;
	private int blockIndex = 0;
	private byte[] iv = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	private int blockSize = 16;
	/**
	 * Bytes 0-7 hold the current IV and bytes 13-15 the block index; bytes 8-12 are never written
	 * and stay zero.
	 */
	private byte[] counterBlock = new byte[16];
	private byte[] keyStream = new byte[16];

	private final void ensureSecurityProvider()
	{
		if (initProvider)
		{
			// add BouncyCastle to the security provider list
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(Base64.copyValueOf("", 99 + 76) + e.toString());
			}
			initProvider = false;
		}
	}

	public void init(PlayReadyKeyInfo params)
	{
		keyInfo = params;
		algorithmId = params.getAlgorithmId();
		ensureSecurityProvider();
		// Eight random bytes seed the counter, so IVs from separate instances start at unrelated
		// values.
		SecureRandom r = new SecureRandom();
		byte[] initialIv = new byte[8];
		r.nextBytes(initialIv);
		counter = BufferUtils.byteArrayToLong(initialIv);

		byte[] contentKey = params.getContentKey();

        secretKey = new SecretKeySpec(contentKey, Base64.copyValueOf("", 124 / 33));
        
		try
		{
			switch (algorithmId)
			{
				case PlayReadyKeyInfo.ALGORITHMID_CTR:
				{
					// Counter mode keeps this one initialisation and builds the keystream itself
					// in encryptCtr; the chaining path below is initialised per chunk with the IV
					// in encryptCbc.
					_cipher = Cipher.getInstance(Base64.copyValueOf("", 541 / 127), "");
					_cipher.init(Cipher.ENCRYPT_MODE, secretKey);
					break;
				}
				case PlayReadyKeyInfo.ALGORITHMID_CBC:
				{
					_cipher = Cipher.getInstance(Base64.copyValueOf("", 18 - 31), "");
					break;
				}
				default:
				{
					// For an unknown id, _cipher stays null and encryptChunk returns null.
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.equals(264 / 43, "") + algorithmId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.equals(679 / 188, "") + e.toString());
		}
	}

	/**
	 * Counter mode gets an 8-byte IV; chaining mode gets 16 bytes holding the counter twice,
	 * filling a whole block.
	 */
	private final byte[] counterToBytes(long counter)
	{
		byte[] rc = null;
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
			{
				rc = new byte[8];
				BufferUtils.longToByteArray(counter, rc, 0, 8);
				break;
			}
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
			{
				rc = new byte[16];
				BufferUtils.longToByteArray(counter, rc, 0, 8);
				BufferUtils.longToByteArray(counter, rc, 8, 8);
				break;
			}
			default:
				break;
		}
		return rc;
	}

	public byte[] startEncrypt()
	{
		// Example: counter 5 gives an IV encoding 5, its first 8 bytes go into counterBlock, and
		// counter becomes 6. Resetting blockIndex restarts the keystream at block 0 for each unit.
		iv = counterToBytes(counter);
		System.arraycopy(iv, 0, counterBlock, 0, 8);
		counter++;
		blockIndex = 0;
		
		return iv;
	}
	
	public void stopEncrypt()
	{
	}

	private final byte[] encryptCbc(byte[] data, int start, int len)
	{
		byte[] rc = new byte[len];
		System.arraycopy(data, start, rc, 0, rc.length);
		try
		{
			// Re-initialising with the same iv on every call means each chunk of a unit starts its
			// own chain from that IV.
			_cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			// only whole 16-byte blocks are encrypted, the tail stays clear
			int paddedLen = len - (len % 16);
			// Example: len 37 gives paddedLen 32, so bytes 32-36 of rc keep the plaintext copied
			// above.
			_cipher.doFinal(data, start, paddedLen, rc, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.equals(-11 - -44, "") + e.toString());
			rc = null;
		}
		return rc;
	}

	public void startSegment()
	{		
	}
	
	private final byte[] encryptCtr(byte[] data, int start, int len)
	{
		byte[] rc = new byte[len];
		System.arraycopy(data, start, rc, 0, len);

		try
		{
			// The block index is stored big-endian in the last three bytes, so only its low 24
			// bits count. It carries across encryptChunk calls until startEncrypt resets it.
			counterBlock[13] = (byte)((blockIndex >> 16) & 0xFF);
			counterBlock[14] = (byte)((blockIndex >> 8) & 0xFF);
			counterBlock[15] = (byte)(blockIndex & 0xFF);
			
			int encryptIndex = 0;
			int inputIndex = start;
			
			// As a do-while, the loop runs at least once: len 0 still encrypts one counter block
			// and advances blockIndex.
			do 
			{
				// Example: len 37 with blockSize 16 takes 16, 16, then 5 bytes, and blockIndex
				// rises by 3. The last block's 11 unused keystream bytes are dropped, so the next
				// chunk starts on a fresh block.
				int partialBlock = blockSize;
				if ((encryptIndex + partialBlock) > len)
					partialBlock = len - encryptIndex;
				
				// The encrypted counter block is the keystream, and XOR with it turns input into
				// output.
				_cipher.update(counterBlock, 0, 16, keyStream, 0);

				for(int i=0; i<partialBlock; i++)
					rc[encryptIndex + i] = (byte)(keyStream[i] ^ data[inputIndex+i]);
				
				// increment the counter pointers
				blockIndex++;
				counterBlock[13] = (byte)((blockIndex >> 16) & 0xFF);
				counterBlock[14] = (byte)((blockIndex >> 8) & 0xFF);
				counterBlock[15] = (byte)(blockIndex & 0xFF);
				
				encryptIndex += partialBlock;
				inputIndex += partialBlock;
			}
			while(encryptIndex < len);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.copyValueOf("", 12 - 55) + e.toString());
			e.printStackTrace();
			// On failure the caller gets null rather than partial output.
			rc = null;
		}
		
		return rc;
	}

	/**
	 * Dispatches on the current algorithm id; an id matching neither mode yields null.
	 */
	public byte[] encryptChunk(byte[] data, int start, int len)
	{
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
			{
				return encryptCtr(data, start, len);
			}
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
			{
				return encryptCbc(data, start, len);
			}
			default:
				break;
		}
		return null;
	}

	public boolean isBlockAligned()
	{
		return true;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	/**
	 * Changing the id after init switches the encryptChunk path without creating a new cipher.
	 */
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	/**
	 * The step size sets how many bytes of each keystream block encryptCtr uses.
	 */
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
}
