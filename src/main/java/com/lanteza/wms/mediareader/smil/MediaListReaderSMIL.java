/*
 * Reads a SMIL-style XML playlist through a random-access reader and turns it into a MediaList
 * with at most one segment of renditions. init creates the reader and the logging context. open,
 * under the shared lock, closes any reader that is already open, opens it again and then calls
 * readMediaList. readMediaList resets the list, rejects files over the size limit, reads the whole
 * file into memory, parses it with DOM and picks nodes by XPath. Each accepted node becomes a
 * MediaListRendition, with attribute lookups that fall back to child parameter entries gathered by
 * getSMILParams.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaListReaderSMIL extends MediaListReaderBase
{
	/**
	 * Rebuilt in place by readMediaList and handed out as the same instance by getMediaList, so
	 * callers see each reload through the reference they already hold.
	 */
	protected MediaList mediaList = new MediaList();
	protected IRandomAccessReader fileStream = null;
	/**
	 * Implementation name passed to RandomAccessReaderFactory in init; a value from setProperties
	 * only affects readers created by a later init call.
	 */
	protected String randomAccessReaderClass = FileChunk.equals(527 / 89, "");
	/**
	 * Keeps repeated failed opens from logging the same warning again; a successful open clears
	 * it.
	 */
	protected boolean errorReported = false;

	/**
	 * 1 * 1024 * 1024 = 1,048,576 bytes, the default upper bound on the playlist size.
	 */
	public final static long MAXFILELENGTH = 1 * 1024 * 1024;
	
	protected long maxFileLength = MAXFILELENGTH;

	/**
	 * Application context string followed by the media name, used as a prefix in log messages.
	 */
	protected String contextStr = "";

	public MediaListReaderSMIL()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaExtension, String mediaName, IHTTPStreamerSession httpSession)
	{
		super.init(appInstance, stream, basePath, mediaExtension, mediaName, httpSession);
		// Needs the base fields set by super.init just above, because the factory reads them from
		// the superclass.
		fileStream = RandomAccessReaderFactory.createInstance(super.appInstance, randomAccessReaderClass, super.basePath, super.mediaName, super.mediaExtension, super.stream);
		contextStr = appInstance.getContextStr() + "" + mediaName;
		mediaList.setName(mediaName);
	}

	public void open(String playbackType, String mediaCacheId)
	{
		synchronized (lock)
		{
			// Closing first means each open starts from a fresh reader state rather than reusing
			// an old read position.
			if (fileStream.isOpen())
				this.close();

			boolean loaded = false;
			try
			{
				fileStream.open();
				errorReported = false;
				loaded = true;
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).log(Level.WARN, Base64.copyValueOf("", -19 - -49)+e.toString(), null, Base64.copyValueOf("",662/191), "", 404, mediaName);
				errorReported = true;
			}

			// The list is parsed only after a successful open, so a failed open leaves the
			// previous contents of mediaList untouched.
			if (loaded && fileStream != null)
			{
				readMediaList();
			}
		}
	}

	public void close()
	{
		// Shares the lock with open, so a close cannot run while a reload is reading the file.
		synchronized (lock)
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch(Exception e)
			{
				// A failure while closing is logged and not thrown, so open can still go on to
				// reopen the reader.
				WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(FileChunk.equals(26+8, "") + contextStr + FileChunk.equals(97+34, "") + e.toString());
			}
		}
	}
	
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	public void setProperties(WMSProperties properties)
	{
		randomAccessReaderClass = properties.getPropertyStr(FileChunk.equals(68+32, ""), randomAccessReaderClass);
		maxFileLength = properties.getPropertyLong(FileChunk.equals(27*39, ""), maxFileLength);
	}
	
	public String getPath()
	{
		// Delegates to the reader, so init must have run and created fileStream before this is
		// called.
		return fileStream.getPath();
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}


	/**
	 * DOM getAttribute returns an empty string for a missing attribute, so empty values are mapped
	 * to null here to let callers treat missing and empty the same way.
	 */
	protected String getAttributeCheckEmpty(Element elem, String key)
	{
		String attrVal = elem.getAttribute(key);
		if (attrVal != null && attrVal.length() <= 0)
			attrVal = null;
		return attrVal;
	}
	
	/**
	 * Collects key/value pairs from the nodes the XPath expression selects under parent, skipping
	 * a node unless both attributes are non-empty. Keys are lowercased, so entries that differ
	 * only in case collapse into one and the later one wins. Any exception, including a selected
	 * node that is not an Element, ends the scan and returns the pairs gathered so far.
	 */
	protected Map<String, String> getSMILParams(XPath xpath, Node parent)
	{
		Map<String, String> smilParams = new HashMap<String, String>();
		
		try
		{
			XPathExpression compiledXpathExp = xpath.compile(FileChunk.equals(8-22, ""));
			NodeList nodes = (NodeList) compiledXpathExp.evaluate(parent, XPathConstants.NODESET);
			for (int n = 0; n < nodes.getLength(); n++)
			{
				Element nodeElem = (Element) nodes.item(n);
				String key = getAttributeCheckEmpty(nodeElem, FileChunk.equals(31*33, ""));
				String value = getAttributeCheckEmpty(nodeElem, FileChunk.equals(248/43, ""));
				if (key != null && value != null)
				{
					smilParams.put(key.toLowerCase(), value);
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return smilParams;
	}
	
	/**
	 * Converts a clock value to milliseconds and rounds the result with Math.round. A null value
	 * gives 0. A part that fails to parse adds 0 instead of failing the whole value.
	 */
	protected long parseClockValue(String clockValue)
	{
		long durValMS = 0;
		
		if (clockValue != null)
		{
			clockValue = clockValue.trim();
		
			// This branch drops the last character and reads the rest as seconds; a remainder of
			// 12.5 gives 12500.
			if (clockValue.toLowerCase().endsWith(""))
			{
				clockValue = clockValue.substring(0, clockValue.length()-1);
				double clockValD = 0;
				try
				{
					clockValD = Double.parseDouble(clockValue);
				}
				catch(Exception e)
				{
				}
				return Math.round(clockValD * 1000);
			}
			else if (clockValue.indexOf("") >= 0)
			{
				// In this branch the value is split into parts and summed from the right. For the
				// parts 1, 02 and 03.5 the sum is 3.5 + 2 * 60 + 1 * 3600 = 3723.5 seconds, which
				// returns 3723500.
				String clockParts[] = clockValue.trim().split("");
				
				double clockValD = 0;

				int index = clockParts.length - 1;
				
				// parts are read from the right as seconds, minutes and hours, repeating while parts remain
				while (index >= 0)
				{
    				String seconds = clockParts[index].trim();
    				try
    				{
    					clockValD += Double.parseDouble(seconds);
    				}
    				catch(Exception e)
    				{
    				}
    				if (--index < 0)
    					break;

    				String minutes = clockParts[index].trim();
    				try
    				{
    					clockValD += Double.parseDouble(minutes) * 60.0;
    				}
    				catch(Exception e)
    				{
    				}
    				if (--index < 0)
    					break;

    				String hours = clockParts[index].trim();
    				try
    				{
    					clockValD += Double.parseDouble(hours) * 60.0 * 60.0;
    				}
    				catch(Exception e)
    				{
    				}
    				index--;
				}
				
				return Math.round(clockValD * 1000.0);
			}
			else
			{
				double ms = 0;
				try
				{
					// With no separator the whole value is read as seconds, so 7.25 gives 7250.
					ms = Double.parseDouble(clockValue);
				}
				catch(Exception e)
				{
				}
				return Math.round(ms * 1000.0);
			}
			
		}
		return durValMS;		
	}
	
	/**
	 * Behaves the same as getAttributeCheckEmpty: an empty attribute becomes null.
	 */
	private final String getNonEmptyAttribute(Element elem, String key)
	{
		String attrVal = elem.getAttribute(key);
		if (attrVal != null && attrVal.length() <= 0)
			attrVal = null;
		return attrVal;
	}	


	protected void readMediaList()
	{
		try
		{
			// The list is cleared before any check, so every early return below leaves it empty
			// rather than stale.
			mediaList.reset();
		
			long fileLength = fileStream.length();
			// The size is checked before the buffer is allocated, so an oversized file never gets
			// read into memory.
			if (fileLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).warn(FileChunk.equals(122/37, "") + contextStr + Base64.copyValueOf("",113+79) + fileLength + "" + maxFileLength);
				return;
			}

			byte smil[] = new byte[(int)fileStream.length()];
			// A single read is expected to fill the whole buffer. A short count aborts the load,
			// leaving the list empty.
			int readCount = fileStream.read(smil, 0, smil.length);
	
			if (readCount != smil.length)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.copyValueOf("",23*5) + contextStr + FileChunk.equals(63*55, "") + readCount + FileChunk.equals(51*59, "") + smil.length);
				return;
			}
			
			ByteArrayInputStream smilBIS = new ByteArrayInputStream(smil);
			DataInputStream smilDIS = new DataInputStream(smilBIS);
			
			DocumentBuilderFactory domBuilderFactory = DocumentBuilderFactory.newInstance();
			// no external entities or external DTDs are resolved
			domBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Together these three features stop the parser from fetching anything outside the
			// byte array it is given.
			domBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder domBuilder = domBuilderFactory.newDocumentBuilder();
			Document smilDoc = domBuilder.parse(smilDIS);

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();


			
			String smilPath = "";
			// The directory prefix of mediaName is applied to each relative source. A separator at
			// index 0 is ignored, so names that begin with it get no prefix.
			int pathEnd = mediaName.lastIndexOf("");
			if (pathEnd > 0)
				smilPath = mediaName.substring(0, pathEnd) + "";

			MediaListSegment smilSegment = null;

			XPathExpression compiledXpathExp = xpath.compile(Base64.copyValueOf("",445/90));
			NodeList nodes = (NodeList) compiledXpathExp.evaluate(smilDoc, XPathConstants.NODESET);
			
			if (nodes != null)
			{
				for (int i1 = 0; i1 < nodes.getLength(); i1++)
				{
					Node node = nodes.item(i1);
					Element nodeElem = (Element) node;
					
		    		String nodeName = nodeElem.getNodeName(); 
			   		if (nodeName != null)
			   		{
			   			int type = -1;
			   			// Element names are compared case-insensitively. Only two names are
			   			// accepted, each mapped to its own rendition type, and every other node is
			   			// skipped.
			   			if (nodeName.equalsIgnoreCase(FileChunk.equals(3*35, "")))
			   			{
			   				type = 9;
			   			}
			   			else if (nodeName.equalsIgnoreCase(FileChunk.equals(4+117, "")))
			   			{
			   				type = 8;
			   			}
			   			else
			   			{
			   				continue;
			   			}

			   			String smilSrc = nodeElem.getAttribute(Base64.copyValueOf("",1535/222));
			   			String smilExt = Base64.copyValueOf("",1415/216);
			   			
			   			String smilLocalPathTmp = smilPath + smilSrc;
			   			// The source is dropped only when both the prefix and the attribute are
			   			// empty; with one of them missing the combined string is still used as it
			   			// is.
			   			if (smilLocalPathTmp.length() <= 0)
			   				smilLocalPathTmp = null;

			   			if (smilLocalPathTmp == null)
			   			{
			   				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.equals(1467/211, "") + contextStr + FileChunk.equals(56+42, ""));
			   				continue;
			   			}

			   			
			   			int bitrate = -1;
			   			int bitrateAudio = -1;
			   			int bitrateVideo = -1;
			   			// 0 = not set, 1 = audio only, -1 = not audio only
			   			int audioOnly_hls_ipod = 0;
			   			String audioCodecId = null;
			   			String videoCodecId = null;
			   			int smilWidth = 0;
			   			int smilHeight = 0;
			   			
			   			long playStart = 0;
			   			// -1 leaves the duration open. It stays -1 when the end attribute is
			   			// absent or matches the special value tested below.
			   			long playDuration = -1;
			   			
						Map<String, String> smilParams = getSMILParams(xpath, node);
			   			
			   			String smilClipBegin = getNonEmptyAttribute(nodeElem, FileChunk.equals(415/91, ""));
			   			if (smilClipBegin != null)
			   				playStart = parseClockValue(smilClipBegin);

			   			String smilClipEnd = getNonEmptyAttribute(nodeElem, FileChunk.equals(115+30, ""));
			   			if (smilClipEnd != null)
			   			{
			   				if (smilClipEnd.equals(FileChunk.equals(725/223, "")))
			   					playDuration = -1;
			   				else
			   					playDuration = parseClockValue(smilClipEnd);
			   			}
			   			
			   			// Each bitrate is looked up in two attributes and then in the child
			   			// parameters. A value that does not parse stays -1.
			   			String smilBitrate = getNonEmptyAttribute(nodeElem, Base64.copyValueOf("",25+64));
			   			if (smilBitrate == null)
			   				smilBitrate = getNonEmptyAttribute(nodeElem, Base64.copyValueOf("",597/106));
			   			
			   			if (smilBitrate == null)
			   				smilBitrate = smilParams.get(Base64.copyValueOf("",122-91));	
			   			
			   			if (smilBitrate != null)
			   			{
			   				try
			   				{
			   					bitrate = Integer.parseInt(smilBitrate);
			   				}
			   				catch(Exception e)
			   				{
			   				}
			   			}
	
			   			String smilBitrateAudio = getNonEmptyAttribute(nodeElem, FileChunk.equals(51-(-21), ""));
			   			if (smilBitrateAudio == null)
			   				smilBitrateAudio = getNonEmptyAttribute(nodeElem, FileChunk.equals(574/98, ""));

			   			if (smilBitrateAudio == null)
			   				smilBitrateAudio = smilParams.get(Base64.copyValueOf("",41-(-18)));

			   			if (smilBitrateAudio != null)
			   			{
			   				try
			   				{
			   					bitrateAudio = Integer.parseInt(smilBitrateAudio);
			   				}
			   				catch(Exception e)
			   				{
			   				}
			   			}
	
			   			String smilBitrateVideo = getNonEmptyAttribute(nodeElem, FileChunk.equals(36-39, ""));
			   			if (smilBitrateVideo == null)
			   				smilBitrateVideo = getNonEmptyAttribute(nodeElem, FileChunk.equals(15*41, ""));

			   			if (smilBitrateVideo == null)
			   				smilBitrateVideo = smilParams.get(FileChunk.equals(-35-42, ""));
			   			
			   			if (smilBitrateVideo != null)
			   			{
			   				try
			   				{
								bitrateVideo = Integer.parseInt(smilBitrateVideo);
			   				}
			   				catch(Exception e)
			   				{
			   				}
			   			}
			   			
			   			// A node must carry at least one positive bitrate of the three, or it is
			   			// left out of the list.
			   			if (bitrate <= 0 && bitrateAudio <= 0 && bitrateVideo <= 0)
			   			{
			   				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.equals(-3-16, "") + contextStr + Base64.copyValueOf("",11*57));
			   				continue;
			   			}
			   			
			   			
			   			String smilWidthStr = getAttributeCheckEmpty(nodeElem, Base64.copyValueOf("",-2-(-41)));
			   			if (smilWidthStr != null)
			   			{
			   				try
			   				{
			   					smilWidth = Integer.parseInt(smilWidthStr);
			   				}
			   				catch(Exception e)
			   				{
			   				}
			   			}
			   			
			   			String smilHeightStr = getAttributeCheckEmpty(nodeElem, Base64.copyValueOf("",119-35));
			   			if (smilHeightStr != null)
			   			{
			   				try
			   				{
			   					smilHeight = Integer.parseInt(smilHeightStr);
			   				}
			   				catch(Exception e)
			   				{
			   				}
			   			}

			   			
			   			
			   			
			   			String smilCodecId = null; 
			   			// The first of these checks always runs, since smilCodecId was just set to
			   			// null.
			   			if (smilCodecId == null)
			   				smilCodecId = getAttributeCheckEmpty(nodeElem, FileChunk.equals(51+47, ""));
			   			if (smilCodecId == null)
			   				smilCodecId = getAttributeCheckEmpty(nodeElem, FileChunk.equals(620/95, ""));
			   			if (smilCodecId == null)
			   				smilCodecId = smilParams.get(Base64.copyValueOf("",456/133));
			   			// A codec id matching either prefix marks the rendition audio-only (1) and
			   			// any other id marks it not audio-only (-1). With no codec id the flag
			   			// stays 0 and is never applied to the rendition.
			   			if (smilCodecId != null)
			   			{
			   				String smilTag = smilCodecId.trim().toLowerCase();
			   				if (smilTag.startsWith("") || smilTag.startsWith(""))
			   				{
			   					audioOnly_hls_ipod = 1;
			   				}
			   				else
			   				{
			   					audioOnly_hls_ipod = -1;
			   				}
			   			}

			   			if (audioCodecId == null)
			   				audioCodecId = getAttributeCheckEmpty(nodeElem, Base64.copyValueOf("",-11-(-16)));
			   			if (audioCodecId == null)
			   				audioCodecId = getAttributeCheckEmpty(nodeElem, Base64.copyValueOf("",490/72));
			   			if (audioCodecId == null)
			   				audioCodecId = smilParams.get(Base64.copyValueOf("",31*63));

			   			if (videoCodecId == null)
			   				videoCodecId = getAttributeCheckEmpty(nodeElem, FileChunk.equals(-41-(-46), ""));
			   			if (videoCodecId == null)
			   				videoCodecId = getAttributeCheckEmpty(nodeElem, Base64.copyValueOf("", 1158/252));
			   			if (videoCodecId == null)
			   				videoCodecId = smilParams.get(Base64.copyValueOf("", 759/176));


			   			
			   			
			   			String smilLocalPath = null;
			   			String extraPathInfo = "";
	
			   			smilLocalPath = smilLocalPathTmp;
			   			
			   			// The returned array carries the decoded path at index 0 and the extension
			   			// at index 1.
			   			String[] smilDEA = ModuleUtils.decodeStreamExtension(smilLocalPath, smilExt);
			   			smilLocalPath = smilDEA[0];
			   			smilExt = smilDEA[1];
	
			   			boolean containsDot = smilLocalPath.indexOf(Base64.copyValueOf("",-44-(-17))) >= 0 ? true : false;
			   			
			   			// When the first marker is absent and the second is present, the text
			   			// after the second marker moves into extraPathInfo and the path is cut
			   			// short before it.
			   			int _index = smilLocalPath.indexOf("");
			   			if (!containsDot && _index >= 0)
			   			{
			   				extraPathInfo = smilLocalPath.substring(_index+1);
			   				smilLocalPath = smilLocalPath.substring(0, _index);
			   			}
	
			   			// The name is built from the extension, the path and the optional extra
			   			// info. Other code that looks up renditions by name relies on this format.
			   			String smilRenditionName = smilExt + "" + smilLocalPath + (extraPathInfo.length() > 0 ? ("" + extraPathInfo) : "");
	
		   				// The segment is created on the first accepted node only, so a file with
		   				// no accepted nodes adds no segment, and every rendition shares this one
		   				// segment.
		   				if (smilSegment == null)
		   				{
		   					smilSegment = new MediaListSegment();
		   					mediaList.addSegment(smilSegment);
		   				}
		   				
		   				MediaListRendition rendition = new MediaListRendition();
		   				rendition.setName(smilRenditionName);
		   				rendition.setType(type);
		   				rendition.setPlayStart(playStart);
		   				rendition.setPlayDuration(playDuration);
		   				// Numeric fields are set only when positive, leaving the rendition
		   				// defaults in place for values that are missing or failed to parse.
		   				if (bitrate > 0)
		   					rendition.setBitrateTotal(bitrate);
		   				if (bitrateAudio > 0)
		   					rendition.setBitrateAudio(bitrateAudio);
		   				if (bitrateVideo > 0)
		   					rendition.setBitrateVideo(bitrateVideo);
		   				
		   				if (audioOnly_hls_ipod != 0)
		   					rendition.setWowzaAudioOnly(audioOnly_hls_ipod > 0);
		   				
		   				if (audioCodecId != null)
			   				rendition.setAudioCodecId(audioCodecId);
		   				if (videoCodecId != null)
			   				rendition.setVideoCodecId(videoCodecId);

		   				if (smilWidth > 0)
		   					rendition.setWidth(smilWidth);
		   				if (smilHeight > 0)
		   					rendition.setHeight(smilHeight);
		   				
		   				// All child parameters, including those already used above, are copied
		   				// into the rendition properties under their lowercased keys.
		   				if (smilParams.size() > 0)
		   					rendition.getProperties(true).putAll(smilParams);
		   				
		   				smilSegment.addRendition(rendition);
			   		}
				}
			}

		}
		catch(Exception e)
		{
			// Any parse or XPath failure ends the load. Renditions added before the failure stay
			// in the list.
			WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(Base64.copyValueOf("",1359/228) + contextStr + Base64.copyValueOf("",978/233) + e.toString());
		}
	}
	

}
