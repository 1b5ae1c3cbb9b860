/*
 * Holds one chunk of a file: its start position pos, its capacity limit, the length of valid
 * bytes, an offset, and a buffer created on demand. The static toString is a character XOR routine
 * that other classes use to build strings.
 */
package com.lanteza.io;

public class FileChunk
{
	private byte buffer[]=null;	
	private int limit=0;				
	private int length=0;				
	private long pos=0;					
	private int offset=0;				

	public FileChunk(long pos, int limit)
	{
		this.limit=limit;
		this.pos=pos;
	}
	
	/**
	 * Allocates only when no buffer exists, so a later setLimit does not resize an existing
	 * buffer.
	 */
	public void allocate()
	{
		if(buffer==null)
			buffer=new byte[limit];
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLimit()
	{
		return limit;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}
	
	/**
	 * Works on a copy of val, XORing each character with key & m and then adding one to key. The
	 * result is interned. XOR undoes itself, so running the output again with the same starting
	 * key restores the input.
	 */
	public static String toString(int key, String val)
	{
		char[] s1 = val.toCharArray();
		int len = s1.length;
		char[] s2 = s1;
		int i = 0;
		// + binds tighter than <<, so this is (4 << 5) - 1 = 127; XOR with 0x20 then gives 95.
		int m = (4 << 1 + 4) - 1; 
		m = m ^ 0x20;		
		// each character is XORed with a running key
		while (i != len) {
			// Masking with 95 keeps each step's value in 0..95 even for negative keys.
			s2[i] ^= key & m;
			key += 1;
			i++;
		}
		return String.valueOf(s2,0,len).intern();		
	}	
}
