/*
 * Round-trip tests of AMF command lists. A connect-style command is serialized as AMF0 and as
 * AMF3, parsed back and checked field by field. Further tests cover AMF3 integer limits, shared
 * object references and AMF3 switch markers inside an AMF0 object.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class AMFDataListTest
{
	/**
	 * Sample command: a name, a transaction id, an info object mixing string, number, boolean,
	 * date and a nested array, then a trailing null item.
	 */
	private static AMFDataList command()
	{
		AMFDataObj info = new AMFDataObj();
		info.put("app", "live");
		info.put("tcUrl", "live");
		info.put("objectEncoding", 3.0);
		info.put("fpad", false);
		info.put("when", new Date(1234567890123L));
		AMFDataArray list = new AMFDataArray();
		list.add(-5);
		list.add(1.5);
		info.put("list", list);
		AMFDataList cmd = new AMFDataList();
		cmd.add("connect");
		cmd.add(1.0);
		cmd.add(info);
		cmd.add(new AMFDataItem());
		return cmd;
	}

	private static void assertCommand(AMFDataList read)
	{
		assertEquals(4, read.size());
		assertEquals("connect", read.getString(0));
		assertEquals(1, read.getInt(1));
		AMFDataObj info = read.getObject(2);
		assertEquals("live", info.getString("app"));
		assertEquals("live", info.getString("tcUrl"));
		assertEquals(3, info.getInt("objectEncoding"));
		assertEquals(false, info.getBoolean("fpad"));
		assertEquals(1234567890123L, info.getDate("when").getTime());
		AMFDataArray list = info.getArray("list");
		assertEquals(-5, list.getInt(0));
		assertEquals(1.5, ((AMFDataItem)list.get(1)).doubleValue(), 0);
		assertEquals(AMFData.DATA_TYPE_NULL, read.getType(3));
		assertNull(read.getString(3));
	}

	@Test
	public void amf0CommandRoundTrip()
	{
		byte[] bytes = command().serialize();
		assertEquals(AMFData.DATA_TYPE_STRING, bytes[0]);
		assertCommand(new AMFDataList(bytes));
	}

	@Test
	public void amf3CommandSwitchesForObjectsAndRoundTrips()
	{
		byte[] bytes = command().serialize(3);
		// the name and transaction id stay AMF0, the object is written after the AMF3 switch marker
		assertEquals(AMFData.DATA_TYPE_STRING, bytes[0]);
		// The AMF0 string is 1 type byte, 2 length bytes and 7 characters (10 bytes), and the
		// number is 1 type byte plus an 8-byte double (9 bytes), so the switch marker sits at
		// index 19 with the AMF3 object marker 0x0A after it.
		int marker = 3 + "connect".length() + 9;
		assertEquals(AMFData.DATA_TYPE_AMF3, bytes[marker]);
		assertEquals(0x0A, bytes[marker + 1]);
		// the repeated value "live" goes out as a string reference
		assertTrue(bytes.length < command().serialize().length);
		assertCommand(new AMFDataList(bytes, 0, bytes.length));
	}

	@Test
	public void amf3IntegersAndObjectReferences()
	{
		AMFDataObj shared = new AMFDataObj();
		shared.put("n", 268435455);
		AMFDataArray array = new AMFDataArray();
		array.add(shared);
		array.add(shared);
		// 268435455 and -268435456 are the ends of the AMF3 29-bit integer range; 268435456 lies
		// one past it, so AMF3 can carry it only as a double.
		array.add(-268435456);
		array.add(268435456);
		AMFDataList list = new AMFDataList();
		list.add(array);
		AMFDataList read = new AMFDataList(list.serialize(3));
		AMFDataArray readArray = (AMFDataArray)read.get(0);
		// Identity, not equality: the second entry must resolve to the very object read first.
		assertTrue(readArray.get(0) == readArray.get(1));
		assertEquals(268435455, readArray.getObject(0).getInt("n"));
		assertEquals(-268435456, readArray.getInt(2));
		assertEquals(268435456, readArray.getInt(3));
	}

	// an AMF0 object whose values each switch to AMF3: the switch holds for that value only
	@Test
	public void amf3SwitchEndsWithItsValue()
	{
		// Each entry is a two-byte key length, the key, the AMF3 switch, the AMF3 integer marker
		// 0x04 and a one-byte value; an empty key and the end marker close the object.
		byte[] bytes = {AMFData.DATA_TYPE_OBJECT, 0, 1, 'a', AMFData.DATA_TYPE_AMF3, 0x04, 0x01, 0, 1, 'b', AMFData.DATA_TYPE_AMF3, 0x04, 0x02, 0, 0, AMFData.DATA_TYPE_OBJECT_END};
		AMFDataObj obj = new AMFDataList(bytes).getObject(0);
		assertEquals(1, obj.getInt("a"));
		assertEquals(2, obj.getInt("b"));
	}
}
