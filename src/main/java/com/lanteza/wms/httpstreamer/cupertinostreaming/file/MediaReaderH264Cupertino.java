/*
 * Builds a chunk index for an MP4 H.264 file and turns each index item into a list of AMF packets
 * for a chunker. indexFile reads the track atoms into the index's codec info, bitrates and
 * duration. It then cuts the timeline at video keyframes, or into fixed-length segments when there
 * are none. fillChunk moves the reader's cursor to an item's start and collects codec-config and
 * media packets up to the item's end. Along the way it rewrites audio packet times when the track
 * timescale and the codec sample rate differ, then passes the list to a chunker that is created on
 * first use. writeDashChunk writes a packet list's video frames to a fragment file and an init
 * file on disk. indexFile and fillChunk run under the reader's lock and share the retiming state
 * kept in the fields.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderH264Cupertino extends MediaReaderH264 implements IMediaReaderCupertino
{
    /**
     * Milliseconds taken off targetChunkDuration when indexFile decides where to close a keyframe
     * chunk. With the defaults 10000 and 500, a chunk closes at the first keyframe at least 9500
     * ms after its start.
     */
    private int chunkDurationSlack = 500;
    /**
     * Chunk length in milliseconds. indexFile uses it as the keyframe split target and as the
     * exact length of segments in files without keyframes. fillChunk uses half of it in its audio
     * reseek test.
     */
    private int targetChunkDuration = 10000;
    /**
     * Largest distance in milliseconds between the requested play start and the first keyframe at
     * or after it for that keyframe to open the first chunk. Beyond this distance the keyframe
     * before the play start is used instead.
     */
    private int keyFrameTolerance = 500;
    /**
     * Passed to the chunker once, when getChunker first creates it.
     */
    private int audioGroupCount = 3;
    private LiveStreamPacketizerCupertinoChunker chunker = null;   
    /**
     * While true, loadProperties reads the settings. It is cleared after the first pass, so the
     * settings are read at most once per reader.
     */
    private boolean propertiesLoaded = true;
    /**
     * True until the first video codec config packet has been decoded once in fillChunk.
     */
    private boolean videoConfigChecked = true;
    /**
     * True until the first audio config has been handled. Either the config branch of fillChunk or
     * the MP3 path clears it, and it is never set back.
     */
    private boolean audioConfigPending = true;
    private boolean forceH264Baseline = false;
    private boolean audioTimestampDebug = false;
    /**
     * Sample rate decoded from the first AAC codec config in fillChunk. It stays -1 when no config
     * is decoded, and that keeps the AAC retiming step off.
     */
    private int audioSampleRate = -1;
    private int audioSamplesPerFrame = -1;
    private boolean mp3TimestampDebug = false;
    /**
     * Filled from the first MP3 frame header that syncs. Until then it stays -1, so the header is
     * retried on each later packet and MP3 retiming stays off.
     */
    private int mp3SampleRate = -1;
    private int mp3SamplesPerFrame = -1;
    private int mp3ObjectType = -1;    
    /**
     * Four-byte scratch buffer for the MP3 header check. It and mp3HeaderData are allocated once
     * and reused.
     */
    private byte[] mp3HeaderBytes = null;
    private MP3HeaderData mp3HeaderData = null;
    /**
     * Running retiming state kept across fillChunk calls. The last rate is the one the time base
     * was counted in, and the time base counts samples at that rate. The two mp3 fields below do
     * the same for the MP3 path.
     */
    private long lastAudioSampleRate = -1;
    private long audioTimeBase = -1;
    private long lastMp3SampleRate = -1;
    private long mp3TimeBase = -1;

    /**
     * Reads the chunking and debug settings, first from the application properties and then from
     * the HTTP streamer properties. Each read passes the current value as its default, so a later
     * key overrides an earlier one and an absent key keeps the value before it. With no
     * application context, every setting keeps its default, and the flag is still cleared.
     */
    private final void loadProperties(IHTTPStreamerCupertinoIndex httpStreamerFile)
    {
        if (propertiesLoaded)
        {
            IHTTPStreamerApplicationContext ctx = httpStreamerFile.getApplicationContext();
            if (ctx != null)
            {
	            WMSProperties props = ctx.getProperties();
	            WMSProperties hssProps = ctx.getAppInstance().getHTTPStreamerProperties();
	            
	            chunkDurationSlack = props.getPropertyInt(Base64.equals("", 3), chunkDurationSlack);
	            chunkDurationSlack = hssProps.getPropertyInt(Base64.equals("", 1357), chunkDurationSlack);
	            chunkDurationSlack = props.getPropertyInt(FileChunk.toString(109, ""), chunkDurationSlack);
	            chunkDurationSlack = hssProps.getPropertyInt(FileChunk.toString(145, ""), chunkDurationSlack);
	            keyFrameTolerance = props.getPropertyInt(FileChunk.toString(1007, ""), keyFrameTolerance);
	            keyFrameTolerance = hssProps.getPropertyInt(FileChunk.toString(3127, ""), keyFrameTolerance);
	
	            targetChunkDuration = props.getPropertyInt(FileChunk.toString(779, ""), targetChunkDuration);
	            targetChunkDuration = hssProps.getPropertyInt(Base64.equals("", 5), targetChunkDuration);
	            targetChunkDuration = props.getPropertyInt(Base64.equals("", 26), targetChunkDuration);
	            targetChunkDuration = hssProps.getPropertyInt(Base64.equals("", 133), targetChunkDuration);
	
	            audioGroupCount = props.getPropertyInt(FileChunk.toString(144, ""), audioGroupCount);
	            audioGroupCount = hssProps.getPropertyInt(Base64.equals("", 4), audioGroupCount);
	            audioGroupCount = props.getPropertyInt(Base64.equals("", -25), audioGroupCount);
	            audioGroupCount = hssProps.getPropertyInt(Base64.equals("", 1225), audioGroupCount);
	
	            forceH264Baseline = props.getPropertyBoolean(FileChunk.toString(2451, ""), forceH264Baseline);
	            forceH264Baseline = props.getPropertyBoolean(Base64.equals("", 107), forceH264Baseline);
	            forceH264Baseline = hssProps.getPropertyBoolean(Base64.equals("", 1247), forceH264Baseline);
	            forceH264Baseline = hssProps.getPropertyBoolean(FileChunk.toString(-27, ""), forceH264Baseline);
	
	            audioTimestampDebug = props.getPropertyBoolean(FileChunk.toString(53, ""), audioTimestampDebug);
	            audioTimestampDebug = hssProps.getPropertyBoolean(Base64.equals("", 5), audioTimestampDebug);
	            
	            mp3TimestampDebug = props.getPropertyBoolean(Base64.equals("", 5), mp3TimestampDebug);
	            mp3TimestampDebug = hssProps.getPropertyBoolean(FileChunk.toString(6, ""), mp3TimestampDebug);
            }
            propertiesLoaded = false;
        }
    }
    
	/**
	 * Fills the index: audio and video codec info, bitrates, duration, then the list of index
	 * items and the session file info. Everything runs under the reader's lock. Any exception is
	 * logged and swallowed, so the index may be left partly filled.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex httpStreamerFile)
	{
		loadProperties(httpStreamerFile);
		synchronized(lock)
		{
			try
			{
				// The audio codec value is stored on the index before any track data is read, so
				// it is set even when the file has no audio track.
				httpStreamerFile.setAudioCodec(audioCodec);
				QTAtommoov moovAtom = container.getMoovAtom();
                double audioDuration = 0.0, videoDuration = 0.0;
                
                QTAtomtrak audioTrackAtom = moovAtom.getAudioTrack(trackIndexAudio);
                if (audioTrackAtom != null)
                {
                    double dur = 0.0;
                    long timeScale = audioTrackAtom.getMdiaAtom().getTimescale();
                    // Track duration in seconds is the media duration divided by the media
                    // timescale. For example, 441000 ticks at a timescale of 44100 is 10 s.
                    dur = ((double)audioTrackAtom.getMdiaAtom().getDuration()) / (double)timeScale;
                    long byteCount = cursor.audioGetTotalTrackSize();
                    if (dur >= 0)
                    {
                        // Bits over seconds. For example, 160000 bytes over 10 s gives 1,280,000 /
                        // 10 = 128000.
                        double br = ((double)(byteCount * 8))/dur;
                        httpStreamerFile.setAudioBitrate((int)Math.round(br));
                        audioDuration = dur;
                    }     
                    
                	QTAtomstbl stblAtom = null;
                	
					if (audioTrackAtom != null)
					{
						stblAtom = audioTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					}
										
					if (stblAtom != null)
					{
						MediaCodecInfoAudio audioCodecInfo = httpStreamerFile.getCodecInfoAudio();
						audioCodecInfo.setCodecId(audioCodec);
						audioCodecInfo.setAudioChannels(stblAtom.getAudioChannels());
						// The track timescale is taken as the sample rate and 1024 as the samples
						// per frame. For codec 10, the decoded codec config below may replace
						// both.
						audioCodecInfo.setAudioSampleFrequency((int)audioTrackAtom.getMdiaAtom().getTimescale());
						audioCodecInfo.setAudioSamplesPerFrame(1024);
						
						// The default object type depends only on the codec value. For codec 10 it
						// is replaced by the type decoded from the config.
						if (audioCodec == 2)
						{
							audioCodecInfo.setAudioObjectType(34);
						}
						else
						{
							audioCodecInfo.setAudioObjectType(2);
						}

						AVCCData avccData = stblAtom.getAVCCData();
						if (avccData != null)
						{
							byte[] codecConfig = avccData.getAvccBytes();
							if (codecConfig != null)
							{
								audioCodecInfo.setCodecConfig(codecConfig);

								// for AAC, take object type, samples per frame, channels and sample rate from the codec configuration
								if (audioCodec == 10)
								{
									AACFrame audioFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (audioFrame != null)
									{
										audioCodecInfo.setAudioObjectType(audioFrame.getProfileObjectType());
										audioCodecInfo.setAudioSamplesPerFrame(audioFrame.getSampleCount());
										audioCodecInfo.setAudioChannels(audioFrame.getChannels());
										audioCodecInfo.setAudioSampleFrequency(audioFrame.getSampleRate());
									}
								}
							}
						}

						// Only the log message differs between the two branches. Files with more
						// than two channels or a rate above 48000 still get indexed.
						if ((audioCodecInfo.getAudioChannels() <= 2) && (audioCodecInfo.getAudioSampleFrequency() <= 48000))
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(6, "")+stream.getContextStr()+Base64.equals("", -20)+audioCodecInfo.toCodecsStr()+FileChunk.toString(6, "")+FLVUtils.audioCodecToString(audioCodecInfo.getCodecId())+Base64.equals("", 143)+audioCodecInfo.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(2107, "")+stream.getContextStr()+Base64.equals("", -61)+audioCodecInfo.toCodecsStr()+Base64.equals("", 189)+FLVUtils.audioCodecToString(audioCodecInfo.getCodecId())+FileChunk.toString(5, "")+audioCodecInfo.toString());
						}
					}
                }
                
                // Same duration and bitrate steps as for audio, using the video track and the
                // cursor's video byte total.
                QTAtomtrak videoTrackAtom = moovAtom.getVideoTrack(trackIndexVideo);
                if (videoTrackAtom != null)
                {
                    double dur = 0.0;
                    long timeScale = videoTrackAtom.getMdiaAtom().getTimescale();
                    dur = ((double)videoTrackAtom.getMdiaAtom().getDuration()) / (double)timeScale;
                    long byteCount = cursor.videoGetTotalTrackSize();
                    if (dur >= 0)
                    {
                        double br = ((double)(byteCount * 8))/dur;
                        httpStreamerFile.setVideoBitrate((int)Math.round(br));
                        videoDuration = dur;
                    }
                    
                   	QTAtomstbl stblAtom = null;
                	
					if (videoTrackAtom != null)
					{
						stblAtom = videoTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					}
                 
					if (stblAtom != null)
					{
					    AVCCData avccData = stblAtom.getAVCCData();
                        if (avccData != null)
                        {
                        	// Video codec info is filled only when the sample table has avcC data.
                        	// The codec id is then always set to 7.
                        	MediaCodecInfoVideo videoCodecInfo = httpStreamerFile.getCodecInfoVideo();
	                        videoCodecInfo.setCodecId(7);
	                        videoCodecInfo.setVideoLevel(avccData.getAvcLevel());
	                        videoCodecInfo.setVideoProfile(avccData.getAvcProfile());
	                        videoCodecInfo.setVideoWidth(stblAtom.getFrameWidth());
	                        videoCodecInfo.setVideoHeight(stblAtom.getFrameHeight());
	                        videoCodecInfo.setDisplayWidth(stblAtom.getDisplayWidth());
	                        videoCodecInfo.setDisplayHeight(stblAtom.getDisplayHeight());	                        
	                        videoCodecInfo.setFrameRate(stblAtom.getFrameRate());
	                        byte[] videoCodecConfig = avccData.getAvccBytes();
	                        if (videoCodecConfig != null)
							{
								videoCodecInfo.setCodecConfig(videoCodecConfig);
							}
	                        
	                        // baseline profile up to level 3.0
	                        if (videoCodecInfo.getVideoProfile() == 66 && videoCodecInfo.getVideoLevel() <= 30)
	                        {
	                            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals("", 122)+stream.getContextStr()+FileChunk.toString(6, "")+videoCodecInfo.toCodecsStr()+FileChunk.toString(-22, "")+videoCodecInfo.toString());  
	                        }
	                        else
	                        {
	                            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals("", 525)+stream.getContextStr()+FileChunk.toString(3, "")+videoCodecInfo.toCodecsStr()+FileChunk.toString(6, "")+videoCodecInfo.toString());
	                        }
                        }
					}
                }

				// Seconds of whichever track is longer. A missing track counts as 0.
				httpStreamerFile.setDuration(Math.max(audioDuration, videoDuration));
				
				long playStart = httpStreamerFile.getPlayStart();
				long playDuration = httpStreamerFile.getPlayDuration();
				
				// A file with at least one video keyframe is cut at keyframes. Otherwise it is cut
				// into fixed audio-only segments by time.
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				
				if (videoKeyFrameCount > 0)
				{
					// Despite their names, previousTimcode and startTimecode hold milliseconds
					// taken from sampleTime. They are what the index items and fillChunk compare
					// against cursor milliseconds.
					long previousTimcode = 0,  startTimecode = 0;
					long previousVideoSample = 0, startVideoSample = 0;
					long videoSample, sampleTimecode, sampleTime;
					boolean started = false;
					boolean done = false;
	
					int keyIndex = 0;
					int counter = 0;
	
					while(!done && keyIndex < videoKeyFrameCount)
					{
						// Keyframe entries with a negative sample are skipped.
						videoSample = cursor.getVideoKeyFrameSample(keyIndex++);
						if (videoSample >= 0)
						{
							sampleTimecode = cursor.videoSampleToTimecode(videoSample);
							sampleTime = cursor.videoTimecodeToTimeMillis(sampleTimecode);
							
							// align the first chunk with the requested play start
							if (!started && playStart > 0)
							{				
								// Keyframes before the play start are only remembered as a
								// fallback start. For example, with playStart 30000, tolerance 500
								// and keyframes at 28000 and 31000, the gap 31000 - 30000 = 1000
								// is not under 500, so the first chunk starts at 28000.
								if (sampleTime < playStart)
								{
									previousTimcode = sampleTime;
									previousVideoSample = videoSample;
									continue;
								}
								
								if (Math.abs(sampleTime - playStart) < keyFrameTolerance)
								{
									startTimecode = sampleTime;
									startVideoSample = videoSample;
								}
								else
								{
									startTimecode = previousTimcode;
									startVideoSample = previousVideoSample;
								}
							}
							// With playStart 0 or below, the first chunk starts at time 0 and
							// sample 0.
							started = true;
							
							// Past the end of the requested range, a final item is written and the
							// loop ends. Its last sample of -2 tells fillChunk to stop by time
							// rather than at a sample. Its stop is capped at the reader's
							// duration, which is in milliseconds here.
							if (playDuration > 0 && sampleTime >= (playStart + playDuration))
							{
								done = true;
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								indexItem.setIndex(++counter);
								indexItem.setStartTimecode(startTimecode);
								indexItem.setStopTimecode(Math.min((playStart + playDuration), duration));
								indexItem.setStartVideoSample(startVideoSample);      
								indexItem.setLastVideoSample(-2);
								httpStreamerFile.addIndexItem(indexItem); 
							}
							else if ((sampleTime - startTimecode) >= (targetChunkDuration - chunkDurationSlack))
							{
								// The keyframe that closes this item becomes both its exclusive
								// last sample and the start of the next item. For example, with
								// keyframes every 2000 ms and the defaults, the first item is 0 to
								// 10000 and the next starts at the keyframe at 10000.
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								indexItem.setIndex(++counter);
								indexItem.setStartTimecode(startTimecode);
								indexItem.setStopTimecode(sampleTime);
								indexItem.setStartVideoSample(startVideoSample);      
								indexItem.setLastVideoSample(videoSample);    
								httpStreamerFile.addIndexItem(indexItem);            
		
								startTimecode = sampleTime;
								startVideoSample = videoSample;
							}
						}
					}
		
					// The tail after the last split becomes one item with last sample -1. For it,
					// fillChunk reads until the cursor reaches the end of the file.
					if (done == false && videoKeyFrameCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++counter);
						indexItem.setStartTimecode(startTimecode);
						if (playDuration > 0)
						{
							indexItem.setStopTimecode(Math.min((playStart + playDuration), duration));
						}
						else
						{
							indexItem.setStopTimecode(duration);
						}
						indexItem.setStartVideoSample(startVideoSample);      
						indexItem.setLastVideoSample(-1);    
						httpStreamerFile.addIndexItem(indexItem);
					}
				}
				else
				{
			        // Without keyframes, the stream mode is 2 for codec 2 and 3 otherwise. Items
			        // get no start sample, which sends fillChunk to its time-based branch.
			        httpStreamerFile.setStreamMode(audioCodec == 2 ? 2 : 3);

					int counter = 0;
					long startTimecode = 0;
					if (playStart > 0)
					{
						startTimecode = playStart;
					}
					
					// Only the play range is cut. For example, a duration of 25000 with no play
					// start or duration gives items 0-10000, 10000-20000 and 20000-25000.
					long segmentLength, stopTimecode =  duration;
					
					if (playDuration > 0)
					{
						stopTimecode = Math.min(duration, (playStart + playDuration));
					}

					do
					{
						segmentLength = targetChunkDuration;
						
						if ((startTimecode + segmentLength) > stopTimecode)
						{
							segmentLength = stopTimecode - startTimecode;
						}
						
						// A play start at or past the stop time gives a zero or negative length,
						// so no item is added.
						if (segmentLength <= 0)
						{
							break;
						}

						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++counter);
						indexItem.setStartTimecode(startTimecode);
						indexItem.setStopTimecode(startTimecode + segmentLength);
						indexItem.setStartVideoSample(-1);      
						indexItem.setLastVideoSample(-1);
						httpStreamerFile.addIndexItem(indexItem);                  

						startTimecode += segmentLength;
					}while (startTimecode < stopTimecode);
				}
				
				IHTTPStreamerSession httpSession = httpStreamerFile.getHttpStreamerSession();
				if (httpSession != null)
				{
					// The file info takes the reader's length and its duration converted from
					// milliseconds to seconds.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(httpStreamerFile.getStreamName(), length, duration / 1000.0);
					httpSession.putFileInfo(httpStreamerFile.getStreamName(), fileInfo);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.equals("", -99)+e.toString());
			}
		}		
	}
	
	/**
	 * Creates the chunker on first call only. audioGroupCount and forceH264Baseline are copied at
	 * that moment, so settings loaded after the first chunk do not reach it.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264Baseline);
			if (forceH264Baseline)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals("", 3)+appInstance.getContextStr()+""+mediaName+Base64.equals("", 35));
			}
		}
		
		return chunker;
	}
	
    /**
     * Fills one chunk from one index item. The keyframe branch runs when startOver is false and
     * the item has a start sample. It positions the cursor and collects every sample type up to
     * the item's end. The time-based branch collects only some sample types and passes video codec
     * -1 to the chunker. Both branches end by handing the packets to the chunker.
     */
    public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer context, IHTTPStreamerCupertinoIndex httpStreamerFile, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean startOver, ID3Frames id3Frames, ID3Frames customId3Frames)
    {
        synchronized(lock)
        {	
        	try
        	{
    			LiveStreamPacketizerCupertinoChunker chunker = getChunker();

    			long startTimecode = indexItem.getStartTimecode();
    			long stopTimecode = indexItem.getStopTimecode();

    			long startVideoSample = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getStartVideoSample();
    			long lastVideoSample = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getLastVideoSample();

    			chunk.setStartTimecode(startTimecode);

    			// The chunk duration is the item's stop minus its start, both in milliseconds.
    			long duration = stopTimecode - startTimecode;
    			chunk.setDuration(duration);
    			
                if (startOver == false && startVideoSample >= 0)
                {
	    			long videoSample = cursor.getVideoSample();
	    			// When the cursor already sits on the start keyframe, it is not repositioned.
	    			// This happens when the previous item was read to its exclusive last sample,
	    			// which is this item's start.
	    			if (videoSample != startVideoSample)
	    			{
	    				long videoSampleTimecode, videoTimecode, audioSampleTimecode, dataSampleTimecode;
	    				long audioTimecode, dataTimecode;
	    				long videoTimeStart, audioSampleStart, dataSampleStart;
	
	    				// The keyframe's sample is turned into a video timecode and then into
	    				// milliseconds. That time is then turned into the matching audio and data
	    				// timecodes and samples.
	    				videoSampleTimecode = cursor.videoSampleToTimecode(startVideoSample);
	    				videoTimecode = cursor.videoTimecodeToTimeMillis(videoSampleTimecode);
	                    audioTimecode = cursor.audioTimeMillisToTimecode(videoTimecode);
	                    audioSampleStart = cursor.audioTimecodeToSample(audioTimecode);
	                    dataTimecode = cursor.dataTimeMillisToTimecode(videoTimecode);
	                    dataSampleStart = cursor.dataTimecodeToSample(dataTimecode);
	                    videoTimeStart = videoTimecode;
	
	                    // A data sample start of -1 means there is no data to position.
	                    if (dataSampleStart >= 0)
	                    {
	                    	// advance to the first data sample at or after the keyframe time, checking at most 10 samples
	                        for(int i=0; i<10; i++)
	                        {
	                        	dataSampleTimecode = cursor.dataSampleToTimecode(dataSampleStart);
								if (cursor.dataTimecodeToTimeMillis(dataSampleTimecode) >= videoTimeStart)
								{
									break;
								}
								
	                            if (cursor.getDataSampleValid(dataSampleStart + 1))
	                            {
	                                dataSampleStart++;
	                            }
	                            else
	                            {
	                                dataSampleStart = -1;
	                                break;
	                            }
	                        }
	                    }
	                    
	                    // skip an audio sample that starts before the keyframe
	                    audioSampleTimecode = cursor.audioSampleToTimecode(audioSampleStart);
						// Audio moves forward by at most one sample, and only if the next sample
						// is valid.
						if (cursor.audioTimecodeToTimeMillis(audioSampleTimecode) < videoTimeStart && cursor.getAudioSampleValid(audioSampleStart + 1))
						{
							audioSampleStart++;
							audioSampleTimecode = cursor.audioSampleToTimecode(audioSampleStart);
						}
						
	                    // The three sample indexes become one stream position. The cursor's at-end
	                    // flags for video and audio are then reset so reading can resume after an
	                    // earlier end.
	                    H264StreamPosition streamPosition = new H264StreamPosition(audioSampleStart, startVideoSample, dataSampleStart);
	                    setStreamPosition(streamPosition);
	                    
	                    cursor.resetVideoAtEnd();
	                    cursor.resetAudioAtEnd();
	                }
    
    				List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
    				long desc;
    				long lastAudioDesc = -1;
    				long lastVideoDesc = -1;
    				
    				// The audio track timescale, compared below with the codec sample rate to
    				// decide whether audio packet times are recomputed.
    				long audioTimescale = cursor.getAudioTimescale();
    				do
    				{
    					AMFPacket amfPacket = null;
    					int type = cursor.getCurrentType();
    					long absTime = cursor.getTimeMillis();
    					// Each packet's time is on a 90 kHz clock. The two retiming steps may
    					// replace it for audio.
    					long pktTime = cursor.getTimeScaled(90000);
    					
						long sample = cursor.getSample();
						// A change in sample description between samples causes a new codec config
						// packet to be emitted before the media packet.
						desc = getSampleDesc(cursor, sample, type);

						int packetHeaderSize = 1;
						int ctsOffset = 0;  	
                        
						switch (type)
						{
							case 8:
	                            // The config packet carries a fixed first byte and the codec
	                            // config from offset 2. It takes the current sample's times.
	                            if (lastAudioDesc != desc)
	                            {
	                                byte[] codecConfig = getAudioCodecConfig(desc);
	                                if (codecConfig != null)
	                                {
	                                    amfPacket = new AMFPacket(8, 0, codecConfig.length + 2);
	                                    amfPacket.setAbsTimecode(absTime);
										CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(amfPacket, pktTime);
										packets.add(packetHolder);                                        
	
	                                    byte[] pktbuf = amfPacket.getData();
	                                    pktbuf[0] = (byte)0xAF;
	                                    System.arraycopy(codecConfig, 0, pktbuf, 2, codecConfig.length);
	                                    
	                                    // remember sample rate and samples per frame from the first AAC codec config
	                                    if (audioConfigPending)
	                                    {
	                                        AACFrame audioFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
	                                        if (audioFrame != null)
	                                        {
	                                            audioSampleRate = audioFrame.getSampleRate();
	                                            audioSamplesPerFrame = audioFrame.getSampleCount();
	                                        }
	                                        audioConfigPending = false;
	                                    }
	                                }
	
	                                lastAudioDesc = desc;
	                            }
	                            
	                            // when the track timescale differs from the codec sample rate, derive packet times from a running sample count
		        				if (audioSampleRate > 0 && audioTimescale != audioSampleRate)
		                        {
		                            // Worked example with timescale 90000, AAC at 44100 and 1024
		                            // samples per frame. The first packet at 1000 ms sets the base
		                            // to 44100. The next, at 1023 ms, predicts 45124 samples,
		                            // which is round(45124000 / 44100) = 1023 ms, a difference of
		                            // 0. The base therefore becomes 45124 and pktTime becomes
		                            // round(45124 * 90000 / 44100) = 92090. A difference above 1
		                            // ms, as after a seek, resets the base from absTime and keeps
		                            // the cursor's pktTime.
		                            if (lastAudioSampleRate != -1 && lastAudioSampleRate == audioSampleRate)
		                            {
		                                long nextTimecode = audioTimeBase + audioSamplesPerFrame;
		                                long nextTime = Math.round((nextTimecode * 1000.0) / (double)lastAudioSampleRate);
		                                int timeDiff = (int)Math.abs(nextTime - absTime);
		                                if (audioTimestampDebug)
		                                {
		                                    System.out.println(Base64.equals("", 67) + timeDiff + FileChunk.toString(4, "") + nextTime + "" + absTime + "" + lastAudioSampleRate);
		                                }
		                                if (timeDiff > 1)
		                                {
		                                    audioTimeBase = Math.round(((double)absTime * (double)lastAudioSampleRate) / 1000.0);
		                                    if (audioTimestampDebug)
		                                    {
		                                        System.out.println(Base64.equals("", 46) + audioTimeBase);
		                                    }
		                                }
		                                else
		                                {
		                                    audioTimeBase = nextTimecode;
		                                    pktTime = Math.round(audioTimeBase * 90000.0 / (double)lastAudioSampleRate);

		                                }
		                            }
		                            else
		                            {
		                                lastAudioSampleRate = audioSampleRate;
		                                audioTimeBase = Math.round(((double)absTime * (double)lastAudioSampleRate) / 1000.0);
		                            }
		                        }	        				
		                        
		        				// Codec 10 media packets get a second header byte, set to 1
		        				// further down.
		        				if (audioCodec == 10)
		            			{
		            				packetHeaderSize += 1;
		            			}
								break;
							case 9:
								// Video config packets carry a fixed first byte and the avcC bytes
								// from offset 5, matching the five-byte video media header.
								if (lastVideoDesc != desc)
								{
									byte[] codecConfig = getVideoCodecConfig(desc);
									if (codecConfig != null)
									{
										amfPacket = new AMFPacket(9, 0, codecConfig.length + 5);
	                                    amfPacket.setAbsTimecode(absTime);
										CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(amfPacket, pktTime);
										packets.add(packetHolder);

	                                    byte[] pktbuf = amfPacket.getData();
	                                    pktbuf[0] = 0x17;
	                                    System.arraycopy(codecConfig, 0, pktbuf, 5, codecConfig.length);
	                                    
	                                    // The first video config is decoded once. Exceptions are
	                                    // swallowed and the flag is cleared either way.
	                                    if (videoConfigChecked)
	                                    {      
	                                        try
	                                        {
	                                            H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(amfPacket.getData(), 5);
	                                            if (codecConfigInfo != null)
	                                            {
	                                            	
	                                            }
	                                        }
	                                        catch(Exception e) {}
	                                        videoConfigChecked = false;
	                                    }
									}

									lastVideoDesc = desc;
								}

								// Video media packets have a five-byte header. Bytes 2 to 4 hold
								// the composition time offset in milliseconds.
								packetHeaderSize += 4;
								ctsOffset = cursor.getCTTSMillis();
								break;
							default:
								break;
						}

						int packetSize = 0;
						// A sample with no read-ahead packet, or one of size 0, adds no media
						// packet, but the cursor still moves past it.
						H264ReadAheadPacket raPacket = getReadAheadPacket(type, sample);
						if (raPacket != null)
						{
							packetSize = (int)raPacket.getSize();
						}
						
						if (packetSize > 0)
						{
							amfPacket = new AMFPacket(type, 0, packetSize + packetHeaderSize);
                            amfPacket.setAbsTimecode(absTime);
							
							byte[] pktbuf = amfPacket.getData();           
							pktbuf[0] = getFirstByte(cursor);
							if (packetHeaderSize > 1)
							{
								pktbuf[1] = 1;
							}
							if (packetHeaderSize > 2)
							{
								// The offset is written as three big-endian bytes. For example, 40
								// ms gives 0x00, 0x00, 0x28.
								pktbuf[2] = (byte)(ctsOffset>>16 & 0xFF);
								pktbuf[3] = (byte)(ctsOffset>>8 & 0xFF);
								pktbuf[4] = (byte)(ctsOffset & 0xFF);
							}
							
							// The payload follows the header, so the packet size is the payload
							// size plus 1, 2 or 5.
							System.arraycopy(raPacket.getBuffer(),raPacket.boffset, pktbuf, packetHeaderSize, packetSize);                        
                            
	                        // Codec 2 audio packets of at least 5 bytes go through the MP3 path.
	                        // The four bytes after the first header byte are tested as a frame
	                        // header until one syncs.
	                        if (packetSize >= 5)
	                        {
	                        	if (type == 8 && audioCodec == 2)
	                        	{
	    	                        if (mp3SampleRate < 0)
	    	                        {
	    	                        	if (mp3HeaderBytes == null)
	    	                        	{
	    		                            mp3HeaderBytes = new byte[4];
	    		                            mp3HeaderData = new MP3HeaderData();
	    	                        	}

	    	                            System.arraycopy(amfPacket.getData(),1, mp3HeaderBytes, 0, 4);
	
	    	                            int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
	     	                            if (syncHeader != 0)
	     	                            {
	     	                                MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3HeaderData);
	     	                                mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
	     	                                mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
	     	                                mp3ObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
	     	                            }
	    	                        }
	    	                        
	    	                        if (audioConfigPending)
	    	                        {
     	                            	audioConfigPending = false;
	    	                        }
	        	                    // Same retiming as the AAC step, counted in MP3 samples per
	        	                    // frame. For example, 1152 samples at 44100 advance the
	        	                    // prediction by about 26.12 ms per frame.
	        	                    if (mp3SampleRate > 0 && audioTimescale != mp3SampleRate)
	            	                {
	                	                if (lastMp3SampleRate != -1 && lastMp3SampleRate == mp3SampleRate)
	                    	            {
	                        	            long nextTimecode = mp3TimeBase + mp3SamplesPerFrame;
	                            	        long nextTime = Math.round((nextTimecode * 1000.0) / (double)lastMp3SampleRate);                        	                            
	                                		int timeDiff = (int)Math.abs(nextTime - absTime);
	                                    	if (mp3TimestampDebug)
	                                    	{
	                                        	System.out.println(FileChunk.toString(3, "") + timeDiff + FileChunk.toString(32, "") + nextTime + "" + absTime + "" + lastMp3SampleRate + "" + audioTimescale);
	                                    	}
	                                    	if (timeDiff > 1)
	                                    	{
	                                    		mp3TimeBase = Math.round(((double)absTime * (double)lastMp3SampleRate) / 1000.0);
	                                    		if (mp3TimestampDebug)
	                                    		{
	                                    			System.out.println(Base64.equals("", 3) + mp3TimeBase);
	                                    		}
	                                    	}
	                                    	else
	                                    	{
	                                    		mp3TimeBase = nextTimecode;
	                                    		pktTime = Math.round((double)mp3TimeBase * 90000.0 / (double)lastMp3SampleRate);
	                                    	}
	                            	    }
	                            	    else
	                            	    {
	                            	    	lastMp3SampleRate = mp3SampleRate;
	                            	    	mp3TimeBase = Math.round(((double)absTime * (double)lastMp3SampleRate) / 1000.0);
	                            	    }
	            	                }
	                        	}
	                        }
							
							// The holder is created only after retiming, so it carries the final
							// pktTime.
							CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(amfPacket, pktTime);
							packets.add(packetHolder);
						}
							
						// The cursor moves forward before the end check, and the loop stops at the
						// end of the file whatever the item says.
						cursor.moveNextSample();
						
						if (cursor.isAtEnd())
						{
							break;
						}
						
						videoSample = cursor.getVideoSample();
    				}while((lastVideoSample != -2 || cursor.getTimeMillis() <= stopTimecode) && (lastVideoSample < 0 || videoSample < lastVideoSample));
    				
    				chunker.fillChunk(context, httpStreamerFile, indexItem, startOver, chunk, packets, videoCodec, audioCodec, id3Frames, customId3Frames);
                }
                else
                {
    				// Same stream-mode choice as in indexFile's no-keyframe branch.
    				chunk.setStreamMode(audioCodec == 2 ? 2 : 3);

    				// A cursor at the end counts as time 0, which is below any positive start and
    				// forces the audio reseek.
    				long videoTimecode = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();
    				long videoTimeScaledTimecode = cursor.isAtEnd() ? 0 : cursor.getTimeScaled(90000);
                    
                    // The audio cursor is moved to the start only when it lies before the chunk or
                    // at least half a chunk past its start. For example, with start 20000 and
                    // target 10000, a cursor at 20400 is kept and one at 25000 is reseeked.
                    if (videoTimecode < startTimecode || videoTimecode >= (startTimecode + targetChunkDuration / 2))
                    {
                    	long audioSampleTimecode = cursor.audioTimeMillisToTimecode(startTimecode);
                    	long audioSample = cursor.audioTimecodeToSample(audioSampleTimecode);
                        cursor.setAudioSample(audioSample);
                    }
                    
    				List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
    				
    				long desc;
    				long lastAudioDesc = -1;
					do
					{
						// Type 8 samples are always kept. Types 18 and 15 are kept unless they are
						// the onMetaData sample, and every other type is dropped. This drops video
						// samples too.
						boolean addPacket = true;
						AMFPacket amfPacket = null;
						int type = cursor.getCurrentType();
						long absTime = cursor.getTimeMillis();
						long pktTime = cursor.getTimeScaled(90000);
						long sample = cursor.getSample();
						desc = getSampleDesc(cursor, sample, type);

						int packetHeaderSize = 1;
						int ctsOffset = 0;
                            
                        if (type == 8)
                        {
                            if (lastAudioDesc != desc)
                            {
                                byte[] codecConfig = getAudioCodecConfig(desc);
                                if (codecConfig != null)
                                {
                                    amfPacket = new AMFPacket(8, 0, codecConfig.length + 2);
                                    amfPacket.setAbsTimecode(absTime);
									CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(amfPacket, pktTime);
									packets.add(packetHolder);
                                    
                                    byte[] pktbuf = amfPacket.getData();
                                    pktbuf[0] = (byte)0xAF;
                                    System.arraycopy(codecConfig, 0, pktbuf, 2, codecConfig.length);
                                    
                                    // The first decoded audio config is only logged here. Unlike
                                    // the keyframe branch, it does not set the retiming rate.
                                    if (audioConfigPending)
                                    {
                                        AACFrame audioFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
                                        if (audioFrame != null)
                                        {
                                            if ((audioFrame.getChannels() <= 2) && (audioFrame.getSampleRate() <= 48000))
                                            {
                                                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals("", 74)+stream.getContextStr()+FileChunk.toString(3, "")+audioFrame.toString());                                             
                                            }
                                            else
                                            {
                                                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(1881, "")+stream.getContextStr()+FileChunk.toString(2013, "")+audioFrame.toString());                                             
                                            }
                                        }
                                        audioConfigPending = false;
                                    }
                                }

                                lastAudioDesc = desc;
                            }

                            if (audioCodec == 10)
                            {
                                packetHeaderSize += 1;
                            }                            
                        }
                        else if (type != 18 && type != 15)
                        {
                        	addPacket = false;
                        }
                        else if (onMetadataSample >= 0 && sample == onMetadataSample)
                        {
                            // the onMetaData sample itself is not passed on
                            addPacket = false;
                        }
                                    
                        if (addPacket)
                        {
                        	int packetSize = 0;
	
		                    H264ReadAheadPacket raPacket = getReadAheadPacket(type, sample);
		                    if (raPacket != null)
		                    {
		                        packetSize = (int)raPacket.getSize();
		                    }
	    
		                    if (packetSize > 0)
		                    {
		                        amfPacket = new AMFPacket(type, 0, packetSize + packetHeaderSize);
		                        amfPacket.setAbsTimecode(absTime);
								// Packets are added before their bytes are filled. No retiming
								// happens in this branch, so pktTime stays the cursor's value.
								CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(amfPacket, pktTime);
								packets.add(packetHolder);
		
		                        byte[] pktbuf = amfPacket.getData();           
		                        pktbuf[0] = getFirstByte(cursor);
		                        if (packetHeaderSize > 1)
		                        {
		                            pktbuf[1] = 1;
		                        }
		                        if (packetHeaderSize > 2)
								{
									pktbuf[2] = (byte)(ctsOffset>>16 & 0xFF);
									pktbuf[3] = (byte)(ctsOffset>>8 & 0xFF);
									pktbuf[4] = (byte)(ctsOffset & 0xFF);
								}
		                                                
		                        System.arraycopy(raPacket.getBuffer(),raPacket.boffset, pktbuf, packetHeaderSize, packetSize);
		                    }
                        }

                        // The loop ends at the end of the file or at the first sample whose time
                        // reaches the stop time. The first sample is always read.
                        cursor.moveNextSample();
					}while(!cursor.isAtEnd() && cursor.getTimeMillis() < stopTimecode);

    				chunker.fillChunk(context, httpStreamerFile, indexItem, startOver, chunk, packets, -1, audioCodec, id3Frames, customId3Frames);
                }
        	}
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.equals("", 5)+e.toString());
            	e.printStackTrace();
            }
        }
    }
    
    /**
     * Writes the video frames of a packet list as one fragment file plus an init file. The other
     * parameters besides the index item and the index are not read. Audio and video codec config
     * packets are left out. Exceptions are logged and printed.
     */
    public void writeDashChunk(HTTPStreamerApplicationContextCupertinoStreamer context, IHTTPStreamerCupertinoIndex httpStreamerFile, IHTTPStreamerCupertinoIndexItem indexItem, boolean startOver, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3Frames, ID3Frames customId3Frames)    
    {
    	try
        {
    		String outputPath = FileChunk.toString(5, "");

			int fileIndex = indexItem.getIndex();
		
	        long lastTime = -1;
	        // Times are moved from milliseconds to a 90 kHz timescale. For example, 2000 ms
	        // becomes 180000.
	        int baseTimeMult = 90000;
	        
			SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
			
	        for(CupertinoPacketHolder packetHolder : packets)
	        {
				AMFPacket amfPacket = packetHolder.getPacket();

				byte[] packetBytes = amfPacket.getData();
				// The payload is everything after the five-byte video header.
				int packetBytesSize = amfPacket.getSize() - 5;
				
				if (amfPacket.getType() == 9 && !FLVUtils.isVideoCodecConfig(amfPacket))
				{
					long absTime = (amfPacket.getAbsTimecode() * baseTimeMult) / 1000;
					// The composition offset is scaled the same way. For example, 40 ms becomes
					// 3600.
					int ctsOffset = (FLVUtils.getVideoTimecodeOffset(amfPacket) * baseTimeMult) / 1000;
					int frameType = FLVUtils.getFrameType(amfPacket.getFirstByte());

                	RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();
					RTPPacketFragment packetFragment = new RTPPacketFragment(packetBytes, 5, packetBytesSize);
					fragmentList.addPacketFragment(packetFragment);

		        	SmoothStreamingMediaPacket writeMediaPacket = new SmoothStreamingMediaPacket();
		        	writeMediaPacket.setType(9);
		        	writeMediaPacket.getFragmentList().addPacketFragments(fragmentList);
		        	writeMediaPacket.setTimecode(absTime);
		        	writeMediaPacket.setCTTS(ctsOffset);
		        	writeMediaPacket.setFrameType(frameType);
	                
					pendingFragment.frames.add(writeMediaPacket);
					pendingFragment.size += fragmentList.size();
					
					// The first kept frame's time starts the fragment.
					if (pendingFragment.startTime == -1)
					{
						pendingFragment.startTime = absTime;
					}
					
					lastTime = absTime;
				}
	        }
	        
	        // The duration runs from the first frame's time to the last frame's time, so the last
	        // frame's own length is not counted.
	        pendingFragment.duration = lastTime - pendingFragment.startTime;
		
			SmoothStreamingFragmentWriterContext fwc = new SmoothStreamingFragmentWriterContext();
			SmoothStreamingFragmentWriterMedia fwm = new SmoothStreamingFragmentWriterMedia();
			fwm.packets = pendingFragment.frames;
			fwm.lastTimecode = lastTime;
			fwm.writeUUID = false;
			// The media settings for the fragment: sequence number from the item index, one video
			// track at 90 kHz, and the given trun flags. Width and height stay 0 unless the codec
			// config below decodes.
			fwm.timescaleAdjust = 1;
			fwm.timescale = baseTimeMult;
			fwm.sequenceNumber = fileIndex;
			fwm.playReadySampleData = null;
			fwm.startTimecode = pendingFragment.startTime;
			fwm.duration = pendingFragment.duration;
			fwm.trunFlags = 2821;
			fwm.trackId = 1;
			fwm.trackType = 9;
			fwm.trackCodec = 7;
			fwm.trackTimescale = baseTimeMult;
			fwm.trackDuration = pendingFragment.duration;
			fwm.trackWidth = 0;
			fwm.trackHeight = 0;
			fwm.trackAVCCBytes = null;
			
            MediaCodecInfoVideo videoCodecInfo = httpStreamerFile.getCodecInfoVideo();
            if (videoCodecInfo != null)
            {
            	byte[] codecConfig = videoCodecInfo.getCodecConfig();
            	if (codecConfig != null)
            	{
            		// The avcC record is rebuilt from its SPS and PPS parts. The rebuilt bytes
            		// become the track's config, and their decoded display size becomes the track
            		// size.
            		H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
            		if (codecConfigParts != null)
            		{
                        RTPPacketCodecConfigInfo videoCodecConfigInfo = new RTPPacketCodecConfigInfo();
                    	videoCodecConfigInfo.sps = codecConfigParts.sps;
                    	videoCodecConfigInfo.ppss = new ArrayList<byte[]>();
                    	videoCodecConfigInfo.ppss.addAll(codecConfigParts.ppss);
                        byte[] rebuiltAVCCBytes = H264Utils.codecConfigInfoToAVCC(videoCodecConfigInfo, codecConfigParts.profileLevel);
                        if (rebuiltAVCCBytes != null)
                        {
            				fwm.trackAVCCBytes = rebuiltAVCCBytes;
                            
            				H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(fwm.trackAVCCBytes);
            				if (codecConfigInfo != null)
            				{
            					fwm.trackWidth = codecConfigInfo.getDisplayWidth();
            					fwm.trackHeight = codecConfigInfo.getDisplayHeight();
            				}
                        }            			
            		}
            	}
            }

			// The buffer size is fixed before writing because the sidx and trun writers take sizes
			// measured ahead. The sidx gets the byte count from its start to the buffer end, and
			// the trun gets the header overhead past the sidx end.
			int headerOverhead = SmoothStreamingFragmentWriter.getFragmentSizeDASH(fwm, false, true);
			int headerSize = headerOverhead + SmoothStreamingFragmentWriter.getMediaSize(fwm);
			byte[] fragmentBuf = new byte[headerSize];
			int bufOffset = SmoothStreamingFragmentWriter.writeAtomSTYP(fragmentBuf, 0, fwc, fwm);
			bufOffset = SmoothStreamingFragmentWriter.writeAtomSIDX(fragmentBuf, bufOffset, fwc, headerSize - bufOffset, fwm);
			int sidxEnd = bufOffset;
			bufOffset = SmoothStreamingFragmentWriter.writeStartMOOF(fragmentBuf, bufOffset, fwc);
			bufOffset = SmoothStreamingFragmentWriter.writeAtomMFHD(fragmentBuf, bufOffset, fwc, fwm);
			bufOffset = SmoothStreamingFragmentWriter.writeStartTRAF(fragmentBuf, bufOffset, fwc);
			bufOffset = SmoothStreamingFragmentWriter.writeAtomTFHD(fragmentBuf, bufOffset, fwc, fwm);
			bufOffset = SmoothStreamingFragmentWriter.writeAtomTRUNDASH(fragmentBuf, bufOffset, fwc, headerOverhead - sidxEnd, fwm);
			bufOffset = SmoothStreamingFragmentWriter.writeAtomSDTP(fragmentBuf, bufOffset, fwc, fwm);
			// Both optional atoms are skipped with the settings made above.
			if (fwm.writeUUID)
			{
				bufOffset = SmoothStreamingFragmentWriter.writeAtomUUID(fragmentBuf, bufOffset, fwc, fwm);
			}
			if (fwm.playReadySampleData != null)
			{
				bufOffset = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(fragmentBuf, bufOffset, fwc, fwm);
			}

			bufOffset = SmoothStreamingFragmentWriter.writeStopTRAF(fragmentBuf, bufOffset, fwc);
			bufOffset = SmoothStreamingFragmentWriter.writeStopMOOF(fragmentBuf, bufOffset, fwc);
			bufOffset = SmoothStreamingFragmentWriter.writeStartMDAT(fragmentBuf, bufOffset, fwc);
	        
	        // Frame payloads are copied fragment by fragment, in packet order, into the media data
	        // after the header atoms.
	        int packetCount = fwm.packets.size();
	        for(int i = 0; i < packetCount; i++)
	        {
	        	SmoothStreamingMediaPacket mediaPacket = fwm.packets.get(i);
	        	RTPPacketFragmentList fragmentList = mediaPacket.getFragmentList();
	            for(RTPPacketFragment fragment : (List<RTPPacketFragment>)(List)fragmentList.getFragments()) 
	            {
	    			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), fragmentBuf, bufOffset, fragment.getLen());
	    			bufOffset += fragment.getLen();
	            }
	        }
	        
			bufOffset = SmoothStreamingFragmentWriter.writeStopMDAT(fragmentBuf, bufOffset, fwc);
			
			// The fragment file name comes from a template with a token replaced by the item
			// index, so each index gets its own file.
			String fileName = FileChunk.toString(4, "").replace(Base64.equals("", 3), Integer.toString(fileIndex));
			File file = new File(outputPath+fileName);
			// The old file is deleted first because RandomAccessFile does not truncate. A shorter
			// new write would otherwise leave trailing old bytes.
			if (file.exists())
			{
				file.delete();
			}
			RandomAccessFile raFile = new RandomAccessFile(outputPath+fileName, FileChunk.toString(24, ""));
			raFile.write(fragmentBuf, 0, fragmentBuf.length);
			raFile.close();
			
			// The init data is written into a fixed 10240-byte buffer, so it must fit there. Only
			// the bufOffset bytes actually used are written to the file.
			fragmentBuf = new byte[1024*10];
			bufOffset = SmoothStreamingFragmentWriter.writeAtomFTYP(fragmentBuf, 0, fwc, fwm);
			bufOffset = SmoothStreamingFragmentWriter.writeStartMOOV(fragmentBuf, bufOffset, fwc);
			bufOffset = SmoothStreamingFragmentWriter.writeAtomMVHD(fragmentBuf, bufOffset, fwc, fwm);
			bufOffset = SmoothStreamingFragmentWriter.writeAtomIODS(fragmentBuf, bufOffset, fwc, fwm);
			bufOffset = SmoothStreamingFragmentWriter.writeStartMVEX(fragmentBuf, bufOffset, fwc);
			bufOffset = SmoothStreamingFragmentWriter.writeAtomTREX(fragmentBuf, bufOffset, fwc, fwm);
			bufOffset = SmoothStreamingFragmentWriter.writeStopMVEX(fragmentBuf, bufOffset, fwc);
			bufOffset = SmoothStreamingFragmentWriter.writeStartTRAK(fragmentBuf, bufOffset, fwc);
			bufOffset = SmoothStreamingFragmentWriter.writeAtomTKHD(fragmentBuf, bufOffset, fwc, fwm);
			bufOffset = SmoothStreamingFragmentWriter.writeStartMDIA(fragmentBuf, bufOffset, fwc);
			bufOffset = SmoothStreamingFragmentWriter.writeAtomMDHD(fragmentBuf, bufOffset, fwc, fwm);
			bufOffset = SmoothStreamingFragmentWriter.writeAtomHDLR(fragmentBuf, bufOffset, fwc, fwm);
			bufOffset = SmoothStreamingFragmentWriter.writeStartMINF(fragmentBuf, bufOffset, fwc);
			bufOffset = SmoothStreamingFragmentWriter.writeAtomVMHD(fragmentBuf, bufOffset, fwc, fwm);
			bufOffset = SmoothStreamingFragmentWriter.writeStartDINF(fragmentBuf, bufOffset, fwc);
			bufOffset = SmoothStreamingFragmentWriter.writeAtomDREF(fragmentBuf, bufOffset, fwc, fwm);
			bufOffset = SmoothStreamingFragmentWriter.writeStopDINF(fragmentBuf, bufOffset, fwc);
			bufOffset = SmoothStreamingFragmentWriter.writeStartSTBL(fragmentBuf, bufOffset, fwc);
			bufOffset = SmoothStreamingFragmentWriter.writeAtomSTSD(fragmentBuf, bufOffset, fwc, fwm);
			bufOffset = SmoothStreamingFragmentWriter.writeAtomSTTSEmpty(fragmentBuf, bufOffset, fwc, fwm);
			bufOffset = SmoothStreamingFragmentWriter.writeAtomSTSCEmpty(fragmentBuf, bufOffset, fwc, fwm);
			bufOffset = SmoothStreamingFragmentWriter.writeAtomSTSZEmpty(fragmentBuf, bufOffset, fwc, fwm);
			bufOffset = SmoothStreamingFragmentWriter.writeAtomSTCOEmpty(fragmentBuf, bufOffset, fwc, fwm);
			bufOffset = SmoothStreamingFragmentWriter.writeStopSTBL(fragmentBuf, bufOffset, fwc);
			bufOffset = SmoothStreamingFragmentWriter.writeStopMINF(fragmentBuf, bufOffset, fwc);
			bufOffset = SmoothStreamingFragmentWriter.writeStopMDIA(fragmentBuf, bufOffset, fwc);
			bufOffset = SmoothStreamingFragmentWriter.writeStopTRAK(fragmentBuf, bufOffset, fwc);
			bufOffset = SmoothStreamingFragmentWriter.writeStopMOOV(fragmentBuf, bufOffset, fwc);
			
			// The init file has a fixed name, so each call replaces it.
			String fileName2 = Base64.equals("", 4);
			File file2 = new File(outputPath+fileName2);
			if (file2.exists())
			{
				file2.delete();
			}
			RandomAccessFile raFile2 = new RandomAccessFile(outputPath+fileName2, Base64.equals("", 156));
			raFile2.write(fragmentBuf, 0, bufOffset);
			raFile2.close();
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.toString(6, "")+e.toString());
        	e.printStackTrace();
        }
    }
}
