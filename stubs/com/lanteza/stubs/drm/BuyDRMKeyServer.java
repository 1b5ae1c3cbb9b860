/*
 * Stand-in for the BuyDRM key server: answers the key requests BuyDRMUtils posts on 127.0.0.1; the
 * posted request names the content, and its key comes back as XML (key ID in hex, content key and
 * checksum in base64, license URL).
 */
package com.lanteza.stubs.drm;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Base64;

public class BuyDRMKeyServer extends DRMKeyServer
{
	private String licenseURL = null;

	public BuyDRMKeyServer(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		if (!"POST".equals(exchange.getRequestMethod()))
		{
			send(exchange, 200, new byte[0]);
			return;
		}
		Key key = getKey(readBody(exchange).trim());
		String body = "<KeyResponse><KeyId>"+hex(key.keyId)+"</KeyId>"
				+"<ContentKey>"+Base64.getEncoder().encodeToString(key.contentKey)+"</ContentKey>"
				+"<Checksum>"+Base64.getEncoder().encodeToString(key.checksum)+"</Checksum>"
				+"<LicenseURL>"+licenseURL+"</LicenseURL></KeyResponse>";
		send(exchange, 200, body.getBytes("UTF-8"));
	}
}
