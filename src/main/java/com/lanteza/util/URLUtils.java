/*
 * URL string helpers: form-encoding a value as UTF-8, appending a query string with ? or & as
 * needed, and turning a file path into a file: URL. Each helper returns its input when it fails.
 */
package com.lanteza.util;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class URLUtils
{
	public static String encodeValue(String value)
	{
		if (value == null)
			return "";
		try
		{
			return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
		}
		catch (Exception e)
		{
			return value;
		}
	}

	public static String appendParamsToUrl(String url, String params)
	{
		if (params == null || params.length() == 0)
			return url;
		return url + (url.indexOf('?') >= 0 ? '&' : '?') + params;
	}

	public static String pathToFileURL(String path)
	{
		try
		{
			return new File(path).toURI().toURL().toString();
		}
		catch (Exception e)
		{
			return path;
		}
	}
}
