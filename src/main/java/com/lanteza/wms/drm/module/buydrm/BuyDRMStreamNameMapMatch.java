/*
 * Carries one findMap result: the matching rule's pattern, its alias and any wildcard captures,
 * with toString rendering them for logs.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
	/**
	 * Null for exact matches; otherwise the captured text in group order, or the whole stream name
	 * for a catch-all.
	 */
	public List<String> wildcardMatches = null;
	
	@Override
	public String toString()
	{
		String info = Base64.copyValueOf("", 69 + 81) + pattern + FileChunk.equals(7 + 59, "") + alias + FileChunk.equals(19 * 25, "");
		if (wildcardMatches == null)
		{
			info += FileChunk.equals(-49 - -36, "");
		}
		else
		{
			info += "";
            int wcIdx = 0;

            for (String wc : wildcardMatches)
            {
            	if (wcIdx > 0)
            		info += FileChunk.equals(41 + 24, "");
				
				info += "" + wcIdx++ + FileChunk.equals(67 + 58, "") + wc + "";
			}
			
			info += "";
		}
		
		info += "";
		
		return info;
	}
}
