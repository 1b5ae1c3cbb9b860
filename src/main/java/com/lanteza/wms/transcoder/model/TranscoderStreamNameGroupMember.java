package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	protected Object lock = new Object();
	protected String name = "";
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	protected boolean isAllReady = false;

	/**
	 * Gets the Lock object for the class.
	 * 
	 * @return the Lock object for the class
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Sets the Lock object.
	 * 
	 * @param lock Lock object
	 */
	public void setLock(Object lock)
	{
		this.lock=  lock;
	}

	/**
	 * Gets the audio codec type for the member.
	 * 
	 * @param liveStreamTranscoder LiveStreamTranscoder instance
	 * @param transcodingStream TranscodingStream instance
	 * @return audio codec type for the member
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		int action = -1;
		if (isAudio)
		{
			TranscoderStreamDestination transcoderDestination = transcodingStream.getDestination(name);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination sessionDestination = transcodingSession.getSessionDestination(name);
			
			if (transcoderDestination != null && sessionDestination != null)
			{
				TranscoderStreamDestinationAudio transcoderStreamDstAudio = transcoderDestination.getAudio();
				if (transcoderStreamDstAudio != null)
				{
					int videoCodec = transcoderStreamDstAudio.getCodec();
					if (videoCodec == -1)
						videoCodec = transcodingSession.getSourceAudioCodec();
					
					action = videoCodec;
				}
			}
		}
		return action;
	}

	/**
	 * Gets the video codec type for the member.
	 * 
	 * @param liveStreamTranscoder LiveStreamTranscoder instance
	 * @param transcodingStream TranscodingStream instance
	 * @return video codec type for the member
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		int action = -1;
		if (isVideo)
		{
			TranscoderStreamDestination transcoderDestination = transcodingStream.getDestination(name);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination sessionDestination = transcodingSession.getSessionDestination(name);
			
			if (transcoderDestination != null && sessionDestination != null)
			{
				TranscoderStreamDestinationVideo transcoderStreamDstVideo = transcoderDestination.getVideo();
				if (transcoderStreamDstVideo != null)
				{
					int videoCodec = transcoderStreamDstVideo.getCodec();
					if (videoCodec == -1)
						videoCodec = transcodingSession.getSourceVideoCodec();
					
					action = videoCodec;
				}
			}
		}
		return action;
	}

	/**
	 * Check if the member is ready for playback
	 * 
	 * @param rediness TranscoderStreamNameGroupRediness instance
	 * @param liveStreamTranscoder LiveStreamTranscoder instance
	 * @param transcodingStream TranscodingStream instance
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		synchronized (lock)
		{
			if (isAllReady)
				return;
		}
		
		TranscoderStreamDestination transcoderDestination = transcodingStream.getDestination(name);
		TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
		TranscoderSessionDestination sessionDestination = transcodingSession.getSessionDestination(name);
		
		if (transcoderDestination == null || sessionDestination == null)
			return;
		
		String dstStreamName = sessionDestination.getDstStreamExt() + "" + sessionDestination.getDstStreamName();
		mediaListRendition.setName(dstStreamName);
		
		boolean missingBitrate = false;
		boolean missingAudioCodec = false;
		boolean missingVideoCodec = false;
		boolean missingSize = false;
		
		if (transcoderDestination.isEnable())
		{
			if ( isAudio )
			{
				// without an audio destination nothing is missing for audio
				TranscoderStreamDestinationAudio transcoderStreamDstAudio = transcoderDestination.getAudio();
				if (transcoderStreamDstAudio != null)
				{
					int codec = transcoderStreamDstAudio.getCodec();
					if (codec == -1)
					{
						if (transcodingSession.isSourceAudioBitrateAvailable())
							mediaListRendition.setBitrateAudio((int)transcodingSession.getSourceAudioBitrate());
						else
							missingBitrate = true;
						
						codec = transcodingSession.getSourceAudioCodec();
						if (codec != -1)
						{
							if (codec == 10)
							{
								MediaCodecInfoAudio codecInfo = transcodingSession.getSessionAudio().getCodecInfo();
								if (codecInfo != null)
									mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
								else
									missingAudioCodec = true;
							}
							else if (codec == 2)
							{
								MediaCodecInfoAudio codecInfo = transcodingSession.getSessionAudio().getCodecInfo();
								if (codecInfo != null)
									mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
								else
									missingAudioCodec = true;
							}
							else
							{
								MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(codec);
								mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
							}
						}
						else
							missingAudioCodec = true;						
					}
					else if (codec == 10 || codec == 9)
					{
						int bitrate = transcoderStreamDstAudio.getBitrate();
						if (bitrate > 0)
							mediaListRendition.setBitrateAudio(bitrate);
						else
							missingBitrate = true;

						MediaCodecInfoAudio codecInfo = null;
						TranscoderSessionAudioEncode encode = transcodingSession.getSessionAudio().getEncode(name);
						if (encode != null)
							codecInfo = encode.getCodecInfo();

						if (codecInfo != null)
							mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
						else
							missingAudioCodec = true;
					}
					else
					{
						int bitrate = transcoderStreamDstAudio.getBitrate();
						if (bitrate > 0)
							mediaListRendition.setBitrateAudio(bitrate);
						else
							missingBitrate = true;

						MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
						codecInfo.setCodecId(codec);
						mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
					}
				}
			}
		}
		
		if (transcoderDestination.isEnable())
		{
			if (isVideo)
			{
				TranscoderStreamDestinationVideo transcoderStreamDstVideo = transcoderDestination.getVideo();
				if (transcoderStreamDstVideo != null)
				{
					int codec = transcoderStreamDstVideo.getCodec();
					if (codec == -1)
					{
						if (transcodingSession.isSourceVideoBitrateAvailable())
							mediaListRendition.setBitrateVideo((int)transcodingSession.getSourceVideoBitrate());
						else
							missingBitrate = true;

						codec = transcodingSession.getSourceVideoCodec();
						if (codec != -1)
						{
							if (codec == 7)
							{
								MediaCodecInfoVideo codecInfo = transcodingSession.getSessionVideo().getCodecInfo();
								if (codecInfo != null)
								{
									mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
									mediaListRendition.setSize(codecInfo.getDisplayWidth(), codecInfo.getDisplayHeight());
								}
								else
								{
									missingVideoCodec = true;
									missingSize = true;
								}
							}
							else
							{
								// no size is set for other source codecs
								MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
								codecInfo.setCodecId(codec);
								mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
							}
						}
						else
						{
							missingVideoCodec = true;
							missingSize = true;
						}
					}
					else if (codec == 7 || codec == 8)
					{
						int bitrate = transcoderStreamDstVideo.getBitrate();
						if (bitrate > 0)
							mediaListRendition.setBitrateVideo(bitrate);
						else
							missingBitrate = true;

						MediaCodecInfoVideo codecInfo = null;
						TranscoderSessionVideoEncode encode = transcodingSession.getSessionVideo().getEncode(name);
						if (encode != null)
							codecInfo = encode.getCodecInfo();

						if (codecInfo != null)
						{
							mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
							mediaListRendition.setSize(codecInfo.getDisplayWidth(), codecInfo.getDisplayHeight());
						}
						else
						{
							missingVideoCodec = true;
							missingSize = true;
						}
					}
					else
					{
						int bitrate = transcoderStreamDstVideo.getBitrate();
						if (bitrate > 0)
							mediaListRendition.setBitrateVideo(bitrate);
						else
							missingBitrate = true;
						
						MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
						codecInfo.setCodecId(codec);
						mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
					}
				}
				else
				{
					missingBitrate = true;
					missingVideoCodec = true;
					missingSize = true;
				}
			}
		}
	
		if (missingBitrate)
			rediness.bitrateMissing = true;
		if (missingAudioCodec)		
			rediness.audioCodecIdMissing = true;
		if (missingVideoCodec)		
			rediness.videoCodecIdMissing = true;
		if (missingSize)		
			rediness.sizeMissing = true;
	
		synchronized (lock)
		{
			if (!missingBitrate &&
				!missingAudioCodec &&
				!missingVideoCodec &&
				!missingSize )
				isAllReady = true;
		}
	}	

	/**
	 * Gets the name for the stream name group member with the source stream name placeholder
	 * replaced by the stream name parameter.
	 * 
	 * @param sourceStreamName source stream name
	 * @return the name for the stream name group member with the sourceStreamName inserted.
	 */
	public String getName(String sourceStreamName)
	{
		String name = getName();
		if (name == null)
			name = FileChunk.toString(27 - -12, "") + this.name;
		
		String action = name.replace(Base64.equals("", -54 - 43), sourceStreamName);
		
		return action;
	}
	
	/**
	 * Gets the name for the stream name group member.
	 * 
	 * @return the name for the stream name group member
	 */
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	/**
	 * Sets the name for the stream name group member.
	 * 
	 * @param name name for the stream name group member
	 */
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	/**
	 * Gets the media list rendition for the stream name group member.
	 * 
	 * @return the media list rendition for the stream name group member 
	 */
	public MediaListRendition getMediaListRendition()
	{
		synchronized(lock)
		{
			return mediaListRendition;
		}
	}
}
