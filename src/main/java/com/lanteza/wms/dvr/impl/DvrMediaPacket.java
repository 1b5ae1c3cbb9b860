/*
 * Pairs a converted smooth-streaming packet with a separate timecode90 value, which stays 0 until
 * a caller sets it. DvrPacketConverter fills it from the holder's 90-based timecode.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;

public class DvrMediaPacket {
	
	SmoothStreamingMediaPacket smoothMediaPacket;
	private long timecode90 = 0;

	public DvrMediaPacket(SmoothStreamingMediaPacket smoothMediaPacket) {
		super();
		this.smoothMediaPacket    = smoothMediaPacket;
	}

	public long getTimecode90() {
		return timecode90;
	}

	public void setTimecode90(long timecode90) {
		this.timecode90 = timecode90;
	}

	public SmoothStreamingMediaPacket getSmoothMediaPacket() {
		return smoothMediaPacket;
	}

}
