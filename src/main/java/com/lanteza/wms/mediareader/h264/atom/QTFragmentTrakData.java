/*
 * Gathers, one sample at a time, the duration, size, composition offset and sync flag that the
 * fragment runs give one track, plus each chunk's sample count, description and file offset. flush
 * turns these lists into the raw big-endian entry bytes of the stts, ctts, stss, stsc, stsz and
 * co64 tables. The getters return null until flush has run.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Collects the samples the movie fragments give one track and, once all are read (flush), builds
 * the track's sample tables (stts, stss, stsc, stsz, co64 and ctts entries) from them.
 */
public class QTFragmentTrakData
{
	private int trakId = 0;
	/**
	 * Only incCurrentSample changes this, so it does not follow how many sizes or durations were
	 * added.
	 */
	private long currentSample = 0;
	private List<Integer> durations = new ArrayList<Integer>();
	private List<Integer> sampleSizes = new ArrayList<Integer>();
	private List<Integer> cttsOffsets = new ArrayList<Integer>();
	/**
	 * The TreeSet keeps sync sample numbers ascending and drops duplicates.
	 */
	private TreeSet<Long> syncSamples = new TreeSet<Long>();
	/**
	 * Each entry is {sampleCount, sampleDescriptionIndex}.
	 */
	private List<int[]> chunks = new ArrayList<int[]>();
	private List<Long> chunkFileOffsets = new ArrayList<Long>();
	/**
	 * Set once any offset is nonzero. An all-zero ctts list still yields cttsBytes.
	 */
	private boolean hasCTTS = false;

	private byte[] sttsBytes = null;
	private byte[] stssBytes = null;
	private byte[] stscBytes = null;
	private byte[] stszBytes = null;
	private byte[] stcoBytes = null;
	private byte[] cttsBytes = null;

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		durations.add(duration);
	}

	public void addSampleSize(int size)
	{
		sampleSizes.add(size);
	}

	/**
	 * Marks a sample (0 based) as a sync sample.
	 */
	public void addSyncSample(long sample)
	{
		// Sync sample numbers start at 1, so sample 0 is stored as 1.
		syncSamples.add(sample + 1);
	}

	public void addCTTS(int offset)
	{
		cttsOffsets.add(offset);
		hasCTTS |= offset != 0;
	}

	/**
	 * Adds a chunk of sampleCount samples that use the (1 based) sample description.
	 */
	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		// An index below 1 is raised to 1.
		chunks.add(new int[] {sampleCount, Math.max(1, sampleDescriptionIndex)});
	}

	public void addChunkFileOffset(long offset)
	{
		chunkFileOffsets.add(offset);
	}

	/**
	 * The total size of count samples from the (0 based) first one.
	 */
	public long getSampleSizeSum(long first, int count)
	{
		long sum = 0;
		// Stops at the end of the known sizes. For example, first 3 and count 5 with only 4 sizes
		// adds just size 3.
		for (long i = first; i < first + count && i < sampleSizes.size(); i++)
			sum += sampleSizes.get((int)i);
		return sum;
	}

	public boolean isCTTS()
	{
		return hasCTTS;
	}

	private static void writeInt(ByteArrayOutputStream out, long value, int size)
	{
		// Writes the low size bytes, most significant first; higher bytes are dropped.
		for (int i = size - 1; i >= 0; i--)
			out.write((int)(value >> (8 * i)) & 0xff);
	}

	/**
	 * Packs runs of equal values as (count, value) pairs of 4 bytes each. For example, 10,10,10,20
	 * gives (3,10),(1,20).
	 */
	private static byte[] runLengths(List<Integer> values)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		while (i < values.size())
		{
			int value = values.get(i);
			int count = 1;
			while (i + count < values.size() && values.get(i + count) == value)
				count++;
			writeInt(out, count, 4);
			writeInt(out, value, 4);
			i += count;
		}
		return out.toByteArray();
	}

	/**
	 * Builds the sample tables; a table without entries stays null.
	 */
	public void flush()
	{
		sttsBytes = durations.isEmpty() ? null : runLengths(durations);
		cttsBytes = cttsOffsets.isEmpty() ? null : runLengths(cttsOffsets);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Long sample : syncSamples)
			writeInt(out, sample, 4);
		stssBytes = syncSamples.isEmpty() ? null : out.toByteArray();

		out = new ByteArrayOutputStream();
		int[] last = null;
		for (int chunk = 0; chunk < chunks.size(); chunk++)
		{
			int[] entry = chunks.get(chunk);
			// An entry is written only when the sample count or description changes, and the chunk
			// number starts at 1. For example, chunks {5,1},{5,1},{3,1} give (1,5,1) and (3,3,1).
			if (last == null || last[0] != entry[0] || last[1] != entry[1])
			{
				writeInt(out, chunk + 1, 4);
				writeInt(out, entry[0], 4);
				writeInt(out, entry[1], 4);
				last = entry;
			}
		}
		stscBytes = chunks.isEmpty() ? null : out.toByteArray();

		out = new ByteArrayOutputStream();
		for (Integer size : sampleSizes)
			writeInt(out, size, 4);
		stszBytes = sampleSizes.isEmpty() ? null : out.toByteArray();

		out = new ByteArrayOutputStream();
		for (Long offset : chunkFileOffsets)
			writeInt(out, offset, 8);
		// Offsets take 8 bytes each, the co64 layout.
		stcoBytes = chunkFileOffsets.isEmpty() ? null : out.toByteArray();
	}

	public byte[] getSTTSBytes()
	{
		return sttsBytes;
	}

	public byte[] getSTSSBytes()
	{
		return stssBytes;
	}

	public byte[] getSTSCBytes()
	{
		return stscBytes;
	}

	public byte[] getSTSZBytes()
	{
		return stszBytes;
	}

	public byte[] getSTCOBytes()
	{
		return stcoBytes;
	}

	public byte[] getCTTSBytes()
	{
		return cttsBytes;
	}

	public String toString()
	{
		return "{QTFragmentTrakData: trakId: "+trakId+", samples: "+sampleSizes.size()+", chunks: "+chunks.size()+", syncSamples: "+syncSamples.size()+"}";
	}
}
