package com.lanteza.wms.server;

/**
 * Use this class to add WMS shutdown logic to the system shutdown process.
 * 
 **/
public class ServerShutdownHook extends Thread
{
	IServer server = null;
	
	public ServerShutdownHook(IServer server)
	{
		super();
		this.server = server;
	}
	
	@Override
	public void run()
	{
		((Server)server).stopServer();
	}
}
