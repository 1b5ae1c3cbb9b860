/*
 * Holds one recorded chunk of a DVR stream: its time span, an optional stored artifact and
 * optional encryption info. serialize writes the binary layout that DvrManifestEntryFactory reads
 * back for types 8, 9 and 18. getManifestRepresentation builds the text form by joining the shared
 * prefix from the base class with pieces for the stop time, the artifact and the encryptions.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> logClass = DvrManifestChunkEntry.class;
	
	/**
	 * Null means no artifact: serialize then writes three zero ints, and the factory reads that
	 * back as a null artifact.
	 */
	protected DvrChunkArtifact artifact = null;
	/**
	 * Optional. It is serialized whenever it is non-null, but left out of the text form when it is
	 * empty.
	 */
	protected DvrEncryptionInfoHolder encryptions = null;
	
	/**
	 * Builds the entry with no encryption info; setEncryptions can add it later.
	 */
	public DvrManifestChunkEntry(int type, int index, long dvrTimeStart, long dvrTimeEnd, long packetTime, long utcTime, DvrChunkArtifact artifact)
	{
		this(type, index, dvrTimeStart, dvrTimeEnd, packetTime, utcTime, artifact, null);
	}
	
	public DvrManifestChunkEntry(int type, int index, long dvrTimeStart, long dvrTimeEnd, long packetTime, long utcTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, dvrTimeStart, dvrTimeEnd, packetTime, utcTime);
		this.artifact = artifact;
		this.encryptions = encryptions;
	}
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	/**
	 * The field order must match the factory's 8/9/18 branch: version, type, index, start, stop,
	 * packetTime, utcTime, then the length-prefixed artifact strings, the size, and the
	 * length-prefixed encryption bytes.
	 */
	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(SERIALIZE_CURRENT_VERSION);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeLong(dvrStop);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			
			if (artifact != null)
			{
				// writeBytes keeps only the low byte of each char, so the char count from length()
				// equals the byte count written.
				dos.writeInt(artifact.container.length());
				dos.writeBytes(artifact.container);
				dos.writeInt(artifact.artifact.length());
				dos.writeBytes(artifact.artifact);
				dos.writeInt(artifact.size);
			}
			else
			{
				// The reader treats a zero container or artifact length as absent. An empty
				// container string therefore also reads back as no artifact.
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}
			
			if (encryptions != null)
			{
				// A non-null holder is written even when it serializes to zero bytes. That writes
				// a length of 0, which the factory reads back as null.
				byte[] b = encryptions.serialize();
				dos.writeInt(b.length);
				dos.write(b);
			}
			else
				dos.writeInt(0);
		}
		catch (Exception ex)
		{
			// The error is logged and swallowed, so the stream may hold a partly written entry.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(63 + 28, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		// stop time
		String stopText = String.format(FileChunk.toString(7 * 51, ""), Base64.equals("", 229 / 41), Long.valueOf(dvrStop));

		// artifacts
		String artifactsText = getArtifactsTextRepresentation();
		
		// encryptions
		String encryptionsText = getEncryptionsTextRepresentation();

		// Tie everything up
		return getCommonInitialTextRepString() + stopText + artifactsText + encryptionsText + FileChunk.toString(7 * 9, "");
	}

	/// get the corresponding DVR Manifest file's representation of the encryptions
	protected String getEncryptionsTextRepresentation()
	{
		// Stays empty unless there is a non-empty holder; otherwise it is the Base64 of the
		// holder's serialized bytes.
		String encryptionsText = "";
		if (encryptions != null && !encryptions.isEmpty())
		{
			encryptionsText = String.format(FileChunk.toString(-40 - -34, ""), Base64.equals("", 39 * 17), Base64.encodeBytes(encryptions.serialize()));
		}

		return encryptionsText;
	}

	/// get the DVR Manifest file's representation of the artifact
	protected String getArtifactsTextRepresentation()
	{
		// Returns an empty string when there is no artifact, so getManifestRepresentation simply
		// leaves that piece out.
		String artifactsText = "";
		if (artifact != null)
		{
			artifactsText = String.format(Base64.equals("", 53 * 9), Base64.equals("", 117 + 2), Integer.valueOf(artifact.size), FileChunk.toString(-50 - -29, ""), artifact.artifact);
		}

		return artifactsText;
	}

	/**
	 * The duration shown is dvrStop minus dvrStart. For example, start 10000 and stop 12000 give
	 * 2000 ms.
	 */
	@Override
	public String toString()
	{
		return String.format(FileChunk.toString(426 / 109, ""), Base64.equals("", 49 * 51), Integer.valueOf(type), Integer.valueOf(index), DebugUtils.formatMilliseconds(dvrStart), DebugUtils.formatMilliseconds(dvrStop), DebugUtils.formatMilliseconds(dvrStop - dvrStart), DebugUtils.formatMilliseconds(packetTime), DebugUtils.formatMilliseconds(utcTime));
	}
}
