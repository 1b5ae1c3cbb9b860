/*
 * Builds the 32-byte DKIF (IVF) file header and the 12-byte per-frame header for a VP8 stream,
 * writing every multi-byte field little-endian through the two helper writers. A caller writes
 * getFileHeader once, then for each frame getFrameHeader followed by the frame bytes.
 */
package com.lanteza.wms.media.vpx;

public class VPXUtils
{
	public static final int DEFAULT_FOURCC = 808996950;
	public static final int DEFAULT_TIMEBASE_NUM=1;
    public static final int DEFAULT_TIMEBASE_DEN=30;
    
    
    /**
     * Stores the low 16 bits of x, low byte first; 0x1234 becomes 0x34 then 0x12.
     */
    static void writeLittleEndian16(byte[] b, int offset, long x){
        b[offset+0] = (byte)((x>> 0) & 0xFF);
        b[offset+1] = (byte)((x>> 8) & 0xFF);
    }
    
    
    static void writeLittleEndian32(byte[] b, int offset, long x){
        b[offset+0] = (byte)((x>> 0) & 0xFF);
        b[offset+1] = (byte)((x>> 8) & 0xFF);
        b[offset+2] = (byte)((x>> 16) & 0xFF);
        b[offset+3] = (byte)((x>> 24) & 0xFF);
    }
    
 	/**
 	 * Parameters arrive as den then num, but the header stores num at offset 16 and den at offset
 	 * 20.
 	 */
 	public static byte[] getFileHeader(int width,int height,int timebase_den,int timebase_num,int numFrames)
    {
 		byte[] header = new byte[32];
 		header[0] = 'D';
 	    header[1] = 'K';
 	    header[2] = 'I';
 	    header[3] = 'F';
 	    
 	    writeLittleEndian16(header,4,0);
 	    writeLittleEndian16(header,6,32); // headerSize fixed for VP8
 	    // Writes the same value as DEFAULT_FOURCC, not the constant itself.
 	    writeLittleEndian32(header, 8,808996950);
 	    writeLittleEndian16(header, 12,width);
 	    writeLittleEndian16(header, 14,height);
 	    writeLittleEndian32(header,16,timebase_num);
 	    writeLittleEndian32(header,20,timebase_den);
 	    writeLittleEndian32(header,24,numFrames); // nframes
 	    writeLittleEndian32(header,28,0l); // 4bytes unused
    	
    	return header;
    }
    
    public static byte[] getFrameHeader(int frameSize,long timeStamp)
    {
    	byte[] header = new byte[12];
    	writeLittleEndian32(header, 0, frameSize);
    	// Splits the 64-bit timestamp into low then high 32-bit words; 0x100000002 gives 2 then 1.
    	writeLittleEndian32(header, 4, timeStamp & 0xFFFFFFFFl);
    	writeLittleEndian32(header, 8, timeStamp >> 32);
    	return header;
    }

}
