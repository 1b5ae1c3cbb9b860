package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * A manifest that belongs to no stream store, filled while a stored manifest is read.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		// No store stands behind this manifest, so null goes to the base.
		super(null);
	}
}
