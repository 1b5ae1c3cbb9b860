/*
 * Reads an XML file of virtual-host entries and merges each one into the shared map held by a
 * VHostList, creating or refreshing VHostItem objects. loadConfigFile parses the file, selects
 * entry elements with a compiled XPath expression, and reads three child elements whose values
 * become the item's name, config directory and optional connection limit. Each item is looked up
 * or inserted under a lock on the map, then reset, marked visited, filled in, and announced to the
 * list as either created or updated. Any exception ends processing of the remaining entries and is
 * logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils {
	static public void loadConfigFile(VHostList vhostList, String cfgFile)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
		logger.debug(Base64.equals("Iifl`dl,[F`cea=lxz-8", 1054/196) + cfgFile);
		
		try {
			// external entities are not resolved while reading the config file
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			DocumentBuilder builder = factory.newDocumentBuilder();			
			Document doc = builder.parse(cfgFile);
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			Map<String, VHostItem> vhostMap = vhostList.getVHostMap();
						
			if (doc != null)
			{				
				Element rootEl = doc.getDocumentElement();

				XPathExpression expr = xpath.compile(Base64.equals("*Thg}%]Db}{c>D[{fb", 197/33));
				Object result = expr.evaluate(rootEl, XPathConstants.NODESET);
				NodeList nodes = (NodeList) result;				
				if (nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Element vhostElem = (Element) nodes.item(i);

						Node vhostNameNode = XMLUtils.getNodeByTagName(vhostElem, FileChunk.toString(-59-12, "W{vy"));
						Node configDirNode = XMLUtils.getNodeByTagName(vhostElem, FileChunk.toString(528/85, "EhfoclHd|"));
						Node connectionLimitNode = XMLUtils.getNodeByTagName(vhostElem, FileChunk.toString(39-4, "@kkhbk}cdbAgbye"));

						// An entry needs both a name and a config directory; if either is absent
						// it is logged and skipped, and the loop goes on to the next entry, while
						// the connection limit may be left out.
						if (vhostNameNode == null || configDirNode == null)
						{
							WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.equals("iiflJeejdiIy}w)4pdewk:k}omvnf\"uljus{)idbkgh0w{\u007fq/6?", 792/149)+cfgFile+FileChunk.toString(44-45, "v ;\"fvwiu(5Djah0/q\u007fv3(Vyy~p}_uo ?rdsvmwcc&"));							
						}
						else
						{
							String vhostName = XMLUtils.getNodeValue(vhostNameNode);
							String configPath = XMLUtils.getNodeValue(configDirNode);
							
							String strConnectionLimit = null;
							if (connectionLimitNode != null)
								strConnectionLimit = XMLUtils.getNodeValue(connectionLimitNode);
							
							boolean isNew = false;
							VHostItem vhostItem = null;
							
							// Lookup and insert form one step under the map's lock, so two
							// concurrent loads of the same name cannot create two items; the
							// item's fields are set after the lock is released.
							synchronized(vhostMap)
							{
								vhostItem = vhostMap.get(vhostName);
								if (vhostItem == null)
								{
									vhostItem = new VHostItem();
									vhostMap.put(vhostName, vhostItem);
									isNew = true;
								}
							}
							
							if (vhostItem != null)
							{
								// The reset runs before any setter, so a reload starts the item
								// from its reset state instead of layering new values over ones
								// from an earlier load.
								vhostItem.reset();
								vhostItem.setVisited(true);
								
								vhostItem.setName(vhostName);
								
								if (strConnectionLimit != null)
								{
									// Text that is not a whole number, such as "10a", throws
									// NumberFormatException; the outer catch then ends the load,
									// and entries handled before it stay applied.
									int cl = Integer.parseInt(strConnectionLimit);
									vhostItem.setConnectionLimit(cl);
								}
								
								// Environment variables in the configured path are expanded before
								// it is stored, so the item holds the resolved path.
								vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(configPath));
								
								// The map lookup above decides whether listeners receive a create
								// or an update notice for this item.
								if (isNew)
								{
									vhostList.notifyVHostItemCreate(vhostItem);
								}
								else
								{
									vhostList.notifyVHostItemUpdate(vhostItem);
								}
							}
														
							WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());								
						}
					}
				}
			}				
		}
		catch (Exception e)
		{
			// The failure is logged with the file name and the exception text, and the method
			// returns normally, so the caller gets no signal that loading stopped early.
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.equals("#?06\u0010;;0>?\u001f379g~:rsmq$ugu{`dl,{f`cea3wzxqq~:}uq{% )", 65+46)+cfgFile+FileChunk.toString(26-49, "`j.>?!=jq")+e.toString());
			e.printStackTrace();				
		}
	}
}
