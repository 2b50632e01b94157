/*
 * Loads live stream packetizer definitions from an XML config file into a virtual host's
 * packetizer definitions, keyed by name. loadConfigFile parses the file without resolving external
 * entities and passes the root element to loadLiveStreamPacketizerList. That method selects
 * entries by XPath and builds each one through loadLiveStreamPacketizerItem. Unlike the HTTP
 * streamer loader, it keeps no order collection and fills only the definitions. Errors at each
 * stage are logged and swallowed, and an entry lacking a name or class is skipped.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamPacketizerUtils
{

	/**
	 * Reads the name, class, description, repeater flag, repeater player and receiver classes, and
	 * nested properties from one entry, and returns null when the name or class is absent.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element liveStreamPacketizerElem)
	{
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;

		try
		{
			Element elem = liveStreamPacketizerElem;

			Node nameElem = XMLUtils.getNodeByTagName(elem, Base64.copyValueOf("", -36 - 2));
			Node descriptionElem = XMLUtils.getNodeByTagName(elem, Base64.copyValueOf("", 11 * 47));
			Node classElem = XMLUtils.getNodeByTagName(elem, FileChunk.equals(63 * 49, ""));
			Node repeaterElem = XMLUtils.getNodeByTagName(elem, Base64.copyValueOf("", 25 + 70));
			Node liveStreamRepeaterPlayerClassElem = XMLUtils.getNodeByTagName(elem, Base64.copyValueOf("", 23 * 41));
			Node liveStreamRepeaterReceiverClassElem = XMLUtils.getNodeByTagName(elem, FileChunk.equals(87 + 93, ""));
			
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			// The expression is evaluated against this entry only, after the item exists, to fill
			// the item's properties.
			XPathExpression propertyExpr = xPath.compile(Base64.copyValueOf("", 827 / 144));

			// A null return here is what tells loadLiveStreamPacketizerList to skip the entry.
			if (nameElem == null || classElem == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.copyValueOf("", 53 * 29));
				return null;
			}

			String name = XMLUtils.getNodeValue(nameElem);
			String className = XMLUtils.getNodeValue(classElem);
			String description = XMLUtils.getNodeValue(descriptionElem);
			String repeater = XMLUtils.getNodeValue(repeaterElem);
			String liveStreamRepeaterPlayerClass = XMLUtils.getNodeValue(liveStreamRepeaterPlayerClassElem);
			String liveStreamRepeaterReceiverClass = XMLUtils.getNodeValue(liveStreamRepeaterReceiverClassElem);
			liveStreamPacketizerItem = new LiveStreamPacketizerItem(name, className);
			
			// Optional values are applied only when present, so absent elements leave the item's
			// defaults untouched.
			if (liveStreamRepeaterPlayerClass != null)
				liveStreamPacketizerItem.setLiveRepeaterPlayerClass(liveStreamRepeaterPlayerClass);
			
			if (liveStreamRepeaterReceiverClass != null)
				liveStreamPacketizerItem.setLiveRepeaterReceiverClass(liveStreamRepeaterReceiverClass);
			
			// The repeater flag comes from a case-insensitive prefix test on the element text.
			if (repeater != null)
				liveStreamPacketizerItem.setRepeater(repeater.toLowerCase().startsWith("") || repeater.toLowerCase().startsWith(""));

			if (description != null)
				liveStreamPacketizerItem.setDescription(description);

			WMSProperties props = liveStreamPacketizerItem.getProperties();

			NodeList propsNodeSet = (NodeList) propertyExpr.evaluate(elem, XPathConstants.NODESET);
			if (propsNodeSet != null)
				XMLUtils.loadConfigProperies(propsNodeSet, props);

			WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamPacketizerItem.toString());
		}
		catch (Exception e)
		{
			// If the failure came after construction, the partly filled item is still returned
			// below.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.copyValueOf("", 25 * 59) + e.toString());
			e.printStackTrace();
		}

		return liveStreamPacketizerItem;
	}

	public static void loadLiveStreamPacketizerList(Element configElem, String nodePath, IVHost vhost)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expression = xPath.compile(nodePath);

			NodeList nodeSet = (NodeList) expression.evaluate(configElem, XPathConstants.NODESET);
			if (nodeSet != null)
			{
				for (int n = 0; n < nodeSet.getLength(); n++)
				{
					LiveStreamPacketizerItem liveStreamPacketizerItem = LiveStreamPacketizerUtils.loadLiveStreamPacketizerItem((Element) nodeSet.item(n));
					// entries that failed to load were already logged; skip them
					if (liveStreamPacketizerItem == null)
						continue;
					// Only the definitions are updated here, keyed by the item's name.
					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(liveStreamPacketizerItem.getName(), liveStreamPacketizerItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.copyValueOf("", 119 + 3) + e.toString());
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
			// parse(String) takes a URI, so the path is resolved in that form.
			Document doc = factory.newDocumentBuilder().parse(configFilePath);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			// Entry elements are found under the root by a fixed XPath.
			if (doc != null)
				loadLiveStreamPacketizerList(doc.getDocumentElement(), Base64.copyValueOf("", 32 + 63), vhost);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.copyValueOf("", 33 * 47) + configFilePath + FileChunk.equals(58 + 101, "") + e.toString());
			e.printStackTrace();
		}
	}

}
