/*
 * Starts a vhost with "live" and "vod" application folders before each test and shuts it down
 * after. Its tests check application and instance lifecycles, idle shutdown by the watchdog, the
 * watchdog's behaviour when a pass throws, and creation of a vhost exactly once under concurrent
 * requests. They also check acceptor notifications when the server starts a vhost, refusal of
 * names that are not application folders, and how a stream name's extension prefix is split off.
 * Listeners are dynamic proxies that answer equals by identity and return null for every other
 * method.
 */
package com.lanteza.wms.vhost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.TestStubs;
import com.lanteza.wms.util.ModuleUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A virtual host started from a config made here: its application folders, an instance made on first use and shut down;
 * started by the server, its host ports are bound after its listeners' onVHostInit.
 */
public class VHostApplicationTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Replaced before each test by start and shut down after it by stop.
	 */
	private VHost vhost = null;

	@Before
	public void start() throws Exception
	{
		vhost = TestStubs.startVHost(tmp, "test", "live", "vod");
	}

	@After
	public void stop()
	{
		vhost.shutdown();
	}

	@Test
	public void applicationInstanceIsCreatedOnFirstUseAndShutDown()
	{
		// Both folders are listed, in this order.
		assertEquals(Arrays.asList("live", "vod"), vhost.getApplicationFolderNames());

		IApplication app = vhost.getApplication("live");
		assertNotNull(app);
		assertTrue(vhost.isApplicationLoaded("live"));
		assertFalse(app.isAppInstanceLoaded("first"));

		IApplicationInstance instance = app.getAppInstance("first");
		assertNotNull(instance);
		assertTrue(app.isAppInstanceLoaded("first"));
		// A second request returns the instance already loaded instead of making another.
		assertEquals(instance, app.getAppInstance("first"));

		ModuleUtils.addModuleToApp(instance, "core", ModuleCore.class.getName());
		assertTrue(instance.getModFunctions().exists("createStream"));
		// toString, a method every object has, is not reported as a module function.
		assertFalse(instance.getModFunctions().exists("toString"));

		app.shutdownAppInstance("first");
		assertFalse(app.isAppInstanceLoaded("first"));

		vhost.shutdownApplication("live");
		assertFalse(vhost.isApplicationLoaded("live"));
	}

	@Test
	public void idleApplicationInstanceIsShutDownByTheWatchdog() throws Exception
	{
		IApplication app = vhost.getApplication("vod");
		IApplicationInstance instance = app.getAppInstance("idle");
		// Paired with the 30 ms sleep below: after that sleep, a watchdog pass finds the instance
		// idle and unloads it.
		instance.setApplicationTimeout(10);

		Client client = (Client)vhost.getClient(-1, true);
		client.init(instance);
		assertEquals(1, instance.getClientCount());
		// A watchdog pass while a client is still connected leaves the instance loaded.
		vhost.doWatchdog();
		assertTrue(app.isAppInstanceLoaded("idle"));

		vhost.removeClient(client.getClientId());
		assertEquals(0, instance.getClientCount());
		Thread.sleep(30);
		vhost.doWatchdog();
		assertFalse(app.isAppInstanceLoaded("idle"));
	}

	@Test
	public void watchdogWaitsAfterAFailedPassAndStopsOnHalt() throws Exception
	{
		// Every watchdog pass on this vhost throws, so the test shows that the watchdog outlives
		// failed passes and still stops.
		VHost failing = new VHost("failing")
		{
			public void doWatchdog()
			{
				throw new IllegalStateException("failed pass");
			}
		};
		VHostWatchdog watchdog = new VHostWatchdog(failing, 50);
		// A daemon thread cannot keep the JVM alive if halt does not end it.
		watchdog.setDaemon(true);
		watchdog.start();
		Thread.sleep(200);
		watchdog.halt();
		watchdog.join(1000);
		// halt must end the thread within the one-second join.
		assertFalse(watchdog.isAlive());
		// No more than 10 runs in about 200 ms shows that a failed pass is not retried in a tight
		// loop. The run count goes into the failure message.
		assertTrue(String.valueOf(watchdog.getRunCount()), watchdog.getRunCount() <= 10);
	}

	@Test
	public void vhostAskedForByManyThreadsAtOnceIsCreatedOnce() throws Exception
	{
		final List<IVHost> created = Collections.synchronizedList(new ArrayList<IVHost>());
		// Records each vhost whose onVHostCreate fires. Answering equals by identity lets
		// removeApplicationListener find this same proxy later.
		IVHostNotify listener = (IVHostNotify)Proxy.newProxyInstance(IVHostNotify.class.getClassLoader(), new Class<?>[]{IVHostNotify.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("onVHostCreate"))
					created.add((IVHost)args[0]);
				return method.getName().equals("equals") ? proxy == args[0] : null;
			}
		});
		VHostSingleton.addVHostListener(listener);
		final int threadCount = 8;
		for (int round = 0; round < 50; round++)
		{
			final String name = "_race_" + round;
			// The barrier releases all eight threads together, so they ask for the same new name
			// at the same moment.
			final CyclicBarrier barrier = new CyclicBarrier(threadCount);
			final List<IVHost> found = Collections.synchronizedList(new ArrayList<IVHost>());
			Thread[] threads = new Thread[threadCount];
			for (int i = 0; i < threadCount; i++)
			{
				threads[i] = new Thread()
				{
					public void run()
					{
						try
						{
							barrier.await();
							// An exception here is swallowed, but it leaves found one short, which
							// the size check catches.
							found.add(VHostSingleton.getInstance(name, true));
						}
						catch (Exception e)
						{
						}
					}
				};
				threads[i].start();
			}
			for (Thread thread : threads)
				thread.join();
			// Each round's vhost is removed before the checks, so it does not outlive its round.
			VHostSingleton.remove(name);
			assertEquals(threadCount, found.size());
			// All eight results are the same object as the first one.
			assertEquals(threadCount, Collections.frequency(found, found.get(0)));
		}
		VHostSingleton.removeApplicationListener(listener);
		// One create notification per round, however many threads raced: 50 rounds give 50.
		assertEquals(50, created.size());
	}

	@Test
	public void acceptorListenerAddedOnVHostInitHearsTheHostPortBound()
	{
		final HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		// Port 0 leaves the choice of port to the system.
		hostPort.setPort(0);
		final List<HostPort> created = new ArrayList<HostPort>();
		final IAcceptorNotify acceptorListener = new IAcceptorNotify()
		{
			public void onAcceptorCreate(HostPort port, Map props)
			{
				created.add(port);
			}

			public void onAcceptorDestroy(HostPort port, Map props)
			{
			}
		};
		// the host port stands in for VHost.xml's; the acceptor listener is added on onVHostInit, as the admin's vhost listener does
		IVHostNotify listener = (IVHostNotify)Proxy.newProxyInstance(IVHostNotify.class.getClassLoader(), new Class<?>[]{IVHostNotify.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// The host port is added on create and the acceptor listener on init, so both are
				// in place before the vhost binds its ports.
				if (method.getName().equals("onVHostCreate"))
					((IVHost)args[0]).getHostPortsList().add(hostPort);
				if (method.getName().equals("onVHostInit"))
					((IVHost)args[0]).addAcceptorListener(acceptorListener);
				return method.getName().equals("equals") ? proxy == args[0] : null;
			}
		});
		Server server = Server.getInstance();
		server.getVHostList().getVHostMap().put("bound", new VHostItem("bound", tmp.getRoot() + "/apps", tmp.getRoot() + "/conf", 0));
		VHostSingleton.addVHostListener(listener);
		// Starting the vhost runs its listeners' create and init before the host port is bound, so
		// the listener added on init hears the acceptor.
		server.startVHost("bound");
		server.stopVHost("bound");
		VHostSingleton.removeApplicationListener(listener);
		server.getVHostList().getVHostMap().remove("bound");
		// Exactly the one host port was reported, and only once.
		assertEquals(Arrays.asList(hostPort), created);
	}

	@Test
	public void onlyApplicationFoldersBecomeApplications()
	{
		assertNull(vhost.getApplication("missing"));
		// A path that climbs out of the applications folder is not taken as an application.
		assertNull(vhost.getApplication("../apps"));
		assertFalse(vhost.isApplicationLoaded("missing"));
	}

	@Test
	public void streamExtensionPrefixIsSplitOff()
	{
		// The mp4 prefix before the colon is split off as the extension, and a name with no prefix
		// gets the default flv. "folder/a:b" comes back whole with the default, so a colon that
		// follows a slash is not taken as a prefix.
		assertArrayEquals(new String[] {"sample.mp4", "mp4"}, ModuleUtils.decodeStreamExtension("mp4:sample.mp4", "flv"));
		assertArrayEquals(new String[] {"sample", "flv"}, ModuleUtils.decodeStreamExtension("sample", "flv"));
		assertArrayEquals(new String[] {"folder/a:b", "flv"}, ModuleUtils.decodeStreamExtension("folder/a:b", "flv"));
	}
}
