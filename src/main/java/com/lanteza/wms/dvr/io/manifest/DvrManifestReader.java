/*
 * Builds an in-memory DVR manifest from storage: loadManifestFromFileSystem first parses the
 * primary manifest, then walks the containers the file system lists and turns each parsed
 * container entry into a typed manifest entry chosen by its numeric type code. Each container's
 * entries are added to the manifest as one batch. Chunk and metadata entries are kept only when
 * their artifact exists, unless setArtifactDoesntNeedToExistToLoad(true) was called before the
 * load. After the containers are loaded, a positive integer property of the primary manifest
 * selects entries to purge. getManifest and getMainManifestInfo expose what the most recent load
 * produced.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader
{
	private static final Class<DvrManifestReader> loggerClass = DvrManifestReader.class;

	private IDvrFileSystem fileSystem = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Starts as an empty manifest, so getManifest never returns null even before the first load;
	 * each load replaces it.
	 */
	private IDvrManifest manifest = new DvrInternalManifest();
	/**
	 * Null before any load, and null after a load whose primary manifest could not be retrieved.
	 */
	private DvrManifestHolder mainManifest = null;
	/**
	 * When true, chunk and metadata entries are built without asking the file system whether their
	 * artifact exists.
	 */
	private boolean artifactDoesntNeedToExist = false; 
	
	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifest;
	}
	
	/**
	 * Takes effect only for loads that start after the call, because the flag is read per entry
	 * while loading.
	 */
	public void setArtifactDoesntNeedToExistToLoad(boolean doesntExistToLoad)
	{
		this.artifactDoesntNeedToExist = doesntExistToLoad;
	}
	
	/**
	 * Returns true only when the primary manifest was found and every container and the purge step
	 * finished without an exception. On an exception the error is logged and false is returned,
	 * but batches already added stay in the manifest.
	 */
	public boolean loadManifestFromFileSystem()
	{
		boolean result = false;
		// Resetting both results keeps a reload from mixing with the previous load's entries.
		manifest = new DvrInternalManifest();
		mainManifest = null;
		
		try
		{
			// This local shadows the field, so the field is set only when a primary manifest is
			// actually returned.
			DvrManifestHolder mainManifest = (new DvrPrimaryManifestParser(appInstance, fileSystem)).retrieveManifest();
			if (mainManifest != null)
			{
				this.mainManifest = mainManifest;
				
				DvrManifestContainerParser dvrManifestContainerParser = new DvrManifestContainerParser(appInstance, fileSystem);
				String[] containerArray = fileSystem.listContainers();
				
				// A null or empty container list still counts as success, leaving the manifest
				// empty.
				if (containerArray != null && containerArray.length > 0)
				{
					for(int i=0; i < containerArray.length; i++)
					{
						String contrainer = containerArray[i];
						
						List<DvrEntryHolder> containerManifest = dvrManifestContainerParser.retrieveContainerManifest(contrainer);
						
						// A container whose manifest cannot be retrieved is skipped; the remaining
						// containers are still loaded.
						if (containerManifest != null)
						{
							List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
							for(DvrEntryHolder entryHolder : containerManifest)
							{
								DvrManifestEntry manifestEntry = null;
								MediaCodecInfoAudio audioCodec = null;
								MediaCodecInfoVideo videoCodec = null;
								// Codes 8, 9 and 18 become chunk entries, 0 a metadata entry, 998
								// a time-map entry and 999 a codec entry; any other code is logged
								// and dropped.
								switch(entryHolder.type)
								{
									case 8:
									case 9:
									case 18:
									{
										// A missing artifact leaves manifestEntry null, so the
										// entry is dropped without a log message.
										if (artifactDoesntNeedToExist || doesArtifactExist(contrainer, entryHolder.path))
										{
											DvrChunkArtifact artifact = new DvrChunkArtifact(contrainer, entryHolder.path, entryHolder.size);
											manifestEntry = new DvrManifestChunkEntry(entryHolder.type, entryHolder.index, entryHolder.start, entryHolder.stop, entryHolder.packetTime, entryHolder.utcTime, artifact);
											// Encryption info is attached only when the holder
											// carries serialized encryption data.
											if (entryHolder.encBase64 != null)
											{
												DvrEncryptionInfoHolder encInfo = new DvrEncryptionInfoHolder();
												encInfo.deserializeBase64(entryHolder.encBase64);
												((DvrManifestChunkEntry)manifestEntry).setEncryptions(encInfo);
											}
										}
										break;
									}
									case 0:
									{
										if (artifactDoesntNeedToExist || doesArtifactExist(contrainer, entryHolder.path))
										{
											DvrChunkArtifact artifact = new DvrChunkArtifact(contrainer, entryHolder.path, entryHolder.size);
											byte [] buf = Base64.decode(entryHolder.metadata);
	
											manifestEntry = new DvrManifestOnMetadataEntry(entryHolder.index, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, artifact, buf);
										}
										break;
									}
									case 998:
									{
										// Time-map entries reference no artifact, so they are
										// added without any existence check.
										TimeMapRecord timeMapRecord = new TimeMapRecord(entryHolder.dvrTime, entryHolder.packetTime, entryHolder.utcTime, entryHolder.name);
										manifestEntry = new DvrManifestTimeMapEntry(entryHolder.index, entryHolder.chunkIndex, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, timeMapRecord);
										break;
									}
									case 999:
									{
										byte[] buf = Base64.decode(entryHolder.audioCodec);
										// A null or empty decode leaves that codec null, so a
										// codec entry may hold only audio, only video or neither.
										if (buf != null && buf.length > 0)
										{
											audioCodec = new MediaCodecInfoAudio();
											audioCodec.deserialize(buf, 0, buf.length);
										}
										
										buf = Base64.decode(entryHolder.videoCodec);
										if (buf != null && buf.length > 0)
										{
											videoCodec = new MediaCodecInfoVideo();
											videoCodec.deserialize(buf, 0, buf.length);
										}
										manifestEntry = new DvrManifestCodecEntry(entryHolder.index, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, audioCodec, videoCodec);
										break;
									}	
									default:
									{
										WMSLogger logger = WMSLogger.getLogger(loggerClass);
										logger.warn(Base64.equals("", 1059 / 242) + entryHolder);
										break;
									}
								}
								if (manifestEntry != null)
									manifestEntries.add(manifestEntry);
							}
							
							// Entries keep the order of the container manifest, and containers are
							// added in the order listContainers returned them.
							manifest.addToManifest(manifestEntries);
						}
					}
				}

				// The property defaults to 0, and any value of 0 or below skips purging, for
				// example when the primary manifest lacks the property.
				int purgeStartTime = this.mainManifest.getPropertyInt(FileChunk.toString(51 - 35, ""), 0);
				if (purgeStartTime > 0)
				{
					DvrManifestEntryRangeGroup entriesToPurge = manifest.getEntriesToPurge(purgeStartTime);
					manifest.purgeEntries(entriesToPurge);
				}
				
				result = true;
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.error(String.format(Base64.equals("", 127 + 29), FileChunk.toString(49 * 53, "")),e);
			e.printStackTrace();
		}
		
		return result;
	}

    /**
     * Returns false when no file system is set; being protected, a subclass can override the
     * existence check.
     */
    protected boolean doesArtifactExist(String container, String artifact)
    {
    	boolean exists = false;
    	
    	if(fileSystem != null)
    		exists = fileSystem.exists(container, artifact);
    	
    	return exists;
    }	
}
