/*
 * Manifest used by DvrRepeaterStreamStore in place of the persisted one. Every override only
 * delegates to DvrManifestBase, so manifest changes are kept in the base class and never written
 * out through a persister.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreBase;

import java.util.List;

public class DvrRepeaterManifest extends DvrManifestBase
{
    public DvrRepeaterManifest(DvrStreamStoreBase streamStore)
    {
        super(streamStore);
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.dvr.DvrManifestBase#initialize()
     */
    @Override
    public void initialize()
    {
        super.initialize();
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.dvr.DvrManifestBase#refreshManifest()
     */
    
    @Override
    public void refreshManifest()
    {
        super.refreshManifest();
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.dvr.DvrManifestBase#addToManifest(java.util.List)
     */
    @Override
    public void addToManifest(List<DvrManifestEntry> entryList)
    {
        super.addToManifest(entryList);
    }

    @Override
    public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
    {
        // Returns the purged entries exactly as the base class produced them; no persister is
        // involved, so nothing is rewritten after a purge.
        List<DvrManifestEntry> purgedEntries = super.purgeEntries(rangeGroup);
        
        return purgedEntries;
    }
}
