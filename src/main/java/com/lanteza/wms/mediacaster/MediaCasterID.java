package com.lanteza.wms.mediacaster;

public class MediaCasterID
{
}
