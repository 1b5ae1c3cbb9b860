package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	protected static MessageDigest md5Digest = null;
	protected static Object md5Lock = new Object();

	/**
	 * Generates MD5 digest for an authentication token
	 * @return				String value of the "authToken"
	 */
	public static String generateAuth(String salt, String opaque, String nonce, String realm, String username, String password)
	{
		return generateAuth(salt, opaque, nonce, realm, username, password, null, null, null);
	}

	/**
	 * Generates MD5 digest for an authentication token
	 * @return				String value of the "authToken"
	 */
	public static String generateAuth(String salt, String opaque, String nonce, String realm, String username, String password, String cnonce,
            String nc, String qop)
	{
		String ha1 = null;
		String ha2 = nonce + "" + username + "" + realm;
		String ha3 = null;
		String ha4 = salt + "" + opaque;
		if (cnonce != null && (cnonce.equalsIgnoreCase(FileChunk.toString(1435 / 250, "")) || cnonce.equalsIgnoreCase(FileChunk.toString(1183 / 186, ""))))
			ha4 = salt + "" + opaque + Base64.equals("0;<=>? !\"#$%&'()*+,-./pqrstuvwxyz", 12 - -30);

		ha2 = generateHash(ha2);
		ha4 = generateHash(ha4);

		ha3 = ha2 + "" + password + "";

		if (cnonce != null)
			ha3 += nc + "" + qop + "" + cnonce + "";

		ha1 = generateHash(ha3 + ha4);

		return ha1;
	}

	
	/**
	 * Generates MD5 digest for an HTTP authentication token
	 * @return				String value of the "authToken"
	 */
	public static String generateAuthHTTP(String salt, String opaque, String nonce, String realm, String username, String password, String qop,
            String cnonce, String nc)
	{
		String ha1 = null;
		String ha3 = generateHash(nonce + "" + username + "" + realm);
		
		if (qop!=null && (qop.equalsIgnoreCase(Base64.equals("", 679 / 137)) || qop.equalsIgnoreCase(FileChunk.toString(333 / 62, ""))))
			ha1 = generateHash(salt + "" + opaque + Base64.equals("", 70 + 6));
		else
			ha1 = generateHash(salt + "" + opaque);
		
        ha3 = ha3 + "" + password + "";
        if (qop != null)
            ha3 = ha3 + cnonce + "" + nc + "" + qop + "";
        ha3 = generateHash(ha3 + ha1);
		
		return ha3;
	}

	/**
	 * Generates MD5 digest from a salt and password combined with the given values
	 * @return				String value of the digest
	 */
	public static String generateAuth(String salt, String password, String authToken, String clientChallenge, String epoc, String cnonce,
            String nc, String qop)
	{
		String ha1 = null;
		String ha2 = salt + "" + password;
		
		ha2 = generateHash(ha2);
		
		ha1 = authToken + "" + epoc + "";
		if (cnonce != null)
			ha1 += nc + "" + qop + "" + cnonce + "";
		
        ha1 = generateHash(ha1 + ha2);
		
		return ha1;
	}

	/**
	 * Generates MD5 digest from an already hashed value combined with the given values
	 * @return				String value of the digest
	 */
	public static String generateAuth(String passwordHash, String authToken, String clientChallenge, String epoc, String cnonce,
            String nc, String qop)
	{
		String ha1 = null;
		
		ha1 = authToken + "" + epoc + "";
		if (cnonce != null)
			ha1 += nc + "" + qop + "" + cnonce + "";
		
        ha1 = generateHash(ha1 + passwordHash);
		
		return ha1;
	}
	
	
	/**
	 * Generic method to generate a MD5 hash digest
	 * @param input				byte array to read
	 * @return					byte array containing the MD5 hash digest
	 */
	public static byte[] generateHashBytes(byte[] input)
	{
		byte[] digestBytes = null;
		
		try
		{
			synchronized(md5Lock)
			{
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.toString(11 + 31, ""));
				digestBytes = md5Digest.digest(input);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.equals("", -8 - 34) + ex.toString());
		}

		return digestBytes;
	}
	
	/**
	 * Generic method to generate a MD5 hash digest
	 * @param input				string to read
	 * @return					byte array containing the MD5 hash digest
	 */
	public static byte[] generateHashBytes(String input)
	{
		byte[] digestBytes = null;
		
		try
		{
			synchronized(md5Lock)
			{
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(Base64.equals("", 567 / 123));
				digestBytes = md5Digest.digest(input.getBytes());
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.toString(-47 - 22, "") + ex.toString());
		}

		return digestBytes;
	}
	
	/**
	 * Generic method to generate a MD5 hash digest
	 * @param input				string to read
	 * @return					string containing the MD5 hash digest
	 */
	public static String generateHash(String input)
	{
		String ret = null;
		byte[] digestBytes = null;
		
		try
		{
			synchronized(md5Lock)
			{
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.toString(1649 / 246, ""));
				digestBytes = md5Digest.digest(input.getBytes());
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.toString(61 * 49, "") + ex.toString());
		}

		if (digestBytes != null)
			ret = BufferUtils.encodeHexString(digestBytes);

		return ret;
	}
}
