/*
 * Collects one output chunk as an ordered list of byte-range blocks and keeps running totals
 * alongside it. Callers append payload blocks with addBlock and can put an 11-byte header before a
 * payload with addRTMPHeader and a 4-byte trailer after it with addRTMPFooter. addMDATHeader has
 * to come last, because it reads the size built up so far and puts a header covering every block
 * in front. Timing, frame counts, encryption settings, codec info and a metadata holder are kept
 * through plain setters and getters.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int							chunkIndex						= 0;
	/**
	 * Each block keeps a reference to the caller's array, not a copy, so those bytes must not be
	 * reused or changed while the chunk still holds them.
	 */
	private List<LiveStreamingSanJoseBlock>	blockList						= new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Total bytes across all blocks. addBlock and insertBlock keep it in step, but setBlockList
	 * and setSize do not, so a caller that replaces the list must also set the size.
	 */
	private int							size							= 0;
	/**
	 * A separate counter that only setDataSize and incDataSize change; it does not follow the
	 * block list.
	 */
	private int							dataSize						= 0;
	/**
	 * Stays -1 until setStartTimecode is called.
	 */
	private long						startTimecode					= -1;
	private long						duration						= 0;
	private boolean						cacheable						= false;
	private String						encUrl="";
	private byte[] encRepeaterBytes=null;
	private boolean						writePAT						= true;
	private int							audioCount						= 0;
	private int							videoCount						= 0;
	private int							videoKeyCount					= 0;
	private int							streamMode=1;
	private MediaCodecInfoAudio codecInfoAudio=null;
	private MediaCodecInfoVideo codecInfoVideo=null;
	private SanJoseTSHolder metaDataHolder=null;
	
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return this.chunkIndex;
	}
	
	public void addBlock(byte[] buffer, int offset, int len)
	{
		this.blockList.add(new LiveStreamingSanJoseBlock(buffer, offset, len));
		this.size += len;
	}
	
	public void insertBlock(int index, byte[] buffer, int offset, int len)
	{
		// Inserting at index shifts the later blocks right; size grows by len just as it does for
		// an append.
		this.blockList.add(index, new LiveStreamingSanJoseBlock(buffer, offset, len));
		this.size += len;
	}

	public int getSize()
	{
		return this.size;
	}
	
	public void setSize(int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return this.startTimecode;
	}
	
	
	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}
	
	public long getDuration()
	{
		return this.duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return this.cacheable;
	}
	
	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}
	
	public int getBlockCount()
	{
		return this.blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}
	
	public void incDataSize(int len)
	{
		this.dataSize += len;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}
	
	public void incAudioCount()
	{
		this.audioCount++;
	}
	
	public void incVideoCount()
	{
		this.videoCount++;
	}
	
	public void incVideoKeyCount()
	{
		this.videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	/**
	 * Lays out 11 bytes: the type byte, a 3-byte big-endian length, the low 24 timecode bits
	 * big-endian, timecode bits 24 to 31, and a zero 3-byte stream id. For packetLen 0x012345 and
	 * timecode 0x01020304 the bytes are type, 01 23 45, 02 03 04, 01, 00 00 00.
	 */
	public void addRTMPHeader(int packetType,int packetLen,long timecode)
	{
		byte[] rtmpHeader=new byte[11];
		int bufOffset=0;
		
		rtmpHeader[bufOffset+0]=(byte)packetType;	// packet type
		bufOffset++;
		
		// big endian
		rtmpHeader[bufOffset+0]=(byte)(0xff&(packetLen>>16));
		rtmpHeader[bufOffset+1]=(byte)(0xff&(packetLen>>8));
		rtmpHeader[bufOffset+2]=(byte)(0xff&packetLen);		
		bufOffset+=3;
		
		// big endian
		rtmpHeader[bufOffset+0]=(byte)(0xff&(timecode>>16));
		rtmpHeader[bufOffset+1]=(byte)(0xff&(timecode>>8));
		rtmpHeader[bufOffset+2]=(byte)(0xff&(timecode));
		
		// upper timecode byte
		rtmpHeader[bufOffset+3]=(byte)(0xff&(timecode>>24));
		
		// The offset moves by four, not three, because the extra timecode byte sits after the low
		// three.
		bufOffset+=4;
		
		// stream id
		rtmpHeader[bufOffset+0]=0;
		rtmpHeader[bufOffset+1]=0;
		rtmpHeader[bufOffset+2]=0;
		bufOffset+=3;
		
		this.addBlock(rtmpHeader, 0, rtmpHeader.length);
	}
	
	/**
	 * Writes packetLen+11 as a 4-byte big-endian value, which is the payload plus the 11-byte
	 * header from addRTMPHeader. A 100-byte payload gives 111, written as 00 00 00 6F.
	 */
	public void addRTMPFooter(int packetLen)
	{
		byte[] rtmpFooter=new byte[4];
		int bufOffset=0;
		
		packetLen+=11;
		
		// big endian
		rtmpFooter[bufOffset+0]=(byte)(0xff&(packetLen>>24));
		rtmpFooter[bufOffset+1]=(byte)(0xff&(packetLen>>16));
		rtmpFooter[bufOffset+2]=(byte)(0xff&(packetLen>>8));
		rtmpFooter[bufOffset+3]=(byte)(0xff&packetLen);
			
		this.addBlock(rtmpFooter, 0, rtmpFooter.length);
	}
	
	/**
	 * Must run after every block has been added, because it reads the current size. For 1000 bytes
	 * of blocks the header records 1008, and insertBlock also adds 8, so size ends at 1008 and
	 * matches the recorded length.
	 */
	public void addMDATHeader()
	{
		int mdatSize=this.size+8;	// add header size for mdat atom and size

		byte[] mdatHeader=new byte[8];
		BufferUtils.intToByteArray(mdatSize, mdatHeader, 0, 4);
		
		// Bytes 4 to 7 take the first four bytes of a string supplied by the library.
		System.arraycopy(FileChunk.toString(13 * 53,"").getBytes(), 0, mdatHeader, 4, 4);
		// Index 0 puts this header in front of every block already in the list.
		this.insertBlock(0,mdatHeader,0,mdatHeader.length);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}
	
	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}

}
