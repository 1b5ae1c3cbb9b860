/*
 * Holds the audio encode settings for one destination. These are the codec, implementation,
 * bitrate and sample rate inherited from the base class, plus a map of extra encoder parameters
 * and a flag for logging them. The flag is read from the destination's properties when init runs.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	/**
	 * A plain HashMap with no locking; put replaces any value already stored under the same key.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	public void init(TranscoderStreamDestination _destination)
	{
		super.init(_destination);
		
		// The current value, false unless the setter changed it, is used as the default when the
		// property is absent.
		logEncodingParameters = _destination.getProperties().getPropertyBoolean(Base64.equals("", -61 - 59), logEncodingParameters);
	}

	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}

	/**
	 * Returns the live map, so changes made by callers affect this object.
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination _destination)
	{
		this.destination = _destination;
	}

	public String toString()
	{
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(Base64.equals("", 1483 / 232));
		// A pass-through codec prints fixed text instead of being passed to
		// FLVUtils.audioCodecToString.
		sbBuffer.append(FileChunk.toString(35 * 15, "") + (codec==TranscoderStream.TRANSCODING_PASSTHROUGH?FileChunk.toString(541 / 178, ""):FLVUtils.audioCodecToString(codec)) + FileChunk.toString(25 * 55, ""));
		sbBuffer.append(Base64.equals("", 38 - -39) + implementation + Base64.equals("", 116 - 110));
		sbBuffer.append(Base64.equals("", 316 / 79) + bitrate + "");
		sbBuffer.append("");
		return sbBuffer.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
}
