/*
 * Extends the base manifest so each change is also written out through an optional persister.
 * After initialization, refresh and purge, the whole main manifest is persisted; an addition
 * persists only the newly added entries. The base-class work runs first in every override, so the
 * persister sees the manifest already updated. With a null persister each override reduces to its
 * base-class call.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

public class DvrPersistedManifest extends DvrManifestBase
{
    /**
     * Target of every write; when null, all four overrides skip persisting.
     */
    protected IDvrManifestPersister manifestWriter;
    
    public DvrPersistedManifest(DvrStreamStoreBase streamStore, IDvrManifestPersister manifestWriter)
    {
        super(streamStore);
        this.manifestWriter = manifestWriter;
    }
    
    /* (non-Javadoc)
     * @see com.lanteza.wms.dvr.DvrManifestBase#initialize()
     */
    @Override
    public void initialize()
    {
        super.initialize();
        
        if (manifestWriter != null)
        {
            manifestWriter.persistMainManifest();
        }
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.dvr.DvrManifestBase#refreshManifest()
     */
    
    @Override
    public void refreshManifest()
    {
        super.refreshManifest();

        if (manifestWriter != null)
        {
            manifestWriter.persistMainManifest();
        }
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.dvr.DvrManifestBase#addToManifest(java.util.List)
     */
    @Override
    public void addToManifest(List<DvrManifestEntry> entryList)
    {
        super.addToManifest(entryList);
        
        if (manifestWriter != null)
        {
            // Only the added entries are written as a record, instead of rewriting the whole main
            // manifest.
            manifestWriter.persistManifestRecord(entryList);
        }
    }

    @Override
    public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
    {
        // Removal changes existing content, so the whole main manifest is rewritten; the purged
        // list from the base class is returned unchanged.
        List<DvrManifestEntry> purgedEntries = super.purgeEntries(rangeGroup);
        
        if (manifestWriter != null)
        {
            manifestWriter.persistMainManifest();
        }
        
        return purgedEntries;
    }
}
