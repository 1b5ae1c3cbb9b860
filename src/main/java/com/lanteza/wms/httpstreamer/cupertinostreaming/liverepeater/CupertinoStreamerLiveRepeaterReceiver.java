/*
 * Receives a live stream whose video payloads carry serialized repeater messages and replays them
 * onto a Cupertino live stream packetizer. init works out the stream name and packetizer name that
 * key the packetizer in the stream map. The first addVideoData call recreates that packetizer as a
 * repeater edge. After that, video bytes are gathered in repeaterBuffer until videoLevel reaches
 * chunkSize; the buffer is then deserialized into a CupertinoRepeaterHolder and its type picks the
 * packetizer call. Audio and data payloads only move their level counters. close and
 * resetTimecodes clear the partial chunk and set needsRepeaterSetup, so the next video data sets
 * the edge up again.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> receiverClass = CupertinoStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream mediaStream = null;
	/**
	 * Holds the chunk being assembled. It is null between chunks and is allocated at chunkSize by
	 * the first video data of each chunk.
	 */
	private byte[] repeaterBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Counts type 3 messages since the last type 2 message. chunkAudioTsCount does the same for
	 * types 13 and 12.
	 */
	private int chunkTsCount = 0;
	private int chunkAudioTsCount = 0;
	private boolean needsRepeaterSetup = true;

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		appInstance = stream.getStreams().getAppInstance();
		streamName = mediaStream.getName();
		
		// parse the id string, then decode the stream name from its URL form when the marker is present
		String parseStreamName = MediaCasterItem.parseIdString(streamName).getName();
		// If decodeURLToStreamName returns null, streamName keeps the raw mediaStream name rather
		// than the parsed one.
		if (parseStreamName.indexOf(FileChunk.toString(23 * 25, "")) >= 0)
		{
			String origStreamName = LiveMediaStreamURL.decodeURLToStreamName(parseStreamName);
			if (origStreamName != null)
				streamName = origStreamName;
		}
		else
			streamName = parseStreamName;

		// Together with streamName, this is the key used for every packetizer lookup and removal
		// below.
		packetizerName = mediaStream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		// The parts are joined with no separator, so app "a", instance "b" and stream "c" give
		// "abc".
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}
	
	/**
	 * videoLevel is not cleared here. allocateRepeaterBuffer zeroes it when it finds
	 * repeaterBuffer null.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(receiverClass).info(FileChunk.toString(25 * 53, "") + getContextStr() + "" + packetizerName);
		repeaterBuffer = null;
		chunkTsCount = 0;
		chunkAudioTsCount=0;
		needsRepeaterSetup = true;
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(receiverClass).info(Base64.equals("", 51 * 45) + getContextStr() + "" + streamName + "" + packetizerName);
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		// Setting needsRepeaterSetup again here means any later video data recreates the
		// packetizer that was just removed.
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	/**
	 * Removal and the fresh lookup happen under the map's packetizer lock, so code holding the
	 * same lock never sees the gap between them.
	 */
	final private void setupRepeaterEdge()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		
		WMSLoggerFactory.getLogger(receiverClass).info(Base64.equals("", 453 / 78) + getContextStr() + "" + streamName + "" + packetizerName);
		
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			streams.getLiveStreamPacketizer(streamName, packetizerName, true).setRepeaterEdge(true);
		}
	}

	/**
	 * Returns the bytes still needed to finish the chunk: chunkSize 1000 with audioLevel 400 gives
	 * 600.
	 */
	public int getAudioMissing(int chunkSize)
	{
		return (chunkSize - super.audioLevel);
	}

	public int getDataMissing(int chunkSize)
	{
		return (chunkSize - super.dataLevel);
	}


	public int getVideoMissing(int chunkSize)
	{
		return (chunkSize - super.videoLevel);
	}

	/**
	 * The payload is discarded and only the level moves. The level wraps to 0, not to the excess:
	 * 900 plus 200 with chunkSize 1000 gives 0.
	 */
	public void addAudioData(byte[] data, int inx, int len, int chunkSize,long lastTimecode)
	{
		super.audioLevel += len;
		if (super.audioLevel >= chunkSize)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] data, int inx, int len, int chunkSize,long lastTimecode)
	{
		dataLevel += len;

		if (super.dataLevel >= chunkSize)
			super.dataLevel = 0;

	}
	
	/**
	 * Only the first call per chunk allocates; later calls leave the buffer and the level
	 * untouched.
	 */
	final private void allocateRepeaterBuffer(int chunkSize)
	{
		if (repeaterBuffer == null)
		{
			repeaterBuffer = new byte[chunkSize];
			super.videoLevel = 0;
		}
	}

	public void addVideoData(byte[] data, int inx, int len, int chunkSize,long lastTimecode)
	{
		if (needsRepeaterSetup)
		{
			setupRepeaterEdge();
			needsRepeaterSetup = false;
		}

		allocateRepeaterBuffer(chunkSize);

		try
		{
			// A failed copy is only logged. videoLevel still advances by len below, so the level
			// keeps counting the bytes received.
			System.arraycopy(data, inx, repeaterBuffer, super.videoLevel, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(receiverClass).error(FileChunk.toString(3 * 51, "") + getContextStr() + "" + packetizerName + FileChunk.toString(25 + 8, "") + e.toString());
		}

		super.videoLevel += len;

		// Stays -1 in the error log when the failure happens before a holder is decoded.
		int currentChunkRepeaterType = -1;

		try
		{
			if (super.videoLevel >= chunkSize && repeaterBuffer != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
				{
					LiveStreamPacketizerCupertino pktz = (LiveStreamPacketizerCupertino) liveStreamPacketizer;

					// The packetizer is touched on every complete chunk, whether or not the chunk
					// decodes.
					pktz.touch(System.currentTimeMillis());

					CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(repeaterBuffer, 0, repeaterBuffer.length);
					if (holder != null)
					{
						currentChunkRepeaterType = holder.getRepeaterType();

						// Types 1/2/3 start, end and add to a TS chunk, 11/12/13 do the same for
						// audio TS chunks, 4 resets, and 5/6 pass codec info.
						switch (currentChunkRepeaterType)
						{
							case 1:
								pktz.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(),
										holder.getEncUrl(), holder.getEncRepeaterBytes());
								break;
							case 2:
								chunkTsCount = 0;
								pktz.endChunkTS(holder.getTimecode());
								break;
							case 3:
								chunkTsCount++;
								pktz.addToChunkTS(holder.getHolder());
								break;
							case 4:
								pktz.resetStream();
								break;
							case 5:
								pktz.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
							case 6:
								pktz.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;
								
							case 11:
								pktz.startChunkAudioTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(),
										holder.getEncUrl(), holder.getEncRepeaterBytes());
								break;
							case 12:
								chunkAudioTsCount = 0;
								pktz.endChunkAudioTS(holder.getTimecode());
								break;
							case 13:
								chunkAudioTsCount++;
								pktz.addToChunkAudioTS(holder.getHolder());
								break;
	
								
							// When the message matches the fixed string, the packetizer is
							// recreated as a repeater edge, just as setupRepeaterEdge does.
							case 100:
							{
								if (holder.getRepeaterMessage().equals(FileChunk.toString(35 * 9, "")))
								{
									synchronized (streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerName);
										liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
										liveStreamPacketizer.setRepeaterEdge(true);
										pktz = (LiveStreamPacketizerCupertino) liveStreamPacketizer;
									}
								}
								break;
							}
							// Unknown types are logged with their value and otherwise ignored.
							default:
								WMSLoggerFactory.getLogger(receiverClass).error(FileChunk.toString(86 + 29, "") + 
										 	currentChunkRepeaterType + "" + getContextStr() + "" + packetizerName + "");
								break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(receiverClass).error(Base64.equals("", -36 - 33) + 
				currentChunkRepeaterType + "" + getContextStr() + "" + packetizerName + Base64.equals("", 27 * 25) + e.toString());
		}

		// This runs whether or not dispatch succeeded, so each complete chunk, even one that
		// failed, is dropped and the next one starts from an empty buffer.
		if (super.videoLevel >= chunkSize)
		{
			super.videoLevel = 0;
			repeaterBuffer = null;
		}

	}

}
