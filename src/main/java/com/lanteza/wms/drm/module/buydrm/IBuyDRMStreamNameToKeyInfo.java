package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

/**
 * Maps a stream to its BuyDRM key, content and media IDs in place of the stream map file; null when the
 * stream has no entry.
 */
public interface IBuyDRMStreamNameToKeyInfo
{
	public void init(IApplicationInstance appInstance);

	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String mapPattern, HTTPStreamerSessionSmoothStreamer httpSession);
}
