/*
 * Reads a container's manifest artifact and turns it into entry holders. retrieveContainerManifest
 * builds the path from the container and its manifest name, reads every character through a reader
 * from DvrTextReaderFactory, and hands the text to parse. parse wraps the text in a root element
 * so the sibling entry elements form one XML document, then maps each typed element to a
 * DvrEntryHolder. A missing artifact or any read or parse error gives null; blank text gives an
 * empty list.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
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
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the manifest of one container: one element per entry, its values under the manifest file keys of
 * {@link DvrManifestEntry} (as attributes or child elements).
 */
public class DvrManifestContainerParser
{
	private static final Class<DvrManifestContainerParser> loggerClass = DvrManifestContainerParser.class;

	protected IApplicationInstance appInstance;
	protected IDvrFileSystem fileSystem;
	/**
	 * Null here, so the factory falls back to DvrTextFileReader unless a subclass sets a class
	 * name.
	 */
	protected String readerClass = null;

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
	}

	public List<DvrEntryHolder> retrieveContainerManifest(String container)
	{
		String manifestPath = container + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(container);
		try
		{
			// Both the file system and the reader must report the artifact; if either does not,
			// null is returned without logging.
			if (!fileSystem.exists(manifestPath))
				return null;
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, manifestPath, null);
			if (!reader.exists())
				return null;
			reader.open();
			// The buffer is sized from the reader's length. The loop stops early when read returns
			// zero or less, and only the characters actually read are parsed.
			char[] text = new char[(int)reader.length()];
			int pos = 0;
			while (pos < text.length)
			{
				int len = reader.read(text, pos, text.length - pos);
				if (len <= 0)
					break;
				pos += len;
			}
			reader.close();
			return parse(new String(text, 0, pos));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrManifestContainerParser.retrieveContainerManifest: " + manifestPath + ": " + e.toString());
		}
		return null;
	}

	protected List<DvrEntryHolder> parse(String text) throws Exception
	{
		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();
		// Blank text returns an empty list without building a parser.
		if (text.trim().length() == 0)
			return entries;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);
		// External general and parameter entities are disabled, so entity references in a manifest
		// cannot pull in outside files or URLs.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// Manifest text is a run of sibling elements with no single root, so it is wrapped in
		// <entries> to make a well-formed document. It is encoded as UTF-8, the encoding an XML
		// parser assumes when there is no declaration.
		Document doc = db.parse(new ByteArrayInputStream(("<entries>" + text + "</entries>").getBytes("UTF-8")));

		// Only direct children of the wrapper are entries; text and comment nodes between them are
		// skipped.
		NodeList nodes = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element element = (Element)node;
			String type = value(element, DvrManifestEntry.MANIFESTFILE_KEY_TYPE);
			// An element without a type value is not treated as an entry.
			if (type == null)
				continue;
			DvrEntryHolder holder = new DvrEntryHolder();
			// parseInt and parseLong throw on non-numeric text, which fails the whole manifest:
			// retrieveContainerManifest logs the error and returns null.
			holder.type = Integer.parseInt(type);
			// Missing numeric keys read as 0; index, size and chunkIndex are narrowed from long to
			// int.
			holder.index = (int)longValue(element, DvrManifestEntry.MANIFESTFILE_KEY_INDEX);
			holder.start = longValue(element, DvrManifestEntry.MANIFESTFILE_KEY_START);
			holder.stop = longValue(element, DvrManifestEntry.MANIFESTFILE_KEY_STOP);
			holder.size = (int)longValue(element, DvrManifestEntry.MANIFESTFILE_KEY_SIZE);
			holder.packetTime = longValue(element, DvrManifestEntry.MANIFESTFILE_KEY_PACKETTIME);
			holder.utcTime = longValue(element, DvrManifestEntry.MANIFESTFILE_KEY_UTCTIME);
			holder.dvrTime = longValue(element, DvrManifestEntry.MANIFESTFILE_KEY_DVRTIME);
			holder.chunkIndex = (int)longValue(element, DvrManifestEntry.MANIFESTFILE_KEY_CHUNKINDEX);
			holder.path = value(element, DvrManifestEntry.MANIFESTFILE_KEY_ARTIFACT);
			holder.name = value(element, DvrManifestEntry.MANIFESTFILE_KEY_NAME);
			holder.encBase64 = value(element, DvrManifestEntry.MANIFESTFILE_KEY_ENCRYPTIONS);
			holder.metadata = value(element, DvrManifestEntry.MANIFESTFILE_KEY_METADATA);
			holder.audioCodec = value(element, DvrManifestEntry.MANIFESTFILE_KEY_AUDIO_CODEC);
			holder.videoCodec = value(element, DvrManifestEntry.MANIFESTFILE_KEY_VIDEO_CODEC);
			entries.add(holder);
		}
		return entries;
	}

	/**
	 * An attribute wins over a child element: <e type="1"><type>2</type></e> yields "1". Child
	 * text is trimmed but attribute text is not. getElementsByTagName searches all descendants, so
	 * the first match at any depth is used.
	 */
	private final String value(Element element, String key)
	{
		if (key == null || key.length() == 0)
			return null;
		if (element.hasAttribute(key))
			return element.getAttribute(key);
		NodeList children = element.getElementsByTagName(key);
		if (children.getLength() > 0)
			return children.item(0).getTextContent().trim();
		return null;
	}

	private final long longValue(Element element, String key)
	{
		String value = value(element, key);
		// Absent or empty gives 0. An untrimmed attribute such as " 5" makes Long.parseLong throw.
		if (value == null || value.length() == 0)
			return 0;
		return Long.parseLong(value);
	}
}
