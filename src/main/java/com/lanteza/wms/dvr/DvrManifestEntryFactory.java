/*
 * Turns the binary form of a manifest entry back into an object. It reads the version byte and the
 * type, then takes the branch that matches the layout written for that type. Types 8, 9 and 18
 * become chunk entries, type 0 becomes a metadata entry, 998 becomes a time-map entry and 999
 * becomes a codec entry. Any other type, or any read failure, gives null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;
	
	/**
	 * ByteBuffer.wrap shares the array without copying it.
	 */
	public static DvrManifestEntry deserialize(byte[] bytes)
	{
		return deserialize(ByteBuffer.wrap(bytes));
	}
	
	/**
	 * Reads from the buffer's current position and moves that position forward, so a caller can
	 * read several entries from one buffer in a row. After a failure the position is left partway
	 * through an entry.
	 */
	public static DvrManifestEntry deserialize(ByteBuffer buffer)
	{
		try
		{
			long start = 0L;
			long stop = 0L;
			long packetTime = 0L;
			long utcTime = 0L;
			int index = 0;
			int size = 0;
			int type = 0;
			// Older entries, version 1 or lower, carry no packet or UTC time, so those stay 0.
			byte version = buffer.get();
			type = buffer.getInt();
			switch (type)
			{
				// Metadata entries store one time only, with no stop, followed by an artifact and
				// a length-prefixed metadata blob.
				case 0:

					index = buffer.getInt();
					start = buffer.getLong();
					if(version>1)
					{
						packetTime=buffer.getLong();
						utcTime=buffer.getLong();
					}
					int container2Length = buffer.getInt();

					String container2 = null;
					// A zero or negative length is treated as absent rather than as an error.
					if (container2Length > 0)
					{
						byte[] b = new byte[container2Length];
						buffer.get(b, 0, container2Length);
						container2 = new String(b);
					}

					int artifact2Length = buffer.getInt();
					String artifact2 = null;
					if (artifact2Length > 0)
					{
						byte[] b = new byte[artifact2Length];
						buffer.get(b, 0, artifact2Length);
						artifact2 = new String(b);
					}

					int size2 = buffer.getInt();

					DvrChunkArtifact dvrArtifact2 = null;
					// An artifact is built only when both strings are present. The size is still
					// read either way, so the buffer stays aligned.
					if (container2 != null && artifact2 != null)
						dvrArtifact2 = new DvrChunkArtifact(container2, artifact2, size2);
					
					int metadataLength = buffer.getInt();
					if (metadataLength > 0)
					{
						byte[] b = new byte[metadataLength];
						buffer.get(b, 0, metadataLength);
						return new DvrManifestOnMetadataEntry(index, start, packetTime, utcTime, dvrArtifact2, b);
					}
					return new DvrManifestOnMetadataEntry(index, start, packetTime, utcTime, dvrArtifact2, null);
				// Reads the layout written by DvrManifestChunkEntry.serialize.
				case 8:
				case 9:
				case 18:
					index = buffer.getInt();
					start = buffer.getLong();
					stop = buffer.getLong();
					if(version>1)
					{
						packetTime=buffer.getLong();
						utcTime=buffer.getLong();
					}
					int containerLength = buffer.getInt();

					String container = null;
					if (containerLength > 0)
					{
						byte[] b = new byte[containerLength];
						buffer.get(b, 0, containerLength);
						container = new String(b);
					}

					int artifactLength = buffer.getInt();
					String artifact = null;
					if (artifactLength > 0)
					{
						byte[] b = new byte[artifactLength];
						buffer.get(b, 0, artifactLength);
						artifact = new String(b);
					}

					size = buffer.getInt();

					DvrChunkArtifact dvrArtifact = null;
					if (container != null && artifact != null)
						dvrArtifact = new DvrChunkArtifact(container, artifact, size);
					DvrEncryptionInfoHolder encrypInfo = null;
					// A zero length, which is also what the writer emits for null encryptions,
					// leaves encrypInfo null.
					int encryptionsLength = buffer.getInt();
					if (encryptionsLength > 0)
					{
						byte[] b = new byte[encryptionsLength];
						buffer.get(b, 0, encryptionsLength);
						encrypInfo = new DvrEncryptionInfoHolder();
						encrypInfo.deserialize(b);
					}
					return new DvrManifestChunkEntry(type, index, start, stop, packetTime, utcTime, dvrArtifact, encrypInfo);
				case 998:
					index = buffer.getInt();
					start = buffer.getLong();
					// In this branch the size comes before the two times, unlike the other types.
					if(version>1)
					{
						size=buffer.getInt();
						packetTime=buffer.getLong();
						utcTime=buffer.getLong();
					}
					TimeMapRecord tmr = null;
					int timeMapRecordLength = buffer.getInt();
					if (timeMapRecordLength > 0)
					{
						byte[] b = new byte[timeMapRecordLength];
						buffer.get(b, 0, timeMapRecordLength);
						tmr = new TimeMapRecord();
						tmr.deserialize(b, 0, timeMapRecordLength);
					}

					return new DvrManifestTimeMapEntry(index, size, start, packetTime, utcTime, tmr);
				// Breaks out to the codec parsing below the switch instead of returning here.
				case 999:
					break;
				// An unknown type returns null without reading any further.
				default:
					return null;
			}

			// codec entry
			index = buffer.getInt();
			start = buffer.getLong();
			if(version>1)
			{
				packetTime=buffer.getLong();
				utcTime=buffer.getLong();
			}
			MediaCodecInfoVideo vCodec = null;
			// A length of 0 marks an absent codec. The same variable is reused for the audio
			// length.
			int l = buffer.getInt();
			if (l > 0)
			{
				byte[] b = new byte[l];
				buffer.get(b, 0, l);
				vCodec = new MediaCodecInfoVideo();
				vCodec.deserialize(b, 0, l);
			}

			MediaCodecInfoAudio aCodec = null;
			l = buffer.getInt();
			if (l > 0)
			{
				byte[] b = new byte[l];
				buffer.get(b, 0, l);
				aCodec = new MediaCodecInfoAudio();
				aCodec.deserialize(b, 0, l);
			}
			return new DvrManifestCodecEntry(index, start, packetTime, utcTime, aCodec, vCodec);
		}
		catch (Exception ex)
		{
			// Truncated input, for example a BufferUnderflowException, ends up here, and the
			// method returns null.
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals("", 482 / 86) + ex.toString());
			ex.printStackTrace();
		}

		return null;
	}
}
