/*
 * Describes one transcoder definition. The name and template are fixed when it is made, and the
 * description can be set later. getProperties returns the item's own property set, which callers
 * fill in and the transcoder factory and base read.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

/**
 * A transcoder definition of a virtual host: its name, the template it starts from and its properties.
 */
public class LiveStreamTranscoderItem
{
	/**
	 * This key names the class the factory loads in place of the default transcoder.
	 */
	public static final String PROP_CLASSNAME = "liveStreamTranscoderClass";

	private String name = null;
	private String template = null;
	private String description = null;
	private WMSProperties properties = new WMSProperties();

	public LiveStreamTranscoderItem(String name, String template)
	{
		this.name = name;
		this.template = template;
	}

	public String getName()
	{
		return name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return "{LiveStreamTranscoderItem: name: "+name+", template: "+template+", description: "+description+"}";
	}
}
