package com.lanteza.wms.mediareader.h264.atom;

/**
 * A media information (minf) box: its media type (from its media header) and its sample table.
 */
public class QTAtomminf extends QTAtom
{
	/**
	 * One of the QTAtommoov MINFTYPES values, such as "vide" or "soun"; while null, the track
	 * matches no type.
	 */
	private String minfType = null;
	private QTAtomstbl stblAtom = null;

	public QTAtomminf(QTAtom atom)
	{
		super(atom);
	}

	public String getMinfType()
	{
		return minfType;
	}

	public void setMinfType(String minfType)
	{
		this.minfType = minfType;
	}

	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}

	public void setStblAtom(QTAtomstbl stblAtom)
	{
		this.stblAtom = stblAtom;
	}
}
