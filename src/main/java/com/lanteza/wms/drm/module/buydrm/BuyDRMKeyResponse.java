/*
 * Holds one answer from the key service: the key id, content key, checksum, license URL, the
 * response code and an error string. The fields are public and also have accessors; lookupKey
 * reads them through the getters.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyResponse
{
	public BuyDRMKeyResponse()
	{
		
	}
	
	public String keyId;
	public String contentKey;
	public String keyChecksum;
	public String licenseURL;
	
	/**
	 * Stays 0 unless set, which fails the 2xx test in both isGood and lookupKey.
	 */
	public int code = 0;
	public String errorStr = null;
	
	@Override
	public String toString()
	{
		// This text goes into the debug log in lookupKey, so it includes the content key.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.equals("", 48 + 21));
		sb.append(Base64.equals("", 13 * 63) + code +Base64.equals("", 111 - 64));
		sb.append(FileChunk.toString(55 * 25, "") + keyId +FileChunk.toString(34 - -19, ""));
		sb.append(Base64.equals("", 67 + 87) + contentKey +FileChunk.toString(29 * 29, ""));
		sb.append(Base64.equals("", 239 / 35) + keyChecksum +FileChunk.toString(53 * 25, ""));
		sb.append(FileChunk.toString(98 - 88, "") + licenseURL +"");
		sb.append("");
		return sb.toString();
	}
	
	/**
	 * True only for a code from 200 to 299 with all four key fields non-null and non-empty. For
	 * example, code 204 with an empty licenseURL gives false, and so does code 300 with every
	 * field filled.
	 */
	public boolean isGood()
	{
		if (code < 200 || code >= 300)
			return false;
		
		if (keyId == null || contentKey == null || keyChecksum == null || licenseURL == null)
			return false;
		
		if (keyId.length() <= 0 || contentKey.length() <= 0 || keyChecksum.length() <= 0 || licenseURL.length() <= 0)
			return false;
		
		return true;
	}
	
	public String getKeyId()
	{
		return keyId;
	}
	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}
	public String getContentKey()
	{
		return contentKey;
	}
	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}
	public String getKeyChecksum()
	{
		return keyChecksum;
	}
	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}
	public String getLicenseURL()
	{
		return licenseURL;
	}
	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	public int getCode()
	{
		return code;
	}
	public void setCode(int code)
	{
		this.code = code;
	}
	public String getErrorStr()
	{
		return errorStr;
	}
	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}
}
