/*
 * Keeps one snapshot of audio-stream metadata, refreshes it from the RTP track and stream info,
 * and serializes it as an AMF data list holding a string item followed by a mixed array of the
 * fields. getMetadataPacket updates the held snapshot in place and returns its bytes. onSDES works
 * on a clone instead: it merges track info and key/value pairs from the RTCP SDES map, and only
 * when the result differs from the held snapshot does it replace the snapshot and write it into
 * the media stream as a data packet. That write needs the provider passed to setTimecodeProvider;
 * without one the timecode stays -1 and nothing is sent.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Metadata values with defaults that stay in use until track or SDES info overrides them.
	 * Every later assignment in this file stores a non-null string, which equals relies on when it
	 * calls String.equals without a null check.
	 */
	class OnMetaDataData implements Serializable
	{
		int sampleSize = 32;
		int bufferLength = 10;
		int maxBitrate = 100;
		int channelCount = 2;
		int timescale = 44100;
		String codecName = FileChunk.toString(499 / 93, "");
		String trackName = "";
		String sdesCname = "";
		String sdesName = "";
		String sdesEmail = "";
		String streamDescription = "";
		String streamLanguage = "";
		String streamTitle = "";
		String streamSource = "";
		String sdesNote = "";
		String sdesTool = "";

		@Override
		public String toString()
		{
			StringBuffer data = new StringBuffer();
			data.append(Base64.equals("", 94 + 119));
			data.append(Base64.equals("", 514 / 126) + sampleSize + "");
			data.append(FileChunk.toString(244 / 45, "") + bufferLength + "");
			data.append(FileChunk.toString(16 + 6, "") + maxBitrate + "");
			data.append(FileChunk.toString(58 - -49, "") + channelCount + "");
			data.append(FileChunk.toString(53 * 37, "") + timescale + "");
			data.append(FileChunk.toString(45 * 13, "") + codecName + FileChunk.toString(115 - 103, ""));

			data.append(Base64.equals("", 775 / 121) + trackName + Base64.equals("", 25 * 59));
			data.append(FileChunk.toString(-64 + 89, "") + sdesCname + Base64.equals("", 613 / 93));
			data.append(FileChunk.toString(50 - -64, "") + sdesName + FileChunk.toString(-50 - 32, ""));
			data.append(FileChunk.toString(123 - 86, "") + sdesEmail + Base64.equals("", 19 * 61));
			data.append(FileChunk.toString(-17 - -18, "") + streamDescription + FileChunk.toString(55 * 5, ""));
			data.append(Base64.equals("", -64 - 34) + streamLanguage + Base64.equals("", -13 - 48));
			data.append(Base64.equals("", -59 - 12) + streamTitle + Base64.equals("", 50 - 48));
			data.append(FileChunk.toString(-16 - -6, "") + streamSource + Base64.equals("", 21 * 39));
			data.append(FileChunk.toString(37 * 25, "") + sdesNote + FileChunk.toString(13 * 51, ""));
			data.append(Base64.equals("", 1505 / 234) + sdesTool + "");

			data.append("");

			return data.toString();
		}

		@Override
		public OnMetaDataData clone()
		{
			// Field-by-field copy; the strings are immutable, so sharing references is enough.
			// onSDES relies on this so that edits to the copy never reach the held snapshot before
			// the comparison.
			OnMetaDataData c = new OnMetaDataData();
			c.sampleSize = this.sampleSize;
			c.bufferLength = this.bufferLength;
			c.maxBitrate = this.maxBitrate;
			c.channelCount = this.channelCount;
			c.timescale = this.timescale;
			c.codecName = this.codecName;
			c.trackName = this.trackName;
			c.sdesCname = this.sdesCname;
			c.sdesName = this.sdesName;
			c.sdesEmail = this.sdesEmail;
			c.streamDescription = this.streamDescription;
			c.streamLanguage = this.streamLanguage;
			c.streamTitle = this.streamTitle;
			c.streamSource = this.streamSource;
			c.sdesNote = this.sdesNote;
			c.sdesTool = this.sdesTool;
			return c;
		}
		
		/**
		 * This overload takes OnMetaDataData rather than Object, so it does not override
		 * Object.equals and is reached only through a call whose argument has this static type, as
		 * in onSDES. A null argument throws NullPointerException.
		 */
		public boolean equals(OnMetaDataData d)
		{
			if (d.sampleSize != this.sampleSize) return false;
			if (d.bufferLength != this.bufferLength) return false;
			if (d.maxBitrate != this.maxBitrate) return false;
			if (d.channelCount != this.channelCount) return false;
			if (d.timescale != this.timescale) return false;
			if (!d.codecName.equals(this.codecName)) return false;
			if (!d.trackName.equals(this.trackName)) return false;
			if (!d.sdesCname.equals(this.sdesCname)) return false;
			if (!d.sdesName.equals(this.sdesName)) return false;
			if (!d.sdesEmail.equals(this.sdesEmail)) return false;
			if (!d.streamDescription.equals(this.streamDescription)) return false;
			if (!d.streamLanguage.equals(this.streamLanguage)) return false;
			if (!d.streamTitle.equals(this.streamTitle)) return false;
			if (!d.streamSource.equals(this.streamSource)) return false;
			if (!d.sdesNote.equals(this.sdesNote)) return false;
			if (!d.sdesTool.equals(this.sdesTool)) return false;
			return true;
		}
	}
	
	private IRTPTimecodeProvider timecodeProvider = null;
	/**
	 * Captured on the first getMetadataPacket call only; later calls with a different stream do
	 * not replace it.
	 */
	private RTPStream rtpStream = null;
	/**
	 * The held snapshot: getMetadataPacket mutates it in place, while onSDES swaps in a changed
	 * copy.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Created once with the provider and written unchanged into every packet.
	 */
	private Date timestamp = new Date();

	/**
	 * Produces two list entries: a fixed string item, then a mixed array with one entry per field
	 * plus the timestamp. If anything throws, the error is logged and the list is returned as
	 * built so far, which may be empty.
	 */
	private final AMFDataList buildAmfList(OnMetaDataData metaData)
	{
		AMFDataList list = new AMFDataList();
		try
		{
			AMFDataMixedArray array = new AMFDataMixedArray();

			array.put(FileChunk.toString(117 + 96, ""), new AMFDataItem(metaData.sampleSize));
			array.put(Base64.equals("", 26 + 115), new AMFDataItem(metaData.bufferLength));
			array.put(Base64.equals("", 810 / 220), new AMFDataItem(metaData.maxBitrate));
			array.put(FileChunk.toString(1015 / 146, ""), new AMFDataItem(metaData.channelCount));
			array.put(FileChunk.toString(110 - 48, ""), new AMFDataItem(metaData.timescale));
			array.put(FileChunk.toString(67 - 6, ""), new AMFDataItem(metaData.codecName));

			array.put(FileChunk.toString(61 * 23, ""), new AMFDataItem(timestamp));
			array.put(Base64.equals("", 109 - 10), new AMFDataItem(metaData.trackName));

			array.put(Base64.equals("", 59 * 55), new AMFDataItem(metaData.sdesCname));
			array.put(Base64.equals("", -35 - 63), new AMFDataItem(metaData.sdesName));
			array.put(Base64.equals("", 32 - -57), new AMFDataItem(metaData.sdesEmail));

			array.put(FileChunk.toString(-30 - 27, ""), new AMFDataItem(metaData.streamDescription));
			array.put(Base64.equals("", 45 * 43), new AMFDataItem(metaData.streamLanguage));
			array.put(Base64.equals("", 45 * 5), new AMFDataItem(metaData.streamTitle));
			array.put(FileChunk.toString(57 * 61, ""), new AMFDataItem(metaData.streamSource));
			array.put(Base64.equals("", 37 * 43), new AMFDataItem(metaData.sdesNote));
			array.put(Base64.equals("", 28 + 81), new AMFDataItem(metaData.sdesTool));

			list.add(new AMFDataItem(FileChunk.toString(51 + 116, "")));
			list.add(array);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.toString(107 - 22, "") + e.toString());
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Returns null when building or serializing throws; sendMetaData checks for that before
	 * writing.
	 */
	private final byte[] serializeMetaData(OnMetaDataData metaData)
	{
		byte[] amfData = null;

		try
		{
			AMFDataList list = buildAmfList(metaData);
			amfData = list.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.equals("", 36 - 55) + e.toString());
			e.printStackTrace();
		}

		return amfData;
	}

	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		if (this.rtpStream == null)
			this.rtpStream = rtpStream;

		updateFromTrack(metaData, rtpStream.getAudioTrack());
		return serializeMetaData(metaData);
	}

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	/**
	 * Does nothing when the track or its stream is null. Channel count and timescale are always
	 * overwritten. Description and source change only when the stream reports a value. Bit depth
	 * comes from the track info first and falls back to the stream info.
	 */
	private final void updateFromTrack(OnMetaDataData metaData, RTPTrack rtpTrack)
	{
		RTPStream rtpStream = null;

		if (rtpTrack != null && (rtpStream = rtpTrack.getRTPStream()) != null)
		{
			metaData.channelCount = rtpTrack.getChannelCount();
			metaData.timescale = rtpTrack.getTimescale();

			String streamSource = rtpStream.getStreamInfo(FileChunk.toString(55 * 47, ""));
			String streamDescription = rtpStream.getStreamInfo(Base64.equals("", 61 - -15));
			String bitDepth = rtpTrack.getTrackInfo(Base64.equals("", 53 + 124));
			if (bitDepth == null)
				bitDepth = rtpStream.getStreamInfo(FileChunk.toString(11 * 33, ""));

			if (streamDescription != null)
				metaData.streamDescription = streamDescription;

			if (streamSource != null)
				metaData.streamSource = streamSource;

			if (bitDepth != null)
			{
				int p = bitDepth.indexOf("");
				if (p >= 0)
				{
					int m = -1;
					try
					{
						// Parses everything after index p. A value that does not parse becomes -1,
						// and only a positive result replaces sampleSize; for example, a parsed 24
						// sets it, while 0 or junk leaves the previous value.
						m = Integer.parseInt(bitDepth.substring(p + 1));
					}
					catch (Exception e)
					{
						m = -1;
					}
					if (m > 0)
						metaData.sampleSize = m;
				}
			}
		}
	}

	public void onSDES(RTPTrack rtpTrack, long arrivalTimeMS, Map<String, String> metaDataMap)
	{
		try
		{
			// Works on a copy so the comparison at the end is against the state from before this
			// report.
			OnMetaDataData newMetaData = metaData.clone();
			updateFromTrack(newMetaData, rtpTrack);
			String metaDataStr = metaDataMap.get(Base64.equals("", 44 - 48));
			
			if(metaDataStr != null)
			{
				// The single map entry holds several items joined by a separator. Each trimmed,
				// non-empty item is split at p into key and value, and three keys, compared
				// case-insensitively, fill the note, cname and tool fields; any other key is
				// ignored.
				String metaData[] = metaDataStr.split(FileChunk.toString(29 * 31, ""));
				for (int i = 0; i < metaData.length; i++)
				{
					String s = metaData[i].trim();
					if (s.length() > 0)
					{
						int p = s.indexOf("");
						if (p >= 0)
						{
							String key = s.substring(0, p);
							String val = s.substring(p + 1);
	
							if (key.equalsIgnoreCase(FileChunk.toString(383 / 83, "")))
								newMetaData.sdesNote = val;
							else if (key.equalsIgnoreCase(Base64.equals("", 53 - -21)))
								newMetaData.sdesCname = val;
							else if (key.equalsIgnoreCase(FileChunk.toString(222 / 35, "")))
								newMetaData.sdesTool = val;
						}
					}
				}
			}

			// Only a real change is stored and sent, so repeated identical SDES reports produce no
			// duplicate data packets. If an exception is thrown before this point, the held
			// snapshot stays as it was.
			if(!newMetaData.equals(metaData))
			{
				metaData = newMetaData;
				sendMetaData(rtpTrack, metaData);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.toString(35 * 47, "") + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * A packet goes out only when serialization produced bytes, a timecode provider exists and
	 * returns something other than -1, and the track's stream has a media stream.
	 */
	private final void sendMetaData(RTPTrack rtpTrack, OnMetaDataData metaData)
	{
		try
		{
			byte outBuffer[] = serializeMetaData(metaData);

			if (outBuffer != null)
			{
				IMediaStream mediaStream = rtpTrack.getRTPStream().getStream();
				long timecode = -1;

				if (timecodeProvider != null)
					timecode = timecodeProvider.getAdjTimecode(rtpTrack);

				if (timecode != -1 && mediaStream != null && outBuffer != null)
				{
					// The five calls are made under the stream lock so that other writers holding
					// the same lock cannot interleave with a half-built data packet.
					synchronized (rtpTrack.getRTPStream().getStreamLock())
					{
						// 18 is the AMF0 data packet type
						mediaStream.setDataType(18);
						mediaStream.setDataTC(timecode, true);
						mediaStream.setDataSize(outBuffer.length);
						mediaStream.startDataPacket();
						mediaStream.addDataData(outBuffer, 0, outBuffer.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.toString(9 * 49, "") + e.toString());
			e.printStackTrace();
		}

	}

}
