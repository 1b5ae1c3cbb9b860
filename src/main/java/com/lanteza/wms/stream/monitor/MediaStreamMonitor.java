/*
 * Periodically inspects the play packet list of one media stream and reduces what it sees to a
 * single integer health state. Each monitor() call reads only packets whose sequence numbers are
 * newer than the last one seen. It tracks the last timecode and wall-clock time for audio, video
 * and data, counts timecode steps outside configured tolerances and audio/video drift, and then
 * picks at most one fault state by a fixed priority. All mutable state and every setting is
 * guarded by one lock object that callers can also obtain. init() binds the stream, reset()
 * returns to the not-started state, and close() or setStream() detach or replace the stream.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	/**
	 * Set by init() from whether the class logger has debug enabled; when true, every monitor()
	 * pass writes a summary line at info level.
	 */
	public boolean debugLog = false;

    /**
     * State codes returned by getHealthState(); HEALTHY is reached only from NOTSTARTED, and every
     * other code is set by a monitor() pass that detects that condition.
     */
    public static final int MONITORSTATE_HEALTHY = 0;
    public static final int MONITORSTATE_NOTSTARTED = 1;
    public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
    public static final int MONITORSTATE_STREAMTIMEOUT = 3;
    public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
    public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
    public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
    public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
    public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
    public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
    public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;

    /**
     * Per-track timeout states, checked only when the matching timeout setting is positive.
     */
    public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
    public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
    public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
    public static final int MONITORSTATE_AUDIOTIMEOUT = 14;

    /**
     * Guards the tracking fields and settings; monitor(), reset(), the setters and the getters
     * synchronize on it, and getLock() hands it out so callers can do the same.
     */
    protected Object lock = new Object();

    protected IMediaStream stream = null;
    /**
     * Starts as NOTSTARTED; only monitor() and reset() write it.
     */
    protected int healthState = MONITORSTATE_NOTSTARTED;

    /**
     * Sequence number of the newest packet already processed; -1 means none, so the next pass
     * reads the whole list.
     */
    protected long lastSeq = -1L;
    /**
     * Absolute timecode of the last packet of each type, -1 until one is seen; the tolerance
     * checks use differences against these.
     */
    protected long lastVideoTC = -1L;
    protected long lastAudioTC = -1L;
    protected long lastDataTC = -1L;
    /**
     * Wall-clock time of the monitor() pass that last saw each type, not the packet's own arrival
     * time.
     */
    protected long lastVideoRT = -1L;
    protected long lastAudioRT = -1L;
    protected long lastDataRT = -1L;
    /**
     * Wall-clock time of the last pass that processed any new packet; the stream timeout is
     * measured from it.
     */
    protected long lastNewPacketsRT = -1L;

    /**
     * Wall-clock times of the first and the latest monitor() pass; the startup timeouts are
     * measured from the first.
     */
    protected long firstMonitorTC = -1L;
    protected long lastMonitorTC = -1L;
    /**
     * Becomes true on the first pass that finds a non-empty packet list and stays true until
     * reset().
     */
    protected boolean isStreamStarted = false;

    /**
     * Cumulative counts since reset(), incremented once per offending packet whether or not the
     * matching tolerance is enabled.
     */
    protected int audioOutOfToleranceCount = 0;
    protected int videoOutOfToleranceCount = 0;
    protected int dataOutOfToleranceCount = 0;
    protected int avSyncOutOfToleranceCount = 0;

    /**
     * Milliseconds, compared with differences of System.currentTimeMillis(); zero or less disables
     * the check.
     */
    protected int streamMonitorStreamStartTimeout  = 20000;
    protected int streamMonitorStreamTimeout = 12000;

    /**
     * The per-track timeouts default to 0, so missing video or audio is not reported unless a
     * value is set.
     */
    protected int streamMonitorVideoStartTimeout = 0;
    protected int streamMonitorVideoTimeout = 0;

    protected int streamMonitorAudioStartTimeout = 0;
    protected int streamMonitorAudioTimeout = 0;

    /**
     * Limits on the signed timecode step between consecutive packets of one type, in the packets'
     * timecode units; a step above Pos or below Neg is out of tolerance.
     */
    protected boolean streamMonitorVideoTCToleranceEnable = false;
    protected int streamMonitorVideoTCPosTolerance = 3000;
    protected int streamMonitorVideoTCNegTolerance = -500;

    protected boolean streamMonitorAudioTCToleranceEnable = false;
    protected int streamMonitorAudioTCPosTolerance = 3000;
    protected int streamMonitorAudioTCNegTolerance = -500;

    protected boolean streamMonitorDataTCToleranceEnable = false;
    protected int streamMonitorDataTCPosTolerance = 3000;
    protected int streamMonitorDataTCNegTolerance = -500;

    /**
     * Largest allowed gap between the last video timecode and the last audio timecode.
     */
    protected boolean streamMonitorAVSyncToleranceEnable = false;
    protected int streamMonitorAVSyncTolerance = 1500;

    public MediaStreamMonitor()
    {
    }

    /**
     * Does not take the lock or clear tracking state; the debug decision is made once here, before
     * monitor() runs.
     */
    public void init(IMediaStream s)
    {
        stream = s;
        WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMonitor.class);
        if (logger.isDebugEnabled())
        	debugLog = true;
    }

    public Object getLock()
    {
    	return lock;
    }

    /**
     * With no stream, monitor() finds no packets, so a stream that had already started reaches
     * STREAMTIMEOUT once streamMonitorStreamTimeout passes.
     */
    public void close()
    {
        stream = null;
    }

    /**
     * Clears only sequence and per-type timing; the state, counters, first-pass time and
     * isStreamStarted are kept, which is why monitor() can call it mid-stream when the packet
     * window no longer lines up.
     */
    private final void resetTimestamps()
    {
        lastSeq = -1L;

        lastVideoTC = -1L;
        lastAudioTC = -1L;
        lastDataTC = -1L;

        lastVideoRT = -1L;
        lastAudioRT = -1L;
        lastDataRT = -1L;

        lastNewPacketsRT = -1L;
    }

    /**
     * Logs with the stream context, then under the lock returns every tracking field to its
     * initial value; the stream reference and all settings are kept.
     */
    public void reset()
    {
        WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(FileChunk.toString(603 / 160, "")+getStreamContext());
        synchronized (lock)
        {
            healthState = MONITORSTATE_NOTSTARTED;

            resetTimestamps();

            firstMonitorTC = -1L;
            lastMonitorTC = -1L;

            isStreamStarted = false;

            audioOutOfToleranceCount = 0;
            videoOutOfToleranceCount = 0;
            dataOutOfToleranceCount = 0;
            avSyncOutOfToleranceCount = 0;
        }
    }

    /**
     * Used only to tag log lines; a fixed text stands in when no stream is bound.
     */
    private final String getStreamContext()
    {
        return stream == null ? FileChunk.toString(57 * 51, "") : stream.getContextStr();
    }

    public void monitor()
    {
        // ms is the reference time for every timeout check and for every RT field updated in this
        // pass.
        long ms = System.currentTimeMillis();
        long diffms = 0;

        // diffms is the interval since the previous pass, 0 on the first one, and is only logged.
        if (lastMonitorTC > 0)
            diffms = ms - lastMonitorTC;

        lastMonitorTC = ms;

        if (firstMonitorTC < 0)
            firstMonitorTC = ms;

        long seqStart = -1;
        long seqEnd = -1;

        try
        {
	        boolean hasPackets = false;
	        boolean hasNewPackets = false;

	        boolean videoOut = false;
	        boolean audioOut = false;
	        boolean dataOut = false;

	        boolean videoOutNeg = false;
	        boolean audioOutNeg = false;
	        boolean dataOutNeg = false;
	
	        boolean avSyncOut = false;
	
	        int packetCount = 0;
	        int videoPacketCount = 0;
	        int audioPacketCount = 0;
	        int dataPacketCount = 0;
	
	        long audioDiff = 0;
	        long videoDiff = 0;
	        long dataDiff = 0;
	
	       // The packet scan and the state decision run under one hold of the lock, so settings
	       // and counters cannot change mid-pass.
	       synchronized (lock)
	        {
	            if (stream != null)
	            {
	                // A null or empty list is treated as no packets for this pass.
	                List<AMFPacket> packList = stream.getPlayPackets();
	                if (packList != null)
	                {
	                    int packListCount = packList.size();
	                    if (packListCount > 0)
	                    {
	                        hasPackets = true;
	
	                        // The last element carries the highest sequence number and is used to
	                        // work out how many entries are new.
	                        AMFPacket pack = packList.get(packListCount - 1);
	                        int packListStart = 0;
	                        if (lastSeq < 0)
	                        {
	                            packListStart = 0;
	                        }
	                        else
	                        {
	                            // Example: 10 packets, newest seq 105, lastSeq 100 gives start 10
	                            // - 5 = 5, so indices 5 to 9 (seqs 101 to 105) are read; with
	                            // lastSeq 105 the start is 10 and nothing is read.
	                            packListStart = (int) (packListCount - (pack.getSeq() - lastSeq));
	                        }
	
	                        // A negative start means more packets arrived than the list still
	                        // holds, e.g. lastSeq 90 with newest 105 gives -5; per-type history is
	                        // dropped so old timecodes are not compared across the gap, and the
	                        // whole list is read.
	                        if (packListStart < 0)
	                        {
	                            resetTimestamps();
	                            packListStart = 0;
	                        }
	
	                        for (int i = packListStart; i < packListCount; i++)
	                        {
	                            pack = packList.get(i);
	                            lastSeq = pack.getSeq();
	                            packetCount++;
	
	                            int type = pack.getType();
	                            long ts = pack.getAbsTimecode();
	
	                            // seqStart and seqEnd record the range read in this pass, for the
	                            // debug line only.
	                            if (seqStart < 0)
	                                seqStart = lastSeq;
	                            seqEnd = lastSeq;
	
	                            // Type 8 is handled as audio, 9 as video, and 15 and 18 together
	                            // as data; any other type only advances lastSeq and packetCount.
	                            switch (type)
	                            {
	                                case 8: // audio
	                                    if (lastAudioTC >= 0)
	                                    {
	                                        // Example with defaults: last 1000 and ts 4500 is a
	                                        // step of 3500 > 3000 (positive); ts 400 is -600 <
	                                        // -500 (negative). Only the latest offending step is
	                                        // kept in audioDiff, and video and data follow the
	                                        // same pattern.
	                                        if (ts - lastAudioTC > streamMonitorAudioTCPosTolerance)
	                                        {
	                                            audioOut = true;
	                                            audioDiff = ts - lastAudioTC;
	                                            audioOutOfToleranceCount++;
	                                        }
	                                        else if (ts - lastAudioTC < streamMonitorAudioTCNegTolerance)
	                                        {
	                                            audioOutNeg = true;
	                                            audioDiff = ts - lastAudioTC;
	                                            audioOutOfToleranceCount++;
	                                        }
	
	                                    }
	                                    // The timecode is stored even when the step was out of
	                                    // tolerance, so the next step is measured from it and a
	                                    // single jump is counted once.
	                                    lastAudioTC = ts;
	                                    lastAudioRT = ms;
	                                    audioPacketCount++;
	                                    break;
	                                case 9: // video
	                                    if (lastVideoTC >= 0)
	                                    {
	                                        if (ts - lastVideoTC > streamMonitorVideoTCPosTolerance)
	                                        {
	                                            videoOut = true;
	                                            videoDiff = ts - lastVideoTC;
	                                            videoOutOfToleranceCount++;
	                                        }
	                                        else if (ts - lastVideoTC < streamMonitorVideoTCNegTolerance)
	                                        {
	                                            videoOutNeg = true;
	                                            videoDiff = ts - lastVideoTC;
	                                            videoOutOfToleranceCount++;
	                                        }
	
	                                    }
	                                    lastVideoTC = ts;
	                                    lastVideoRT = ms;
	                                    videoPacketCount++;
	                                    break;
	                                case 15: // data
	                                case 18:
	                                    if (lastDataTC >= 0)
	                                    {
	                                        if (ts - lastDataTC > streamMonitorDataTCPosTolerance)
	                                        {
	                                            dataOut = true;
	                                            dataDiff = ts - lastDataTC;
	                                            dataOutOfToleranceCount++;
	                                        }
	                                        else if (ts - lastDataTC < streamMonitorDataTCNegTolerance)
	                                        {
	                                            dataOutNeg = true;
	                                            dataDiff = ts - lastDataTC;
	                                            dataOutOfToleranceCount++;
	                                        }
	                                    }
	                                    lastDataTC = ts;
	                                    lastDataRT = ms;
	                                    dataPacketCount++;
	                                    break;
	                            }
	                            // Checked after each audio or video packet once both have been
	                            // seen; e.g. video 10000 and audio 8000 differ by 2000 > 1500, so
	                            // each such packet adds one sync fault.
	                            if (lastVideoTC >= 0 && lastAudioTC >= 0 && (type == 9 || type == 8))
	                            {
	                                if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
	                                {
	                                    avSyncOut = true;
	                                    avSyncOutOfToleranceCount++;
	                                }
	                            }
	                        }
	                        // False when the list has not changed since the last pass.
	                        hasNewPackets = packetCount > 0;
	                    }
	                }
	            }
	            // -1 means no fault this pass; the checks below run in priority order, and each
	            // stage runs only while no earlier stage has set a state.
	            int newState = -1;
	            if (!isStreamStarted)
	            {
	                // Any packet in the list counts as a start, even if none is new.
	                if (hasPackets)
	                {
	                    isStreamStarted = true;
	                }
	                else if (ms - firstMonitorTC > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
	                {
	                    newState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
	                }
	            }
	            if (isStreamStarted && newState < 0)
	            {
	                // Before the start no packets are read and lastSeq stays -1, so on the
	                // starting pass every listed packet is new and lastNewPacketsRT is set here
	                // before it is ever compared.
	                if (hasNewPackets)
	                {
	                    lastNewPacketsRT = ms;
	                }
	                else if (ms - lastNewPacketsRT > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
	                {
	                    newState = MONITORSTATE_STREAMTIMEOUT;
	                }
	                if (newState < 0)
	                {
	                    // No video seen yet, so only the startup timeout measured from the first
	                    // pass can apply.
	                    if (lastVideoTC < 0)
	                    {
	                        if (streamMonitorVideoStartTimeout > 0 && ms - firstMonitorTC > streamMonitorVideoStartTimeout)
	                        {
	                            newState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
	                        }
	                    }
	                    else
	                    {
	                        // Video was seen before but none came in this pass, and the last pass
	                        // that saw video is older than the timeout.
	                        if (videoPacketCount <= 0 && streamMonitorVideoTimeout > 0 && ((ms - lastVideoRT) > streamMonitorVideoTimeout))
	                        {
	                            newState = MONITORSTATE_VIDEOTIMEOUT;
	                        }
	                    }
	                    if (newState < 0)
	                    {
	                        if (lastAudioTC < 0)
	                        {
	                            if (streamMonitorAudioStartTimeout > 0 && ms - firstMonitorTC > streamMonitorAudioStartTimeout)
	                            {
	                                newState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
	                            }
	                        }
	                        else
	                        {
	                            if (audioPacketCount <= 0 && streamMonitorAudioTimeout > 0 && ((ms - lastAudioRT) > streamMonitorAudioTimeout))
	                            {
	                                newState = MONITORSTATE_AUDIOTIMEOUT;
	                            }
	                        }
	                        if (newState < 0)
	                        {
	                            // Tolerance states are not exclusive: a later enabled check
	                            // overwrites an earlier one, so AV sync outranks data, data
	                            // outranks audio and audio outranks video, and within a type a
	                            // negative step outranks a positive one.
	                            if (streamMonitorVideoTCToleranceEnable)
	                            {
	                                if (videoOutNeg)
	                                {
	                                	newState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
	                                } else if (videoOut)
	                                {
	                                	newState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
	                                }
	                            }
	                            if (streamMonitorAudioTCToleranceEnable)
	                            {
	                                if (audioOutNeg)
	                                {
	                                    newState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
	                                } else if (audioOut)
	                                {
	                                    newState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
	                                }
	                            }
	                            if (streamMonitorDataTCToleranceEnable)
	                            {
	                                if (dataOutNeg)
	                                {
	                                	newState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
	                                } else if (dataOut)
	                                {
	                                	newState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
	                                }
	                            }
	                            if (streamMonitorAVSyncToleranceEnable && avSyncOut)
	                            {
	                                newState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
	                            }
	                        }
	                    }
	                }
	            }
	            // A fault state is kept until reset() or a later fault replaces it, and nothing
	            // here returns it to HEALTHY; a pass without a fault only moves NOTSTARTED to
	            // HEALTHY once the stream has started.
	            if (newState >= 0)
	            {
	                healthState = newState;
	            }
	            else if (healthState == MONITORSTATE_NOTSTARTED)
	            {
	                if (isStreamStarted)
	                    healthState = MONITORSTATE_HEALTHY;
	            }
	
	            // Summary of this pass: context, interval, sequence range, state, packet counts
	            // per type, and for each type its fault count, enable flag and last offending
	            // step.
	            if (debugLog)
	            {
	                StringBuffer lsb = new StringBuffer();
	                lsb.append(FileChunk.toString(1000 / 143, ""));
	                lsb.append(getStreamContext());
	                lsb.append(FileChunk.toString(55 * 9, ""));
                    lsb.append(Base64.equals("", 11 * 49)+diffms);
	                lsb.append(FileChunk.toString(104 - 99, "")+seqStart);
	                lsb.append(""+seqEnd);
	                lsb.append(""+lastSeq);
	                lsb.append(FileChunk.toString(545 / 149, "")+healthState);
	                lsb.append(FileChunk.toString(809 / 254, "")+packetCount+""+audioPacketCount+""+videoPacketCount+""+dataPacketCount);
	                lsb.append(FileChunk.toString(922 / 157, "")+audioOutOfToleranceCount+""+streamMonitorAudioTCToleranceEnable+""+audioDiff);
	                lsb.append(FileChunk.toString(13 * 61, "")+videoOutOfToleranceCount+""+streamMonitorVideoTCToleranceEnable+""+videoDiff);
	                lsb.append(Base64.equals("", 617 / 137)+dataOutOfToleranceCount+""+streamMonitorDataTCToleranceEnable+""+dataDiff);
	                lsb.append(Base64.equals("", 11 + 103)+avSyncOutOfToleranceCount+""+streamMonitorAVSyncToleranceEnable);
	                WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(lsb.toString());
	            }
	        }
        }
        catch (Exception e)
        {
            // Any exception ends the pass: it is logged and swallowed, the lock is released, and
            // changes made before the throw remain.
            WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(FileChunk.toString(118 - 43, "") + e.toString());
        }
    }

    public int getHealthState()
    {
        synchronized (lock)
        {
            return healthState;
        }
    }

    /**
     * Maps a state code to a display label, and codes outside 0 to 14 get a fixed default label;
     * it needs no lock because it reads no instance state.
     */
    public static String healthStateToName(int state)
    {
        String c = FileChunk.toString(11 * 61, "");
        switch (state)
        {
            case MONITORSTATE_HEALTHY:
                c = Base64.equals("", 16 - -44);
                break;
            case MONITORSTATE_NOTSTARTED:
                c = FileChunk.toString(55 * 11, "");
                break;
            case MONITORSTATE_STREAMSTARTUPTIMEOUT:
                c = Base64.equals("", 95 + 87);
                break;
            case MONITORSTATE_STREAMTIMEOUT:
                c = FileChunk.toString(39 * 21, "");
                break;
            case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
                c = FileChunk.toString(370 / 78, "");
                break;
            case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
                c = FileChunk.toString(112 + 20, "");
                break;
            case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
                c = FileChunk.toString(1383 / 250, "");
                break;
            case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
                c = Base64.equals("", 9 * 39);
                break;
            case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
                c = Base64.equals("", -61 - 58);
                break;
            case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
                c = Base64.equals("", 1 + 81);
                break;
            case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
                c = Base64.equals("", 67 + 65);
                break;
            case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
                c = Base64.equals("", 49 * 33);
                break;
            case MONITORSTATE_VIDEOTIMEOUT:
                c = Base64.equals("", 75 - 10);
                break;
            case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
                c = Base64.equals("", 345 / 88);
                break;
            case MONITORSTATE_AUDIOTIMEOUT:
                c = Base64.equals("", -40 - 58);
                break;
        }
        return c;
    }

    public int getStreamMonitorStreamStartTimeout()
    {
        synchronized (lock)
        {
            return streamMonitorStreamStartTimeout;
        }
    }

    /**
     * Takes effect on the next monitor() pass; 0 or less turns off the startup check.
     */
    public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
    {
        synchronized (lock)
        {
            this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
        }
    }

    public int getStreamMonitorStreamTimeout()
    {
        synchronized (lock)
        {
            return streamMonitorStreamTimeout;
        }
    }

    /**
     * 0 or less turns off STREAMTIMEOUT.
     */
    public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
    {
        synchronized (lock)
        {
            this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
        }
    }

    public boolean isStreamMonitorVideoTCToleranceEnable()
    {
        synchronized (lock)
        {
            return streamMonitorVideoTCToleranceEnable;
        }
    }

    /**
     * Enable flags only decide whether the condition can become the state; counting goes on either
     * way.
     */
    public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
    {
        synchronized (lock)
        {
            this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
        }
    }

    public int getStreamMonitorVideoTCPosTolerance()
    {
        synchronized (lock)
        {
            return streamMonitorVideoTCPosTolerance;
        }
    }

    public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
    {
        synchronized (lock)
        {
            this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
        }
    }
    public int getStreamMonitorVideoTCNegTolerance()
    {
        synchronized (lock)
        {
            return streamMonitorVideoTCNegTolerance;
        }
    }

    /**
     * Compared with the signed step ts - last, so only steps below this value trip; with the
     * default -500, a step of -400 passes.
     */
    public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
    {
        synchronized (lock)
        {
            this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
        }
    }

    public boolean isStreamMonitorAudioTCToleranceEnable()
    {
        synchronized (lock)
        {
            return streamMonitorAudioTCToleranceEnable;
        }
    }

    public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
    {
        synchronized (lock)
        {
            this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
        }
    }

    public int getStreamMonitorAudioTCPosTolerance()
    {
        synchronized (lock)
        {
            return streamMonitorAudioTCPosTolerance;
        }
    }

    /**
     * Same rule as the video limit, applied to type 8 packets.
     */
    public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
    {
        synchronized (lock)
        {
            this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
        }
    }

    public int getStreamMonitorAudioTCNegTolerance()
    {
        synchronized (lock)
        {
            return streamMonitorAudioTCNegTolerance;
        }
    }

    public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
    {
        synchronized (lock)
        {
            this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
        }
    }

    public boolean isStreamMonitorDataTCToleranceEnable()
    {
        synchronized (lock)
        {
            return streamMonitorDataTCToleranceEnable;
        }
    }

    public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
    {
        synchronized (lock)
        {
            this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
        }
    }

    public int getStreamMonitorDataTCPosTolerance()
    {
        synchronized (lock)
        {
            return streamMonitorDataTCPosTolerance;
        }
    }

    /**
     * Applies to packets of type 15 and 18 alike, since they share one last timecode.
     */
    public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
    {
        synchronized (lock)
        {
            this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
        }
    }

    public int getStreamMonitorDataTCNegTolerance()
    {
        synchronized (lock)
        {
            return streamMonitorDataTCNegTolerance;
        }
    }

    public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
    {
       synchronized (lock)
       {
           this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
       }
    }

    public boolean isStreamMonitorAVSyncToleranceEnable()
    {
        synchronized (lock)
        {
            return streamMonitorAVSyncToleranceEnable;
        }
    }

    public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
    {
        synchronized (lock)
        {
            this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
        }
    }

    public int getStreamMonitorAVSyncTolerance()
    {
        synchronized (lock)
        {
            return streamMonitorAVSyncTolerance;
        }
    }

    /**
     * Compared with an absolute difference, so a negative value trips on every audio or video
     * packet once both tracks have been seen.
     */
    public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
    {
        synchronized (lock)
        {
            this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
        }
    }


    /**
     * -1 until the first monitor() pass after construction or reset().
     */
    public long getFirstMonitorTC()
    {
        synchronized (lock)
        {
            return firstMonitorTC;
        }
    }

    /**
     * Cumulative since reset(); each out-of-range audio step adds one.
     */
    public int getAudioOutOfToleranceCount()
    {
        synchronized (lock)
        {
            return audioOutOfToleranceCount;
        }
    }

    public int getVideoOutOfToleranceCount()
    {
        synchronized (lock)
        {
            return videoOutOfToleranceCount;
        }
    }
    
    public int getDataOutOfToleranceCount()
    {
        synchronized (lock)
        {
            return dataOutOfToleranceCount;
        }
    }

    /**
     * Counts each audio or video packet processed while the drift exceeds the limit, so one
     * sustained drift adds many.
     */
    public int getAvSyncOutOfToleranceCount()
    {
        synchronized (lock)
        {
            return avSyncOutOfToleranceCount;
        }
    }

    /**
     * Swaps the stream under the lock without clearing sequence or timing state; reset() is needed
     * to start tracking afresh.
     */
    public void setStream(IMediaStream stream)
    {
        synchronized (lock)
        {
            this.stream = stream;
        }
    }

	public int getStreamMonitorVideoStartTimeout() 
	{
        synchronized (lock)
        {
            return streamMonitorVideoStartTimeout;
        }
	}

	/**
	 * Measured from the first monitor() pass; 0 or less disables VIDEOSTARTUPTIMEOUT.
	 */
	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout) 
	{
        synchronized (lock)
        {
            this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
        }
	}

	public int getStreamMonitorVideoTimeout() 
	{
        synchronized (lock)
        {
            return streamMonitorVideoTimeout;
        }
	}

	/**
	 * Applies only after video has been seen and none arrives in a pass; 0 or less disables
	 * VIDEOTIMEOUT.
	 */
	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout) 
	{
        synchronized (lock)
        {
            this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
        }
	}

	public int getStreamMonitorAudioStartTimeout() 
	{
        synchronized (lock)
        {
            return streamMonitorAudioStartTimeout;
        }
	}

	/**
	 * Measured from the first monitor() pass; 0 or less disables AUDIOSTARTUPTIMEOUT.
	 */
	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout) 
	{
        synchronized (lock)
        {
            this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
        }
	}

	public int getStreamMonitorAudioTimeout() 
	{
        synchronized (lock)
        {
            return streamMonitorAudioTimeout;
        }
	}

	/**
	 * Applies only after audio has been seen and none arrives in a pass; 0 or less disables
	 * AUDIOTIMEOUT.
	 */
	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout) 
	{
        synchronized (lock)
        {
            this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
        }
	}

}
