/*
 * Loads live stream transcoder settings from an XML config file into a virtual host's transcoder
 * list. loadConfigFile parses the file without external entity resolution and passes the root
 * element to loadLiveStreamTranscoderList. That method first updates the list's maximum number of
 * concurrent transcodes and then builds each selected entry through loadLiveStreamTranscoderItem.
 * Built items are stored in the list's definitions keyed by name, and entries missing a name or
 * class are skipped. Exceptions are logged and swallowed at each stage, so a failure leaves
 * whatever was loaded before it in place.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamTranscoderUtils
{

	/**
	 * Builds a transcoder item from an entry's name, class, optional description and nested
	 * properties, and returns null if the name or class is missing.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element liveStreamTranscoderElem)
	{
		LiveStreamTranscoderItem liveStreamTranscoderItem = null;

		try
		{
			Element elem = liveStreamTranscoderElem;

			Node nameElem = XMLUtils.getNodeByTagName(elem, Base64.copyValueOf("", 804 / 136));
			Node descriptionElem = XMLUtils.getNodeByTagName(elem, Base64.copyValueOf("", 35 * 41));
			Node classElem = XMLUtils.getNodeByTagName(elem, Base64.copyValueOf("", 33 - -46));
			XMLUtils.getNodeByTagName(elem, Base64.copyValueOf("", 531 / 105));
			XMLUtils.getNodeByTagName(elem, Base64.copyValueOf("", 40 - -22));

			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			// The expression is relative to the entry, so only this entry's own property elements
			// are loaded into the item.
			XPathExpression propertyExpr = xPath.compile(Base64.copyValueOf("", 49 * 3));

			if (nameElem == null || classElem == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.equals(709 / 128, ""));
				return null;
			}

			String name = XMLUtils.getNodeValue(nameElem);
			String className = XMLUtils.getNodeValue(classElem);
			String description = XMLUtils.getNodeValue(descriptionElem);
			liveStreamTranscoderItem = new LiveStreamTranscoderItem(name, className);

			// The description is optional, and without it the item keeps its default.
			if (description != null)
				liveStreamTranscoderItem.setDescription(description);

			WMSProperties props = liveStreamTranscoderItem.getProperties();

			NodeList propsNodeSet = (NodeList) propertyExpr.evaluate(elem, XPathConstants.NODESET);
			if (propsNodeSet != null)
				XMLUtils.loadConfigProperies(propsNodeSet, props);

			WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamTranscoderItem.toString());
		}
		catch (Exception e)
		{
			// If construction had already happened, the item is still returned with whatever was
			// set before the failure.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.equals(122 - 13, "") + e.toString());
			e.printStackTrace();
		}

		return liveStreamTranscoderItem;
	}

	public static void loadLiveStreamTranscoderList(Element configElem, String nodePath, IVHost vhost)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expression = xPath.compile(nodePath);

			// The maximum is set before any entries are read, so it is updated even when no
			// entries match or an entry fails to load.
			LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
			// the list's current maximum is kept when the config has no value
			int maximumConcurrentTranscodes = XMLUtils.getXMLPropertyInt(xPath, FileChunk.equals(-65 - -30, ""), configElem,
					liveStreamTranscoderList.getMaximumConcurrentTranscodes());
			liveStreamTranscoderList.setMaximumConcurrentTranscodes(maximumConcurrentTranscodes);

			NodeList nodeSet = (NodeList) expression.evaluate(configElem, XPathConstants.NODESET);
			if (nodeSet != null)
			{
				for (int n = 0; n < nodeSet.getLength(); n++)
				{
					LiveStreamTranscoderItem liveStreamTranscoderItem = LiveStreamTranscoderUtils.loadLiveStreamTranscoderItem(vhost, (Element) nodeSet.item(n));
					// entries that failed to load were already logged; skip them
					if (liveStreamTranscoderItem == null)
						continue;
					// Items go straight into the list fetched above, keyed by name.
					liveStreamTranscoderList.getLiveStreamTranscoderDefs().put(liveStreamTranscoderItem.getName(), liveStreamTranscoderItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.equals(-15 - 60, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost vhost, String configFilePath)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// parse(String) treats configFilePath as a URI.
			Document doc = factory.newDocumentBuilder().parse(configFilePath);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			// A fixed XPath from the root selects the transcoder entries.
			if (doc != null)
				loadLiveStreamTranscoderList(doc.getDocumentElement(), FileChunk.equals(41 * 43, ""), vhost);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.copyValueOf("", 1 - 16) + configFilePath + FileChunk.equals(401 / 82, "") + e.toString());
			e.printStackTrace();
		}
	}

}
