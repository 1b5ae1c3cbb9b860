package com.lanteza.wms.drm.module.verimatrix;

/**
 * A key of a Verimatrix resource: resource ID (a), key position (b), the user or session it is for (c),
 * the key bytes (d), the key URL (e), the key server's base URL (f) and when it was last used (g).
 */
public class VerimatrixResource
{
	public long a = -1;
	public long b = 0;
	public String c = null;
	public byte[] d = null;
	public String e = null;
	public String f = null;
	public long g = 0;

	public VerimatrixResource()
	{
	}

	public VerimatrixResource(long resourceId, long position, String resourceType)
	{
		this.a = resourceId;
		this.b = position;
		this.c = resourceType;
	}

	public static String getPositionId(long resourceId, long position, String resourceType)
	{
		return resourceId+"/"+position+"/"+resourceType;
	}

	public String getPositionId()
	{
		return getPositionId(a, b, c);
	}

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
