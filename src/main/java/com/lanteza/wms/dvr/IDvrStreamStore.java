/*
 * Contract for one stream version. A store has a life cycle of init, start, reset and shutdown,
 * and flags for whether it can record or play and whether it is encrypted. It has recording state,
 * stores chunks and onMetadata, and looks up chunks and entries by channel, time or index. It owns
 * a time mapper, purge controller, chunker, file system and manifest, and reports chunk additions
 * and purges to its chunk listeners.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

/**
 * One recorded version of a DVR stream: its manifest, its chunks and its recording state.
 */
public interface IDvrStreamStore
{
	public void init();
	public void start();
	public void reset();
	public void shutdown();
	public void createManifest();

	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();

	public boolean canRecord();
	public void setCanRecord(boolean canRecord);
	public boolean canPlay();
	public void setCanPlay(boolean canPlay);
	public boolean hasEncryption();
	public void setHasEncryption(boolean hasEncryption);

	public boolean isRecordingPaused();
	public boolean isRecording();
	public boolean isLive();
	public boolean startRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean stopRecording();

	/**
	 * Takes a duration and packet holder for each of video, audio and data, and returns a long
	 * result.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder);
	public boolean storeOnMetadata(long packetTimecode, long realTimecode, AMFPacket packet);

	public DvrChunk getDvrChunkAtTime(int channelIndex, long dvrTime);
	public DvrChunk getDvrChunkByIndex(int channelIndex, int entryIndex);
	public DvrManifestEntry getRecordedEntryByIndex(int channelIndex, int entryIndex);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int channelIndex, long startTimecode, int maxEntries);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int channelIndex, long startTimecode, int maxEntries);
	public long getClosestStartTime(int channelIndex, long timecode);
	/**
	 * DvrPurgeControllerBase calls this directly only when the store has no manager; otherwise the
	 * group goes through IDvrStreamManager.purgeManifestEntries.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup rangeGroup);
	public void addManifestEntries(List<DvrManifestEntry> entries);

	public void addDvrChunkListener(IDvrStoreChunkListener listener);
	public void removeDvrChunkListener(IDvrStoreChunkListener listener);

	public String getStreamName();
	public String getContextStr();
	/**
	 * The mapper places packet timecodes on this store's DVR time line.
	 */
	public DvrTimeMapper getTimeMapper();
	public IDvrPurgeController getPurgeController();
	public IDvrChunker getChunker();
	public IDvrFileSystem getFileSystem();
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	/**
	 * DvrPurgeControllerBase and DvrTimeScaleUtils check this result for null before using it.
	 */
	public IDvrManifest getManifest();
	/**
	 * DvrPurgeControllerBase checks this for null and falls back to the store's own purgeEntries.
	 */
	public IDvrStreamManager getDvrManager();
}
