/*
 * Runs a single playlist seek on a worker thread and publishes the outcome to a shared
 * PlaylistCursor. A caller first stores the target through seek(), which also marks the cursor as
 * seeking, and then run() reads that location and asks the IMediaReader to seek. If seek() is
 * called again while run() is active, the loop repeats with the newest location instead of
 * finishing. Fields are guarded by this object's monitor, and cursor updates are made under the
 * media stream's lock.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable {
	private boolean running = false;
	private boolean seekInProgress = false;
	private long seekLocation;
	private boolean seekRestart = false;

	private IMediaReader mediaReader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	private IMediaStream mediaStream = null;
	
	public PlaylistSeeker(IMediaStream stream, IMediaReader iMediaReader, PlaylistCursor pCursor)
	{
		mediaStream = stream;
		mediaReader = iMediaReader;
		cursor = pCursor;
	}
	
	public void run()
	{
		long reqResLoc = 0;

		synchronized (this)
		{
			running = true;
			reqResLoc = this.seekLocation;
			seekRestart = false;
		}
		
		while (true)
		{
			// seek type 2 maps to reader seek mode 1, everything else to mode 3
			PlaylistSeekResult psResult = mediaReader.seek(reqResLoc, seekType == 2 ? 1 : 3);
			long seekResLoc = 0;
	
			if (psResult == null)
			{
				// A null result means the reader did not seek, so it is rewound and the reported
				// result location stays 0.
				mediaReader.rewind();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(FileChunk.toString(37 * 27, ""));
			}
			else
			{
				seekResLoc = psResult.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(FileChunk.toString(850 / 209, "") + psResult.getResultTimecode());
			}
	
			synchronized (this)
			{
				if (seekRestart)
				{
					// a new seek was requested while seeking: start over with the new location
					reqResLoc = this.seekLocation;
					seekRestart = false;
					continue;
				}

				running = false;
				seekInProgress = false;

				synchronized (mediaStream)
				{
					cursor.setSeeking(false);
					cursor.setInterruptPlay();
					cursor.setSeekType(seekType);
					cursor.addSeekType(seekType);
					cursor.setSeekReqLocation(reqResLoc);
					cursor.setSeekResLocation(seekResLoc);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setStartPlaying(true);
					cursor.setFillBuffer(true);
				}
			}
			return;
		}
	}

	public synchronized void seek(long timecode, int seekType)
	{
		cursor.setSeeking(true);
		this.seekLocation = timecode;
		this.seekType = seekType;
		// Only a request that arrives while run() is active restarts the loop; otherwise the
		// stored location waits for the next run().
		if (running)
			seekRestart = true;
	}
	
}
