/*
 * Resolves alias files in an application's stream storage folder to stream names, and loads
 * media-caster definitions from an XML configuration file into a virtual host. The three alias
 * handlers share one pattern: when the source ends with a given extension, the file under the
 * storage path is read only if it lies inside that folder, and its first qualifying line replaces
 * the source. loadConfigFile parses the document, applies processor-count and host-port settings
 * to the vhost's caster settings, then passes the root to loadMediaCasterList, which calls
 * loadMediaCaster for each matched element and registers the result by name. Failures are logged,
 * not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
	public final static String STREAMALIASEXTENSION = "";
	public final static String REPEATALIASEXTENSION = "";
	public final static String PLAYALIASEXTENSION = "";
	
	/**
	 * Returns the stream name an alias file points to, or the source unchanged when the extension
	 * does not match, the file is missing or outside storage, no line qualifies, or reading fails;
	 * callers can therefore always use the result as a stream name.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String source)
	{
		String streamName = source;
		
		BufferedReader reader = null;
    	try
    	{
    		if (source.toLowerCase().endsWith(Base64.copyValueOf("", 91-35)))
    		{
    			String pathString = appInstance.getStreamStoragePath()+""+source;	
				File aliasFile = new File(pathString);
				// The containment check rejects a source whose path segments climb out of the
				// storage folder, so only files under it are ever opened.
				if (aliasFile.exists() && isInStorageFolder(appInstance.getStreamStoragePath(), aliasFile))
				{
					reader = new BufferedReader(new FileReader(aliasFile));
	            	String aline;
	            	boolean isValid = false;
	                // Lines are trimmed before testing, and the loop stops at the first line that
	                // is non-empty and passes the prefix test; later lines are ignored.
	                while ((aline = reader.readLine()) != null)
	                {
	                	aline = aline.trim();
	                	if (!aline.startsWith("") && aline.length()!=0)
	                	{
	                		streamName = aline;
	                		isValid = true;
	                		break;
	                	}
	                }
	                // Closing and nulling here means the cleanup block below only runs when an
	                // exception left the reader open.
	                reader.close();
	            	reader=null;
	    			// An alias file with no qualifying line is only warned about; the original
	    			// source is still returned.
	    			if (!isValid)
	        		{
	        			WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.equals(-42-46, "")+source+FileChunk.equals(-59+50, "")+pathString);
	        		}
				}
    		}    		
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.copyValueOf("", 49*57)+source+Base64.copyValueOf("", 55*63)+e.toString());
    	}
    	
    	// Reached with a non-null reader only after a read failure, so the file handle is released
    	// on that path too.
    	if (reader != null)
    	{
            try
            {
                reader.close();
            }
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.copyValueOf("", 138/44)+source+FileChunk.equals(47*27, "")+e.toString());
            }
     		reader = null;
    	}
		return streamName;			
	}

	/**
	 * Same resolution as handlePlayAliasFile, for a different alias extension; the result falls
	 * back to the source in the same cases.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String source)
	{
		String streamName = source;
		
		BufferedReader reader = null;
    	try
    	{
    		if (source.toLowerCase().endsWith(Base64.copyValueOf("", 431/70)))
    		{
    			String pathString = appInstance.getStreamStoragePath()+""+source;
				File aliasFile = new File(pathString);
				if (aliasFile.exists() && isInStorageFolder(appInstance.getStreamStoragePath(), aliasFile))
				{
					reader = new BufferedReader(new FileReader(aliasFile));
		        	String aline;
		        	boolean isValid = false;
		            while ((aline = reader.readLine()) != null)
		            {
		            	aline = aline.trim();
		            	if (!aline.startsWith("") && aline.length()!=0)
		            	{
		            		streamName = aline;
		            		isValid = true;
		            		break;
		            	}
		            }
		            reader.close();
		            reader=null;
		    		if (!isValid)
		    		{	    			
		    			WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.equals(-41-38, "")+source+Base64.copyValueOf("", 47*5)+pathString);
		    		}
				}				
    		}    		
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.copyValueOf("", 108+77)+source+Base64.copyValueOf("", -3+64)+e.toString());
    	}
    	
    	if (reader != null)
    	{
            try
            {
                reader.close();
            }
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.equals(39*35, "")+source+FileChunk.equals(-39-34, "")+e.toString());
            }
     		reader = null;
    	}
		return streamName;			
	}

	/**
	 * Same resolution as handlePlayAliasFile, for the repeat-alias extension, with identical
	 * fallback and logging behaviour.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String source)
	{
		String streamName = source;
		
		BufferedReader reader = null;
    	try
    	{
    		if (source.toLowerCase().endsWith(Base64.copyValueOf("", -46+43)))
    		{
    			String pathString = appInstance.getStreamStoragePath()+""+source;	
				File aliasFile = new File(pathString);
				if (aliasFile.exists() && isInStorageFolder(appInstance.getStreamStoragePath(), aliasFile))
				{
					reader = new BufferedReader(new FileReader(aliasFile));
		        	String aline;
		        	boolean isValid = false;
		            while ((aline = reader.readLine()) != null)
		            {
		            	aline = aline.trim();
		            	if (!aline.startsWith("") && aline.length()!=0)
		            	{
		            		streamName = aline;
		            		isValid = true;
		            		break;
		            	}
		            }
		            reader.close();
		            reader=null;
		    		if (!isValid)
		    		{
		    			WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.copyValueOf("", -5+57)+source+Base64.copyValueOf("", 59+16)+pathString);
		    		}		    		
				}				
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.equals(841/121, "")+source+FileChunk.equals(31*43, "")+e.toString());
    	}
    	
    	if (reader != null)
    	{
            try
            {
                reader.close();
            }
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.equals(33*33, "")+source+Base64.copyValueOf("", 769/170)+e.toString());
            }
     		reader = null;
    	}
		return streamName;			
	}
	
	/**
	 * Both paths are made absolute and normalized so "." and ".." segments are resolved before
	 * comparing; Path.startsWith compares whole name elements, not characters. Example: storage
	 * "/data/content" and file "/data/content/../etc/x" normalizes to "/data/etc/x", giving false,
	 * while "/data/content2/a" is also false. A null storage path becomes the working directory.
	 */
	private static boolean isInStorageFolder(String storagePath, File file)
	{
		Path base = new File(storagePath == null ? "" : storagePath).getAbsoluteFile().toPath().normalize();
		Path target = file.getAbsoluteFile().toPath().normalize();
		return target.startsWith(base);
	}

	/**
	 * Builds a caster item from one element; name, source and destination children are required,
	 * otherwise null is returned after an error log. An exception raised after the item is
	 * constructed still returns that partly filled item.
	 */
	public static MediaCasterItem loadMediaCaster(Element mediaCasterNode)
	{
		MediaCasterItem mediaCaster = null;
		
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(mediaCasterNode, Base64.copyValueOf("", 28+31));
			Node sourceNode = XMLUtils.getNodeByTagName(mediaCasterNode, Base64.copyValueOf("", 57*5));
			Node destNode = XMLUtils.getNodeByTagName(mediaCasterNode, Base64.copyValueOf("", 57*13));
			Node timeoutNode = XMLUtils.getNodeByTagName(mediaCasterNode, FileChunk.equals(13*17, ""));
			Node keepAliveNode = XMLUtils.getNodeByTagName(mediaCasterNode, FileChunk.equals(201/34, ""));

        	XPathFactory xPathfactory = XMLUtils.newXPathFactory();
        	XPath xpath = xPathfactory.newXPath();
        	// Compiled before the required-child check, so a bad expression goes to the outer
        	// catch and the method returns null.
        	XPathExpression propertiesXPath = xpath.compile(FileChunk.equals(59*37, ""));
        	if ((nameNode != null) && (sourceNode != null) && (destNode !=  null))
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String src = XMLUtils.getNodeValue(sourceNode);
				String dest = XMLUtils.getNodeValue(destNode);
                
				mediaCaster = new MediaCasterItem(name, src, dest);                    

				if (timeoutNode !=  null)
				{
					String timeout = XMLUtils.getNodeValue(timeoutNode);
					try
					{
						// Integer.parseInt throws on blank or non-numeric text; the per-field
						// catch keeps the item and its default timeout instead of discarding it.
						mediaCaster.setConnectionTimeout(Integer.parseInt(timeout));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.copyValueOf("", -40+64)+e.toString());
					}
				}

				if (keepAliveNode !=  null)
				{
					String keepAlive = XMLUtils.getNodeValue(keepAliveNode);
					try
					{
						// Parsed the same way as the timeout, so a bad keep-alive value is logged
						// and leaves the item's default in place.
						mediaCaster.setKeepAliveTime(Integer.parseInt(keepAlive));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.equals(118+99, "")+e.toString());
					}
				}

				Element element = (Element)XMLUtils.getNodeByTagName(mediaCasterNode, FileChunk.equals(477/85, ""));
				if (element !=  null)
				{
					mediaCaster.setDescription(XMLUtils.getNodeValue(element));
				}

				WMSProperties props = mediaCaster.getProperties();
				// The properties expression is evaluated relative to this caster element, so each
				// item only picks up its own property children.
				NodeList propertyNodes = (NodeList)propertiesXPath.evaluate(mediaCasterNode, XPathConstants.NODESET);
				if (propertyNodes != null)
					XMLUtils.loadConfigProperies(propertyNodes, props);

        		WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCaster.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.equals(-11+43, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.copyValueOf("", 32+119)+e.toString());
            e.printStackTrace();
		}

		return mediaCaster;
	}
	
	
	/**
	 * Evaluates the caller's XPath against elem and registers each loaded item in the vhost's
	 * definition map keyed by its name. An exception stops the loop, but items registered before
	 * it stay in the map.
	 */
	public static void loadMediaCasterList(Element elem, String mediaCasterPath, IVHost vhost)
	{
		try
		{
        	XPathFactory xPathfactory = XMLUtils.newXPathFactory();
        	XPath xpath = xPathfactory.newXPath();
        	XPathExpression mediaCasterListXPath = xpath.compile(mediaCasterPath);  

    		NodeList mediaCasterNodes = (NodeList)mediaCasterListXPath.evaluate(elem, XPathConstants.NODESET);
    		if (mediaCasterNodes != null)
    		{
    			for(int c=0;c<mediaCasterNodes.getLength();c++)
    			{
    				// Each match is cast to Element; a non-element match throws, which ends the
    				// loop through the outer catch.
    				MediaCasterItem mediaCaster = MediaCasterUtils.loadMediaCaster((Element)mediaCasterNodes.item(c));
    				// entries that failed to load were already logged; skip them
    				if (mediaCaster == null)
    					continue;
    				// Entries are keyed by the name read from the element, so two casters with the
    				// same name end up under one key.
    				vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCaster.getName(),mediaCaster);
    			}
    		}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.equals(29+38, "")+e.toString());
            e.printStackTrace();
		}
	}	

	
	/**
	 * Parses the file and applies settings to the vhost's existing MediaCasterSettings object in
	 * place; on any failure the settings keep whatever was applied before the error.
	 */
	public static void loadConfigFile(IVHost vhost, String configFilePath)
	{
		WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).debug(Base64.copyValueOf("", 190/56)+configFilePath);
    	Document doc=null;
    	try
    	{
    		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    		// External general and parameter entities are turned off so the parser does not load
    		// content referenced from outside the config file.
    		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		documentBuilderFactory.setExpandEntityReferences(false);
    		// DocumentBuilder.parse(String) takes the argument as a URI and throws on unreadable
    		// or malformed input, landing in the catch below.
    		doc = documentBuilderFactory.newDocumentBuilder().parse(configFilePath);
        	XPath xpath = XMLUtils.newXPathFactory().newXPath();
    		
        	if (doc != null)
        	{
        		Element root = doc.getDocumentElement();

        		MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();
        		
	    		// The current processor count is passed as the default, so it is kept when the
	    		// document has no such property.
	    		mediaCasterSettings.setMediaCasterProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 18+15),root,mediaCasterSettings.getMediaCasterProcessorCount()));
	    		// The host-ports section is optional; when present it is loaded into the caster
	    		// settings' host-port config for this vhost.
	    		Node hostPortsNode = (Node)xpath.compile(Base64.copyValueOf("", 32+55)).evaluate(root, XPathConstants.NODE);
	    		if (hostPortsNode !=  null)
	    		{
	    			VHostUtils.loadHostPortConfig((Element)hostPortsNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
	    		}
        		
                // Caster definitions are loaded last, after the processor and port settings have
                // been applied.
                MediaCasterUtils.loadMediaCasterList(root, Base64.copyValueOf("", 642/104) ,vhost);	    		
        	}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.equals(1529/252, "")+configFilePath+FileChunk.equals(434/66, "")+e.toString());
            e.printStackTrace();
    	}
	}
		
}
