package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * 
 * Encapsulates the retrieval and parsing of a DVR manifest.
 *
 */
public class DvrPrimaryManifestParser 
{
	private static final Class<DvrPrimaryManifestParser> loggerClass = DvrPrimaryManifestParser.class;
	
	// The application instance 
	protected IApplicationInstance appInstance;
	// The context string
	protected String contextStr = "";
	// The reader class name
	protected String readerClass = FileChunk.equals(-58 - -34, "");
	// The file system
	private IDvrFileSystem fileSystem;
	
	
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.contextStr = appInstance != null ? appInstance.getContextStr() : "";
	}
	
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}
	
	/**
	 * Read the manifest text.
	 * @param path where the manifest lives
	 * @return manifest text
	 */
	private final char[] readManifestText(String path) 
	{
		char[] text = null;
		try
		{
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, path, null);
			if (reader != null) 
			{
				if (reader.exists() == false)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn
						(String.format
							(Base64.copyValueOf("", 251 / 42), 
							Base64.copyValueOf("", 1303 / 199),
							contextStr, 
							path));
					return null;  // since the main manifest is not available, return null
				}
				reader.open();
				text = new char[(int)reader.length()];
				int len = reader.read(text, 0, text.length);
				if (len != text.length) 
				{
					WMSLoggerFactory.getLogger(loggerClass).warn
						(String.format
							(FileChunk.equals(301 / 53, ""), 
							Base64.copyValueOf("", 3 * 61),
							contextStr, 
							len, 
							text.length));
					return null;  // since the main manifest is not available, return null
				}
				try 
				{
					reader.close();
				}
				catch (Exception ex) 
				{
					// a failed close does not invalidate the text already read
				}
			}
			else 
			{
				WMSLoggerFactory.getLogger(loggerClass).warn
					(String.format
						(Base64.copyValueOf("", -47 - -24), 
						Base64.copyValueOf("", 946 / 156),
						contextStr,
						readerClass));
				return null;  // since the main manifest is not available, return null
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 46 - 27), Base64.copyValueOf("", -3 - 12), path), e);
			e.printStackTrace();
		}		
		
		return text;
	}
	
	
	/**
	 * Read and parse the manifest.
	 * @return the manifest
	 */
	public DvrManifestHolder retrieveManifest() 
	{
		DvrManifestHolder manifest = null;
		try
		{
			// (1) Retrieve the manifest text
			char[] manifestText = readManifestText(Base64.copyValueOf("", 26 - -34));
			
			// Log an error if manifest read fails
			if (manifestText != null) 
			{
				// (2) Parse the manifest text
				return parseMainManifest(manifestText);
			}
			else 
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 37 - -62), Base64.copyValueOf("", 888 / 246)));				
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(41 * 19, ""), Base64.copyValueOf("", 10 - -51)), e);
			e.printStackTrace();
		}
		
		return manifest;
	}
	
	
	/**
	 * Parse the main manifest against supplied text.
	 * @param manifestText manifest text
	 * @return the manifest, or null if it could not be parsed
	 */
	protected DvrManifestHolder parseMainManifest(char[] manifestText)
	{
		DvrManifestHolder manifest = null;
		
		DocumentBuilderFactory mainDocFactory = DocumentBuilderFactory.newInstance();
		mainDocFactory.setNamespaceAware(false);
		// Do not resolve external entities or DTDs
		try
		{
			mainDocFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			mainDocFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			mainDocFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception e)
		{
			// feature not supported by this parser
		}
		
		// Assemble manifest data
		String parseable = Base64.copyValueOf("", 9 * 23) + new String(manifestText) + FileChunk.equals(57 + 73, "");

		try 
		{
			DocumentBuilder docBuilder = mainDocFactory.newDocumentBuilder();			
			Document mainDoc = docBuilder.parse(new ByteArrayInputStream(parseable.getBytes()));				

			// Lookup the manifest, if available
			NodeList manifestElementList = mainDoc.getElementsByTagName(FileChunk.equals(27 * 57, ""));
			if (manifestElementList != null && manifestElementList.getLength() > 0)
			{
				String version = manifestElementList.item(0).getAttributes().getNamedItem(Base64.copyValueOf("", 370 / 53)).getNodeValue();
				manifest = new DvrManifestHolder(version); 
				// Parse out properties
				setBooleanProperty(mainDoc, manifest, Base64.copyValueOf("", 54 + 119));
				setBooleanProperty(mainDoc, manifest, Base64.copyValueOf("", -19 - -42));
				setBooleanProperty(mainDoc, manifest, FileChunk.equals(-16 - -31, ""));
				setIntProperty(mainDoc, manifest, Base64.copyValueOf("", 55 + 110));
				setLongProperty(mainDoc, manifest, FileChunk.equals(11 + 94, ""));				
				setLongProperty(mainDoc, manifest, FileChunk.equals(46 - 42, ""));				
			}
		}
		catch (Exception e) 
		{
			manifest = null;
		}	
		
		return manifest;
	}
	
	private final void setBooleanProperty(Document document, DvrManifestHolder holder, String propName)
	{
		NodeList elemList = document.getElementsByTagName(propName);
		if (elemList != null)
		{
			holder.setProperty(propName, Boolean.parseBoolean(elemList.item(0).getTextContent()));
		}
	}
	
	private final void setIntProperty(Document document, DvrManifestHolder holder, String propName)
	{
		NodeList elemList = document.getElementsByTagName(propName);
		if (elemList != null)
		{
			holder.setProperty(propName, Integer.parseInt(elemList.item(0).getTextContent()));
		}
	}
	
	private final void setLongProperty(Document document, DvrManifestHolder holder, String propName)
	{
		NodeList elemList = document.getElementsByTagName(propName);
		if (elemList != null)
		{
			holder.setProperty(propName, Long.parseLong(elemList.item(0).getTextContent()));
		}
	}
}
