/*
 * Tests of message assembly. An AMFObj collects chunks until its declared size is reached and an
 * AMFPacket rebuilds the bytes, including parts placed at given offsets. A short 24-bit timecode
 * rolls over into the absolute timecode.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class AMFObjTest
{
	@Test
	public void packetAssembledFromChunks()
	{
		byte[] message = new byte[300];
		for (int i = 0; i < message.length; i++)
			message[i] = (byte)i;
		AMFObj obj = new AMFObj(4, 0);
		obj.setSize(message.length);
		obj.setType(9);
		byte[] readBuffer = new byte[128];
		List<AMFObjChunk> chunks = null;
		// 300 bytes in 128-byte reads give chunks of 128, 128 and 44, so the container fills only
		// on the last pass; readBuffer is overwritten each pass, so the final comparison also
		// shows that each chunk kept its own bytes.
		for (int pos = 0; pos < message.length; pos += 128)
		{
			int len = Math.min(128, message.length - pos);
			System.arraycopy(message, pos, readBuffer, 0, len);
			obj.addChunk(readBuffer, 0, len);
			obj.incByteContainerLevel(len);
			if (obj.isByteContainerFull())
			{
				chunks = obj.getChunks();
				obj.clearByteContainer();
			}
		}
		assertTrue(obj.isByteContainerEmpty());
		assertEquals(3, chunks.size());
		AMFPacket packet = new AMFPacket(obj.getType(), obj.getSrc(), obj.getSize());
		for (AMFObjChunk chunk : chunks)
			packet.addData(chunk.buffer, chunk.offset, chunk.len);
		assertTrue(packet.isComplete());
		assertArrayEquals(message, packet.getData());
		assertEquals(0, packet.getFirstByte());
		assertEquals(1, packet.getSecondByte());
	}

	@Test
	public void packetPartsPlacedAtOffsets()
	{
		AMFPacket packet = new AMFPacket(8, 1, 9);
		packet.addDataEx(new byte[] { 1, 2, 3, 4 }, 0, 1, 4);
		assertFalse(packet.isComplete());
		// 4 is the size 9 minus the end of the first part (offset 1 plus 4 bytes); byte 0 is never
		// written and stays 0.
		assertEquals(4, packet.getMissing());
		packet.addDataEx(new byte[] { 5, 6, 7, 8 }, 0, 5, 4);
		assertTrue(packet.isComplete());
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 }, packet.getData());
	}

	@Test
	public void shortTimecodeCarriesOverRollover()
	{
		AMFObj obj = new AMFObj(4, 0);
		obj.setAbsTimecodeShort(0xFFFFF0L);
		obj.incAbsTimecode(0x20);
		assertEquals(0x1000010L, obj.getAbsTimecode());
		obj.setAbsTimecodeShort(0x000030L);
		assertEquals(0x1000030L, obj.getAbsTimecode());
		obj.setAbsTimecodeShort(0xFFFFF0L);
		// 0x000005 is below the previous low bits 0xFFFFF0, so it counts as a rollover and the
		// upper part goes from 0x1000000 to 0x2000000.
		obj.setAbsTimecodeShort(0x000005L);
		assertEquals(0x2000005L, obj.getAbsTimecode());
	}
}
