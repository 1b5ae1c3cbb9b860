package com.lanteza.wms.rtp.model;

// makes the onMetaData packet sent into the stream of an RTP stream
public interface IRTPMetadataProvider
{
	public byte[] getMetadataPacket(RTPStream rtpStream);
}
