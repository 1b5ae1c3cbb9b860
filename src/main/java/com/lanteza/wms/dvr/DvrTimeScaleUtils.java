/*
 * Rewrites a playlist request as an equivalent one in DVR time. It always builds a new request and
 * leaves the input unchanged. The store overload passes a null time map when the store or its
 * manifest is missing.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

/**
 * Converts playlist requests given in packet or UTC time to the DVR time line of a store.
 */
public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		IDvrManifest manifest = store == null ? null : store.getManifest();
		return convertToDvrTimeScale(manifest == null ? null : manifest.getTimeMap(), request);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null)
			return null;
		DvrTimeScale timeScale = request.getTimeScale();
		// A null scale, a request already in DVR time, or a missing map copies the bounds
		// unchanged.
		if (timeScale == null || timeScale == DvrTimeScale.DVR_TIME || timeMap == null)
			return new DvrPlaylistRequest(DvrTimeScale.DVR_TIME, request.getPlaylistStart(), request.getPlaylistEnd());

		long start = timeMap.toDvr(request.getPlaylistStart(), timeScale);
		if (start < 0)
			start = 0;
		long end = -1;
		if (request.hasSpecifiedEnd())
		{
			end = timeMap.toDvr(request.getPlaylistEnd(), timeScale);
			// An end that converts to before the start is raised to the start. For example, start
			// 5000 with end 3000 yields 5000 to 5000.
			if (end < start)
				end = start;
		}
		return new DvrPlaylistRequest(DvrTimeScale.DVR_TIME, start, end);
	}

}
