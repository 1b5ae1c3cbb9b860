// Stands in for the buffered Bitstream the server was built with (a patched JLayer that reads frames off a random access reader
// and keeps the frame bytes open to the caller); frame headers are decoded by MP3BufferedDecoder and the served jlayer 1.0.1.
package javazoom.jl.decoder.buffered;

import com.lanteza.io.IRandomAccessReader;

import javazoom.jl.decoder.BitstreamException;

/**
 * Reads the MPEG audio frames of a file one after the other: after readFrame the frame's bytes
 * (without its 4 header bytes) are in frame_bytes and their count in framesize.
 */
public class Bitstream
{
	public static final int ID3V1_SIZE = 128;

	public int framesize = 0;
	public byte[] frame_bytes = new byte[1732];

	private IRandomAccessReader reader = null;
	private int header_pos = 0;
	private int tail_size = 0;
	private MP3HeaderData sync = new MP3HeaderData();
	private byte[] syncBytes = new byte[4];

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
		long length = reader.length();
		long start = reader.getFilePointer();
		// an ID3v2 tag in front: "ID3", version, flags, then a 28 bit size
		byte[] tag = new byte[10];
		if (reader.read(tag, 0, 10) == 10 && tag[0] == 0x49 && tag[1] == 0x44 && tag[2] == 0x33)
		{
			header_pos = 10 + (((tag[6] & 0x7F) << 21) | ((tag[7] & 0x7F) << 14) | ((tag[8] & 0x7F) << 7) | (tag[9] & 0x7F));
			if ((tag[5] & 0x10) != 0)
				header_pos += 10;
		}
		// an ID3v1 tag at the end: "TAG" and 125 bytes
		if (length >= ID3V1_SIZE)
		{
			reader.seek(length - ID3V1_SIZE);
			if (reader.read(tag, 0, 3) == 3 && tag[0] == 0x54 && tag[1] == 0x41 && tag[2] == 0x47)
				tail_size = ID3V1_SIZE;
		}
		reader.seek(start + header_pos);
	}

	public int header_pos()
	{
		return header_pos;
	}

	public int tail_size()
	{
		return tail_size;
	}

	// back to the first frame
	public void rewind()
	{
		reader.seek(header_pos);
		sync = new MP3HeaderData();
		framesize = 0;
	}

	// the next frame, or null at the end of the frames
	public Header readFrame() throws BitstreamException
	{
		try
		{
			long end = reader.length() - tail_size;
			while (reader.getFilePointer() + 4 <= end)
			{
				long pos = reader.getFilePointer();
				if (reader.read(syncBytes, 0, 4) < 4)
					return null;
				int headerstring = MP3BufferedDecoder.syncHeader(sync.headerstring == 0 ? MP3BufferedDecoder.INITIAL_SYNC : MP3BufferedDecoder.STRICT_SYNC, syncBytes, sync);
				if (headerstring != 0)
				{
					MP3HeaderData data = new MP3HeaderData();
					MP3BufferedDecoder.decodeHeader(headerstring, 0, data);
					int size = MP3BufferedDecoder.calculateFrameSize(data);
					if (size > 0 && pos + 4 + size <= end)
					{
						if (frame_bytes.length < size)
							frame_bytes = new byte[size];
						if (reader.read(frame_bytes, 0, size) == size)
						{
							framesize = size;
							sync = data;
							return new Header(headerstring, frame_bytes, size);
						}
						return null;
					}
				}
				// no frame here: look one byte further
				reader.seek(pos + 1);
			}
			return null;
		}
		catch (RuntimeException e)
		{
			throw new BitstreamException(e.getMessage(), e);
		}
	}

	public void closeFrame()
	{
		framesize = 0;
	}

	public void close() throws BitstreamException
	{
		framesize = 0;
		reader = null;
	}
}
