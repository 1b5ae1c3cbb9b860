/*
 * Declares one named slot of a shared object. Its AMF value can be set from decoded AMFData or
 * from raw bytes with an optional deserialization context. It also tracks the slot and object
 * versions, the last operation and client id, and can be written to a PrintWriter with an indent.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

import java.io.PrintWriter;

public interface ISharedObjectSlot
{
	public void init(String name, AMFData data, int version);
	public AMFData getData();
	public void setData(byte data[]);
	public void setData(byte data[], AMFDataContextDeserialize dc);
	public void setData(AMFData data);
	public String getName();
	public void setName(String name);
	public void setSlotVersion(int slotVersion);
	public void incSlotVersion();
	public int getSoVersion();
	public void setSoVersion(int soVersion);
	public int getLastOperation();
	public void setLastOperation(int lastOperation);
	public int getLastClientId();
	public void setLastClientId(int lastClientId);
	public void flush(PrintWriter out, String indent);
}
