/*
 * Extends the live packetizer contract to manage every stored version of one stream. It tracks
 * which store records and which serves playback by default, looks up stores by name or highest
 * version, and drives the recording state. It forwards chunks and onMetadata packets for storage
 * and exposes storage settings, pluggable class names and encryption settings. Its notify methods
 * pass store and time-reset events to the registered listeners. It also relays manifest additions,
 * purges and state changes by store name and fills repeater holder lists.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * The DVR packetizer of a stream: owns the versioned stream stores of one stream name.
 */
public interface IDvrStreamManager extends ILiveStreamPacketizer
{
	public String getContextStr();
	public String getStreamBaseName();
	public String getPacketizerName();
	public IApplicationInstance getApplicationInstance();
	public WMSProperties getProperties();

	/**
	 * The store being recorded into and the default store for playback are held separately, so
	 * they can be different versions.
	 */
	public IDvrStreamStore getRecordingStreamStore();
	public void setRecordingStreamStore(IDvrStreamStore store);
	public IDvrStreamStore getDefaultStreamingStore();
	public void setDefaultStreamingStore(IDvrStreamStore store);
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore getHighestVersionedStore();
	public int getHighestVersion();
	public IDvrStreamStore getStreamStore(String streamStoreName);

	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
	public boolean canRecord();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public void resetStream();

	public IDvrStreamStore loadArchivedStore(String streamStoreName, DvrManifestHolder manifestHolder);
	public void deleteArchivedStore(String streamStoreName);

	/**
	 * Mirrors IDvrStreamStore.storeChunks, taking a duration and packet holder for each of video,
	 * audio and data.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder video, int audioDuration, DvrPacketHolder audio, int dataDuration, DvrPacketHolder data);
	public boolean storeOnMetadata(long packetTimecode, long realTimecode, AMFPacket amfPacket);

	public void addDvrRecordingListener(IDvrRecordingListener dvrListener);
	public void removeDvrRecordingListener(IDvrRecordingListener dvrListener);
	public void addDvrStoreListener(IDvrStoreListener storeListener);
	public void removeDvrStoreListener(IDvrStoreListener storeListener);
	/**
	 * Each notify method matches a callback on IDvrRecordingListener or IDvrStoreListener with the
	 * same arguments.
	 */
	public void notifyTimeReset(IDvrStreamStore streamStore, long timecode, long sequence, TimeMapRecord record);
	public void notifyDvrStreamStoreCreate(IDvrStreamStore streamStore);
	public void notifyDvrStreamStoreInit(IDvrStreamStore streamStore);
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore streamStore);
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore streamStore);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem renamedFileSystem, boolean streamFound);

	/**
	 * DvrPurgeControllerBase multiplies this by 1000 for its window; a value of 0 leaves purging
	 * off.
	 */
	public int getDvrStorageWindowSeconds();
	public int getMinimumAvailableChunks();
	public String getArchiveStrategy();
	public String getDvrStorageDir();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public void setStreamVersionHandler(IDvrStreamVersionHandler versionHandler);
	public String getChunkReaderClass();
	public String getChunkWriterClass();
	public String getDvrFileSystemClass();
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getEncryptionRepeaterSharedSecret();

	public void stateChange(String streamStoreName, DvrStreamStoreState streamStoreState);
	public void initialManifest(String streamStoreName, IDvrManifest initialManifest);
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> initialAddList);
	/**
	 * DvrPurgeControllerBase routes purge groups here whenever its store has a manager, naming the
	 * store by getStreamName.
	 */
	public void purgeManifestEntries(String streamStoreName, DvrManifestEntryRangeGroup oldManifestEntries);
	public void addManifestEntries(String streamStoreName, List<DvrManifestEntry> newManifestEntries);
	/**
	 * Fills the given list with repeater holders, starting after the given sequence number.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> newRepeaterHolders, long lastSeenSequenceNumber);
}
