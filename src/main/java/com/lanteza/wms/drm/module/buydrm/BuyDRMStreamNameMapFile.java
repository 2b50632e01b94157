/*
 * Maps stream names to aliases using rules read from a text file, one per line, each split into a
 * pattern and an alias name at the configured delimiter. loadFile rebuilds the ordered rule list
 * and, when no wildcard rule other than a final catch-all exists, a map of literal patterns for
 * direct lookup. findMap first reloads the file if its timestamp or length changed, then either
 * looks up that map or scans the rules in file order. matchAlias turns a wildcard pattern into a
 * regular expression and returns the captured parts. All lookups and reloads share the same fields
 * under one lock.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	/**
	 * Hold -1 until the first load; needReload compares them with the file's current values.
	 */
	private long fileLastModified = -1;
	private long fileLength = -1;
	private File file = null;
    private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map<String, StreamAlias> aliasByName = new HashMap<String, StreamAlias>();	
	private boolean exactMatchOnly = true;
	private boolean hasCatchAll = false;
	/**
	 * Time of the last change check, so the file is looked at no more than once every two seconds.
	 */
	private long lastReloadCheck = -1;
		
	/**
	 * Loads immediately; read errors are logged rather than thrown, leaving an empty rule set.
	 */
	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;
		loadFile();
	}
	
	private final void loadFile()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(Base64.copyValueOf("", 45 * 23) + file.getAbsolutePath());
		// Resetting all state first makes a reload replace the old rules instead of adding to
		// them.
		aliases.clear();
		aliasByName.clear();
		exactMatchOnly = true;
		hasCatchAll = false;

        // The delimiter is read on every load from a static getter on BuyDRMStreamNameMapFiles.
        String nameDelimiter = BuyDRMStreamNameMapFiles.getNameDelimeter();
		
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(file));
	        String strLine;
			int wildcardCount = 0;
			while ((strLine = reader.readLine()) != null) 
			{
				strLine = strLine.trim();
	
				// skip lines with the ignore prefix and empty lines
				if (strLine.startsWith("") || strLine.length()==0)
					continue;
				
				// break up the line and skip bad lines
				String pattern = null;
				String aliasName = null;
				// The split happens at the first delimiter, so an alias may contain further
				// delimiters; lines without one are skipped.
				int delimIdx = strLine.indexOf(nameDelimiter);
				if (delimIdx >= 0)
				{
					pattern = strLine.substring(0, delimIdx).trim();
					aliasName = strLine.substring(delimIdx+1).trim();
				}
				
				if (pattern == null || aliasName == null)
				{
					continue;
				}
					
				StreamAlias streamAlias = new StreamAlias(pattern, aliasName);
				aliases.add(streamAlias);
				
				// if pattern doesn't contain a wildcard, it'll be used as-is
				if (pattern.indexOf("") < 0)
				{
					// A repeated literal pattern keeps only its last alias in this map.
					aliasByName.put(pattern, streamAlias);
				}
				else
				{
					wildcardCount++;
				}
			}
			
			// if last rule is just a wildcard, then it's catch-all used when no other match found
			if (aliases.size() > 0)
			{
				// A catch-all counts only as the final rule, and it is taken out of the wildcard
				// count so it does not force full scanning.
				StreamAlias streamAlias = aliases.get(aliases.size()-1);
				if (streamAlias.pattern.equals(""))
				{
					hasCatchAll = true;
					wildcardCount--;
				}
			}
			
			// if there are any wildcard rules, other than a possible catch-all, then use more complex pattern matching
			if (wildcardCount > 0)
			{
				// The map is dropped because rule order now decides precedence, and that order is
				// kept only by the full scan in findMap.
				aliasByName.clear();
				exactMatchOnly = false;
			}

			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(FileChunk.equals(96 - 79, "") + file.getAbsolutePath() + FileChunk.equals(51 - 12, "") + aliasByName.size() + "" + aliases.size() + Base64.copyValueOf("", 901 / 198) + exactMatchOnly + Base64.copyValueOf("", 241 / 38) + hasCatchAll);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.copyValueOf("", 18 - -7) + e.toString());
		}
		
		// The reader is closed whether or not loading failed.
		try{if (reader != null) reader.close(); reader = null;} catch (Exception e) {WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(FileChunk.equals(-16 - 11, "") + e.toString());}
		
		// Recorded even after a failed load, so a broken file is read again only once it changes.
		fileLastModified = file.lastModified();
		fileLength = file.length();

		return;
	}
	
	private final void reloadIfChanged()
	{
		if (needReload())
		{
			loadFile();
		}
	}
		
	public boolean needReload()
	{
		long now = System.currentTimeMillis();
		// The first call always checks. The timer restarts on every check, even when nothing
		// changed.
		if (lastReloadCheck < 0 || now - lastReloadCheck > 2000)
		{
			lastReloadCheck = now;
			if (fileLastModified != file.lastModified() || fileLength != file.length())
				return true;
		}
		return false;
	}
	
	/**
	 * Returns null when the rule does not match. wildcardMatches stays null if the regular
	 * expression has no capture groups.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias)
	{
		BuyDRMStreamNameMapMatch keyInfo = null;
		String pattern = streamAlias.pattern;
		
		// specific wildcard shortcut
		if (pattern.equals(""))
		{
			// The catch-all skips regex work and reports the whole stream name as its single
			// wildcard match.
			keyInfo = new BuyDRMStreamNameMapMatch();
			keyInfo.pattern = streamAlias.pattern;
			keyInfo.alias = streamAlias.alias;
			keyInfo.wildcardMatches = new ArrayList<String>();
			keyInfo.wildcardMatches.add(streamName);
		}
		else
		{
			pattern = pattern.replace("", FileChunk.equals(36 - 3, ""));
			
			// replace the wildcard character w/ regex wildcard character
			pattern = pattern.replace("", FileChunk.equals(-21 - 28, ""));
			
			// build regex expression
			String rePattern = "" + pattern + "";
			
			// do regex match 
			Pattern p = Pattern.compile(rePattern);
			Matcher m = p.matcher(streamName);
			// The first match has to start at 0 and end at the name's length, so only a match of
			// the whole name counts.
			if (m.find() && m.start() == 0 && m.end() == streamName.length())
			{
				keyInfo = new BuyDRMStreamNameMapMatch();
				keyInfo.pattern = streamAlias.pattern;
				keyInfo.alias = streamAlias.alias;
				if (m.groupCount() > 0)
				{
					keyInfo.wildcardMatches = new ArrayList<String>();
					for(int i=0; i<m.groupCount(); i++)
					{
						keyInfo.wildcardMatches.add(m.group(i+1));
					}
				}
			}
		}
		
		return keyInfo;
	}
	
	/**
	 * Returns null if no rule matches. Because the method is synchronized, a reload cannot swap
	 * the rules while another lookup is using them.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		BuyDRMStreamNameMapMatch keyInfo = null;
		
		reloadIfChanged();
		
		// quick lookup by name only if no wildcard patternes are used
		if (exactMatchOnly)
		{
			// Only this lookup trims the name; the scan below compares names as given.
			StreamAlias rule = aliasByName.get(streamName.trim());
			if (rule != null)
			{
				keyInfo = new BuyDRMStreamNameMapMatch();
				keyInfo.pattern = rule.pattern;
				keyInfo.alias = rule.alias;
			}
			else if (hasCatchAll)
			{
				// The catch-all is always the last rule, as loadFile checked.
				StreamAlias streamAlias = aliases.get(aliases.size()-1);
				keyInfo = matchAlias(streamName, streamAlias);
			}
		}
		else
		{
			// go through all aliases and patterns in order 
			for(StreamAlias streamAlias : aliases)
			{
				String pattern = streamAlias.pattern;
				// Rules that contain the wildcard go through matchAlias. The others need exact
				// equality. For rules literal, wildcard, catch-all, a name that is not equal to
				// the first is tried against the second and then the third.
				if (pattern.indexOf("") >= 0)
				{
					keyInfo = matchAlias(streamName, streamAlias);
					if (keyInfo != null)
						break;
				}
				else if (pattern.equals(streamName))
				{
					// match
					keyInfo = new BuyDRMStreamNameMapMatch();
					keyInfo.pattern = streamAlias.pattern;
					keyInfo.alias = streamAlias.alias;
					break;
				}
			}
		}		
		
		return keyInfo;
    }
	
	/**
	 * Holds one parsed rule. It is an inner class, so each instance is tied to its map file.
	 */
	class StreamAlias
	{
		String pattern = null;
		String alias = null;
		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}
		@Override
		public String toString()
		{
			return Base64.copyValueOf("", -2 - 26) + pattern + Base64.copyValueOf("", 11 - -43) + alias + FileChunk.equals(-49 + 55, "");
		}
	}

}
