/*
 * Tests for BitReader and BitWriter field reads and writes, RolloverLong's wrap tracking, and
 * whether FileUtils copy methods leave file descriptors open.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitReaderTest
{
	@Test
	public void readsFieldsAcrossBytes()
	{
		// The limit of 2 keeps the 0xFF out of reach. The 16 bits of 0xA5 0x3C split as 101 |
		// 001010011 | 110 | 0, which gives 5, 0x53, -2 as a signed 3-bit field, and 0.
		BitReader reader = new BitReader(new byte[] { (byte)0xA5, (byte)0x3C, (byte)0xFF }, 2);
		assertEquals(16, reader.remaining());
		assertEquals(0x5, reader.getInt(3));
		assertEquals(0x53, reader.getInt(9));
		assertEquals(-2, reader.getIntSigned(3));
		assertEquals(0, reader.getBit());
		assertEquals(16, reader.count());
		// nothing is read past the limit
		assertEquals(0, reader.getInt(8));
		// The read past the limit still moves the position, so remaining drops by the 8 bits asked
		// for.
		assertEquals(-8, reader.remaining());
	}

	@Test
	public void expGolombAndOffsetStart()
	{
		// ue(v): 1 -> 0, 010 -> 1, 011 -> 2, 00111 -> 6
		BitReader reader = new BitReader(new byte[] { (byte)0xFF, (byte)0xA6, (byte)0x70 }, 1, 2);
		// Offset 1 skips the 0xFF, so the codes come from 0xA6 0x70 = 1|010|011|00111|0000.
		assertEquals(0, reader.readExpGolomb());
		assertEquals(1, reader.readExpGolomb());
		assertEquals(2, reader.readExpGolomb());
		assertEquals(6, reader.readExpGolomb());
	}

	@Test
	public void writerAndReaderAgree()
	{
		byte[] buf = new byte[3];
		BitWriter writer = new BitWriter(buf);
		// The 17-bit field spans three bytes; 17 + 5 = 22 bits fit the 3-byte buffer with 2 bits
		// to spare.
		writer.putInt(17, 1);
		writer.putInt(5, 0x15);
		assertEquals(22, writer.count());
		BitReader reader = new BitReader(buf);
		assertEquals(1, reader.getInt(17));
		assertEquals(0x15, reader.getInt(5));
	}

	@Test
	public void rolloverLongFollowsWraps()
	{
		RolloverLong ts = new RolloverLong(32);
		ts.set(0xFFFFFF00L);
		// The raw value drops from just under 2^32 to 0x10, which is taken as a wrap, so 2^32 is
		// added.
		ts.set(0x00000010L);
		assertEquals(0x100000010L, ts.get());
		// a packet from just before the wrap arriving late
		ts.set(0xFFFFFFF0L);
		// The late value is placed in the cycle before the wrap, not at 0x1FFFFFFF0.
		assertEquals(0xFFFFFFF0L, ts.get());
	}

	@Test
	public void copyFilesCloseTheirFiles() throws Exception
	{
		java.io.File source = java.io.File.createTempFile("copy", ".src");
		java.io.File dest = new java.io.File(source.getPath() + ".dst");
		FileUtils.copyFile(source, dest);
		assertEquals(0, openOn(source) + openOn(dest));
		try
		{
			// dest is a plain file, so a path beneath it cannot be created and the copy fails. The
			// exception is ignored; only the source's descriptor count is checked afterwards.
			FileUtils.copyFile2(source, new java.io.File(dest, "x"));
		}
		catch (java.io.IOException e)
		{
		}
		assertEquals(0, openOn(source));
		source.delete();
		dest.delete();
	}

	private static int openOn(java.io.File file) throws Exception
	{
		int count = 0;
		// Each entry in /proc/self/fd is a link to a file this process holds open, and the
		// canonical path resolves it to its target. This needs a /proc file system.
		for (java.io.File fd : new java.io.File("/proc/self/fd").listFiles())
		{
			if (fd.getCanonicalPath().equals(file.getCanonicalPath()))
				count++;
		}
		return count;
	}
}
