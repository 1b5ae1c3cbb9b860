/*
 * Node of a box tree: either a container with a child list or a leaf with raw data. getAtom and
 * removeAtom search only the direct children. They match by type and, when a uuid is given, also
 * require the child's data to start with those uuid bytes.
 */
package com.lanteza.wms.parsers.atom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A box of the tree AtomBytesToTree builds.
 */
public class Atom implements IAtom
{
	private String type = null;
	private byte[] data = null;
	private List<IAtom> atoms = null;

	/**
	 * A container box (or, with a null type, the root of a tree).
	 */
	public Atom(String type)
	{
		this.type = type;
		this.atoms = new ArrayList<IAtom>();
	}

	public Atom(String type, byte[] data)
	{
		this.type = type;
		this.data = data;
	}

	public String getType()
	{
		return type;
	}

	public boolean isContainer()
	{
		// Only the one-argument constructor makes a container; leaves have a null child list.
		return atoms != null;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public List<IAtom> getAtoms()
	{
		return atoms;
	}

	private static boolean matches(IAtom atom, String type, byte[] uuid)
	{
		if (!atom.getType().equals(type))
			return false;
		// With no uuid only the type counts; data shorter than the uuid never matches.
		if (uuid == null)
			return true;
		byte[] atomData = atom.getData();
		if (atomData == null || atomData.length < uuid.length)
			return false;
		for (int i = 0; i < uuid.length; i++)
		{
			if (atomData[i] != uuid[i])
				return false;
		}
		return true;
	}

	public IAtom getAtom(String type)
	{
		return getAtom(type, null);
	}

	public IAtom getAtom(String type, byte[] uuid)
	{
		if (atoms != null)
		{
			for (IAtom atom : atoms)
			{
				// Returns the first match in child order.
				if (matches(atom, type, uuid))
					return atom;
			}
		}
		return null;
	}

	public void removeAtom(String type, byte[] uuid)
	{
		if (atoms == null)
			return;
		Iterator<IAtom> iter = atoms.iterator();
		while (iter.hasNext())
		{
			// Removes every matching child, not only the first.
			if (matches(iter.next(), type, uuid))
				iter.remove();
		}
	}
}
