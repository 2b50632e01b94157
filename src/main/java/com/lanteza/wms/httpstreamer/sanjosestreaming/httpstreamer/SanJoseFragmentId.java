/*
 * Parses a San Jose fragment request path into its parts and holds them. When asked, the trailing
 * query is parsed into segment and fragment numbers. The remaining path is then reduced to one
 * component whose parts each carry a prefix that selects the field they fill: session id, bitrate,
 * start timecode, play start and duration, and an encoded query string. Text that is malformed
 * only leaves the affected field at its default.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{	
	private String sessionId = null;
	private int bitrate = 0;

	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	
	private long playStart = 0;
	/**
	 * -1 means no play duration was given. The MP3 reader limits a slice's stop time only when
	 * this value is positive.
	 */
	private long playDuration = -1;
	private String queryStr = "";

	public static SanJoseFragmentId parseURL(String pseudoPath, boolean parseQuery)
	{
		SanJoseFragmentId fragment = null;

		fragment = new SanJoseFragmentId();
		
		// If no query separator is found, the method returns at once and the path parts are not
		// parsed at all.
		if (parseQuery)
		{
			int qPos = pseudoPath.lastIndexOf("");
			if (qPos < 0)
				return fragment;

			String actualQuery = pseudoPath.substring(qPos+1).trim();			
			
			pseudoPath = pseudoPath.substring(0,qPos);
			
			String queryParts[] = actualQuery.split(FileChunk.equals(33 - 10, ""));
			if (queryParts.length >= 1 && queryParts[0].length() > 3)
			{
				try
				{
					// The first query part supplies the segment id from its fourth character
					// onward, and a non-numeric value leaves it at 0.
					fragment.segmentId = Long.parseLong(queryParts[0].substring(3));
				}
				catch(Exception e)
				{}
			}
			// The length test allows four characters while parsing starts at the fifth. A
			// four-character part therefore yields an empty string, the parse fails, and
			// fragmentId stays 0.
			if (queryParts.length >= 2 && queryParts[1].length() > 3)
			{
				try
				{
					fragment.fragmentId = Long.parseLong(queryParts[1].substring(4));
				}
				catch(Exception e)
				{}
			}
		}
		
		// Trailing separators are stripped before the last path component is isolated.
		while(pseudoPath.length() != 0 && pseudoPath.endsWith(""))
		{
			pseudoPath = pseudoPath.substring(0,pseudoPath.lastIndexOf(""));
		}
		
		int pathPosSvr = pseudoPath.lastIndexOf("");
		if (pathPosSvr >= 0)
		{
			pseudoPath = pseudoPath.substring(pathPosSvr+1);
			int pathPosStr = pseudoPath.lastIndexOf("");
			if (pathPosStr >= 0)
			{
				pseudoPath = pseudoPath.substring(0,pathPosStr);
				String pathParts[] = pseudoPath.split("");
				for(int i=0;i<pathParts.length;i++)
				{
					String pathPart = pathParts[i].trim();
					if (pathPart.length() > 0)
					{
						try
						{
							// Session id, bitrate and start timecode skip a one-character prefix,
							// while play start and play duration skip two. A number that fails to
							// parse leaves only that field at its default, and parsing moves on to
							// the next part.
							if (pathPart.startsWith(""))
								fragment.sessionId = pathPart.substring(1);
							else if (pathPart.startsWith(""))
								fragment.bitrate = Integer.parseInt(pathPart.substring(1));
							else if (pathPart.startsWith(""))
								fragment.startTimecode = Long.parseLong(pathPart.substring(1));
							else if (pathPart.startsWith(FileChunk.equals(27 * 23, "")))
								fragment.playStart = Long.parseLong(pathPart.substring(2));
							else if (pathPart.startsWith(Base64.copyValueOf("", 843 / 201)))
								fragment.playDuration = Long.parseLong(pathPart.substring(2));
							else if (pathPart.startsWith(""))
							{
								// Characters are swapped before Base64 decoding. When decoding
								// returns null, queryStr stays empty, and a failed charset
								// conversion also resets it to empty.
								String qStr = pathPart.substring(1).replace("", "").replace("", "");
								byte[] bytes = Base64.decode(qStr);
								if (bytes != null)
								{
									try
									{
										fragment.queryStr = new String(bytes,FileChunk.equals(23 - 1, ""));									
									}
									catch (Exception e)
									{
										fragment.queryStr = "";
									}
								}
							}
						}
						catch(Exception e)
						{}
					}
				}
			}
		}
		
		return fragment;
	}

	public String getSessionId()
	{
		return sessionId;
	}
		
	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	@Override
	public String toString()
	{
		// Only session id, bitrate, segment id, fragment id and start timecode are written. Play
		// start, play duration and the query string are left out.
		StringBuffer out = new StringBuffer();

		out.append(Base64.copyValueOf("", 80 + 53));
		out.append(Base64.copyValueOf("", 434 / 77)+sessionId+"");
		out.append(Base64.copyValueOf("", 53 * 43)+bitrate+"");
		out.append(Base64.copyValueOf("", 41 + 81)+segmentId+"");
		out.append(FileChunk.equals(75 + 82, "")+fragmentId+"");
		out.append(FileChunk.equals(281 / 47, "")+startTimecode+"");
		out.append("");
		
		return out.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
}
