/*
 * Passes outgoing MINA ByteBuffer messages to the encoder output unchanged, with no framing or
 * copying, and logs a message on construction and on each encode and type query. getMessageTypes
 * reports ByteBuffer as the only type, which is how a demultiplexing codec picks this encoder.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder
{
	/**
	 * Built once in the static block and wrapped read-only, so every caller of getMessageTypes
	 * shares the same one-element set.
	 */
	private static final Set messageTypes;
	
	static { 
		Set<Class<?>> t = new HashSet<Class<?>>();
		t.add(ByteBuffer.class);
		messageTypes = Collections.unmodifiableSet(t);
	}
	
	public MediaCasterEncoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.equals("", 36 - 56));
	}
	
	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception 
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.equals("", 9 + 90));
		
	    // The cast is safe only because the demux codec routes just the types in messageTypes
	    // here; any other object would throw ClassCastException.
	    out.write((ByteBuffer)message);
	}

	@Override
	public Set getMessageTypes() 
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.equals("", 27 - 9));
		
		return messageTypes;
	}

}
