/*
 * Encrypts sample data with a content key in the mode given by the key's algorithm id. Id 1 builds
 * a counter key stream by hand from single cipher updates, and id 2 passes each chunk to the
 * cipher with the sample IV. init must run first, since it picks the cipher and draws a random IV
 * seed. startEncrypt then begins each sample with a new IV and resets the block counter, and
 * encryptChunk returns an encrypted copy of each chunk, leaving the input unchanged.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * This flag is shared by all instances. The first init in the JVM attempts provider setup and
	 * clears the flag even if setup fails, so setup is never retried.
	 */
	public static boolean initProvider = true;

	public static final int CTR_IVSIZESMALL = 8;		// 8 byte initial sample value
	public static final int CTR_IVSIZELARGE = 16;		// 16 byte initial sample value

	private SecretKeySpec keySpec = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;
	private long ivSeed = 0L;
	private int blockIndex = 0;
	private byte[] iv = null;
	private int algorithmId = 1;
	private int blockSize = 16;
	
	private byte[] counterBlock = new byte[CTR_IVSIZELARGE];
	private byte[] keyStream = new byte[CTR_IVSIZELARGE];

	private final void ensureBouncyCastleProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
		    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(Base64.equals("", -19 - -48)+e.toString());
			}
			
		    initProvider = false;			
		}		
	}
	
	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		algorithmId=keyInfo.getAlgorithmId();
		
		ensureBouncyCastleProvider();

	    // The 8 random bytes become a long seed. Each startEncrypt uses the seed and then adds
	    // one, so successive samples get different IVs.
	    SecureRandom rnd = new SecureRandom();
	    byte[] ivSeedBuf = new byte[CTR_IVSIZESMALL];
	    rnd.nextBytes(ivSeedBuf);
	    ivSeed = BufferUtils.byteArrayToLong(ivSeedBuf);

 		byte[] contentKey = keyInfo.getContentKey();
		keySpec = new SecretKeySpec(contentKey, Base64.equals("", 55 * 19));

		try
		{
			// Id 1 initialises the cipher once here with no IV, because the counter is supplied as
			// data. Id 2 is initialised per chunk in encryptCbc. For any other id the cipher stays
			// null.
			switch(algorithmId)
			{
				case 1: // counter mode
					cipher = Cipher.getInstance(FileChunk.toString(41 * 39, ""), "");
					// Initialize Cipher for ENCRYPT_MODE
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					break;
				case 2: // CBC mode
					cipher = Cipher.getInstance(FileChunk.toString(5 + 56, ""), "");
					break;
				default:
				{
			    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.equals("", 36 - -31)+algorithmId);					
					break;
				}
			}
        	
        }
        catch(Exception exc){
	    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.toString(39 * 41, "")+exc.toString());					
        }
        
	}
	
	private final byte[] buildIv(long ivSeed)
	{
		byte[] iv = null;
		switch(algorithmId)
		{
			case 1:
				iv = new byte[CTR_IVSIZESMALL];
				BufferUtils.longToByteArray(ivSeed,iv,0,CTR_IVSIZESMALL);				
				break;
			case 2:
				iv = new byte[CTR_IVSIZELARGE];
				BufferUtils.longToByteArray(ivSeed,iv,0,8);
				BufferUtils.longToByteArray(ivSeed,iv,8,8);
				break;
			default:
				break;
		}
		return iv;
	}

	public byte [] startEncrypt()
	{
		// Only the first 8 IV bytes go into the counter block. encryptCtr later overwrites bytes
		// 13 to 15 with the block index.
		iv = buildIv(ivSeed);
		
		// copy the IV into the counter block
		System.arraycopy(iv, 0, counterBlock, 0, PlayReadyEncryptor.CTR_IVSIZESMALL);				
		ivSeed++;

		blockIndex = 0;

		return iv;
	}
	
	public void stopEncrypt()
	{
	}

	private final byte[] encryptCbc(byte[] buf, int bufPos, int bufLen)
	{
		byte[] encryptedBuf = new byte[bufLen];
		System.arraycopy(buf, bufPos, encryptedBuf, 0, encryptedBuf.length);
		
		try
		{
			// With bufLen 40 only 32 bytes are encrypted, and the last 8 stay as copied.
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			
			// CBC encryption not in place; a trailing partial block stays clear
			int length=bufLen-(bufLen % 16);
			cipher.doFinal(buf, bufPos, length, encryptedBuf, 0);
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.toString(61 * 39, "")+e.toString());					
		}
		return encryptedBuf;
	}

	public void startSegment()
	{
	}
	
	private final byte[] encryptCtr(byte[] buf, int bufPos, int bufLen)
	{
		byte[] encryptedBuf = new byte[bufLen];
	
	    System.arraycopy(buf, bufPos, encryptedBuf, 0, bufLen);

		try
		{
			// Bytes 13 to 15 carry the low 24 bits of blockIndex, starting from where the previous
			// chunk left off, so the stream continues across chunks.
			int cryptLen = 0;						// the length of chunk to encrypt
		  	int processed = 0; 						// processed amount of data
			int ofs = bufPos;				 		// input offset moved forward in the loop
			int idx;								// index used for keyStream
							
		    // Set the next iv value (counter)
		    counterBlock[13] = (byte)((blockIndex >> 16)&0xFF);
		    counterBlock[14] = (byte)((blockIndex >> 8)&0xFF);
		    counterBlock[15] = (byte)(blockIndex&0xFF);
	
		    // Being a do-while, the loop runs once even for bufLen 0, which still uses up one
		    // counter value.
		    do 
		    {
		    	// Left to process, no more than blockSize
		    	cryptLen = blockSize;
			    // The last block may be short. With bufLen 20 and blockSize 16, the passes take 16
			    // bytes and then 4, blockIndex advances by 2, and the unused 12 key-stream bytes
			    // are dropped.
			    if ((processed+cryptLen) > bufLen)
					cryptLen =  bufLen-processed;		        	
	
			    // generate the AES
				cipher.update(counterBlock, 0, counterBlock.length, keyStream, 0);
	
				for (idx = 0; idx < cryptLen; idx++)
					encryptedBuf[processed+idx] = (byte)(keyStream[idx]^buf[ofs+idx]);
	
		        blockIndex++;
	
		        // Recalculate the iv
		        counterBlock[13] = (byte)((blockIndex >> 16)&0xFF);
		        counterBlock[14] = (byte)((blockIndex >> 8)&0xFF);
		        counterBlock[15] = (byte)(blockIndex&0xFF);
	
		        processed += cryptLen;
		        ofs += cryptLen;
		    }
		    while (processed < bufLen);
		}
		catch (Exception e)
		{
	    	// On failure the returned array keeps clear bytes for any part not yet XORed.
	    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.equals("", -37 - -58)+e.toString());					
			e.printStackTrace();					
		}
	    return encryptedBuf;
	}

	/**
	 * Dispatch follows the current algorithmId, which setAlgorithmId can change after init without
	 * rebuilding the cipher.
	 */
	public byte[] encryptChunk(byte[] buf, int bufPos, int bufLen)
	{
		switch(algorithmId)
		{
			case 1:
				return encryptCtr(buf, bufPos, bufLen);
			case 2:
				return encryptCbc(buf, bufPos, bufLen);
			default:
				return null;
		}
	}
	
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}
	
	public int getAlgorithmId()
	{
		return algorithmId;
	}
	
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	public boolean isBlockAligned()
	{
		return true;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	/**
	 * blockSize sets how many bytes each counter value covers in encryptCtr, while the key-stream
	 * buffer holds 16.
	 */
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}

}
