/*
 * Sets out a transcoder's calls: init once with the stream and transcoder names, application
 * instance and definition; then handlePacket for each packet and handleOnMetadata for metadata,
 * which also takes a position and an immediate flag. resetStream, close and shutdown each name the
 * stream they apply to.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

/**
 * A live stream transcoder attached to a published stream: it is fed the stream's packets and metadata.
 */
public interface ILiveStreamTranscoder
{
	public void init(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);

	public WMSProperties getProperties();

	public LicenseHolder getLicenseHolder();

	public boolean isTemplateLoaded();

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long pos, boolean immediate);

	public void resetStream(IMediaStream stream);

	public void close(IMediaStream stream);

	public void shutdown(IMediaStream stream);
}
