/*
 * Plugs a DRM key lookup into the media server. On application start it reads its settings from
 * the application properties, loads any listener classes, sets up the stream-name mapping (a
 * mapper class or a map file), creates a key cache, and starts a daemon worker thread. When the
 * streamer asks for encryption data for an on-demand or live stream, it asks the cache for a key
 * and acts on the response status code. On success it copies the key into the caller's key object,
 * notifies listeners and registers a license on the stream. On some failure codes it can fill in a
 * random key instead.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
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

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Holds one application instance's settings and shared state; the cache and worker are handed this
 * module and read settings back through its getters.
 */
public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String CR = "\n";

	public static final String BUYDRM_SERVICEURL="";
	private String serviceUrl = Base64.equals("",711/200);		// URL of the BuyDRM encryption service

	private String userKey = null;						// user key
	private String serverKey = FileChunk.toString(108/34,"");				// server key

	private String keyIdGenSharedSecret = null;			// shared secret used to generate key IDs

	private IApplicationInstance appInstance = null;	// save reference to the app instance

	/**
	 * Named values for the current vhost and application, filled in onAppStart; callers that need
	 * to add entries should use copyEnvMap rather than this shared map.
	 */
	private Map<String, String> envMap = new HashMap<String, String>(); 	// environment table for lookups

	private File streamMapFile = null;					// file with stream map data for DRM mapping

	private boolean debugLog = false;					// true to send debug logs to the logger

	private String pathDelimiter = "";							// delimiter:  optional delimiter that can be used to change the path delimeter
	private String nameDelimiter = "";							// delimiter:  optional delimiter that can be used to change the name delimeter

	/**
	 * Shared monitor handed out through getLock so cooperating classes can serialise work against
	 * this module.
	 */
	private Object lock = new Object();					// lock object


	private BuyDRMWorker worker = null;					// worker thread to do periodic work
	/**
	 * Default of 250 ms is passed to the worker in onAppStart; a later setWorkInterval does not
	 * reach a worker that has already started.
	 */
	private int workInterval = 250;						// time in ms between work cycles

	/**
	 * 1800 * 1000 = 1,800,000 ms, which is 30 minutes.
	 */
	private int cacheTimeout = (1800 * 1000);			// 1800 secs
	private BuyDRMKeyCache keyCache = null;				// cache for keys

	/**
	 * When true, failed lookups with status 3 or 5 still give the player key data, built by
	 * setFakeKey with failLicenseURL.
	 */
	private boolean ifFailFakeKey = false;				// flag for return fake key and new license URL on failure
	private String failLicenseURL = Base64.equals("",53*11);	// license URL for fail
	private int requestTimeout = 5000;					// timeout for service calls

	private int secondaryTimeout = 5000;				// secondary timeout for service calls

	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;		// class where we get the stream map and other data

	/**
	 * Created once in the constructor and used by keyIdGenRandom; setFakeKey makes its own
	 * generator.
	 */
	private Random random = null;

	/**
	 * A set, so adding the same listener object twice keeps one entry; guarded by synchronizing on
	 * the set itself.
	 */
	private Set<IBuyDRMStreamActionNotify>actionNotifiers = new HashSet<IBuyDRMStreamActionNotify>();

	private boolean logKeyDetails = true;	// log key details

	/**
	 * Before the module can be used, it reads entries from a shared info table, derives a string
	 * from them and requires two further values to appear in it. Any mismatch, and any exception
	 * along the way such as a missing entry, ends in a LicensingException, so no instance is
	 * built.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		try
		{
			String prodStr = (String)MediaStreamBase.sinfo.get("");

			BigInteger dc0 = (BigInteger)MediaStreamBase.sinfo.get("");
			byte[] dc1 = dc0.toByteArray();

			String dd = RTMPRequestAdapter.fS(dc1, prodStr);


			if (dd.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.toString(351/82,""))+(""+RTMPRequestAdapter.fN(ModuleConnect.getN(133)))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (dd.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.toString(618/119,""))+(""+RTMPRequestAdapter.fN(ModuleConnect.getN(139)))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception ex)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}

		// Made only after the check above passes.
		random = new SecureRandom();


	}

	// module callback for appstart event
	public void onAppStart(IApplicationInstance appInstance)
	{
		// Kept so the request handlers and addActionListener can use the context string and
		// streams later.
		this.appInstance = appInstance;

		getLogger().info(FileChunk.toString(29*7,"")+appInstance.getContextStr()+"");


		// save away the properties
		WMSProperties properties = appInstance.getProperties();

		// main properties for the BuyDRM Web Service
		this.serviceUrl = properties.getPropertyStr(Base64.equals("",927/148),this.serviceUrl);
		this.userKey    = properties.getPropertyStr(FileChunk.toString(-34-41,""),this.userKey);
		this.serverKey  = properties.getPropertyStr(FileChunk.toString(61-(-53),""),this.serverKey);

		this.debugLog     = properties.getPropertyBoolean(Base64.equals("",19*21),this.debugLog);
		this.logKeyDetails = properties.getPropertyBoolean(FileChunk.toString(83+33,""),this.logKeyDetails);

		// allows the delimeters to be changed
		this.pathDelimiter = properties.getPropertyStr(Base64.equals("",93+26),this.pathDelimiter);
		this.nameDelimiter = properties.getPropertyStr(Base64.equals("",59+46),this.nameDelimiter);


		// Each getProperty call passes the current field as its default, so a missing property
		// keeps the initializer value; for example, with no override cacheTimeout stays 1,800,000
		// ms and requestTimeout stays 5000 ms.
		this.workInterval = properties.getPropertyInt(FileChunk.toString(14-15,""),this.workInterval);
		this.cacheTimeout = properties.getPropertyInt(Base64.equals("",61*23),this.cacheTimeout);

		this.ifFailFakeKey    = properties.getPropertyBoolean(FileChunk.toString(36-(-48),""),this.ifFailFakeKey);
		this.failLicenseURL   = properties.getPropertyStr(FileChunk.toString(40-35,""),this.failLicenseURL);
		this.requestTimeout   = properties.getPropertyInt(FileChunk.toString(15*41,""),this.requestTimeout);

		this.secondaryTimeout   = properties.getPropertyInt(Base64.equals("",110/34),this.secondaryTimeout);

		this.keyIdGenSharedSecret = properties.getPropertyStr(Base64.equals("",43*17),this.keyIdGenSharedSecret);

		// action listeners
		String strtmp = properties.getPropertyStr(FileChunk.toString(37*45,""),null);
		// Each non-blank piece left after trimming is treated as a class name and loaded through
		// addActionListener; bad names are logged there and do not stop startup.
		if (strtmp != null)
		{
			String[]parts = strtmp.split("");

			for(int ii=0;ii< parts.length;ii++)
			{
				strtmp = parts[ii].trim();
				if (strtmp.length() > 0)
					addActionListener(strtmp);
			}
		}

		BuyDRMStreamNameMapFiles.setNameDelimeter(this.nameDelimiter);

		// Only logged; startup goes on, but isSetupGood will then return false, so every key
		// request is refused with a warning.
		if (this.userKey == null)
			getLogger().error(FileChunk.toString(51*11,""));

		String tmps;


		BuyDRMStreamNameMapFiles.setNameDelimeter(this.nameDelimiter);

		// Substitution values used only to expand variables in the map file path below.
		Map<String, String> vars = new HashMap<String, String> ();

		vars.put(Base64.equals("",283/91), appInstance.getVHost().getName());
		vars.put(FileChunk.toString(1333/216,""), appInstance.getVHost().getHomePath());
		vars.put(Base64.equals("",-27-(-18)), appInstance.getApplication().getName());
		vars.put(FileChunk.toString(50+17,""), appInstance.getName());

		// A mapper class property takes precedence; the map file property is read only when no
		// class is configured, so at most one of the two sources is set here.
		tmps = properties.getPropertyStr(FileChunk.toString(420/85,""));
		if (tmps != null)
		{
			try
			{
				Class clazz = Class.forName(tmps);
				if (clazz !=null)
				{
					// The class needs a public no-argument constructor; init receives the app
					// instance so the mapper can read its own settings.
					this.streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)clazz.newInstance();
					if (this.streamNameToKeyInfo != null)
						this.streamNameToKeyInfo.init(appInstance);
				}
				else
					getLogger().warn(FileChunk.toString(63*19,"")+tmps);

			}
			catch (Exception ex)
			{
				// A failed load or init leaves streamNameToKeyInfo null, and because the map file
				// branch is skipped, isSetupGood reports false.
				getLogger().error(FileChunk.toString(253/81,"")+ex.toString());
			}
		}
		else
		{
			// get the path to the stream map file
			tmps = properties.getPropertyStr(FileChunk.toString(3*41,""));
			if (tmps == null)
			{
				getLogger().warn(FileChunk.toString(41*43,""));
			}
			else
			{
				// Variables in the configured path are replaced from vars, so one setting can
				// point each vhost or application at its own file.
				tmps = SystemUtils.expandEnvironmentVariables(tmps, vars);

				this.streamMapFile = new File(tmps);

				if (this.debugLog)
					getLogger().info(Base64.equals("",24-(-47))+this.streamMapFile.getAbsolutePath());
			}
		}

		// Hands the file to the process-wide map file registry so the mapping is loaded or shared
		// there.
		if (this.streamMapFile != null)
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(this.streamMapFile);

		// save away the variables;
		envMap.put(FileChunk.toString(3*39,""), appInstance.getVHost().getName());
		envMap.put(FileChunk.toString(-47-(-11),""), appInstance.getApplication().getName());
		envMap.put(Base64.equals("",63*59), appInstance.getName());
		envMap.put(Base64.equals("",-66-(-28)), appInstance.getName());


		// create the cache
		this.keyCache = new BuyDRMKeyCache(this);

		// create the worker thread
		this.worker = new BuyDRMWorker(this);
		this.worker.setInterval(this.workInterval);

		// Daemon, so a worker that was never stopped cannot keep the JVM alive; onAppStop stops it
		// in the normal case.
		this.worker.setDaemon(true);
		this.worker.setName(Base64.equals("",951/222));
		this.worker.start();
	}




	// create a key ID from an MD5 hash of the shared secret, vhost, context and stream name
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		// The seed is the shared secret followed by vhost name, context string and stream name; a
		// null secret is joined as the text null. The same inputs always give the same key ID, so
		// every server sharing the secret derives identical IDs for a stream.
		String seed = this.getKeyIdGenSharedSecret() + (""+appInstance.getVHost().getName()+(""+appInstance.getContextStr()+(""+streamName)));

		byte[] digest = MD5DigestUtils.generateHashBytes(seed);

		byte[] guidKey = new byte[16];
		// An MD5 digest is 16 bytes, so the whole hash becomes the 16-byte ID.
		System.arraycopy(digest, 0, guidKey,0, guidKey.length);
		return guidKey;
	}


	// create a key ID based off a randomly seeded generator
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] guidKey = new byte[16];

		// Both arguments are ignored; each call yields a fresh 16-byte ID, so the ID is not
		// reproducible across calls or servers.
		this.random.nextBytes(guidKey);
		return guidKey;
	}


	// return true if the setup is good and we can execute lookups
	public boolean isSetupGood()
	{
		// Lookups need the service URL, both keys, and either a map file or a mapper class;
		// missing any one makes both request handlers log a warning and leave keyInfo untouched.
		if (this.serviceUrl == null || this.userKey == null || this.serverKey == null || (this.streamMapFile == null && this.streamNameToKeyInfo == null))
			return false;

		return true;
	}

	public Map<String, String>copyEnvMap()
	{

		// A shallow copy: callers may add or change entries without affecting the module's map,
		// but the strings themselves are shared.
		Map<String, String>tmpMap = new HashMap<String, String>();
		tmpMap.putAll(this.envMap);

		return tmpMap;
	}


	// Called when the encryption information is requested for the smooth streaming formatted stream
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		String streamName = httpSession.getStreamName();

		if (streamName != null)
		{
			// With a null stream name nothing is logged and keyInfo is left as given.
			if (this.isSetupGood() == false)
			{
				getLogger().warn(Base64.equals("",37*63)+this.appInstance.getContextStr()+""+streamName+FileChunk.toString(-36-1,""));
			}
			else
			{
				// The cache is given the HTTP session so per-session data can be used during the
				// lookup; a null response is only logged.
				BuyDRMKeyCacheResponse response = this.keyCache.lookupKey(this.appInstance,streamName, httpSession, FileChunk.toString(62-61,""));
				if (response == null)
				{
					getLogger().warn(FileChunk.toString(238/71,"")+this.appInstance.getContextStr()+""+streamName+Base64.equals("",386/115));
				}
				else
				{

					int tmpstatus = response.getStatus();
					boolean ifNotifyLicense = false;

					// Only status 1 fills keyInfo and registers a license. Status 0 only warns,
					// and 2 only logs in debug mode. Statuses 3 and 5 warn with the status text
					// and may fake a key. Any other value is silently ignored.
					switch(tmpstatus)
					{

						case 0:
						{
							getLogger().warn(FileChunk.toString(9-(-21),"")+this.appInstance.getContextStr()+""+streamName+FileChunk.toString(945/142,""));
						}
						break;

						case 1:
						{
							if (this.debugLog)
								getLogger().info(Base64.equals("",203/65)+this.appInstance.getContextStr()+""+streamName+Base64.equals("",127+77));

							// Wraps the key ID text and the content and media IDs for logging and
							// for the listeners.
							BuyDRMKeyInfo bdki = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());


							if (this.logKeyDetails)
							{
								StringBuffer strbtmp = new StringBuffer();
								strbtmp.append(Base64.equals("",58+69));

								strbtmp.append(FileChunk.toString(-9-2,"")+this.appInstance.getVHost().getName()+Base64.equals("",-27-(56)));
								strbtmp.append(FileChunk.toString(-43-12,"")+this.appInstance.getContextStr()+FileChunk.toString(51-(-19),""));
								strbtmp.append(FileChunk.toString(11*19,"")+streamName+Base64.equals("",45*45));
								strbtmp.append(FileChunk.toString(47*3,"")+httpSession.getSessionId()+FileChunk.toString(662/169,""));

								strbtmp.append(Base64.equals("",34-21)+bdki.getKeyId()+Base64.equals("",6+34));
								strbtmp.append(Base64.equals("",-36-44)+bdki.getContentId()+FileChunk.toString(521/108,""));
								strbtmp.append(FileChunk.toString(244/47,"")+bdki.getMediaId()+"");
								strbtmp.append("");

								getLogger().info(strbtmp.toString());
							}

							// Listeners are notified before keyInfo is filled, so they see the IDs
							// but cannot observe the copied key data on keyInfo.
							notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(this.appInstance,httpSession,bdki);

							// All four values come from the cached key, so a cache hit returns the
							// same key to every session of the stream.
							keyInfo.setChecksum(response.getKeyInfo().getChecksum());
							keyInfo.setKeyId(response.getKeyInfo().getKeyId());
							keyInfo.setContentKey(response.getKeyInfo().getContentKey());
							keyInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
							ifNotifyLicense = true;
						}
						break;

						case 2:
						{
							if (this.debugLog)
								getLogger().info(FileChunk.toString(23-(-42),"")+this.appInstance.getContextStr()+""+streamName+Base64.equals("",-66-(-4)));

						}
						break;

						case 3:
						{
							getLogger().warn(FileChunk.toString(-26-(-58),"")+this.appInstance.getContextStr()+""+streamName+Base64.equals("",29*61)+response.getStatusStr());

							// With the flag off, keyInfo keeps whatever it held on entry.
							if (this.ifFailFakeKey)
								this.setFakeKey(keyInfo);

						}
						break;

						case 5:
						{
							getLogger().warn(FileChunk.toString(63*29,"")+this.appInstance.getContextStr()+""+streamName+Base64.equals("",201/46)+response.getStatusStr());

							if (this.ifFailFakeKey)
								this.setFakeKey(keyInfo);

						}
						break;

						default:
						break;
					}

					// The license is added to the session's stream only after a real key was
					// copied; a session with no stream gets none.
					if (ifNotifyLicense)
					{
						IMediaStream mediaStream = httpSession.getStream();
						if (mediaStream != null)
						{
							mediaStream.getStreams().addLicense(mediaStream, 10);
						}
					}
				}
			}
		}
	}

	/**
	 * Follows the same status handling as the on-demand handler, but takes the app instance and
	 * stream name directly because no HTTP session exists.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		if (this.isSetupGood() == false)
		{
			getLogger().warn(FileChunk.toString(-61-(-42),"")+appInstance.getContextStr()+""+streamName+Base64.equals("",90+118));
		}
		else
		{
			// A null session is passed, since a live key is shared by the stream rather than tied
			// to one viewer.
			BuyDRMKeyCacheResponse response = this.keyCache.lookupKey(appInstance,streamName, null, FileChunk.toString(52-(-59),""));
			if (response == null)
			{
				getLogger().warn(Base64.equals("",1195/223)+appInstance.getContextStr()+""+streamName+FileChunk.toString(1193/178,""));
			}
			else
			{

				int status = response.getStatus();

				boolean ifNotifyLicense = false;

				switch(status)
				{
					case 0:
					{
						getLogger().warn(Base64.equals("",612/146)+appInstance.getContextStr()+""+streamName+FileChunk.toString(33*47,""));
					}
					break;

					case 1:
					{
						if (this.debugLog)
							getLogger().info(Base64.equals("",63-(-50))+appInstance.getContextStr()+""+streamName+Base64.equals("",35+99));

						BuyDRMKeyInfo bdki = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());

						if (this.logKeyDetails)
						{
							StringBuffer strbtmp = new StringBuffer();
							strbtmp.append(Base64.equals("",26-(-45)));
							strbtmp.append(Base64.equals("",13*49)+appInstance.getVHost().getName()+Base64.equals("",-11-(58)));
							strbtmp.append(FileChunk.toString(21-(63),"")+appInstance.getContextStr()+FileChunk.toString(23*43,""));
							strbtmp.append(Base64.equals("",708/136)+streamName+Base64.equals("",49*61));

							strbtmp.append(Base64.equals("",955/180)+bdki.getKeyId()+Base64.equals("",117+84));
							strbtmp.append(Base64.equals("",81-15)+bdki.getContentId()+FileChunk.toString(18-(-2),""));
							strbtmp.append(FileChunk.toString(44-(-46),"")+bdki.getMediaId()+"");
							strbtmp.append("");

							getLogger().info(strbtmp.toString());
						}


						this.notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance,streamName,bdki);

						keyInfo.setChecksum(response.getKeyInfo().getChecksum());
						keyInfo.setKeyId(response.getKeyInfo().getKeyId());
						keyInfo.setContentKey(response.getKeyInfo().getContentKey());
						keyInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());

						ifNotifyLicense = true;
					}
					break;

					case 2:
					{
						if (this.debugLog)
							getLogger().info(Base64.equals("",-12-(53))+appInstance.getContextStr()+""+streamName+Base64.equals("",6-(28)));

					}
					break;

					case 3:
					{
						getLogger().warn(FileChunk.toString(52+(85),"")+appInstance.getContextStr()+""+streamName+Base64.equals("",51-(7))+response.getStatusStr());
						if (this.ifFailFakeKey)
							this.setFakeKey(keyInfo);
					}
					break;

					case 5:
					{
						getLogger().warn(FileChunk.toString(98-(59),"")+appInstance.getContextStr()+""+streamName+Base64.equals("",13-(-24))+response.getStatusStr());

						if (this.ifFailFakeKey)
							this.setFakeKey(keyInfo);
					}
					break;

					default:
					break;
				}

				if (ifNotifyLicense)
				{
					// Looks the stream up by name; if it is not currently present, the key is
					// still returned but no license is registered.
					IMediaStream mediaStream = appInstance.getStreams().getStream(streamName);
					if (mediaStream != null)
					{
						mediaStream.getStreams().addLicense(mediaStream, 9);
					}
				}

			}
		}
	}

	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		// Sizes are 16 bytes for the key ID, 16 for the content key and 8 for the checksum; each
		// call gives unrelated random values, so the player gets a new key every time.
		Random random = new SecureRandom();

		byte[] keyId       = new byte[16];
		byte[] contentKey  = new byte[16];
		byte[] checkSumKey = new byte[8];

		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checkSumKey);

		keyInfo.setKeyId(keyId);
		keyInfo.setContentKey(contentKey);
		keyInfo.setChecksum(checkSumKey);
		keyInfo.setLicenseURL(this.failLicenseURL);
	}

	// periodic work: trim the key cache
	public void doWork()
	{
		// Drops expired entries from the cache; keyCache exists only after onAppStart, so calling
		// this earlier would fail on a null field.
		this.keyCache.trim();
	}

	// clear the key cache
	public void clearKeyCache()
	{
		this.keyCache.clearCache();
	}


	public void onAppStop(IApplicationInstance appInstance)
	{
		if (this.worker != null)
		{
			// Clearing the field makes a second onAppStop call do nothing; the key cache is left
			// in place.
			this.worker.stopWorker();
			this.worker=null;
		}

	}



	// server availability check, currently always available
	public boolean isServerAvailable()
	{
		synchronized (this.lock)
		{

		}
		return true;
	}




	// just return lock object
	public Object getLock()
	{
		// The same object on every call, so all holders synchronize on one monitor.
		return this.lock;
	}

	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}

	public String getServerKey()
	{
		return serverKey;
	}

	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}

	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}

	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the live map; changes made through it are seen by every later copyEnvMap call.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}


	/**
	 * Null when a mapper class is configured, when its load failed, or when no map file property
	 * was set.
	 */
	public File getStreamMapFilePtr()
	{
		return streamMapFile;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	public void setStreamNameToKeyInfo(
			IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void addActionListener(String actionListenerClassName)
	{
		try
		{
			// The class is loaded by name and must have a public no-argument constructor and
			// implement IBuyDRMStreamActionNotify; otherwise the resulting exception is caught and
			// logged with the class name.
			Class clazz = Class.forName(actionListenerClassName);
			if (clazz !=null)
			{
				IBuyDRMStreamActionNotify streamNotify = (IBuyDRMStreamActionNotify)clazz.newInstance();
				if (streamNotify != null)
					addActionListener(streamNotify);

			}
			else
				getLogger().warn(Base64.equals("",37*45)+this.appInstance.getContextStr()+FileChunk.toString(171/36,"")+actionListenerClassName);

		}
		catch (Exception ex)
		{
			// Uses appInstance for the context string, so this overload is only usable after
			// onAppStart has set it.
			getLogger().error(FileChunk.toString(902/148,"")+this.appInstance.getContextStr()+FileChunk.toString(31-(-34),"")+actionListenerClassName+FileChunk.toString(52-(-31),"")+ex.toString());
		}
	}


	public void addActionListener(IBuyDRMStreamActionNotify streamNotify)
	{
		// Locking the set keeps adds and removes from clashing with the snapshot taken in the
		// notify methods.
		synchronized (this.actionNotifiers)
		{
			this.actionNotifiers.add(streamNotify);
		}
	}

	public void removeActionListener(IBuyDRMStreamActionNotify streamNotify)
	{
		synchronized (this.actionNotifiers)
		{
			this.actionNotifiers.remove(streamNotify);
		}
	}

	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, HTTPStreamerSessionSmoothStreamer httpSession, BuyDRMKeyInfo bdki)
	{
		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners during its callback without a concurrent-modification failure. A slow
		// listener also does not block other threads that register listeners.
		final List<IBuyDRMStreamActionNotify> actionList= new ArrayList<IBuyDRMStreamActionNotify>();

		synchronized (this.actionNotifiers)
		{
			actionList.addAll(this.actionNotifiers);
		}

		for(IBuyDRMStreamActionNotify listener: actionList)
		{
			try
			{
				// An exception from one listener is discarded so the remaining listeners are still
				// called and the key request goes on.
				listener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, bdki);
			}
			catch (Exception e)
			{

			}
		}
	}

	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo bdki)
	{
		// Same snapshot-then-call pattern as the on-demand notifier, applied to live stream key
		// events.
		final List<IBuyDRMStreamActionNotify> actionList= new ArrayList<IBuyDRMStreamActionNotify>();

		synchronized (this.actionNotifiers)
		{
			actionList.addAll(this.actionNotifiers);
		}

		for(IBuyDRMStreamActionNotify listener: actionList)
		{
			try
			{
				// Errors are swallowed here as well, so a failing listener never stops the live
				// key from being returned.
				listener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, bdki);
			}
			catch (Exception e)
			{

			}
		}
	}

}
