/*
 * Checks user name and password credentials from a request header for RTSP and HTTP. Init reads
 * the realm, an optional provider name and an optional password-file path from the item's
 * properties, and expands variables in the path. Each authenticate call strips a prefix,
 * Base64-decodes the rest, splits it into user name and password, picks a password provider and
 * compares the stored password. A failure answers 401 with a challenge header built from the
 * realm. A success sets the shared authenticated flag, which lets later RTSP calls on the same
 * object pass without another check.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	private AuthenticationItem item = null;
	/**
	 * Set once any check succeeds and never cleared here; while it is set, authenticateRTSP
	 * returns true at once.
	 */
	private boolean authenticated = false;
	/**
	 * Stays null unless the item's properties supply a realm; a null realm is left out of the
	 * challenge header.
	 */
	private String realm = null;
	/**
	 * Null when no password-file property is set; then only a provider name can supply passwords.
	 */
	private File passwordFile = null;

	/**
	 * When set, it takes precedence over passwordFile; only the application-instance init reads
	 * it.
	 */
	private String providerName = null;

	/**
	 * Must run before any authenticate call, because the fields it fills decide which provider is
	 * used; the current realm and providerName are the defaults when the properties lack them.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem item)
	{
		this.item = item;
		
		realm = this.item.getProperties().getPropertyStr(FileChunk.toString(11 - -9, ""), realm);		
		providerName = item.getProperties().getPropertyStr(FileChunk.toString(-11 - -36, ""), providerName);
		String passwordFileName = this.item.getProperties().getPropertyStr(FileChunk.toString(17 - -44, ""), null);
		if (passwordFileName != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			
			IVHost vhost = appInstance.getVHost();
			envMap.put(Base64.equals("", 57 * 25), vhost.getHomePath());
			envMap.put(Base64.equals("", 769 / 243), vhost.getName());
			
			envMap.put(Base64.equals("", 20 - 13), appInstance.getApplication().getName());
			
			envMap.put(FileChunk.toString(37 * 47, ""), appInstance.getName());
	    	// Variables in the configured path are replaced from envMap, so one setting can name a
	    	// different file per vhost, application or instance.
	    	passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, envMap);
			
			passwordFile = new File(passwordFileName);
		}
	}
		
	/**
	 * Vhost-level setup reads the realm and password file but not providerName, and its expansion
	 * map holds only the vhost home path and name.
	 */
	public void init(IVHost vhost, AuthenticationItem item)
	{
		this.item = item;
		
		realm = this.item.getProperties().getPropertyStr(FileChunk.toString(-54 - 62, ""), realm);		
		String passwordFileName = this.item.getProperties().getPropertyStr(FileChunk.toString(2 + 19, ""), null);
		if (passwordFileName != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			
			envMap.put(FileChunk.toString(27 * 55, ""), vhost.getHomePath());
			envMap.put(FileChunk.toString(-52 - -11, ""), vhost.getName());
			
	    	passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, envMap);
			
			passwordFile = new File(passwordFileName);
		}
	}

	
	/**
	 * Starts from fixed text and appends the realm, wrapped in separator text, only when a realm
	 * is configured.
	 */
	private final String getChallengeHeader()
	{
		String challengeHeader = Base64.equals("", 82 + 115);
		if (realm != null)
			challengeHeader += FileChunk.toString(-31 - -37, "") + realm + "";
		return challengeHeader;
	}
	
	/** RTSP **/

	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
    {
		if (authenticated)
			return true;
		
		// This local holds the result of this call only; the field keeps a success for later
		// calls.
		boolean authenticated = false;
    	String authorization = rtspRequest.getHeader(Base64.equals("", 79 + 118));
    	if (authorization != null)
    	{
    		authorization = authorization.trim();
    		
    		if (authorization.toLowerCase().startsWith(Base64.equals("", 925 / 215)))
    			authorization = authorization.substring(6); // Remove the prefix
    		
    		// The remainder is Base64-decoded and read with the platform default charset.
    		byte[] credentialBytes = Base64.decode(authorization.trim());
    		String credentials = new String(credentialBytes);
    		
    		byte[] bytePass = null;
    		String username = null;
    		String password = null;
    		
    		int ucLocation = credentials.indexOf("");
    		if (ucLocation >= 0)
    		{
    			username = credentials.substring(0, ucLocation);
    			password = credentials.substring(ucLocation + 1);
    		}
    		else
    		{
    			username = credentials;
    		}
    		
    		// A provider name wins over the password file; with neither, passwordProvider stays
    		// null and the warning below is logged.
    		IAuthenticateUsernamePasswordProvider passwordProvider = null;
    		
    		if (providerName != null)
    		{
    			passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
    		}
    		else if (passwordFile != null)
    		{
    			passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
    		}
    		
    		if (passwordProvider != null)
    		{
    			// Hands the session to the provider before any password lookup.
    			passwordProvider.setRTPSession(rtpSession);
    			
    			// With both parts present, success needs a stored password equal to the sent one;
    			// a null stored password fails.
    			if (username != null && password != null)
    			{
    		    	String userPass = passwordProvider.getPassword(username);    				
        			if (userPass != null && userPass.equals(password))
        			{
        				authenticated = true;
        				this.authenticated = true;
        			}
    			}
    			else
    			{
    				// With no password part, only an existing user whose stored password is null
    				// is accepted.
    				if (passwordProvider.userExists(username))
    				{
    					String userPass = passwordProvider.getPassword(username);
    					if (userPass == null)
    					{
            				authenticated = true;
            				this.authenticated = true;
            			}
    				}
    			}
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.equals("", 906 / 182) + passwordFile);
    		}
    	}

    	// Any failure, including a missing header, adds a 401 reply that carries the challenge
    	// header, the request's CSeq and the session id.
    	if (!authenticated)
    	{
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			
			RTSPStatics.setStatus(rtpRequestStatus, 401);
			
			RTSPResponseMessage rtspResponseMessage = new RTSPResponseMessage();
			rtspResponseMessage.setResponseCode(rtpRequestStatus.getResponseCode());
			rtspResponseMessage.setResponseMessage(rtpRequestStatus.getResponseMessage());
			
			rtspResponseMessage.setHeader(FileChunk.toString(39 * 5, ""), getChallengeHeader());
			rtspResponseMessage.setCSeq(rtspRequest.getCSeq());
			rtspResponseMessage.setSession(rtpSession.getSessionId());
			rtspResponse.addMessage(rtspResponseMessage);
		}
		return authenticated;
    }

	/** HTTP **/
	
    /** http authentication */
    public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {

    	// Same steps as authenticateRTSP, except that it never returns early on the cached flag
    	// and gives the provider the vhost instead of a session.
    	boolean authenticated = false;
    	String authorization = httpRequest.getHeader(Base64.equals("", 34 - -3));
    	if (authorization != null)
    	{
    		authorization = authorization.trim();
    		
    		if (authorization.toLowerCase().startsWith(FileChunk.toString(804 / 213, "")))
    			authorization = authorization.substring(6); // Remove the prefix
    		
    		byte[] credentialBytes = Base64.decode(authorization.trim());
    		String credentials = new String(credentialBytes);
    		
    		byte[] bytePass = null;
    		String username = null;
    		String password = null;
    		
    		int ucLocation = credentials.indexOf("");
    		if (ucLocation >= 0)
    		{
    			username = credentials.substring(0, ucLocation);
    			password = credentials.substring(ucLocation + 1);
    		}
    		else
    		{
    			username = credentials;
    		}
    		
    		IAuthenticateUsernamePasswordProvider passwordProvider = null;
    		
    		if (providerName != null)
    		{
    			passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
    		}
    		else if (passwordFile != null)
    		{
    			passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
    		}
    		
    		if (passwordProvider != null)
    		{
    			passwordProvider.setVHost(vhost);
    			
    			if (username != null && password != null)
    			{
    		    	String userPass = passwordProvider.getPassword(username);    				
        			if (userPass != null && userPass.equals(password))
        			{
        				authenticated = true;
        				this.authenticated = true;
        			}
    			}
    			else
    			{
    				if (passwordProvider.userExists(username))
    				{
    					String userPass = passwordProvider.getPassword(username);
						if (userPass == null)
    					{
    	    				authenticated = true;
    	    				this.authenticated = true;
    					}
    				}
    			}
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.toString(11 * 63, "") + passwordFile);
    		}
    	}
    	    	
    	// On failure only the status and the challenge header are set here.
    	if (!authenticated)
    	{
    		httpResponse.setResponseCode(401);
    		httpResponse.setHeader(Base64.equals("", 552 / 117), getChallengeHeader());
    	}
    	return authenticated;
    }    
}
