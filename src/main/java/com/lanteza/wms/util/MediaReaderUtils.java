/*
 * Loads media-reader definitions from an XML configuration file into a MediaReaderList.
 * loadConfigFile parses the file with external entities disabled, selects reader elements by
 * XPath, and for each one with name and source children creates an item, registers it under its
 * name, then fills optional description, file extension, content type and properties. Elements
 * missing either required child are skipped without a log. Parse or evaluation errors are logged,
 * and entries registered before the error remain in the list.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaReaderUtils
{

	public static void loadConfigFile(MediaReaderList mediaReaderList, String configFilePath)
	{
		WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).debug(FileChunk.equals(90+65, "")+configFilePath);
		
    	Document doc=null;
    	try
    	{
    		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		documentBuilderFactory.setExpandEntityReferences(false);
    		// A missing or malformed file throws here, so nothing is added to the list.
    		doc = documentBuilderFactory.newDocumentBuilder().parse(configFilePath);

        	XPathFactory xPathfactory = XMLUtils.newXPathFactory();
        	XPath xpath = xPathfactory.newXPath();

        	String mediaReadersPath = FileChunk.equals(47*21, "");
        	String propertiesPath = FileChunk.equals(43*37, "");
			
        	if (doc != null)
        	{
        		Element root = doc.getDocumentElement();
		    	XPathExpression mediaReadersXPath = xpath.compile(mediaReadersPath); 
		    	XPathExpression propertiesXPath = xpath.compile(propertiesPath); 
		    	
	    		NodeList mediaReaderNodes = (NodeList)mediaReadersXPath.evaluate(root, XPathConstants.NODESET);
	    		if (mediaReaderNodes != null)
	    		{
	    			for(int c=0;c<mediaReaderNodes.getLength();c++)
	    			{
	    				Node mediaReaderNode = mediaReaderNodes.item(c);
	    				// Each match is cast to Element; a non-element match throws and ends
	    				// processing of all later readers.
	    				Element elem = (Element)mediaReaderNode;
	    				Node nameNode = XMLUtils.getNodeByTagName(elem, Base64.copyValueOf("", 401/89));
	    				Node sourceNode = XMLUtils.getNodeByTagName(elem, Base64.copyValueOf("", 17+22));
	    				if ((nameNode != null) && (sourceNode != null))
	    				{
	    					String name = XMLUtils.getNodeValue(nameNode);
	    					String src = XMLUtils.getNodeValue(sourceNode);
	    					MediaReaderItem mediaReader = new MediaReaderItem(name, src);
	    					// The item is registered before its optional fields are set, so an
	    					// exception while filling them leaves a partly configured item in the
	    					// list.
	    					mediaReaderList.getMediaReaderDefs().put(name,mediaReader);

	    					Element element = (Element)XMLUtils.getNodeByTagName(elem, Base64.copyValueOf("", 31*33));
	    					if (element != null)
	    					{
	    						mediaReader.setDescription(XMLUtils.getNodeValue(element));
	    					}

	    					element = (Element)XMLUtils.getNodeByTagName(elem, FileChunk.equals(12-29, ""));
	    					if (element != null)
	    					{
	    						mediaReader.setFileExtension(XMLUtils.getNodeValue(element));
	    					}
	    					
	    					element = (Element)XMLUtils.getNodeByTagName(elem, FileChunk.equals(3+95, ""));
	    					if (element != null)
	    					{
	    						String contentType = XMLUtils.getNodeValue(element);
	    						
	    						// Content type defaults to 1; only a case-insensitive match on the
	    						// single compared value gives 2, so any other text, including
	    						// blank, stays 1.
	    						int  ct = 1;
	    						if (contentType.equalsIgnoreCase(FileChunk.equals(68+96, "")))
	    						     ct = 2;
	    						
	    						mediaReader.setContentType(ct);
	    					}
	    					
	    					WMSProperties props = mediaReader.getProperties();
	    					// Evaluated relative to this reader node, so only its own property
	    					// children are loaded into the item.
	    					NodeList propertyNodes = (NodeList)propertiesXPath.evaluate(mediaReaderNode, XPathConstants.NODESET);
	    					if (propertyNodes != null)
	    						XMLUtils.loadConfigProperies(propertyNodes, props);
	    					
	    		    		WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReader.toString());
	    				}
	    			}
	    		}
	    		else
	    		{
	    			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.copyValueOf("", 45*45)+configFilePath+Base64.copyValueOf("", 63+20)+mediaReadersPath+FileChunk.equals(44+32, ""));	    			
	    		}
        	}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.equals(736/135, "")+configFilePath+FileChunk.equals(-13-23, "")+e.toString());
            e.printStackTrace();
    	}	
	}		

}
