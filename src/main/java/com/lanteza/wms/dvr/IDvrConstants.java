/*
 * Shared channel type codes used to select manifest channels, and the three time scales a DVR time
 * can be given in.
 */
package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	public static final int MANIFEST_TYPE_ONMETADATA = 0;
	public static final int MANIFEST_TYPE_AUDIO = 8;
	public static final int MANIFEST_TYPE_VIDEO = 9;
	public static final int MANIFEST_TYPE_DATA = 18;
	public static final int MANIFEST_TYPE_TIMEMAP = 998;
	public static final int MANIFEST_TYPE_CODEC = 999;

	public enum DvrTimeScale
	{
		DVR_TIME, PACKET_TIME, UTC_TIME
	}
}
