/*
 * Builds the chunk index for HTTP streaming of an H.264 media file and later fills those chunks,
 * using the inherited MediaReaderH264 cursor and container. indexFile runs first. It loads
 * chunk-sizing properties once and reads bitrate, frame size, AVC level and profile, and MIME type
 * from the moov atom. It then splits the file into timed chunks at video keyframes, or at fixed
 * intervals when there are none. fillChunk takes one index entry, moves the shared cursor there
 * when needed, and writes the samples in its range into the chunk as RTMP-framed packets, adding
 * codec config blocks. Both methods hold the inherited lock because they move the same cursor.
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
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class MediaReaderH264SanJose extends MediaReaderH264 implements IMediaReaderSanJose
{

	/**
	 * Milliseconds subtracted from chunkDuration to get the split threshold; with the defaults, a
	 * chunk closes once a keyframe is at least 1850 ms past the chunk start.
	 */
	private int chunkOverlap = 150;
	/**
	 * Target chunk length in milliseconds. It is also the fixed step for files without keyframes,
	 * and half of it is the window in which fillChunk's audio-only path keeps the cursor where it
	 * is.
	 */
	private int chunkDuration = 2000;
	/**
	 * Milliseconds a keyframe may lie from playStart and still be used as the first chunk's start.
	 */
	private int seekTolerance = 500;
	/**
	 * Cleared after the first loadProperties call, so properties are read once per reader, even
	 * when no application context was found.
	 */
	private boolean propertiesPending = true;

	/**
	 * Server properties are read first, and the application's HTTP streamer properties then
	 * override chunkOverlap and chunkDuration; seekTolerance comes only from the application
	 * properties. Each lookup falls back to the field's current value, so missing keys keep the
	 * defaults.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext appCtx = indexItem.getIndex().getApplicationContext();
			if (appCtx != null)
			{
				WMSProperties props = appCtx.getProperties();
				WMSProperties appProps = appCtx.getAppInstance().getHTTPStreamerProperties();
				chunkOverlap = props.getPropertyInt(FileChunk.toString(15 - -41, ""), chunkOverlap);
				chunkOverlap = appProps.getPropertyInt(FileChunk.toString(486 / 108, ""), chunkOverlap);
				seekTolerance = appProps.getPropertyInt(Base64.equals("", 90 - 45), seekTolerance);
				chunkDuration = props.getPropertyInt(Base64.equals("", -52 - -1), chunkDuration);
				chunkDuration = appProps.getPropertyInt(FileChunk.toString(-55 - 61, ""), chunkDuration);
			}
			propertiesPending = false;
		}
	}

	@SuppressWarnings(
	{ "unused", "deprecation" })
	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		// Must run before the split loop, which reads chunkDuration, chunkOverlap and
		// seekTolerance.
		loadProperties(indexItem);

		// Held for the whole pass because indexing walks the shared cursor that fillChunk also
		// moves.
		synchronized (lock)
		{
			try
			{
				QTAtommoov moov = container.getMoovAtom();
				QTAtomtrak audioTrk = moov.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoTrk = moov.getVideoTrack(trackIndexVideo);

				// Values of -1 or 0 mean not found; the setters below skip them, so the index item
				// keeps its own values.
				int extract_bitrate_total = 0;
				int extract_bitrate_audio = 0;
				int extract_bitrate_video = 0;
				int extract_video_width = -1;
				int extract_video_height = -1;
				int extract_display_width = -1;
				int extract_display_height = -1;
				int extract_video_level = -1;
				int extract_video_profile = -1;
				String extract_mime_type = FileChunk.toString(71 + 41, "");

				if (audioTrk != null)
				{
					double length_audio = 0;
					long timescale_audio = audioTrk.getMdiaAtom().getTimescale();
					length_audio = (double) audioTrk.getMdiaAtom().getDuration() / (double) timescale_audio;

					long audio_size_total = cursor.audioGetTotalTrackSize();

					if (length_audio >= 0)
					{
						// Bitrate is total track bytes times 8 divided by seconds, e.g. 1,000,000
						// bytes over 10 s gives 800,000 bit/s; each track's rate is added into the
						// total.
						extract_bitrate_audio = (int) (Math.round(audio_size_total * 8 / length_audio));
						extract_bitrate_total += extract_bitrate_audio;
					}
				}
				if (videoTrk != null)
				{
					QTAtomstbl videoStbl = videoTrk == null ? null : videoTrk.getMdiaAtom().getMinfAtom().getStblAtom();

					double length_video = 0;
					long timescale_video = videoTrk.getMdiaAtom().getTimescale();
					length_video = (double) videoTrk.getMdiaAtom().getDuration() / (double) timescale_video;

					long video_size_total = cursor.videoGetTotalTrackSize();

					if (length_video >= 0)
					{
						extract_bitrate_video = (int) (Math.round(video_size_total * 8 / length_video));
						extract_bitrate_total += extract_bitrate_video;
					}

					if (videoStbl != null)
					{
						extract_video_width = videoStbl.getFrameWidth();
						extract_video_height = videoStbl.getFrameHeight();
						extract_display_width = videoStbl.getDisplayWidth();
						extract_display_height = videoStbl.getDisplayHeight();

						AVCCData avc = videoStbl.getAVCCData();
						if (avc != null)
						{
							extract_video_level = avc.getAvcLevel();
							extract_video_profile = avc.getAvcProfile();
						}
					}
				}
				else
				{
					// With no video track, the MIME type is chosen from audioCodec and replaces
					// the default picked above.
					if (audioCodec == 2)
						extract_mime_type = FileChunk.toString(87 - 85, "");
					else
						extract_mime_type = Base64.equals("", 122 + 46);
				}

				String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				// Metadata is set only when the helper returns a string; otherwise the item keeps
				// any earlier value.
				if (metaDataStr != null)
					indexItem.setMetaData(metaDataStr);

				indexItem.setDuration(duration);
				indexItem.setCalculatedBitrate(extract_bitrate_total);
				if (extract_video_width > 0)
					indexItem.setWidth(extract_video_width);
				if (extract_video_height > 0)
					indexItem.setHeight(extract_video_height);
				if (extract_display_width > 0)
					indexItem.setDisplayWidth(extract_display_width);
				if (extract_display_height > 0)
					indexItem.setDisplayHeight(extract_display_height);
				if (extract_video_level > 0)
					indexItem.setAvcLevel(extract_video_level);
				if (extract_video_profile > 0)
					indexItem.setAvcProfile(extract_video_profile);
				indexItem.setMimeType(extract_mime_type);

				// playStart and playDuration, in milliseconds, limit the indexed range; a value of
				// zero or less means from the start or to the end.
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();

				int keyFrameCnt = cursor.getVideoKeyFrameCount();
				if (keyFrameCnt > 0)
				{
					// startTimecode and lastTimecode hold milliseconds, as assigned below;
					// lastTimecode and lastSample remember the latest keyframe before playStart.
					int indexCnt = 0;
					long startTimecode = 0;
					long startSample = 0;
					long lastTimecode = 0;
					long lastSample = 0;

					boolean bStarted = false;
					boolean bNeedsSplit = true;

					for (int i = 0; i < keyFrameCnt; i++)
					{
						long sampleId = cursor.getVideoKeyFrameSample(i);
						if (sampleId < 0)
							continue;

						long timecode = cursor.videoSampleToTimecode(sampleId);
						long timeMillis = cursor.videoTimecodeToTimeMillis(timecode);

						// Picks the first chunk's start. Keyframes before playStart are only
						// remembered; the first one at or after it is used if within
						// seekTolerance, otherwise the previous keyframe is used. E.g. keyframes
						// at 0, 4000 and 8000 ms with playStart 5000 and tolerance 500 start at
						// 4000, while a keyframe at 5200 would be used itself.
						if (!bStarted && playStart > 0)
						{
							if (timeMillis < playStart)
							{
								lastTimecode = timeMillis;
								lastSample = sampleId;
								continue;
							}
							else if (Math.abs(timeMillis - playStart) < seekTolerance)
							{
								startTimecode = timeMillis;
								startSample = sampleId;
							}
							else
							{
								startTimecode = lastTimecode;
								startSample = lastSample;
							}
						}
						bStarted = true;

						// When a keyframe reaches the end of the requested range, a final chunk is
						// closed at that end, capped at the file duration. Its last sample is -2
						// so fillChunk stops by time rather than by sample, and no trailing chunk
						// is added.
						if (playDuration > 0 && timeMillis >= (playStart + playDuration))
						{
							HTTPStreamerSanJoseIndexItemH264 chunk = new HTTPStreamerSanJoseIndexItemH264();
							indexCnt++;
							chunk.setIndex(indexCnt);
							chunk.setStartTimecode(startTimecode);
							chunk.setStopTimecode(Math.min((playStart + playDuration), duration));
							chunk.setStartVideoSample(startSample);
							chunk.setLastVideoSample(-2);
							indexItem.addIndexItem(chunk);
							bNeedsSplit = false;
							break;
						}
						else if ((timeMillis - startTimecode) >= (chunkDuration - chunkOverlap))
						{
							HTTPStreamerSanJoseIndexItemH264 chunk = new HTTPStreamerSanJoseIndexItemH264();
							indexCnt++;
							chunk.setIndex(indexCnt);
							chunk.setStartTimecode(startTimecode);
							chunk.setStopTimecode(timeMillis);
							chunk.setStartVideoSample(startSample);
							chunk.setLastVideoSample(sampleId);
							indexItem.addIndexItem(chunk);
							startTimecode = timeMillis;
							startSample = sampleId;
						}
					}
					// Unless the range end was reached, the remaining keyframes form one trailing
					// chunk up to the range end or the file end. Its last sample is -1, so
					// fillChunk reads until the cursor ends.
					if (bNeedsSplit && keyFrameCnt > 0)
					{
						HTTPStreamerSanJoseIndexItemH264 chunk = new HTTPStreamerSanJoseIndexItemH264();
						indexCnt++;
						chunk.setIndex(indexCnt);
						chunk.setStartTimecode(startTimecode);
						if (playDuration > 0)
							chunk.setStopTimecode(Math.min((playStart + playDuration), duration));
						else
							chunk.setStopTimecode(duration);
						chunk.setStartVideoSample(startSample);
						chunk.setLastVideoSample(-1);
						indexItem.addIndexItem(chunk);
					}
				}
				else
				{
					// Without keyframes, chunks are cut in fixed chunkDuration steps from
					// playStart to the range end, with no sample bounds; e.g. a duration of 4500
					// ms gives 0–2000, 2000–4000 and 4000–4500. The -1 sample ids send fillChunk
					// down its audio-only path.
					long timeMillis = 0;
					if (playStart > 0)
						timeMillis = playStart;
					int indexCnt = 0;
					long stopMillis = duration;
					if (playDuration > 0)
						stopMillis = Math.min((playStart + playDuration), duration);
					while (true)
					{
						long durationClip = chunkDuration;
						if (timeMillis + durationClip > stopMillis)
							durationClip = stopMillis - timeMillis;
						if (durationClip <= 0)
							break;
						HTTPStreamerSanJoseIndexItemH264 chunk = new HTTPStreamerSanJoseIndexItemH264();
						indexCnt++;
						chunk.setIndex(indexCnt);
						chunk.setStartTimecode(timeMillis);
						chunk.setStopTimecode(timeMillis + durationClip);
						chunk.setStartVideoSample(-1);
						chunk.setLastVideoSample(-1);
						indexItem.addIndexItem(chunk);
						timeMillis += durationClip;
						if (timeMillis >= stopMillis)
							break;
					}
				}

				// File info is registered only when the index has a session, and the duration is
				// passed in seconds.
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration / 1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// Any failure is logged, and the item keeps whatever was set before it, including
				// chunks already added.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.equals("", 45 * 17) + e.toString());
			}
		}
	}

	/**
	 * Writes one indexed range into chunk; a non-negative start video sample selects the keyframe
	 * path, otherwise the audio-only path is used. The entry must be an
	 * HTTPStreamerSanJoseIndexItemH264, as the casts require.
	 */
	public void fillChunk(IHTTPStreamerSanJoseIndexItem index, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized (lock)
		{
			try
			{
				long startTimecode = index.getStartTimecode();
				long stopTimecode = index.getStopTimecode();
				long startSample = ((HTTPStreamerSanJoseIndexItemH264) index).getStartVideoSample();
				long lastSample = ((HTTPStreamerSanJoseIndexItemH264) index).getLastVideoSample();

				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode - startTimecode);

				if (startSample >= 0)
				{
					// reposition the cursor on the chunk's starting keyframe if it is not already there
					if (cursor.getVideoSample() != startSample)
					{
						// Audio and data positions are derived from the keyframe's time in
						// milliseconds, so all tracks restart together.
						long videoTimecode = cursor.videoSampleToTimecode(startSample);
						long videoTimeStart = cursor.videoTimecodeToTimeMillis(videoTimecode);
						long audioTimecode = cursor.audioTimeMillisToTimecode(videoTimeStart);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode); // find the right audio sample
						long audioTimeStart = cursor.audioSampleToTimecode(audioSample);
						long dataTimecode = cursor.dataTimeMillisToTimecode(videoTimeStart);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);
						if (dataSample >= 0)
						{
							// The data sample steps forward at most 10 times until its time
							// reaches the keyframe; an invalid next sample sets it to -1, leaving
							// the data track unplaced.
							for (int i = 0; i < 10; i++) // test the the data sample right up to the first keyframe sample
							{
								long tc = cursor.dataSampleToTimecode(dataSample);
								long tm = cursor.dataTimecodeToTimeMillis(tc);
								if (tm >= videoTimeStart)
									break;
								if (cursor.getDataSampleValid(dataSample + 1))
									dataSample = dataSample + 1;
								else
								{
									dataSample = -1;
									break;
								}
							}
						}
						if (cursor.audioTimecodeToTimeMillis(audioTimeStart) < videoTimeStart)// advance the position of the audio track to be in sync with the keyframe
						{
							// Advances by only one audio sample, and only when that sample is
							// valid.
							if (cursor.getAudioSampleValid(audioSample + 1))
							{
								audioSample = audioSample + 1;
								audioTimeStart = cursor.audioSampleToTimecode(audioSample);
							}
						}
						// Moving all three tracks together and then clearing the end flags lets
						// the loop below start at the keyframe, even after a previous chunk ran to
						// the end.
						setStreamPosition(new H264StreamPosition(audioSample, startSample, dataSample));
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}

					// Both start at -1, so the first audio and video sample of each chunk emits a
					// codec config block when config data exists; any later change of sample
					// description emits another one.
					long prevAudioSampleDesc = -1;
					long prevVideoSampleDesc = -1;
					long videoSample;
					do
					{
						// Bytes before the payload: one for the first byte, one more when
						// audioCodec is 10, and four more for video.
						int headerLen = 1;
						int frameType = cursor.getCurrentType();
						long timecode = cursor.getTimeMillis();
						int pos = 0;
						long currentSample = cursor.getSample();
						long sampleDesc = getSampleDesc(cursor, currentSample, frameType);
						boolean bValidPacket = true;
						switch (frameType)
						{
							case 8: // audio
								if (prevAudioSampleDesc != sampleDesc)
								{
									byte[] audioConfigData = getAudioCodecConfig(sampleDesc);
									if (audioConfigData != null)
									{
										byte[] audioHeader = new byte[2];
										audioHeader[0] = getFirstByte(cursor);
										audioHeader[1] = (byte) 0x00;
										// Config packets carry 0 as the second header byte, and
										// media packets below carry 1; each header, block and
										// footer triple uses the same total size.
										chunk.addRTMPHeader(frameType, audioConfigData.length + 2, timecode);
										chunk.addBlock(audioHeader, 0, audioHeader.length);
										chunk.addBlock(audioConfigData, 0, audioConfigData.length);
										chunk.addRTMPFooter(audioConfigData.length + 2);
									}
									prevAudioSampleDesc = sampleDesc;
								}
								if (audioCodec == 10)
									headerLen += 1;
								break;
							case 9: // video
								if (prevVideoSampleDesc != sampleDesc)
								{
									byte[] videoConfigData = getVideoCodecConfig(sampleDesc);
									if (videoConfigData != null)
									{
										byte[] videoHeader = new byte[5];
										videoHeader[0] = (byte) 0x17; // AVC keyframe
										videoHeader[1] = (byte) 0x00; // 00 = config
										videoHeader[2] = (byte) 0x00;
										videoHeader[3] = (byte) 0x00;
										videoHeader[4] = (byte) 0x00;
										chunk.addRTMPHeader(frameType, videoConfigData.length + 5, timecode);
										chunk.addBlock(videoHeader, 0, videoHeader.length);
										chunk.addBlock(videoConfigData, 0, videoConfigData.length);
										chunk.addRTMPFooter(videoConfigData.length + 5);

									}
									prevVideoSampleDesc = sampleDesc;
								}
								headerLen += 4;
								// pos is the composition offset in milliseconds, written below as
								// 3 big-endian bytes; e.g. 40 gives 00 00 28.
								pos = cursor.getCTTSMillis();
								break;
							case 15: // data: skip the onMetaData sample
							case 18:
								// Only the data sample recorded as onMetadataSample is dropped;
								// other data samples pass.
								if (onMetadataSample >= 0 && currentSample == onMetadataSample)
									bValidPacket = false;
								break;
						}
						if (bValidPacket)
						{
							int sampleSize = 0;
							H264ReadAheadPacket packet = getReadAheadPacket(frameType, currentSample);
							if (packet != null)
								sampleSize = (int) packet.getSize();
							// Samples with no read-ahead packet or a size of zero are skipped, but
							// the cursor still advances.
							if (sampleSize > 0)
							{
								byte[] header = new byte[headerLen];
								header[0] = getFirstByte(cursor);
								if (headerLen > 1)
									header[1] = (byte) 1;
								if (headerLen > 2) // video packet offset ( same as CTTS time offset )
								{
									header[2] = (byte) ((pos >> 16) & 0xff);
									header[3] = (byte) ((pos >> 8) & 0xff);
									header[4] = (byte) (pos & 0xff);
								}
								chunk.addRTMPHeader(frameType, sampleSize + header.length, timecode);
								chunk.addBlock(header, 0, header.length);
								chunk.addBlock(packet.getBuffer(), packet.boffset, sampleSize);
								chunk.addRTMPFooter(sampleSize + header.length);
							}
						}
						cursor.moveNextSample();
						if (cursor.isAtEnd())
							break;
						// With last sample -2, the loop runs while the cursor time is at or before
						// stopTimecode; with -1, only the cursor end stops it; otherwise it stops
						// when the video sample reaches lastSample, where the next chunk starts.
						videoSample = cursor.getVideoSample();
					}
					while (lastSample == -2 ? (cursor.getTimeMillis() <= stopTimecode) : ((lastSample < 0) || (videoSample < lastSample)));
				}
				else
				{
					// Audio-only stream mode is 2 when audioCodec is 2, otherwise 3.
					chunk.setStreamMode(audioCodec == 2 ? 2 : 3);

					long tm = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();
					// The cursor stays put when its time lies in [startTimecode, startTimecode +
					// chunkDuration/2); e.g. with start 4000 and the defaults, 4000 to 4999
					// continue from the previous chunk, and anything else reseeks audio and data.
					if (tm < startTimecode || tm >= (startTimecode + (chunkDuration / 2)))
					{
						long startAudioTimecode = cursor.audioTimeMillisToTimecode(startTimecode);
						long startAudioSample = cursor.audioTimecodeToSample(startAudioTimecode); // find the right audio sample
						long startAudioTimeMillis = cursor.audioTimecodeToTimeMillis(startAudioSample);
						cursor.setAudioSample(startAudioSample);

						long startDataTimecode = cursor.dataTimeMillisToTimecode(startAudioTimeMillis);
						long startDataSample = cursor.dataTimecodeToSample(startDataTimecode);
						if (startDataSample >= 0)
						{
							// Same forward scan as the keyframe path, at most 10 data samples,
							// this time aligned to the audio start.
							for (int i = 0; i < 10; i++) // test the the data sample right up to the first audio sample
							{
								long tc = cursor.dataSampleToTimecode(startDataSample);
								long tm2 = cursor.dataTimecodeToTimeMillis(tc);
								if (tm2 >= startAudioTimeMillis)
									break;
								if (cursor.getDataSampleValid(startDataSample + 1))
									startDataSample = startDataSample + 1;
								else
								{
									startDataSample = -1;
									break;
								}
							}
						}

						// If no data sample fits, the data track is set to its end, so only audio
						// is read.
						if (startDataSample >= 0)
							cursor.setDataSample(startDataSample);
						else
							cursor.setDataAtEnd();
					}

					long prevAudioSampleDesc = -1;
					do
					{
						boolean bValidPacket = true;
						int headerLen = 1;
						int frameType = cursor.getCurrentType();
						long timecode = cursor.getTimeMillis();
						int pos = 0;
						cursor.getTimeScaled(90000);
						long currentSample = cursor.getSample();
						long sampleDesc = getSampleDesc(cursor, currentSample, frameType);
						if (frameType == 8) // audio
						{
							if (prevAudioSampleDesc != sampleDesc)
							{
								byte[] audioConfigData = getAudioCodecConfig(sampleDesc);
								if (audioConfigData != null)
								{
									byte[] audioHeader = new byte[2];
									audioHeader[0] = getFirstByte(cursor);
									audioHeader[1] = (byte) 0x00;
									chunk.addRTMPHeader(frameType, audioConfigData.length + 2, timecode);
									chunk.addBlock(audioHeader, 0, audioHeader.length);
									chunk.addBlock(audioConfigData, 0, audioConfigData.length);
									chunk.addRTMPFooter(audioConfigData.length + 2);
								}
								prevAudioSampleDesc = sampleDesc;
							}
							if (audioCodec == 10)
								headerLen += 1;
						}
						else
						{
							// Video and other frame types are dropped here; data samples pass
							// except the onMetaData one.
							if (frameType == 15 || frameType == 18) // data: skip the onMetaData sample
							{
								if (onMetadataSample >= 0 && currentSample == onMetadataSample)
									bValidPacket = false;
							}
							else
								bValidPacket = false;
						}
						if (bValidPacket)
						{
							int sampleSize = 0;
							H264ReadAheadPacket packet = getReadAheadPacket(frameType, currentSample);
							if (packet != null)
								sampleSize = (int) packet.getSize();
							if (sampleSize > 0)
							{
								byte[] header = new byte[headerLen];
								header[0] = getFirstByte(cursor);
								if (headerLen > 1)
									header[1] = (byte) 1;
								if (headerLen > 2) // video packet offset ( same as CTTS time offset )
								{
									header[2] = (byte) ((pos >> 16) & 0xff);
									header[3] = (byte) ((pos >> 8) & 0xff);
									header[4] = (byte) (pos & 0xff);
								}
								chunk.addRTMPHeader(frameType, sampleSize + header.length, timecode);

								chunk.addBlock(header, 0, header.length);
								chunk.addBlock(packet.getBuffer(), packet.boffset, sampleSize);
								chunk.addRTMPFooter(sampleSize + header.length);
							}
						}

						cursor.moveNextSample();
						if (cursor.isAtEnd())
							break;
						
					}
					while (cursor.getTimeMillis() < stopTimecode);
				}
			}
			catch (Exception e)
			{
				// Errors are logged with their stack trace, and the chunk keeps whatever was
				// written before the failure.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.toString(47 * 9, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

}
