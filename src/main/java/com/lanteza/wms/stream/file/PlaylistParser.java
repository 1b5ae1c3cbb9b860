package com.lanteza.wms.stream.file;

/**
 * Reads a playlist description into the nodes of a Playlist; PlaylistParserFactory makes one by
 * class name.
 */
public interface PlaylistParser
{
	/**
	 * Fills the given playlist from the description found at playlistPath.
	 */
	public void parse(Playlist playlist, String playlistPath);
}
