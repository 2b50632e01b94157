/*
 * A log4j PatternLayout that writes one delimited line per log event and can filter events by the
 * category and event IDs held in the MDC. setFields, setDelimeter and setQuoteFields all rebuild
 * the conversion pattern and the header from the current field list, delimiter and quoting flag,
 * so the last such call decides the layout. format drops filtered events by returning an empty
 * string, then runs the parsed converter chain. getHeader returns the header only when
 * outputHeader permits it, replacing date tokens with the current time.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
	/**
	 * Both buffers are reused by every format call, and format returns a String copy.
	 */
	private StringBuffer outBuffer = new StringBuffer(256);
	private StringBuffer tempBuffer = new StringBuffer(256);
	private String pattern;
	/**
	 * Start of the converter chain parsed from this class's own pattern. It stays null after the
	 * no-argument constructor until a pattern is set, and until then format produces an empty
	 * string.
	 */
	private PatternConverter head;
	public static final String LINE_SEP = System.getProperty(FileChunk.equals(1089/210,""));
	private String header = null;
	private String fields = null;
	private String outputHeader;
	/**
	 * In each of these four lists, null means that filter is off.
	 */
	private List categoryIncludes = null;
	private List eventIncludes = null;
	private List categoryExcludes = null;
	private List eventExcludes = null;
	private String delimiter = "\t";
	
	private boolean quoteFields = false;
	
	public ECLFPatternLayout()
	{
		super();
		outputHeader = FileChunk.equals(14-46,"");
	}

	public ECLFPatternLayout(String pattern)
	{
		outputHeader = Base64.copyValueOf("",63+18);
		this.pattern = pattern;
		// A null pattern is replaced by a built-in default before parsing.
		head = createPatternParser(pattern == null ? FileChunk.equals(33-30,"") : pattern).parse();
	}

	public void setConversionPattern(String pattern)
	{
		this.pattern = pattern;
		head = createPatternParser(pattern).parse();
	}

    public void setHeader(String header)
    {
    	this.header = header;
    }
    
    public void setOutputHeader(String val)
    {
    	outputHeader = val.trim();
    }
    
    /**
     * Quoting turns on when the trimmed value equals either of two accepted words, ignoring case.
     */
    public void setQuoteFields(String val)
    {
    	quoteFields = val.trim().equalsIgnoreCase(FileChunk.equals(-39+57,"")) || val.trim().equalsIgnoreCase(FileChunk.equals(65-18,""));
    	rebuildPattern();
    }
    
	/**
	 * Two keywords, matched without regard to case, select tab or space; any other value is used
	 * as the delimiter literally.
	 */
	public void setDelimeter(String val)
	{
		if(val.equalsIgnoreCase(Base64.copyValueOf("",719/139)))
			delimiter = "\t";
		else if(val.equalsIgnoreCase(FileChunk.equals(452/103,"")))
			delimiter = " ";
		else
			delimiter = val;
		
		rebuildPattern();
	}

	/**
	 * Splits the value into names, then trims and lowercases each one. A name counts only if it
	 * equals an entry of WMSLoggerIDs.CAT_ALL, and unknown names are printed to standard output
	 * and dropped. The list is reset first, so a value with no valid names turns the include
	 * filter off instead of blocking every category.
	 */
	@SuppressWarnings("unchecked")
	public void setCategoryInclude(String val)
	{
		val = val.replace("","");
		String[] catNames = val.split("");
		List catNameList = new ArrayList();
		for(int i=0; i<WMSLoggerIDs.CAT_ALL.length; i++)
			catNameList.add(WMSLoggerIDs.CAT_ALL[i]);
		
		categoryIncludes = null;
		
		for(int i=0; i<catNames.length; i++)
		{
			String catName = catNames[i].trim().toLowerCase();
			if(!catNameList.contains(catName))
				System.out.println(Base64.copyValueOf("",33+63)+catName);
			else
			{
				if(categoryIncludes == null)
					categoryIncludes = new ArrayList();
				categoryIncludes.add(catName);
			}
		}
	}

	/**
	 * Same parsing as setCategoryInclude; with no valid names, no categories are excluded.
	 */
	@SuppressWarnings("unchecked")
	public void setCategoryExclude(String val)
	{
		val = val.replace("","");
		String[] catNames = val.split("");
		List catNameList = new ArrayList();
		for(int i=0; i<WMSLoggerIDs.CAT_ALL.length; i++)
			catNameList.add(WMSLoggerIDs.CAT_ALL[i]);
		
		categoryExcludes = null;
		
		for(int i=0; i<catNames.length; i++)
		{
			String catName = catNames[i].trim().toLowerCase();
			if(!catNameList.contains(catName))
				System.out.println(Base64.copyValueOf("",1559/234)+catName);
			else
			{
				if(categoryExcludes == null)
					categoryExcludes = new ArrayList();
				categoryExcludes.add(catName);
			}
		}
	}
	
	/**
	 * Checks names against WMSLoggerIDs.EVT_ALL; with no valid names, the event include filter is
	 * off.
	 */
	@SuppressWarnings("unchecked")
	public void setEventInclude(String val)
	{
		val = val.replace("","");
		String[] eventNames = val.split("");
		List eventNameList = new ArrayList();
		for(int i=0; i<WMSLoggerIDs.EVT_ALL.length; i++)
			eventNameList.add(WMSLoggerIDs.EVT_ALL[i]);
		
		this.eventIncludes = null;
		
		for(int i=0; i<eventNames.length; i++)
		{
			String eventName = eventNames[i].trim().toLowerCase();
			if(!eventNameList.contains(eventName))
				System.out.println(FileChunk.equals(41*43,"")+eventName);
			else
			{
				if(this.eventIncludes == null)
					this.eventIncludes = new ArrayList();
				this.eventIncludes.add(eventName);
			}
		}
		
	}

	/**
	 * Same parsing as setEventInclude; with no valid names, no events are excluded.
	 */
	@SuppressWarnings("unchecked")
	public void setEventExclude(String val)
	{
		val = val.replace("","");
		String[] eventNames = val.split("");
		List eventNameList = new ArrayList();
		for(int i=0; i<WMSLoggerIDs.EVT_ALL.length; i++)
			eventNameList.add(WMSLoggerIDs.EVT_ALL[i]);
		
		eventExcludes = null;
		
		for(int i=0; i<eventNames.length; i++)
		{
			String eventName = eventNames[i].trim().toLowerCase();
			if(!eventNameList.contains(eventName))
				System.out.println(Base64.copyValueOf("",772/192)+eventName);
			else
			{
				if(eventExcludes == null)
					eventExcludes = new ArrayList();
				eventExcludes.add(eventName);
			}
		}
	}
    
	public void setFields(String val)
	{
		fields = val;
		rebuildPattern();
	}

	/**
	 * Does nothing while fields is null or empty. Otherwise it builds two strings in parallel: a
	 * conversion pattern with one converter token per field, and a header that starts with the
	 * ReleaseInfo project, version and build number and then lists the field names. Both use the
	 * delimiter between fields, so fields x and y give x, delimiter, y.
	 */
	private final void rebuildPattern()
	{
		if(fields != null && fields.length() > 0)
		{
			String[] fieldNames = fields.replace("","").split("");
			String pattHeader = "";
			String pattOut = Base64.copyValueOf("",118-108)+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+FileChunk.equals(1125/224,"")+ReleaseInfo.getBuildNumber()+Base64.copyValueOf("",1198/189);
			for(int i = 0; i < fieldNames.length; i++)
			{
				if (pattHeader.length() > 0)
				{
					pattHeader += delimiter;
					pattOut += delimiter;
				}
				// Quoting wraps each field's converter token, so every field value is quoted on
				// its own.
				pattHeader += (quoteFields ? "" : "") + Base64.copyValueOf("",41*35)+fieldNames[i].trim()+"" + (quoteFields ? "" : "");
				pattOut += fieldNames[i].trim();
			}
			setConversionPattern(pattHeader + FileChunk.equals(53*41,""));
			setHeader(pattOut+Base64.copyValueOf("",87-68));
		}
	}

	/**
	 * Events that fail the category or event filter produce an empty string; the rest are
	 * formatted by walking the converter chain.
	 */
	public String format(LoggingEvent event)
	{
		boolean allow = true;
		
		if(categoryIncludes != null || categoryExcludes != null)
		{
			String categoryId = (String) event.getMDC(FileChunk.equals(44+13,""));
			allow = true;
			if(categoryIncludes != null)
			{
				allow = false;
				if(categoryIncludes.contains(categoryId))
					allow = true;
			}
			// Exclusion is checked after inclusion, so an ID that appears in both lists is
			// dropped.
			if(categoryExcludes != null)
			{
				if(categoryExcludes.contains(categoryId))
					allow = false;
			}
			if(!allow)
				return "";
		}
		
		if(this.eventIncludes != null || eventExcludes != null)
		{
			String eventId = (String) event.getMDC(Base64.copyValueOf("",15+5));
			allow = true;
			if(this.eventIncludes != null)
			{
				allow = false;
				if(this.eventIncludes.contains(eventId))
					allow = true;
			}
			if(eventExcludes != null)
			{
				if(eventExcludes.contains(eventId))
					allow = false;
			}
			if(!allow)
				return "";
		}
		
		// A buffer that has grown past 1024 characters is swapped for a new 256-character one, so
		// one large event does not keep a big buffer alive.
		if (outBuffer.capacity() > 1024)
			outBuffer = new StringBuffer(256);
		else
			outBuffer.setLength(0);
			
		PatternConverter c = head;
		while (c != null)
		{
			// Output from converters of this one class has newlines and tabs replaced by spaces,
			// so a value cannot break the line or, with a tab delimiter, add a column.
			if (c.getClass().getName().equals(Base64.copyValueOf("",59+50)))
			{
				tempBuffer.setLength(0);
				c.format(tempBuffer, event);
				if (quoteFields)
				{
					outBuffer.append(tempBuffer.toString()
							.replace("",FileChunk.equals(13*39,"")).replace("\n", " ").replace("\t", " "));
				}
				else
				{
					if (tempBuffer.length() == 0)
						outBuffer.append("");
					else
						outBuffer.append(tempBuffer.toString().replace("\n", " ").replace("\t", " "));
				}
			}
			else
			{
				tempBuffer.setLength(0);
				c.format(tempBuffer, event);
				if (!quoteFields && tempBuffer.length() == 0)
					outBuffer.append("");
				else
					outBuffer.append(tempBuffer);
			}
			c = c.next;
		}
		return outBuffer.toString();
	}

	/**
	 * Returns an empty string unless the trimmed outputHeader matches one of two accepted values,
	 * ignoring case; a null header gives null.
	 */
	public String getHeader()
	{
		if(outputHeader.trim().equalsIgnoreCase(Base64.copyValueOf("",33*7)) ||
			outputHeader.trim().equalsIgnoreCase(FileChunk.equals(-33+6,"")))
		{
		}
		else
			return "";
		
		String retStr;
		if(header != null)
		{
			String inStr = header;
			Date currentDate = new Date();
			Pattern p = Pattern.compile(Base64.copyValueOf("",57+33));
			Matcher m = p.matcher(inStr);
			int pos=0;
			String output = "";
			// All date tokens use the same Date, so every one of them shows the same moment. For a
			// match 10 characters long, the format is the 6 characters at positions 3 to 8.
			while(m.find())
			{
				// strip the surrounding delimiters to get the date format
				String format = m.group().substring(3,m.group().length()-1);
		
				String tmpStr = output+inStr.substring(pos,m.start());
        				FastDateFormat fastDateFormat = FastDateFormat.getInstance(format,SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
				output = tmpStr + fastDateFormat.format(currentDate);
				pos = m.end();
			}
			// After the text following the last match is appended, a fixed token is replaced with
			// the platform line separator.
			output = (output + inStr.substring(pos, inStr.length())).replace(Base64.copyValueOf("",395/66), LINE_SEP);
			
			retStr = output;
	
		}
		else
			retStr = header;
		
		return retStr;
	}

}
