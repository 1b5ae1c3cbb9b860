/*
 * Resolves a MediaList for a stream and media name, given a media list reader.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;

public interface IMediaListProvider
{
	public MediaList resolveMediaList(IMediaListReader mediaListReader, IMediaStream stream, String mediaName);
}
