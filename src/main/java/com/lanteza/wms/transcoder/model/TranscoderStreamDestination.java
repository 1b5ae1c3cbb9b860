/*
 * Describes one output of a transcoded stream: its name, an optional output stream name, optional
 * audio, video and data track settings, and free-form properties. The add methods create the track
 * objects lazily, and each track reports pass-through or disabled state through its codec value.
 * The lock object is handed to track objects in their init, and they guard their log-stop flag
 * with it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enable = true;
	private String name = "";
	/**
	 * Null means no explicit output name was set; in that case getStreamName() derives one from
	 * name.
	 */
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	/**
	 * Created eagerly, unlike audio and video, so getData() is non-null unless setData(null) is
	 * called.
	 */
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	
	private Object lock = new Object();
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * A missing video object reads as false here and in the three similar checks below, so false
	 * does not mean the track is being encoded.
	 */
	public boolean isVideoPassThru()
	{
		return this.video == null?false:this.video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isVideoDisable()
	{
		return this.video == null?false:this.video.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	public boolean isAudioPassThru()
	{
		return this.audio == null?false:this.audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isAudioDisable()
	{
		return this.audio == null?false:this.audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	/**
	 * Returns true whatever the data object holds.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}
	
	/**
	 * Creates the audio object on the first call only; later calls return the same instance. init
	 * is not called here, so until init(this) runs the object keeps its own lock and its default
	 * logging flag.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}
	
	public TranscoderStreamDestinationVideo addVideo()
	{
		if (this.video == null)
			this.video = new TranscoderStreamDestinationVideo(this);
		return this.video;
	}

	public TranscoderStreamDestinationData addData()
	{
		if (this.data == null)
			this.data = new TranscoderStreamDestinationData(this);
		return this.data;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Resolves the name through getStreamName(), then replaces every occurrence of a fixed token
	 * with actualStreamName, so one template name yields a distinct output name for each source
	 * stream.
	 */
	public String getStreamName(String actualStreamName)
	{
		String streamName = getStreamName();
		if(streamName == null)
			streamName = Base64.equals("", 24 - -41) + name;
		return streamName.replace(FileChunk.toString(5 * 7, ""), actualStreamName);
	}

	/**
	 * Returns the explicit name when one is set; otherwise it prefixes a fixed string to name.
	 * Either way the result comes from a set value or a string concatenation, so this never
	 * returns null.
	 */
	public String getStreamName()
	{
		if (streamName == null)
			return FileChunk.toString(-31 - 15, "") + name;
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String toString()
	{
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(FileChunk.toString(-19 + 34, ""));
		sbBuffer.append(FileChunk.toString(31 * 57, "") + name + Base64.equals("", 45 * 11));
		// Prints the raw streamName field, which may be null, rather than the derived name.
		sbBuffer.append(Base64.equals("", 27 * 39) + streamName + FileChunk.toString(61 * 33, ""));
		// A missing audio, video or data object is written as fixed text instead of being skipped.
		sbBuffer.append(Base64.equals("", -7 - 4) + (audio==null?FileChunk.toString(1125 / 184, ""):audio.toString()) + Base64.equals("", 114 - 72));
		sbBuffer.append(Base64.equals("", 50 - -46) + (video==null?FileChunk.toString(25 + 63, ""):video.toString()) + Base64.equals("", -20 - -45));
		sbBuffer.append(FileChunk.toString(45 + 101, "") + (data==null?Base64.equals("", 33 * 37):data.toString()));
		sbBuffer.append("");
		return sbBuffer.toString();
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}
}
