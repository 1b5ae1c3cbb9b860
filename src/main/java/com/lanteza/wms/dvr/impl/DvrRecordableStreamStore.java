/*
 * Stream store that can both record and play, keeping chunks in a file system under a container
 * path built from the application context string and the normalized stream name. The file system,
 * manifest writer, purge controller and an optional chunk interceptor are created from configured
 * class names. The file system and writer are set up lazily, once, behind a flag. The manifest is
 * a DvrPersistedManifest wired to that writer. Purging deletes each chunk artifact's file and then
 * asks the writer to purge the manifests of every affected container.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{	
	private final static Class<DvrRecordableStreamStore> cls = DvrRecordableStreamStore.class;

	/**
	 * Built once in the constructor as context string, separator and normalized stream name, then
	 * handed to the file-system factory.
	 */
	protected String streamContainer;
	
	/**
	 * Makes initializeStorageSystem create the file system and writer only on its first call.
	 */
	protected boolean storageSystemInitialized;

	/**
	 * Optional filter consulted before each store; stays null unless init finds a configured class
	 * name.
	 */
	private IDvrChunkInterceptorDelegate chunkInterceptor = null;
	
	public DvrRecordableStreamStore(IDvrStreamManager dvrManager, String streamName)
	{
		super(dvrManager, streamName);
		
		super.canRecord = true;
		super.canPlay = true;
		
		streamContainer = this.initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
	}
	
    @Override
    public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
    {
        // When an interceptor is present and rejects the chunks, nothing is stored and -1 is
        // returned instead of the base-class result.
        if (chunkInterceptor != null)
        {
            if (!chunkInterceptor.shouldStoreChunk(videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder))
            {
                return -1;
            }
        }

        return super.storeChunks(videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
    }
	
    @Override
    public void init()
    {
        super.init();
        
        // Reads the interceptor class name from the store properties, defaulting to empty; an
        // empty value leaves storing unfiltered.
        String dvrChunkInterceptorDelegateClass = super.properties.getPropertyStr(Base64.equals("", 53 * 27), "");

        if (!StringUtils.isEmpty(dvrChunkInterceptorDelegateClass))
        {
            chunkInterceptor = DvrChunkInterceptorFactory.createInstance(this, dvrChunkInterceptorDelegateClass);
        }
    }
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrStreamStoreBase#initializeStorageSystem()
	 */
	@Override
	protected void initializeStorageSystem()
	{
		if (!storageSystemInitialized)
		{
			IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();
			super.fileSystem = DvrFileSystemFactory.createInstance(appInstance, super.dvrManager.getDvrFileSystemClass(), super.dvrManager.getDvrStorageDir(), streamContainer);
			// The writer is built with the file system just created, so this order must be kept.
			super.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, super.manifestPersisterClass, super.fileSystem, this);
			// An existing file system is reused and only a missing one is created; a failed
			// creation is only logged, so the flag below is still set and later calls do not
			// retry.
			if (!super.fileSystem.doesFileSystemExist())
			{
				if (!super.fileSystem.createFileSystem())
				{
					String description = Base64.equals("", 103 - 11);
					WMSLoggerFactory.getLogger(cls).error(String.format(description, Base64.equals("", 79 - 75), this.getContextStr(), super.fileSystem));
				}
			}
			storageSystemInitialized = true;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrStreamStoreBase#initPurgeController()
	 */
	@Override
	protected void initPurgeController()
	{
		// The factory also initializes the controller with this store; when loading fails, the
		// field is set to null.
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass); 
	}
	
	/**
	 * For context string ctx and stream name s, the result is ctx, then IDvrFileSystem.separator,
	 * then normalizeStreamName(s).
	 */
	protected String initStreamContainer(IApplicationInstance appInstance, String streamName)
	{
		StringBuffer sb = new StringBuffer();
		streamName = normalizeStreamName(streamName);
		sb.append(appInstance.getContextStr());
		sb.append(IDvrFileSystem.separator);
		sb.append(streamName);
		return sb.toString();
	}
	
	/**
	 * An entry without an artifact yields null; otherwise the chunk is read from the artifact's
	 * path through the application instance.
	 */
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk chunk = null;
		DvrChunkArtifact artifact = chunkEntry.getDvrArtifact();
		if (artifact != null)
			chunk = DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), artifact.getPath());	
		return chunk;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrStreamStoreBase#createManifest()
	 */
	public void createManifest()
	{
		// Uses whatever manifestWriter holds at this moment; if storage has not been initialized
		// yet it is null, and the manifest then skips all persisting.
		super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
		super.manifest.initialize();
	}
	
    /**
     * A null collection adds nothing; each entry is passed to addUniqueContainer, which filters
     * it.
     */
    protected void getUniqueContainerSet(SortedSet<String> uniqueContainerSet, Collection<DvrManifestEntry> entriesToRetain)
    {
        if (entriesToRetain == null)
        {
            return;
        }
        
        for (DvrManifestEntry manifestEntry : entriesToRetain)
        {
            addUniqueContainer(uniqueContainerSet, manifestEntry);
        }
    }
    
    /**
     * Only chunk entries that carry an artifact contribute their container; null entries and other
     * entry types are ignored.
     */
    protected void addUniqueContainer(SortedSet<String> uniqueContainerSet, DvrManifestEntry manifestEntry)
    {
        if (manifestEntry != null)
        {
            if (manifestEntry instanceof DvrManifestChunkEntry)
            {
                DvrChunkArtifact dvrArtifact = ((DvrManifestChunkEntry)manifestEntry).getDvrArtifact();
                
                if (dvrArtifact != null)
                {
                    // The sorted set keeps each container once, so two chunks in one container
                    // produce a single element.
                    uniqueContainerSet.add(dvrArtifact.container);
                }
            }
        }
    }
	
	protected void removeArtifacts(Collection<DvrManifestEntry> entriesToPurge)
	{
		// Does nothing for a null or empty collection, or when no file system has been created.
		if (entriesToPurge != null && !entriesToPurge.isEmpty() && super.fileSystem != null)
		{
		    SortedSet<String> uniqueContainerSet = new TreeSet<String>();
		    
		    // Containers are gathered before any deletion so the writer can purge each affected
		    // container's manifest once, after all its files are gone.
		    getUniqueContainerSet(uniqueContainerSet, entriesToPurge);
		    
			for (DvrManifestEntry manifestEntry : entriesToPurge)
			{
				if (manifestEntry != null)
				{
					if (manifestEntry instanceof DvrManifestChunkEntry)
					{
						DvrChunkArtifact artifact = ((DvrManifestChunkEntry)manifestEntry).getDvrArtifact();
						if (artifact != null)
							super.fileSystem.delete(artifact.getPath());
					}
				}
			}
			
		    super.manifestWriter.purgeIndividualManifests(uniqueContainerSet);
		}
	}
}
