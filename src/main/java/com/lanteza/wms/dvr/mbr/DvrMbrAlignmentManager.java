package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the playlist alignments of multi-bit-rate DVR streams, one per set of stores, and brings them up to date.
 */
public class DvrMbrAlignmentManager
{
	private static final Map<String, DvrMbrPlaylistAlignment> alignments = new HashMap<String, DvrMbrPlaylistAlignment>();

	/**
	 * Order matters: the same stores in another order give another id. Null stores are skipped.
	 */
	public static String determineId(List<IDvrStreamStore> stores)
	{
		StringBuilder sb = new StringBuilder();
		for (IDvrStreamStore store : stores)
		{
			if (store == null)
				continue;
			if (sb.length() > 0)
				sb.append('|');
			sb.append(store.getContextStr());
		}
		return sb.toString();
	}

	public static DvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id)
	{
		synchronized(alignments)
		{
			return id == null ? null : alignments.get(id);
		}
	}

	/**
	 * @return the alignment of the stores (bit rates in the same order), created or brought up to date
	 */
	public static DvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		String id = determineId(stores);
		DvrMbrPlaylistAlignment alignment;
		boolean isNew = false;
		// The map lock covers only lookup and insert; building runs under the alignment's own
		// lock.
		synchronized(alignments)
		{
			alignment = alignments.get(id);
			if (alignment == null)
			{
				// bitRates and stores are used only here; an existing alignment ignores them.
				alignment = new DvrMbrPlaylistAlignment(id, bitRates, stores);
				alignments.put(id, alignment);
				isNew = true;
			}
		}
		synchronized(alignment)
		{
			DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(alignment);
			// An alignment without entries is built afresh rather than updated.
			if (isNew || alignment.size() == 0)
				resolver.createAlignment();
			else
				resolver.updateAlignment();
		}
		return alignment;
	}

}
