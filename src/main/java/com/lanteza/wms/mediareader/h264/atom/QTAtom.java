package com.lanteza.wms.mediareader.h264.atom;

/**
 * The header of one box of a QuickTime/MP4 file: its type, file offset, size and header size.
 */
public class QTAtom
{
	protected String type = null;
	protected long offset = 0;
	protected long size = 0;
	/**
	 * 8 is a 32-bit size plus the 4-character type; a box with a 64-bit size has a 16 byte header.
	 */
	protected long headerSize = 8;

	public QTAtom(String type, long offset, long size, long headerSize)
	{
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.headerSize = headerSize;
	}

	/**
	 * Copies the four header fields; the type string is shared.
	 */
	public QTAtom(QTAtom atom)
	{
		this(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public String getType()
	{
		return type;
	}

	public boolean isType(String atomType)
	{
		return type != null && type.equals(atomType);
	}

	public long getOffset()
	{
		return offset;
	}

	public long getSize()
	{
		return size;
	}

	public long getHeaderSize()
	{
		return headerSize;
	}

	/**
	 * The size of the box's payload: its size less its header.
	 */
	public long getDataSize()
	{
		// E.g. a 100 byte box with an 8 byte header has 92 bytes of payload.
		return size - headerSize;
	}

	public String toString()
	{
		return "{QTAtom: type: "+type+", offset: "+offset+", size: "+size+", headerSize: "+headerSize+"}";
	}
}
