// Stands in for the buffered MP3 header decoder the server was built with (a patched JLayer); the tables come from the served jlayer 1.0.1.
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

/**
 * Finds and decodes MPEG audio frame headers held in byte arrays.
 */
public class MP3BufferedDecoder
{
	public static final byte INITIAL_SYNC = 0;
	public static final byte STRICT_SYNC = 1;

	// the header word at the start of the bytes, or 0 when they hold no valid frame header
	public static int syncHeader(byte syncmode, byte[] bytes, MP3HeaderData d)
	{
		if (bytes == null || bytes.length < 4)
			return 0;
		int header = ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
		if (((header >>> 21) & 0x7FF) != 0x7FF)
			return 0;
		if (((header >>> 19) & 3) == 1 || ((header >>> 17) & 3) == 0 || ((header >>> 12) & 0xF) == 0xF || ((header >>> 10) & 3) == 3)
			return 0;
		if (syncmode == STRICT_SYNC && d.headerstring != 0)
		{
			// version, layer and sample rate must match the frames before
			if ((header & 0xFFFE0C00) != (d.headerstring & 0xFFFE0C00))
				return 0;
		}
		return header;
	}

	public static void decodeHeader(int header, int syncmode, MP3HeaderData d)
	{
		d.headerstring = header;
		d.syncmode = (byte)syncmode;
		if (((header >>> 20) & 1) == 0)
			d.h_version = Header.MPEG25_LSF;
		else
			d.h_version = ((header >>> 19) & 1) != 0 ? Header.MPEG1 : Header.MPEG2_LSF;
		d.h_layer = 4 - ((header >>> 17) & 3);
		d.h_protection_bit = (header >>> 16) & 1;
		d.h_bitrate_index = (header >>> 12) & 0xF;
		d.h_sample_frequency = (header >>> 10) & 3;
		d.h_padding_bit = (header >>> 9) & 1;
		d.h_mode = (header >>> 6) & 3;
		d.h_mode_extension = (header >>> 4) & 3;
		d.h_copyright = ((header >>> 3) & 1) != 0;
		d.h_original = ((header >>> 2) & 1) != 0;
	}

	public static int frequency(MP3HeaderData d)
	{
		return Header.frequencies[d.h_version][d.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData d)
	{
		if (d.h_layer == 1)
			return 384;
		if (d.h_layer == 2 || d.h_version == Header.MPEG1)
			return 1152;
		return 576;
	}

	// bytes of the frame after its 4 byte header
	public static int calculateFrameSize(MP3HeaderData d)
	{
		int bitrate = d.bitrate_instant();
		int frequency = frequency(d);
		if (bitrate <= 0 || frequency <= 1)
			return -1;
		int size;
		if (d.h_layer == 1)
			size = (12 * bitrate / frequency + d.h_padding_bit) * 4;
		else if (d.h_layer == 3 && d.h_version != Header.MPEG1)
			size = 72 * bitrate / frequency + d.h_padding_bit;
		else
			size = 144 * bitrate / frequency + d.h_padding_bit;
		return size - 4;
	}
}
