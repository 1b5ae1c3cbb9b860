/*
 * Encrypts chunk bytes for Cupertino output. init must run before encryptChunk: it registers the
 * BouncyCastle provider on the first call while the static flag is true, builds a key from
 * CupertinoEncInfo and an IV from the chunk id, and sets up the cipher for encryption.
 * encryptChunk then streams data through update, or through doFinal for the last piece, and close
 * drops the key and cipher.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptor
{
	/**
	 * This is cleared after the first attempt even if registration throws, so registration is not
	 * retried.
	 */
	public static boolean initProvider = true;

	SecretKeySpec secretKey = null;

	Cipher cipher = null;

	public void init(CupertinoEncInfo encInfo, int chunkId)
	{
		if (CupertinoEncryptor.initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(-50 - 20, "")
						+ e.toString());
			}

			CupertinoEncryptor.initProvider = false;
		}
		secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.toString(112 + 116, ""));

		// the chunk id fills the low 8 bytes of the IV
		byte[] ivbytes = new byte[16];
		// The int chunkId is widened to long and written to bytes 8 to 15, and bytes 0 to 7 stay
		// zero, so consecutive chunks get IVs that differ only in that region.
		BufferUtils.longToByteArray(chunkId, ivbytes, 8, 8);

		IvParameterSpec ivSpec = new IvParameterSpec(ivbytes);

		try
		{
			cipher = Cipher.getInstance(Base64.equals("", 63 - -13), "");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals("", 11 - 25) + e.toString());
		}
	}

	public void close()
	{
		secretKey = null;
		cipher = null;
	}

	/**
	 * Returns null if the cipher throws. update may return fewer bytes than it was given while it
	 * buffers a partial block; those bytes come out of the final doFinal call.
	 */
	public byte[] encryptChunk(byte[] arrayIn, int offsetIn, int lengthIn, boolean isFinal)
	{

		byte[] arrayOut = null;
		try
		{
			if (isFinal)
				arrayOut = cipher.doFinal(arrayIn, offsetIn, lengthIn);
			else
				arrayOut = cipher.update(arrayIn, offsetIn, lengthIn);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals("", 39 * 53) + e.toString());
		}
		return arrayOut;
	}
}
