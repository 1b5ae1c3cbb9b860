package com.lanteza.wms.drm.module.verimatrix;

/**
 * The answer of the Verimatrix key server: HTTP code, key bytes, the key's URL and the server's base URL.
 */
public class VerimatrixKeyResponse
{
	public static final int KEYLENGTH = 16;

	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;

	/**
	 * Only a 2xx answer with a 16 byte key and a key URL counts as good.
	 */
	public boolean isGoodKey()
	{
		return code >= 200 && code < 300 && key != null && key.length == KEYLENGTH && location != null;
	}
}
