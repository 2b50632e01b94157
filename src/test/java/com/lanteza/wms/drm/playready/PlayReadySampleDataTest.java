/*
 * Tests PlayReady sample encryption. encryptVideo splits a length-prefixed video sample into clear
 * and encrypted segments, and encryptAudio gives whole frames no segments. PlayReadySampleData
 * packs each result's IV and segments into per-sample records. newEncryptor builds a CTR encryptor
 * from a 16 byte key and, through reflection, sets a NullCipher into its _cipher field when init
 * left it null. The last test passes a 5 byte key and expects encryptChunk to return null.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.NullCipher;

import org.junit.Test;

public class PlayReadySampleDataTest
{
	private static PlayReadyEncryptor newEncryptor(byte[] contentKey)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		keyInfo.setContentKey(contentKey);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);
		return encryptor;
	}

	/** The cipher's transformation name is a hidden string, so init leaves no cipher here: a cipher that hands back its input stands in. */
	private static PlayReadyEncryptor newEncryptor() throws Exception
	{
		PlayReadyEncryptor encryptor = newEncryptor(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		// The private field is reached by reflection; setAccessible lifts the access check.
		Field cipher = PlayReadyEncryptor.class.getDeclaredField("_cipher");
		cipher.setAccessible(true);
		if (cipher.get(encryptor) == null)
			cipher.set(encryptor, new NullCipher());
		return encryptor;
	}

	/** Two NAL units, each with its 4 byte length prefix. */
	private static byte[] videoSample()
	{
		// 51 bytes: a 4 byte length, 40 bytes, another 4 byte length, 3 bytes.
		ByteBuffer bb = ByteBuffer.allocate(4 + 40 + 4 + 3);
		bb.putInt(40);
		for (int i = 0; i < 40; i++)
			bb.put((byte)i);
		bb.putInt(3);
		bb.put(new byte[] {7, 8, 9});
		return bb.array();
	}

	@Test
	public void videoSamplesGetSubSampleRecords() throws Exception
	{
		PlayReadyEncryptor encryptor = newEncryptor();
		byte[] sample = videoSample();

		PlayReadyEncryptionResult first = PlayReadyUtils.encryptVideo(encryptor, sample, 0, sample.length, 5);
		PlayReadyEncryptionResult second = PlayReadyUtils.encryptVideo(encryptor, sample, 0, sample.length, 5);

		// 44 bytes: 5 clear, 39 to encrypt of which 7 more stay clear to keep whole blocks
		assertEquals(2, first.getSegments().size());
		assertEquals(12, first.getSegments().get(0).bytesClear);
		assertEquals(32, first.getSegments().get(0).bytesEncrypted);
		// The second unit, a 4 byte prefix and 3 bytes, is shorter than one 16 byte block, so all
		// 7 bytes stay clear.
		assertEquals(7, first.getSegments().get(1).bytesClear);
		assertEquals(0, first.getSegments().get(1).bytesEncrypted);
		// The fragment count equals the sample's 51 bytes.
		assertEquals(sample.length, first.getFragments().size());

		// each sample takes the next counter as its 8 byte IV
		byte[] iv1 = first.getIv();
		byte[] iv2 = second.getIv();
		assertEquals(8, iv1.length);
		// Read as big-endian longs, the second IV is the first plus one.
		assertEquals(ByteBuffer.wrap(iv1).getLong() + 1, ByteBuffer.wrap(iv2).getLong());

		PlayReadySampleData sampleData = new PlayReadySampleData();
		sampleData.add(first);
		sampleData.add(second);
		// Records are read only after flush.
		sampleData.flush();

		assertTrue(sampleData.isSubSamples());
		assertEquals(2, sampleData.getCount());
		assertEquals(8, sampleData.getIvLen());
		// per sample: IV(8), entry count(2), 2 entries of clear(2) + encrypted(4)
		assertEquals(2 * (8 + 2 + 2 * 6), sampleData.getSize());
		byte[] records = sampleData.getFragments().get(0).getBuffer();
		assertArrayEquals(iv1, Arrays.copyOfRange(records, 0, 8));
		// Entry count 2, then 12 and 32, then 7 and 0, each clear count in 2 bytes and each
		// encrypted count in 4, big-endian.
		assertArrayEquals(new byte[] {0, 2, 0, 12, 0, 0, 0, 32, 0, 7, 0, 0, 0, 0}, Arrays.copyOfRange(records, 8, 22));
		// The second sample's record starts at offset 22, right after the first.
		assertArrayEquals(iv2, Arrays.copyOfRange(records, 22, 30));
	}

	@Test
	public void audioSamplesGetIvOnlyRecords() throws Exception
	{
		PlayReadyEncryptor encryptor = newEncryptor();
		byte[] frame = new byte[21];

		PlayReadySampleData sampleData = new PlayReadySampleData();
		for (int i = 0; i < 3; i++)
		{
			PlayReadyEncryptionResult result = PlayReadyUtils.encryptAudio(encryptor, frame, 0, frame.length);
			assertEquals(0, result.getSegments().size());
			assertEquals(frame.length, result.getFragments().size());
			sampleData.add(result);
		}
		sampleData.flush();

		assertFalse(sampleData.isSubSamples());
		assertEquals(3, sampleData.getCount());
		// With no segments each record is just the 8 byte IV: 3 × 8 = 24.
		assertEquals(3 * 8, sampleData.getSize());
	}

	@Test
	public void chunkIsNotHandedBackInTheClearWhenTheCipherFails()
	{
		// a content key of 5 bytes fits no cipher
		PlayReadyEncryptor encryptor = newEncryptor(new byte[] {1, 2, 3, 4, 5});
		// startEncrypt is called before encryptChunk, as an encryptor's use requires here.
		encryptor.startEncrypt();
		assertNull(encryptor.encryptChunk(new byte[32], 0, 32));
	}
}
