package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A movie (moov) box: its tracks in file order (null for a track that was not parsed), the
 * tracks by id, the user data and the PlayReady protection header.
 */
public class QTAtommoov extends QTAtom
{
	// media types of the media information boxes (from their vmhd, smhd, gmhd and nmhd headers)
	public static final String[] MINFTYPES_VIDEO = {"vide"};
	public static final String[] MINFTYPES_AUDIO = {"soun"};
	/**
	 * Text and data tracks both count as data tracks.
	 */
	public static final String[] MINFTYPES_DATA = {"text", "data"};

	/**
	 * Null entries stand for tracks that were not parsed; the type lookups skip them.
	 */
	private List<QTAtomtrak> traks = new ArrayList<QTAtomtrak>();
	private Map<Integer, QTAtomtrak> traksById = new HashMap<Integer, QTAtomtrak>();
	private QTAtomudta udtaAtom = null;
	private PlayReadyMediaInfo playReadyInfo = null;

	public QTAtommoov(QTAtom atom)
	{
		super(atom);
	}

	public void addTrak(QTAtomtrak trak)
	{
		traks.add(trak);
	}

	public int getTrakCount()
	{
		return traks.size();
	}

	public QTAtomtrak getTrak(int index)
	{
		// An index out of range gives null instead of throwing.
		return (index >= 0 && index < traks.size()) ? traks.get(index) : null;
	}

	/**
	 * This map is filled apart from traks, so a track added with addTrak is found by id only after
	 * putTrack.
	 */
	public void putTrack(int trackId, QTAtomtrak trak)
	{
		traksById.put(trackId, trak);
	}

	public QTAtomtrak getTrackById(int trackId)
	{
		return traksById.get(trackId);
	}

	/**
	 * The index-th track (0 based) whose media type is one of minfTypes; null if there is none.
	 */
	public QTAtomtrak getTrackByMinf(String[] minfTypes, int index)
	{
		int count = 0;
		for (QTAtomtrak trak : traks)
		{
			// count only goes up on matching tracks, so index counts within the type. For example,
			// audio index 1 is the second audio track, whatever video tracks lie between.
			if (trak != null && trak.isMinfType(minfTypes) && count++ == index)
				return trak;
		}
		return null;
	}

	private int getTrackCountByMinf(String[] minfTypes)
	{
		int count = 0;
		for (QTAtomtrak trak : traks)
		{
			if (trak != null && trak.isMinfType(minfTypes))
				count++;
		}
		return count;
	}

	private String getTrackLanguage(String[] minfTypes, int index)
	{
		QTAtomtrak trak = getTrackByMinf(minfTypes, index);
		// Gives "" rather than null when there is no such track.
		return (trak == null) ? "" : trak.getLanguageStr();
	}

	public QTAtomtrak getVideoTrack(int index)
	{
		return getTrackByMinf(MINFTYPES_VIDEO, index);
	}

	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}

	public QTAtomtrak getAudioTrack(int index)
	{
		return getTrackByMinf(MINFTYPES_AUDIO, index);
	}

	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}

	public String getAudioTrackLanguage(int index)
	{
		return getTrackLanguage(MINFTYPES_AUDIO, index);
	}

	public QTAtomtrak getDataTrack(int index)
	{
		return getTrackByMinf(MINFTYPES_DATA, index);
	}

	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}

	public String getDataTrackLanguage(int index)
	{
		return getTrackLanguage(MINFTYPES_DATA, index);
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
	{
		this.playReadyInfo = playReadyInfo;
	}

	public String toString()
	{
		return "{QTAtommoov: tracks: "+traks.size()+", udta: "+udtaAtom+"}";
	}
}
