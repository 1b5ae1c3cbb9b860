/*
 * Represents a DVR manifest entry for a metadata event, carrying an optional chunk artifact and
 * raw data bytes. It is built with 0 as the parent's first constructor argument and dvrStart
 * passed twice. serialize writes a versioned binary record of the entry. getManifestRepresentation
 * builds the text form from the parent's common prefix, then stop, artifact and metadata sections.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> logClass = DvrManifestOnMetadataEntry.class;
	
	protected DvrChunkArtifact artifact = null;
	protected byte[] data = null;

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public DvrManifestOnMetadataEntry(int dvrDuration, long dvrStart, long dvrTime, long utcTime, DvrChunkArtifact artifact, byte[] data)
	{
		super(0,dvrDuration,dvrStart,dvrStart,dvrTime, utcTime);
		this.artifact = artifact;
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	public void serialize(DataOutputStream os)
	{
		try
		{
			// The fixed header is 1 + 4 + 4 + 8 + 8 + 8 = 33 bytes, written before the artifact
			// and data sections.
			os.writeByte(2); //version
			os.writeInt(type);
			os.writeInt(index);
			os.writeLong(dvrStart);
			os.writeLong(packetTime);
			os.writeLong(utcTime);
			if (artifact != null)
			{
				// Each string is prefixed with its char count, and writeBytes emits one byte per
				// char, so a 3-char container takes 4 + 3 bytes.
				os.writeInt(artifact.container.length());
				os.writeBytes(artifact.container);
				os.writeInt(artifact.artifact.length());
				os.writeBytes(artifact.artifact);
				os.writeInt(artifact.size);
			}
			else
			{
				// These three zero ints give the same bytes as an artifact with empty strings and
				// size 0, so a reader can parse both cases alike.
				os.writeInt(0);
				os.writeInt(0);
				os.writeInt(0);
			}
			// Null and empty data both serialize as a single zero length.
			if (data != null && data.length > 0)
			{
				os.writeInt(data.length);
				os.write(data);
			}
			else
			{
				os.writeInt(0);
			}
		}
		catch (Exception e)
		{
    		// Failures are logged and swallowed, so bytes already written stay in the stream.
    		WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(60 + 75, "")+e.toString());
			e.printStackTrace();
		}
	}

	public String getManifestRepresentation()
	{
		String stopText = String.format(FileChunk.toString(3 + 75, ""), Base64.equals("", 15 - 7), dvrStop); 
		String tstrArtifact = getArtifactsTextRepresentation();
        String metadataText = String.format(Base64.equals("", 119 - 112), Base64.equals("", 246 / 64), encodeBytes(data));
        return getCommonInitialTextRepString() + stopText + tstrArtifact + metadataText + Base64.equals("", 6 - 41); 
	}

	protected String getArtifactsTextRepresentation()
	{
		// Stays empty when no artifact is set, which leaves the manifest text without an artifact
		// section.
		String tstrArtifact = "";
        if(artifact != null)
        {
            tstrArtifact = String.format(FileChunk.toString(65 + 90, ""),FileChunk.toString(43 * 51, ""),artifact.size,Base64.equals("", -18 - -12),artifact.artifact);
        }
		return tstrArtifact;
	}
	
	public String toString()
	{
		String tmp = String.format(FileChunk.toString(19 - 16, ""),FileChunk.toString(61 + 19, ""), type, index,DebugUtils.formatMilliseconds(dvrStart), artifact, data != null ? data.length : 0);
		return tmp;
	}
}
