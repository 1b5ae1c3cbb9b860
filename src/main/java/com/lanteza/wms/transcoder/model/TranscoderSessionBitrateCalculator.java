/*
 * Estimates the audio and video bitrates of a live stream over a measuring period. init reads
 * timing limits from the transcoder properties and builds per-track keys. Each handlePacket call
 * starts the wall-clock period on the first packet, routes non-config audio and video packets to
 * separate accumulators, and clears calculating once the period has passed. The getters turn each
 * accumulator's byte and duration totals into a rate.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator
{
    protected boolean calculating = true;
    protected long startTimecode = -1;
    /**
     * Length of the measuring period in wall-clock milliseconds, compared with
     * System.currentTimeMillis differences in handlePacket.
     */
    protected int bitrateCalculatorDuration = 3000;
    protected int bitrateCalculatorDefaultAudioDuration = 30;
    protected int bitrateCalculatorDefaultVideoDuration = 30;
    protected int bitrateCalculatorMaxAudioDuration = 1000;
    protected int bitrateCalculatorMaxVideoDuration = 1000;

    protected CalculatorValues audioValues = new CalculatorValues();
    protected CalculatorValues videoValues = new CalculatorValues();

    public TranscoderSessionBitrateCalculator()
    {
    }

    /**
     * Each lookup passes the field's current value as the fallback, so the defaults above hold
     * unless the properties give other values. Must run before packets arrive, because the
     * accumulators copy the default and maximum durations here.
     */
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream)
    {
        WMSProperties props = liveStreamTranscoder.getProperties();
        bitrateCalculatorDuration = props.getPropertyInt(Base64.equals("", 150 / 42), bitrateCalculatorDuration);
        bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(Base64.equals("", -38 - -39), bitrateCalculatorDefaultAudioDuration);
        bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(FileChunk.toString(29 * 29, ""), bitrateCalculatorDefaultVideoDuration);
        bitrateCalculatorMaxAudioDuration = props.getPropertyInt(Base64.equals("", 59 * 5), bitrateCalculatorMaxAudioDuration);
        bitrateCalculatorMaxVideoDuration = props.getPropertyInt(Base64.equals("", 611 / 107), bitrateCalculatorMaxVideoDuration);

        String streamKey = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();

        audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
        audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
        audioValues.key = streamKey + FileChunk.toString(93 - 74, "");
        videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
        videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
        videoValues.key = streamKey + FileChunk.toString(830 / 147, "");
    }

    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
        long currentTimecode = System.currentTimeMillis();
        if (startTimecode < 0)
            startTimecode = currentTimecode;

        // Type 8 is an FLV audio tag and 9 a video tag; codec configuration packets carry setup
        // data rather than media, so they stay out of the totals, and other types are ignored.
        switch (packet.getType())
        {
            case 8: // audio
                if (!FLVUtils.isAudioCodecConfig(packet))
                    audioValues.handlePacket(stream, packet);
                break;
            case 9: // video
                if (!FLVUtils.isVideoCodecConfig(packet))
                    videoValues.handlePacket(stream, packet);
                break;
        }

        // Only clears the flag; later packets are still summed, so callers check isCalculating to
        // decide when to stop feeding packets.
        if ((currentTimecode - startTimecode) > bitrateCalculatorDuration)
            calculating = false;
    }

    public boolean isCalculating()
    {
        return calculating;
    }

    public void setCalculating(boolean calculating)
    {
        this.calculating = calculating;
    }

    public long getVideoBitrate()
    {
        return videoValues.getBitrate();
    }

    public long getAudioBitrate()
    {
        return audioValues.getBitrate();
    }

    class CalculatorValues
    {
        long firstTimecode = -1;
        long lastTimecode = -1;
        int lastSize = -1;
        long totalBytes = -1;
        long totalDuration = -1;
        int defaultDuration = 30;
        int maxDuration = 1000;
        String key = "";

        /**
         * Each packet after the first adds the gap since the previous packet together with the
         * previous packet's size, so every packet's bytes are paired with the time until the next
         * one and the latest packet is not yet counted. Gaps that are negative or longer than
         * maxDuration, as after a timecode jump, are replaced by defaultDuration.
         */
        public void handlePacket(IMediaStream stream, AMFPacket packet)
        {
            long timecode = packet.getAbsTimecode();
            int size = packet.getSize();

            if (firstTimecode < 0)
            {
                firstTimecode = timecode;
            }
            else
            {
                long duration = timecode - lastTimecode;
                if (duration < 0)
                    duration = defaultDuration;
                else if (duration > maxDuration)
                    duration = defaultDuration;

                totalDuration += duration;
                totalBytes += lastSize;

            }

            lastTimecode = timecode;
            lastSize = size;
        }

        /**
         * Bytes times 8 times 1000 over milliseconds gives bits per second when timecodes are in
         * milliseconds; for example, 3750 bytes over 1000 ms gives 30000. Returns 0 while the
         * summed duration is not positive.
         */
        public long getBitrate()
        {
            if (totalDuration > 0)
                return (totalBytes * 8 * 1000) / totalDuration;
            return 0;
        }
    }
}
