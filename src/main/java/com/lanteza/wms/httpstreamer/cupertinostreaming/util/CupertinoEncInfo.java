package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES-128 content key of an encrypted HLS stream: the key (as hex string and bytes), the URL players fetch
 * it from, and the key as wrapped for repeaters (encrypted with the repeaters' shared secret).
 */
public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	/**
	 * Written as the type byte of serialize() and returned by getEncryptionType().
	 */
	public static final int ENCRYPTIONTYPE = 1;

	private String encKey = null;
	private byte[] encKeyBytes = null;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	private WMSProperties properties = new WMSProperties();

	public CupertinoEncInfo()
	{
	}

	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encKeyBytes = encKeyBytes;
		this.encUrl = encUrl;
	}

	/**
	 * A key and its URL are both needed to encrypt a stream.
	 */
	public boolean isValid()
	{
		// Only encKeyBytes and encUrl are checked; a missing hex string encKey still counts as
		// valid.
		return encKeyBytes != null && encKeyBytes.length > 0 && encUrl != null;
	}

	private static Cipher repeaterCipher(int mode, String repeaterKeyStr) throws Exception
	{
		// MD5 gives 16 bytes, so the secret always makes an AES-128 key. Any secret, even an empty
		// one, gives a key.
		byte[] secret = MessageDigest.getInstance("MD5").digest(repeaterKeyStr.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(secret, "AES"));
		return cipher;
	}

	/**
	 * Wraps a content key for repeaters with the shared secret.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String repeaterKeyStr)
	{
		if (encKeyBytes == null || repeaterKeyStr == null)
			return null;
		try
		{
			return repeaterCipher(Cipher.ENCRYPT_MODE, repeaterKeyStr).doFinal(encKeyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(e.toString());
		}
		return null;
	}

	/**
	 * Unwraps a content key a repeater origin sent, with the shared secret; null if the secret does not fit.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encRepeaterBytes, String repeaterKeyStr)
	{
		if (encRepeaterBytes == null || repeaterKeyStr == null)
			return null;
		try
		{
			return repeaterCipher(Cipher.DECRYPT_MODE, repeaterKeyStr).doFinal(encRepeaterBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(e.toString());
		}
		return null;
	}

	/**
	 * The byte arrays are copied, so changing the copy's key bytes leaves this one's as they are.
	 */
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo copy = new CupertinoEncInfo(encKey, encKeyBytes == null ? null : encKeyBytes.clone(), encUrl);
		copy.encRepeaterBytes = encRepeaterBytes == null ? null : encRepeaterBytes.clone();
		copy.internal = internal;
		copy.properties.putAll(properties);
		return copy;
	}

	public int getEncryptionType()
	{
		return ENCRYPTIONTYPE;
	}

	/**
	 * Serializes the whole object again on each call.
	 */
	public int getSerializeSize()
	{
		return serialize().length;
	}

	/**
	 * version, type, key string, key URL, key bytes (each with a short length before it)
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeByte(1);
			out.writeByte(ENCRYPTIONTYPE);
			writeBytes(out, encKey == null ? null : encKey.getBytes("UTF-8"));
			writeBytes(out, encUrl == null ? null : encUrl.getBytes("UTF-8"));
			writeBytes(out, encKeyBytes);
			out.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(e.toString());
		}
		return bytes.toByteArray();
	}

	private static void writeBytes(DataOutputStream out, byte[] data) throws Exception
	{
		out.writeShort(data == null ? 0 : data.length);
		if (data != null)
			out.write(data);
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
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

	public WMSProperties getProperties()
	{
		return properties;
	}
}
