/*
 * Creates and initializes the RTCP sender for a packetizer, using the class named in the
 * application's RTP properties, or RTPPacketizerRTCPSender when none is named.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public RTPPacketizerRTCPSenderFactory()
	{
	}
	
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		try
		{
			WMSProperties props = appInstance.getRTPProperties();
			String rtcpSenderStr = props.getPropertyStr(Base64.equals("", 4), null);

			if (rtcpSenderStr != null)
			{
				try
				{
					// A class that cannot be loaded, instantiated or cast leaves rtcpSender null,
					// and the warning below then reports the configured name.
					Class<?> rtcpSenderClass = Class.forName(rtcpSenderStr);
					if (rtcpSenderClass != null)
						rtcpSender = (IRTPPacketizerRTCPSender) rtcpSenderClass.newInstance();
				}
				catch(Exception e) {}
			}
			else
				rtcpSender = new RTPPacketizerRTCPSender();
			
			if (rtcpSender != null)
				rtcpSender.init(appInstance, rtpSession, packetizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(Base64.equals("", 63)+rtcpSenderStr);
		}
		catch(Exception e)
		{
			// Any other failure, such as a null appInstance, is logged and null is returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(Base64.equals("", 50)+e.toString());
		}

		return rtcpSender;
	}
}
