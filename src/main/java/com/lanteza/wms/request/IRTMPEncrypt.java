package com.lanteza.wms.request;

/**
 * A stream cipher over the bytes of an encrypted RTMP session; encrypt works in place.
 */
public interface IRTMPEncrypt
{
	/**
	 * Uses len key bytes starting at offset.
	 */
	public void setKey(byte[] key, int offset, int len);
	public void encrypt(byte[] buf, int offset, int len);
}
