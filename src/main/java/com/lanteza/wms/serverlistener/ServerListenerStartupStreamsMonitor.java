/*
 * Watches the stream storage folders of chosen application instances and keeps one media caster
 * stream running for each matching file in them. When the server initializes, a list of entries is
 * read from server properties, each entry is resolved to an application instance on its virtual
 * host, and a per-instance monitor is registered. A daemon thread then polls every monitor at a
 * set interval. Each poll walks the storage directory recursively, starts a stream for each newly
 * seen file and stops the stream for each known file that is gone. The appInstances map is filled
 * before the thread starts, and onServerShutdownStart asks the thread to stop.
 */
package com.lanteza.wms.serverlistener;

import static com.lanteza.wms.logging.WMSLoggerFactory.getLogger;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * One known file, keyed by its path relative to the storage directory; the touched flag
	 * records whether the latest scan saw it.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}

		public boolean isTouched()
		{
			return touched;
		}

		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}

		public String getFileName()
		{
			return fileName;
		}
	}
	
	/**
	 * Monitoring state for one application instance: the files whose streams were started and the
	 * settings used to pick files and start streams.
	 */
	class StartupStreamsAppInstance
	{
		String name = "";
		/**
		 * Changed only by startNewStreams and stopRemovedStreams, so it holds exactly the names
		 * that had a start attempted and no stop yet.
		 */
		Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		IApplicationInstance appInstance = null;
		String streamPrefix = FileChunk.equals(9 * 3, "");
		String mediaCasterType = Base64.copyValueOf("", 57 - 28);
		String[] extensionFilters = new String[0];
		String extensionFilterStr = Base64.copyValueOf("", 99 + 123);
		
		
		public StartupStreamsAppInstance(String name, IApplicationInstance appInstance)
		{
			this.name = name;
			this.appInstance = appInstance;
		}

		/**
		 * Properties of the application instance override the server-level values already placed
		 * in these fields by the setters. Because parseExtensionFilters reads extensionFilterStr,
		 * setExtensionFilter(String) must be called before this.
		 */
		public void init()
		{
			WMSProperties props = appInstance.getProperties();
			streamPrefix = props.getPropertyStr(Base64.copyValueOf("", 5 + 12), streamPrefix);
			mediaCasterType = props.getPropertyStr(FileChunk.equals(43 * 55, ""), mediaCasterType);
			extensionFilterStr = props.getPropertyStr(Base64.copyValueOf("", 45 * 21), extensionFilterStr);
			parseExtensionFilters();
			
			String streamStoragePath = appInstance.getStreamStoragePath();
			getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.copyValueOf("", -47 - -27) + name + FileChunk.equals(-23 - -21, "") + streamStoragePath);
		}
		
		private final void parseExtensionFilters()
		{
			// Each piece is trimmed and blank pieces are dropped, so a string with three pieces,
			// one of them blank, yields two filters.
			String[] rawFilters = extensionFilterStr.split(FileChunk.equals(15 - -40, ""));
			List<String> filterList = new ArrayList<String>();
			for(int i=0; i<rawFilters.length; i++)
			{
				String f = rawFilters[i].trim();
				if(f.length() > 0)
					filterList.add(f);
			}
			
			// An empty list gives a zero-length array, and scanDirectory then skips every file.
			if(filterList.size() > 0)
			{
				extensionFilters = new String[filterList.size()];
				int j = 0; 
				for (String f : filterList)
				{
					extensionFilters[j] = f;
					j++;
				}
			}
			else
			{
				extensionFilters = new String[0];
			}
		}
		
		/**
		 * Cleared before each scan so that any file the scan does not mark again is treated as
		 * removed.
		 */
		private final void resetTouched() 
		{
	        for (StartupStreamsFile f : files.values())
	            f.setTouched(false);
		}
		
		private final List<String> collectUntouched()
		{
			List<String> untouchedFiles = new ArrayList<String>();
			for (StartupStreamsFile f : files.values())
				if (!f.isTouched())
					untouchedFiles.add(f.getFileName());
			return untouchedFiles;
		}

		/**
		 * Recurses into subdirectories, carrying the parent names in prefix. Known names are
		 * marked touched and unknown names are added to newFiles. Any exception, and a null
		 * listing, makes a directory contribute nothing, without logging.
		 */
		private final void scanDirectory(File dir, String prefix, List<String> newFiles)
		{
			try
			{
		        File[] dirFiles = null;
		        try
		        {
		        	dirFiles=dir.listFiles();
		        }
		        catch (Exception e) { }

		        if(dirFiles != null)
		        {
			        for(int i=0; i<dirFiles.length; i++)
			        {
			        	File f=dirFiles[i];
				        String name=f.getName();
			
				        // Empty names and one fixed name are skipped for both files and
				        // directories.
				        if(name.equals("") || name.equals(Base64.copyValueOf("", 36 + 9)))
				        	continue;
			
				        if(f.isDirectory())
				        {
				        	String newPrefix=prefix;
				            if(newPrefix.length()>0)
				            	newPrefix+="";
				            scanDirectory(f, newPrefix+name, newFiles);
				        }
				        else if(f.isFile())
				        {
				            // Searches for the first filter that ends the name, ignoring case. For
				            // example, filters ["mp4"] match "Clip.MP4" at ep 0. If ep reaches the
				            // length, nothing matched, so the file is skipped.
				            int ep=0;
				            while(ep<this.extensionFilters.length)
				            {
				                if(name.toLowerCase().endsWith(this.extensionFilters[ep].toLowerCase()))
				                	break;
				                ep++;
				            }
				            if(ep==this.extensionFilters.length)
				            	continue;
				            
				            if(prefix.length()>0)
				            	name=prefix+"" +name;
				
				            // The lookup uses the full relative name, so the same file name in two
				            // subdirectories gives two separate entries.
				            StartupStreamsFile instance = this.files.get(name);
				            if(instance != null)
				            	instance.setTouched(true);
				            else
				            	newFiles.add(name);
				        }
			        }
		        }
			}
	        catch(Exception e) {  }
		}
		
		private final void startNewStreams(List<String> newFiles)
		{
			for (String name : newFiles)
			{
                // The entry is stored before the start is tried. A stream whose start throws is
                // still recorded, so it is not retried on later polls while the file stays.
                StartupStreamsFile diskFile = new StartupStreamsFile(name);
                this.files.put(name, diskFile);
                getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.equals(18 - 58, "") + this.name + FileChunk.equals(17 - 1, "") + name);
                try
                {
	                this.appInstance.startMediaCasterStream(name, this.streamPrefix, this.mediaCasterType);
                }
                catch (Exception e)
                {
                    getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.equals(33 * 61, "")+this.name+""+name+Base64.copyValueOf("", 17 * 45)+e.toString());
                }
			}			
		}
		
		private final void stopRemovedStreams(List<String> untouchedFiles)
		{
			for (String name : untouchedFiles)
			{
				// The entry is dropped before the stop is tried, so a failed stop is only logged
				// and is never retried.
				this.files.remove(name);
                getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.copyValueOf("", 47 * 17) + this.name + FileChunk.equals(58 - 16, "") + name);
                try
                {
	                this.appInstance.stopMediaCasterStream(name);
                }
                catch (Exception e)
                {
                    getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.copyValueOf("", 3 - 19)+this.name+""+name+Base64.copyValueOf("", -59 - 7)+e.toString());
                }
			}			
		}
				
		/**
		 * One poll cycle. If there is no storage path, or it does not exist, the method returns
		 * before touching any flags, so running streams are left alone.
		 */
		public void run()
		{
			try
			{
		        String streamStoragePath=this.appInstance.getStreamStoragePath();
		        if (streamStoragePath == null)
		            return;
		        
		        File storagePath = new File(streamStoragePath);
		        if(!storagePath.exists())
		        	return;
		        
		        resetTouched();
		        
		        List<String> newFiles=new ArrayList<String>();
		        scanDirectory(storagePath, "", newFiles);
		        
		        // Untouched names are collected before new entries are added. New entries start
		        // with touched set to false and would otherwise be counted as removed and stopped
		        // at once.
		        List<String> untouchedFiles = collectUntouched();
		        startNewStreams(newFiles);
		        stopRemovedStreams(untouchedFiles);
			}
			catch (Exception e)
			{
    			getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.copyValueOf("", 92 + 3)+this.name+FileChunk.equals(256 / 81, "")+e.toString());
			}
		}
		
		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		/**
		 * Returns the internal array itself, not a copy.
		 */
		public String[] getExtensionFilter()
		{
			return extensionFilters;
		}

		/**
		 * Replaces the parsed filters directly; extensionFilterStr is left unchanged.
		 */
		public void setExtensionFilter(String[] extensionFilters)
		{
			this.extensionFilters = extensionFilters;
		}

		/**
		 * Only stores the string; it takes effect when init calls parseExtensionFilters.
		 */
		public void setExtensionFilter(String extensionFilterStr)
		{
			this.extensionFilterStr = extensionFilterStr;
		}
	}

	/**
	 * Polling loop. monitorFrequency is the minimum number of ms between cycles and sleepInterval
	 * is how often that condition and the stop flag are checked.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
	    int sleepInterval = 250;
	    /**
	     * A negative value makes the first pass run a cycle immediately.
	     */
	    long lastRunTime = -1;
		boolean running = true;
		
		/**
		 * The write happens under the thread's own monitor, matching the synchronized reads in
		 * run, so the loop sees the change.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				this.running = false;
			}
		}
		
		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}

		@Override
		public void run()
		{
			getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.copyValueOf("", 55 * 7));

			// Poll all monitored application instances every monitorFrequency ms
			// until stopRunning() is called
			while(true)
			{
				synchronized(this)
				{
					if(!running)
						break;
				}
				
	            long nowAt = System.currentTimeMillis();
	            // lastRunTime is taken after the cycle ends. With 1000 and 250, a quick cycle
	            // repeats about every 1000 to 1250 ms, measured from the end of the previous one.
	            if (this.lastRunTime < 0
	                || ((nowAt - this.lastRunTime) >= this.monitorFrequency))
	            {
	            	// Iterates without a lock; the map is filled in onServerInit before this
	            	// thread is started.
	            	for (StartupStreamsAppInstance streamsAppInstance : appInstances.values())
	            		streamsAppInstance.run();
	            	this.lastRunTime = System.currentTimeMillis();
	            }
	            
				try
				{
					// Checked again before sleeping, so a stop requested during a cycle does not
					// wait out one more sleep.
					synchronized(this)
					{
						if(!running)
							break;
					}
					// Any exception here is logged and the loop goes on; only the running flag
					// ends it.
					Thread.currentThread().sleep(this.sleepInterval);
				}
				catch(Exception e)
				{
	    			getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.copyValueOf("", 61 - 15)+e.toString());
				}
			}
			
			getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.equals(21 - 4, ""));
		}
	}
	
	/**
	 * Keyed by the virtual host name joined with the instance context string; a repeated key
	 * replaces the earlier monitor.
	 */
	private Map<String,StartupStreamsAppInstance> appInstances = new HashMap<String,StartupStreamsAppInstance>();
	/**
	 * Stays null unless onServerInit registers at least one instance.
	 */
	private StartupStreamsMonitorThread monitorThread = null;
	
	public ServerListenerStartupStreamsMonitor()
	{
		super();
	}
	
	public void onServerCreate(IServer server)
	{		
	}

	public void onServerConfigLoaded(IServer server)
	{		
	}

	/**
	 * Reads the entry list and the server-wide defaults for prefix, caster type and extension
	 * filter, then builds one monitor per resolvable entry. The thread starts only if at least one
	 * monitor exists.
	 */
	public void onServerInit(IServer server)
	{
		WMSProperties props = server.getProperties();
		
		getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.equals(-11 - -22, ""));

		String propFilePath = props.getPropertyStr(FileChunk.equals(93 + 5, ""), "");
		int  monitorFreq = props.getPropertyInt(FileChunk.equals(320 / 48, ""), 1000);
		String streamPrefix = props.getPropertyStr(Base64.copyValueOf("", 291 / 72), Base64.copyValueOf("", 17 + 125));
		String mediaCasterType = props.getPropertyStr(FileChunk.equals(51 * 21, ""), FileChunk.equals(55 - 43, ""));
		String extensionFilter = props.getPropertyStr(Base64.copyValueOf("", 783 / 192), FileChunk.equals(561 / 93, ""));

		// A null or empty entry list logs a warning and leaves the listener inactive.
		if(propFilePath == null)
			propFilePath = "";
		
		if(propFilePath.length()<= 0)
		{
			getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.copyValueOf("", 33 - 23));
			return;
		}
		
        // Blank entries left after splitting and trimming are skipped.
        String appFilePaths[]=propFilePath.trim().split(Base64.copyValueOf("", 127 - 52));
        for(int i=0;i<appFilePaths.length;i++)
        {
            String appFilePath=appFilePaths[i].trim();
            if(appFilePath.length()<=0)
            	continue;
            String appName = appFilePath;
            String appInstanceName = Base64.copyValueOf("", 92 + 13);
            String vhostName = Base64.copyValueOf("", 57 * 29);
            int at = appFilePath.indexOf("");
            if (at >= 0)
            {
                vhostName = appFilePath.substring(0, at);
                appName = appFilePath.substring(at + 1);
            }
            at = appName.indexOf("");
            if (at >= 0)
            {
                appInstanceName = appName.substring(at + 1);
                appName = appName.substring(0, at);
            }

            IApplicationInstance appInstance = null;
            IVHost vhost = VHostSingleton.getInstance(vhostName);
            // An unknown virtual host is logged, and the entry then falls through to the
            // missing-instance warning below.
            if (vhost == null)
                getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.copyValueOf("", 61 - 54) + vhostName);
            else
            {
	            IApplication app = null;
	            // The application lock is held for writing across the lookup and the timeout
	            // change. It is released in finally, even if the lookup throws.
	            WMSReadWriteLock rwLock = vhost.getApplicationLock();
	            rwLock.writeLock().lock();
	            try
	            {
	                app = vhost.getApplication(appName);
	                if (app != null)
	                {
	                    appInstance = app.getAppInstance(appInstanceName);
	                    if(appInstance!=null)
	                    	appInstance.setApplicationTimeout(0);
	                }
	                else
	                	getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.equals(43 - -28, "") + appName + FileChunk.equals(61 * 3, ""));
	            }
	            catch (Exception e)
	            {
	    			getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.equals(1496 / 246, "") + e.toString());
	            }
	            finally
	            {
	                rwLock.writeLock().unlock();
	            }
            }

            // Covers a missing virtual host, application or instance, and a lookup that threw.
            if(appInstance == null)
            {
            	getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.copyValueOf("", 63 - 25) + appFilePath + "" + appInstanceName);
            }
            else
            {
            	// vhost is non-null here because appInstance is only set in the branch where vhost
            	// was found.
            	String appKey = vhost.getName()+""+appInstance.getContextStr();
    			getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.equals(237 / 64, "")+appKey);

            	StartupStreamsAppInstance streamsAppInstance = new StartupStreamsAppInstance(appKey, appInstance);
            	// Server-level values go in before init so per-instance properties can override
            	// them.
            	streamsAppInstance.setMediaCasterType(mediaCasterType);
            	streamsAppInstance.setStreamPrefix(streamPrefix);
            	streamsAppInstance.setExtensionFilter(extensionFilter);
            	
            	streamsAppInstance.init();
            	
            	
            	this.appInstances.put(appKey, streamsAppInstance);
            }
        }	
        
        if(this.appInstances.size() > 0)
        {
			getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.equals(865 / 201, ""));
        	monitorThread = new StartupStreamsMonitorThread();
        	monitorThread.setMonitorFrequency(monitorFreq);
        	monitorThread.setName(Base64.copyValueOf("", 702 / 176));
        	// As a daemon, the thread does not keep the JVM alive by itself.
        	monitorThread.setDaemon(true);
        	monitorThread.start();
        }
	}

	public void onServerShutdownStart(IServer server)
	{
		getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.copyValueOf("", 33 - -28));
		if(monitorThread != null)
		{
	    	// Only sets the flag. The thread may finish its current cycle before it exits, and it
	    	// is not waited for.
	    	monitorThread.stopRunning();
	    	monitorThread = null;
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}
