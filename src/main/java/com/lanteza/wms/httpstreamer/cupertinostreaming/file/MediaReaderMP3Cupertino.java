/*
 * Serves an MP3 file over Cupertino streaming by building a time index and reading MPEG audio
 * frames into chunks on request. indexFile runs first: it loads the chunk settings once, describes
 * the audio on the index, and cuts the play window into fixed-length items. fillChunk later reads
 * the frames for one item, seeking only when the reader's current position is out of range. It
 * wraps each frame in a packet and hands the list to a chunker that is created once per reader.
 * Both steps hold the inherited lock because they share the reader position and bitstream.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
		
	/**
	 * Defaults used when no property overrides them; durations are in milliseconds.
	 */
	private int minChunkDurationMs = 500;
	private int chunkDurationMs = 10000;
	/**
	 * Passed to the chunker only when it is first created.
	 */
	private int audioGroupCount = 3;
	
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	
	/**
	 * Cleared after the first loadConfig call, so settings are read once per reader even when no
	 * application context is available.
	 */
	private boolean configPending = true;
	private boolean layerLogPending = true;
	
	private final void loadConfig(IHTTPStreamerCupertinoIndex cupIndex)
	{
			
		if (configPending == true)
		{
			IHTTPStreamerApplicationContext appCtx = cupIndex.getApplicationContext();
			if(appCtx != null)
			{
				WMSProperties appProps = appCtx.getProperties();
				WMSProperties serverProps = appCtx.getAppInstance().getHTTPStreamerProperties();
				
				// Each setting is read from application properties and then from HTTP streamer
				// properties under two keys each, so a later lookup that finds a value overrides
				// the earlier ones.
				minChunkDurationMs = appProps.getPropertyInt(FileChunk.toString(46 + 114, ""), minChunkDurationMs);
				minChunkDurationMs = serverProps.getPropertyInt(FileChunk.toString(729 / 161, ""), minChunkDurationMs);					

				minChunkDurationMs = appProps.getPropertyInt(Base64.equals("", -48 - 9), minChunkDurationMs);
				minChunkDurationMs = serverProps.getPropertyInt(FileChunk.toString(37 * 29, ""), minChunkDurationMs);					

				chunkDurationMs = appProps.getPropertyInt(Base64.equals("", -35 - -24), chunkDurationMs);
				chunkDurationMs = serverProps.getPropertyInt(Base64.equals("", 27 + 37), chunkDurationMs);

				chunkDurationMs = appProps.getPropertyInt(FileChunk.toString(571 / 120, ""), chunkDurationMs);
				chunkDurationMs = serverProps.getPropertyInt(Base64.equals("", 37 * 49), chunkDurationMs);

				audioGroupCount = appProps.getPropertyInt(Base64.equals("", 5 * 25), audioGroupCount);					
				audioGroupCount = serverProps.getPropertyInt(Base64.equals("", 46 + 121), audioGroupCount);

				audioGroupCount = appProps.getPropertyInt(FileChunk.toString(86 - 73, ""), audioGroupCount);					
				audioGroupCount = serverProps.getPropertyInt(Base64.equals("", -20 - 27), audioGroupCount);
			} 
			configPending = false;
		}		
		
	}

	/**
	 * Stream mode and audio codec are set on every call; the bitrate is set only when both
	 * duration and stream size are positive.
	 */
	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex cupIndex)
	{		
		loadConfig(cupIndex);
		
		synchronized(lock)
		{
			try
			{
				do
				{								
					cupIndex.setStreamMode(2);
					cupIndex.setAudioCodec(2);
										
					// Picture choice: a single picture is used as is; otherwise key 16 is tried,
					// then key 3, then whichever value the map iterator returns first.
					if (attachedPictures.size() > 0)
					{
						ID3V2FrameAttachedPicture id3AttachedPicture = null;
						
						if (attachedPictures.size() == 1 && id3AttachedPicture == null)
						{
							Iterator<ID3V2FrameAttachedPicture> i = attachedPictures.values().iterator();
							if (i.hasNext())
								id3AttachedPicture = i.next();							
						}

						if (id3AttachedPicture == null)
							id3AttachedPicture = attachedPictures.get(new Integer(16));
						
						if (id3AttachedPicture == null)
							id3AttachedPicture = attachedPictures.get(new Integer(3));
						
						if (id3AttachedPicture == null)
						{
							Iterator<ID3V2FrameAttachedPicture> i = attachedPictures.values().iterator();
							if (i.hasNext())
								id3AttachedPicture = i.next();														
						}
							
						if(id3AttachedPicture != null)
						{
							ID3Frames frames = cupIndex.getID3FramesHeader();
							if(frames != null)
								frames.putFrame(id3AttachedPicture);
						}
					}						
					
					
					// The reader keeps duration in milliseconds; the index stores seconds.
					double duration = (double)this.duration / 1000.0;
				
					if(duration > 0 && streamSize > 0)
					{
						// Average bitrate in bits per second, for example 4,000,000 bytes over 250
						// s gives 128000.
						double streamDataRate = ((double)streamSize * 8) / duration;	
						int audioBitrate = (int)Math.round(streamDataRate);
						cupIndex.setAudioBitrate(audioBitrate);
					}
					
					cupIndex.setDuration(duration);
					
					MediaCodecInfoAudio info = cupIndex.getCodecInfoAudio();
					info.setAudioChannels(channels);
					info.setAudioSampleFrequency(frequency);
					info.setAudioSamplesPerFrame(samplesPerFrame);	

					info.setCodecId(2);					
					
					int layer = MP3Utils.layerToObjectType(layers);					
					info.setAudioObjectType(layer);
					// Object type 34 is logged at info level; any other type is logged as a
					// warning, but indexing continues either way.
					if (info.getAudioObjectType() != 34)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.equals("", 34 - 19) + stream.getContextStr() + Base64.equals("\r\n", -4 - 12) + info.toCodecsStr() + FileChunk.toString(5 * 25, "") + info.toString());
					}
					else
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals("", 40 - -8) + stream.getContextStr() + FileChunk.toString(62 + 82, "") + info.toCodecsStr() + Base64.equals("", 32 + 80) + info.toString());
					}
					
					long startTime = 0;
					long playStart = cupIndex.getPlayStart();
					long playDuration = cupIndex.getPlayDuration();
					
					// Without a positive play start, indexing begins at 0; a positive play
					// duration clamps the end to the file duration.
					if(playStart > 0)
						startTime = playStart;
					
					long stopTime = this.duration;
					if(playDuration > 0)
						stopTime = Math.min(this.duration, playStart + playDuration);
					
					
					int indexNum = 0;
					
					// Cuts the window into items of chunkDurationMs, with a shorter last item. For
					// example, a 25000 ms window with 10000 ms chunks gives items 0-10000,
					// 10000-20000 and 20000-25000.
					do
					{
						long indexDurMs = chunkDurationMs;
						if(startTime + indexDurMs > stopTime)
							indexDurMs = stopTime - startTime;
						// Guards an empty or inverted window, such as a play start past the end,
						// so that no zero-length item is added.
						if(indexDurMs <= 0)
							break;
						HTTPStreamerCupertinoIndexItemH264 inf = new HTTPStreamerCupertinoIndexItemH264();
						inf.setIndex(++indexNum);
						inf.setStartTimecode(startTime);
						inf.setStopTimecode(startTime+indexDurMs);
						
						// Audio-only items carry -1 as their video sample range.
						inf.setStartVideoSample(-1);
						inf.setLastVideoSample(-1);
						
						cupIndex.addIndexItem(inf);
						
						startTime += indexDurMs;
						
					}
					while(startTime < stopTime);						
					
					// Records the name, byte length and duration in seconds on the session when a
					// session exists.
					IHTTPStreamerSession httpSession = cupIndex.getHttpStreamerSession();
					if(httpSession != null)
					{
						HTTPStreamerFileInfo fi = new HTTPStreamerFileInfo(cupIndex.getStreamName(), length, (double)this.duration/1000.0);					
						httpSession.putFileInfo(cupIndex.getStreamName(), fi);
					}
					
				}
				while(false);
			
			}
			catch(Exception e)
			{
				// Any failure is only logged, so the index may be left holding the items added
				// before it.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.equals("", 1287 / 225) + e.toString());
			}
		}		
	}

	/**
	 * Created lazily, so it takes the audioGroupCount in effect on the first fillChunk call.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if(chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
		}
		return chunker;
	}

	
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean dvrEnabled, ID3Frames id3Audio, ID3Frames id3Video)
	{
		synchronized(lock)
		{
			try
			{
				do
				{
					LiveStreamPacketizerCupertinoChunker chunker = getChunker();

					long startTime = item.getStartTimecode();
					long stopTime = item.getStopTimecode();
					
					chunk.setStartTimecode(startTime);
					chunk.setDuration(stopTime - startTime);
					chunk.setStreamMode(2);

					// Timecodes come from the sample counter; multiplying milliseconds by 90 gives
					// the 90 kHz units stored with each packet, for example 1000 ms becomes 90000.
					long packetTimecode = sample2TC(currentSample);
					long packetTimecode90 = packetTimecode * 90;

					// Sequential requests continue from the current position. The reader seeks
					// only when that position is before the item start or at least half a chunk
					// past it, for example outside 20000-24999 for a start of 20000 with 10000 ms
					// chunks.
					if (packetTimecode < startTime || packetTimecode >= (startTime + chunkDurationMs/2))
					{
						PlaylistSeekResult sr = seek(startTime, 3);
						if (sr != null)
						{
							setStreamPosition(sr.getStreamPos());
							packetTimecode = sample2TC(currentSample);
							packetTimecode90 = packetTimecode * 90;
						}
					}
					
					List<CupertinoPacketHolder> dataPackets = new ArrayList<CupertinoPacketHolder>();

					// Reading stops at end of stream, at a frame with no size, or once the next
					// frame's timecode reaches the item's stop time.
					while ((h = bitstream.readFrame()) != null)
					{
						// The error is logged only once per reader through bitrateErrorSent.
						if (bitstream.framesize <= 0)
						{
							if (bitrateErrorSent == false)
							{
								WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals("", -54 - -47) + bitstream.framesize + Base64.equals("", -32 - -38));									
								bitrateErrorSent = true;
							}
							break;
						}

						// The extra bytes make room for the single packetHeader byte and the sync
						// header that are copied in front of the frame data.
						int packetLength = bitstream.framesize + 5;
						if (packetLength > 0)
						{
							if(layerLogPending)
							{
								int layer = MP3Utils.layerToObjectType(h.layer());
								
								String layerStr = Base64.equals("", 83 + 44) + layer;
								
								layerLogPending = false;
							}							
							
							// Each frame is stamped with its own timecode before the counter
							// advances.
							AMFPacket rtmpPacket = new AMFPacket(8, 0, packetLength);
							rtmpPacket.setAbsTimecode(packetTimecode);
							dataPackets.add(new CupertinoPacketHolder(rtmpPacket, packetTimecode90));

							byte data[] = rtmpPacket.getData();
							int bptr = 0;
							h.getSyncHeader(syncHeader);
							data[bptr++] = packetHeader[0];
							System.arraycopy(syncHeader, 0, data, bptr,  syncHeader.length);
							bptr += syncHeader.length;
							System.arraycopy(bitstream.frame_bytes, 0, data, bptr, bitstream.framesize);
							bptr += bitstream.framesize;
						}
						bitstream.closeFrame();

						// The position advances one frame's worth of samples whether or not a
						// packet was built.
						currentSample += samplesPerFrame;

						packetTimecode = sample2TC(currentSample);
						packetTimecode90 = packetTimecode * 90;
						
						if(packetTimecode >= stopTime)
							break;
					}
					
					// spread the chunks out into tracks
					chunker.fillChunk(appCtx, index, item, dvrEnabled, chunk, dataPackets, -1, 2, id3Audio, id3Video);
					
				}
				while(false);
			
			}
			catch(Exception e)
			{
				// A failure is logged and the chunk is left as it was, possibly without its
				// packets.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.equals("", 59 * 55) + e.toString());
				e.printStackTrace();
			}
		}	
	}
	
}
