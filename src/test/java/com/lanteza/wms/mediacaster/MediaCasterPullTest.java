package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class MediaCasterPullTest
{
	@Test
	public void shoutCast() throws Exception
	{
		File home = Files.createTempDirectory("dcast").toFile();
		Server server = new Server();
		VHostSingleton.setServer(server);
		VHost vhost = (VHost)VHostSingleton.getInstance("dcast", true);
		VHostSingleton.init("dcast", home.getAbsolutePath());
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		vhost.getMediaCasterList().getMediaCasterDefs().put("shoutcast", new MediaCasterItem("shoutcast", "live", ShoutCastReceiver.class.getName()));
		final ApplicationInstance appInstance = (ApplicationInstance)new Application("radio", vhost).getAppInstance("_definst_");

		final ServerSocket icy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final ByteArrayOutputStream request = new ByteArrayOutputStream();
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					Socket s = icy.accept();
					s.setSoTimeout(500);
					InputStream in = s.getInputStream();
					byte[] b = new byte[512];
					try { int n; while ((n = in.read(b)) > 0) request.write(b, 0, n); } catch (Exception e) {}
					OutputStream out = s.getOutputStream();
					out.write("ICY 200 OK\r\nicy-metaint:0\r\n\r\n".getBytes());
					for (int i = 0; i < 40; i++)
					{
						byte[] frame = new byte[417];
						frame[0] = (byte)0xFF; frame[1] = (byte)0xFB; frame[2] = (byte)0x90;
						out.write(frame);
					}
					out.flush();
					Thread.sleep(1500);
					s.close();
				}
				catch (Exception e) { e.printStackTrace(); }
			}
		};
		t.start();
		String url = "http://127.0.0.1:" + icy.getLocalPort() + "/radio";
		boolean started = appInstance.startMediaCasterStream(url, "", "shoutcast");
		System.out.println("started " + started);
		ShoutCastReceiver rc = (ShoutCastReceiver)appInstance.getMediaCasterStreams().getMediaCaster(url).getMediaCaster();
		rc.addMetaDataListener(new com.lanteza.wms.mediacaster.shoutcast.IShoutCastMetaDataNotify() {
			public void onHeaderData(ShoutCastReceiver r, java.util.Map<String, String> h) { System.out.println("header " + h); }
			public void onMetaData(ShoutCastReceiver r, java.util.Map<String, String> h) { System.out.println("meta " + h); }
			public void onAACEncodeInfo(ShoutCastReceiver r, int f, int c, int s) { System.out.println("aac " + f); }
			public void onMP3EncodeInfo(ShoutCastReceiver r, int f, int c, int s) { System.out.println("mp3 " + f + " " + c + " " + s); }
		});
		Thread.sleep(1200);
		for (Object o : vhost.getSessions()) { org.apache.mina.common.IoSession ss = (org.apache.mina.common.IoSession)o; System.out.println("attr " + ss.getAttributeKeys() + " " + ss.getAttribute("")); }
		t.join(4000);
		System.out.println("request [" + request.toString() + "]");
		MediaCasterStreamItem item = appInstance.getMediaCasterStreams().getMediaCaster(url);
		System.out.println("item " + item + " caster " + (item == null ? null : item.getMediaCaster()));
		IMediaStream stream = item.getMediaCaster().getStream();
		System.out.println("stream " + stream + " packets " + stream.getPlayPackets().size());
		appInstance.stopMediaCasterStream(url);
		icy.close();
		server.stopServer();
	}

	@Test
	public void rtp() throws Exception
	{
		File home = Files.createTempDirectory("drtp").toFile();
		Server server = new Server();
		VHostSingleton.setServer(server);
		VHost vhost = (VHost)VHostSingleton.getInstance("drtp", true);
		VHostSingleton.init("drtp", home.getAbsolutePath());
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		MediaCasterItem def = new MediaCasterItem("rtp", "live", com.lanteza.wms.mediacaster.rtp.RTPMediaCaster.class.getName());
		def.setProperty("", com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasic.class.getName());
		vhost.getMediaCasterList().getMediaCasterDefs().put("rtp", def);
		final ApplicationInstance appInstance = (ApplicationInstance)new Application("cams", vhost).getAppInstance("_definst_");
		final StringBuffer ev = new StringBuffer();
		appInstance.addMediaCasterListener(new IMediaCasterNotify2() {
			public void onMediaCasterCreate(IMediaCaster m) { ev.append("create "); }
			public void onMediaCasterDestroy(IMediaCaster m) { ev.append("destroy "); }
			public void onRegisterPlayer(IMediaCaster m, com.lanteza.wms.stream.IMediaStreamPlay p) {}
			public void onUnRegisterPlayer(IMediaCaster m, com.lanteza.wms.stream.IMediaStreamPlay p) {}
			public void onSetSourceStream(IMediaCaster m, IMediaStream s) { ev.append("source " + s + " "); }
			public void onConnectStart(IMediaCaster m) { ev.append("start "); }
			public void onConnectSuccess(IMediaCaster m) { ev.append("success "); }
			public void onConnectFailure(IMediaCaster m) { ev.append("failure "); }
			public void onStreamStart(IMediaCaster m) { ev.append("sstart "); }
			public void onStreamStop(IMediaCaster m) { ev.append("sstop "); }
		});
		String url = "rtsp://127.0.0.1:5554/cam";
		System.out.println("started " + appInstance.startMediaCasterStream(url, "", "rtp"));
		Thread.sleep(1000);
		System.out.println("events " + ev);
		com.lanteza.wms.mediacaster.rtp.RTPMediaCaster c = (com.lanteza.wms.mediacaster.rtp.RTPMediaCaster)appInstance.getMediaCasterStreams().getMediaCaster(url).getMediaCaster();
		System.out.println("sdp [" + c.getStreamInfo(url, 1).getSessionDescriptionData() + "] stream " + c.getStream());
		appInstance.stopMediaCasterStream(url);
		System.out.println("events " + ev);
		server.stopServer();
	}
}
