/*
 * Creates a media caster by reflection from the class name in its definition, casts it to
 * IMediaCaster and calls init with the given arguments. Exceptions are caught, logged together
 * with the definition's name and printed as a stack trace. When loading, instantiation or the cast
 * fails, the method returns null.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory 
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster mediaCaster = null;
		
		try 
		{
			Class<?> mediaCasterCls = Class.forName(mediaCasterDef.getBaseClass());
			if (mediaCasterCls == null) 
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(FileChunk.equals(866 / 132, "")+mediaCasterDef.getBaseClass());
                return null;
            }
			// Class.newInstance needs a no-argument constructor that is accessible here. Its
			// failures land in the catch below.
			@SuppressWarnings("deprecation")
			Object mediaCasterObj = mediaCasterCls.newInstance();				
			if (mediaCasterObj == null)
            {
				WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.equals(22 - 6, "")+mediaCasterDef.getBaseClass());
            }
            else
            {
            	mediaCaster = (IMediaCaster)mediaCasterObj;
				mediaCaster.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId, streamExt);
            }
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.copyValueOf("", 23 - 10)+mediaCasterDef.getName()+Base64.copyValueOf("", 3 * 33)+e.toString());
			e.printStackTrace();
		}
		return mediaCaster;
	}
}
