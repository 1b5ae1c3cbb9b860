/*
 * Holds one cached PlayReady key with its content and media IDs and a timecode, which stays -1
 * until set. The timecode has only a setter, so package code reads the protected field directly.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

/**
 * A key kept in the BuyDRM key cache, with the time it was last used.
 */
public class BuyDRMKeyCacheEntry
{
	protected long timecode = -1;
	protected PlayReadyKeyInfo keyInfo = null;
	protected String contentId = null;
	protected String mediaId = null;

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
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
}
