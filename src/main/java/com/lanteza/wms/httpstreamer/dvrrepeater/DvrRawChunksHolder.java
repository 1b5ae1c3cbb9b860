/*
 * Keeps a list of DvrRawChunkBlock entries and converts it to and from bytes. The byte form is a
 * version byte and a block count, followed by each block as a length-prefixed array from
 * DvrRawChunkBlock.serialize. Deserializing appends the decoded blocks to the current list rather
 * than replacing it. Errors in either direction are logged and swallowed, so callers get partial
 * bytes or a partly filled list instead of an exception.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper used to transfer Dvr Chunk information.
 */	
public class DvrRawChunksHolder 
{
    /** The Constant CLASS. */
    private static final Class<DvrRawChunksHolder> CLASS = DvrRawChunksHolder.class;  
        
    /** The blocks. */
    private List<DvrRawChunkBlock> blocks = new ArrayList<DvrRawChunkBlock>();    
    
    /**
     * Adds the chunk.
     *
     * @param chunkBlock the chunk block
     */
    public void addChunk(DvrRawChunkBlock chunkBlock)
    {
    	blocks.add(chunkBlock);
    }
    
    /**
     * Gets the block list.
     *
     * @return the block list
     */
    public List<DvrRawChunkBlock> getBlockList()
    {
        return blocks;
    }
    
    /**
     * Sets the block list.
     *
     * @param blocks the new block list
     */
    public void setBlockList(List<DvrRawChunkBlock> blocks)
    {
        this.blocks  = blocks;
    }
    
    /**
     * Gets the number chunks.
     *
     * @return the number chunks
     */
    public int getNumberChunks()
    {
    	// A null list counts as zero chunks.
    	return (blocks == null) ? 0 : blocks.size();
    }

    public void serialize(DataOutputStream dos)
    {
    	try 
    	{
    		// A null or empty list writes nothing, not even the version byte, so serialize() then
    		// returns an empty array.
    		if (blocks != null && !blocks.isEmpty())
    		{
                dos.writeByte(1);  // version    
                dos.writeInt(blocks.size());  // number of blocks
            
                for (DvrRawChunkBlock block : blocks)
                {
                    byte[] bytes = block.serialize();
                    // A block that yields no bytes is still written, as length 0, so the entry
                    // count stays correct; the reader skips zero-length entries, so such a block
                    // is not recreated.
                    if (bytes != null && bytes.length > 0)
                    {
                    	dos.writeInt(bytes.length);
                    	dos.write(bytes);
                    }
                    else
                    {
                    	dos.writeInt(0);
                    }
                }
    		}
    		else
    		{
                WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.toString(-10 - 59, "") + blocks);	 
    		}
    	} 
    	catch (Exception e) 
    	{
            WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(47 * 9, "") + e.toString());
            e.printStackTrace();
    	}
    }
    
	/**
	 * Serialize.
	 *
	 * @return the byte[]
	 */
	public byte[] serialize()
    {    	    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	serialize(new DataOutputStream(baos));
        return baos.toByteArray();    	
    }
	
	/**
	 * Deserialize.
	 *
	 * @param bytes the bytes
	 */
	public void deserialize(byte[] bytes)
    {
		deserialize(ByteBuffer.wrap(bytes));
    } 
	
	/**
	 * Deserialize.
	 *
	 * @param bb the bb
	 */
	public void deserialize(ByteBuffer bb)
	{
        try 
        {
        	// The version byte is read and ignored.
        	bb.get();  // version
    		// For example, 01, then a count of 2, then two length-prefixed entries, gives two
    		// added blocks.
    		int len = bb.getInt();
    		
    		if (len > 0)
    		{
				for (int i=0;i<len;i++)
				{
			        int iLen = bb.getInt();
					if (iLen > 0)
					{
						// A declared length larger than the bytes left throws; the blocks decoded
						// before it stay in the list.
						if (iLen > bb.remaining())
							throw new BufferUnderflowException();
						byte[] itembytes = new byte[iLen];
				        bb.get(itembytes, 0, iLen);
				        DvrRawChunkBlock ci = new DvrRawChunkBlock();
				        ci.deserialize(itembytes);
				        addChunk(ci);
					}
				}
    		}
            
		} 
        catch (Exception e) 
		{
            WMSLoggerFactory.getLogger(CLASS).error(Base64.equals("", 45 + 41) + bb.capacity() + "" + bb.position() + FileChunk.toString(29 * 59, "") + e.toString());    
            e.printStackTrace();
		}
	}
  	    	
  }
