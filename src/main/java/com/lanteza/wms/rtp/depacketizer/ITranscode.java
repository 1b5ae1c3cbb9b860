package com.lanteza.wms.rtp.depacketizer;

// marks a transcoder that an MPEG-TS depacketizer can hand its elementary streams to
public interface ITranscode
{
}
