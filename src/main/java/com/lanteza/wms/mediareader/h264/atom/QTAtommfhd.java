package com.lanteza.wms.mediareader.h264.atom;

/**
 * A movie fragment header (mfhd) box.
 */
public class QTAtommfhd extends QTAtom
{
	/**
	 * Wraps the generic box; the per-track fragment data is kept on QTAtommoof.
	 */
	public QTAtommfhd(QTAtom atom)
	{
		super(atom);
	}
}
