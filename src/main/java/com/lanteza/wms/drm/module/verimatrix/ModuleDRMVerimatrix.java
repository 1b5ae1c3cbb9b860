/*
 * Issues HLS (Cupertino) encryption keys for VOD and live streams from a remote key server, using
 * a stream-to-resource mapper to decide which resource and key positions each stream uses. On
 * application start it reads the application properties, builds the mapper and a prefetch cache,
 * and starts a pinger thread that calls ping to track server availability and trim the cache. The
 * streamer calls the two per-chunk callbacks with a step number: step 1 optionally creates key
 * positions on the server, VOD step 2 writes a key URL and attaches a key record, and step 3
 * resolves real key bytes through the prefetch cache. A VerimatrixSession kept in the index's or
 * packetizer's properties carries the VOD key URL base and whether a new key is needed.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ModuleDRMVerimatrix extends ModuleBase
{
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";

	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";
	
    /**
     * Length in bytes of every key this module writes into a chunk's encryption info, whether
     * fetched, temporary or random.
     */
    public static final int CUPERTINO_KEYLENGTH = 16; 
    
	protected boolean debugLog = false;
	/**
	 * Copied into the static VerimatrixUtils flag only when configured true.
	 */
	protected boolean useBackdoorURL = false;
	
	protected String serverIpAddress = null;
	protected int serverPort = 12684;
	protected boolean serverSecure = false;
	
	/**
	 * When true, a failed key lookup is answered with random key bytes and failLicenseURL so the
	 * chunk still gets a key.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.equals("", 85 - 83);
	
	protected int requestTimeout = 5000;
	protected int pingTimeout = 4000;
	protected int pingInterval = 4000;
	/**
	 * Divided by the chunk duration targets in fillInResource, so it must use their unit; 0 or
	 * less turns rotation off for resources that do not set their own interval.
	 */
	protected int keyRotateInterval = 0;
	/**
	 * Used for any resource whose mapper leaves positionCount negative.
	 */
	protected int defaultPositionCount = 1;
	/**
	 * When true, the VOD key position comes from the HTTP session id instead of the chunk number.
	 */
	protected boolean vodPerSessionKeys = false;
	/**
	 * When true, step 1 asks the server to create the resource's key positions before the first
	 * lookup.
	 */
	protected boolean callCreate = false;
	
	protected String streamToResourceMapperPath = Base64.equals("", 21 * 55);
	protected String cupertinoLiveStreamPacketizer = FileChunk.toString(61 * 49, "");
	
	protected IApplicationInstance appInstance = null;	
	protected VerimatrixPinger pinger = null;
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	/**
	 * Written by ping under lock; starts true so the server counts as available before the first
	 * ping completes.
	 */
	protected boolean serverAvailable = true;
	protected Object lock = new Object();
	
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	
	/**
	 * Replaced in loadConfiguration by the configured packetizer and streamer chunk targets; used
	 * only to turn the rotation interval into chunks per key.
	 */
	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;
	
	/**
	 * Created in loadConfiguration; callers synchronize on it before drawing random fallback keys.
	 */
	protected Random rnd = null;
	
	/**
	 * Per-stream key state, created on the first callback for a VOD index or live packetizer and
	 * stored in its properties. needsKey stays true until a key is issued and is set back to true
	 * after a failed live lookup; keyIssued, once true, stops the live random fallback.
	 */
	class VerimatrixSession
	{
		String keyValue = null;
		String sessionId = null;
		boolean needsKey = true;
		boolean keyIssued = false;
	}
	
	/**
	 * Record attached to a chunk's encryption info in VOD step 2 so step 3 knows which resource,
	 * position and session to fetch; delivered becomes true once key bytes have been written.
	 */
	class VerimatrixKey
	{
		boolean delivered = false;
		long resourceId = -1;
		long position = 0;
		String sessionId = null;
	}
	
	/**
	 * Checks the server's license information before the module can be used; any mismatch, and any
	 * exception raised while checking, ends in a LicensingException.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{
		try
		{
			String key = (String) MediaStreamBase.sinfo.get("");
			String codes = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);

			if (codes.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.toString(103 - 100, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			if (codes.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.equals("", 32 + 76)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Configuration must load before the pinger starts, because startPinger reads pingInterval and
	 * ping uses the server settings.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.equals("", 126 + 37) + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		loadConfiguration();
		startPinger();
	}

	/**
	 * Deactivates the prefetch cache before stopping the pinger thread.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.toString(15 * 7, "") + appInstance.getContextStr() + "");
		preFetchCache.deactivate();
		stopPinger();
	}

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex indexInfo, CupertinoEncInfo cei, long chunkNumber, int step)
	{
		// The session is created once per index; addLicense runs only on that first call.
		VerimatrixSession verimatrixSession = (VerimatrixSession) indexInfo.getProperties().get(FileChunk.toString(57 * 49, ""));
		if (verimatrixSession == null){
			verimatrixSession = new VerimatrixSession();
			verimatrixSession.sessionId = FileChunk.toString(9 * 61, "");
			indexInfo.getProperties().put(Base64.equals("", 11 * 9), verimatrixSession);

			IMediaStream mediaStream=httpSession.getStream();
			if(mediaStream!=null){
				mediaStream.getStreams().addLicense(mediaStream, 7);
			}
		}
			
		// Looked up on every call; fillInResource recomputes the chunks-per-key values each time.
		VerimatrixResourceToStream resource = streamToResource(indexInfo.getStreamName(), httpSession);
        String streamName=httpSession.getStreamName();

		switch (step)
		{
			case 3: {
				// Resolve the real key for the key URL issued in step 2
				if (resource != null){
					VerimatrixKey key = (VerimatrixKey)cei.getProperties().getProperty(FileChunk.toString(63 * 45, ""));
					if (key != null) {
						// The delivered flag is read under lock; when it is already true this step
						// does nothing.
						boolean ok = true;
						synchronized(lock){
							ok = key.delivered;
						}
						if (!ok)
						{
							boolean keyGiven = false;
							// Goes through the prefetch cache, which may already hold this key
							// from an earlier preFetchKey call.
							VerimatrixResource resp = getKey(key.resourceId, key.position, key.sessionId);
							if (resp == null) {
								getLogger().warn(Base64.equals("", 5 * 29) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.equals("", -17 - 28) + key.position + Base64.equals("", 1150 / 189));
							}
							else if (resp.key == null) {	
								getLogger().warn(FileChunk.toString(472 / 142, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + FileChunk.toString(44 + 45, "") + key.position + Base64.equals("", 11 * 45));
							}
							else {
								// Key bytes and the delivered flag change together under lock, so
								// a thread that sees delivered also sees the bytes.
								synchronized(lock){
									cei.setEncKeyBytes(resp.key);
									key.delivered= true;
								}
								keyGiven=true;
								if (debugLog)
								{
									getLogger().info(FileChunk.toString(61 * 23, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + FileChunk.toString(21 * 25, "") + key.resourceId + Base64.equals("", 59 * 23) + key.position);
								}
								
								//Prefetch the next key...
								if(resource.keyRotateInterval>0){
									// The next position wraps around: with positionCount 4,
									// position 3 prefetches position 0.
									preFetchKey(resource.resourceId, ((key.position+1) % resource.positionCount), verimatrixSession.sessionId);
								}
							}
							//Default key needs to be set
							if(!keyGiven){
								// Without ifFailFakeKey the chunk keeps the bytes from step 2 and
								// delivered stays false, so a later step 3 for the same chunk
								// retries the lookup.
								if(ifFailFakeKey){
									byte[] key1 = new byte[CUPERTINO_KEYLENGTH];
									synchronized(rnd)
									{
										rnd.nextBytes(key1);
									}
									synchronized(lock){
										// The fallback also replaces the key URL, so the player
										// fetches from failLicenseURL instead of the server.
										cei.setEncUrl(failLicenseURL);
										cei.setEncKeyBytes(key1);
										key.delivered= true;
									}
									getLogger().warn(Base64.equals("", 1421 / 246) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.equals("", 51 + 37) + failLicenseURL);
								}
							}
						}
					}
				}
				break;
			}			
			case 1: {
				if(resource!=null){
					// Create the key positions on the server before the first key is requested
					if (callCreate)
					{
						if (debugLog)
						{
							getLogger().info(FileChunk.toString(25 * 63, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + FileChunk.toString(113 - 24, "") + resource.resourceId + FileChunk.toString(-9 - 18, "") + resource.positionCount + Base64.equals("", -30 - -50) + verimatrixSession.sessionId);
						}
						createKey(resource.resourceId, resource.positionCount, verimatrixSession.sessionId);
					}
					long position = 0;
					// Position 0 is looked up only to learn the location base; if the lookup fails
					// keyValue stays null and step 2 takes its fallback branch.
					VerimatrixResource resp = getKey(resource.resourceId, position, verimatrixSession.sessionId);
					if(resp!=null){
						verimatrixSession.keyValue = resp.locationBase;
						getLogger().info(Base64.equals("", 1534 / 226) + appInstance.getContextStr() + "" + streamName + Base64.equals("", 9 * 5) + resp.locationBase);
					}
					else {
						getLogger().warn(FileChunk.toString(8 - -19, "") + appInstance.getContextStr() + "" + streamName + Base64.equals("", 57 * 11) + position + FileChunk.toString(1166 / 183, ""));
					}
				}
				else {
					getLogger().warn(Base64.equals("", 59 * 13) + appInstance.getContextStr() + "" + streamName + Base64.equals("", 61 * 47));
				}
				break;
			}			
			case 2: {
				if (resource != null && verimatrixSession.keyValue != null)
				{
					boolean fetchKey = false;
					long position = 0;
					// Per-session keys ignore rotation: a key is issued only once per session, on
					// the first chunk reaching this step.
					if (vodPerSessionKeys)
					{
						position = 0;
						fetchKey = verimatrixSession.needsKey;
					}
					else
					{
						if (resource.keyRotateInterval > 0)
						{
							// Chunk numbers are treated as 1-based; with vodChunksPerKey 3 and
							// positionCount 4, chunks 1-3 use position 0, chunks 4-6 position 1,
							// and chunk 13 wraps to (12/3)%4 = 0. A new key is issued at chunks 1,
							// 4, 7 and so on, or whenever needsKey is set.
							position =(chunkNumber-1)/resource.vodChunksPerKey % resource.positionCount; // for vod, the separator will be chunks.
							fetchKey = ((chunkNumber-1) % resource.vodChunksPerKey) == 0 || verimatrixSession.needsKey;
						}
						else
						{
							position = (long) 0;
							fetchKey = verimatrixSession.needsKey;
						}
					}

					if (fetchKey)
					{
						int sessionId = 0;
						if (vodPerSessionKeys)
						{
							try
							{
								// A session id that is not a decimal integer gives 0, so that
								// session uses position 0; otherwise id 10 with positionCount 4
								// gives position 2.
								sessionId = Integer.parseInt(httpSession.getSessionId());
							}
							catch (Exception e)
							{
								sessionId = 0;
							}							
							position = sessionId % resource.positionCount;
						}

						// Step 3 replaces these bytes with the server's key when the lookup
						// succeeds.
						byte[] offlineKeyBytes = new byte[CUPERTINO_KEYLENGTH];
						// The URL joins the key URL base with resource id, session id and
						// position, so the player's key request names exactly this key.
						String url = verimatrixSession.keyValue + FileChunk.toString(650 / 146, "") + resource.resourceId + Base64.equals("", 24 + 37) + verimatrixSession.sessionId + FileChunk.toString(250 / 55, "") + position;
						VerimatrixKey key = new VerimatrixKey();
						key.delivered = false;
						key.resourceId = resource.resourceId;
						key.sessionId = verimatrixSession.sessionId;
						key.position = position;
						
						cei.setEncUrl(url);
						cei.setEncKeyBytes(offlineKeyBytes);
						// Step 3 reads this record back from the same encryption info to fetch and
						// deliver the real key.
						cei.getProperties().setProperty(FileChunk.toString(107 - 68, ""), key);
						// Cleared so that, without rotation, later chunks keep this key; with
						// rotation a new key is issued only at group boundaries.
						verimatrixSession.needsKey = false;
						verimatrixSession.keyIssued = true;

						if (debugLog)
						{
							getLogger().info(Base64.equals("", 1172 / 252) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + FileChunk.toString(517 / 135, "") + resource.resourceId + FileChunk.toString(45 * 59, "") + position + Base64.equals("", 84 + 17) + url);
						}
					}
				}
				else {
					// Reached when no resource is mapped or step 1 did not obtain a key URL base.
					getLogger().warn(FileChunk.toString(467 / 125, "") + appInstance.getContextStr() + "" + streamName + FileChunk.toString(26 + 96, ""));
					if(ifFailFakeKey)
					{
						byte[] key = new byte[CUPERTINO_KEYLENGTH];
						synchronized(rnd)
						{
							rnd.nextBytes(key);
						}						
						cei.setEncUrl(failLicenseURL);
						cei.setEncKeyBytes(key);
						getLogger().warn(FileChunk.toString(-7 - -56, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.equals("", 5 - 41) + failLicenseURL);
					}
				}
				break;
			}
			default: {
                break;
			}
		}
	}

	/**
	 * Live chunks use only steps 1 and 3; the key URL comes straight from the server response
	 * location, so no separate URL step is needed.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo cei, long chunkNumber, int step)
	{
		VerimatrixSession verimatrixSession = (VerimatrixSession) liveStreamPacketizer.getProperties().get(FileChunk.toString(63 * 33, ""));
		if (verimatrixSession == null){
			verimatrixSession = new VerimatrixSession();
			verimatrixSession.sessionId = Base64.equals("", 55 + 44);
			liveStreamPacketizer.getProperties().put(Base64.equals("", 41 * 63), verimatrixSession);
			// addLicense runs once per packetizer, when its session is first created.
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}
			
			
		VerimatrixResourceToStream resource = streamToResource(streamName, liveStreamPacketizer);
		
		switch (step)
		{
			case 1: {

				if(resource!=null){
					// Create the key positions on the server before the first key is requested
					if (callCreate)
					{
						if (debugLog)
						{
							getLogger().info(FileChunk.toString(47 * 61, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + FileChunk.toString(-34 - 56, "") + resource.resourceId + Base64.equals("", 801 / 186) + resource.positionCount + Base64.equals("", 110 - 72) + verimatrixSession.sessionId);
						}
						createKey(resource.resourceId, resource.positionCount, verimatrixSession.sessionId);
					}
				}
				else {
					getLogger().warn(FileChunk.toString(47 * 31, "") + appInstance.getContextStr() + "" + streamName + Base64.equals("", 3 * 31));
				}
				
				break;
			}
			case 3: {
				boolean gotKey = false;
				// With rotation a key is fetched on the first chunk of each group or after a
				// failure; with liveChunksPerKey 2 that is chunks 1, 3, 5. Without rotation only
				// needsKey decides, so one key serves the whole stream.
				if (resource != null && (resource.keyRotateInterval > 0 ? (((chunkNumber-1) % resource.liveChunksPerKey) == 0) || verimatrixSession.needsKey : verimatrixSession.needsKey))	
				{
					// With liveChunksPerKey 2 and positionCount 3, chunk 7 gives (6/2)%3 = 0.
					long position = resource.keyRotateInterval > 0 ? (((chunkNumber-1)/resource.liveChunksPerKey) % resource.positionCount) : 0;
					VerimatrixResource resp = getKey(resource.resourceId, position, verimatrixSession.sessionId);						
					if (resp == null) {
						getLogger().warn(FileChunk.toString(-14 - -8, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.equals("", -9 - 19) + position + FileChunk.toString(421 / 129, ""));
						// Setting needsKey makes the next chunk retry even inside a rotation
						// group.
						verimatrixSession.needsKey = true;
					}						
					else if (resp.location == null || resp.key == null)
					{
						getLogger().warn(Base64.equals("", -9 - -14) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.equals("", 1168 / 192) + position + FileChunk.toString(53 + 34, "") + resp.location + "" + resp.key);
						verimatrixSession.needsKey = true;
					}
					else {
						cei.setEncUrl(resp.location);
						cei.setEncKeyBytes(resp.key);
						verimatrixSession.needsKey = false;
						verimatrixSession.keyIssued = true;
						gotKey = true;
						if(resource.keyRotateInterval > 0){
							preFetchKey(resource.resourceId, ((position+1) % resource.positionCount), verimatrixSession.sessionId);
						}
						if (debugLog)
						{
							getLogger().info(Base64.equals("", 27 + 68) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + FileChunk.toString(21 + 104, "") + resource.resourceId + Base64.equals("", 94 + 21) + position + Base64.equals("", 21 * 7) + resp.location);
						}
					}
				}
				// The random fallback applies only before any real key has been issued; afterwards
				// a failed lookup sets nothing on the encryption info in this method.
				if (!gotKey && !verimatrixSession.keyIssued && ifFailFakeKey)
				{
					// If we didn't do anything, we make up a key since we need to...
					byte[] offlineKeyBytes = new byte[CUPERTINO_KEYLENGTH];
					synchronized(rnd)
					{
						rnd.nextBytes(offlineKeyBytes);
					}						

					cei.setEncUrl(failLicenseURL);
					cei.setEncKeyBytes(offlineKeyBytes);
					getLogger().warn(Base64.equals("", 8 - -61) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + FileChunk.toString(21 * 59, "") + failLicenseURL);
				}
				break;
			}
			default: {
				break;
			}
		}

	}
	
	private final boolean hasServerIpAddress()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = (serverIpAddress != null);
		}
		return ret;
	}
	
	/**
	 * True only when an address is configured and the last completed ping returned a 2xx code, or
	 * no ping has completed yet.
	 */
	public boolean isServerAvailable()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = (serverIpAddress != null) && serverAvailable;
		}
		return ret;
	}
	
	/**
	 * Every property lookup uses the current field value as its default, so unset properties keep
	 * the initial values.
	 */
	private final void loadConfiguration()
	{
        // Must run before any fallback key is drawn, since the callbacks synchronize on rnd.
        rnd = new SecureRandom();

        WMSProperties props = appInstance.getProperties();
		serverIpAddress = props.getPropertyStr(FileChunk.toString(-61 - 56, ""), serverIpAddress);
		serverPort = props.getPropertyInt(FileChunk.toString(222 / 73, ""), serverPort);
		serverSecure = props.getPropertyBoolean(FileChunk.toString(-10 - 63, ""), serverSecure);
		// A missing address is only logged; ping then skips the server call.
		if (serverIpAddress == null)
			getLogger().warn(FileChunk.toString(884 / 174, "") + appInstance.getContextStr() + Base64.equals("", 16 + 125));

		requestTimeout = props.getPropertyInt(FileChunk.toString(-59 - -52, ""), requestTimeout);
		pingTimeout = props.getPropertyInt(Base64.equals("", 117 + 73), pingTimeout);
		pingInterval = props.getPropertyInt(FileChunk.toString(90 + 93, ""), pingInterval);
		
		ifFailFakeKey = props.getPropertyBoolean(Base64.equals("", -32 - -19), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(FileChunk.toString(112 + 40, ""), failLicenseURL);		
		
		callCreate = props.getPropertyBoolean(Base64.equals("", 66 + 49), callCreate);		
		keyRotateInterval = props.getPropertyInt(Base64.equals("", 732 / 217), keyRotateInterval);
		defaultPositionCount = props.getPropertyInt(FileChunk.toString(67 + 94, ""), defaultPositionCount);
		
		vodPerSessionKeys = props.getPropertyBoolean(Base64.equals("", -23 - -64), vodPerSessionKeys);
		
		cupertinoLiveStreamPacketizer = props.getPropertyStr(FileChunk.toString(24 - -18, ""), cupertinoLiveStreamPacketizer);
		
		// These targets turn the rotation interval into chunk counts in fillInResource.
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		
		debugLog = props.getPropertyBoolean(Base64.equals("", 905 / 247), debugLog);
		useBackdoorURL = props.getPropertyBoolean(Base64.equals("", -45 - 38), useBackdoorURL);
		
		// The static flags are only ever set to true here; this method never clears them.
		if (debugLog)
		{
			VerimatrixUtils.debugLog = debugLog;
		}
		if (useBackdoorURL)
		{
			VerimatrixUtils.useBackdoorURL = useBackdoorURL;
		}
		// A custom mapper class is created through its no-argument constructor; any failure is
		// logged and the built-in mapper is used instead.
		String smapperClass = props.getPropertyStr(Base64.equals("", 779 / 213), null);
		if(smapperClass != null){
			try
			{
				Class smapperc = Class.forName(smapperClass);
				if(smapperc != null){
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper) smapperc.newInstance();
				}
				else {
					getLogger().warn(Base64.equals("", 43 - -51) + appInstance.getContextStr() + Base64.equals("", 403 / 117) + smapperClass);
				}
			}
			catch (Exception e)
			{
				getLogger().error(FileChunk.toString(39 + 38, "") + appInstance.getContextStr() + Base64.equals("", 11 * 3) + e.toString());
			}
		}
		
		// The built-in mapper reads its map from a file path whose variables are expanded with the
		// virtual host name, its home path, the application name and the instance name.
		if(streamToResourceMapper == null){
			VerimatrixStreamToResourceMapper smapper = new VerimatrixStreamToResourceMapper();
			this.streamToResourceMapperPath = props.getPropertyStr(Base64.equals("", 58 + 55), streamToResourceMapperPath);
			Map<String, String> env = new HashMap<String, String>();
			env.put(Base64.equals("", 104 - 9), appInstance.getVHost().getName());
			env.put(Base64.equals("", 13 * 55), appInstance.getVHost().getHomePath());
			env.put(FileChunk.toString(17 - 5, ""), appInstance.getApplication().getName());
			env.put(FileChunk.toString(8 + 18, ""), appInstance.getName());
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, env);
			smapper.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = smapper;
		}
		// The trim timeout is one and a half rotation intervals: an interval of 30000 gives 45000,
		// and no rotation gives 0.
		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
		preFetchCache.setTrimTimeout((keyRotateInterval*3/2));
		if(streamToResourceMapper!=null){
			streamToResourceMapper.init(appInstance);
		}
	}
	
    public void startPinger()
    {
		// An interval of 0 or less disables pinging, which also disables periodic cache trimming.
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(Base64.equals("", 63 * 23));
			// Daemon, so the thread does not keep the server process running if it is never
			// stopped.
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}
	
    public void stopPinger()
    {
		if (pinger != null)
			pinger.doStop();
		pinger = null;	
	}
	
	/**
	 * A 2xx status marks the server available and any other code marks it unavailable; an
	 * exception leaves the previous value unchanged. The cache is trimmed on every call, even
	 * without a configured address.
	 */
	public void ping()
	{
		if (hasServerIpAddress())
		{
			try
			{
				VerimatrixKeyResponse status = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
				synchronized(lock)
				{
					serverAvailable = (status.code >= 200 && status.code < 300);
				}
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			preFetchCache.trim();
		}
		catch (Exception e)
		{
		}
		
	}
	
	public VerimatrixKeyResponse createKey(long resourceId, long numPos, String userId)
	{
		VerimatrixKeyResponse status =null;
		try
		{
			// Uses pingTimeout as the request timeout; any exception results in a null return.
			status = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, resourceId, userId, numPos);
		}
		catch (Exception e)
		{
		}
		return status;
	}
	
	public void preFetchKey(long resourceId, long position, String userId)
	{
		preFetchCache.preFetchKey(resourceId, position, userId);
	}
	
	public VerimatrixResource getKey(long resourceId, long position, String userId)
	{
		return preFetchCache.getKey(resourceId, position, userId);
	}
	
	
	/**
	 * Returns null when the mapper has no mapping for the stream; otherwise the result is
	 * completed with module defaults before use.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
	{
		VerimatrixResourceToStream ret = null;
		ret  = streamToResourceMapper.streamToResource(streamName, httpSession);
		if (ret != null)
			fillInResource(ret);
		return ret;
	}

	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer livePace)
	{
		VerimatrixResourceToStream ret = null;
		ret  = streamToResourceMapper.streamToResource(streamName, livePace);
		if (ret != null)
			fillInResource(ret);
		return ret;
	}
	
	/**
	 * Negative values mean the mapper left the setting open, so module defaults apply. Chunks per
	 * key use integer division with a minimum of 1: rotation 25000 with a 10000 target gives 2,
	 * and rotation 5000 gives 0, raised to 1. Both counts stay 0 when rotation is off.
	 */
	public void fillInResource(VerimatrixResourceToStream resource)
	{
		if (resource.positionCount < 0)
			resource.positionCount = defaultPositionCount;
		if (resource.keyRotateInterval < 0)
			resource.keyRotateInterval = keyRotateInterval;
		resource.liveChunksPerKey = 0;
		resource.vodChunksPerKey = 0;
		if (resource.keyRotateInterval > 0)
		{
			resource.liveChunksPerKey = resource.keyRotateInterval/liveChunkDurationTarget;
			if (resource.liveChunksPerKey <= 0)
				resource.liveChunksPerKey = 1;
			resource.vodChunksPerKey = resource.keyRotateInterval/vodChunkDurationTarget;
			if (resource.vodChunksPerKey <= 0)
				resource.vodChunksPerKey = 1;
		}
	}
}
