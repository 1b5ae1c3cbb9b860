package com.lanteza.wms.httpstreamer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class LivePacketizerExploreTest
{
	static IMediaStream stream(final IApplicationInstance appInstance)
	{
		return (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[]{IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				String n = m.getName();
				if (n.equals("getPublishVideoCodecId")) return 7;
				if (n.equals("getPublishAudioCodecId")) return -1;
				if (n.equals("getStreams")) return appInstance.getStreams();
				if (n.equals("getName")) return "myStream";
				if (n.equals("getContextStr")) return "live/_definst_/myStream";
				Class<?> r = m.getReturnType();
				if (r == boolean.class) return Boolean.FALSE;
				if (r == int.class) return 0;
				if (r == long.class) return 0L;
				if (r == double.class) return 0.0;
				return null;
			}
		});
	}

	static AMFPacket video(long tc, boolean key, boolean config)
	{
		byte[] d;
		if (config)
			d = new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xc0, 0x1e, (byte)0xff, (byte)0xe1, 0, 8, 0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x01, 0x41, (byte)0xfb, 1, 0, 4, 0x68, (byte)0xce, 0x3c, (byte)0x80};
		else
			d = new byte[]{(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 5, (byte)(key ? 0x65 : 0x41), (byte)0x88, (byte)0x84, 0, 0x33};
		AMFPacket p = new AMFPacket(9, 1, d.length);
		p.addData(d);
		p.setAbsTimecode(tc);
		return p;
	}

	void feed(LiveStreamPacketizerBase pk, IMediaStream s)
	{
		pk.internalStartStream(s);
		pk.internalHandlePacket(s, video(0, false, true));
		for (long t = 0; t < 40000; t += 500)
			pk.internalHandlePacket(s, video(t, t % 2000 == 0, false));
	}

	@Test
	public void explore() throws Exception
	{
		org.apache.log4j.BasicConfigurator.configure();
		new Server();
		VHost vhost = new VHost("fpk");
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		IMediaStream s = stream(appInstance);

		LiveStreamPacketizerItem item = new LiveStreamPacketizerItem("cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class.getName());
		LiveStreamPacketizerCupertino c = new LiveStreamPacketizerCupertino();
		c.init("myStream", "cupertinostreamingpacketizer", appInstance, item);
		feed(c, s);
		System.out.println("CUP playlist=" + c.getPlaylistStr() + " empty=" + c.isEmptyPlaylist() + " last=" + c.getRepeaterLastSeqence());

		LiveStreamPacketizerSanJose sj = new LiveStreamPacketizerSanJose();
		sj.init("myStream", "sanjosestreamingpacketizer", appInstance, new LiveStreamPacketizerItem("sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class.getName()));
		feed(sj, s);
		long[] r = sj.getChunkRange();
		System.out.println("SJ range=" + (r == null ? null : r[0] + "-" + r[1]) + " ready=" + sj.isPlaylistReady() + " last=" + sj.getRepeaterLastSeqence());

		LiveStreamPacketizerSmoothStreaming sm = new LiveStreamPacketizerSmoothStreaming();
		sm.init("myStream", "smoothstreamingpacketizer", appInstance, new LiveStreamPacketizerItem("smoothstreamingpacketizer", LiveStreamPacketizerSmoothStreaming.class.getName()));
		feed(sm, s);
		System.out.println("SM video=" + sm.getRepeaterVideoLastSeqence() + " xml=" + sm.getXMLSamplesVideo() + " isvideo=" + sm.isXMLIsVideo());
	}
}
