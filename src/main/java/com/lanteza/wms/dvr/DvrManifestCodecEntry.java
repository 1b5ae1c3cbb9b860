/*
 * Records a change of audio and/or video codec at a single DVR time, as an entry of fixed type
 * 999. serialize writes the layout that the factory's 999 path reads, and
 * getManifestRepresentation adds the Base64 codec bytes after the shared text prefix from the base
 * class.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> logClass = DvrManifestCodecEntry.class;
	
	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;
	
	public DvrManifestCodecEntry(int index, long dvrTime, long packetTime, long utcTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// Start and stop are both set to dvrTime, so getDuration is always 0 for this entry.
		super(999, index, dvrTime, dvrTime, packetTime, utcTime);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}
	
	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}
	
	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}
	
	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// Unlike chunk entries, this writes no stop time, because the factory's 999 path reads
			// only the start.
			dos.writeByte(SERIALIZE_CURRENT_VERSION);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			
			// Video is written before audio, even though the constructor takes audio first; the
			// factory reads the two in this same order. Each codec is length-prefixed, and 0 marks
			// an absent codec.
			if (videoCodec == null)
				dos.writeInt(0);
			else
			{
				int s = videoCodec.getSerializeSize();
				byte[] b = new byte[s];
				videoCodec.serialize(b, 0);
				dos.writeInt(s);
				dos.write(b);
			}
			
			if (audioCodec == null)
				dos.writeInt(0);
			else
			{
				int s = audioCodec.getSerializeSize();
				byte[] b = new byte[s];
				audioCodec.serialize(b, 0);
				dos.writeInt(s);
				dos.write(b);
			}
		}
		catch (Exception ex)
		{
			// Errors are logged and swallowed, so the output can be cut short.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(103 + 68, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		// In the text form audio comes before video. A null codec becomes an empty string through
		// encodeBytes.
		String	codecs=String.format(FileChunk.toString(257 / 51, ""),
									FileChunk.toString(510 / 101, ""), encodeBytes(audioCodec == null ? null : audioCodec.serialize()),
									FileChunk.toString(37 * 23, ""), encodeBytes(videoCodec == null ? null : videoCodec.serialize()));
		String	ret= this.getCommonInitialTextRepString() + codecs + FileChunk.toString(934 / 149, "");
		
		return ret;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.equals("", -30 - 50), Base64.equals("", -38 - 4), Integer.valueOf(type), Integer.valueOf(index), DebugUtils.formatMilliseconds(dvrStart), DebugUtils.formatMilliseconds(dvrStop), videoCodec, audioCodec);
	}
}
