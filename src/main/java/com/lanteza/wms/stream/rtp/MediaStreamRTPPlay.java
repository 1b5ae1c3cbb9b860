/*
 * Fits the MediaStreamPlay calls onto one RTPPlayer. Play, seek, pause, name and reset calls
 * become a player reset, a restart of its VOD clock, or a change to its paused flag. The playing
 * flag is set by startPlay and cleared by interruptPlay and shutdown, and it decides whether play
 * sends anything.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

// the player of a stream played out over RTP: each idle pass hands what is due to its RTPPlayer
public class MediaStreamRTPPlay extends MediaStreamPlay
{
	private RTPPlayer player = null;
	private boolean playing = false;

	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);
		// The player is made only here. Most methods below use it without a null check, so init
		// has to run before them.
		player = new RTPPlayer(parent, streams);
	}

	public RTPPlayer getInternalPlayer()
	{
		return player;
	}

	// the sequence numbers RTP-Info announced; the packetizers must go on from them
	public void setRTPTargetAudioPacketSeq(long seq)
	{
		checkTargetSeq(seq, player.getNextAudioSequence());
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		checkTargetSeq(seq, player.getNextVideoSequence());
	}

	private void checkTargetSeq(long target, int next)
	{
		// Compares only the low 16 bits, because RTP sequence numbers are 16-bit. For example, a
		// target of 70000 masks to 4464. Negative targets are ignored, and a mismatch is only
		// logged.
		if (target >= 0 && (target & 0xFFFF) != next)
			WMSLoggerFactory.getLogger(MediaStreamRTPPlay.class).warn(parent.getName() + " " + target + " " + next);
	}

	@Override
	public int play(OutputStream out, AMFObj request, AMFObj response, AMFObj status, long[] start)
	{
		// Sends through the player only while playing. The request, response, status and start
		// arguments are not used.
		return play() ? player.play(out) : 0;
	}

	@Override
	public boolean play()
	{
		return playing && player != null;
	}

	@Override
	public void startPlay()
	{
		playing = true;
		// Unpausing also restarts the VOD clock at the last sent timecode, if any was sent.
		player.setPaused(false);
	}

	@Override
	public void switchPlay()
	{
		player.reset();
	}

	@Override
	public void interruptPlay()
	{
		playing = false;
	}

	@Override
	public void shutdown()
	{
		playing = false;
		player.reset();
	}

	@Override
	public void close()
	{
		shutdown();
	}

	@Override
	public void reset(boolean resetTimeCode)
	{
		player.reset();
	}

	@Override
	public void resetNoLookup()
	{
		player.reset();
	}

	@Override
	public void seek(int seekToMillis)
	{
		// Restarts the VOD clock so that seekToMillis is due at once.
		player.resetVODThrottling(seekToMillis);
	}

	@Override
	public void pause(int pauseToMillis, long pauseTimeStamp)
	{
		player.setPaused(true);
	}

	@Override
	public void pauseRaw(int pauseToMillis, long pauseTimeStamp)
	{
		player.setPaused(true);
	}

	@Override
	public void setName(String fmsChunkStreamName, String streamFileName, String mediaType, String newName, double start, double stop, int isReset)
	{
		player.reset();
		// A positive start in seconds becomes milliseconds for the VOD clock; for example, 2.5
		// becomes 2500. Without one, the next play restarts from the stream's VOD start time.
		if (start > 0)
			player.resetVODThrottling(Math.round(start * 1000));
	}

	@Override
	public void switchName(String fmsChunkStreamName, String streamFileName, String mediaType, String newName, double start, double stop, int isReset)
	{
		setName(fmsChunkStreamName, streamFileName, mediaType, newName, start, stop, isReset);
	}

	@Override
	public void stopName(String fmsChunkStreamName, String streamFileName, String mediaType, String newName, double start, double stop, int isReset)
	{
		interruptPlay();
	}

	@Override
	public double length()
	{
		RTPStream rtpStream = parent.getRTPStream();
		IMediaReader reader = rtpStream == null ? null : rtpStream.getMediaReader();
		// The reader's duration is in milliseconds and is returned in seconds, or 0 when there is
		// no RTP stream or reader.
		return reader == null ? 0.0 : reader.getDuration() / 1000.0;
	}

	public void updateLoggingValues()
	{
		RTPStream rtpStream = parent.getRTPStream();
		if (rtpStream != null && rtpStream.getSession() != null)
			rtpStream.getSession().updateLoggingValues();
	}

	@Override
	public long size()
	{
		// Size here is the player's running count of bytes sent.
		return player.getBytesSent();
	}
}
