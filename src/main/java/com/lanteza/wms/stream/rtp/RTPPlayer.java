/*
 * Keeps all play state under one lock: the last live seq sent, the VOD clock, the last file
 * timecode sent, the first timecode sent and a playlist cursor. The VOD clock pairs a file
 * timecode, vodStartTC, with a wall time, vodWallStart. play picks a track for each packet, hands
 * the packet to that track's packetizer and counts the bytes. reset clears the timeline, and
 * resetVODThrottling shifts it on seek or resume.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// Sends the packets of an RTP play stream through the packetizers of its RTP stream's tracks:
// a live source's new packets as they arrive, or a file read from the media reader at the pace of
// the wall clock (VOD throttling) from the start time on.
public class RTPPlayer
{
	private IMediaStream stream = null;
	private MediaStreamMap streams = null;
	private Object lock = new Object();
	/**
	 * Seq of the last live packet sent. Packets at or below it are skipped, so the source's play
	 * packets can be read again on every pass without sending any twice.
	 */
	private long lastLiveSeq = -1;
	private long vodStartTC = 0;
	private long vodSentTC = -1;
	private long vodWallStart = -1;
	/**
	 * Absolute timecode of the first packet sent. Packetizers get each timecode relative to it.
	 */
	private long startTC = -1;
	private boolean paused = false;
	private long bytesSent = 0;
	private PlaylistCursor cursor = new PlaylistCursor();
	/**
	 * Holds the reader's per-pass seconds-written values across VOD passes. peekVODPackets passes
	 * a fresh array, so peeking leaves this one alone.
	 */
	private long[] sharedSecondsWritten = new long[8];

	public RTPPlayer(IMediaStream stream, MediaStreamMap streams)
	{
		this.stream = stream;
		this.streams = streams;
	}

	/**
	 * Every synchronized block here uses this object, so a caller holding the same object is
	 * serialized with the player.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	private RTPTrack trackFor(RTPStream rtpStream, int type)
	{
		RTPTrack track = rtpStream.getStreamTrack();
		// With MPEG-TS output, every packet type goes to the single stream track. Otherwise type 8
		// gets the audio track, type 9 the video track, and any other type gets null.
		if (track != null && rtpStream.isMPEGTSOut())
			return track;
		if (type == 8)
			return rtpStream.getAudioTrack();
		if (type == 9)
			return rtpStream.getVideoTrack();
		return null;
	}

	private int nextSequence(RTPTrack track)
	{
		// Returns 1 when there is no track or no packetizer.
		if (track == null || track.getRTPPacketizer() == null)
			return 1;
		return track.getRTPPacketizer().getNextSequence();
	}

	public int getNextVideoSequence()
	{
		RTPStream rtpStream = stream.getRTPStream();
		return rtpStream == null ? 1 : nextSequence(trackFor(rtpStream, 9));
	}

	public int getNextAudioSequence()
	{
		RTPStream rtpStream = stream.getRTPStream();
		return rtpStream == null ? 1 : nextSequence(trackFor(rtpStream, 8));
	}

	// the file's packets from the reader's current position over the next spanMs, the position left as it was
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int spanMs)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null)
			return packets;
		synchronized (lock)
		{
			// The position is saved and restored around the write, and a fresh cursor is used, so
			// peeking moves neither the reader nor the play cursor. The window runs to vodStartTC
			// plus spanMs, not from the last timecode sent.
			IMediaReaderStreamPosition position = mediaReader.getStreamPosition();
			PlaylistCursor peekCursor = new PlaylistCursor();
			peekCursor.getWriteControl().setMaxTC(vodStartTC + spanMs);
			mediaReader.writePackets(packets, peekCursor, peekCursor.getWriteControl(), peekCursor.getWriteResults(), new long[8], null);
			mediaReader.setStreamPosition(position);
		}
		return packets;
	}

	// VOD play restarts its clock: startTime (ms) goes out now
	public void resetVODThrottling(long startTime)
	{
		synchronized (lock)
		{
			// Keeps output timecodes continuous across a jump by moving startTC by the jump's
			// size. For example, if startTC is 0, packets up to 10000 were sent and the seek is to
			// 30000, startTC becomes 20000 and the packet at 30000 goes out as 10000.
			long resumeTC = vodSentTC >= 0 ? vodSentTC : vodStartTC;
			if (startTC >= 0)
				startTC += startTime - resumeTC;
			vodStartTC = startTime;
			vodSentTC = -1;
			vodWallStart = System.currentTimeMillis();
		}
	}

	public void setPaused(boolean paused)
	{
		synchronized (lock)
		{
			this.paused = paused;
			// Resuming restarts the clock at the last sent timecode, so the pause does not make
			// packets overdue.
			if (!paused && vodSentTC >= 0)
				resetVODThrottling(vodSentTC);
		}
	}

	public void reset()
	{
		synchronized (lock)
		{
			lastLiveSeq = -1;
			startTC = -1;
			vodSentTC = -1;
			vodWallStart = -1;
			// vodStartTC is kept. Because vodWallStart is now -1, the next VOD play restarts the
			// clock from the stream's VOD start time.
			cursor = new PlaylistCursor();
		}
	}

	public long getBytesSent()
	{
		return bytesSent;
	}

	private int send(OutputStream out, RTPStream rtpStream, AMFPacket packet)
	{
		RTPTrack track = trackFor(rtpStream, packet.getType());
		if (track == null)
			return 0;
		IRTPPacketizer packetizer = track.getRTPPacketizer();
		if (packetizer == null)
			return 0;
		// The first packet sent sets startTC, so the first output timecode is 0.
		if (startTC < 0)
			startTC = packet.getAbsTimecode();
		int sent = packetizer.handleAMFPacket(out, stream, track, packet, packet.getAbsTimecode() - startTC);
		// A negative result is left out of bytesSent but still goes into the returned total.
		bytesSent += Math.max(sent, 0);
		return sent;
	}

	// sends what is due now; returns the bytes sent
	public int play(OutputStream out)
	{
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream == null)
			return 0;
		int sent = 0;
		try
		{
			synchronized (lock)
			{
				if (paused)
					return 0;
				if (rtpStream.isLive())
				{
					IMediaStream source = streams == null ? null : streams.getStream(rtpStream.getStreamName());
					List<AMFPacket> packets = source == null ? null : source.getPlayPackets();
					if (packets == null)
						return 0;
					// Iterates over a copy, so the source's list may change while packets are
					// sent.
					for (AMFPacket packet : new ArrayList<AMFPacket>(packets))
					{
						if (packet.getSeq() <= lastLiveSeq)
							continue;
						lastLiveSeq = packet.getSeq();
						sent += send(out, rtpStream, packet);
					}
				}
				else
				{
					IMediaReader mediaReader = rtpStream.getMediaReader();
					if (mediaReader == null)
						return 0;
					if (vodWallStart < 0)
						resetVODThrottling(rtpStream.getVODStartTimeTC());
					// The due timecode is the clock start plus the elapsed wall time. For example,
					// vodStartTC 5000 with 1200 ms elapsed gives 6200, so the reader writes
					// packets up to 6200.
					long dueTC = vodStartTC + (System.currentTimeMillis() - vodWallStart);
					cursor.getWriteControl().setMaxTC(dueTC);
					List<AMFPacket> packets = new ArrayList<AMFPacket>();
					mediaReader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), sharedSecondsWritten, null);
					for (AMFPacket packet : packets)
					{
						// Follows the last packet the reader wrote. setPaused and
						// resetVODThrottling resume from this value.
						vodSentTC = packet.getAbsTimecode();
						sent += send(out, rtpStream, packet);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure is logged, and the bytes counted before it are still returned.
			WMSLoggerFactory.getLogger(RTPPlayer.class).error(stream.getName() + " " + e.toString());
		}
		return sent;
	}
}
