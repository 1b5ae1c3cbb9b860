/*
 * Records a published stream by assembling audio, video and data packets from byte fragments,
 * storing each packet's timestamp as a delta from the previous packet of the same track, and
 * batching the packets into time-based chunks. When the buffered tracks pass the end of the
 * current chunk, the batch lists are swapped out and handed to a MediaStreamRecordWriter, which
 * runs on a single-thread executor. publish() hands over whatever remains as the final batch,
 * waits for the writer to stop running, records its duration and resets all recording state. Codec
 * ids read from each completed packet's first byte are kept under a lock so other threads can
 * query them.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Minimum chunk length in milliseconds; queueChunks raises it to the stream's buffer time when
	 * that is larger.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	
	IMediaStream stream = null;
	
	/**
	 * Packets still being assembled; each is null between packets and is sized to the full packet
	 * on its first fragment.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;

	/**
	 * Parallel lists per track: entry i of a buffer list matches entry i of its timestamp list,
	 * and for data also entry i of dataTypes.
	 */
	private List audioBuffers = new ArrayList();
	private List videoBuffers = new ArrayList();
	private List dataBuffers = new ArrayList();

	private List audioTimestamps = new ArrayList();
	private List videoTimestamps = new ArrayList();
	private List dataTimestamps = new ArrayList();

	private List dataTypes = new ArrayList();

	/**
	 * Timecode of the previous packet on each track, or -1 before the first one.
	 */
	private long lastAudioTs = -1;
	private long lastVideoTs = -1;
	private long lastDataTs = -1;

	/**
	 * Running sums of deltas; since the first delta is the timecode itself, a sum equals the
	 * track's latest timecode, e.g. timecodes 1000, 1040, 1080 give deltas 1000, 40, 40 and a sum
	 * of 1080.
	 */
	private long audioTsSum = -1;
	private long audioStartTs = -1;

	private long videoTsSum = -1;
	private long dataTsSum = -1;

	private long videoStartTs = -1;
	private long dataStartTs = -1;

	
	private int audioCount = 0;
	private int videoCount = 0;
	private int dataCount = 0;

	/**
	 * Start of the current chunk, -1 until chosen; it advances by chunkTime after each chunk is
	 * handed over.
	 */
	private long chunkStartTs = -1;
	private long minStartTs = -1;
	private boolean firstChunk = true;
	
	/**
	 * Set once the first timestamp of a track has been shifted by timestampOffset, so the shift is
	 * applied only once per recording.
	 */
	private boolean audioAdjusted = false;
	private boolean videoAdjusted = false;
	private boolean dataAdjusted = false;
	private long timestampOffset = 0;
	private long duration = 0;
	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;

	private IMediaWriter mediaWriter = null;
	
	/**
	 * publishing gates chunk handover in queueChunks; recording gates whether completed packets
	 * are kept at all.
	 */
	private boolean recording = true;
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;

	/**
	 * Guards the codec ids, which are written on the packet thread and may be read from others.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Creates the executor lazily with one core and one maximum thread, so queued writer runs
	 * execute one at a time.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3L * 1000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());

		return executor;
	}

	/**
	 * The executor reference is cleared even if shutdown throws, so the next getExecutor call
	 * builds a fresh pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.equals("", 78 + 17) + e.toString());
			}
		}

		executor = null;
	}

	/**
	 * The writer type comes from the factory using the lower-cased stream extension; the version
	 * and key-frame flags are copied at creation, so later setter calls do not affect a writer
	 * that already exists.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		String ext = stream.getExt().toLowerCase();
		IMediaWriter mediaRecorder = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
		mediaRecorder.setVersionFile(versionFile);
		mediaRecorder.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return mediaRecorder;
	}
	
	public void init()
	{
		recording = true;
	}


	/**
	 * Calling this after publish(), which clears recording, wipes the previous recording's state
	 * before the new one starts.
	 */
	public void startPublishing()
	{
		if (!recording)
			resetRecord();

		recording = true;
		publishing = true;
	}
	
	public void stopPublishing()
	{
	}

	/**
	 * Clears the batch lists, counters, timestamps and writers so the next packet starts a new
	 * recording; duration, codec ids and any partly filled packet buffers are left as they are.
	 */
	public void resetRecord()
	{
		audioBuffers = new ArrayList();
		videoBuffers = new ArrayList();
		dataBuffers = new ArrayList();
		audioTimestamps = new ArrayList();
		videoTimestamps = new ArrayList();
		dataTimestamps = new ArrayList();
		dataTypes = new ArrayList();

		lastAudioTs = -1;
		lastVideoTs = -1;
		lastDataTs = -1;
		audioTsSum = -1;
		audioStartTs = -1;
		videoTsSum = -1;
		dataTsSum = -1;
		videoStartTs = -1;
		dataStartTs = -1;


		audioCount = 0;
		videoCount = 0;
		dataCount = 0;

		chunkStartTs = -1;
		minStartTs = -1;
		firstChunk = true;
		
		audioAdjusted = false;
		videoAdjusted = false;
		dataAdjusted = false;
		timestampOffset = 0;
		
		mediaWriter = null;
		recordWriter = null;
	}
	
	/**
	 * Runs once per recording: mediaWriter stays non-null until resetRecord, and if creation fails
	 * the call logs the error, so the next call tries again while mediaWriter is still null.
	 */
	private final void ensureRecordWriter()
	{
		if (mediaWriter != null)
			return;
		
		try
		{
			mediaWriter = this.createMediaWriter(stream);
			recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
			duration = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.toString(28 - -31, "") + e.toString());
			e.printStackTrace();
		}
	}

	
	/**
	 * A buffer left over from an unfinished packet is dropped with a warning, so fragments from
	 * two packets are never mixed.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(-17 - -63, ""));
			videoBuffer = null;
		}
	}

	/**
	 * Fragments are appended until the buffer holds the declared size; the timecode passed with
	 * the final fragment is the one recorded for the packet.
	 */
	public void addVideoData(byte by[], int offset, int length, int size, long timecode)
	{
		ensureRecordWriter();
		
		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(size);

			videoBuffer.put(by, offset, length);

			if (videoBuffer.position() == size)
			{
				if (size > 0)
				{
					// The low four bits of the first byte are stored as the video codec id, e.g. a
					// first byte of 0x17 gives 7.
					int frameType = videoBuffer.get(0);
					int codecId = frameType & 0x0f;
					synchronized (codecLock)
					{
						videoCodecId = codecId;
					}
				}
				flushVideoPacket(timecode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.toString(45 - -11, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(756 / 189, ""));
			dataBuffer = null;
		}
	}
	
	/**
	 * Assembles a data packet like the other tracks, but a packet that parses as the specific pair
	 * of AMF strings checked below is turned into writer metadata instead of being recorded.
	 */
	public void addDataData(byte by[], int offset, int length, int size, long timecode)
	{
		ensureRecordWriter();
		
		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(size);

			dataBuffer.put(by, offset, length);

			// From here data.length equals size, because the backing array was allocated with
			// exactly that size.
			if (dataBuffer.position() == size)
			{
				boolean writeData = true;
				try
				{
					dataBuffer.flip();
					byte data[] = dataBuffer.array();
					int i = 0;
					if (data != null && data.length > 0)
					{
						// A leading zero byte is skipped before AMF parsing begins.
						if (data[0] == 0x00)
							i++;

						// AMF type markers: 2 = string, 3 = object, 8 = mixed array
						AMFDataList amfDataList = new AMFDataList(data, i, data.length - i);
						if (amfDataList.size() >= 3 && amfDataList.get(0).getType() == 2 && amfDataList.get(1).getType() == 2)
						{
							String d1 = amfDataList.getString(0);
							String d2 = amfDataList.getString(1);
							if (d1.equals(FileChunk.toString(25 * 5, "")) && d2.equals(FileChunk.toString(42 + 69, "")))
							{
								// A matching packet is never written as data, even if its third
								// element is neither an object nor a mixed array.
								writeData=false;
								if (amfDataList.get(2).getType() == 3)
								{
									AMFDataObj dataObj = (AMFDataObj)amfDataList.get(2);
									Iterator<String> it = dataObj.getKeys().iterator();
									while (it.hasNext())
									{
										String key = it.next();
										AMFData val = dataObj.get(key);
										if (mediaWriter!=null)
											mediaWriter.putMetaData(key, val);
									}
								}
								else if (amfDataList.get(2).getType() == 8)
								{
									AMFDataMixedArray dataObj = (AMFDataMixedArray)amfDataList.get(2);
									Iterator<String> it = dataObj.getKeys().iterator();
									while (it.hasNext())
									{
										String key = it.next();
										AMFData val = dataObj.get(key);
										if (mediaWriter!=null)
											mediaWriter.putMetaData(key, val);
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// A parse failure is logged and the packet is still flushed as ordinary data,
					// because writeData keeps its value of true.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.equals("", -16 - 37) + e.toString());
				}
				
				// don't flush onMetaData
				if (writeData)
					flushDataPacket(timecode, stream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.toString(-34 - 60, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.equals("", 21 * 53));
			audioBuffer = null;
		}
	}
	
	/**
	 * Unlike video and data, an empty fragment is allowed, so a zero-size packet completes at once
	 * without any put call.
	 */
	public void addAudioData(byte by[], int offset, int length, int size, long timecode)
	{
		ensureRecordWriter();
		
		try
		{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(size);

			if (length > 0)
				audioBuffer.put(by, offset, length);
				
			if (audioBuffer.position() == size)
			{
				if (size > 0)
				{
					int frameType = audioBuffer.get(0);
					// The high four bits of the first byte give the audio codec id, e.g. 0xAF
					// gives 10.
					int codecId = (frameType >> 4) & 0x0f;
					synchronized (codecLock)
					{
						audioCodecId = codecId;
					}
				}
				flushAudioPacket(timecode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.toString(142 / 37, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The delta is the gap since the previous video timecode, or the timecode itself for the first
	 * packet; lastVideoTs advances even when not recording, so deltas stay correct if recording
	 * resumes.
	 */
	private final void flushVideoPacket(long timecode)
	{
		boolean firstPacket = lastVideoTs == -1;
		long delta = lastVideoTs == -1 ? 0 : timecode - lastVideoTs;
		
		if (firstPacket)
			delta = timecode;

		lastVideoTs = timecode;

		if (recording)
		{
			videoBuffer.rewind();
			videoBuffers.add(videoBuffer);
			videoTimestamps.add(new Long(delta));
			
			queueChunks(-1, delta, -1);
		}
		
		videoBuffer = null;

	}
	
	/**
	 * Stores the stream's data type alongside each data packet so dataTypes stays index-aligned
	 * with the data buffers.
	 */
	private final void flushDataPacket(long timecode, int dataType)
	{
		boolean firstPacket = lastDataTs == -1;
		long delta = lastDataTs == -1 ? 0 : timecode - lastDataTs;
		
		if (firstPacket)
			delta = timecode;

		lastDataTs = timecode;
		
		if (recording )
		{
			dataBuffer.rewind();
			dataBuffers.add(dataBuffer);
			dataTimestamps.add(new Long(delta));
			dataTypes.add(new Integer(dataType));
			queueChunks(-1, -1, delta);
		}
		
		dataBuffer = null;
	}
	
	/**
	 * Mirrors flushVideoPacket: the first delta is the absolute timecode and later deltas are
	 * gaps, so the queued sum tracks the latest timecode.
	 */
	private final void flushAudioPacket(long timecode)
	{
		boolean firstPacket = lastAudioTs == -1;
		long delta = lastAudioTs == -1 ? 0 : timecode - lastAudioTs;
		
		if (firstPacket)
			delta = timecode;

		lastAudioTs = timecode;
		if (recording)
		{
			audioBuffer.rewind();
			audioBuffers.add(audioBuffer);
			audioTimestamps.add(new Long(delta));
			queueChunks(delta, -1, -1);
		}
		audioBuffer = null;
	}
	
	/**
	 * Exactly one of the three arguments is non-negative and names the track whose delta is being
	 * added; the other two are -1.
	 */
	private final void queueChunks(long audioTs, long videoTs, long dataTs)
	{
		// sanity check
		ensureRecordWriter();
	
		// E.g. a buffer time of 3000 keeps 5000 ms chunks, while a buffer time of 8000 gives 8000
		// ms chunks.
		int chunkTime = RECORD_CHUNKTIME;
		int bufferTime = stream.getBufferTime();
		
		if (chunkTime<bufferTime)
			chunkTime = bufferTime;

		if (audioTs >= 0)
		{
			audioCount++;
			if (audioStartTs == -1)
			{
				audioStartTs = audioTs;
				audioTsSum = audioTs;
			}
			else
				audioTsSum += audioTs;
		}
		else if (videoTs >= 0)
		{
			videoCount++;
			if (videoStartTs == -1)
			{
				videoStartTs = videoTs;
				videoTsSum = videoTs;
			}
			else
				videoTsSum += videoTs;
		}
		else if (dataTs >= 0)
		{
			dataCount++;
			if (dataStartTs == -1)
			{
				dataStartTs = dataTs;
				dataTsSum = dataTs;
			}
			else
				dataTsSum += dataTs;
		}

		// Once all three tracks have packets, the chunk starts at the earliest of their first
		// timecodes.
		if (chunkStartTs == -1 && (audioCount>0 && videoCount>0  && dataCount>0))
			chunkStartTs = Math.min(Math.min(audioStartTs, videoStartTs), dataStartTs);
		
		// Without all three tracks, a single track can set the start only after its timeline runs
		// past one chunk, e.g. audio starting at 1000 with 5000 ms chunks sets chunkStartTs once
		// its sum exceeds 6000.
		if (chunkStartTs == -1)
		{
			// Only the first packet type that has been received (audio, then video, then data) decides the start of the range.
			if (audioCount>0)
			{
				if (audioTsSum>(audioStartTs+chunkTime))
					chunkStartTs = audioStartTs;
			}
			else if (videoCount>0)
			{
				if (videoTsSum>(videoStartTs+chunkTime))
					chunkStartTs = videoStartTs;
			}
			else if (dataCount>0)
			{
				if (dataTsSum>(dataStartTs+chunkTime))
					chunkStartTs = dataStartTs;
			}
		}

		if (publishing && chunkStartTs >= 0)
		{
			// A track with no packets counts as Long.MAX_VALUE, so it never holds back the
			// handover.
			long cTs1 = (audioCount>0)?audioTsSum:Long.MAX_VALUE;
			long cTs2 = (videoCount>0)?videoTsSum:Long.MAX_VALUE;
			long cTs3 = (dataCount>0)?dataTsSum:Long.MAX_VALUE;
			
			// Handover waits until both the audio and video timelines reach the chunk end, e.g.
			// chunkStartTs 1000 and chunkTime 5000 require both sums to be at least 6000.
			if (Math.min(cTs1, cTs2) >= (chunkStartTs+chunkTime) )
			{
				int audioSize = audioTimestamps.size();
				int videoSize = videoTimestamps.size();
				int dataSize = dataTimestamps.size();
				
				// adjust timestamps from the first packet of the stream
				if(firstChunk)
				{
					long ats = (audioCount>0)?audioStartTs:Long.MAX_VALUE;
					long vts = (videoCount>0)?videoStartTs:Long.MAX_VALUE;
					long dts = (dataCount>0)?dataStartTs:Long.MAX_VALUE;
					
					// Earliest first timecode across the tracks that have packets, used below to
					// place each delta against the chunk end.
					minStartTs = Math.min(ats,Math.min(vts,dts));
					
					// The offset returned for the first batch is kept so a track whose first
					// packet arrives in a later batch gets the same shift.
					timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
					audioAdjusted = (audioSize>0);
					videoAdjusted = (videoSize>0);
					dataAdjusted = (dataSize>0);
				}
				
				if (!audioAdjusted && audioSize>0)
				{					
					long ts = ((Long)audioTimestamps.get(0)).longValue();
					audioTimestamps.set(0, new Long(ts-timestampOffset));
					audioAdjusted = true;
				}				
				if (!videoAdjusted && videoSize>0)
				{					
					long ts = ((Long)videoTimestamps.get(0)).longValue();
					videoTimestamps.set(0, new Long(ts-timestampOffset));
					videoAdjusted = true;
				}
				if (!dataAdjusted && dataSize>0)
				{					
					long ts = ((Long)dataTimestamps.get(0)).longValue();
					dataTimestamps.set(0, new Long(ts-timestampOffset));
					dataAdjusted = true;
				}

				// The current lists are taken as the batch and replaced with empty ones, so the
				// writer owns the batch while new packets go into fresh lists.
				List recorder_audioBuffers = audioBuffers;
				List recorder_videoBuffers = videoBuffers;
				List recorder_dataBuffers = dataBuffers;
				List recorder_audioTimestamps = audioTimestamps;
				List recorder_videoTimestamps = videoTimestamps;
				List recorder_dataTimestamps = dataTimestamps;
				List recorder_dataTypes = dataTypes;
				
				audioBuffers = new ArrayList();
				videoBuffers = new ArrayList();
				dataBuffers = new ArrayList();
				audioTimestamps = new ArrayList();
				videoTimestamps = new ArrayList();
				dataTimestamps = new ArrayList();
				dataTypes = new ArrayList();
	
				AMFDataList onMetaData = null;
				AMFDataMixedArray metaData = null;
				
				// move packets at or past the end of this chunk into the next chunk
				ListIterator tsListIter = recorder_audioTimestamps.listIterator(recorder_audioTimestamps.size());
				ListIterator bufListIter = recorder_audioBuffers.listIterator(recorder_audioBuffers.size());
				while(tsListIter.hasPrevious() && bufListIter.hasPrevious())
				{
					Object ts = tsListIter.previous();
					Object buf = bufListIter.previous();
					
					long tsval = ((Long)ts).longValue();
					
					if((minStartTs+tsval) >= (chunkStartTs+chunkTime))
					{
						audioTimestamps.add(0,ts);
						audioBuffers.add(0,buf);
						tsListIter.remove();
						bufListIter.remove();
					}
					else
					{
						break;
					}
				}
				tsListIter = recorder_videoTimestamps.listIterator(recorder_videoTimestamps.size());
				bufListIter = recorder_videoBuffers.listIterator(recorder_videoBuffers.size());
				while(tsListIter.hasPrevious() && bufListIter.hasPrevious())
				{
					Object ts = tsListIter.previous();
					Object buf = bufListIter.previous();

					long tsval = ((Long)ts).longValue();
					
					if((minStartTs+tsval) >= (chunkStartTs+chunkTime))
					{
						videoTimestamps.add(0,ts);
						videoBuffers.add(0,buf);
						tsListIter.remove();
						bufListIter.remove();
					}
					else
					{
						break;
					}
				}
				
				tsListIter = recorder_dataTimestamps.listIterator(recorder_dataTimestamps.size());
				ListIterator typesListIter = recorder_dataTypes.listIterator(recorder_dataTypes.size());
				bufListIter = recorder_dataBuffers.listIterator(recorder_dataBuffers.size());

				while(tsListIter.hasPrevious() && bufListIter.hasPrevious() && typesListIter.hasPrevious())
				{
					Object ts = tsListIter.previous();
					Object type = typesListIter.previous();
					Object buf = bufListIter.previous();

					long tsval = ((Long)ts).longValue();
					
					if((minStartTs+tsval) >= (chunkStartTs+chunkTime))
					{
						dataTimestamps.add(0,ts);
						dataTypes.add(0,type);
						dataBuffers.add(0,buf);
						tsListIter.remove();
						bufListIter.remove();
					}
					else
					{
						break;
					}
				}
				
				// Adding the batch and checking whether the writer is running happen under the
				// writer's monitor, so the batch is queued and the writer started as one step.
				if (recordWriter != null)
				{
					synchronized (recordWriter)
					{
						recordWriter.add(recorder_audioBuffers, recorder_videoBuffers, recorder_dataBuffers, recorder_audioTimestamps, recorder_videoTimestamps, recorder_dataTimestamps, recorder_dataTypes, firstChunk, false);	
						if (!recordWriter.isRunning())
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}
					}
				}

				firstChunk=false;
				// The boundary moves by one chunk length rather than to the latest timecode, so
				// the next check compares against the next fixed boundary.
				chunkStartTs += chunkTime;
			}
		}
	}
	
	/**
	 * Returns bytesRead less the bytes already held for the audio packet being assembled, e.g. 100
	 * minus a position of 60 gives 40; with no buffer it returns bytesRead unchanged.
	 */
	public int getAudioMissing(int bytesRead)
	{
		int size = bytesRead;
		if (audioBuffer != null)
			size -= audioBuffer.position();

		return size;
	}

	public int getVideoMissing(int bytesRead)
	{
		int size = bytesRead;
		if (videoBuffer != null)
			size -= videoBuffer.position();

		return size;
	}

	public int getDataMissing(int bytesRead)
	{
		int size = bytesRead;
		if (dataBuffer != null)
			size -= dataBuffer.position();

		return size;
	}

	
	/**
	 * Hands over everything still buffered as the last batch, then blocks until the writer has
	 * finished; the finally block clears the flags and resets state on every exit, including the
	 * early return.
	 */
	public void publish()
	{
		try
		{
			if (!recording || (audioCount+videoCount+dataCount) <= 0)
				return;

			ensureRecordWriter();	
			
			if (recordWriter != null)
			{
				synchronized (recordWriter)
				{
					int audioSize = audioTimestamps.size();
					int videoSize = videoTimestamps.size();
					int dataSize = dataTimestamps.size();
					
					// adjust timestamps from the first packet of the stream
					if(firstChunk && (audioSize+videoSize+dataSize)>0)
					{
						long ats = (audioCount>0)?audioStartTs:Long.MAX_VALUE;
						long vts = (videoCount>0)?videoStartTs:Long.MAX_VALUE;
						long dts = (dataCount>0)?dataStartTs:Long.MAX_VALUE;
						
						minStartTs = Math.min(ats,Math.min(vts,dts));
						timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
						audioAdjusted = (audioSize>0);
						videoAdjusted = (videoSize>0);
						dataAdjusted = (dataSize>0);
					}
					
					if (!audioAdjusted && audioSize>0)
					{					
						long ts = ((Long)audioTimestamps.get(0)).longValue();
						audioTimestamps.set(0, new Long(ts-timestampOffset));
						audioAdjusted = true;
					}				
					if (!videoAdjusted && videoSize>0)
					{					
						long ts = ((Long)videoTimestamps.get(0)).longValue();
						videoTimestamps.set(0, new Long(ts-timestampOffset));
						videoAdjusted = true;
					}
					if (!dataAdjusted && dataSize>0)
					{					
						long ts = ((Long)dataTimestamps.get(0)).longValue();
						dataTimestamps.set(0, new Long(ts-timestampOffset));
						dataAdjusted = true;
					}
					
					// The final true argument marks this as the last batch, unlike the false
					// passed from queueChunks.
					recordWriter.add(audioBuffers, videoBuffers, dataBuffers, audioTimestamps, videoTimestamps, dataTimestamps, dataTypes, firstChunk, true);
					if (!recordWriter.isRunning())
					{
						recordWriter.setRunning(true);
						getExecutor().execute(recordWriter);
					}
				}

				// Waits on the writer's monitor while it reports running; the wait returns only
				// once another thread notifies on that same writer object.
				synchronized (recordWriter)
				{
					if (recordWriter.isRunning())
						recordWriter.wait();
				}
				
				shutdownExecutor();
				// The duration comes from the writer after it has finished, so getDuration and
				// length reflect the whole recording.
				duration = recordWriter.getDuration();
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.equals("", 449 / 124) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			recording = false;
			publishing = false;
			
			resetRecord();
		}
	}

	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * Only when the global format value matches the fixed string checked here are the file path,
	 * file name, file size and duration in seconds published; otherwise the size and duration
	 * values are reset to zero.
	 */
	public void updateLoggingValues()
	{
		String globalFormat = (String)WMSLoggerFactory.getGlobalLogValue(Base64.equals("", 711 / 221));
		if (globalFormat != null)
		{
			if (globalFormat.equals(FileChunk.toString(17 * 15, "")))
			{
				File fileObj = stream.getStreamFileForRead();
				String filePath = fileObj.getPath();
				WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 102 - 97), filePath);
				
				// The file name is the last part after splitting the path on the fixed separator;
				// an empty last part leaves the name value unset.
				String[] pathParts = filePath.split(Base64.equals("", 27 + 98));
				String fileName = "";
				if (pathParts.length>0)
					fileName = pathParts[pathParts.length-1];
				
				if (fileName.length()>0)
					WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 1325 / 243), fileName);
	
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(728 / 135, ""), new Long(fileObj.exists()?fileObj.length():0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(40 - 15, ""), new Double((duration / 1000.0)));
			}
			else // clear out values that don't apply
			{
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(126 + 122, ""), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 50 + 91), new Double(0));
			}
		}
	}
	
	/**
	 * Converts the millisecond duration to seconds, e.g. 90500 gives 90.5.
	 */
	public double length()
	{
		return (duration / 1000.0);
	}

	/**
	 * Returns 0 when the stream has no file or the file does not exist.
	 */
	public long size()
	{
		long size = 0;
		
		File fileObj = stream.getStreamFileForRead();
		if (fileObj != null)
			size = fileObj.exists()?fileObj.length():0;
		
		return size;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return this.waitForVideoKeyFrame;
	}
	
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * Returns -1 until a video packet has completed, unless a value was set through
	 * setVideoCodecId.
	 */
	public int getVideoCodecId()
	{
		int codecId = -1;
		synchronized (codecLock)
		{
			codecId = videoCodecId;
		}
		
		return codecId;
	}

	public int getAudioCodecId()
	{
		int codecId = -1;
		synchronized (codecLock)
		{
			codecId = audioCodecId;
		}
		
		return codecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized (codecLock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized (codecLock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
	
}
