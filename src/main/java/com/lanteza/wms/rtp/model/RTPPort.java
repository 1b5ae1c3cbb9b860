/*
 * Binds a UDP endpoint for one RTP track through the stream's UDP transport and carries traffic
 * both ways. Incoming datagrams go to the handler set with setHandler, and responses go out
 * through the session that the transport hands over in sessionOpened. setTrack must be called
 * before bind, unbind or getUDPTransport, since they dereference the track. bind first releases
 * any earlier binding, and unbind clears the bound address even when releasing it fails.
 * sendResponse decides once whether UDP writes are allowed for this port.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{

	private RTPTrack track = null;
	private String inIpAddress = Base64.equals("", 21 * 55);
	private String outIpAddress = FileChunk.toString(36 + 87, "");
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	/**
	 * Derived in the constructor from the two addresses, independently of the multicast flag,
	 * which chooses the transport.
	 */
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	private boolean multicast = false;
	/**
	 * Applied to the transport on each bind; changing it afterwards has no effect until the next
	 * bind.
	 */
	private int ttl = 63;
	private int addressCount = 1;

	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession session = null;
	private IUDPTransportOutgoingConnection outConnection = null;
	/**
	 * 0 means not decided yet, 1 means forced RTSP interleaved so UDP writes are suppressed, and
	 * -1 means UDP writes proceed.
	 */
	private int interleavedMode = 0;

	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;

		this.inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		this.outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);

	}

	public RTPTrack getTrack()
	{
		return track;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}

	public IUDPTransport getUDPTransport()
	{
		return track.getRTPStream().getUDPTransport(multicast);
	}

	public String getInIpAddress()
	{
		return inIpAddress;
	}

	public String getOutIpAddress()
	{
		return outIpAddress;
	}

	public int getInPort()
	{
		return inPort;
	}

	public int getOutPort()
	{
		return outPort;
	}

	/**
	 * A direction of 1 uses the virtual host's incoming datagram config, and any other value uses
	 * the outgoing one.
	 */
	public void bind(int direction)
	{
		try
		{
			if (boundAddress != null)
				unbind();

			InetSocketAddress lBoundAddress = null;

			IUDPTransport udpTransport = getUDPTransport();
			IVHost mVHost = track.getVHost();
			udpTransport.setRTPContext(mVHost.getRTPContext());
			udpTransport.setTimeToLive(ttl);

			{
				InetAddress mcIfAddr = null;

				// A failed property read or address lookup logs a warning and leaves the interface
				// address null, and binding continues.
				try
				{
					IApplicationInstance ai = track.getRTPStream().getAppInstance();
					if (ai != null)
					{
						String multicastInterfaceAddressStr = ai.getRTPProperties().getPropertyStr(FileChunk.toString(1234 / 180, ""), null);
						if (multicastInterfaceAddressStr != null)
						{
							mcIfAddr = InetAddress.getByName(multicastInterfaceAddressStr);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPPort.class).warn(FileChunk.toString(72 + 75, "") + e.toString());
				}

				udpTransport.setMulticastInterfaceAddress(mcIfAddr);
			}

			RTPUDPDatagramConfig udpDatagramConfig = null;

			// direction 1 is incoming
			if (direction == 1)
				udpDatagramConfig = mVHost.getRTPDatagramConfigIncoming();
			else
				udpDatagramConfig = mVHost.getRTPDatagramConfigOutgoing();
			
			// The address is kept only if bind returns normally; on an exception it stays null
			// because the earlier unbind already cleared it.
			lBoundAddress = udpTransport.bind(udpDatagramConfig, this, inIpAddress, inPort, outIpAddress, outPort, direction);

			boundAddress = lBoundAddress;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.toString(651 / 120, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void unbind()
	{
		try
		{
			if (boundAddress != null)
				getUDPTransport().unbind(boundAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.equals("", 51 * 15) + e.toString());
		}
		finally
		{
			// Cleared even when unbinding throws, so a later bind or unbind does not retry a stale
			// address.
			boundAddress = null;
		}
	}

	public void shutdown()
	{
		unbind();
	}

	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	public void sendMessage(byte[] buf, int offset, int len)
	{
		try
		{
			if (outConnection != null)
				outConnection.sendMessage(buf, offset, len);
		}
		catch (Exception e)
		{

		}
	}

	public void sendResponse(byte[] buf)
	{
		sendResponse(buf, 0, buf.length, null);
	}

	public void sendResponse(byte[] buf, int offset, int len)
	{
		sendResponse(buf, offset, len, null);
	}

	/**
	 * Synchronized with sessionOpened and sessionClosed so the session cannot change during a
	 * write. With no session, the data is dropped after a debug log.
	 */
	public void sendResponse(byte[] buf, int offset, int len, SocketAddress socketAddr)
	{
		synchronized (this)
		{
			if (session == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(FileChunk.toString(112 + 85, ""));
			}
			else
			{
				
				// Decided on the first write that has a session and then cached. For example, a
				// play stream forced to interleaved gets 1 and every later UDP write is skipped,
				// even if the stream's settings change afterwards.
				if (interleavedMode == 0)
				{
					RTPStream rtpStream = track.getRTPStream();
					if (rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
						interleavedMode = 1;
					else
						interleavedMode = -1;

				}

				// only write over UDP when not forced to RTSP interleaved
				if (interleavedMode < 0)
				{
					try
					{
						session.write(buf, offset, len, socketAddr);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.equals("", 53 - 18) + e.toString());
					}
				}
			}
		}
	}

	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		this.session = session;
		if(track != null)
		{
			RTPStream rtpStream = track.getRTPStream();
			if(rtpStream != null)
			{
				int udpManagedDeliveryDelay = rtpStream.getUDPManagedDeliveryDelay();
				int udpManagedDeliveryCount = rtpStream.getUDPManagedDeliveryCount();
				// Both values must be positive and the session must be MINA-based; they are then
				// stored as attributes on the underlying MINA session.
				if (udpManagedDeliveryDelay > 0 && udpManagedDeliveryCount > 0 && (session instanceof RTPUDPTransportMinaSession))
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.equals("", 57 * 41) + appInstance.getContextStr() + "" + rtpStream.getStreamName() + FileChunk.toString(879 / 196, "") + udpManagedDeliveryCount + FileChunk.toString(3 + 113, "") + udpManagedDeliveryDelay);
						RTPUDPTransportMinaSession tmpSession = (RTPUDPTransportMinaSession) session;
						tmpSession.session.setAttribute(FileChunk.toString(5 * 57, ""), new Integer(udpManagedDeliveryDelay));
						tmpSession.session.setAttribute(Base64.equals("", 876 / 171), new Integer(udpManagedDeliveryCount));
					}
				}
			}
		}
	}

	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		// After this, sendResponse drops data until a new session opens.
		this.session = null;
	}

	public void handleMessage(SocketAddress address, Object obj)
	{
		try
		{
			// An object that is not a MINA ByteBuffer throws ClassCastException, which is caught
			// and logged. With no handler, the datagram is dropped.
			ByteBuffer buffer = (ByteBuffer) obj;
			if (handler != null)
			{
				byte[] messageBytes = buffer.array();
				// Passes the backing array with the buffer's limit as the length.
				handler.handleMessage(address, messageBytes, 0, buffer.limit());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.toString(-3 - 63, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

}
