/*
 * Pulls a remote ShoutCast-style audio source over a network session and republishes it as a live
 * stream on the application instance. init creates and publishes a clientless stream, then
 * resolveSourceUrl parses the source URL and scheduleReconnect hands a Reconnector to the vhost
 * thread pool, which keeps trying to connect until it succeeds or is told to stop. Bytes from the
 * session arrive in onData, go into a ShoutCastDecoder, and come back through FrameReceiver, which
 * timestamps AAC and MP3 frames and writes them, plus metadata packets, into the stream. Stream
 * writes and connection state are guarded by the inherited lock, while reconnectLock coordinates
 * the Reconnector with the watchdog. doWatchdog forces a reconnect when no new packets arrive for
 * longer than streamTimeout, and stopCasting closes the session and unpublishes.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	/**
	 * Sink for decoder callbacks. Audio timestamps come from a running sample count rather than
	 * wall-clock time, so all timing state lives here. resetStream discards the instance and
	 * onData builds a new one, which is how a new session restarts timing at zero.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver 
	{
		/**
		 * True until the first frame is written. That first frame gets timecode 0 and an absolute
		 * timestamp, and every later frame gets a delta.
		 */
		boolean firstFrame = true;
		long baseTimecode = 0;
		/**
		 * Shared by the AAC and MP3 paths. It holds the samples counted since the last rebase, and
		 * the current frame is included before the conversion to milliseconds.
		 */
		long totalSamples = 0;
		long timecode = 0;
		
		int lastChannelConfig = 0;
		
		/**
		 * A value of -1 means no MP3 frame has been seen yet. After that, any difference in these
		 * three values counts as a format change.
		 */
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3TimecodeBase = 0;

		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		/**
		 * Timecode at which the current AAC format started. The sample-derived milliseconds are
		 * added on top of it.
		 */
		long aacTimecodeBase = 0;
		
		/**
		 * Remembers the MP3 parameters of the last buffered frame, so the buffer can be flushed
		 * before frames with different parameters are appended.
		 */
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;
		
		public FrameReceiver()
		{
		}
		
		/**
		 * Integer division truncates. For example, 1152 samples at 44100 Hz gives 1152000 / 44100
		 * = 26 ms. A samplesPerSecond of 0 would throw ArithmeticException.
		 */
		private final long samplesToMillis(long totalSamples,int samplesPerSecond)
		{
            return totalSamples * 1000 / samplesPerSecond;
		}

    	/**
    	 * Copies each map entry into an AMF mixed array. Four specific keys are parsed as integers
    	 * and stored as doubles, and all other keys stay strings. The list [type, array] is then
    	 * serialized into a packet of type 18 addressed to the given stream source id.
    	 */
    	private final AMFPacket createMetaDataPacket(Map params,String type,int streamSrc)
		{
			AMFDataList metaDataList = new AMFDataList();
			AMFDataMixedArray metaData = new AMFDataMixedArray();
			
			// The logger is only fetched when debug logging is enabled, so when it is disabled the
			// null check skips the per-key string building.
			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			
			if (logger != null)
				logger.debug(FileChunk.toString(4 + 107, ""));
			
			Iterator<String> iter = params.keySet().iterator();
			while(iter.hasNext()) 
			{
				String key = iter.next();
				String value = (String) params.get(key);

				if (logger != null)
					logger.debug(FileChunk.toString(19 * 31, "") + key + Base64.equals("", 118 + 36) + value);

				if (key.equals(Base64.equals("", -33 - 6)))
				{
					// A value that is not a valid integer is stored as 0 rather than dropping the
					// key.
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch (Exception e) {}
					metaData.put(key,new AMFDataItem((double)intValue));	
				}
				else if (key.equals(FileChunk.toString(-44 - 60, "")))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch (Exception e) {}
					metaData.put(key, new AMFDataItem((double)intValue));	
				}
				else if (key.equals(FileChunk.toString(111 + 118, "")))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch (Exception e){}
					metaData.put(key, new AMFDataItem((double)intValue));	
				}
				else if (key.equals(FileChunk.toString(51 + 108, "")))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch (Exception e){}
					metaData.put(key, new AMFDataItem((double)intValue));	
				}
				else
				{
					metaData.put(key, new AMFDataItem(value));	
				}				
		    }
	    	
	    	metaDataList.add(new AMFDataItem(type));
	    	metaDataList.add(metaData);
	    	
	    	byte[] data = metaDataList.serialize();
	    	int dataLen = data.length;
	    	
	    	AMFPacket metaDataPacket = new AMFPacket(18,streamSrc,dataLen);
	    	metaDataPacket.addData(data, 0, dataLen);
	    	
	    	return metaDataPacket;
		}
		
		/**
		 * Listeners are notified first, and their exceptions are logged so the stream path still
		 * runs. Under the lock, one packet stamped with the current audio timecode is stored for
		 * players that join later, and a second packet of another type is written straight into
		 * the stream as a data packet.
		 */
		public void onMetaData(Map<String, String> meta)
		{
			try
			{
				notifyMetaDataMetaData(meta);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.toString(33 * 41, "") + e.toString());
			}

			synchronized(lock)
			{
		    	IMediaStream stream = getStream();
		    	if (sendOnMetaDataEvents && stream != null)
		    	{
			    	AMFPacket metaDataPacket = createMetaDataPacket(meta, Base64.equals("", 51 * 33), stream.getSrc());
			    	// The absolute timecode lets MetaDataProvider.onStreamStart choose the newest
			    	// metadata at or before a player's join point.
			    	metaDataPacket.setAbsTimecode(timecode);
			    	metaDataPackets.add(metaDataPacket);
		    		
			    	metaDataPacket = createMetaDataPacket(meta, Base64.equals("", 43 + 98), stream.getSrc());;
			    	
				    AMFDataList metaDataList = new AMFDataList(metaDataPacket.getData());

			    	stream.setDataType(18);
			    	stream.setDataTC(timecode, true);
			    	stream.setDataSize(metaDataPacket.getSize());
			    	stream.startDataPacket();
					stream.addDataData(metaDataPacket.getData(), 0, metaDataPacket.getSize());
		    	}
			}
		}
		
		/**
		 * Only the latest header packet is kept, and it replaces any earlier one. onStreamStart
		 * sends it first to each new player, and connect() clears it for a new session.
		 */
		public void onHeaderData(Map<String, String> headerData)
		{
			try
			{
				notifyMetaDataHeaderData(headerData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.toString(1374 / 199, "") + e.toString());
			}
			
			synchronized(lock)
			{
		    	IMediaStream stream = getStream();
		    	if (sendOnMetaDataEvents && stream != null)
		    	{
		    		headerMetaDataPacket.set(createMetaDataPacket(headerData, FileChunk.toString(278 / 47, ""), stream.getSrc()));
		    	}
			}
		}

		/**
		 * Resets the audio timecode to an absolute 0. It then writes a 4-byte audio packet: bytes
		 * 0xAF and 0x00, followed by two bytes of codec config that AACUtils encodes at offset 2.
		 */
		public void onCodecConfigAAC(AACFrame aacFrame, byte[] data, long dataOffset)
		{
			synchronized(lock)
			{
		    	IMediaStream stream = getStream();
		    	if(stream != null)
		    	{
		    		stream.setAudioTC(0, true);
	
		    		int sampleRateIndex = aacFrame.getRateIndex();
		    		int channelCount = aacFrame.getChannelIndex();
		    		
		    		byte[] flvPacket = new byte[4];
		    		flvPacket[0] = (byte)0xAF;
		    		flvPacket[1] = 0x00;
		    		
		    		AACUtils.encodeAACCodecConfig(aacFrame, flvPacket, 2);

		    		stream.setAudioSize(flvPacket.length);
			    	stream.startAudioPacket();
			    	stream.addAudioData(flvPacket, 0, flvPacket.length);
		    	}
			}
		}
		
		/**
		 * Timecode example at 44100 Hz with 1024-sample frames. Frame 1 is at 0. Frame 2 has
		 * totalSamples 1024, so 23 ms and a delta of 23. Frame 3 has 2048, so 46 ms and a delta of
		 * 23. Frame 4 has 3072, so 69 ms. Because each time is computed from the cumulative total,
		 * truncation never accumulates drift.
		 */
		public void onFrameAAC(AACFrame aacFrame, byte[] data, long dataOffset)
		{
			synchronized(lock)
			{
		    	IMediaStream stream = getStream();
		    	if(stream != null)
		    	{
		    		int frameSamples = aacFrame.getSampleCount();
		    		int frequency = aacFrame.getSampleRate();
		    		int channels = aacFrame.getChannels();
		    		
		    		// The first frame records the parameters and notifies listeners once. The
		    		// comparison below is then false for that same frame.
		    		if (aacFrequency == -1)
		    		{
		    			aacFrequency = frequency;
		    			aacChannels = channels;
		    			aacSamplesPerFrame = frameSamples;

		    			notifyAACEncodeInfo(frequency, channels, frameSamples);
		    		}

		    		// On a format change, the timing is rebased: the new clock starts from the
		    		// current timecode with a zero sample count. For example, switching to 48000
		    		// Hz at 5000 ms means the next 1024-sample frame lands at 5000 + 21 = 5021 ms.
		    		if (aacFrequency != frequency || aacSamplesPerFrame != frameSamples || aacChannels != channels)
		    		{
		    			aacFrequency = frequency;
		    			aacSamplesPerFrame = frameSamples;
		    			aacChannels = channels;

		    			notifyAACEncodeInfo(frequency, channels, frameSamples);
		    			
		    			aacTimecodeBase = timecode;
		    			totalSamples = 0;
		    		}
		    		
			    	long timecodeDelta = 0;
			    	if (firstFrame)
			    	{
			    		totalSamples = 0;
			    		timecodeDelta = 0;
			    		timecode = 0;
			    	}
			    	else
			    	{	
			    		totalSamples += frameSamples;
			    		long sampleTimecode = samplesToMillis(totalSamples, frequency);	
			    		timecodeDelta = aacTimecodeBase + sampleTimecode - timecode;
			    		timecode += timecodeDelta;
			    	}
			    	
		    		stream.setAudioTC(timecodeDelta, firstFrame);

		    		byte[] flvPacket = new byte[2];
		    		flvPacket[0] = (byte)0xAF;
		    		flvPacket[1] = 0x01;
		    		
		    		// The payload drops the first 7 bytes of the frame, so the declared size is
		    		// the 2-byte prefix plus the frame size minus 7. The copy below skips the same
		    		// 7 bytes.
		    		stream.setAudioSize(flvPacket.length + aacFrame.getSize() - 7);
			    	stream.startAudioPacket();
			    	stream.addAudioData(flvPacket, 0, flvPacket.length);
			    	stream.addAudioData(data,(int)(dataOffset + 7), aacFrame.getSize() - 7);
			    	firstFrame = false;
		    	}
			}
		}
		
		/**
		 * Uses the same sample-based timecode scheme as onFrameAAC. Unlike the AAC path, the
		 * format check runs even when there is no stream. If packetBufferCount is greater than 1,
		 * frames are batched through PacketBuffer; otherwise each frame is written at once with
		 * headerData in front.
		 */
		public void onFrameMP3(int frequency, int frameSamples, int channels, byte[] data, byte[] headerData, byte[] dataData)
		{
			synchronized(lock)
			{
				if (mp3Frequency == -1)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = frameSamples;
					mp3Channels = channels;

	    			notifyMP3EncodeInfo(frequency, channels, frameSamples);
				}
				
	    		if (mp3Frequency != frequency || mp3SamplesPerFrame != frameSamples || mp3Channels != channels)
	    		{
	    			mp3Frequency = frequency;
	    			mp3SamplesPerFrame = frameSamples;
	    			mp3Channels = channels;

	    			notifyMP3EncodeInfo(frequency, channels, frameSamples);
	    			
	    			mp3TimecodeBase = timecode;
	    			totalSamples = 0;
	    		}
		    	
		    	IMediaStream stream = getStream();
		    	if(stream != null)
		    	{
			    	long timecodeDelta = 0;
			    	if (firstFrame)
			    	{
			    		totalSamples = 0;
			    		timecodeDelta = 0;
			    		timecode = 0;
			    	}
			    	else
			    	{	
			    		totalSamples += frameSamples;
			    		long sampleTimecode = samplesToMillis(totalSamples, frequency);	
			    		timecodeDelta = mp3TimecodeBase + sampleTimecode - timecode;
			    		timecode += timecodeDelta;
			    	}
			    	
			    	// Example with packetBufferCount 4: frames 1 to 4 are appended, and after
			    	// frame 4 the count reaches 4. That triggers one flushed packet carrying the
			    	// timecode of frame 1.
			    	if (packetBufferCount > 1)
			    	{
				    	if (packetBuffer == null)
				    	{
				    		packetBuffer = new PacketBuffer(packetBufferCount);
				    	}
	
			    		// Flushes the pending frames before the new frame is added, so frames with
			    		// differing MP3 parameters are never combined into one packet.
			    		if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
			    		{
			    			packetBuffer.flush(stream, headerData);
			    		}
			    		
			    		packetBuffer.setTimecode(timecode);
			    		packetBuffer.setSize(data.length + dataData.length);
			    		packetBuffer.add(data, 0, data.length);
	    				packetBuffer.add(dataData, 0, dataData.length);
	    				packetBuffer.inc();
		    	    	
	    				if (packetBuffer.count >= packetBufferCount)
	    					packetBuffer.flush(stream, headerData);
	    				
	    				// Recorded after the append, so the check above compares the next frame
	    				// against this one.
	    				packetInfo.setMP3channels(mp3Channels);
	    				packetInfo.setMP3frequency(mp3Frequency);
			    		packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
			    	}
			    	else
			    	{
			    		// Unbuffered path: the declared size is the sum of all three arrays,
			    		// written in the order header, data, dataData.
			    		stream.setAudioTC(timecodeDelta, firstFrame); 
			    		stream.setAudioSize(data.length + headerData.length + dataData.length); 
				    	stream.startAudioPacket(); 
				    	stream.addAudioData(headerData, 0, headerData.length); 
				    	stream.addAudioData(data, 0, data.length);
				    	stream.addAudioData(dataData, 0, dataData.length); 
			    	}
			    	firstFrame = false;
		    	}
			}
		}
		
		/**
		 * Reads the stream outside the lock, but only performs the trim while holding it, like
		 * every other write.
		 */
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized(lock)
				{
					stream.trim();
				}
			}
		}
	}

	/**
	 * Stays null until the first onData after a connect. connect() nulls it so that each session
	 * starts with a fresh decoder.
	 */
	private ShoutCastDecoder decoder = null;
	private FrameReceiver frameReceiver = null;
	private ShoutCastURL url = null;
	/**
	 * Set by doRedirect. When non-null, connect() uses it instead of url.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Gates every reconnect path: sessionClosed, resetConnection and the Reconnector loop.
	 */
	private boolean shouldReconnect = false;
	
	/**
	 * Guarded by reconnectLock. It ensures at most one Reconnector is queued or running, is set by
	 * scheduleReconnect, and is cleared only when a Reconnector finishes.
	 */
	private boolean reconnectScheduled = false;
	/**
	 * Guarded by reconnectLock. While it is true, the Reconnector skips its connection attempts.
	 */
	private boolean watchdogRunning = false;
	private Object reconnectLock = new Object();

	/**
	 * An atomic reference so that onStreamStart can read it without taking the lock.
	 */
	private AtomicReference headerMetaDataPacket = new AtomicReference(null);
	/**
	 * Metadata packets in the order appended, which this code relies on being ascending absolute
	 * timecode. Guarded by lock.
	 */
	private LinkedList metaDataPackets = new LinkedList();

	private String characterEncoding = FileChunk.toString(40 + 108, "");

	/**
	 * Number of MP3 frames combined per packet. Values of 1 or less write each frame directly.
	 */
	private int packetBufferCount = 4;
	private int sendInterval = 1;
	
	/**
	 * Guarded by its own monitor rather than lock. The notify methods copy the set before calling
	 * out.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	private boolean sendOnMetaDataEvents = true;
	
	/**
	 * Marks this caster as type 2 and builds the session handler around this receiver.
	 */
	public ShoutCastReceiver()
	{
		super();
		
		mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.toString(876 / 202, ""));
	}
	
	/**
	 * Order matters here. The stream is created, published and stored with setStream before
	 * resolveSourceUrl runs, because scheduleReconnect and connect() reach the vhost and
	 * connection through getStream(). Property values override the field defaults only when they
	 * are present.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String idStr, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, idStr, streamExt);
		
		streamTimeout = getProperties().getPropertyInt(FileChunk.toString(307 / 79, ""), streamTimeout);
		characterEncoding = getProperties().getPropertyStr(Base64.equals("", 100 + 124), characterEncoding);
		packetBufferCount = getProperties().getPropertyInt(Base64.equals("", 85 + 21), packetBufferCount);
		sendInterval = getProperties().getPropertyInt(FileChunk.toString(43 * 21, ""), sendInterval);

		MediaStreamMap streamMap = appInstance.getStreams();
		int streamIndex = streamMap.getNextStreamIndex();
		IMediaStream stream = streamMap.getStreamClientless(streamIndex, mediaCasterItem.getStreamType());
		
		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.equals("", 60 - -3), "", 200, null);
		
		String streamName = mediaCasterItem.idStringToName(idStr);
		boolean play = false;
		boolean record = false;
		// Keeps the append flag the new stream already has. Play and record are both false because
		// the stream is fed by this caster.
		boolean append = stream.isAppend();
		
		stream.setOpen(true);
		stream.setPlay(play);
		stream.setRecord(record);
		stream.setAppend(append);
		stream.setName(idStr);
		stream.setExt(streamExt);
		stream.setQueryStr("");
		
    	IMediaStreamMetaDataProvider metaDataProvider = new MetaDataProvider();
    	stream.setMetaDataProvider(metaDataProvider);
    	
		streamMap.notifyPlayPublish(stream);
		
    	stream.startPublishing();

		// Global log values are set before the publish log entry below, so that entry carries the
		// vhost, application and instance names.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(21 - -26, ""), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 90 - 49), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", -65 + 80), appInstance.getName());
		
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(43 * 41, ""), "", 200, idStr);
    	
		stream.notifyActionPublish(idStr, record, append);
    	
    	setStream(stream);
    	
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.toString(25 * 13, "")+packetBufferCount);

		resolveSourceUrl(streamName);
	}
	
	/**
	 * Must be called from within the lock it takes. It returns null when there is no URL or the
	 * connection fails, and the Reconnector treats null as a failed attempt. Clearing the header
	 * and metadata packets and the decoder keeps state from the previous session out of the new
	 * one.
	 */
	private final IoSession connect()
	{
		synchronized(lock)
		{
			if (url == null)
				return null;

			ShoutCastURL u = (redirectUrl == null) ? url : redirectUrl; 
			
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.toString(382 / 86, "") + u.toString());
			headerMetaDataPacket.set(null);
			metaDataPackets.clear();
			
			MediaCasterConnection mMediaCasterConnection = ((VHost)getStream().getStreams().getVHost()).getMediaCasterConnection();
			sessionHandler.setPath(u.getPathWithQuery()); 
			decoder = null;
			int connectTimeout = getMediaCasterDef().getConnectionTimeout();
			return mMediaCasterConnection.connect(sessionHandler, u.getIp(), u.getPort(), connectTimeout);
		}
	}

	private final ShoutCastURL parseUrl(String urlStr)
	{
		String ip = null;
		int port = -1;
		String path = null;
		String q = null;
		
		try
		{
			URI uri = new URI(urlStr);
			ip = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			q = uri.getQuery();
		}
		catch (Exception e)
		{
			ip = null;
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.toString(1070 / 199, "") + e.toString());
		}
		
		if (port == -1)
			port = 80;
		
		if (path == null)
			path = "";
		else if (path.length() == 0)
			path = "";
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.equals("", 53 + 126) + urlStr + FileChunk.toString(-85 + 125, "") + ip + FileChunk.toString(212 / 39, "") + port + FileChunk.toString(2 + 83, "") + path);
		
		if (ip != null)
		{
			ShoutCastURL availableUrl = new ShoutCastURL(ip, port, path);
			
			if (q != null)
				availableUrl.setQuery(q);
			
			return availableUrl;
		}
		
		return null;
	}
	
	/**
	 * The test-and-set happens under reconnectLock, while the pool submission happens outside it.
	 * Concurrent callers therefore queue only one Reconnector until that Reconnector clears the
	 * flag.
	 */
	private final void scheduleReconnect()
	{
		boolean scheduleReconnect = false;
		
		synchronized (reconnectLock)
		{
			if (!reconnectScheduled)
			{
				scheduleReconnect = true;
				reconnectScheduled = true;
			}
		}
		
		if (scheduleReconnect)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Resolves any alias first. A parseable URL enables reconnecting, schedules the first
	 * connection and returns true. An unparseable URL disables reconnecting. An unresolved alias
	 * leaves reconnecting enabled but schedules nothing, and both failure cases return false.
	 */
	private final boolean resolveSourceUrl(String streamName)
	{
		synchronized (lock)
		{
			String s = streamName;
			streamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);
			if (streamName != null)
			{
				url = parseUrl(streamName);
				if (url != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.equals("", 33 * 21) + streamName + "" + url.toString());
					shouldReconnect = true;
	
					scheduleReconnect();
					return true;
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.toString(35 * 33, ""));
					shouldReconnect = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.equals("", 56 + 2) + s);
				shouldReconnect = true;
			}
		}
		return false;
	}	

	/**
	 * Clears url and shouldReconnect first, so a running Reconnector exits at its next check and a
	 * later close of the session does not reschedule. A failure while unpublishing is logged, but
	 * the stream is still removed from the map and detached.
	 */
	private final void stopCasting()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.equals("", 7 * 45) + url);

			url = null;
			redirectUrl = null;
	    	shouldReconnect = false;
	    	
			IoSession sourceSession = getLastSession();
			if (sourceSession != null)
			{
				removeSession(sourceSession);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.toString(241 / 70, ""));
				sourceSession.close();
			}
	
			IMediaStream stream = getStream();
	        if (stream != null)
	        {
				MediaStreamMap streamMap = getAppInstance().getStreams();
				// The source index is captured here because setStream(null) comes later.
				int streamIndex = getStream().getSrc();
				
				try
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-35 - -5, ""), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(46 - 13, ""), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.equals("", -25 - 54), appInstance.getName());
					}

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(37 * 19, ""), "", 200, stream.getName());
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());  
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.equals("", 538 / 132) + e.toString());
				}
				streamMap.removeStream(streamIndex);
	        	setStream(null);
	        }
		}
	}
	
	/**
	 * Creates the decoder, and a FrameReceiver if resetStream cleared it, on the first data of a
	 * session. The buffer's backing array is used directly when array() works. Otherwise limit()
	 * bytes are copied out. Each call counts as one incoming message of bufLen bytes on both the
	 * stream and the application counters.
	 */
	public void onData(ByteBuffer data)
	{
		synchronized (lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			
			byte[] bufData = null;
			int bufLen = data.limit();
			
			try
			{
				bufData = data.array();
			}
			catch (Exception e)
			{}
			
			if (bufData == null)
			{
				bufData = new byte[data.limit()];
				data.get(bufData);
			}
		
			decoder.addData(bufData,0, bufLen);
			
			IMediaStream stream = getStream();
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(bufLen, 1);

			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(bufLen, 1);
		}
	}

	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(FileChunk.toString(996 / 200, ""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(FileChunk.toString(929 / 143, ""));
			}
		}
	}
	
	/**
	 * Called by the Reconnector before connecting. Dropping the FrameReceiver restarts frame
	 * timing with firstFrame set, and the -1 values restart the watchdog's missing-packet
	 * tracking.
	 */
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		frameReceiver = null;
		
		streamMissingTime = -1;
		streamLastSeq = -1;
	}

	public void sessionOpened(IoSession session)
	{}

	/**
	 * Only the loss of the current session triggers a reconnect, so closing a stale session cannot
	 * start a second connection loop.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.equals("", 19 * 37));

		synchronized (lock)
		{
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);

			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.toString(1129 / 210, "") + isCurrentSession + FileChunk.toString(25 - 7, "") + shouldReconnect);
			if (isCurrentSession)
			{
				if (shouldReconnect)
				{
					scheduleReconnect();
				}
			}
		}
	}

	public void shutdown(boolean isTimeout)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.equals("", 841 / 135) + url);
		stopCasting();
	}

	public void registerPlayer(IMediaStreamPlay play)
	{
		
	}

	public void unregisterPlayer(IMediaStreamPlay play)
	{
		
	}

	/**
	 * Closes the current session, if there is one, and schedules a reconnect when reconnecting is
	 * still enabled. forceReset and the watchdog reach this method.
	 */
	public void resetConnection()
	{
		synchronized (lock)
		{
			IoSession sourceSession = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.toString(651 / 165, "") + sourceSession);
			if (sourceSession != null)
			{
				removeSession(sourceSession);
				sourceSession.close();
			}
			if (shouldReconnect)
			{
				scheduleReconnect();
			}
		}
	}
	
	/**
	 * Runs on the vhost thread pool. Each pass sleeps at least 100 ms, then skips the pass while
	 * the watchdog is running. It stops when url is null, reconnecting is disabled or the stream
	 * item is no longer valid, and also after a successful connect. Every exit path clears
	 * reconnectScheduled so that a later scheduleReconnect can queue a new run.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;
		
		public Reconnector(ShoutCastReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void run()
		{
			try
			{
				resetStream();
				resetStreamTimecodes();
				setStreamRunning(false);
				
				while(true)
				{
					long time = System.currentTimeMillis();
					int delay = getReconnectDelay(time);
					delay = Math.max(delay, 100);
					
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-66 - -15, "") + delay);
					
					if (delay > 0)
						Thread.sleep(delay);
					
					synchronized (reconnectLock)
					{
						// The continue goes back to the sleep, so an attempt is only retried after
						// another delay.
						if (watchdogRunning)
							continue;
					}
					
					boolean shouldRun = getMediaCasterStreamItem().isValid();
					
					time = System.currentTimeMillis();
					setConnectLastAttempt(time);
					resetStreamTimeout();
					synchronized (lock)
					{
						if (url == null || !shouldReconnect || !shouldRun)
						{
							synchronized (reconnectLock)
							{
								reconnectScheduled = false;
							}
							break;
						}
	
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						// The lock is held through the connect call, so stopCasting and onData
						// wait until the attempt returns.
						IoSession session = connect();			
						if (session != null)
						{
							setConnectLastSuccess(time);
							addSession(session);
							synchronized (reconnectLock)
							{
								reconnectScheduled = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							break;
						}
						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.toString(53 * 31, "") + e.toString());
				synchronized (reconnectLock)
				{
					reconnectScheduled = false;
				}
			}
		}
	}
	
	@Override
	public void forceReset()
	{
		resetConnection();
	}
	
	/**
	 * Only takes effect on the next connect(). An unparseable location yields null, which makes
	 * connect() fall back to url.
	 */
	public void doRedirect(String location)
	{
		synchronized (lock)
		{
			redirectUrl = parseUrl(location); 
		}
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.toString(-21 - 28, "") + redirectUrl);
	}
	
	/**
	 * Skipped, returning false, while a reconnect is pending. Setting watchdogRunning blocks
	 * Reconnector attempts during the check, and an exception from the internal check is logged
	 * with the result left false.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized (reconnectLock)
		{
			if (reconnectScheduled)
				return false;
			watchdogRunning = true;
		}
		
		boolean streamIsHealthy = false;
		
		try
		{
			streamIsHealthy = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.toString(431 / 75, "") + e.toString());
		}
		
		synchronized (reconnectLock)
		{
			watchdogRunning = false;
		}
		return streamIsHealthy;
	}
	
	/**
	 * Sets reason 1 when the timeout is disabled, 2 when there is no session, 4 when there is no
	 * stream, 100 when packets are arriving and 101 when they are not. A missing case is an empty
	 * play list or an unchanged last sequence number. For example, with streamTimeout 12000, the
	 * first missing check at t=0 records the time, and a check at t=13000 finds 13000 > 12000 and
	 * resets. The method always returns false.
	 */
	public boolean doWatchdogInternal()
	{
		if (validateMediaCaster())
		{	
			boolean isReset = false;
			boolean streamIsHealthy = false;
	
			long curTime = System.currentTimeMillis();
			int streamTimeoutReason;
			
			if (streamTimeout <= 0)
			{
				streamTimeoutReason = 1;
			}
			else
			{
				synchronized (lock)
				{
					IoSession lastSession = getLastSession();
					if (lastSession != null)
					{
						IMediaStream stream = getStream();
						if (stream != null)
						{
							streamTimeoutReason = 100;
							
							List playPackets = stream.getPlayPackets();
							
							boolean isMissing = false;
							if (playPackets.size() == 0)
							{
								isMissing = true;
							}
							else
							{
								AMFPacket lastPacket = (AMFPacket)playPackets.get(playPackets.size() - 1);
								long curSeq = lastPacket.getSeq();
								if (curSeq != streamLastSeq)
								{
									streamLastSeq = curSeq;
								}
								else
									isMissing = true;
							}
							
							if (isMissing)
							{
								streamTimeoutReason = 101;
								if (streamMissingTime == -1)
								{
									streamMissingTime = curTime;
								}
								else
								{
									if ((curTime - streamMissingTime) > streamTimeout)
										isReset = true;
								}								
							}
							else
								streamMissingTime = -1;

							if (isReset)
							{
								if (resetMediaCaster())
								{
									setStreamRunning(false);
									setStreamTimeoutLastReset(curTime);
									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.equals("", -7 + 23) + url + Base64.equals("", 382 / 90));
									forceReset();
								}
							}
							else
							{
								if (!isMissing)
									setStreamRunning(true);								
							}
						}
						else
							streamTimeoutReason = 4;
					}
					else
						streamTimeoutReason = 2;
				}
			}
			
			setStreamTimeoutReason(streamTimeoutReason); 
			setStreamTimeoutLastTime(curTime);
		}
		return false;		
	}

	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}
	
	/**
	 * Runs when a player starts at a given timecode. It adds the header packet first, then the
	 * newest stored metadata packet whose absolute timecode is at or before that point. The scan
	 * stops at the first later packet, which relies on ascending order.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
        public void onStreamStart(List list,long timecode)
        {
        	AMFPacket headerPacket = (AMFPacket)headerMetaDataPacket.get();
        	if (headerPacket != null)
        		list.add(headerPacket);
        	
        	AMFPacket packet = null;
        	long packetTimecode = -1;
        	
        	synchronized (lock)
        	{
	        	Iterator iter = metaDataPackets.iterator();
	        	while (iter.hasNext()) 
	        	{
	        		AMFPacket p = (AMFPacket)iter.next();
	        		if (timecode < p.getAbsTimecode())
	        			break;
	        		
	        		packet = p;
	        		packetTimecode = p.getAbsTimecode();
	        	}
	        	
	        	if (packet != null)
	        	{
	        		list.add(packet);
	        		
	        		// drop packets older than ten minutes, keeping the one just sent
	        		iter = metaDataPackets.iterator();
	        		// Example: packets at 0, 300000 and 900000 with a join at 950000 send the
	        		// 900000 packet. Pruning removes 0 (diff 950000) and 300000 (diff 650000),
	        		// then stops at 900000.
	        		while (iter.hasNext()) 
	        		{
	        			packet = (AMFPacket)iter.next();
	        			long diff = timecode - packet.getAbsTimecode();
		        		if (packet.getAbsTimecode() == packetTimecode || diff <= 600000)
		        			break;
		        		
		        		iter.remove();
	        		}
	        	}
        	}
        }
	}
	
	/**
	 * Collects several MP3 frames into one audio packet. pendingTimecode is the timecode of the
	 * first frame in the current batch and lastTimecode is that of the previous flushed batch, so
	 * each flush writes the gap between batches as its delta.
	 */
	class PacketBuffer
	{
		byte[] data = null;
		int length = 0;
		int count = 0;
		long timecode = 0;
		int maxPackets = 0;
		long pendingTimecode =  -1;
		long lastTimecode =  -1;
		
		public PacketBuffer(int maxCount)
		{
			maxPackets = maxCount;
		}
		
		/**
		 * The first emitted batch is written at absolute 0. Later batches use pendingTimecode -
		 * lastTimecode, for example 104 - 0 = 104. Length and count are reset even when nothing
		 * was written.
		 */
		public void flush(IMediaStream stream, byte[] headerData)
		{
			if (this.data != null && this.length > 0)
			{
				if (lastTimecode < 0)
				{
					stream.setAudioTC(0, true);
				}
				else
				{
					stream.setAudioTC((pendingTimecode - lastTimecode), false);
				}
				lastTimecode = pendingTimecode;
				pendingTimecode = -1;
				stream.setAudioSize(headerData.length + length);
		    	stream.startAudioPacket();
		    	stream.addAudioData(headerData, 0, headerData.length);
		    	stream.addAudioData(data, 0, length);
			}
			
			length = 0;
			count = 0;				
		}
		
		/**
		 * Only the first frame after a flush sets the timecode, because flush sets pendingTimecode
		 * back to -1.
		 */
		public void setTimecode(long timecode)
		{
			if (pendingTimecode < 0)
				pendingTimecode = timecode;
		}

		public void setSize(int dataLen)
		{
			if (data == null)
			{
				// Allocated once and never grown. * binds tighter than <<, so 418-byte frames with
				// maxPackets 4 give (512 * 4) << 1 = 4096 bytes.
				data = new byte[Math.max(dataLen, 512) * maxPackets << 1];
			}
		}
		public void inc()
		{
			count++;
		}
		
		public void add(byte[] data, int offset, int dataLen)
		{
			if (this.data == null)
			{
				this.data = new byte[Math.max(dataLen, 512) * maxPackets << 1];
			}
			
			System.arraycopy(data, offset, this.data, length, dataLen);
			length += dataLen;
		}
	}

	/**
	 * Uses -1 to mean not set. isSet becomes true as soon as any MP3 or AAC frequency is recorded.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		
		public boolean isSet()
		{
			return (mp3Frequency != -1 || aacFrequency != -1);
		}

		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			return (aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels);
		}
		
		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			return (mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels);
		}

    	public int getMP3frequency() {
			return mp3Frequency;
		}

		public void setMP3frequency(int mp3Frequency) {
			this.mp3Frequency = mp3Frequency;
		}

		public int getMP3samplesPerFrame() {
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int mp3SamplesPerFrame) {
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}

		public int getMP3channels() {
			return mp3Channels;
		}

		public void setMP3channels(int mp3Channels) {
			this.mp3Channels = mp3Channels;
		}

		public int getAACfrequency() {
			return aacFrequency;
		}

		public void setAACfrequency(int aacFrequency) {
			this.aacFrequency = aacFrequency;
		}

		public int getAACsamplesPerFrame() {
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacSamplesPerFrame) {
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}

		public int getAACchannels() {
			return aacChannels;
		}

		public void setAACchannels(int aacChannels) {
			this.aacChannels = aacChannels;
		}
	}
	
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized (metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}
	
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized (metaDataListeners)
		{
			return metaDataListeners.remove(listener);
		}
	}

	/**
	 * Copies the listeners under their monitor and then calls them outside it, so a listener may
	 * add or remove listeners during its callback. An exception from a listener ends the loop and
	 * propagates to the caller.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> headerData)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		Iterator<IShoutCastMetaDataNotify> iter = listeners.iterator();
		while (iter.hasNext())
			iter.next().onHeaderData(this, headerData);
	}

	public void notifyMetaDataMetaData(Map<String, String> meta)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		Iterator<IShoutCastMetaDataNotify> iter = listeners.iterator();
		while (iter.hasNext())
			iter.next().onMetaData(this, meta);
	}

	public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		Iterator<IShoutCastMetaDataNotify> iter = listeners.iterator();
		while (iter.hasNext())
			iter.next().onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
	}

	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		Iterator<IShoutCastMetaDataNotify> iter = listeners.iterator();
		while (iter.hasNext())
			iter.next().onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
	}

	public boolean isSendOnMetaDataEvents() {
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents) {
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}
	
	/**
	 * Callers must append in ascending absolute timecode, because onStreamStart stops scanning at
	 * the first packet later than the join point.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized (lock)
		{
			metaDataPackets.add(packet);
		}
	}
	
	/**
	 * Uses the same atomic reference that onHeaderData and onStreamStart use, replacing any
	 * earlier header packet.
	 */
	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			headerMetaDataPacket.set(packet);
		}
	}
}
