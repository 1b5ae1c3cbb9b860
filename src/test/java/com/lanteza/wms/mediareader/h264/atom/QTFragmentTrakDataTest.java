/*
 * Feeds per-fragment sample data into QTFragmentTrakData and checks the flat sample-table bytes
 * that flush produces, then parses one hint packet. The first test adds two fragments of three
 * samples each and compares every table.
 */
package com.lanteza.wms.mediareader.h264.atom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class QTFragmentTrakDataTest
{
	/**
	 * Packs each value as four big-endian bytes, the layout the table getters are compared
	 * against.
	 */
	private static byte[] ints(int... values)
	{
		ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
		for (int value : values)
			buffer.putInt(value);
		return buffer.array();
	}

	@Test
	public void fragmentSamplesBecomeSampleTables()
	{
		QTFragmentTrakData data = new QTFragmentTrakData(1);
		int[] durations = {3000, 3000, 3003};
		int[] sizes = {500, 40, 60};
		for (int fragment = 0; fragment < 2; fragment++)
		{
			data.incCurrentSample(3);
			for (int i = 0; i < 3; i++)
			{
				data.addTimeToSample(durations[i]);
				data.addSampleSize(sizes[i]);
				data.addCTTS(0);
			}
			data.addSyncSample(fragment * 3);
			data.addChunk(3, fragment == 0 ? 0 : 1);
			data.addChunkFileOffset(1000 + fragment * 700);
		}
		// the same sync sample from the sdtp box as well
		data.addSyncSample(3);
		assertEquals(6, data.getCurrentSample());
		// The second and third samples' sizes, 40 plus 60.
		assertEquals(100, data.getSampleSizeSum(1, 2));

		data.flush();
		// Durations 3000, 3000, 3003 run-length encode to count 2 of 3000 then count 1 of 3003,
		// once per fragment, because 3003 and the next fragment's 3000 differ.
		assertArrayEquals(ints(2, 3000, 1, 3003, 2, 3000, 1, 3003), data.getSTTSBytes());
		assertArrayEquals(ints(1, 4), data.getSTSSBytes());
		assertArrayEquals(ints(1, 3, 1), data.getSTSCBytes());
		assertArrayEquals(ints(500, 40, 60, 500, 40, 60), data.getSTSZBytes());
		// Each chunk offset is expected as two ints, a zero high word and then 1000 or 1700.
		assertArrayEquals(ints(0, 1000, 0, 1700), data.getSTCOBytes());
		// Every composition offset added above is zero, unlike the -200 below.
		assertFalse(data.isCTTS());

		QTFragmentTrakData empty = new QTFragmentTrakData(2);
		empty.addCTTS(-200);
		empty.flush();
		assertTrue(empty.isCTTS());
		// No time-to-sample entry was added, so no STTS bytes are built.
		assertNull(empty.getSTTSBytes());
	}

	// one hint packet: a 16 byte no-op data entry, then a sample data entry (length 100, sample 5, offset 7)
	@Test
	public void hintSampleEntryAfterNoOpEntryIsRead()
	{
		byte[] hint = ints(0x00010000, 0, 0x80600001, 2, 0, 0, 0, 0, 0x02000064, 5, 7, 0x00010001);
		com.lanteza.wms.mediareader.h264.hint.QTHintEntries entries = new com.lanteza.wms.mediareader.h264.hint.QTHintEntries();
		entries.parseEntry(hint, 0, hint.length);
		assertEquals(100, entries.hintEntries[0].dataEntries[1].length);
		assertEquals(7, entries.hintEntries[0].dataEntries[1].offset);
	}
}
