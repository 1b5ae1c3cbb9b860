/*
 * Reads configuration values out of DOM trees through XPath, with typed getters that fall back to
 * a default when a path is missing, empty or unparsable. The string getter is the base that the
 * int and boolean getters call before converting. loadConfigProperies turns a node set of property
 * elements into entries on a WMSProperties, and typedValue converts each value to Boolean,
 * Integer, Long, Double, Float or String according to an optional type element.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	// the first child element with this tag name
	public static Node getNodeByTagName(Node parent, String name)
	{
		if (parent == null)
			return null;
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			// Only direct children are searched, not deeper descendants, and the first match in
			// document order wins.
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
				return child;
		}
		return null;
	}

	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		// getTextContent joins the text of all descendants, so an element with children yields
		// their combined text; surrounding whitespace is trimmed.
		String value = node.getTextContent();
		return value == null ? null : value.trim();
	}

	public static boolean getXMLPropertyExists(XPath xpath, String path, Element root)
	{
		try
		{
			// An XPath error is reported as the property not existing rather than thrown.
			return xpath.evaluate(path, root, XPathConstants.NODE) != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static String getXMLPropertyStr(XPath xpath, String path, Element root)
	{
		return getXMLPropertyStr(xpath, path, root, null);
	}

	public static String getXMLPropertyStr(XPath xpath, String path, Element root, String defaultValue)
	{
		try
		{
			Node node = (Node)xpath.evaluate(path, root, XPathConstants.NODE);
			if (node != null)
				return getNodeValue(node);
		}
		catch (Exception e)
		{
			// Evaluation errors are logged at debug level and the default is returned, the same as
			// for a missing node.
			WMSLoggerFactory.getLogger(XMLUtils.class).debug(path + ": " + e.toString());
		}
		return defaultValue;
	}

	public static int getXMLPropertyInt(XPath xpath, String path, Element root, int defaultValue)
	{
		String value = getXMLPropertyStr(xpath, path, root, null);
		// An element that is present but empty is treated like a missing one and yields the
		// default.
		if (value == null || value.length() == 0)
			return defaultValue;
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static boolean getXMLPropertyBool(XPath xpath, String path, Element root, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, path, root, null);
		if (value == null || value.length() == 0)
			return defaultValue;
		// Any text other than a case-insensitive true, such as yes or 1, gives false rather than
		// the default.
		return Boolean.valueOf(value).booleanValue();
	}

	public static void loadConfigProperies(Element root, String path, WMSProperties props)
	{
		try
		{
			XPath xpath = newXPathFactory().newXPath();
			// An invalid expression is logged at error level and no property is loaded.
			NodeList nodes = (NodeList)xpath.evaluate(path, root, XPathConstants.NODESET);
			if (nodes != null)
				loadConfigProperies(nodes, props);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(path + ": " + e.toString());
		}
	}

	// each property element holds, in order, its name, its value and optionally its type
	public static void loadConfigProperies(NodeList nodes, WMSProperties props)
	{
		for (int i = 0; i < nodes.getLength(); i++)
		{
			String[] fields = new String[3];
			int count = 0;
			NodeList children = nodes.item(i).getChildNodes();
			// Only element children count, so whitespace text between them is skipped, and any
			// elements past the third are ignored.
			for (int j = 0; j < children.getLength() && count < fields.length; j++)
			{
				Node child = children.item(j);
				if (child.getNodeType() == Node.ELEMENT_NODE)
					fields[count++] = getNodeValue(child);
			}
			// A property element without a non-empty first child has no name and is skipped.
			if (fields[0] == null || fields[0].length() == 0)
				continue;
			// A missing value element becomes the empty string before typing. Example: children
			// timeout, 30 and integer store the Integer 30 under timeout.
			props.setProperty(fields[0], typedValue(fields[1] == null ? "" : fields[1], fields[2]));
		}
	}

	private static Object typedValue(String value, String type)
	{
		try
		{
			// Type names match the simple class names ignoring case. A missing type, or a name not
			// listed here, keeps the value as a String.
			if (type == null || type.equalsIgnoreCase(String.class.getSimpleName()))
				return value;
			if (type.equalsIgnoreCase(Boolean.class.getSimpleName()))
				return Boolean.valueOf(value);
			if (type.equalsIgnoreCase(Integer.class.getSimpleName()))
				return Integer.valueOf(value);
			if (type.equalsIgnoreCase(Long.class.getSimpleName()))
				return Long.valueOf(value);
			if (type.equalsIgnoreCase(Double.class.getSimpleName()))
				return Double.valueOf(value);
			if (type.equalsIgnoreCase(Float.class.getSimpleName()))
				return Float.valueOf(value);
		}
		catch (NumberFormatException e)
		{
			// A value that does not parse for its numeric type is logged and returned as the raw
			// string, so the property holds a String where a number was declared.
			WMSLoggerFactory.getLogger(XMLUtils.class).warn(value + ": " + e.toString());
		}
		return value;
	}
}
