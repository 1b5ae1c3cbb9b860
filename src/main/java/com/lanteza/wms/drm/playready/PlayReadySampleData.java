/*
 * Collects the per-sample encryption entries of one fragment as byte fragments, from one of two
 * sources. Results of our own encryption are queued by add(result) and turned into bytes by
 * flush(). Stored entries of a protected file are copied straight from its sample encryption data
 * by add(reader, trak, sample). The key ID, algorithm, IV length and subsample flag are tracked
 * alongside the entries. The file path caches the last index, sample and position, so ascending
 * samples under the same index are found without rescanning from the start.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample encryption entries of one fragment (IV and, for subsample samples, the clear/encrypted
 * byte counts), gathered from our own encryption or read from a protected file.
 */
public class PlayReadySampleData
{
	/**
	 * Results wait here until flush() converts them; they are not counted before that.
	 */
	private List<PlayReadyEncryptionResult> results = new ArrayList<PlayReadyEncryptionResult>();
	private RTPPacketFragmentList fragments = new RTPPacketFragmentList();
	private int count = 0;
	private boolean subSamples = false;
	private byte[] keyId = null;
	private int algorithmId = 1;
	private int ivLen = PlayReadyEncryptor.CTR_IVSIZESMALL;

	/**
	 * The scan cache: lastPos is just past the last entry copied, and it is valid only for later
	 * samples under lastIndex.
	 */
	private PlayReadySampleIndex lastIndex = null;
	private long lastSample = -1;
	private long lastPos = -1;

	public void add(PlayReadyEncryptionResult result)
	{
		results.add(result);
		if (result.isSubSampleInfo())
			subSamples = true;
		if (result.getIv() != null)
			ivLen = result.getIv().length;
	}

	/**
	 * Adds the stored entry of a sample of a protected file, read from the fragment's sample encryption box.
	 */
	public void add(IRandomAccessReader reader, QTAtomtrak trak, long sample)
	{
		PlayReadySampleIndex index = trak.getPlayReadyIndex(sample);
		if (index == null)
			return;

		// Only an index marked local overrides the key ID and algorithm; otherwise the defaults
		// (null key, algorithm 1) or earlier values stay.
		if (index.isLocalKeyId())
		{
			keyId = index.getKeyID();
			algorithmId = index.getAlgorithmID();
		}
		ivLen = index.getIvSize();
		if (index.isSubSamples())
			subSamples = true;

		long savedPos = reader.getFilePointer();
		try
		{
			long current;
			long pos;
			// The scan resumes from the cache only for a later sample under the same index object.
			// For example, after sample 5 a request for 7 starts at 6, steps over entry 6 and
			// copies 7. A request for an earlier sample rescans from the index start.
			if (index == lastIndex && sample > lastSample)
			{
				current = lastSample+1;
				pos = lastPos;
			}
			else
			{
				current = trak.getPlayReadyIndexStart(sample);
				pos = index.getFilePos();
			}

			byte[] countBuf = new byte[2];
			while (true)
			{
				// An entry is the IV, plus with subsamples a 2-byte count and 6 bytes per
				// subsample. For example, ivLen 8 with count 3 gives 8+2+18 = 28 bytes.
				int entrySize = ivLen;
				if (index.isSubSamples())
				{
					reader.seek(pos+ivLen);
					reader.read(countBuf, 0, 2);
					entrySize += 2+6*BufferUtils.byteArrayToInt(countBuf, 0, 2);
				}
				// Stops once an entry would run past the end of the index's data; the sample then
				// adds nothing and count is unchanged.
				if (pos+entrySize > index.getFilePos()+index.getSize())
					break;
				if (current == sample)
				{
					byte[] entry = new byte[entrySize];
					reader.seek(pos);
					reader.read(entry, 0, entrySize);
					fragments.addPacketFragment(new RTPPacketFragment(entry, 0, entrySize));
					count++;
					lastIndex = index;
					lastSample = sample;
					lastPos = pos+entrySize;
					break;
				}
				pos += entrySize;
				current++;
			}
		}
		finally
		{
			// Restores the caller's file position even when a read throws.
			reader.seek(savedPos);
		}
	}

	/**
	 * Writes the entries of our own encryption out as bytes; when any sample has subsamples every entry
	 * carries a subsample count.
	 */
	public void flush()
	{
		for (PlayReadyEncryptionResult result : results)
		{
			int size = result.getSize();
			// When any result has subsamples, every entry needs a count field. Results without one
			// get 2 extra bytes, which stay zero in the new array and so read as a subsample count
			// of 0.
			boolean emptySubSamples = subSamples && !result.isSubSampleInfo();
			byte[] entry = new byte[size+(emptySubSamples ? 2 : 0)];
			result.getBytes(entry, 0);
			fragments.addPacketFragment(new RTPPacketFragment(entry, 0, entry.length));
			count++;
		}
		// Cleared so a second flush does not emit the same entries again.
		results.clear();
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}

	public int getCount()
	{
		return count;
	}

	public int getSize()
	{
		return fragments.size();
	}

	public List<RTPPacketFragment> getFragments()
	{
		return fragments.getFragments();
	}
}
