package com.lanteza.wms.parsers.atom;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Parses the boxes of an ISO base media (MP4) byte image into a tree of IAtom.
 */
public class AtomBytesToTree
{
	/**
	 * The box types (ISO/IEC 14496-12) whose payload is a sequence of boxes.
	 */
	public static final Set<String> CONTAINER_TYPES = new HashSet<String>(Arrays.asList(
		"moov", "trak", "edts", "mdia", "minf", "dinf", "stbl", "udta", "mvex", "moof", "traf", "mfra", "sinf", "schi"));

	/**
	 * The root of the tree: a box without a type whose children are the top level boxes.
	 * A box whose size runs past the end of the bytes ends the parse of its level.
	 */
	public IAtom bytesToAtoms(byte[] bytes)
	{
		Atom root = new Atom(null);
		parse(root, bytes, 0, bytes.length);
		return root;
	}

	private void parse(Atom parent, byte[] bytes, int pos, int end)
	{
		while (end - pos >= 8)
		{
			// Size 1 means the real size is the 64-bit value after the type, with a 16 byte
			// header. Size 0 means the box runs to the end of the enclosing range.
			long size = readUnsigned(bytes, pos, 4);
			String type = new String(bytes, pos + 4, 4, StandardCharsets.ISO_8859_1);
			int headerSize = 8;
			if (size == 1)
			{
				if (end - pos < 16)
					break;
				size = readUnsigned(bytes, pos + 8, 8);
				headerSize = 16;
			}
			else if (size == 0)
				size = end - pos;
			// A size smaller than its own header, or one past the range, stops this level. Boxes
			// already read are kept. This check also keeps the int cast below in range.
			if (size < headerSize || size > end - pos)
				break;

			// For example, a box at 0 with size 24 and an 8 byte header has its payload at bytes 8
			// up to 24.
			int dataStart = pos + headerSize;
			int dataEnd = (int)(pos + size);
			if (CONTAINER_TYPES.contains(type))
			{
				Atom container = new Atom(type);
				// Children are parsed only within the container's own range. Any type not in
				// CONTAINER_TYPES is kept as a leaf with a copy of its payload.
				parse(container, bytes, dataStart, dataEnd);
				parent.getAtoms().add(container);
			}
			else
				parent.getAtoms().add(new Atom(type, Arrays.copyOfRange(bytes, dataStart, dataEnd)));
			pos = dataEnd;
		}
	}

	/**
	 * Big-endian and unsigned, for len up to 8. For example, 00 00 01 00 gives 256. With 8 bytes
	 * and the top bit set, the long comes out negative.
	 */
	static long readUnsigned(byte[] bytes, int pos, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (bytes[pos + i] & 0xff);
		return value;
	}
}
