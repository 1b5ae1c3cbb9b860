package com.lanteza.wms.stream;

public abstract class MediaStream extends MediaStreamBase implements IMediaStream
{
}
