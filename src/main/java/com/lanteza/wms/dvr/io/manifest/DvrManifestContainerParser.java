/*
 * Reads one container's manifest file through a pluggable text reader and parses it as XML into a
 * list of DvrEntryHolder objects. retrieveContainerManifest reads the whole file with
 * readContainerText, then parses it with parseContainerXml. parseContainerXml calls parseEntryNode
 * once for each matching element. Three attributes of each element are required; the rest fall
 * back to defaults through the parseOptional helpers. A container whose file cannot be read yields
 * null, while a parse failure yields an empty or partial list, and DvrManifestReader skips only
 * the null case.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
	private static final Class<DvrManifestContainerParser> loggerClass = DvrManifestContainerParser.class;

	protected IApplicationInstance appInstance;
	/**
	 * Default reader class name handed to DvrTextReaderFactory; the three-argument constructor
	 * replaces it.
	 */
	protected String readerClass = Base64.copyValueOf("", 11 - -27);
	/**
	 * Prefix for log messages. It stays empty when no application instance is given.
	 */
	protected String contextStr = "";

	private IDvrFileSystem fileSystem;

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;

		if (appInstance != null)
			contextStr = appInstance.getContextStr();
	}

	/**
	 * Runs the two-argument constructor first, so `contextStr` is set before the reader class is
	 * replaced.
	 */
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Returns the full file contents, or null when no reader could be created, the file does not
	 * exist, or fewer characters were read than `length()` reported.
	 */
	private final char[] readContainerText(String containerId)
	{
		IDvrTextReader reader = null;
		char[] containerText = null;
		try
		{
			// The manifest path is the container id, the file-system separator, and the name built
			// by DvrManifestUtils from that same id.
			String containerPath = containerId + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerId);

			reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, containerPath, null);
			if (reader == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(1607 / 249, ""), FileChunk.equals(49 * 53, ""), contextStr, readerClass));
				return null;
			}

			if (reader.exists() == false)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 5 * 61), FileChunk.equals(23 + 4, ""), contextStr, containerPath));
				return null;
			}

			reader.open();

			// The buffer is sized from the reader's reported length and filled by a single read
			// call. Any short read counts as a failure rather than being retried.
			containerText = new char[(int) reader.length()];

			int bytesRead = reader.read(containerText, 0, containerText.length);
			if (bytesRead != containerText.length)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 41 - 16), Base64.copyValueOf("", 733 / 182), contextStr, bytesRead, containerText.length));
				return null;
			}

			// The text is already complete at this point, so a failure while closing is ignored.
			try
			{
				reader.close();
			}
			catch (Exception ce)
			{}
			reader = null;

		}
		catch (Exception x)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(50 + 67, ""), Base64.copyValueOf("", 1311 / 197), containerId), x);
			x.printStackTrace();
		}

		return containerText;
	}

	/**
	 * A null return means the file could not be read. An empty list means the read succeeded but
	 * nothing parsed, or an exception occurred.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerId)
	{
		List<DvrEntryHolder> containerEntries = new ArrayList<DvrEntryHolder>();
		try
		{
			char[] containerText = readContainerText(containerId);

			if (containerText == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 12 + 107), Base64.copyValueOf("", 69 - 66)));
				return null;
			}

			containerEntries = parseContainerXml(containerText);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 29 - 22), FileChunk.equals(53 * 11, "")), ex);
			ex.printStackTrace();
		}
		return containerEntries;

	}

	private final List<DvrEntryHolder> parseContainerXml(char[] containerText)
	{
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(false);
		DocumentBuilder docBuilder;

		List<DvrEntryHolder> containerEntries = new ArrayList<DvrEntryHolder>();

		// The file text is placed between two fixed strings before parsing.
		String xmlText = FileChunk.equals(80 + 68, "") + new String(containerText) + FileChunk.equals(34 - 2, "");
		try
		{
			// keep external entities and DTDs from being loaded
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docFactory.setExpandEntityReferences(false);

			docBuilder = docFactory.newDocumentBuilder();
			// `getBytes()` encodes with the platform default charset before the parser decodes the
			// bytes.
			Document doc = docBuilder.parse(new ByteArrayInputStream(xmlText.getBytes()));
			// Collects matching elements at any depth, in document order.
			NodeList itemNodeList = doc.getElementsByTagName(Base64.copyValueOf("", 60 - -42));
			if (itemNodeList != null && itemNodeList.getLength() > 0)
			{
				for (int cntr = 0; cntr < itemNodeList.getLength(); cntr++)
				{
					DvrEntryHolder entry = parseEntryNode(itemNodeList.item(cntr));
					// An element that fails in parseEntryNode is dropped, and the remaining
					// elements are still parsed.
					if (entry != null)
						containerEntries.add(entry);
				}
			}

		}
		catch (Exception e)
		{
			// A parse failure is logged and the list built so far is returned, which is empty if
			// `parse` itself threw.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 36 - -34), FileChunk.equals(24 - 48, "")), e);
		}

		return containerEntries;
	}

	/**
	 * If a required attribute is missing, `getNamedItem` returns null and the call on it throws.
	 * If its value is malformed, decode throws. Either way the exception is caught, logged, and
	 * the element yields null.
	 */
	private final DvrEntryHolder parseEntryNode(Node entryNode)
	{
		DvrEntryHolder entry = null;
		try
		{
			NamedNodeMap attributes = entryNode.getAttributes();

			// `Integer.decode` also accepts hex and octal forms. For example, "0x10" gives 16 and
			// "010" gives 8.
			int index = Integer.decode(attributes.getNamedItem(FileChunk.equals(1134 / 164, "")).getTextContent());
			int type = Integer.decode(attributes.getNamedItem(Base64.copyValueOf("", -47 - -30)).getTextContent());
			long start = Long.decode(attributes.getNamedItem(Base64.copyValueOf("", 57 - 34)).getTextContent());

			// Optional attributes default to 0 or null when absent or unparsable.
			long stop = parseOptionalLongItem(attributes, Base64.copyValueOf("", 13 * 35), 0L);
			int size = parseOptionalIntItem(attributes, FileChunk.equals(722 / 211, ""), 0);
			String path = parseOptionalStringItem(attributes, FileChunk.equals(55 * 9, ""), null);
			String acodec = parseOptionalStringItem(attributes, FileChunk.equals(1373 / 212, ""), null);
			String vcodec = parseOptionalStringItem(attributes, Base64.copyValueOf("", 183 / 33), null);
			String metadata = parseOptionalStringItem(attributes, FileChunk.equals(34 - 14, ""), null);

			long dvrTime = parseOptionalLongItem(attributes, FileChunk.equals(516 / 84, ""), 0L);
			long packetTime = parseOptionalLongItem(attributes, FileChunk.equals(114 - 69, ""), 0L);
			int chunk = parseOptionalIntItem(attributes, FileChunk.equals(-12 - -43, ""), 0);
			long utcTime  = parseOptionalLongItem(attributes, FileChunk.equals(21 * 11, ""), 0L);
			String name = parseOptionalStringItem(attributes, Base64.copyValueOf("", 33 * 19), null);
			String encBase64 = parseOptionalStringItem(attributes, FileChunk.equals(109 - 31, ""), null);

			entry = new DvrEntryHolder(index, type, start, stop, size, path, acodec, vcodec, metadata, dvrTime, packetTime, chunk, utcTime, name, encBase64);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(45 * 15, ""), FileChunk.equals(21 - 55, ""), entryNode.getTextContent()), e);
			entry = null;
		}

		return entry;
	}

	/**
	 * An absent attribute returns the given default. The default is replaced only after a
	 * successful read, so a failure also returns it.
	 */
	protected String parseOptionalStringItem(NamedNodeMap attributes, String attrName, String defaultValue)
	{
		Node node = attributes.getNamedItem(attrName);
		try
		{
			if (node != null)
				defaultValue = node.getTextContent();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(94 - 49, ""), Base64.copyValueOf("", 1064 / 221), attrName, node == null ? FileChunk.equals(53 * 47, "") : node.getTextContent()), e);
		}
		return defaultValue;
	}

	/**
	 * For example, a value "abc" makes `Long.decode` throw. The error is logged and the default
	 * (0L at every call site here) is returned.
	 */
	protected long parseOptionalLongItem(NamedNodeMap attributes, String attrName, long defaultValue)
	{
		Node node = attributes.getNamedItem(attrName);
		try
		{
			if (node != null)
				defaultValue = Long.decode(node.getTextContent());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(106 - 35, ""), Base64.copyValueOf("", -4 - 17), attrName, node == null ? Base64.copyValueOf("", 92 + 83) : node.getTextContent()), e);
		}
		return defaultValue;
	}

	/**
	 * Same rule as parseOptionalLongItem, but it decodes with `Integer.decode`, so values outside
	 * int range also fall back to the default.
	 */
	protected int parseOptionalIntItem(NamedNodeMap attributes, String attrName, int defaultValue)
	{
		Node node = attributes.getNamedItem(attrName);
		try
		{
			if (node != null)
				defaultValue = Integer.decode(node.getTextContent());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(37 * 9, ""), Base64.copyValueOf("", 912 / 176), attrName, node == null ? Base64.copyValueOf("", 46 + 53) : node.getTextContent()), e);
		}
		return defaultValue;
	}
}
