package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter sets an avcC record carries.
 */
public class H264CodecConfigParts
{
	public byte[] profileLevel = null;
	/**
	 * Bytes per NAL length field in samples, 1 to 4; stays 4 unless an avcC sets it.
	 */
	public int nalLengthSize = 4;
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	/**
	 * The profile-level-id of RFC 6184: profile, constraint flags and level as six hex digits.
	 */
	public String getProfileLevelIdStr()
	{
		StringBuffer ret = new StringBuffer();
		if (profileLevel != null)
		{
			for (int i = 0; i < profileLevel.length; i++)
			{
				String hex = Integer.toHexString(profileLevel[i] & 0xff);
				// Pads each byte to two hex digits; for example, 0x0a becomes "0a", not "a".
				if (hex.length() < 2)
					ret.append('0');
				ret.append(hex);
			}
		}
		return ret.toString();
	}

	/**
	 * The sprop-parameter-sets of RFC 6184: the SPS and every PPS in base64, comma separated.
	 */
	public String getSpropParameterSetsStr()
	{
		StringBuffer ret = new StringBuffer();
		if (sps != null)
			ret.append(Base64.encodeBytes(sps));
		for (byte[] pps : ppss)
		{
			if (ret.length() > 0)
				ret.append(',');
			ret.append(Base64.encodeBytes(pps));
		}
		return ret.toString();
	}
}
