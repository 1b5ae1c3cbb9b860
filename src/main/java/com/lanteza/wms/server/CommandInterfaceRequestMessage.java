/*
 * Splits one request line into a URL-decoded command name and a map of URL-decoded query
 * parameters. It also keeps the session the request came on, so a command can reach the
 * connection.
 */
package com.lanteza.wms.server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * A request to the command interface. Its first line is either an HTTP request line
 * ("GET /command?name=value&amp;... HTTP/1.0") or the bare "command?name=value&amp;..." (or
 * "command name=value ..."). The command is the path without its leading slash.
 */
public class CommandInterfaceRequestMessage
{
	private String command = "";
	private Map<String, String> queryParams = new HashMap<String, String>();
	private IoSession ioSession = null;

	public CommandInterfaceRequestMessage(String requestLine, IoSession ioSession)
	{
		this.ioSession = ioSession;
		parse(requestLine == null ? "" : requestLine.trim());
	}

	private final void parse(String line)
	{
		String target = line;
		// Three forms, e.g. "GET /stats?app=live HTTP/1.0" takes the second token, "stats app=live
		// vhost=x" becomes "stats?app=live&vhost=x", and "stats?app=live" or a single token is
		// used whole. The space form applies only when the line holds no "?" at all.
		String[] parts = line.split("\\s+");
		if (parts.length >= 2 && parts[parts.length-1].toUpperCase().startsWith("HTTP/"))
			target = parts[1];
		else if (parts.length >= 2 && target.indexOf('?') < 0)
		{
			target = parts[0];
			StringBuffer query = new StringBuffer();
			for(int i=1;i<parts.length;i++)
			{
				if (query.length() > 0)
					query.append('&');
				query.append(parts[i]);
			}
			target += "?" + query;
		}

		int idxQM = target.indexOf('?');
		String path = idxQM < 0 ? target : target.substring(0, idxQM);
		// Every leading slash is removed, so "/stats" and "//stats" both give the command "stats".
		while (path.startsWith("/"))
			path = path.substring(1);
		command = decode(path);

		if (idxQM >= 0)
		{
			String[] params = target.substring(idxQM+1).split("&");
			for(int i=0;i<params.length;i++)
			{
				// Empty pieces from "&&" or a trailing "&" are skipped. A name without "=" maps to
				// "", and a repeated name keeps its last value.
				if (params[i].length() == 0)
					continue;
				int idxEq = params[i].indexOf('=');
				String name = decode(idxEq < 0 ? params[i] : params[i].substring(0, idxEq));
				String value = idxEq < 0 ? "" : decode(params[i].substring(idxEq+1));
				queryParams.put(name, value);
			}
		}
	}

	/**
	 * URLDecoder turns "+" into a space and %XX escapes into UTF-8 text; a malformed escape such
	 * as "%zz" leaves the text undecoded instead of failing the request.
	 */
	private static String decode(String value)
	{
		try
		{
			return URLDecoder.decode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
		catch (IllegalArgumentException e)
		{
			return value;
		}
	}

	public String getCommand()
	{
		return command;
	}

	public String getQueryParam(String name)
	{
		return queryParams.get(name);
	}

	public IoSession getIoSession()
	{
		return ioSession;
	}
}
