package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The PlayReady key of a stream: key ID, content key (or the key seed it is made from), checksum and
 * license URL. Kept with DVR chunks as encryption type 2.
 */
public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final int ENCRYPTIONTYPE = 2;
	public static final int SERIALIZEVERSION = 1;

	private int algorithmId = 1;
	private int ivLen = PlayReadyEncryptor.CTR_IVSIZESMALL;
	private byte[] keyId = null;
	private byte[] seed = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	private String licenseURL = null;

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	/**
	 * The content key; where only a key seed is held, the key made from the seed and the key ID.
	 */
	public byte[] getContentKey()
	{
		// Made once and kept. A later setSeed or setKeyId does not change it unless
		// setContentKey(null) is called first.
		if (contentKey == null && seed != null && keyId != null)
			contentKey = PlayReadyUtils.contentKeyFromSeed(seed, keyId);
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	/**
	 * The key checksum; where none is held, the first 8 bytes of the key ID encrypted with the content key.
	 */
	public byte[] getChecksum()
	{
		// Needs a 16 byte key ID, one AES block, as NoPadding encrypts only whole blocks.
		if (checksum == null && keyId != null && keyId.length == 16 && getContentKey() != null)
		{
			try
			{
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getContentKey(), "AES"));
				byte[] enc = cipher.doFinal(keyId);
				checksum = new byte[8];
				System.arraycopy(enc, 0, checksum, 0, checksum.length);
			}
			catch (Exception e)
			{
				// On failure (e.g. a content key not 16, 24 or 32 bytes long) it stays null and is
				// tried again on the next call.
				checksum = null;
			}
		}
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	/**
	 * True when the key can be used: a key ID and a content key (given or made from a seed).
	 */
	public boolean isComplete()
	{
		// getContentKey is called twice; the second call returns the key stored by the first.
		return keyId != null && keyId.length > 0 && getContentKey() != null && getContentKey().length > 0;
	}

	public String getKeyIdAsString()
	{
		return getKeyIdAsString(keyId);
	}

	/**
	 * A 16 byte key ID as an upper case GUID string (8-4-4-4-12 hex digits); other lengths as plain hex.
	 */
	public static String getKeyIdAsString(byte[] keyId)
	{
		if (keyId == null)
			return "";
		String hex = BufferUtils.encodeHexString(keyId).toUpperCase();
		if (keyId.length != 16)
			return hex;
		// E.g. 00112233445566778899AABBCCDDEEFF gives 00112233-4455-6677-8899-AABBCCDDEEFF.
		return hex.substring(0, 8)+"-"+hex.substring(8, 12)+"-"+hex.substring(12, 16)+"-"+hex.substring(16, 20)+"-"+hex.substring(20);
	}

	/**
	 * The PlayReady Object for the manifest's protection header: length, record count and one rights
	 * management header record (a WRM header in UTF-16LE with the key ID, checksum and license URL).
	 */
	public byte[] getProtectionHeaderBytes()
	{
		if (keyId == null)
			return null;

		StringBuffer xml = new StringBuffer();
		xml.append("<WRMHEADER xmlns=\"http://schemas.microsoft.com/DRM/2007/03/PlayReadyHeader\" version=\"4.0.0.0\"><DATA>");
		// Algorithm 2 gives AESCBC; any other value gives AESCTR.
		xml.append("<PROTECTINFO><KEYLEN>16</KEYLEN><ALGID>"+(algorithmId == 2 ? "AESCBC" : "AESCTR")+"</ALGID></PROTECTINFO>");
		// The key ID goes in through guidToLittleEndian, not in its stored byte order.
		xml.append("<KID>"+Base64.encodeBytes(PlayReadyUtils.guidToLittleEndian(keyId), Base64.DONT_BREAK_LINES)+"</KID>");
		byte[] sum = getChecksum();
		// CHECKSUM and LA_URL are left out when not available.
		if (sum != null)
			xml.append("<CHECKSUM>"+Base64.encodeBytes(sum, Base64.DONT_BREAK_LINES)+"</CHECKSUM>");
		if (licenseURL != null)
			xml.append("<LA_URL>"+PlayReadyUtils.xmlEscape(licenseURL)+"</LA_URL>");
		xml.append("</DATA></WRMHEADER>");

		byte[] record = xml.toString().getBytes(StandardCharsets.UTF_16LE);
		// 10 header bytes: total length (4), record count (2), record type (2) and record length
		// (2). E.g. a 400 byte record gives a total of 410.
		byte[] ret = new byte[10+record.length];
		BufferUtils.intToByteArray(ret.length, ret, 0, 4, true);
		BufferUtils.intToByteArray(1, ret, 4, 2, true);
		BufferUtils.intToByteArray(1, ret, 6, 2, true);
		BufferUtils.intToByteArray(record.length, ret, 8, 2, true);
		System.arraycopy(record, 0, ret, 10, record.length);
		return ret;
	}

	public int getEncryptionType()
	{
		return ENCRYPTIONTYPE;
	}

	private static int fieldSize(byte[] value)
	{
		// 2 byte length prefix. A null writes length 0, so it reads back the same as an empty
		// array.
		return 2+(value == null ? 0 : value.length);
	}

	private static void putField(ByteBuffer buf, byte[] value)
	{
		buf.putShort((short)(value == null ? 0 : value.length));
		if (value != null)
			buf.put(value);
	}

	private byte[] licenseURLBytes()
	{
		// Uses the platform default charset, unlike the UTF-16LE protection header.
		return licenseURL == null ? null : licenseURL.getBytes();
	}

	public int getSerializeSize()
	{
		// 1 version + 1 type + 4 algorithm + 4 IV length, then each field. E.g. a 16 byte key ID
		// and content key, no seed, an 8 byte checksum and no URL: 10+18+2+18+10+2 = 60.
		return 1+1+4+4+fieldSize(keyId)+fieldSize(seed)+fieldSize(contentKey)+fieldSize(checksum)+fieldSize(licenseURLBytes());
	}

	/**
	 * Version, type, algorithm, IV length, then key ID, seed, content key, checksum and license URL each
	 * as a 2 byte length and its bytes (the layout DvrEncryptionInfoFactory reads).
	 */
	public byte[] serialize()
	{
		// The bytes put must total getSerializeSize exactly, or put throws
		// BufferOverflowException.
		ByteBuffer buf = ByteBuffer.allocate(getSerializeSize());
		buf.put((byte)SERIALIZEVERSION);
		buf.put((byte)ENCRYPTIONTYPE);
		buf.putInt(algorithmId);
		buf.putInt(ivLen);
		putField(buf, keyId);
		putField(buf, seed);
		// Writes the stored field, not getContentKey, so a key made from a seed is saved only if
		// getContentKey ran before.
		putField(buf, contentKey);
		putField(buf, checksum);
		putField(buf, licenseURLBytes());
		return buf.array();
	}

	public Object clone() throws CloneNotSupportedException
	{
		// The arrays are copied, so the clone's key bytes can change without touching this one;
		// licenseURL is an immutable String.
		PlayReadyKeyInfo ret = (PlayReadyKeyInfo)super.clone();
		ret.keyId = keyId == null ? null : keyId.clone();
		ret.seed = seed == null ? null : seed.clone();
		ret.contentKey = contentKey == null ? null : contentKey.clone();
		ret.checksum = checksum == null ? null : checksum.clone();
		return ret;
	}

	public String toString()
	{
		return "{PlayReadyKeyInfo: algorithmId: "+PlayReadyUtils.algorithmIdToString(algorithmId)+", ivLen: "+ivLen+", keyId: "+getKeyIdAsString()+", licenseURL: "+licenseURL+", complete: "+isComplete()+"}";
	}
}
