/*
 * Background thread that joins a multicast group on a fixed port and prints each received
 * datagram: its length with a formatted byte dump, then the bytes after a header decoded as text.
 * run opens the socket once, then loops on receive with a short timeout so it can check
 * quitRequested between packets. quit sets that flag and closes the socket, which also ends a
 * blocked receive. running turns false whenever the loop exits, and isRunning reads it under the
 * same monitor.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread
{
    private int port = 9875;
    private String multicastAddress = FileChunk.toString(35*63, "");
    private boolean running = true;
    private boolean quitRequested = false;
    /**
     * Milliseconds; receive returns at least this often so the loop can recheck quitRequested.
     */
    private int soTimeout = 100;
    /**
     * Used for both the packet array and the receive buffer; a longer datagram is truncated to
     * this length.
     */
    private int bufferSize = 65000;
    private boolean reuseAddress = false;
    private MulticastSocket socket = null;
    private DatagramPacket packet = null;

    public synchronized boolean isRunning()
    {
        return running;
    }

    public synchronized void quit()
    {
        quitRequested = true;
        // Closing makes a blocked receive throw, and the generic catch in run then ends the loop.
        if (socket != null)
            socket.close();
    }

    private final void openSocket()
    {
        try
        {
            byte[] data = new byte[bufferSize];
            // One packet object is reused for every receive.
            packet = new DatagramPacket(data, data.length);

            socket = new MulticastSocket(port);
            socket.setSoTimeout(soTimeout);
            socket.setReceiveBufferSize(bufferSize);
            socket.setReuseAddress(reuseAddress);
            socket.joinGroup(InetAddress.getByName(multicastAddress));
        }
        catch (Exception ex)
        {
            // If the constructor fails, socket stays null and run exits at once.
            WMSLoggerFactory.getLogger(RTPSAPListener.class).error(FileChunk.toString(23*33, "") + ex.toString());
        }
    }

    public void run()
    {
        WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.equals("", 11*55) + multicastAddress + "" + port);

        openSocket();

        while (true)
        {
            // Covers a socket that could not be opened.
            if (socket == null)
            {
                synchronized (this)
                {
                    running = false;
                    break;
                }
            }

            try
            {
                socket.receive(packet);
                if (packet.getLength() > 0)
                {
                    byte[] packet_data = packet.getData();
                    int packet_data_len = packet.getLength();
                    
                    System.out.println(FileChunk.toString(91 + 77, "") + packet_data_len + Base64.equals("", 73 - 34) + DebugUtils.formatBytes(packet_data, 0, packet_data_len));
                    
                    if(packet_data_len > 8)
                    {
                		// skip the packet header to reach the payload
                		int offset = 8 + BufferUtils.byteArrayToInt(packet_data, 1, 1) * 4; 
                
                		// Keeps the copy within the received length; an offset equal to the length
                		// gives an empty payload.
                		if (offset >= 0 && offset <= packet_data_len)
                		{
		                    byte[] sdp_data = new byte[packet_data_len - offset];
		                    System.arraycopy(packet_data, offset, sdp_data, 0, sdp_data.length);
		                    
		                    String sdp = new String(sdp_data,Base64.equals("", 61 * 27));
		                    System.out.println(sdp);
                		}
                    }
                }

                // The quit flag is checked after every packet as well as on timeouts.
                synchronized (this)
                {
                    if (quitRequested)
                    {
                        running = false;
                        break;
                    }
                }
            }
            catch (SocketTimeoutException te)
            {
                synchronized (this)
                {
                    if (quitRequested)
                    {
                        running = false;
                        break;
                    }
                }
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.equals("", 118 + 43) + ex.toString());
                // Any other failure, including the one caused by quit closing the socket, ends the
                // thread.
                running = false;
                break;
            }
        }

        WMSLoggerFactory.getLogger(RTPSAPListener.class).info(FileChunk.toString(37*61, ""));
    }
}
