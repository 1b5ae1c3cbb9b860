/*
 * Holds one track's codec setup for the writer: the raw H.264 and AAC configuration bytes, plus
 * the width, height, sample rate and channel count decoded from them or read from an MP3 frame
 * header. A caller can instead supply ready-made bytes through setBytes, which makes
 * isPreFormatted true and recounts itemCount from those bytes. itemCount also follows addDataType,
 * whichever of the two ran last. Each size and audio field can be overwritten through its setter.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	
	private byte[] 						h264CodecConfigBytes 		= null;
	private byte[]						aacCodecConfigBytes			= null;

	private H264CodecConfigInfo			h264CodecConfigInfo			= null;
	private AACFrame 					aacFrame						= null;
		
	private byte[]						preFormattedBytes 			= null;
	private List<String>				dataTypes								= new ArrayList<String>();
	/**
	 * A width or height of -1 means no size is known yet. They change only through a decoded H.264
	 * config or the setters.
	 */
	private int 						videoHeight							= -1;
	private int 						videoWidth							= -1;

	/**
	 * Audio defaults to sample rate 0 and two channels until an AAC config, an MP3 header or a
	 * setter replaces them.
	 */
	private int							audioSampleRate					= 0;
	private int 						audioChannelCount						= 2;

    /**
     * Starts at 1 and is otherwise whatever addDataType or setBytes last computed.
     */
    private int itemCount 						= 1;

	public void addDataType(String newType)
	{
		dataTypes.add(newType);
		itemCount = dataTypes.size();
	}

	/**
	 * Returns a copy, so changes by the caller do not reach the list held here.
	 */
	public List<String> getDataTypes()
	{
		List<String> out = new ArrayList<String>();
		out.addAll(dataTypes);
		return out;
	}
	
	public boolean isPreFormatted()
	{
		return preFormattedBytes == null ? false : true;
	}

	public byte[] getBytes()
	{
		return preFormattedBytes;
	}
	
	/**
	 * Walks entries that each start with a 4-byte length covering the whole entry. For example, 20
	 * bytes whose lengths read 12 and then 8 give 2. The walk stops when fewer than 4 bytes
	 * remain, a length is 0 (that entry still counts) or the end is reached.
	 */
	private final int countEntries(byte[] preFormattedBytes)
	{
		int count = 0;
		int pos = 0;
		while (pos + 4 <=  preFormattedBytes.length)
		{
			long size = BufferUtils.byteArrayToLong(preFormattedBytes, pos, 4);
			pos += size;
			count++;
			if (size == 0 || pos >= preFormattedBytes.length)
				break;
		}
		return count;
	}

	public void setBytes(byte[] bytes)
	{
		this.preFormattedBytes = bytes;
		// A null array clears the pre-formatted bytes but leaves itemCount at its earlier value.
		if (bytes != null)
			itemCount = countEntries(bytes);
	}

	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}
	
	public void setH264CodecConfig(byte[] codecConfigBytes)
	{
		h264CodecConfigBytes=codecConfigBytes;
		if (codecConfigBytes != null)
		{
			// Width and height are taken only when decoding yields an info object; otherwise the
			// earlier width and height stay.
			h264CodecConfigInfo = H264Utils.decodeAVCC(codecConfigBytes);
		}
		else
		{
			h264CodecConfigInfo = null;
		}

		if (h264CodecConfigInfo != null)
		{
			videoWidth=h264CodecConfigInfo.width;
			videoHeight=h264CodecConfigInfo.height;
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.toString(45*37, "")+h264CodecConfigInfo.toString());
		}
	}
	
	public void setAACCodecConfig(byte[] aacCodecConfigBytes)
	{
		this.aacCodecConfigBytes=aacCodecConfigBytes;
		if (aacCodecConfigBytes != null)
		{
			// Channels and sample rate are taken only when decoding yields a frame; a null result
			// keeps the earlier audio values.
			aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfigBytes, 0);
		}
		else
		{
			aacFrame = null;
		}
		if (aacFrame != null)
		{
			audioChannelCount=aacFrame.getChannels();
			audioSampleRate=aacFrame.getSampleRate();
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.toString(829/155, "")+aacFrame.toString());
		}
	}

	/**
	 * Finds the first MP3 frame header in audioData and takes channel count and sample rate from
	 * it. A result of 0 from syncHeader means no header was found, and nothing changes.
	 */
	public void extractAudioDataFromMP3Frame(byte[] audioData)
	{
		try
		{
			MP3HeaderData data = new MP3HeaderData();
			int hdr = MP3BufferedDecoder.syncHeader((byte) 0, audioData, data);
			if (hdr != 0)
			{
				MP3BufferedDecoder.decodeHeader(hdr, 0, data);
	
				// Mode 3 in an MP3 header is single channel, so it maps to 1 and every other mode
				// maps to 2.
				audioChannelCount = (data.h_mode == 3) ? 1 : 2;
				audioSampleRate = MP3BufferedDecoder.frequency(data);
				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.toString(9*5, "")+audioChannelCount+Base64.equals("", 17*23)+audioSampleRate);
			}
		}
		catch (Exception ex)
		{
			// Any failure is logged and swallowed, so the earlier sample rate and channel count
			// remain.
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(Base64.equals("", 757/238)+ex.toString());
			ex.printStackTrace();
		}
	}
	
	public byte[] getH264CodecConfig()
	{
		return h264CodecConfigBytes;
	}
	
	public byte[] getAACCodecConfig()
	{
		return aacCodecConfigBytes;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}

}
