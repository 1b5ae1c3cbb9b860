// Stands in for the frame header of the buffered decoder the server was built with (a patched JLayer); the header work is handed on to the served jlayer 1.0.1.
package javazoom.jl.decoder.buffered;

import java.io.ByteArrayInputStream;

/**
 * One MPEG audio frame header as the buffered Bitstream read it.
 */
public class Header
{
	private MP3HeaderData data = new MP3HeaderData();
	private byte[] frameBytes = null;
	private javazoom.jl.decoder.Header decoded = null;

	Header(int headerstring, byte[] frame, int framesize)
	{
		MP3BufferedDecoder.decodeHeader(headerstring, MP3BufferedDecoder.STRICT_SYNC, data);
		frameBytes = new byte[framesize + 4];
		getSyncHeader(frameBytes);
		System.arraycopy(frame, 0, frameBytes, 4, framesize);
	}

	// JLayer's own header of this frame, which also reads a VBR (Xing) header in it
	private javazoom.jl.decoder.Header decoded()
	{
		if (decoded == null)
		{
			try
			{
				javazoom.jl.decoder.Bitstream bitstream = new javazoom.jl.decoder.Bitstream(new ByteArrayInputStream(frameBytes));
				decoded = bitstream.readFrame();
				bitstream.close();
			}
			catch (Exception e)
			{
				decoded = null;
			}
		}
		return decoded;
	}

	public void getSyncHeader(byte[] dest)
	{
		int h = data.headerstring;
		dest[0] = (byte)(h >>> 24);
		dest[1] = (byte)(h >>> 16);
		dest[2] = (byte)(h >>> 8);
		dest[3] = (byte)h;
	}

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(data);
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(data);
	}

	public int layer()
	{
		return data.h_layer;
	}

	public int mode()
	{
		return data.h_mode;
	}

	public int calculate_framesize()
	{
		return MP3BufferedDecoder.calculateFrameSize(data);
	}

	public int bitrate()
	{
		javazoom.jl.decoder.Header h = decoded();
		return h != null ? h.bitrate() : data.bitrate_instant();
	}

	public int bitrate_instant()
	{
		return data.bitrate_instant();
	}

	public boolean vbr()
	{
		javazoom.jl.decoder.Header h = decoded();
		return h != null && h.vbr();
	}

	public int max_number_of_frames(int streamsize)
	{
		javazoom.jl.decoder.Header h = decoded();
		if (h != null)
			return h.max_number_of_frames(streamsize);
		int size = calculate_framesize() + 4;
		return size > 4 ? streamsize / size : 0;
	}
}
