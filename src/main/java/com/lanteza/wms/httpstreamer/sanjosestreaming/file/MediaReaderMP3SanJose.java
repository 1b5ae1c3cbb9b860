/*
 * Turns an MP3 file into fixed-length chunks for HTTP streaming. indexFile reads two chunk
 * settings from properties the first time it runs, then divides the requested play window into
 * consecutive time ranges and adds one index entry per range. fillChunk later fills one of those
 * ranges by reading MP3 frames and appending each as an RTMP-framed block. Both methods hold the
 * reader's lock because they share the reader's position (currentSample) and bitstream. fillChunk
 * depends on the start and stop timecodes that indexFile wrote.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	/**
	 * Default 500 ms, which the two property sources in loadProperties can override.
	 */
	private int prefetchMs = 500;
	/**
	 * Length of each index entry in ms. fillChunk also uses half of this value as its tolerance
	 * when deciding whether it needs to seek.
	 */
	private int chunkDurationMs = 10000;
	
	/**
	 * True until the first loadProperties call, which sets it to false so that later calls skip
	 * the property lookups.
	 */
	private boolean propertiesLoaded=true;
	
	/**
	 * Each value is read from the application context properties first and then from the HTTP
	 * streamer properties, so the second source wins. The current field value is the fallback for
	 * each lookup. If there is no context, the defaults stay and the flag is still cleared.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		// Only load the properties once
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext appCtx = indexItem.getIndex().getApplicationContext();
			if (appCtx != null)
			{
				WMSProperties propertiesHTTP = appCtx.getProperties();
				WMSProperties propertiesHTTPStreamer = appCtx.getAppInstance().getHTTPStreamerProperties();
				
				prefetchMs = propertiesHTTP.getPropertyInt(Base64.equals("", 11 * 63), prefetchMs);
				prefetchMs = propertiesHTTPStreamer.getPropertyInt(FileChunk.toString(71 + 69, ""), prefetchMs);

				chunkDurationMs = propertiesHTTP.getPropertyInt(Base64.equals("", 504 / 86), chunkDurationMs);
				chunkDurationMs = propertiesHTTPStreamer.getPropertyInt(FileChunk.toString(21 * 17, ""), chunkDurationMs);
			}
			
			propertiesLoaded=false;
		}
	}
	
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);

		synchronized(lock)
		{
			try
			{
				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = FileChunk.toString(490 / 93, "");

				if (metaData != null)
					indexItem.setMetaData(metaData);

				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);

				// Gives bits per second: for example, 1,250,000 bytes over 100,000 ms is
				// 1,250,000*8*1000/100,000 = 100,000. The guard also prevents a division by zero.
				if (streamSize > 0 && duration > 0)
				{
					indexItem.setCalculatedBitrate((int)(streamSize*8*1000/duration));
				}
				
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				
				// The window defaults to the whole file. For example, duration 60000 with
				// playStart 20000 and playDuration 15000 gives a window from 20000 to 35000.
				long stopTimecode = duration;
				long currentTimecode = 0;
				
				if (playStart > 0)
					currentTimecode = playStart;
				
				if (playDuration > 0)
					stopTimecode = Math.min(duration, playStart+playDuration);
				
				
				// Create the index of items
				int index = 0;
				// For example, a window from 0 to 25000 with 10000 ms chunks gives entries 1, 2
				// and 3: [0,10000], [10000,20000] and [20000,25000], where the last one is
				// shortened. If playStart is at or past the stop time, the first pass breaks and
				// no entries are added.
				do
				{
					long chunkDuration = chunkDurationMs;
					if (currentTimecode+chunkDuration > stopTimecode)
						chunkDuration = stopTimecode-currentTimecode;
					
					if (chunkDuration <= 0)
						break;
					
					HTTPStreamerSanJoseIndexItemH264 indexItemH264 = new HTTPStreamerSanJoseIndexItemH264();
					index++;
					indexItemH264.setIndex(index);
					indexItemH264.setStartTimecode(currentTimecode);
					indexItemH264.setStopTimecode(currentTimecode+chunkDuration);
					// No video sample range is recorded, so fillChunk finds the data for these
					// entries by timecode alone.
					indexItemH264.setStartVideoSample(-1);
					indexItemH264.setLastVideoSample(-1);
					indexItem.addIndexItem(indexItemH264);
					currentTimecode += chunkDuration;
				}
				while(currentTimecode < stopTimecode);
	
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					// Duration is passed in seconds, so 25000 ms becomes 25.0.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration/1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch(Exception e)
			{
				// The exception is logged and not rethrown, so the index item can be left with
				// only the fields and entries set before the failure.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.equals("", 25 * 25) + e.toString());
			}
		}
	}

	
	/**
	 * Reads frames from the current position, or seeks first if needed, until the stop timecode is
	 * reached, the stream ends or a frame has an invalid size.
	 */
	public void fillChunk(IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized(lock)
		{
			try
			{
				long intChunkStartTimecode  	= indexItem.getStartTimecode();
				long intChunkStopTimecode	 		= indexItem.getStopTimecode();

				chunk.setStartTimecode(intChunkStartTimecode);
				chunk.setDuration(intChunkStopTimecode - intChunkStartTimecode);
				chunk.setStreamMode(2);
				
				// The reader keeps reading from where it is if its position lies in [start, start
				// + chunkDurationMs/2). For example, with start 20000 and chunks of 10000: a
				// position of 23000 continues, while 26000 or 19000 triggers a seek. When it
				// continues, the first frame's timestamp can be later than the chunk start.
				long posTC = this.sample2TC(this.currentSample);
				
				// If the stream pos matches then continue where we left off
				if (posTC < intChunkStartTimecode || posTC >= intChunkStartTimecode+this.chunkDurationMs/2)
				{
					// Seek to the start of the chunk
					PlaylistSeekResult result = this.seek(intChunkStartTimecode, 3);
					if (result != null)
					{
						// If seek returns null, the position is left unchanged and reading starts
						// from wherever the reader already was.
						this.setStreamPosition(result.getStreamPos());
						posTC = this.sample2TC(this.currentSample);
					}
				}
				
				do
				{
					this.h = this.bitstream.readFrame();
					if (this.h == null)
						break;

					if(bitstream.framesize <= 0)
					{
						// This is logged only once per reader, because bitrateErrorSent stays set
						// afterwards.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(70 - 19, "") + bitstream.framesize + Base64.equals("", 8 + 118));
							bitrateErrorSent = true;
						}

						break;
					}

					if (bitstream.framesize+5 > 0)
					{
						// The block is one packet header byte, then the sync header, then the
						// frame bytes. It is wrapped as an RTMP type 8 (audio) message timestamped
						// with posTC. getSyncHeader must fill syncHeader before the copy reads it.
						byte[] buffer = new byte[1+syncHeader.length+bitstream.framesize];
						this.h.getSyncHeader(syncHeader);
						int bufferPos = 0;
						buffer[bufferPos++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, buffer, bufferPos, syncHeader.length);
						bufferPos += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, buffer, bufferPos, bitstream.framesize);
						bufferPos += bitstream.framesize;
						chunk.addRTMPHeader(8, buffer.length, posTC);
						chunk.addBlock(buffer, 0, buffer.length);
						chunk.addRTMPFooter(buffer.length);
					}

					bitstream.closeFrame();

					// The sample count moves forward by one frame. The recomputed posTC timestamps
					// the next frame and ends the loop once it reaches the stop timecode.
					currentSample += samplesPerFrame;

					posTC = this.sample2TC(this.currentSample);
				}
				while(posTC < intChunkStopTimecode);
			}
			catch(Exception e)
			{
				// The exception is logged and not rethrown, so the chunk keeps whatever blocks
				// were added before the failure.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.equals("", 530 / 77) + e.toString());
				e.printStackTrace();
			}
		}
	}
}
