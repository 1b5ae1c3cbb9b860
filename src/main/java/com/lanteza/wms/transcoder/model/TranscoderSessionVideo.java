/*
 * Holds the shared state of one video transcoding pipeline, and every field is read and written
 * only inside synchronized(lock). Incoming packet holders queue here for the decoder, decoded
 * frames queue for the scaler, and named TranscoderSessionVideoEncode entries and frame-size
 * holders are kept in maps. Decoder and encoder progress each use three counters, sent, current
 * and total. New work is allowed only while sent minus current is below total, and current
 * advances as work completes. addEncoderFrameCounter registers how many encodes a frame needs, and
 * markEncoderFrameDone counts them down, advancing encoderCurrentFrame when the last one finishes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class TranscoderSessionVideo
{

	/**
	 * These are the values for decoderFilter; setDecoderFilter compares against them to decide
	 * when key-frame waiting is re-armed.
	 */
	public static final int VIDEO_SEND_ALL  = 0;
	public static final int VIDEO_SEND_KEY  = 1;
	public static final int VIDEO_SEND_NONE = 255;

	/**
	 * Exposed through getLock, so a caller can synchronize on it to make several of the calls
	 * below one atomic step.
	 */
	private Object lock  = new Object();

	// state
	private int encoderCount = 0;
	private int passThroughCount = 0;

	private MediaCodecInfoVideo codecInfo = null;

	// AMF packet

	private ICodecConfigInfoVideo decoderConfigInfo = null;
	/**
	 * A FIFO queue: addPacket appends at the tail, and peekPacket and popPacket work at the head.
	 */
	private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * While this is true, isDecoderWorkWaiting reports pending work even if the packet queue is
	 * empty.
	 */
	private boolean packetInProcess = false;

	private long decoderCurrentFrame = 0;
	private long decoderSentFrames   = 0;
	/**
	 * The default of 1 allows only one frame in flight. With sent=0 and current=0,
	 * getDecoderNextFrame returns 0. After incDecoderSentFrames makes sent 1, the gap 1-0 reaches
	 * the total and it returns -1 until current advances.
	 */
	private long decoderTotalFrames  = 1;
	/**
	 * Holds -1 until setDecoderCodec stores a value.
	 */
	private int decoderCodec   = -1;

	// scaler frame

	private List<TranscoderDecodedFrame> scalerFrames = new LinkedList<TranscoderDecodedFrame>();

	// encoder frame
	private Map<Long, EncoderFrameHolder> encoderFrameHolders = new HashMap<Long, EncoderFrameHolder>();
	/**
	 * The encoder counters follow the same sent, current and total window as the decoder ones, and
	 * encoderCurrentFrame is advanced by markEncoderFrameDone.
	 */
	private long encoderCurrentFrame = 0;
	private long encoderSentFrames   = 0;
	private long encoderTotalFrames  = 1;

	// params

	private int decoderWidth    = 0;
	private int decoderHeight   = 0;
	private double decoderFrameRate = 0.0;

	private int decoderFilter = VIDEO_SEND_ALL;
	private boolean waitForKeyFrame    = true;
	private boolean lastDecodeKeyFrame = true;

	/**
	 * Lookups depend on how TranscoderVideoFrameSize defines equals and hashCode.
	 */
	private Map<TranscoderVideoFrameSize, TranscoderVideoFrameSizeHolder> encoderFrameSizeHolders = new HashMap<TranscoderVideoFrameSize, TranscoderVideoFrameSizeHolder>();
	
	/**
	 * Tracks how many encodes of one frame are still outstanding; markEncoderFrameDone removes the
	 * holder once remaining drops to zero or below.
	 */
	class EncoderFrameHolder
	{
		long frameNumber = 0;
		int remaining   = 0;
	}
	
	/**
	 * Keyed by session name; adding an existing name replaces the earlier entry.
	 */
	private Map<String, TranscoderSessionVideoEncode> encodeSessions = new HashMap<String, TranscoderSessionVideoEncode>();
	
	public TranscoderSessionVideo()
	{
		
	}
	
	public TranscoderSessionVideoEncode addEncodeSession(String sessionDataName)
	{
		// Only the map update needs the lock, so the session object is built outside it.
		TranscoderSessionVideoEncode videoEncodeSession = new TranscoderSessionVideoEncode(sessionDataName);
		
		synchronized(lock)
		{
			encodeSessions.put(sessionDataName, videoEncodeSession);
		}
						
		return videoEncodeSession;
	}

	public TranscoderSessionVideoEncode getEncode(String sessionDataName)
	{
		TranscoderSessionVideoEncode videoEncodeSession = null;
		
		synchronized(lock)
		{
			videoEncodeSession = encodeSessions.get(sessionDataName);
		}
						
		return videoEncodeSession;
	}

	/**
	 * Returns a copy taken under the lock, so the caller can iterate it without holding the lock
	 * while other threads change the map.
	 */
	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		List<TranscoderSessionVideoEncode> lstEncode = new ArrayList<TranscoderSessionVideoEncode>();
		synchronized(lock)
		{
			lstEncode.addAll(encodeSessions.values());
		}
		return lstEncode;
	}
	
	public Object getLock()
	{
		return lock;
	}

	
	/**
	 * Registering a frame number again replaces its holder and resets the count. With an
	 * encodeCount of zero or less, the first markEncoderFrameDone call completes the frame.
	 */
	public void addEncoderFrameCounter(long frameNum, int encodeCount)
	{
		synchronized(lock)
		{
			EncoderFrameHolder holder = new EncoderFrameHolder();
			holder.frameNumber = frameNum;
			holder.remaining = encodeCount;
			encoderFrameHolders.put(new Long(frameNum), holder);
		}
	}
	
	/**
	 * Advances decoderCurrentFrame, not an encoder counter, which frees one slot in the decoder
	 * window.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			decoderCurrentFrame++;
		}
	}
	
	/**
	 * Unregistered frame numbers are ignored. With an encodeCount of 2, the first call leaves
	 * remaining at 1; the second brings it to 0, bumps encoderCurrentFrame and removes the holder,
	 * so a third call does nothing.
	 */
	public void markEncoderFrameDone(long frameNum)
	{
		Long frameNumObj = new Long(frameNum);
		synchronized(lock)
		{
			EncoderFrameHolder holder = encoderFrameHolders.get(frameNumObj);
			if (holder != null)
			{
				holder.remaining--;
				if (holder.remaining <= 0)
				{
					encoderCurrentFrame++;	
					encoderFrameHolders.remove(frameNumObj);
				}
			}
		}
	}
	
	
	/**
	 * Returns the oldest queued frame, or null when the queue is empty.
	 */
	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		TranscoderDecodedFrame decodedFrame = null;
		synchronized(lock)
		{
			if (scalerFrames.size() > 0)
				decodedFrame = scalerFrames.remove(0);

		}
		return decodedFrame;
	}	

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			scalerFrames.add(decodedFrame);
		}
	}
	
	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		List<TranscoderVideoFrameSizeHolder> lstFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
		synchronized(lock)
		{
			lstFrameSizes.addAll(encoderFrameSizeHolders.values());
		}
		return lstFrameSizes;
	}
	
	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		TranscoderVideoFrameSizeHolder videoFrameSizeHolder;
		synchronized(lock)
		{
			videoFrameSizeHolder = encoderFrameSizeHolders.get(frameSize);
		}
		return videoFrameSizeHolder;
	}	

	/**
	 * An equal frame size gets a fresh holder that replaces the old one.
	 */
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(frameSize);
			encoderFrameSizeHolders.put(frameSize, holder);
		}
	}
	
	/**
	 * Returns -1 when the window is full; otherwise it returns the frame number to send next,
	 * which is the current sent count.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			if ((decoderSentFrames - decoderCurrentFrame) >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}

	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			if ((encoderSentFrames - encoderCurrentFrame) >= encoderTotalFrames)
				return -1;
			return encoderSentFrames;
		}
	}

	/**
	 * True only when a decoded frame is queued and the encoder window still has room.
	 */
	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			return (scalerFrames.size() > 0) && ((encoderSentFrames - encoderCurrentFrame) < encoderTotalFrames);
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			return (packetInProcess || (packets.size() > 0)) && ((decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames);
		}
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			packets.add(packetHolder);
		}
	}

	/**
	 * Unlike popPacket, this leaves the head packet in the queue.
	 */
	public TranscoderAMFPacketHolder peekPacket()
	{
		TranscoderAMFPacketHolder packetHolder = null;
		synchronized(lock)
		{
			if (packets.size() > 0)
			{
				packetHolder = packets.get(0);
			}
		}
		return packetHolder;
	}
	
	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			if (packets.size() > 0)
			{
				return packets.remove(0);
			}
		}
		return null;
	}

	public int getPacketCount()
	{
		synchronized(lock)
		{
			return packets.size();
		}
	}

	public long getDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return decoderCurrentFrame;
		}
	}

	public void setDecoderCurrentFrame(long frameNumber)
	{
		synchronized(lock)
		{
			decoderCurrentFrame = frameNumber;
		}
	}	

	/**
	 * Returns the value after the increment.
	 */
	public long incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return ++decoderCurrentFrame;
		}
	}	

	
	public long getDecoderSentFrames()
	{
		synchronized(lock)
		{
			return decoderSentFrames;
		}
	}

	public void setDecoderSentFrames(long frameNumber)
	{
		synchronized(lock)
		{
			decoderSentFrames = frameNumber;
		}
	}	

	public long incDecoderSentFrames()
	{
		synchronized(lock)
		{
			return ++decoderSentFrames;
		}
	}	

	public long getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}

	public void setDecoderTotalFrames(long frameNumber)
	{
		synchronized(lock)
		{
			decoderTotalFrames = frameNumber;
		}
	}	

	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int count)
	{
		synchronized(lock)
		{
			encoderCount = count;
		}
	}	

	public int getDecoderCodec()
	{
		synchronized(lock)
		{
			return decoderCodec;
		}
	}

	public void setDecoderCodec(int decoderCodec)
	{
		synchronized(lock)
		{
			this.decoderCodec = decoderCodec;
		}
	}	
	
	public long getEncoderCurrentFrame()
	{
		synchronized(lock)
		{
			return encoderCurrentFrame;
		}
	}

	public void setEncoderCurrentFrame(long frameNumber)
	{
		synchronized(lock)
		{
			encoderCurrentFrame = frameNumber;
		}
	}	

	public long incEncoderCurrentFrame()
	{
		synchronized(lock)
		{
			return ++encoderCurrentFrame;
		}
	}	

	
	public long getEncoderSentFrames()
	{
		synchronized(lock)
		{
			return encoderSentFrames;
		}
	}

	public void setEncoderSentFrames(long frameNumber)
	{
		synchronized(lock)
		{
			encoderSentFrames = frameNumber;
		}
	}	

	public long incEncoderSentFrames()
	{
		synchronized(lock)
		{
			return ++encoderSentFrames;
		}
	}	

	public long getEncoderTotalFrames()
	{
		synchronized(lock)
		{
			return encoderTotalFrames;
		}
	}

	public void setEncoderTotalFrames(long frameNumber)
	{
		synchronized(lock)
		{
			encoderTotalFrames = frameNumber;
		}
	}	

	
	// property (Setter/Getter) -------------------------------------------

	// VideoConfigInfo
	public ICodecConfigInfoVideo getDecoderConfigInfo()
	{
		synchronized(lock)
		{
			return decoderConfigInfo;
		}
	}
	public void setDecoderConfigInfo(ICodecConfigInfoVideo decoderConfigInfo)
	{
		synchronized(lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	// packetInProcess
	public boolean isPacketInProcess()
	{
		synchronized(lock)
		{
			return packetInProcess;
		}
	}
	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized(lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	// passThroughCount
	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}
	public void setPassThroughCount(int passThroughCount)
	{
		synchronized(lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	
	// decoderWidth
	public int getDecoderWidth()
	{
		synchronized(lock)
		{
			return decoderWidth;
		}
	}
	public void setDecoderWidth(int decoderWidth)
	{
		synchronized(lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}
	// decoderHeight
	public int getDecoderHeight()
	{
		synchronized(lock)
		{
			return decoderHeight;
		}
	}
	public void setDecoderHeight(int decoderHeight)
	{
		synchronized(lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}
	// decoderFrameRate
	public double getDecoderFrameRate()
	{
		synchronized(lock)
		{
			return decoderFrameRate;
		}
	}
	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized(lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}

	// waitForKeyFrame
	public boolean isWaitForKeyFrame()
	{
		synchronized(lock)
		{
			return waitForKeyFrame;
		}
	}
	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized(lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	// decoderFilter
	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}
	/**
	 * Moving to VIDEO_SEND_ALL from VIDEO_SEND_KEY or VIDEO_SEND_NONE sets waitForKeyFrame to
	 * true. For example, KEY to ALL sets it, while ALL to ALL or ALL to KEY leave it unchanged.
	 */
	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			if ((decoderFilter == TranscoderSessionVideo.VIDEO_SEND_ALL) && 
				((this.decoderFilter == TranscoderSessionVideo.VIDEO_SEND_KEY) || (this.decoderFilter == TranscoderSessionVideo.VIDEO_SEND_NONE)))
				waitForKeyFrame = true;
			this.decoderFilter = decoderFilter;
		}
	}

	// lastDecodeKeyFrame
	public boolean isLastDecodeKeyFrame()
	{
		synchronized(lock)
		{
			return lastDecodeKeyFrame;
		}
	}
	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized(lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	// codecInfo
	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}
	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

}
