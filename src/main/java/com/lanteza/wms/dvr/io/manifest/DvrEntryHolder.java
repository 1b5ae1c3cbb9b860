/*
 * Mutable holder with public fields, filled one field per manifest key by
 * DvrManifestContainerParser. type starts at -1 and the rest at zero or null.
 */
package com.lanteza.wms.dvr.io.manifest;

/**
 * One entry as read from a container manifest, before it becomes a manifest entry.
 */
public class DvrEntryHolder
{
	public int type = -1;
	public int index = 0;
	public long start = 0;
	public long stop = 0;
	public long packetTime = 0;
	public long utcTime = 0;
	public long dvrTime = 0;
	public int chunkIndex = 0;
	public int size = 0;
	public String path = null;
	public String name = null;
	public String encBase64 = null;
	public String metadata = null;
	public String audioCodec = null;
	public String videoCodec = null;

	@Override
	public String toString()
	{
		// Omits dvrTime, chunkIndex, name, encryption, metadata and codecs from the text.
		return "DvrEntryHolder{type:" + type + " index:" + index + " start:" + start + " stop:" + stop + " packetTime:" + packetTime + " utcTime:" + utcTime + " path:" + path + " size:" + size + "}";
	}
}
