/*
 * Holds a set of ID3v2 frames, one per map id string, and turns them into a single ID3v2 tag byte
 * array with an optional 10-byte header and footer. serialize sizes the array from getSize, then
 * writes the header with serializeHeader, the frames with serializeTags and the footer with
 * serializeFooter, in that order. Every instance method synchronizes on one shared lock object,
 * which callers can also obtain.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames {

	public final static int ID3HEADER_VERSION = 0x0400;
	public final static int ID3HEADER_SIZE 							= 10;
	public final static int ID3FOOTER_SIZE 							= 10;
	public final static int ID3HEADERFLAGS_DEFAULT 					= 0x00;
	public final static int ID3HEADERFLAGS_UNSYNC 					= 0x80;
	public final static int ID3HEADERFLAGS_EXTENDED 				= 0x40;
	public final static int ID3HEADERFLAGS_EXPERIMENTAL 			= 0x20;
	public final static int ID3HEADERFLAGS_FOOTERPRESENT 			= 0x10;

	/**
	 * Keyed by getMapIdStr, so putting a frame whose map id is already present replaces the
	 * earlier frame; HashMap iteration order decides the frame order in serialized output.
	 */
	private Map<String, IID3V2Frame> framesById = new HashMap<String, IID3V2Frame>();
	private Object lock = new Object();
	
	
	/**
	 * Callers can hold this monitor to make several calls in a row atomic; Java monitors are
	 * reentrant, so the methods here still work while it is held.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public void clear()
	{
		synchronized (lock)
		{
			framesById.clear();
		}
	}

	public boolean isEmpty()
	{
		synchronized (lock)
		{
			return (framesById.size() <= 0);
		}
	}
	
	public void putFrame(IID3V2Frame frame)
	{
		synchronized (lock)
		{
			framesById.put(frame.getMapIdStr(), frame);
		}
	}
	
	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		synchronized (lock)
		{
			return framesById.remove(frame.getMapIdStr());
		}
	}
	
	/**
	 * Copies the values under the lock so the caller can iterate without holding it; the frame
	 * objects themselves are not copied.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> frames = new ArrayList<IID3V2Frame>();
		synchronized (lock)
		{
			frames.addAll(framesById.values());
		}
		return frames;
	}
	
	public List<String> getFrameMapIds()
	{
		List<String> ids = new ArrayList<String>();
		synchronized (lock)
		{
			ids.addAll(framesById.keySet());
		}
		return ids;
	}
	
	/**
	 * Sum of each frame's getSize, or 0 with no frames; serialize uses it to size the output
	 * array.
	 */
	public int getSize()
	{
		int size = 0;
		synchronized (lock)
		{			
			for(IID3V2Frame frame : framesById.values())
				size += frame.getSize();
		}
		return size;
	}
	
	/**
	 * Writes the frames back to back from offset, so buf needs getSize() free bytes there; on an
	 * exception it logs and returns the byte count written so far.
	 */
	public int serializeTags(byte[] buf, int offset)
	{
		int pos = 0;
		synchronized (lock)
		{			
			try
			{
				for(IID3V2Frame frame : framesById.values())
					pos += frame.serialize(buf, offset+pos);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.equals("", 409 / 68) + ex.toString());
			}
		}
		
		return pos;
	}
	
	/**
	 * Writes 10 bytes: a 3-byte marker, version 0x0400 in 2 bytes, the flags byte and the 4-byte
	 * sync-safe size; size excludes header and footer.
	 */
	public static int serializeHeader(byte[] buf, int offset, int flags, int size)
	{
		int pos = 0;
		
		try
		{
			System.arraycopy(FileChunk.toString(29 - 21, "").getBytes(), 0, buf, offset+pos, 3);
			pos += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION, buf, offset+pos, 2);
			pos += 2;
			buf[offset+pos] = (byte)(flags & 0xff);
			pos++;
			ID3V2Utils.intToByteArraySafeSync(size, buf, offset+pos, 4);
			pos += 4;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.equals("", 96 + 92) + ex.toString());
		}
		
		return pos;
	}
	
	/**
	 * Same 10-byte layout, flags and size as serializeHeader, but with a different 3-byte marker.
	 */
	public static int serializeFooter(byte[] buf, int offset, int flags, int size)
	{
		int pos = 0;
		
		try
		{
			System.arraycopy(FileChunk.toString(-62 - 41, "").getBytes(), 0, buf, offset+pos, 3);
			pos += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION, buf, offset+pos, 2);
			pos += 2;
			buf[offset+pos] = (byte)(flags & 0xff);
			pos++;
			ID3V2Utils.intToByteArraySafeSync(size, buf, offset+pos, 4);
			pos += 4;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.toString(15 * 41, "") + ex.toString());
		}
		
		return pos;
	}
	
	public byte[] serialize()
	{
		return serialize(false, false, 0);
	}
	
	/**
	 * For example, frames of 30 and 50 bytes with header and footer give a 100-byte array: header
	 * at 0, frames at 10, footer at 90; frameData stays null if an exception occurs before
	 * allocation.
	 */
	public byte[] serialize(boolean createHeader, boolean createFooter, int flags)
	{
		byte[] frameData = null;
		synchronized (lock)
		{			
			try
			{
				// Sets the footer-present flag before either block is written, so header and
				// footer carry the same flags.
				if (createFooter)
					flags |= ID3HEADERFLAGS_FOOTERPRESENT;
				
				int dataOffset = 0;
				int dataSize = getSize();
				int headerSize = createHeader?ID3HEADER_SIZE:0;
				int footerSize = createFooter?ID3FOOTER_SIZE:0;
				frameData = new byte[dataSize + headerSize + footerSize];
				
				// write header
				if (createHeader)
					dataOffset+=serializeHeader(frameData, dataOffset, flags, dataSize);
				// write frame list
				dataOffset+=serializeTags(frameData, dataOffset);
				// write footer
				if (createFooter)
					dataOffset+=serializeFooter(frameData, dataOffset, flags, dataSize);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.toString(16 - 24, "") + ex.toString());			
				ex.printStackTrace();
			}
		}
	    return frameData;
	}
}
