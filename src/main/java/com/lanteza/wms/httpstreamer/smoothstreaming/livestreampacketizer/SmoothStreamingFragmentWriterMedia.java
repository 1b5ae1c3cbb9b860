/*
 * Gathers as public fields everything a fragment writer reads. That is the samples and their times
 * for a fragment, and the brands, box versions and track description for a track's header boxes.
 * Nothing here checks the fields; the writer takes them as they stand.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.ArrayList;
import java.util.List;

/**
 * What one fragment (or one track's header boxes) is written from: its samples, times (in timescale units)
 * and the track's description.
 */
public class SmoothStreamingFragmentWriterMedia
{
	public List<SmoothStreamingMediaPacket> packets = new ArrayList<SmoothStreamingMediaPacket>();
	public long startTimecode = 0;
	public long lastTimecode = 0;
	public long duration = 0;
	/**
	 * 10,000,000 units per second, so one unit is 100 ns, the same unit the live fragment store
	 * keys by.
	 */
	public long timescale = 10000000;
	public long timescaleAdjust = 1;
	public int sequenceNumber = 1;
	public boolean writeUUID = true;
	/**
	 * Both read-ahead arrays start empty, so no read-ahead times are given unless they are filled.
	 */
	public long[] readAheadStartTimes = new long[0];
	public long[] readAheadDurations = new long[0];
	public PlayReadySampleData playReadySampleData = null;
	/**
	 * By default each trun sample entry carries its duration, its size and its composition time
	 * offset.
	 */
	public int trunFlags = SmoothStreamingFragmentWriter.MP4_TRUN_SAMPLE_DURATION | SmoothStreamingFragmentWriter.MP4_TRUN_SAMPLE_SIZE | SmoothStreamingFragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET;
	public int referenceId = 1;
	public long firstOffset = 0;

	public String majorBrand = FileChunk.toString(53 * 11, "");
	public int majorBrandVersion = 1;
	public String[] compatibleBrands = new String[0];
	public long createTime = 0;
	public int mvhdVersion = 1;
	public int tkhdVersion = 1;
	public int mdhdVersion = 1;
	public String componentName = FileChunk.toString(59 * 11, "");

	public int trackId = 1;
	/**
	 * 9 is the video type in the convention that SmoothStreamingFragments and
	 * SmoothStreamingMediaPacket use, where 8 is audio.
	 */
	public int trackType = 9;
	public int trackCodec = 7;
	public long trackTimescale = 10000000;
	public long trackDuration = 0;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 44100;
	/**
	 * The AVCC and AAC config bytes stay null until they are set.
	 */
	public byte[] trackAVCCBytes = null;
	public byte[] trackAACConfigBytes = null;
}
