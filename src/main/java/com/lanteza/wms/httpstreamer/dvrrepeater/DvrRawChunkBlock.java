package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The Class DvrRawChunkBlock.
 * wraps a DvrChunk object along with its type and index
 */
public class DvrRawChunkBlock 
{
    /** The Constant CLASS. */
    private static final Class<DvrRawChunkBlock> CLASS = DvrRawChunkBlock.class;  
    
    /** The index. */
    int index = -1;    
    
    /** The type. */
    int type = -1;    
    
    /** The chunk. */
    protected DvrChunk chunk;
    
	/**
	 * Gets the index.
	 *
	 * @return the index
	 */
	public int getIndex() 
	{
		return index;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Gets the chunk.
	 *
	 * @return the chunk
	 */
	public DvrChunk getChunk() 
	{
		return chunk;
	}

	/**
	 * Instantiates a new dvr chunk block.
	 */
	public DvrRawChunkBlock() 
	{
	}
	
	/**
	 * Instantiates a new dvr chunk block.
	 *
	 * @param type the type
	 * @param index the index
	 * @param chunk the chunk
	 */
	public DvrRawChunkBlock(int type, int index, DvrChunk chunk) 
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}	
    
    public void serialize(DataOutputStream dos)
    {
    	try 
    	{
    		if (index < 0 || type < 0 || chunk == null)
    		{
                WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals("", 1251 / 209) + index + FileChunk.toString(49 * 43, "") + type + FileChunk.toString(61 - -55, "") + chunk);	 
    		}
    		else
    		{
                dos.writeByte(1);  // version
                
                dos.writeInt(index);
                dos.writeInt(type);

                byte[] bytes = chunk.serialize(false);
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
    	catch (Exception e) 
    	{
            WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(63 + 69, "") + e.toString());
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
        	bb.get();  // version
        	
            index = bb.getInt();
            type = bb.getInt();
            
            int len = bb.getInt();
            if (len > 0)
			{
	            if (len > bb.remaining())
	            	throw new BufferUnderflowException();
	            byte[] chunkbyte = new byte[len];
	            bb.get(chunkbyte, 0, len);
	            
				chunk = new DvrChunk();
				chunk.deserialize(chunkbyte);
			}	            
						            
		} 
        catch (Exception e) 
		{
            WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(15 * 47, "") + bb.capacity() + "" + bb.position() + FileChunk.toString(58 - -49, "") + e.toString());    
            e.printStackTrace();
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.equals("", 4 + 66), index, type, chunk);	
	}	
    
}
