package com.lanteza.wms.mediareader.h264.atom;

/**
 * An edit (edts) box; its edit list entries go to the track.
 */
public class QTAtomedts extends QTAtom
{
	/**
	 * Wraps the generic box; the edit list entries are kept on the track.
	 */
	public QTAtomedts(QTAtom atom)
	{
		super(atom);
	}
}
