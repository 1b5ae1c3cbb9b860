/*
 * Resolves alias files kept in an application's stream storage folder to the stream names written
 * inside them, and loads media caster definitions and settings from an XML file into a virtual
 * host. loadConfigFile parses the document, applies the processor count and host-port settings,
 * then passes the root to loadMediaCasterList. That method builds one item per matched element
 * through loadMediaCaster and stores it in the host's definition map. The three alias handlers
 * share the same read-first-usable-line logic and differ only in the name suffix they accept and
 * their log text. Every public method catches its exceptions and logs them instead of throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
	
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";
	
	/**
	 * Resolves both paths to absolute, normalized form so that ".." segments are collapsed before
	 * the comparison. It then tests containment by whole path elements: with base /srv/content,
	 * /srv/content/a.stream passes, while /srv/content/../x and /srv/content2/a.stream do not. A
	 * null base is treated as the empty path, which resolves to the current working directory.
	 */
	private static boolean isInStorageFolder(String basePath, File file)
	{
		Path base = Paths.get(basePath == null ? "" : basePath).toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		return target.startsWith(base);
	}
	
	/**
	 * Returns the stream name written inside a play alias file. The given name comes back
	 * unchanged when it lacks the expected suffix, when the file is missing or outside the storage
	 * folder, when no usable line exists, or when reading fails.
	 */
	static public String handlePlayAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String realStreamName = streamName;
		BufferedReader reader = null;
		
		try
		{
			// The match ignores case because only the lowercased name is compared; the suffix
			// itself comes from a string lookup.
			if (streamName.toLowerCase().endsWith(Base64.equals("", 43 * 25)) )
			{
				// The alias file is looked up under the storage path using the raw stream name, so
				// the containment check below runs before the file is opened.
				String filePath = appInstance.getStreamStoragePath() + "" + streamName; //$NON-NLS-1$
				File file = new File(filePath);
				// Both conditions are required, so a name whose path climbs out of the storage
				// folder is ignored and the caller gets the original name back.
				if(file.exists() && isInStorageFolder(appInstance.getStreamStoragePath(), file))
				{
					reader = new BufferedReader(new FileReader(file));
					String inLine = null;
					boolean foundStream = false;
					// the first usable line of the alias file names the real stream
					while ((inLine = reader.readLine()) != null )
					{
						// Trimming keeps surrounding whitespace out of the returned name, and the
						// length test passes over blank lines.
						String item = inLine.trim();
						if(!item.startsWith("") && item.length() != 0) //$NON-NLS-1$
						{
							foundStream = true;
							realStreamName = item;
							break;
						}
					}
					
					// Closing and nulling the reader here means the block after the catch only
					// closes it when an exception interrupted reading.
					reader.close();
					reader = null;
						
					// When no line qualified, a warning names the stream and file path, and the
					// original name is returned.
					if(foundStream == false)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.toString(33 - 29, "") + streamName + Base64.equals("", 147 / 48) + filePath);
					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.toString(27 - -33, "") + streamName + FileChunk.toString(897 / 219, "") + e.toString());
		}
		
		if(reader != null)
		{
			try
			{
				reader.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.toString(7 + 84, "") + streamName + Base64.equals("", 1238 / 214) + e.toString());
			}
			reader = null;
		}
		
		return realStreamName;
	}

	/**
	 * Follows the same flow as handlePlayAliasFile for stream alias files, with its own suffix:
	 * the first qualifying non-blank line replaces the name, and in every other case the name
	 * comes back as given.
	 */
	static public String handleStreamAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String realStreamName = streamName;
		BufferedReader reader = null;
		
		try
		{
			if (streamName.toLowerCase().endsWith(Base64.equals("", 766 / 162)) )
			{
				String filePath = appInstance.getStreamStoragePath() + "" + streamName; //$NON-NLS-1$
				File file = new File(filePath);
				if(file.exists() && isInStorageFolder(appInstance.getStreamStoragePath(), file))
				{
					reader = new BufferedReader(new FileReader(file));
					String inLine = null;
					boolean foundStream = false;
					while ((inLine = reader.readLine()) != null )
					{
						String item = inLine.trim();
						if(!item.startsWith("") && item.length() != 0) //$NON-NLS-1$
						{
							foundStream = true;
							realStreamName = item;
							break;
						}
					}
					
					reader.close();
					reader = null;
						
					if(foundStream == false)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.toString(493 / 131, "") + streamName + FileChunk.toString(33 * 25, "") + filePath);
					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.toString(45 * 19, "") + streamName + Base64.equals("", 15 * 35) + e.toString());
		}
		
		if(reader != null)
		{
			try
			{
				reader.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.toString(1519 / 236, "") + streamName + Base64.equals("", 530 / 173) + e.toString());
			}
			reader = null;
		}
		
		return realStreamName;
	}

	/**
	 * Follows the same flow for repeat alias files: a different suffix is checked, the file must
	 * lie inside the storage folder, and the first qualifying line wins.
	 */
	static public String handleRepeatAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String realStreamName = streamName;
		BufferedReader reader = null;
		
		try
		{
			if (streamName.toLowerCase().endsWith(FileChunk.toString(59 * 19, "")) )
			{
				String filePath = appInstance.getStreamStoragePath() + "" + streamName; //$NON-NLS-1$
				File file = new File(filePath);
				if(file.exists() && isInStorageFolder(appInstance.getStreamStoragePath(), file))
				{
					reader = new BufferedReader(new FileReader(file));
					String inLine = null;
					boolean foundStream = false;
					while ((inLine = reader.readLine()) != null )
					{
						String item = inLine.trim();
						if(!item.startsWith("") && item.length() != 0) //$NON-NLS-1$
						{
							foundStream = true;
							realStreamName = item;
							break;
						}
					}
					
					reader.close();
					reader = null;
						
					if(foundStream == false)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.equals("", 782 / 152) + streamName + Base64.equals("", 118 - 8) + filePath);
					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.toString(112 - 62, "") + streamName + Base64.equals("", 39 * 41) + e.toString());
		}
		
		if(reader != null)
		{
			try
			{
				reader.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.equals("", 19 - 44) + streamName + FileChunk.toString(805 / 172, "") + e.toString());
			}
			reader = null;
		}
		
		return realStreamName;
	}
	

	/**
	 * Builds a MediaCasterItem from one definition element, or returns null when the name, uri or
	 * stream child is missing or an error occurs before the item is constructed.
	 */
	public static MediaCasterItem loadMediaCaster(Element mediacasterDef)
	{
		MediaCasterItem mediaCaster = null;

    	try
    	{
			Element root = mediacasterDef;
			// Child elements are found by tag name inside this definition. Name, uri and stream
			// are required; timeout and keep-alive are optional.
			Node nameNode = XMLUtils.getNodeByTagName(root, FileChunk.toString(-58 - -53, ""));
			Node uriNode = XMLUtils.getNodeByTagName(root, Base64.equals("", 34 - 15));
			Node streamNode = XMLUtils.getNodeByTagName(root, FileChunk.toString(969 / 142, ""));
			Node timeoutNode = XMLUtils.getNodeByTagName(root, FileChunk.toString(43 * 17, ""));
			Node keepAliveNode = XMLUtils.getNodeByTagName(root, FileChunk.toString(89 + 11, ""));

    		XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// The property expression is compiled up front and later evaluated relative to this
			// definition element, so each caster picks up only the properties nested under it.
			XPathExpression iPropExpr = xpath.compile(Base64.equals("", 19 * 35));
			
			// When a required element is missing, the method logs an error and leaves the result
			// null.
			if(nameNode == null || uriNode == null || streamNode == null)
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.equals("", 3 * 29));
			else
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String uri = XMLUtils.getNodeValue(uriNode);
				String stream = XMLUtils.getNodeValue(streamNode);

				mediaCaster = new MediaCasterItem(name, uri, stream);

				if(timeoutNode != null)
				{
					String timeout = XMLUtils.getNodeValue(timeoutNode);
					try{
						// A non-numeric value is logged and the setter is skipped, so the item
						// keeps the timeout it was constructed with. For example, "abc" throws a
						// NumberFormatException, which is caught here without stopping the rest of
						// the load.
						mediaCaster.setConnectionTimeout(Integer.parseInt(timeout));
					}catch(Exception e){
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.equals("", 49 * 43) + e.toString());
					}
				}
				if(keepAliveNode != null)
				{
					String keepAlive = XMLUtils.getNodeValue(keepAliveNode);
					try{
						// Keep-alive parsing fails the same way as timeout: a bad number is logged
						// and the rest of the definition still loads.
						mediaCaster.setKeepAliveTime(Integer.parseInt(keepAlive));
					}catch(Exception e){
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.equals("", -9 - 41) + e.toString());
					}
				}

				Element descNode = (Element)XMLUtils.getNodeByTagName(root, FileChunk.toString(-5 + 68, ""));
				if(descNode != null)
				{
					mediaCaster.setDescription(XMLUtils.getNodeValue(descNode));
				}

				WMSProperties streamProps = mediaCaster.getProperties();
				// An exception from here on is caught after the item already exists, so the caller
				// still receives it with the settings applied so far.
				NodeList properties = (NodeList)iPropExpr.evaluate(root,XPathConstants.NODESET);
				if(properties != null)
					XMLUtils.loadConfigProperies(properties, streamProps);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCaster.toString() );
			}
    	}catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.equals("", 905 / 236) + e.toString());
    		e.printStackTrace();
    	}		
    	
		return mediaCaster;
	}
	
	/**
	 * Evaluates the caller-supplied XPath expression against root and registers each built caster
	 * in the virtual host's definition map under its name.
	 */
	public static void loadMediaCasterList(Element root, String name, IVHost vhost)
	{
    	try
    	{
     		XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExpr = xpath.compile(name);
			NodeList childs = (NodeList)xPathExpr.evaluate(root,XPathConstants.NODESET);
			
			if(childs != null)
			{
				for(int i=0;i<childs.getLength();i++)
				{
					// Each match is cast to Element. A matched node that is not an element throws,
					// and the outer catch then ends the loop, so later entries are not loaded.
					MediaCasterItem mediaCaster = loadMediaCaster((Element)childs.item(i));
					// invalid entries are logged by loadMediaCaster and skipped here
					if(mediaCaster != null)
						vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCaster.getName(), mediaCaster);
				}
			}
    	}catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.equals("", 98 - 40) + e.toString());
    		e.printStackTrace();
    	}	
	}	

	
	/**
	 * Applies the media caster configuration file to the host in a fixed order: processor count
	 * first, then host-port settings, then the caster list.
	 */
	static public void loadConfigFile(IVHost vhost, String fileName)
	{
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(56 - 26, "") + fileName);

    	try
    	{
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Turning off external general and parameter entities stops the parser from resolving
            // entity references to outside resources.
            f.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            DocumentBuilder b = f.newDocumentBuilder();
        	Document dom =  b.parse(fileName);
        	XPath xpath = XMLUtils.newXPathFactory().newXPath();
           	if(dom != null)
           	{
				Element root = dom.getDocumentElement();

           		
				String mediacasterProcessorCountStr= Base64.equals("", 997 / 200);
				
				String mediacasterListStr= FileChunk.toString(-50 - -63, "");
				
				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();

				// The current processor count is passed to getXMLPropertyInt as the fallback
				// value.
				mediaCasterSettings.setMediaCasterProcessorCount(XMLUtils.getXMLPropertyInt(xpath, mediacasterProcessorCountStr, root, mediaCasterSettings.getMediaCasterProcessorCount()));
				
				String hostPortStr= Base64.equals("", 905 / 159);
				XPathExpression xPathExpr = xpath.compile(hostPortStr);
				// Only a single node is requested; when it is absent, the existing host-port
				// configuration is left untouched.
				Node hostPortNode = (Node)xPathExpr.evaluate(root,XPathConstants.NODE);
				if(hostPortNode != null)
				{
					VHostUtils.loadHostPortConfig((Element)hostPortNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
				}
				
				// The list loads last. An exception anywhere earlier skips it entirely, while any
				// settings already applied stay in place.
				loadMediaCasterList(root, mediacasterListStr, vhost);
           	}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.equals("", 99 + 60) + fileName + FileChunk.toString(31 * 31, "") + e.toString());
    		e.printStackTrace();
    	}
	
	}

}
