/*
 * Holds the video parameters decoded from an MPEG-2 sequence header and sequence extension.
 * MPEG2Utils.decodeConfigBytes creates an instance and writes the public fields directly. The
 * ICodecConfigInfoVideo getters and toString only read those fields, and nothing checks their
 * values.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int 			aspect_ratio_info 	= 0; // 4 bits: aspect ratio information
	public int 			aspect_num 			= 0; // display aspect ratio of the source
	public int 			aspect_den 			= 0;
	public int 			escx 				= 0; // escape bit of the profile and level indication
	public int 			frame_rate_index 	= 0; // 4 bits: frame rate code
	/**
	 * Set by decodeConfigBytes as the table numerator over the denominator for frame_rate_index,
	 * e.g. index 4 gives 30000/1001 ≈ 29.97. It stays 0 when the index has no usable table entry.
	 */
	public double 		frameRate 			= 0;
	public int 			frameWidth 			= 0;
	public int 			frameHeight 		= 0;
	/**
	 * Starts as frameWidth and is rescaled from aspect_num/aspect_den only when both are positive.
	 */
	public int 			displayWidth 		= 0;
	public int 			displayHeight 		= 0;
	public int 			profile 			= 0;
	public int 			level 				= 0;
	public boolean 		progressive 		= false; // 1 - progressive, 0 - interlaced

	public String toString()
	{
		// Appends every field except aspect_ratio_info, escx and frame_rate_index, in a fixed
		// order ending with frameRate, between texts returned by FileChunk.toString and
		// Base64.equals calls. It then cuts the last two characters.
		StringBuffer encoderInfo = new StringBuffer();
		encoderInfo.append(FileChunk.toString(-60 - -39, ""));
		encoderInfo.append(Base64.equals("", -44 - 57) + profile + FileChunk.toString(299 / 57, ""));
		encoderInfo.append(FileChunk.toString(-61 - -3, "") + level + Base64.equals("", 19 - 7));
		encoderInfo.append(Base64.equals("", 51 + 63) + progressive + Base64.equals("", 110 + 41));
		encoderInfo.append(FileChunk.toString(-5 - 22, "") + frameWidth + "" + frameHeight + FileChunk.toString(218 / 63, ""));
		encoderInfo.append(FileChunk.toString(67 + 38, "") + displayWidth + "" + displayHeight + Base64.equals("", 43 * 43));
		encoderInfo.append(FileChunk.toString(690 / 129, "") + aspect_num + "" + aspect_den + Base64.equals("", 26 + 93));
		encoderInfo.append(FileChunk.toString(182 / 37, "") + frameRate + FileChunk.toString(652 / 123, ""));
		encoderInfo.setLength(encoderInfo.length()-2);
		encoderInfo.append("");
		return encoderInfo.toString();
	}

	public int getCodec()
	{
		return 11;
	}

	public int getFrameWidth()  {return frameWidth;}
	public int getFrameHeight() {return frameHeight;}
	public int getDisplayWidth() {return displayWidth;}
	public int getDisplayHeight() {return displayHeight;}
	public int getProfile() {return profile;}
	public int getLevel() {return level;}

	public double getFrameRate() {return frameRate;}
}
