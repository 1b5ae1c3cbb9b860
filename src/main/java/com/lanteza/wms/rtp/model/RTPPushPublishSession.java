package com.lanteza.wms.rtp.model;

public class RTPPushPublishSession
{
}
