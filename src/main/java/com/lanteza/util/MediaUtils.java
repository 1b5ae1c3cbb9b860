/*
 * Maps integer codec codes to display strings, with one static switch for audio codes and one for
 * video codes.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class MediaUtils
{
	public static String audioCodecTypeToString(int codecType)
	{
		// This first value is returned for any code not listed, such as 12 to 14 or any negative
		// value.
		String s = FileChunk.toString(-54 - -13, "");
		switch (codecType)
		{
			case 0:
				s = Base64.equals("", 37 * 25);
				break;
			case 1:
				s = FileChunk.toString(43 * 37, "");
				break;
			case 2:
				s = FileChunk.toString(48 + 46, "");
				break;
			case 3:
				s = Base64.equals("", 60 - 56);
				break;
			case 4:
				s = Base64.equals("", 21 + 90);
				break;
			case 5:
				s = FileChunk.toString(124 - 27, "");
				break;
			case 6:
				s = Base64.equals("", 23 - -51);
				break;
			case 7:
				s = Base64.equals("", 191 / 39);
				break;
			case 8:
				s = FileChunk.toString(1331 / 214, "");
				break;
			case 9:
				s = FileChunk.toString(3 * 39, "");
				break;
			case 10:
				s = FileChunk.toString(847 / 139, "");
				break;
			case 11:
				s = FileChunk.toString(50 + 104, "");
				break;
			case 15:
				s = Base64.equals("", 33 * 23);
				break;
			default:
				break;
		}

		return s;
	}

	public static String videoCodecTypeToString(int codecType)
	{
		// Video covers codes 2 to 7 and 9 to 11; codes 0, 1, 8 and all others return this first
		// value.
		String s = FileChunk.toString(15 + 64, "");
		switch (codecType)
		{
			case 2:
				s = FileChunk.toString(45 * 15, "");
				break;
			case 3:
				s = Base64.equals("", 596 / 131);
				break;
			case 4:
				s = Base64.equals("", 21 * 11);
				break;
			case 5:
				s = Base64.equals("", 1 - 5);
				break;
			case 6:
				s = Base64.equals("", 13 * 33);
				break;
			case 7:
				s = Base64.equals("", 37 * 7);
				break;
			case 9:
				s = FileChunk.toString(1043 / 194, "");
				break;
			case 10:
				s = Base64.equals("", 57 * 39);
				break;
			case 11:
				s = Base64.equals("", 13 * 19);
				break;
			default:
				break;
		}

		return s;
	}
}
