/*
 * Builds a small fragmented MP4 in memory, parses it with AtomBytesToTree into IAtom nodes, and
 * checks that AtomTreeToBytes writes the same bytes back. It then decodes the trun, sdtp and uuid
 * boxes with AtomDetailParser, and writes and reparses an edited tree to show that box sizes are
 * recomputed. A second test shows that a box whose size runs past the buffer ends the parse.
 */
package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class AtomTreeTest
{
	private static final byte[] GUID = {0x6d, 0x1d, (byte)0x9b, 0x05, 0x42, (byte)0xd5, 0x44, (byte)0xe6, (byte)0x80, (byte)0xe2, 0x14, 0x1d, (byte)0xaf, (byte)0xf7, 0x57, (byte)0xb2};

	/**
	 * Each box is a 4-byte big-endian size that counts its own 8-byte header, then the low byte of
	 * each type char, then the parts in order; box("mdat", {1, 2, 3}) is 11 bytes.
	 */
	private static byte[] box(String type, byte[]... parts) throws IOException
	{
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		for (byte[] part : parts)
			payload.write(part);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(8 + payload.size());
		data.writeBytes(type);
		data.write(payload.toByteArray());
		return out.toByteArray();
	}

	/**
	 * Writes the low 32 bits of each value big-endian, so ints(0, 5) is 8 bytes.
	 */
	private static byte[] ints(long... values) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		for (long value : values)
			data.writeInt((int)value);
		return out.toByteArray();
	}

	private static byte[] fragment() throws IOException
	{
		// After the version and flags word come a sample count of 2 and data offset 0x68. Each
		// sample then holds duration, size, flags and composition offset, which the test reads
		// back as records.
		byte[] trun = box("trun", ints(0x000f01, 2, 0x68), ints(3336, 1200, 0x02000000, 0), ints(3337, 300, 0x01010000, 0));
		byte[] sdtp = box("sdtp", ints(0), new byte[] {0x24, 0x14});
		// This uuid box is 8 + 16 + 20 = 44 bytes: the GUID, a version word of 1, then start time
		// 20000000 and duration 6673, each written as a zero high word and a low word.
		byte[] tfxd = box("uuid", GUID, ints(0x01000000, 0, 20000000, 0, 6673));
		byte[] traf = box("traf", box("tfhd", ints(0, 1)), trun, sdtp, tfxd);
		return concat(box("moof", box("mfhd", ints(0, 5)), traf), box("mdat", new byte[] {1, 2, 3}));
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	@Test
	public void fragmentBoxesParseAndWriteBack() throws IOException
	{
		byte[] bytes = fragment();
		IAtom root = new AtomBytesToTree().bytesToAtoms(bytes);
		assertEquals(2, root.getAtoms().size());
		IAtom traf = root.getAtom("moof").getAtom("traf");
		assertArrayEquals(new byte[] {1, 2, 3}, root.getAtom("mdat").getData());
		assertArrayEquals(bytes, new AtomTreeToBytes().toBytes(root));

		TrunData trun = AtomDetailParser.parseTrunAtom(traf.getAtom("trun"));
		assertEquals(0x68, trun.dataOffset);
		List<TrunDataRecord> records = trun.records;
		assertEquals(2, records.size());
		assertEquals(3337, records.get(1).duration);
		assertEquals(300, records.get(1).size);
		assertEquals(0x01010000, records.get(1).flags);
		assertEquals(0, records.get(0).ctts);

		assertArrayEquals(new byte[] {0x24, 0x14}, AtomDetailParser.parseSdtpAtom(traf.getAtom("sdtp")).data);

		UUIDDurationData duration = AtomDetailParser.parseUUIDDurationAtom(traf.getAtom("uuid", GUID));
		assertEquals(20000000L, duration.startTime);
		assertEquals(6673L, duration.duration);
		assertNull(traf.getAtom("uuid", new byte[16]));
		assertNull(AtomDetailParser.parseUUIDDurationAtom(null));

		// a removed box and a changed payload change the sizes written
		traf.removeAtom("uuid", GUID);
		IAtom mfhd = root.getAtom("moof").getAtom("mfhd");
		mfhd.setData(ints(0, 5, 9));
		byte[] written = new AtomTreeToBytes().toBytes(root);
		// Removing the 44-byte uuid box shrinks traf and moof by 44, and mfhd's third int adds 4.
		assertEquals(bytes.length - 44 + 4, written.length);
		IAtom reread = new AtomBytesToTree().bytesToAtoms(written);
		assertEquals(3, reread.getAtom("moof").getAtom("traf").getAtoms().size());
		assertArrayEquals(ints(0, 5, 9), reread.getAtom("moof").getAtom("mfhd").getData());
	}

	@Test
	public void boxRunningPastTheEndStopsTheParse() throws IOException
	{
		// A 10-byte free box is followed by a header claiming 100 bytes with nothing behind it, so
		// only the free box is parsed.
		byte[] bytes = concat(box("free", new byte[2]), ints(100, 0x6d646174));
		IAtom root = new AtomBytesToTree().bytesToAtoms(bytes);
		assertEquals(1, root.getAtoms().size());
		assertEquals("free", root.getAtoms().get(0).getType());
	}
}
