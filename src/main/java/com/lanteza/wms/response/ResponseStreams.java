package com.lanteza.wms.response;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The play streams that have media ready for one client; on the client's next response each
 * player writes its packets into the chunk stream.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public void addStreamResponse(IMediaStream stream)
	{
		synchronized(streams)
		{
			// A stream signalled more than once is still listed once.
			if (!streams.contains(stream))
				streams.add(stream);
		}
	}

	public boolean isPending()
	{
		synchronized(streams)
		{
			return streams.size() > 0;
		}
	}

	/**
	 * Lets each waiting stream's player write its packets; counts them as the client's and the
	 * stream's media out. Returns the number of bytes written.
	 */
	public int output(OutputStream out, Client client)
	{
		List<IMediaStream> pending = null;
		synchronized(streams)
		{
			// Snapshot and clear under the lock so players write without holding it; streams
			// signalled meanwhile go out on the next response.
			pending = new ArrayList<IMediaStream>(streams);
			streams.clear();
		}
		int length = 0;
		for (IMediaStream stream : pending)
		{
			IMediaStreamPlay player = stream.getPlayer();
			// A stream with no player is dropped from this round.
			if (player == null)
				continue;
			// audio bytes, audio packets, video bytes, video packets, data bytes, data packets
			long[] totals = new long[6];
			int bytes = player.play(out, stream.getRespAMFAudioObj(), stream.getRespAMFVideoObj(), stream.getRespAMFDataObj(), totals);
			// Nothing written means nothing is counted.
			if (bytes <= 0)
				continue;
			// Packet counts are the odd entries of totals.
			long packets = totals[1] + totals[3] + totals[5];
			client.incrementMediaOutBytes(bytes, packets);
			stream.getMediaIOPerformance().incrementMessagesOut(bytes, packets);
			length += bytes;
		}
		return length;
	}
}
