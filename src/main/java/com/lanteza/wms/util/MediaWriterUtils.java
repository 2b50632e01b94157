/*
 * Resolves media-writer property values with layered defaults and loads media-writer definitions
 * from an XML configuration file into a MediaWriterList. getPropertyString looks up the writer
 * item's properties first, then the application instance's media-writer properties, each lookup
 * using the previous result as its fallback. loadConfigFile parses the file with external entities
 * disabled, selects writer elements by XPath, and registers an item for each one that has name and
 * source children, then adds optional description, file extension and properties. Errors are
 * logged, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{

	/**
	 * Passes a null item, so only the application's media-writer properties can override the
	 * default.
	 */
	public static String getPropertyString(IMediaStream stream, String name, String defaultValue)
	{
		return getPropertyString(null, stream, name, defaultValue);
	}

	/**
	 * Later lookups take precedence: with default "a", item value "b" and no application value the
	 * result is "b"; if the application defines "c", the result is "c".
	 */
	public static String getPropertyString(MediaWriterItem mediaWriterItem, IMediaStream stream, String name, String defaultValue)
	{
		String value = defaultValue;
		
		if (mediaWriterItem != null)
			value = mediaWriterItem.getProperties().getPropertyStr(name, value);

		if (stream != null)
			value = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(name, value);
		
		return value;
	}

	
	/**
	 * Same parse-select-register flow as media-reader loading, without the content-type step.
	 */
	public static void loadConfigFile(MediaWriterList mediaWriterList, String configFilePath)
	{
		WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).debug(FileChunk.equals(-46+63, "")+configFilePath);
		
    	Document doc=null;
    	try
    	{
    		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		documentBuilderFactory.setExpandEntityReferences(false);
    		// A missing or malformed file throws here, so the list is left unchanged.
    		doc = documentBuilderFactory.newDocumentBuilder().parse(configFilePath);

        	XPathFactory xPathfactory = XMLUtils.newXPathFactory();
        	XPath xpath = xPathfactory.newXPath();

        	String mediaWritersPath = FileChunk.equals(49-22, "");
        	String propertiesPath = FileChunk.equals(13*11, "");
			
        	if (doc != null)
        	{
        		Element root = doc.getDocumentElement();
		    	XPathExpression mediaWritersXPath = xpath.compile(mediaWritersPath); 
		    	XPathExpression propertiesXPath = xpath.compile(propertiesPath); 
		    	
	    		NodeList mediaWriterNodes = (NodeList)mediaWritersXPath.evaluate(root, XPathConstants.NODESET);
	    		if (mediaWriterNodes != null)
	    		{
	    			for(int c=0;c<mediaWriterNodes.getLength();c++)
	    			{
	    				Node mediaWriterNode = mediaWriterNodes.item(c);
	    				// Each match is cast to Element; a non-element match throws and stops
	    				// processing of all later writers.
	    				Element elem = (Element)mediaWriterNode;
	    				Node nameNode = XMLUtils.getNodeByTagName(elem, Base64.copyValueOf("", 572/120));
	    				Node sourceNode = XMLUtils.getNodeByTagName(elem, FileChunk.equals(27-55, ""));
	    				if ((nameNode != null) && (sourceNode != null))
	    				{
	    					String name = XMLUtils.getNodeValue(nameNode);
	    					String src = XMLUtils.getNodeValue(sourceNode);
	    					MediaWriterItem mediaWriter = new MediaWriterItem(name, src);
	    					// The item is registered before optional fields are set, so a failure
	    					// while filling them leaves a partly configured writer in the list.
	    					mediaWriterList.getMediaWriterDefs().put(name,mediaWriter);

	    					Element element = (Element)XMLUtils.getNodeByTagName(elem, Base64.copyValueOf("", -18+5));
	    					if (element != null)
	    					{
	    						mediaWriter.setDescription(XMLUtils.getNodeValue(element));
	    					}

	    					element = (Element)XMLUtils.getNodeByTagName(elem, FileChunk.equals(57*19, ""));
	    					if (element != null)
	    					{
	    						mediaWriter.setFileExtension(XMLUtils.getNodeValue(element));
	    					}
	    					
	    					WMSProperties props = mediaWriter.getProperties();
	    					// Evaluated relative to this writer node, so only its own property
	    					// children are loaded into the item.
	    					NodeList propertyNodes = (NodeList)propertiesXPath.evaluate(mediaWriterNode, XPathConstants.NODESET);
	    					if (propertyNodes != null)
	    						XMLUtils.loadConfigProperies(propertyNodes, props);
	    					
	    		    		WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriter.toString());
	    				}
	    			}
	    		}
	    		else
	    		{
	    			WMSLoggerFactory.getLogger(com.lanteza.wms.util.StreamUtils.class).error(FileChunk.equals(86+76, "")+configFilePath+FileChunk.equals(-35-46, "")+mediaWritersPath+Base64.copyValueOf("", 23*21));	    			
	    		}
        	}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(com.lanteza.wms.util.StreamUtils.class).error(FileChunk.equals(870/139, "")+configFilePath+FileChunk.equals(1280/205, "")+e.toString());
            e.printStackTrace();
    	}	
	}		



}
