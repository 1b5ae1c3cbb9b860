package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A copy of a data track's items taken at one time, with the index of the first item (items trimmed before count on).
 */
public class SmoothStreamingDataTrackDatas
{
	public List<SmoothStreamingDataTrackData> datas = new ArrayList<SmoothStreamingDataTrackData>();
	/**
	 * Position of datas.get(0) in the whole track; for example, 5 after five earlier items were
	 * trimmed.
	 */
	public long indexOffset = 0;
}
