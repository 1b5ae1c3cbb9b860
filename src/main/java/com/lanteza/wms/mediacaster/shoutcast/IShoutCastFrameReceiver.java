/*
 * Receives what a ShoutCast source yields: metadata and header maps, AAC codec config and frames
 * with data offsets, MP3 frames with format values and byte arrays, and a trim call.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onMetaData(Map<String, String> metaData);
	public void onHeaderData(Map<String, String> headerData);
	public void onCodecConfigAAC(AACFrame aacFrame, byte[] data, long dataOffset);
	public void onFrameAAC(AACFrame aacFrame, byte[] data, long dataOffset);
	public void onFrameMP3(int frequency, int frameSamples, int channels, byte[] data, byte[] headerData, byte[] dataData);
	public void onTrim();
}
