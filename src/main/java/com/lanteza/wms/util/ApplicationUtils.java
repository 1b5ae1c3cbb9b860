/*
 * Reads an application's XML configuration into an IApplicationInstance and reports whether the
 * server's licence is in place. loadConfigFile parses the file with external entities turned off
 * and finds the application element. It then applies the sections in a fixed order: property
 * lists, trimmed string settings, integer settings that default to their current values, and
 * finally modules, each registered and instantiated. Any exception stops loading at that point and
 * is logged, and settings applied before it stay in effect.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationUtils
{
	/**
	 * An absolute path evaluated against the whole document. Every other XPath below is relative
	 * to the element it finds.
	 */
	public static final String APPLICATION_XPATH = "/Root/Application";

	/**
	 * The licence the server runs under is in place: a licence string with its signature. Without a
	 * licence this is false.
	 */
	public static boolean isGood()
	{
		try
		{
			Object licence = MediaStreamBase.sinfo.get("");
			Object signature = MediaStreamBase.sinfo.get("");
			return licence instanceof String && ((String)licence).length() > 0 && signature instanceof BigInteger && ((BigInteger)signature).signum() != 0;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Loads an application's configuration into one of its instances: properties, stream type, storage
	 * folders, access lists, DVR settings, timeouts and the modules, which are added to the instance.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String configPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug("ApplicationUtils.loadConfigFile: " + configPath);
		try
		{
			DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
			// With external general and parameter entities off, the parser neither fetches nor
			// expands outside content referenced from the file. If a parser does not support a
			// feature, setFeature throws, the outer catch logs it, and nothing is loaded.
			fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = fac.newDocumentBuilder();
			// parse treats configPath as a URI. A missing or malformed file throws and ends in the
			// catch.
			Document doc = builder.parse(configPath);
			if (doc == null)
				return;

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// NODE evaluation returns only the first match in document order, so any further
			// Application elements are ignored.
			Element root = (Element)xpath.compile(APPLICATION_XPATH).evaluate(doc, XPathConstants.NODE);
			if (root == null)
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error("ApplicationUtils.loadConfigFile: no application element: " + configPath);
				return;
			}

			// All property lists are filled before the modules are created below, so a module
			// constructed there already sees them.
			XMLUtils.loadConfigProperies(root, "Properties/Property", appInstance.getProperties());
			XMLUtils.loadConfigProperies(root, "Streams/Properties/Property", appInstance.getStreamProperties());
			XMLUtils.loadConfigProperies(root, "MediaCaster/Properties/Property", appInstance.getMediaCasterProperties());
			XMLUtils.loadConfigProperies(root, "MediaReader/Properties/Property", appInstance.getMediaReaderProperties());
			XMLUtils.loadConfigProperies(root, "MediaWriter/Properties/Property", appInstance.getMediaWriterProperties());
			XMLUtils.loadConfigProperies(root, "RTP/Properties/Property", appInstance.getRTPProperties());
			XMLUtils.loadConfigProperies(root, "LiveStreamPacketizer/Properties/Property", appInstance.getLiveStreamPacketizerProperties());
			XMLUtils.loadConfigProperies(root, "Transcoder/Properties/Property", appInstance.getTranscoderProperties());
			XMLUtils.loadConfigProperies(root, "HTTPStreamer/Properties/Property", appInstance.getHTTPStreamerProperties());
			XMLUtils.loadConfigProperies(root, "DVR/Properties/Property", appInstance.getDvrProperties());

			// Each setting is applied only when the lookup returns non-null, and the value is
			// trimmed first. Otherwise the instance keeps its current setting.
			String value = null;
			if ((value = XMLUtils.getXMLPropertyStr(xpath, "Streams/StreamType", root)) != null)
				appInstance.setStreamType(value.trim());
			if ((value = XMLUtils.getXMLPropertyStr(xpath, "Streams/StorageDir", root)) != null)
				appInstance.setStreamStorageDir(value.trim());
			if ((value = XMLUtils.getXMLPropertyStr(xpath, "Streams/KeyDir", root)) != null)
				appInstance.setStreamKeyDir(value.trim());
			if ((value = XMLUtils.getXMLPropertyStr(xpath, "Streams/LiveStreamPacketizers", root)) != null)
				appInstance.setLiveStreamPacketizerList(value.trim());
			if ((value = XMLUtils.getXMLPropertyStr(xpath, "Transcoder/LiveStreamTranscoder", root)) != null)
				appInstance.setLiveStreamTranscoderList(value.trim());
			if ((value = XMLUtils.getXMLPropertyStr(xpath, "HTTPStreamers", root)) != null)
				appInstance.setHTTPStreamerList(value.trim());
			if ((value = XMLUtils.getXMLPropertyStr(xpath, "DVR/Recorders", root)) != null)
				appInstance.setDvrRecorderList(value.trim());
			// The DVR settings go to the instance's DVR context rather than to the instance
			// itself.
			DvrApplicationContext dvrContext = appInstance.getDvrApplicationContext();
			if ((value = XMLUtils.getXMLPropertyStr(xpath, "DVR/StoreName", root)) != null)
				dvrContext.setStoreName(value.trim());
			if ((value = XMLUtils.getXMLPropertyStr(xpath, "DVR/StorageDir", root)) != null)
				dvrContext.setStorageDir(value.trim());
			if ((value = XMLUtils.getXMLPropertyStr(xpath, "DVR/ArchiveStrategy", root)) != null)
				dvrContext.setArchiveStrategy(value.trim());
			if ((value = XMLUtils.getXMLPropertyStr(xpath, "DVR/RepeaterChunkOriginUrl", root)) != null)
				dvrContext.setRepeaterChunkOriginUrl(value.trim());
			// The current value is passed as the default, so a missing or unusable element leaves
			// the window duration unchanged. The timeouts below follow the same pattern.
			dvrContext.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, "DVR/WindowDuration", root, dvrContext.getWindowDuration()));
			if ((value = XMLUtils.getXMLPropertyStr(xpath, "SharedObjects/StorageDir", root)) != null)
				appInstance.setRsoStorageDir(value.trim());
			if ((value = XMLUtils.getXMLPropertyStr(xpath, "Client/Access/StreamReadAccess", root)) != null)
				appInstance.setStreamReadAccess(value.trim());
			if ((value = XMLUtils.getXMLPropertyStr(xpath, "Client/Access/StreamWriteAccess", root)) != null)
				appInstance.setStreamWriteAccess(value.trim());
			if ((value = XMLUtils.getXMLPropertyStr(xpath, "Client/Access/SharedObjectReadAccess", root)) != null)
				appInstance.setSharedObjectReadAccess(value.trim());
			if ((value = XMLUtils.getXMLPropertyStr(xpath, "Client/Access/SharedObjectWriteAccess", root)) != null)
				appInstance.setSharedObjectWriteAccess(value.trim());
			if ((value = XMLUtils.getXMLPropertyStr(xpath, "RTP/Authentication/PublishMethod", root)) != null)
				appInstance.setRTPPublishAuthenticationMethod(value.trim());
			if ((value = XMLUtils.getXMLPropertyStr(xpath, "RTP/Authentication/PlayMethod", root)) != null)
				appInstance.setRTPPlayAuthenticationMethod(value.trim());

			appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, "ApplicationTimeout", root, appInstance.getApplicationTimeout()));
			appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, "PingTimeout", root, appInstance.getPingTimeout()));
			appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, "ValidationFrequency", root, appInstance.getValidationFrequency()));
			appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, "MaximumPendingWriteBytes", root, appInstance.getMaximumPendingWriteBytes()));
			appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, "MaximumSetBufferTime", root, appInstance.getMaximumSetBufferTime()));

			// Modules are processed in document order. A module missing its Name or Class element
			// is logged and skipped, and the rest still load.
			NodeList modules = (NodeList)xpath.compile("Modules/Module").evaluate(root, XPathConstants.NODESET);
			for(int i=0;i<modules.getLength();i++)
			{
				Element moduleElement = (Element)modules.item(i);
				Node nameNode = XMLUtils.getNodeByTagName(moduleElement, "Name");
				Node classNode = XMLUtils.getNodeByTagName(moduleElement, "Class");
				if (nameNode == null || classNode == null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error("ApplicationUtils.loadConfigFile: module without Name or Class: " + configPath);
					continue;
				}
				String name = XMLUtils.getNodeValue(nameNode).trim();
				String className = XMLUtils.getNodeValue(classNode).trim();
				ModuleItem moduleItem = new ModuleItem(name, className);
				Node descriptionNode = XMLUtils.getNodeByTagName(moduleElement, "Description");
				// The description is stored untrimmed, unlike the name and class.
				if (descriptionNode != null)
					moduleItem.setDescription(XMLUtils.getNodeValue(descriptionNode));
				// The item is listed before addModuleToApp runs, and the returned instance is
				// attached afterwards. If that call throws, the item stays listed without an
				// instance and no later modules are loaded.
				appInstance.getModuleList().getModuleItems().put(name, moduleItem);
				moduleItem.setInstance(ModuleUtils.addModuleToApp(appInstance, name, className));
			}
		}
		catch (Exception e)
		{
			// Only the exception's toString is logged, without a stack trace.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error("ApplicationUtils.loadConfigFile[" + configPath + "]: " + e.toString());
		}
	}
}
