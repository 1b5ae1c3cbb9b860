/*
 * Writes a UUID-style atom that embeds an AMF packet's raw data into a Smooth Streaming fragment
 * buffer, framing it with the parent class's startAtom and stopAtom. getFragmentSize estimates the
 * bytes such an atom needs, and writeAtomUUIDMetadataInfo fills the buffer from a given offset.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;

public class DvrOnMetadataChunkWriter extends SmoothStreamingFragmentWriter
{
	public static final String METADATA_INFO_GUID = "";

    public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.toString(50 + 91, ""));

	public static int getFragmentSize(AMFPacket packet)
    {
		// The estimate is a fixed 40 bytes plus the packet data, so a 100-byte payload gives 140,
		// and a null packet or null data gives 40.
		int size = 8;
		size += 32; // guid + version etc
		
		if(packet != null && packet.getData() != null)
		{
			size += packet.getData().length;
		}
		
		return size;
    }
    
    public static int writeAtomUUIDMetadataInfo(byte[] buf,int offset, SmoothStreamingFragmentWriterContext fwContext, AMFPacket packet)
    {
        int pos = offset;
        
        int startPos = pos = startAtom(buf, pos, fwContext);
        
        System.arraycopy(METADATA_INFO_GUID_BYTES,0, buf, pos, METADATA_INFO_GUID_BYTES.length);
        pos += METADATA_INFO_GUID_BYTES.length;
        
        // A version byte of 1 and three zero flag bytes follow the GUID, then a 4-byte data
        // length.
        buf[pos++] = 1; // version
        BufferUtils.intToByteArray(0, buf, pos, 3); // flags
        
        pos += 3;

        byte[] data = null;
        int len = 0;
        if(packet != null)
    	{
    		data = packet.getData();
    		if(data != null)
    			len = data.length;
    	}
        
        // The length is 0 when the packet or its data is null, and then no payload bytes are
        // copied.
        BufferUtils.intToByteArray(len, buf, pos, 4); // data 
        pos += 4;
        
        if (len > 0 && data != null)
        {
        	System.arraycopy(data, 0, buf, pos, len);
            pos += len;
        }

        // end atom
        stopAtom(buf, pos, fwContext, FileChunk.toString(-56 + 57, ""), startPos);
        // Returns the offset just past the payload, and the value returned by stopAtom, which
        // received startPos from startAtom, is not used.
        return pos;
    } 

}
