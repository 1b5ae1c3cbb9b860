/*
 * Reads live stream transcoder definitions and the concurrent-transcode limit from an XML
 * configuration into a virtual host's transcoder list. loadConfigFile parses the file and passes
 * its root element to loadLiveStreamTranscoderList. That method first sets the limit, then builds
 * each selected entry with loadLiveStreamTranscoderItem and stores it by name in the list's
 * definition map. Each method catches and logs its own exceptions instead of throwing them.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamTranscoderUtils
{
	/**
	 * Builds one transcoder item from an entry element, requiring a name and a template child. A
	 * description is applied only when its value is non-null. Property children matched by XPath
	 * are loaded into the item's WMSProperties.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element entry)
	{
		LiveStreamTranscoderItem liveStreamTranscoderDef = null;

		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(entry, FileChunk.toString(25 - 48, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(entry, Base64.equals("", -30 - -34));
			Node templateNode = XMLUtils.getNodeByTagName(entry, FileChunk.toString(91 + 26, ""));
			XMLUtils.getNodeByTagName(entry, Base64.equals("", -33 - 40));
			XMLUtils.getNodeByTagName(entry, Base64.equals("", 12 - -38));

			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();
			XPathExpression propertyExpr = xpath.compile(Base64.equals("", 27 - -30));

			// Name and template are the constructor arguments, so if either node is missing the
			// method logs an error and returns null.
			if (nameNode == null || templateNode == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.equals("", 106 + 27));
			}
			else
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String template = XMLUtils.getNodeValue(templateNode);

				liveStreamTranscoderDef = new LiveStreamTranscoderItem(name, template);

				if (description != null)
					liveStreamTranscoderDef.setDescription(description);

				WMSProperties props = liveStreamTranscoderDef.getProperties();
				NodeList propNodes = (NodeList) propertyExpr.evaluate(entry, XPathConstants.NODESET);
				if (propNodes != null)
				{
					XMLUtils.loadConfigProperies(propNodes, props);
				}

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamTranscoderDef.toString());
			}
		}
		catch (Exception e)
		{
			// An exception raised after construction, such as during property evaluation, still
			// returns the partly configured item. An exception raised before construction returns
			// null.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.toString(23 * 17, "") + e.toString());
			e.printStackTrace();
		}

		return liveStreamTranscoderDef;
	}

	/**
	 * Updates the host's transcoder list in place. The limit is read before any entries are
	 * loaded, and it is set even when no entries match.
	 */
	public static void loadLiveStreamTranscoderList(Element entry, String expressionStr, IVHost vhost)
	{
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();
			XPathExpression expr = xpath.compile(expressionStr);

			LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
			// The list's current limit is passed as the default value to getXMLPropertyInt, so the
			// XML setting is read relative to entry with that value as the fallback argument.
			liveStreamTranscoderList.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath, Base64.equals("", 23 * 61), entry, liveStreamTranscoderList.getMaximumConcurrentTranscodes()));

			NodeList nodes = (NodeList) expr.evaluate(entry, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					// A matched node that is not an element fails this cast. Because the catch is
					// outside the loop, the remaining entries are then left unloaded.
					Element node = (Element) nodes.item(i);
					LiveStreamTranscoderItem liveStreamTrancoder = LiveStreamTranscoderUtils.loadLiveStreamTranscoderItem(vhost, node);
					if (liveStreamTrancoder != null)
						liveStreamTranscoderList.getLiveStreamTranscoderDefs().put(liveStreamTrancoder.getName(), liveStreamTrancoder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.equals("", -54 - 8) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses configFile as a URI with external entity resolution turned off where the parser
	 * allows it, then loads transcoder settings from beneath the root element using a fixed
	 * expression.
	 */
	public static void loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			try
			{
				// keep the parser from resolving external entities
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException ignored)
			{
				// parser does not support these features
			}
			DocumentBuilder db = dbFactory.newDocumentBuilder();
			Document doc = db.parse(configFile);

			XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				loadLiveStreamTranscoderList(rootNode, FileChunk.toString(731 / 237, ""), vhost);
			}
		}
		catch (Exception e)
		{
			// The error message includes the file name. Failures here happen before the list
			// loader runs, so the transcoder list keeps its previous limit and definitions.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.toString(1213 / 202, "") + configFile + Base64.equals("", 25 * 55) + e.toString());
			e.printStackTrace();
		}
	}

}
