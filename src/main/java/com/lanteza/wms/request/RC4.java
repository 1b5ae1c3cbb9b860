/*
 * Holds the RC4 state in sbox, x and y; setKey must come first, and each encrypt call continues
 * the same keystream, so buffers must pass in stream order.
 */
package com.lanteza.wms.request;

/**
 * The RC4 stream cipher; the same call encrypts and decrypts.
 */
public class RC4 implements IRTMPEncrypt
{
	private byte[] sbox = new byte[256];
	private int x = 0;
	private int y = 0;

	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			sbox[i] = (byte)i;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			j = (j + (sbox[i] & 0xff) + (key[offset + (i % len)] & 0xff)) & 0xff;
			byte tmp = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = tmp;
		}
		// Resetting the indexes starts a new key's keystream at its first byte.
		x = 0;
		y = 0;
	}

	public void encrypt(byte[] buf, int offset, int len)
	{
		int end = offset + len;
		for (int i = offset; i < end; i++)
		{
			x = (x + 1) & 0xff;
			y = (y + (sbox[x] & 0xff)) & 0xff;
			byte tmp = sbox[x];
			sbox[x] = sbox[y];
			sbox[y] = tmp;
			buf[i] ^= sbox[((sbox[x] & 0xff) + (sbox[y] & 0xff)) & 0xff];
		}
	}
}
