/*
 * Creates a packetizer by reflection from a stored class name and initializes it with the
 * application instance and RTP session.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;

	public RTPPacketizerItem(String className)
	{
		this.className = className;
	}

	/**
	 * Returns null, after logging, when the class cannot be loaded, has no usable no-argument
	 * constructor, is not an IRTPPacketizer, or init throws.
	 */
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer rtpPacketizer = null;
		try
		{
			Class<?> c = Class.forName(className);
			if (c != null)
			{
				rtpPacketizer = (IRTPPacketizer) c.newInstance();
				rtpPacketizer.init(appInstance, rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.equals("", -34 - -57) + e.toString());
		}
		return rtpPacketizer;
	}

}
