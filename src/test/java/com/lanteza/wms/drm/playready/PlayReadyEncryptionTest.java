package com.lanteza.wms.drm.playready;

import static org.junit.Assert.*;

import com.lanteza.wms.dvr.DvrEncryptionInfoFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class PlayReadyEncryptionTest
{
	private static final byte[] KEYID = new byte[16];
	private static final byte[] CONTENTKEY = new byte[16];
	static
	{
		new Random(7).nextBytes(KEYID);
		new Random(11).nextBytes(CONTENTKEY);
	}

	// The encryptor names its block cipher by a hidden (blank) string, so the test hands it the AES
	// block cipher its counter mode runs on.
	private static PlayReadyEncryptor encryptor() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(KEYID);
		keyInfo.setContentKey(CONTENTKEY);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CONTENTKEY, "AES"));
		Field field = PlayReadyEncryptor.class.getDeclaredField("cipher");
		field.setAccessible(true);
		field.set(encryptor, aes);
		return encryptor;
	}

	private static byte[] ctr(byte[] iv, byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CONTENTKEY, "AES"), new IvParameterSpec(Arrays.copyOf(iv, 16)));
		return cipher.doFinal(data);
	}

	private static byte[] join(PlayReadyEncryptionResult result)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (RTPPacketFragment f : result.getFragments().getFragments())
			out.write(f.getBuffer(), f.getOffset(), f.getLen());
		return out.toByteArray();
	}

	@Test
	public void videoSampleKeepsNalHeadersClearAndEncryptsWholeBlocksUnderTheKey() throws Exception
	{
		byte[] sample = new byte[4+45+4+2];
		new Random(3).nextBytes(sample);
		sample[0] = 0; sample[1] = 0; sample[2] = 0; sample[3] = 45;
		sample[49] = 0; sample[50] = 0; sample[51] = 0; sample[52] = 2;

		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor(), sample, 0, sample.length, 5);
		byte[] iv = result.getIv();
		assertEquals(8, iv.length);

		// first NAL unit: 49 bytes, 32 encrypted (whole blocks), 17 clear; second unit (6 bytes) clear
		byte[] out = join(result);
		assertEquals(sample.length, out.length);
		assertArrayEquals(Arrays.copyOfRange(sample, 0, 17), Arrays.copyOfRange(out, 0, 17));
		assertArrayEquals(ctr(iv, Arrays.copyOfRange(sample, 17, 49)), Arrays.copyOfRange(out, 17, 49));
		assertArrayEquals(Arrays.copyOfRange(sample, 49, 55), Arrays.copyOfRange(out, 49, 55));

		// sample entry: IV, subsample count 2, then clear/encrypted 17/32 and 6/0
		PlayReadySampleData sampleData = new PlayReadySampleData();
		sampleData.add(result);
		sampleData.flush();
		assertTrue(sampleData.isSubSamples());
		assertEquals(1, sampleData.getCount());
		byte[] entry = new byte[sampleData.getSize()];
		result.getBytes(entry, 0);
		assertEquals(8+2+2*6, entry.length);
		assertEquals(2, entry[9]);
		assertEquals(17, entry[11]);
		assertEquals(32, entry[15]);
	}

	@Test
	public void audioSampleIsEncryptedWholeUnderANewIv() throws Exception
	{
		PlayReadyEncryptor encryptor = encryptor();
		byte[] sample = new byte[37];
		new Random(5).nextBytes(sample);
		PlayReadyEncryptionResult first = PlayReadyUtils.encryptAudio(encryptor, sample, 0, sample.length);
		PlayReadyEncryptionResult second = PlayReadyUtils.encryptAudio(encryptor, sample, 0, sample.length);
		assertFalse(first.isSubSampleInfo());
		assertArrayEquals(ctr(first.getIv(), sample), join(first));
		assertArrayEquals(ctr(second.getIv(), sample), join(second));
		assertFalse(Arrays.equals(first.getIv(), second.getIv()));
	}

	@Test
	public void keyInfoSurvivesTheDvrStoreAndMakesKeysFromSeeds() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(KEYID);
		keyInfo.setSeed(new byte[30]);
		keyInfo.setLicenseURL("http://127.0.0.1/license");
		assertTrue(keyInfo.isComplete());
		byte[] derived = keyInfo.getContentKey();
		assertEquals(16, derived.length);

		PlayReadyKeyInfo copy = (PlayReadyKeyInfo)DvrEncryptionInfoFactory.deserialize(keyInfo.serialize());
		assertArrayEquals(KEYID, copy.getKeyId());
		assertArrayEquals(derived, copy.getContentKey());
		assertEquals("http://127.0.0.1/license", copy.getLicenseURL());

		PlayReadyKeyInfo noKey = new PlayReadyKeyInfo();
		noKey.setKeyId(KEYID);
		assertFalse(noKey.isComplete());
	}
}
