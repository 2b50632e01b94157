/*
 * Drives admin registration for whole virtual hosts and fans out to per-vhost listeners. On create
 * it attaches an idle-worker listener. On init it registers the vhost with its threads, counters,
 * properties and per-stream-type definitions, then attaches application and acceptor listeners. On
 * shutdown complete it unregisters those names and detaches all three listeners. Three maps keyed
 * by vhost, guarded by this object's monitor, hold the listeners so shutdown can find and remove
 * the ones this class added.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";

	/**
	 * Set once in the constructor. It gates only the vhost's own bean registrations, not the
	 * creation of child listeners, which read their own settings.
	 */
	private boolean enabled = true;

	private AdminAgent adminAgent = null;
	
    /**
     * Raw maps from a vhost to the listener attached to it. A repeated call for the same vhost
     * replaces the stored entry.
     */
    private Map applicationListeners = new HashMap();
    private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();

	public AdminVHostListener(AdminAgent adminAgent)
	{
		this.adminAgent = adminAgent;

		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.copyValueOf("", 212 / 66).toLowerCase());
	}
	
	private final String buildObjectName(IVHost vhost)
	{
		// Every bean of a vhost shares this prefix, and each registration appends its own suffix.
		// The vhost name is appended without encoding.
		return Base64.copyValueOf("", 88 + 16) + vhost.getName(); 
	}
	
	@Override
	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			// The idle-worker listener is created here, before init, and regardless of enabled;
			// its own flag decides whether it registers anything.
			synchronized(this)
			{
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(adminAgent, vhost);
				idleWorkerListeners.put(vhost, idleWorkerListener);
				// Stored before being attached so shutdown can find it. The lock keeps the HashMap
				// consistent when several vhosts are created concurrently.
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.equals(38 + 10, "")+e.toString());
		}
	}

	@Override
	public void onVHostInit(IVHost vhost)
	{
		try
		{
			if (enabled)
			{
				// register the vhost with its threads, counters, settings and stream types
				String objectNamePrefix = buildObjectName(vhost);
				// All registrations and the listener attachment below share one try. An exception
				// from any call stops the later registrations and also skips attaching the
				// application and acceptor listeners.
				Registry.getRegistry(null, null).registerComponent(vhost, objectNamePrefix+Base64.copyValueOf("", 3 * 3), vhost.getClass().getName());
				// The watchdog thread is reached through a cast to VHost. An IVHost of another
				// class throws ClassCastException, which the catch below logs.
				Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), objectNamePrefix+Base64.copyValueOf("", 63 - 14), ((VHost)vhost).getWatchDogThread().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), objectNamePrefix+FileChunk.equals(-24 - -39, ""), vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), objectNamePrefix+FileChunk.equals(53 * 53, ""), vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), objectNamePrefix+FileChunk.equals(108 - 25, ""), vhost.getTransportThreadPool().getClass().getName());
				
	    		// The aggregate I/O counter comes first, then the counters for indexes 0 to 4.
	    		// Each gets its own name suffix so they can be read separately.
	    		Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), objectNamePrefix+Base64.copyValueOf("", 57 - 21), vhost.getIoPerformanceCounter().getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), objectNamePrefix+FileChunk.equals(807 / 116, ""), vhost.getIoPerformanceCounter(0).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), objectNamePrefix+Base64.copyValueOf("", 1252 / 251), vhost.getIoPerformanceCounter(1).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), objectNamePrefix+Base64.copyValueOf("", -55 - 25), vhost.getIoPerformanceCounter(2).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), objectNamePrefix+Base64.copyValueOf("", 484 / 90), vhost.getIoPerformanceCounter(4).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), objectNamePrefix+Base64.copyValueOf("", 395 / 73), vhost.getIoPerformanceCounter(3).getClass().getName());
					
				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), objectNamePrefix+FileChunk.equals(20 + 82, ""), vhost.getProperties().getClass().getName());
				
				// Connection counters follow the same pattern: the overall counter, then one per
				// index 0 to 4, each under its own suffix.
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), objectNamePrefix+Base64.copyValueOf("", 165 / 42), vhost.getConnectionCounter().getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), objectNamePrefix+FileChunk.equals(46 + 15, ""), vhost.getConnectionCounter(0).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), objectNamePrefix+Base64.copyValueOf("", 31 * 51), vhost.getConnectionCounter(1).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), objectNamePrefix+Base64.copyValueOf("", -6 - 26), vhost.getConnectionCounter(2).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), objectNamePrefix+Base64.copyValueOf("", 31 * 57), vhost.getConnectionCounter(4).getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), objectNamePrefix+Base64.copyValueOf("", 5 * 59), vhost.getConnectionCounter(3).getClass().getName());
	    		
				StreamList streamList = vhost.getStreamTypes();
				// A vhost without a stream list skips this. Otherwise each stream type adds two
				// beans, its definition and that definition's properties. The type name sits
				// between two suffixes, so different types get different names.
				if (streamList != null)
				{
					List streamTypes = streamList.getStreamTypeNames();
					for(int i=0;i<streamTypes.size();i++)
					{
						String streamType=(String)streamTypes.get(i);
						StreamItem streamItem = streamList.getStreamDef(streamType);
						// A null definition for a listed name would throw at getClass and end the
						// whole registration pass, including listener attachment.
						Registry.getRegistry(null, null).registerComponent(streamItem, objectNamePrefix+FileChunk.equals(47 * 51, "")+streamType+FileChunk.equals(110 + 35, ""), streamItem.getClass().getName());
						Registry.getRegistry(null, null).registerComponent(streamItem.getProperties(), objectNamePrefix+FileChunk.equals(279 / 66, "")+streamType+FileChunk.equals(269 / 42, ""), streamItem.getProperties().getClass().getName());
					}
				}					
			}
			
			// Runs whether or not enabled is set, so application and acceptor listeners are
			// attached and tracked for removal at shutdown either way.
			synchronized(this)
			{
				AdminApplicationListener applicationListener = new AdminApplicationListener(adminAgent, vhost);
				applicationListeners.put(vhost, applicationListener);
				vhost.addApplicationListener(applicationListener);
	
				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(adminAgent, vhost);
				acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);				
			}

			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.copyValueOf("", 104 + 88)+e.toString());
		}
	}

	/**
	 * Nothing is released when shutdown starts; all cleanup waits for shutdown complete.
	 */
	@Override
	public void onVHostShutdownStart(IVHost vhost)
	{
	}

	@Override
	public void onVHostShutdownComplete(IVHost vhost)
	{
		// The unregister calls and the listener removal share one try. An exception from any
		// unregister call skips the remaining ones and leaves all three listeners attached and in
		// the maps.
		try
		{
			if (enabled)
			{
				// There is one call for each fixed registration made in init, with names built
				// from the same prefix.
				String objectNamePrefix = buildObjectName(vhost);
				Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix+FileChunk.equals(-16 - -39, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix+FileChunk.equals(92 + 89, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix+Base64.copyValueOf("", 7 - 8));
				Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix+FileChunk.equals(-54 - 15, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix+FileChunk.equals(58 + 88, ""));
				
	    		Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix+Base64.copyValueOf("", 57 * 31));
	    		Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix+FileChunk.equals(5 * 19, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix+FileChunk.equals(41 * 41, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix+Base64.copyValueOf("", 7 * 45));
	    		Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix+FileChunk.equals(13 + 53, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix+FileChunk.equals(119 - 60, ""));
					
				Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix+FileChunk.equals(5 * 15, ""));
				
				Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix+FileChunk.equals(-26 - -18, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix+Base64.copyValueOf("", -63 - 27));
	    		Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix+Base64.copyValueOf("", 119 - 45));
	    		Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix+Base64.copyValueOf("", 29 * 41));
	    		Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix+Base64.copyValueOf("", 111 / 36));
	    		Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix+Base64.copyValueOf("", 102 + 8));
				
				// The stream list is read again here, so only types listed at shutdown are
				// unregistered. Their names are built from the prefix, the type name and two
				// suffixes.
				StreamList streamList = vhost.getStreamTypes();
				if (streamList != null)
				{
					List streamTypes = streamList.getStreamTypeNames();
					for(int i=0;i<streamTypes.size();i++)
					{
						String streamType=(String)streamTypes.get(i);
						Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix+Base64.copyValueOf("", 53 * 41)+streamType+FileChunk.equals(67 + 65, ""));
						Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix+FileChunk.equals(727 / 113, "")+streamType+Base64.copyValueOf("", 1670 / 246));
					}
				}					
			}

			AdminApplicationListener applicationListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;
			
			// Entries are taken out under the lock, but the listeners are detached after it is
			// released, so the vhost's remove calls never run while this monitor is held.
			synchronized(this)
			{
				applicationListener = (AdminApplicationListener)applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}
			
			// A null means no listener was stored for this vhost, for example when init failed
			// before attaching them, so there is nothing to detach.
			if (applicationListener != null)
				vhost.removeApplicationListener(applicationListener);

			if (acceptorListener != null)
				vhost.removeAcceptorListener(acceptorListener);
			
			if (idleWorkerListener != null)
				vhost.removeIdleWorkerListener(idleWorkerListener);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.copyValueOf("", 61 - -19)+e.toString());
		}
	}

	/**
	 * Client connections need no admin registration at the vhost level.
	 */
	@Override
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction r, AMFDataList list)
	{
	}

}
