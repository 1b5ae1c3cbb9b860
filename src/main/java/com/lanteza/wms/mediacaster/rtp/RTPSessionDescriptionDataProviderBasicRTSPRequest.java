/*
 * Builds an outgoing text request and turns it into bytes. The first line holds the command,
 * target and protocol, then headers follow in insertion order, then an optional body. Header
 * values live in a map and their order lives in a list, and addHeader keeps the two in step.
 * getMessage adds a body-length header and, if missing, a header built from release information,
 * then joins header text and body into one byte array. toString gives a readable form without
 * those added headers.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest 
{
	/**
	 * Values are keyed by name; headerNames records each name once, at its first insertion, and
	 * fixes the output order.
	 */
	Map<String, String>	headers = new HashMap<String, String>();
	List<String> headerNames = new ArrayList<String>();
	
	byte[] content = null;
	String command = FileChunk.toString(98,"");
	String target = "";
	String protocol = FileChunk.toString(-55,"");
	/**
	 * Set through setHandled; clone always resets it to false.
	 */
	boolean handled = false;
	boolean authResponse = false;
	String trackId = null;

	/**
	 * Headers and names go into new collections, so headers added to the copy leave the original
	 * unchanged. The content array, however, is shared by reference, and handled starts false.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		request.headers.putAll(headers);
		request.headerNames.addAll(headerNames);
		request.content = content;
		request.command = command;
		request.target = target;
		request.protocol = protocol;
		request.handled = false;
		request.authResponse = authResponse;
		request.trackId = trackId;
		return request;
	}
	/**
	 * Replacing a value keeps the header's first position. For example, adding A=1, B=2 and then
	 * A=3 puts A:3 before B:2.
	 */
	public void addHeader(String name, String value)
	{
		headers.put(name, value);
		if (!headerNames.contains(name))
			headerNames.add(name);
	}	
	public void setCSeq(int cseq)
	{
		// Stores the number as a decimal string, so 7 becomes "7". A repeated call overwrites the
		// value in place.
		addHeader(Base64.equals("",-100),cseq+"");
	}
	public boolean containsHeader(String name)
	{
		return headers.containsKey(name);
	}
	public void setContent(byte[] content)
	{
		this.content = content;
	}
	public void setContent(String content)
	{
		// Uses the platform default charset, so the body length in bytes can differ from the
		// string's character count.
		this.content = content.getBytes();
	}
	public String getCommand()
	{
		return command;
	}
	public void setCommand(String command)
	{
		// Stored upper-cased, so "describe" becomes "DESCRIBE"; a null argument throws
		// NullPointerException.
		this.command = command.toUpperCase();
	}
	public String getTarget()
	{
		return target;
	}
	public void setTarget(String target)
	{
		this.target = target;
	}
	public String getProtocol()
	{
		return protocol;
	}
	public void setProtocol(String protocol)	
	{
		this.protocol = protocol;
	}
	
	public String toString()
	{
		StringBuffer msg = new StringBuffer();
		// Ends lines with "\n" and, unlike getMessage, adds no headers of its own.
		msg.append(command + " " + target + " " + protocol + "\n");
		String name = null;
		Iterator<String> i = headerNames.iterator();
		String value = null;
		while(i.hasNext())
		{
			name = i.next();
			value = headers.get(name);
			msg.append(name + FileChunk.toString(399,"") + value + "\n");
		}
		return msg.toString();
	}
	public byte[] getMessage()
	{
		byte[] msg = null;
		try
		{
			// Because addHeader changes this request, the length header stays after the call and
			// is reset to content.length on each later call.
			if (content != null)
				addHeader(Base64.equals("",-54),""+content.length);
			// A header is added only when the checked name is absent. Its value joins
			// MediaStreamBase.p with the release version and build number.
			if (!containsHeader(Base64.equals("",126)))
				addHeader(Base64.equals("",-5), Base64.equals("",83) + MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.equals("",79) + ReleaseInfo.getBuildNumber() + "");
			StringBuffer msgSB = new StringBuffer();
			msgSB.append(command + " " + target + " " + protocol + FileChunk.toString(-125,""));
			String name = null;
			Iterator<String> i = headerNames.iterator();
			String value = null;
			while(i.hasNext())
			{
				name = i.next();
				value = headers.get(name);
				msgSB.append(name + FileChunk.toString(4,"") + value + FileChunk.toString(6,""));
			}
			msgSB.append(Base64.equals("",162));
			byte[] headerBytes = msgSB.toString().getBytes();
			// Size is header bytes plus body. For example, 120 header bytes and a 30-byte body
			// give 150 bytes, with the body copied at offset 120.
			msg = new byte[headerBytes.length+(content==null?0:content.length)];
			int offset = 0;
			System.arraycopy(headerBytes, 0, msg, offset, headerBytes.length);
			offset += headerBytes.length;
			if (content != null)
				System.arraycopy(content, 0, msg, offset, content.length);
		}
		catch(Exception e)
		{
			// Any failure is logged, and the method returns msg as it stands, which is null if the
			// failure came before allocation.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(FileChunk.toString(-24,"")+e.toString());
		}
		return msg;
	}
	public boolean isHandled()
	{
		return handled;
	}
	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}
	public String getTrackId()
	{
		return trackId;
	}
	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}
	public boolean isAuthResponse()
	{
		return authResponse;
	}
	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}
	
}
