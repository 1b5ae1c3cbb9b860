package com.lanteza.wms.httpstreamer.dvrrepeater;

public class DvrRepeaterHolder
{
}
