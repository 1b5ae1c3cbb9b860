/*
 * Checks client credentials against a digest challenge for RTSP and HTTP provider requests,
 * issuing a fresh challenge and a 401 response whenever a check fails. Both authenticate methods
 * parse the key=value pairs of a request header, pick a username/password provider, look up the
 * stored password and compare an MD5 digest built by MD5DigestUtils with the client's response.
 * RTSP requests must carry the nonce kept in the single nonce field, which the latest challenge
 * overwrites. HTTP requests must carry a nonce that is still in the sessions map. Each HTTP call
 * can hand run() to the vhost thread pool so that idle sessions get removed.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * 10 * 60000 = 600000 ms, so a session untouched for more than ten minutes counts as timed out
	 * and run() removes it.
	 */
	public static final int HTTPPROVIDERTIMEOUT = 10 * 60000;
	/**
	 * Minimum gap of 5000 ms between two cleanup runs that scheduleCleanup submits.
	 */
	public static final int TRIMTIME = 5000;
	public static final String NOUNCEKEY = "";
	
	private AuthenticationItem authenticationItem = null;
	/**
	 * Once set, authenticateRTSP returns true at once for every later request on this instance
	 * without reading its header.
	 */
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * Nonce from the most recent buildChallenge call; an RTSP response only passes when its nonce
	 * equals this exact value.
	 */
	private String nonce = null;
    /**
     * Pending HTTP challenges keyed by their nonce; every access locks the map itself, because
     * run() works on it from a pool thread.
     */
    private Map<String, HTTPProviderSessions> sessions = new HashMap<String, HTTPProviderSessions>();
    /**
     * -1 means scheduleCleanup has not been called yet, so its first call only records the time.
     */
    private long lastCleanupTime = -1;
    
    private String  providerClass = null;
	public AuthenticateDigest()
	{
	}
	
	@Override
	public void init(IApplicationInstance appInstance, AuthenticationItem auth)
	{
		this.authenticationItem = auth;
		// The value already in the field serves as the default, so an absent property leaves realm
		// null.
		realm = authenticationItem.getProperties().getPropertyStr(Base64.equals("", -10 - -56), realm);
		// Only this init reads providerClass; after the vhost init it stays null, and the password
		// file is then the only source of passwords.
		providerClass = authenticationItem.getProperties().getPropertyStr(FileChunk.toString(751 / 202, ""), providerClass);
		
		String pwFilePath = authenticationItem.getProperties().getPropertyStr(FileChunk.toString(23 - 60, ""), null);
		// The configured path may hold variables, which are expanded from vhost, application and
		// instance names before the File is built.
		if (pwFilePath != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			envMap.put(Base64.equals("", 799 / 188), vhost.getName());
			envMap.put(Base64.equals("", -29 - 16), vhost.getHomePath());
			envMap.put(FileChunk.toString(1316 / 204, ""), appInstance.getApplication().getName());
			envMap.put(Base64.equals("", 485 / 112), appInstance.getName());
	        
			String pwFileName = SystemUtils.expandEnvironmentVariables(pwFilePath, envMap);
			passwordFile = new File(pwFileName);
		}
		
	}

	@Override
	public void init(IVHost vhost, AuthenticationItem auth)
	{
		this.authenticationItem = auth;
		realm = authenticationItem.getProperties().getPropertyStr(FileChunk.toString(16 - 42, ""), realm);
		
		String pwFilePath = authenticationItem.getProperties().getPropertyStr(Base64.equals("", 55 * 55), null);
		if (pwFilePath != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(FileChunk.toString(35 * 11, ""), vhost.getName());
			envMap.put(FileChunk.toString(37 + 3, ""), vhost.getHomePath());
	        
			String pwFileName = SystemUtils.expandEnvironmentVariables(pwFilePath, envMap);
			passwordFile = new File(pwFileName);
		}
	}

    /**
     * Builds the challenge header value: a fixed prefix, the realm part when a realm is
     * configured, then a new nonce that also replaces the nonce field.
     */
    private final String buildChallenge(String ipAddress)
    {
    	String buf = Base64.equals("", 503 / 72);
    	String challengeParams = "";
 
		if (realm != null)
 		{
 			if (challengeParams.length() > 0)
 				challengeParams += FileChunk.toString(101 + 41, "");
 			challengeParams += FileChunk.toString(50 - -20, "") + realm + "";
 		}
 
 		if (challengeParams.length() > 0)
 			challengeParams += Base64.equals("", 17 * 23);

		nonce = MD5DigestUtils.generateHash(ipAddress + "" + System.currentTimeMillis() + "" + Base64.equals("", 24 - 39));

 		challengeParams += FileChunk.toString(566 / 183, "") + nonce + "";
 		
 		buf += challengeParams;

    	return buf;
    }
 
    /**
     * Unquotes only when the value starts with a double quote; other values come back unchanged.
     */
    private final String unquoteDefault(String value) 
    {
		return unquote(value, false);
    }
 
    /**
     * With a leading quote or force, strips the first and last characters, so "\"abc\"" gives abc
     * and a forced abc gives b; values of two characters or fewer, including the empty string,
     * give an empty string.
     */
    private final String unquote(String value, boolean force) 
    {
		if (value.length()>0 && value.charAt(0) != '\"' && !force) 
			return value;

		if (value.length()>2) 
			return value.substring(1, value.length()-1);
		else
		    return new String();
    }

	/**
	 * Returns true once the client's digest response matches the stored password; otherwise adds a
	 * 401 response with a new challenge to responses and returns false.
	 */
	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages responses)
    {
		if (authenticated)
		{
			return true;
		}
		
		boolean authState = false;
		String digest = null;
		String correctPassword = null;

        String auth = req.getHeader(FileChunk.toString(15 * 57, ""));
        if (auth != null)
        {
        	String digestString = auth.trim();
            if (digestString.toLowerCase().startsWith(FileChunk.toString(1417 / 233, "")))
            	digestString = digestString.substring(7);
    		String pragmas[] = HTTPUtils.splitPragmas(digestString.trim());
            //parse the key=value pragmas of the digest string; a pragma without '=' ends parsing
    		String pUsername = null;
    		String pRealm = null;
    		String pNonce = null;
    		String pNonceCount = null;
    		String pClientNonce = null;
    		String pUri = null;
    		String pQualityOfProtection = null;
    		String pResponse = null;
    		String pMethod = null;
    		pMethod = req.getHeader(Base64.equals("", 11 * 43));
    		for (int i = 0; i < pragmas.length; i++) 
    		{
    			String pragma = pragmas[i];
    			if (pragma.length() == 0)
    				continue;
    			int equalPos = pragma.indexOf('=');
    			if (equalPos >= 0) 
    			{
    				String key = pragma.substring(0, equalPos).trim();
    				String value = pragma.substring(equalPos + 1).trim();
    				if (Base64.equals("", 19 * 61).equals(key)) 
    					pUsername = unquoteDefault(value);
    				if (Base64.equals("", 31 * 53).equals(key)) 
    					pRealm = unquote(value, true);
    				if (FileChunk.toString(-12 - -61, "").equals(key)) 
    					pNonce = unquoteDefault(value);
    				if (FileChunk.toString(90 - 12, "").equals(key))
    					pNonceCount = unquoteDefault(value);
    				if (Base64.equals("", 13 - -7).equals(key))
    					pClientNonce = unquoteDefault(value);
    				if (Base64.equals("", -51 - 18).equals(key))
    					pQualityOfProtection = unquoteDefault(value);
    				if (FileChunk.toString(997 / 160, "").equals(key)) 
    					pUri = unquoteDefault(value);
    				if (Base64.equals("", 57 * 25).equals(key)) 
    					pResponse = unquoteDefault(value);
    			}
    			else
    				break;
    		}

    		IAuthenticateUsernamePasswordProvider authProvider = null;
    		
            // A configured provider class takes precedence over the password file; with neither, a
            // warning is logged and the request fails.
            if(providerClass != null)
    		{
    			authProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClass);
    		}
    		else if(passwordFile != null)
    		{
    			authProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
    		}
    		
    		if(authProvider != null)
    		{
        		authProvider.setRTPSession(rtpSession);
                if(pMethod != null && pUri != null && pUsername != null) 
                {
                	correctPassword = authProvider.getPassword(pUsername);
                	if(correctPassword != null)
                	{
                    	// A configured realm overrides whatever realm the client sent; the
                    	// client's realm is used only when none is configured.
                    	String actualRealm = realm;
                    	if (actualRealm == null) 
                    		actualRealm = pRealm;
                    	if(actualRealm != null)
                    	{
                    		 //check that the registered nonce is the same as sent one
                            if(pNonce != null && nonce != null && pNonce.equals(nonce))
                            {
                                //computing the digest value
                            	String expectedResult = MD5DigestUtils.generateAuth(pMethod, pUri, pUsername, correctPassword, actualRealm, pNonce, pQualityOfProtection, pNonceCount, pClientNonce);
                                //checking the response
                                if(expectedResult != null && expectedResult.equals(pResponse))
                                    authState = true;
                            }
                    	}
            		}
                }
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.toString(5 * 27, "")+passwordFile);
    		}
        }
		// Failure path: the reply copies CSeq and session id from the request so the client can
		// match it, and its challenge carries a newly generated nonce.
		if(!authState)
	    {
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);

			RTSPResponseMessage resp = new RTSPResponseMessage();
			resp.setResponseCode(status.getResponseCode());
			resp.setResponseMessage(status.getResponseMessage());

			digest = buildChallenge(req.getWMSSessionInfo().getIpAddress());
			resp.setHeader(Base64.equals("", 18 + 96), digest);
			resp.setCSeq(req.getCSeq());
			resp.setSession(rtpSession.getSessionId());
			
			responses.addMessage(resp);

		}
		else
			authenticated = true;
			
		return authState;
    }

	/**
	 * Returns a pair: index 0 is the new nonce and index 1 is the full header value embedding it;
	 * the nonce is hashed from realm, current time and a fixed string.
	 */
	private final String[] createNonceChallenge()
    {
		String nonceChallenge[] = new String[2];
		nonceChallenge[1] = FileChunk.toString(57 * 37, "");
 
    	String challengeParams = "";
 
		if (realm != null)
 		{
 			if (challengeParams.length() > 0)
 				challengeParams += Base64.equals("", 47 * 49);
 			challengeParams += FileChunk.toString(13 * 37, "") + realm + "";
 		}

		nonceChallenge[0] = MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis() + "" + Base64.equals("", 1226 / 178));
		
 		if (challengeParams.length() > 0)
 			challengeParams += FileChunk.toString(494 / 115, "");

 		challengeParams += Base64.equals("", 1 + 6) + nonceChallenge[0] + "";
 		challengeParams += FileChunk.toString(9 - 19, "");
 		challengeParams += FileChunk.toString(1482 / 237, "");
 		
 		nonceChallenge[1] += challengeParams;

		return nonceChallenge;
    }

    /**
     * Submits run() to the vhost handler pool at most once per TRIMTIME; for example, calls at 0,
     * 3000 and 6000 ms record the time, skip, then submit.
     */
    private final void scheduleCleanup(IVHost vHost)
    {
        long currentTime = System.currentTimeMillis();
        if(lastCleanupTime >= 0)
        {
            if(currentTime-lastCleanupTime > TRIMTIME)
            {
            	vHost.getHandlerThreadPool().execute(this);
                lastCleanupTime = currentTime;
            }
        }
        else
            lastCleanupTime = currentTime;
    }
    
    /**
     * Copies the keys under the lock and then checks each one again under the lock, so entries
     * added or removed in between are handled without holding the lock for the whole pass.
     */
    public void run()
    {
    	List<String> nonceList = new ArrayList<String>();
    	
    	synchronized(sessions) 
    	{
    		nonceList.addAll(sessions.keySet());
		}

        for(String nonce : nonceList)
        {
        	HTTPProviderSessions s = null;
        	
        	synchronized(sessions) 
        	{
                s = sessions.get(nonce);
                if(s == null)
                    continue;
                if(s.isTimeout())
                	sessions.remove(nonce);
        	}
        }
    }

	/**
	 * Same header parsing as the RTSP path, but the nonce must name a live entry in sessions, and
	 * each client-nonce/nonce-count pair is accepted once; a failure sets 401 and registers the
	 * nonce of a new challenge.
	 */
	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean authState = false;
		String correctPassword = null;

		scheduleCleanup(vhost);
		
        String auth = req.getHeader(FileChunk.toString(-44 - 29, ""));
        if (auth != null)
        {
        	String digestString = auth.trim();
            if (digestString.toLowerCase().startsWith(FileChunk.toString(59 * 51, "")))
            	digestString = digestString.substring(7);
    		String pragmas[] = HTTPUtils.splitPragmas(digestString.trim());
            //parse the key=value pragmas of the digest string; a pragma without '=' ends parsing
    		String pUsername = null;
    		String pRealm = null;
    		String pNonce = null;
    		String pNonceCount = null;
    		String pClientNonce = null;
    		String pUri = null;
    		String pQualityOfProtection = null;
    		String pResponse = null;
    		String pMethod = null;
    		pMethod = req.getHeader(FileChunk.toString(8 + 115, ""));
    		// The method is uppercased before it enters the digest, so its case in the request
    		// does not affect the hash.
    		if (pMethod != null)
    			pMethod = pMethod.toUpperCase();
    		for (int i = 0; i < pragmas.length; i++) 
    		{
    			String pragma = pragmas[i];
    			if (pragma.length() == 0)
    				continue;
    			int equalPos = pragma.indexOf('=');
    			if (equalPos >= 0) 
    			{
    				String key = pragma.substring(0, equalPos).trim();
    				String value = pragma.substring(equalPos + 1).trim();
    				if (FileChunk.toString(34 + 57, "").equals(key)) 
    					pUsername = unquoteDefault(value);
    				if (Base64.equals("", 893 / 221).equals(key)) 
    					pRealm = unquote(value, true);
    				if (FileChunk.toString(57 - 63, "").equals(key)) 
    					pNonce = unquoteDefault(value);
    				if (Base64.equals("", 47 - 5).equals(key))
    					pNonceCount = unquoteDefault(value);
    				if (FileChunk.toString(59 + 23, "").equals(key))
    					pClientNonce = unquoteDefault(value);
    				if (FileChunk.toString(735 / 181, "").equals(key))
    					pQualityOfProtection = unquoteDefault(value);
    				if (FileChunk.toString(-44 - -54, "").equals(key)) 
    					pUri = unquoteDefault(value);
    				if (Base64.equals("", 73 + 56).equals(key)) 
    					pResponse = unquoteDefault(value);
    			}
    			else
    				break;
    		}

    		IAuthenticateUsernamePasswordProvider authProvider = null;
    		
            if(providerClass != null)
    		{
    			authProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClass);
    		}
    		else if(passwordFile != null)
    		{
    			authProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
    		}
    		
    		if(authProvider != null)
    		{
        		authProvider.setVHost(vhost);
                if(pMethod != null && pUri != null && pUsername != null) 
                {
                	correctPassword = authProvider.getPassword(pUsername);
                	if(correctPassword != null)
                	{
                		String actualRealm = realm;
                    	
                    	if (actualRealm == null)
                    		actualRealm = pRealm;
                    	
                    	if(actualRealm != null && pNonce != null)
                    	{
                    		
                    		HTTPProviderSessions s = null;
                        	
                        	synchronized(sessions) 
                        	{
                                // Only the map lookup is locked; the session found is then
                                // touched, which resets its ten-minute timeout even if the digest
                                // later fails.
                                s = sessions.get(pNonce);
                        	}
 
                        	if(s != null)
                        	{
                        		s.touch();

                                //computing the digest value
                            	String expectedResult = MD5DigestUtils.generateAuthHTTP(pMethod, pUri, pUsername, correctPassword, actualRealm, pNonce, pQualityOfProtection, pNonceCount, pClientNonce);
                                //checking the response
                                if(expectedResult != null && expectedResult.equals(pResponse) && s.registerRequest(pClientNonce, pNonceCount))
                                {
                                    authState = true;
                                    s.setCNonce(pClientNonce);
                                }
                        	}
                    	}
            		}
                }
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.equals("", 328 / 80)+passwordFile);
    		}
        }

		if(!authState)
	    {
			resp.setResponseCode(401);
			
			String nonceChallenge[] = createNonceChallenge();
			resp.setHeader(Base64.equals("", 114 + 76), nonceChallenge[1]);
			
			synchronized(sessions) 
        	{
                // Each failed request adds one session under its new nonce; unused ones stay until
                // run() removes them after the timeout.
                sessions.put(nonceChallenge[0], new HTTPProviderSessions(nonceChallenge[0]));
        	}
		}

		return authState;
	}

	/**
	 * State for one issued nonce: last touch time for expiry, the last accepted client nonce, and
	 * the client-nonce:nonce-count pairs already accepted.
	 */
	class HTTPProviderSessions
	{
		long lastTouchTime = -1;
		
		String nonce = "";
		String cNonce = "";
		private final Set<String> usedRequests = new HashSet<String>();
		
		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			touch();
		}
		
		public void setCNonce(String cNonce)
		{
			this.cNonce = cNonce;
		}
		
		/**
		 * Returns false for a repeated pair: abc with 0000000A is stored as abc:0000000a, and a
		 * second request with it is refused; a missing nonce count always passes.
		 */
		public synchronized boolean registerRequest(String clientNonce, String nonceCount)
		{
			if (nonceCount == null)
				return true;
			return usedRequests.add(clientNonce + ":" + nonceCount.toLowerCase());
		}
		
		public void touch()
		{
			lastTouchTime = System.currentTimeMillis();
		}
		
		/**
		 * True when more than HTTPPROVIDERTIMEOUT ms have passed since the last touch, e.g. 600001
		 * ms after touch().
		 */
		public boolean isTimeout()
		{
			return ((System.currentTimeMillis() - lastTouchTime) > HTTPPROVIDERTIMEOUT);
		}
	}
}
