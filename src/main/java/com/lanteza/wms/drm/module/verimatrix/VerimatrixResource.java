package com.lanteza.wms.drm.module.verimatrix;

/**
 * A key of a Verimatrix resource: resource ID, key position, the user or session it is for, the key
 * bytes, the key URL, the key server's base URL and when it was last used.
 */
public class VerimatrixResource
{
	public long resourceId = -1;
	public long position = 0;
	public String resourceType = null;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;
	public long lastUsed = 0;

	public VerimatrixResource()
	{
	}

	public VerimatrixResource(long resourceId, long position, String resourceType)
	{
		this.resourceId = resourceId;
		this.position = position;
		this.resourceType = resourceType;
	}

	/**
	 * The identity of a key; e.g. 42, 3, "user" gives "42/3/user", and a null resourceType gives
	 * "42/3/null".
	 */
	public static String getPositionId(long resourceId, long position, String resourceType)
	{
		return resourceId+"/"+position+"/"+resourceType;
	}

	public String getPositionId()
	{
		return getPositionId(resourceId, position, resourceType);
	}

	/**
	 * Equality and hash use that id alone, so key bytes and lastUsed never affect set or map
	 * lookups.
	 */
	public boolean equals(Object other)
	{
		if (!(other instanceof VerimatrixResource))
			return false;
		return getPositionId().equals(((VerimatrixResource)other).getPositionId());
	}

	public int hashCode()
	{
		return getPositionId().hashCode();
	}
}
