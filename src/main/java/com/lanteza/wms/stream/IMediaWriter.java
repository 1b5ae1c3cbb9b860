/*
 * Writer contract for recording. writePackets takes parallel lists of audio, video and data
 * packets and their timecodes, plus extra packets and flags for starting a new file and for
 * finalizing one. A writer is tied to a MediaWriterItem and a parent stream. It carries options
 * (version file, waiting for a video key frame, recording data) and metadata maps.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;
import java.util.Map;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream stream);
	public void writePackets(List audioData, List videoData, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List extraPackets, boolean newFile, boolean finalizeFile);
	public long getDuration();
	public boolean isVersionFile();
	public void setVersionFile(boolean versionFile);
	public boolean isWaitForVideoKeyFrame();
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public boolean isRecordData();
	public void setRecordData(boolean recordData);
	public void putMetaData(String key, AMFData metaData);
	public Map getExtraMetadata();
	public void setExtraMetadata(Map extraMetadata);
}
