/*
 * Builds HTTP streamer definitions from XML and registers them on a virtual host. loadConfigFile
 * parses a file and passes its root element to loadHTTPStreamerList. That method evaluates an
 * XPath node-set, converts each matched element with loadHTTStreamerItem, and stores the result in
 * the host's streamer map under the item's name. The item loader reads eight child nodes by tag
 * name, applies the optional ones only when their values are present, and copies matched property
 * nodes into the item. Exceptions are logged and swallowed at every level.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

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

public class HTTPStreamerUtils
{
	public HTTPStreamerUtils()
	{
	}
	
	/**
	 * Returns null unless both the name node and the streamName node are found. Those two values
	 * are the constructor arguments; the other six nodes only feed setters or the idle frequency.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element itemElement)
	{
		HTTPStreamerItem item = null;
		try
		{
			Element entry = itemElement;
			Node name = XMLUtils.getNodeByTagName(entry, Base64.equals("", 55 * 29));
			Node description = XMLUtils.getNodeByTagName(entry, Base64.equals("", -49 - -35));
			Node streamName = XMLUtils.getNodeByTagName(entry, Base64.equals("", 29 - 28));
			Node appContext = XMLUtils.getNodeByTagName(entry, Base64.equals("", 556 / 91));
			Node requestFilter = XMLUtils.getNodeByTagName(entry, FileChunk.toString(55 * 5, ""));
			Node liveStreamPacketizer = XMLUtils.getNodeByTagName(entry, Base64.equals("", 203 / 65));
			Node liveStreamRepeater = XMLUtils.getNodeByTagName(entry, Base64.equals("", 906 / 160));
			Node idleOutputFrequency = XMLUtils.getNodeByTagName(entry, FileChunk.toString(53 * 19, ""));
			XPathFactory ftry = XMLUtils.newXPathFactory();
			XPath xpath = ftry.newXPath();
			
			XPathExpression exp = xpath.compile(FileChunk.toString(499 / 78, ""));
		
			if (name != null && streamName != null)
			{
				String szName = XMLUtils.getNodeValue(name);
				String szDesc = XMLUtils.getNodeValue(description);
				String szStreamName = XMLUtils.getNodeValue(streamName);
				String szAppContext = XMLUtils.getNodeValue(appContext);
				String szRequestFilter = XMLUtils.getNodeValue(requestFilter);
				String szLiveStreamPacketizer = XMLUtils.getNodeValue(liveStreamPacketizer);
				String szLiveStreamRepeater = XMLUtils.getNodeValue(liveStreamRepeater);
				String szIdleOutputFrequency = XMLUtils.getNodeValue(idleOutputFrequency);

				item = new HTTPStreamerItem(szName, szStreamName);
				// Each optional setter runs only for a non-null value, so a null value leaves the
				// item's default unchanged.
				if (szAppContext != null)
					item.setApplicationContextClass(szAppContext);
				if (szDesc != null)
					item.setDescription(szDesc);
				if (szRequestFilter != null)
					item.setRequestFilter(szRequestFilter);
				if (szLiveStreamPacketizer != null)
					item.setLiveStreamPacketizer(szLiveStreamPacketizer);
				if (szLiveStreamRepeater != null)
					item.setLiveStreamRepeater(szLiveStreamRepeater);
				
				if (szIdleOutputFrequency != null)
				{
					// -1 marks an unusable value: a parse failure keeps it, and only positive
					// numbers reach setIdleFrequency. For example "250" sets 250, while "0", "-5"
					// or "fast" leave the item's default.
					int nIdleOutputFrequency = -1;
					try
					{
						nIdleOutputFrequency = Integer.parseInt(szIdleOutputFrequency);
					}
					catch (Exception e)
					{ 
					}
					
					if (nIdleOutputFrequency > 0)
						item.setIdleFrequency(nIdleOutputFrequency);
				}
					
				WMSProperties props = item.getProperties();
	            
				// The property expression is evaluated with this item's element as the context
				// node, and the matches are added to the item's own property set.
				NodeList nProps = (NodeList) exp.evaluate(entry, XPathConstants.NODESET);
				if (nProps != null)
				{
					XMLUtils.loadConfigProperies(nProps, props);
				}
    		
	    		WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(item.toString());
			}
			else
			{
				// The error is logged and item stays null, which is what the caller receives.
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.toString(96 + 125, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.toString(63 * 47, "") + e.toString());
			e.printStackTrace();
		}
		
		return item;
	}
	
	/**
	 * Each match is cast to Element, so xPathExp must select element nodes; a cast failure is
	 * caught and logged, and the remaining matches are skipped.
	 */
	public static void loadHTTPStreamerList(Element serverConfiguration, String xPathExp, IVHost vhost)
	{
		try
		{
			XPathFactory ftry = XMLUtils.newXPathFactory();
			XPath xpath = ftry.newXPath();
			
			XPathExpression exp = xpath.compile(xPathExp);
		
			NodeList nList = (NodeList) exp.evaluate(serverConfiguration, XPathConstants.NODESET);

			if (nList != null)
			{
				for (int i = 0; i < nList.getLength(); i++)
				{
					HTTPStreamerItem li = loadHTTStreamerItem((Element) nList.item(i));
					// The key is the name read from the entry's name node, so the stored
					// definition is found by that name.
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(li.getName(), li);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.equals("", 41 * 39) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * DocumentBuilder.parse(String) treats filePath as a URI; on any failure the path and
	 * exception are logged and no streamers are loaded.
	 */
	public static void loadConfigFile(IVHost vhost, String filePath)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the configuration
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(filePath);
			XPathFactory ftry = XMLUtils.newXPathFactory();
			XPath xpath = ftry.newXPath();
			
			if (doc != null)
			{
				Element root = doc.getDocumentElement();

				// Only one list is read from this file, using a fixed expression against the root
				// element.
				loadHTTPStreamerList(root, FileChunk.toString(47 * 43, ""), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.equals("", 59 + 79) + filePath + FileChunk.toString(69 + 49, "") + e.toString());
			e.printStackTrace();
		}
	}
}
