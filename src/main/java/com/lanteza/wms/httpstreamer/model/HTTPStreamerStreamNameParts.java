package com.lanteza.wms.httpstreamer.model;

/**
 * A requested stream name resolved: the name as asked, the name after the play aliases,
 * its extension (media reader type) and the name of the repeated (media caster) stream.
 */
public class HTTPStreamerStreamNameParts
{
	/**
	 * Plain public fields, each null until set.
	 */
	public String originalName = null;
	public String resolvedName = null;
	public String streamExt = null;
	public String repeaterName = null;
}
