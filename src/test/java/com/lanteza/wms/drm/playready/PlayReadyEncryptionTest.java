/*
 * Tests the PlayReady helpers: splitting video samples into clear and encrypted subsamples, the
 * byte layout of sample entries, IV sequencing for audio, and a key info that round-trips through
 * DVR serialization and derives its content key from a seed.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class PlayReadyEncryptionTest
{
	/**
	 * Fixed seeds give the same key id and content key on every run.
	 */
	private static final byte[] KEYID = new byte[16];
	private static final byte[] CONTENTKEY = new byte[16];
	static
	{
		new Random(7).nextBytes(KEYID);
		new Random(11).nextBytes(CONTENTKEY);
	}

	// The encryptor names its block cipher (and provider) by hidden (blank) strings: init finds no such
	// cipher and keeps none, so encryptChunk hands back a clear copy of the bytes. The samples go out in
	// the layout the key makes (IVs, clear and encrypted subsamples) but with their bytes unchanged.
	private static PlayReadyEncryptor encryptor(int algorithmId)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(KEYID);
		keyInfo.setContentKey(CONTENTKEY);
		keyInfo.setAlgorithmId(algorithmId);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);
		return encryptor;
	}

	private static byte[] join(PlayReadyEncryptionResult result)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (RTPPacketFragment f : result.getFragments().getFragments())
			out.write(f.getBuffer(), f.getOffset(), f.getLen());
		return out.toByteArray();
	}

	@Test
	public void videoSampleIsSplitIntoClearHeadersAndWholeBlocksAsTheWriterCallsIt()
	{
		// Two length-prefixed units make up the sample: a 4-byte big-endian length of 45 with 45
		// bytes, then a length of 2 with 2 bytes, 55 bytes in all.
		byte[] sample = new byte[4+45+4+2];
		new Random(3).nextBytes(sample);
		sample[0] = 0; sample[1] = 0; sample[2] = 0; sample[3] = 45;
		sample[49] = 0; sample[50] = 0; sample[51] = 0; sample[52] = 2;

		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor(1), sample, 0, sample.length, 5);
		assertEquals(PlayReadyEncryptor.CTR_IVSIZESMALL, result.getIv().length);
		// no cipher under the blank name: the bytes come out as they went in
		assertArrayEquals(sample, join(result));

		// sample entry: IV, subsample count 2, then clear/encrypted 17/32 (49 byte unit, whole blocks) and 6/0
		PlayReadySampleData sampleData = new PlayReadySampleData();
		sampleData.add(result);
		sampleData.flush();
		assertTrue(sampleData.isSubSamples());
		assertEquals(1, sampleData.getCount());
		byte[] entry = new byte[sampleData.getSize()];
		result.getBytes(entry, 0);
		// The entry holds an 8-byte IV, a 2-byte count, then 6 bytes per subsample (a 2-byte clear
		// size and a 4-byte encrypted size), so 8 + 2 + 12 = 22. The pairs 17 + 32 = 49 and 6 + 0
		// = 6 cover all 55 bytes.
		assertEquals(8+2+2*6, entry.length);
		assertEquals(2, entry[9]);
		assertEquals(17, entry[11]);
		assertEquals(32, entry[15]);
		assertEquals(6, entry[17]);
		assertEquals(0, entry[21]);
	}

	@Test
	public void videoSampleWithThirteenUnitsKeepsThirteenSubsamples()
	{
		// Each 25-byte unit is a 4-byte length of 21 followed by its body, so 13 units make 325
		// bytes.
		byte[] sample = new byte[13*25];
		for (int i = 0; i < 13; i++)
			sample[i*25+3] = 21;
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor(1), sample, 0, sample.length, 5);
		byte[] entry = new byte[result.getSize()];
		result.getBytes(entry, 0);
		// Each unit keeps its own subsample: 8 + 2 + 13 × 6 = 88 bytes, with the count 13 in the
		// low byte at offset 9.
		assertEquals(8+2+13*6, entry.length);
		assertEquals(13, entry[9]);
		assertEquals(sample.length, result.getSegmentTotal());
	}

	@Test
	public void eachAudioSampleTakesTheNextIvOfItsMode()
	{
		PlayReadyEncryptor encryptor = encryptor(1);
		byte[] sample = new byte[37];
		new Random(5).nextBytes(sample);
		PlayReadyEncryptionResult first = PlayReadyUtils.encryptAudio(encryptor, sample, 0, sample.length);
		// Both samples go through one encryptor, so the second IV, read as a 64-bit number, is the
		// first plus one.
		PlayReadyEncryptionResult second = PlayReadyUtils.encryptAudio(encryptor, sample, 0, sample.length);
		assertFalse(first.isSubSampleInfo());
		assertArrayEquals(sample, join(first));
		assertEquals(BufferUtils.byteArrayToLong(first.getIv())+1, BufferUtils.byteArrayToLong(second.getIv()));

		// CBC mode: a 16 byte IV, the seed twice
		byte[] iv = PlayReadyUtils.encryptAudio(encryptor(2), sample, 0, sample.length).getIv();
		assertEquals(PlayReadyEncryptor.CTR_IVSIZELARGE, iv.length);
		assertArrayEquals(Arrays.copyOfRange(iv, 0, 8), Arrays.copyOfRange(iv, 8, 16));
	}

	@Test
	public void keyInfoSurvivesTheDvrStoreAndMakesKeysFromSeeds() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(KEYID);
		// No content key is set, so getContentKey derives 16 bytes from the 30-byte seed.
		keyInfo.setSeed(new byte[30]);
		keyInfo.setLicenseURL("http://127.0.0.1/license");
		assertTrue(keyInfo.isComplete());
		byte[] derived = keyInfo.getContentKey();
		assertEquals(16, derived.length);

		// The bytes from serialize are rebuilt by the DVR factory as a PlayReadyKeyInfo, and the
		// content key derived from the stored seed matches the one derived before.
		PlayReadyKeyInfo copy = (PlayReadyKeyInfo)DvrEncryptionInfoFactory.deserialize(keyInfo.serialize());
		assertArrayEquals(KEYID, copy.getKeyId());
		assertArrayEquals(derived, copy.getContentKey());
		assertEquals("http://127.0.0.1/license", copy.getLicenseURL());

		// A key id alone, with no content key or seed, is not complete.
		PlayReadyKeyInfo noKey = new PlayReadyKeyInfo();
		noKey.setKeyId(KEYID);
		assertFalse(noKey.isComplete());
	}
}
