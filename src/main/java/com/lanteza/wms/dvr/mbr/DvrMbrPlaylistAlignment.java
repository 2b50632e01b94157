/*
 * Builds an alignment across several stream stores and configures it from DVR properties. The
 * constructor takes the first non-null application instance found among the stores and copies its
 * DVR properties into the inherited properties. It then reads gap sizes, debug flags and the time
 * scale from them, keeping current field values as defaults. recalculateAlignment later rebuilds
 * the alignment through a fresh resolver.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

/**
 * 
 * Playlist alignment between different IDvrStreamStore objects, configured from the application's DVR properties.
 *
 */
public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignment> loggerClass = DvrMbrPlaylistAlignment.class;
	
	public DvrMbrPlaylistAlignment(List<Long> multibitrateStreamIds, List<IDvrStreamStore> stores)
	{
		super(multibitrateStreamIds, stores);
		
		IApplicationInstance appInstance = null;
		
		// Every store is checked for video; any store lacking it sets alignmentType to 8.
		for (int i = 0; i < stores.size(); i++) 
		{
			IDvrStreamStore s = stores.get(i);
			if (appInstance == null)
			{
				appInstance = s.getAppInstance();
			}
			
			if (!s.hasVideo())
			{
				alignmentType = 8;
			}
		}
		
		// Find properties in appInstance
		if (appInstance != null)
		{
			WMSProperties props = appInstance.getDvrProperties();
			// Copying must happen before the reads below, since absent keys fall back to existing
			// field values.
			this.properties.putAll(props);
		}

		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.copyValueOf("", 99 + 76), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.copyValueOf("", 43 * 49), minimumUtcTimeGapSize);

		// This takes doDebug's default before doDebug itself is reread, so swapping these lines
		// changes its default.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.copyValueOf("", 72 + 1), doDebug);
		doDebug = properties.getPropertyBoolean(FileChunk.equals(17 - -57, ""), doDebug);
		
		boolean useUTCTimecode = properties.getPropertyBoolean(Base64.copyValueOf("", 20 + 55), false);
		if (useUTCTimecode)
		{
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else 
		{
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);			
		}
	}
	
	@Override
	public void recalculateAlignment()
	{
		// A new resolver is created per call, working on this object's current state.
		DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(this);
		resolver.updateAlignment();
	}
}
