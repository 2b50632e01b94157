/*
 * Keeps a name-keyed map of shared objects for one persistence mode, guarded by a read-write lock,
 * and a listener list guarded by its own monitor. Lookups take the read lock, while get-or-create,
 * put and remove take the write lock. The bulk operations (client removal, flush, client updates,
 * disconnect) copy the values under the read lock and then call each object with no lock held.
 * Listener notifications also copy the list and call out unlocked. For a persistent container,
 * load walks the storage directory and registers an object for each matching file.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container to hold multiple instances of SharedObjects
 * @see com.lanteza.wms.sharedobject.SharedObject  
 * @see com.lanteza.wms.sharedobject.ISharedObject
 * @see com.lanteza.wms.sharedobject.ISharedObjects
 * @see com.lanteza.wms.sharedobject.ISharedObjectNotify
 */
public class SharedObjects implements ISharedObjects
{
	/**
	 * A plain HashMap: written only under the write lock and read under the read lock.
	 */
	private Map<String, ISharedObject> objects;
	private boolean persistent = false;
	/**
	 * Guarded by synchronizing on the list itself, separately from lock.
	 */
	private List<ISharedObjectNotify> listeners;
	/**
	 * Passed to every SharedObject built here; it must be set before load, because FileProcessor
	 * builds a File from it.
	 */
	private String storageDir = null;
	
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	
    public SharedObjects()
    {
    	objects = new HashMap<String, ISharedObject>();
    	listeners = new ArrayList<ISharedObjectNotify>();
    }
    
    public SharedObjects(boolean persistent)
    {
    	objects = new HashMap<String, ISharedObject>();
    	this.persistent = persistent;
    	listeners = new ArrayList<ISharedObjectNotify>();
    }
    
	public WMSReadWriteLock getLock()
	{
		return lock;
	}

    public int size()
    {
    	int retValue = 0;
    	
    	// Every accessor follows the same pattern: lock, read, log any exception, unlock in
    	// finally, and return the initial value on failure (0 here, null or false elsewhere).
    	lock.readLock().lock();
    	try
    	{
    		retValue = objects.size();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.equals(-4 - 57, "") + e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	
    	return retValue;
    }
    
    public ISharedObject get(String name)
    {
    	ISharedObject retValue = null;

    	lock.readLock().lock();
    	try
    	{
	    	retValue = objects.get(name);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.equals(101 + 82, "") + e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	
    	return retValue;
	}    
    
    /**
     * The check and the insert happen under one write lock, so concurrent callers for the same
     * name get the same instance; unlike put, no create notification is sent.
     */
    public ISharedObject getOrCreate(String name)
    {
    	ISharedObject retValue = null;
        
    	lock.writeLock().lock();
        try
        {
        	retValue = objects.get(name);
    		if (retValue == null)
    		{
    			retValue = new SharedObject(name, persistent, storageDir);
	    		objects.put(name, retValue);
	    		
	    		((SharedObject)retValue).setParent(this);
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.copyValueOf("",89 + 92) + e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    	
    	return retValue;
	}    
    
    public List<String> getObjectNames()
    {
        List<String> retValue = new ArrayList<String>();
        
    	lock.readLock().lock();
    	try
    	{
    		retValue.addAll(objects.keySet());
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.copyValueOf("",35 * 39) + e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}

    	return retValue;
    }
   
    /**
     * Replaces any existing entry for the name without a destroy notification. The parent link and
     * the create notification happen after the lock is released, and the cast requires a
     * SharedObject.
     */
    public void put(String name, ISharedObject so)
    {
    	lock.writeLock().lock();
    	try
    	{
    		objects.put(name, so);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.equals(974 / 254, "") + e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    	
		((SharedObject)so).setParent(this);
		
		notifySharedObjectCreate(so);
    }
    
	/**
	 * Returns the removed object, or null when the name was absent, and notifies nobody; remove
	 * adds the destroy notification only when something was actually removed.
	 */
	public ISharedObject removeInternal(String name)
    {
		ISharedObject retValue = null;
        
    	lock.writeLock().lock();
    	try
    	{
    		retValue = objects.get(name);
    		objects.remove(name);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.copyValueOf("",13 + 25) + e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}

    	return retValue;
    }

    public void remove(String name)
    {
    	ISharedObject so  = removeInternal(name);
        
    	if (so != null)
    		notifySharedObjectDestroy(so);
    }

    public boolean exists(String name)
    {
    	boolean retValue = false;
        
    	lock.readLock().lock();
    	try
    	{
	    	retValue = objects.containsKey(name);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.copyValueOf("",35 * 15) + e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}

    	return retValue;
    }

    /**
     * containsValue scans every entry, so its cost grows with the number of objects.
     */
    public boolean exists(ISharedObject so)
    {
    	boolean retValue = false;

    	lock.readLock().lock();
    	try
    	{
	    	retValue = objects.containsValue(so);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.copyValueOf("",59 * 39) + e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
	    	
        return retValue;
    }

    public boolean isPersistent()
    {
        return persistent;
    }
    
    public void setPersistent(boolean persistent)
    {
        this.persistent = persistent;
    }

    /**
     * The loops that use this copy do not see objects added or removed after it was taken, and
     * they call into each object after the read lock is released.
     */
    private final List<ISharedObject> copyObjects()
    {
        List<ISharedObject> retValue = new ArrayList<ISharedObject>();
        
    	lock.readLock().lock();
    	try
    	{
    		retValue.addAll(objects.values());
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.copyValueOf("",-50 - 49) + e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	
        return retValue;
    }
    
    public void removeClient(IClient client)
    {
        List<ISharedObject> tmpObjects = copyObjects();
        for(ISharedObject so : tmpObjects)
        {
        	so.removeClient(client);
        }
    }
    
    public void flush()
    {
        List<ISharedObject> tmpObjects = copyObjects();
        for(ISharedObject so : tmpObjects)
        {
        	so.flush();
        }
    }

    public void getClientUpdates(IClient client)
    {
    	// The raw cast means every stored object must be a SharedObject, or the loop throws
    	// ClassCastException.
    	List<SharedObject> tmpObjects = (List)copyObjects();
    	for(SharedObject so : tmpObjects)
        {
        	so.getClientUpdates(client);
        }
    }
    
    public void disconnect(IClient client)
    {
        List<ISharedObject> tmpObjects = copyObjects();
        
        for(ISharedObject so : tmpObjects)
        {
        	so.disconnect(client);
        }
    }
    
    public void addSharedObjectListener(ISharedObjectNotify listener)
    {
    	synchronized(listeners)
    	{
    		listeners.add(listener);
    	}
    }

    public void removeSharedObjectListener(ISharedObjectNotify listener)
    {
    	synchronized(listeners)
    	{
    		listeners.remove(listener);
    	}
    }
    
    /**
     * Listeners are copied under the monitor and called outside it, so a listener that adds or
     * removes listeners during a callback does not change the current pass.
     */
    public void notifySharedObjectCreate(ISharedObject so)
    {
    	ArrayList <ISharedObjectNotify> listenersTmp = null;
    	synchronized(listeners)
    	{
    		listenersTmp = new ArrayList<ISharedObjectNotify>(listeners);
    	}
    	
    	if (listenersTmp != null)
    	{
	    	for(int i=0;i<listenersTmp.size();i++)
	    	{
	    		listenersTmp.get(i).onSharedObjectCreate(so);
	    	}
    	}
    }
    
    public void notifySharedObjectDestroy(ISharedObject so)
    {
    	ArrayList <ISharedObjectNotify> listenersTmp = null;
    	synchronized(listeners)
    	{
    		listenersTmp = new ArrayList<ISharedObjectNotify>(listeners);
    	}
    	
    	if (listenersTmp != null)
    	{
	    	for(int i=0;i<listenersTmp.size();i++)
	    	{
	    		listenersTmp.get(i).onSharedObjectDestroy(so);
	    	}
    	}
    }

    public void notifySharedObjectConnect(ISharedObject so, IClient client)
    {
    	ArrayList <ISharedObjectNotify> listenersTmp = null;
    	synchronized(listeners)
    	{
    		listenersTmp = new ArrayList<ISharedObjectNotify>(listeners);
    	}
    	
    	if (listenersTmp != null)
    	{
	    	for(int i=0;i<listenersTmp.size();i++)
	    	{
	    		listenersTmp.get(i).onSharedObjectConnect(so, client);
	    	}
    	}
    }

    public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
    {
    	ArrayList <ISharedObjectNotify> listenersTmp = null;
    	synchronized(listeners)
    	{
    		listenersTmp = new ArrayList<ISharedObjectNotify>(listeners);
    	}
    	
    	if (listenersTmp != null)
    	{
	    	for(int i=0;i<listenersTmp.size();i++)
	    	{
	    		listenersTmp.get(i).onSharedObjectDisconnect(so, client);
	    	}
    	}
    }

    public String getStorageDir()
    {
    	return storageDir;
    }

    public void setStorageDir(String storageDir)
    {
    	this.storageDir = storageDir;
    }

    /**
     * Turns each matching file under the storage directory into a shared object name, which is the
     * path relative to the base with its last four characters removed.
     */
    class FileProcessor implements IFileProcess
    {
    	SharedObjects owner = null;
    	String basePath = "";
    	int basePathLength = 0;
    	public FileProcessor(SharedObjects owner)
    	{
    		this.owner = owner;
    		File baseFile = new File(this.owner.getStorageDir());
    		basePath = baseFile.getPath();
    		// The basePathLength+1 below skips the separator after the base. For a storage dir
    		// "/srv/so" (length 7) and a file "/srv/so/room/chat.abc", substring(8) is
    		// "room/chat.abc" and dropping four characters gives "room/chat", so subdirectory
    		// names stay in the object name.
    		basePathLength = basePath.length();
    	}
    	
		public void onFile(File file)
		{
			if (file.isFile())
			{
				String fullPath = file.getPath();
				if (fullPath.endsWith(Base64.copyValueOf("",53 * 29)))
				{
					try
					{
						String keyFile = fullPath.substring(basePathLength+1).replace("", "");
						String soName = keyFile.substring(0, keyFile.length()-4);

						// Names already registered are skipped, so a repeated load only adds new
						// objects; put sends a create notification for each one added.
						if (!owner.exists(soName))
						{
							try
							{
								ISharedObject so = new SharedObject(soName, owner.persistent, owner.getStorageDir());
								owner.put(soName, so);
								
								((SharedObject)so).setParent(owner);
								
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(61 - 59, "") + e.toString());
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("",577 / 156) + e.toString());
					}
				}
			}
		}
    }
    
    /**
     * A non-persistent container never reads from disk.
     */
    public void load()
    {
		if (!persistent)
			return;
		
    	FileProcessor proc = new FileProcessor(this);
    	FileUtils.traverseDirectory(new File(storageDir), proc);
    }    
}
