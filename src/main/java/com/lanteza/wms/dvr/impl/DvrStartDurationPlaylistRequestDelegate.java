/*
 * Builds a DVR playlist window from request query parameters, starting from the default window of
 * one store or a list of sub-stores. The query parameter names and a debug switch are read from
 * the DVR properties. A start value and then a duration are each accepted only if they fall inside
 * the default window, and anything rejected leaves the default value in place.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private final static Class<DvrStartDurationPlaylistRequestDelegate> CLASS = DvrStartDurationPlaylistRequestDelegate.class;

	public final static String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = ""; 	
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";

	public final static String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = ""; 	
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";

	public final static String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	
	public DvrStartDurationPlaylistRequestDelegate()
	{
	}
	
	/**
	 * This is instance state, not per request. It is refreshed from properties on each build,
	 * using its previous value as the default when the property is absent.
	 */
	private boolean debug = false;
	
	/**
	 * This is the single-store entry point. Both overloads request the default window in DVR time
	 * scale and share the same builder.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, Map<String,String> queryParameters)
	{
		DvrPlaylistRequest defaultPlaylistRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore);
		
		return buildPlaylistRequest(appContext, queryParameters, defaultPlaylistRequest);
	}
	
	/**
	 * The sub-store variant differs only in how the default window is computed.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrStreamSubStores, Map<String,String> queryParameters)
	{
		DvrPlaylistRequest defaultPlaylistRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamSubStores);
		
		return buildPlaylistRequest(appContext, queryParameters, defaultPlaylistRequest);
	}
	
	/**
	 * The result starts as a copy of the default start and end, and each query value may then
	 * narrow it. For example, with a default of 1000 to 5000, start=2000 and duration=1500 give
	 * 2000 to 3500. A duration of 5000 would give an end of 7000, past 5000, so the end stays
	 * 5000.
	 */
	private final DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext appContext, Map<String,String> queryParameters, DvrPlaylistRequest defaultPlaylistRequest)
	{
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		
		if (defaultPlaylistRequest != null)
		{
			dvrPlaylistRequest.setPlaylistEnd(defaultPlaylistRequest.getPlaylistEnd());
			dvrPlaylistRequest.setPlaylistStart(defaultPlaylistRequest.getPlaylistStart());
		}

		WMSProperties props = getDvrProperties(appContext);

		// The property values supply the actual query parameter names, falling back to the class
		// constants.
		String propKeyQueryParamStart = props.getPropertyStr(FileChunk.equals(715 / 129, ""), DVR_QUERYSTR_PLAYLIST_START);
		String propKeyQueryParamDuration = props.getPropertyStr(Base64.copyValueOf("", 54 - 9), DVR_QUERYSTR_PLAYLIST_DURATION);
		debug = props.getPropertyBoolean(FileChunk.equals(55 * 53, ""), debug);
		
		String sStart = queryParameters.get(propKeyQueryParamStart);
		String sDuration = queryParameters.get(propKeyQueryParamDuration);

		if (debug)
		{
			WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.equals(263 / 55, ""), FileChunk.equals(63 + 114, ""), propKeyQueryParamStart, sStart, propKeyQueryParamDuration, sDuration));
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.copyValueOf("", 47 * 17), Base64.copyValueOf("", 29 * 9), defaultPlaylistRequest));
		}
		
		// With no default window there is nothing to validate against, so an empty request is
		// returned.
		if (defaultPlaylistRequest == null)
		{
			if (debug)
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.copyValueOf("", 867 / 146), FileChunk.equals(-20 - 27, "")));
			
			return dvrPlaylistRequest;
		}
		
		// A start before the default start, or after a specified default end, is ignored. An
		// unparsable number is silently ignored by the empty catch.
		if (sStart != null)
		{
			try
			{
				long newStart = Long.parseLong(sStart);
				if (newStart < defaultPlaylistRequest.getPlaylistStart())
				{
					if (debug)
						WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.equals(251 / 56, ""), Base64.copyValueOf("", 266 / 50), newStart, defaultPlaylistRequest.getPlaylistStart()));
				}
				else if (defaultPlaylistRequest.hasSpecifiedEnd() && newStart > defaultPlaylistRequest.getPlaylistEnd())
				{
					if (debug)
						WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.copyValueOf("", 61 * 37), FileChunk.equals(57 * 19, ""), newStart, defaultPlaylistRequest.getPlaylistEnd()));
				}
				else
				{
					dvrPlaylistRequest.setPlaylistStart(newStart);
				}
			}
			catch(Exception e) {}
		}
		
		if (sDuration != null)
		{
			try
			{
				long newDuration = Long.parseLong(sDuration);
				// The duration is added to the start already chosen, so it measures from the
				// requested start when that was accepted, otherwise from the default start.
				long newEnd = dvrPlaylistRequest.getPlaylistStart() + newDuration;
				// Both bounds are checked against the default window, not against the new start.
				// The upper bound applies only when the default has a specified end.
				if (newEnd < defaultPlaylistRequest.getPlaylistStart())
				{
					if (debug)
						WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.copyValueOf("", 21 * 43), Base64.copyValueOf("", 98 + 22), newEnd, defaultPlaylistRequest.getPlaylistStart()));
				}
				else if (defaultPlaylistRequest.hasSpecifiedEnd() && newEnd > defaultPlaylistRequest.getPlaylistEnd())
				{
					if (debug)
						WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.equals(568 / 168, ""), Base64.copyValueOf("", 21 * 29), newEnd, defaultPlaylistRequest.getPlaylistEnd()));
				}
				else
				{
					dvrPlaylistRequest.setPlaylistEnd(newEnd);
				}
			}
			catch(Exception e) {}
		}

		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.equals(111 + 80, ""), Base64.copyValueOf("", 13 * 57), dvrPlaylistRequest));

		return dvrPlaylistRequest;
	}

}
