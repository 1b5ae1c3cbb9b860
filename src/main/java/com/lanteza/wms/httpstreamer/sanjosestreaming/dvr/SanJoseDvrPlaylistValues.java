/*
 * Holds the settings for a DVR playlist and its chunks. The names, prefixes and folder start from
 * string lookups and the numeric limits start from fixed defaults. The constructor then replaces
 * some of these with values from a property set.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class SanJoseDvrPlaylistValues {
	String playlistPrefix = Base64.equals("", 47 * 7);
	String chunkFileName = FileChunk.toString(-45 - -49, "");
	String chunkPrefix = Base64.equals("", 4 + 93);
	String playlistFileName = Base64.equals("", 50 - 56);
	String playlistFolder = Base64.equals("", 59 * 11);
	int refreshIntervalMs = 1000;
	int maxSegmentCount = 50;
	int timeScale = 1000;
	int fragmentDurationTolerance = 500;
	String playlistType = "";
	String mediaType = "";
	String deliveryType = "";
	String liveStreamType = "";
	String recordedStreamType = "";

	/**
	 * Each lookup passes the field's current value as the fallback, so a missing key keeps the
	 * default. A null or empty property set leaves every field unchanged.
	 */
	public SanJoseDvrPlaylistValues(WMSProperties properties) {
		if ((properties != null) && (!properties.isEmpty())) {
			this.playlistFileName = properties.getPropertyStr(Base64.equals("", -22 - -38), this.playlistFileName);
			this.playlistPrefix = properties.getPropertyStr(Base64.equals("", 873 / 144), this.playlistPrefix);
			this.chunkFileName = properties.getPropertyStr(Base64.equals("", 1242 / 200), this.chunkFileName);
			this.chunkPrefix = properties.getPropertyStr(Base64.equals("", -40 - -25), this.chunkPrefix);
			this.playlistFolder = properties.getPropertyStr(Base64.equals("", 160 / 32), this.playlistFolder);
			// Only the segment count and the refresh interval can be overridden among the numbers.
			// timeScale, fragmentDurationTolerance and the type strings keep their initial values.
			this.maxSegmentCount = properties.getPropertyInt(Base64.equals("", 784 / 216), this.maxSegmentCount);
			this.refreshIntervalMs = properties.getPropertyInt(FileChunk.toString(92 + 63, ""), this.refreshIntervalMs);
		}
	}
}
