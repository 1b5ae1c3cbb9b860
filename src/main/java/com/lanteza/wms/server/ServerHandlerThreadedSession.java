/*
 * Runs one session's handler events on an Executor, in arrival order, one at a time, off the
 * caller's thread. addEvent appends to a queue under a lock and submits this object only when no
 * run is pending. run drains the queue and clears that flag under the same lock when it finds the
 * queue empty, so an event added afterwards triggers a fresh submit and none is stranded.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	private boolean scheduled = false;
	private Object lock = new Object();
	private int protocol = 0;

	public boolean isThreaded()
	{
		// Protocols 1, 16 and 17 are dispatched through the queue; every other value, including
		// the initial 0, is handled inline by the caller.
		return protocol == 1 || protocol == 16 || protocol == 17;
	}

	public boolean isProtocolUnknown()
	{
		return protocol == 0;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		super();
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}

	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();
	
	public void addEvent(int event, Object obj, IdleStatus status, Throwable t)
	{
		synchronized(lock)
		{
			// collapse consecutive idle events (type 5)
			boolean isDupSessionIdle = false;
			// An idle event is dropped when the last queued event is also idle, so a slow handler
			// gets one idle callback per backlog rather than one per timeout; an idle after a
			// message is still kept.
			if(event == 5 && events.size() > 0)
			{
				ServerHandlerEvent lastEvt = events.getLast();
				if(lastEvt.getType() == 5)
					isDupSessionIdle = true;
			}
			
			if(!isDupSessionIdle)
			{
				ServerHandlerEvent evt = new ServerHandlerEvent(event, obj, status, t);
				events.add(evt);
				if (!scheduled)
				{
					scheduled = true;
					executor.execute(this);
				}
			}
		}
	}

	public void run()
	{
		while(true)
		{
			ServerHandlerEvent evt = null;
			synchronized(lock)
			{
				evt = events.poll();
				if(evt==null)
				{
					scheduled = false;
					break;
				}
			}
			
			try
			{
				// event types: 1 created, 2 opened, 3 closed, 4 message received, 5 idle, 6 exception caught
				switch(evt.getType())
				{
					case 1:
						handler.sessionCreated(session);
						break;
					case 2:
						handler.sessionOpened(session);
						break;
					case 3:
						handler.sessionClosed(session);
						break;
					case 4:
						handler.messageReceived(session, evt.getMessage());
						break;
					case 5:
						handler.sessionIdle(session, evt.getStatus());
						break;
					case 6:
						handler.exceptionCaught(session, evt.getCause());
						break;
				}
			}
			catch(Exception e)
			{
				// Handler failures are logged at debug level and the loop goes on, so one failing
				// event does not stop later events for this session.
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(Base64.equals("", 17 * 51)+e.toString());
			}
		}
	}

}
