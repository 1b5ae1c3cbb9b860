/*
 * Loads media reader definitions from an XML configuration file into a MediaReaderList. Each
 * element matched by the reader-list expression that has both a name and a class becomes a
 * MediaReaderItem, stored in the list's definition map under its name. That item then receives its
 * optional description, file extension, content type and properties. Parse and lookup errors are
 * logged with the file name instead of being thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaReaderUtils
{

	public static void loadConfigFile(MediaReaderList mediaReaderList, String fileName)
	{
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.equals("", 2 + 94) + fileName);

    	try
    	{
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            DocumentBuilder b = f.newDocumentBuilder();
        	Document dom =  b.parse(fileName);
        	XPath xpath = XMLUtils.newXPathFactory().newXPath();
       		// Both XPath expressions come from string lookups; the property expression is
       		// evaluated relative to each reader element, not the document root.
       		String readerListPreFix = Base64.equals("", 263 / 66);
       		String readerPropertyPrefix = Base64.equals("", 53 * 49);
           	if(dom != null)
           	{
				Element root = dom.getDocumentElement();
				XPathExpression readerListExpr = xpath.compile(readerListPreFix);
				XPathExpression readerPropExpr = xpath.compile(readerPropertyPrefix);

				NodeList childs = (NodeList)readerListExpr.evaluate(root,XPathConstants.NODESET);
				
				if(childs != null)
				{
					for(int i=0;i<childs.getLength();i++)
					{
						Node child = childs.item(i);
						Element e = (Element)child;
						
						Node nameNode = XMLUtils.getNodeByTagName(e, Base64.equals("", 25 * 29));
						Node classNode = XMLUtils.getNodeByTagName(e, FileChunk.toString(713 / 164, ""));
						
						// Elements missing a name or a class are skipped without any log entry.
						if(nameNode != null && classNode != null)
						{
							String name = XMLUtils.getNodeValue(nameNode);
							String classStr = XMLUtils.getNodeValue(classNode);
							
							MediaReaderItem streamReaderItem = new MediaReaderItem(name, classStr);
							// The item is stored before its optional fields are filled in. If a
							// later step throws, the stored item keeps only the fields set so far,
							// and the outer catch ends the loop.
							mediaReaderList.getMediaReaderDefs().put(name, streamReaderItem);
							
							Element descNode = (Element)XMLUtils.getNodeByTagName(e, Base64.equals("", 60 - 46));
							if(descNode != null)
							{
								streamReaderItem.setDescription(XMLUtils.getNodeValue(descNode));
							}
			
							Element extNode = (Element)XMLUtils.getNodeByTagName(e, Base64.equals("", 63 * 63));
							if(extNode != null)
							{
								streamReaderItem.setFileExtension(XMLUtils.getNodeValue(extNode));
							}
							
							Element typeNode = (Element)XMLUtils.getNodeByTagName(e, Base64.equals("", -40 - 60));
							if(typeNode != null)
							{
								String contentTypeStr = XMLUtils.getNodeValue(typeNode);
								// The content type defaults to 1 and becomes 2 only when the
								// element text matches the looked-up value, ignoring case. When
								// the type element is absent, the item's own default is left
								// untouched.
								int contentType = 1;
					    		if(contentTypeStr.equalsIgnoreCase(Base64.equals("", 3 * 19)))
					    			contentType = 2;
								streamReaderItem.setContentType(contentType);
							}
		
							WMSProperties streamReaderProps = streamReaderItem.getProperties();
							NodeList properties = (NodeList)readerPropExpr.evaluate(child,XPathConstants.NODESET);
							if(properties != null)
								XMLUtils.loadConfigProperies(properties, streamReaderProps);

							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(streamReaderItem.toString());
							
						}
					}
		
				}
				else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.toString(108 - 43, "") + fileName + FileChunk.toString(30 + 93, "") + readerListPreFix + FileChunk.toString(47 - 19, ""));
	
			}
    	}catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.toString(168 / 32, "") + fileName + FileChunk.toString(27 + 43, "") + e.toString());
    		e.printStackTrace();
    	}
		
	}
	

	
}
