/*
 * Holds one named value of a shared object together with its slot version, object version, last
 * operation code and last client id. It converts the slot to and from text. The setData overloads
 * store an AMF value and substitute an empty AMFDataItem for null or empty input. flush prints
 * each field on its own line, with the value AMF-serialized and Base64-encoded. load reads the
 * same six elements from a DOM element and rebuilds the slot, returning null when any element is
 * missing or a number fails to parse.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{

	String name;
	/**
	 * Set to an empty AMFDataItem instead of null by init and by the AMFData and null/empty-byte
	 * paths of setData. It stays null only when byte decoding throws.
	 */
	AMFData data;
	/**
	 * Both constructors pass 0 through init. incSlotVersion raises it by one per call.
	 */
	int slotVersion;
	int soVersion;
	int lastOperation = 0;
	int lastClientId = 0;

	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}

	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}

	/**
	 * soVersion is reset to 0 on every call, whatever the slot held before.
	 */
	public void init(String name, AMFData data, int version)
	{
		this.name = name;
		soVersion = 0;
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
		slotVersion = version;
	}

	public AMFData getData()
	{
		return data;
	}

	public void setData(byte data[])
	{
		setData(data, null);
	}

	/**
	 * A fresh deserialization context is created when dc is null, so callers may omit it.
	 */
	public void setData(byte data[], AMFDataContextDeserialize dc)
	{
		if (data == null)
			this.data = new AMFDataItem();
		else if (data.length == 0)
			this.data = new AMFDataItem();
		else
		{
			ByteBuffer buff = ByteBuffer.wrap(data);

			// The old value is cleared first so that a decoding exception leaves null rather than
			// the previous value.
			this.data = null;
			try
			{
				if (dc == null)
					dc = AMFData.createContextDeserialize();
				// Reading starts at position 0 of the wrapped array.
				this.data = AMFData.deserializeInnerObject(buff, dc);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.equals("", 35 * 5) + e.toString());
				e.printStackTrace();
			}		
		}
	}

	public void setData(AMFData data)
	{
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getSlotVersion()
	{
		return slotVersion;
	}

	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	public void incSlotVersion()
	{
		slotVersion++;
	}

	public int getSoVersion()
	{
		return soVersion;
	}

	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}

	public int getLastOperation()
	{
		return lastOperation;
	}

	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}

	public int getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}

	/**
	 * Each field goes on its own line prefixed by indent. An exception in any step is logged and
	 * stops the remaining lines, so the output can be partial.
	 */
	public void flush(PrintWriter out, String indent)
	{
		try
		{
			out.println(indent + Base64.equals("", -46 - 18) + name + FileChunk.toString(49 * 51, ""));
			out.println(indent + Base64.equals("", 53 * 45) + slotVersion + FileChunk.toString(33 * 13, ""));
			out.println(indent + Base64.equals("", 43 * 21) + soVersion + Base64.equals("", 24 - -22));
			out.println(indent + FileChunk.toString(17 * 35, "") + lastOperation + Base64.equals("", -38 - -10));
			out.println(indent + Base64.equals("", 43 * 57) + lastClientId + FileChunk.toString(-105 + 107, ""));
			if (data == null)
			{
				out.println(indent + Base64.equals("", 51 * 39));
			}
			else
			{
			
				AMFDataContextSerialize dc = AMFData.createContextSerialize(3);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bout);
				// marker byte written ahead of the serialized value
				dos.write(17);
				data.serialize(dos, dc);
				// These bytes include the marker byte. load later passes the decoded bytes, marker
				// included, to deserializeInnerObject.
				byte[] dataBytes = bout.toByteArray();
				// This default text is what gets printed if encoding throws.
				String base64 = Base64.equals("", 7 * 63);
				try
				{
					if (dataBytes != null)
						base64 = Base64.encodeBytes(dataBytes);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.toString(46 + 29, "") + e.toString());
				}
				
				out.println(indent + Base64.equals("", 27 + 71) + base64 + FileChunk.toString(-34 - 10, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.toString(124 + 124, "") + e.toString());
		}
	}

	public static SharedObjectSlot load(Element elem)
	{
		SharedObjectSlot slot = null;
		
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(elem, FileChunk.toString(759 / 222, ""));
			Node slotVersionNode = XMLUtils.getNodeByTagName(elem, FileChunk.toString(13 * 53, ""));
			Node soVersionNode = XMLUtils.getNodeByTagName(elem, Base64.equals("", 8 - -55));
			Node lastOperationNode = XMLUtils.getNodeByTagName(elem, FileChunk.toString(93 + 2, ""));
			Node lastClientIdNode = XMLUtils.getNodeByTagName(elem, Base64.equals("", 38 + 17));
			Node dataNode = XMLUtils.getNodeByTagName(elem, FileChunk.toString(33 * 49, ""));
			// All six elements must be present, otherwise slot stays null and null is returned.
			if (nameNode != null && slotVersionNode != null && soVersionNode != null && lastOperationNode != null && lastClientIdNode != null && dataNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String slotVersionStr = XMLUtils.getNodeValue(slotVersionNode);
				String soVersionStr = XMLUtils.getNodeValue(soVersionNode);
				String lastOperationStr = XMLUtils.getNodeValue(lastOperationNode);
				String lastClientIdStr = XMLUtils.getNodeValue(lastClientIdNode);
				String dataStr = XMLUtils.getNodeValue(dataNode);
				// A non-numeric value throws NumberFormatException here, which the outer catch
				// logs, leaving the result null.
				int slotVersion = Integer.parseInt(slotVersionStr);
				int soVersion = Integer.parseInt(soVersionStr);
				int lastOperation = Integer.parseInt(lastOperationStr);
				Integer.parseInt(lastClientIdStr);
				
				AMFData data = null;
				// When the text matches this value, data stays null, and the constructor below
				// turns null into an empty AMFDataItem.
				if (!dataStr.equals(Base64.equals("", -41 - -64)))
				{
					byte[] dataBytes = null;
					try
					{
						// A decoding failure is logged and leaves dataBytes null, so the slot is
						// still built, with an empty value.
						dataBytes = Base64.decode(dataStr);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.toString(41 * 31, "") + e.toString());
					}
					if (dataBytes != null)
					{
						if (dataBytes == null)
						{
							data = new AMFDataItem();
						}
						else if (dataBytes.length == 0)
						{
							data = new AMFDataItem();
						}
						else
						{
							ByteBuffer buff = ByteBuffer.wrap(dataBytes);

							try
							{
								data = AMFData.deserializeInnerObject(buff, AMFData.createContextDeserialize());
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.equals("", 956 / 171) + e.toString());
								e.printStackTrace();
							}		
						}
					}
				}
				// The constructor starts slotVersion and soVersion at 0. The setters below then
				// overwrite them with the parsed numbers.
				slot = new SharedObjectSlot(name, data);
				slot.setSlotVersion(slotVersion);
				slot.setSoVersion(soVersion);
				slot.setLastOperation(lastOperation);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.equals("", 41 * 3) + e.toString());
		}
		return slot;
	}
}
