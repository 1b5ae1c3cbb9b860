/*
 * Runs one audio output rendition of a live transcoder: it sets up a native audio encoder, queues
 * incoming work, and sends the resulting packets to one destination. Producers call
 * addEncoderFrame, addPassThroughPacket or addSorterPacket, which enqueue under the session-audio
 * lock and call runIfNeeded; run then drains the queue in bounded cycles. Decoded frames go
 * through the native encoder, and each output packet is sent as a Vorbis or AAC frame, preceded by
 * a codec config when the destination asks for one. Output goes to the session's packet sorter
 * when one exists, otherwise straight to the destination publisher under the destination lock.
 * init must come before setupEncoder, and setupEncoder before initializeEncoder, because
 * initializeEncoder uses the encoderId that setupEncoder assigns.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	// destination name
	private String destinationName = null;
	// destination and session
	private TranscoderStreamDestinationAudio streamDestinationAudio = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	// audio decoder worker, notified when an encode frame is done
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	// native encoder id
	private long encoderId = -1;
	// frame queue for incoming encode frames
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	// if encoder is disabled or pass thru
	private boolean passThrough = false;
	private boolean disabled = false;
	// audio destination values
	private int codec = -1;
	private byte[] audioPrivateData = null;
	private int channels = 0;
	private int sampleRate = 0;
	// session encode object for notifying the application
	private TranscoderSessionAudioEncode encode = null;
	// flag for audio format check
	private boolean checkAudioCodec = true;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestinationAudio)
	{
		// The base init must run first because transcodingSession is read on the following lines.
		super.init(liveStreamTranscoder);
		this.destinationName = streamDestinationAudio.getDestination().getName();
		this.sessionAudio = this.transcodingSession.getSessionAudio();
		this.sessionDestination = this.transcodingSession.getSessionDestination(destinationName);
		// The worker uses the session-audio lock instead of its own, so the queue and the encode
		// objects are guarded by the lock that other users of that session also hold.
		this.lock = this.sessionAudio.getLock();
		this.passThrough = streamDestinationAudio.isPassThrough();
		this.disabled = streamDestinationAudio.isDisable();
		this.streamDestinationAudio = streamDestinationAudio;
		this.audioDecoderWorker = this.transcodingSession.getAudioDecoderWorker();
		this.codec = streamDestinationAudio.getCodec();
		// Cached here and used by setupEncoder, logCodecInfo and the codec-config senders;
		// initializeEncoder looks the encode up again under the lock.
		this.encode = sessionAudio.getEncode(destinationName);
	}

	public void initializeEncoder(int channels, int sampleRate)
	{
		   long returnValue = 0;
	       try
	       {
				// Channels and sample rate are stored even for pass-through or disabled
				// destinations, because the send methods need sampleRate for timecodes and the
				// codec-info methods need both values.
				this.channels = channels;
				this.sampleRate = sampleRate;
	    	   if (streamDestinationAudio.isPassThrough() || streamDestinationAudio.isDisable())
	    		   return;
	           // The native setters run in a fixed order: sample rate, channels, quality, bitrate,
	           // then initialize. The first nonzero return code is logged with the destination
	           // name and stops setup, so the headers are never read.
	           returnValue = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderId, sampleRate);
	           doNativeLogging();
	           if (returnValue != 0)
	           {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("",38 - -10) + destinationName+FileChunk.toString(-3 - -8,"")+returnValue);
	               return;
	           }
	           
	           returnValue = nativeSession.audioEncoderSetChannels(nativeObj, encoderId, channels);
	           doNativeLogging();
	           if (returnValue != 0)
	           {
	        	   WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(114 + 51,"") + destinationName+ Base64.equals("",39 * 21)+returnValue);
	               return;
	           }

	           returnValue = nativeSession.audioEncoderSetQuality(nativeObj, encoderId, 1.0);
	           doNativeLogging();
	           if (returnValue != 0)
	           {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("",-47 - -6) + destinationName+Base64.equals("",3 * 29)+returnValue);
	               return;
	           }

	           returnValue = nativeSession.audioEncoderSetBitrate(nativeObj, encoderId, streamDestinationAudio.getBitrate());
	           doNativeLogging();
	           if (returnValue != 0)
	           {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(47 * 13,"") + destinationName+FileChunk.toString(84 + 99,"")+returnValue);
	               return;
	           }
     
	           returnValue = nativeSession.audioEncoderInitialize(nativeObj, encoderId);
	           doNativeLogging();
	           if (returnValue != 0)
	           {
	        	   WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(598 / 136,"") + destinationName+FileChunk.toString(117 + 8,"")+returnValue);
	               return;
	           }

	           // The native encoder fills this list with its header packets; their lengths are
	           // summed to size the private data.
	           List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
	           nativeSession.audioEncoderGetHeaders(nativeObj, encoderId, packetList);
	           doNativeLogging();
	           int headerLength = 0;
	           int headerCount = 0;
	           for(TranscoderPacket p : packetList)
	           {
	        	   	headerLength += p.len;
	        	   	headerCount++;
	           }
	           // When the encoder returns no headers, audioPrivateData stays null and the encode
	           // object is not updated.
	           if (headerLength > 0)
	           {
	        	   	// private data: 3 byte prefix (value 2, first and second header length) followed by the headers
	        	   	int offset = 3;
	               	audioPrivateData = new byte[offset  + headerLength];
	               	for(TranscoderPacket p : packetList)
	               	{
	               		System.arraycopy(p.buffer, 0, audioPrivateData, offset, (int)p.len);
	               		offset += p.len;
	               	}
	             
    				audioPrivateData[0] = 2;
    				audioPrivateData[1] = (byte) (packetList.get(0).len & 0xFF);
    				audioPrivateData[2] = (byte) (packetList.get(1).len & 0xFF);        
	               
    				// The encode object is fetched and updated under the shared lock, so the
    				// private data and the audio info are published together.
    				synchronized(lock)
    				{
    					TranscoderSessionAudioEncode encode = sessionAudio.getEncode(destinationName);
    					if (encode != null)
    					{
							encode.setAudioPrivateData(audioPrivateData);
							encode.setEncoderAudioInfo(channels, sampleRate);
    					}
    				}
	           }
	       } catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("",-30 - 50) + destinationName+FileChunk.toString(57 + 6,"") + returnValue);
	       }
	}

	public void setupEncoder()
	{
		   long returnValue = 0;
	       try
	       {
	    	   // No native encoder is created for pass-through or disabled destinations.
	    	   if (!streamDestinationAudio.isPassThrough() && !streamDestinationAudio.isDisable())
	    	   {
	    		   TranscoderLongByReference tmpEncoderId = new TranscoderLongByReference();
	    		   returnValue = nativeSession.audioEncoderAdd(nativeObj, streamDestinationAudio.getCodec(), 0, tmpEncoderId);
	    		   if (returnValue != 0)
	    		   {
	    			   WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 119 - 49) + returnValue);
	    		   }
	    		   else
	    		   {
	    			   encoderId = tmpEncoderId.value;
	    			   // Registers encoderId under the destination name for native log output;
	    			   // this happens only when the add call succeeded.
	    			   this.transcodingSession.addLogContextMap(FileChunk.toString(7 - 1,"") + encoderId, destinationName);
	    			   doNativeLogging();
	    		   }
	    	   }
	       } catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(56 + 3,"") + destinationName+Base64.equals("",10 - 7) + returnValue);
	       }

	       // Runs even after a failure or for pass-through, so the application is notified of
	       // setup for every destination.
	       encode.setSetup(true);
	       liveStreamTranscoder.notifySessionAudioEncodeSetup(encode);
	}

	private final void logCodecInfo()
	{
		// May be null before any codec config has been sent; in that case only the name and
		// bitrate lines are logged.
		MediaCodecInfoAudio audioInfo = encode.getCodecInfo();

		StringBuffer sb = new StringBuffer();
		sb.append(Base64.equals("",25 * 61) + destinationName+FileChunk.toString(95 + 45,""));
		sb.append(Base64.equals("",25 * 11) + streamDestinationAudio.getBitrate() + FileChunk.toString(9 * 61,""));
		if (audioInfo != null)
		{
			sb.append(Base64.equals("",102 + 29) + FLVUtils.audioCodecToString(audioInfo.getCodecId())+FileChunk.toString(9 - 34,""));
			// For codec ids 10 and 2 the object type is printed as an AAC profile name; other
			// codecs print the raw number.
			sb.append(Base64.equals("",35 * 41) + (audioInfo.getCodecId() == 10 || audioInfo.getCodecId() == 2 ? AACUtils.profileObjectTypeToString(audioInfo.getAudioObjectType()) : (audioInfo.getAudioObjectType() + ""))+FileChunk.toString(93 - 36,""));
			sb.append(FileChunk.toString(59 * 49,"") + audioInfo.getAudioSampleFrequency()+Base64.equals("", 314 / 48));
			sb.append(Base64.equals("", 317 / 77) + audioInfo.getAudioChannels());
		}

		// The message is written only when getAndSetLogStop returns false.
		if (!streamDestinationAudio.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + sb.toString() + "", null, Base64.equals("", 228 / 38), "", 200, liveStreamTranscoder.getStreamName());
	}

	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(sorterHolder));
			this.runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			this.runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame encoderFrame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(encoderFrame));
			this.runIfNeeded();
		}
	}

	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// An inactive worker reports no work even when frames are still queued.
			if (!active)
				return false;
			
			if (frameQueue.size() > 0)
				return true;
			return false;
		}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String destinationName)
	{
		// Only the stored name changes; sessionDestination and encode still point to the objects
		// looked up by the original name in init.
		this.destinationName = destinationName;
	}

	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean ret = false;
		try
		{		
			TranscoderPacketSorterSession sorterSession = this.transcodingSession.getPacketSorter();
			if (sorterSession != null)
			{
				// Type 8 is the FLV audio tag type; the packet becomes one fragment with its
				// absolute timecode, and the sorter orders it before publishing.
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 8, packet.getAbsTimecode());
				sorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				sorterSession.addAudioPacket(this.destinationName, sorterHolder);
			}
			else
			{
				// Without a sorter, the packet is written straight to the publisher while the
				// destination lock is held; if there is no publisher, the packet is dropped but
				// still counts as sent.
				synchronized(this.sessionDestination.getLock())
				{		
					Publisher publisher = this.sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			ret = true;
			
			// Codec-config packets are skipped so the check looks at the first real audio packet.
			// Codec 2 is MP3, and a layer below 3 only logs a warning.
			if (checkAudioCodec && !FLVUtils.isAudioCodecConfig(packet))
			{
				if (FLVUtils.getAudioCodec(packet) == 2)
				{
					int layer = FLVUtils.getAudioMP3Layer(packet);
					if (layer < 3)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(51 + 82,"") + destinationName+Base64.equals("",122 + 110) + layer+Base64.equals("",76 + 7));
					}
				}
				checkAudioCodec = false;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals("",1141 / 204) + destinationName+FileChunk.toString(1354 / 224,"") + e.toString());
		}
		return ret;
	}

	/**
	 * Replays a sorted holder to the publisher: startAudioData is given the fragment count and
	 * timecode, then each fragment is appended in order.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean ret = false;
		try
		{			
			synchronized(sessionDestination.getLock())
			{		
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startAudioData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
					for(RTPPacketFragment f : (List<RTPPacketFragment>) (List) sorterHolder.fragmentList.getFragmentsInternal())
					{
						publisher.addAudioDataInc(f.getBuffer(), f.getOffset(), f.getLen());
					}
				}
			}
			ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals("",32 + 70) + destinationName+FileChunk.toString(47 + 58,"") + e.toString());
		}
		return ret;
	}

	public boolean sendAACFrame(TranscoderPacket transcoderPacket)
	{
		return sendAACFrame(transcoderPacket, null);
	}

	public boolean sendAACFrame(TranscoderPacket transcoderPacket, byte[] codecConfig)
	{
		boolean ret = false;
		try
		{			
			// The packet must be longer than 7 bytes, the size of the ADTS header that is stripped
			// below.
			if (transcoderPacket.buffer == null || transcoderPacket.len<=0||transcoderPacket.len<=7)
				return ret;
			
			byte[] extraBuffer = null;
			int offset = 0;
			int len = 0;
			// With no codec config, the packet is a raw AAC frame: the 7-byte ADTS header is
			// skipped and the FLV tag bytes 0xAF 0x01 are put in front, where 0xA is codec 10 and
			// 0x01 marks raw AAC data. With a config, configData already holds its own tag header
			// and is sent whole from offset 0.
			if (codecConfig == null)
			{
				codecConfig = transcoderPacket.buffer;
				offset = 7;
				len = (int) (transcoderPacket.len-offset);
				
				extraBuffer = new byte[2];
				extraBuffer[0] = (byte)0xAF;
				extraBuffer[1] = (byte)0x01;
			}
			else
			{
				len = codecConfig.length;
			}
					
			// Converts a timecode counted in samples to milliseconds. For example, 88200 at 44100
			// Hz gives (882000000 + 5) / 441000 = 2000.
			long timecode = (transcoderPacket.timecode * 10000 + 5) / (sampleRate * 10);
			try
			{			
				TranscoderPacketSorterSession sorterSession = this.transcodingSession.getPacketSorter();
				if (sorterSession != null)
				{
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 8, timecode);
					if (extraBuffer != null)
						sorterHolder.addFragment(extraBuffer, 0, extraBuffer.length);
					sorterHolder.addFragment(codecConfig, offset, len);
					sorterSession.addAudioPacket(this.destinationName, sorterHolder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{		
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startAudioData(len + (extraBuffer == null ? 0 : extraBuffer.length), timecode);
							if (extraBuffer != null)
								publisher.addAudioDataInc(extraBuffer, 0, extraBuffer.length);
							publisher.addAudioDataInc(codecConfig, offset, len);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(1172 / 169,"") + destinationName+FileChunk.toString(59 * 39,"") + e.toString());
			}
			// An error caught by the inner try is only logged, so the method still returns true.
			ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals("",88 + 110) + destinationName+FileChunk.toString(285 / 90,"") + e.toString());
			e.printStackTrace();
		}
		return ret;
	}

	public boolean sendVorbisFrame(TranscoderPacket transcoderPacket)
	{
		boolean ret = false;
		try
		{			
			if (transcoderPacket.buffer == null || transcoderPacket.len<=0)
				return ret;
			// One-byte tag header whose upper four bits carry codec id 9, the Vorbis id that
			// sendVorbisCodecConfig uses.
			byte[] extraBuffer = new byte[1];
			extraBuffer[0] = (byte)0x90;

			long timecode = (transcoderPacket.timecode * 10000 + 5) / (sampleRate * 10);
			try
			{			
				TranscoderPacketSorterSession sorterSession = this.transcodingSession.getPacketSorter();
				if (sorterSession != null)
				{
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 8, timecode);
					sorterHolder.addFragment(extraBuffer, 0, extraBuffer.length);
					sorterHolder.addFragment(transcoderPacket.buffer, 0, (int) transcoderPacket.len);
					sorterSession.addAudioPacket(this.destinationName, sorterHolder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{		
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startAudioData((int)(transcoderPacket.len + extraBuffer.length), timecode);
							publisher.addAudioDataInc(extraBuffer, 0, extraBuffer.length);
							publisher.addAudioDataInc(transcoderPacket.buffer, 0, (int) transcoderPacket.len);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals("",-52 - -27) + destinationName+Base64.equals("",430 / 90) + e.toString());
			}

			ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(-27 - -37,"") + destinationName+FileChunk.toString(11 * 13,"") + e.toString());
		}
		return ret;
	}

	/**
	 * Builds codec info for codec 9 from the stored channels, sample rate and the header-based
	 * private data, then stores it on the encode object, updates the destination and notifies the
	 * application. Unlike AAC, it sends no config frame through the publisher.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket transcoderPacket)
	{
		boolean ret = false;
  		try
		{
  			MediaCodecInfoAudio audioDefn = new MediaCodecInfoAudio();
  			audioDefn.setCodecId(9);
  			audioDefn.setAudioChannels(channels);
  			audioDefn.setAudioSampleFrequency(sampleRate);
  			if (audioPrivateData != null)
  				audioDefn.setCodecConfig(audioPrivateData);

  			long timecode = (transcoderPacket.timecode * 10000 + 5) / (sampleRate * 10);
  			encode.setCodecInfo(audioDefn);
  			sessionDestination.updateEncodeCodecInfoAudio(timecode, audioDefn);
  			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(encode, audioDefn);
  			logCodecInfo();

  			ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(51 * 55,"") + destinationName+Base64.equals("",51 + 28) + e.toString());
		}
		return ret;
	}
	
	/**
	 * Returns false when the packet has no buffer or its ADTS header does not decode, so run keeps
	 * the config pending and retries it on the next packet.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket transcoderPacket)
	{
		boolean ret = false;
  		try
		{
  			if (transcoderPacket.buffer != null)
  			{
  				// The ADTS header of the first encoded packet supplies the profile and other
  				// values for the 2-byte AAC codec config.
  				AACFrame aacFrame = AACUtils.decodeFrame(transcoderPacket.buffer, 0);
  				if (aacFrame != null)
  				{
  					byte codecConfig[] = new byte[2];
  					AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
  					MediaCodecInfoAudio audioDefn = new MediaCodecInfoAudio();
  					audioDefn.setCodecId(10);
  					audioDefn.setAudioChannels(channels);
  					audioDefn.setAudioSampleFrequency(sampleRate);
  					audioDefn.setAudioObjectType(aacFrame.getProfileObjectType());
  					audioDefn.setCodecConfig(codecConfig);

  					long timecode = (transcoderPacket.timecode * 10000 + 5) / (sampleRate * 10);
  					encode.setCodecInfo(audioDefn);
  					sessionDestination.updateEncodeCodecInfoAudio(timecode, audioDefn);
  					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(encode, audioDefn);
  					logCodecInfo();

  					// Prefixes the config with 0xAF 0x00, the FLV AAC sequence-header marker, then
  					// sends it through sendAACFrame with the packet's timecode so the config
  					// precedes the frames.
  					byte[] configData = new byte[2+codecConfig.length];
  					configData[0] = (byte)0xAF;
  					configData[1] = (byte)0x00;
  					System.arraycopy(codecConfig, 0, configData, 2, codecConfig.length);
  					sendAACFrame(transcoderPacket, configData);
  					
  					ret = true;
  				}
  			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals("",15 * 39) + destinationName+Base64.equals("",48 - 45) + e.toString());
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Sets the publishing stream's audio codec id under the destination lock; nothing happens when
	 * the destination has no publisher yet.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(sessionDestination.getLock())
		{		
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishAudioCodecId(codecId);
			}
		}
	}

	public void run()
	{
		int numFramesRun = 0;
		// Read once per run; the decoded-frame counter is taken modulo this value to get a slot in
		// the decoder's frame buffer.
		long decodeTotalFrames = this.sessionAudio.getDecoderTotalFrames();

		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder currentFrame = null;
				// synchronized to fetch the next encoding frame
				synchronized(lock)
				{
					boolean exitRun = false;
					// Stops after maxCycleCount + 1 frames. For example, with maxCycleCount 10,
					// numFramesRun reaches 11 after the eleventh frame and the next check exits.
					if (!active  || numFramesRun > TranscoderWorkerAudioEncoder.this.maxCycleCount)
					{
						exitRun = true;
					}
					else
					{
						if (frameQueue.size() > 0)
						{
							currentFrame = frameQueue.remove(0);
							numFramesRun++;
						}
						else
							exitRun = true;
					}
					if (exitRun)
					{
						// isRunning is cleared under the lock before runIfNeeded is called, while
						// any frames left over from the cycle limit are still queued.
						isRunning = false;
						TranscoderWorkerAudioEncoder.this.runIfNeeded();
						break;
					}
				}
				
				if (currentFrame.encoderNextFrame != null)
				{
					boolean doEncode = true;
					if (this.disabled)
						doEncode = false;
					
					if (doEncode)
					{
						try
						{		
							// run the encoding
							List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
							// The modulo maps the decoder frame number into the buffer range; for
							// example, frame 130 with 128 total frames uses slot 2.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderId, currentFrame.encoderNextFrame.decoderNextFrame%decodeTotalFrames, packetList);
							doNativeLogging();
	
							for(TranscoderPacket p : packetList)
							{
								// While the destination still wants a codec config, one is sent
								// before any frame. If the send fails, the flag stays true and the
								// frame is skipped, so the next packet tries again.
								boolean sendPublisherConfig = this.sessionDestination.isSendPublisherCodecConfigAudio();
								if (sendPublisherConfig)
								{
									setPublishCodec(this.codec);
									switch(this.codec)
									{
										case 9:
											if (sendVorbisCodecConfig(p))
												sendPublisherConfig = false;
											break;
										case 10:
											if (sendAACCodecConfig(p))
												sendPublisherConfig = false;
											break;
										// For codecs other than 9 and 10, the flag is cleared
										// without sending a config, and the second switch sends no
										// frame either.
										default:
											sendPublisherConfig = false;
											break;
									}
									this.sessionDestination.setSendPublisherCodecConfigAudio(sendPublisherConfig);
								}
								
								if (!sendPublisherConfig)
								{
									switch(this.codec)
									{
										case 9:
											sendVorbisFrame(p);
											break;
										case 10:
											sendAACFrame(p);
											break;
									}
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.toString(21 * 45,"") + destinationName+Base64.equals("",76 + 111) + e.toString());
						}
					}
					// Runs even when the encoder is disabled or encoding threw, so the decoder
					// always gets this frame number back.
					this.audioDecoderWorker.markEncoderFrameDone(currentFrame.encoderNextFrame.decoderNextFrame);
				}
								
				if (currentFrame.packet != null)
					sendPassThroughPacket(currentFrame.packet);
				
				if (currentFrame.sorterHolder != null)
					sendSorterHolder(currentFrame.sorterHolder);
				
				// Called after every dequeued item, whatever its kind.
				this.sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.toString(58 + 14,"") + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}
}
