/*
 * Serialises outgoing UDP messages through an executor: handleMessage queues a message and
 * schedules this runner only if it is not already scheduled, and run drains the queue in arrival
 * order. At most one drain task is pending or running at a time.
 */
package com.lanteza.wms.transport.udp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class UDPSender implements Runnable {
	class UDPMessage {
		public IUDPSender handler = null;
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		
		public UDPMessage(IUDPSender handler, byte[] buffer, int offset, int len) {
			this.handler = handler;
			this.buffer = buffer;
			this.offset = offset;
			this.len = len;
		}
	}
	
	private long packetCount = 0;
	private boolean scheduled = false;
	private List<UDPMessage> queue = new ArrayList<UDPMessage>();
	private Executor executor = null;
	
	public UDPSender(Executor executor) {
		this.executor = executor;
	}
	
	public long incPacketCount() {
		return ++packetCount;
	}
	
	public synchronized void handleMessage(IUDPSender handler, byte[] buffer, int offset, int len) {
		queue.add(new UDPMessage(handler,buffer,offset,len));
		if(!scheduled) {
			scheduled = true;
			executor.execute(this);
		}
	}

	public Executor getExecutor() {
		return this.executor;
	}
	
	public void setExecutor(Executor executor) {
		this.executor = executor;
	}
	
	public void run() {
		while(true) {
			UDPMessage msg = null;
			synchronized(this) {
				if(queue.size() <= 0) {
					// Cleared under the same lock as the empty check, so a message queued just
					// after this sees scheduled false and starts a new run.
					scheduled = false;
					break;
				}
				msg = queue.remove(0);
			}
			
			if(msg != null)
				msg.handler.handleSendMessage(msg.buffer, msg.offset, msg.len);
		}
	}
}
