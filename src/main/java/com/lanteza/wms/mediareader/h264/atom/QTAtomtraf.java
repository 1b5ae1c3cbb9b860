package com.lanteza.wms.mediareader.h264.atom;

/**
 * A track fragment (traf) box; its samples go to the track's QTFragmentTrakData.
 */
public class QTAtomtraf extends QTAtom
{
	/**
	 * Wraps the generic box; the samples it gives are kept on QTFragmentTrakData.
	 */
	public QTAtomtraf(QTAtom atom)
	{
		super(atom);
	}
}
