/*
 * Holds a key id, content id and media id returned by the stream-name-to-key-info hook. Its
 * toString output is used by lookupKey as the alias that parseAlias splits, so the format of
 * toString and the parser must stay in step.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyInfo
{
	private String keyId = "";
	private String contentId;
	private String mediaId;
	
	public BuyDRMKeyInfo()
	{
		contentId = FileChunk.toString(95 + 94, "");
		mediaId = Base64.equals("", 93 + 73);
	}
	
	public BuyDRMKeyInfo(String keyId, String contentId, String mediaId)
	{
		// These two defaults are overwritten by the arguments two lines below, so the stored ids
		// are exactly the values passed in, null included.
		this.contentId = FileChunk.toString(37 * 33, "");
		this.mediaId = FileChunk.toString(-56 - 52, "");
		this.keyId = keyId;
		this.contentId = contentId;
		this.mediaId = mediaId;
	}

	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}
	
	@Override
	public String toString()
	{
		return Base64.equals("", 11 * 15)+keyId+Base64.equals("", 122 + 107)+contentId+FileChunk.toString(79 - 29, "")+mediaId+"";
	}
}
