/*
 * Carries a video track's manifest fields and turns them into bytes and back. serialize writes a
 * version byte, then each field in a fixed order through DataOutputStream, and deserialize reads
 * them in that same order. The two methods must change together, and the duration comes before the
 * codec private data in both.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The video track as a Smooth Streaming manifest describes it (FourCC, size, display size, codec private data),
 * its bitrate and its duration (100 ns units).
 */
public class SmoothStreamingMediaInfoVideo
{
	private int videoBitrate = 0;
	private String videoFourCC = "";
	private int videoWidth = 0;
	private int videoHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private byte[] videoCodecPrivateData = null;
	private long videoTrackDuration = 0;

	public byte[] serialize()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			// Written first and skipped on read without a check, but it must stay a single byte.
			out.writeByte(1);
			out.writeInt(videoBitrate);
			// writeUTF rejects null, so a null FourCC is written as "" and reads back as "". One
			// longer than 65535 encoded bytes throws and leaves the output cut short.
			out.writeUTF(videoFourCC == null ? "" : videoFourCC);
			out.writeInt(videoWidth);
			out.writeInt(videoHeight);
			out.writeInt(displayWidth);
			out.writeInt(displayHeight);
			out.writeLong(videoTrackDuration);
			// Length -1 marks null, so null and empty data survive the round trip apart. For
			// example, 3 bytes write 3 and then the bytes, while null writes only -1.
			out.writeInt(videoCodecPrivateData == null ? -1 : videoCodecPrivateData.length);
			if (videoCodecPrivateData != null)
				out.write(videoCodecPrivateData);
			out.flush();
		}
		catch (Exception e)
		{
			// Only logged; whatever was written before the error is still returned.
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(e.toString());
		}
		return bytes.toByteArray();
	}

	/**
	 * @return the media info, null if the bytes do not hold one
	 */
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] buffer, int offset, int len)
	{
		try
		{
			// Reads only len bytes from offset; short input raises EOFException, which is caught
			// below and gives null.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, offset, len));
			SmoothStreamingMediaInfoVideo info = new SmoothStreamingMediaInfoVideo();
			in.readByte();
			info.videoBitrate = in.readInt();
			info.videoFourCC = in.readUTF();
			info.videoWidth = in.readInt();
			info.videoHeight = in.readInt();
			info.displayWidth = in.readInt();
			info.displayHeight = in.readInt();
			info.videoTrackDuration = in.readLong();
			int privateLen = in.readInt();
			// Any negative length leaves the private data null.
			if (privateLen >= 0)
			{
				info.videoCodecPrivateData = new byte[privateLen];
				in.readFully(info.videoCodecPrivateData);
			}
			return info;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(e.toString());
		}
		return null;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public String getVideoFourCC()
	{
		return videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}

	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}

	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}
}
