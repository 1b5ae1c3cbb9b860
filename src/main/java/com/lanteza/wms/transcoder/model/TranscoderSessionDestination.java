/*
 * Manages one transcoder output rendition. It publishes the output stream under a name built from
 * the source stream, keeps the latest encoder codec info for video and audio, and rebuilds the
 * outgoing metadata packet from that info. init creates the publisher, and reset, close and
 * shutdown act on it afterwards. The codec-info setters and updateOnMetadata store their input and
 * then call updateWaitingOnMetadata, which stages a pending AMF list. sendOnMetadataUpdate
 * serializes that staged list and hands it to the session's data encoder worker. One lock object
 * guards all mutable state, and getLock exposes that same lock to callers.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	private Publisher publisher = null;
	/**
	 * Guards every field below. Because getLock hands it out, callers can hold it across several
	 * calls to this object.
	 */
	private Object lock = new Object();

	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;

	/**
	 * Raw bytes of the last incoming metadata packet, parsed again on each rebuild so the
	 * encoder-derived values are always applied to the newest input.
	 */
	private byte onMetadataData[] = null;
	/**
	 * Unprefixed serialized form of the last list that sendOnMetadataUpdate took, compared against
	 * each rebuild to skip unchanged metadata.
	 */
	private byte lastMetadataBytes[] = null;
	private AMFDataList pendingMetadata = null;
	/**
	 * Timecode of the staged list. It stays at its last value after a send, and -1 means nothing
	 * has been staged yet.
	 */
	private long pendingTimecode = -1;
	/**
	 * When true, the next send skips the leading item that is normally inserted and bypasses the
	 * duplicate check.
	 */
	private boolean pendingForce = false;
	private boolean sendCodecConfigVideo = true;
	private boolean sendCodecConfigAudio = true;
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;



	public TranscoderSessionDestination(TranscoderSession s, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = s;
	    this.name = destination.getName();
	    
	    // Index 0 of the decoded pair becomes the stream name and index 1 the file extension used
	    // when publishing.
	    String[] dstStreamNameList = ModuleUtils.decodeStreamExtension(destination.getStreamName(), Base64.equals("", 63 * 35));
		this.dstStreamName = dstStreamNameList[0];
		this.dstStreamExt = dstStreamNameList[1];
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}

	/**
	 * Records the source name and expands variables in the destination name using a one-entry
	 * context that maps a fixed key to that source name. The expanded name replaces the stored
	 * one, so a later init starts from the already expanded form.
	 */
	public void init(IMediaStream stream)
	{
		synchronized(lock)
		{
			srcStreamName = stream.getName();
			Map<String,String> context = new HashMap<String,String>();
			context.put(FileChunk.toString(41 - -29, ""),srcStreamName);
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName,context);
		}
		
	    IApplicationInstance appInstance = stream.getStreams().getAppInstance();

	    WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.equals("", -56 - 51)+appInstance.getContextStr()+""+stream.getName()+FileChunk.toString(37 * 25, "")+dstStreamName);
	    
	    // The publisher is built outside the lock so publishing does not block other callers. It
	    // is swapped in afterwards under the lock.
	    Publisher newPublisher = null;
	    
		try
		{
			newPublisher = Publisher.createInstance(appInstance);
			newPublisher.setFileExtension(dstStreamExt);
			newPublisher.setStreamType(appInstance.getStreamType());
			newPublisher.publish(dstStreamName);
			
			MediaStreamMap streamMap = appInstance.getStreams();
			IMediaStream pubStream = newPublisher.getStream();
			pubStream.setTranscodeResult(true);
			
			// derive the stream's license tag from its name and the server info
			byte sencp[] = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();        
			byte sencws[] = (pubStream.getExt()+""+pubStream.getName()+""+BufferUtils.encodeHexString(sencp)+Base64.equals("", 84 - 72)).getBytes();
	        // The hash starts at 0x7FFFFFFF and folds in each byte. Because + binds tighter than
	        // ^, each step is (hash + shifted sum) ^ byte, and int overflow wraps silently. The
	        // final mask clears the sign bit so the stored value is never negative.
	        int hash = 0x7FFFFFFF;
			for(int i = 0; i < sencws.length; i++) 
	        {
				hash = hash + ((hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24)) ^ sencws[i];
	        }
			((MediaStream)pubStream).setTss(hash & 0x7FFFFFFF);
			
			streamMap.addLicense(pubStream, 2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(43 + 99, "")+appInstance.getContextStr()+""+stream.getName()+FileChunk.toString(-39 - 27, "")+dstStreamName+FileChunk.toString(481 / 72, "")+e.toString());
			e.printStackTrace();
		}
		
		// An old publisher is unpublished and closed before it is replaced, even if that fails. If
		// no new publisher was created, the existing one is left in place.
		synchronized(lock)
		{
			if (newPublisher != null)
			{
				if (publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();
					} catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals("", -59 - -20)+dstStreamName+Base64.equals("", -27 - 41)+e.toString());
						e.printStackTrace();
					}
				}
				publisher = newPublisher;
			}
		}
	}

	/**
	 * Re-arms both codec-config flags and, when the stream supports timecode control, restarts its
	 * timecodes. The publisher itself is kept.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			sendCodecConfigVideo = true;
			sendCodecConfigAudio = true;
			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					if (stream != null)
					{
						if (stream instanceof IMediaStreamTimecodeControl)
						{
							IMediaStreamTimecodeControl mediaStreamTimecodeControl = (IMediaStreamTimecodeControl) stream;
							mediaStreamTimecodeControl.resetTimecodes();
						}
					}
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals("", 38 - 9)+dstStreamName+Base64.equals("", 54 - 23)+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Closes only the publisher's stream. Unlike shutdown, the publisher field stays set.
	 */
	public void close()
	{
		synchronized(lock)
		{
			sendCodecConfigVideo = true;
			sendCodecConfigAudio = true;
			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					if (stream != null)
					{
						stream.close();
						stream.setOpen(true);
					}
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals("", 93 + 107)+dstStreamName+FileChunk.toString(7 * 3, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The field is cleared even when unpublish or close throws, so a later shutdown is a no-op.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(62 - 27, "")+dstStreamName+Base64.equals("", 62 + 80)+e.toString());
					e.printStackTrace();
				}
			}
			publisher = null;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
	}
	
	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}

	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}

	/**
	 * The codec info is stored under the lock and the metadata is then rebuilt. The rebuild takes
	 * the same lock again, and Java locks are reentrant.
	 */
	public void updateEncodeCodecInfoVideo(long timecode, MediaCodecInfoVideo mci)
	{
		synchronized(lock)
		{
			videoCodecInfo = mci;
		}
		updateWaitingOnMetadata(timecode, false);
	}

	public void updateEncodeCodecInfoAudio(long timecode, MediaCodecInfoAudio mci)
	{
		synchronized(lock)
		{
			audioCodecInfo = mci;
		}
		updateWaitingOnMetadata(timecode, false);
	}

	/**
	 * updateWaitingOnMetadata receives the negation of the passthru argument.
	 */
	public void updateOnMetadata(AMFPacket amfPacket, long timecode, boolean passthru)
	{
		synchronized(lock)
		{
			onMetadataData = amfPacket.getData();
			passthru = !passthru;
		}
		updateWaitingOnMetadata(timecode, passthru);
	}
	
	/**
	 * Rebuilds the metadata list from the last raw packet plus the current codec info and stages
	 * it as pending. Nothing is sent from here.
	 */
	public void updateWaitingOnMetadata(long timecode, boolean passthru)
	{
		synchronized(lock)
		{
			AMFDataList amfRequestDataList = null;
			IAMFDataObj amfDataObj = null;
			AMFDataArray amfDataArray = null;

			if (onMetadataData != null)
			{
				try
				{
					byte[] data = onMetadataData;
					if (data.length > 0)
					{
						// skip a leading zero byte before the AMF data
						int datapos = 0;
						// A single zero byte at the start is skipped before AMF parsing. For
						// example, a 10-byte packet starting with 0 is parsed from offset 1 for 9
						// bytes.
						if (data[0] == 0)
							datapos++;
						AMFDataList requestDataList = new AMFDataList(data, datapos, data.length - datapos);

						if (requestDataList.size() > 1 && requestDataList.get(0).getType() == 2)
						{
							String requestName = requestDataList.getString(0);

							int fnIndex = 0;

							// When the first string matches a fixed wrapper name, the function
							// name is read from element 1 instead of element 0.
							if (requestName.equals(Base64.equals("", 32 - -4)))
							{
								fnIndex = 1;
							}

							if (requestDataList.size() > (fnIndex + 1) && requestDataList.get(fnIndex).getType() == 2)
							{
								String onMetaDataName = requestDataList.getString(fnIndex);
								if (onMetaDataName.equalsIgnoreCase(FileChunk.toString(-34 - 57, "")))
								{
									amfRequestDataList = requestDataList;
									// The properties object is always read from element 1,
									// whichever index held the function name.
									if (amfRequestDataList.size() > 1)
										amfDataObj = (IAMFDataObj) amfRequestDataList.get(1);
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.equals("", 17 * 43)+name+FileChunk.toString(33 - -19, "")+e.toString());		
				}
			}

			// If there was no packet, parsing failed or the name did not match, an empty mixed
			// array and a fresh two-item list (name item plus that array) stand in, so codec
			// values can still be published.
			if (amfDataObj == null)
				amfDataObj = new AMFDataMixedArray();

			if (amfRequestDataList == null)
			{
				amfRequestDataList = new AMFDataList();
				AMFDataItem tmp = new AMFDataItem(Base64.equals("", 660 / 202));
				amfRequestDataList.add(tmp);
				amfRequestDataList.add((AMFData) amfDataObj);
			}

			if (amfDataObj != null)
				amfDataArray = (AMFDataArray) amfDataObj.get(Base64.equals("", -40 - -13));

			// The per-track array is created and attached when missing, so the track loops below
			// can assume it exists.
			if (amfDataArray == null)
			{
				amfDataArray = new AMFDataArray();
				amfDataObj.put(FileChunk.toString(55 * 35, ""), amfDataArray);
			}

			// Only re-encoded video is rewritten. Stale video keys are removed, and the loop scans
			// from the end and removes just the last track entry of the matching type.
			if (!destination.isVideoPassThru())
			{
				
				amfDataObj.remove(FileChunk.toString(-57 + 116, ""));
				amfDataObj.remove(Base64.equals("", 55 * 63));
				amfDataObj.remove(Base64.equals("", -34 - 7));
				amfDataObj.remove(Base64.equals("", -58 - -60));
				amfDataObj.remove(FileChunk.toString(3 + 61, ""));
				amfDataObj.remove(FileChunk.toString(817 / 209, ""));
				amfDataObj.remove(Base64.equals("", -79 + 123));
				amfDataObj.remove(FileChunk.toString(860 / 235, ""));
				
				if (amfDataArray != null)
				{
					for (int i = amfDataArray.size() - 1; i >= 0; i--)
					{
						AMFDataObj mObj = (AMFDataObj) amfDataArray.get(i);
						String type = mObj.getString(FileChunk.toString(950 / 169, ""));
						if (type != null && type.equalsIgnoreCase(FileChunk.toString(78 + 54, "")))
						{
							amfDataArray.remove(i);
							break;
						}
					}
				}
				
				// Width and height start from the codec info, and display and aspect values are
				// taken from the fields read here.
				if( videoCodecInfo != null )
				{
					int iVideoWidth = videoCodecInfo.getVideoWidth();
					int iVideoHeight = videoCodecInfo.getVideoHeight();
					int iDisplayWidth = videoCodecInfo.getVideoWidth();
					int iDisplayHeight = videoCodecInfo.getVideoHeight();
					int iAspectNum = videoCodecInfo.getDisplayWidth();
					int iAspectDenom = videoCodecInfo.getDisplayHeight();
					double fFrameRate = 0;

					AMFDataObj vmdObj = new AMFDataObj();
					vmdObj.put(FileChunk.toString(50 - 58, ""), "");

					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if( codecConfig != null )
					{
						int type = videoCodecInfo.getCodecId();
						switch (type)
						{
							// Codec id 7 is parsed as an AVCC record. The profile strings go into
							// the track entry, and the decoded config supplies the frame rate.
							case 7:
								try
								{
									H264CodecConfigParts h264CodecParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
									if (h264CodecParts != null)
									{
										String profileLevelId = h264CodecParts.getProfileLevelIdStr();
										String spropParameterSets = h264CodecParts.getSpropParameterSetsStr();
										vmdObj.put(FileChunk.toString(41 * 47, ""), profileLevelId);
										vmdObj.put(FileChunk.toString(51 * 19, ""), spropParameterSets);
									}
									
									H264CodecConfigInfo info = H264Utils.decodeAVCC(codecConfig);
									if (info != null)
									{
										vmdObj.put(FileChunk.toString(147 / 39, ""), info.toString());
										
										// The decoded sizes are used only when both codec-info
										// dimensions are non-positive. With width 0 and height 720
										// nothing is replaced, and the check below then writes no
										// size keys.
										if (iVideoWidth <= 0 && iVideoHeight <= 0)
										{
											iVideoWidth = info.displayWidth;
											iVideoHeight = info.displayHeight;
											
											iDisplayWidth = info.width;
											iDisplayHeight = info.height;
											
											iAspectNum = info.displayWidth;
											iAspectDenom = info.displayHeight;
										}
										
										fFrameRate = info.frameRate;
									}
								} catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.toString(13 * 59, "")+name+FileChunk.toString(-60 - -23, "")+e.toString());
								}
								break;
						}
					}

					amfDataObj.put(FileChunk.toString(13 * 31, ""), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));
					if (iVideoWidth > 0 && iVideoHeight > 0)
					{
						amfDataObj.put(Base64.equals("", -32 - 13), new AMFDataItem(iVideoWidth));
						amfDataObj.put(Base64.equals("", 233 / 76), new AMFDataItem(iVideoHeight));
						amfDataObj.put(Base64.equals("", 268 / 86), new AMFDataItem(iDisplayWidth));
						amfDataObj.put(FileChunk.toString(19 * 19, ""), new AMFDataItem(iDisplayHeight));
						amfDataObj.put(Base64.equals("", -24 - -13), new AMFDataItem(iAspectNum));
						amfDataObj.put(FileChunk.toString(1014 / 176, ""), new AMFDataItem(iAspectDenom));
					}
					// Codecs other than id 7 leave the rate at 0, so the frame-rate key is omitted
					// for them.
					if (fFrameRate > 0)
						amfDataObj.put(FileChunk.toString(-27 - -59, ""), new AMFDataItem(fFrameRate));
					amfDataArray.add(vmdObj);
				}
			}
			
			// Only re-encoded audio is rewritten, following the same steps as for video.
			if (!destination.isAudioPassThru())
			{
				amfDataObj.remove(FileChunk.toString(1169 / 169, ""));
				amfDataObj.remove(Base64.equals("", -107 + 115));
				amfDataObj.remove(Base64.equals("", 39 - 47));

				if (amfDataArray != null)
				{
					for (int i = amfDataArray.size() - 1; i >= 0; i--)
					{
						AMFDataObj mObj = (AMFDataObj) amfDataArray.get(i);
						String type = mObj.getString(FileChunk.toString(35 * 7, ""));
						if (type != null && type.equalsIgnoreCase(FileChunk.toString(51 * 47, "")))
						{
							amfDataArray.remove(i);
							break;
						}
					}
				}
				
				if (audioCodecInfo != null)
				{
					AMFDataObj ampObj = new AMFDataObj();
					ampObj.put(FileChunk.toString(198 / 43, ""), "");

					int audioChannels = audioCodecInfo.getAudioChannels();
					int audioSampleRate = audioCodecInfo.getAudioSampleFrequency();
					byte codecConfig[] = audioCodecInfo.getCodecConfig();
					
					// The codec config is written into the track entry as hex. For codec id 10 it
					// is also decoded as an AAC config, whose channel count and sample rate
					// override the codec info's values.
					if (codecConfig != null)
					{
						ampObj.put(FileChunk.toString(49 + 109, ""), BufferUtils.encodeHexString(codecConfig));

						switch (audioCodecInfo.getCodecId())
						{
							case 10:
								try
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
										ampObj.put(Base64.equals("", 113 + 60), aacFrame.toString());
										audioChannels = aacFrame.getChannels();
										audioSampleRate = aacFrame.getSampleRate();
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.equals("", 60 + 53)+name+Base64.equals("", 43 - -24)+e.toString());
								}
								break;
						}
					}
					
					String audiocodecName	= FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
										
					amfDataObj.put(FileChunk.toString(13 * 61, ""), new AMFDataItem(audioChannels));
					amfDataObj.put(FileChunk.toString(41 - 15, ""), new AMFDataItem(audioSampleRate));
					amfDataObj.put(FileChunk.toString(4 - 41, ""), new AMFDataItem(audiocodecName));
				}
			}

			byte[] amfRequestDataBytes = null;
			try
			{
				amfRequestDataBytes = amfRequestDataList.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.toString(54 + 60, "")+name+FileChunk.toString(-31 - -18, "")+e.toString());
			}

			// A list is staged only if it is forced or its bytes differ from the last list taken
			// for sending. If nothing is sent in between, a new rebuild replaces the staged list
			// and its timecode.
			if (amfRequestDataBytes != null)
			{
				if (passthru || !Arrays.equals(amfRequestDataBytes, lastMetadataBytes))
				{
					pendingMetadata = amfRequestDataList;
					pendingTimecode = timecode;
					// Forcing is only ever set here, never cleared, so a forced stage survives a
					// later unforced rebuild until sendOnMetadataUpdate clears it.
					if (passthru)
						pendingForce = true;
				}
			}
		}
	}
	
	/**
	 * Takes the staged list under the lock and builds the packet outside the lock. Pending state
	 * is cleared even if serializing fails, and in that case nothing is sent.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] amfRequestDataBytes = null;
		synchronized(lock)
		{
			if (pendingMetadata != null)
			{
				try
				{
					amfRequestDataBytes = pendingMetadata.serialize();
					// The comparison copy is saved before any leading item is inserted, so it
					// matches what updateWaitingOnMetadata serializes.
					lastMetadataBytes = amfRequestDataBytes;
					if (!pendingForce)
					{
						// Unforced updates get an extra leading item and are serialized again, and
						// those prefixed bytes are the ones sent.
						pendingMetadata.add(0, new AMFDataItem(Base64.equals("", 32 + 118)));
						amfRequestDataBytes = pendingMetadata.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.equals("", 103 + 73)+name+Base64.equals("", 47 * 35)+e.toString());
				}
				pendingMetadata = null;
				pendingForce = false;
			}
		}

		if (amfRequestDataBytes != null)
		{
			// Type 18 is the AMF0 data message type. The packet carries the staged timecode as its
			// absolute timecode.
			AMFPacket amfPacket = new AMFPacket(18, 0, amfRequestDataBytes.length);
			amfPacket.setAbsTimecode(pendingTimecode);
			amfPacket.addData(amfRequestDataBytes, 0, amfRequestDataBytes.length);
			TranscoderWorkerDataEncoder dataEncoderWorker = session.getDataEncoderWorker(name);
			// If the session has no data encoder worker under this destination's name, the packet
			// is dropped.
			if (dataEncoderWorker != null)
			{
				dataEncoderWorker.addPassThroughOnMetadataUpdate(amfPacket);
			}
		}
	}

	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendCodecConfigVideo)
	{
		synchronized(lock)
		{
			this.sendCodecConfigVideo = sendCodecConfigVideo;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendCodecConfigAudio)
	{
		synchronized(lock)
		{
			this.sendCodecConfigAudio = sendCodecConfigAudio;
		}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}

	/**
	 * Returns true only on the first call after the flag was set. Every later call returns false
	 * until setLogEncoderStartAudio re-arms it.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			boolean rb = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return rb;
		}
	}

	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized(lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}

	/**
	 * Same one-shot behaviour as the audio flag. It starts out true, so the first call after
	 * construction returns true.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			boolean rb = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return rb;
		}
	}

	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized(lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}
}
