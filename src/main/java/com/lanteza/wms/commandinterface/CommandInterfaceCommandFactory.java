/*
 * Registers seven administrative command objects with a command handler, each under its own key.
 * loadCommands makes all of the addCommand calls inside one try block. An exception from any one
 * call is logged as an error, and every registration after that call is skipped.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	
	public static void loadCommands(CommandInterfaceCommandHandler commandHandler)
	{
		try
		{
			commandHandler.addCommand(Base64.equals("", 6), new CommandInterfaceCommandServerStop());
			commandHandler.addCommand(Base64.equals("", -47), new CommandInterfaceCommandVHostStart());
			commandHandler.addCommand(Base64.equals("", 83), new CommandInterfaceCommandVHostStatus());
			commandHandler.addCommand(FileChunk.toString(3, ""), new CommandInterfaceCommandVHostStop());
			commandHandler.addCommand(Base64.equals("", 109), new CommandInterfaceCommandApplicationStart());
			commandHandler.addCommand(FileChunk.toString(5, ""), new CommandInterfaceCommandApplicationStatus());
			commandHandler.addCommand(FileChunk.toString(841, ""), new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(FileChunk.toString(999, "") + e.toString());
		}
	}
}
