package com.lanteza.wms.rtp.packetizer;

// base of the packetizers that carry a video track
public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
}
