package com.lanteza.wms.server;

/**
 * A command of the command interface: whether it takes a request, and carrying it out into a response.
 */
public interface ICommandInterfaceCommand
{
	/**
	 * The handler calls invoke only on the first command of the name whose canHandle returns true.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage request);
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response);
}
