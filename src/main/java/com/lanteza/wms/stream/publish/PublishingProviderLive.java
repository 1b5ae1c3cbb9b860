/*
 * Forwards the packets of a named stream from the publisher's application to a Publisher, one
 * batch per play call, with their timecodes rebased to start at timeOffset. The constructor and
 * the first play call fix a starting packet: the newest one, or an earlier video keyframe when
 * startOnPreviousKeyFrame is set. After that, lastSeq holds the last sequence number forwarded, so
 * each later call sends only the packets that arrived since. sendPacket uses lastTimecode as the
 * time origin and sends cached metadata once. It also sends the stream's codec config before the
 * first audio packet and before the first video packet, when a config exists.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every outgoing timecode once the timecode has been made relative to lastTimecode.
	 */
	private long timeOffset = 0;
	private String streamName = null;
	
	private boolean firstPlay = true;	
	/**
	 * Sequence number of the last packet forwarded; stays -1 until a starting packet is known.
	 */
	private long lastSeq = -1;
	/**
	 * Absolute timecode that counts as zero for everything sent; it is fixed once the starting
	 * packet is chosen.
	 */
	private long lastTimecode = -1;
	private long realTimeStart = -1;
	/**
	 * While true, video packets are dropped until a keyframe arrives; audio and data packets still
	 * pass.
	 */
	private boolean skipToKeyFrame = true;
	private boolean debugEnabled = false;
	
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;
	
	private long duration = 0;
	private boolean playing = true;
	private long startTime = -1;
	
	private boolean metadataPending = true;

	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Milliseconds of video, summed backwards from the newest packet, within which a keyframe must
	 * lie for playback to start from it.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Summed gap from the chosen keyframe to the newest video packet; when it is positive, play
	 * holds back that much of the newest video on every call.
	 */
	private long keyFrameOffset = 0;		
	
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;
		
		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		if (stream == null)
			return;
		
		List<AMFPacket> pkts = stream.getPlayPackets();
		if (pkts.size() == 0)
			return;

		// Seeds the position at the newest buffered packet, so a stream that is already running is
		// not replayed from its start.
		AMFPacket pkt = pkts.get(pkts.size()-1);
		this.lastSeq = pkt.getSeq();
		this.lastTimecode = pkt.getAbsTimecode();
		
		this.debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();		
	}
	
	public void close()
	{
	}
	
	public boolean play(Publisher publisher)
	{
		MediaStreamMap mediaStreams = publisher.getAppInstance().getStreams();
		
		long timeNow = System.currentTimeMillis();
		
		if (this.startTime < 0)
			this.startTime = timeNow;

		// A positive duration ends playback once that many wall-clock milliseconds have passed
		// since the first call; with 60000, the first call made a minute or more after the first
		// one returns false.
		if (this.duration > 0)
		{
			if ((timeNow - this.startTime) >= this.duration)
			{
				this.playing = false;
				return false;
			}
		}
		
		IMediaStream stream = mediaStreams.getStream(streamName);
		
		// A missing or empty source stream does not end playback: play returns true and tries
		// again on the next call.
		if (stream == null)
			return this.playing;
		
		List<AMFPacket> pkts = stream.getPlayPackets();
		int numPackets = pkts.size();
		if (numPackets <= 0)
			return this.playing;
		
		if (this.realTimeStart < 0)
			this.realTimeStart = timeNow;
		
		if (firstPlay)
		{
			// if we can't find last packet; will start with last packet received
			int pos = pkts.size() - 1;	
			
			AMFPacket fromPkt= pkts.get(pos);
			AMFPacket videoKeyFrame = stream.getLastKeyFrame();
			
			if (this.startOnPreviousKeyFrame)
			{
				// Walks back over video packets only and sums the gaps between them, with a
				// negative gap counted as 0 and a gap over 1500 ms counted as 33 ms. It gives up
				// if the sum reaches startOnPreviousBufferTime before it meets a keyframe.
				long lastTC = -1;
				long totalTime = 0;
								
				// find time delta to previous video keyframe starting from latest packet 
				for(int i = numPackets - 1; i >= 0; i--)
				{
					AMFPacket pkt = pkts.get(i);
					// 9 = video
					if (pkt != null && pkt.getType() == 9)
					{
						long pktTC = pkt.getAbsTimecode();
						if (lastTC >= 0)
						{
							long tc = (lastTC - pktTC);
							// check min pkt time
							if (tc < 0)
								tc = 0;							
							// check max pkt time
							if (tc > 1500)
								tc = 33;

							totalTime += tc;
							if (totalTime >= this.startOnPreviousBufferTime)
							{
								break;
							}
						}
						lastTC = pktTC;
						
						if (FLVUtils.isVideoKeyFrame(pkt))
						{
							// found keyframe, look for time to live edge
							fromPkt = pkt;
							// Clearing this skips the separate last-keyframe send below, because
							// the chosen keyframe goes out through the normal send loop.
							videoKeyFrame = null;
							// Restarts the sum at the keyframe's own timecode and adds the clamped
							// forward gaps, so the offset below equals just the gaps; a keyframe
							// at 10000 with video at 10033 and 10066 gives 10066 - 10000 = 66 ms.
							lastTC = totalTime = fromPkt.getAbsTimecode();
							
							for(int j = i+1; j < numPackets; j++)
							{
								pkt = pkts.get(j);
								if (pkt != null && pkt.getType() == 9)
								{
									pktTC = pkt.getAbsTimecode();
									long tc = (pktTC - lastTC);
									// check min pkt time
									if (tc < 0)
										tc = 0;							
									// check max pkt time
									if (tc > 1500)
										tc = 33;
									
									totalTime += tc;
									lastTC = pktTC;									
								}								
							}
							
							// use key frame offset
							this.keyFrameOffset = totalTime - fromPkt.getAbsTimecode();
							break;
						}
					}
				}
			}
			
			// start sending from the chosen packet
			if (fromPkt != null)
			{
				// One less than the start packet's sequence number, so the send loop below
				// includes that packet itself.
				this.lastSeq = fromPkt.getSeq()-1;
				this.lastTimecode = fromPkt.getAbsTimecode();
			}
			
			// send last keyframe to start
			if (videoKeyFrame != null)
			{
				// When no earlier keyframe was chosen and the stream reports a last keyframe,
				// sends an empty audio packet and then that keyframe. Both are stamped at
				// lastTimecode, so they go out at timeOffset.
				sendPacket(stream, publisher, null, this.lastTimecode);					
				sendPacket(stream, publisher, videoKeyFrame, this.lastTimecode);					
			}
			
			this.firstPlay = false;
		}

		AMFPacket pkt = pkts.get(pkts.size()-1);

		
		if (pkt.getSeq() != this.lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.toString(314 / 69, "") + pkts.size() + "" + pkt.getSeq() + "" + this.lastSeq);
			// Maps sequence numbers to list positions by counting back from the newest packet;
			// with 100 packets, newest seq 500 and lastSeq 495, the loop starts at index 95 and
			// sends seqs 496 to 500.
			int startIndex = (int)(pkts.size() - (pkt.getSeq() - this.lastSeq));
			// More new packets than the buffer holds means some were never seen, so sending starts
			// from the oldest packet and video waits for a keyframe again.
			if (startIndex < 0)
			{
				this.skipToKeyFrame = true;
				startIndex = 0;
			}
			
			int lastIndex = pkts.size();	
			if (this.keyFrameOffset > 0)
			{
				// hold back the newest video packets by the key frame offset
				long lastTC = -1;
				long totalTime = 0;
				// Repeats the clamped backward walk, moving lastIndex down until the gaps reach
				// keyFrameOffset - 1; an offset of 66 with 33 ms frames at indexes 97 to 99 stops
				// before index 99.
				for(int i = numPackets - 1; i >= 0; i--)
				{
					AMFPacket tpkt = pkts.get(i);
					if (tpkt != null && tpkt.getType() == 9)
					{
						long pktTC = tpkt.getAbsTimecode();
						if (lastTC >= 0)
						{
							long tc = (lastTC - pktTC);
							// check min pkt time
							if (tc < 0)
								tc = 0;							
							// check max pkt time
							if (tc > 1500)
								tc = 33;

							totalTime += tc;
							if (totalTime >= (keyFrameOffset - 1))
							{
								break;
							}
							
							lastIndex = i + 1;
						}
							
						lastTC = pktTC;
					}
				}
			}
			
			
			for(int i = startIndex; i < lastIndex; i++)
			{
				pkt = pkts.get(i);
				if (this.skipToKeyFrame	&& pkt.getType() == 9)
				{
					if (FLVUtils.isVideoKeyFrame(pkt))
					{
						this.skipToKeyFrame = false;
					}
					else
					{
						continue;
					}
				}
				
				sendPacket(stream, publisher, pkt, -1);
				
				// Only forwarded packets advance lastSeq, so skipped video is examined again on
				// the next call.
				this.lastSeq = pkt.getSeq();
			}
		}


		return this.playing;
	}

	/**
	 * Stamps a packet relative to lastTimecode, using the given timecode in place of the packet's
	 * own when it is not negative, and drops the packet if that falls before the origin;
	 * lastTimecode 10000, a packet at 10250 and timeOffset 5000 give 5250.
	 */
	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket pkt, long timecode)
	{
		long ts = 0;
		
		ts = (timecode < 0 ? pkt.getAbsTimecode() : timecode) - this.lastTimecode;
		if (ts < 0)
			return;
		
		long timecodeTS = ts + this.timeOffset;

		// sendOnMetadata comes from the base class. The pending flag is cleared even when that
		// flag is off or the provider throws, so metadata goes out at most once, at the first sent
		// packet's timecode.
		if (this.metadataPending)
		{
			// send cached metadata packet
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaProvider = stream.getMetaDataProvider();
					if (metaProvider != null)
					{
						List<AMFPacket> amfPkts = new ArrayList<AMFPacket>();
						metaProvider.onStreamStart(amfPkts, timecode);

						for(AMFPacket p : amfPkts)
						{
							if (p == null || p.getSize() <= 0) continue;
							byte[] buf = p.getData();
							if (buf == null)
								continue;

							if (this.debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.toString(47 - 46, "") + timecodeTS);

							publisher.addDataData(buf, buf.length, timecodeTS);
						}
					}
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(FileChunk.toString(-36 - -50, "") + e.toString());
					e.printStackTrace();
				}
			}

			this.metadataPending = false;
		}
		
		// A null packet stands for an empty audio packet; the shown code uses it just before the
		// startup keyframe.
		if (pkt == null)
		{
			if (this.debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.toString(812 / 196, "") + timecodeTS + Base64.equals("", -16 - -26));
			
			publisher.addAudioData(new byte[0], 0, timecodeTS);
		}
		else
		{
			// Types 8, 9 and 15/18 go to audio, video and data; any other type is dropped.
			switch(pkt.getType())
			{
				case 8: // audio
				{
					if (this.debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.toString(108 - 100, "") + timecodeTS + "" + pkt.getSeq());

					// The codec config is looked up at this packet's timecode, and the flag clears
					// even when no config exists.
					if (sendAudioConfig)
					{
						AMFPacket apkt = stream.getAudioCodecConfigPacket(pkt.getAbsTimecode());
						if (apkt != null)
							publisher.addAudioData(apkt.getData(), apkt.getSize(), timecodeTS);
						
						sendAudioConfig = false;
					}
					
					publisher.addAudioData(pkt.getData(), pkt.getSize(), timecodeTS);
					break;
				}
				case 9: // video
				{
					if (this.debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.equals("", 236 / 44) + (FLVUtils.isVideoKeyFrame(pkt) ? "" : "") + "" + timecodeTS + "" + pkt.getSeq());

					if (sendVideoConfig)
					{
						AMFPacket vpkt = stream.getVideoCodecConfigPacket(pkt.getAbsTimecode());
						if (vpkt != null)
							publisher.addVideoData(vpkt.getData(), vpkt.getSize(), timecodeTS);
						
						sendVideoConfig = false;
					}

					
					publisher.addVideoData(pkt.getData(), pkt.getSize(), timecodeTS);
					break;
				}	
				case 15: // data
				case 18:
				{
					if (this.debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.toString(47 * 51, "") + timecodeTS + "" + pkt.getSeq());
					publisher.addDataData(pkt.getData(), pkt.getSize(), timecodeTS);
					break;
				}				
			}
			
		}	
		
	}

	/**
	 * Both seek overloads return false and leave the position unchanged.
	 */
	public boolean seek(long timecode)
	{
		return false;
	}

	public boolean seek(long timecode, int direction)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long durationMS)
	{
		this.duration = durationMS;
	}

	public void setRealTimeStartTime(long streamStartTime)
	{
		this.realTimeStart = streamStartTime;
	}
	
	public boolean isStartOnPreviousKeyFrame() {
		return this.startOnPreviousKeyFrame;
	}
	public void setStartOnPreviousKeyFrame(boolean v) {
		this.startOnPreviousKeyFrame = v;
	}

	public long getStartOnPreviousBufferTime() {
		return this.startOnPreviousBufferTime;
	}
	public void setStartOnPreviousBufferTime(long v) {
		this.startOnPreviousBufferTime = v;
	}

}
