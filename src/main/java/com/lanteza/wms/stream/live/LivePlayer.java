/*
 * Feeds a live source stream to one playback stream. Each play call looks up the source by the
 * playback stream's name, takes the source's buffered packets, and writes the ones not yet sent to
 * the output, rebasing their timecodes on the first packet sent. A playLen of 0 sends a single key
 * frame and stops; otherwise playAll resumes after lastSeq, may wait for the buffer to fill or
 * jump back for instant-on, and before the first media packet sends play-start messages, metadata,
 * codec config and a key frame. LiveTracker records attached to the client's write listener let
 * the next call estimate how far the client lags, and then drop audio or classes of video frames.
 * A switch queued by switchName is worked out over several calls until a key frame in the target
 * stream is reached, and playback then moves to that stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Counter shared by all LiveTracker instances of this player; each new tracker takes the next
	 * value, so a larger trackerSeq means a later write.
	 */
	protected long trackerSeqSource = 0L;

	/**
	 * Owning play object; its parent is the playback stream that receives the status messages and
	 * whose name selects the source stream.
	 */
	protected IMediaStreamPlay stream = null;
	/**
	 * Scratch buffer handed to StreamUtils.packetOutput; checkWorkBuffer grows it to the client's
	 * send chunk size and never shrinks it.
	 */
	protected byte workBuffer[] = null;

	protected boolean isDebugLog = false;
	/**
	 * Sequence number of the last source packet handled, or -1 to start from the head of the
	 * buffered list; the next pass skips lastSeq - firstSeq + 1 packets.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet sent, used as the zero point for outgoing timecodes;
	 * it is 0 when original timecodes are kept and -1 until something is sent.
	 */
	protected long firstPacketTC = -1;
	/**
	 * Capability flags probed from the client; they are re-evaluated on the first playAllInternal
	 * call after a reset and on each playKeyFrame call.
	 */
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	/**
	 * Stays true until the opening key-frame sequence has been written; while true it also enables
	 * buffer-fill waiting and instant-on.
	 */
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	/**
	 * sentPlayStart marks that play-start status went out; sendPlayStop then records that a
	 * matching stop is owed before any later start.
	 */
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	/**
	 * Set by playAll after a completed switch, so the next written packet carries the switch
	 * notification.
	 */
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	/**
	 * While true, video packets are skipped until a key frame arrives; it is set on sequence gaps,
	 * after key-frame-only or no-video filtering, and when video is turned back on.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Latest lag estimate in milliseconds, or 0 when no tracker comparison ran; exposed by
	 * getLastTimecodeOffset.
	 */
	protected long lastTCOffset = 0;
	/**
	 * Filter chosen by the last tracker comparison; starting at 7 means the first change to a
	 * stricter filter gets logged.
	 */
	protected int lastTCFilter = 7;
	/**
	 * Tracker attached to the previous write; its lastTC is the newest timecode queued for the
	 * client.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Span that instant-on jumped back, subtracted from the lag so the intended buffer is not
	 * counted as lag.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * Tracker sequence at the start of the current play; trackers with a smaller trackerSeq belong
	 * to an earlier play and are ignored.
	 */
	protected long trackerStartSeq = -1;
	/**
	 * Limits the stream-not-found message to once until the next reset.
	 */
	protected boolean sendStreamNotFound = true;
	/**
	 * Buffer-fill wait: the first send is held until the buffered span reaches the buffer time.
	 * waitForBufferFillStarTime is the wall-clock time of the first wait, and the wait also ends
	 * once that much time has passed.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	protected long waitForBufferFillStarTime = -1;

	/**
	 * Upper bound, in milliseconds, on the buffer time used by the buffer-fill wait.
	 */
	protected int maximumLiveLatency = 8000;

	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;

	/**
	 * Lag thresholds in milliseconds: above behindDropDFrames the filter becomes 3, above
	 * behindDropPFrames it becomes 1, above behindDropKFrames it becomes 0, and above
	 * behindDropAudio audio is dropped.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;

	protected int behindDropAudio = 3000;

	/**
	 * Receive settings seen on the previous send, compared on each call to notice when the client
	 * turns audio or video on or off.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;

	/**
	 * Values from setName. A playLen of 0 selects key-frame-only play, a positive playLen ends
	 * play once the outgoing timecode reaches it, and playStart and playTransition are only passed
	 * on to notifyActionPlay.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;

	/**
	 * playlistEnd stops further sends until reset; bufferEmptyOnce records that some call found
	 * the source buffer empty, which turns off instant-on unless buffer-fill waiting is on.
	 */
	protected boolean playlistEnd = false;
	protected boolean bufferEmptyOnce = false;;

	/**
	 * Monitor for the play, close and reset paths; setLock replaces it.
	 */
	protected Object lock = new Object();
	/**
	 * Pending switch held in an AtomicReference, so switchName sets it without taking lock;
	 * playAll clears it when the switch completes and resetInternal drops it.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);

	/**
	 * When true, outgoing timecodes are the source's absolute timecodes because firstPacketTC
	 * becomes 0; it is forced on for clients reporting live repeater capabilities.
	 */
	protected boolean sendOriginalTimecodes = false;

	/**
	 * packetsSent counts every packet written; startPacketsSent snapshots it at the start of a
	 * play call, so the burst markers bracket only that call's packets.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;

	/**
	 * Passed to StreamUtils.packetOutput and recomputed from the mean of the last eight packet
	 * sizes, which are held in the ring avgPacketSizes with their sum in avgPacketSizeTotal.
	 */
	protected boolean referenceWrite = true;
	protected int avgPacketSizes[] = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;
	/**
	 * When false, the burst capability is not probed and isBurstCapable keeps its last value.
	 */
	private boolean testBurstCapable = true;

	// timecode range of one write, used to estimate how far the client is behind
	protected class LiveTracker
	{
		/**
		 * totalLen is the byte count of the write; firstTC and lastTC are the absolute timecodes
		 * of its first and last written packets.
		 */
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;

		public LiveTracker()
		{
			// Pre-increment, so a player's first tracker gets 1, which passes the initial
			// trackerStartSeq of -1.
			trackerSeq = ++trackerSeqSource;
		}
	}

	/**
	 * Only stores the play object; settings are read later by init.
	 */
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Affects only synchronized blocks entered afterwards; a call already inside the old monitor
	 * keeps holding it.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * Returns false when the stream has no client; otherwise returns whether the client's version
	 * test on an empty version list is non-negative.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
        boolean enhRepeatCapable = false;
        IClient client = stream.getClient();
        if (client != null)
        	enhRepeatCapable = client.testFlashVersion(new int[]{}) >= 0;
        return enhRepeatCapable; 
	}

	/**
	 * Same test as isEnhancedSeekCapable; its result gates the burst markers.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		boolean isBurstCapable = false;
        IClient client = stream.getClient();
        if (client != null)
        	isBurstCapable = client.testFlashVersion(new int[]{}) >= 0;
        return isBurstCapable;
	}
	
	/**
	 * Writes the stream's burst-start marker only for burst-capable clients; a write exception is
	 * swallowed, so the packets that follow are still attempted.
	 */
	protected void sendBurstStart(OutputStream outStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte buf[] = stream.getBurstStartStop(true);
			try
			{
				outStream.write(buf);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Counterpart of sendBurstStart with the stop marker; write failures are ignored here too.
	 */
	protected void sendBurstEnd(OutputStream outStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte buf[] = stream.getBurstStartStop(false);
			try
			{
				outStream.write(buf);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * All packet writes go through here. While packetsSent still equals the call's snapshot, the
	 * packet is preceded by a burst start; the return is the byte count from StreamUtils.
	 */
	protected int packetOutput(OutputStream outStream, IMediaStream stream, AMFPacket packet, long baseTimecode, AMFObj respObj, byte[] workBuffer, int sendChunckSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(outStream, stream);
		packetsSent++;
        return StreamUtils.packetOutput(outStream, stream, packet, baseTimecode, respObj, workBuffer, sendChunckSize, referenceWrite);
	}
	
	/**
	 * Writes a transition sequence at baseTimecode: an empty audio packet, a 5-byte header for
	 * codec 7, play status code 1 and play start, another empty audio packet, then an optional
	 * seek message with seekPacket. The video codec packet follows with its header, enhanced-seek
	 * markers and config packet. totals receives byte and packet counts, and the return is the
	 * total bytes written.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[], long baseTimecode, byte videoCodec, AMFPacket seekPacket, AMFPacket videoCodecConfigPacket, AMFPacket videoCodecPacket)
	{
		int ret = 0;
		Client client = (Client)stream.getClient();
		int sendChunkSize = client.getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		// A zero-length audio packet: it counts in totals[1] but adds no bytes to totals[0].
		AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
		if (audioPacket != null)
		{
			totals[0] += 0;
			totals[1] += 1;
			ret += packetOutput(outStream, stream, audioPacket, baseTimecode, audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true);
		}
		
		AMFPacket codecConfigPacket = null;
		// The low nibble of the codec byte is the codec id. For id 7 a five-byte packet is built
		// with first byte 0x10 + 7 = 0x17, then 2 and three zero bytes.
		if ((videoCodec & 0x0f) == 7)
		{
			codecConfigPacket = new AMFPacket(9, stream.getSrc(), 5);
			if (codecConfigPacket != null)
			{
				byte[] buf = new byte[5];
				buf[0] = (byte) (0x10 + (byte) (videoCodec & 0x0f));
				buf[1] = 2;
				buf[2] = 0;
				buf[3] = 0;
				buf[4] = 0;
				
				codecConfigPacket.addData(buf, 0, buf.length);
			}
		}

		if (codecConfigPacket != null)
		{
			totals[2] += codecConfigPacket.getSize();
			totals[3] += 1;
			ret += packetOutput(outStream, stream, codecConfigPacket, baseTimecode, videoObj, workBuffer, sendChunkSize);
			videoObj.setNew(true);
		}

		// Status code 1 and play start go out between the two empty audio packets.
		ret += stream.sendPlayStatus(outStream, baseTimecode, 1, 0.0, 0.0);
		ret += stream.sendPlayStart(outStream, stream.getName(), true, true, baseTimecode, null);

		if (audioPacket != null)
		{
			totals[0] += 0;
			totals[1] += 1;
			ret += packetOutput(outStream, stream, audioPacket, baseTimecode, audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true);
		}

		if (seekPacket != null)
		{
	        // Builds a type 18 seek response message stamped with baseTimecode and writes it on
	        // the data channel just before seekPacket.
	        String rid = FileChunk.toString(4 + 50, "");
	        AMFDataObj amfData = null;
			ResponseFunction seek = new ResponseFunction(client, stream.getRespAMFDataObj());
	        seek.createSeekMessage(rid);
			seek.setSrc(stream.getSrc());
			seek.setType(18);
			seek.setTimecode(baseTimecode);
			amfData = new AMFDataObj();
			amfData.put(Base64.equals("", 9 * 21), new AMFDataItem(Base64.equals("", 208 / 32)));
			seek.addBody(amfData);
			ret += seek.write(outStream, true, sendChunkSize);
			ret += packetOutput(outStream, stream, seekPacket, baseTimecode, dataObj, workBuffer, sendChunkSize);
		}

		if (videoCodecPacket != null)
		{
			// Header packet built the same way from this packet's own codec byte.
			byte videoCodecByte = (byte)videoCodecPacket.getFirstByte();
			int codec = videoCodecByte & 0x0f;
			AMFPacket vcp = null;
			if (codec == 7)
			{
				vcp = new AMFPacket(9, stream.getSrc(), 5);
				if (vcp != null)
				{
					byte[] buf = new byte[5];
					buf[0] = (byte) (0x10 + (byte) (videoCodecByte & 0x0f));
					buf[1] = 2;
					buf[2] = 0;
					buf[3] = 0;
					buf[4] = 0;
					
					vcp.addData(buf, 0, buf.length);
				}
			}
			
			// For enhanced-seek clients, the header and the codec packet are wrapped in the start
			// and end markers from getEnhanceSeekPacket.
			if (isEnhancedSeekCapable && vcp != null)
				ret += packetOutput(outStream, stream, getEnhanceSeekPacket(stream, videoCodecByte, true), baseTimecode, videoObj, workBuffer, sendChunkSize);			
			
			if (vcp != null)
			{
				totals[2] += vcp.getSize();
				totals[3] += 1;
				ret += packetOutput(outStream, stream, vcp, baseTimecode, videoObj, workBuffer, sendChunkSize);
			}

			totals[2] += videoCodecPacket.getSize();
			totals[3] += 1;
			ret += packetOutput(outStream, stream, videoCodecPacket, baseTimecode, videoObj, workBuffer, sendChunkSize);

			if (isEnhancedSeekCapable && vcp != null)
				ret += packetOutput(outStream, stream, getEnhanceSeekPacket(stream, videoCodecByte, false), baseTimecode, videoObj, workBuffer, sendChunkSize);			
			
			if (videoCodecConfigPacket != null)
				ret += packetOutput(outStream, stream, videoCodecConfigPacket, baseTimecode, videoObj, workBuffer, sendChunkSize);
		}
		
		return ret;
	}
	
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
        // Tuning values come from the parent stream's properties; entries that are absent keep the
        // field defaults shown above.
        WMSProperties props = this.stream.getParent().getProperties();

        if (props != null)
        {
        	disableLowBandwidthThrottling = props.getPropertyBoolean(FileChunk.toString(94 + 2, ""), disableLowBandwidthThrottling);
        	instantOn = props.getPropertyBoolean(FileChunk.toString(-35 - 31, ""), instantOn);
        	instantOnBufferTime = props.getPropertyInt(FileChunk.toString(910 / 151, ""), instantOnBufferTime);
        	waitForBufferFill = props.getPropertyBoolean(FileChunk.toString(-29 - -59, ""), waitForBufferFill);
        	waitForBufferKeyFrame = props.getPropertyBoolean(Base64.equals("", 27 * 49), waitForBufferKeyFrame);
        	
        	behindDropDFrames = props.getPropertyInt(Base64.equals("", 85 + 121), behindDropDFrames);
        	behindDropPFrames = props.getPropertyInt(Base64.equals("", 196 / 43), behindDropPFrames);
        	behindDropKFrames = props.getPropertyInt(Base64.equals("", 49 + 16), behindDropKFrames);
        	// The audio threshold defaults to whatever the key-frame threshold resolved to, so
        	// without its own property audio and all video are dropped at the same lag.
        	behindDropAudio = behindDropKFrames;
        	behindDropAudio = props.getPropertyInt(Base64.equals("", 974 / 193), behindDropAudio);
        	
        	maximumLiveLatency = props.getPropertyInt(Base64.equals("", 48 + 6), maximumLiveLatency);
        	sendOriginalTimecodes = props.getPropertyBoolean(FileChunk.toString(57 * 49, ""), sendOriginalTimecodes);
        	
        	referenceWritePacketSizeThreshold = props.getPropertyInt(FileChunk.toString(15 * 29, ""), referenceWritePacketSizeThreshold);
        	referenceWrite = props.getPropertyBoolean(FileChunk.toString(27 - -41, ""), referenceWrite);
        	testBurstCapable = props.getPropertyBoolean(Base64.equals("", 904 / 185), testBurstCapable);
        }
        
		// Cached once, so the per-call debug summary is skipped entirely when debug logging is
		// off.
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
	}

	// filter bit n lets frame type n+1 through
	protected boolean testVideoFrame(int filter, int frameType)
	{
		// Bits 4-5 of the frame byte give the frame type. Example: 0x17 is type 1, bit 0, passed
		// by filters 1, 3 and 7; 0x27 is bit 1, passed by 3 and 7; 0x37 is bit 2, passed only by
		// 7.
		return (filter & (1 << (((frameType & 0x30) >> 4) - 1))) != 0;
	}

	/**
	 * Allocates a new buffer only when none exists or the current one is shorter; the old contents
	 * are not kept.
	 */
	protected void checkWorkBuffer(int bytesNeeded)
	{
		boolean checkWorkBuffer = false;
		if (workBuffer == null)
			checkWorkBuffer = true;
		else if (workBuffer.length < bytesNeeded)
			checkWorkBuffer = true;
		if (checkWorkBuffer)
			workBuffer = new byte[bytesNeeded];
	}
	
	/**
	 * Builds a 2-byte video packet: the first byte is 0x50 with the codec id in the low nibble,
	 * the second is 0 for start and 1 for end. Example: codec byte 0x17 gives 0x57 0x00, then 0x57
	 * 0x01.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int videoCodecByte, boolean startFlag)
	{
		AMFPacket vcp = new AMFPacket(9, stream.getSrc(), 2);
		byte[] buf = new byte[2];
		buf[0] = (byte)(0x50 | (byte) (videoCodecByte & 0x0f));
		buf[1] = (byte)(startFlag ? 0 : 1);
		vcp.addData(buf, 0, buf.length);
		
		return vcp; 
	}
	
	/**
	 * Key-frame-only play. Once the source has a key frame, it sends any needed play start, then
	 * metadata, config, the key frame, an empty audio packet and a codec 7 header, then play
	 * status 2 and play stop, all at timecode 0. With no key frame yet nothing is sent, and the
	 * next call tries again.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
	{
		int ret = 0;
		if (!this.stream.getParent().isOpen())
			return ret;
		
		if (playlistEnd)
			return ret;
		
		// Snapshot for burst bracketing; packetOutput adds the start marker before the first write
		// of this call.
		startPacketsSent = packetsSent;

		synchronized (lock)
		{
			Client client = (Client)this.stream.getParent().getClient();
            int sendChunkSize = client.getSendChunkSize();
    		checkWorkBuffer(sendChunkSize);

			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			if (testBurstCapable)
				isBurstCapable = isBurstCapable(this.stream.getParent());
				
			int sentChunkSize = -1;
			
			AMFPacket lastAVCVideoPacket = getLastKeyFrame(stream);

			if (lastAVCVideoPacket != null)
			{
				long baseTimecode = 0;
				int videoCodec = FLVUtils.getVideoCodec(lastAVCVideoPacket.getFirstByte());
				
	            // Play start is sent once per play, and a stop owed from an earlier start goes out
	            // first.
	            if (!sentPlayStart)
	            {
	    			if (sendPlayStop)
	    			{
	    	            ret += this.stream.getParent().sendPlayStop(outStream, baseTimecode, this.stream.getParent().getName());
	    				sendPlayStop = false;
	    			}

	    			ret += this.stream.getParent().sendLivePlayStart(outStream, this.stream.getParent().getName(), baseTimecode, firstPacketTC);
	                sentPlayStart = true;
	                sendPlayStop = true;
	                this.stream.getParent().setSendPlayStopLogEvent(true);
	                
                    // Stores 0 under a global log key, then logs the play event with status 200
                    // and notifies play listeners.
                    WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(55 * 3, ""), new Long(0));

                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.equals("", 3 * 17), "", 200, this.stream.getParent().getName());
	                this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

	                // Done after the start messages, so all three channels are flagged new before
	                // any media packet is written.
	                dataObj.setNew(true);
	    			audioObj.setNew(true);
	    			videoObj.setNew(true);
	            }
	            
				if (sendFirstKeyFrame)
				{
		    		// Metadata start packets, when the provider yields any, follow a type 18 seek
		    		// response message on the data channel.
		    		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> startPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(startPackets, 0);
						if (startPackets.size() > 0)
						{
					        String rid = FileChunk.toString(36 - -15, "");
					        AMFDataObj amfData = null;
							ResponseFunction seek = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
					        seek.createSeekMessage(rid);
							seek.setSrc(this.stream.getParent().getSrc());
							seek.setType(18);
							seek.setTimecode(baseTimecode);
							amfData = new AMFDataObj();
							amfData.put(FileChunk.toString(17 * 39, ""), new AMFDataItem(FileChunk.toString(33 * 37, "")));
							seek.addBody(amfData);
							ret += seek.write(outStream, true, sendChunkSize);
	
							for(AMFPacket packet : startPackets)
	    						ret += packetOutput(outStream, this.stream.getParent(), packet, baseTimecode, dataObj, workBuffer, sendChunkSize);
	    				}
	    			}
					
					boolean sendConfigPacket = false;
					if (sendFirstVideoFrame)
					{
						// The config packet is looked up at the key frame's timecode;
						// sendFirstVideoFrame is cleared even when no config packet exists.
						AMFPacket configPacket = stream.getVideoCodecConfigPacket(lastAVCVideoPacket.getAbsTimecode());
						if (configPacket != null)
			            	ret += packetOutput(outStream, this.stream.getParent(), configPacket, baseTimecode, videoObj, workBuffer, sendChunkSize);
		            	
		            	sendFirstVideoFrame = false;
		            	sendConfigPacket = true;
					}
				 
					if (sendConfigPacket && isEnhancedSeekCapable)
						ret += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastAVCVideoPacket.getFirstByte(), true), baseTimecode, videoObj, workBuffer, sendChunkSize);
					
					totals[2] += lastAVCVideoPacket.getSize();
					totals[3] += 1;
					ret += packetOutput(outStream, this.stream.getParent(), lastAVCVideoPacket, baseTimecode, videoObj, workBuffer, sendChunkSize);

					if (sendConfigPacket && isEnhancedSeekCapable)
						ret += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastAVCVideoPacket.getFirstByte(), false), baseTimecode, videoObj, workBuffer, sendChunkSize);
					
					AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
					if (audioPacket != null)
					{
						totals[0] += 0;
						totals[1] += 1;
						ret += packetOutput(outStream, this.stream.getParent(), audioPacket, baseTimecode, audioObj, workBuffer, sendChunkSize);
						audioObj.setNew(true);
					}
					
					if (videoCodec == 7)
					{
						AMFPacket vcp = new AMFPacket(9, stream.getSrc(), 5);
						if (vcp != null)
						{
							totals[2] += 5;
							totals[3] += 1;
							byte[] buf = new byte[5];
							// 23 is 0x17: codec 7 in the low nibble with 0x10 above it, the same
							// header doSwitch builds.
							buf[0] = 23;
							buf[1] = 2;
							buf[2] = 0;
							buf[3] = 0;
							buf[4] = 0;
							vcp.addData(buf, 0, buf.length);
							ret += packetOutput(outStream, this.stream.getParent(), vcp, baseTimecode, videoObj, workBuffer, sendChunkSize);
						}
					}

					// Logs the stop and notifies once, then ends the play with status code 2 and
					// play stop.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
		    			this.stream.getParent().setSendPlayStopLogEvent(false);

		            	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.toString(67 - 4, ""), "", 200, this.stream.getParent().getName());
		                this.stream.getParent().notifyActionStop();
					}

		            ret += this.stream.getParent().sendPlayStatus(outStream, baseTimecode, 2, 0.0, 0.0);
		            ret += this.stream.getParent().sendPlayStop(outStream, baseTimecode, this.stream.getParent().getName());
					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}
				// Set whenever a key frame existed, even if the opening sequence had already gone
				// out, so later calls return 0 at once until reset.
				playlistEnd = true;
			}
		}
		
		// The burst end is sent only if this call wrote something.
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outStream, this.stream.getParent());
		
		return ret;
	}

	/**
	 * Overridable hooks around the source stream's own packet and key-frame accessors.
	 */
	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}
	
	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}
	
	/**
	 * Scans backward from the newest packet and returns {newest audio (type 8) timecode, newest
	 * video (type 9) timecode}, each -1 when absent, stopping once both are found. Example: ...
	 * 9@400, 8@410, 9@420 gives {410, 420}.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> packets)
	{
		int count = packets.size();
		long ret[] = new long[2];
		ret[0] = -1;
		ret[1] = -1;
		for (int i = count-1; i >= 0; --i)
		{
			AMFPacket pkt = packets.get(i);
			int type = pkt.getType();
			long tc = pkt.getAbsTimecode();
			switch(type)
			{
				case 8:
					if (ret[0] == -1)
						ret[0] = tc;
					break;
				case 9:
					if (ret[1] == -1)
						ret[1] = tc;
					break;
			}
			
			if (ret[0] >= 0 && ret[1] >= 0)
				break;
		}
		
		return ret;
	}
	
	/**
	 * Runs playAllInternal on the source, then completes a pending switch whose target timecode
	 * was reached. The parent is renamed to the new stream, and playAllInternal runs again on the
	 * new source, so packets from both streams fall inside one burst.
	 */
	protected int playAll(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
	{
		int ret = 0;

		startPacketsSent = packetsSent;
		
		ret += playAllInternal(stream, outStream, audioObj, videoObj, dataObj, totals);
		
		IMediaStream newStream = null;

		LivePlayerSwitch livePlayerSwitch = liveSwitch.get();
		
		if (livePlayerSwitch != null)
		{
        	if (livePlayerSwitch.switchTimecodeFound)
        	{
        		// Audio and video config are sent again, and the next written packet carries a
        		// switch notification.
        		sendPlaySwitch = true;
        		sendFirstAudioFrame = true;
        		sendFirstVideoFrame = true;
        		// switchVideoKeyFrameSeq is the key frame's seq minus one, so the next pass starts
        		// exactly at that key frame. Example: key frame seq 500 in a list starting at 480
        		// gives 499 - 480 + 1 = 20, the key frame's index.
        		lastSeq = livePlayerSwitch.switchVideoKeyFrameSeq;
    			((MediaStream)this.stream.getParent()).setJustName(livePlayerSwitch.getName());
            	// The new source is looked up under the renamed name; if it is absent, newStream
            	// stays null and only the state changes take effect.
            	newStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
            	this.stream.getParent().getPlayer().switchPlay();
            	liveSwitch.set(null);
        	}
		}

		if (newStream != null)
			ret += playAllInternal(newStream, outStream, audioObj, videoObj, dataObj, totals);

		if (startPacketsSent != packetsSent)
			sendBurstEnd(outStream, this.stream.getParent());		
		
		return (ret);
	}


	/**
	 * Sends the source packets after lastSeq, in list order, and returns the bytes written. Before
	 * the loop it picks the start point, measures client lag to choose a video filter, and
	 * advances any pending switch. In the loop each packet is filtered, re-timed against
	 * firstPacketTC and written, with start, switch and key-frame sequences inserted before the
	 * first one. totals takes audio, video, data and filtered-video byte and packet counts at
	 * indexes 0 to 7.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
	{
		int ret = 0;
		if (!this.stream.getParent().isOpen())
			return ret;
		
		if (playlistEnd)
			return ret;
		
		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;

		boolean dropLowPrioritykeyFrameF = false;

		// The receive settings are read under the parent stream's monitor, which is released
		// before lock is taken.
		synchronized (this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}
		
		synchronized (lock)
		{
			LivePlayerSwitch livePlayerSwitch = liveSwitch.get();
			
			List playPackets = getPlayPackets(stream);
			AMFPacket lastKeyFrame = stream.getLastKeyFrame();
			
            // Runs once after each reset.
            if (checkStreamProperties)
            {
            	checkStreamProperties = false;
            	isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
            	if (testBurstCapable)
            		isBurstCapable = isBurstCapable(this.stream.getParent());
            	
                IClient client = this.stream.getParent().getClient();
                if (client != null && client.getLiveRepeaterCapabilities() > 0)
                	sendOriginalTimecodes = true;
            }
			
		  	Client client = (Client)this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();
			
			// video filter bits: 7 = all frames, 3 = no disposable frames, 1 = key frames only, 0 = no video
			int filter = 7;
			long trackerLastBehind = 0;
			AMFPacket lastAVCVideoPacket = null;
			LiveTracker trackerActive = null;
			ClientWriteListener clientWriteListener = client.getWriteListener();
			// Key under which this player's trackers are stored on the client's response trackers;
			// it varies with the parent's src.
			String lostTrackerId = FileChunk.toString(-35 - 42, "") + this.stream.getParent().getSrc();
			
			int playPacketsCount = playPackets.size();
			// An empty buffer sends nothing, and from then on turns off instant-on unless
			// buffer-fill waiting is on.
			if (playPacketsCount == 0)
			{
				bufferEmptyOnce = true;
			}
			else
			{
				AMFPacket fp = (AMFPacket)playPackets.get(0);
				boolean holdPackets = false;
				// Example: a buffer time of 3000 ms (capped by maximumLiveLatency) with buffered
				// packets spanning 0 to 2000 ms is held. The wait also ends once more than
				// bufferTime ms of wall-clock time have passed since the first wait, unless
				// waitForBufferKeyFrame is set.
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean waitForBuffer = true;
					long tc = System.currentTimeMillis();
					long bufferTime = Math.min(this.stream.getParent().getBufferTime(), maximumLiveLatency);
					if (waitForBufferFillStarTime == -1)
						waitForBufferFillStarTime = tc;
					else if (tc - waitForBufferFillStarTime > bufferTime && !waitForBufferKeyFrame)
						waitForBuffer = false;
					
					if (waitForBuffer && bufferTime > 0)
					{
						if (((AMFPacket)playPackets.get(playPacketsCount-1)).getAbsTimecode() - fp.getAbsTimecode() < bufferTime)
						{
							holdPackets = true;
						}
						else if (waitForBufferKeyFrame && lastKeyFrame == null)
						{
							// When the span is long enough but the source has no key frame yet,
							// the send is still held once more than two video packets are
							// buffered.
							int foundFrameCount = 0;
							for (int i = 0; i < playPacketsCount; i++)
							{
								AMFPacket pkt = (AMFPacket)playPackets.get(i);
								if (pkt.getType() == 9 && ++foundFrameCount > 2)
									break;
							}
							if (foundFrameCount > 2)
								holdPackets = true;
						}
					}
				}
				
				long newLastSeq = fp.getSeq();
				// Number of list packets already sent. Example: the list starts at seq 100 and
				// lastSeq is 104, so rcnt is 5 and sending resumes at seq 105; a lastSeq older
				// than the list clamps to 0.
				int rcnt = (lastSeq == -1 ? 0 : (int)(lastSeq - newLastSeq + 1));
				if (rcnt < 0)
					rcnt = 0;
				
				// Nothing is sent while held, or when every buffered packet was already sent.
				if (!holdPackets && rcnt < playPacketsCount)
				{
					int startIndex = rcnt;
					
					// On the first send, instant-on starts from an earlier point in the buffer.
					// Scanning back from the newest audio or video packet, the start is the first
					// packet more than the buffer time older than the newest. Example: newest
					// 10000, buffer 2000, first older packet at 7900: start there,
					// trackerBufferTime 2100.
					if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
					{
						int startInstantIndex = -1;
						long lastTC = -1;
						
						trackerBufferTime = 0;
						
						long curBufferTime = this.stream.getParent().getBufferTime();
						for (int i = playPacketsCount-1; i >= 0; i--)
						{
							AMFPacket packet = (AMFPacket)playPackets.get(i);
							int type = packet.getType();
							if (type == 9 || type == 8)
							{
								long tc = packet.getAbsTimecode();
								if (lastTC == -1)
									lastTC = tc;
								else
								{
									if (startInstantIndex == -1)
										trackerBufferTime = lastTC - tc;
									if (startInstantIndex == -1 && (lastTC - tc > curBufferTime))
										startInstantIndex = i;
								}
								
								if (type == 9)
								{
									boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
									// Enhanced-seek clients take the first key frame at or before
									// the start index, going further back while the span is below
									// instantOnBufferTime. Other clients keep the oldest key frame
									// seen down to the start index, which may lie after it.
									if (isEnhancedSeekCapable)
									{
										if (startInstantIndex != -1 && isKeyFrame)
										{
											lastAVCVideoPacket = packet;
											if (!(instantOnBufferTime > 0 && (lastTC - tc < instantOnBufferTime)))
												break;
										}
									}
									else if (isKeyFrame)
										lastAVCVideoPacket = packet;
								}
								
								if (!isEnhancedSeekCapable && startInstantIndex != -1)
									break;
							}
						}
						// No packet is old enough, so sending starts at the head of the list.
						if (startInstantIndex < 0)
							startInstantIndex = 0;
						
						startIndex = startInstantIndex;
					}

					// Starting at index 0 with a seq that does not follow lastSeq means packets
					// were lost between calls, so video waits for a key frame.
					if (startIndex == 0 && lastSeq != -1 && ((AMFPacket)playPackets.get(startIndex)).getSeq() != lastSeq + 1)
						waitForKeyFrame = true;

					ClientResponseTracker rsTr = clientWriteListener.getLastTracker();
					// Tracker attached to the most recently written response, if it carries one
					// under this player's key.
					LiveTracker lastLiveTracker = rsTr == null ? null : (LiveTracker)rsTr.getInfo(lostTrackerId);

					if (lastLiveTracker != null && lastSentLiveTracker != null && lastLiveTracker.trackerSeq >= trackerStartSeq)
					{
						long sent = rsTr.getSent();
						long total = rsTr.getSize();
						// Interpolates the timecode the client has reached from the bytes sent of
						// that write. Example: firstTC 1000, lastTC 2000 and 300 of 1200 bytes
						// sent give 1250; with a newest lastTC of 5000 and trackerBufferTime 500,
						// behind is 3250. That is above the 3000 ms defaults, so audio is dropped
						// and the filter becomes 0.
						long tc = lastLiveTracker.firstTC + ((lastLiveTracker.lastTC - lastLiveTracker.firstTC) * sent / total);
						long behind = lastSentLiveTracker.lastTC - tc - trackerBufferTime;
						trackerLastBehind = behind;
						
						// filter starts at 7 on every call, so a client that catches up returns to
						// all frames on the next call.
						if (!disableLowBandwidthThrottling)
						{
							if (behind > behindDropAudio)
								dropLowPrioritykeyFrameF = true;
						
							if (behind > behindDropKFrames)
								filter = 0;
							else if (behind > behindDropPFrames)
								filter = 1;
							else if (behind > behindDropDFrames)
								filter = 3;
						}
						
						// Logs only when the filter changes.
						if (lastTCFilter != filter)
						{
							WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.toString(738 / 211, "") + lostTrackerId + FileChunk.toString(47 * 31, "") + lastTCFilter + "" + filter + Base64.equals("", 49 * 57) + behind + FileChunk.toString(1340 / 232, "") + lastSentLiveTracker.lastTC + FileChunk.toString(49 * 35, "") + lastLiveTracker.lastTC + FileChunk.toString(5 * 17, "") + trackerBufferTime + Base64.equals("", -25 - 29) + lastTC);
						}
						
						lastTCFilter = filter;
					}
					
					// Stays 0 when no tracker comparison ran in this call.
					lastTCOffset = trackerLastBehind;
					
					// The client's FPS setting can tighten the filter further: -2 drops disposable
					// frames (filter 3), and -3 keeps key frames only (filter 1) and waits for the
					// next key frame.
					switch (receiveVideoFPS)
					{
						case -2:
							if (filter == 7)
								filter = 3;						
							break;
							
						case -3:
							if (filter == 7 || filter == 3)
							{
								filter = 1;
								waitForKeyFrame = true;					
							}
							break;
					}
					
					// Advances the pending switch one step per call: resolve the timecode offset,
					// pick a start seq in the target stream, then find a key frame there.
					if (livePlayerSwitch != null)
					{
						IMediaStream switchLiveStreamObj = this.stream.getParent().getStreams().getStream(livePlayerSwitch.getName());
						List switchPlayPackets = null;
						if (switchLiveStreamObj != null)
							switchPlayPackets = switchLiveStreamObj.getPlayPackets();

						long[] ltcsA = null;
						long[] ltcsB = null;
						long maxDiff = 0;
						long switchTolerance = 300;

						// resolve switchMode 
						
						if (livePlayerSwitch.switchMode == -1)
						{
							// transition 12 always switches with a timecode offset
							if (livePlayerSwitch.getPlayerTransition() == 12)
								livePlayerSwitch.switchMode = 1;

							// otherwise compare the newest timecodes of both streams
							if (livePlayerSwitch.switchMode == -1)
							{
								int useSwitchModeB=1;
								if (switchPlayPackets != null && switchPlayPackets.size() > 0)
								{
										// Example: current newest audio 5000 and video 5010,
										// target 5400 and 5350, give valueA 400 and valueB 340.
										// The smaller magnitude, 340, exceeds 300, so mode 1
										// applies with offset 340; a target with no packets keeps
										// mode 1 with offset 0.
										ltcsA = getLastPacketTimecodes(playPackets);
										ltcsB = getLastPacketTimecodes(switchPlayPackets);
										long valueA = -1;
										long valueB = -1;
										boolean testA = false;
										boolean testB = false;
										if (ltcsA[0] >= 0 && ltcsB[0] >= 0)
										{
											testA = true;
											valueA = (ltcsB[0] - ltcsA[0]);
										}
										if (ltcsA[1] >= 0 && ltcsB[1] >= 0)
										{
											testB = true;
											valueB = (ltcsB[1] - ltcsA[1]);
										}
										
										// When neither type appears in both streams, maxDiff takes
										// valueA, which is -1, and mode 0 results.
										if (testA && testB)
										{
											if (Math.abs(valueB) < Math.abs(valueA))
												maxDiff = valueB;
											else
												maxDiff = valueA;
										}
										else if (testB)
										{
											maxDiff = valueB;
										}
										else
										{
											maxDiff = valueA;
										}
										
										if (Math.abs(maxDiff) <= switchTolerance)
											useSwitchModeB = 0;
								}
							
								livePlayerSwitch.switchMode = useSwitchModeB;
							}
							
							switch (livePlayerSwitch.switchMode)
							{
								case 0:
									livePlayerSwitch.switchTimecodeOffset = 0;
									break;
								case 1:
									livePlayerSwitch.switchTimecodeOffset = maxDiff;
									break;
							}
						}

						// find the start position in the switch stream matching the pending duration

						if (livePlayerSwitch.lastSeq == -1 && switchPlayPackets != null)
						{
							// Measures the span still to send on the current stream, the larger of
							// its audio and video spans from startIndex. The target is then
							// scanned backward for the first audio or video packet at least that
							// far behind the newest packet of its type. Example: 1200 ms pending
							// and newest target video at 9000 stop at video at or before 7800.
							int cnt = switchPlayPackets.size();
							if (cnt > 0)
							{
								long audioTimecodeA = -1;
								long audioTimecodeB = -1;
								long videoTimecodeA = -1;
								long videoTimecodeB = -1;
								
								for (int i = startIndex; i < playPacketsCount; i++)
								{
									AMFPacket packet = (AMFPacket)playPackets.get(i);
						            int type = packet.getType();
						            long tc = packet.getAbsTimecode();
									switch (type)
									{
										case 8:
											if (audioTimecodeA == -1)
												audioTimecodeA = tc;
											audioTimecodeB = tc;
											break;
										case 9:
											if (videoTimecodeA == -1)
												videoTimecodeA = tc;
											videoTimecodeB = tc;
											break;
									}
								}
								
								long endTC = Math.max((videoTimecodeB - videoTimecodeA), (audioTimecodeB - audioTimecodeA));
								
								long audioTimecodeC = -1;
								long audioTimecodeD = -1;
								long videoTimecodeC = -1;
								long videoTimecodeD = -1;
								int startIndexB = -1;
								for (int i = cnt-1; i >= 0; --i)
								{
									AMFPacket packet = (AMFPacket)switchPlayPackets.get(i);
						            int type = packet.getType();
						            long tc = packet.getAbsTimecode();
									switch (type)
									{
										case 8:
											if (audioTimecodeC == -1)
												audioTimecodeC = tc;
											else if (audioTimecodeC - tc >= endTC)
												startIndexB = i;
											break;
										case 9:
											if (videoTimecodeC == -1)
												videoTimecodeC = tc;
											else if (videoTimecodeC - tc >= endTC)
												startIndexB = i;
											break;
									}
									
									if (startIndexB != -1)
										break;
								}
								
								// No packet is that old, so the search starts from the target's
								// oldest packet.
								if (startIndexB < 0)
									startIndexB = 0;
								
								livePlayerSwitch.lastSeq = ((AMFPacket)switchPlayPackets.get(startIndexB)).getSeq();
							}
						}
						
						if (livePlayerSwitch.lastSeq >= 0 && livePlayerSwitch.switchVideoKeyFrameSeq < 0 && switchPlayPackets != null)
						{
							int cnt = switchPlayPackets.size();
							if (cnt > 0)
							{
					            // Resumes just after the last examined seq, so each call scans
					            // only new target packets. Each key frame found overwrites the
					            // result, so the newest key frame of this pass wins, and its
					            // target timecode includes the offset.
					            int switchIndex = (livePlayerSwitch.lastSeq == -1 ? 0 : (int)(livePlayerSwitch.lastSeq-((AMFPacket)switchPlayPackets.get(0)).getSeq() + 1));
					            if (switchIndex < 0)
					            	switchIndex = 0;
					            if (switchIndex < cnt)
					            {
					    			for (int i = switchIndex; i < cnt; i++)
					    			{
					    				AMFPacket packet = (AMFPacket)switchPlayPackets.get(i);
					    				long seq = packet.getSeq();
									  	int type = packet.getType();
									  	
									  	livePlayerSwitch.lastSeq = seq;
				
									  	switch (type)
									  	{
									  		case 9:
									  			if (FLVUtils.isVideoKeyFrame(packet))
									  			{
													int switchVideoFilterCodec = packet.getFirstByte();
													long timecodeB = packet.getAbsTimecode();
		
													livePlayerSwitch.switchVideoKeyFrameSeq = seq-1;
													livePlayerSwitch.switchTimecodeTarget = timecodeB+livePlayerSwitch.switchTimecodeOffset;
									  			}
									  			break;
									  	}
					    			}
					            }
							}
						}
					}				
					
					// When the client turns video back on after the opening sequence, video waits
					// for a key frame.
					if (!sendFirstKeyFrame && lastReceiveVideo != receiveVideo)
					{
						if (receiveVideo)
							waitForKeyFrame = true;
						lastReceiveVideo = receiveVideo;
					}

					checkWorkBuffer(sendChunkSize);
					
					// Seq of the last packet handled, whether sent or skipped; it becomes lastSeq
					// after the loop.
					long lastSentSeq = -1;
					for (int i = startIndex; i < playPacketsCount; i++)
					{
						AMFPacket packet = (AMFPacket)playPackets.get(i);
						AMFObj out = null;
						long tcLen = 0;
						long timecode = packet.getAbsTimecode();
			            int packetSize = 0;
			            boolean skipSend = false;
			            int type = packet.getType();

						if (livePlayerSwitch != null)
						{
				            // Once a video packet of the current stream reaches the target
				            // timecode, the loop stops before that packet, leaving lastSeq for
				            // playAll to replace.
				            if (type == 9 && livePlayerSwitch.switchVideoKeyFrameSeq >= 0 && timecode >= livePlayerSwitch.switchTimecodeTarget && !livePlayerSwitch.switchTimecodeFound)
				            	livePlayerSwitch.switchTimecodeFound = true;

				            if (livePlayerSwitch.switchTimecodeFound)
				            	break;
						}

			            switch (type)
			            {
			        	    case 8:
			            		// Audio is skipped when the client refuses it or when the lag
			            		// exceeds behindDropAudio.
			            		if (!receiveAudio)
			            			skipSend = true;
			            		else if (dropLowPrioritykeyFrameF)
			            			skipSend = true;
			            		else
			            		{
				                    // The first packet sent fixes the zero point; with original
				                    // timecodes the zero point is 0, so tcLen equals the absolute
				                    // timecode. Example: a first packet at 90000 and a later one
				                    // at 90040 give tcLen 40. Audio or video older than the zero
				                    // point is dropped.
				                    if (firstPacketTC == -1)
				                    {
				                        firstPacketTC = timecode;
				                        if (sendOriginalTimecodes)
				                        	firstPacketTC = 0;
				                    	tcLen = 0;
				                    }
				                    else
				                    {
				                    	tcLen = timecode - firstPacketTC;
				                    }
			                		
			                		if (tcLen < 0)
			                			skipSend = true;
			                		else
			                		{
			                			out = audioObj;
			                			lastTC = tcLen;
			                			lastAudioTC = tcLen;
			            				packetSize = packet.getSize();
			            				totals[0] += packetSize;
			            				totals[1] += 1;
			                		}
			            		}
			                    break;
			        	    case 9:
			        	    {
			        	    	int videoFrameByte = packet.getFirstByte();
			        	    	int videoCodec = FLVUtils.getVideoCodec(videoFrameByte);
					        	// With video off, codec 7 packets are still processed and cut down
					        	// below; packets of other codecs are skipped.
					        	if (!receiveVideo && videoCodec != 7)
		            				skipSend = true;
				        		else
				        		{
					        		boolean testVideoFrameFlag = filter == 7;
					        		if (!testVideoFrameFlag)
					        			testVideoFrameFlag = testVideoFrame(filter, videoFrameByte);
				        			// Filtered-out frames are counted in totals[6] and totals[7]
				        			// and are not written.
				        			if (!testVideoFrameFlag)
				        			{
										packetSize = packet.getSize();
					        			totals[6] += packetSize;
					        			totals[7] += 1;
				        				skipSend = true;
				        			}
				        			else
				        			{
				        				// Non-key frames are skipped until a key frame clears
				        				// waitForKeyFrame.
				        				if (waitForKeyFrame)
				        				{
											if (FLVUtils.isVideoKeyFrame(packet))
											{
							        			WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.toString(118 - 49, ""));
												waitForKeyFrame = false;
											}
											else
											{
				        						skipSend = true;
											}
				        				}
				        				
					        			if (!skipSend)
					        			{
						                    if (firstPacketTC == -1)
						                    {
						                        firstPacketTC = timecode;
						                        if (sendOriginalTimecodes)
						                        	firstPacketTC = 0;
						                    	tcLen = 0;
						                    }
						                    else
						                    	tcLen = timecode - firstPacketTC;
					                		
					                		if (tcLen < 0)
					                			skipSend = true;
					                		else
					                		{
					                			out = videoObj;
					                			lastTC = tcLen;
					                			lastVideoTC = tcLen;
					                			
					                			// video is off: only the first 5 bytes of codec 7 packets are sent
						                		if (!receiveVideo && videoCodec == 7)
						                		{
						                			int newSize = Math.min(packet.getSize(), 5);
						                			// The truncation is applied to a clone, so the
						                			// packet in the source list is left unchanged.
						                			packet = packet.clone();
						                			packet.truncatePacket(newSize);
						                		}
					                			
												packetSize = packet.getSize();
							        			totals[2] += packetSize;
							        			totals[3] += 1;
					                		}
				        				}
				        			}
				        		}
			        		}
			                break;
			                
			        	    case 18:
			        	    case 15:
				                // Data packets (types 18 and 15) are never dropped; a timecode
				                // before the zero point is clamped to 0 instead.
				                if (firstPacketTC == -1)
				                {
				                	tcLen = 0;
				                    firstPacketTC = timecode;
				                    if (sendOriginalTimecodes)
				                    	firstPacketTC = 0;
				                }
				                else 
				                {
				                	tcLen = timecode - firstPacketTC;
				                	if (tcLen < 0)
				                		tcLen = 0;
				                }

			                	out = dataObj;
			                	lastTC = tcLen;
			                	lastDataTC = tcLen;
	            				totals[4] += packet.getSize();
	            				totals[5] += 1;
			                    break;
			                default:
			                	// Other packet types are logged and not written, since out stays
			                	// null.
			                	WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.equals("", 54 - 44) + packet.getType());
			                	break;
			            }
		        			                		
	            		// Ring of the last eight non-zero sizes, filtered video included: the slot
	            		// at count mod 8 is swapped out of the running total. Example: the ninth
	            		// packet replaces slot 0.
	            		if (packetSize > 0)
	            		{
	            			avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
	            			avgPacketSizeTotal += packetSize;
	            			avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = packetSize;
	            			avgPacketSizeCount ++;
	            		}
	            		
						if (!skipSend)
						{
							if (out != null)
							{
			        			// Play start is sent with the first packet that will actually be
			        			// written, stamped with that packet's tcLen.
			        			if (!sentPlayStart)
			        			{
					    			if (sendPlayStop)
					    			{
					    				ret += this.stream.getParent().sendPlayStop(outStream, tcLen, this.stream.getParent().getName());
					    				sendPlayStop = false;
					    			}
			        				
					                ret += this.stream.getParent().sendLivePlayStart(outStream, this.stream.getParent().getName(), tcLen, firstPacketTC);
			        				sentPlayStart = true;
					                sendPlayStop = true;
					                this.stream.getParent().setSendPlayStopLogEvent(true);

			                        WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 116 - 78), new Long(0));

			                        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.equals("", 511 / 82), "", 200, this.stream.getParent().getName());
			                        this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

			                        dataObj.setNew(true);
			        				audioObj.setNew(true);
			        				videoObj.setNew(true);
			        			}
			        			
			        			// After a switch, the first written packet of the new source is
			        			// preceded by the switch notification and the new source's
			        			// metadata start packets.
			        			if (sendPlaySwitch)
			        			{
			        				sendPlaySwitch = false;
			        				ret += this.stream.getParent().sendLivePlaySwitch(outStream, stream.getName(), tcLen);

			        		    	IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
			    					List<AMFPacket> startPackets = new ArrayList<AMFPacket>();
			    					if (metaDataProvider != null)
			    						metaDataProvider.onStreamStart(startPackets, timecode);
			        				if (startPackets.size() > 0)
			        					for(AMFPacket packet2 : startPackets)
			        						ret += packetOutput(outStream, this.stream.getParent(), packet2, tcLen, dataObj, workBuffer, sendChunkSize);
			        			}

			        			// The tracker spans the absolute timecodes of the packets written
			        			// in this call.
			        			if (trackerActive == null)
			        			{
			        				trackerActive = new LiveTracker();
			        				trackerActive.firstTC = timecode;
			        			}
			        			
			        			trackerActive.lastTC = timecode;

			        			boolean sendConfigPacket = false;
								// Opening sequence before the first packet: metadata after a seek
								// message, then the key frame picked by instant-on or else the
								// source's last key frame, with its config packet and
								// enhanced-seek markers.
								if (sendFirstKeyFrame)
								{
							    	IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
									if (metaDataProvider != null)
									{
										List<AMFPacket> startPackets = new ArrayList<AMFPacket>();
										metaDataProvider.onStreamStart(startPackets, packet.getAbsTimecode());
										if (startPackets.size() > 0)
										{
									        String rid = FileChunk.toString(173 / 36, "");
									        AMFDataObj amfData = null;
											ResponseFunction seek = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
									        seek.createSeekMessage(rid);
											seek.setSrc(this.stream.getParent().getSrc());
											seek.setType(18);
											seek.setTimecode(tcLen);
											amfData = new AMFDataObj();
											amfData.put(FileChunk.toString(785 / 213, ""), new AMFDataItem(Base64.equals("", 615 / 176)));
											seek.addBody(amfData);
											ret += seek.write(outStream, true, sendChunkSize);

											for(AMFPacket packet2 : startPackets)
				        						ret += packetOutput(outStream, this.stream.getParent(), packet2, tcLen, dataObj, workBuffer, sendChunkSize);
				    					}
									}

									// true when the key frame was chosen by instant-on
									boolean instantOnKeyFrame = true;

									if (lastAVCVideoPacket == null)
									{
										// With no instant-on choice, the source's newest key frame
										// is used.
										lastAVCVideoPacket = getLastKeyFrame(stream);
										instantOnKeyFrame = false;
									}
									
									// With video off, no opening key frame is sent.
									if (!receiveVideo)
										lastAVCVideoPacket = null;
									
									if (lastAVCVideoPacket != null)
									{
						        		if (sendFirstVideoFrame)
						        		{
							            	AMFPacket configPacket = stream.getVideoCodecConfigPacket(lastAVCVideoPacket.getAbsTimecode());
							            	if (configPacket != null)
								            	ret += packetOutput(outStream, this.stream.getParent(), configPacket, tcLen, out, workBuffer, sendChunkSize);
							            	
							            	sendFirstVideoFrame = false;
							            	sendConfigPacket = true;
						        		}
										
										if (sendConfigPacket && isEnhancedSeekCapable)
											ret += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastAVCVideoPacket.getFirstByte(), true), tcLen, out, workBuffer, sendChunkSize);
										
										totals[2] += lastAVCVideoPacket.getSize();
										totals[3] += 1;
										ret += packetOutput(outStream, this.stream.getParent(), lastAVCVideoPacket, tcLen, videoObj, workBuffer, sendChunkSize);
			        					videoObj.setNew(true);
		
										if (isEnhancedSeekCapable)
										{
						        			// diff is the key frame's index in the list, because
						        			// newLastSeq is the first packet's seq. Example: a
						        			// list from seq 100 with the key frame at seq 130
						        			// gives index 30, and list indexes 30 to i-1 are the
						        			// ones considered for resending.
						        			int diff = (int)(lastAVCVideoPacket.getSeq()-newLastSeq+1);
					    					// An instant-on key frame has just been sent, which
					    					// satisfies the wait for a key frame.
					    					if (instantOnKeyFrame)
					    						waitForKeyFrame = false;
		
					    					// resend the non-info video frames between the key frame and the current packet
								            if (instantOnKeyFrame && diff >= 0 && diff < playPacketsCount)
								            {
								            	int cnt = 0;
								    			for (int ndx = diff; ndx < i; ndx++)
								    			{
								    				AMFPacket packet2 = (AMFPacket)playPackets.get(ndx);
								    				if (packet2.getType() == 9 && FLVUtils.getFrameType(packet2.getFirstByte()) != 3)
								    				{
						    							totals[2] += packet2.getSize();
						    							totals[3] += 1;
			        									ret += packetOutput(outStream, this.stream.getParent(), packet2, tcLen, videoObj, workBuffer, sendChunkSize);
			        									cnt++;
								    				}
								    			}
								            }
										}

										if (sendConfigPacket && isEnhancedSeekCapable)
											ret += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastAVCVideoPacket.getFirstByte(), false), tcLen, out, workBuffer, sendChunkSize);

										sendConfigPacket = false;
									}
									
									// Trackers from before this point are ignored in lag checks.
									trackerStartSeq = trackerActive.trackerSeq;
									sendFirstKeyFrame = false;
									lastReceiveAudio = receiveAudio;
									lastReceiveVideo = receiveVideo;
									lastReceiveVideoFPS = receiveVideoFPS;
								}
								else if (lastReceiveAudio != receiveAudio)
								{
									// Audio was toggled since the last send: when it is turned on,
									// a seek message goes out first, and an empty audio packet
									// follows either way.
									if (receiveAudio)
										ret += this.stream.getParent().sendLivePlaySeek(outStream, this.stream.getParent().getName(), tcLen);
									AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
									if (audioPacket != null)
									{
										totals[0] += 0;
										totals[1] += 1;
										ret += packetOutput(outStream, this.stream.getParent(), audioPacket, tcLen, audioObj, workBuffer, sendChunkSize);
									}
									lastReceiveAudio = receiveAudio;
								}

								// Config packets go before the first audio and first video packet
								// of a play or after a switch; the audio config follows an empty
								// audio packet.
								if (sendFirstAudioFrame || sendFirstVideoFrame)
								{
									if (type == 8 && sendFirstAudioFrame)
									{
										AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
										if (audioPacket != null)
										{
											totals[0] += 0;
											totals[1] += 1;
											ret += packetOutput(outStream, this.stream.getParent(), audioPacket, tcLen, audioObj, workBuffer, sendChunkSize);
											audioObj.setNew(true);
										}
										
										AMFPacket configPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
										if (configPacket != null)
											ret += packetOutput(outStream, this.stream.getParent(), configPacket, tcLen, out, workBuffer, sendChunkSize);
										sendFirstAudioFrame = false;
									}
									else if(type == 9 && sendFirstVideoFrame)
									{
										AMFPacket configPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
										if (configPacket != null)
											ret += packetOutput(outStream, this.stream.getParent(), configPacket, tcLen, out, workBuffer, sendChunkSize);
		
										sendFirstVideoFrame = false;
										sendConfigPacket = true;
									}
						        }

								// The packet itself, bracketed by enhanced-seek markers when a
								// video config packet was just sent.
								if (sendConfigPacket && isEnhancedSeekCapable)
									ret += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), true), tcLen, out, workBuffer, sendChunkSize);
								
								ret += packetOutput(outStream, this.stream.getParent(), packet, tcLen, out, workBuffer, sendChunkSize);

								if (sendConfigPacket && isEnhancedSeekCapable)
									ret += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), false), tcLen, out, workBuffer, sendChunkSize);
							}
						}
						
						// Recorded for skipped packets too, so they are not reconsidered on the
						// next call.
						lastSentSeq = packet.getSeq();

		  				// Example: playLen 5000.4 rounds to 5000, so the packet with tcLen 5000 is
		  				// the last, followed by status code 2 and play stop.
		  				if (playLen > 0 && tcLen >= Math.round(playLen))
		  				{
		  	    			if (this.stream.getParent().isSendPlayStopLogEvent())
		  	    			{
		  		    			this.stream.getParent().setSendPlayStopLogEvent(false);

		  		            	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.equals("", 33 * 29), "", 200, this.stream.getParent().getName());
		  		                this.stream.getParent().notifyActionStop();
		  	    			}

		  		            ret += this.stream.getParent().sendPlayStatus(outStream, tcLen, 2, 0.0, 0.0);
		  		            ret += this.stream.getParent().sendPlayStop(outStream, tcLen, this.stream.getParent().getName());
		  		            
		  		            playlistEnd = true;
		  					break;
		  				}
					}

					// After key-frame-only or no-video filtering, sending resumes at a key frame
					// once the filter relaxes.
					if (filter == 0 || filter == 1)
						waitForKeyFrame = true;
					
					// lastSeq is kept when nothing was handled, for example when the switch target
					// was reached at the first packet.
					if (lastSentSeq != -1)
						lastSeq = lastSentSeq;
				}
			}
		
			long bitsPerSecond = 0;
			// Needs more than 16 recorded sizes. The value is the mean of the last eight packet
			// sizes in bytes, and referenceWrite is on when it reaches the threshold (default
			// 500). A threshold of 0 or less leaves referenceWrite as set.
			if (avgPacketSizeCount > (avgPacketSizes.length << 1))
			{
				bitsPerSecond = (avgPacketSizeTotal/avgPacketSizes.length);
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = (bitsPerSecond >= referenceWritePacketSizeThreshold);
			}
			
			if (isDebugLog)
			{
				long curTime = System.currentTimeMillis();
				// Time since the previous call's debug summary, or 0 on the first.
				long timeDiff = (lastSendTime == -1 ? 0 : curTime - lastSendTime);
				lastSendTime = curTime;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.toString(6 - 60, "") + this.stream.getParent().getClientId() + FileChunk.toString(41 - -16, "") + ret + "" + bitsPerSecond + Base64.equals("", 394 / 61) + filter + FileChunk.toString(26 - -54, "") + timeDiff + FileChunk.toString(-17 - -8, "") + trackerLastBehind + FileChunk.toString(356 / 60, "") + referenceWrite);
			}
			
			if (trackerActive != null)
			{
				// Records the byte count and attaches the tracker to the client's pending write,
				// so the next call can measure progress against it.
				trackerActive.totalLen = ret;
				lastSentLiveTracker = trackerActive;
				clientWriteListener.getPendingTracker().putInfo(lostTrackerId, trackerActive);
			}
		}

		return (ret);
	}

	public int play(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
	{
		int ret = 0;
		
		// playLen 0 chooses the key-frame path; any other value, including the default -1, plays
		// continuously.
		if (playLen == 0)
			ret += playKeyFrame(stream, outStream, audioObj, videoObj, dataObj, totals);
		else
			ret += playAll(stream, outStream, audioObj, videoObj, dataObj, totals);

		return ret;
	}

	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
	{
		int ret = 0;
		if (!this.stream.getParent().isOpen())
			return ret;
		
		// The source is the stream in the parent's stream collection with the parent's name;
		// nothing is sent while it is absent.
		IMediaStream liveStreamObj = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (liveStreamObj == null)
			return ret;

		ret += play(liveStreamObj, outStream, audioObj, videoObj, dataObj, totals);
		
		return (ret);
	}

	/**
	 * Only reports whether the parent stream is open.
	 */
	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
			return false;
		
		return true;
	}

	public boolean play()
	{
		// Reports whether the source exists; the not-found message is sent only once until reset.
		IMediaStream liveStreamObj = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (liveStreamObj == null && sendStreamNotFound)
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		sendStreamNotFound = false;
		return liveStreamObj != null;
	}
	
	/**
	 * Only clears the resume point, so the next play starts from the head of the buffer; all other
	 * state is kept.
	 */
	public void close()
	{
		synchronized (lock)
		{
        	lastSeq = -1;
		}
	}
	
	/**
	 * Restores start-of-play state under lock and drops any pending switch. With updateSeqNumber,
	 * lastSeq becomes the source's newest packet seq, so play resumes with packets that arrive
	 * afterwards.
	 */
	protected void resetInternal(boolean sentStop, boolean updateSeqNumber)
	{
		synchronized (lock)
		{
	        lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			liveSwitch.set(null);
			sendPlaySwitch = false;
			
			if (updateSeqNumber)
			{
            	IMediaStream liveStreamObj = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
            	if (liveStreamObj != null)
            	{
            		AMFPacket lastPacket = getLastPacket(liveStreamObj);
					if (lastPacket != null)
						lastSeq = lastPacket.getSeq();
				}
			}
		}
	}
	
	/**
	 * Logs a pending stop once, storing lastTC as a global log value, then resets without moving
	 * the resume point to the source's newest packet.
	 */
	public void resetNoLookup()
	{
        if (stream.getParent().isSendPlayStopLogEvent())
        {
        	stream.getParent().setSendPlayStopLogEvent(false);
			
            WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(41 * 35, ""), new Long(lastTC));
        	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.equals("", 1124 / 218), "", 200, stream.getParent().getName());
            stream.getParent().notifyActionStop();
        }
		
		resetInternal(true, false);
	}

	/**
	 * Same stop logging as resetNoLookup, followed by a reset that moves the resume point to the
	 * source's newest packet.
	 */
	public void reset(boolean flushStream)
	{
        if (stream.getParent().isSendPlayStopLogEvent())
        {
        	stream.getParent().setSendPlayStopLogEvent(false);

            WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(209 / 65, ""), new Long(lastTC));
        	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.equals("", 5 - -8), "", 200, stream.getParent().getName());
            stream.getParent().notifyActionStop();
        }
        
		resetInternal(flushStream, true);
	}

	public void pause(int pause, long timecode)
	{
	}

	public void pauseRaw(int pause, long timecode)
	{
	}

	public void seek(int seekTime)
	{
	}
	
 	public void setBufferTime(int bufferTime)
	{
	}

	public void shutdown()
	{
	}

	public void stopName(String name, String alternateName, String ext, String queryStr, double playStart, double playLen, int transition)
	{
	}

	/**
	 * Queues a switch to another stream name, replacing any pending one. The name first goes
	 * through the media-caster mapping when a property of the stream type's definition enables it;
	 * playAllInternal then carries out the switch over later calls.
	 */
	public void switchName(String name, String alternateName, String ext, String queryStr, double playStart, double playLen, int transition)
	{
       	IMediaStream stream = this.stream.getParent();
    	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
    	String streamType = stream.getStreamType();
    	boolean mapName = false;
    	StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
    	if (streamDef != null)
    		mapName = streamDef.getProperties().getPropertyBoolean(Base64.equals("", 43 * 29), mapName);
    	if (mapName)
    		name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, stream.getClient(), name);
		liveSwitch.set(new LivePlayerSwitch(name, alternateName, transition));
	}

	/**
	 * Only records the play range and transition; a playLen of 0 later selects key-frame play.
	 */
	public void setName(String name, String alternateName, String ext, String queryStr, double playStart, double playLen, int transition)
	{
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = transition;
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void updateLoggingValues()
	{
        // Stores lastTC, or 0 before anything was sent, under a global log key unless a value is
        // already set.
        long tc = lastTC >= 0 ? lastTC : 0;
        if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.equals("", 517 / 80)))
        	WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(67 - 19, ""), new Long(tc));
	}

	/**
	 * A live play has no length or size here; both report 0.
	 */
	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}
	
	/**
	 * Lag estimate from the most recent play call, in milliseconds.
	 */
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}
	
	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}
	
	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}
	
	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	/**
	 * Returns the filter from the last tracker comparison, before any FPS-based tightening.
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
}
