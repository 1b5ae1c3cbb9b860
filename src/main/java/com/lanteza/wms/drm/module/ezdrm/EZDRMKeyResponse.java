package com.lanteza.wms.drm.module.ezdrm;

/**
 * A key handed out by the EZDRM key service: key ID (hex, GUID dashes allowed), content key and checksum
 * (base64) and the license URL.
 */
public class EZDRMKeyResponse
{
	public int code = 0;
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;

	public String toString()
	{
		// The content key and checksum are left out, so logging this does not print them.
		return "{EZDRMKeyResponse: code: "+code+", keyId: "+keyId+", licenseURL: "+licenseURL+"}";
	}
}
