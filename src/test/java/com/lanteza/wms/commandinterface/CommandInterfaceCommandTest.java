/*
 * Runs command interface commands through a CommandInterfaceCommandHandler against a server home
 * in a fresh temporary folder. Each test calls writeVHosts first: it writes conf/VHosts.xml with a
 * single vhost named one into that folder and points Bootstrap at it.
 */
package com.lanteza.wms.commandinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Command interface commands answered through the command handler, on the server's virtual host list. */
public class CommandInterfaceCommandTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void writeVHosts() throws Exception
	{
		File home = tmp.getRoot();
		File conf = new File(home, "conf");
		conf.mkdirs();
		FileWriter out = new FileWriter(new File(conf, "VHosts.xml"));
		out.write("<Root><VHosts><VHost><Name>one</Name><HomeDir>apps</HomeDir><ConfigDir>conf</ConfigDir></VHost></VHosts></Root>");
		out.close();
		Bootstrap.setServerHome(home.getPath());
	}

	@Test
	public void vhostStartWithoutAVHostIsABadRequest() throws Exception
	{
		writeVHosts();
		CommandInterfaceCommandHandler handler = new CommandInterfaceCommandHandler();
		// Registered here by class name and in the other test by instance, so both forms of
		// addCommand are used.
		handler.addCommand("vhoststart", CommandInterfaceCommandVHostStart.class.getName());
		// Nothing is set on the request, so the command gets no vhost to start and must answer 400
		// without starting one.
		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
		ICommandInterfaceCommand command = handler.getCommand("vhoststart", request);
		assertNotNull(command);

		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		command.invoke(request, response);
		assertEquals(400, response.getResponseCode());
		assertFalse(Server.getInstance().isVHostRunning("one"));
	}

	@Test
	public void applicationStartOfAnUnknownVHostIsNotFound() throws Exception
	{
		writeVHosts();
		// The server rereads its vhost list from the file just written before the command runs.
		Server.getInstance().reloadVHostConfig();
		CommandInterfaceCommandHandler handler = new CommandInterfaceCommandHandler();
		handler.addCommand("appstart", new CommandInterfaceCommandApplicationStart());
		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		handler.getCommand("appstart", request).invoke(request, response);
		// The empty request must give 404 here, unlike the 400 from vhoststart.
		assertEquals(404, response.getResponseCode());
	}
}
