package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

/**
 *  Object used to pass around the playlist request details for a specified DvrStreamStore
 * 
 * Contains the TimeScale to use for the request (DVR_TIME by default)
 * The start play time and the optional end play time
 * 
 */
public class DvrPlaylistRequest
{
    private DvrTimeScale timeScale = DvrTimeScale.DVR_TIME;
	private long playlistStart = 0;
	private long playlistEnd = 0;

	public DvrPlaylistRequest()
	{
	}
	
	public DvrPlaylistRequest(DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
    /**
     * sets the playlist start time based on the default time scale (DVR_TIME) or what set by setTimeScale()  
     * 
     * @param start
     */
	public void setPlaylistStart(long start)
	{
		this.playlistStart = start;
	}
	
    /**
     * returns the playlist start time based on default scale (DVR_TIME) or what set by setTimeScale()
     * 
     * @return long start
     */
	public long getPlaylistStart()
	{
		return playlistStart;
	}

    /**
     * sets the playlist end time based on default scale (DVR_TIME) or what set by setTimeScale()
     * 
     * @param end
     */
	public void setPlaylistEnd(long end)
	{
		this.playlistEnd = end;
	}

    /**
     * returns the playlist end time based on default scale (DVR_TIME) or what set by setTimeScale()
     * 
     * @return long end
     */
	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

    /**
     * sets the active time scale for the requested start/end times.
     * 
     * @param timeScale time scale constant from IDvrConstants
     */
	public void setTimeScale(DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

    /**
     * gets the active time scale for the requested start/end times.
     * 
     * @return timeScale time scale constant from IDvrConstants
     */
	public DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	/**
	 * Is this a 'Live' playlist request (does not specify an end)
	 * 
	 */
    public final boolean isLiveRequest()
    {
    	return !hasSpecifiedEnd();
    }
    
    /**
     * Was an end time greater than zero set on this request
     * 
     * @return boolean
     */
    public boolean hasSpecifiedEnd()
    {
    	return playlistEnd > 0;
    }
    
    @Override
    public String toString()
    {
        return String.format(FileChunk.equals(57 * 45, ""),
        		isLiveRequest() ? FileChunk.equals(2 - 62, "") : FileChunk.equals(-8 + 52, ""),  
        		timeScale,
                Long.valueOf(playlistStart),
                hasSpecifiedEnd() ? "" + playlistEnd : FileChunk.equals(335 / 52, ""));
    }
}
