/*
 * Collects the samples to prefetch for audio, video and data, then, run as a Runnable, reads all
 * their bytes from the file into one byte buffer and wakes a waiting thread. Callers add packets
 * with addPacket and set the file stream and trigger offset. run merges the packets into file
 * order, gives each a slice of the buffer, and reads each contiguous run with one seek and one
 * read. waitForComplete blocks until run finishes; after that, getReadAheadPacket looks up a
 * sample's packet, passing data samples through the IQTDataDataToAMF handler when one is set.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Packet arrays start with this many slots and grow by the same amount.
	 */
	public static final int BLOCKSIZE = 100;
	
	/**
	 * Each track's array is indexed by sample minus its base, which is the first sample added
	 * since the last clear; the count is how many packets were added.
	 */
	H264ReadAheadPacket[] audioPackets = null;
	long audioBase = 0;
	int audioCount = 0;

	H264ReadAheadPacket[] videoPackets = null;
	long videoBase = 0;
	int videoCount = 0;

	H264ReadAheadPacket[] dataPackets = null;
	long dataBase = 0;
	int dataCount = 0;
	
	private byte[] buffer = null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	private long triggerOffset = 0;
	private H264CursorPosition cursorPosition = null;
	
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}
	
	/**
	 * The packet arrays, the byte buffer, the data track and the handler are kept, so a reused
	 * request overwrites old entries from slot 0 instead of reallocating.
	 */
	public void clear()
	{
		audioBase = 0;
		audioCount = 0;

		videoBase = 0;
		videoCount = 0;

		dataBase = 0;
		dataCount = 0;

		fileStream = null;
		complete = false;
		triggerOffset = 0;
		cursorPosition = null;
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}
	
	// track types: 8 = audio, 9 = video, anything else = data
	public void addPacket(int trackType, long sample, long foffset, long size, long desc)
	{
		// A track's samples must arrive one after another from the first, since run and
		// getReadAheadPacket read slots 0 to count-1. For example, with base 500, sample 600 lands
		// in slot 100, which grows the array from 100 to 200 slots.
		H264ReadAheadPacket packet = new H264ReadAheadPacket(foffset, size, desc);
		if(trackType == 8)
		{
			if(audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if(audioCount == 0)
				audioBase = sample;
			int index = (int)(sample - audioBase);
			if(index >= audioPackets.length)
			{
				H264ReadAheadPacket[] newEntries = new H264ReadAheadPacket[(audioPackets.length+BLOCKSIZE)];
				System.arraycopy(audioPackets, 0, newEntries, 0, audioPackets.length);
				audioPackets = newEntries;
			}
			audioPackets[index] = packet;
			audioCount++;
		}
		else if(trackType == 9)
		{
			if(videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if(videoCount == 0)
				videoBase = sample;
			int index = (int)(sample - videoBase);
			if(index >= videoPackets.length)
			{
				H264ReadAheadPacket[] newEntries = new H264ReadAheadPacket[(videoPackets.length+BLOCKSIZE)];
				System.arraycopy(videoPackets, 0, newEntries, 0, videoPackets.length);
				videoPackets = newEntries;
			}
			videoPackets[index] = packet;
			videoCount++;
		}
		else
		{
			if(dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if(dataCount == 0)
				dataBase = sample;
			int index = (int)(sample - dataBase);
			if(index >= dataPackets.length)
			{
				H264ReadAheadPacket[] newEntries = new H264ReadAheadPacket[(dataPackets.length+BLOCKSIZE)];
				System.arraycopy(dataPackets, 0, newEntries, 0, dataPackets.length);
				dataPackets = newEntries;
			}
			dataPackets[index] = packet;
			dataCount++;
		}
	}

	/**
	 * This is compared against buffer offsets, not file offsets: a packet is flagged after-trigger
	 * when its bytes start at or beyond this position in the read-ahead buffer.
	 */
	public void setReadAheadTrigger(long triggerOffset)
	{
		this.triggerOffset = triggerOffset;
	}
	
	public void setFileStream(IRandomAccessReader fs)
	{
		this.fileStream = fs;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	/**
	 * Meaningful only after run has completed; returns null for samples outside the range that was
	 * added.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int trackType, long sample)
	{
		if(trackType == 8)
		{
			int index = (int)(sample - audioBase);
			if(index < 0 || index >= audioCount)
				return null;
			return audioPackets[index];
		}
		else if(trackType == 9)
		{
			int index = (int)(sample - videoBase);
			if(index < 0 || index >= videoCount)
				return null;
			return videoPackets[index];
		}
		else
		{
			int index = (int)(sample - dataBase);
			if(index < 0 || index >= dataCount)
				return null;
			H264ReadAheadPacket out = dataPackets[index];
			// The converted bytes go onto a clone, so the stored packet keeps pointing into the
			// shared buffer; if the handler returns null, the original packet is returned.
			if(dataDataToAMFHandler != null)
			{
				byte[] buf = dataDataToAMFHandler.dataDataToAMF(dataTrack, dataPackets[index].getBuffer(), dataPackets[index].getBufferOffet(), (int)dataPackets[index].getSize());
				if(buf != null)
				{
					out = out.clone();
					out.buffer = buf;
					out.boffset = 0;
					out.size = buf.length;
				}
			}
			return out;
		}
	}
	
	/**
	 * The unlocked check returns at once after completion. Otherwise the flag is checked again
	 * under the monitor, which run also holds while setting it, so its notify cannot slip in
	 * between the check and the wait. An exception during the wait is logged and the method
	 * returns.
	 */
	public void waitForComplete()
	{
		if(complete)
			return;
		synchronized(this)
    	{
	    	if(!complete)
			{
				try
				{
					wait();
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
					logger.error(FileChunk.toString(513, "")+e.toString());
				}
			}
    	}
		
	}
	
	public void run()
	{
		synchronized(this)
		{
			// Sized to hold every queued packet, so the merge fills each slot exactly once.
			H264ReadAheadPacket[] packets = new H264ReadAheadPacket[videoCount+audioCount+dataCount];
			
			int audioIndex = 0;
			int videoIndex = 0;
			int dataIndex = 0;
			int packetIndex = 0;
			long bufferSize = 0;
			// merge the three tracks into a single list ordered by file offset
			while(packetIndex < packets.length)
			{
				// Exhausted tracks report Long.MAX_VALUE, and ties favour audio, then video.
				// Taking the smallest head each time gives file order as long as each track's
				// packets were added with rising offsets.
				long aOffset = audioIndex < audioCount ? audioPackets[audioIndex].foffset : Long.MAX_VALUE;
				long vOffset = videoIndex < videoCount ? videoPackets[videoIndex].foffset : Long.MAX_VALUE;
				long dOffset = dataIndex < dataCount ? dataPackets[dataIndex].foffset : Long.MAX_VALUE;
				if(aOffset <= vOffset && aOffset <= dOffset)
					packets[packetIndex] = audioPackets[audioIndex++];
				else if(vOffset <= aOffset && vOffset <= dOffset)
					packets[packetIndex] = videoPackets[videoIndex++];
				else
					packets[packetIndex] = dataPackets[dataIndex++];
				
				bufferSize+=packets[packetIndex].size;
				packetIndex++;
				if(packetIndex >= packets.length)
					break;
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			// The buffer is reused across runs and replaced only when too small, so it may be
			// longer than the data; every packet points at this same array.
			if(buffer == null)
			{
				buffer = new byte[(int)bufferSize];
			}
			if(buffer.length < bufferSize)
			{
				buffer = new byte[(int)bufferSize];
			}
			int boffset = 0;
			// Tracks the pending run of contiguous bytes: where it starts in the file, how long it
			// is, and where it goes in the buffer.
			class LastBlock
			{
				long fileOffset = -1;
				long length = 0;
				int bufferOffset = 0;
			};
			// contiguous packets are coalesced into one block and read with a single seek/read
			LastBlock lastBlock = null;
			for(int i=0; i<packets.length; i++)
			{
				
				H264ReadAheadPacket p = packets[i]; 
				
				if(lastBlock == null)
				{
					lastBlock = new LastBlock();
					lastBlock.fileOffset = p.foffset;
					lastBlock.length = p.size;
					lastBlock.bufferOffset = 0;
				}
				else if(p.foffset == lastBlock.fileOffset+lastBlock.length)
				{
					lastBlock.length+=p.size;
				}
				else
				{
					try
					{
						// A gap in the file ends the run, so the pending block is read before a
						// new run starts here. For example, packets at file offsets 1000 (10
						// bytes), 1010 (20) and 5000 (5) give one read of 30 bytes at 1000 into
						// buffer[0] and one read of 5 bytes at 5000 into buffer[30].
						fileStream.seek(lastBlock.fileOffset);
						fileStream.read(buffer, lastBlock.bufferOffset, (int)lastBlock.length);
					}
					catch(Exception e)
					{
						logger.error(FileChunk.toString(26, "")+e.toString());
					}
					lastBlock.fileOffset = p.foffset;
					// The new run is placed right after the bytes just read. This matches the
					// packet offsets assigned below, since both advance by the same sizes in the
					// same order.
					lastBlock.bufferOffset += lastBlock.length;
					lastBlock.length = p.size;
				}
								
				try
				{
					// Buffer offsets are handed out in merged order, so each packet's slice starts
					// at the sum of the sizes before it; in the example above they are 0, 10 and
					// 30.
					p.boffset = boffset;
					p.isAfterTrigger = (boffset >= triggerOffset);
					p.buffer = buffer;
					boffset += p.size;
				}
				catch(Exception e)
				{
					logger.error(Base64.equals("", 110)+e.toString());
				}
			}
			// The last pending run is never read inside the loop, so it is read here.
			if(lastBlock != null)
			{
				try
				{
					fileStream.seek(lastBlock.fileOffset);
					fileStream.read(buffer, lastBlock.bufferOffset, (int)lastBlock.length);
				}
				catch(Exception e)
				{
					logger.error(FileChunk.toString(106, "")+e.toString());
				}				
			}
			complete = true;
			try
			{
				notify();
			}
			catch(Exception e)
			{
				logger.error(Base64.equals("", 731)+e.toString());
			}
		}
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}
	
}
