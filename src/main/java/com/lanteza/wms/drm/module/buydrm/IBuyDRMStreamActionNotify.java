/*
 * Callback interface: the VOD call gets the application instance, Smooth Streaming session and
 * BuyDRM key info. The live call gets the stream name instead of a session.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

public interface IBuyDRMStreamActionNotify
{
	public void onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, HTTPStreamerSessionSmoothStreamer httpSession, BuyDRMKeyInfo keyInfo);

	public void onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo);
}
