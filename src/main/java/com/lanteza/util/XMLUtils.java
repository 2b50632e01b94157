/*
 * Reads configuration values from DOM trees. The XPath reads turn every failure (a bad expression,
 * no match, an unparsable number or boolean) into the caller's default, so callers never handle
 * exceptions. The property-list loader finds Property elements, either directly or as direct
 * children of the nodes the path selects. It reads Name, Value and Type from each one, converts
 * the value to the named Java type where it can, and stores it in the given properties.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers for the XML configuration files: element lookups, XPath reads with defaults, and the
 * property lists (Property elements holding Name, Value and an optional Type) loaded into a
 * WMSProperties.
 */
public class XMLUtils
{
	private static final String PROPERTY = "Property";
	private static final String NAME = "Name";
	private static final String VALUE = "Value";
	private static final String TYPE = "Type";

	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	/**
	 * The first element named tagName below node, or null.
	 */
	public static Node getNodeByTagName(Node node, String tagName)
	{
		NodeList list = null;
		// getElementsByTagName searches descendants at any depth in document order, so the first
		// match may be nested deeply. Nodes that are neither elements nor documents always yield
		// null.
		if (node instanceof Element)
			list = ((Element)node).getElementsByTagName(tagName);
		else if (node instanceof Document)
			list = ((Document)node).getElementsByTagName(tagName);
		if (list == null || list.getLength() == 0)
			return null;
		return list.item(0);
	}

	/**
	 * The text of a node, or null when there is no node.
	 */
	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		return node.getTextContent();
	}

	public static String getNodeValueByTagName(Node node, String tagName)
	{
		return getNodeValue(getNodeByTagName(node, tagName));
	}

	private static Node evaluateNode(XPath xpath, String expr, Node node)
	{
		try
		{
			// Any evaluation error, including a malformed expression, returns null, so callers
			// cannot tell a bad expression from an absent node.
			return (Node)xpath.evaluate(expr, node, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static boolean getXMLPropertyExists(XPath xpath, String expr, Node node)
	{
		return evaluateNode(xpath, expr, node) != null;
	}

	public static String getXMLPropertyStr(XPath xpath, String expr, Node node)
	{
		return getXMLPropertyStr(xpath, expr, node, null);
	}

	public static String getXMLPropertyStr(XPath xpath, String expr, Node node, String defaultValue)
	{
		Node found = evaluateNode(xpath, expr, node);
		if (found == null)
			return defaultValue;
		// The text is trimmed, so surrounding whitespace in the XML never reaches callers.
		return getNodeValue(found).trim();
	}

	public static int getXMLPropertyInt(XPath xpath, String expr, Node node, int defaultValue)
	{
		String str = getXMLPropertyStr(xpath, expr, node, null);
		if (str == null)
			return defaultValue;
		try
		{
			// Text that is not a decimal int, such as "12.5" or "", falls back to the default.
			return Integer.parseInt(str);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static boolean getXMLPropertyBool(XPath xpath, String expr, Node node, boolean defaultValue)
	{
		String str = getXMLPropertyStr(xpath, expr, node, null);
		if (str == null)
			return defaultValue;
		// Only "true" or "false" in any letter case count; text such as "yes" or "1" returns the
		// default.
		if (str.equalsIgnoreCase(Boolean.TRUE.toString()))
			return true;
		if (str.equalsIgnoreCase(Boolean.FALSE.toString()))
			return false;
		return defaultValue;
	}

	/**
	 * Loads the Property elements found at path below root (the path names the list that holds
	 * them, or the Property elements themselves).
	 */
	public static void loadConfigProperies(Node root, String path, WMSProperties props)
	{
		try
		{
			XPath xpath = newXPathFactory().newXPath();
			NodeList nodes = (NodeList)xpath.evaluate(path, root, XPathConstants.NODESET);
			if (nodes == null)
				return;
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				// A selected node that is not itself a Property is treated as a container. Only
				// its direct children are examined, not deeper descendants.
				if (PROPERTY.equals(node.getNodeName()))
					loadConfigProperty(node, props);
				else
				{
					NodeList children = node.getChildNodes();
					for (int j = 0; j < children.getLength(); j++)
					{
						if (PROPERTY.equals(children.item(j).getNodeName()))
							loadConfigProperty(children.item(j), props);
					}
				}
			}
		}
		catch (Exception e)
		{
			// no such list: nothing to load
		}
	}

	public static void loadConfigProperies(NodeList propertyNodes, WMSProperties props)
	{
		for (int i = 0; i < propertyNodes.getLength(); i++)
			loadConfigProperty(propertyNodes.item(i), props);
	}

	/**
	 * Name, Value and Type are each the first descendant with that tag, at any depth below the
	 * Property element.
	 */
	private static void loadConfigProperty(Node propertyNode, WMSProperties props)
	{
		String name = getNodeValueByTagName(propertyNode, NAME);
		String value = getNodeValueByTagName(propertyNode, VALUE);
		String type = getNodeValueByTagName(propertyNode, TYPE);
		// A Property without Name or Value is skipped, and so is one whose trimmed name is empty.
		if (name == null || value == null)
			return;
		name = name.trim();
		value = value.trim();
		if (name.length() == 0)
			return;
		props.setProperty(name, toTypedValue(type == null ? null : type.trim(), value));
	}

	/**
	 * An empty, missing or unknown type keeps the text as a String.
	 */
	private static Object toTypedValue(String type, String value)
	{
		try
		{
			if (type == null || type.length() == 0 || type.equalsIgnoreCase("String"))
				return value;
			if (type.equalsIgnoreCase("Boolean"))
				return Boolean.valueOf(value);
			if (type.equalsIgnoreCase("Integer"))
				return Integer.valueOf(value);
			if (type.equalsIgnoreCase("Long"))
				return Long.valueOf(value);
			if (type.equalsIgnoreCase("Double"))
				return Double.valueOf(value);
			if (type.equalsIgnoreCase("Float"))
				return Float.valueOf(value);
		}
		catch (NumberFormatException e)
		{
			// an unreadable number stays text
		}
		// Example: type "Integer" with value "abc" fails to parse and returns the String "abc".
		return value;
	}
}
