package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A sample table (stbl) box: the sample tables, the sample description types and what the
 * sample descriptions say (video size and frame rate, audio channels, avcC and esds data).
 */
public class QTAtomstbl extends QTAtom
{
	/**
	 * Values returned by getDataTrackType.
	 */
	public static final int DATATRACKTYPE_NONE = 0;
	public static final int DATATRACKTYPE_DATA = 1;
	public static final int DATATRACKTYPE_TIMEDTEXT = 2;

	// sample description types of timed text (3GPP and QuickTime)
	public static final String[] DATATYPES_TIMEDTEXT = {"tx3g", "text"};

	private IFastIntBuffer timeToSample = null;
	private IFastLongBuffer syncSamples = null;
	private IFastIntBuffer sampleToChunk = null;
	/**
	 * 0 when stsz lists a size per sample in sampleSizes; any other value is the size of every
	 * sample.
	 */
	private long sampleSize = 0;
	private IFastIntBuffer sampleSizes = null;
	private IFastLongBuffer chunkOffsets = null;
	private IFastIntBuffer cttsValues = null;

	/**
	 * One entry per sample description, in stsd order, so its size is the description count.
	 */
	private List<String> dataTypes = new ArrayList<String>();
	private List<AVCCData> avccDatas = new ArrayList<AVCCData>();
	private List<ESDSData> esdsDatas = new ArrayList<ESDSData>();
	private QTAtomsinf sinfAtom = null;

	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int horizontalResolution = 0;
	private int verticalResolution = 0;
	private int framesPerSample = 0;
	/**
	 * Stays 0 until a sample description sets it.
	 */
	private double frameRate = 0;
	/**
	 * Stays 0 for tracks whose sample description gives no channel count.
	 */
	private int audioChannels = 0;

	public QTAtomstbl(QTAtom atom)
	{
		super(atom);
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}

	/**
	 * The size of every sample when the stsz box gives one size for all, else 0.
	 */
	public long getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(int sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	/**
	 * The types of the sample descriptions (stsd entries), in order.
	 */
	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
	}

	public int getSampleDescriptionCount()
	{
		return dataTypes.size();
	}

	/**
	 * DATATRACKTYPE_TIMEDTEXT if a sample description is timed text, DATATRACKTYPE_DATA for any other, DATATRACKTYPE_NONE without one.
	 */
	public int getDataTrackType()
	{
		// No descriptions means no data track at all.
		if (dataTypes.isEmpty())
			return DATATRACKTYPE_NONE;
		// Checks for presence, not position: one timed-text description anywhere makes the whole
		// track timed text.
		for (String textType : DATATYPES_TIMEDTEXT)
		{
			if (dataTypes.contains(textType))
				return DATATRACKTYPE_TIMEDTEXT;
		}
		return DATATRACKTYPE_DATA;
	}

	public void addAVCCData(AVCCData avccData)
	{
		avccDatas.add(avccData);
	}

	/**
	 * The avcC data of the first H.264 sample description.
	 */
	public AVCCData getAVCCData()
	{
		// Skips null entries, so descriptions without avcC that come first do not hide a later
		// one.
		for (AVCCData avccData : avccDatas)
		{
			if (avccData != null)
				return avccData;
		}
		return null;
	}

	/**
	 * The avcC data of a sample description (0 based); null if it has none.
	 */
	public AVCCData getAVCCData(int index)
	{
		// Out of range gives null instead of throwing.
		return (index >= 0 && index < avccDatas.size()) ? avccDatas.get(index) : null;
	}

	public void addESDSData(ESDSData esdsData)
	{
		esdsDatas.add(esdsData);
	}

	/**
	 * The esds data of a sample description (0 based); null if it has none.
	 */
	public ESDSData getESDSData(int index)
	{
		// Same bounds rule as getAVCCData(int).
		return (index >= 0 && index < esdsDatas.size()) ? esdsDatas.get(index) : null;
	}

	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		// Null both when there is no sinf box and when the box holds no PlayReady info.
		return (sinfAtom == null) ? null : sinfAtom.getPlayReadyTrackInfo();
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public String toString()
	{
		return "{QTAtomstbl: types: "+dataTypes+", frame: "+frameWidth+"x"+frameHeight+", display: "+displayWidth+"x"+displayHeight+", resolution: "+horizontalResolution+"x"+verticalResolution+", framesPerSample: "+framesPerSample+", frameRate: "+frameRate+", channels: "+audioChannels+"}";
	}
}
