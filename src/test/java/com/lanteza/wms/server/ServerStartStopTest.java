/*
 * Writes a minimal Server.xml, a VHosts.xml naming one vhost with apps as home and conf/started as
 * config, that vhost's own config and an apps/live folder, points Bootstrap at the temporary home
 * and starts the singleton Server. It checks that the vhost runs, lives under apps and lists live
 * as an application, then stops the server through its command handler and waits until both server
 * and vhost are down.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The server starts with a config made here, runs its virtual host and stops cleanly, and stops by the command interface's server stop. */
public class ServerStartStopTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File file, String text) throws Exception
	{
		// Creates conf and conf/started as needed before writing.
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	@Test
	public void serverStartsItsVHostsAndStops() throws Exception
	{
		File home = tmp.getRoot();
		write(new File(home, "conf/Server.xml"), "<Root><Server></Server></Root>");
		write(new File(home, "conf/VHosts.xml"), "<Root><VHosts><VHost><Name>started</Name><HomeDir>apps</HomeDir><ConfigDir>conf/started</ConfigDir></VHost></VHosts></Root>");
		write(new File(home, "conf/started/VHost.xml"), "<Root><VHost></VHost></Root>");
		new File(home, "apps/live").mkdirs();
		// HomeDir and ConfigDir in VHosts.xml are relative, and the home-path assertion shows them
		// resolved against this folder.
		Bootstrap.setServerHome(home.getPath());

		Server server = Server.getInstance();
		server.start(new File(home, "conf/Server.xml").getPath());
		assertTrue(server.isRunning());
		assertTrue(server.isVHostRunning("started"));
		IVHost vhost = VHostSingleton.getInstance("started");
		assertTrue(vhost.getHomePath().startsWith(new File(home, "apps").getPath()));
		assertTrue(vhost.getApplicationFolderNames().contains("live"));

		// the command interface's server stop, as the server's own command handler has it
		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		server.getCommandInterfaceCommandHandler().getCommand("", request).invoke(request, response);
		assertEquals(200, response.getResponseCode());
		server.waitForStop();
		assertFalse(server.isRunning());
		assertFalse(server.isVHostRunning("started"));
	}
}
