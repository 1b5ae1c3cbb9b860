/*
 * Carries an audio track's manifest fields and turns them into bytes and back. serialize writes a
 * version byte, then each field in a fixed order through DataOutputStream, and deserialize reads
 * them back in that same order. Adding, removing or reordering a field means changing both methods
 * together.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The audio track as a Smooth Streaming manifest describes it (FourCC, sampling rate, channels, bits per sample,
 * packet size, audio tag, WAVEFORMATEX/codec private data), its bitrate and its duration (100 ns units).
 */
public class SmoothStreamingMediaInfoAudio
{
	private int audioBitrate = 0;
	private String audioFourCC = "";
	private int audioSamplingRate = 0;
	private int audioChannels = 0;
	/**
	 * Defaults to 16 until it is set or deserialized.
	 */
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 0;
	private String audioTag = "";
	/**
	 * Null means there is none; serialize writes that as length -1.
	 */
	private byte[] audioWaveFormatEx = null;
	private long audioTrackDuration = 0;

	public byte[] serialize()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			// Written first and skipped on read; deserialize does not check its value, but it must
			// stay a single byte.
			out.writeByte(1);
			out.writeInt(audioBitrate);
			// writeUTF rejects null, so a null FourCC goes out as an empty string and comes back
			// as "" rather than null. A string longer than 65535 encoded bytes throws and cuts the
			// output short.
			out.writeUTF(audioFourCC == null ? "" : audioFourCC);
			out.writeInt(audioSamplingRate);
			out.writeInt(audioChannels);
			out.writeInt(audioBitsPerSample);
			out.writeInt(audioPacketSize);
			out.writeUTF(audioTag == null ? "" : audioTag);
			out.writeLong(audioTrackDuration);
			// Length -1 marks a null array, so deserialize can tell null from empty. A 2-byte
			// array writes 2 and then its 2 bytes, while null writes -1 and nothing more.
			out.writeInt(audioWaveFormatEx == null ? -1 : audioWaveFormatEx.length);
			if (audioWaveFormatEx != null)
				out.write(audioWaveFormatEx);
			out.flush();
		}
		catch (Exception e)
		{
			// The error is only logged; the bytes written before it are still returned.
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(e.toString());
		}
		return bytes.toByteArray();
	}

	/**
	 * @return the media info, null if the bytes do not hold one
	 */
	public static SmoothStreamingMediaInfoAudio deserialize(byte[] buffer, int offset, int len)
	{
		try
		{
			// Reads only len bytes from offset, so trailing data is ignored, and too few bytes
			// raise EOFException, which is caught below.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, offset, len));
			SmoothStreamingMediaInfoAudio info = new SmoothStreamingMediaInfoAudio();
			// The leading byte is read and dropped.
			in.readByte();
			info.audioBitrate = in.readInt();
			info.audioFourCC = in.readUTF();
			info.audioSamplingRate = in.readInt();
			info.audioChannels = in.readInt();
			info.audioBitsPerSample = in.readInt();
			info.audioPacketSize = in.readInt();
			info.audioTag = in.readUTF();
			info.audioTrackDuration = in.readLong();
			int configLen = in.readInt();
			// Any negative length leaves the array null, matching the -1 that serialize writes for
			// null.
			if (configLen >= 0)
			{
				info.audioWaveFormatEx = new byte[configLen];
				in.readFully(info.audioWaveFormatEx);
			}
			return info;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(e.toString());
		}
		// Reached only when reading failed, so callers must handle null.
		return null;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}
}
