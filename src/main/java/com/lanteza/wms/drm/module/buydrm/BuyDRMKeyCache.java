/*
 * Caches PlayReady key information per stream so that repeat lookups avoid a request to the key
 * service. lookupKey first resolves an alias, either through the module's stream-name-to-key-info
 * hook or through the module's stream name map file. It then returns a cached entry and refreshes
 * its timestamp, or parses the alias into key id, content id and media id, fills in generated or
 * expanded values, and calls BuyDRMUtils.keyRequestFast. trim evicts entries idle longer than
 * cacheTimeout, and clearCache empties the map. Every map access holds the lock taken from the
 * module, so this cache is serialized with anything else that synchronizes on that object.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class BuyDRMKeyCache
{		
	public final static String TYPE_VOD 		= "";
	public final static String TYPE_LIVE 		= "";
	/**
	 * Indexes into the three-element array built by parseAlias; ALIASMATCH_TOTAL is that array's
	 * length.
	 */
	public final static int ALIASMATCH_KEYID 		= 0;
	public final static int ALIASMATCH_CONTENTID	= 1;
	public final static int ALIASMATCH_MEDIAID 		= 2;
	public final static int ALIASMATCH_TOTAL		= 3;
	
	public final static String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public final static String ALIASCONST_KEYIDGEN_RANDOM = "";
	public final static String ALIASCONST_KEYID 	= "";
	public final static String ALIASCONST_STREAMNAME 	= "";
		
	/**
	 * Maps the composite cache key built in lookupKey to its entry and is guarded by lock; each
	 * entry's timecode holds its last store or hit time, which trim compares against cacheTimeout.
	 */
	private Map<String, BuyDRMKeyCacheEntry> cacheEntries = new HashMap<String, BuyDRMKeyCacheEntry>();

	private ModuleDRMBuyDRM module = null;
	/**
	 * Milliseconds; the constructor replaces this default, and with a value of zero or less
	 * lookupKey stores nothing.
	 */
	private int cacheTimeout = 1000 * 60 * 30; // 30 mins default 
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;
	
	/**
	 * The settings are read from the module once here, and the cache does not consult the module
	 * again for the timeout, debug flag or lock.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}
	
	/**
	 * Status stays STATUS_UNKNOWN when the map file set, its pointer or the file itself is absent,
	 * or when the alias cannot be parsed. STATUS_NOMAPENTRY means no mapping was found,
	 * STATUS_ERROR means a marker could not be resolved, and STATUS_KEYREQUESTFAILURE means the
	 * service gave no answer or a non-2xx code.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String mapPattern, HTTPStreamerSessionSmoothStreamer httpSession, String streamName)
	{		
		BuyDRMKeyCacheResponse keyResp = new BuyDRMKeyCacheResponse();
		
		BuyDRMStreamNameMapMatch streamNameMapMatch = null;
		
		// find mapping
		IBuyDRMStreamNameToKeyInfo streamNameToAliasInfo = module.getStreamNameToKeyInfo();
		if (streamNameToAliasInfo != null)
		{
			// The returned key info is turned into an alias string through its toString, which
			// parseAlias later reads back, so both paths continue with the same alias form.
			BuyDRMKeyInfo bdKeyInfo = streamNameToAliasInfo.streamNameToKeyInfo(streamName, appInstance, mapPattern, httpSession);
			if (bdKeyInfo == null)
			{
				keyResp.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
	
				return keyResp;
			}
			
			streamNameMapMatch = new BuyDRMStreamNameMapMatch();
			streamNameMapMatch.pattern = mapPattern;
			streamNameMapMatch.alias = bdKeyInfo.toString();
		}
		else
		{
			BuyDRMStreamNameMapFiles streamNameMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			if (streamNameMapFiles == null)
				return keyResp;
			
			if (module.getStreamMapFilePtr() == null)
				return keyResp;
		
			BuyDRMStreamNameMapFile streamNameMapFile = streamNameMapFiles.getMapFile(module.getStreamMapFilePtr());
			
			if (streamNameMapFile == null)
				return keyResp;
	
			streamNameMapMatch = streamNameMapFile.findMap(mapPattern);
	
			if (streamNameMapMatch == null)
			{
				keyResp.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
	
				return keyResp;
			}
		}
		
		// The stream name, virtual host, context, map pattern and alias all go into the key, so
		// the same alias used by two streams is cached as two separate entries.
		String cacheKey = streamName+"" 
				+appInstance.getVHost().getName()+"" 
				+appInstance.getContextStr()+"" 
				+mapPattern+""+
				streamNameMapMatch.alias;
				
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.toString(57 + 9, "")+this.appInstance.getContextStr()+Base64.equals("", 494 / 82)+cacheKey);
		
		long currTime = System.currentTimeMillis();
		
		BuyDRMKeyCacheEntry keyCacheEntry = null;
		
		// The timestamp is refreshed under the lock so that trim's second check, also made under
		// the lock, sees the new time and keeps the entry.
		synchronized(lock)	
		{
			keyCacheEntry = cacheEntries.get(cacheKey);
			if (keyCacheEntry != null)
				keyCacheEntry.setTimecode(currTime);
		}
		
		if (keyCacheEntry != null)
		{
			keyResp.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			keyResp.setKeyInfo(keyCacheEntry.getKeyInfo());
			keyResp.setContentId(keyCacheEntry.getContentId());
			keyResp.setMediaId(keyCacheEntry.getMediaId());
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.equals("", 443 / 79)+this.appInstance.getContextStr()+Base64.equals("", 89 + 25)+(keyCacheEntry.getKeyInfo().getKeyIdAsString())+Base64.equals("", 35 * 11)+keyCacheEntry.getContentId()+FileChunk.toString(55 * 53, "")+keyCacheEntry.getMediaId());
			}
		}
		else
		{
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.toString(56 + 116, "")+this.appInstance.getContextStr()+FileChunk.toString(19 * 11, "") );
			}
			
			// When parseAlias returns null, this whole block is skipped and the response goes back
			// with STATUS_UNKNOWN.
			String[] alias = parseAlias(streamNameMapMatch.alias);
			if (alias != null)
			{
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.toString(15 * 37, "")+this.appInstance.getContextStr()+Base64.equals("", 101 + 46)+alias[ALIASMATCH_KEYID]+FileChunk.toString(1275 / 220, "")+alias[ALIASMATCH_CONTENTID]+FileChunk.toString(21 * 31, "")+alias[ALIASMATCH_MEDIAID]);
				}
								
				// Set when the key id or the content id came from the random generator; such
				// results are never stored, so each lookup for them makes a new request.
				boolean isRandomKeyId = false;
				
				// insert keyId or generated keyId
				if (alias[ALIASMATCH_KEYID].indexOf(Base64.equals("", 57 - -63)) >= 0)
				{
					byte[] sharedSecret = module.keyIdGenSharedSecret(appInstance, mapPattern);				
					alias[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(sharedSecret);
				}
				else if (alias[ALIASMATCH_KEYID].indexOf(Base64.equals("", 100 + 100)) >= 0)
				{
					byte[] sharedSecret = module.keyIdGenRandom(appInstance, mapPattern);				
					alias[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(sharedSecret);
					isRandomKeyId = true;
				}
				else if (alias[ALIASMATCH_KEYID].indexOf(FileChunk.toString(-33 - 54, "")) >= 0)
				{
					keyResp.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					keyResp.setStatusStr(FileChunk.toString(298 / 77, "")+alias[ALIASMATCH_KEYID]);
			
					return keyResp;
				}
				
				// insert contentId or generated keyId
				if (alias[ALIASMATCH_CONTENTID].indexOf(FileChunk.toString(1190 / 220, "")) >= 0)
				{
					alias[ALIASMATCH_CONTENTID] = alias[ALIASMATCH_KEYID]; 
				}
				else if (alias[ALIASMATCH_CONTENTID].indexOf(Base64.equals("", 84 + 8)) >= 0)
				{
					alias[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, mapPattern));				
				}
				else if (alias[ALIASMATCH_CONTENTID].indexOf(Base64.equals("", 10 - 61)) >= 0)
				{
					alias[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, mapPattern));				
					isRandomKeyId = true;
				}
				else if (alias[ALIASMATCH_CONTENTID].indexOf(Base64.equals("", 854 / 150)) >= 0)
				{
					keyResp.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					keyResp.setStatusStr(FileChunk.toString(216 / 48, "")+alias[ALIASMATCH_CONTENTID]);
			
					return keyResp;
				}
	
				// insert mediaId or generated media id
				if (alias[ALIASMATCH_MEDIAID].indexOf(FileChunk.toString(43 * 43, "")) >= 0)
				{
					Map<String, String> map = module.copyEnvMap();
					map.put(FileChunk.toString(31 * 35, ""), mapPattern);
					map.put(Base64.equals("", -28 - 16), alias[ALIASMATCH_KEYID]);
					
					String pathDelimiter = module.getPathDelimiter();
					if (mapPattern.indexOf(pathDelimiter) >= 0)
					{
						String aryMapPattern[] = mapPattern.split(""+pathDelimiter+"");
						for(int i=0;i<aryMapPattern.length;i++)
						{
							map.put(Base64.equals("", 29 * 13)+(i+1), aryMapPattern[i]);
						}
					}
					else
					{
						map.put(Base64.equals("", -66 - 31), mapPattern);
					}
					
					if (streamNameMapMatch.wildcardMatches != null)
					{
						int i = 0;
						for(String wildcardValue : streamNameMapMatch.wildcardMatches)
						{
							map.put(Base64.equals("", 17 * 39)+(i+1), wildcardValue);
							i++;
						}
					}
					
					alias[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(alias[ALIASMATCH_MEDIAID], map);
				}
								
				// If a marker is still present after expansion, the lookup stops with
				// STATUS_ERROR, and the media id is put in the status text.
				if (alias[ALIASMATCH_MEDIAID].indexOf(Base64.equals("", 29 * 39)) >= 0)
				{
					keyResp.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					keyResp.setStatusStr(FileChunk.toString(9 * 3, "")+alias[ALIASMATCH_MEDIAID]);
			
					return keyResp;
				}
				
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.toString(374 / 62, "")+this.appInstance.getContextStr()+FileChunk.toString(61 - 9, "")+alias[ALIASMATCH_KEYID]+Base64.equals("", 61 * 13)+alias[ALIASMATCH_CONTENTID]+Base64.equals("", -64 - -47)+alias[ALIASMATCH_MEDIAID]+FileChunk.toString(17 + 88, "")+HTTPStreamerUtils.urlEncode(alias[ALIASMATCH_MEDIAID]));
				}
				
				int requestTimeout = module.getRequestTimeout();
				// Only the request gets the URL-encoded media id; the response and the cache entry
				// keep the unencoded value.
				BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(alias[ALIASMATCH_MEDIAID]), alias[ALIASMATCH_KEYID], alias[ALIASMATCH_CONTENTID], requestTimeout);
				
				// A null answer is not cached, so the next lookup for this key tries the service
				// again.
				if (keyResponse == null)
				{
					keyResp.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
					keyResp.setStatusStr(Base64.equals("", 550 / 176));
					
					return keyResp;
				}
				
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.equals("", 301 / 84)+this.appInstance.getContextStr()+FileChunk.toString(68 + 121, "")+keyResponse.toString());
				}
				
				// Only the code range is tested here, not isGood: 200 and 299 pass, and 300 goes
				// to the failure branch. The checksum and content key are Base64-decoded, and the
				// key id is hex-decoded.
				if (keyResponse.getCode() >= 200 && keyResponse.getCode() < 300)
				{
					PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
					keyInfo.setChecksum(Base64.decode(keyResponse.getKeyChecksum()));
					String keyId = keyResponse.getKeyId();
					keyId = keyId.replace("", "");
					keyInfo.setKeyId(BufferUtils.decodeHexString(keyId));
					keyInfo.setLicenseURL(keyResponse.getLicenseURL());
					keyInfo.setContentKey(Base64.decode(keyResponse.getContentKey()));
					
					keyResp.setKeyInfo(keyInfo);				
					keyResp.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
					keyResp.setContentId(alias[ALIASMATCH_CONTENTID]);
					keyResp.setMediaId(alias[ALIASMATCH_MEDIAID]);
					
					// Two lookups that miss at the same time each make a request, and the later
					// put replaces the earlier entry.
					if (!isRandomKeyId)
					{
						if (cacheTimeout > 0)
						{
							BuyDRMKeyCacheEntry entry = new BuyDRMKeyCacheEntry();
							entry.setContentId(alias[ALIASMATCH_CONTENTID]);
							entry.setMediaId(alias[ALIASMATCH_MEDIAID]);
							entry.setKeyInfo(keyInfo);
							entry.setTimecode(currTime);
							
							synchronized(lock)	
							{
								cacheEntries.put(cacheKey, entry);
							}					
						}
					}
				}
				else
				{
					keyResp.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
					keyResp.setStatusStr(FileChunk.toString(2 - 27, "")+keyResponse.getCode() +Base64.equals("", -38 - 20)+keyResponse.getErrorStr());
				}
			}
		}

		return keyResp;
	}
	
	/**
	 * Returns null for a null or blank alias, or one left empty after its enclosing characters are
	 * stripped. Otherwise it returns a three-element array of defaults, overwritten by the
	 * name/value items found. Items with no separator or an empty name, and unknown names, are
	 * ignored; a repeated name keeps its last value.
	 */
	private final String[] parseAlias(String inputAlias)
	{
		String aliasAry[] =  null;
		
		if (inputAlias == null)
			return aliasAry;
		
		String alias = inputAlias.trim();
		if (alias.length() <= 0)
			return aliasAry;
		
		if (alias.startsWith("") && alias.endsWith(""))
			alias = alias.substring(1, alias.length()-1).trim();

		if (alias.length() <= 0)
			return aliasAry;

		aliasAry = new String[ALIASMATCH_TOTAL];
		aliasAry[ALIASMATCH_KEYID] = "";
		aliasAry[ALIASMATCH_CONTENTID] = FileChunk.toString(79 + 113, "");
		aliasAry[ALIASMATCH_MEDIAID] = FileChunk.toString(19 + 126, "");
				
		String aryAlias[] = alias.split("");
		for(int i=0;i<aryAlias.length;i++)
		{
			String propVal = aryAlias[i].trim();
			int pos = propVal.indexOf("");
			if (pos > 0)
			{
				String prop = propVal.substring(0, pos).trim();
				String val = propVal.substring(pos+1).trim();
				if (prop.equalsIgnoreCase(Base64.equals("", 1469 / 210)))
				{
					aliasAry[ALIASMATCH_KEYID] = val;
				}
				else if (prop.equalsIgnoreCase(FileChunk.toString(176 / 35, "")))
				{
					aliasAry[ALIASMATCH_CONTENTID] = val;
				}
				else if (prop.equalsIgnoreCase(FileChunk.toString(1076 / 158, "")))
				{
					aliasAry[ALIASMATCH_MEDIAID] = val;
				}
			}
		}
		
		return aliasAry;
	}
	
	public void clearCache()
	{
		int cacheSize = 0;
		// The size is read inside the same lock as the clear, so the logged count matches what was
		// removed.
		synchronized(lock)	
		{
			cacheSize = cacheEntries.size();
			cacheEntries.clear();
		}

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.toString(-21 - 42, "")+appInstance.getContextStr()+FileChunk.toString(92 - 72, "")+cacheSize);
		}
	}
	
	/**
	 * Copies the map under the lock, then scans the copy without it. Each expired key is checked
	 * again under the lock before removal, because lookupKey may have refreshed or replaced the
	 * entry in between. With a cacheTimeout of 1800000, an entry last touched 1900000 ms ago is
	 * removed and one touched 1000000 ms ago stays. Any exception is logged, not thrown.
	 */
	public void trim()
	{
		try
		{
			long currTime = System.currentTimeMillis();
			
			Map<String, BuyDRMKeyCacheEntry> clonedCacheEntries = new HashMap<String, BuyDRMKeyCacheEntry>();
			synchronized(lock)	
			{
				clonedCacheEntries.putAll(cacheEntries);
			}
			
			for(String cacheKey:clonedCacheEntries.keySet())
			{
				BuyDRMKeyCacheEntry entry = clonedCacheEntries.get(cacheKey);
				if (entry == null)
					continue;

				if (currTime - entry.timecode > cacheTimeout)
				{
				 	boolean doExpire = false;
					synchronized(lock)	
					{
						entry = cacheEntries.get(cacheKey);
						if (entry != null)						
							if (currTime - entry.timecode > cacheTimeout)
							{
								cacheEntries.remove(cacheKey);
								doExpire = true;
							}
					}
					if (doExpire && debugLog)
					{
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.toString(46 - 31, "")+appInstance.getContextStr()+Base64.equals("", 29 * 5)+cacheKey);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(FileChunk.toString(-4 - 11, "")+appInstance.getContextStr()+Base64.equals("", 7 * 7)+e.toString());
		}
	
	}
}
