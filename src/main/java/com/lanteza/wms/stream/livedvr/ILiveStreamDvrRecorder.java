/*
 * Sets out a recorder's calls: init once with the stream and recorder names, application instance
 * and definition; startStream or resetStream when a stream attaches; handlePacket for each packet
 * and touch to mark activity; shutdown to stop. LiveStreamDvrRecorderBase implements it and uses
 * the touch times to drop recorders that go quiet.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Records a live stream into the DVR stream manager of the stream.
 */
public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public void shutdown();
	public boolean isActive();
	public WMSProperties getProperties();
	public void setDvrRecorderId(int id);
	public IMediaStream getStream();
	public LicenseHolder getLicenseHolder();

	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void touch(long currentTimeMillis);

	public boolean isRecording();
	public boolean startRecording();
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
}
