package com.lanteza.wms.drm.playready;

/**
 * The protection system header of a protected file: system ID and the header data it carries.
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	public String getSystemIdAsString()
	{
		// Null until a system ID is set; the ID is formatted the same way as a key ID.
		return systemId == null ? null : PlayReadyKeyInfo.getKeyIdAsString(systemId);
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
