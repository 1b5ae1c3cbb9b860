/*
 * Provides the shared send step for video depacketizers. sendPacket writes a frame only when RTCP
 * time sync is ready for its timecode. Codec 7 frames also need codec config, which comes from the
 * subclass hook or from parameter sets found in the frame. Before the first written codec 7 frame,
 * the config from getCodecConfig is written at the same timecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first written frame, so the codec config step runs at most once per
	 * instance.
	 */
	protected boolean isFirstPacket = true;

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
	}

	/**
	 * Subclass hook; the default reports no codec config, so codec 7 frames need parameter sets
	 * found in the frame.
	 */
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}

	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}

	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean force)
	{
		try
		{
			int frameScale = track.getTimescale();
			boolean hasCodecConfig = isCodecConfig(track);

			boolean bIsTimeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());

			// Codec 7 config is built from the frame's parameter sets and the track's
			// profile-level bytes, then stored on the track.
			if (packet.getCodec() == 7 && !hasCodecConfig)
			{
				RTPPacketCodecConfigInfo h264CodecConfigInfo = packet.getH264CodecConfigInfo(track);
				if (h264CodecConfigInfo != null)
				{

					byte[] profLevId = track.getProfileLevelIdBytes();
					byte[] codecConfig = RTPUtils.formatH264CodecConfig(h264CodecConfigInfo.sps, h264CodecConfigInfo.ppss, profLevId);
					track.setCodecConfig(codecConfig);
					hasCodecConfig = true;
				}
			}

			// Frames that arrive before sync are dropped and trigger the missing-RTCP warning.
			if (!bIsTimeSyncReady)
			{
				if (!bIsTimeSyncReady)
					checkRTCPMissingWarning();
			}
			else if (packet.getCodec() != 7 || hasCodecConfig)
			{
				// Codec 7 frames that still lack config fail the branch condition and are dropped
				// without a warning.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), frameScale);

				if (isFirstPacket)
				{
					// Send the codec config data if needed
					if (packet.getCodec() == 7)
					{
						byte codecData[] = getCodecConfig(track);

						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.equals("", 5*33)+ (codecData == null ? Base64.equals("", 61*25) : DebugUtils.formatBytes(codecData)));

						if (codecData != null)
							RTPUtils.writeCodecConfig(track, adjTimecode, codecData);
					}

					// Cleared even when no config data was available to write.
					isFirstPacket = false;
				}

				if (debugLog)
					packet.setDebugLog(true);
				packet.write(track, adjTimecode, force);

			}
		}
		catch (Exception e)
		{
			// Errors are logged and the frame is not written.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.toString(417/101, "")+ e.toString());
			e.printStackTrace();
		}
	}


}
