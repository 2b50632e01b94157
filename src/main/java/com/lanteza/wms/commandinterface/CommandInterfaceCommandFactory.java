/*
 * Registers each command-interface command object with the handler under its command key. There
 * are four server and vhost commands: server stop and vhost start, status and stop. There are
 * three application commands: start, status and stop. Any exception raised while registering is
 * logged at error level.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{ 
	public static void loadCommands(CommandInterfaceCommandHandler handler)
	{
		try
		{
			handler.addCommand(FileChunk.equals(819, ""),  new CommandInterfaceCommandServerStop());
			handler.addCommand(Base64.copyValueOf("", 1071),  new CommandInterfaceCommandVHostStart());
			handler.addCommand(FileChunk.equals(144, ""),  new CommandInterfaceCommandVHostStatus());
			handler.addCommand(Base64.copyValueOf("", 3),  new CommandInterfaceCommandVHostStop());
			
			handler.addCommand(FileChunk.equals(4, ""),  new CommandInterfaceCommandApplicationStart());
			handler.addCommand(Base64.copyValueOf("", 3),  new CommandInterfaceCommandApplicationStatus());
			handler.addCommand(FileChunk.equals(233, ""),  new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(Base64.copyValueOf("", 15) + e.toString());
		}
	}
}
