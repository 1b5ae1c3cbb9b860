package com.lanteza.wms.parsers.atom;

import java.util.List;

/**
 * One box of an ISO base media (MP4) file in a tree: a container holds child boxes, any other box its payload.
 */
public interface IAtom
{
	/**
	 * Null for the root of a tree.
	 */
	public String getType();
	/**
	 * True when the box holds a child list rather than a payload.
	 */
	public boolean isContainer();

	/**
	 * The payload after the eight byte box header (a uuid box's payload starts with its 16 byte id); null for a container.
	 */
	public byte[] getData();
	public void setData(byte[] data);

	/**
	 * The children in file order; null for a box that is not a container.
	 */
	public List<IAtom> getAtoms();

	/**
	 * The first child box of this type; null if there is none.
	 */
	public IAtom getAtom(String type);

	/**
	 * The first child box of this type whose payload starts with the given 16 byte uuid; null if there is none.
	 */
	public IAtom getAtom(String type, byte[] uuid);

	/**
	 * Removes the child boxes of this type whose payload starts with the given uuid.
	 */
	public void removeAtom(String type, byte[] uuid);
}
