/*
 * Builds a configured depacketizer from an item: item properties are merged first and application
 * RTP properties overwrite them, an optional wrapper named in properties is loaded reflectively,
 * and the item's class is instantiated. The outermost object, the wrapper when one loads, gets
 * setProperties and then init. Any failure leaves the result null, so callers must check for null.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
    {
    	return createInstance(rtpContext, rtpDePacketizerItem, null);
    }

	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer depacketizer = null;

		try
		{
			// A fresh map is filled from the sources, so the item's own properties are not
			// modified by the merge.
			WMSProperties props = new WMSProperties();
			
			// copy in packetizer properties
			if(rtpDePacketizerItem != null)
				props.putAll(rtpDePacketizerItem.getProperties());

			// application RTP properties override packetizer properties
			if(appInstance != null)
				props.putAll(appInstance.getRTPProperties());
			
			IRTPDePacketizerWrapper wrapper = null;
			
			String wrapperClassName = props.getPropertyStr(FileChunk.toString(48,""));
			if(wrapperClassName != null)
			{
				try
				{
					@SuppressWarnings({ "rawtypes", "unchecked" })
					Class theClass = Class.forName(wrapperClassName);
					// A wrapper that fails to load is logged and dropped, and the depacketizer is
					// then returned unwrapped.
					wrapper = (IRTPDePacketizerWrapper)theClass.newInstance();
				}
				catch(Exception e)
				{
	        		WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.equals("",123)+wrapperClassName+FileChunk.toString(161,"")+e.toString());
	                e.printStackTrace();
					wrapper = null;
				}
			}
			
			String className = rtpDePacketizerItem.getBaseClass();
			try
			{
				@SuppressWarnings({ "rawtypes", "unchecked" })
				Class theClass = Class.forName(className);
				if(theClass == null)
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.equals("",6)+wrapperClassName+"");
				else
					depacketizer = (IRTPDePacketizer)theClass.newInstance();
			}
			catch(Exception e)
			{
				// Licensing failures are not logged here, but still leave the result null.
				if(!(e instanceof LicensingException))
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.equals("",49)+className+Base64.equals("",1025)+e.toString());
	                e.printStackTrace();
				}
			}
			
			if(depacketizer != null)
			{
				if(wrapper != null)
				{
					// The wrapper takes the depacketizer inside it and is returned in its place,
					// so properties and init reach the wrapper.
					wrapper.setDePacketizer(depacketizer);
					depacketizer = wrapper;
				}
				
				depacketizer.setProperties(props);
				depacketizer.init(rtpContext, rtpDePacketizerItem);
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.equals("",837)+e.toString());
            e.printStackTrace();
		}
		
		return depacketizer;
	}

}
