/*
 * Reader contract for one media item. init binds it to an application instance, stream, extension,
 * base path and name, and open and close manage the source. It reports duration, length and
 * metadata, and supports positioning: rewind, seek with flags returning a PlaylistSeekResult, and
 * saving and restoring an IMediaReaderStreamPosition. The write methods all share a playlist
 * cursor, write control, results object and a long[] accDataRead that the callee can update in
 * place, and all return an int. One writePackets overload writes to an OutputStream with audio,
 * video and data channel objects; the other fills an AMFPacket list.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public void open(String basePath, String mediaName);
	public boolean isOpen();
	public void close();
	public String getPath();
	public String getMediaExtension();
	public long getDuration();
	public long getLength();
	public List getMetadata();
	public void startPlayback();
	public void rewind();
	public PlaylistSeekResult seek(long timecode, int flags);
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);
	public int sendZeroLengthPacket(int rootAudioNum, int maxTC, boolean sendAudioHeader, IMediaStream stream, OutputStream outstream, AMFObj localInfo, PlaylistCursor nodeCursor, PlaylistWriteControl wc, PlaylistReaderWriteResults results, long[] accDataRead, boolean enableFPCompliance);
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outstream, AMFObj localInfo, AMFObj audioInfo, AMFObj videoInfo, PlaylistCursor nodeCursor, PlaylistWriteControl wc, PlaylistReaderWriteResults results, long[] accDataRead, FastPlaySettings fastPlaySettings, boolean enableFPCompliance);
	public int writePackets(IMediaStream stream, OutputStream outstream, AMFObj localInfo, AMFObj audioInfo, AMFObj videoInfo, PlaylistCursor nodeCursor, PlaylistWriteControl wc, PlaylistReaderWriteResults results, long[] accDataRead, FastPlaySettings fastPlaySettings, boolean enableFPCompliance);
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor nodeCursor, PlaylistWriteControl wc, PlaylistReaderWriteResults results, long[] accDataRead, FastPlaySettings fastPlaySettings);
}
