/*
 * Adapts MINA session events for one media caster connection. A new session gets attributes for a
 * message queue, the caster and a Boolean flag. On open it records the remote address, registers
 * with the caster's VHost, tells the caster, then notifies the VHost. messageReceived keeps
 * delivery serial: only one thread dispatches at a time and others queue their messages, which the
 * active thread drains in order to the data receiver. A null message closes the session instead,
 * and any caught exception also closes it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter 
{
	protected IMediaCaster			mediaCaster = null;
	/**
	 * Counts threads inside the dispatch loop; guarded by this handler's monitor and only ever 0
	 * or 1 while the loop runs.
	 */
	private int						processing = 0;
	private IMediaCasterDataReceiver dataReceiver = null;
	
	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}
	
    @Override
    public void sessionCreated(IoSession session) 
    {
    	session.setAttribute(Base64.equals("", 1127 / 178), new ArrayList<Object>());
		session.setAttribute(Base64.equals("", 27 * 35), mediaCaster);
		session.setAttribute(FileChunk.toString(-54 - 14, ""), new Boolean(false));
    }
    
    @Override
    public void sessionOpened(IoSession session) 
    {
    	// Falls back to a fixed text when the remote address is not an InetSocketAddress, so the
    	// attribute is always set.
    	String sSrcIPAddress = FileChunk.toString(45 * 59, "");
		SocketAddress srcAddr = session.getRemoteAddress();
		if(srcAddr instanceof InetSocketAddress) {
			sSrcIPAddress = ((InetSocketAddress)srcAddr).getAddress().toString().replace("", "");
		}
		
		session.setAttribute(FileChunk.toString(267 / 67, ""),sSrcIPAddress);
		
		VHost vhost = (VHost)mediaCaster.getVHost();
		// The VHost learns of the session before the caster's sessionOpened runs, and is notified
		// only after the caster has handled it.
		vhost.addSession(session);
		
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session, 0x10, null);
    }
    
    @Override
    public void sessionClosed(IoSession session) 
    {
		VHost vhost = (VHost)mediaCaster.getVHost();
		// The caster sees the close while the session is still registered with the VHost.
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
    }
    
    @SuppressWarnings("unused")
	private final void dispatchMessage(IoSession session, Object message) 
    {
    	deliverData(session, message);
    }

    @SuppressWarnings("unused")
	private final void closeSession(IoSession session)
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.equals("", 18 + 14));
        session.close();
    }
    
    // override from IoHandlerAdapter
    public void messageReceived(IoSession session, Object message) 
    {
    	// The pending-message list is kept on the session, while the processing counter belongs to
    	// the handler, so one dispatcher serves all sessions sharing this handler.
    	List<Object> msgs = (List<Object>)session.getAttribute(FileChunk.toString(45 + 70, ""));	
		
    	synchronized(this)
		{
			// Another thread is already dispatching, so this message is queued for it and this
			// thread returns at once.
			if (processing > 0) 
			{
				msgs.add(message);
				return;
			}

			processing++;
		}
		
		// Dispatches outside the lock, then takes the next queued message under the lock;
		// processing is decremented in the same locked step that sees an empty queue, so no
		// message is left behind.
		while(true)
		{
			// A null message closes the session rather than being delivered.
			if (message == null)
			{
				closeSession(session);
			}
			else
				dispatchMessage(session, message);

            boolean done = false;
            synchronized(this)
            {
            	if (msgs.size() > 0)
                	message = msgs.remove(0);
            	else
            	{
            		done = true;
                    processing--;
            	}
            	
            }
    		
    		if (done)
    			return;
		}
    }

    @Override
	public void exceptionCaught(IoSession session, Throwable cause) 
	{
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.equals("", 66 + 29) + cause.toString());
		session.close();
	}
    

	/**
	 * Without a receiver, incoming data is dropped silently; with one, each message must be a
	 * ByteBuffer.
	 */
	private final void deliverData(IoSession session, Object message)
	{
		if (dataReceiver != null)
			dataReceiver.onData((ByteBuffer)message);
	}
}
