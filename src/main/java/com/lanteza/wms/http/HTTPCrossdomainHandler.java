/*
 * Serves one cached policy file per handler instance. Each request resolves the path again.
 * readCrossdomain reloads the bytes only when nothing is cached yet, or when the resolved path or
 * the file's modification time differs from the cached one. The vhost comes from setVHost or,
 * failing that, from the first request.
 */
package com.lanteza.wms.http;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers a cross-domain policy request with the policy file of the virtual host (the path may use
 * ${com.lanteza.wms.context.VHost} and ${com.lanteza.wms.context.VHostConfigHome}); the file is read again
 * when it changes. No file gives 404.
 */
public class HTTPCrossdomainHandler
{
	public static final String PROPERTY_CROSSDOMAINPATH = "crossdomainPath";
	public static final String DEFAULT_CROSSDOMAINPATH = "${com.lanteza.wms.context.VHostConfigHome}/conf/crossdomain.xml";

	private IVHost vhost = null;
	private String crossdomainPath = DEFAULT_CROSSDOMAINPATH;
	private byte[] crossdomainBytes = null;
	private long crossdomainModified = -1;
	private String crossdomainFilePath = null;

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void setProperties(WMSProperties properties)
	{
		// The current path serves as the default, so a missing property leaves it unchanged.
		crossdomainPath = properties.getPropertyStr(PROPERTY_CROSSDOMAINPATH, crossdomainPath);
	}

	private final File getCrossdomainFile()
	{
		String path = crossdomainPath;
		// Without a vhost the path is used unexpanded.
		if (vhost != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put("com.lanteza.wms.context.VHost", vhost.getName());
			envMap.put("com.lanteza.wms.context.VHostConfigHome", vhost.getHomePath());
			path = SystemUtils.expandEnvironmentVariables(path, envMap);
		}
		return new File(path);
	}

	private final synchronized byte[] readCrossdomain()
	{
		File file = getCrossdomainFile();
		// A missing file gives null even when bytes are cached, so the request answers 404.
		if (!file.isFile())
			return null;
		if (crossdomainBytes == null || file.lastModified() != crossdomainModified || !file.getPath().equals(crossdomainFilePath))
		{
			InputStream in = null;
			try
			{
				// Sized from the file length at this moment; read may return fewer bytes per call,
				// hence the loop, which stops early if the file ends sooner.
				byte[] bytes = new byte[(int)file.length()];
				in = new FileInputStream(file);
				int pos = 0;
				while (pos < bytes.length)
				{
					int len = in.read(bytes, pos, bytes.length - pos);
					if (len < 0)
						break;
					pos += len;
				}
				// When the read fails these three fields keep their values, so the previously
				// cached bytes, or null, are returned.
				crossdomainBytes = bytes;
				crossdomainModified = file.lastModified();
				crossdomainFilePath = file.getPath();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error("HTTPCrossdomainHandler.readCrossdomain[" + file + "]: " + e.toString());
			}
			finally
			{
				try
				{
					if (in != null)
						in.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return crossdomainBytes;
	}

	public void handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (this.vhost == null)
			this.vhost = vhost;
		byte[] policy = readCrossdomain();
		try
		{
			// An empty file also gives 404.
			if (policy == null || policy.length == 0)
			{
				resp.setResponseCode(404);
				return;
			}
			resp.setHeader("Content-Type", "text/xml");
			resp.getOutputStream().write(policy);
		}
		catch (Exception e)
		{
			// Write errors are only logged; this code sets no response code for them.
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error("HTTPCrossdomainHandler.handleCrossdomainRequest: " + e.toString());
		}
	}
}
