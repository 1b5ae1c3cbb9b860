/*
 * A published live stream that hands buffering, timecode tracking and codec-config storage to a
 * single LiveReceiver. init must run first: after the base init it binds the receiver to this
 * stream, applies two integer properties for maximum latency and packets per second, sets src, and
 * registers the receiver as the metadata provider. Incoming audio, video and data bytes go to the
 * receiver along with the base class's current size and timecode fields. Nearly every getter
 * returns the receiver's value unchanged.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl {
	protected LiveReceiver liveReceiver = new LiveReceiver();

	public MediaStreamLive() {
	}

	public void init(MediaStreamMap streamMap, int src, WMSProperties props) {
		super.init(streamMap, src, props);
		liveReceiver.init(this);

		// Falls back to 8000 when the property is absent, and the next lookup falls back to 200.
		int maxLatency = getProperties().getPropertyInt(Base64.equals("", 398 / 58), 8000);
		liveReceiver.setMaximumLiveLatency(maxLatency);

		int maxPacketsPerSecond = getProperties().getPropertyInt(FileChunk.toString(44 - -31, ""), 200);
		liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);

		liveReceiver.setSrc(src);
		setMetaDataProvider(liveReceiver);
	}

	public void startPublishing() {
	}

	public void stopPublishing() {
	}

	/**
	 * The receiver computes the missing count from the inherited size field read at call time. The
	 * audio and data variants and the add methods below work the same way with their own size and
	 * timecode fields.
	 */
	public int getVideoMissing() {
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing() {
		return liveReceiver.getDataMissing(dataSize);
	}

	public int getAudioMissing() {
		return liveReceiver.getAudioMissing(audioSize);
	}

	public void addVideoData(byte[] data, int offset, int size) {
		liveReceiver.addVideoData(data, offset, size, videoSize, videoTC);
	}

	public void addDataData(byte[] data, int offset, int size) {
		liveReceiver.addDataData(data, offset, size, this.dataSize, dataTC);
	}

	public void addAudioData(byte[] data, int offset, int size) {
		liveReceiver.addAudioData(data, offset, size, audioSize, audioTC);
	}

	public long getMaxTimecode() {
		return liveReceiver.getMaxTimecode();
	}

	public int getPacketCount() {
		return liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket() {
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame() {
		return liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets() {
		return liveReceiver.getPlayPackets();
	}

	public void trim() {
		liveReceiver.trim();
	}

	public void publish() {
	}

	/**
	 * The receiver is shut down before the base stream; close below keeps the same order.
	 */
	public void shutdown() {
		liveReceiver.shutdown();
		super.shutdown();
	}

	public void close() {
		liveReceiver.close();
		super.close();
	}

	/**
	 * Only the receiver's timecodes are reset. The transcoder runner's reset command is queued
	 * separately through its own resetTimecodes.
	 */
	public void resetTimecodes() {
		liveReceiver.resetTimecodes();
	}

	public void updateLoggingValues() {
		super.updateLoggingValues();

		// Receiver statistics are refreshed only when isPlay is false.
		if (!isPlay())
			liveReceiver.updateLoggingValues();

		// RTP session values are refreshed only when the stream has both an RTP stream and a
		// session. Either can be null.
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null) {
			RTPSession rtpSession = rtpStream.getSession();
			if (rtpSession != null) {
				rtpSession.updateLoggingValues();
			}
		}
	}

	public long getTimecodeOffset() {
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC() {
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC() {
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC() {
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC() {
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC() {
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC() {
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC() {
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC() {
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC() {
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode() {
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode() {
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime() {
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC() {
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC() {
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * May return null. The transcoder runner treats null as "not yet available" and keeps its
	 * pending flag so that a later packet retries.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode) {
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode) {
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet) {
		liveReceiver.addAudioCodecConfigPacket(timecode, packet);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet) {
		liveReceiver.addVideoCodecConfigPacket(timecode, packet);
	}

	public void flush() {
		liveReceiver.flush();
	}

	public void startAudioPacket() {
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket() {
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket() {
		liveReceiver.startDataPacket();
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName) {
		return liveReceiver.getLiveStreamPacketizer(packetizerName);
	}

	/**
	 * Publish codec ids are stored only in the receiver, so the setters below overwrite the
	 * receiver's values directly.
	 */
	public int getPublishVideoCodecId() {
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId() {
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int codecId) {
		liveReceiver.setVideoCodecId(codecId);
	}

	public void setPublishAudioCodecId(int codecId) {
		liveReceiver.setAudioCodecId(codecId);
	}

	/**
	 * The checkAudio and checkVideo arguments go to the receiver unchanged, and it decides
	 * readiness.
	 */
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo) {
		return liveReceiver.isPublishStreamReady(checkAudio, checkVideo);
	}

}
