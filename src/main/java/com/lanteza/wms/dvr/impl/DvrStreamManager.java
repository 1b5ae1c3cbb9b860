package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrRecordingsLoader;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

/**
 * The DVR stream manager (DVR live stream packetizer): stores with storage record to and play from disk,
 * without storage the stores only hold what a DVR repeater receives.
 */
public class DvrStreamManager extends DvrStreamManagerBase
{
	public DvrStreamManager()
	{
		super();
	}

	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		super.init(streamName, packetizerName, appInstance, packItem);
		// Only managers with storage have archived recordings to load; repeater-only managers skip
		// this.
		if (hasStorage)
			loadArchivedRecordings();
	}

	protected void loadArchivedRecordings()
	{
		IDvrRecordingsLoader loader = null;
		if (dvrRecordingsLoaderClass != null && dvrRecordingsLoaderClass.length() > 0)
			loader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		if (loader == null)
		{
			loader = new DvrRecordingsLoader();
			loader.init(this);
		}
		loader.loadArchivedRecordings();
	}

	@Override
	protected IDvrStreamStore constructStreamStore(String streamStoreName)
	{
		// The storage setting decides the store type for every store this manager makes.
		if (hasStorage)
			return new DvrRecordableStreamStore(this, streamStoreName);
		return new DvrRepeaterStreamStore(this, streamStoreName);
	}
}
