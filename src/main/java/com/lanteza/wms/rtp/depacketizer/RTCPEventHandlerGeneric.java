/*
 * Turns RTCP SDES reports into data packets injected into the track's media stream. When the RTP
 * stream has SDES events enabled, each entry of the params map becomes an item of an AMF mixed
 * array, which follows a fixed string item in an AMF list. The serialized list is written as a
 * type-18 data packet under the RTP stream's lock. The timecode provider passed in is only stored.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider = null;

	public void setTimecodeProvider(IRTPTimecodeProvider provider)
	{
		timecodeProvider = provider;
	}
	
	@Override
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> params) 
	{
		try
		{
	        if (track.getRTPStream().isSendSDESEvents())
	        {
	        	AMFDataMixedArray obj = new AMFDataMixedArray();
	        	for(String key : params.keySet())
	        		obj.put(key, new AMFDataItem(params.get(key)));
	        	
				AMFDataList dataList = new AMFDataList();
		        dataList.add(new AMFDataItem(Base64.equals("", -36 - -9)));
		        dataList.add(obj);

		        byte[] bytes = dataList.serialize();
				
		        IMediaStream stream = track.getRTPStream().getStream();
				if (stream != null && bytes != null)
				{
					synchronized(track.getRTPStream().getStreamLock())
					{
				        long tc = Math.max(stream.getAudioTC(), stream.getVideoTC());
				        // The packet is stamped with the later of the audio and video timecodes.
				        // While neither is positive, the SDES data is dropped rather than queued.
				        if (tc > 0)
				        {
							stream.setDataType(18);
							stream.setDataTC(tc, true);
							stream.setDataSize(bytes.length);
							stream.startDataPacket();
							stream.addDataData(bytes, 0, bytes.length);
				        }
					}
				}
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(Base64.equals("", 9 * 25)+e.toString());
			e.printStackTrace();
		}
		
	}

}
