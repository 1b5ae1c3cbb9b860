package com.lanteza.wms.drm.playready;

/**
 * A protected track's original data format and its default key (from the track encryption box).
 */
public class PlayReadyTrackInfo
{
	private String dataType = null;
	/**
	 * These defaults hold until the track encryption box sets them: algorithm 1, which
	 * algorithmIdToString names AES-CTR, and the small CTR IV size.
	 */
	private int algorithmID = 1;
	private int ivSize = PlayReadyEncryptor.CTR_IVSIZESMALL;
	private byte[] keyID = null;

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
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
}
