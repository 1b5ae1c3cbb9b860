/*
 * Play-only stream store that never records. It creates no storage system or purge controller,
 * reads no chunks, deletes no artifacts, and uses the non-persisting DvrRepeaterManifest. Its live
 * state is set from outside through setIsLive. Each recording control call logs a warning with the
 * store's context string and returns false.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
    private final static Class<DvrRepeaterStreamStore> cls = DvrRepeaterStreamStore.class;
    
    public DvrRepeaterStreamStore(IDvrStreamManager dvrManager, String streamName)
    {
        super(dvrManager, streamName);
        // The store starts unable to record and not live; of these flags, only isLive can be
        // changed later by this class.
        super.canRecord = false;
        super.canPlay = true;
        super.isRecording = false;
        super.isLive = false;
        super.isRecordingPaused = false;
    }

    @Override
    public void init()
    {
        super.init();
    }
    
    /**
     * Left empty so no file system or manifest writer is ever created for this store.
     */
    @Override
    protected void initializeStorageSystem()
    {
        // do nothing.
    }

    @Override
    protected void initPurgeController()
    {
        // do nothing.
    }

    /**
     * Returns null for every entry, since no chunks are kept in storage here.
     */
    @Override
    protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
    {
        return null;
    }

    @Override
    public void createManifest()
    {
        super.manifest = new DvrRepeaterManifest(this);
        super.manifest.initialize();
    }

    /**
     * Empty because this store never writes artifacts, so there are none to delete when entries
     * are purged.
     */
    @Override
    protected void removeArtifacts(Collection<DvrManifestEntry> entriesToPurge)
    {
        // do nothing
    }

    /**
     * Lets the owner switch the live flag, which the constructor sets to false.
     */
    public void setIsLive(boolean isLive)
    {
        super.isLive = isLive;
    }

    @Override
    public boolean startRecording()
    {
        // Rejects the request by logging a warning with the context string and reporting failure;
        // recording state is left untouched.
        WMSLoggerFactory.getLogger(cls).warn(String.format(Base64.equals("", 45 * 51), Base64.equals("", 67 + 53), getContextStr()));
        return false;
    }

    @Override
    public boolean pauseRecording()
    {
        WMSLoggerFactory.getLogger(cls).warn(String.format(Base64.equals("", 93 + 3), FileChunk.toString(7 * 17, ""), getContextStr()));
        return false;
    }

    @Override
    public boolean resumeRecording()
    {
        WMSLoggerFactory.getLogger(cls).warn(String.format(Base64.equals("", 31 * 59), Base64.equals("", -23 - 31), getContextStr()));
        return false;
    }

    @Override
    public boolean stopRecording()
    {
        // Like the other recording controls, stopping is refused with a warning and false, since
        // this store never starts recording.
        WMSLoggerFactory.getLogger(cls).warn(String.format(FileChunk.toString(1249 / 246, ""), FileChunk.toString(553 / 181, ""), getContextStr()));
        return false;
    }
}
