/*
 * Contract for keyed AMF object members: overloads store AMF data, strings, numbers or booleans
 * under a key, and the other methods read, remove, test and enumerate members.
 */
package com.lanteza.wms.amf;

import java.util.List;

public interface IAMFDataObj
{
	public void put(String key, AMFData value);

	public void put(String key, String value);

	public void put(String key, double value);

	public void put(String key, int value);

	public void put(String key, boolean value);

	public AMFData get(String key);

	public AMFData remove(String key);

	public boolean containsKey(String key);

	public List<String> getKeys();

	public int size();
}
