package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.io.File;
import java.security.MessageDigest;
import java.util.Map;

/**
 * PlayReady sample encryption (whole audio samples; H.264 samples as subsamples with each NAL unit's
 * length and header clear) and the key helpers around it.
 */
public class PlayReadyUtils
{
	public static final String KEYFILE_KEYID = "keyid";
	public static final String KEYFILE_CONTENTKEY = "contentkey";
	public static final String KEYFILE_KEYSEED = "keyseed";
	public static final String KEYFILE_CHECKSUM = "checksum";
	public static final String KEYFILE_LICENSEURL = "licenseurl";
	public static final String KEYFILE_ALGORITHMID = "algorithmid";

	public static String algorithmIdToString(int algorithmId)
	{
		switch(algorithmId)
		{
			case 0:
				return "none";
			case 1:
				return "AES-CTR";
			case 2:
				return "AES-CBC";
			default:
				return "unknown("+algorithmId+")";
		}
	}

	/**
	 * Encrypts a whole audio sample under a new IV.
	 */
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] buffer, int offset, int len)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		// The IV comes from startEncrypt, which is called before the segment is started and any
		// chunk is encrypted; stopEncrypt closes the sample.
		result.setIv(encryptor.startEncrypt());
		encryptor.startSegment();
		addEncrypted(result, encryptor, buffer, offset, len);
		encryptor.stopEncrypt();
		return result;
	}

	/**
	 * Encrypts an H.264 sample of 4 byte length prefixed NAL units: the first clearSize bytes of each unit
	 * (length and NAL header) stay clear, and where the encryptor is block aligned the encrypted part is a
	 * whole number of blocks, the rest moving to the clear part. Each unit is one subsample.
	 */
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] buffer, int offset, int len, int clearSize)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(encryptor.startEncrypt());
		encryptor.startSegment();

		int pos = offset;
		int end = offset+len;
		while (pos < end)
		{
			int unitLen = end-pos;
			// A unit is the rest of the sample unless its 4 byte length prefix says it is shorter.
			// A length reaching to or past the end leaves the remainder as one unit.
			if (unitLen >= 4)
			{
				long nalLen = BufferUtils.byteArrayToLong(buffer, pos, 4);
				if (nalLen+4 < unitLen)
					unitLen = (int)(nalLen+4);
			}

			// Units shorter than clearSize stay wholly clear. For example, unitLen 100, clearSize
			// 5 and block size 16 give 95 encrypted bytes cut to 80, leaving 20 clear.
			int encLen = Math.max(unitLen-clearSize, 0);
			if (encryptor.isBlockAligned() && encryptor.getBlockSize() > 0)
				encLen -= encLen % encryptor.getBlockSize();
			int clearLen = unitLen-encLen;

			// Clear bytes are referenced in place and the encrypted bytes follow them, so the
			// fragments stay in sample order.
			result.getFragments().addPacketFragment(new RTPPacketFragment(buffer, pos, clearLen));
			if (encLen > 0)
				addEncrypted(result, encryptor, buffer, pos+clearLen, encLen);
			// Each unit is recorded as one subsample of clear and encrypted byte counts.
			result.addSegment(clearLen, encLen);
			pos += unitLen;
		}

		encryptor.stopEncrypt();
		return result;
	}

	private static void addEncrypted(PlayReadyEncryptionResult result, PlayReadyEncryptor encryptor, byte[] buffer, int offset, int len)
	{
		byte[] enc = encryptor.encryptChunk(buffer, offset, len);
		// If encryptChunk returns null, the original bytes are used as they are.
		if (enc != null)
			result.getFragments().addPacketFragment(new RTPPacketFragment(enc, 0, len));
		else
			result.getFragments().addPacketFragment(new RTPPacketFragment(buffer, offset, len));
	}

	/**
	 * Reads a stream key file (name: value lines, names taken after the given prefix). Key IDs are hex
	 * (GUID dashes allowed); content keys, key seeds and checksums are base64 or 0x-hex.
	 */
	public static PlayReadyKeyInfo parseKeyFile(File file, String prefix)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		Map<String, String> values = HTTPStreamerUtils.parseEncryptionKeyFile(file);
		// Names are looked up as the lower-cased prefix followed by the key name; a null prefix
		// means bare names.
		String pre = prefix == null ? "" : prefix.toLowerCase();

		String value = values.get(pre+KEYFILE_KEYID);
		if (value != null)
			keyInfo.setKeyId(BufferUtils.decodeHexString(value.replace("-", "").replace("0x", "")));
		value = values.get(pre+KEYFILE_CONTENTKEY);
		if (value != null)
			keyInfo.setContentKey(HTTPStreamerUtils.keyFileStrToBytes(value));
		value = values.get(pre+KEYFILE_KEYSEED);
		if (value != null)
			keyInfo.setSeed(HTTPStreamerUtils.keyFileStrToBytes(value));
		value = values.get(pre+KEYFILE_CHECKSUM);
		if (value != null)
			keyInfo.setChecksum(HTTPStreamerUtils.keyFileStrToBytes(value));
		value = values.get(pre+KEYFILE_LICENSEURL);
		if (value != null)
			keyInfo.setLicenseURL(value);
		value = values.get(pre+KEYFILE_ALGORITHMID);
		if (value != null)
		{
			try
			{
				// A non-numeric value is ignored and the algorithm ID is left unset.
				keyInfo.setAlgorithmId(Integer.parseInt(value));
			}
			catch (NumberFormatException e)
			{
			}
		}
		return keyInfo;
	}

	/**
	 * A GUID's bytes with its first three fields byte swapped (the order the PlayReady header carries).
	 */
	public static byte[] guidToLittleEndian(byte[] guid)
	{
		byte[] ret = guid.clone();
		// A GUID of any other length is returned as an unchanged copy.
		if (guid.length == 16)
		{
			// Reverses bytes 0-3, 4-5 and 6-7 and keeps bytes 8-15. For example, 00 11 22 33 44 55
			// 66 77 becomes 33 22 11 00 55 44 77 66.
			int[] order = {3, 2, 1, 0, 5, 4, 7, 6};
			for (int i = 0; i < order.length; i++)
				ret[i] = guid[order[i]];
		}
		return ret;
	}

	/**
	 * The content key made from a key seed (its first 30 bytes) and the key ID: three SHA-256 digests
	 * folded together 16 bytes at a time.
	 */
	public static byte[] contentKeyFromSeed(byte[] seed, byte[] keyId)
	{
		try
		{
			int seedLen = Math.min(seed.length, 30);
			byte[] kid = guidToLittleEndian(keyId);

			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(seed, 0, seedLen);
			sha.update(kid);
			// digest() resets the hash, so each digest starts fresh: A = seed+kid, B =
			// seed+kid+seed, C = seed+kid+seed+kid.
			byte[] shaA = sha.digest();

			sha.update(seed, 0, seedLen);
			sha.update(kid);
			sha.update(seed, 0, seedLen);
			byte[] shaB = sha.digest();

			sha.update(seed, 0, seedLen);
			sha.update(kid);
			sha.update(seed, 0, seedLen);
			sha.update(kid);
			byte[] shaC = sha.digest();

			byte[] key = new byte[16];
			for (int i = 0; i < key.length; i++)
				key[i] = (byte)(shaA[i] ^ shaA[i+16] ^ shaB[i] ^ shaB[i+16] ^ shaC[i] ^ shaC[i+16]);
			return key;
		}
		catch (Exception e)
		{
			// Returns null when SHA-256 is unavailable or when the seed or key ID is null.
			return null;
		}
	}

	public static String xmlEscape(String str)
	{
		// The & is replaced first so that the entities added by the later replacements are not
		// escaped twice. Single quotes are left as they are.
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
