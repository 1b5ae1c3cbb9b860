package com.lanteza.wms.stream.file;

public abstract class PlaylistParser
{
}
