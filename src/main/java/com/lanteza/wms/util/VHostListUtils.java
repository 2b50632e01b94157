/*
 * Loads virtual host definitions from an XML file into a VHostList's shared map, creating or
 * updating one VHostItem per VHost element. Each element's values are read with defaults and its
 * relative folders are resolved. The map is changed under its own lock, and the VHostList notify
 * call comes after that lock is released. A parse or I/O failure is logged and ends the load, but
 * items already processed stay in place.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.io.File;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads VHosts.xml into the virtual host list:
 * <pre>
 * &lt;Root&gt;&lt;VHosts&gt;
 *   &lt;VHost&gt;&lt;Name&gt;default&lt;/Name&gt;&lt;HomeDir&gt;applications&lt;/HomeDir&gt;&lt;ConfigDir&gt;conf/default&lt;/ConfigDir&gt;&lt;ConnectionLimit&gt;0&lt;/ConnectionLimit&gt;&lt;/VHost&gt;
 * &lt;/VHosts&gt;&lt;/Root&gt;
 * </pre>
 * Relative folders are taken from the server's config home. A new item is announced as created, a changed one as updated;
 * every item found is marked visited (VHostList drops the others on reload).
 */
public class VHostListUtils
{
	public static void loadConfigFile(VHostList vhostList, String path)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities and external DTDs are not loaded while
			// parsing.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new File(path));

			// getElementsByTagName searches all descendants, so VHost elements are found at any
			// depth, in document order.
			NodeList vhostNodes = doc.getDocumentElement().getElementsByTagName("VHost");
			for (int i = 0; i < vhostNodes.getLength(); i++)
			{
				Element vhostElem = (Element)vhostNodes.item(i);
				String name = getValue(vhostElem, "Name", null);
				// An element without a Name is logged and skipped, and the remaining elements
				// still load.
				if (name == null || name.length() == 0)
				{
					WMSLoggerFactory.getLogger(VHostListUtils.class).error("VHostListUtils.loadConfigFile[" + path + "]: VHost without a Name");
					continue;
				}
				// HomeDir defaults to the host's own name and ConfigDir to "conf"; both then pass
				// through resolve().
				String homeDir = resolve(getValue(vhostElem, "HomeDir", name));
				String configDir = resolve(getValue(vhostElem, "ConfigDir", "conf"));
				long connectionLimit = 0;
				try
				{
					connectionLimit = Long.parseLong(getValue(vhostElem, "ConnectionLimit", "0"));
				}
				catch (NumberFormatException e)
				{
					// A ConnectionLimit that is not a number leaves the limit at 0 and loading
					// continues.
					WMSLoggerFactory.getLogger(VHostListUtils.class).warn("VHostListUtils.loadConfigFile[" + path + "]: bad ConnectionLimit of " + name);
				}

				Map<String, VHostItem> vhostMap = vhostList.getVHostMap();
				VHostItem item;
				boolean created = false;
				boolean updated = false;
				// The map is shared with VHostList, so the lookup, insert or update and the
				// visited mark happen together under its lock.
				synchronized(vhostMap)
				{
					item = vhostMap.get(name);
					if (item == null)
					{
						item = new VHostItem(name, homeDir, configDir, connectionLimit);
						vhostMap.put(name, item);
						created = true;
					}
					else
						updated = item.update(homeDir, configDir, connectionLimit);
					item.setVisited(true);
				}
				// The notify calls run outside the lock, and an existing item whose update reports
				// no change raises no event.
				if (created)
					vhostList.notifyVHostItemCreate(item);
				else if (updated)
					vhostList.notifyVHostItemUpdate(item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostListUtils.class).error("VHostListUtils.loadConfigFile[" + path + "]: " + e.toString());
		}
	}

	private static String getValue(Element parent, String tagName, String defaultValue)
	{
		NodeList nodes = parent.getElementsByTagName(tagName);
		if (nodes.getLength() == 0)
			return defaultValue;
		Node node = nodes.item(0);
		String value = node.getTextContent();
		// Only the first matching descendant counts, and its text is trimmed; a missing tag gives
		// the default.
		return value == null ? defaultValue : value.trim();
	}

	private static String resolve(String dir)
	{
		File file = new File(dir);
		// A relative folder such as "applications" is resolved against Bootstrap.getServerHome(2);
		// absolute paths are kept as they are.
		if (!file.isAbsolute())
			file = new File(Bootstrap.getServerHome(2), dir);
		return file.getAbsolutePath();
	}
}
