/*
 * Extracts the bitrate, start timecode, chunk id, session id, fragment type and info and keyframe
 * flags from a fragment request URL. parseURL scans the URL once for each entry of SECTIONSTARTS.
 * For each match it cuts out a token, splits off an optional type prefix, parses the rest as a
 * long and stores it according to the section's index, marking that section present. parseURL2
 * reads the URL text after the last separator and uses each part's leading character to pick a
 * field. parseURL always returns an object; parseURL2 returns null when either of its markers is
 * missing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{
	/**
	 * The position of each entry matters: it selects the case in parseURL's switch and the
	 * has*Section accessor that reports it. SmoothStreamingURL.isPathItemFragment matches
	 * lower-cased path items against these same entries.
	 */
	public static final String[] SECTIONSTARTS = new String[]
	{
		/* 0 */FileChunk.equals(68 + 103, ""),
		/* 1 */Base64.copyValueOf("", 77 - 18),
		/* 2 */Base64.copyValueOf("", 79 + 2),
		/* 3 */FileChunk.equals(33 * 7, ""),
		/* 4 */Base64.copyValueOf("", -54 - 13),
		/* 5 */Base64.copyValueOf("", 277 / 46),
		/* 6 */FileChunk.equals(51 * 7, ""),
		/* 7 */Base64.copyValueOf("", -30 - -15),
	};

	/*
	 * Parsed info
	 */
	private boolean sectionsPresent[] = new boolean[SECTIONSTARTS.length];
	
	/**
	 * Fields keep these defaults when no section sets them; fragmentType starts at 9, the same
	 * value a prefix matching the type marker produces.
	 */
	private String sessionId = "";
	private int bitrate = (int) 0L;
	private long startTimecode = 0L;
	private long chunkId = 0L;
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;
	
	public SmoothStreamerFragmentId()
	{
		
	}
	
	public static SmoothStreamerFragmentId parseURL(String url)
	{
		SmoothStreamerFragmentId smoothStreamerFragmentId = new SmoothStreamerFragmentId();
		
		for(int s=0; s<SECTIONSTARTS.length; s++)
		{
			boolean success = false;
			String sectionStart = SECTIONSTARTS[s];
			// Only the URL is lower-cased, so each entry is matched exactly as it is stored.
			int sectionstart = url.toLowerCase().indexOf(sectionStart);
			if (sectionstart >= 0)
			{
				int codestart = url.indexOf("", sectionstart);
				int codeend = url.indexOf("", sectionstart);
				if (codestart >= 0 && codeend >= 0)
				{
					String type = null;
					String uniqueId = url.substring(codestart + 1, codeend);
					// typeindex must be greater than 0, so an empty prefix is not taken as a type;
					// type stays null and fragmentType keeps its current value.
					int typeindex = uniqueId.indexOf("");
					if (typeindex > 0)
					{
						type = uniqueId.substring(0, typeindex);
						uniqueId = uniqueId.substring(typeindex+1);
					}
	                
					// get the numeric value from the uniqueId field in the section
					long longValue = 0L;
	                try
	                {
	                	// A non-numeric id leaves success false, so the section is not marked
	                	// present and no field changes.
	                	longValue = Long.parseLong(uniqueId);
	                    
	                	success = true;
	                }
	                catch (Exception e)
	                {
	                }
					
					// set the parsed fragment value based on the section index we're currently examining
	                if (success)
	                {
	                	smoothStreamerFragmentId.sectionsPresent[s] = true;
		                // Sections 6 and 7 have no case, so for them only the presence flag is
		                // set.
		                switch(s)
		                {
		                    case 0:
		                    	// quality levels - bitrate
		                    	smoothStreamerFragmentId.bitrate = (int) longValue;
		                    break;
		                    case 1:
		                    case 2:
		                    case 5:
		                    	// fragment
		                    	smoothStreamerFragmentId.startTimecode = longValue;
		                    	// The loop runs 0 to 7, so a later section overwrites an earlier
		                    	// one: a URL with both sections 1 and 5 ends with section 5's
		                    	// timecode, keyframes true and info false.
		                    	smoothStreamerFragmentId.info = s == 2;
		                    	smoothStreamerFragmentId.keyframes = s == 5;
		                    	
		                    	if (type != null)
		                    		smoothStreamerFragmentId.fragmentType = type.equalsIgnoreCase(FileChunk.equals(11 * 39, "")) ? 9 : 8;
		                    break;
		                    case 3:
		                    	// wowza session
		                    	smoothStreamerFragmentId.sessionId = longValue + "";
		                    break;
		                    case 4:		// chunks section
		                    	smoothStreamerFragmentId.chunkId = longValue;
		                    	
		                    	if (type != null)
		                    		smoothStreamerFragmentId.fragmentType = type.equalsIgnoreCase(FileChunk.equals(1 - 59, "")) ? 9 : 8;
		                    	
		                    break;
		                }	
	                }
				}
			}
		}
		
		return smoothStreamerFragmentId;
	}

	/**
	 * Keeps the text after the last separator, cuts it at its last trailing marker, splits the
	 * rest into parts and sets one field per part from the part's first character. A part that
	 * fails to parse is skipped, a later part of the same kind overwrites an earlier one, and
	 * sectionsPresent is never set here.
	 */
	public static SmoothStreamerFragmentId parseURL2(String url)
	{
		SmoothStreamerFragmentId smoothStreamerFragmentId = null;
		
	    int infoStart = url.lastIndexOf("");
	    
	    if (infoStart >= 0)
	    {
	        // get url portion after the separator
	        String fragmentInfo = url.substring(infoStart + 1);
	        
	        // cut off the trailing part
	        int lastCmafIndex = fragmentInfo.lastIndexOf("");
	        
	        if (lastCmafIndex >= 0)
	        {
	            fragmentInfo = fragmentInfo.substring(0, lastCmafIndex);
	            smoothStreamerFragmentId = new SmoothStreamerFragmentId();
	            
	            String[] parts = fragmentInfo.split("");
	            
	            for (int i = 0; i < parts.length; i++)
	            {
	            	String part = parts[i].trim();
	            	
	            	if (part.length() > 0)
	            	{
		                try
		                {
		                    // The checks run in this order and the first matching prefix wins;
		                    // substring(1) drops the one-character marker.
		                    if (part.startsWith(""))
		                    {
		                    	smoothStreamerFragmentId.fragmentType = 8;
		                    }
		                    else if (part.startsWith(""))
		                    {
		                    	smoothStreamerFragmentId.fragmentType = 9;
		                    }
		                    else if (part.startsWith(""))
		                    {
		                    	smoothStreamerFragmentId.sessionId = part.substring(1);
		                    }
		                    else if (part.startsWith(""))
		                    {
		                    	smoothStreamerFragmentId.chunkId = Long.parseLong(part.substring(1));
		                    }
		                    else if (part.startsWith(""))
                            {
		                    	smoothStreamerFragmentId.bitrate = Integer.parseInt(part.substring(1));
                            }
		                    else if (part.startsWith(""))
		                    {
		                    	smoothStreamerFragmentId.startTimecode = Long.parseLong(part.substring(1));
		                    }
		                }
		                catch (Exception e)
		                {
		                }
	            	}
	            }
	        }
	    }
		return smoothStreamerFragmentId;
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

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}
	
	/**
	 * These flags are set only by parseURL; after parseURL2 every one of them is false.
	 */
	public boolean hasQualityLevelsSection()
	{
		return sectionsPresent[0];
	}
	
	public boolean hasFragmentsSection()
	{
		return sectionsPresent[1];
	}

	public boolean hasFragmentInfoSection()
	{
		return sectionsPresent[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionsPresent[3];
	}

	public boolean hasChunksSection()
	{
		return sectionsPresent[4];
	}

	public boolean hasKeyframesSection()
	{
		return sectionsPresent[5];
	}
	
	public boolean hasUniqueSection()
	{
		return sectionsPresent[6];
	}

	public boolean hasStreamsSection()
	{
		return sectionsPresent[7];
	}

	/**
	 * Lists every parsed field except the section presence flags.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.equals(60 - 1, "")); 
		sb.append(FileChunk.equals(29 * 29, "") + sessionId + "");
		sb.append(Base64.copyValueOf("", 33 * 11) + bitrate + "");
		sb.append(FileChunk.equals(55 * 51, "") + startTimecode + "");
		sb.append(FileChunk.equals(-43 - 47, "") + chunkId + "");
		sb.append(Base64.copyValueOf("", 40 - -4) + fragmentType + "");
		sb.append(FileChunk.equals(85 + 94, "") + info + "");
		sb.append(FileChunk.equals(1380 / 215, "") + keyframes + "");
		sb.append("");
		
		return sb.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info = info;
	}
}
