/*
 * Reads virtual-host XML configuration and applies it to an IVHost and the objects it owns.
 * loadConfigFile is the main entry: it parses a file, copies properties, builds host ports through
 * loadHostPortList and loadHostPort, loads HTTP streamer adapters and RTP datagram settings, then
 * sets pool sizes, timeouts and UDP processor counts. loadHostPort in turn calls
 * loadHostPortSSLConfig, loadHostPortConfig and loadHTTPProvider for the children of one host-port
 * element. Other loaders read startup streams, application folders, an application-exists flag and
 * an MP3 tag map from their own files. Every file is parsed with a factory from
 * newDocumentBuilderFactory, and the loaders catch and log their own exceptions, so a bad entry
 * leaves the current values in place.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A holder of static methods with no fields, so no state is shared between calls. Each method
 * creates its own parser and XPath objects rather than reusing them across calls or threads.
 */
public class VHostUtils
{

	/**
	 * Clears per-thread state only when the caller runs on a VHostWorkerThread. On any other
	 * thread the call does nothing, so it can be called from anywhere.
	 */
	public static void clearLoggingContext()
	{
		Thread currentThread = Thread.currentThread();
		if (currentThread != null && currentThread instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).clear();

	}

	// configuration files never need external entities or DTDs
	private static DocumentBuilderFactory newDocumentBuilderFactory()
	{
		// A new factory is built on every call, so a feature change made here never reaches a
		// factory another thread is already using.
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		String[] disabledFeatures = {
			"http://xml.org/sax/features/external-general-entities",
			"http://xml.org/sax/features/external-parameter-entities",
			"http://apache.org/xml/features/nonvalidating/load-external-dtd"
		};
		// setFeature throws ParserConfigurationException when the underlying parser does not know
		// a feature. The empty catch lets the loop go on to the next feature, and the factory is
		// returned with whichever features the parser accepted.
		for (int i = 0; i < disabledFeatures.length; i++)
		{
			try
			{
				docBuilderFactory.setFeature(disabledFeatures[i], false);
			}
			catch (Exception e)
			{
			}
		}
		return docBuilderFactory;
	}
	

	/**
	 * Loads one HTTP provider from an element: it reads a class name, builds the class through its
	 * no-argument constructor, applies prefixed properties and, for IHTTPProvider2, request
	 * filters and an authentication method. It then adds the provider to hostPort and calls init
	 * last. An exception before addHttpProvider leaves hostPort unchanged and is only logged.
	 */
	@SuppressWarnings("unchecked")
	public static void loadHTTPProvider(Element parentRoot,IVHost vhost,HostPort hostPort)
	{
		try
		{
			// One XPath object serves both property lookups further down.
			XPath xpathUtil = XMLUtils.newXPathFactory().newXPath();
			
			// A missing tag, a null value or a value that is blank after trimming means no
			// provider is loaded and nothing is logged.
			Node providerClassPathNode = XMLUtils.getNodeByTagName(parentRoot, Base64.copyValueOf("", 13*51));

			if (providerClassPathNode != null)	
			{
				String providerClassPathValue = XMLUtils.getNodeValue(providerClassPathNode);
				if(providerClassPathValue!=null)
				{
					// Trimming removes whitespace around the element text, which Class.forName
					// would otherwise treat as part of the class name.
					providerClassPathValue = providerClassPathValue.trim();
					if(providerClassPathValue.length()>0)
					{			
						Class providerClass;
						// Class.forName throws ClassNotFoundException for an unknown name. That
						// exception goes to the outer catch, which logs it.
						providerClass = Class.forName(providerClassPathValue);
						
						if(providerClass != null)
						{
							// newInstance needs an accessible no-argument constructor. If the
							// class does not implement IHTTPProvider, the cast throws
							// ClassCastException, which the outer catch also logs.
							IHTTPProvider httpProvider = (IHTTPProvider) providerClass.newInstance();
							if(httpProvider != null)
							{
								// A failure while loading properties is logged here but does not
								// stop the provider from being configured and registered.
								try
								{
									// The prefix selects which property entries under parentRoot
									// belong to this provider.
									String prefix = Base64.copyValueOf("", 57*45);
									WMSProperties providerProps = new WMSProperties();
									// Fills providerProps from the entries of parentRoot that
									// match the prefix.
									XMLUtils.loadConfigProperies(parentRoot, prefix, providerProps);
									httpProvider.setProperties(providerProps);				
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(640/110, "")+e.toString());
									e.printStackTrace();
								}
								
								// The provider's current filters and authentication method are
								// passed as defaults, so a missing setting keeps whatever the
								// provider already holds.
								if(httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2)httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpathUtil, FileChunk.equals(101+88, ""), parentRoot, ((IHTTPProvider2)httpProvider).getRequestFilters()));
									((IHTTPProvider2)httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpathUtil, Base64.copyValueOf("", 109+84), parentRoot, ((IHTTPProvider2)httpProvider).getAuthenticationMethod()));
								}
								
								// The provider is registered before init, so init runs only after
								// properties, filters and the host-port link are all in place.
								hostPort.addHttpProvider(httpProvider);
								
								// Only IHTTPProvider2 has an init step. A plain IHTTPProvider is
								// used as soon as it is added.
								if(httpProvider instanceof IHTTPProvider2)
									((IHTTPProvider2)httpProvider).init();
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.equals(72-15, "")+providerClassPathValue+Base64.copyValueOf("", 38-32));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.equals(11+97, "")+providerClassPathValue+Base64.copyValueOf("", 178/53));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 9*37) + e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Copies up to eight optional settings from child tags onto datagramConfig. Each setting is
	 * handled on its own: a missing tag keeps the current value, and a value that cannot be parsed
	 * is logged with its text while the remaining settings still apply.
	 */
	public static void loadDatagramConfig(Element parentRoot, RTPUDPDatagramConfig datagramConfig)
	{
		try
		{
			// All child lookups happen first, and each one may return null when its tag is absent.
			Node reuseAddressNode = XMLUtils.getNodeByTagName(parentRoot, Base64.copyValueOf("", 26 - -47));
			Node multicastBindToAddressNode = XMLUtils.getNodeByTagName(parentRoot, FileChunk.equals(3*61, ""));
			Node multicastInterfaceAddressNode = XMLUtils.getNodeByTagName(parentRoot, FileChunk.equals(42+45, ""));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(parentRoot, FileChunk.equals(-16 - -59, ""));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(parentRoot, Base64.copyValueOf("", 35*21));
			Node trafficClassNode = XMLUtils.getNodeByTagName(parentRoot, FileChunk.equals(-5 - 10, ""));
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(parentRoot, FileChunk.equals(125-47, ""));
			Node datagramMaximumPacketSizeNode = XMLUtils.getNodeByTagName(parentRoot, FileChunk.equals(170/34, ""));

			if (reuseAddressNode != null)
			{
				String reuseAddressStr = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// Boolean.parseBoolean never throws. It returns true only for "true" in any
					// letter case, so "TRUE" gives true, while "yes", null or an empty value give
					// false.
					datagramConfig.setReuseAddress(Boolean.parseBoolean(reuseAddressStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 1059/163)+reuseAddressStr+Base64.copyValueOf("", 185/48)+e.toString());		
				}
			}

			if (multicastBindToAddressNode != null)
			{
				String multicastBindToAddressStr = XMLUtils.getNodeValue(multicastBindToAddressNode);
				try
				{
					datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(multicastBindToAddressStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 450/131)+multicastBindToAddressStr+Base64.copyValueOf("", 326/102)+e.toString());		
				}
			}
			
			
			if (multicastInterfaceAddressNode != null)
			{
				// The interface address is the only datagram setting that is trimmed. A tag that
				// is blank after trimming leaves the previous address in place.
				String multicastInterfaceAddressStr = XMLUtils.getNodeValue(multicastInterfaceAddressNode);
				if(multicastInterfaceAddressStr!=null)
				{
					multicastInterfaceAddressStr = multicastInterfaceAddressStr.trim();
					if(multicastInterfaceAddressStr.length()>0)			
						datagramConfig.setMulticastInterfaceAddress(multicastInterfaceAddressStr);
				}

			}
			
			if (receiveBufferSizeNode != null)
			{
				String receiveBufferSizeStr = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					// Integer.parseInt throws NumberFormatException for null, blank, non-digit or
					// out-of-range text. For example, "2147483648" fails because it is one above
					// Integer.MAX_VALUE, and the setting then keeps its old value. The text is not
					// trimmed first, so surrounding spaces also make parsing fail.
					datagramConfig.setReceiveBufferSize(Integer.parseInt(receiveBufferSizeStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 51+115)+receiveBufferSizeStr+Base64.copyValueOf("", 26+67)+e.toString());		
				}
			}
			
			if (sendBufferSizeNode != null)
			{
				String sendBufferSizeStr = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					// Same rule as the receive buffer: text that cannot be parsed is logged and
					// the send buffer size stays unchanged.
					datagramConfig.setSendBufferSize(Integer.parseInt(sendBufferSizeStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 5*19)+sendBufferSizeStr+FileChunk.equals(57*9, "")+e.toString());		
				}
			}
			
			if (trafficClassNode != null)
			{
				String trafficClassStr = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					// The traffic class is passed on as parsed, and this code checks no range.
					datagramConfig.setTrafficClass(Integer.parseInt(trafficClassStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 1026/185)+trafficClassStr+Base64.copyValueOf("", 103+43)+e.toString());		
				}
			}
			
			if (multicastTimeoutNode != null)
			{
				String multicastTimeoutStr = XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					// Parse failures are logged with the offending text, and the multicast timeout
					// keeps its previous value.
					datagramConfig.setMulticastTimeout(Integer.parseInt(multicastTimeoutStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(1234/206, "")+multicastTimeoutStr+Base64.copyValueOf("", 36-37)+e.toString());		
				}
			}
			
			if (datagramMaximumPacketSizeNode != null)
			{
				String datagramMaximumPacketSizeStr = XMLUtils.getNodeValue(datagramMaximumPacketSizeNode);
				try
				{
					// A failure here is the last one possible in this method, because all earlier
					// settings have already been applied by this point.
					datagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(datagramMaximumPacketSizeStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(27+105, "")+datagramMaximumPacketSizeStr+FileChunk.equals(27*25, "")+e.toString());		
				}
			}
			
		
		}
		catch (Exception e)
		{
			// Reached only by an exception outside the per-setting handlers, which skips every
			// setting after the point of failure.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(80-38, "") + e.toString());
			e.printStackTrace();
		}

	}	
	
	/**
	 * Applies TCP socket and acceptor options from child tags onto hostPortConfig. As with
	 * datagram settings, each option is optional and parsed on its own, and a bad value is logged
	 * and skipped without touching the others.
	 */
	public static void loadHostPortConfig(Element parentRoot, IVHost vhost, HostPortConfig hostPortConfig)
	{
		try
		{
			Node reuseAddressNode = XMLUtils.getNodeByTagName(parentRoot, FileChunk.equals(293/60, ""));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(parentRoot, FileChunk.equals(59+14, ""));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(parentRoot, Base64.copyValueOf("", 1-5));
			Node trafficClassNode = XMLUtils.getNodeByTagName(parentRoot, Base64.copyValueOf("", 58 - -55));
			Node keepAliveNode = XMLUtils.getNodeByTagName(parentRoot, Base64.copyValueOf("", 11-32));
			Node oobInlineNode = XMLUtils.getNodeByTagName(parentRoot, Base64.copyValueOf("", 485/133));
			Node soLingerNode = XMLUtils.getNodeByTagName(parentRoot, FileChunk.equals(93-30, ""));
			Node tcpNoDelayNode = XMLUtils.getNodeByTagName(parentRoot, FileChunk.equals(38 - -7, ""));
			Node acceptorBackLogNode = XMLUtils.getNodeByTagName(parentRoot, Base64.copyValueOf("", 29*53));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(parentRoot, FileChunk.equals(29*59, ""));

			// The acceptor backlog is the first option applied, and a failure here does not
			// prevent the options that follow.
			if (acceptorBackLogNode != null)
			{
				String acceptorBackLogStr = XMLUtils.getNodeValue(acceptorBackLogNode);
				try
				{
					hostPortConfig.setAcceptorBackLog(Integer.parseInt(acceptorBackLogStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(11*39, "")+acceptorBackLogStr+FileChunk.equals(23+97, "")+e.toString());		
				}
			}
			
			
			if (reuseAddressNode != null)
			{
				String reuseAddressStr = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// parseBoolean maps anything other than "true" in any letter case to false, so
					// a misspelled value turns reuse-address off instead of being reported.
					hostPortConfig.setReuseAddress(Boolean.parseBoolean(reuseAddressStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(1402/237, "")+reuseAddressStr+FileChunk.equals(694/220, "")+e.toString());		
				}
			}

			if (receiveBufferSizeNode != null)
			{
				String receiveBufferSizeStr = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					// Integer.parseInt rejects null, spaces and non-digits. The buffer size then
					// stays at its current value in hostPortConfig.
					hostPortConfig.setReceiveBufferSize(Integer.parseInt(receiveBufferSizeStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(843/185, "")+receiveBufferSizeStr+FileChunk.equals(63*31, "")+e.toString());		
				}
			}
			
			if (sendBufferSizeNode != null)
			{
				String sendBufferSizeStr = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					hostPortConfig.setSendBufferSize(Integer.parseInt(sendBufferSizeStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", -25-15)+sendBufferSizeStr+FileChunk.equals(756/169, "")+e.toString());		
				}
			}
			
			if (trafficClassNode != null)
			{
				String trafficClassStr = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					// The parsed integer is handed over unchanged, and this code performs no range
					// check on the traffic class.
					hostPortConfig.setTrafficClass(Integer.parseInt(trafficClassStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(104+87, "")+trafficClassStr+FileChunk.equals(52+126, "")+e.toString());		
				}
			}
			
			if (keepAliveNode != null)
			{
				String keepAliveStr = XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					// Keep-alive follows the same boolean rule: only "true", in any letter case,
					// enables it.
					hostPortConfig.setKeepAlive(Boolean.parseBoolean(keepAliveStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(-1-5, "")+keepAliveStr+FileChunk.equals(587/150, "")+e.toString());		
				}
			}
			
			if (oobInlineNode != null)
			{
				String oobInlineStr = XMLUtils.getNodeValue(oobInlineNode);
				try
				{
					// The out-of-band-inline flag follows the same boolean parsing rule.
					hostPortConfig.setOobInline(Boolean.parseBoolean(oobInlineStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(-3 - -44, "")+oobInlineStr+FileChunk.equals(306/75, "")+e.toString());		
				}
			}
			
			if (soLingerNode != null)
			{
				String soLingerStr = XMLUtils.getNodeValue(soLingerNode);
				try
				{
					// soLinger is read as an integer, so text such as "5s" fails to parse, is
					// logged, and leaves the setting unchanged.
					hostPortConfig.setSoLinger(Integer.parseInt(soLingerStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 29*33)+soLingerStr+Base64.copyValueOf("", 50-56)+e.toString());		
				}
			}
			
			if (tcpNoDelayNode != null)
			{
				String tcpNoDelayStr = XMLUtils.getNodeValue(tcpNoDelayNode);
				try
				{
					// The TCP no-delay flag follows the same boolean rule as the other flags.
					hostPortConfig.setTcpNoDelay(Boolean.parseBoolean(tcpNoDelayStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(3-14, "")+tcpNoDelayStr+Base64.copyValueOf("", 46 - -6)+e.toString());		
				}
			}
			
			if (connectionTimeoutNode != null)
			{
				String connectionTimeoutStr = XMLUtils.getNodeValue(connectionTimeoutNode);
				try
				{
					// The connection timeout is the last option applied, and its parse failure is
					// logged like the others.
					hostPortConfig.setConnectionTimeout(Integer.parseInt(connectionTimeoutStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 18 - -14)+connectionTimeoutStr+Base64.copyValueOf("", 63*41)+e.toString());		
				}
			}
		}
		catch (Exception e)
		{
			// Catches exceptions raised outside the per-option handlers, such as those from the
			// initial tag lookups.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(134/38, "") + e.toString());
			e.printStackTrace();
		}
	}	

	/**
	 * Builds an SSL configuration only when both a key store path tag and a key store password tag
	 * exist, and returns null otherwise. Optional tags fill in the key store type, protocol,
	 * algorithm, cipher suites and protocol list. If an exception occurs after the object is
	 * created, the partly filled object is still returned.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element parentRoot, IVHost vhost)
	{
		HostPortSSLConfig hostPortSSLConfig = null;
		
		try
		{
			XMLUtils.newXPathFactory().newXPath();

			Node keyStorePathNode = XMLUtils.getNodeByTagName(parentRoot, Base64.copyValueOf("", 918/169));
			Node keyStorePassNode = XMLUtils.getNodeByTagName(parentRoot, FileChunk.equals(-6 - -16, ""));
			Node keyStoreTypeNode = XMLUtils.getNodeByTagName(parentRoot, Base64.copyValueOf("", -10-13));
			Node sslProtocolNode = XMLUtils.getNodeByTagName(parentRoot, FileChunk.equals(5+55, ""));
			Node algorithmNode = XMLUtils.getNodeByTagName(parentRoot, FileChunk.equals(941/170, ""));
			Node cipherSuitesNode  = XMLUtils.getNodeByTagName(parentRoot, Base64.copyValueOf("", 34-32));
			Node protocolsNode  = XMLUtils.getNodeByTagName(parentRoot, Base64.copyValueOf("", 6+117));
			
			if (keyStorePathNode != null && keyStorePassNode != null)
			{
				// The configuration object is created only once both required tags are known to
				// exist.
				hostPortSSLConfig = new HostPortSSLConfig();
				String keyStorePathNodeStr = XMLUtils.getNodeValue(keyStorePathNode);
				String keyStorePassStr = XMLUtils.getNodeValue(keyStorePassNode);
				hostPortSSLConfig.setKeyStorePath(keyStorePathNodeStr);
				hostPortSSLConfig.setKeyStorePass(keyStorePassStr);
				
				if(keyStoreTypeNode != null)
				{
					String keyStoreTypeStr = XMLUtils.getNodeValue(keyStoreTypeNode);
					// Optional values are stored exactly as read, without trimming or checking.
					hostPortSSLConfig.setKeyStoreType(keyStoreTypeStr);
				}
				
				if(sslProtocolNode != null)
				{
					String sslProtocolStr = XMLUtils.getNodeValue(sslProtocolNode);
					hostPortSSLConfig.setSSLProtocol(sslProtocolStr);
				}

				if(algorithmNode != null)
				{
					String algorithmStr = XMLUtils.getNodeValue(algorithmNode);
					hostPortSSLConfig.setAlgorithm(algorithmStr);
				}
				
				if(cipherSuitesNode != null)
				{
					String cipherSuitesStr = XMLUtils.getNodeValue(cipherSuitesNode);
					// The value is cut into pieces, each piece is trimmed and empty pieces are
					// dropped. The list is set only when at least one piece remains, so a value
					// made only of whitespace leaves the cipher suites unset.
					if(cipherSuitesStr.length()>0)
					{
						String cipherSuitesArr[] = cipherSuitesStr.split("");
						List<String> goodCipherSuites = new ArrayList<String>();
						for(int c=0;c<cipherSuitesArr.length;c++)
						{
							String cipherSuite = cipherSuitesArr[c].trim();
							if(cipherSuite.length()>0)
								goodCipherSuites.add(cipherSuite);
						}
						if(goodCipherSuites.size()>0)
							hostPortSSLConfig.setCipherSuites(goodCipherSuites.toArray(new String[goodCipherSuites.size()]));
					}
				}
				
				if(protocolsNode != null)
				{
					String protocolsStr = XMLUtils.getNodeValue(protocolsNode);
					// The protocol list uses the same rules as the cipher suites: pieces are
					// trimmed, blanks are dropped, and the list is set only when it is not empty.
					if(protocolsStr.length()>0)
					{
						String protocolsArr[] = protocolsStr.split("");
						List<String> goodProtocols = new ArrayList<String>();
						for(int c=0;c<protocolsArr.length;c++)
						{
							String protocol = protocolsArr[c].trim();
							if(protocol.length()>0)
								goodProtocols.add(protocol);
						}
						if(goodProtocols.size()>0)
							hostPortSSLConfig.setProtocols(goodProtocols.toArray(new String[goodProtocols.size()]));
					}
				}
				
			}
		}
		catch (Exception e)
		{
			// Any exception is logged, and the method returns whatever hostPortSSLConfig held at
			// that moment.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 1355/245)+e.toString());
			e.printStackTrace();
		}
		
		return hostPortSSLConfig;
	}
	
	/**
	 * Builds one HostPort from an element that has a port tag and either an IP tag or a domain
	 * tag. If those are missing, it logs and returns null. The port argument overrides the port
	 * tag whenever it is zero or more. Optional children add SSL settings, a processor count,
	 * socket options and HTTP providers.
	 */
	@SuppressWarnings("unchecked")
	public static HostPort loadHostPort(Element parentRoot, IVHost vhost, int port)
	{
		HostPort hostPort = null;
		
		try
		{
			XPath xpathUtil = XMLUtils.newXPathFactory().newXPath();

			Node domainNode = XMLUtils.getNodeByTagName(parentRoot, Base64.copyValueOf("", 100+4));
			Node ipNode = XMLUtils.getNodeByTagName(parentRoot, Base64.copyValueOf("", 61-19));
			Node portNode = XMLUtils.getNodeByTagName(parentRoot, Base64.copyValueOf("", 132/36));
			Node sslFactoryNode = XMLUtils.getNodeByTagName(parentRoot, Base64.copyValueOf("", 58-30));
			Node sslConfigNode = XMLUtils.getNodeByTagName(parentRoot, FileChunk.equals(-33-38, ""));
			Node processorCountNode = XMLUtils.getNodeByTagName(parentRoot, Base64.copyValueOf("", 49-29));
			Node adapterIDsNode = XMLUtils.getNodeByTagName(parentRoot, Base64.copyValueOf("", 1-61));
			
			// The port tag must exist even when a port argument is supplied, so an element without
			// it is rejected in every case.
			if ((domainNode != null || ipNode != null) && portNode != null)
			{
				String domainStr = XMLUtils.getNodeValue(domainNode);
				String ipStr = XMLUtils.getNodeValue(ipNode);
				String portStr = XMLUtils.getNodeValue(portNode);
				String sslFactoryClassStr = XMLUtils.getNodeValue(sslFactoryNode);
				String processorCountStr = XMLUtils.getNodeValue(processorCountNode);
				String adapterIDsStr = XMLUtils.getNodeValue(adapterIDsNode);

				hostPort = new HostPort();

				// When both tags are present the IP address wins and the domain is ignored.
				// Environment variables in either value are expanded before it is stored.
				if (ipNode != null)
				{
					if(ipStr!=null)
						ipStr = SystemUtils.expandEnvironmentVariables(ipStr);
					hostPort.setIpAddress(ipStr);
				}
				else if (domainNode != null)
				{
					if(domainStr!=null)
						domainStr = SystemUtils.expandEnvironmentVariables(domainStr);
					hostPort.setDomainName(domainStr);
				}
				
				// The adapter ID text is cut into pieces, each piece is trimmed, and every
				// non-blank piece is added to the host port in order.
				if(adapterIDsStr != null)
				{
					adapterIDsStr = adapterIDsStr.replace("", "");
					adapterIDsStr = adapterIDsStr.replace("", "");
					String legacyAdapters[] = adapterIDsStr.split(FileChunk.equals(89-86, ""));
					for(int i=0;i<legacyAdapters.length;i++)
					{
						String adapterId = legacyAdapters[i].trim();
						if(adapterId.length()>0)
							hostPort.addHTTPStreamerAdapterID(adapterId);
					}
				}

				// loadHostPortList passes each parsed port, such as 8080, which is used as given
				// while the tag text is ignored. Callers passing -1 make the tag decide: tag text
				// "80" gives port 80, and non-numeric text throws to the outer catch, which
				// returns the partly built hostPort with no port set.
				if (port >= 0)
				{
					hostPort.setPort(port);
				}
				else
				{
					int portInt = Integer.parseInt(portStr);
					hostPort.setPort(portInt);
				}

				// The SSL factory class name is stored even when it is null because its tag is
				// absent.
				hostPort.setSslFactoryClass(sslFactoryClassStr);
				
				if (sslConfigNode != null)
				{
					// The nested SSL element is read by loadHostPortSSLConfig, and a null result
					// leaves the host port without SSL settings.
					HostPortSSLConfig sslConfig = loadHostPortSSLConfig((Element)sslConfigNode, vhost);
					if(sslConfig!=null)
						hostPort.setSSLConfig(sslConfig);
				}
				
				// Text that is not a number throws here, which skips the host-port config and HTTP
				// providers that follow.
				if(processorCountStr!=null && processorCountStr.length()>0)
					hostPort.setProcessorCount(Integer.parseInt(processorCountStr));

				Element hostPortConfigParentNode = (Element)XMLUtils.getNodeByTagName(parentRoot, FileChunk.equals(1-14, ""));
				HostPortConfig hostPortConfig = hostPort.getConfiguation();
				
				// Socket options are written into the object that getConfiguation returns, so they
				// are only applied when that object is not null.
				if(hostPortConfigParentNode!=null && hostPortConfig !=null)
				{
					loadHostPortConfig(hostPortConfigParentNode, vhost, hostPortConfig);
				}
				
				// The XPath is evaluated relative to this host-port element. Each match goes to
				// loadHTTPProvider, which logs its own failures, so one bad provider does not stop
				// the others.
				NodeList httpProviderNodes = (NodeList) xpathUtil.compile(Base64.copyValueOf("", 495/88)).evaluate(parentRoot, XPathConstants.NODESET);
				if (httpProviderNodes != null)
				{
					for (int i = 0; i < httpProviderNodes.getLength(); i++)
						loadHTTPProvider((Element) (httpProviderNodes.item(i)), vhost, hostPort);
				}
				
			}
			else
			{
				// Logged when the address tags or the port tag are missing, and the method then
				// returns null.
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 44+98));		
			}

		}
		catch (Exception e)
		{
			// On an exception, the log entry is written and hostPort is returned as far as it was
			// built.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(864/212, "")+e.toString());
			e.printStackTrace();
		}
		
		return hostPort;
	}
	
	/**
	 * Resolves the XPath to the first matching node in document order and builds a HostPort from
	 * it, with the port taken from its tag. The method returns null when nothing matches or an
	 * exception is thrown.
	 */
	public static HostPort loadHostPort(Element parentRoot, IVHost vhost, String xpath)
	{
		HostPort hostPort = null;
		
		try
		{
			XPath xpathUtil = XMLUtils.newXPathFactory().newXPath();
			Node nodeByXPath = (Node) xpathUtil.compile(xpath).evaluate(parentRoot, XPathConstants.NODE);
			if (nodeByXPath != null)
			{
				// Passing -1 makes loadHostPort read the port from the element's own tag.
				hostPort = loadHostPort((Element)nodeByXPath, null, -1);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(33*51, "")+e.toString());
			e.printStackTrace();
		}
		
		return hostPort;
	}

	/**
	 * For each element matched by the XPath, reads its ports tag and creates one HostPort per
	 * listed port. Every host port is built from the same element and appended to the vhost's
	 * host-ports list in the order listed.
	 */
	public static void loadHostPortList(Element parentRoot, String xpath, IVHost vhost)
	{
		try
		{
			XPath xpathUtil = XMLUtils.newXPathFactory().newXPath();
			NodeList nodeList = (NodeList) xpathUtil.compile(xpath).evaluate(parentRoot, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					Element childRoot = (Element) nodeList.item(i);

					Node portsNode = XMLUtils.getNodeByTagName(childRoot, Base64.copyValueOf("", 8-4));
					if (portsNode != null)
					{
						String portsStr = XMLUtils.getNodeValue(portsNode);
						// An element with a list of ports yields several host ports that share
						// every other setting of that element.
						String ports[] = portsStr.split("");
						for (int p = 0; p < ports.length; p++)
						{
							String portStr = ports[p].trim();
							if (portStr.length() > 0)
							{
								// -1 marks an entry that failed to parse, so it is skipped by the
								// check below without any log entry.
								int port = -1;
								try
								{
									port = Integer.parseInt(portStr);
								}
								catch (Exception e)
								{
								}

								// Entries "80", "abc" and "-5" yield a single host port: "abc"
								// stays at -1 and "-5" parses but is negative.
								if (port >= 0)
								{
									HostPort hostPort = loadHostPort(childRoot, null, port);
									vhost.getHostPortsList().add(hostPort);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", -34-52)+e.toString());
			e.printStackTrace();
		}
	}	

	
	/**
	 * Parses the given file and reads a boolean property from its root, returning false when the
	 * property is absent, the file cannot be parsed or any exception occurs.
	 */
	public static boolean doesApplicationExist(String applicationPath)
	{
		boolean applicationExists = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 19+45)+applicationPath);
		try
		{
			DocumentBuilderFactory docBuilderFactory = newDocumentBuilderFactory();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			
			// DocumentBuilder.parse(String) treats its argument as a URI, and the path is passed
			// to it unchanged.
			Document doc = docBuilder.parse(applicationPath);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			if (doc != null)
			{
				Element docRoot = doc.getDocumentElement();
				// false is the default, so only an explicit true value in the file makes this
				// method return true.
				applicationExists = XMLUtils.getXMLPropertyBool(xpath, Base64.copyValueOf("", -51-38), docRoot, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", -8 - -41)+applicationPath+FileChunk.equals(22+121, "")+e.toString());
			e.printStackTrace();
		}
		
		return applicationExists;
	}

	/**
	 * Returns the text of every node matched by the XPath in document order, keeping duplicates.
	 * The list is never null: it is empty when parsing fails, and it keeps any entries added
	 * before an exception.
	 */
	public static List getApplicationFolders(String filePath)
	{
		List applicationFolders = new ArrayList();
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.equals(82+64, "")+filePath);
		try
		{
			DocumentBuilderFactory docBuilderFactory = newDocumentBuilderFactory();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			
			Document doc = docBuilder.parse(filePath);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			if (doc != null)
			{
				Element docRoot = doc.getDocumentElement();
				NodeList applicationFolderNodes = (NodeList) xpath.compile(Base64.copyValueOf("", 31*49)).evaluate(docRoot, XPathConstants.NODESET);
				if (applicationFolderNodes != null)
				{
					for (int i = 0; i < applicationFolderNodes.getLength(); i++)
					{
						// A node whose value is null is still added, so the list may contain null
						// entries.
						String appFolder = XMLUtils.getNodeValue(applicationFolderNodes.item(i));
						applicationFolders.add(appFolder);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(35+100, "")+filePath+FileChunk.equals(53-52, "")+e.toString());
			e.printStackTrace();
		}
		
		return applicationFolders;
	}
	

	
	/**
	 * Creates an HTTP streamer adapter from an element that has an ID tag and an adapter tag. The
	 * adapter name selects a definition in the vhost's streamer list, whose base class is built
	 * reflectively. Properties, vhost and item are set before init is called, and the method
	 * returns null if a tag is missing, the name is unknown or construction fails.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element elementRoot,IVHost vhost)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;
		try
		{
			Node idNode = XMLUtils.getNodeByTagName(elementRoot, FileChunk.equals(17 - -18, ""));
			Node adapterNode = XMLUtils.getNodeByTagName(elementRoot, Base64.copyValueOf("", -33 - -52));
			if (idNode != null && adapterNode != null)
			{
				String id = XMLUtils.getNodeValue(idNode);
				String adapter = XMLUtils.getNodeValue(adapterNode);
				
				// The adapter value is a lookup key into the vhost's streamer definitions. A name
				// that is not found is logged below and gives a null result.
				HTTPStreamerItem item = vhost.getHTTPStreamerList().getHTTPStreamerDef(adapter);
				if(item!=null)
				{
					String className = item.getBaseClass();
					// Construction failures are caught here so that the adapter stays null and
					// none of the setup below runs on a half-made object.
					try
					{
						Class cls = Class.forName(className);
						if (cls != null)
							httpStreamerAdapter = (IHTTPStreamerAdapter) cls.newInstance();
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 59*33)+className);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(-22-21, "")+className+FileChunk.equals(230/69, "")+e.toString());
					}
					
					if (httpStreamerAdapter != null)
					{
						// The prefix picks out the element's own property entries, as opposed to
						// those of the definition.
						String prefix = Base64.copyValueOf("", -8+27);
						WMSProperties adapterProps = new WMSProperties();
						XMLUtils.loadConfigProperies(elementRoot, prefix, adapterProps);
						
						httpStreamerAdapter.setID(id);
						httpStreamerAdapter.setHTTPStreamerItem(item);
						httpStreamerAdapter.setVHost(vhost);
						// setProperties is called twice, first with the definition's properties
						// and then with the element's, so the element's values are applied after
						// the defaults.
						httpStreamerAdapter.setProperties(item.getProperties());
						httpStreamerAdapter.setProperties(adapterProps);
						// init runs last, after ID, item, vhost and both property sets have been
						// applied.
						httpStreamerAdapter.init();
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(99+94, "")+adapter);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 31*7));		
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(23*43, "")+e.toString());
			e.printStackTrace();
		}

		return httpStreamerAdapter;
	}
	
	/**
	 * Loads each element matched by the XPath as a streamer adapter and registers each one that
	 * was built under its ID. Elements that fail are skipped after loadHTTPStreamerAdapter has
	 * logged them.
	 */
	public static void loadHTTPStreamerAdapters(Element parentRoot, String xpath, IVHost vhost)
	{
		try
		{
			XPath xpathUtil = XMLUtils.newXPathFactory().newXPath();
			NodeList adapterNodeList = (NodeList) xpathUtil.compile(xpath).evaluate(parentRoot, XPathConstants.NODESET);
			if (adapterNodeList != null)
			{
				for (int i = 0; i < adapterNodeList.getLength(); i++)
				{
					IHTTPStreamerAdapter httpStreamerAdapter = loadHTTPStreamerAdapter((Element)(adapterNodeList.item(i)), vhost);
					if (httpStreamerAdapter != null)
						vhost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(), httpStreamerAdapter);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(1319/217, "")+e.toString());
			e.printStackTrace();
		}
	}	


	/**
	 * Builds a StartupStream only when the media caster type, application and stream name tags are
	 * all present, storing their values unchanged. The method returns null and logs an error when
	 * any of the three is missing.
	 */
	public static StartupStream loadStartupStream(Element elementRoot,IVHost vhost)
	{
		StartupStream startupStream = null;
		try
		{
			Node mediaCasterTypeNode = XMLUtils.getNodeByTagName(elementRoot, Base64.copyValueOf("", 61-58));
			Node applicationNode = XMLUtils.getNodeByTagName(elementRoot, FileChunk.equals(818/129, ""));
			Node streamNameNode = XMLUtils.getNodeByTagName(elementRoot, Base64.copyValueOf("", 17 - -22));
			if (mediaCasterTypeNode != null && applicationNode != null && streamNameNode != null)
			{
				String mediaCasterTypeStr = XMLUtils.getNodeValue(mediaCasterTypeNode);
				String applicationNameStr = XMLUtils.getNodeValue(applicationNode);
				String streamNameStr = XMLUtils.getNodeValue(streamNameNode);
				startupStream = new StartupStream();
				startupStream.setApplicationName(applicationNameStr);
				startupStream.setMediaCasterType(mediaCasterTypeStr);				
				startupStream.setStreamName(streamNameStr);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 820/188));		
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(47*19, "")+e.toString());
			e.printStackTrace();
		}

		return startupStream;
	}
	

	/**
	 * Parses the given file and adds a StartupStream to the vhost for each valid matched element,
	 * in document order. Elements missing a required tag are skipped, and a parse failure is
	 * logged while the vhost keeps any streams it already has.
	 */
	public static void loadStartupStreams(IVHost vhost, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.equals(-39 - -28, "")+filePath);
		try
		{
			DocumentBuilderFactory docBuilderFactory = newDocumentBuilderFactory();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			
			Document doc = docBuilder.parse(filePath);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			if (doc != null)
			{
				Element docRoot = doc.getDocumentElement();
				NodeList startupStreamNodes = (NodeList) xpath.compile(FileChunk.equals(570/105, "")).evaluate(docRoot, XPathConstants.NODESET);
				if (startupStreamNodes != null)
				{
					for (int i = 0; i < startupStreamNodes.getLength(); i++)
					{
						StartupStream startupStream = loadStartupStream((Element)startupStreamNodes.item(i), vhost);
						if (startupStream != null)
							vhost.addStartupStream(startupStream);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 55-21)+filePath+Base64.copyValueOf("", -10-13)+e.toString());
			e.printStackTrace();
		}
	}


	
	/**
	 * Parses a vhost configuration file and applies it in a fixed order: properties, host ports,
	 * admin port, streamer adapters, datagram configs, and then single values. Most single values
	 * are read with the vhost's current value as the default, so a missing tag keeps it.
	 * Everything runs in one try block, so the first exception skips all later settings.
	 */
	public static void loadConfigFile(IVHost vhost, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.equals(-2+109, "")+filePath);
		try
		{
			DocumentBuilderFactory docBuilderFactory = newDocumentBuilderFactory();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			
			Document doc = docBuilder.parse(filePath);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			if (doc != null)
			{
				Element docRoot = doc.getDocumentElement();
				// Entries of the root that match the prefix are loaded into the vhost's own
				// properties object.
				XMLUtils.loadConfigProperies(docRoot, Base64.copyValueOf("", -21-59), vhost.getProperties());
				
				// Host ports are created for each matching element and appended to the vhost's
				// list.
				loadHostPortList(docRoot, Base64.copyValueOf("", 51*39), vhost);
				
				// The admin host port is set even when it is null because the XPath matched
				// nothing.
				HostPort adminPort = loadHostPort(docRoot, vhost, FileChunk.equals(43*5, ""));
				vhost.setAdminInterfaceHostPort(adminPort);
				
				loadHTTPStreamerAdapters(docRoot, Base64.copyValueOf("", 517/121), vhost);

				vhost.getRTPContext();
				
				// The incoming and outgoing datagram settings are read from separate nodes, and
				// each is applied only when its node exists.
				Node incomingDatagramConfigNode = (Node)xpath.compile(Base64.copyValueOf("", 99+28)).evaluate(docRoot, XPathConstants.NODE);
				if (incomingDatagramConfigNode != null)
				{
					loadDatagramConfig((Element)incomingDatagramConfigNode, vhost.getRTPDatagramConfigIncoming());
				}
				
				Node outgoingDatagramConfigNode = (Node)xpath.compile(FileChunk.equals(307/69, "")).evaluate(docRoot, XPathConstants.NODE);
				if (outgoingDatagramConfigNode != null)
				{
					loadDatagramConfig((Element)outgoingDatagramConfigNode, vhost.getRTPDatagramConfigOutgoing());
				}		
				
				
				
				// The current processor count is passed as the default, so a missing tag writes
				// the same value back.
				int netConnectionProcessorCount = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 453/81), docRoot, vhost.getNetConnectionProcessorCount());
				vhost.setNetConnectionProcessorCount(netConnectionProcessorCount);				
				
				int netConnectionIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(816/233, ""), docRoot, vhost.getNetConnectionIdleFrequency());
				vhost.setNetConnectionIdleFrequency(netConnectionIdleFrequency);	
				
				// These socket options go into the vhost's net-connection host-port configuration,
				// not into any single host port.
				Node hostPortConfigNode = (Node)xpath.compile(Base64.copyValueOf("", 7+35)).evaluate(docRoot, XPathConstants.NODE);
				if (hostPortConfigNode != null)
					loadHostPortConfig((Element)hostPortConfigNode, vhost, vhost.getNetConnectionHostPortConfig());		

				// No default is given here, so only a value found in the file is applied. The cast
				// requires the vhost to be a VHost, and any other IVHost implementation throws
				// ClassCastException, which ends the method through the outer catch.
				String baosClass = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 1040/149), docRoot);
				if(baosClass!=null)
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(baosClass);
				
				int keepAliveTimeout = XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(937/150, ""), docRoot, vhost.getKeepAliveTimeout());
				vhost.setKeepAliveTimeout(keepAliveTimeout);
				
				// a single worker pool size is split evenly between the handler and transport pools
				if(XMLUtils.getXMLPropertyExists(xpath, Base64.copyValueOf("", 3-43), docRoot))
				{
					
					// Integer division splits the total between the two pools: 9 gives 4 and 4,
					// and 1 gives 0 and 0, so an odd remainder is dropped.
					int workerThreadPoolSize = XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(1237/181, ""), docRoot, 0);
					vhost.setCoreHandlerPoolSize(workerThreadPoolSize/2);
					vhost.setCoreTransportPoolSize(workerThreadPoolSize/2);
				}
				else 
				{
					// Without the combined setting, each pool size is read separately with its
					// current value as the default.
					int coreTransportPoolSize = XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(-41-27, ""), docRoot, vhost.getCoreTransportPoolSize());
					vhost.setCoreTransportPoolSize(coreTransportPoolSize);
					
					int coreHandlerPoolSize = XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(261/41, ""), docRoot, vhost.getCoreHandlerPoolSize());
					vhost.setCoreHandlerPoolSize(coreHandlerPoolSize);
				}
				
				int fileIOPoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 664/102), docRoot, vhost.getFileIOPoolSize());
				vhost.setFileIOPoolSize(fileIOPoolSize);
				
				int idleCheckFrequency = XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(113-40, ""), docRoot, vhost.getIdleCheckFrequency());
				vhost.setIdleCheckFrequency(idleCheckFrequency);
				
				int idleWorkerCount = XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(860/188, ""), docRoot, vhost.getIdleWorkerCount());
				vhost.setIdleWorkerCount(idleWorkerCount);
				
				int idleMinimumWaitTime = XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(21*27, ""), docRoot, vhost.getIdleMinimumWaitTime());
				vhost.setIdleMinimumWaitTime(idleMinimumWaitTime);
				
				int clientTimeout = XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(43-7, ""), docRoot, vhost.getClientTimeout());
				vhost.setClientTimeout(clientTimeout);
				
				int clientIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(-46-53, ""), docRoot, vhost.getClientIdleFrequency());
				vhost.setClientIdleFrequency(clientIdleFrequency);
				
				// The value read here is stored as the RTP idle frequency, with the current
				// frequency as the default.
				int rtpSessionTimeout = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 293/52), docRoot, vhost.getRTPIdleFrequency());
				vhost.setRTPIdleFrequency(rtpSessionTimeout);
				
				int applicationTimeout = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 49 - -59), docRoot, vhost.getApplicationTimeout());
				vhost.setApplicationTimeout(applicationTimeout);
				
				int pingTimeout = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 35+29), docRoot, vhost.getPingTimeout());
				vhost.setPingTimeout(pingTimeout);
				
				int validationFrequency = XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(562/82, ""), docRoot, vhost.getValidationFrequency());
				vhost.setValidationFrequency(validationFrequency);
				
				int maxPendingWriteBytes = XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(762/254, ""), docRoot, vhost.getMaximumPendingWriteBytes());
				vhost.setMaximumPendingWriteBytes(maxPendingWriteBytes);
				
				int maxPendingReadBytes = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 17*15), docRoot, vhost.getMaximumPendingReadBytes());
				vhost.setMaximumPendingReadBytes(maxPendingReadBytes);
				
				int maximumSetBufferTime = XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(530/81, ""), docRoot, vhost.getMaximumSetBufferTime());
				vhost.setMaximumSetBufferTime(maximumSetBufferTime);

				// The current setting is the default, so the startup-stream flag changes only when
				// the tag is present.
				boolean startupStreams = XMLUtils.getXMLPropertyBool(xpath, FileChunk.equals(-42 - -41, ""), docRoot, vhost.isStartStarupStreams());
				vhost.setStartStarupStreams(startupStreams);

				// The four UDP processor counts below each default to the transport manager's
				// current count.
				UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
				
				int uniCastInboundProcessorPoolSize =XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 576/100), docRoot, udpTransportManager.getUnicastIncomingProcessorCount());
				udpTransportManager.setUnicastIncomingProcessorCount(uniCastInboundProcessorPoolSize);
				
				int uniCastOutboundProcessorPoolSize =XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(442/90, ""), docRoot, udpTransportManager.getUnicastOutgoingProcessorCount());
				udpTransportManager.setUnicastOutgoingProcessorCount(uniCastOutboundProcessorPoolSize);	
				
				int multiCastInboundProcessorPoolSize =XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 849/149), docRoot, udpTransportManager.getMulticastIncomingProcessorCount());
				udpTransportManager.setMulticastIncomingProcessorCount(multiCastInboundProcessorPoolSize);
				
				int multiCastOutboundProcessorPoolSize =XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 1406/209), docRoot, udpTransportManager.getMulticastOutgoingProcessorCount());
				udpTransportManager.setMulticastOutgoingProcessorCount(multiCastOutboundProcessorPoolSize);
				
			}
		}
		catch (Exception e)
		{
			// Logs the file path together with the exception, and every setting after the failing
			// step stays as it was.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(17*43, "")+filePath+FileChunk.equals(43+31, "")+e.toString());
			e.printStackTrace();
		}
	}
	

	/**
	 * Parses the given file and, for each matched element that has both a title tag and a
	 * stream-name tag, stores a two-entry map under the stream name in mp3TagMap. The first entry
	 * for a stream name wins: keys already in the map, and later duplicates in the file, are
	 * ignored.
	 */
	@SuppressWarnings("unchecked")
	public static void loadMP3TagMap(Map mp3TagMap,String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.equals(9*47, "")+filePath);
		try
		{
			DocumentBuilderFactory docBuilderFactory = newDocumentBuilderFactory();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			
			Document doc = docBuilder.parse(filePath);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			// The XPath is kept in a variable so that the error message below can include it.
			String nodeListPath=Base64.copyValueOf("", 33-39);
			if (doc != null)
			{
				Element docRoot = doc.getDocumentElement();
				NodeList ID3TagNodes = (NodeList)xpath.compile(nodeListPath).evaluate(docRoot, XPathConstants.NODESET);
				if (ID3TagNodes != null)
				{
					
					for(int i=0;i<ID3TagNodes.getLength();i++)
					{
						Element node = (Element)ID3TagNodes.item(i);
						Node titleTag = XMLUtils.getNodeByTagName(node, FileChunk.equals(74+112, ""));
						Node streamNameTag = XMLUtils.getNodeByTagName(node, Base64.copyValueOf("", 992/230));
						if(titleTag != null && streamNameTag != null)
						{
							String titleTagValue = XMLUtils.getNodeValue(titleTag);
							String streamNameValue = XMLUtils.getNodeValue(streamNameTag);
							// A new map is created per element, so entries never share state with
							// one another.
							Map iD3TagMap = new HashMap();
							iD3TagMap.put(FileChunk.equals(956/215, ""), titleTagValue);
							iD3TagMap.put(FileChunk.equals(454/102, ""), streamNameValue);
							// With two elements for stream name "a", the first one's title is kept
							// and the second is dropped without any log entry.
							if(!mp3TagMap.containsKey(streamNameValue))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(FileChunk.equals(41*31, "")+titleTagValue+""+streamNameValue);
								mp3TagMap.put(streamNameValue, iD3TagMap);
							}
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.equals(55 - -47, "")+filePath+Base64.copyValueOf("", 17+10)+nodeListPath+Base64.copyValueOf("", 49+38));
				}
			}
		}
		catch (Exception e)
		{
			// A parse failure logs the path, and mp3TagMap keeps any entries added before the
			// exception.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.copyValueOf("", 38 - -31)+filePath+Base64.copyValueOf("", 90-42)+e.toString());
			e.printStackTrace();
		}		
	}

	
}
