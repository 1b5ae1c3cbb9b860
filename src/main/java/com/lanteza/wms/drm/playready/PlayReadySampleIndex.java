/*
 * Describes one run of sample encryption entries in a file: where it starts, its byte length, its
 * flags and its key settings. PlayReadySampleData reads entries only between filePos and
 * filePos+size, sizing each from ivSize and isSubSamples.
 */
package com.lanteza.wms.drm.playready;

/**
 * Where a fragment's sample encryption entries lie in the file, and the key they are under.
 */
public class PlayReadySampleIndex
{
	private int flags = 0;
	private int algorithmID = 1;
	private int ivSize = PlayReadyEncryptor.CTR_IVSIZESMALL;
	private byte[] keyID = null;
	/**
	 * When true, PlayReadySampleData takes keyID and algorithmID from this index instead of
	 * keeping its own.
	 */
	private boolean localKeyId = false;
	private long filePos = 0;
	private int size = 0;

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public boolean isSubSamples()
	{
		// Only bit 0x02 of the flags is tested; for example flags 0x03 give true and 0x01 give
		// false.
		return (flags & 0x02) == 0x02;
	}

	public int getAlgorithmID()
	{
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyID;
	}

	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}

	public boolean isLocalKeyId()
	{
		return localKeyId;
	}

	public void setLocalKeyId(boolean localKeyId)
	{
		this.localKeyId = localKeyId;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
}
