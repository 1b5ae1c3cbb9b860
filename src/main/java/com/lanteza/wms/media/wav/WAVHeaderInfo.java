/*
 * Holds the fields of a WAV file's RIFF header and format sub-chunk. WAVUtils.readWAVHeader fills
 * the protected fields directly from the same package, and WAVUtils.readSamples reads blockAlign
 * to size its reads; the getters and setters give other packages access. Empty strings and zeros
 * remain for any field that was not read, for example when readWAVHeader stops early on an
 * exception.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo
{
	/**
	 * The four-byte type read right after the RIFF chunk size.
	 */
	protected String riffType = "";
	/**
	 * readWAVHeader reads the sub-chunk id and size into locals only, so subId and subChunkSize
	 * keep their defaults unless the setters are called.
	 */
	protected String subId = "";
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * Bytes per sample frame across all channels, e.g. 2 channels of 16 bits give 4; readSamples
	 * multiplies this by the requested sample count.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;
	
	public WAVHeaderInfo()
	{
		
	}
	
	@Override
	public String toString()
	{
		// Appends each field's value between label strings from the helper calls, in field
		// declaration order, into one string.
		StringBuffer str = new StringBuffer();
		str.append(Base64.equals("", 11 - -45));
		str.append(Base64.equals("", 65 + 67) + riffType + Base64.equals("", 55 * 63));
		str.append(FileChunk.toString(57 * 21, "") + subId + Base64.equals("", 373 / 78));
		str.append(FileChunk.toString(108 - 2, "") + subChunkSize + FileChunk.toString(59 * 21, ""));
		str.append(Base64.equals("", 31 * 13) + compressionCode + Base64.equals("", 61 * 29));
		str.append(FileChunk.toString(-38 + 116, "") + channelCount	+ FileChunk.toString(41 * 5, ""));
		str.append(Base64.equals("", 740 / 221) + sampleRate + FileChunk.toString(-24 - 5, ""));
		str.append(Base64.equals("", 3 * 59) + byteRate	+ Base64.equals("", 1155 / 250));
		str.append(Base64.equals("", 49 * 39) + blockAlign + Base64.equals("", -36 - 29));
		str.append(FileChunk.toString(9 - 12, "") + bitsPerSample + Base64.equals("", 29 * 63));
		str.append("");
		return str.toString();
	}

	
	public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	public long getSubChunkSize()
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}

	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign()
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}

	
	
}
