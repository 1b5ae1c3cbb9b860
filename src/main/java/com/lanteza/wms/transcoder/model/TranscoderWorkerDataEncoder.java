/*
 * Queues outgoing data for one transcoding destination and sends it from a worker thread, so
 * callers never block on publishing. The four add methods append a frame holder under the
 * session-data lock and call runIfNeeded; run then drains the queue in batches, sending each
 * holder's packet, onMetadata packet or sorted fragments. Pass-through data packets go either to
 * the session's packet sorter, which later calls back into sendSorterHolder, or straight to the
 * destination's publisher. Every publisher write happens under the session destination's own lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Taken from the stream destination's name in init, and used to look up the session
	 * destination and to tag packets given to the packet sorter.
	 */
	private String destinationName = null;
	private TranscoderStreamDestinationData streamDestinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	private long frameTimecode = -1;
	/**
	 * Pending work in arrival order; guarded by lock, which init sets to the session data's lock,
	 * so init must run before any add method.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	/**
	 * Copied from the stream destination data in init; this class only reports it through
	 * isPassThrough.
	 */
	private boolean passThrough = true;
	
	public TranscoderWorkerDataEncoder()
	{		
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData streamDestinationData)
	{
		super.init(liveStreamTranscoder);
		destinationName = streamDestinationData.getDestination().getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		this.lock = sessionData.getLock();
		passThrough = streamDestinationData.isPassThrough();
		this.streamDestinationData = streamDestinationData;
	}
	
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(sorterHolder));	
			runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataPacket(AMFPacket onMetadataPacket,long timecode, boolean isSetDataFrame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(onMetadataPacket,timecode,isSetDataFrame));	
			runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket onMetadataUpdatePacket)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(onMetadataUpdatePacket));	
			runIfNeeded();
		}
	}
		
	/**
	 * onMetadata packets are dropped here because they arrive through
	 * addPassThroughOnMetadataPacket, which carries the timecode and set-data-frame flag.
	 */
	public void addPassThroughPacket(AMFPacket dataPacket)
	{
		if (FLVUtils.isOnMetadataPacket(dataPacket))
			return;	// leave commands only
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(dataPacket));	
			runIfNeeded();
		}
	}
	
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			if (frameQueue.size() > 0)
				return true;
		}
		return false;
	}

	public String getName()
	{
		return destinationName;
	}
	
	public void setName(String name)
	{
		destinationName = name;
	}
	
	/**
	 * Returns true only if the session destination accepted the metadata; any exception is logged
	 * and reported as false.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket onMetadataPacket,long timecode,boolean isSetDataFrame)
	{
		boolean ret = false;
		try
		{
			sessionDestination.updateOnMetadata(onMetadataPacket,timecode,isSetDataFrame);
			ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(58 * 2, "")+destinationName+FileChunk.toString((51 * 1) + (51 * 6), "")+e.toString());
			e.printStackTrace();
		}		
		return ret;
	}

	/**
	 * With a packet sorter, the packet is copied into a single-fragment holder with type code 18
	 * and its absolute timecode, and this worker is passed as the sender so the sorter can hand it
	 * back to sendSorterHolder in order. Without one, it is written straight to the publisher. A
	 * missing publisher still returns true.
	 */
	public boolean sendPassThroughPacket(AMFPacket dataPacket)
	{
		boolean ret = false;
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this,18,dataPacket.getAbsTimecode());
				sorterHolder.addFragment(dataPacket.getData(), 0, dataPacket.getSize());
				packetSorter.addDataPacket(destinationName, sorterHolder);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{				
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addDataData(dataPacket.getData(), 0, dataPacket.getSize(), dataPacket.getAbsTimecode());
				}
			}
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals("", 95)+destinationName+Base64.equals("", 5)+e.toString());
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Announces the fragment count and timecode with startDataData before appending each fragment,
	 * so the publisher can rebuild one data packet from the pieces.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean ret = false;
		try
		{
			synchronized (sessionDestination.getLock())
			{				
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startDataData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
					List<RTPPacketFragment> fragmentListInternal = sorterHolder.fragmentList.getFragmentsInternal();
					for(RTPPacketFragment fragment : fragmentListInternal)
		                publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());					
				}
			}
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(4, "")+destinationName+Base64.equals("", 4)+e.toString());
			e.printStackTrace();
		}
		return ret;
	}
	
	public void run()
	{
		boolean canExit = false;
		int encodeFrameIdx = 0;

		while(!canExit)
		{
			try
			{
				TranscoderEncodeFrameHolder frameHolder = null;
				synchronized(lock)
				{
					// Each call handles at most maxCycleCount + 1 holders; with maxCycleCount 10,
					// the index is checked at 0 through 10, so 11 holders are sent before the
					// worker exits.
					if (!active || encodeFrameIdx > maxCycleCount)
						canExit = true;
					else if (frameQueue.size() > 0)
					{
						frameHolder = frameQueue.remove(0);
						encodeFrameIdx++;
					}
					else
						canExit = true;
					if (canExit)
					{
						// isRunning is cleared before runIfNeeded so leftover work, or work added
						// meanwhile, can start another run instead of being stranded.
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				// A holder may carry several kinds of content; each one that is present is sent,
				// in this order.
				if (frameHolder.packet != null)
					sendPassThroughPacket(frameHolder.packet);
				if (frameHolder.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(frameHolder.onMetadataPacket,frameHolder.timecode,frameHolder.isSetDataFrame);
				if (frameHolder.sorterHolder != null)
					sendSorterHolder(frameHolder.sorterHolder);
				// Called after every holder, so pending metadata updates are flushed even when the
				// holder only carried a data packet.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.equals("", 1083)+e.toString());
				e.printStackTrace();
				
			}
		}
	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}
}
