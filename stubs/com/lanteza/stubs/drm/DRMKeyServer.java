/*
 * Stand-in for the DRM key servers (BuyDRM, EZDRM, Verimatrix): the shared part of their small
 * replacements. An HTTP server on 127.0.0.1 (a free port) that makes a key the first time a content
 * ID is asked for and hands the same key out for that content ID afterwards.
 */
package com.lanteza.stubs.drm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class DRMKeyServer implements HttpHandler
{
	public static class Key
	{
		public byte[] keyId = new byte[16];
		public byte[] contentKey = new byte[16];
		public byte[] checksum = new byte[8];
	}

	private HttpServer server = null;
	private SecureRandom random = new SecureRandom();
	private Map<String, Key> keys = new HashMap<String, Key>();

	public void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop()
	{
		if (server != null)
			server.stop(0);
	}

	public String getBaseURL()
	{
		return "http://127.0.0.1:"+server.getAddress().getPort()+"/";
	}

	/**
	 * The content ID's key, made on first request: random key ID and content key, checksum the first 8
	 * bytes of the key ID encrypted with the content key.
	 */
	public synchronized Key getKey(String contentId)
	{
		Key key = keys.get(contentId);
		if (key == null)
		{
			key = new Key();
			random.nextBytes(key.keyId);
			random.nextBytes(key.contentKey);
			try
			{
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.contentKey, "AES"));
				System.arraycopy(cipher.doFinal(key.keyId), 0, key.checksum, 0, 8);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			keys.put(contentId, key);
		}
		return key;
	}

	public synchronized int getKeyCount()
	{
		return keys.size();
	}

	protected static String readBody(HttpExchange exchange) throws IOException
	{
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return new String(out.toByteArray(), "UTF-8");
	}

	protected static void send(HttpExchange exchange, int code, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	protected static String hex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}
}
