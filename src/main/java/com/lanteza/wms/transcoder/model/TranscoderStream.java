/*
 * Holds the per-stream transcoding model: one source, a map of named destinations (each with
 * optional audio, video and data settings), and the stream-name groups. Callers add, look up and
 * remove destinations by name. The counting methods scan those destinations to report how many
 * audio or video outputs are pass-through and how many are real encodes. Every access to the
 * destination map synchronizes on the map itself, and the bulk readers return copied collections
 * so callers can iterate without holding that lock. init and shutdown forward to the name-group
 * object, which is the only member they touch.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	/**
	 * Each placeholder wraps its name in ${...}; for example STREAMNAME_PLACEHOLDER is the literal
	 * text ${SourceStreamName}.
	 */
	public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";
	/**
	 * Sentinel codec values compared against getCodec() by the isPassThrough and isDisable checks;
	 * a new destination track starts at TRANSCODING_PASSTHROUGH.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;
	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;
	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	/**
	 * QUICKSYNC and QUICKSYNC_AUTO share the value 1, so code reading the field cannot tell them
	 * apart.
	 */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = 1;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;
	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	/**
	 * Fit modes run from 1 to 6; TranscoderStreamDestinationVideo defaults to
	 * FRAMESIZE_FITMODE_FITHEIGHT (3).
	 */
	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

	public static final int FOURCC_YV12 = 842094169; // (('Y' << 0) + ('V' << 8) + ('1' << 16) + ('2' << 24))
	public static final int FOURCC_I420 = 808596553; // (('I' << 0) + ('4' << 8) + ('2' << 16) + ('0' << 24))
	public static final int FOURCC_NV12 = 842094158; // (('N' << 0) + ('V' << 8) + ('1' << 16) + ('2' << 24))
	public static final int FOURCC_ARGB = 1111970369; // 0x42475241 (('A' << 0) + ('R' << 8) + ('G' << 16) + ('B' << 24))
	public static final int FOURCC_BGRA = 1095911234; // 0x41524742 (('B' << 0) + ('G' << 8) + ('R' << 16) + ('A' << 24))
	public static final int FOURCC_VUYA = 1096373590; // (('V' << 0) + ('U' << 8) + ('Y' << 16) + ('A' << 24))

	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * Keyed by destination name; a second put with the same name replaces the earlier destination.
	 * The map also serves as the monitor for every method below that touches it.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		nameGroups.init(liveStreamTranscoder, transcoderStream);
	}

	public boolean isEmpty()
	{
		// Only destinations count here; the source is always present and does not make the stream
		// non-empty.
		return destinations.size() <= 0;
	}

	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}

	/**
	 * Counts destinations whose audio codec is TRANSCODING_PASSTHROUGH and skips those with no
	 * audio object, so this count plus getCountOfTrueAudioEncodes equals the number of
	 * destinations that have audio.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int countOfPassThruAudioEncodes = 0;

		synchronized (destinations)
		{
			for (TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationAudio audio = dest.getAudio();
				if (audio != null && audio.isPassThrough())
					countOfPassThruAudioEncodes++;
			}
		}

		return countOfPassThruAudioEncodes;
	}
	
	/**
	 * Any codec other than pass-through counts here, including TRANSCODING_DISABLE (-2), because
	 * isPassThrough only tests for -1.
	 */
	public int getCountOfTrueAudioEncodes()
	{
		int countOfTrueAudioEncodes = 0;

		synchronized (destinations)
		{
			for (TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationAudio audio = dest.getAudio();
				if (audio != null && !audio.isPassThrough())
					countOfTrueAudioEncodes++;
			}
		}

		return countOfTrueAudioEncodes;
	}
	
	/**
	 * Runs the same scan as the audio counter over each destination's video object; destinations
	 * with null video are skipped.
	 */
	public int getCountOfPassThroughVideoEncodes()
	{
		int countOfPassThruVideoEncodes = 0;

		synchronized (destinations)
		{
			for (TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationVideo video = dest.getVideo();
				if (video != null && video.isPassThrough())
					countOfPassThruVideoEncodes++;
			}
		}

		return countOfPassThruVideoEncodes;
	}

	/**
	 * As with getCountOfTrueAudioEncodes, a disabled video codec (-2) is counted as a true encode.
	 */
	public int getCountOfTrueVideoEncodes()
	{
		int countOfTrueVideoEncodes = 0;

		synchronized (destinations)
		{
			for (TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationVideo video = dest.getVideo();
				if (video != null && !video.isPassThrough())
					countOfTrueVideoEncodes++;
			}
		}

		return countOfTrueVideoEncodes;
	}

	public TranscoderStreamSource getSource()
	{
		return source;
	}

	/**
	 * Follows HashMap rules: a repeated name overwrites the earlier entry, and null is an accepted
	 * key.
	 */
	public void putDestination(String name, TranscoderStreamDestination dest)
	{
		synchronized (destinations)
		{
			destinations.put(name, dest);
		}
	}

	public TranscoderStreamDestination getDestination(String name)
	{
		synchronized (destinations)
		{
			return destinations.get(name);
		}
	}

	/**
	 * Returns the removed destination, or null when no destination has that name.
	 */
	public TranscoderStreamDestination removeDestination(String name)
	{
		synchronized (destinations)
		{
			return destinations.remove(name);
		}
	}

	/**
	 * Copies the keys under the lock, so the returned set is detached: later adds or removals are
	 * not reflected, and changing the set does not affect this stream.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> set = new HashSet<String>();
		synchronized (destinations)
		{
			set.addAll(destinations.keySet());
		}
		return set;
	}

	/**
	 * The list is a snapshot of the map's values, but the destination objects themselves are
	 * shared, so edits made to them are seen by this stream.
	 */
	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> list = new ArrayList<TranscoderStreamDestination>();
		synchronized (destinations)
		{
			list.addAll(destinations.values());
		}
		return list;
	}

	/**
	 * Builds the text from the source and a snapshot of the destinations, so the map lock is not
	 * held while each destination's toString runs.
	 */
	public String toString()
	{
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(FileChunk.toString(42 + 98, ""));
		sbBuffer.append(FileChunk.toString(24 - -61, "") + source.toString() + FileChunk.toString(22 - 1, "7:7"));
		sbBuffer.append(Base64.equals("", 384 / 79));
		int i = 0;
		for (TranscoderStreamDestination destination : getDestinations())
		{
			// The separator goes only before the second and later destinations; with destinations
			// A, B and C it is written twice.
			if (i > 0)
				sbBuffer.append(Base64.equals("*'", 1352 / 209));
			sbBuffer.append(destination.toString());
			i++;
		}
		sbBuffer.append("}");
		return sbBuffer.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return this.nameGroups;
	}
}
