package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Supplies the encryption information for a DVR chunk when it is played; by default the one stored with the chunk.
 */
public class DvrBaseEncryptionInfoDelegate
{
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int index, DvrManifestEntry entry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore store)
	{
		// Only chunk entries carry encryption; other entries, and chunks without any encryption,
		// give null.
		if (!(entry instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder holder = ((DvrManifestChunkEntry)entry).getEncryptions();
		if (holder == null)
			return null;
		return holder.getEncryption(encryptionType);
	}
}
