package com.lanteza.wms.stream.mediacaster;

/**
 * A play request's name after the media caster's name mapping, with the request's other values.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = -1;
	public int playTransition = 0;
}
