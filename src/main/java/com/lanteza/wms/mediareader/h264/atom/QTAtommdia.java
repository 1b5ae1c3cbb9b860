package com.lanteza.wms.mediareader.h264.atom;

/**
 * A media (mdia) box: the media header's timescale, duration and language, the handler type and the media information.
 */
public class QTAtommdia extends QTAtom
{
	/**
	 * Units per second for this media's duration and sample times.
	 */
	private long timescale = 0;
	private long duration = 0;
	/**
	 * Packed three-letter code; QTAtomtrak.getLanguageStr reads 0 and 0x7fff as no language and
	 * gives "".
	 */
	private int language = 0;
	private String subType = null;
	private QTAtomminf minfAtom = null;

	public QTAtommdia(QTAtom atom)
	{
		super(atom);
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * The packed ISO 639-2/T language code of the media header.
	 */
	public int getLanguage()
	{
		return language;
	}

	public void setLanguage(int language)
	{
		this.language = language;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}

	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}

	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}
}
