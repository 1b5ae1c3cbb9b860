/*
 * Stand-in for the Verimatrix key server: on 127.0.0.1 a GET of a key position (its path and query name
 * the resource, user and position) returns the 16 key bytes with the server's base URL in the Location
 * header; ping, create (PUT/POST) and delete answer 200.
 */
package com.lanteza.stubs.drm;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public class VerimatrixKeyServer extends DRMKeyServer
{
	public void handle(HttpExchange exchange) throws IOException
	{
		readBody(exchange);
		if (!"GET".equals(exchange.getRequestMethod()) || "/".equals(exchange.getRequestURI().toString()))
		{
			send(exchange, 200, new byte[0]);
			return;
		}
		Key key = getKey(exchange.getRequestURI().toString());
		exchange.getResponseHeaders().add("Location", getBaseURL());
		send(exchange, 200, key.contentKey);
	}
}
