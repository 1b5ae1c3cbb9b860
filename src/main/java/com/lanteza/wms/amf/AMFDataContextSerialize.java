/*
 * Writing state for one serialization: the active and target object encodings and the AMF3
 * reference tables. Objects are matched by identity and strings by equality. Each takes the next
 * index on its first write, and a repeat write emits that index shifted left with the low bit
 * clear.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * Matching is by identity, not equals, so two equal but distinct values are each written in
	 * full.
	 */
	private Map<Object, Integer> objects = new IdentityHashMap<Object, Integer>();
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	// entering AMF3 starts new reference tables
	public void setObjectEncoding(int objectEncoding)
	{
		if (objectEncoding != 0 && this.objectEncoding == 0)
		{
			objects.clear();
			strings.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	// index of an object already written, else -1 and the object is noted
	public int getObjectReference(Object obj)
	{
		Integer idx = objects.get(obj);
		if (idx != null)
			return idx.intValue();
		// The index is the table size before insertion, so indexes run 0, 1, 2 in write order.
		objects.put(obj, new Integer(objects.size()));
		return -1;
	}

	public void writeString(DataOutputStream out, String value) throws IOException
	{
		// Empty strings are always written inline and never take a table slot, as in the reader.
		if (value == null || value.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer idx = strings.get(value);
		if (idx != null)
		{
			AMF3Utils.serializeInt(out, idx.intValue() << 1);
			return;
		}
		strings.put(value, new Integer(strings.size()));
		byte[] bytes = value.getBytes(AMF3Utils.UTF8);
		// The length is in UTF-8 bytes: "hé" is 3 bytes, so the header is (3 << 1) | 1 = 7.
		AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
		out.write(bytes);
	}
}
