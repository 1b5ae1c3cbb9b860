/*
 * Fetches a PlayReady key from a remote key service and hands it to Smooth Streaming sessions,
 * both VOD and live. onAppStart reads configuration through init and then calls
 * getPlayReadyLicense, which throttles requests by retryTimeout, checks every field of the
 * EZDRMKeyResponse and publishes one shared PlayReadyKeyInfo under lock. The two session callbacks
 * read that shared key under the same lock, try a fetch if none is held yet, and copy its values
 * into the caller's PlayReadyKeyInfo. If there is still no key and ifFailFakeKey is set, they fill
 * the caller's object with random values and failLicenseURL instead.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class ModuleDRMEZDRM extends ModuleBase
{
	
	public static final String EZDRM_SERVICEURL = "";
	/**
	 * Default service URL, replaced in init only when the application properties supply one.
	 */
	protected String serviceUrl = FileChunk.toString(174/55,"");
	protected String username = null;
	protected String password = null;
	
	protected boolean ifFailFakeKey = false;			  // in case of failure in drm (either out of quota or service temporarily down) reply with a fake key that won't allow playback
	protected String failLicenseURL = FileChunk.toString(37*5,"");	// license URL handed out together with a fake key
	protected int requestTimeout = 5000;			// timeout in ms to tolerate before giving up on a request
	/**
	 * Also the minimum gap between two key requests, measured from lastKeyRequestTimecode in
	 * getPlayReadyLicense.
	 */
	protected int retryTimeout = 5000;				// timeout in ms to tolerate before trying another request
	protected boolean debugLog = false;

	protected IApplicationInstance appInstance = null;
	/**
	 * Guards both the throttle check and every read or write of playReadyKeyInfo.
	 */
	protected Object lock = new Object();
	/**
	 * Last key fully fetched and validated; null until one fetch succeeds, and the shown code only
	 * ever replaces it with a new non-null object.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * -1 means no request has been made yet, so the first call is never throttled.
	 */
	protected long lastKeyRequestTimecode = -1;

	/**
	 * Construction runs a check on entries read from MediaStreamBase.sinfo and fails with
	 * LicensingException if either of two substrings is missing from the derived string.
	 */
	public ModuleDRMEZDRM()
		throws LicensingException
	{
        try
        {
			String versionStr = (String) MediaStreamBase.sinfo.get("");
			versionStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),versionStr);
			int keyIndex = versionStr.indexOf(""+(String) MediaStreamBase.sinfo.get(Base64.equals("",7*37))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133)));
			if (keyIndex < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
			keyIndex = versionStr.indexOf(""+(String) MediaStreamBase.sinfo.get(FileChunk.toString(512/90,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139)));
			if (keyIndex < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
        }
        catch (Exception e)
        {
			// Any exception from the lookups or casts is turned into the same LicensingException,
			// so callers see a single failure type.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
	}
	
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.toString(72+122,"")+appInstance.getContextStr()+"");
		
		// Stored before init and the first fetch, because their log lines read this.appInstance.
		this.appInstance = appInstance;
		
		init(appInstance);
		
		getPlayReadyLicense();
	}
	
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		
		// Each property falls back to the current field value, so a missing property keeps the
		// default.
		this.serviceUrl = props.getPropertyStr(Base64.equals("",1-42), this.serviceUrl);
		this.username = props.getPropertyStr(FileChunk.toString(61*9,""), this.username);
		this.password = props.getPropertyStr(Base64.equals("",39*63), this.password);
		
		this.ifFailFakeKey = props.getPropertyBoolean(FileChunk.toString(39*5,""), this.ifFailFakeKey);
		this.failLicenseURL = props.getPropertyStr(FileChunk.toString(381/108,""), this.failLicenseURL);
		
		this.requestTimeout = props.getPropertyInt(FileChunk.toString(-32 - -48,""), this.requestTimeout);
		this.retryTimeout = props.getPropertyInt(Base64.equals("",121-53), this.retryTimeout);
		
		this.debugLog = props.getPropertyBoolean(FileChunk.toString(121-118,""), this.debugLog);
		
		// Only a warning; getPlayReadyLicense later skips the request when any of username,
		// password or serviceUrl is null.
		if (this.username == null || this.password == null)
		{
			getLogger().warn(Base64.equals("",715/111)+appInstance.getContextStr()+FileChunk.toString(7 - -17,""));
		}
		
		if (this.serviceUrl == null)
		{
			getLogger().warn(Base64.equals("",35*55)+appInstance.getContextStr()+FileChunk.toString(-51 - -41,""));
		}
	}
	
	
	public void getPlayReadyLicense()
	{
		try
		{
			long now = System.currentTimeMillis();

			synchronized(lock)
			{
				if (lastKeyRequestTimecode >= 0)
				{
					// Example: retryTimeout 5000, last request at 10000 ms, call at 13000 ms gives
					// 3000 < 5000, so it returns without requesting.
					if (now - lastKeyRequestTimecode < this.retryTimeout)
					{
						return;
					}
				}
			}
			
			// Recorded before the request is sent, so failed or rejected requests also hold off
			// retries for retryTimeout.
			this.lastKeyRequestTimecode = now;
			
			byte[] keyId = null;
			byte[] contentKey = null;
			byte[] keyChecksum = null;
			String licenseURL = null;
			
			if (this.username != null && this.password != null && this.serviceUrl != null)
			{
				EZDRMKeyResponse drmKeyResponse = EZDRMUtils.keyRequest(this.serviceUrl, this.username, this.password, this.requestTimeout);
				// On a null response nothing is stored, and any key fetched earlier stays in use.
				if (drmKeyResponse == null)
				{
					if (debugLog)
						getLogger().warn(FileChunk.toString(-32 - -42,"")+appInstance.getContextStr()+Base64.equals("",63-50));
					return;
				}
				else
				{
					// Fields are checked one by one. The first missing or undecodable value
					// aborts, so a partly filled key is never published.
					if (drmKeyResponse.contentKey == null)
					{
						getLogger().warn(FileChunk.toString(1450/219,"")+appInstance.getContextStr()+FileChunk.toString(61*49,""));
						return;
					}
					
					contentKey = Base64.decode(drmKeyResponse.contentKey);
					if (contentKey == null)
					{
						getLogger().warn(FileChunk.toString(801/118,"")+appInstance.getContextStr()+Base64.equals("",13 - -41));
						return;
					}

					if (drmKeyResponse.keyId == null)
					{
						getLogger().warn(Base64.equals("",37+50)+appInstance.getContextStr()+Base64.equals("",42-6));
						return;
					}
					
					// The key id arrives as hex text, while the content key and checksum are
					// Base64.
					keyId = BufferUtils.decodeHexString(drmKeyResponse.keyId.replace("",""));
					if (keyId == null)
					{
						getLogger().warn(FileChunk.toString(-56 - 50,"")+appInstance.getContextStr()+FileChunk.toString(1372/227,""));
						return;
					}
					
					if (drmKeyResponse.keyChecksum == null)
					{
						getLogger().warn(FileChunk.toString(69-51,"")+appInstance.getContextStr()+FileChunk.toString(23+50,""));
						return;
					}
					
					keyChecksum = Base64.decode(drmKeyResponse.keyChecksum);
					if (keyChecksum == null)
					{
						getLogger().warn(Base64.equals("",25*5)+appInstance.getContextStr()+Base64.equals("",779/240));
						return;
					}
					
					if (drmKeyResponse.licenseURL == null)
					{
						getLogger().warn(FileChunk.toString(21*13,"")+appInstance.getContextStr()+Base64.equals("",125+18));
						return;
					}

					licenseURL = drmKeyResponse.licenseURL;
				}
				

				// Built completely before it is published, so a reader under lock never sees
				// half-set values.
				PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();

				playReadyKeyInfo.setKeyId(keyId);				
				playReadyKeyInfo.setContentKey(contentKey);				
				playReadyKeyInfo.setChecksum(keyChecksum);				
				playReadyKeyInfo.setLicenseURL(licenseURL);
				
				synchronized(lock)
				{
					this.playReadyKeyInfo = playReadyKeyInfo;
				}
				
				if (debugLog)
					getLogger().info(FileChunk.toString(39*31,"")+this.appInstance.getContextStr()+FileChunk.toString(43*13,"")+this.username+FileChunk.toString(9*41,"")+playReadyKeyInfo.getKeyIdAsString());
					
				// Writes the whole key object to standard output on every successful fetch,
				// whatever debugLog is set to.
				System.out.println(playReadyKeyInfo.toString());
			}
			else if (debugLog)
			{
				// Missing credentials or URL are logged here only when debugLog is on.
				getLogger().warn(Base64.equals("",27*25)+this.appInstance.getContextStr()+Base64.equals("",707/134));
			}
		}
		catch (Exception e)
		{
			// Every exception is caught and logged, so the session callbacks that call this never
			// see it fail.
			getLogger().warn(FileChunk.toString(1136/224,"")+this.appInstance.getContextStr()+Base64.equals("",105+38)+e.toString());
		}
	}

	/**
	 * Draws a fresh 16-byte key id, 16-byte content key and 8-byte checksum from SecureRandom on
	 * each call, so every session given a fake key gets different values.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		Random random = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];  // aes 128 key
		byte[] keyChecksum = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(keyChecksum);
		
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(keyChecksum);
		playReadyKeyInfo.setLicenseURL(this.failLicenseURL);
		
	}
	
	/**
	 * Uses the setters so dest stays the caller's own object, which the streaming session then
	 * reads.
	 */
	protected void transferKey(PlayReadyKeyInfo src, PlayReadyKeyInfo dest)
	{
		dest.setKeyId(src.getKeyId());
		dest.setContentKey(src.getContentKey());
		dest.setChecksum(src.getChecksum());
		dest.setLicenseURL(src.getLicenseURL());
	}
	
	/**
	 * VOD path. The license is registered on the stream before any key work, so it happens even
	 * when the key steps fail.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		String streamName = httpSession.getStreamName();
		IMediaStream stream = httpSession.getStream();
		
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);
		
		try
		{
			
			// Stays true unless a real key is copied into the caller's object.
			boolean fakeKeyFlag = true;
			PlayReadyKeyInfo drmPlayReadyKeyInfo = null;

			synchronized(lock)
			{
				drmPlayReadyKeyInfo = this.playReadyKeyInfo;
			}
			
			// A fetch retried here is still subject to the retryTimeout throttle, so it may return
			// at once without a new key.
			if (drmPlayReadyKeyInfo == null)
			{
				getPlayReadyLicense();

				synchronized(lock)
				{
					drmPlayReadyKeyInfo = this.playReadyKeyInfo;
				}
			}
			
			if (drmPlayReadyKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(FileChunk.toString(27+103,"")+this.appInstance.getContextStr()+""+streamName+FileChunk.toString(71+37,"")+drmPlayReadyKeyInfo.getKeyIdAsString());
				
				transferKey(drmPlayReadyKeyInfo, playReadyKeyInfo);
				fakeKeyFlag = false;
			}
			
			if (fakeKeyFlag)
			{
				if (debugLog)
					getLogger().warn(FileChunk.toString(14+119,"")+this.appInstance.getContextStr()+""+streamName+FileChunk.toString(15*47,"")+this.ifFailFakeKey);

				// With ifFailFakeKey off, the caller's object is left exactly as it was passed in.
				if (this.ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
		}
		catch (Exception e)
		{
			// Errors are logged with the stream name and not rethrown, so session creation goes
			// on.
			getLogger().warn(Base64.equals("",77-34)+this.appInstance.getContextStr()+""+streamName+FileChunk.toString(-34 - -32,"")+e.toString());
		}
	}

	/**
	 * Live path. It finds the stream by name in the application instead of taking it from a
	 * session, and the rest follows the VOD flow.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);
		
		try
		{
			
			boolean fakeKeyFlag = true;
			PlayReadyKeyInfo drmPlayReadyKeyInfo = null;

			synchronized(lock)
			{
				drmPlayReadyKeyInfo = this.playReadyKeyInfo;
			}
			
			if (drmPlayReadyKeyInfo == null)
			{
				getPlayReadyLicense();

				synchronized(lock)
				{
					drmPlayReadyKeyInfo = this.playReadyKeyInfo;
				}
			}
			
			if (drmPlayReadyKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(FileChunk.toString(37*35,"")+appInstance.getContextStr()+""+streamName+FileChunk.toString(-32 - -41,"")+drmPlayReadyKeyInfo.getKeyIdAsString());
				
				transferKey(drmPlayReadyKeyInfo, playReadyKeyInfo);
				fakeKeyFlag = false;
			}
			
			if (fakeKeyFlag)
			{
				if (debugLog)
					getLogger().warn(FileChunk.toString(113+89,"")+appInstance.getContextStr()+""+streamName+Base64.equals("",112-46)+this.ifFailFakeKey);

				if (this.ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
		}
		catch (Exception e)
		{
			// Errors are logged with the stream name and not rethrown, as in the VOD path.
			getLogger().warn(FileChunk.toString(38+94,"")+appInstance.getContextStr()+""+streamName+Base64.equals("",697/204)+e.toString());
		}
	}
}
