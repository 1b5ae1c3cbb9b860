/*
 * Collects the RTSP messages answering one request and, on serialize, writes each to the wrapped
 * host port response's output stream in the order addMessage received them. The close flag is
 * handed straight to that response.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

// the RTSP responses one request produces, written one after another into the host port's response
public class RTSPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}


	public void setIsDidClose(boolean didClose)
	{
		response.setDidClose(didClose);
	}

	/**
	 * With no message added nothing is written; the wire order is the order of the addMessage
	 * calls.
	 */
	public void serialize()
	{
		for (RTSPResponseMessage message : messages)
			message.serialize(response.getOutputStream());
	}

	@Override
	public String toString()
	{
		StringBuilder str = new StringBuilder();
		for (RTSPResponseMessage message : messages)
			str.append(message.toString());
		return str.toString();
	}
}
