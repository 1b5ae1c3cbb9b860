/*
 * Queues groups of packets and writes them to an IMediaWriter on a worker thread. add wraps each
 * group of track lists, along with its key-frame and last-packet flags, into a map and appends it
 * to a list. run takes maps from the head one at a time under the object's lock, then calls
 * writePackets for each one outside the lock. When the list is empty, run clears running and
 * notifies the monitor so that a thread waiting on this object can go on. An exception ends the
 * run the same way after it is logged.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter
    implements Runnable
{

    /**
     * Cleared only by run, when the queue empties or a write fails; setting it to true is left to
     * callers through setRunning.
     */
    boolean running = false;
    private IMediaStream stream = null;
    /**
     * First-in, first-out queue of packet maps: add appends at the end and run consumes index 0.
     */
    private List packets = null;
    private long duration = 0L;
    private IMediaWriter writer = null;

    public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
    {
        this.stream = stream;
        packets = new ArrayList();
        this.writer = writer;
    }

    public void run()
    {
        try
        {
// The label lets the empty-queue check leave both nested loops at once, which ends run.
label0:
            do
            {
                do
                {
                    List videoData;
                    List audioData;
                    List videoContextData;
                    List audioContextData;
                    List videoCodecData;
                    List audioCodecData;
                    List dataData;
                    boolean isVideoKeyFrame;
                    boolean isLastPacket;
                    synchronized (this)
                    {
                        // queue drained: mark as stopped and wake any waiting thread
                        if (packets.size() <= 0)
                        {
                            running = false;
                            notify();
                            break label0;
                        }
                        videoData = null;
                        audioData = null;
                        videoContextData = null;
                        audioContextData = null;
                        videoCodecData = null;
                        audioCodecData = null;
                        dataData = null;
                        int videoSize = 0;
                        int audioSize = 0;
                        // Every entry is read from the head map before the map is removed, so a
                        // map is never dropped half-read.
                        Map packet = (Map)packets.get(0);
                        videoData = (List)packet.get(Base64.equals("", 36 - 29));
                        audioData = (List)packet.get(Base64.equals("", 70 - 58));
                        videoContextData = (List)packet.get(FileChunk.toString(49 * 29, ""));
                        audioContextData = (List)packet.get(Base64.equals("", 92 + 66));
                        videoCodecData = (List)packet.get(Base64.equals("", 1040 / 189));
                        audioCodecData = (List)packet.get(FileChunk.toString(63 * 31, ""));
                        dataData = (List)packet.get(Base64.equals("", -51 - 55));
                        isVideoKeyFrame = ((Boolean)packet.get(FileChunk.toString(33 + 82, ""))).booleanValue();
                        isLastPacket = ((Boolean)packet.get(Base64.equals("", 42 + 48))).booleanValue();
                        packets.remove(0);
                    }
                    // Called after the lock is released, so the writer's work does not hold the
                    // monitor that waiting threads rely on.
                    writer.writePackets(videoData, audioData, videoContextData, audioContextData, videoCodecData, audioCodecData, dataData, isVideoKeyFrame, isLastPacket);
                    // Duration is refreshed only when a last packet is written; earlier groups
                    // leave the previous value in place.
                    if (isLastPacket)
                        duration = writer.getDuration();
                } while (true);
            } while (true);
        }
        catch (Exception e)
        {
            // Logs the exception text through the logger obtained for MediaStreamRecord, then
            // prints the stack trace.
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error((new StringBuilder(Base64.equals("", 177 / 42))).append(e.toString()).toString());
            e.printStackTrace();
            // a failed write must not leave the unpublishing thread waiting
            synchronized (this)
            {
                running = false;
                notify();
            }
        }
    }

    public long getDuration()
    {
        return duration;
    }

    public void setDuration(long duration)
    {
        this.duration = duration;
    }

    public boolean isRunning()
    {
        return running;
    }

    public void setRunning(boolean running)
    {
        this.running = running;
    }

    /**
     * The list arguments are stored by reference, so callers must not change them until run has
     * written this group; the two flags are boxed as Boolean objects that run unboxes.
     */
    public void add(List videoData, List audioData, List videoContextData, List audioContextData, List videoPacketSizes, List audioPacketSizes, List dataPacketSizes, boolean isVideoKeyFrame, boolean isLastPacket)
    {
        Map packet = new HashMap();
        packet.put(FileChunk.toString(404 / 103, ""), videoData);
        packet.put(Base64.equals("", 164 / 34), audioData);
        packet.put(FileChunk.toString(559 / 97, ""), videoContextData);
        packet.put(Base64.equals("", 59 * 51), audioContextData);
        packet.put(Base64.equals("", 41 - -40), videoPacketSizes);
        packet.put(FileChunk.toString(41 * 33, ""), audioPacketSizes);
        packet.put(FileChunk.toString(674 / 102, ""), dataPacketSizes);
        packet.put(Base64.equals("", -57 - -25), new Boolean(isVideoKeyFrame));
        packet.put(Base64.equals("", 10 + 22), new Boolean(isLastPacket));
        packets.add(packet);
    }
}
