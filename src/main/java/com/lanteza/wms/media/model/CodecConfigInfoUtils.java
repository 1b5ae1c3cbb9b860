/*
 * Picks a config parser by numeric codec id: 7 goes to the H.264 AVCC decoder, 10 to the MPEG-4
 * parser and 11 to the MPEG-2 parser. Any other id returns null.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils {

	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId,byte[] codecConfig) {
		ICodecConfigInfoVideo c = null;
		
		switch (codecId)
		{
		case 7: // H.264
			c = H264Utils.decodeAVCC(codecConfig);
			break;
		case 10: // MPEG-4
			c = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			break;
		case 11: // MPEG-2
			c = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			break;
		}
		
		return c;
	}
}
