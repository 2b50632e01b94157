package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * Provides a lookup for IDvrMbrPlaylistAlignment instances.
 * The instances are keyed based on the stream stores that are used to construct it, such that the same store
 * set will be uniquely associated with the same Alignment object.
 *
 */
public class DvrMbrAlignmentManager 
{
	// Key: id built from the stores' context strings
	private static final HashMap<String, IDvrMbrPlaylistAlignment> alignmentCache = new HashMap<String, IDvrMbrPlaylistAlignment>();
	
	public static synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id)
	{
		return alignmentCache.get(id);
	}
	
	public static synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext streamerContext, List<Long> multiBitrateList, List<IDvrStreamStore> stores)
	{
		if (CollectionUtils.isEmpty(stores)) 
		{
			return null;
		}
		
		String id = determineId(stores);
		
		IDvrMbrPlaylistAlignment alignment = null;
		
		if (!alignmentCache.containsKey(id))
		{
			alignment = createAlignment(streamerContext, id, multiBitrateList, stores);
			alignmentCache.put(id, alignment);
		}
		else 
		{
			alignment = alignmentCache.get(id);
		}
		
		return alignment;
	}
	
	// Create one of several different options for alignment
	private static IDvrMbrPlaylistAlignment createAlignment(IHTTPStreamerApplicationContext streamerContext, String id, List<Long> multibitrateList, List<IDvrStreamStore> stores)
	{
	    DvrMbrPlaylistAlignmentBase alignment = null;
	    IDvrMbrAlignmentResolver resolver = null;

	    boolean useSimpleAlignment = false;
	    if (streamerContext != null)
	    {
	    	useSimpleAlignment = streamerContext.getProperties().getPropertyBoolean(Base64.copyValueOf("", 91 + 63), useSimpleAlignment);
	    }

	    if (!useSimpleAlignment)
	    {
			// Use a DvrMbrPlaylistAlignment with more complex calculations for alignment between
			// the different playlist representations
	    	alignment = new DvrMbrPlaylistAlignment(multibitrateList, stores);
	    	resolver = new DvrMbrAlignmentResolver(alignment);
	    }
	    else 
	    {
			// Use a DvrMbrSimplePlaylistAlignment class with more simple calculations for
			// alignment between the different playlist representations
	 		alignment = new DvrMbrSimplePlaylistAlignment(multibitrateList, stores);
	 		resolver = new DvrMbrSimpleAlignmentResolver(alignment);
	    }

	    resolver.createAlignment();
	    return alignment;
	}
	
	public static String determineId(Collection<IDvrStreamStore> stores) 
	{
		TreeSet<String> contextList = new TreeSet<String>();
		for (IDvrStreamStore store : stores) 
		{
			contextList.add(store.getContextStr());
		}
		
		String id = "";
		for (String context : contextList) 
		{
			id = id + context + "";
		}
		
		return id;
	}	
}
