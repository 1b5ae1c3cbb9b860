/*
 * Declares the contract for a per-stream live receiver. An implementation is bound to an
 * IMediaStream through init and takes audio, video and data payload in pieces. It exposes buffered
 * AMFPacket lists, timecode bookkeeping, codec config packets, codec ids and a live-stream
 * packetizer lookup. The interface holds no state of its own, so ordering and threading rules
 * belong to the implementations.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public abstract interface ILiveReceiver
{
	public abstract void init(IMediaStream stream);

	public abstract void resetTimecodes();

	public abstract int getVideoMissing(int size);

	public abstract int getDataMissing(int size);

	public abstract int getAudioMissing(int size);

	/**
	 * Each start*Packet method has an add*Data partner for the same media kind. The partner takes
	 * a slice of a byte buffer given by offset and length, plus a total size and a timecode.
	 */
	public abstract void startVideoPacket();

	public abstract void addVideoData(byte[] buffer, int offset, int length, int totalSize, long timecode);

	public abstract void startDataPacket();

	public abstract void addDataData(byte[] buffer, int offset, int length, int totalSize, long timecode);

	public abstract void startAudioPacket();

	public abstract void addAudioData(byte[] buffer, int offset, int length, int totalSize, long timecode);

	public abstract int getPacketCount();

	public abstract long getLastPacketTC();

	public abstract long getFirstPacketTC();

	public abstract com.lanteza.wms.amf.AMFPacket getLastPacket();

	public abstract List<com.lanteza.wms.amf.AMFPacket> getPlayPackets();

	public abstract AMFPacket getLastKeyFrame();

	/**
	 * There are two trim overloads: one acts on a caller-supplied packet list, and the other takes
	 * no arguments.
	 */
	public abstract void trim(List<com.lanteza.wms.amf.AMFPacket> packets);

	public abstract void trim();

	public abstract int getMaximumLiveLatency();

	public abstract void setMaximumLiveLatency(int maximumLiveLatency);

	public abstract int getSrc();

	public abstract void setSrc(int src);

	public abstract void close();

	public abstract long getMaxTimecode();

	public abstract long getTimecodeOffset();

	public abstract void updateLoggingValues();

	public abstract long getLastReceivedAudioTC();

	public abstract long getLastReceivedVideoTC();

	public abstract long getLastReceivedDataTC();

	public abstract long getLastSentAudioTC();

	public abstract long getLastSentVideoTC();

	public abstract long getLastSentDataTC();

	public abstract long getLastFlushAudioTC();

	public abstract long getLastFlushVideoTC();

	public abstract long getLastFlushDataTC();

	/**
	 * The lastFlush getters cover audio, video and data separately, plus three more flush values,
	 * all returned as long.
	 */
	public abstract long getLastFlushTimecode();

	public abstract long getLastFlushRTTimecode();

	public abstract long getLastFlushTime();

	public abstract void addAudioCodecConfigPacket(long timecode, com.lanteza.wms.amf.AMFPacket packet);

	public abstract com.lanteza.wms.amf.AMFPacket getVideoCodecConfigPacket(long timecode);

	public abstract void addVideoCodecConfigPacket(long timecode, com.lanteza.wms.amf.AMFPacket packet);

	/**
	 * onStreamStart takes a raw List, so the compiler does not check its element types.
	 */
	public abstract void onStreamStart(List packets, long timecode);

	public abstract void flush();

	public abstract ILiveStreamPacketizer getLiveStreamPacketizer(String name);

	public abstract AMFPacket getAudioCodecConfigPacket(long timecode);

	public abstract int getVideoCodecId();

	public abstract int getAudioCodecId();

	public abstract void setVideoCodecId(int videoCodecId);

	public abstract void setAudioCodecId(int audioCodecId);

	public abstract boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo);

	public abstract void setMaximumPacketsPerSecond(int maximumPacketsPerSecond);

	public abstract void shutdown();
}
