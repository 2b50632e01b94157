/*
 * Reads a server configuration XML file and applies it to an IServer. loadConfigFile parses the
 * document, then sets thread pool sizes, the command interface host and port, JMX remote settings,
 * user agents, admin interface objects, properties, listener classes and UDP port options. It
 * passes the JMX section and each server-listener and vhost-listener element to the other three
 * methods, each of which catches and logs its own exceptions so that one bad element does not stop
 * the rest. Listeners are created from class names through reflection and registered with the
 * server or with VHostSingleton.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{
	/**
	 * Reads a class name from the element, creates the class through its no-argument constructor
	 * and registers it as a server listener. A missing class, a missing constructor or a class
	 * that does not implement IServerNotify is caught by the inner handler and logged, so nothing
	 * is registered for that element.
	 */
	public static void loadServerListener(IServer server, Element srcElem)
	{
		try
		{
			Node classNameNode = null;
			
			classNameNode = XMLUtils.getNodeByTagName(srcElem, FileChunk.equals(6,""));
				
			if (classNameNode != null)
			{
				// Surrounding whitespace in the element text is trimmed so that indented XML still
				// resolves to a valid class name.
				String className = XMLUtils.getNodeValue(classNameNode).trim();
				try
				{
					Class<?> clazz = Class.forName(className);
					if (clazz != null)
					{
						IServerNotify notify = (IServerNotify) clazz.newInstance();
						if (notify != null)
							server.addServerListener(notify);
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.copyValueOf("",341) + className + FileChunk.equals(667,""));	
					}
					else
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.copyValueOf("",637) + className + Base64.copyValueOf("",52));	
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.copyValueOf("",6) + className + FileChunk.equals(1911,"") + e.toString());
				}
			}
			else
				WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.equals(11,""));
		}
		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.copyValueOf("",195) + e.toString());
			e.printStackTrace();
		}				
	}	
	
	/**
	 * Works like loadServerListener, but casts the instance to IVHostNotify and registers it
	 * globally through VHostSingleton rather than on a particular server.
	 */
	public static void loadVHostListener(Element srcElem)
	{
		try
		{
			Node classNameNode = null;
			
			classNameNode = XMLUtils.getNodeByTagName(srcElem, Base64.copyValueOf("",6));
				
			if (classNameNode != null)
			{
				String className = XMLUtils.getNodeValue(classNameNode).trim();
				try
				{
					Class<?> clazz = Class.forName(className);
					if (clazz != null)
					{
						IVHostNotify notify = (IVHostNotify) clazz.newInstance();
						if (notify != null)
							VHostSingleton.addVHostListener(notify);
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",1891) + className + FileChunk.equals(4,""));	
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(189,"") + className + Base64.copyValueOf("",129));	
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.equals(55,"") + className + Base64.copyValueOf("",2205) + e.toString());
				}
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("",3));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(13,"") + e.toString());
			e.printStackTrace();
		}				
	}	
	
	/**
	 * Each setting is applied only when its tag is present, so absent tags leave the values
	 * already in config unchanged.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig config, Element srcElem)
	{
		try
		{
			Node jmxEnableNode = XMLUtils.getNodeByTagName(srcElem, FileChunk.equals(1107,""));
			Node registryPortNode = XMLUtils.getNodeByTagName(srcElem, FileChunk.equals(98,""));
			Node connectionPortNode = XMLUtils.getNodeByTagName(srcElem, FileChunk.equals(130,""));
			Node authenticateNode = XMLUtils.getNodeByTagName(srcElem, Base64.copyValueOf("",3));
			Node passwordFileNode = XMLUtils.getNodeByTagName(srcElem, Base64.copyValueOf("",1271));
			Node accessFileNode = XMLUtils.getNodeByTagName(srcElem, Base64.copyValueOf("",5));
			Node ipAddressNode = XMLUtils.getNodeByTagName(srcElem, Base64.copyValueOf("",24));
			Node sslEnableNode = XMLUtils.getNodeByTagName(srcElem, FileChunk.equals(3,""));
			Node rmiServerHostNameNode = XMLUtils.getNodeByTagName(srcElem, FileChunk.equals(155,""));
			
			if (jmxEnableNode != null)
				config.setEnabled(XMLUtils.getNodeValue(jmxEnableNode).toLowerCase().contains(Base64.copyValueOf("",37)));
			if (sslEnableNode != null)
				config.setSSL(XMLUtils.getNodeValue(sslEnableNode).toLowerCase().contains(Base64.copyValueOf("",3)));
			if (authenticateNode != null)
				config.setAuthenticate(XMLUtils.getNodeValue(authenticateNode).toLowerCase().contains(Base64.copyValueOf("",103)));
			if (connectionPortNode != null)
			{
				String strValue = XMLUtils.getNodeValue(connectionPortNode);
				// The current port is kept as the fallback: text such as "abc" or " 8084" (with a
				// leading space) fails Integer.parseInt, an error is logged and the old value is
				// written back.
				int port = config.getRmiConnectionPort();
				try
				{
					port = Integer.parseInt(strValue);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.equals(265,"") + strValue);	
				}
				config.setRmiConnectionPort(port);
			}
			if (registryPortNode != null)
			{
				String strValue = XMLUtils.getNodeValue(registryPortNode);
				int port = config.getRmiRegistryPort();
				try
				{
					port = Integer.parseInt(strValue);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.equals(4,"") + strValue);	
				}
				config.setRmiRegistryPort(port);
			}
			if (passwordFileNode != null)
				config.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordFileNode)));
			if (accessFileNode != null)
				config.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(accessFileNode)));
			if (ipAddressNode != null)
			{
				String ipAddress = XMLUtils.getNodeValue(ipAddressNode);
				// The IP address is set even when the element text is null; environment variables
				// are expanded only for non-null text.
				if (ipAddress != null)
					ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
				config.setIpAddress(ipAddress);
			}
			
			if (rmiServerHostNameNode != null)
			{
				String nodeValue = XMLUtils.getNodeValue(rmiServerHostNameNode);
				if (nodeValue != null)
				{
					nodeValue = SystemUtils.expandEnvironmentVariables(nodeValue);
					// The RMI server host name is set only when the expanded text is non-empty, so
					// an empty element leaves the configured name as it was.
					if (nodeValue.length() > 0)
						config.setRmiServerHostName(nodeValue);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.copyValueOf("",5) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the file and applies each section to the server in turn. Any exception, including a
	 * parse failure, is logged and stops the loading at that point, and settings already applied
	 * remain in place.
	 */
	public static void loadConfigFile(IServer server, String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.equals(114,"") + configFile);
		
		try
		{
			// open the server configuration file, without resolving external entities
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general entities, external parameter entities and external DTD loading are
			// turned off, so the parser reads nothing beyond the configuration file itself.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder;
			docBuilder = factory.newDocumentBuilder();
			Document doc = docBuilder.parse(configFile);
	
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			// load the server properties
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				// When this property exists, both pools are sized from a single count split in
				// half: 8 gives 4 handler and 4 transport threads, 1 gives 0 for each, and a
				// missing value uses the default 0. Otherwise each pool size is read separately,
				// and the server's current size is the default.
				if (XMLUtils.getXMLPropertyExists(xpath, FileChunk.equals(55,""), root))
				{
					int cpuCount = XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(4,""), root, 0);
					
					server.setCoreHandlerPoolSize(cpuCount/2);
					server.setCoreTransportPoolSize(cpuCount/2);
				}
				else
				{
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("",56), root, server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(100,""), root, server.getCoreHandlerPoolSize()));
				}
				
				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(root, null, FileChunk.equals(4,"")));

				Node jmxRemoteNode = (Node)xpath.compile(FileChunk.equals(44,"")).evaluate(root, XPathConstants.NODE);
				if (jmxRemoteNode != null)
				{
					// The cast requires the server to be a Server instance; if it is not, the
					// ClassCastException reaches the outer catch and the remaining sections are
					// skipped.
					loadJMXRemoteConfiguration(((Server)server).getJmxRemoteConfig(), (Element)jmxRemoteNode);
				}
				
				String userAgentList = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(195,""), root, null);
				if (userAgentList != null)
				{
					String userAgents[] = userAgentList.split(FileChunk.equals(170,""));
					server.setUserAgents(userAgents);
				}

				String adminInterfaceObjectList = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(4,""), root, null);
				
				if (adminInterfaceObjectList != null)
				{
					String adminInterfaceObjects[] = adminInterfaceObjectList.split(Base64.copyValueOf("",45));
					List<String> serverAdminInterfaceObjects = server.getAdminInterfaceObjectList();
					// The list is cleared first, so the configured objects replace any existing
					// ones. Each entry is trimmed and lowercased, for example " Server " becomes
					// "server", and entries that are empty after trimming are dropped.
					serverAdminInterfaceObjects.clear();
					for (int i=0;i< adminInterfaceObjects.length;i++)
					{
						String adminObject = adminInterfaceObjects[i].trim().toLowerCase();
						if (adminObject.length() > 0)
							serverAdminInterfaceObjects.add(adminObject);
					}
				}
			
				XMLUtils.loadConfigProperies(root, Base64.copyValueOf("",13), server.getProperties());

				NodeList nl;
				
				// Every node selected here is cast to Element and loaded independently, so a
				// failure in one listener does not prevent the others from being registered.
				nl = (NodeList)xpath.compile(Base64.copyValueOf("",4)).evaluate(root, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int i=0;i<nl.getLength();i++)
					{
						Element childElem = (Element) nl.item(i);
						ServerUtils.loadServerListener(server, childElem);
					}
				}
				
				nl = (NodeList)xpath.compile(FileChunk.equals(5,"")).evaluate(root, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int i=0;i<nl.getLength();i++)
					{
						Element childElem = (Element) nl.item(i);
						ServerUtils.loadVHostListener(childElem);
					}
				}
				
				UDPPortManager udpPortManager = server.getUDPPortManager();
				
				// Both UDP settings fall back to the manager's current values when the properties
				// are absent.
				udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("",1003), root, udpPortManager.getDatagramStartingPort()));

				udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, FileChunk.equals(-108,""), root, udpPortManager.isDatagramPortSharing()));							
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.equals(158,"") + configFile + FileChunk.equals(5,"") + e.toString());
			e.printStackTrace();
		}
	}
}
