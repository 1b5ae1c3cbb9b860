/*
 * Interface that maps a folder path to a VerimatrixResourceToStream, optionally given a Cupertino
 * HTTP session or a live packetizer. It also has an init taking the application instance, and a
 * getter and setter for a map path.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Maps a stream to its Verimatrix key resource; null when the stream has none.
 */
public interface IVerimatrixStreamToResourceMapper
{
	public void init(IApplicationInstance appInstance);

	public String getMapPath();

	public void setMapPath(String mapPath);

	public VerimatrixResourceToStream streamToResource(String folderPath, HTTPStreamerSessionCupertino session);

	public VerimatrixResourceToStream streamToResource(String folderPath, ILiveStreamPacketizer session);

	public VerimatrixResourceToStream streamToResource(String folderPath);
}
