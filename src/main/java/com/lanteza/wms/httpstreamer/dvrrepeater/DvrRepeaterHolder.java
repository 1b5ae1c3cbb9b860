/*
 * Packs one change of a DVR store into a header and a payload for repeater edges, and reads such
 * bytes back into a holder. serialize writes the payload by repeaterType, encrypts it when a
 * secret is given, then builds a header whose first two bytes give its own length. deserialize
 * reads the header, cuts out the payload by that length, decrypts it if the flag bit is set, and
 * fills the one field that matches the type. Both sides derive the AES key from the shared secret
 * in the same way, so origin and edge need the same secret string.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.impl.DvrRepeaterManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A change of a DVR store that an origin sends to its repeater edges: the whole manifest, new entries,
 * purged entry ranges, a new store state, a reset or a message. The payload is encrypted with the
 * repeaters' shared secret when there is one.
 *
 * Serialized form: a 2 byte header length, the header (version, flags, type, sequence, store name), then the payload.
 */
public class DvrRepeaterHolder
{
	/**
	 * Written as a single byte and read back with a signed get(), which works because the largest
	 * code, 100, is below 128.
	 */
	public static final int REPEATER_MANIFEST = 4;
	public static final int REPEATER_ENTRIES = 5;
	public static final int REPEATER_PURGE = 6;
	public static final int REPEATER_STATE = 7;
	public static final int REPEATER_MSG = 100;

	/**
	 * Written into every header; deserialize reads past it without checking it.
	 */
	private static final int VERSION = 1;
	private static final int FLAG_ENCRYPTED = 0x01;

	private int repeaterType = 0;
	private long sequence = 0;
	/**
	 * Never null, because writeUTF in serialize throws on null.
	 */
	private String versionedStreamName = "";
	private IDvrManifest manifest = null;
	private List<DvrManifestEntry> manifestEntries = null;
	private DvrManifestEntryRangeGroup entryRanges = null;
	private DvrStreamStoreState state = null;
	private String repeaterMessage = null;

	/**
	 * Used by createRepeaterMessage and deserialize; a message item thus keeps sequence 0 and an
	 * empty stream name.
	 */
	private DvrRepeaterHolder()
	{
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this(repeaterType, sequence, versionedStreamName);
		this.manifest = manifest;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
	{
		this(repeaterType, sequence, versionedStreamName);
		this.manifestEntries = manifestEntries;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this(repeaterType, sequence, versionedStreamName);
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this(repeaterType, sequence, versionedStreamName);
		this.state = state;
	}

	private DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName == null ? "" : versionedStreamName;
	}

	public static DvrRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		holder.repeaterType = REPEATER_MSG;
		holder.repeaterMessage = repeaterMessage;
		return holder;
	}

	/**
	 * Adds the entries (if any) as one entries item.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> repeaterHolders, List<DvrManifestEntry> entries)
	{
		// The entries are copied, so later changes to the caller's list do not reach the queued
		// item; null or empty adds nothing.
		if (entries != null && entries.size() > 0)
			repeaterHolders.add(new DvrRepeaterHolder(REPEATER_ENTRIES, sequence, versionedStreamName, new ArrayList<DvrManifestEntry>(entries)));
	}

	private static Cipher cipher(int mode, String secret) throws Exception
	{
		// The AES key is the 16 byte MD5 digest of the secret's UTF-8 bytes, giving AES-128; any
		// difference in the secret gives a different key.
		byte[] key = MessageDigest.getInstance("MD5").digest(secret.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}

	private static boolean hasSecret(String secret)
	{
		// Null and empty both count as no secret, so neither encrypts nor decrypts.
		return secret != null && secret.length() > 0;
	}

	/**
	 * Whether the serialized item's payload is encrypted.
	 */
	public static boolean sniffForEncryption(byte[] buffer, int offset, int len)
	{
		if (buffer == null || len < 4)
			return false;
		// Bytes 0 and 1 hold the header length, byte 2 the version and byte 3 the flags, so only
		// the flags byte is looked at.
		return (buffer[offset + 3] & FLAG_ENCRYPTED) != 0;
	}

	private byte[] serializePayload() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		switch (repeaterType)
		{
			case REPEATER_MANIFEST:
				if (manifest != null)
					out.write(manifest.serialize());
				break;
			case REPEATER_ENTRIES:
				// A count and then each entry with its length in front, so the reader can cut
				// entries apart without knowing their format; a null list is written as count 0.
				out.writeInt(manifestEntries == null ? 0 : manifestEntries.size());
				if (manifestEntries != null)
				{
					for (DvrManifestEntry entry : manifestEntries)
					{
						byte[] entryBytes = entry.serialize();
						out.writeInt(entryBytes.length);
						out.write(entryBytes);
					}
				}
				break;
			case REPEATER_PURGE:
				if (entryRanges != null)
					out.write(entryRanges.serialize());
				break;
			case REPEATER_STATE:
				if (state != null)
					out.write(state.serialize());
				break;
			case REPEATER_MSG:
				// A null message goes out as an empty string; writeUTF puts a two byte length
				// before the text.
				out.writeUTF(repeaterMessage == null ? "" : repeaterMessage);
				break;
			default:
				break;
		}
		out.flush();
		return bytes.toByteArray();
	}

	private void deserializePayload(byte[] payload) throws Exception
	{
		ByteBuffer in = ByteBuffer.wrap(payload);
		switch (repeaterType)
		{
			case REPEATER_MANIFEST:
				// The manifest object is made even for an empty payload, so a manifest item read
				// back never has a null manifest.
				manifest = new DvrRepeaterManifest(null);
				if (payload.length > 0)
					manifest.deserialize(payload);
				break;
			case REPEATER_ENTRIES:
				manifestEntries = new ArrayList<DvrManifestEntry>();
				int count = in.getInt();
				for (int i = 0; i < count; i++)
				{
					byte[] entryBytes = new byte[in.getInt()];
					in.get(entryBytes);
					// Entries the factory cannot read are dropped, so the list can end up shorter
					// than count.
					DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(entryBytes);
					if (entry != null)
						manifestEntries.add(entry);
				}
				break;
			case REPEATER_PURGE:
				entryRanges = new DvrManifestEntryRangeGroup();
				if (payload.length > 0)
					entryRanges.deserialize(payload);
				break;
			case REPEATER_STATE:
				// An empty payload leaves state null.
				if (payload.length > 0)
					state = DvrStreamStoreState.deserialize(payload);
				break;
			case REPEATER_MSG:
				// Reads the length writeUTF put first and decodes the text that follows it from
				// byte 2.
				int len = in.getShort() & 0xffff;
				repeaterMessage = new String(payload, 2, len, "UTF-8");
				break;
			default:
				break;
		}
	}

	/**
	 * @param encryptionSecret the repeaters' shared secret: the payload is encrypted with it when it is not empty
	 * @return the item as header and payload, null if it could not be made
	 */
	public DvrRepeaterHolderSerialized serialize(String encryptionSecret)
	{
		try
		{
			boolean encrypt = hasSecret(encryptionSecret);
			byte[] payload = serializePayload();
			// Encrypting before the header is built lets the flags byte say truthfully whether the
			// payload is encrypted.
			if (encrypt)
				payload = cipher(Cipher.ENCRYPT_MODE, encryptionSecret).doFinal(payload);

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Placeholder for the header length, filled in below once the header's size is known.
			out.writeShort(0);
			out.writeByte(VERSION);
			out.writeByte(encrypt ? FLAG_ENCRYPTED : 0);
			out.writeByte(repeaterType);
			out.writeLong(sequence);
			out.writeUTF(versionedStreamName);
			out.flush();

			byte[] header = bytes.toByteArray();
			// The length leaves out its own two bytes: for the stream name "abc" the header is 1 +
			// 1 + 1 + 8 + (2 + 3) = 16 bytes after the length, so bytes 0 and 1 hold 16 and the
			// header is 18 bytes in all.
			int headerLen = header.length - 2;
			header[0] = (byte)((headerLen >> 8) & 0xff);
			header[1] = (byte)(headerLen & 0xff);

			DvrRepeaterHolderSerialized serialized = new DvrRepeaterHolderSerialized();
			serialized.header = header;
			serialized.hoffset = 0;
			serialized.hlen = header.length;
			serialized.data = payload;
			serialized.doffset = 0;
			serialized.dlen = payload.length;
			serialized.timecode = 0;
			serialized.type = 9;
			return serialized;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrRepeaterHolder.class).error(e.toString());
		}
		return null;
	}

	/**
	 * @return the item, null if it cannot be read (or is encrypted with another secret)
	 */
	public static DvrRepeaterHolder deserialize(byte[] buffer, int offset, int len, String encryptionSecret)
	{
		try
		{
			ByteBuffer in = ByteBuffer.wrap(buffer, offset, len);
			int headerLen = in.getShort() & 0xffff;
			// Refuses a header length that would run past the bytes given.
			if (headerLen > len - 2)
				return null;

			DvrRepeaterHolder holder = new DvrRepeaterHolder();
			in.get(); // version
			boolean encrypted = (in.get() & FLAG_ENCRYPTED) != 0;
			holder.repeaterType = in.get();
			holder.sequence = in.getLong();
			int nameLen = in.getShort() & 0xffff;
			byte[] nameBytes = new byte[nameLen];
			in.get(nameBytes);
			holder.versionedStreamName = new String(nameBytes, "UTF-8");

			// The payload is everything after the header: with len 50 and a header length of 16 it
			// is 50 - 2 - 16 = 32 bytes.
			byte[] payload = new byte[len - 2 - headerLen];
			// ByteBuffer positions count from the start of the array, so offset is added; this
			// also skips any header bytes after the stream name.
			in.position(offset + 2 + headerLen);
			in.get(payload);
			if (encrypted)
			{
				// An encrypted item with no secret gives null rather than unreadable payload; a
				// failed decryption throws and ends in the catch below.
				if (!hasSecret(encryptionSecret))
					return null;
				payload = cipher(Cipher.DECRYPT_MODE, encryptionSecret).doFinal(payload);
			}

			holder.deserializePayload(payload);
			return holder;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrRepeaterHolder.class).error(e.toString());
		}
		return null;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public long getSequence()
	{
		return sequence;
	}

	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public DvrStreamStoreState getState()
	{
		return state;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
