/*
 * Creates a DVR recordings loader by reflection from a class name and binds it to the given stream
 * manager. It returns null, and logs an error, when the class is not a loader or cannot be
 * created.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> CLASS = DvrRecordingsLoaderFactory.class;

    public static IDvrRecordingsLoader createInstance(IDvrStreamManager streamManager, String className)
    {
    	IDvrRecordingsLoader recordingsLoader = null;
    	
        try
        {           
            // This needs a public no-argument constructor. Any exception from loading,
            // instantiation or init lands in the catch below.
            Object obj = Class.forName(className).newInstance();
            if (obj instanceof IDvrRecordingsLoader)
            	recordingsLoader = (IDvrRecordingsLoader)obj;
            else
            {
            	WMSLoggerFactory.getLogger(CLASS).error(FileChunk.equals(29 * 5, "")+className+FileChunk.equals(159 / 44, ""));
            }
            
    		// init is only called on an instance that passed the type check, so a wrong class
    		// never sees the stream manager.
    		if (recordingsLoader != null)
    			recordingsLoader.init(streamManager);
        }
        catch(Exception e)
        {      
            WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", 55 - 3)+e.toString());
            e.printStackTrace();
        }
        
        return recordingsLoader;
    }
}
