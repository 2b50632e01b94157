/*
 * Stores the parsed sample tables as fast int and long buffers, along with per-description codec
 * data and frame and audio properties. Parsing code, or QTFragmentTrakData.flush for fragmented
 * files, fills it through the setters. The isValid methods check that the tables needed to locate
 * samples are present before a track is used. Codec data lists are indexed by the 1-based sample
 * description number of the sample-to-chunk table.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample table of a track: time-to-sample, sync samples, sample-to-chunk, sample sizes,
 * chunk offsets, composition offsets and the sample descriptions.
 */
public class QTAtomstbl extends QTAtom
{
	/**
	 * Results of getDataTrackType.
	 */
	public static final int DATATRACK_NONE = 0;
	public static final int DATATRACK_AMF = 1;
	public static final int DATATRACK_TEXT = 2;

	private IFastIntBuffer timeToSample = null;
	private IFastLongBuffer syncSamples = null;
	private IFastIntBuffer sampleToChunk = null;
	/**
	 * A value above 0 stands in for sampleSizes in hasSampleTables, as one size shared by all
	 * samples.
	 */
	private int sampleSize = 0;
	private IFastIntBuffer sampleSizes = null;
	private IFastLongBuffer chunkOffsets = null;
	private IFastIntBuffer cttsValues = null;
	/**
	 * One entry per sample description; hasSampleTables needs at least one.
	 */
	private List<String> dataTypes = new ArrayList<String>();
	private List<AVCCData> avccDatas = new ArrayList<AVCCData>();
	private List<ESDSData> esdsDatas = new ArrayList<ESDSData>();
	private QTTX3GData tx3gData = null;
	private QTAtomsinf sinfAtom = null;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	/**
	 * Both resolutions start at 72 unless a setter changes them.
	 */
	private int horizontalResolution = 72;
	private int verticalResolution = 72;
	/**
	 * Starts at 1 unless setFramesPerSample changes it.
	 */
	private int framesPerSample = 1;
	private int audioChannels = 0;
	private double frameRate = 0;

	public QTAtomstbl(QTAtom qtAtom)
	{
		super(qtAtom);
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

	public int getSampleSize()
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

	public List getDataTypes()
	{
		// Returns the live list, so changes the caller makes are seen here.
		return dataTypes;
	}

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
	}

	public void addAVCCData(AVCCData avccData)
	{
		avccDatas.add(avccData);
	}

	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}

	/**
	 * sampleDesc is the 1-based sample description index of the sample-to-chunk table; 0 takes the first.
	 */
	public AVCCData getAVCCData(int sampleDesc)
	{
		int idx = sampleDesc > 0 ? sampleDesc - 1 : 0;
		// An index past the end gives null, e.g. sampleDesc 3 when only two entries were added.
		return idx < avccDatas.size() ? avccDatas.get(idx) : null;
	}

	public void addESDSData(ESDSData esdsData)
	{
		esdsDatas.add(esdsData);
	}

	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}

	public ESDSData getESDSData(int sampleDesc)
	{
		// Uses the same mapping as getAVCCData: 0 and 1 both select the first entry.
		int idx = sampleDesc > 0 ? sampleDesc - 1 : 0;
		return idx < esdsDatas.size() ? esdsDatas.get(idx) : null;
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData = tx3gData;
	}

	public int getDataTrackType()
	{
		// A text description takes precedence over the AMF case.
		if (tx3gData != null)
			return DATATRACK_TEXT;
		return dataTypes.size() > 0 ? DATATRACK_AMF : DATATRACK_NONE;
	}

	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		return sinfAtom == null ? null : sinfAtom.getPlayReadyTrackInfo();
	}

	private boolean hasSampleTables()
	{
		// Every sample can be located only with chunk offsets, sample-to-chunk, some form of
		// sample size and at least one description.
		return chunkOffsets != null && sampleToChunk != null && (sampleSizes != null || sampleSize > 0) && dataTypes.size() > 0;
	}

	public boolean isValidVideoFormat()
	{
		// Video and audio also need time-to-sample, which data tracks may lack.
		return hasSampleTables() && timeToSample != null;
	}

	public boolean isValidAudioFormat()
	{
		return hasSampleTables() && timeToSample != null;
	}

	public boolean isValidDataFormat()
	{
		return hasSampleTables();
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

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
}
