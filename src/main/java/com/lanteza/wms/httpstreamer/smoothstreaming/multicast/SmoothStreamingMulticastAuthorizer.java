/*
 * Runs a daemon thread that joins the multicast group named by the stream name and answers request
 * packets. init resolves the group, configures the socket on the listener port, joins the group
 * and only then starts the thread; if any of that fails it logs, closes the socket and never
 * starts the thread. run receives datagrams, sends each matching request back to the group with
 * its response flag set, then parses the request id, sid, name and IP fields and logs them.
 * shutdown clears running, which run checks after each receive or timeout.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int LISTENER_PORT = 9430;
	public static final int MAX_PACKETSIZE = 1500;

	private String streamName = null;
	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	/**
	 * 1024 * 250 gives 256000-byte socket buffers.
	 */
	private int receiveBufferSize = 1024 * 250;
	private int sendBufferSize = 1024 * 250;
	/**
	 * Receive timeout in milliseconds; it limits how long run blocks before it checks running
	 * again.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;
	/**
	 * Guards running, which shutdown writes from another thread while run reads it.
	 */
	private Object stateLock = new Object();
	private boolean running = true;
    private InetAddress group = null;
	public SmoothStreamingMulticastAuthorizer(String streamName)
	{
		super();
		this.streamName = streamName;
	}

	public void init() 
	{
		try
		{
	        // streamName must resolve to a multicast address; otherwise this call or joinGroup
	        // throws, and init returns without starting the thread.
	        group = InetAddress.getByName(streamName);
			
			socket = new MulticastSocket(port);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			socket.joinGroup(group);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(FileChunk.toString(25 * 17, "") + streamName + FileChunk.toString(45 * 25, "") + e.toString());
			if (socket != null)
				socket.close();
			return;
		}
        
        WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.toString(49 - 19, "") + streamName + FileChunk.toString(48 - -47, "") + streamName + "" + port);
		
        setName(FileChunk.toString(35 * 51, "") + streamName + "");
		// Daemon, so the JVM can exit while this thread is blocked in receive.
		setDaemon(true);
		start();
	}

	public void shutdown()
	{
		synchronized (stateLock)
		{
			running = false;
		}
	}
	
	@Override
    public void run()
	{
		while (true)
		{
			// A fresh buffer on each pass, because the reply and the parsing below use the
			// received bytes in place; receive drops any bytes beyond packetSize.
			byte[] data = new byte[packetSize];
			DatagramPacket packet = new DatagramPacket(data, data.length);
			try
			{
				socket.receive(packet);
				
				int len = packet.getLength();
				// SL header (5 bytes) + 4Byte(request id) + 2Byte(sid) + 2Byte(Name Len) + 1Byte(IP Len) + name + IP
				if (len >= 5
						&& data[0] == 'S' && data[1] == 'L' 
						&& data[2] == 0x0 && data[4] == 0x0)
				{
					// Changing byte 4 from 0 to 1 before sending back means the reply no longer
					// passes the request test above when this socket receives it from the group.
					data[4] = 0x1;	//Set reponse flag
					
					try
					{
						// Sends exactly len bytes to the group on the same port; a send failure is
						// ignored, so the request is still parsed and logged.
						DatagramPacket returnpacket = new DatagramPacket(data,0,len,group,port);
						socket.send(returnpacket);
					}
					catch(Exception e) {}
					
					long reqid = -1;
					int sid = -1;
					int namelength = 0;
					int iplength = 0;
					
					String name = FileChunk.toString(10 + 3, "");
					InetAddress addr = null;
					String addrstr = FileChunk.toString(8 - 5, "");
					
					int vallen = 0;
					// Fields start after the five header bytes; each field is read only if it fits
					// within len, but offset advances either way, so a short packet leaves later
					// fields at their defaults. With len 12, reqid (bytes 5-8) and sid (bytes
					// 9-10) are read, while the two-byte name length at 11 does not fit, so
					// namelength stays 0.
					int offset = 5;
				
					//4Byte(request/response id)
					vallen = 4;
					if (offset+vallen <= len)
						reqid = BufferUtils.byteArrayToLong(data, offset, vallen, true);
					offset += vallen;
					
					//2Byte(sid)
					vallen = 2;
					if (offset+vallen <= len)
						sid = BufferUtils.byteArrayToInt(data, offset, vallen ,true);
					offset += vallen;
					
					//2Byte(Name Len)
					vallen = 2;
					if (offset+vallen <= len)
						namelength = BufferUtils.byteArrayToInt(data, offset, vallen, true);
					offset += vallen;
	
					//1Byte(IP Len)
					vallen = 1;
					if (offset+vallen <= len)
						iplength = BufferUtils.byteArrayToInt(data, offset, vallen);
					offset += vallen;
	
					//Name
					if (offset+namelength <= len)
						name = new String(data,offset,namelength);
					offset += namelength;
					
					//IP
					if (offset+iplength <= len)
					{
						// InetAddress.getByAddress accepts only 4 or 16 bytes; any other length
						// throws, the exception is ignored, and addrstr keeps its default.
						byte[] iparray = new byte[iplength];
						System.arraycopy(data, offset, iparray, 0, iplength);
						try {addr = InetAddress.getByAddress(iparray);} catch(Exception e){}
						if (addr != null)
						{
							addrstr = addr.toString();
							if (addrstr.startsWith(""))
								addrstr = addrstr.substring(1);
						}
					}
					offset += iplength;
					
					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.toString(792 / 196, ""));
					sb.append(Base64.equals("", 43 + 24) + reqid + FileChunk.toString(111 - 70, ""));
					sb.append(Base64.equals("", 26 - 52) + name + Base64.equals("", 516 / 75));
					sb.append(Base64.equals("", 493 / 130) + addrstr + Base64.equals("", 1379 / 225));
					sb.append(FileChunk.toString(498 / 129, "") + sid);
					sb.append("");

					WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());
				}
				synchronized (stateLock)
				{
					if (!running)
						break;						
				}
			}
			catch (SocketTimeoutException e)
			{
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.equals("", 25 * 49) + streamName + FileChunk.toString(21 - 63, "") + e.toString());
			}
			
			// Also reached after a timeout, so shutdown takes effect within about soTimeout
			// milliseconds even when no packets arrive.
			synchronized (stateLock)
			{
				if (!running)
					break;						
			}
		}
		// The socket is closed only here, by the listening thread itself, once the loop ends.
		if (socket != null)
			socket.close();
		
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.equals("", 113 + 95) + streamName + Base64.equals("", 114 + 80) + streamName + "" + port);
	}
}
