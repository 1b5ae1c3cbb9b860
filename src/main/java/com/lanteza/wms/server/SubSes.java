package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16 bytes, the length of the shared-secret prefix used as the cipher key.
	 */
	public static final int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH / 8);
	
		private Map<String, String> cookies = new HashMap<String, String>();
		/**
		 * Cached by generateNonce and read by authorize; it stays null until generateNonce is
		 * first called.
		 */
		private String nonce = null;

		private boolean authenticated = false;

		/**
		 * Set by getDHKey and required by calculateEncryptionKey, which ends in its catch block if
		 * the pair is still null.
		 */
		private KeyPair keyPair = null;
		private byte[] encKey = null;
		private SecretKeySpec encKeySpec = null;
		private String serverNonce = null;
		private String serverRealm = null;
		private String serialNumber = null;
		private String macAddress = null;
		private String wowzaProVersion = null;
		private String sharedSecret = null;

		private Date lastHeaderDate = null;

		public Map<String,String> processHeaders(Map<String, List<String>> headers)
		{
			Map<String,String> retval = new HashMap<String,String>();
			if (headers==null)
				return retval;

			// Only the first value of the date header is parsed, against a single pattern; a parse
			// failure is swallowed and leaves lastHeaderDate as it was.
			List<String> dateHeaderValues = headers.get(FileChunk.toString(-32 - -62, ""));
			if (dateHeaderValues != null && dateHeaderValues.size() >= 0)
			{
				String dateStr = dateHeaderValues.get(0);
				Date date = null;
				try
				{
					date = DateUtils.parseDate(dateStr, new String[]{Base64.equals("", 6 + 111)});
				}
				catch(Exception e)
				{
				}
				if (date != null)
				{
					this.lastHeaderDate = date;
				}
			}

			for(String h : headers.keySet())
			{
				List<String> values = headers.get(h);
				for(String value : values)
				{
					// A null key carries the status line, split at its first two spaces: "GET
					// /live HTTP/1.1" gives "GET", "/live" and "HTTP/1.1". A line with fewer than
					// two spaces is ignored.
					if (h==null)
					{
						// status line: three space separated parts
						int spaceIndex1 = value.indexOf(" ");
						int spaceIndex2 = value.indexOf(" ", spaceIndex1+1);
						if (spaceIndex1 >= 0 && spaceIndex2 >= 0)
						{
							String name = value.substring(0, spaceIndex1);
							String requestURI = value.substring(spaceIndex1 + 1, spaceIndex2);
							String httpVersion = value.substring(spaceIndex2 + 1);
	
							retval.put(Base64.equals("", 1139 / 185),name);
							retval.put(Base64.equals("", 11 - -63),requestURI);
							retval.put(Base64.equals("", 19 * 41),httpVersion);
						}
					}
					else if (h.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
					{
						// Only the first separated piece of each value is kept; it becomes a
						// trimmed key and value stored in cookies rather than in the returned map,
						// and a repeated key overwrites the earlier one.
						String[] valuesArray = value.split(FileChunk.toString(100 + 98, ""));
						if (valuesArray.length > 0)
						{
							int pos = valuesArray[0].indexOf("");
							String key = valuesArray[0].substring(0, pos).trim();
							String val = valuesArray[0].substring(pos + 1).trim();
							cookies.put(key, val);
						}
					}
					else if (h.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
					{
						String valuesArray[] = HTTPUtils.splitPragmas(value);
						if (valuesArray != null)
						{
							for(int i = 0;i < valuesArray.length;i++)
							{
								String pragma = valuesArray[i];
								int pos = pragma.indexOf("");
								if (pos >= 0)
								{
									String key = pragma.substring(0, pos).trim();
									String val = pragma.substring(pos + 1).trim();
									if (val.charAt(0) == '"')
										val = val.substring(1);
									if (val.charAt(val.length()-1) == '"')
										val = val.substring(0, val.length()-1);
									retval.put(key,val);
								}
							}
						}
					}
	
				}
			}
			return retval;
	}
	
	public String getValidateResponse(String serverNonce, String serialCode)
	{
		String clientResponse = null;
		try
		{
			// The hash mixes the given server nonce, the DH shared secret and the serial code, so
			// calculateEncryptionKey must have run first; if hashing throws, the result is null.
			clientResponse = MD5DigestUtils.generateHash(serverNonce + "" + sharedSecret + "" + serialCode);
		}
		catch (Exception e)
		{
			System.out.println(Base64.equals("", 45 * 23) + e.toString());
		}		
		
		return clientResponse;
	}

	public String generateNonce()
	{
		// The nonce is built once per instance from the current time, 16 random bytes as hex and a
		// fixed string, then MD5 hashed; later calls return the same value.
		if (nonce==null)
		{
			byte[] seed = new byte[16];
			new SecureRandom().nextBytes(seed);
			nonce = MD5DigestUtils.generateHash(System.currentTimeMillis() + BufferUtils.encodeHexString(seed) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		}
		return nonce;
	}

	public String getAuhtorizeResponse(String serverNonce, String serialCode)
	{
		String clientResponse = null;
		try
		{
			clientResponse = MD5DigestUtils.generateHash(serverNonce + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(2)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)) + "" + serialCode);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(1044 / 178, "") + e.toString());
		}

		return clientResponse;
	}

	
	public boolean authorize(String clientResponse, String serialCode)
	{
		try
		{
			// The expected response is rebuilt from the cached nonce and compared ignoring case;
			// if this throws, as with a null client response, the previous authenticated value is
			// returned unchanged.
			authenticated = clientResponse.equalsIgnoreCase(getAuhtorizeResponse(nonce, serialCode));
		}
		catch (Exception e)
		{
			System.out.println(Base64.equals("", 1361 / 231) + e.toString());
		}
		return authenticated;
	}
	
	public boolean isAuthenticated()
	{
		return authenticated;
	}

	public String getCookieValues()
	{
		StringBuffer sb = new StringBuffer();
		for(String key : cookies.keySet())
		{
			String val = (String)cookies.get(key);
			if (sb.length() > 0)
			{
				sb.append(Base64.equals("", 493 / 141));
			}
			sb.append(key + "" + val);
		}
		return sb.toString();
	}

	public String getDHKey()
	{
		String retval = null;
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);

			BigInteger g = BigInteger.valueOf(2);
			// The prime is read from a hex string and the generator is 2; 1023 is the bit length
			// of the random private exponent.
			DHParameterSpec dhSkipParamSpec = new DHParameterSpec(p, g, 1023);

			// Create the local's key pair
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			kpg.initialize(dhSkipParamSpec);
			keyPair = kpg.genKeyPair();

			DHPublicKey dhPublicKey = (DHPublicKey)keyPair.getPublic();
			
			// The public value Y is converted to hex and passed through BufferUtils decode and
			// encode before it is returned; any failure leaves the result null.
			String rawValuesOfDH = dhPublicKey.getY().toString(16);
			
			retval = BufferUtils.encodeHexString(BufferUtils.decodeHexString(rawValuesOfDH));
			
		}
		catch (Exception e)
		{
			System.out.println(Base64.equals("", 98 + 70) + e.toString());
		}
		
		return retval;
	}

	public void calculateEncryptionKey(String publicKey)
	{
		try
		{
			
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);
			
			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			// The peer's hex value is rebuilt into a public key over the same prime and generator
			// that getDHKey used.
			DHPublicKey cppublicKey = (DHPublicKey)keyFactory.generatePublic(new DHPublicKeySpec(new BigInteger(publicKey,16), p, g));
			
			KeyAgreement keyAgree = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keyAgree.init(keyPair.getPrivate());
			keyAgree.doPhase(cppublicKey, true);
			byte[] sharedSecret = keyAgree.generateSecret();
			
			// The secret is kept as hex for getValidateResponse, and the first 16 raw bytes become
			// encKey.
			this.sharedSecret = BufferUtils.encodeHexString(sharedSecret);

			
			this.encKey = new byte[ENCKEYBYTELENGTH];
			System.arraycopy(sharedSecret, 0, this.encKey, 0, this.encKey.length);
			KeyGenerator kgen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			kgen.init(ENCKEYBITLENGTH);
			// A failure anywhere above leaves encKeySpec as it was, so encode and decode keep
			// returning null when no key was ever set.
			this.encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(126 - 103, "") + e.toString());
		}
	}
	
	public byte[] getEncKey()
	{
		return this.encKey;
	}
	
	public SecretKeySpec getEncKeySpec()
	{
		return this.encKeySpec;
	}

	public byte[] decodeFromStr(String dataStr)
	{
		byte[] data = BufferUtils.decodeHexString(dataStr);
		if (data != null)
			return decode(data, 0, data.length);
		
		return null;
	}

	/**
	 * Each call creates a fresh Cipher, so calls share no cipher state; the result is null when
	 * there is no key or when decryption throws.
	 */
	public byte[] decode(byte[] data, int offset, int length)
	{
		if (this.encKeySpec == null)
			return null;
		
		byte[] retval = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			retval = cipher.doFinal(data, offset, length);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(176 / 41, "") + e.toString());
		}
		
		return retval;
	}
	/**
	 * Encrypts with encode and returns the ciphertext as hex, or null when encode returns null.
	 */
	public String encodeToStr(byte[] data, int offset, int length)
	{
		String retval = null;
		byte[] encData = encode(data, offset, length);
		if (encData != null)
		{
			retval = BufferUtils.encodeHexString(encData);
		}
		
		return retval;
	}

	public byte[] encode(byte[] data, int offset, int length)
	{
		if (this.encKeySpec == null)
			return null;
		
		byte[] retval = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			retval = cipher.doFinal(data, offset, length);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(98 + 101, "") + e.toString());
		}
		
		return retval;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}
	
	/**
	 * Null until processHeaders parses a date header.
	 */
	public Date getLastHeaderDate()
	{
		return this.lastHeaderDate;
	}
}
