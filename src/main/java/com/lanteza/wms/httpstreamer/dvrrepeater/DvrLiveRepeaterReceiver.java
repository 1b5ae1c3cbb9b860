/*
 * Receives live packets for a DVR repeater edge. Audio and data packets only advance byte
 * counters; video packets are joined into one buffer of the announced total size. Each complete
 * video payload is decoded as a DvrRepeaterHolder, using the packetizer's shared secret when one
 * is set, and passed by repeater type to the stream's DVR stream manager. init must run first,
 * because close, markRepeaterEdge and addVideoData all look up the packetizer by the stream and
 * packetizer names that init resolves. The first video packet replaces the packetizer with one
 * flagged as a repeater edge.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> CLASS = DvrLiveRepeaterReceiver.class;

	private IMediaStream stream = null;
	/**
	 * Holds one video payload while its packets arrive; it is allocated at the payload's total
	 * size and dropped after each complete payload.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Cleared after the first video packet so that markRepeaterEdge runs only once per receiver.
	 */
	private boolean firstVideo = true;
	/**
	 * Both error branches below log only while this is true and then clear it, so after the first
	 * such error later ones of either kind are silent.
	 */
	private boolean errorLogged = true;


	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);

		this.stream = stream;
				
		appInstance = stream.getStreams().getAppInstance();
				
		streamName = this.stream.getName();
		String parseIdStr = MediaCasterItem.parseIdString(streamName).getName();
		
		// A parsed name containing this marker is treated as an encoded URL, and the decoded inner
		// name replaces it when decoding yields one; otherwise the parsed name is used as it
		// stands.
		if (parseIdStr.indexOf(FileChunk.toString(624 / 189, "")) >= 0)
		{
			String innerStreamName = LiveMediaStreamURL.decodeURLToStreamName(parseIdStr);
			if (innerStreamName != null)
				streamName = innerStreamName;
		}
		else
		{
			streamName = parseIdStr;
		}

		packetizerName = this.stream.getLiveStreamPacketizer();
	}

	@Override
	public void close()
	{
		super.close();
		// Uses the stream and packetizer names resolved in init to drop this stream's packetizer
		// from the shared map.
		stream.getStreams().removeLiveStreamPacketizer(streamName,packetizerName);
	}

	/**
	 * Removes and recreates the packetizer while holding the map's packetizer lock, so no other
	 * thread can fetch or create it between the two steps, and then flags the new one as a
	 * repeater edge.
	 */
	private final void markRepeaterEdge() 
	{
		MediaStreamMap streams = stream.getStreams();
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName,packetizerName);
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName,packetizerName,true);
			liveStreamPacketizer.setRepeaterEdge(true);			
		}
	}


	/**
	 * Bytes still needed to fill a payload of allcnt bytes; for example, allcnt 1000 with 600
	 * received gives 400.
	 */
	public int getAudioMissing(int allcnt)
	{
		return allcnt - audioLevel; 
	}

	public int getDataMissing(int allcnt)
	{
		return allcnt - dataLevel;
	}

	public int getVideoMissing(int allcnt)
	{
		return allcnt - videoLevel;
	}

	/**
	 * Audio bytes are counted, not stored; for example, packets of 600 and 400 with allcnt 1000
	 * reach 1000 and reset the counter to 0.
	 */
	public void addAudioData(byte[] bytes, int bytesOffset, int bytesLen, int allcnt, long bytesTS)
	{
		audioLevel += bytesLen;
		if (audioLevel >= allcnt)
			audioLevel = 0;
	}

	public void addDataData(byte[] bytes, int bytesOffset, int bytesLen, int allcnt, long bytesTS)
	{
		dataLevel += bytesLen;
		if (dataLevel >= allcnt)
			dataLevel = 0;
	}

	/**
	 * Allocates only when no buffer is held, so the first packet of a payload fixes the size at
	 * allcnt and later packets reuse that buffer.
	 */
	private final void allocateBuffer(int offs)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[offs];
			videoLevel = 0;
		}		
	}

	public void addVideoData(byte[] bytes, int bytesOffset, int bytesLen, int allcnt, long bytesTS)
	{
		if (firstVideo) {
			markRepeaterEdge();
			firstVideo = false;
		}
		
		allocateBuffer(allcnt);

		try
		{
			// Writes at the current fill level. If a packet overruns the buffer, the copy throws
			// and is logged, but the level still advances below.
			System.arraycopy(bytes, bytesOffset, videoBuffer, videoLevel, bytesLen);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(FileChunk.toString(33 * 17, ""), FileChunk.toString(235 / 58, ""), getContextStr(), e.toString()));
		}
		
		videoLevel += bytesLen;

		try
		{
			// Runs only once the payload is complete; for example, with allcnt 1000, packets of
			// 600 and 400 reach this block on the second packet.
			if (videoLevel >= allcnt && videoBuffer != null)
			{
				MediaStreamMap streams = stream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
							
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof DvrStreamManagerBase)
				{
					IDvrStreamManager streamManager = (DvrStreamManagerBase) liveStreamPacketizer;
					streamManager.touch(System.currentTimeMillis());
					
					String encSharedSecret = streamManager.getEncryptionRepeaterSharedSecret();
					// Decodes when the payload does not look encrypted or when a secret is
					// available to decrypt it; an encrypted payload with no secret goes to the
					// else branch.
					if (!DvrRepeaterHolder.sniffForEncryption(videoBuffer,0,videoBuffer.length) || !StringUtils.isEmpty(encSharedSecret))
					{
						DvrRepeaterHolder holder = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, encSharedSecret);
		
						if (holder == null)
						{
		    		    	if (errorLogged && !StringUtils.isEmpty(encSharedSecret))
		    		    	{
		    		    		WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.equals("", 31 * 23), FileChunk.toString(11 * 63, ""), getContextStr(), FileChunk.toString(852 / 159, "")));
		    		    		errorLogged = false;
		    		    	}
						}
						else
						{
							String versionedStreamName = holder.getVersionedStreamName();
		    		    	
							// Types 4, 5, 6, 7 and 3 map to initial manifest, added entries,
							// purged ranges, a state change and a stream reset; any other type is
							// ignored.
							switch(holder.getRepeaterType())
							{
								case 4:
									streamManager.initialManifest(versionedStreamName, holder.getManifest());
									break;
									
								case 5:
									streamManager.addManifestEntries(versionedStreamName, holder.getManifestEntries());
									break;
		
								case 6:
									streamManager.purgeManifestEntries(versionedStreamName, holder.getEntryRanges());
									break;
									
								case 7:
									streamManager.stateChange(versionedStreamName, holder.getState());
									break;
									
								case 3:
									streamManager.resetStream();
									break;
									
								// repeater message: recreate the packetizer as a repeater edge
								case 100:	
									String msg = holder.getRepeaterMessage();
									// Only this message rebuilds the packetizer, using the same
									// lock-guarded remove-then-create steps as markRepeaterEdge.
									if (msg.equals(Base64.equals("", 389 / 87)))
									{
							            synchronized (streams.getLiveStreamPacketizerLock())
							            {
								            streams.removeLiveStreamPacketizer(streamName, packetizerName);
								            ILiveStreamPacketizer edgePacketizer = streams.getLiveStreamPacketizer(streamName,packetizerName,true);
								            edgePacketizer.setRepeaterEdge(true);
								            IDvrStreamManager edgeStreamPacketizer = (IDvrStreamManager) edgePacketizer;
							            }
									}
									break;
									
								default:
									break;	
							}
						}	
					}
					else
					{
						if (errorLogged)
						{
		    		    	WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.equals("", 102 - 54), FileChunk.toString(5 * 49, ""), getContextStr(), Base64.equals("", 1487 / 254)));
		    		    	errorLogged = false;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.equals("", 6 - -32) + ex.toString());
			ex.printStackTrace();
		}
		
		// Resets after every complete payload, even when decoding failed, so the next packet
		// starts a new buffer at offset 0.
		if (videoLevel >= allcnt) 
		{
			videoLevel = 0;
			videoBuffer = null;
		}
	}
	
   	public String getContextStr()
	{
		String ctx;
		
		if (appInstance != null)
			ctx = appInstance.getApplication().getName() + "" + appInstance.getName() + "" +streamName;
		else
			ctx = FileChunk.toString(59 + 90, "") + streamName;
		
		return ctx;
	}
}
