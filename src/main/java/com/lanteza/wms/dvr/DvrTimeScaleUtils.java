/*
 * Either returns the request unchanged or builds a new DVR_TIME request, mapping start and end
 * through the store's time map using the request's own time scale.
 */
package com.lanteza.wms.dvr;

/**
 * Converts playlist requests given in packet or UTC time onto the DVR timeline of a store.
 */
public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		if (store == null || store.getManifest() == null)
			return request;
		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}

	/**
	 * @return the request itself when it is in DVR time already (or there is no time map), else a new request in DVR time;
	 * a start that maps to no recorded time starts at 0, an end that maps to none leaves the request open (live)
	 */
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		// The same object comes back in these cases, so changing the result also changes the
		// caller's request.
		if (request == null || timeMap == null || request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		IDvrConstants.DvrTimeScale scale = request.getTimeScale();
		DvrPlaylistRequest converted = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);

		// A start of 0 or less is not mapped, so the new request keeps its constructor's start.
		if (request.getPlaylistStart() > 0)
		{
			long start = timeMap.toDvr(request.getPlaylistStart(), scale);
			converted.setPlaylistStart(start < 0 ? 0 : start);
		}

		if (request.hasSpecifiedEnd())
		{
			long end = timeMap.toDvr(request.getPlaylistEnd(), scale);
			// A negative mapped end is set as 0; it is not left unset.
			converted.setPlaylistEnd(end < 0 ? 0 : end);
		}

		return converted;
	}
}
