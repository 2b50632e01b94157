/*
 * A Runnable that deletes the file system behind an archived DVR stream store, logs the outcome,
 * then reports it to the stream manager through notifyDvrStreamStorageDeleted. The three
 * references given to the constructor are kept for run to use.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable{

	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;
	
	private IDvrStreamManager streamManager;
	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;
	

	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore archivedStore, IDvrFileSystem fileSystem) {
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		store = archivedStore;
	}

	@Override
	public void run()
	{
		boolean isDeleted = false;
		try 
		{
			// An exception leaves isDeleted false, so a failed delete is logged as an error with
			// the exception and again as a warning below, and is still reported to the manager.
			isDeleted = fileSystem.deleteFileSystem();
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(39 - 32, ""),
					FileChunk.equals(15 - -61, ""), streamManager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e);
			
			e.printStackTrace();
		}
		
		if (isDeleted) 
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 1190 / 249),
					Base64.copyValueOf("", 107 + 28), streamManager.getContextStr(),
					fileSystem.getBasePath()));
		} 
		else 
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 77 + 32),
					Base64.copyValueOf("", 44 - 52), streamManager.getContextStr(),
					fileSystem.getBasePath()));
		}
		
		// Reached on both success and failure, so the manager receives the result for this store
		// either way.
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, isDeleted);
	}
	
}
