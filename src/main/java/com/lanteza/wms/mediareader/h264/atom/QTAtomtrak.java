package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadySampleIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A track (trak) box: its header, media, edit list and, for fragmented PlayReady files, the
 * sample encryption index of each fragment.
 */
public class QTAtomtrak extends QTAtom
{
	private int trackId = 0;
	private QTAtomtkhd tkhdAtom = null;
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private List<QTEditListEntry> editList = new ArrayList<QTEditListEntry>();
	/**
	 * Keyed by the first sample of each fragment. A TreeMap lets floorKey and floorEntry find the
	 * fragment that holds any sample.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();

	public QTAtomtrak(QTAtom atom)
	{
		super(atom);
	}

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public void addEditListEntry(QTEditListEntry entry)
	{
		editList.add(entry);
	}

	/**
	 * The media type of the track's media information box; null if it has none.
	 */
	public String getMinfType()
	{
		if (mdiaAtom == null || mdiaAtom.getMinfAtom() == null)
			return null;
		return mdiaAtom.getMinfAtom().getMinfType();
	}

	/**
	 * True if the track's media type is one of the given types.
	 */
	public boolean isMinfType(String[] minfTypes)
	{
		String minfType = getMinfType();
		if (minfType == null)
			return false;
		// The match is exact and case sensitive.
		for (String type : minfTypes)
		{
			if (type.equals(minfType))
				return true;
		}
		return false;
	}

	public boolean isVideo()
	{
		return isMinfType(QTAtommoov.MINFTYPES_VIDEO);
	}

	public boolean isAudio()
	{
		return isMinfType(QTAtommoov.MINFTYPES_AUDIO);
	}

	/**
	 * The ISO 639-2/T language of the media header: three letters packed five bits each.
	 */
	public String getLanguageStr()
	{
		if (mdiaAtom == null)
			return "";
		int language = mdiaAtom.getLanguage();
		// 0 and 0x7fff both count as no language and give "".
		if (language == 0 || language == 0x7fff)
			return "";
		char[] chars = new char[3];
		for (int i = 0; i < 3; i++)
			chars[i] = (char)(((language >> (5 * (2 - i))) & 0x1f) + 0x60);
		return new String(chars);
	}

	/**
	 * Keeps the sample encryption index of the fragment whose first sample is startSample.
	 */
	public void addPlayReadyIndex(long startSample, PlayReadySampleIndex sampleIndex)
	{
		// A second index with the same start sample replaces the first.
		playReadyIndexes.put(startSample, sampleIndex);
	}

	public boolean isPlayReadySampleInfo()
	{
		return !playReadyIndexes.isEmpty();
	}

	/**
	 * The first sample of the fragment that holds the sample; -1 if no fragment index holds it.
	 */
	public long getPlayReadyIndexStart(long sample)
	{
		// A sample before the first indexed fragment gives -1; a sample past the last fragment
		// still maps to the last one.
		Long start = playReadyIndexes.floorKey(sample);
		return (start == null) ? -1 : start.longValue();
	}

	/**
	 * The sample encryption index of the fragment that holds the sample; null if there is none.
	 */
	public PlayReadySampleIndex getPlayReadyIndex(long sample)
	{
		Map.Entry<Long, PlayReadySampleIndex> entry = playReadyIndexes.floorEntry(sample);
		return (entry == null) ? null : entry.getValue();
	}

	public String toString()
	{
		return "{QTAtomtrak: trackId: "+trackId+", minfType: "+getMinfType()+", language: "+getLanguageStr()+", edits: "+editList.size()+", udta: "+udtaAtom+"}";
	}
}
