/*
 * Holds per-thread logging context, meaning the current client, application instance and vhost,
 * and caches a log-context string built from them. If the thread was built with a null vhost, the
 * vhost follows whichever client is set. A non-null application instance always replaces the
 * vhost. setClient and setAppInstance each drop the cached string, so getLogContext rebuilds it on
 * its next call. reset and clear empty the state between uses and reset the logger's MDC.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vHost = null;
	// true when no vhost was given, so the vhost follows the current client or app instance
	boolean ownsVHost = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(Runnable runnable, IVHost vHost) 
	{
		super(runnable);
		this.vHost = vHost;
		ownsVHost = this.vHost == null;
	}

	public VHostWorkerThread(IVHost vHost) 
	{
		super();
		this.vHost = vHost;
		ownsVHost = this.vHost == null;
	}
	
	@Override
	public IVHost getVHost() 
	{
		return vHost;
	}

	@Override
	public void reset()
	{
		// Going through setClient also drops the cached context, but unlike clear, reset keeps the
		// application instance.
		setClient(null);
		if (ownsVHost)
			vHost = null;
		WMSLoggerFactory.resetMDC();
	}

	@Override
	public void clear() 
	{
		logContext = null;
		client = null;
		appInstance = null;
		if (ownsVHost)
			vHost = null;
		WMSLoggerFactory.resetMDC();
	}

	@Override
	public void clearContext() 
	{
		logContext = null;
	}

	/**
	 * With a client set, the method first refreshes or clears logging values on the client, or on
	 * the stream's own client for one type. It then updates the logging duration at server, vhost,
	 * application-instance or client level, depending on updateType. Without a client, the
	 * application instance, or else the server, updates its duration.
	 */
	public void updateLoggingValues(String updateType, IMediaStream stream)
	{
		if (updateType.equals(FileChunk.toString(101, "6#5>,8")))
			Server.getInstance().updateLoggingDuration();
		
		if (client != null)
		{
			IClient c = null;
			if (updateType.equals(Base64.equals(":>9),#", -23)))
			{
				if (stream != null)
					c = stream.getClient();
				if (c == null)
					c = client;
			}
			
			if (updateType.equals(FileChunk.toString(1197, "~z}up\u007f")))
				((Client)c).updateLoggingValues();
			else if (updateType.equals(Base64.equals("gpedqvt", 52)))
				client.updateLoggingValues();
			else
				client.clearLoggingValues();
			
			if (updateType.equals(FileChunk.toString(4, "w`tqm{")))
				Server.getInstance().updateLoggingDuration();
			else if (updateType.equals(Base64.equals("`\u007fwjn", 22)))
				client.getVHost().updateLoggingDuration();
			else if (updateType.equals(FileChunk.toString(57, "xjkpt}~4(--"))
					|| updateType.equals(Base64.equals("9<.>\"1<00$", 493)))
			{
				if (client.getAppInstance() != null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if (updateType.equals(Base64.equals("ltsgbi", -97)))
				((Client)c).updateLoggingDuration();
			else if (updateType.equals(FileChunk.toString(105, ":/8?$!!")))
				client.updateLoggingDuration();
		}
		else if (appInstance != null)
			((ApplicationInstance)appInstance).updateLoggingDuration();
		else
			Server.getInstance().updateLoggingDuration();
	}
	
	public void setClient(Client client)
	{
		this.client = client;
		// A vhost passed to the constructor is never overwritten here.
		if (this.client != null && ownsVHost)
			vHost = this.client.getVHost();
		clearContext();
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		if (this.appInstance != null)
			vHost = this.appInstance.getVHost();
		clearContext();
	}

	public String getLogContext()
	{
		// The string is cached until the next setClient, setAppInstance or clear. The client's
		// application instance wins over the thread's own. For example, vhost "v1", application
		// "live" and instance "main" give "v1.live.main".
		if (logContext == null)
		{
			IApplicationInstance ai = null;
			if (client != null)
				ai = client.getAppInstance();
			else
				ai = appInstance;
			
			if (ai != null)
			{
				IVHost vhost = ai.getVHost();
				logContext = vhost.getName()+"."+ai.getApplication().getName()+"."+ai.getName();
			}
			else if (vHost != null)
				logContext = vHost.getName();
			else
				logContext = FileChunk.toString(3, "\\W`tqm{U");
		}
		return logContext;
	}
}
