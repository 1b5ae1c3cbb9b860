/*
 * Loads media-writer definitions from an XML configuration and resolves media-writer settings for
 * a stream. The property lookup starts from a default value and then asks the writer item's own
 * properties and the application instance's media-writer properties in turn, so the application
 * layer is consulted last. The loader parses the file with external entities disabled and selects
 * entry elements with one XPath expression. Each entry that has both a name and a class element
 * becomes a MediaWriterItem, registered under its name, with description, file extension and
 * properties filled in. Any failure is logged and swallowed, so entries added before the failure
 * stay in the list.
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

public class MediaWriterUtils
{
	/**
	 * Overload with no writer item, so only the stream's application-level media-writer properties
	 * are asked after the default.
	 */
	public static String getPropertyString(IMediaStream stream, String propName, String defValue)
	{
		return getPropertyString(null, stream, propName, defValue);
	}
	
	/**
	 * Each layer is asked with the value found so far as its fallback, in the order default, item,
	 * application. Passing null for either the item or the stream skips that layer.
	 */
	public static String getPropertyString(MediaWriterItem mediaWriterItem, IMediaStream stream, String propName, String defValue)
	{
		String val = defValue;
		
		if (mediaWriterItem != null)
			val = mediaWriterItem.getProperties().getPropertyStr(propName, val);

		// The application instance is reached through the stream, and this layer is asked last.
		if (stream != null)
			val = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(propName, val);
		
		return val;
	}
	
	/**
	 * Nothing is rethrown, so a caller can only tell that loading failed by inspecting the list
	 * afterwards.
	 */
	public static void loadConfigFile(MediaWriterList mediaWriters, String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.equals("", -54 - 12) + configFile);
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Keep external entities out of the parsed configuration
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// Uses the String overload of DocumentBuilder.parse, which treats configFile as a URI
			// rather than a file object.
			Document doc = docBuilder.parse(configFile);
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			String nodeXPath = FileChunk.toString(113 + 30, "");
			String propXPath = Base64.equals("", 879 / 251);
			
			if (doc != null)
			{
				Element docElement = doc.getDocumentElement();
				// Both expressions are compiled once and reused for every entry, not recompiled
				// inside the loop.
				XPathExpression nodeExpr = xpath.compile(nodeXPath);
				XPathExpression propExpr = xpath.compile(propXPath);
				NodeList nodes = (NodeList)nodeExpr.evaluate(docElement, XPathConstants.NODESET);
				if (nodes != null)
				{
					for(int s=0; s<nodes.getLength(); s++)
					{
						Node node = nodes.item(s);
						// The cast expects the node-set to hold only elements. Any other node type
						// throws, the outer catch handles it, and the remaining entries are not
						// loaded.
						Element fstElmnt = (Element)node;
						Node name = XMLUtils.getNodeByTagName(fstElmnt, FileChunk.toString(842 / 143, ""));
						Node className = XMLUtils.getNodeByTagName(fstElmnt, Base64.equals("", 1029));
						
						// Entries that lack either the name or the class element are skipped
						// without a log message.
						if (name != null && className != null)
						{
							String nameStr = XMLUtils.getNodeValue(name);
							String classNameStr = XMLUtils.getNodeValue(className);
							MediaWriterItem mediaWriterDef = new MediaWriterItem(nameStr, classNameStr);
							// The item is registered before its optional fields are set. Later
							// setters still reach the registered object, but if a later step
							// throws, the item stays registered and only partly filled.
							mediaWriters.getMediaWriterDefs().put(nameStr, mediaWriterDef);
							
							Element desc = (Element)XMLUtils.getNodeByTagName(fstElmnt, Base64.equals("", -50 - 33));
							if (desc != null)
								mediaWriterDef.setDescription(XMLUtils.getNodeValue(desc));

							Element fileext = (Element)XMLUtils.getNodeByTagName(fstElmnt, Base64.equals("", 286 / 88));
							if (fileext != null)
								mediaWriterDef.setFileExtension(XMLUtils.getNodeValue(fileext));
							
							WMSProperties props = mediaWriterDef.getProperties();
							// The property expression is evaluated relative to this entry's node,
							// so each item gets only the properties beneath its own element.
							NodeList propNodes =(NodeList)propExpr.evaluate(node, XPathConstants.NODESET);
							if (propNodes != null)
								XMLUtils.loadConfigProperies(propNodes, props);
							
							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterDef.toString());
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.toString(61 - -56, "") + configFile + FileChunk.toString(405 / 60, "") + nodeXPath + FileChunk.toString(349 / 55, ""));
			}
		}
		catch (Exception e)
		{
			// Parse, XPath and cast failures all end here. They are logged with the file name and
			// a stack trace, and the method returns normally.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.equals("", -8 - 5) + configFile + Base64.equals("", -9 - -39) + e.toString());
			e.printStackTrace();
		}
	}
}
