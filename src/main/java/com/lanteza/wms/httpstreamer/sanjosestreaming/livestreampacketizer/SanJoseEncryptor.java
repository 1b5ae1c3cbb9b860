/*
 * Encrypts chunk bytes with a javax.crypto cipher built from a per-stream key and an IV made from
 * a sequence number. init must run before encryptChunk. It registers the Bouncy Castle provider
 * once per JVM, then builds the key spec and a new cipher. encryptChunk passes data through update
 * and ends a run with doFinal. close drops the key and the cipher, so init is needed again
 * afterwards.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * The flag is cleared even when registration throws, so registration is only tried once.
	 */
	public static boolean initProvider=true;
	SecretKeySpec keySpec=null;
	Cipher cipher=null;
	
	
	public void init(SanJoseEncInfo encInfo,int sequence)
	{
		if(initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.toString(61 * 57, "") + e.toString());
			}
			
			initProvider=false;
		}
		
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.equals("", 63 - -12));

		// The 16-byte IV is all zeros except bytes 8 to 15, which hold the sequence number, so
		// each sequence value gives a different IV.
		byte[] ivBytes=new byte[16];
		BufferUtils.longToByteArray(sequence, ivBytes, 8, 8);	
		
		IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

		try
		{
			cipher = Cipher.getInstance(FileChunk.toString(-2 - 27, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			
		}
		catch (Exception e)
		{
			// Failures here are only logged. A later encryptChunk call then throws inside its try,
			// logs the error and returns null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.equals("", 300 / 79) + e.toString());
		}
	}
	
	public void close()
	{
		keySpec=null;
		cipher=null;
	}
	
	public byte[] encryptChunk(byte[] bbuf,int bufOffset,int bufLen,boolean endOfBlock)
	{
		byte[] encBuf=null;
		try
		{
			// update may return null when the input so far is too short to complete a block.
			// doFinal writes out the buffered bytes and ends the run, which leaves the cipher
			// ready for a new run with the same key and IV.
			if(endOfBlock)
				encBuf=cipher.doFinal(bbuf, bufOffset, bufLen);
			else
				encBuf=cipher.update(bbuf, bufOffset, bufLen);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.equals("", 1361 / 237) + e.toString());
		}
		
		return encBuf;
	}
}
