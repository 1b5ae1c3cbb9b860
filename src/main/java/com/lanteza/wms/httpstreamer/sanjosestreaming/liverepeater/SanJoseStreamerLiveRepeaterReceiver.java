/*
 * Receives repeater messages as video packets and replays them into a SanJose live packetizer.
 * Video bytes gather in repeaterBuffer until packetSize bytes are in. The packet is then
 * deserialized into a SanJoseRepeaterHolder, and its type selects the packetizer call: start, add
 * to or end a chunk, set codec info or metadata, or reset. The first video data after init or a
 * reset replaces the packetizer with a new one marked as a repeater edge. Audio and data packets
 * only advance their fill levels.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> receiverClass = SanJoseStreamerLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;
	private byte[] repeaterBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int chunkCount = 0;
	private boolean needsRepeaterEdge = true;

	public SanJoseStreamerLiveRepeaterReceiver()
	{
	}

	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		appInstance = mediaStream.getStreams().getAppInstance();
		streamName = mediaStream.getName();
		MediaCasterStreamId checkItem = MediaCasterItem.parseIdString(streamName);
		String checkStreamName = checkItem.getName();
		
		// if escaped, then unescape
		if (checkStreamName.indexOf(Base64.equals("", 48 - -63)) >= 0)
		{
			String unescapedStreamName = LiveMediaStreamURL.decodeURLToStreamName(checkStreamName);
			if (unescapedStreamName != null)
			{
				streamName = unescapedStreamName;
			}
		}
		else
		{
			streamName = checkStreamName;
		}
		
		packetizerName = mediaStream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		return appInstance.getApplication().getName() +""+appInstance.getName()+""+streamName;
	}
	
	/**
	 * Re-arms needsRepeaterEdge, so the next video data recreates the packetizer. Both close and
	 * resetTimecodes run this.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(receiverClass).info(FileChunk.toString(29*29, "")+getContextStr()+""+packetizerName);
		repeaterBuffer = null;
		chunkCount = 0;
		needsRepeaterEdge = true;
	}

	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(receiverClass).info(FileChunk.toString(9*9, "")+getContextStr()+""+streamName+""+packetizerName);
		// Removes the packetizer under the decoded streamName, then clears the receive state.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}

	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	/**
	 * Replaces the stream's packetizer with a fresh one flagged as a repeater edge. The remove and
	 * the new lookup run under the map's packetizer lock, so they happen as one step for code that
	 * holds the same lock.
	 */
	private final void resetRepeaterEdge()
	{
		MediaStreamMap clients = mediaStream.getStreams();
		
		WMSLoggerFactory.getLogger(receiverClass).info(FileChunk.toString(-32+61,"")+getContextStr()+""+streamName+""+packetizerName);
		
		synchronized(clients.getLiveStreamPacketizerLock())
		{
			clients.removeLiveStreamPacketizer(streamName, packetizerName);
			
			ILiveStreamPacketizer livePacketizer = clients.getLiveStreamPacketizer(streamName, packetizerName, true);
			livePacketizer.setRepeaterEdge(true);
		}		
	}
	
	
	
	/**
	 * Bytes still needed to finish the current packet. Example: packetSize 500 at level 120 gives
	 * 380.
	 */
	public int getAudioMissing(int packetSize)
	{
		return (packetSize - super.audioLevel);
	}
	
	public int getDataMissing(int packetSize)
	{
		return (packetSize - super.dataLevel);
	}
	
	public int getVideoMissing(int packetSize)
	{
		return (packetSize - super.videoLevel);
	}
	/**
	 * Audio bytes are counted but not stored; the level returns to 0 once a full packet is
	 * counted.
	 */
	public void addAudioData(byte[] buf, int offset, int len, int packetSize, long timecode)
	{
		super.audioLevel += len;
		if (super.audioLevel >= packetSize)
		{
			super.audioLevel = 0;
		}
	}
	
	public void addDataData(byte[] buf, int offset, int len, int packetSize, long timecode)
	{
		super.dataLevel += len;
		if (super.dataLevel >= packetSize)
		{
			super.dataLevel = 0;
		}		
	}
	
	/**
	 * Allocated once per packet, and videoLevel restarts at 0 with each new buffer.
	 */
	private final void ensureRepeaterBuffer(int packetSize)
	{
		if (repeaterBuffer == null)
		{
			repeaterBuffer = new byte[packetSize];
			super.videoLevel = 0;
		}
	}

	public void addVideoData(byte[] buf, int offset, int len, int packetSize, long timecode)
	{
		if (needsRepeaterEdge)
		{
			resetRepeaterEdge();
			needsRepeaterEdge = false;
		}
		
		ensureRepeaterBuffer(packetSize);

		try
		{
			// A failed copy is logged, but videoLevel still advances by len, so packet boundaries
			// stay in step with the input.
			System.arraycopy(buf, offset, repeaterBuffer, super.videoLevel, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(receiverClass).error(Base64.equals("",49 - 13)+getContextStr()+""+packetizerName+Base64.equals("",979/200)+e.toString());
		}
		super.videoLevel += len;
		
		int repeaterType = -1;
		
		try
		{
			// Packets are handled only once a full packet is buffered.
			if (super.videoLevel >= packetSize && repeaterBuffer != null)
			{
				MediaStreamMap clients = mediaStream.getStreams();
				
				ILiveStreamPacketizer livePacketizer = clients.getLiveStreamPacketizer(streamName, packetizerName, true);
				if (livePacketizer != null && livePacketizer instanceof LiveStreamPacketizerSanJose)
				{
					LiveStreamPacketizerSanJose livePacketizerSanJose = (LiveStreamPacketizerSanJose)livePacketizer;
					
					livePacketizerSanJose.touch(System.currentTimeMillis());

					SanJoseRepeaterHolder repeaterHolder = SanJoseRepeaterHolder.deserialize(repeaterBuffer, 0, repeaterBuffer.length);
					
					if (repeaterHolder != null)
					{
						repeaterType = repeaterHolder.getRepeaterType();
						
						// chunkCount rises on chunk items (3) and metadata (7), and ending a chunk
						// (2) sets it back to 0.
						switch(repeaterType)
						{
							case 1:
								livePacketizerSanJose.startChunkTS(repeaterHolder.getChunkId(), true, repeaterHolder.getStreamMode(), repeaterHolder.getVideoCodec(), repeaterHolder.getAudioCodec(), repeaterHolder.getTimecode(), repeaterHolder.getEncUrl(), repeaterHolder.getEncRepeaterBytes());
								break;
							case 3:
								chunkCount++;
								livePacketizerSanJose.addToChunkTS(repeaterHolder.getHolder());
								break;
							case 2:
								chunkCount = 0;
								livePacketizerSanJose.endChunkTS(repeaterHolder.getTimecode());
								break;
							case 5:
								livePacketizerSanJose.setCodecInfoVideo(repeaterHolder.getCodecInfoVideo());
								break;
							case 6:
								livePacketizerSanJose.setCodecInfoAudio(repeaterHolder.getCodecInfoAudio());
								break;
							case 7:
								chunkCount++;
								livePacketizerSanJose.setMetaData(repeaterHolder.getHolder());
								break;
							case 4:
								livePacketizerSanJose.resetStream();
								break;
							case 100:
								String repeaterMessage = repeaterHolder.getRepeaterMessage();
								// On this message the packetizer is replaced as in
								// resetRepeaterEdge, and the local references switch to the new
								// one.
								if (repeaterMessage.equals(Base64.equals("",64+67)))
								{
									synchronized(clients.getLiveStreamPacketizerLock())
									{
										clients.removeLiveStreamPacketizer(streamName, packetizerName);
										
										livePacketizer = clients.getLiveStreamPacketizer(streamName, packetizerName, true);
										livePacketizer.setRepeaterEdge(true);
										
										livePacketizerSanJose = (LiveStreamPacketizerSanJose)livePacketizer;
									}
								}
								break;
							default:
								// unknown
								WMSLoggerFactory.getLogger(receiverClass).error(FileChunk.toString(122 - 28, "")+repeaterType+""+getContextStr()+""+packetizerName+"");								
								break;
						}
					}
				}
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(receiverClass).error(Base64.equals("",118 - 82)+repeaterType+""+getContextStr()+""+packetizerName+Base64.equals("",-15 - 5)+e.toString());
		}
		
		// After every full packet, processed or not, the buffer is dropped and the level is reset,
		// so the next packet starts clean.
		if (super.videoLevel >= packetSize)
		{
			super.videoLevel = 0;
			repeaterBuffer = null;
		}
	}
	
}
