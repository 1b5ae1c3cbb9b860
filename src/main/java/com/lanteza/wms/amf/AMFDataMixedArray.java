/*
 * Decodes and encodes a keyed array, keeping its members and key order in the members map and
 * order list inherited from AMFDataObj. In AMF3 the encoding splits keys into a dense run
 * "0".."n-1" and named pairs. In AMF0 it writes a 32-bit count followed by name/value pairs ending
 * in an empty name and an object-end marker. During deserialization the object registers itself in
 * the context before its members are read. Serialization asks the context for an existing
 * reference first.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{

	public AMFDataMixedArray()
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
	}

	public AMFDataMixedArray(byte buff[])
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
		deserialize(ByteBuffer.wrap(buff));
	}

	public AMFDataMixedArray(byte buff[], int off, int len)
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
		deserialize(ByteBuffer.wrap(buff, off, len));
	}

	public AMFDataMixedArray(ByteBuffer buffer)
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
		deserialize(buffer);
	}

	public AMFDataMixedArray(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
		deserialize(buffer, ctx);
	}

	@Override
	public void deserialize(ByteBuffer buffer)
	{
		deserialize(buffer, createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		try
		{
			String name;
			String key;
			if (!ctx.isAMF0())
			{
				// The header integer may have been read already and kept in the context; otherwise
				// it is read here. Bit 0 set marks an inline array, and the remaining bits give
				// the dense element count.
				int flags = ctx.isIntData() ? ctx.clearIntData() : AMF3Utils.deserializeInt(buffer);
				if ((flags & 1) == 0)
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(Base64.equals("", 53 * 47));
				int arrayCount = flags >> 1;
				// Registered before the members are read, so a nested value that points back at
				// this array resolves to this instance.
				ctx.addObject(this);
				do
				{
					key = AMF3Utils.deserializeString(buffer, ctx);
					// An empty key ends the named pairs; the dense values follow straight after.
					if (key.length() == 0)
					{
						for (int i = 0; i < arrayCount; i++)
						{
							AMFData value = deserializeInnerObject(buffer, ctx);
							if (value != null)
							{
								key = new String((new StringBuilder()).append(i).append("").toString());
								members.put(key, value);
								order.remove(key);
								// Dense keys are inserted at position i, placing them ahead of the
								// named keys in index order. Example: named "a","b" then two dense
								// values give the order "0","1","a","b".
								order.add(i, key);
							}
						}

						break;
					}
					AMFData value = deserializeInnerObject(buffer, ctx);
					if (value != null)
					{
						members.put(key, value);
						order.remove(key);
						order.add(key);
					}
				} while (true);
			}
			else
			{
				ctx.addObject(this);
				// The 32-bit count is read and discarded; the entries themselves decide when the
				// array ends.
				buffer.getInt();
				do
				{
					// Fewer than 3 bytes cannot hold another name length plus a value marker, so
					// the loop ends there.
					if (buffer.remaining() < 3)
						break;
					name = null;
					int nlen = BufferUtils.getUnsignedShort(buffer);
					// An empty name ends the array only when isObjEnd confirms the end marker;
					// otherwise it is stored as an empty-string key.
					if (nlen == 0 && isObjEnd(buffer, ctx))
						break;
					if (nlen > 0)
					{
						byte nameArray[] = new byte[nlen];
						buffer.get(nameArray);
						name = new String(nameArray, FileChunk.toString(105 + 87, ""));
					}
					else
						name = new String();
					AMFData value = deserializeInnerObject(buffer, ctx);
					if (value != null)
					{
						members.put(name, value);
						order.add(name);
					}
					else
					{
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.equals("", 3 + 54));
					}
				} while (true);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.toString(783 / 217, "") + buffer.capacity() + "" + buffer.position() + FileChunk.toString(759 / 181, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		serialize(out, createContextSerialize(0));
	}

	@Override
	public void serialize(DataOutputStream out, int amfObjectEncoding)
	{
		serialize(out, createContextSerialize(amfObjectEncoding));
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize ctx)
	{
		try
		{
			if (!ctx.isAMF0())
			{
				out.write(9);
				// A non-negative index means this array was already written, so only a reference
				// is sent.
				int objIdx = ctx.getObjectReference(this);
				if (objIdx < 0)
				{
					List keys = new ArrayList(order);
					int keyCount = keys.size();
					int i = 0;
					int arrayCount = 0;
					// Counts the unbroken run of numeric keys from "0" and takes them out of the
					// named keys. Example: keys "0","1","3","x" give arrayCount 2, and "3" and "x"
					// are written as named pairs.
					for (; i < keyCount; i++)
					{
						String key = (new StringBuilder()).append(i).append("").toString();
						if (!keys.contains(key))
							break;
						keys.remove(key);
						arrayCount++;
					}

					// Count shifted left with bit 0 set marks an inline array; a count of 2 is
					// written as 5.
					AMF3Utils.serializeInt(out, arrayCount << 1 | 1);
					String key;
					for (Iterator iterator = keys.iterator(); iterator.hasNext(); members.get(key).serialize(out, ctx))
					{
						key = (String) iterator.next();
						ctx.writeString(out, key);
					}

					// Empty string ends the named pairs; the dense values then follow in index
					// order 0..arrayCount-1.
					AMF3Utils.serializeZeroLengthString(out);
					i = 0;
					for (int l = arrayCount; i < l; i++)
					{
						key = (new StringBuilder()).append(i).append("").toString();
						members.get(key).serialize(out, ctx);
					}

				}
				else
				{
					// Bit 0 clear marks a reference to an object that was already sent.
					AMF3Utils.serializeInt(out, objIdx << 1);
				}
			}
			else
			{
				out.write(DATA_TYPE_MIXED_ARRAY);
				// The count is the largest integer key plus one, or 0 if no key parses as an
				// integer. Example: keys "0","5","name" give 6.
				int amax = 0;
				boolean ahas = false;
				String key;
				for (Iterator iterator = order.iterator(); iterator.hasNext();)
				{
					key = (String) iterator.next();
					try
					{
						int index = Integer.parseInt(key);
						if (index > amax)
							amax = index;
						ahas = true;
					}
					catch (Exception exception) { }
				}

				if (ahas)
					amax++;
				out.writeInt(amax);
				for (Iterator iterator1 = order.iterator(); iterator1.hasNext(); members.get(key).serialize(out, ctx))
				{
					key = (String) iterator1.next();
					out.writeUTF(key);
				}

				// A zero-length name followed by the end marker closes the entry list; the
				// reader's nlen == 0 check looks for this.
				out.writeShort(0);
				out.write(DATA_TYPE_OBJECT_END);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.equals("", 42 - 2) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(Base64.equals("", 57 + 81));
		int offs = 0;
		String key;
		for (Iterator iterator = order.iterator(); iterator.hasNext();)
		{
			key = (String) iterator.next();
			AMFData item = members.get(key);
			if (offs > 0)
				ret.append(Base64.equals("", 84 + 57));
			// A separator goes between entries. Strings, dates, XML and byte arrays use a
			// different key/value separator from the other types.
			switch (item.getType())
			{
			case DATA_TYPE_STRING:
			case DATA_TYPE_DATE:
			case DATA_TYPE_XML:
			case DATA_TYPE_AMF3_BYTEARRAY:
				ret.append((new StringBuilder()).append(key).append(FileChunk.toString(31 + 48, "")).append(item.toString()).append("").toString());
				break;

			default:
				ret.append((new StringBuilder()).append(key).append(Base64.equals("", 64 + 7)).append(item.toString()).toString());
				break;
			}
			offs++;
		}

		ret.append("");
		return ret.toString();
	}
}
