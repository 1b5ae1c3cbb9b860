/*
 * Reading state shared by one deserialization pass: the current object encoding, separate AMF0 and
 * AMF3 object reference tables, the AMF3 string and traits tables, and a one-shot slot. The slot
 * carries a U29 header, already read by the dispatcher, on to the value's own reader. Each table
 * is indexed in insertion order.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	/**
	 * Set by setIntData and cleared by clearIntData. The value's reader must consume it once;
	 * otherwise the next array reader would take this stale header instead of reading its own.
	 */
	private boolean intData = false;
	private int intValue = 0;
	private List<AMFData> objects0 = new ArrayList<AMFData>();
	private List<AMFData> objects3 = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<Object[]> traits = new ArrayList<Object[]>();

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	// entering AMF3 starts new reference tables, as the writer does
	public void setObjectEncoding(int objectEncoding)
	{
		if (objectEncoding != 0 && this.objectEncoding == 0)
		{
			objects3.clear();
			strings.clear();
			traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public void addObject(AMFData obj)
	{
		(isAMF0() ? objects0 : objects3).add(obj);
	}

	public AMFData getObject(int index)
	{
		List<AMFData> objects = isAMF0() ? objects0 : objects3;
		if (index < 0 || index >= objects.size())
			return null;
		return objects.get(index);
	}

	public void addString(String value)
	{
		strings.add(value);
	}

	public String getString(int index)
	{
		// A bad string reference yields an empty string, while bad object and traits references
		// yield null.
		if (index < 0 || index >= strings.size())
			return "";
		return strings.get(index);
	}

	// traits: { class name, sealed member names, dynamic flag }
	public void addTraits(Object[] trait)
	{
		traits.add(trait);
	}

	public Object[] getTraits(int index)
	{
		if (index < 0 || index >= traits.size())
			return null;
		return traits.get(index);
	}

	public boolean isIntData()
	{
		return intData;
	}

	public void setIntData(int value)
	{
		intData = true;
		intValue = value;
	}

	public int clearIntData()
	{
		intData = false;
		return intValue;
	}
}
