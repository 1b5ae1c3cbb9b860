/*
 * Publishes a media file read through an IMediaReader, paced by the wall clock. Each play call
 * reads packets up to startTimecode plus the milliseconds elapsed since realTimeStart, then
 * forwards them to the Publisher by type. Timecodes are made relative to startTimecode, which seek
 * moves, and are then shifted by timeOffset. Metadata from the reader goes out once, before the
 * first forwarded packet, and either a positive duration or the end of the file stops playback.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String fileName = Base64.equals("", 5 - -23);
	private String streamExtension = FileChunk.toString(-30 - 17, "");
	private long timeOffset = 0;
	private long realTimeStart = -1;
	
	private Publisher publisher = null;
	private long startTimecode = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor cursor = null;
	/**
	 * Scratch state of eight longs, handed to the reader on every writePackets call.
	 */
	private long[] readState;
	private boolean debugEnabled = false;
	
	private long duration = 0;
	private boolean metadataPending = true;

	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamID)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;
		
		try
		{
			String streamName = "";
			// Splits the stream ID into a name part and an extension; the name becomes fileName
			// and the extension picks the reader.
			String[] parts = ModuleUtils.decodeStreamExtension(streamID, FileChunk.toString(9 * 13, ""));
			String newStreamType = parts[0];
			String newStreamExtension = parts[1];

			boolean doSeek = newStreamType.indexOf(Base64.equals("", 51 * 63)) >= 0;

			int pstart = newStreamType.indexOf("");
			if (!doSeek && pstart >= 0)
			{
				streamName = newStreamType.substring(pstart + 1);
				newStreamType = newStreamType.substring(0, pstart);	
			}
			
			this.fileName = newStreamType;
			this.streamExtension = newStreamExtension;

			mediaReader = openMediaReader(publisher.getAppInstance());
			cursor = new PlaylistCursor();
			readState = new long[8];
			this.debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch(Exception e)
		{
			// Any failure here is only logged, so mediaReader can stay null.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.equals("", 908 / 199) + e.toString());
		}
	}
	
	/**
	 * Looks up a reader for the lowercased extension, then initialises and opens it on the
	 * application's storage path, passing the extension in its original case. Returns null when no
	 * reader matches.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance)
	{
		String tempstreamExtension = streamExtension.toLowerCase();
		IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), tempstreamExtension);
		
		if (mediaReader != null)
        {
			String streamStoragePath = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, publisher.getStream(), streamExtension, streamStoragePath, fileName);
			mediaReader.open(streamStoragePath, fileName);
        }    	
		
		return mediaReader;
	}

	/**
	 * Seeks with direction 3.
	 */
	public boolean seek(long timecode)
	{
		return seek(timecode, 3);
	}

	/**
	 * Moves the reader to the seek result's video position when that position is present and
	 * valid, and otherwise to its general position. It stores the timecode it landed on as
	 * startTimecode, so play measures from there.
	 */
	public boolean seek(long timecode, int direction)
	{
		boolean result = false;
		if (mediaReader.isOpen())
		{
			PlaylistSeekResult seekResult = mediaReader.seek(timecode, direction);
			if (seekResult != null)
			{
				long seekTimecode = 0;
				switch(1)
				{
					case 1:
					{
						boolean hasVideo = seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid();
						if (hasVideo)
						{
							seekTimecode = seekResult.getResultVideoTimecode();
							mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
						}
						else
						{
							seekTimecode = seekResult.getResultTimecode();
							mediaReader.setStreamPosition(seekResult.getStreamPos());
						}
						break;
					}
					case 3:
					{
						seekTimecode = seekResult.getResultTimecode();
						mediaReader.setStreamPosition(seekResult.getStreamPos());
						break;
					}
					case 4:
					{
						seekTimecode = seekResult.getResultTimecode();
						mediaReader.setStreamPosition(seekResult.getStreamPos());
						break;
					}
				}				
				
				this.startTimecode = seekTimecode;
			}
		}
		
		return result;
	}

	public boolean play(Publisher publisher)
	{
		boolean playing = true;
		
		// The first call starts the clock, unless setRealTimeStartTime already set it.
		if (this.realTimeStart == -1)
			this.realTimeStart = System.currentTimeMillis();
		
		try 
		{
			// Reads only as far as the file time that matches the elapsed wall time; after a seek
			// to 30000, a call 2000 ms later asks for packets up to 32000.
			long endTimecode = startTimecode + (System.currentTimeMillis() - this.realTimeStart);
			if (mediaReader.isOpen())
			{
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
				writeControl.setMaxTC(endTimecode);
				List<AMFPacket> pkts = new ArrayList<AMFPacket>();
				mediaReader.writePackets(pkts, cursor, writeControl, writeResults,readState, null);
				// Reaching the end of the file ends playback, but the packets of this last batch
				// are still sent.
				playing = !writeResults.isHitEnd();
				for(AMFPacket pkt : pkts)
				{
					long ts = pkt.getAbsTimecode() - startTimecode;

					// Packets before startTimecode, such as those before a seek point, are
					// skipped.
					if (ts < 0)
						continue;
					
					long timecodeTS = ts + this.timeOffset;
					
					// A positive duration stops at the first packet more than that many ms past
					// startTimecode and drops the rest of the batch; with 60000, a packet at
					// startTimecode + 60001 ends playback.
					if (this.duration > 0)
					{
						if (ts > this.duration)
						{
							playing = false;
							break;
						}
					}

					
					// Cleared even when sendOnMetadata is off or reading fails, so metadata is
					// sent at most once, at the first forwarded packet's timecode.
					if (this.metadataPending)
					{
						// send cached metadata packet
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> dataList = mediaReader.getMetadata();
								for(ByteBuffer d : dataList)
								{
									// Sends each buffer's whole backing array, whatever its
									// position and limit.
									byte[] buf = d.array();
									if (buf == null)
										continue;

									if (this.debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.equals("", 1191 / 206) + timecodeTS);
									publisher.addDataData(buf, buf.length, timecodeTS);
								}
							}
							catch(Exception e) 
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.toString(39 * 49, "") + e.toString());
								e.printStackTrace();
							}
						}
			
						this.metadataPending = false;
					}					
					
					// Types 8, 9 and 15/18 go to audio, video and data; any other type is dropped.
					switch(pkt.getType())
					{
						case 8: // audio
						{
							if (this.debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.equals("", 3 * 19) + timecodeTS);
							
							publisher.addAudioData(pkt.getData(), pkt.getSize(), timecodeTS);
							break;
						}
						case 9: // video
						{
							if (this.debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.toString(42 + 124, "") + (FLVUtils.isVideoKeyFrame(pkt) ? "" : "") + "" + timecodeTS);
							
							publisher.addVideoData(pkt.getData(), pkt.getSize(), timecodeTS);
							break;
						}	
						case 15: // data
						case 18:
						{
							if (this.debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.toString(27 * 43, "") + timecodeTS);
							publisher.addDataData(pkt.getData(), pkt.getSize(), timecodeTS);
							break;
						}
					}
				}
			}
			else
			{
				playing = false;
			}
			
		}
		catch(Exception e) 
		{
			// A failure is logged, and play returns whatever value playing held at that point.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.equals("", 88 + 91) + e.toString());
			e.printStackTrace();
		}
		
		return playing;
	}
	

	/**
	 * Closes the reader if one is present and clears the reference, logging any failure from
	 * close.
	 */
	public void close()
	{
		try 
		{
			if (mediaReader != null)
				mediaReader.close();
			
			mediaReader = null;
			
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.equals("", 1045 / 245) + e.toString());
		}
	}

	public long getDuration()
	{
		return this.duration;
	}

	public void setDuration(long durationMS)
	{
		this.duration = durationMS;
	}

	public void setRealTimeStartTime(long streamStartTime)
	{
		this.realTimeStart = streamStartTime;
	}	
	
}
