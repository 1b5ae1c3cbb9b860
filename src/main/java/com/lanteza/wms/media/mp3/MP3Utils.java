/*
 * Helpers for MPEG audio frames: they map a layer number to an object type, read the layer from
 * header bits, locate a likely frame-sync offset in a raw chunk, and build an 18-byte
 * WAVEFORMATEX-style block from a frame header. decodeFirstChunkMP3 does the main work. It tries
 * every byte position as a header through MP3BufferedDecoder, groups plausible headers by the bits
 * left after masking, and picks the group whose frames most often follow one another back to back.
 * All methods are static and share no state.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Upper bound on accepted frame length in decodeFirstChunkMP3; any longer computed length is
	 * discarded as a false sync.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;

	public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;
	
	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";	

	/**
	 * Layers 1, 2 and 3 map to 32, 33 and 34. Any other value, including the -1 that getLayer
	 * returns for short input, falls back to 34.
	 */
	static public int layerToObjectType(int layer)
	{
		int retVal = OBJECTTYPE_MPEG1_LAYER3;
		
		switch (layer)
		{
		case 1:
			retVal = OBJECTTYPE_MPEG1_LAYER1;
			break;
		case 2:
			retVal = OBJECTTYPE_MPEG1_LAYER2;
			break;
		case 3:
			retVal = OBJECTTYPE_MPEG1_LAYER3;
			break;
		}
		
		return retVal;
	}

	public static int getLayer(byte[] data, int offset, int size)
	{
		int retVal = -1;
		if (size >= 2)
		{
			// Takes bits 1–2 of the second header byte and subtracts that field from 4: field 3
			// gives layer 1, field 1 gives layer 3, and field 0 gives 4. Example: byte 0xFB
			// shifted right gives ...0x7D, masking leaves 1, so the layer is 3.
			retVal = 4 - ((data[offset + 1] >> 1) & 0x03);
		}
		return retVal;
	}
	
	/**
	 * Returns a position relative to offset where frame sync is judged to start, or -1 if none is
	 * found. data must hold at least offset + size bytes.
	 */
	public static int decodeFirstChunkMP3(byte[] data, int offset, long size, int chunkNumber) 
	{
		byte frameData[] = new byte[4];
		int frameLength;

		MP3HeaderData d = new MP3HeaderData();
		int header;

		class FrameInfo
		{
			public int count = 0;
			public int offset = 0;
			public int offsetGood = -1;
			public List offsets = new ArrayList();
			public Map offsetMap = new HashMap();
			public List framesizes = new ArrayList();
			public String info;
		
			public FrameInfo(int offset)
			{
				this.offset = offset;
			}
			
			public void addFrame(int offset, int frameSize)
			{
				Integer val = new Integer(offset);
				this.offsets.add(val);
				this.offsetMap.put(val, val);
				this.framesizes.add(new Integer(frameSize));				
			}
		}
		
		FrameInfo frameInfo = null;
		Map frameInfos = new HashMap();
		
		int numFrameOffsets;

		// Tries every byte position as a header start. The bound keeps each 4-byte copy inside the
		// first size bytes.
		for (int index = 0; index < size - 4; index++)
		{
			System.arraycopy(data, index + offset, frameData, 0, 4);

			header = MP3BufferedDecoder.syncHeader((byte) 0, frameData, d);
			if (header != 0)
			{
				MP3BufferedDecoder.decodeHeader(header, 0, d);
								
				frameLength = MP3BufferedDecoder.calculateFrameSize(d);
				
				//Calculates how many output samples are produced with the indicated header information.
				int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(d);
				
				//Calculates how many bits per millisecond are proceed (valid after the header has been parsed).
				int bitrate = d.bitrate_instant();
				
				// Keeps a candidate only if its length, bitrate and samples per frame are positive
				// and the length is within LARGEST_FRAMESIZE. This rejects many random byte
				// patterns that happen to sync.
				if (frameLength > 0 && frameLength <= MP3Utils.LARGEST_FRAMESIZE && bitrate > 0 && samplesPerFrame > 0)
				{
					// Clearing the bits in 0x7f3ff leaves bits 10–11 and 19 upward, so headers
					// that agree on those bits share one FrameInfo, keyed by the hex text of what
					// remains. The first such header's position becomes the group's offset and
					// supplies its description string.
					String key = Integer.toHexString(header & ~0x7f3ff);
					
					FrameInfo keyInfo;
					if (frameInfos.containsKey(key))
						keyInfo = (FrameInfo)frameInfos.get(key);
					else
					{
						keyInfo = new FrameInfo(index);
						keyInfo.info = FileChunk.toString(21 * 61, "")+frameLength+Base64.equals("", 517 / 85)+samplesPerFrame+Base64.equals("", 371 / 111)+bitrate;
						frameInfos.put(key, keyInfo);
					}
					
					if (keyInfo != null)						
					{
						keyInfo.addFrame(index, frameLength);
					}
				}
			}
		}
		
		
		int maxCount = 0;
		Iterator keys = frameInfos.keySet().iterator();
		while(keys.hasNext())
		{
			FrameInfo keyInfo = (FrameInfo)frameInfos.get(keys.next());
			
			numFrameOffsets = keyInfo.offsets.size();
			// A frame counts as chained when another header of the same group sits at its offset
			// plus frame length plus 4. For example, a frame at 100 with length 413 needs a header
			// at 517. The first chained offset becomes offsetGood, and the last offset is skipped
			// since nothing follows it.
			for (int f = 0; f < numFrameOffsets-1; f++)
			{
				int offset1 = (Integer)keyInfo.offsets.get(f);
				int frameSize = (Integer)keyInfo.framesizes.get(f);
				Integer nextOffset = new Integer(offset1 + frameSize + 4);
				
				if (keyInfo.offsetMap.containsValue(nextOffset))
				{
					keyInfo.count++;
					if (keyInfo.offsetGood == -1)
						keyInfo.offsetGood = offset1;
				}				
			}
		}
		
		// frameInfo is still null here, so the choice always comes from the loop below.
		FrameInfo bestInfo = frameInfo;
		if (bestInfo == null)
		{
			Iterator keys2 = frameInfos.keySet().iterator();
			while(keys2.hasNext())
			{
				FrameInfo frameInfo2 = (FrameInfo)frameInfos.get(keys2.next());
				// The strict comparison against a start of 0 means a group needs at least one
				// chained frame to win, and ties go to whichever group HashMap iteration reaches
				// first. If no group has a chained frame, the method returns -1.
				if (frameInfo2.count > maxCount)
				{
					bestInfo = frameInfo2;
					maxCount = frameInfo2.count;
				}
			}
		}
		
		if (bestInfo != null)
		{
			// Prefers the first chained frame over the group's first header.
			int syncOffset = bestInfo.offsetGood == -1 ? bestInfo.offset : bestInfo.offsetGood;

			// Logs the winning group's description, chunk number, sync offset and chain count at
			// debug level under the ShoutCastDecoder logger.
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.equals("", 113 + 118)+bestInfo.info+FileChunk.toString(17 * 45, "")+chunkNumber+Base64.equals("", 9 * 51)+syncOffset+Base64.equals("", 1317 / 236)+bestInfo.count+Base64.equals("", 52 - 29)+frameInfo);

			return syncOffset;
		}

		return -1;
	}

	public static byte[] mp3FrameToWaveFormatEX(byte[] frameData)
	{
		byte[] waveFormatData = null;
		
		MP3HeaderData d = new MP3HeaderData();
		// Yields null when the leading bytes do not sync as a header.
		int header = MP3BufferedDecoder.syncHeader((byte) 0, frameData, d);
		
		if (header != 0)
		{
			// Lays out 18 bytes: format tag, channel count, sample rate, average byte rate, block
			// alignment, bits per sample and extra-data size, at offsets 0, 2, 4, 8, 12, 14 and
			// 16.
			waveFormatData = new byte[18];
		
	        MP3BufferedDecoder.decodeHeader(header, 0, d);

	        int bytes = 0;
	        waveFormatData[bytes+0] = (byte)(d.h_layer < 3 ? 0x50 : 0x55); // 0x50 layer 1/2, 0x55 mp3
			waveFormatData[bytes+1] = 0x00;
			bytes += 2;
			int frameHz = MP3BufferedDecoder.frequency(d);
			int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(d);
			int channels = 2;
			// Mode 3 gives one channel; modes 0 to 2 and any other value give two.
			switch (d.h_mode)
			{
				case 0:
					channels = 2;
					break;
				case 1:
					channels = 2;
					break;
				case 2:
					channels = 2;
					break;
				case 3:
					channels = 1;
					break;
			}
			
			BufferUtils.intToByteArray(channels, waveFormatData, bytes, 2, true);
			bytes += 2;
			BufferUtils.intToByteArray(frameHz, waveFormatData, bytes, 4, true);
			bytes += 4;
			int bitRate = 0;
			// The average byte rate is written as 0.
			BufferUtils.intToByteArray(bitRate, waveFormatData, bytes, 4, true);
			bytes += 4;
	
			// Writes block alignment 1 and 0 bits per sample, each as two bytes with the low byte
			// first, followed by a zero extra-data size at offset 16.
			waveFormatData[bytes+0] = 1;
			waveFormatData[bytes+1] = 0x00;
			bytes += 2;
	
			waveFormatData[bytes+0] = 0;
			waveFormatData[bytes+1] = 0x00;
			bytes += 2;
	
			BufferUtils.intToByteArray(0, waveFormatData, bytes, 2, true);
			bytes += 2;	
		}
		
		return waveFormatData;
	}
}
