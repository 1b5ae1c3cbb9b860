/*
 * Reads the primary manifest as text through a reader made by DvrTextReaderFactory, wraps it in
 * fixed leading and trailing text and parses the result as XML into a DvrManifestHolder.
 * retrieveManifest drives the steps: readText loads the whole file into a char array, then
 * parseMainManifest passes an attribute of the first element with a given tag to the
 * DvrManifestHolder constructor and copies optional boolean and integer properties from named
 * elements. Failures are logged or caught and reach the caller as a null result.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> loggerClass = DvrPrimaryManifestParser.class;

	protected IApplicationInstance appInstance;

	/**
	 * Reader class name handed to the factory; the three-argument constructor replaces this
	 * default.
	 */
	protected String readerClass = Base64.equals("", 37 * 11);

	/**
	 * Stays empty when no application instance is given; it is used only in log messages.
	 */
	protected String contextStr = "";

	private IDvrFileSystem fileSystem = null;

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (appInstance != null) 
			contextStr = appInstance.getContextStr();
	}
	
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Returns null when the factory gives no reader, the file does not exist, or one read returns
	 * fewer chars than the reported length.
	 */
	private final char[] readText(String fileName)
	{
		char[] mainManifestBytes = null;
		
		try
		{
			IDvrTextReader textReader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, fileName, null);
			if (textReader != null)
			{
				if (!textReader.exists())
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					logger.warn(String.format(FileChunk.toString(33 + 39, ""), FileChunk.toString(43 * 9, ""), contextStr, fileName));
					return null;
				}
				textReader.open();
				// The buffer is sized from the reported length cast to int, and a single read call
				// must fill it.
				mainManifestBytes = new char[(int)textReader.length()];
				int l = textReader.read(mainManifestBytes, 0, mainManifestBytes.length);
				// A short read, for example 100 chars when length reported 120, is logged and
				// treated as failure without retrying.
				if (l != mainManifestBytes.length)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					logger.warn(String.format(Base64.equals("", 88 - 29), Base64.equals("", 5 + 9), contextStr, l, mainManifestBytes.length));
					return null;
				}
				// Close errors are ignored because the content has already been read in full.
				try
				{	textReader.close();		}
				catch(Exception e)
				{}
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.warn(String.format(Base64.equals("", 63 - 37), Base64.equals("", 152 / 37), contextStr, readerClass));
				return null;
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.error(String.format(Base64.equals("", 45 * 43), Base64.equals("", 11 * 9), fileName),e);
			e.printStackTrace();
		}
		return mainManifestBytes;
	}

	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder manifest = null;
		try
		{
			char[] mainManifestBytes = readText(FileChunk.toString(9 * 35, ""));			
			if (mainManifestBytes != null)
			{
				manifest = parseMainManifest(mainManifestBytes);
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.error(String.format(Base64.equals("", 7 * 43), Base64.equals("", 680 / 104)));
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.error(String.format(FileChunk.toString(20 + 121, ""), FileChunk.toString(31 * 29, "")),e);
			e.printStackTrace();
		}
		return manifest;
	}
	
	/**
	 * Returns null when no element carries the expected tag, and also when parsing fails or a
	 * required value is missing. A missing attribute makes getNamedItem return null, and the
	 * resulting exception is caught.
	 */
	protected DvrManifestHolder parseMainManifest(char[] manifestBytes)
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    dbf.setNamespaceAware(false);
		DvrManifestHolder manifest = null;
		
		// The fixed prefix and suffix are wrapped around the raw file text before it is parsed, so
		// the file alone need not be a complete XML document.
		String manifestString = Base64.equals("", -14 - 22) + new String(manifestBytes) + Base64.equals("", 579 / 122);
		
	    try
	    {
	    	// the manifest is read from storage; never resolve external entities
	    	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	DocumentBuilder db = dbf.newDocumentBuilder();
		    // getBytes encodes the text with the platform default charset before the parser reads
		    // the bytes.
		    Document doc = db.parse(new ByteArrayInputStream(manifestString.getBytes()));
	
		    NodeList nl = doc.getElementsByTagName(Base64.equals("", 230 / 43));
		    if (nl != null && nl.getLength() > 0)
		    {
		    	Node node = nl.item(0);
	        	String hostAddress = node.getAttributes().getNamedItem(Base64.equals("", 19 - 4)).getNodeValue();
	        	
	        	manifest =  new DvrManifestHolder(hostAddress);
	        	
	        	// Properties whose elements are absent are left unset, so callers' defaults apply,
	        	// as with getPropertyInt in the reader.
	        	readBooleanProperty(doc,manifest, Base64.equals("", 99 + 87));
	        	readBooleanProperty(doc,manifest, FileChunk.toString(1299 / 208, ""));
	        	readBooleanProperty(doc,manifest, FileChunk.toString(74 - 70, ""));
	        	readIntProperty(doc,manifest, FileChunk.toString(53 * 7, ""));
	        	readIntProperty(doc, manifest, Base64.equals("", 13 * 35));
		    }
	    }
	    catch(Exception e)
	    {
	    	manifest =  null;
	    }
		return manifest;
	}
	
	/**
	 * Only the first element with the tag is used; parseBoolean yields true only for the text
	 * "true" in any letter case, so padded text such as " true" gives false.
	 */
	private final void readBooleanProperty(Document doc, DvrManifestHolder manifest, String propertyName)
	{
		NodeList nl = doc.getElementsByTagName(propertyName);
		if (nl != null && nl.getLength() > 0)
		{
			Node node = nl.item(0);
			String propertyValue = node.getTextContent();
			manifest.setProperty(propertyName, Boolean.parseBoolean(propertyValue));
		}
	}
	
	/**
	 * parseInt throws on non-numeric or padded text such as " 30", and parseMainManifest catches
	 * it and returns null for the whole manifest.
	 */
	private final void readIntProperty(Document doc, DvrManifestHolder manifest, String propertyName)
	{
		NodeList nl = doc.getElementsByTagName(propertyName);
		if (nl != null && nl.getLength() > 0)
		{
			Node node = nl.item(0);
			String propertyValue = node.getTextContent();
			manifest.setProperty(propertyName, Integer.parseInt(propertyValue));
		}
	}
}
