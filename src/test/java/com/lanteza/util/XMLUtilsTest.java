/*
 * Parses a fixed XML sample and checks the XMLUtils readers against it. A Properties block is
 * loaded with the types its Type elements name. Single XPath values fall back to the given default
 * when the node is missing or its text cannot be parsed.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.WMSProperties;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.junit.Test;
import org.w3c.dom.Element;

public class XMLUtilsTest
{
	/**
	 * Name has spaces around it, Port is not a number, Debug is upper case, and the third Property
	 * has no Type.
	 */
	private static final String XML = "<Root><Application>"
		+ "<Name> live </Name><Port>bad</Port><Debug>TRUE</Debug>"
		+ "<Properties>"
		+ "<Property><Name>count</Name><Value>5</Value><Type>Integer</Type></Property>"
		+ "<Property><Name>on</Name><Value>true</Value><Type>Boolean</Type></Property>"
		+ "<Property><Name>path</Name><Value> /tmp/x </Value></Property>"
		+ "</Properties>"
		+ "</Application></Root>";

	private static Element root() throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(XML.getBytes("UTF-8"))).getDocumentElement();
	}

	@Test
	public void propertiesKeepTheirTypes() throws Exception
	{
		WMSProperties props = new WMSProperties();
		XMLUtils.loadConfigProperies(root(), "/Root/Application/Properties", props);

		assertEquals(Integer.valueOf(5), props.getProperty("count"));
		assertEquals(Boolean.TRUE, props.getProperty("on"));
		// With no Type, the value is kept as a string and trimmed.
		assertEquals("/tmp/x", props.getProperty("path"));
		assertEquals(3, props.size());
	}

	@Test
	public void xpathReadsFallBackToDefaults() throws Exception
	{
		Element root = root();
		XPath xpath = XMLUtils.newXPathFactory().newXPath();

		assertEquals("live", XMLUtils.getXMLPropertyStr(xpath, "/Root/Application/Name", root, "x"));
		assertEquals("x", XMLUtils.getXMLPropertyStr(xpath, "/Root/Application/Missing", root, "x"));
		// bad is not an integer, so the default 1935 comes back instead of an error.
		assertEquals(1935, XMLUtils.getXMLPropertyInt(xpath, "/Root/Application/Port", root, 1935));
		// TRUE in upper case still reads as true.
		assertTrue(XMLUtils.getXMLPropertyBool(xpath, "/Root/Application/Debug", root, false));
		assertFalse(XMLUtils.getXMLPropertyExists(xpath, "", root));
		// The first Name element in document order belongs to Application, and it comes back
		// untrimmed, unlike with getXMLPropertyStr.
		assertEquals(" live ", XMLUtils.getNodeValueByTagName(root, "Name"));
	}
}
