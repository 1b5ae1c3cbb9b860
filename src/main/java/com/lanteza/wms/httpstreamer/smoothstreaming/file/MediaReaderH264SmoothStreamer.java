/*
 * Serves Smooth Streaming fragments from an opened H.264/MP4 file by building on the inherited
 * media reader and its shared cursor. indexEntry walks the sample tables to build the fragment
 * index: audio is cut about every audioDuration milliseconds and video at key frames. It also
 * fills the codec, size and bitrate details for each track. getAudioFragment and getVideoFragment
 * then move the cursor to a fragment's first sample and gather samples up to the next fragment's
 * start, PlayReady-encrypting them when a key is configured. createAudioFragment or
 * createVideoFragment then serializes the samples into one moof plus mdat buffer. All cursor and
 * stream-position work runs under the inherited lock, and the fragment getters read the fragment
 * lists that indexEntry stores on the entry, so indexing must come first.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Timecodes named SL here count 10000 units per millisecond, as the *10000 conversions in
 * indexEntry and getVideoFragment show, while MS values are plain milliseconds.
 */
public class MediaReaderH264SmoothStreamer extends MediaReaderH264 implements IMediaReaderSmoothStreamer {

	public static final int MINCHUNKDURATION = 10000;
	public static final int SORTBUFFERDURATION = 500;
	public static final int MAXCHUNKCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int TARGETDURATION = 10000;
	public static final int ENCODINGSLOP = 100;
	public static final int PLAYREADY_BUFFERSIZE = 2048;
	
	private int minChunkDuration=MINCHUNKDURATION;
	private int sortBufferDuration=SORTBUFFERDURATION;
	private int encodingSlop=ENCODINGSLOP;
	private int maxChunkCount=MAXCHUNKCOUNT;
	private int playlistChunkCount=PLAYLISTCHUNKCOUNT;
	private int targetDuration=TARGETDURATION;
	private int chunkCount=playlistChunkCount;
	
	/**
	 * A major version of 2 or more sends each video sample's bytes as stored (or encrypted); lower
	 * versions split samples into delimited NAL units in getVideoFragment.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 0;
	protected boolean isSmoothVideo = false;
	protected boolean isSmoothAudio = false;	
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Milliseconds a first video key frame may lie after playStart before indexEntry also adds the
	 * preceding key frame as an extra leading fragment.
	 */
	protected int playStartTolerance = 500;
	
	public MediaReaderH264SmoothStreamer()
	{
		super();
	}
	
	/**
	 * Copies the smooth track flags into the parent's open flags before delegating, so
	 * setSmoothVideo and setSmoothAudio must be called before open or the tracks are not opened.
	 */
	public void open(String ext, String filePath) 
	{
		super.openVideoTrack = this.isSmoothVideo;
		super.openAudioTrack = this.isSmoothAudio;
		super.open(ext, filePath);
		
	}

	public static final int AUDIODURATIONTARGET = 2000;
	/**
	 * Target audio fragment length in milliseconds; indexEntry starts a new audio fragment once
	 * this much time has passed since the last fragment start.
	 */
	private int audioDuration = AUDIODURATIONTARGET;
		
	/**
	 * Fills an index entry with fragment start lists and media info for its audio and video
	 * tracks. Either half is skipped, and the entry's audio or video flag cleared, when the track
	 * is missing or the entry does not want it. A play window (playStart, playDuration in ms)
	 * trims both lists, and the last fragment inside it gets an explicit endTimecode.
	 */
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		synchronized(lock)
		{
			try
			{
				long playStart = indexEntry.getPlayStart();
				long playDuration = indexEntry.getPlayDuration();
				
				QTAtommoov moov = container.getMoovAtom();
				// The PlayReady info from the moov atom is copied onto the entry whether or not
				// the file carries any.
				indexEntry.setPlayReadyMediaInfo(moov.getPlayReadyInfo());
				QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
				if (audioTrack != null && indexEntry.isAudio())
				{
					SmoothStreamingMediaInfoAudio mediaInfoAudio = indexEntry.getMediaInfoAudio();
					
					double duration = 0.0;
					
					long trackTimescale = audioTrack.getMdiaAtom().getTimescale();		
					long trackDuration = audioTrack.getMdiaAtom().getDuration();
					// Track length in seconds, used for the average bitrate: e.g. 1,000,000 audio
					// bytes over 10.0 s gives round(8,000,000 / 10.0) = 800,000 bits per second.
					duration = (double)trackDuration/(double)trackTimescale;
					long bytesTransfered = cursor.audioGetTotalTrackSize();
										
					if (duration >= 0)
						mediaInfoAudio.setAudioBitrate((int)Math.round((double)bytesTransfered * 8.0 / duration));
					// The stored track duration is in SL units; getAudioFragment falls back to it
					// as the end of the last fragment when no endTimecode was set.
					mediaInfoAudio.setAudioTrackDuration(cursor.audioTimecodeToTimeSL(trackDuration));
					
					List<SmoothStreamerIndexBaseFrag> audioFrags = new ArrayList<SmoothStreamerIndexBaseFrag>();
					indexEntry.setAudioFrags(audioFrags);
	
					long sampleCount = cursor.getAudioSampleCount();
					if (sampleCount >= 0)
					{
						long chunkStartTimecode = 0;
						long videoTimecode = 0;
						
						// With a play window, audio alignment reads the video start timecode that
						// the video section of this method stores on the shared streamer index, so
						// a video pass over that index must already have run for alignment to take
						// effect.
						if (playStart>0)
							videoTimecode = indexEntry.getStreamerIndex().getIndexVideoStartTimecode();
						else
							audioFrags.add(new SmoothStreamerIndexAudioFrag(0,0));
						
						boolean first = false;
						long firstSample = 0;
						long firstTimecode = 0;	
						long firstTimecodeMS = 0;	
						
						for(long n=0; n<sampleCount-1; n++)
						{
							long timecode = cursor.audioSampleToTimecode(n);
							long timecodeMS = cursor.audioTimecodeToTimeMillis(timecode);
							
							// Until the first kept sample, samples before the video start are
							// skipped while the most recent one is remembered as a candidate
							// start.
							if (!first && playStart > 0)
							{
								if (timecodeMS < videoTimecode)
								{
									firstSample = n;
									firstTimecode = timecode;
									firstTimecodeMS = timecodeMS;
									continue;
								}
								
								// start with the sample closest to the video start
								long nextTimecodeDiffMS = Math.abs(timecodeMS - videoTimecode);
								// Picks whichever of the last earlier sample and this sample lies
								// nearer the video start: with the video start at 1000 ms, an
								// earlier sample at 990 ms (10 ms off) beats one at 1013 ms (13 ms
								// off), and the loop index is rewound to it.
								if (Math.abs(firstTimecodeMS - videoTimecode)<nextTimecodeDiffMS)
								{
									n = firstSample;
									timecode = firstTimecode;
									timecodeMS = firstTimecodeMS;	
								}
								
								long timecodeSL = cursor.audioTimecodeToTimeSL(timecode);
								audioFrags.add(new SmoothStreamerIndexAudioFrag(timecodeSL,n));
								// Fragment boundaries are measured from the chosen start, not from
								// zero.
								chunkStartTimecode = timecodeMS;
							}
							
							first = true;
									
							// Once a sample reaches the end of the play window, the last
							// fragment's end is set to that window end converted to SL units, and
							// indexing stops.
							if (playDuration>0 && timecodeMS >= (playStart + playDuration))
							{
								if (audioFrags.size()>0)
									audioFrags.get(audioFrags.size()-1).endTimecode = (playStart + playDuration)*10000;

								break;
							}
							
							// Starts a new fragment at the first sample at least audioDuration
							// past the current start: with a 2000 ms target and samples about 23
							// ms apart, the boundary lands on the first sample at or after 2000 ms
							// from the start.
							if (timecodeMS-chunkStartTimecode >= audioDuration)
							{
								long timecodeSL = cursor.audioTimecodeToTimeSL(timecode);
								audioFrags.add(new SmoothStreamerIndexAudioFrag(timecodeSL,n));
								
								chunkStartTimecode = timecodeMS;
							}
						}
					}
				
					byte[] audioSpecificConfig = null;
					if (audioCodec == 10) // AAC
					{
						byte[] codecConfig = getAudioCodecConfig(0);
						if (codecConfig != null)
						{
							// Converts the AAC codec config into the WAVEFORMATEX bytes stored as
							// the audio's private data.
							audioSpecificConfig = AACUtils.codecConfigToWaveFormatEX(codecConfig,0,codecConfig.length);
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig,0);
							if (aacFrame!=null)
							{
								mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
								mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								// Packet size is two bytes per channel, matching the 16 bits per
								// sample set just above: stereo gives 2 << 1 = 4.
								mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels()<<1);
							}
							
							mediaInfoAudio.setAudioFourCC(Base64.equals("", 45));
							mediaInfoAudio.setAudioTag(FileChunk.toString(774/135, ""));
						}
					}
					else
					if (audioCodec == 2) // MP3
					{
						// MP3 has no stored codec config, so the cursor is walked from its current
						// position to the first audio sample of at least 4 bytes, whose frame
						// header supplies the format.
						boolean foundMP3 = false;
						do
						{
							int type = cursor.getCurrentType();
							long sample =  cursor.getSample();
							if (type == 8) // audio
							{
								int len = 0;
								H264ReadAheadPacket ra = getReadAheadPacket(type, sample);
								if (ra != null)
									len = (int)ra.getSize();
								
								if (len>=4)
								{
									byte[] buf = ra.getBuffer();
									int offset = ra.boffset;
									byte[] mp3hdr = new byte[4];
									System.arraycopy(buf, offset, mp3hdr, 0, mp3hdr.length);
									audioSpecificConfig = MP3Utils.mp3FrameToWaveFormatEX(mp3hdr);
									
									MP3HeaderData headerData = new MP3HeaderData();
									// A nonzero result means a frame header was synced; only then
									// are the sample rate and channel count decoded and set.
									int head = MP3BufferedDecoder.syncHeader((byte) 0, mp3hdr, headerData);
									if (head!=0)
									{
										MP3BufferedDecoder.decodeHeader(head, 0, headerData);
										// Every mode except single channel maps to two channels,
										// and two is also kept for an unknown mode.
										int ch = 2;
										int fs = MP3BufferedDecoder.frequency(headerData);
										
										switch(headerData.h_mode)
										{
										case 0: // stereo
											ch = 2;
											break;
										case 1: // joint stereo
											ch = 2;
											break;
										case 2: // dual channel
											ch = 2;
											break;
										case 3: // single channel
											ch = 1;
											break;
										default:
											break;
								    	}

										mediaInfoAudio.setAudioSamplingRate(fs);
										mediaInfoAudio.setAudioChannels(ch);
										mediaInfoAudio.setAudioBitsPerSample(16);
										mediaInfoAudio.setAudioPacketSize(ch<<1);
									}
									
									mediaInfoAudio.setAudioFourCC(Base64.equals("", 6));
									// The audio tag depends on the MPEG layer field of the decoded
									// header.
									mediaInfoAudio.setAudioTag(headerData.h_layer<3?Base64.equals("", 243):FileChunk.toString(5, ""));

									foundMP3 = true;
								}
							}
							cursor.moveNextSample();
							if (foundMP3)
								break;
						}
						while(!cursor.isAtEnd());
	
						// The scan moved the shared cursor, so the reader is rewound before the
						// video section or later fragment requests use it.
						rewind();
					}
											
					// Stays null when the codec is neither AAC nor MP3, or when no config or
					// usable MP3 header was found.
					mediaInfoAudio.setAudioWaveFormatEx(audioSpecificConfig);
				}
				else
					indexEntry.setAudio(false);
				
				QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
				if (videoTrack != null && indexEntry.isVideo())
				{
					SmoothStreamingMediaInfoVideo mediaInfoVideo = indexEntry.getMediaInfoVideo();
										
					QTAtomstbl stblAtom = videoTrack == null?null:videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
													
					List<SmoothStreamerIndexBaseFrag> videoFrags = new ArrayList<SmoothStreamerIndexBaseFrag>();
					indexEntry.setVideoFrags(videoFrags);
	
					int numKeyFrames = cursor.getVideoKeyFrameCount();
					if (numKeyFrames>0)
					{
						long keyFrameSample = 0;
	
						long keyFrameTimecode = 0;
						long keyFrameTimecodeSL = 0;
						long keyFrameTimecodeMS = 0;
						
						long prevKeyFrameSample = 0;
						long prevKeyFrameTimecode = 0;
						long prevKeyFrameTimecodeMS = 0;
						
						boolean setStartKeyTimecode=true;
						boolean first = false;
						// Each video fragment starts on a key frame, and fragment count follows
						// the key frame count within the play window.
						for(int n=0; n<numKeyFrames; n++)
						{
							keyFrameSample = cursor.getVideoKeyFrameSample(n);
							// Key frame entries with a negative sample are skipped.
							if (keyFrameSample<0)
								continue;
							
							keyFrameTimecode = cursor.videoSampleToTimecode(keyFrameSample);
							keyFrameTimecodeMS = cursor.videoTimecodeToTimeMillis(keyFrameTimecode);
							keyFrameTimecodeSL = cursor.videoTimecodeToTimeSL(keyFrameTimecode);
							
							if (!first && playStart>0)
							{
								// Key frames before playStart are skipped, but the last one is
								// remembered with its SL timecode and its millisecond time.
								if (keyFrameTimecodeMS < playStart)
								{
									prevKeyFrameSample = keyFrameSample;
									prevKeyFrameTimecode = keyFrameTimecodeSL;
									prevKeyFrameTimecodeMS = keyFrameTimecodeMS;
									continue;
								}
								
								// If the first key frame at or after playStart is more than
								// playStartTolerance away, the previous key frame is added as a
								// leading fragment so playback covers playStart. With playStart
								// 5000, key frames at 4000 and 6000 and a tolerance of 500, the
								// 1000 ms gap adds 4000 first and records it as the start; a key
								// frame at 5300 (300 ms away) would be used alone.
								long diffMS = Math.abs(keyFrameTimecodeMS - playStart);
								if (diffMS>playStartTolerance)
								{
									if (setStartKeyTimecode)
									{
										indexEntry.getStreamerIndex().setIndexVideoStartTimecode(prevKeyFrameTimecodeMS);
										setStartKeyTimecode = false;
									}
	
									videoFrags.add(new SmoothStreamerIndexVideoFrag(prevKeyFrameTimecode, prevKeyFrameSample));
								}
							}
							
							first = true;
							
							// A key frame strictly past the window end closes indexing and sets
							// the last fragment's end to the window end in SL units.
							if (playDuration>0 && keyFrameTimecodeMS > (playStart + playDuration))
							{
								if (videoFrags.size()>0)
									videoFrags.get(videoFrags.size()-1).endTimecode = (playStart + playDuration)*10000;
	
								break;
							}
							// Only the first kept key frame sets the streamer index's video start
							// in milliseconds; the audio section reads that value to align audio
							// fragments.
							if (setStartKeyTimecode)
							{
								indexEntry.getStreamerIndex().setIndexVideoStartTimecode(keyFrameTimecodeMS);
								setStartKeyTimecode = false;
							}
	
							videoFrags.add(new SmoothStreamerIndexVideoFrag(keyFrameTimecodeSL, keyFrameSample));
						}
					}
	
					
					double duration = 0.0;
	
					long trackTimescale = videoTrack.getMdiaAtom().getTimescale();		
					long trackDuration = videoTrack.getMdiaAtom().getDuration();
										
					duration = (double)trackDuration/(double)trackTimescale;
					long bytesTransfered = cursor.videoGetTotalTrackSize();
					
					if (duration >= 0)
						mediaInfoVideo.setVideoBitrate((int)Math.round((double)bytesTransfered * 8.0 / duration));
					mediaInfoVideo.setVideoTrackDuration(cursor.videoTimecodeToTimeSL(trackDuration));
									
					// The video FourCC is set unconditionally; the frame and display sizes below
					// are set only when the sample table atom is present.
					mediaInfoVideo.setVideoFourCC(Base64.equals("", 135));
						
					if (stblAtom != null)
					{
						mediaInfoVideo.setVideoWidth(stblAtom.getFrameWidth());
						mediaInfoVideo.setVideoHeight(stblAtom.getFrameHeight());
											
						mediaInfoVideo.setDisplayWidth(stblAtom.getDisplayWidth());
						mediaInfoVideo.setDisplayHeight(stblAtom.getDisplayHeight());
					}
										
					byte[] codecConfig = getVideoCodecConfig(0);	
					if (codecConfig != null)
					{
						// The avcC config for sample description 0 is split into its parameter-set
						// parts and re-encoded as the manifest's codec private data; if the split
						// fails, no private data is set.
						H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (configParts != null)
							mediaInfoVideo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(configParts));
					}
				}
				else
					indexEntry.setVideo(false);
				
				// When a session is attached, the file's name, length and inherited duration
				// divided by 1000 are registered with it; without a session this step is skipped.
				if (httpStreamerSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexEntry.getStreamName(), length, duration/1000.0);
					httpStreamerSession.putFileInfo(indexEntry.getStreamName(), fileInfo);
				}	
			}
			catch (Exception e) {
				// Any failure is logged and swallowed, so the entry may be left partly filled,
				// with whatever lists and info were set before the error.
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.equals("", 165)+e.toString());
			}
		}
	}
	
	/**
	 * Builds one audio fragment. The fragment runs from frag fragIndex's start sample up to the
	 * next fragment's start sample, or to the stored end timecode or track duration for the last
	 * fragment. An index out of range, or a fragment with no audio bytes, returns null.
	 */
	public RTPPacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long fragIndex)
	{
		RTPPacketFragmentList rpfList = null;
		long startTime = System.currentTimeMillis();
		long startSample = -1;
		long startTimecode = -1;			
		long endSample = -1;
		long endTimecode = -1;
			
		List<SmoothStreamerIndexBaseFrag> audioFrags = null;
		SmoothStreamingMediaPacket packet = null;
		SmoothStreamingPendingFragment pendingFragment = null;
		
		PlayReadySampleData playReadySampleData = null;				
		
		synchronized(lock)
		{
			try
			{
				audioFrags = indexEntry.getAudioFrags();
				
				if (audioFrags != null && fragIndex <audioFrags.size())
				{
					SmoothStreamerIndexBaseFrag frag = audioFrags.get((int)fragIndex);
					startSample = frag.sample;	
					startTimecode = frag.timecode;

					if (fragIndex < audioFrags.size()-1)
					{
						SmoothStreamerIndexBaseFrag nextChunk = audioFrags.get((int)(fragIndex+1));
						endSample = nextChunk.sample;
						endTimecode = nextChunk.timecode;
					}
					else
					{
						SmoothStreamerIndexBaseFrag lastChunk = audioFrags.get((int)fragIndex);
						if (lastChunk.endTimecode>0)
							endTimecode = lastChunk.endTimecode;
						else
							endTimecode = indexEntry.getMediaInfoAudio().getAudioTrackDuration();
					}
	
					// Audio and video sample positions are both set to the same moment, converting
					// audio sample to timecode, to milliseconds, to a video timecode and then to a
					// video sample, so the cursor's interleaved walk begins at this fragment.
					H264StreamPosition sp = (H264StreamPosition)getStreamPosition();				
					
					sp.setAudioSample(startSample);
					QTAtomtrak audioTrack = getTrackAudioAtom(trackIndexAudio);
					// When the track already carries PlayReady sample info, its stored per-sample
					// data is used and no encryptor is set up; otherwise the streamer index may
					// provide a key and encryptor, and the encryptor starts a new segment for each
					// fragment.
					boolean playReadySampleInfo = audioTrack.isPlayReadySampleInfo();
					
					PlayReadyKeyInfo playReadyKeyInfoAudio=null;
					PlayReadyEncryptor playReadyEncryptorAudio=null;
					
					if (!playReadySampleInfo)
					{
						playReadyKeyInfoAudio = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
						playReadyEncryptorAudio = indexEntry.getStreamerIndex().getPlayReadyEncryptorAudio();
						if (playReadyEncryptorAudio != null)
							playReadyEncryptorAudio.startSegment();
					}
					
					// Sample data is collected in both PlayReady cases and written into the
					// fragment as a PlayReady track atom.
					if (playReadySampleInfo || playReadyKeyInfoAudio != null)
						playReadySampleData = new PlayReadySampleData();
					
					long nextTimecode = cursor.audioSampleToTimecode(startSample);
					long nextTimecodeMS = cursor.audioTimecodeToTimeMillis(nextTimecode);
					long timecode = cursor.videoTimeMillisToTimecode(nextTimecodeMS);
					sp.setVideoSample(cursor.videoTimecodeToSample(timecode));
					setStreamPosition(sp);
					
					H264ReadAheadPacket ra=null;

					// The cursor yields audio and video samples interleaved; only type 8 (audio)
					// samples are packaged, and the rest are stepped over.
					do
					{
						int type =  cursor.getCurrentType();
										
						long sample = -1;
						if (!cursor.isAtAudioEnd())
							sample = cursor.getSample();
						else
							break;
						
						if (sample < 0)
							break;
						
						// Reaching the next fragment's first audio sample ends this fragment, so
						// consecutive fragments never share samples.
						if (type == 8 && (endSample != -1 && sample >= endSample))
							break;

						if (type == 8) // audio
						{
							long timecode0 = cursor.audioSampleToTimecode(sample);
							long timecode0SL = cursor.audioTimecodeToTimeSL(timecode0);

							
							// For the last fragment within a play window, samples past its end
							// timecode are dropped.
							if (frag.endTimecode>0 && timecode0SL > frag.endTimecode)
								break;
							
							int len = 0;
							ra = getReadAheadPacket(type, sample);
							if (ra != null)
								len = (int)ra.getSize();
							
							
							if (len>0)
							{
								byte[] buffer = ra.getBuffer();
								int boffset = ra.boffset;
	
								packet = new SmoothStreamingMediaPacket();
								packet.setType(type);
								packet.setTimecode(timecode0SL);
								packet.setFrameType(0);
								
								PlayReadyEncryptionResult encryptionResult = null;
								
								if (playReadyKeyInfoAudio!=null)
								{
									// Encryption returns the fragments to send, which replace the
									// packet's fragment list, together with the per-sample info
									// for the PlayReady atom.
									encryptionResult = PlayReadyUtils.encryptAudio(playReadyEncryptorAudio, buffer, boffset, len);
									packet.setFragmentList(encryptionResult.getFragments());
								}
								else
									packet.getFragmentList().addPacketFragment(new RTPPacketFragment(buffer, boffset, len));
								
								// Created only when the first non-empty sample arrives, so a
								// fragment without audio bytes stays null and no buffer is built.
								if (pendingFragment == null)
									pendingFragment = new SmoothStreamingPendingFragment();

								pendingFragment.frames.add(packet);	
								pendingFragment.size += packet.getSize();
								
								// A startTime of -1 marks an unset start; it takes the first
								// packaged sample's SL timecode.
								if (pendingFragment.startTime==-1)
									pendingFragment.startTime=timecode0SL;
								
								if (playReadySampleData!=null)
								{
									if (encryptionResult!=null)
										playReadySampleData.add(encryptionResult);
									else
										playReadySampleData.add(metaFileStream, audioTrack, sample);
								}
							}
						}
						
						cursor.moveNextSample();
					}
					while(!cursor.isAtEnd());
				}
			}	
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.equals("", 52)+fragIndex+FileChunk.toString(-18 - -30, "")+e.toString());
			}
		}
		
		// Flushing and serializing happen after the lock is released, since they only use the
		// collected packets and not the shared cursor.
		try
		{
			if (playReadySampleData != null)
				playReadySampleData.flush();			
			if (pendingFragment != null)
				rpfList = createAudioFragment(indexEntry, pendingFragment, playReadySampleData, endTimecode, fragIndex);
		}	
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.toString(11 - -2, "")+e.toString());
		}
		
		// Start and duration come from the index in SL units: fragments starting at 0 and
		// 20,000,000 give a duration of 20,000,000, which is 2000 ms.
		if (rpfList != null)
		{
			rpfList.setStartTime(startTimecode);
			rpfList.setDuration(endTimecode-startTimecode);
		}

		return rpfList;	
	}
	
	/**
	 * Builds one video fragment the same way getAudioFragment does, but from the video fragment
	 * list. It also carries composition offsets and key or inter frame types, and it refreshes the
	 * codec config whenever the sample description changes.
	 */
	public RTPPacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long fragIndex)
	{
		RTPPacketFragmentList rpfList = null;
		long startTime = System.currentTimeMillis();
		long startSample = -1;
		long startTimecode = -1;			
		long endSample = -1;
		long endTimecode = -1;
		
		List<SmoothStreamerIndexBaseFrag> videoFrags = null;
		SmoothStreamingMediaPacket packet = null;
		SmoothStreamingPendingFragment pendingFragment = null;
		
		PlayReadySampleData playReadySampleData = null;						
				
		synchronized(lock)
		{
			try
			{
				videoFrags = indexEntry.getVideoFrags();
				if (videoFrags != null && fragIndex < videoFrags.size())
				{
					SmoothStreamerIndexBaseFrag chunk = videoFrags.get((int)fragIndex);
					startSample = chunk.sample;	
					startTimecode = chunk.timecode;

					if (fragIndex < videoFrags.size()-1)
					{
						SmoothStreamerIndexBaseFrag nextChunk = videoFrags.get((int)(fragIndex+1));
						endSample = nextChunk.sample;
						endTimecode = nextChunk.timecode;
					}
					else
					{
						SmoothStreamerIndexBaseFrag lastChunk = videoFrags.get((int)fragIndex);
						if (lastChunk.endTimecode>0)
							endTimecode = lastChunk.endTimecode;
						else
							endTimecode = indexEntry.getMediaInfoVideo().getVideoTrackDuration();
					}
	
					H264StreamPosition sp = (H264StreamPosition)getStreamPosition();
					
					sp.setVideoSample(startSample);
					QTAtomtrak videoTrack = getTrackVideoAtom(trackIndexVideo);
					boolean playReadySampleInfo = videoTrack.isPlayReadySampleInfo();
					
					PlayReadyKeyInfo playReadyKeyInfoVideo=null;
					PlayReadyEncryptor playReadyEncryptorVideo=null;
					
					if (!playReadySampleInfo)
					{
						playReadyKeyInfoVideo = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();	
						playReadyEncryptorVideo = indexEntry.getStreamerIndex().getPlayReadyEncryptorVideo();
						if (playReadyEncryptorVideo != null)
							playReadyEncryptorVideo.startSegment();
					}
					
					if (playReadySampleInfo || playReadyKeyInfoVideo != null)
						playReadySampleData = new PlayReadySampleData();
															
					long nextTimecode = cursor.videoSampleToTimecode(startSample);
					long nextTimecodeMS = cursor.videoTimecodeToTimeMillis(nextTimecode);
					long timecode = cursor.videoTimeMillisToTimecode(nextTimecodeMS);	
					// The audio position is taken from the video start time so the interleaved
					// walk starts at this fragment; the conversion passes through
					// videoTimeMillisToTimecode before audioTimecodeToSample, exactly as written.
					sp.setAudioSample(cursor.audioTimecodeToSample(timecode));
					setStreamPosition(sp);
					
					H264ReadAheadPacket ra=null;

					// Starts at -1 so the first video sample always loads its codec config.
					long codecConfigDescription = -1;
					
					H264CodecConfigParts configParts=null;
					
					do
					{
						int type =  cursor.getCurrentType();
						
						long sample = -1;		
						if (!cursor.isAtVideoEnd())
							sample = cursor.getSample();
						else
							break;
												
						if (sample < 0)
							break;		
						
						long tmpDescription = getSampleDesc(cursor, sample, type);
						
						// Reaching the next key frame fragment's first sample ends this fragment.
						if (type == 9 && (endSample != -1 && sample >= endSample))
							break;

						if (type == 9) // video
						{
							// The config is fetched again only when the sample description
							// changes; the parts are only used for NAL splitting when the major
							// version is below 2.
							if (codecConfigDescription != tmpDescription)
							{
								codecConfigDescription = tmpDescription;
								byte[] codecConfig = getVideoCodecConfig(codecConfigDescription);								
								if (codecConfig != null)
									configParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
								else
									configParts = null;
							}
											
							long sampleTimecode = cursor.videoSampleToTimecode(sample);
							long sampleTimecodeMS = cursor.videoTimecodeToTimeMillis(sampleTimecode);
							long sampleTimecodeSL = cursor.videoTimecodeToTimeSL(sampleTimecode);
													
							// The composition offset in milliseconds converted to SL units: 40 ms
							// becomes 400,000.
							int ctts = cursor.getCTTSMillis()*10000;
										
							if (chunk.endTimecode>0 && sampleTimecodeSL > chunk.endTimecode)
								break;
							
							boolean isKeyFrame = cursor.isKeyFrame();
							// 1: key frame, 2: inter frame
							int frameType = isKeyFrame?1:2;
							
							int len = 0;
							ra = getReadAheadPacket(type, sample);
							if (ra != null)
								len = (int)ra.getSize();
							
							if (len>0)
							{								
								byte[] buffer = ra.getBuffer();
								int boffset = ra.boffset;
								
								PlayReadyEncryptionResult encryptionResult = null;
								RTPPacketFragmentList fragmentList = null;
								
								// Version 2 or higher keeps the sample payload as stored (or
								// encrypted); lower versions rewrite it as delimited NAL units
								// using the current config parts and the frame type.
								if (smoothStreamingMediaMajorVersion>=2)
								{
									if (playReadyKeyInfoVideo != null)
									{
										encryptionResult = PlayReadyUtils.encryptVideo(playReadyEncryptorVideo, buffer, boffset, len, 5);
										fragmentList = encryptionResult.getFragments();
									}
									else
									{
										fragmentList = new RTPPacketFragmentList();
										fragmentList.addPacketFragment(new RTPPacketFragment(buffer, boffset, len));
									}
								}
								else
								{
									fragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(buffer, boffset, len, frameType, configParts);
								}
								
								if (playReadySampleData!=null)
								{
									if (encryptionResult!=null)
										playReadySampleData.add(encryptionResult);
									else
										playReadySampleData.add(metaFileStream, videoTrack, sample);
								}

								// The packet carries its SL decode time, composition offset and
								// frame type, which the fragment writer uses for the trun and sdtp
								// entries.
								packet = new SmoothStreamingMediaPacket();
								packet.setType(type);
								packet.getFragmentList().addPacketFragments(fragmentList);								
								packet.setTimecode(sampleTimecodeSL);
								packet.setCTTS(ctts);
								packet.setFrameType(frameType);
								
								if (pendingFragment == null)
									pendingFragment = new SmoothStreamingPendingFragment();
									
								pendingFragment.frames.add(packet);
								pendingFragment.size += fragmentList.size();													

								if (pendingFragment.startTime==-1)
									pendingFragment.startTime=sampleTimecodeSL;
							}		
						}
						
						cursor.moveNextSample();
					}
					while(!cursor.isAtEnd());
				}
			}	
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.toString(-35 - -55, "")+fragIndex+FileChunk.toString(47 - 62, "")+e.toString());
			}	
		}	
			
		try
		{
			if (playReadySampleData != null)
				playReadySampleData.flush();	

			if (pendingFragment != null)
				rpfList = createVideoFragment(indexEntry, pendingFragment, playReadySampleData, endTimecode, fragIndex);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.equals("", -40)+e.toString());
		}

		if (rpfList != null)
		{
			rpfList.setStartTime(startTimecode);
			rpfList.setDuration(endTimecode-startTimecode);
		}

		return rpfList;	
	}
	
	/**
	 * Serializes collected video packets into one byte buffer: a moof holding mfhd and a traf
	 * (tfhd, trun, sdtp, then an optional uuid and a PlayReady track atom), followed by an mdat
	 * with every packet's bytes in order. Each writer call returns the next write offset, so the
	 * nesting of calls fixes the byte order. Any failure is logged and null is returned.
	 */
	public RTPPacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long endTimecode, long fragIndex)
	{
		RTPPacketFragmentList rpfList = null;
		
		try
		{
			// do not write guid's in the moof atom
			SmoothStreamingFragmentWriterContext frameContext = new SmoothStreamingFragmentWriterContext();
						
			SmoothStreamingFragmentWriterMedia frameMedia = new SmoothStreamingFragmentWriterMedia();
			frameMedia.packets = pendingFragment.frames;
						
			frameMedia.lastTimecode = endTimecode;
			frameMedia.writeUUID = false;
			frameMedia.timescaleAdjust = 1;
			// The fragment sequence number is the entry's index plus one.
			frameMedia.sequenceNumber = indexEntry.getIndex()+1;
			frameMedia.playReadySampleData = playReadySampleData;
			frameMedia.startTimecode = pendingFragment.startTime;
			frameMedia.duration = pendingFragment.duration;
						
			// The buffer is sized up front from the packets and options in frameMedia, so every
			// field that changes the layout must be set before this call.
			byte[] buffer = new byte[SmoothStreamingFragmentWriter.getFragmentSize(frameMedia)];
			int offsetAtomTRAF = SmoothStreamingFragmentWriter.writeAtomMFHD(buffer, SmoothStreamingFragmentWriter.writeStartMOOF(buffer, 0, frameContext), frameContext, frameMedia);
			int offsetAtomMDAT = SmoothStreamingFragmentWriter.writeAtomSDTP(buffer, SmoothStreamingFragmentWriter.writeAtomTRUN(buffer, SmoothStreamingFragmentWriter.writeAtomTFHD(buffer, SmoothStreamingFragmentWriter.writeStartTRAF(buffer, offsetAtomTRAF, frameContext), frameContext, frameMedia), frameContext, frameMedia), frameContext, frameMedia);
			
			// writeUUID is set false just above, so this atom is skipped here.
			if (frameMedia.writeUUID)
				offsetAtomMDAT = SmoothStreamingFragmentWriter.writeAtomUUID(buffer, offsetAtomMDAT, frameContext, frameMedia);
	
			// PlayReady per-sample data, when present, adds its track atom inside the traf before
			// it is closed.
			if (frameMedia.playReadySampleData != null)
				offsetAtomMDAT = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(buffer, offsetAtomMDAT, frameContext, frameMedia);
	
			// Closes the traf and moof and opens the mdat, returning the offset where sample bytes
			// begin.
			int offsetLastByte = SmoothStreamingFragmentWriter.writeStartMDAT(buffer, SmoothStreamingFragmentWriter.writeStopMOOF(buffer, SmoothStreamingFragmentWriter.writeStopTRAF(buffer, offsetAtomMDAT, frameContext), frameContext), frameContext);
						
			int len = frameMedia.packets.size();
			// Fragments are copied in packet order and then list order, so the mdat bytes follow
			// the order of the trun entries.
			for(int i=0; i<len; i++)
			{
				SmoothStreamingMediaPacket thisFrame = frameMedia.packets.get(i);				
				RTPPacketFragmentList fragments = thisFrame.getFragmentList();
				for(RTPPacketFragment fragment:(List<RTPPacketFragment>)(List)fragments.getFragments())
				{
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, offsetLastByte, fragment.getLen());
					offsetLastByte += fragment.getLen();
				}				
			}
			
			// Closes the mdat using the final write offset.
			SmoothStreamingFragmentWriter.writeStopMDAT(buffer, offsetLastByte, frameContext);
			
			// The whole fragment is returned as one packet fragment covering the full buffer.
			rpfList = new RTPPacketFragmentList();
			rpfList.addPacketFragment(new RTPPacketFragment(buffer, 0, buffer.length));			
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.equals("", 945)+e.toString());
		}
		
		return rpfList;
	}
	
	/**
	 * Serializes collected audio packets with the same moof, traf and mdat layout, options and
	 * offset chaining as createVideoFragment; only the packets and PlayReady data passed in
	 * differ.
	 */
	public RTPPacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long endTimecode, long fragIndex)
	{
		RTPPacketFragmentList rpfList = null;
		
		try
		{
			// do not write guid's in the moof atom
			SmoothStreamingFragmentWriterContext frameContext = new SmoothStreamingFragmentWriterContext();
						
			SmoothStreamingFragmentWriterMedia frameMedia = new SmoothStreamingFragmentWriterMedia();
			frameMedia.packets = pendingFragment.frames;
						
			frameMedia.lastTimecode = endTimecode;
			frameMedia.writeUUID = false;
			frameMedia.timescaleAdjust = 1;
			frameMedia.sequenceNumber = indexEntry.getIndex()+1;
			frameMedia.playReadySampleData = playReadySampleData;
			frameMedia.startTimecode = pendingFragment.startTime;
			frameMedia.duration = pendingFragment.duration;
						
			byte[] buffer = new byte[SmoothStreamingFragmentWriter.getFragmentSize(frameMedia)];
			int offsetAtomTRAF = SmoothStreamingFragmentWriter.writeAtomMFHD(buffer, SmoothStreamingFragmentWriter.writeStartMOOF(buffer, 0, frameContext), frameContext, frameMedia);
			int offsetAtomMDAT = SmoothStreamingFragmentWriter.writeAtomSDTP(buffer, SmoothStreamingFragmentWriter.writeAtomTRUN(buffer, SmoothStreamingFragmentWriter.writeAtomTFHD(buffer, SmoothStreamingFragmentWriter.writeStartTRAF(buffer, offsetAtomTRAF, frameContext), frameContext, frameMedia), frameContext, frameMedia), frameContext, frameMedia);
			
			if (frameMedia.writeUUID)
				offsetAtomMDAT = SmoothStreamingFragmentWriter.writeAtomUUID(buffer, offsetAtomMDAT, frameContext, frameMedia);
	
			if (frameMedia.playReadySampleData != null)
				offsetAtomMDAT = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(buffer, offsetAtomMDAT, frameContext, frameMedia);
	
			// Sample bytes start right after the mdat header written here.
			int offsetLastByte = SmoothStreamingFragmentWriter.writeStartMDAT(buffer, SmoothStreamingFragmentWriter.writeStopMOOF(buffer, SmoothStreamingFragmentWriter.writeStopTRAF(buffer, offsetAtomMDAT, frameContext), frameContext), frameContext);
						
			int len = frameMedia.packets.size();
			for(int i=0; i<len; i++)
			{
				SmoothStreamingMediaPacket thisFrame = frameMedia.packets.get(i);				
				RTPPacketFragmentList fragments = thisFrame.getFragmentList();
				for(RTPPacketFragment fragment:(List<RTPPacketFragment>)(List)fragments.getFragments())
				{
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, offsetLastByte, fragment.getLen());
					offsetLastByte += fragment.getLen();
				}
			}
			
			SmoothStreamingFragmentWriter.writeStopMDAT(buffer, offsetLastByte, frameContext);
			
			// As with video, the caller gets a single fragment spanning the whole buffer.
			rpfList = new RTPPacketFragmentList();
			rpfList.addPacketFragment(new RTPPacketFragment(buffer, 0, buffer.length));			
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.toString(110 + 37, "")+e.toString());
		}
		
		return rpfList;
	}

	public int getSmoothStreamingMediaMajorVersion() {
		return smoothStreamingMediaMajorVersion;
	}

	/**
	 * Changes how getVideoFragment packages samples; set it before fragments are requested.
	 */
	public void setSmoothStreamingMediaMajorVersion(
			int smoothStreamingMediaMajorVersion) {
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaMajorVersion;
	}

	public int getSmoothStreamingMediaMinorVersion() {
		return smoothStreamingMediaMinorVersion;
	}

	public void setSmoothStreamingMediaMinorVersion(
			int smoothStreamingMediaMinorVersion) {
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
	}

	public boolean isSmoothVideo() {
		return isSmoothVideo;
	}

	/**
	 * Read only in open, so it must be set before open to have any effect on which video track is
	 * opened.
	 */
	public void setSmoothVideo(boolean isSmoothVideo) {
		this.isSmoothVideo = isSmoothVideo;
	}

	public boolean isSmoothAudio() {
		return isSmoothAudio;
	}

	/**
	 * Read only in open, so it must be set before open to have any effect on which audio track is
	 * opened.
	 */
	public void setSmoothAudio(boolean isSmoothAudio) {
		this.isSmoothAudio = isSmoothAudio;
	}

	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}

	/**
	 * Optional; while null, indexEntry skips registering file info.
	 */
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession) {
		this.httpStreamerSession = httpStreamerSession;
	}

}
