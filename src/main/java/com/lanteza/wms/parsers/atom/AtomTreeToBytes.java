package com.lanteza.wms.parsers.atom;

import java.nio.charset.StandardCharsets;

/**
 * Writes a tree of IAtom back into an ISO base media (MP4) byte image; box sizes are computed anew.
 */
public class AtomTreeToBytes
{
	/**
	 * The bytes of the atom; for the root (a box without a type) the bytes of its children.
	 */
	public byte[] toBytes(IAtom atom)
	{
		// Boxes are always written with an 8 byte header. A box read with a 16 byte header comes
		// back 8 bytes shorter.
		byte[] bytes = new byte[(int)size(atom)];
		write(atom, bytes, 0);
		return bytes;
	}

	private long size(IAtom atom)
	{
		// The root adds no header. For example, a container holding one 4 byte leaf is 8 + (8 + 4)
		// = 20 bytes.
		long size = (atom.getType() == null) ? 0 : 8;
		if (atom.isContainer())
		{
			for (IAtom child : atom.getAtoms())
				size += size(child);
		}
		else if (atom.getData() != null)
			size += atom.getData().length;
		return size;
	}

	private int write(IAtom atom, byte[] bytes, int pos)
	{
		if (atom.getType() != null)
		{
			long size = size(atom);
			for (int i = 0; i < 4; i++)
				bytes[pos + i] = (byte)(size >> (8 * (3 - i)));
			byte[] type = atom.getType().getBytes(StandardCharsets.ISO_8859_1);
			// Type bytes beyond 4 are dropped; a shorter type leaves the remaining bytes zero.
			System.arraycopy(type, 0, bytes, pos + 4, Math.min(4, type.length));
			pos += 8;
		}
		if (atom.isContainer())
		{
			for (IAtom child : atom.getAtoms())
				pos = write(child, bytes, pos);
		}
		else if (atom.getData() != null)
		{
			System.arraycopy(atom.getData(), 0, bytes, pos, atom.getData().length);
			pos += atom.getData().length;
		}
		return pos;
	}
}
