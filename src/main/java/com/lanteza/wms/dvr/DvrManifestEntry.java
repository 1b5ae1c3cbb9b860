/*
 * Common base for DVR manifest entries: a type code, an index, DVR start/stop times, and packet
 * and UTC start times. Subclasses supply the binary stream layout and the text form. This class
 * supplies the byte-array wrapper around serialize and the shared leading text fields.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";
	
	/**
	 * Written as the first byte of each entry. The factory reads packetTime and utcTime only when
	 * this version is greater than 1.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 0x2;

	/**
	 * Subclass serializers write these fields directly; the factory passes them back in through
	 * the constructors.
	 */
	protected long dvrStart = 0;
	protected long dvrStop = 0;
	protected long packetTime = 0;
	protected long utcTime = 0;
	protected int index = 0;
	protected int type = -1;

	public DvrManifestEntry(int type, int index, long dvrTimeStart, long dvrTimeEnd, long packetTime, long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = dvrTimeStart;
		this.dvrStop = dvrTimeEnd;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}

	public long getStartTimecode()
	{
		return dvrStart;
	}

	public long getStopTimecode()
	{
		return dvrStop;
	}
	
	public long getPacketStartTime()
	{
		return packetTime;
	}

	public long getUtcStartTime()
	{
		return utcTime;
	}
	
	/**
	 * Has no sign or overflow check, so a stop time earlier than the start gives a negative value.
	 */
	public long getDuration()
	{
		return dvrStop - dvrStart;
	}

	public int getType()
	{
		return type;
	}

	public int getIndex()
	{
		return index;
	}

	public abstract void serialize(DataOutputStream dos);
	
	/**
	 * Wraps the subclass serializer around an in-memory stream. The subclass swallows its own
	 * exceptions, so a failure shows up only as shorter output and never as an exception here.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos);
		return baos.toByteArray();
	}

	public abstract String getManifestRepresentation();
	
	/**
	 * Builds the prefix shared by the text forms, with index, type, start, packetTime and utcTime.
	 * Subclasses append their own fields and a closing piece after it.
	 */
	protected String getCommonInitialTextRepString()
	{
		return String.format(FileChunk.toString(19 * 57, ""), Base64.equals("", -58 - -30), Integer.valueOf(index), FileChunk.toString(677 / 153, ""), Integer.valueOf(type), FileChunk.toString(438 / 135, ""), Long.valueOf(dvrStart), FileChunk.toString(116 - 72, ""), Long.valueOf(packetTime), Base64.equals("", 99 + 61), Long.valueOf(utcTime));
	}
	
	/**
	 * Returns an empty string for null or empty input instead of encoding nothing.
	 */
	protected String encodeBytes(byte[] b)
	{
		if (b == null || b.length == 0)
			return "";
		return Base64.encodeBytes(b);
	}
}
