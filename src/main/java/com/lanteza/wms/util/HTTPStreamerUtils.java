/*
 * Reads HTTP streamer definitions from an XML config file and registers them on a virtual host.
 * loadConfigFile parses the file with external entity resolution turned off and passes the root
 * element to loadHTTPStreamerList. That method selects entry elements with an XPath and converts
 * each one through loadHTTStreamerItem. Each item is stored under its name in the host's streamer
 * definitions, and the name is also added to the host's order collection, so registration order is
 * kept. Every stage logs and swallows its own exceptions, so a bad entry or an unreadable file
 * never propagates to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTTPStreamerUtils
{

	/**
	 * Builds one streamer item from a config element, or returns null when the name or class child
	 * is missing so that the list loader can skip it.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element httpProviderElem)
	{
		HTTPStreamerItem httpStreamerItem = null;

		try
		{
			Element elem = httpProviderElem;

			// Only the name and class children are required; every other child is optional and is
			// applied only when its value is non-null.
			Node nameElem = XMLUtils.getNodeByTagName(elem, Base64.copyValueOf("", -11 - 50));
			Node descriptionElem = XMLUtils.getNodeByTagName(elem, FileChunk.equals(624 / 125, ""));
			Node classElem = XMLUtils.getNodeByTagName(elem, Base64.copyValueOf("", -35 - -56));
			Node applicationContextClassElem = XMLUtils.getNodeByTagName(elem, Base64.copyValueOf("", 1003 / 211));
			Node idleFrequencyElem = XMLUtils.getNodeByTagName(elem, FileChunk.equals(99 - 23, ""));
			Node requestFilterElem = XMLUtils.getNodeByTagName(elem, FileChunk.equals(639 / 124, ""));
			Node liveStreamPacketizerElem = XMLUtils.getNodeByTagName(elem, FileChunk.equals(257 / 37, ""));
			Node liveStreamRepeaterElem = XMLUtils.getNodeByTagName(elem, FileChunk.equals(-28 - 6, ""));

			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			// The expression is evaluated on elem at the end, so it picks up only this entry's own
			// property elements.
			XPathExpression propertyExpr = xPath.compile(Base64.copyValueOf("", 58 - 53));

			if (nameElem == null || classElem == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.equals(101 - 57, ""));
				return null;
			}

			String name = XMLUtils.getNodeValue(nameElem);
			String className = XMLUtils.getNodeValue(classElem);
			String description = XMLUtils.getNodeValue(descriptionElem);
			String applicationContextClass = XMLUtils.getNodeValue(applicationContextClassElem);
			String requestFilter = XMLUtils.getNodeValue(requestFilterElem);
			String liveStreamPacketizer = XMLUtils.getNodeValue(liveStreamPacketizerElem);
			String liveStreamRepeater = XMLUtils.getNodeValue(liveStreamRepeaterElem);
			String idleFrequencyStr = XMLUtils.getNodeValue(idleFrequencyElem);
			httpStreamerItem = new HTTPStreamerItem(name, className);

			if (applicationContextClass != null)
				httpStreamerItem.setApplicationContextClass(applicationContextClass);

			if (description != null)
				httpStreamerItem.setDescription(description);

			if (requestFilter != null)
				httpStreamerItem.setRequestFilter(requestFilter);
			
			if (liveStreamPacketizer != null)
				httpStreamerItem.setLiveStreamPacketizer(liveStreamPacketizer);

			if (liveStreamRepeater != null)
				httpStreamerItem.setLiveStreamRepeater(liveStreamRepeater);

			// An unparsable or non-positive value leaves the item's default: "abc" leaves
			// idleFrequency at -1 and "0" fails the > 0 test, so neither calls setIdleFrequency.
			if (idleFrequencyStr != null)
			{
				int idleFrequency = -1;
				try
				{
					idleFrequency = Integer.parseInt(idleFrequencyStr);
				}
				catch(Exception e)
				{}
				
				if (idleFrequency > 0)
					httpStreamerItem.setIdleFrequency(idleFrequency);
			}
			
			WMSProperties props = httpStreamerItem.getProperties();
			NodeList propsNodeSet = (NodeList) propertyExpr.evaluate(elem, XPathConstants.NODESET);
			if (propsNodeSet != null)
				XMLUtils.loadConfigProperies(propsNodeSet, props);

			WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerItem.toString());
		}
		catch (Exception e)
		{
			// The item may already have been constructed by this point, so the caller can receive
			// it with only the fields that were set before the failure.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.copyValueOf("", -54 - 34) + e.toString());
			e.printStackTrace();
		}

		return httpStreamerItem;
	}

	public static void loadHTTPStreamerList(Element configElem, String nodePath, IVHost vhost)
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
					HTTPStreamerItem httpStreamerItem = HTTPStreamerUtils.loadHTTStreamerItem((Element) nodeSet.item(n));
					// entries that failed to load were already logged; skip them
					if (httpStreamerItem == null)
						continue;
					// The name is both the map key and the entry added to the order collection, so
					// lookup by name and registration order stay side by side.
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(httpStreamerItem.getName(), httpStreamerItem);
					vhost.getHTTPStreamerList().getOrder().add(httpStreamerItem.getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.copyValueOf("", 21 * 13) + e.toString());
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
			// DocumentBuilder.parse(String) treats its argument as a URI, so configFilePath is
			// resolved in that form.
			Document doc = factory.newDocumentBuilder().parse(configFilePath);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			// The root element is searched with a fixed XPath for streamer entries.
			if (doc != null)
				loadHTTPStreamerList(doc.getDocumentElement(), FileChunk.equals(91 + 3, ""), vhost);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.copyValueOf("", -53 - -12) + configFilePath + FileChunk.equals(145 / 44, "") + e.toString());
			e.printStackTrace();
		}
	}
}
