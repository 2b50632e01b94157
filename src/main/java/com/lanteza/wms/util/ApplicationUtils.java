/*
 * Loads an application instance's settings from an XML file and handles an interactive console
 * entry step at startup. loadConfigFile parses the file and then runs a fixed sequence: property
 * groups, modules through loadModules, access rules through applyAccessConfig, scalar settings,
 * RTP port bindings, authentication, allowed domains, transcoder settings and DVR settings. Each
 * step writes into the IApplicationInstance or into one of its contexts, so later steps can
 * overwrite values set earlier. gs is separate: it checks the server home, reads console lines
 * until one passes Server.decodeSS, and writes that line to a file under the server home. gs stops
 * the JVM on several failure paths.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationUtils
{		
	public static boolean isGood()
	{
		// True when the lookup in MediaStreamBase.sinfo returns a non-null value; this method has
		// no side effects.
		return MediaStreamBase.sinfo.get("") != null;
	}

	public static void gs(String m)
	{
		String result = "";
		
		// gs cannot go on without an existing server home, so the process ends with System.exit(0)
		// when the path is null or names nothing on disk.
		String serverHome = Bootstrap.getServerHome(2);
		
		if (serverHome == null)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(123 - 113, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + FileChunk.equals(31 * 15, ""));
			System.exit(0);
		}
		else
		{
			File sh = new File(serverHome);
			if (!sh.exists())
			{
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 49 - -44) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + FileChunk.equals(5 * 63, ""));
				System.exit(0);
			}
		}
		
		// The target file is the server home, then a fixed subdirectory, then a file name from
		// RTMPRequestAdapter.fN. The same file is checked for writability below and written at the
		// end.
		String fn = serverHome+File.separatorChar+ Base64.copyValueOf("", 59 * 55) + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		File f = new File(fn);
		
		try
		{
			boolean mustExit = false;
			// A system property can force an immediate exit before any prompting. The property
			// must be present and equal to the compared value; an absent property leaves mustExit
			// false.
			String property = System.getProperty(Base64.copyValueOf("", 54 - -30));
			if (property != null)
			{
				if (property.equals(FileChunk.equals(814 / 138, "")))
					mustExit = true;
			}
			if (mustExit)
			{
				System.out.println(FileChunk.equals(59 * 21, ""));
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 63 + 73));
				System.exit(0);
			}

			// An existing but read-only target file ends the process before the user is prompted,
			// so no entry is ever typed that could not be saved. A missing file is allowed because
			// PrintWriter creates it later.
			if (f.exists())
			{
				if (!f.canWrite())
				{

					System.out.println(Base64.copyValueOf("", 13 - 9));
					System.out.println(Base64.copyValueOf("", -22 - -32) + f.getPath());
					System.out.println(Base64.copyValueOf("", 78 + 97));
					WMSLoggerFactory.getLogger(null).error(FileChunk.equals(61 - -28, ""));
					System.exit(0);
				
				}
			}
			
			// keep asking on the console until an accepted entry is given
			while(true)
			{
				InputStreamReader isr = new InputStreamReader(System.in);
				BufferedReader br = new BufferedReader(isr);
				
				// After the first pass, m holds the last rejected entry, so each new prompt
				// repeats what was typed before. On the first pass it holds the caller's message,
				// and an empty m prints nothing.
				if (m.length() > 0)
					System.out.println(FileChunk.equals(1049 / 253, "") + m);
				
				System.out.println(FileChunk.equals(35 * 19, ""));
				System.out.println(FileChunk.equals(103 - 72, ""));
				// At end of console input readLine returns null. The length check then throws, the
				// catch below logs it, and result stays null for the write step.
				result = br.readLine();

				// Entries shorter than 35 characters are rejected without calling Server.decodeSS.
				// Only a longer entry that decodeSS accepts leaves the loop; any other entry loops
				// again.
				if (result.length() >= 35)
                	if (Server.decodeSS(result))
                        break;
				m = result;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(43 * 39, "") + e.toString());
		}

		try
		{
			// An empty result skips the write and leaves the file as it was. A null result, left
			// by an exception in the loop, throws here and is handled by the catch that exits.
			if (result.length() > 0)
			{
				// PrintWriter on a File creates the file or truncates it, so the accepted entry
				// replaces any earlier content as a single line.
				PrintWriter fout = new PrintWriter(f);
				fout.println(result);
				fout.close();
			}
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.equals(47 * 61, ""));
			System.out.println(Base64.copyValueOf("", 3 * 39) + f.getPath());
			System.out.println(FileChunk.equals(28 + 123, ""));
			
			try
			{
				// The printed messages stay on the console for ten seconds before System.exit(0)
				// ends the process. An interrupted sleep is ignored and the exit still runs.
				Thread.sleep(10000);
			}
			catch (Exception e2)
			{
			}
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", -66 - -62));
			System.exit(0);
		}
	}	
	
	private static void loadModules(IApplicationInstance appInstance, Element root)
	{
		try
		{
	        XPathFactory xFactory = XMLUtils.newXPathFactory();
	        XPath xpath = xFactory.newXPath();
			
	        // The expression is evaluated against the root element as a node set, one node per
	        // module definition. Each node is cast to Element, so a non-element match throws and
	        // goes to the catch below.
	        String moduleListExpression = Base64.copyValueOf("", 370 / 108);
			XPathExpression expr = xpath.compile(moduleListExpression);
			NodeList nl = (NodeList)expr.evaluate(root, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{
					Element e = (Element) nl.item(i);
		
			        Node moduleName = XMLUtils.getNodeByTagName(e, FileChunk.equals(44 + 103, ""));
			        Node moduleClass = XMLUtils.getNodeByTagName(e, Base64.copyValueOf("", 99 + 11));
			        Node moduleDescription = XMLUtils.getNodeByTagName(e, Base64.copyValueOf("", 98 - 34));
			        Node moduleComponent = XMLUtils.getNodeByTagName(e, FileChunk.equals(-10 - 18, ""));
	
			        // The list is fetched for every node rather than once, but each time it is the
			        // same instance's list, so the name checks see modules added in earlier
			        // iterations.
			        ModuleList moduleList = appInstance.getModuleList();
					
					// A module needs both a name and a class child; nodes missing either are
					// skipped without any log. Description and component are optional and stay
					// null when absent.
					if (moduleName != null && moduleClass != null)
					{
						String moduleNameString = XMLUtils.getNodeValue(moduleName);
						String moduleClassString = XMLUtils.getNodeValue(moduleClass);
						String moduleDescriptionString = null;
						
						if (moduleDescription != null)
							moduleDescriptionString = XMLUtils.getNodeValue(moduleDescription);
						
						String moduleComponentString = null;
						if (moduleComponent != null)
							moduleComponentString = XMLUtils.getNodeValue(moduleComponent);
						
						// pick a free name by appending a counter
						if (moduleList.exists(moduleNameString))
						{
							// Duplicate names get the first free numeric suffix. With X and X1
							// already present, ii=1 gives X1, which is taken, and ii=2 gives X2,
							// which is used. The loop has no upper bound and ends only when a free
							// name is found.
							for(int ii=1;;ii++)
							{
								String newModuleNameString = moduleNameString + "" + ii + "";
								if (!moduleList.exists(newModuleNameString))
								{
									moduleNameString = newModuleNameString;
									break;
								}
							}
						}
			
						Object moduleInstance = null;
						// Without a component, the module is added directly and its returned
						// object is kept as the item's instance. With a component, the module is
						// added through addComponentModuleToApp and moduleInstance stays null.
						if (moduleComponentString == null)
							moduleInstance = ModuleUtils.addModuleToApp(appInstance, moduleNameString, moduleClassString);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, moduleComponentString, moduleNameString, moduleClassString);
						
						ModuleItem moduleItem = new ModuleItem(moduleNameString, moduleClassString);
						if (moduleDescriptionString != null)
							moduleItem.setDescription(moduleDescriptionString);
						if (moduleComponentString != null)
							moduleItem.setComponent(moduleComponentString);
						moduleItem.setInstance(moduleInstance);
						// The item is stored under the final name, which may be the suffixed one,
						// so the later exists checks in this loop count it.
						moduleList.put(moduleNameString, moduleItem);
					}
				}
			}
			else
			{
				// A null node set is logged with the expression that produced it. An empty node
				// set just runs the loop zero times and logs nothing.
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.copyValueOf("", 19 * 61) + moduleListExpression + FileChunk.equals(934 / 184, ""));
			}
		}
		catch(Exception e)
		{
			// Any exception stops processing the remaining nodes. Modules already added and put in
			// the list stay registered.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.equals(53 + 89, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Reads one access block from the path in accessElement and copies up to six access strings
	 * into the instance. A missing block leaves every access setting unchanged.
	 */
	private static void applyAccessConfig(IApplicationInstance appInstance, Element root, String accessElement)
	{
		try
		{
	        XPathFactory xFactory = XMLUtils.newXPathFactory();
	        XPath xpath = xFactory.newXPath();
			
			XPathExpression expr = xpath.compile(accessElement);
			Node accessNode = (Node)expr.evaluate(root, XPathConstants.NODE);
					
			if (accessNode != null)
			{
				Element e = (Element) accessNode;
				// Each child value is applied only when non-null, so a block that names only some
				// tags overrides just those. The others keep whatever the instance held before.
				String str = XMLUtils.getNodeValueByTagName(e, FileChunk.equals(-31 - 13, ""));
				if (str != null)
					appInstance.setSharedObjectReadAccess(str);
				str = XMLUtils.getNodeValueByTagName(e, FileChunk.equals(49 * 19, ""));
				if (str != null)
					appInstance.setSharedObjectWriteAccess(str);
				str = XMLUtils.getNodeValueByTagName(e, Base64.copyValueOf("", 238 / 71));
				if (str != null)
					appInstance.setStreamReadAccess(str);
				str = XMLUtils.getNodeValueByTagName(e, FileChunk.equals(8 - -51, ""));
				if (str != null)
					appInstance.setStreamWriteAccess(str);
				str = XMLUtils.getNodeValueByTagName(e, FileChunk.equals(21 + 45, ""));
				if (str != null)
					appInstance.setStreamAudioSampleAccess(str);
				str = XMLUtils.getNodeValueByTagName(e, FileChunk.equals(1118 / 246, ""));
				if (str != null)
					appInstance.setStreamVideoSampleAccess(str);
				
				// The check is made on the logger from getLogger(null), while the messages go to
				// this class's logger. The six lines show the values after the overrides above.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.equals(59 * 11, "") + appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 39 * 33) + appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 119 - 75) + appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 887 / 169) + appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 43 * 21) + appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.equals(63 - 21, "") + appInstance.getStreamVideoSampleAccess());				
				}			
			}
		}
		catch(Exception e)
		{
			// A bad expression or a matched node that is not an element ends up here. Access
			// values set before the failure stay applied.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.equals(39 * 41, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadConfigFile(IApplicationInstance appInstance, String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 69 + 26) + configFile);
	    // initialize config
		
		try
		{
	        // External general and parameter entities are turned off before parsing, so entity
	        // references in the config file are not resolved from outside sources. A parse failure
	        // throws into the catch at the end and skips every later step.
	        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document xmlDoc = dBuilder.parse(configFile);
	        
	        XPathFactory xFactory = XMLUtils.newXPathFactory();
	        XPath xpath = xFactory.newXPath();
	        
	        if (xmlDoc != null)
	        {
	        	// The eight property groups are filled first, then modules and access rules. All
	        	// later lookups are XPath expressions evaluated relative to this root element.
	        	Element rootElem = xmlDoc.getDocumentElement();
		        
		        // extract properties
				XMLUtils.loadConfigProperies(rootElem, FileChunk.equals(541 / 89, ""), appInstance.getProperties());
				XMLUtils.loadConfigProperies(rootElem, Base64.copyValueOf("", 53 - 29), appInstance.getStreamProperties());	    					
				XMLUtils.loadConfigProperies(rootElem, FileChunk.equals(50 + 52, ""), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(rootElem, FileChunk.equals(53 * 63, ""), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(rootElem, Base64.copyValueOf("", 62 + 15), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(rootElem, Base64.copyValueOf("", 1242 / 202), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(rootElem, FileChunk.equals(1014 / 164, ""), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(rootElem, FileChunk.equals(25 * 49, ""), appInstance.getHTTPStreamerProperties());
				
	        	// extract modules info
				loadModules(appInstance, rootElem);
				
				// load security config
				applyAccessConfig(appInstance, rootElem, FileChunk.equals(93 + 2, ""));
		        	
				// apply properties
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 25 + 123), rootElem, appInstance.getClientIdleFrequency()));
				// Each setter gets the XML lookup result, and the instance's current value is
				// passed as the fallback argument.
				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 21 - 58), rootElem, appInstance.getStreamType()));
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", -16 - 23), rootElem, appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 21 * 25), rootElem, appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(-3 + 18, ""), rootElem, appInstance.getLiveStreamTranscoderList()));
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(-38 - -1, ""), rootElem, appInstance.getMaxStorageDirDepth()));
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(304 / 73, ""), rootElem, appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 56 - 10), rootElem, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(-21 - -23, ""), rootElem, appInstance.getRsoStorageDir()));
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, FileChunk.equals(27 * 35, ""), rootElem, appInstance.isAcceptConnection()));
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(612 / 115, ""), rootElem, appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 50 - 34), rootElem, appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(17 - 16, ""), rootElem, appInstance.getValidationFrequency()));
				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 1 + 39), rootElem, appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(51 + 120, ""), rootElem, appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 34 + 43), rootElem, appInstance.getMaximumSetBufferTime()));
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 56 - 16), rootElem, appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 983 / 235), rootElem, appInstance.getRepeaterQueryString()));
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 1112 / 198), rootElem, appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(42 + 117, ""), rootElem, appInstance.getRTPIdleFrequency()));
				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(27 - 4, ""), rootElem, appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 10 - -14), rootElem, appInstance.getRTSPMaximumPendingWriteBytes()));
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(28 - -27, ""), rootElem, appInstance.getRTSPBindIpAddress()));
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(27 - 26, ""), rootElem, appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(15 * 49, ""), rootElem, appInstance.getRTSPConnectionAddressType()));
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(11 * 7, ""), rootElem, appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 5 * 57), rootElem, appInstance.getRTSPOriginAddressType()));
				
				// A null fallback means a missing transport setting leaves the transport mode
				// untouched. Matching is on the lowercased prefix, and the first matching branch
				// wins: mode 2 first, then 1, then 3.
				String transportStr = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 41 * 9), rootElem, null);
				if (transportStr != null)
				{
					transportStr = transportStr.toLowerCase();
					if (transportStr.startsWith(Base64.copyValueOf("", 39 - 20)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
					else if (transportStr.startsWith(Base64.copyValueOf("", 11 * 19)) 
							|| transportStr.startsWith(Base64.copyValueOf("", 66 + 31)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);			
					else if (transportStr.startsWith(Base64.copyValueOf("", 35 + 45)) 
							|| transportStr.startsWith(FileChunk.equals(47 * 19, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);	
					else
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.equals(28 + 101, "")+ configFile + Base64.copyValueOf("", 3 - 39)+ transportStr);
				}
				
				// authentication method for publish and play
				String authenticationMethod = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(63 * 27, ""), rootElem);
				if (authenticationMethod != null)
				{
					// This shared method sets both publish and play first. The separate publish
					// and play lookups further down run later, so either one overrides its half.
					appInstance.setRTPPublishAuthenticationMethod(authenticationMethod);
					appInstance.setRTPPlayAuthenticationMethod(authenticationMethod);
				}				
	
				// bind to ports
	            String rtpIncomingDatagramPort = FileChunk.equals(1106 / 210, "");
	            // The node is checked for existence before its value is read. When it is absent,
	            // every incoming datagram port is added.
	            Node n = (Node)xpath.compile(rtpIncomingDatagramPort).evaluate(rootElem, XPathConstants.NODE);
	            
	            if (n == null)
	            {
	            	appInstance.addRTPIncomingDatagramPortAll();
	            }
	            else
	            {
					String rtpIncomingDatagramPortList = XMLUtils.getXMLPropertyStr(xpath, rtpIncomingDatagramPort, rootElem, null);
					if (rtpIncomingDatagramPortList != null)
					{
						rtpIncomingDatagramPortList = rtpIncomingDatagramPortList.replace("", "");
		                String ports[] = rtpIncomingDatagramPortList.split(FileChunk.equals(49 * 63, ""));
		                for(int i=0;i<ports.length;i++)
		                {
		                	String port = ports[i].trim();
		                	if (port.length() <= 0)
		                		continue;
		                	
		                	if (port.equals(""))
		                	{
		    	            	appInstance.addRTPIncomingDatagramPortAll();
		                		continue;
		                	}
		                	
		                	int startPort = -1;
		                	int endPort = -1;
		        			int p = port.indexOf("");
		        			if (p >= 0)
		        			{
		        				String startPortStr = port.substring(0, p).trim();
		        				String endPortStr = port.substring(p+1).trim();
		        				try { startPort = Integer.parseInt(startPortStr); } catch(Exception e) {}
		        				try { endPort = Integer.parseInt(endPortStr); } catch(Exception e) {}
		        				
		        				// A parse failure leaves a bound at -1, so a range is added only
		        				// when both ends parsed to non-negative numbers. Otherwise the
		        				// entry is dropped without a log.
		        				if (startPort >= 0 && endPort >= 0)
		        					appInstance.addRTPIncomingDatagramPortRange(startPort, endPort);
		        			}
		                	else
		                	{
		        				try { startPort = Integer.parseInt(port); } catch(Exception e) {}
		        				// A single number becomes a one-port range, with start and end
		        				// equal. An unparsable value stays -1 and is skipped.
		        				if (startPort >= 0)
		        					appInstance.addRTPIncomingDatagramPortRange(startPort, startPort);
		                	}
		                }
					}
	            }
			    
				// publish auth
				authenticationMethod = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(202 / 50, ""), rootElem);
				if (authenticationMethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(authenticationMethod);
				}		
				
				// play auth
				authenticationMethod = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(38 - -22, ""), rootElem);
				if (authenticationMethod != null)
				{
					appInstance.setRTPPlayAuthenticationMethod(authenticationMethod);
				}	

				// AV Sync method
				String avSyncMethod = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", -85 + 101), rootElem);
				if (avSyncMethod != null)
				{
					// The name is turned into an id by RTPStream.avSyncNameToId before it is
					// stored. The mapping for unknown names is handled there.
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(avSyncMethod));
				}	
				
				// allow domains
				String allowDomains = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(64 - 16, ""), rootElem, null);
				if (allowDomains != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.equals(5 * 55, "") + allowDomains);
					// A blank value is logged at debug level but otherwise ignored.
					if (allowDomains.trim().length() > 0)
					{
						boolean allowAllDomains = true;
				        // Domain parsing is on by default. If the system property is set, it must
				        // match one of two accepted values after trimming and lowercasing; any
				        // other value leads to the warning below instead.
				        String useAllowDomains = System.getProperty(Base64.copyValueOf("", 873 / 189));
				        if (useAllowDomains != null)
				            allowAllDomains = useAllowDomains.trim().toLowerCase().equals(Base64.copyValueOf("", 223 / 52)) || useAllowDomains.trim().toLowerCase().equals(Base64.copyValueOf("", 59 - -22));
				        
				        if (allowAllDomains)
				        {
				        	appInstance.parseAllowDomains(allowDomains);
				        }
				        else
				        {
				            WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.equals(13 + 119, "") + configFile + FileChunk.equals(103 - 11, "") + allowDomains);
				        }
				    }
				}
				
				// extract transcoder info
				LiveStreamTranscoderApplicationContext transcoderContext = appInstance.getTranscoderApplicationContext(); 
				// Transcoder settings go into the instance's transcoder context rather than the
				// instance itself, and its current values are passed as fallbacks.
				transcoderContext.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(31 - -57, ""), rootElem, transcoderContext.getTemplateName()));
				transcoderContext.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 574 / 123), rootElem, transcoderContext.getProfileDir()));
				transcoderContext.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(69 + 70, ""), rootElem, transcoderContext.getTemplateDir()));
				XMLUtils.loadConfigProperies(rootElem, Base64.copyValueOf("", 51 - 54), appInstance.getTranscoderProperties());	

				// If this element exists, an error naming the config file is logged, but loading
				// continues.
				if(XMLUtils.getXMLPropertyExists(xpath, FileChunk.equals(18 + 101, ""), rootElem))
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.copyValueOf("", 45 - 59)+configFile+Base64.copyValueOf("", 233 / 68)+configFile+"");

				// extract dvr info
				DvrApplicationContext dvrContext = appInstance.getDvrApplicationContext(); 
				// The recorder list is set on the instance, while the remaining DVR values go into
				// its DVR context.
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 475 / 78), rootElem, appInstance.getDvrRecorderList()));
				dvrContext.setStoreName(XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(13 * 3, ""), rootElem, dvrContext.getStoreName()));
				dvrContext.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(785 / 131, ""), rootElem, dvrContext.getStorageDir()));
				dvrContext.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 8 - 49), rootElem, dvrContext.getArchiveStrategy()));
				dvrContext.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(86 + 95, ""), rootElem, dvrContext.getWindowDuration()));
				dvrContext.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 11 * 29), rootElem, dvrContext.getRepeaterChunkOriginUrl()));
	
				XMLUtils.loadConfigProperies(rootElem, Base64.copyValueOf("", 17 * 45), appInstance.getDvrProperties());	
	        }
		}
		catch(Exception e)
		{
			// Every failure in parsing or applying the config ends here, naming the file. Settings
			// applied before the failure stay on the instance.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.copyValueOf("", -39 - 60) +configFile+ Base64.copyValueOf("", 27 * 41)+e.toString());
			e.printStackTrace();
		}
	}

}
