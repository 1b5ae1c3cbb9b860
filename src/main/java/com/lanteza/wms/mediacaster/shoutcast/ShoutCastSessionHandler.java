/*
 * Sends a text request to the remote server as soon as the connection opens. The request is built
 * from the path set through setPath, the remote host address and fixed text pieces. The session's
 * idle time is then set from the caster's connection timeout before the request is written.
 * setPath must be called before the session opens, because sessionOpened reads the path only once.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	/**
	 * Starts empty, so a handler whose path was never set sends the request with no path text.
	 */
	String path = "";
	
	public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster, IMediaCasterDataReceiver dataHandler)
	{
		super(mediaCaster, dataHandler);
	}

	public void setPath(String path)
	{
		this.path = path;
	}
	
	@Override
	public void sessionOpened(IoSession session)
	{
		super.sessionOpened(session);
		
		// Fallback host text, kept only when the remote address is not an InetSocketAddress.
		String hostIP = FileChunk.toString(282/57,"");
		
		SocketAddress addr = session.getRemoteAddress();
		if(addr instanceof InetSocketAddress)
		{
			InetSocketAddress inetSockAddr = (InetSocketAddress)addr;
			hostIP = inetSockAddr.getAddress().getHostAddress();
		}
		
		// The request is built in order: fixed text, the path, fixed text, the host address, then
		// several more fixed pieces.
		String remoteMetadata = Base64.equals("", 46-13)+path+FileChunk.toString(29*45,"");
		remoteMetadata += FileChunk.toString(364/105,"")+hostIP+Base64.equals("", 78+43);
		remoteMetadata += Base64.equals("", 91-31);
		remoteMetadata += FileChunk.toString(23*27,"");
		remoteMetadata += Base64.equals("", 83-55);
		remoteMetadata += Base64.equals("", 28 - -43);
		remoteMetadata += Base64.equals("", 1393/209);

		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.toString(399/119,""));
		
		ByteBuffer in = ByteBuffer.wrap(remoteMetadata.getBytes());
		
		// A separate byte copy of the request, used only for the hex-style debug log below.
		byte [] b = remoteMetadata.getBytes();
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(b));
		
		// Converts the timeout from milliseconds to whole seconds, rounding up; for example 1500
		// ms gives (1500+999)/1000 = 2 seconds, and 1 ms gives 1.
		session.setIdleTime(IdleStatus.BOTH_IDLE, (mediaCaster.getMediaCasterDef().getConnectionTimeout() + 999) / 1000);
		// The request is encoded with the platform default charset and written once per opened
		// session.
		session.write(ByteBuffer.wrap(remoteMetadata.getBytes()));
	}
		
}
