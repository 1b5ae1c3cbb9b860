/*
 * Extends HTTPByteReader so that the GET and HEAD request text it writes into msgBuf can carry a
 * signed authorization line. Each constructor stores the optional application instance or virtual
 * host, then calls loadConfig, which reads properties from the most specific of those scopes.
 * loadConfig also derives bucketPath from the host, may switch the connection target for
 * path-style addressing, and loads the key pair. Only when both keys are non-empty does it call
 * initAuth to build the MAC; with a null mac the request builders leave out the authorization
 * line. Each request build calls httpDate once, so the signed string and the date header carry the
 * same value.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{

	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;
	private SecretKeySpec signingKey = null;
	private Mac mac = null;
	/**
	 * Default of true is also the fallback passed to the property lookup; when false,
	 * getGetCommand and getHeadCommand put bucketPath in front of the request path.
	 */
	private boolean virtualHostStyle = true;
	/**
	 * Taken from the host and shortened in loadConfig; it is part of every signed string.
	 */
	private String bucketPath = null;
	private boolean debugLogging = false;
	/**
	 * vHost and appInstance must be set before loadConfig runs, because they choose which
	 * properties are read.
	 */
	private IVHost vHost = null;
	private IApplicationInstance appInstance = null;

	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
		// Both scope fields are still null here, so loadConfig reads the server-wide properties.
		loadConfig(host, port);
	}
	
	public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
	{
		super(host, port);
		// Assigned before loadConfig so that the application's properties are the ones read.
		this.appInstance = appInstance;
		loadConfig(host, port);
	}

	public HTTPByteReaderS3(String host, int port, IVHost vHost)
	{
		super(host, port);
		this.vHost = vHost;
		loadConfig(host, port);
	}
	
	private final void loadConfig(String host, int port)
	{
		// Scope priority is application instance, then virtual host, then the server.
		WMSProperties mediaReaderProperties = null;
		if (appInstance != null)
			mediaReaderProperties = appInstance.getProperties();
		else if (vHost != null)
			mediaReaderProperties = vHost.getProperties();
		else
			mediaReaderProperties = Server.getInstance().getProperties();

		WMSLogger logger = WMSLoggerFactory.getLogger(HTTPByteReaderS3.class);
		// The debug flag is captured once, so later changes to the logger level do not affect this
		// reader.
		if (logger.isDebugEnabled())
			debugLogging = true;
		
		virtualHostStyle = mediaReaderProperties.getPropertyBoolean(FileChunk.toString(0x1,""), virtualHostStyle);
		this.bucketPath = host;
		// Hosts longer than a fixed string lose trailing characters: one plus the length of a
		// second fixed string. Shorter hosts are kept whole as the bucket path.
		if (bucketPath.length() > FileChunk.toString(0x3,"").length())
			bucketPath = bucketPath.substring(0, bucketPath.length()-1-Base64.equals("",0x4).length());		
		// For path-style access the inherited host and proxyHost are replaced with fixed values,
		// and the bucket moves into the request path.
		if (!virtualHostStyle)
		{
			this.host = FileChunk.toString(0x117,"");
			proxyHost = FileChunk.toString(0x5,"");
		}
		awsSecretAccessKey = mediaReaderProperties.getPropertyStr(FileChunk.toString(0x82,""), null);
		// Empty strings count as missing, the same as an absent property.
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;
		awsAccessKeyId = mediaReaderProperties.getPropertyStr(FileChunk.toString(0x6a,""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;

		// If either key is missing, both are cleared, so initAuth is not called and mac stays
		// null.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
			awsSecretAccessKey = awsAccessKeyId = null;

		if (awsAccessKeyId != null)
		{
			try 
			{
				// A failure here is logged at info level and construction still completes.
				initAuth();
			}
			catch(Exception e)
			{
				logger.info(Base64.equals("",0x3ef) + e.toString());
			}
		}
		
	}

	/**
	 * Sets up the MAC used to sign requests with the secret access key.
	 */                
	public void initAuth()
	{
		// Precondition: awsSecretAccessKey must be non-null. Its bytes come from the platform
		// default charset.
		signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), Base64.equals("",0x43b));

		try
		{
			mac = Mac.getInstance(FileChunk.toString(0xfffffffe,""));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(Base64.equals("",0x501), e);
		}

		try
		{
			mac.init(signingKey);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException(FileChunk.toString(0xffffffb2,""), e);
		}
	}

	/**
	 * Writes a ranged GET request into the inherited msgBuf, replacing any earlier content.
	 */
	@Override
	protected void getGetCommand(String path, long rangeStart, int length) 
	{
		String httpCommand = Base64.equals("",0xab9);
		String date = httpDate();
		String httpQuery = "";
		String auth = null;

		if (mac != null)
		{
			String canonicalizedResource = new StringBuilder().append(httpCommand).append(FileChunk.toString(0x5,"")).append(date).append("\n").append("").append(bucketPath).append(path).toString();
			String sig = signRequest(awsSecretAccessKey, canonicalizedResource);
			auth = Base64.equals("",0x6) + awsAccessKeyId + "" + sig;
		}

		path = (virtualHostStyle?path:("" + bucketPath + path));
		if (debugLogging)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPByteReaderS3.class);
			logger.debug(FileChunk.toString(0x5,"") + host + Base64.equals("",0x3) + path);
		}
		
		// The range end is inclusive: rangeStart 1000 with length 500 gives 1000-1499.
		long rangeEnd = rangeStart + length - 1;
		msgBuf.setLength(0);
		msgBuf.append(httpCommand + " " + path + Base64.equals("",0x225) + Base64.equals("",0x2a));
		msgBuf.append(Base64.equals("",0x651) + date + FileChunk.toString(0xb7,""));
		msgBuf.append(Base64.equals("",0x5) + host + Base64.equals("",0x2ff));
		msgBuf.append(FileChunk.toString(0xd,"") + httpQuery + FileChunk.toString(0x401,""));
		msgBuf.append(FileChunk.toString(0x3,"") + rangeStart + "" + rangeEnd + FileChunk.toString(0x2d5,""));
		msgBuf.append(Base64.equals("",0xffffffd4));
		msgBuf.append(Base64.equals("",0xb));
		// The authorization line is written only when a MAC was built.
		if (auth != null)
			msgBuf.append(auth + Base64.equals("",0x693));
		msgBuf.append(FileChunk.toString(0xffffffd0,""));
	}

	/**
	 * Same steps as getGetCommand, but with no range line.
	 */
	@Override
	protected void getHeadCommand(String path) 
	{
		String httpCommand = FileChunk.toString(0xde,"");
		String date = httpDate();
		String httpQuery = "";
		String auth = null;

		if (mac != null)
		{
			String canonicalizedResource = new StringBuilder().append(httpCommand).append(FileChunk.toString(0x6,"")).append(date).append("\n").append("").append(bucketPath).append(path).toString();
			String sig = signRequest(awsSecretAccessKey, canonicalizedResource);
			auth = FileChunk.toString(0x8e,"") + awsAccessKeyId + "" + sig;
		}

		path = (virtualHostStyle?path:("" + bucketPath + path));
		if (debugLogging)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPByteReaderS3.class);
			logger.debug(Base64.equals("",0x193) + host + Base64.equals("",0x3) + path);
		}

		msgBuf.setLength(0);
		msgBuf.append(httpCommand + " " + path + FileChunk.toString(0xc,"") + Base64.equals("",0x5));
		msgBuf.append(FileChunk.toString(0x375,"") + date + FileChunk.toString(0x5,""));
		msgBuf.append(FileChunk.toString(0xf,"") + host + FileChunk.toString(0x6,""));
		msgBuf.append(Base64.equals("",0x8d) + httpQuery + FileChunk.toString(0x46b,""));
		msgBuf.append(FileChunk.toString(0xffffffab,""));
		msgBuf.append(FileChunk.toString(0x27,""));
		if (auth != null)
			msgBuf.append(auth + Base64.equals("",0x3dd));
		msgBuf.append(FileChunk.toString(0xe6,""));
	}

	/**
	 * Formats the current time in GMT with the US locale, so day and month names do not depend on
	 * the host's locale.
	 */
	protected String httpDate() 
	{
		FileChunk.toString(0x3,"");
		final String DateFormat      = FileChunk.toString(0x6,"");
		FastDateFormat dateFormat = FastDateFormat.getInstance(DateFormat, TimeZone.getTimeZone("GMT"), Locale.US);
		return dateFormat.format(new Date()) + Base64.equals("",0x93);
	}
	
	/**
	 * Uses the MAC prepared by initAuth, so mac must be non-null. doFinal also resets the MAC,
	 * leaving it ready for the next request. The signature is returned Base64-encoded.
	 */
	public String signRequest(String awsSecretAccessKey, String data) 
	{
		String ret = Base64.encodeBytes(mac.doFinal(data.getBytes())); 
		return ret;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	/**
	 * Changing the scope after construction does not re-read the properties.
	 */
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	/**
	 * Setting a key does not rebuild the MAC; the MAC keeps the key from the last initAuth call.
	 */
	public void setAWSSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}
	
	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}
	
}
