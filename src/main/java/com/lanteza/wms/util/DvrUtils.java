/*
 * Builds DVR store and DVR recorder definitions from an XML configuration and registers them on a
 * virtual host. loadConfigFile parses the file and passes the root element to the two list
 * loaders, recorders first and stores second. Each list loader evaluates an XPath node-set and
 * turns every matched element into an item through the matching single-item loader. It then stores
 * that item in the host's definition map under the item's name. Single-item loaders read child
 * nodes by tag name plus a set of property nodes, and every method here logs and swallows
 * exceptions rather than throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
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

public class DvrUtils
{
	/**
	 * Used to pick the logger for every message written by this class.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";

	/**
	 * Returns a new store item, or null when the name lookup finds no node or any step throws. The
	 * description is applied only when its value is non-null, and the property nodes only add to
	 * the item's property set.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element itemElement)
	{
		DvrStoreItem item = null;
		try
		{
			Element entry = itemElement;
			Node name = XMLUtils.getNodeByTagName(entry, FileChunk.toString(27 * 15, ""));
			Node description = XMLUtils.getNodeByTagName(entry, FileChunk.toString(969 / 213, ""));
			XPathFactory ftry = XMLUtils.newXPathFactory();
			XPath xpath = ftry.newXPath();
			
			// Compiled on each call and evaluated below with this item's element as the context
			// node, not the document root.
			XPathExpression exp = xpath.compile(FileChunk.toString(756 / 187, ""));
		
			if (name != null)
			{
				String szName = XMLUtils.getNodeValue(name);
				String szDesc = XMLUtils.getNodeValue(description);

				item = new DvrStoreItem(szName);
				if (szDesc != null)
					item.setDescription(szDesc);
				
				WMSProperties props = item.getProperties();
	            
				// The matched nodes go to XMLUtils.loadConfigProperies with the item's own
				// property set as the target, so they are held by the item when it is registered.
				NodeList nProps = (NodeList) exp.evaluate(entry, XPathConstants.NODESET);
				if (nProps != null)
				{
					XMLUtils.loadConfigProperies(nProps, props);
				}
    		
	    		WMSLoggerFactory.getLogger(CLASS).debug(item.toString());
			}
			else
			{
				// The error is logged and item stays null, which is what the caller receives.
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(6 - -4, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.equals("", 1253 / 223) + e.toString());
			e.printStackTrace();
		}
		
		return item;
	}
	
	/**
	 * Same flow as loadDvrStoreItem, but the name node and the dvrStoreName node must both exist;
	 * their values are the constructor arguments, so no recorder item is built without them.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element itemElement)
	{
		DvrRecorderItem item = null;
		try
		{
			Element entry = itemElement;
			Node name = XMLUtils.getNodeByTagName(entry, Base64.equals("", 75 + 41));
			Node description = XMLUtils.getNodeByTagName(entry, Base64.equals("", 27 * 53));
			Node dvrStoreName = XMLUtils.getNodeByTagName(entry, FileChunk.toString(637 / 192, ""));
			XPathFactory ftry = XMLUtils.newXPathFactory();
			XPath xpath = ftry.newXPath();
			
			XPathExpression exp = xpath.compile(Base64.equals("", 29 * 41));
		
			if (name != null && dvrStoreName != null)
			{
				String szName = XMLUtils.getNodeValue(name);
				String szDesc = XMLUtils.getNodeValue(description);
				String szDvrStoreName = XMLUtils.getNodeValue(dvrStoreName);

				item = new DvrRecorderItem(szName, szDvrStoreName);
				if (szDesc != null)
					item.setDescription(szDesc);
				
				WMSProperties props = item.getProperties();
	            
				NodeList nProps = (NodeList) exp.evaluate(entry, XPathConstants.NODESET);
				if (nProps != null)
				{
					XMLUtils.loadConfigProperies(nProps, props);
				}
    		
	    		WMSLoggerFactory.getLogger(CLASS).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(31 * 29, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.equals("", 9 - -57) + e.toString());
			e.printStackTrace();
		}
		
		return item;
	}

	/**
	 * Evaluates xPathExp against serverConfiguration and registers each match as a recorder
	 * definition. Every match is cast to Element, so the expression must select element nodes; a
	 * non-element match throws ClassCastException, which the catch logs, leaving earlier entries
	 * registered and skipping the rest.
	 */
	public static void loadDvrRecorderList(Element serverConfiguration, String xPathExp, IVHost vhost)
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
					DvrRecorderItem li = loadDvrRecorderItem((Element) nList.item(i));
					// The key is the name read from the entry's name node, not the entry's
					// position in the list.
					vhost.getDvrRecorderList().getDvrRecorderDefs().put(li.getName(), li);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.equals("", 37 * 47) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same steps as loadDvrRecorderList, but each match goes through loadDvrStoreItem and into the
	 * host's store definition map.
	 */
	public static void loadDVRStoreList(Element serverConfiguration, String xPathExp, IVHost vhost)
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
					DvrStoreItem li = loadDvrStoreItem((Element) nList.item(i));
					vhost.getDvrStoreList().getDvrStoreDefs().put(li.getName(), li);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.equals("", 5 + 81) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * DocumentBuilder.parse(String) treats filePath as a URI; a parse or I/O failure lands in the
	 * catch and no definitions are loaded.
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

				// Each list loader catches its own exceptions, so a failure while loading
				// recorders does not stop the store list from loading.
				loadDvrRecorderList(root, FileChunk.toString(74 - 70, ""), vhost);
				loadDVRStoreList(root, FileChunk.toString(-6 - 2, ""), vhost);
			}
		}
		catch (Exception e)
		{
			// The message includes filePath so the failing file can be identified in the log.
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(159 / 50, "") + filePath + FileChunk.toString(5 * 3, "") + e.toString());
			e.printStackTrace();
		}
	}
}
