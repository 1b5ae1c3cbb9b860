package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/**
 * The content key of an encrypted HDS stream: the key (as hex string and bytes), the URL (or name) it is
 * known under, and the key as wrapped for repeaters. The key wrapping is the one HLS repeaters use.
 */
public class SanJoseEncInfo
{
	private String encKey = null;
	private byte[] encKeyBytes = null;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;

	/**
	 * The hex key and key bytes come in separately. setEncKey and setEncKeyBytes each change one
	 * without the other.
	 */
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		// The array is kept as given, not copied, so changing it afterwards changes the key.
		this.encKeyBytes = encKeyBytes;
		this.encUrl = encUrl;
	}

	/**
	 * Static, so a key can be wrapped or unwrapped without an instance.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String repeaterKeyStr)
	{
		return CupertinoEncInfo.encryptionKeyToRepeaterKey(encKeyBytes, repeaterKeyStr);
	}

	public static byte[] repeaterKeyToEncryptionKey(byte[] encRepeaterBytes, String repeaterKeyStr)
	{
		return CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyStr);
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

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
}
