package com.lanteza.wms.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerAdapterDvrChunkStreamer;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerAdapterSanJoseStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class HTTPStreamerServiceTest
{
	private static IoSession session(final RtmpSessionInfo info)
	{
		return (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[]{IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				if (m.getName().equals("getAttribute"))
					return info;
				Class<?> r = m.getReturnType();
				if (r == boolean.class)
					return Boolean.FALSE;
				if (r == int.class)
					return 0;
				if (r == long.class)
					return 0L;
				return null;
			}
		});
	}

	private static RtmpResponseMessage send(VHost vhost, HostPort hostPort, String uri)
	{
		byte[] header = ("GET " + uri + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes();
		ByteBuffer body = ByteBuffer.allocate(header.length);
		body.put(header);
		body.flip();
		RtmpSessionInfo info = new RtmpSessionInfo(false, "test");
		RtmpRequestMessage request = new RtmpRequestMessage(info, vhost.getName(), 37, false);
		request.setBody(body);
		request.setHeaderLength(header.length);
		request.setContentLength(0);
		request.setPath(uri.substring(1));
		request.setVHost(vhost);
		request.setHostPort(hostPort);
		IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, uri.substring(1));
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		System.out.println("adapter " + adapter);
		adapter.service(session(info), request, response);
		System.out.println(uri + " -> " + response.getResponseCode() + " " + response.getBodyLength() + " " + response.getHeaders());
		return response;
	}

	static class TestVHost extends VHost
	{
		TestVHost() { super("fhttp"); }
		public boolean applicationExists(String name) { return true; }
	}

	private static HostPort add(VHost vhost, HTTPStreamerAdapterBase adapter, String name, String filter, String ctx)
	{
		HTTPStreamerItem item = new HTTPStreamerItem(name, adapter.getClass().getName());
		item.setRequestFilter(filter);
		item.setApplicationContextClass(ctx);
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(name, item);
		adapter.setHTTPStreamerItem(item);
		adapter.setVHost(vhost);
		adapter.setID(name);
		adapter.init();
		vhost.putHTTPStreamerAdapter(name, adapter);
		HostPort hostPort = new HostPort();
		hostPort.addHTTPStreamerAdapterID(name);
		return hostPort;
	}

	@Test
	public void explore()
	{
		new Server();
		org.apache.log4j.BasicConfigurator.configure();
		VHost vhost = new TestVHost();
		IApplicationInstance appInstance = vhost.getApplication("H").getAppInstance("T");
		appInstance.setHTTPStreamerList("csmd");
		System.out.println("contains " + appInstance.containsHTTPStreamer("c"));
		send(vhost, add(vhost, new HTTPStreamerAdapterCupertinoStreamer(), "c", "*.m3u8", "com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer"), "/live/_definst_/myStream/playlist.m3u8");
		send(vhost, add(vhost, new HTTPStreamerAdapterSanJoseStreamer(), "s", "*.f4m", "com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer"), "/live/_definst_/myStream/manifest.f4m");
		send(vhost, add(vhost, new HTTPStreamerAdapterSmoothStreamer(), "m", "*Manifest", "com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer"), "/live/_definst_/myStream/Manifest");
		send(vhost, add(vhost, new HTTPStreamerAdapterDvrChunkStreamer(), "d", "*.dvrchunk", "com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer"), "/live/_definst_/myStream/manifest.dvrchunk");
	}
}
