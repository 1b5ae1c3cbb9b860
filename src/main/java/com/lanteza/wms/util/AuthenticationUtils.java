/*
 * Authentication helpers that create a username/password provider by class name, split
 * authenticate header values into a map, and load a virtual host's authentication methods from
 * XML. Provider creation and config loading log their failures instead of throwing: the first
 * returns null, and the second keeps whatever methods were added before the error.
 */
package com.lanteza.wms.util;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthenticationUtils
{
	public static final String METHODS_XPATH = "/Root/Authentication/Methods/Method";

	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
	{
		try
		{
			// newInstance needs an accessible no-argument constructor. A missing class, a failing
			// constructor, or a class that does not implement the interface (a ClassCastException
			// from the cast) all end in the catch and return null.
			Class<?> providerClass = Class.forName(className);
			return (IAuthenticateUsernamePasswordProvider)providerClass.newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error("AuthenticationUtils.createUsernamePasswordProvider[" + className + "]: " + e.toString());
		}
		return null;
	}

	/**
	 * Splits the value of an authenticate header (key=value pairs separated by commas, values may be
	 * quoted) into a map of unquoted values.
	 */
	public static Map<String, String> parseAuthenticationValues(String values)
	{
		Map<String, String> ret = new HashMap<String, String>();
		if (values == null)
			return ret;

		String pragmas[] = HTTPUtils.splitPragmas(values.trim());
		if (pragmas == null)
			return ret;
		for(int i=0;i<pragmas.length;i++)
		{
			String pragma = pragmas[i].trim();
			int pos = pragma.indexOf('=');
			// Skips entries with no '=' and entries with an empty key, such as "=x".
			if (pos <= 0)
				continue;
			String key = pragma.substring(0, pos).trim();
			String value = pragma.substring(pos + 1).trim();
			// Quotes are removed only when the value both starts and ends with one: "\"abc\""
			// becomes abc, while "\"abc" stays as it is. A lone quote character has length 1 and
			// is kept.
			if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length()-1) == '"')
				value = value.substring(1, value.length()-1);
			// A repeated key overwrites the earlier value in the HashMap.
			ret.put(key, value);
		}
		return ret;
	}

	/**
	 * Loads the authentication methods (name, description, class, properties) of a virtual host.
	 */
	public static void loadConfigFile(IVHost vhost, String configPath)
	{
		WMSLoggerFactory.getLogger(AuthenticationUtils.class).debug("AuthenticationUtils.loadConfigFile: " + configPath);
		try
		{
			DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
			fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = fac.newDocumentBuilder();
			Document doc = builder.parse(configPath);
			if (doc == null)
				return;

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList methods = (NodeList)xpath.compile(METHODS_XPATH).evaluate(doc, XPathConstants.NODESET);
			// Methods are added in document order. One missing its Name or Class is skipped with a
			// warning, and loading goes on.
			for(int i=0;i<methods.getLength();i++)
			{
				Element methodElement = (Element)methods.item(i);
				Node nameNode = XMLUtils.getNodeByTagName(methodElement, "Name");
				Node classNode = XMLUtils.getNodeByTagName(methodElement, "Class");
				if (nameNode == null || classNode == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn("AuthenticationUtils.loadConfigFile: method without Name or Class: " + configPath);
					continue;
				}

				AuthenticationItem item = new AuthenticationItem(XMLUtils.getNodeValue(nameNode).trim(), XMLUtils.getNodeValue(classNode).trim());
				Node descriptionNode = XMLUtils.getNodeByTagName(methodElement, "Description");
				if (descriptionNode != null)
					item.setDescription(XMLUtils.getNodeValue(descriptionNode));

				// The path is relative to this method element, so each item gets only its own
				// properties.
				NodeList properties = (NodeList)xpath.compile("Properties/Property").evaluate(methodElement, XPathConstants.NODESET);
				if (properties != null)
					XMLUtils.loadConfigProperies(properties, item.getProperties());

				// The item is added only after its description and properties are set.
				vhost.getAuthenticationList().addAuthenticationItem(item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error("AuthenticationUtils.loadConfigFile[" + configPath + "]: " + e.toString());
		}
	}
}
