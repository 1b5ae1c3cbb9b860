// Stands in for the MP3 header fields of the buffered decoder the server was built with (a patched JLayer); the served jlayer 1.0.1 lacks it.
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

/**
 * The fields of one MPEG audio frame header, named as in JLayer's Header.
 */
public class MP3HeaderData
{
	public int h_version = 0;
	public int h_layer = 0;
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	public int h_padding_bit = 0;
	public int h_sample_frequency = 0;
	public int h_mode = 0;
	public int h_mode_extension = 0;
	public boolean h_copyright = false;
	public boolean h_original = false;
	public byte syncmode = 0;
	public int headerstring = 0;

	// bits per second, from JLayer's table
	public int bitrate_instant()
	{
		if (h_layer < 1 || h_layer > 3)
			return 0;
		return Header.bitrates[h_version][h_layer - 1][h_bitrate_index];
	}
}
