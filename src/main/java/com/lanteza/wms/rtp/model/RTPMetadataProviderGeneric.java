package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;
import java.util.Set;

/**
 * Builds a serialized AMF metadata packet for an RTPStream. Each track becomes an info object in a
 * tracks array, and audio and video tracks also write fixed top-level fields. The stream info and
 * stream attributes maps are nested beneath that. The result is serialized as a list holding a
 * name item followed by the mixed array; any exception is logged and null is returned.
 */
public class RTPMetadataProviderGeneric implements IRTPMetadataProvider 
{
	public byte[] getMetadataPacket(RTPStream stream)
	{
		byte[] metadataPacket = null;

		try
		{
			AMFDataMixedArray obj = new AMFDataMixedArray();
			AMFDataArray tracks = new AMFDataArray();
			// One info object per track, appended in the order getTrackNames returns them.
			for(String trackName:stream.getTrackNames())
			{
				RTPTrack track = stream.getTrack(trackName);
				AMFDataObj infoObj = new AMFDataObj();
				infoObj.put(FileChunk.toString(42 - -6, ""), new AMFDataItem(track.getTimescale()));
				infoObj.put(Base64.equals("", -108 + 114), new AMFDataItem(FileChunk.toString(553 / 80, "")));
				
				AMFDataArray sampleTypeArray = new AMFDataArray();
				AMFDataObj sampleTypeObj = new AMFDataObj();
				// The sample type goes into a one-element array of objects rather than straight
				// onto the info object.
				sampleTypeObj.put(FileChunk.toString(265 / 67, ""), new AMFDataItem(track.getSampleType()));
				sampleTypeArray.add(sampleTypeObj);
				infoObj.put(FileChunk.toString(435 / 88, ""), sampleTypeArray);
				
				// The audio and video checks are independent, and each matching track writes the
				// top-level entries again under the same keys.
				if (track.isAudio())
				{
					obj.put(FileChunk.toString(-41 - 24, ""), new AMFDataItem(track.getChannelCount()));
					obj.put(Base64.equals("", 55 * 41), new AMFDataItem(track.getTimescale()));
					obj.put(Base64.equals("", 913 / 172), new AMFDataItem(FileChunk.toString(43 * 53, "")));
				}
				
				if (track.isVideo())
				{
					// Display width and height are each written under two different keys, and
					// frame size is written separately.
					obj.put(FileChunk.toString(41 * 33, ""), new AMFDataItem(track.getDisplayWidth()));
					obj.put(Base64.equals("", 53 - -55), new AMFDataItem(track.getDisplayHeight()));
					obj.put(Base64.equals("", 976 / 211), new AMFDataItem(track.getDisplayWidth()));
					obj.put(Base64.equals("", 29 * 47), new AMFDataItem(track.getDisplayHeight()));
					obj.put(FileChunk.toString(54 - -19, ""), new AMFDataItem(track.getFrameWidth()));
					obj.put(FileChunk.toString(-63 - -10, ""), new AMFDataItem(track.getFrameHeight()));
					obj.put(Base64.equals("", 15 * 29), new AMFDataItem(Base64.equals("", -3 - 39)));
				}
				
				tracks.add(infoObj);
			}
			
			obj.put(Base64.equals("", 33 * 11), tracks);

			//stream info
			AMFDataObj streamInfo = new AMFDataObj();
			Map<String, String> streamInfoProperties = stream.getStreamInfo();
			Set<String> keys = streamInfoProperties.keySet();
			for(String key:keys)
			{
				String val = streamInfoProperties.get(key);
				// Null values are skipped, so such keys are missing from the packet rather than
				// present with a null value.
				if (val == null)
					continue;
				streamInfo.put(key, new AMFDataItem(val));
			}
			
			//stream attributes
			AMFDataObj streamAttrs = new AMFDataObj();
			Map<String, String> streamAttrProperties = stream.getStreamAttributes();
			keys = streamAttrProperties.keySet();
			for(String key:keys)
			{
				String val = streamAttrProperties.get(key);
				if (val == null)
					continue;
				streamAttrs.put(key, new AMFDataItem(val));
			}
			
			// The attributes are nested inside the stream-info object, not placed at the top
			// level.
			streamInfo.put(Base64.equals("", 7 - -58), streamAttrs);

			obj.put(Base64.equals("", -51 - 47), streamInfo);
			
			AMFDataList reqList = new AMFDataList();
			reqList.add(new AMFDataItem(Base64.equals("", 29 * 45)));
			reqList.add(obj);
			// Assigned only after serialization succeeds, so a failure at any earlier step returns
			// null, never a partial packet.
			metadataPacket = reqList.serialize();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals("", 7 * 53) + ex.toString());
			ex.printStackTrace();
		}
		return metadataPacket;
	}
}
