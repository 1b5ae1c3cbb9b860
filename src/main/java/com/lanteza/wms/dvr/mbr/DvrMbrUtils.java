package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils
{
	/**
	 * @return true when each time mapping of the store starts at a later packet time than the one before
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		// A missing store, manifest or time map counts as increasing, and so do zero or one
		// records.
		IDvrManifest manifest = store == null ? null : store.getManifest();
		if (manifest == null || manifest.getTimeMap() == null)
			return true;
		List<TimeMapRecord> records = manifest.getTimeMap().getTimeMap();
		for (int i = 1; i < records.size(); i++)
		{
			// Equal packet times fail too, so the order must be strictly increasing.
			if (records.get(i).packetTimecode <= records.get(i - 1).packetTimecode)
				return false;
		}
		return true;
	}
}
