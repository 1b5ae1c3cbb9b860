/*
 * Holds what MPEG4Utils.decodeConfigBytes reads from MPEG-4 Part 2 headers, exposed through the
 * ICodecConfigInfoVideo getters.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * What an MPEG-4 Part 2 video object layer header says about the video.
 */
public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int 			profile 			= 0;
	public int 			level 				= 0;
	public int 			objectType 			= 0;
	public int 			aspect_ratio_info 	= 0;
	/**
	 * A 1:1 default means square pixels, so the display width equals the frame width.
	 */
	public int 			par_width 			= 1;
	public int 			par_height 			= 1;
	public int 			timeIncrementResolution = 0;
	public double 		frameRate 			= 0;
	public int 			frameWidth 			= 0;
	public int 			frameHeight 		= 0;
	/**
	 * decodeConfigBytes sets this to frameWidth*par_width/par_height when the ratio is not 1:1.
	 * For example, 352 wide at 12:11 gives 384.
	 */
	public int 			displayWidth 		= 0;
	public int 			displayHeight 		= 0;

	public String toString()
	{
		return "{MPEG4CodecConfigInfo: profile: "+profile+", level: "+level+", objectType: "+objectType+", frame: "+frameWidth+"x"+frameHeight+", display: "+displayWidth+"x"+displayHeight+", frameRate: "+frameRate+"}";
	}

	public int getCodec()
	{
		// 10 is the codec id that TransportStreamUtils.videoCodecToStreamType maps to the MPEG-4
		// stream type.
		return 10;
	}

	public int getFrameWidth()  {return frameWidth;}
	public int getFrameHeight() {return frameHeight;}
	public int getDisplayWidth() {return displayWidth;}
	public int getDisplayHeight() {return displayHeight;}
	public int getProfile() {return profile;}
	public int getLevel() {return level;}

	public double getFrameRate() {return frameRate;}
}
