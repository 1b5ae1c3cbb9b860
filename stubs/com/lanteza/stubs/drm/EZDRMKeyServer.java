/*
 * Stand-in for the EZDRM key server: answers EZDRMUtils.keyRequest (GET with username and password) on
 * 127.0.0.1 with the account's key (content ID: the user name and any contentid parameter) as
 * "name: value" lines; a wrong user name or password gets 403.
 */
package com.lanteza.stubs.drm;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class EZDRMKeyServer extends DRMKeyServer
{
	private String username = null;
	private String password = null;
	private String licenseURL = null;

	public EZDRMKeyServer(String username, String password, String licenseURL)
	{
		this.username = username;
		this.password = password;
		this.licenseURL = licenseURL;
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				int pos = pair.indexOf('=');
				if (pos > 0)
					params.put(pair.substring(0, pos), URLDecoder.decode(pair.substring(pos+1), "UTF-8"));
			}
		}
		if (!username.equals(params.get("username")) || !password.equals(params.get("password")))
		{
			send(exchange, 403, new byte[0]);
			return;
		}
		String contentId = params.get("username")+"/"+(params.containsKey("contentid") ? params.get("contentid") : "");
		Key key = getKey(contentId);
		String guid = hex(key.keyId);
		guid = guid.substring(0, 8)+"-"+guid.substring(8, 12)+"-"+guid.substring(12, 16)+"-"+guid.substring(16, 20)+"-"+guid.substring(20);
		String body = "keyid: "+guid+"\n"
				+"contentkey: "+Base64.getEncoder().encodeToString(key.contentKey)+"\n"
				+"checksum: "+Base64.getEncoder().encodeToString(key.checksum)+"\n"
				+"licenseurl: "+licenseURL+"\n";
		send(exchange, 200, body.getBytes("UTF-8"));
	}
}
