/*
 * Streams the samples of a parsed QuickTime/MP4 container as audio (type 8), video (type 9) and
 * data (types 15 and 18) packets, either framed as chunks on an OutputStream or collected as
 * AMFPacket objects. init creates two random-access readers on the same file and must follow
 * setMediaReaderItem. open parses the container through the first reader, builds an H264Cursor
 * that interleaves the chosen video, audio and data tracks, and serializes a metadata list. The
 * write loops step that cursor one sample at a time while holding lock, send a codec config packet
 * when the sample description changes and its config differs, and rewrite timecodes as absolute or
 * relative values tracked in the PlaylistCursor. Sample bytes come from read-ahead requests:
 * batches of sample locations gathered by a second cursor and run on the virtual host's IO
 * scheduler, which getReadAheadPacket consumes and refills through state shared by every write
 * path.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;

public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF
{

	/**
	 * Must be set before init, which reads the file extension from it.
	 */
	protected MediaReaderItem mediaReaderItem = null;
		
	protected IMediaStream stream = null;
	/**
	 * Guards cursor movement in open and in each iteration of the write loops. init replaces it
	 * with the stream object when a stream is given, so these sections also serialize with any
	 * code that synchronizes on that stream.
	 */
	protected Object lock = new Object();
		    
    protected String mediaReaderType = FileChunk.toString(634 / 120, "");
    protected String mediaReaderExt = FileChunk.toString(28 - -38, "");
         
    protected String basePath = "";
    protected String mediaName = "";
    protected String mediaExtension = FileChunk.toString(3 - 30, "");

    /**
     * Non-null only while a parsed file is open; isOpen, seeking and the write methods treat null
     * as closed and return early.
     */
    protected QTMediaContainer container = null;  
    /**
     * Playback cursor over the selected tracks, created by open; every write loop reads the
     * current sample from it and advances it after each sample.
     */
    protected H264Cursor cursor = null;
    
    /**
     * Separate cursor used only to walk ahead and gather sample locations for read-ahead batches,
     * so building a batch never moves the playback cursor.
     */
    protected H264Cursor cursorReadAhead = null;
    /**
     * Batch currently serving sample bytes; getReadAheadPacket replaces it when a lookup misses.
     */
    protected H264ReadAheadRequest currReadAhead = null;
    /**
     * Prefetched batch that begins where currReadAhead ends; started once a lookup in a fresh
     * batch lands after the trigger point.
     */
    protected H264ReadAheadRequest nextReadAhead = null;
    /**
     * When true, batches that stop serving lookups are kept in readAheadCache and reused by
     * tiggerNextReadAhead instead of allocating new ones.
     */
    protected boolean cacheReadAhead = false;
    protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
    /**
     * Byte budget for one read-ahead batch, 65536 by default; the trigger below defaults to half
     * of it, 32768, and is handed to each request.
     */
    protected int readAheadSize = 64*1024;
    protected int readAheadTrigger = readAheadSize/2;
    /**
     * Passed to the parse context when open parses the container.
     */
    protected int indexBufferSize = 16384;
    /**
     * Chooses whether the first width and height pair in the metadata uses the display size or the
     * frame size; both pairs are also added under their own keys.
     */
    protected boolean useDisplaySize = true;
    	    
	/**
	 * Two readers on the same file: videoFileStream serves sample bytes and read-ahead,
	 * metaFileStream serves parsing. open closes and nulls metaFileStream when parsing leaves no
	 * index references to it.
	 */
	protected IRandomAccessReader videoFileStream = null;
	protected IRandomAccessReader metaFileStream = null;
	
	/**
	 * List of ByteBuffers, each wrapping a serialized AMF list; readMetadata stores one entry and
	 * close sets the list to null.
	 */
	protected List metaData = null;
	/**
	 * Total duration in milliseconds, or -1 while unknown; getDuration parses the file on its own
	 * when it is -1.
	 */
	protected long duration = -1;
	protected long length = 0;
	/**
	 * Sample counts copied from the cursor at open and -1 when closed; videoSampleCount lets
	 * writePackets recognise the last video sample.
	 */
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;
	
	/**
	 * Scratch buffer for chunk headers, grown by checkWorkBuffer to at least the output chunk size
	 * and reused for every packet.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Shared per-sample header values: [0] packet type, [1] payload size (set by directOutput),
	 * [2] timecode, [3] first payload byte. Each write loop refills it before calling
	 * directOutput, which reads and updates it.
	 */
	protected int[] chunkHeaderValues = null;
	protected boolean doSendVideoTrakInfo = false; 
	protected boolean doSendAudioTrakInfo = false; 
	/**
	 * Set by startPlayback and cleared by the next writeGeneratedKeyFrame, so enhanced seek
	 * commands go out at most once per startPlayback.
	 */
	protected boolean doSendEnhanceSeek = false;
	/**
	 * Keeps open from logging the same failure repeatedly; a successful open of both readers
	 * clears it.
	 */
	protected boolean errorReported = false;
	/**
	 * First payload byte of every audio packet and the number of header bytes put before audio
	 * sample data; readMetadata changes them to 0x2f and 1 for some audio data types.
	 */
	protected int audioType = 0xaf;
	protected int audioExtraSize = 2;
	
	protected String randomAccessReaderClass = Base64.equals("", 631 / 163);
	protected IApplicationInstance appInstance = null;
	/**
	 * With value 0x07, video samples are processed even when the stream does not receive video;
	 * writePackets then sends them without their sample data.
	 */
	protected int videoCodec = 0x07;
	/**
	 * Only the value 10 lets the AMFPacket writePackets add audio config packets; readMetadata
	 * sets it to 2 in the same case that changes audioType.
	 */
	protected int audioCodec = 0x0a;
	/**
	 * Handed to the parse context, which decides from them whether the audio and video tracks get
	 * parsed.
	 */
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	
	/**
	 * Which track of each kind to use. open reads them to build the cursor, so they must be set
	 * before open; codec config lookups read them each time.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = 0;
	
	protected String trackDataCharSet = FileChunk.toString(51 * 21, "");
	/**
	 * Index of the data sample whose metadata readMetadata merged into the generated metadata, or
	 * -1; the write loops skip that sample so its content is not sent twice.
	 */
	protected long onMetadataSample = -1L;
	
	/**
	 * Converter for data-track payloads, given to each newly created read-ahead request; defaults
	 * to this reader's own dataDataToAMF.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	
	/**
	 * Only allocates the five-slot header array; readers and the cursor are created by init and
	 * open.
	 */
	public MediaReaderH264()
	{
		chunkHeaderValues = new int[5];	
	}
	

	/**
	 * Reads tuning values from the properties, keeping the current values as defaults. The trigger
	 * is reset to half of the new size before its own property is read, so setting only the size
	 * also moves the trigger: a size of 131072 gives a trigger of 65536. Values take effect for
	 * parses and read-ahead batches started afterwards.
	 */
	public void setProperties(WMSProperties props)
	{
		readAheadSize = props.getPropertyInt(Base64.equals("", -5 + 65), readAheadSize);
		readAheadTrigger = readAheadSize/2;
		readAheadTrigger = props.getPropertyInt(Base64.equals("", -19 - 62), readAheadTrigger);
		indexBufferSize = props.getPropertyInt(Base64.equals("", 42 + 3), indexBufferSize);
		cacheReadAhead = props.getPropertyBoolean(Base64.equals("", 55 * 21), cacheReadAhead);
		randomAccessReaderClass =  props.getPropertyStr(FileChunk.toString(31 + 107, ""), randomAccessReaderClass);
		this.useDisplaySize = props.getPropertyBoolean(FileChunk.toString(33 - 51, ""), this.useDisplaySize);
		// The chosen values are logged only when debug logging is enabled for this class.
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.equals("", -58 - -33) + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.equals("", 61 * 45) + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.toString(-45 - -60, "") + indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.toString(9 * 23, "") + randomAccessReaderClass);
		}
	}
	
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	/**
	 * Stores the context and creates both readers through RandomAccessReaderFactory with identical
	 * arguments; neither reader is opened here. mediaReaderItem must already be set because its
	 * file extension is read. The application instance is notified last.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// Locking on the stream, when present, makes the write loops serialize with any code that
		// synchronizes on the same stream.
		this.lock = stream==null?lock:stream;
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();
		// Two independent readers keep separate file positions, so parsing and sample reads never
		// move each other's position.
		this.metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		this.videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Opens both readers, parses the container, builds the cursor and the metadata, all under
	 * lock. On any failure the reader stays closed with container null, and only one warning is
	 * logged per run of failures.
	 */
	public void open(String baseFolder, String filePath)
	{
		synchronized(lock)
		{
		    // Reopening an open reader first closes it, which resets cursor, metadata and
		    // counters.
		    if (this.metaFileStream.isOpen())
		        this.close();
		
		    try
			{
		        this.metaFileStream.open();
				this.videoFileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{
				// The failure is logged once; the check below then returns with the reader still
				// closed.
				if (!errorReported)WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.equals("", 12 + 113) + e.toString(), null, Base64.equals("", 49 * 49), "", 404, mediaName);
				errorReported = true;
			}
		
		    if (this.metaFileStream == null || !this.metaFileStream.isOpen())
		        return;
		
		    try
		    {
		    	// length keeps the file size seen at parse time; getLength reports the sample
		    	// reader's size instead.
		    	length = metaFileStream.length();
		        QTParseContext parseContext = new QTParseContext();
		        parseContext.setClientId(stream.getClientId());
		        parseContext.setIndexBufferSize(indexBufferSize);
		        parseContext.setParseAudioTrack(openAudioTrack);
		        parseContext.setParseVideoTrack(openVideoTrack);
		        container = QTUtils.parseQTMediaContainer(metaFileStream, metaFileStream.length(), parseContext);
		
		        if (container != null)
		        {
		        	this.appInstance.notifyMediaReaderOpen(this, this.stream);
		        	
					QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
					QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
					QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
						
					// The cursor is built from the tracks chosen by the track indexes at this
					// moment; later index changes do not alter it.
					cursor = new H264Cursor(videoTrack, audioTrack, dataTrack, 2);
		        	if (cursor != null)
		        	{
		        		videoSampleCount = cursor.getVideoSampleCount();
		        		audioSampleCount = cursor.getAudioSampleCount();
		        		dataSampleCount = cursor.getDataSampleCount();
		        	}
		        	
		        	// readMetadata needs the cursor, since it scans the first data samples through
		        	// it and restores the position afterwards.
		        	readMetadata();
		
		        	this.appInstance.notifyMediaReaderExtractMetaData(this, this.stream);
		        	
		        	// With no index references left in the parse context, the metadata reader is
		        	// closed and dropped; close checks it for null for this reason.
		        	if (parseContext.getIndexRefCount() <= 0)
		        	{
		        		metaFileStream.close();
		        		metaFileStream = null;
		        	}
		        }
		        
		        if (container == null)
		        {
		        	if (!errorReported)WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.equals("", 786 / 159), null, FileChunk.toString(36 - 53, ""), "", 500, mediaName);
					errorReported = true;
				}
			}
    		catch (Exception e)
    		{
				if (!errorReported)WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.toString(7 * 5, "") + e.toString(), null, FileChunk.toString(1096 / 251, ""), "", 404, mediaName);
				errorReported = true;
		        container = null;
			}
		}
	}

	/**
	 * Open means a container was parsed; opened readers alone do not count.
	 */
	public boolean isOpen()
	{
		return container != null;
	}
	

	/**
	 * Clears the container first, closes both readers and the cursor, then resets metadata,
	 * counters and onMetadataSample to their unopened values. Close errors are logged but do not
	 * stop the reset or the final close notification.
	 */
	public void close()
	{
	    container = null;
	    
		try
		{
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			
	    	if (cursor != null)cursor.close();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.toString(73 + 38, "") + e.toString());
		}

		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
	    cursor = null;
	    length = 0;
	    onMetadataSample = -1;

	    this.appInstance.notifyMediaReaderClose(this, this.stream);	    
	}
	
	/**
	 * Builds the single metadata entry: a two-item AMF list, a fixed name then a mixed array of
	 * properties, serialized and wrapped in a ByteBuffer. Properties come first from any metadata
	 * packet found among the first data samples, then per-track info, audio channels and rate,
	 * frame rates, AVC level and profile, codec identifiers, frame and display sizes, the moov
	 * payload offset and the duration in seconds. It also sets duration and may switch the audio
	 * packet format.
	 */
	protected void readMetadata()
	{
	    if (container == null)
	    {
	        metaData = null;
	        return;
	    }
	
	    metaData = new ArrayList();
	
	    AMFDataMixedArray onMetaDataProps = new AMFDataMixedArray();
	    
		QTAtommoov moov = container.getMoovAtom();

		QTAtomstbl videoStbl = null;
		QTAtomstbl audioStbl = null;
		
	    QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
		videoStbl = videoTrack==null?null:videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		
	    QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
		audioStbl = audioTrack==null?null:audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();

	    if (cursor != null && cursor.getDataSampleCount() > 0)
	    {
	    	// The scan moves the shared cursor, so the position is saved here and restored once
	    	// the scan ends.
	    	IMediaReaderStreamPosition streamPos = this.getStreamPosition();

		    // At most ten samples are examined, and only those at time zero.
		    int maxDataReadTries = 10;
		    
		    for(int i=0; i<maxDataReadTries; i++)
		    {
		    	int type = cursor.getCurrentType();

		    	long timems = cursor.getTimeMillis();
		    	if (timems > 0)
		    		break;

		    	// data packet types
		    	if (type == 18 || type == 15)
		    	{
			        try
			        {
				        long loc = cursor.getFileLoc();
				
				        long size = cursor.getSize();
				        // Zero-size samples are skipped; the sample is parsed only if the full
				        // size is read back.
				        if (size > 0)
				        {
				            byte[] packet = new byte[(int) size];
				            videoFileStream.seek(loc);
				            int bytesRead = videoFileStream.read(packet, 0, (int) size);
				            if (bytesRead == size)
				            {
				                AMFDataList listItems = new AMFDataList(packet);
				                // Only lists with at least two items whose first item is a string
				                // (type 2) are inspected further.
				                if (listItems != null && listItems.size()>1 && listItems.get(0).getType() == 2)
				                {
				                	// A leading string equal to one fixed value is dropped, so the
				                	// name check below looks at the following item.
				                	if (listItems.getString(0).equals(Base64.equals("", -18 + 35)))
				                		listItems.remove(0);
				
				                	if (listItems.size()>1 && listItems.get(0).getType() == 2 && listItems.getString(0).equalsIgnoreCase(FileChunk.toString(51 * 29, "")))
				                	{
				                    	int type2 = listItems.get(1).getType();
				                		// object or mixed array
				                		if (type2 == 3 || type2 == 8)
				                		{
					                		if (type2 == 3)
					                		{
					                			AMFDataObj dataObj = (AMFDataObj)listItems.get(1);
					                			Iterator<String> keysIterator = dataObj.getKeys().iterator();
					                			while (keysIterator.hasNext()) 
					                			{
					                				String key = keysIterator.next();
					                				// File-supplied keys go in before the computed
					                				// properties below are put.
					                				onMetaDataProps.put(key, dataObj.get(key));
					                			}
					                		}
					                		else if (type2 == 8)
					                		{
					                			AMFDataMixedArray dataObj = (AMFDataMixedArray)listItems.get(1);
					                			Iterator<String> keysIterator = dataObj.getKeys().iterator();
					                			while (keysIterator.hasNext()) 
					                			{
					                				String key = keysIterator.next();
					                				onMetaDataProps.put(key, dataObj.get(key));
					                			}
					                		}
			
					                		// Recording the sample both ends the scan and marks
					                		// that sample for the write loops to skip.
					                		onMetadataSample = cursor.getSample();
				                        }
				                    }
				                }
				            }
				        }
			        }catch(Exception e){}
		        }
		    	
		    	if (onMetadataSample >= 0)
		    		break;
		    	
		        cursor.moveNextSample();
		        if (cursor.isAtEnd())
		        	break;
		    }
		    // Restoring the position undoes the scan's cursor movement, so playback still starts
		    // where open left the cursor.
		    setStreamPosition(streamPos);
	    }
	    
	    // One object per trak holding timescale, duration, a fixed string value and the list of
	    // its sample-description data types, each type wrapped in its own object.
	    AMFDataArray tracksArray = new AMFDataArray();
	    int numTracks = moov.getTrakCount();
	    for (int i = 0; i < numTracks; i++)
	    {
	    	QTAtomtrak track = moov.getTrak(i);
	        if (track != null)
	        {
	            AMFDataObj trackInfo = new AMFDataObj();
	            
	            trackInfo.put(Base64.equals("", -17 - 10), new AMFDataItem(track.getMdiaAtom().getTimescale()));
	            trackInfo.put(Base64.equals("", -56 - -17), new AMFDataItem(track.getMdiaAtom().getDuration()));
	            trackInfo.put(Base64.equals("", 61 * 21), new AMFDataItem(Base64.equals("", 9 * 51)));

	            AMFDataArray dataTypesArray = new AMFDataArray();
	            
	            List<String> dataTypes = track.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
	            Iterator<String> keysIterator = dataTypes.iterator();
	            while (keysIterator.hasNext()) 
	            {
	            	AMFDataObj trackDataType = new AMFDataObj();
	            	String type = keysIterator.next();
	            	trackDataType.put(Base64.equals("", 889 / 131), new AMFDataItem(type));
	            	dataTypesArray.add(trackDataType);
	            }
	            
	            trackInfo.put(Base64.equals("", 41 + 84), dataTypesArray);

	            tracksArray.add(trackInfo);
	        }
	    }
	    onMetaDataProps.put(FileChunk.toString(64 + 3, ""), tracksArray);

	    // Channel count and sample rate come from the audio track; the rate is the media
	    // timescale, e.g. 44100 for a track timed in 44100ths of a second.
	    if (audioStbl != null)
	    	onMetaDataProps.put(Base64.equals("", 126 - 76), new AMFDataItem(audioStbl.getAudioChannels()));
	    if (audioStbl != null)
	    	onMetaDataProps.put(Base64.equals("", 55 * 3), new AMFDataItem(audioTrack.getMdiaAtom().getTimescale()));

	    if (videoStbl != null)
	    {
	    	// Frame rate estimated from the timescale and the first time-to-sample entry:
	    	// timescale 24000 with a value of 1001 gives about 23.976. It stays 0 when there is no
	    	// time-to-sample table.
	    	double frameRate = 0;
	    	long timescale = videoTrack.getMdiaAtom().getTimescale();
	    	if (videoStbl.getTimeToSample() != null)
	    		frameRate = ((double)timescale / (long)videoStbl.getTimeToSample().get(0, 1));
	    	
	    	onMetaDataProps.put(Base64.equals("", 1316 / 248), new AMFDataItem(frameRate));
	    }
	    onMetaDataProps.put(Base64.equals("", 93 + 101), new AMFDataItem(2.0));
	    
	    if (videoStbl != null)
	    {
	    	AVCCData avccData = videoStbl.getAVCCData();
	    	if (avccData != null)
	    	{
	    		onMetaDataProps.put(FileChunk.toString(-6 - -64, ""), new AMFDataItem(avccData.getAvcLevel()));
	    		onMetaDataProps.put(Base64.equals("", 57 * 41), new AMFDataItem(avccData.getAvcProfile()));
	    	}
	    }

	    // Codec identifiers are the first data type of each sample table.
	    if (audioStbl != null)
	    	onMetaDataProps.put(FileChunk.toString(1054 / 169, ""), new AMFDataItem(audioStbl.getDataTypes().get(0)));
	    
	    if (videoStbl != null)
	    	onMetaDataProps.put(FileChunk.toString(-24 - -39, ""), new AMFDataItem(videoStbl.getDataTypes().get(0)));

	    if (videoStbl != null)
	    {
		    if (this.useDisplaySize)
		    {
		    	onMetaDataProps.put(FileChunk.toString(310 / 59, ""), new AMFDataItem(videoStbl.getDisplayWidth()));
		    	onMetaDataProps.put(Base64.equals("", -13 - -25), new AMFDataItem(videoStbl.getDisplayHeight()));
		    }
		    else
		    {
		    	onMetaDataProps.put(FileChunk.toString(1 - -59, ""), new AMFDataItem(videoStbl.getFrameWidth()));
		    	onMetaDataProps.put(Base64.equals("", 55 * 57), new AMFDataItem(videoStbl.getFrameHeight()));
		    }

		    onMetaDataProps.put(FileChunk.toString(-35 - 21, ""), new AMFDataItem(videoStbl.getFrameWidth()));
		    onMetaDataProps.put(FileChunk.toString(-11 - -45, ""), new AMFDataItem(videoStbl.getFrameHeight()));
		    onMetaDataProps.put(Base64.equals("", 23 * 25), new AMFDataItem(videoStbl.getDisplayWidth()));
		    onMetaDataProps.put(Base64.equals("", -42 - -13), new AMFDataItem(videoStbl.getDisplayHeight()));

		    // The sample table's own frame rate is added only when positive, after the estimate
		    // above.
		    double frameRate = videoStbl.getFrameRate();
		    if (frameRate > 0)
		    	onMetaDataProps.put(FileChunk.toString(1616 / 247, ""), new AMFDataItem(frameRate));
	    }
	    
	    // The moov atom's offset plus 8, the size of a basic atom header (size and type fields),
	    // points at the atom's contents.
	    onMetaDataProps.put(Base64.equals("", 46 - 15), new AMFDataItem(container.getMoovAtom().getOffset() + 8L));
	    
	    double audioDuration = 0;
	    double videoDuration = 0;

	    // Track durations in seconds are duration over timescale, e.g. 900000 / 90000 = 10.0; a
	    // missing track counts as 0.
	    if (audioTrack != null)
	    {
	    	long timescale = audioTrack.getMdiaAtom().getTimescale();
	    	long duration = audioTrack.getMdiaAtom().getDuration();
	    	audioDuration = (double)duration / (double)timescale;
	    	WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.toString(-60 - 38, "") + audioDuration + "" + timescale + "" + duration);
	    }
	    
	    if (videoTrack != null)
	    {
	    	long timescale = videoTrack.getMdiaAtom().getTimescale();
	    	long duration = videoTrack.getMdiaAtom().getDuration();
	    	videoDuration = (double)duration / (double)timescale;
	    	WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.equals("", 71 + 32) + videoDuration + "" + timescale + "" + duration);
	    }

	    WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.toString(59 * 9, "") + Math.max(audioDuration, videoDuration));
	    // The longer track sets the duration: 10.0 seconds of video against 9.98 of audio gives
	    // 10000 ms.
	    duration = Math.round(Math.max(audioDuration, videoDuration) * 1000);
	    onMetaDataProps.put(Base64.equals("", 49 * 11), new AMFDataItem(Math.max(audioDuration, videoDuration)));
	    
	    AMFDataList metaDataList = new AMFDataList();
	    metaDataList.add(new AMFDataItem(FileChunk.toString(6 - 23, "")));
	    metaDataList.add(onMetaDataProps);
	    // Serialized once here; later getMetadata calls return the same wrapped buffer.
	    byte[] metaDataListBuff = metaDataList.serialize();
	    
	    metaData.add(ByteBuffer.wrap(metaDataListBuff));

	    // Audio format fallback: when the data types contain one value, or another value with no
	    // codec config for sample description 0, audio packets switch to first byte 0x2f with a
	    // one-byte header, and audioCodec 2 stops AMF audio config packets.
	    if (audioStbl != null)
	    {
	        List dataTypes = audioStbl.getDataTypes();
	        byte[] spec = getAudioCodecConfig(0);
	        if (dataTypes.contains(Base64.equals("", 767 / 149)) || (dataTypes.contains(FileChunk.toString(-9 - -12, "")) && spec == null))
	        {	
	            audioType = 0x2f;
	            audioExtraSize = 1;
	            audioCodec = 2;
	        }
	    }
	}

	/**
	 * Returns the cached duration when known. Otherwise it opens a temporary reader, parses the
	 * container with a context carrying only the client id, and takes the longer of the audio and
	 * video track durations; any failure yields 0. The temporary reader is closed whenever it was
	 * created, and nothing is cached, so each call on an unopened reader parses again.
	 */
	public long getDuration()
	{
		if (this.duration >=0)
			return this.duration;
		
		double dur = 0;

		IRandomAccessReader metaFileStream = null;
		
	    try
	    {
			metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			metaFileStream.open();
       
	    	QTParseContext parseContext = new QTParseContext();
	    	parseContext.setClientId(stream.getClientId());
	        QTMediaContainer tempContainer = QTUtils.parseQTMediaContainer(metaFileStream, metaFileStream.length(), parseContext);
			QTAtomtrak videoTrack = tempContainer.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak audioTrack = tempContainer.getMoovAtom().getAudioTrack(trackIndexAudio);
			
			double audioDuration = 0;
		    double videoDuration = 0;
		    
		    if (audioTrack != null)
		    {
		    	long timescale = audioTrack.getMdiaAtom().getTimescale();
		    	long duration = audioTrack.getMdiaAtom().getDuration();
		    	audioDuration = (double)duration / (double)timescale;
		    	WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.equals("", 780 / 147) + audioDuration + "" + timescale + "" + duration);
		    }
		    
		    if (videoTrack != null)
		    {
		    	long timescale = videoTrack.getMdiaAtom().getTimescale();
		    	long duration = videoTrack.getMdiaAtom().getDuration();
		    	videoDuration = (double)duration / (double)timescale;
		    	WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.equals("", 109 - 52) + videoDuration + "" + timescale + "" + duration);
		    }
			
		    dur =  Math.max(audioDuration, videoDuration);
	    }
	    catch(Exception e)
	    {
	    }
	    
	    if (metaFileStream != null)
	    {
			try
			{
				metaFileStream.close();
			}
			catch (Exception e)
			{
			}
	    }
	    
	    // Seconds to rounded milliseconds: 12.3456 becomes 12346.
	    return Math.round(dur * 1000);
	}
	
	/**
	 * Snapshots the cursor's audio, video and data sample indexes. A data track at its end is
	 * recorded as -1, which setStreamPosition turns back into the end state. A closed reader
	 * returns a default position.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();
		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd()?-1:cursor.getDataSample());
	}

	/**
	 * Applies a snapshot from getStreamPosition or internalSeek; the argument must be an
	 * H264StreamPosition. Negative audio or video indexes leave that track where it is, while a
	 * negative data index puts the data track at its end.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		if (container == null)
			return;
		H264StreamPosition streamPosition = (H264StreamPosition)streamPos;
		long audioSample = streamPosition.getAudioSample();
		long videoSample = streamPosition.getVideoSample();
		long dataSample = streamPosition.getDataSample();
		
		if (audioSample >= 0)
			cursor.setAudioSample(audioSample);
		if (videoSample >= 0)
			cursor.setVideoSample(videoSample);
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();
	}
  
	/**
	 * Size of the sample reader's file, or 0 before init.
	 */
	public long getLength()
	{
		return videoFileStream!=null?videoFileStream.length():0;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public List getMetadata()
	{
		return metaData;
	}

	public String getPath()
	{
		return basePath;
	}

	/**
	 * Puts all three tracks back at sample 0; does nothing when closed.
	 */
	public void rewind()
	{
		if (container == null)
			return;
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}
	
	/**
	 * Negative timecodes are clamped to 0 before the search.
	 */
	public PlaylistSeekResult seek(long timecode, int seekType)
	{
		if (timecode <= 0)
			timecode = 0;
		return internalSeek(timecode, seekType);
	}

	/**
	 * Finds sample positions for a time in milliseconds without moving the cursor's sample
	 * indexes; only its at-end flags are cleared. The result carries an exact position, with each
	 * track at the sample for the requested time, and a key-frame position, with audio and data
	 * aligned to the key video sample picked by seekType. Only seekType 1, 2 and 3 produce a
	 * key-frame position; any other yields -1 for all three tracks.
	 */
	protected PlaylistSeekResult internalSeek(long timecode, int seekType)
	{
		
	    long resultTC = 0;
	    long videoSample = -1;
	    long keyVideoSample = -1;
	    long audioSample = -1;
	    long videoTimecode = -1;
	    long audioTimecode = -1;
	    long dataSample = -1;
	    long dataTimecode = -1;

	    PlaylistSeekResult seekResult = new PlaylistSeekResult(timecode);

	    if (container == null)
	        return seekResult;

	    // Each track converts milliseconds to its own timescale first, then to a sample index.
	    if (cursor.containsAudio())
	    {
	    	audioTimecode = cursor.audioTimeMillisToTimecode(timecode);
	        audioSample = cursor.audioTimecodeToSample(audioTimecode);
	    }
	    
	    if (cursor.containsData())
	    {
	    	dataTimecode = cursor.dataTimeMillisToTimecode(timecode);
	    	dataSample = cursor.dataTimecodeToSample(dataTimecode);
	        if (dataSample >= 0)
	        {
	        	// The data sample found may start before the target, so up to ten following
	        	// samples are tried until one starts at or after it: target 5000 with samples at
	        	// 4800 and 5200 ms picks the 5200 one. Running past the last valid sample gives
	        	// -1.
	        	for(int i=0; i<10; i++)
	        	{
	                long tc = cursor.dataSampleToTimecode(dataSample);
	                long currTimecode = cursor.dataTimecodeToTimeMillis(tc);
	                if (currTimecode >= timecode)
	                	break;
	                if (cursor.getDataSampleValid(dataSample+1)) 
	                	dataSample++;
	                else
	                {
	                	dataSample = -1;
	                	break;
	                }
	        	}
	        }
	    }

	    if (cursor.containsVideo())
	    {
	    	videoTimecode = cursor.videoTimeMillisToTimecode(timecode);
	    	videoSample = cursor.videoTimecodeToSample(videoTimecode);
	        switch (seekType)
	        {
	            case 1:
	                keyVideoSample = cursor.videoFindKeySample(videoSample, 1);
	                break;
	
	            case 2:
	                keyVideoSample = cursor.videoFindKeySample(videoSample, 2);
	                break;
	
	            case 3:
	                keyVideoSample = cursor.videoFindKeySample(videoSample, 3);
	                break;
	        }
	    }

	    // Key-frame path: the key video sample's time becomes the target for audio and data.
	    if (keyVideoSample >= 0)
	    {
	    	long keyVideoTimecode = cursor.videoSampleToTimecode(keyVideoSample);
	    	long videoTimeMillis = cursor.videoTimecodeToTimeMillis(keyVideoTimecode);
	
	    	long keyAudioSample = cursor.audioTimeMillisToTimecode(videoTimeMillis);
	    	keyAudioSample = cursor.audioTimecodeToSample(keyAudioSample);

	    	long keyDataSample = cursor.dataTimeMillisToTimecode(videoTimeMillis);
	    	keyDataSample = cursor.dataTimecodeToSample(keyDataSample);
	        if (keyDataSample >= 0)
	        {
	        	for(int i=0; i<10; i++)
	        	{
	                long tc = cursor.dataSampleToTimecode(keyDataSample);
	                long currTimecode = cursor.dataTimecodeToTimeMillis(tc);
	                if (currTimecode >= videoTimeMillis)
	                	break;
	                if (cursor.getDataSampleValid(keyDataSample+1)) 
	                	keyDataSample++;
	                else
	                {
	                	keyDataSample = -1;
	                	break;
	                }
	        	}
	        }
	        
	        long audioTimecode2 = cursor.audioSampleToTimecode(keyAudioSample);
	        long audioTimeMillis = cursor.audioTimecodeToTimeMillis(audioTimecode2);
	        // Audio that starts before the key frame is moved one sample forward if that sample
	        // exists; only a single step is taken.
	        if (audioTimeMillis < videoTimeMillis)
	        {
	            if (cursor.getAudioSampleValid(keyAudioSample+1)) 
	            {
	                keyAudioSample++;
	                audioTimecode2 = cursor.audioSampleToTimecode(keyAudioSample);
	            }            
	        }

	        H264StreamPosition videoStreamPos = new H264StreamPosition(keyAudioSample, keyVideoSample, keyDataSample);	        
	        seekResult.setVideoStreamPos(videoStreamPos);
	        // With audio present, the reported video time is the earlier of the adjusted audio
	        // time and the key-frame time.
	        if (audioSample >= 0)
	        	seekResult.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(audioTimecode2), videoTimeMillis));
	        else
	        	seekResult.setResultVideoTimecode(videoTimeMillis);
	        cursor.resetVideoAtEnd();
	    }
	    else
	    {
	    	H264StreamPosition videoStreamPos = new H264StreamPosition(-1, -1, -1);	        
	        seekResult.setVideoStreamPos(videoStreamPos);
	    }
	    
		// Exact-position result: with both tracks it is the earlier of the two sample times, so
		// audio at 4990 and video at 5005 give 4990.
		if (audioSample >= 0 && videoSample >= 0)
	    {
			long tc = cursor.audioSampleToTimecode(audioSample);
			long aTimeMillis = cursor.audioTimecodeToTimeMillis(tc);

	        tc = cursor.videoSampleToTimecode(videoSample);
	        long vTimeMillis = cursor.videoTimecodeToTimeMillis(tc);
	        resultTC = Math.min(aTimeMillis, vTimeMillis);
	        cursor.resetAudioAtEnd();
	        cursor.resetVideoAtEnd();
	    }
		else if (videoSample >= 0)
	    {
	        resultTC = cursor.videoSampleToTimecode(videoSample);
	        resultTC = cursor.videoTimecodeToTimeMillis(resultTC);
	        cursor.resetVideoAtEnd();
	    }
		else if (audioSample >= 0)
	    {
	        resultTC = cursor.audioSampleToTimecode(audioSample);
	        resultTC = cursor.audioTimecodeToTimeMillis(resultTC);
	        cursor.resetAudioAtEnd();
	    }
		
	    if (dataSample >= 0)
	    	cursor.resetDataAtEnd();
	    H264StreamPosition streamPos = new H264StreamPosition(audioSample, videoSample, dataSample);
	    seekResult.setResults(streamPos, resultTC, 8, 1);
	    seekResult.setResultTimecode(resultTC);
	    seekResult.setSearchTimecode(timecode);
	    return seekResult;
	}
	
	/**
	 * Grows chunkWorkBuffer to at least chunkSize and never shrinks it: a 128-byte buffer asked
	 * for 4096 is replaced by a 4096-byte one, while a later request for 1024 keeps it. Old
	 * contents are not copied.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean resetWorkBuffer = false;
		if (chunkWorkBuffer == null)
			resetWorkBuffer = true;
		else if (chunkWorkBuffer.length < chunkSize)
			resetWorkBuffer = true;
		if (resetWorkBuffer)
			chunkWorkBuffer = new byte[chunkSize];
	}
	
	/**
	 * Arms the per-playback flags; writeGeneratedKeyFrame consumes the enhanced-seek one.
	 */
	public void startPlayback()
	{
		this.doSendVideoTrakInfo = true;
		this.doSendAudioTrakInfo = true;
		this.doSendEnhanceSeek = true;
	}

	/**
	 * False when the stream has no client; otherwise true when the client's version test on an
	 * empty array returns 0 or more.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		boolean enhancedSeekCapable = false;
		IClient client = stream.getClient();
		if (client != null)
			enhancedSeekCapable = client.testFlashVersion(new int[]{}) >= 0;
		return enhancedSeekCapable;
	}
	
	/**
	 * Prefers the sample description stored with the read-ahead packet for this type and sample,
	 * falling back to the cursor's current one. The lookup can wait on and schedule read-ahead
	 * I/O.
	 */
	protected long getSampleDesc(H264Cursor cursor, long sample, int type)
	{
		long sampleDesc = 0;
		H264ReadAheadPacket packet = getReadAheadPacket(type, sample);
		if (packet != null) 
		{
			sampleDesc = packet.getSampleDesc();
		}
		else
		{
			sampleDesc = cursor.getSampleDesc();
		}
		return sampleDesc;
	}
	
	/**
	 * Writes video samples from the cursor with forced timecodes, covering the frames from a key
	 * frame up to a seek point. The first video packet carries forceVideoTC plus the start offset
	 * when an absolute timecode is pending; later ones carry 0. With seekTarget 4 it writes until
	 * the cursor's video sample reaches the seek start sample, otherwise it stops after one video
	 * packet. Non-video samples are not written but still advance the cursor.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj audioAmfObj, AMFObj videoAmfObj, AMFObj dataAmfObj, PlaylistCursor playlistCursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] stats, FastPlaySettings fastPlaySettings, boolean debug)
	{
		if (container == null)
			return 0;
		
	    int size = 0;
	    int videoPacketCount = 0;
	    
		boolean firstVideo = true;
		boolean enhancedSeekCapable = false;
		boolean sendEnhancedCmd = this.doSendEnhanceSeek;
		
		// Consumed here, so enhanced commands are written only by the first call after
		// startPlayback.
		this.doSendEnhanceSeek = false;
		
		long seekStartVideoSample = playlistCursor.getSeekStartStreamPos()==null?-1:((H264StreamPosition)playlistCursor.getSeekStartStreamPos()).getVideoSample();
		
		int seekTarget = playlistCursor.getSeekTarget();
		
		long forceVideoTC = playlistCursor.getForceVideoTC();
		// The forced timecode is used once; clearing it keeps writePackets from applying it again.
		playlistCursor.setForceVideoTC(-1);

		enhancedSeekCapable=isEnhancedSeekCapable(stream);
		int chunkSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		
		// Fast play may have turned the sample reader backwards; this output reads forward.
		videoFileStream.setDirecton(1);

		while (true)
		{
			synchronized(lock)
			{
				if (playlistCursor.isBreakLoop())
					break;

				if (cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}
				
				// Header values for this sample; the time slot is replaced below with the forced
				// or zero timecode.
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
				
				switch(chunkHeaderValues[0])
				{
					case 9: // video
						if (stream.isReceiveVideo())
						{
							boolean sendAbsVideoTC = playlistCursor.isSendAbsVideoTC();
							if (sendAbsVideoTC)
							{
								chunkHeaderValues[2] = (int) (forceVideoTC + playlistCursor.getStartTCOffset());
								playlistCursor.setSendAbsVideoTC(false);
							}
							else
								chunkHeaderValues[2] = 0;
							
							// Later relative video timecodes are measured from the forced time.
							playlistCursor.setLastVideoTC(forceVideoTC);
							playlistCursor.incVideoPacketCount();
							
							if (debug)
								chunkHeaderValues[2] = 0;
							
							if (firstVideo)
							{
								// Command 87 with value 0 goes before the first generated frame
								// and with value 1 after the last one, when the client is capable
								// and the flag was armed.
								if (enhancedSeekCapable && sendEnhancedCmd)
									size += writeEnhancedCmd(87, 0, chunkHeaderValues[2], sendAbsVideoTC, stream, outStream, videoAmfObj, stats, chunkSize);
								firstVideo = false;
							}

							// A new sample description sends a config packet only when
							// compareAndSetVideoCodecConfig reports that the config differs from
							// the last one; after a sent config the frame goes with timecode 0.
							if (sampleDesc != playlistCursor.getVideoSampleDesc())
							{
								byte[] spec = getVideoCodecConfig(sampleDesc);
								if (!playlistCursor.compareAndSetVideoCodecConfig(spec))
								{
									int count = sendVideoTrakData(chunkHeaderValues[2], sendAbsVideoTC, stream, outStream, videoAmfObj, playlistCursor, control, results, stats, debug, spec);
									if (count > 0)
									{
										sendAbsVideoTC = false;
										chunkHeaderValues[2] = 0;
									}
								}
								playlistCursor.setVideoSampleDesc(sampleDesc);
							}
							
			                int packetSize = directOutput(chunkHeaderValues, sample, sendAbsVideoTC, stream.getSrc(), outStream, videoAmfObj, chunkWorkBuffer, chunkSize, cursor, false);
			                size += packetSize;
			                results.incVideoPackets();
			                results.setLastTC(forceVideoTC);
			                
							stats[2] += packetSize;
							stats[3] += 1;

				            videoPacketCount++;
						}
						break;
				}
				
				cursor.moveNextSample();
				
				// seekTarget 4 writes every video frame before the seek start: a key frame at
				// sample 100 with seek start 112 writes samples 100 to 111.
				if (seekTarget == 4)
				{
					if (cursor.getVideoSample() >= seekStartVideoSample)
							break;
				}
				else
				{					
					if (videoPacketCount>0)
						break;
				}
			}
		}

		if (!firstVideo && enhancedSeekCapable && sendEnhancedCmd)
			size += writeEnhancedCmd(87,1, 0, false, stream, outStream, videoAmfObj, stats, chunkSize);

		results.setTotalSize(size);
		
		return size;
	}
	
	/**
	 * First payload byte for the cursor's current sample: audioType for audio, 0x17 for a video
	 * key frame and 0x27 for other frames, 0 for data and unknown types. Stored in
	 * chunkHeaderValues[3], it is what FLVUtils.getFrameType and testVideoFrame examine.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		byte firstByte = 0;
		switch(cursor.getCurrentType())
		{
			case 8: // audio
				firstByte = (byte) audioType;
				break;
			case 9: // video
				firstByte = cursor.isKeyFrame()?(byte) 0x17:(byte) 0x27;
				break;
			case 15:
			case 18:
				firstByte = 0;

				break;
		}
		return firstByte;
	}
	
	/**
	 * Sends a two-byte video-type message, the command byte then the low byte of value, through
	 * directOutputBuf with the given timecode. When the output is an IFasterByteArrayWriteControl,
	 * the write is bracketed by writeControl calls, true before and false after, passing 1 for
	 * value 0 and 2 otherwise. Without a client nothing is written; errors are logged and the
	 * returned size counts only what directOutputBuf reported.
	 */
	protected int writeEnhancedCmd(int cmd, int value, int timecode, boolean rebaseTC, IMediaStream stream, OutputStream outStream, AMFObj videoAmfObj, long[] stats, int chunkSize)
	{	
		int size = 0;
		IClient client = stream.getClient();
		if (client == null) 
			return 0;
		
		IFasterByteArrayWriteControl fasterByteArrayOS = outStream instanceof IFasterByteArrayWriteControl?(IFasterByteArrayWriteControl) outStream:null;
        try
        {
            if (fasterByteArrayOS != null)
                fasterByteArrayOS.writeControl(stream.getSrc(), true, value==0?1:2, null);

        	int[] temp = new int[5];
        	temp[1] = 0;
        	temp[2] = timecode;
        	temp[0] = 9;
        	
        	byte[] seekCmd = new byte[2];
        	seekCmd[0] = (byte)cmd;
        	seekCmd[1] = (byte)(0xff&value);
        	temp[1] = seekCmd.length;
            size = this.directOutputBuf(temp, rebaseTC, stream.getSrc(), outStream, videoAmfObj, chunkWorkBuffer, chunkSize, seekCmd);
        	stats[2] += size;
        	stats[3] += 1;

            if (fasterByteArrayOS != null)
                fasterByteArrayOS.writeControl(stream.getSrc(), false, value==0?1:2, null);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.toString(31 * 39, "") + e.toString());
        }
		return size;
	}
	
	/**
	 * For type 9 writes a five-byte video message 0x17, 1, 0, 0, 0 with the given timecode, the
	 * same header bytes directOutput puts before a key frame with nothing after them. Other types
	 * write nothing and return 0. The container must be open.
	 */
	public int sendZeroLengthPacket(int type, int timecode,	boolean sendAbsoluteTC, IMediaStream stream, OutputStream outStream, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] stats, boolean debug)
	{
		int size = 0;
		switch(type)
		{
			case 9: // video
			{
			    QTAtommoov atomMoov = container.getMoovAtom();
			    if (atomMoov != null)
			    {
			        QTAtomtrak atomTrack = atomMoov.getVideoTrack(trackIndexVideo);
			        if (atomTrack != null)
			        {
			            QTAtommdia atomMdia = atomTrack.getMdiaAtom();
			            if (atomMdia != null)
			            {
			                QTAtomminf atomMinf = atomMdia.getMinfAtom();
			                if (atomMinf != null)
			                {
			                    QTAtomstbl atomStbl = atomMinf.getStblAtom();
			                    if (atomStbl != null)
			                    {
			                        long sampleDesc = cursor.getVideoSampleDesc();
			                        // A negative sample description index is treated as 0.
			                        if (sampleDesc < 0)
			                            sampleDesc = 0;

			                        AVCCData avccData = atomStbl.getAVCCData((int)sampleDesc);
			                        if (avccData != null)
			                            avccData.getAvccBytes();
			                    }
			                }
			            }
			        }
			    }
				
				int chunkSize = cursor.getWriteControl().getChunkSize();

				checkWorkBuffer(chunkSize);

			    int[] temp = new int[5];

			    byte[] byteArray2 = new byte[5];
			    byteArray2[0] = 0x17;
			    byteArray2[1] = 1;
			    byteArray2[2] = 0;
			    byteArray2[3] = 0;
			    byteArray2[4] = 0;

			    temp[1] = 0;
			    temp[2] = timecode;
			    temp[0] = 9;

		        temp[1] = byteArray2.length;
		
		        int count = 1;
	
		        for (int i = 0; i < count; i++)
		        {
		        	size += this.directOutputBuf(temp, sendAbsoluteTC, stream.getSrc(), outStream, amfObj, chunkWorkBuffer, chunkSize, byteArray2);
					stats[2] += size;
					stats[3] += 1;
				}
			}
			break;			
		}
		return size;
	}
	
	/**
	 * Walks moov, video trak, mdia, minf and stbl to the AVC configuration of the given sample
	 * description, returning its bytes or null at the first missing link. The index is truncated
	 * to int.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte[] byteArray = null;
		
		QTAtommoov atomMoov = null;
		QTAtomtrak atomTrack = null;
		QTAtommdia atomMdia = null;
		QTAtomminf atomMinf = null;
		QTAtomstbl atomStbl = null;
		AVCCData avccData = null;
		
		atomMoov = container.getMoovAtom();
		
		if (atomMoov == null)
			return byteArray;

		atomTrack = atomMoov.getVideoTrack(trackIndexVideo);

		if (atomTrack != null)
		{
			atomMdia = atomTrack.getMdiaAtom();

			if (atomMdia != null)
			{
				atomMinf = atomMdia.getMinfAtom();

				if (atomMinf != null)
				{
					atomStbl = atomMinf.getStblAtom();

					if (atomStbl != null)
					{						
						
						avccData = atomStbl.getAVCCData((int) sampleDesc);

						if (avccData != null)
							byteArray = avccData.getAvccBytes();

					}
				}
			}
		}
		
		return byteArray;
	}
	
	/**
	 * Wraps the AVC configuration in a video message of five header bytes 0x17, 0, 0, 0, 0
	 * followed by the config, so 38 config bytes make a 43-byte payload. The timecode argument is
	 * replaced by 0. Null config writes nothing and returns 0, which callers read as no config
	 * sent.
	 */
	public int sendVideoTrakData(int timecode, boolean sendAbsoluteTC, IMediaStream stream, OutputStream outStream, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] stats, boolean debug, byte[] byteArray)
	{
		int size = 0;
	    int jumpLength = 0;
	    int[] temp = new int[5];
		int chunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		boolean addJump = jumpLength > 0 && byteArray != null;
		byte[] byteArray2 = new byte[5 + (byteArray != null ? byteArray.length : 0)];
	    temp[1] = 0;
	    temp[2] = timecode;
	    temp[0] = 9;
		
		if (byteArray != null)
		{
		    byteArray2[0] = 0x17;
		    byteArray2[1] = 0;
		    byteArray2[2] = 0;
		    byteArray2[3] = 0;
		    byteArray2[4] = 0;
		    System.arraycopy(byteArray, 0, byteArray2, 5, byteArray.length);

		    temp[1] = 5 + byteArray.length;
		    temp[2] = 0;

		    // the config packet always goes out with a relative timecode
		    boolean rebaseTC = false;
		    int count = addJump?2:1;
		    for (int i = 0; i < count; i++)
		    {
				int packetSize = directOutputBuf(temp, rebaseTC, stream.getSrc(), outStream, amfObj, chunkWorkBuffer, chunkSize, byteArray2);
				size += packetSize;
				stats[2] += packetSize;
				stats[3] += 1;
			}
		}
		return size;
	}

	/**
	 * Same walk as getVideoCodecConfig on the audio track, returning the ESDS specific config
	 * bytes or null.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] byteArray = null;
		
		QTAtommoov atomMoov = null;
		QTAtomtrak atomTrack = null;
		QTAtommdia atomMdia = null;
		QTAtomminf atomMinf = null;
		QTAtomstbl atomStbl = null;
		ESDSData esdsData = null;
		
		atomMoov = container.getMoovAtom();
		
		if (atomMoov == null)
			return byteArray;

		atomTrack = atomMoov.getAudioTrack(trackIndexAudio);

		if (atomTrack != null)
		{
			atomMdia = atomTrack.getMdiaAtom();

			if (atomMdia != null)
			{
				atomMinf = atomMdia.getMinfAtom();

				if (atomMinf != null)
				{
					atomStbl = atomMinf.getStblAtom();

					if (atomStbl != null)
					{
						esdsData = atomStbl.getESDSData((int) sampleDesc);

						if (esdsData != null)
							byteArray = esdsData.specData;
					}
				}
			}
		}
		
		return byteArray;
	}

	/**
	 * Wraps the audio config in an audio message of 0xAF, 0x00 and then the config, so a two-byte
	 * config makes a four-byte payload. Unlike the video variant it keeps the caller's timecode
	 * and absolute flag. Null config writes nothing.
	 */
	public int sendAudioTrakData(int timecode, boolean sendAbsoluteTC, IMediaStream stream, OutputStream outStream, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] stats, boolean debug, byte[] byteArray)
	{				
		int size = 0;
		if (byteArray != null)
		{
			int chunkSize = cursor.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkSize);

			byte[] byteArray2 = null;
		    int[] temp = new int[5];

		    temp[1] = 0;
		    temp[2] = timecode;
		    temp[0] = 8;
	
	        temp[1] = 2 + byteArray.length;
	        byteArray2 = new byte[temp[1]];
		
		    byteArray2[0] = (byte) 0xAF;	
		    byteArray2[1] = 0x00;
		    System.arraycopy(byteArray, 0, byteArray2, 2, byteArray.length);

			size += this.directOutputBuf(temp, sendAbsoluteTC, stream.getSrc(), outStream, amfObj, chunkWorkBuffer, chunkSize, byteArray2);
			stats[0] += size;
			stats[1] += 1;
		}
		return size;
	}

	/**
	 * Dispatches on the fast-play settings: none, or direction 0, uses normal forward output, any
	 * other direction uses writePacketsFastPlay. Nothing is written when closed.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj audioAmfObj, AMFObj videoAmfObj, AMFObj dataAmfObj, PlaylistCursor playlistCursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] stats, FastPlaySettings fastPlaySettings, boolean debug)
	{
		if (container == null)
			return 0;
		
		if (fastPlaySettings != null)
		{	
			long direction = fastPlaySettings.getDirection();
			if (direction == 0)
			{
				return writePackets(stream, outStream, audioAmfObj, videoAmfObj, dataAmfObj, playlistCursor, control, results, stats, debug);
			}
			else
			{
				return writePacketsFastPlay(stream, outStream, audioAmfObj, videoAmfObj, dataAmfObj, playlistCursor, control, results, stats, fastPlaySettings, debug);
			}
		}
		else
		{
			return writePackets(stream, outStream, audioAmfObj, videoAmfObj, dataAmfObj, playlistCursor, control, results, stats, debug);
		}
	}
	
	/**
	 * Normal forward output to a stream. Each iteration, under lock, takes the cursor's current
	 * sample, rewrites its timecode, writes it with directOutput and advances. The first packet of
	 * each kind after a seek gets an absolute time (sample time plus start offset, or the forced
	 * video time); later ones get the delta from the previous packet of that kind. Without maxTC
	 * the call returns after the first video packet or 21 samples; with maxTC it stops at the
	 * first sample at or past it.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj audioAmfObj, AMFObj videoAmfObj, AMFObj dataAmfObj, PlaylistCursor playlistCursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] stats, boolean debug)
	{
		long tc = 0L;
	    int size = 0;
	    int videoPacketCount = 0;
	    
		long maxTC = control.getMaxTC();
		// Fast play may have turned the sample reader backwards; normal output reads forward.
		videoFileStream.setDirecton(1);
		int chunkSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		int loops = 0;

		while (true)
		{
			synchronized(lock)
			{
				if (playlistCursor.isBreakLoop())
					break;

				if (cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}
				
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
				
				boolean sendAbsoluteTC = false;
				boolean skipVideo = false;
				
	            // The sample time as an unsigned 32-bit value, used for the limit checks and as
	            // the delta base.
	            tc = chunkHeaderValues[2] & 0xFFFFFFFFL;
	            
		        //Limit output to maxTC
		        if (maxTC > 0 && tc >= maxTC)
		        	break;
				
				switch(chunkHeaderValues[0])
				{
					case 8: // audio
						if (stream.isReceiveAudio() && !control.isSkipAudio() && !control.isAudioFilter())
						{
							boolean sendAbsAudioTC = playlistCursor.isSendAbsAudioTC();
							if (playlistCursor.isSendAbsAudioTC())
							{
								// Absolute audio time; a negative result drops this sample, and
								// the pending flag stays set so the next audio sample tries again.
								chunkHeaderValues[2] = (int)(chunkHeaderValues[2]+playlistCursor.getStartTCOffset());
								if (chunkHeaderValues[2] < 0)
									break;
								playlistCursor.setSendAbsAudioTC(false);
							}
							else
								chunkHeaderValues[2] = (int)((tc - playlistCursor.getLastAudioTC()) & 0xFFFFFFFFL);
							
							if (chunkHeaderValues[2] >= 0)
							{
								if (debug)
									chunkHeaderValues[2] = 0;
								
								// A sent config packet resets this packet's time to 0 and turns
								// off its absolute flag; the description is recorded even when no
								// config was sent.
								if (sampleDesc != playlistCursor.getAudioSampleDesc())
								{
									byte[] spec = getAudioCodecConfig(sampleDesc);
									if (!playlistCursor.compareAndSetAudioCodecConfig(spec))
									{
										int count = sendAudioTrakData(chunkHeaderValues[2], sendAbsAudioTC, stream, outStream, audioAmfObj, playlistCursor, control, results, stats, debug, spec);
										if (count > 0)
										{
											sendAbsAudioTC = false;
											chunkHeaderValues[2] = 0;
										}
									}
									playlistCursor.setAudioSampleDesc(sampleDesc);
								}
								
								playlistCursor.setLastAudioTC(tc);
								playlistCursor.incAudioPacketCount();
								
				                int packetSize = directOutput(chunkHeaderValues, sample, sendAbsAudioTC, stream.getSrc(), outStream, audioAmfObj, chunkWorkBuffer, chunkSize, cursor, false);
				                size += packetSize;
							    results.incAudioPackets();
	
								stats[0] += packetSize;
								stats[1] += 1;
							}
						}
						break;
					case 9: // video
						// Video is processed when the stream receives it or the codec is 0x07; in
						// the second case skipVideo below makes directOutput send only the five
						// video header bytes.
						if (stream.isReceiveVideo() || videoCodec == 0x07)
						{
							boolean testFrameResult = true;
							// While a key frame is awaited, earlier frames are dropped; the first
							// frame of type 1 clears the wait.
							if (playlistCursor.isWaitForKeyFrame())
							{
								if (FLVUtils.getFrameType(chunkHeaderValues[3]) == 1)
									playlistCursor.setWaitForKeyFrame(false);
								else
									break;
							}
							boolean sendAbsVideoTC = playlistCursor.isSendAbsVideoTC();
							if (playlistCursor.isSendAbsVideoTC())
							{
								// A forced video time replaces the sample's time both in the
								// absolute timecode and as the base for later deltas.
								long absTC = playlistCursor.getForceVideoTC();
								if (absTC >= 0)
								{
									chunkHeaderValues[2] = (int) (absTC + playlistCursor.getStartTCOffset());
									tc = absTC;
								}
								else
									chunkHeaderValues[2] = (int)(chunkHeaderValues[2]+playlistCursor.getStartTCOffset());
								if (chunkHeaderValues[2] < 0)
									break;
								playlistCursor.setForceVideoTC(-1);
								playlistCursor.setSendAbsVideoTC(false);
							}
							else
								chunkHeaderValues[2] = (int)((tc - playlistCursor.getLastVideoTC()) & 0xFFFFFFFFL);
							// testVideoFrame can reject a frame by its first byte; rejected frames
							// are counted in stats[6] and stats[7] instead of being sent.
							testFrameResult = control.testVideoFrame(chunkHeaderValues[3]);
							if (chunkHeaderValues[2] >= 0 && testFrameResult)
							{
								if (debug)
									chunkHeaderValues[2] = 0;

								if (sampleDesc != playlistCursor.getVideoSampleDesc())
								{
									byte[] spec = getVideoCodecConfig(sampleDesc);
									if (!playlistCursor.compareAndSetVideoCodecConfig(spec))
									{
										int count = sendVideoTrakData(chunkHeaderValues[2], sendAbsVideoTC, stream, outStream, videoAmfObj, playlistCursor, control, results, stats, debug, spec);
										if (count > 0)
										{
											sendAbsVideoTC = false;
											chunkHeaderValues[2] = 0;
										}
										// Of the write loops, only this one adds the config
										// packet's bytes to the returned size.
										size += count;
									}
									playlistCursor.setVideoSampleDesc(sampleDesc);
								}
								
								playlistCursor.setLastVideoTC(tc);
								playlistCursor.incVideoPacketCount();

								skipVideo = !stream.isReceiveVideo() && videoCodec == 0x07; 
				                int packetSize = directOutput(chunkHeaderValues, sample, sendAbsVideoTC, stream.getSrc(), outStream, videoAmfObj, chunkWorkBuffer, chunkSize, cursor, skipVideo);
				                size += packetSize;
				                results.incVideoPackets();
				                
				                // the last video sample is followed by an empty one
				                if (videoSampleCount > 0 && sample == videoSampleCount-1)
				                {
				                	// The extra packet reuses the same header values with jumpData
				                	// set, so it carries the video header bytes and no sample
				                	// data.
				                	size += directOutput(chunkHeaderValues, sample, sendAbsVideoTC, stream.getSrc(), outStream, videoAmfObj, chunkWorkBuffer, chunkSize, cursor, true);
				                	results.incVideoPackets();
				                }

					            videoPacketCount++;
								
								stats[2] += packetSize;
								stats[3] += 1;
							}
							else
							{
								if (!testFrameResult)
								{
									stats[6] += chunkHeaderValues[1];
									stats[7] += 1;
								}
							}
						}
						break;
					case 15:
					case 18:
						// The sample merged into the metadata by readMetadata is not sent again.
						if (this.onMetadataSample>= 0 && sample==this.onMetadataSample)
							break;

						// Data timecodes follow the same absolute-then-delta scheme, based on the
						// last broadcast time.
						sendAbsoluteTC = playlistCursor.isSendAbsBroadcastTC();
						if (playlistCursor.isSendAbsBroadcastTC())
						{
							chunkHeaderValues[2] = (int)(chunkHeaderValues[2]+playlistCursor.getStartTCOffset());
							if (chunkHeaderValues[2] < 0)
								break;
							playlistCursor.setSendAbsBroadcastTC(false);
						}
						else
							chunkHeaderValues[2] = (int)((tc - playlistCursor.getLastBroadcastTC()) & 0xFFFFFFFFL);
						playlistCursor.setLastBroadcastTC(tc);
						playlistCursor.incDataPacketCount();
						
						if (debug)
							chunkHeaderValues[2] = 0;

						int packetSize = directOutput(chunkHeaderValues, sample, sendAbsoluteTC, stream.getSrc(), outStream, dataAmfObj, chunkWorkBuffer, chunkSize, cursor, false);
						size += packetSize;
						
						stats[4] += packetSize;
						stats[5] += 1;
						
						break;
				}
				
				results.setLastTC(tc);

				loops++;
				
				cursor.moveNextSample();
				
				if (maxTC==0)
				{
					if (videoPacketCount>0 || loops > 20)
						break;					
				}
				else if (tc >= maxTC)
						break;
			}
		}

		results.setTotalSize(size);
		
		return size;
	}
	
	/**
	 * Trick-play output: only video key frames and data samples are written, audio samples are
	 * passed over, and the cursor steps backward when the direction is negative. Video timecodes
	 * are compressed by the multiplier, so output time advances by the source distance from
	 * startTC divided by the multiplier.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream outStream, AMFObj audioAmfObj, AMFObj videoAmfObj, AMFObj dataAmfObj, PlaylistCursor playlistCursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] stats, FastPlaySettings fastPlaySettings, boolean debug)
	{		
		double multiplier = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		long startTC = fastPlaySettings.getStartTC();

		long tc = 0L;
	    int size = 0;
	    int videoPacketCount = 0;
	    
		videoFileStream.setDirecton(direction);
		// Backward play clears both frame-kind flags up front; forward play sets them per frame
		// below.
		if (direction < 0)
		{
			playlistCursor.setVideoCanDFrame(false);
			playlistCursor.setVideoCanPFrame(false);
		}
		int chunkSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		
		int frameType = 0;
		
		long maxTC = control.getMaxTC();
		
		while (true)
		{
			synchronized(lock)
			{
				if (playlistCursor.isBreakLoop())
					break;

				if (cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}
				
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
				
	            tc = chunkHeaderValues[2] & 0xFFFFFFFFL;
	            
	            if (maxTC>0 && tc >= maxTC)
	            	break;
				
				switch(chunkHeaderValues[0])
				{
					case 9: // video
					{	
						frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
						if (playlistCursor.isWaitForKeyFrame())
						{
							if (frameType == 1)
								playlistCursor.setWaitForKeyFrame(false);
							else
								break;
						}
						
						boolean sendPacket = false;
						boolean sendAbsVideoTC = playlistCursor.isSendAbsVideoTC();
						if (playlistCursor.isSendAbsVideoTC())
						{
							long absTC = playlistCursor.getForceVideoTC();
							if (absTC >= 0)
							{
								chunkHeaderValues[2] = (int) (absTC + playlistCursor.getStartTCOffset());
								tc = absTC;
							}
							else
								chunkHeaderValues[2] = (int)(chunkHeaderValues[2]+playlistCursor.getStartTCOffset());
							if (chunkHeaderValues[2] < 0)
								break;
							playlistCursor.setForceVideoTC(-1);
							playlistCursor.setSendAbsVideoTC(false);
							// The absolute start fixes the base of the scaled timeline at this
							// frame's time.
							playlistCursor.setLastVideoFastTC(tc);
							sendPacket = true;
						}
						else
						{
				            long currVideoFastTC = playlistCursor.getLastVideoFastTC();
				            long vTC = currVideoFastTC - startTC;
				            
				            // Scaled timeline: currAbsTC is the scaled distance from startTC, vTC
				            // how far output time has advanced, and offset the delta to send. With
				            // startTC 10000, multiplier 4 and a key frame at 18000, currAbsTC is
				            // 2000; with lastVideoFastTC at 11500, vTC is 1500, the delta 500, and
				            // lastVideoFastTC becomes 12000. Math.abs makes backward play advance
				            // output time too.
				            long currAbsTC = Math.round(Math.abs(startTC - tc) / multiplier);
				            
				            long offset = currAbsTC - vTC;

				            // only key frames are sent while fast playing
				            sendPacket = frameType == 1;
				            if (sendPacket)
				            {
				            	chunkHeaderValues[2] = (int) (offset & 0xffffffffL);
				            	playlistCursor.incLastVideoFastTC(offset);
				            }
						}
						
						if (sendPacket)
						{
							if (debug)
								chunkHeaderValues[2] = 0;

							if (sampleDesc != playlistCursor.getVideoSampleDesc())
							{
								byte[] spec = getVideoCodecConfig(sampleDesc);
								if (!playlistCursor.compareAndSetVideoCodecConfig(spec))
								{
									int count = sendVideoTrakData(chunkHeaderValues[2], sendAbsVideoTC, stream, outStream, videoAmfObj, playlistCursor, control, results, stats, debug, spec);
									if (count > 0)
									{
										sendAbsVideoTC = false;
										chunkHeaderValues[2] = 0;
									}
								}
								playlistCursor.setVideoSampleDesc(sampleDesc);
							}
							
							playlistCursor.setLastVideoTC(tc);
							playlistCursor.incVideoPacketCount();
			
			                int packetSize = directOutput(chunkHeaderValues, sample, sendAbsVideoTC, stream.getSrc(), outStream, videoAmfObj, chunkWorkBuffer, chunkSize, cursor, false);
			                size += packetSize;
			                videoPacketCount++;
							
							stats[2] += packetSize;
							stats[3] += 1;
							
							results.incVideoPackets();
						
							// Forward play records what may follow: after a sent frame P frames
							// are allowed, and after a sent key frame D frames too; a frame that
							// is not sent clears them the same way.
							if (direction > 0)
							{
								playlistCursor.setVideoCanPFrame(true);
								if (frameType == 1)
									playlistCursor.setVideoCanDFrame(true);
							}
						}
						else
						{
							if (direction > 0)
							{
								playlistCursor.setVideoCanPFrame(false);
								if (frameType == 1)
									playlistCursor.setVideoCanDFrame(false);
							}
						}
					}
					break;
					case 15:
					case 18:
					{
						if (this.onMetadataSample>= 0 && sample==this.onMetadataSample)
							break;
						
						boolean sendPacket = true;
						
						// Data samples always go with an absolute timecode, the sample time plus
						// the start offset passed through calcTCAdj; a negative sum drops the
						// sample.
						long dataTC = chunkHeaderValues[2] & 0xFFFFFFFFL;
						dataTC += playlistCursor.getStartTCOffset();
						if (dataTC >= 0)
							chunkHeaderValues[2] = (int) (playlistCursor.calcTCAdj(dataTC) & 0xffffffffL);
						else
							break;
						
						if (debug)
							chunkHeaderValues[2] = 0;

						int packetSize = directOutput(chunkHeaderValues, sample, sendPacket, stream.getSrc(), outStream, dataAmfObj, chunkWorkBuffer, chunkSize, cursor, false);
						size += packetSize;
						
						playlistCursor.setLastBroadcastTC(tc);
						playlistCursor.incDataPacketCount();
						
						stats[4] += packetSize;
						stats[5] += 1;
					}
					break;
				}
				
				results.setLastTC(tc);
				
				// The step direction follows the fast-play direction.
				if (direction < 0)
					cursor.movePrevSample();
				else
					cursor.moveNextSample();
				
				// The call returns only after at least one video packet, and with maxTC set only
				// once the adjusted time reaches it.
				if (videoPacketCount>0)
				{
					if (maxTC == 0)
						break;
					else
					{
						if (playlistCursor.calcTCAdj(tc) >= maxTC)
							break;
					}
				}
			}
		}

		results.setTotalSize(size);
		
		return size;
	}
	
	/**
	 * Writes one cursor sample as a chunked message on outStream and returns the bytes written.
	 * The basic header holds amfObj's chunk id; the message header always has timestamp, length
	 * and type, plus a four-byte little-endian src when the message is new, absolute or from
	 * another src. Payload bytes come from the read-ahead packet, preceded in the first chunk by
	 * byteArrayExtra header bytes, and are split into chunkSize pieces with continuation headers.
	 * amfObj records the src, size, type and time last written.
	 */
	protected int directOutput(int[] chunkHeaderValues, long sample, boolean sendAbsoluteTimeCode, int src, OutputStream outStream, AMFObj amfObj, byte[] workBuffer, int chunkSize, H264Cursor cursor, boolean jumpData)
	{
		int size = 0;
		try
		{			
			int id;
			boolean sendHeader = false;
			byte[] buff = null;
			int boffset = 0;
			int bsize = 0;
			int bytesWritten = 0;
			// The timecode is treated as an unsigned 32-bit value.
			long time = chunkHeaderValues[2] & 0xFFFFFFFFL;
			int type = chunkHeaderValues[0];

			H264ReadAheadPacket packet = getReadAheadPacket(type, sample);
			if (packet != null)
			{
				buff = packet.getBuffer();
				boffset = packet.getBufferOffet();		
				bsize = (int)packet.getSize();
				if (bsize > 0)
				{
					// A data sample whose first payload byte is 0 is sent as type 15 whatever its
					// original type.
					if ((type == 18 || type == 15) && buff[boffset] == 0)
						type = 15;
				}
			}
			
			// only the header bytes are sent for a jump packet
			if (jumpData) 
				bsize = 0;
				
			// The payload size is published to callers through the shared header array.
			chunkHeaderValues[1] = bsize;

			// Extra header bytes ahead of the sample: audioExtraSize for audio, 5 for video, none
			// for data. The message length includes them, so a 1000-byte video sample makes a
			// 1005-byte message.
			int byteArrayExtra = 0;
			if (type == 8)
				byteArrayExtra = audioExtraSize;
			else if (type == 9)
				byteArrayExtra = 5;

			int bytesToWrite = 0;
			bytesToWrite += bsize;
			bytesToWrite += byteArrayExtra;		

			id = amfObj.getId();
			
			// A full header is needed for the first message on amfObj and for absolute timecodes;
			// a src change forces one below.
			sendHeader |= amfObj.isNew()|sendAbsoluteTimeCode;
			amfObj.setNew(false);

			bytesWritten = 1;
			
			workBuffer[0] = (byte) (0xff & id);
			
			// With the full header bytesWritten reaches 12 (basic byte, timestamp, length, type,
			// src); without it 8.
			if (sendHeader || amfObj.getSrc() != src)
			{
				workBuffer[8]=(byte) (0xff&src);
				workBuffer[9]=(byte) (0xff&(src>>8));
				workBuffer[10]=(byte) (0xff&(src>>16));
				workBuffer[11]=(byte) (0xff&(src>>24));
				amfObj.setSrc(src);
				bytesWritten +=4;
				sendHeader = true;
			}
			
			workBuffer[4]=(byte) (0xff&(bytesToWrite>>16));
			workBuffer[5]=(byte) (0xff&(bytesToWrite>>8));
			workBuffer[6]=(byte) (0xff&bytesToWrite);
			workBuffer[7]=(byte) (type);
			amfObj.setSize(bytesToWrite);
			amfObj.setType(type);
			bytesWritten +=4;
			
			boolean writeExtendedTimecode = false;
			// Times of 0xFFFFFF or more put 0xFFFFFF in the three-byte field and the full
			// four-byte time in an extended field after the header, repeated on every continuation
			// chunk.
			if (time >= 0x00FFFFFF)
			{
				workBuffer[1] = (byte) (0xff);
				workBuffer[2] = (byte) (0xff);
				workBuffer[3] = (byte) (0xff);
				writeExtendedTimecode = true;
			}
			else
			{
				workBuffer[1] = (byte) (0xff & (time >> 16));
				workBuffer[2] = (byte) (0xff & (time >> 8));
				workBuffer[3] = (byte) (0xff & (time));
			}
			amfObj.setTimecode(time);
			bytesWritten +=3;
			
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String debugBuff = FileChunk.toString(27 + 66, "") + bytesWritten;
				if (bytesWritten <= 4)
					WMSLoggerFactory.getLogger(null).error(debugBuff);
				else
					WMSLoggerFactory.getLogger(null).info(debugBuff);

			}
			
			// Chunk ids from 64 use the two-byte form for 64 to 319 and three bytes above that,
			// storing id - 64 low byte first; id 70 is written as the format byte then 6. The
			// format bits follow the header length: 12 bytes gives 0x00, 8 gives 0x40.
			if (id >= 0x40)
			{
				int tmpId = id-0x40;
				int extraId = tmpId>255?3:2;
				byte[] extIdBuff = new byte[extraId];
				switch(bytesWritten)
				{
					case 1:
						extIdBuff[0] = (byte) (0xc0 + (extraId-2));
						break;
					case 4:
						extIdBuff[0] = (byte) (0x80 + (extraId-2));
						break;
					case 8:
						extIdBuff[0] = (byte) (0x40 + (extraId-2));
						break;
					case 12:
						extIdBuff[0] = (byte) (0x00 + (extraId-2));
						break;
				}

				extIdBuff[1] = (byte) (0xff & tmpId);

				if (extIdBuff.length == 3)
					extIdBuff[2] = (byte) (0xff & (tmpId >> 8));
				

				outStream.write(extIdBuff, 0 , extraId);
				
				outStream.write(workBuffer, 1, bytesWritten-1);
				size += bytesWritten+1;
			}
			else
			{
				// Small ids share the first byte with the format bits; for a 12-byte header the
				// bits stay 00, so the id byte goes out unchanged.
				switch(bytesWritten)
				{
					case 1:
						workBuffer[0] |= 0xC0;
						break;
					case 4:
						workBuffer[0] |= 0x80;
						break;
					case 8:
						workBuffer[0] |= 0x40;
						break;
				}
				outStream.write(workBuffer, 0 , bytesWritten);
				size += bytesWritten;
			}

			if (writeExtendedTimecode)
			{
				workBuffer[0] = (byte) (0xff & (time >> 24));
				workBuffer[1] = (byte) (0xff & (time >> 16));
				workBuffer[2] = (byte) (0xff & (time >> 8));
				workBuffer[3] = (byte) (0xff & (time));
				outStream.write(workBuffer, 0, 4);
				size += 4;
			}
				
			if (bytesToWrite > 0)
			{
				int bytesSent = 0;
				int buffPos = boffset;
				boolean firstPart = true;
				do
				{
					// continuation chunk header
					if (bytesSent > 0)
					{
						if (id >= 0x40)
						{
							int tmpId = id-0x40;
							int extraId = tmpId>255?3:2;
							workBuffer[0] = (byte) (0xC0 + (extraId-2));
							workBuffer[1] = (byte) (0xff & tmpId);

							if (extraId == 3)
								workBuffer[2] = (byte) (0xff & (tmpId >> 8));

							outStream.write(workBuffer, 0, extraId);
							
							size += extraId;
						}
						else
						{
							workBuffer[0] = (byte) (0xff & id);
							workBuffer[0] |= 0xC0;
							outStream.write(workBuffer, 0, 1);

							size += 1;
						}

						if (writeExtendedTimecode)
						{
							workBuffer[0] = (byte) (0xff & (time >> 24));
							workBuffer[1] = (byte) (0xff & (time >> 16));
							workBuffer[2] = (byte) (0xff & (time >> 8));
							workBuffer[3] = (byte) (0xff & (time));
							outStream.write(workBuffer, 0, 4);
							size += 4;
						}

					}								
					
					// Each chunk carries at most chunkSize message bytes: 10000 bytes at chunk
					// size 4096 go as 4096, 4096 and 1808, with a continuation header before the
					// second and third.
					int writeLength = chunkSize;
					
					if (writeLength > (bytesToWrite - bytesSent))
					{
						writeLength = bytesToWrite - bytesSent;
					}

					try
					{
						// The first chunk starts with the extra header bytes: the first byte, then
						// 0x01 when there are two or more, then for video the composition time
						// offset in milliseconds as three big-endian bytes. Sample data in that
						// chunk is shortened by the same count, so the chunk stays within
						// chunkSize.
						if (byteArrayExtra > 0 && firstPart)
						{
							workBuffer[0] = getFirstByte(cursor);
							workBuffer[1] = (byte) (0x01);

							if (byteArrayExtra >= 5 && cursor.getCurrentType() == 9)
							{
								int offset = cursor.getCTTSMillis();
								workBuffer[2] = (byte) ((offset >> 16) & 0xff);
								workBuffer[3] = (byte) ((offset >> 8) & 0xff);
								workBuffer[4] = (byte) ((offset) & 0xff);
							}

							outStream.write(workBuffer, 0, byteArrayExtra);
						}

						if (buff != null)
						{
		                    int currWriteLength = firstPart?writeLength - byteArrayExtra:writeLength;
		                    outStream.write(buff, buffPos, currWriteLength);
		                    buffPos += currWriteLength;
						}
						firstPart = false;
					}
					catch (Exception e)
					{
						// A write error inside a chunk is logged and the loop goes on, still
						// counting that chunk's bytes.
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.equals("", 2 - -54) + e.toString());
						e.printStackTrace();
					}
					
					size += writeLength;
					bytesSent += writeLength;
				} while(bytesSent != bytesToWrite);
			}
 	   	}
	    catch(Exception e)
        {
	        WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.equals("", 46 + 72) + e.toString());
	        e.printStackTrace();
        }						
		    
		return size;
	}
	
	/**
	 * Same chunk framing as directOutput for a prebuilt payload: the message length is
	 * chunkHeaderValues[1], no extra header bytes are added, and bytes come straight from
	 * byteArray. Config, command and zero-length packets use it, with their header bytes already
	 * built into the array.
	 */
	protected int directOutputBuf(int[] chunkHeaderValues, boolean sendAbsoluteTimeCode, int src, OutputStream outStream, AMFObj amfObj, byte[] workBuffer, int chunkSize, byte[] byteArray)
	{
		int size = 0;
		try
		{			
			int id;
			boolean sendHeader = false;
			byte[] buff = null;
			int bsize = 0;
			int bytesWritten = 0;		
			long time = chunkHeaderValues[2] & 0xFFFFFFFFL;
			bsize = chunkHeaderValues[1];
			int type = chunkHeaderValues[0];
			buff = byteArray;

			int bytesToWrite = 0;
			bytesToWrite += bsize;	

			id = amfObj.getId();
			
			sendHeader |= amfObj.isNew()|sendAbsoluteTimeCode;
			amfObj.setNew(false);

			bytesWritten = 1;
			
			workBuffer[0] = (byte) (0xff & id);
			
			if (sendHeader || amfObj.getSrc() != src)
			{
				workBuffer[8]=(byte) (0xff&src);
				workBuffer[9]=(byte) (0xff&(src>>8));
				workBuffer[10]=(byte) (0xff&(src>>16));
				workBuffer[11]=(byte) (0xff&(src>>24));
				amfObj.setSrc(src);
				bytesWritten +=4;
				sendHeader = true;
			}
			
			workBuffer[4]=(byte) (0xff&(bytesToWrite>>16));
			workBuffer[5]=(byte) (0xff&(bytesToWrite>>8));
			workBuffer[6]=(byte) (0xff&bytesToWrite);
			workBuffer[7]=(byte) (type);
			amfObj.setSize(bytesToWrite);
			amfObj.setType(type);
			bytesWritten +=4;
			
			boolean writeExtendedTimecode = false;
			if (time >= 0x00FFFFFF)
			{
				workBuffer[1] = (byte) (0xff);
				workBuffer[2] = (byte) (0xff);
				workBuffer[3] = (byte) (0xff);
				writeExtendedTimecode = true;
			}
			else
			{
				workBuffer[1] = (byte) (0xff & (time >> 16));
				workBuffer[2] = (byte) (0xff & (time >> 8));
				workBuffer[3] = (byte) (0xff & (time));
			}
			amfObj.setTimecode(time);
			bytesWritten +=3;
			
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String debugBuff = FileChunk.toString(6 - -40, "") + bytesWritten;
				if (bytesWritten <= 4)
					WMSLoggerFactory.getLogger(null).error(debugBuff);
				else
					WMSLoggerFactory.getLogger(null).info(debugBuff);

			}
			
			if (id >= 0x40)
			{
				int tmpId = id-0x40;
				int extraId = tmpId>255?3:2;
				byte[] extIdBuff = new byte[extraId];
				switch(bytesWritten)
				{
					case 1:
						extIdBuff[0] = (byte) (0xc0 + (extraId-2));
						break;
					case 4:
						extIdBuff[0] = (byte) (0x80 + (extraId-2));
						break;
					case 8:
						extIdBuff[0] = (byte) (0x40 + (extraId-2));
						break;
					case 12:
						extIdBuff[0] = (byte) (0x00 + (extraId-2));
						break;
				}

				extIdBuff[1] = (byte) (0xff & tmpId);

				if (extIdBuff.length == 3)
					extIdBuff[2] = (byte) (0xff & (tmpId >> 8));
				

				outStream.write(extIdBuff, 0 , extraId);
				
				outStream.write(workBuffer, 1, bytesWritten-1);
				size += bytesWritten+1;
			}
			else
			{
				switch(bytesWritten)
				{
					case 1:
						workBuffer[0] |= 0xC0;
						break;
					case 4:
						workBuffer[0] |= 0x80;
						break;
					case 8:
						workBuffer[0] |= 0x40;
						break;
				}
				outStream.write(workBuffer, 0 , bytesWritten);
				size += bytesWritten;
			}

			if (writeExtendedTimecode)
			{
				workBuffer[0] = (byte) (0xff & (time >> 24));
				workBuffer[1] = (byte) (0xff & (time >> 16));
				workBuffer[2] = (byte) (0xff & (time >> 8));
				workBuffer[3] = (byte) (0xff & (time));
				outStream.write(workBuffer, 0, 4);
				size += 4;
			}
				
			if (bytesToWrite > 0)
			{
				int bytesSent = 0;
				do
				{
					// continuation chunk header
					if (bytesSent > 0)
					{
						if (id >= 0x40)
						{
							int tmpId = id-0x40;
							int extraId = tmpId>255?3:2;
							workBuffer[0] = (byte) (0xC0 + (extraId-2));
							workBuffer[1] = (byte) (0xff & tmpId);

							if (extraId == 3)
								workBuffer[2] = (byte) (0xff & (tmpId >> 8));

							outStream.write(workBuffer, 0, extraId);
							
							size += extraId;
						}
						else
						{
							workBuffer[0] = (byte) (0xff & id);
							workBuffer[0] |= 0xC0;
							outStream.write(workBuffer, 0, 1);

							size += 1;
						}

						if (writeExtendedTimecode)
						{
							workBuffer[0] = (byte) (0xff & (time >> 24));
							workBuffer[1] = (byte) (0xff & (time >> 16));
							workBuffer[2] = (byte) (0xff & (time >> 8));
							workBuffer[3] = (byte) (0xff & (time));
							outStream.write(workBuffer, 0, 4);
							size += 4;
						}

					}								
					
					int writeLength = chunkSize;
					
					if (writeLength > (bytesToWrite - bytesSent))
					{
						writeLength = bytesToWrite - bytesSent;
					}

					try
					{
						// The array is sent in order; each chunk starts at the offset equal to the
						// bytes sent so far.
						outStream.write(buff, bytesSent, writeLength);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.equals("", 114 - 13) + e.toString());
					}
					
					size += writeLength;
					bytesSent += writeLength;
				} while(bytesSent != bytesToWrite);
			}
 	   	}
	    catch(Exception e)
        {
	        WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.toString(427 / 124, "") + e.toString());
	        e.printStackTrace();
        }						
		    
		return size;
	}
	
	/**
	 * Diagnostic walk over every sample with a fresh cursor, logging samples whose size is 0 or
	 * less or at least outChunkSize, and finally the count. The playback cursor is untouched; an
	 * open container is required.
	 */
	public void debugPackets(int outChunkSize)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
		H264Cursor cursor = new H264Cursor(videoTrack, audioTrack, dataTrack, 1);
		
		
		int loopCount = 0;
		
		while(true)
		{
			int pktSize = (int) cursor.getSize();
			cursor.getTimeMillis();
			if (pktSize <= 0 || pktSize >= outChunkSize)
			{
				logger.info(FileChunk.toString(47 * 15, "") + pktSize + "" + outChunkSize);
			}

			cursor.moveNextSample();
			if (cursor.isAtEnd())
			{
				logger.info(Base64.equals("", 5 * 63) + loopCount);
				break;
			}
			loopCount++;
		}
	}
	
	/**
	 * Builds and schedules the next read-ahead batch. The read-ahead cursor starts where prev
	 * ended, or at the playback cursor when there is no prev, and collects sample locations until
	 * their sizes exceed readAheadSize or the end is reached, so at least one sample is always
	 * taken. With 30000-byte samples and the 65536 default a batch holds three samples, 90000
	 * bytes. Returns null when already at the end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest prev)
	{
		H264ReadAheadRequest readAhead = null;
	    QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
	    QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
	    QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
	    if (this.cursorReadAhead  == null)
	    	this.cursorReadAhead = new H264Cursor(videoTrack, audioTrack, dataTrack);
	    if (prev != null)
	    	this.cursorReadAhead.setCurrentPosition(prev.getCursorPosition());
	    else
	    	this.cursorReadAhead.setCurrentPosition(this.cursor.getCurrentPosition());
	    if (!this.cursorReadAhead.isAtEnd())
	    {
		    // Pooled requests are cleared and reused; dataTrack and the converter are set only
		    // when a request is created.
		    if (readAheadCache.size()>0)
		    {
		    	readAhead = readAheadCache.remove(0);
		    	readAhead.clear();
		    }
		    else
		    {
		    	readAhead = new H264ReadAheadRequest();
		    	readAhead.setDataTrack(dataTrack);
		    	readAhead.setDataDataToAMFHandler(dataDataToAMFHandler);
		    }
		    readAhead.setFileStream(videoFileStream);
		    
		    readAhead.setReadAheadTrigger(this.readAheadTrigger);
		    
		    long rsize = 0;
		    while(true)
		    {
		        long size = this.cursorReadAhead.getSize();
		    	int type = this.cursorReadAhead.getCurrentType();
		    	long sample = this.cursorReadAhead.getSample();
		    	long sampleDesc = this.cursorReadAhead.getSampleDesc();
			    readAhead.addPacket(type, sample, cursorReadAhead.getFileLoc(), size, sampleDesc);
			    rsize += size;
			    this.cursorReadAhead.moveNextSample();
			    if (rsize > this.readAheadSize || this.cursorReadAhead.isAtEnd())
			    	break;
		    }
		    
		    if (readAhead != null)
		    {		    	
		    	// The stored end position lets the next batch continue where this one stops.
		    	readAhead.setCursorPosition(this.cursorReadAhead.getCurrentPosition());
				// Without a stream the request is built but not scheduled.
				if (this.stream != null)
				{
			    	this.stream.getStreams().getVHost().getIOScheduler().executeRaw(readAhead);
				}
		    }
	    }
	    return readAhead;
	}
	
	/**
	 * Finds the bytes for a sample in three steps, waiting for each batch to complete: the current
	 * batch, then the prefetched next batch, then a new batch started at the playback cursor. A
	 * batch that misses is dropped, or pooled when cacheReadAhead is on. A hit in the first two
	 * steps returns at once; after the third step, a packet past the trigger point starts the next
	 * prefetch. Returns null when no batch holds the sample, for instance at the end.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int type, long sample)
	{
		H264ReadAheadPacket packet = null;
		if (this.currReadAhead != null)
		{
			this.currReadAhead.waitForComplete();
			packet = this.currReadAhead.getReadAheadPacket(type, sample);
			if (packet == null)
			{
				if (this.cacheReadAhead)
					this.readAheadCache.add(this.currReadAhead);
				this.currReadAhead = null;
			}
			else
				return packet;
		}
		
		this.currReadAhead = this.nextReadAhead;
		this.nextReadAhead = null;
		if (this.currReadAhead != null)
		{
			this.currReadAhead.waitForComplete();
			packet = this.currReadAhead.getReadAheadPacket(type, sample);
			if (packet == null)
			{
				if (this.cacheReadAhead)
					this.readAheadCache.add(this.currReadAhead);
				this.currReadAhead = null;
			}
			else
				return packet;
		}

		this.currReadAhead = this.tiggerNextReadAhead(null);
		if (this.currReadAhead != null)
		{
			this.currReadAhead.waitForComplete();
			packet = this.currReadAhead.getReadAheadPacket(type, sample);
			if (packet == null)
			{
				if (this.cacheReadAhead)
					this.readAheadCache.add(this.currReadAhead);
				this.currReadAhead = null;
			}
		}

		if (packet != null)
		{
			if (this.nextReadAhead == null)
				if (packet.isAfterTrigger)
					this.nextReadAhead = this.tiggerNextReadAhead(this.currReadAhead);
		}
		return packet;
	}
	
	/**
	 * Same sample walk as the stream version, but each sample becomes an AMFPacket added to
	 * amfPackets with its absolute time, and no relative timecodes are computed. Config packets go
	 * first when the description changes, audio ones only for audioCodec 10, and the description
	 * is recorded only when a config packet was made. Without maxTC the call returns once the last
	 * handled sample was video or more than 20 packets were added.
	 */
	public int writePackets(List<AMFPacket> amfPackets, PlaylistCursor playlistCursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] stats, FastPlaySettings fastPlaySettings) 
	{
	    int size = 0;
		boolean newLoop = false;
		
		int outPacketSize = 0;

		long maxTC = control.getMaxTC();
		videoFileStream.setDirecton(1);
		
		while (true)
		{
			synchronized(lock)
			{
				if (playlistCursor.isBreakLoop())
					break;
	
				// An unopened or closed reader has no cursor, so the loop ends immediately.
				if (this.cursor == null)
					break;
				
				if (cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}
				
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
			    long tc = 0;
	            tc = chunkHeaderValues[2] & 0xFFFFFFFFL;
	            if (maxTC > 0 && tc >= maxTC)
	            	break;
				
				switch(chunkHeaderValues[0])
				{
					case 8: // audio
						if (stream.isReceiveAudio())
						{
							if (control.isSkipAudio() || control.isAudioFilter())
								break;
							playlistCursor.setLastAudioTC(tc);
							playlistCursor.incAudioPacketCount();

							if (audioCodec == 10 && sampleDesc != playlistCursor.getAudioSampleDesc())
							{
								byte[] spec = getAudioCodecConfig(sampleDesc);
								if (!playlistCursor.compareAndSetAudioCodecConfig(spec))
								{
									AMFPacket config = this.createAudioConfigPacket(chunkHeaderValues[2], spec);
									if (config != null)
									{
										config.setAbsTimecode(tc);
										amfPackets.add(config);

										outPacketSize ++;
										size += config.getSize();
										
										stats[0] += config.getSize();
										stats[1] += 1;
										playlistCursor.setAudioSampleDesc(sampleDesc);
									}
								}
							}
							
							AMFPacket amfPacket = this.getFramePacket(chunkHeaderValues, sample);
							if (amfPacket != null)
							{
								amfPacket.setAbsTimecode(tc);
								amfPackets.add(amfPacket);

								outPacketSize ++;
								size += amfPacket.getSize();

								results.incAudioPackets();

								newLoop = false;

								stats[0] += amfPacket.getSize();
								stats[1] += 1;
							}
						}
						break;
					case 9: // video
						if (stream.isReceiveVideo())
						{
							if (playlistCursor.isWaitForKeyFrame())
							{
								if (FLVUtils.getFrameType(chunkHeaderValues[3]) == 1)
									playlistCursor.setWaitForKeyFrame(false);
								else
									break;
							}
							
							boolean testFrameResult = control.testVideoFrame(chunkHeaderValues[3]);
							if (testFrameResult)
							{
								if (sampleDesc != playlistCursor.getVideoSampleDesc())
								{
									byte[] spec = getVideoCodecConfig(sampleDesc);
									if (!playlistCursor.compareAndSetVideoCodecConfig(spec))
									{
										AMFPacket config = createVideoConfigPacket(chunkHeaderValues[2], spec);
										if (config != null)
										{
											config.setAbsTimecode(tc);
											amfPackets.add(config);

											outPacketSize ++;
											size += config.getSize();
											
											results.incVideoPackets();
											stats[2] += config.getSize();
											stats[3] += 1;
											playlistCursor.setVideoSampleDesc(sampleDesc);
										}
									}
								}

								playlistCursor.setLastVideoTC(tc);
								playlistCursor.incVideoPacketCount();

								AMFPacket amfPacket = this.getFramePacket(chunkHeaderValues, sample);
								if (amfPacket != null)
								{
									amfPacket.setAbsTimecode(tc);
									amfPackets.add(amfPacket);

									outPacketSize ++;
									size += amfPacket.getSize();

									results.incVideoPackets();
									
									stats[2] += amfPacket.getSize();
									stats[3] += 1;

									// newLoop ends the call after a video frame, but an audio or
									// data packet that follows clears it again.
									newLoop = true;
								}
							}
							else
							{
								if (!testFrameResult)
								{
									stats[6] += chunkHeaderValues[1];
									stats[7] += 1;
								}
							}
						}
						break;
					case 15:
					case 18:
						if (this.onMetadataSample>= 0 && sample==this.onMetadataSample)
							break;

						playlistCursor.incDataPacketCount();

						AMFPacket amfPacket = this.getFramePacket(chunkHeaderValues, sample);
						if (amfPacket != null)
						{
							amfPacket.setAbsTimecode(tc);
							amfPackets.add(amfPacket);

							outPacketSize ++;
							size += amfPacket.getSize();

							results.incDataPackets();
							
							newLoop = false;

							stats[4] += amfPacket.getSize();
							stats[5] += 1;
						}
						break;
				}
				
				results.setLastTC(tc);

				cursor.moveNextSample();
				
				if (maxTC == 0)
				{
					if (newLoop || outPacketSize>20)
						break;					
				}
				else if (tc >= maxTC)
						break;
			}
		}

		results.setTotalSize(size);
		
		return size;
	}
	
	/**
	 * Builds a video AMFPacket of 5 + config bytes: 0x17 and four zero bytes, then the config from
	 * offset 5; the caller sets its time. Null config gives null.
	 */
	private final AMFPacket createVideoConfigPacket(int timecode, byte[] spec)
	{
		AMFPacket amfPacket = null;
		if (spec != null)
		{
			amfPacket = new AMFPacket(9, 0, spec.length + 5);
			byte[] buff = amfPacket.getData();
		    buff[0] = 0x17;
		    buff[1] = 0;
		    buff[2] = 0;
		    buff[3] = 0;
		    buff[4] = 0;
			amfPacket.addDataEx(spec, 0, 5, spec.length);
		}
		return amfPacket;
	}

	/**
	 * Audio counterpart: 0xAF, 0x00, then the config from offset 2; null config gives null.
	 */
	private final AMFPacket createAudioConfigPacket(int timecode, byte[] spec)
	{
		AMFPacket amfPacket = null;
		if (spec != null)
		{
			amfPacket = new AMFPacket(8, 0, spec.length + 2);
			byte[] buff = amfPacket.getData();
		    buff[0] = (byte) 0xaf;	
		    buff[1] = 0x00;
			amfPacket.addDataEx(spec, 0, 2, spec.length);
		}
		return amfPacket;
	}
	
	/**
	 * Builds one sample as an AMFPacket: header bytes (5 for video, audioExtraSize for audio, none
	 * for data) followed by the read-ahead bytes. A missing or empty sample gives null. A 300-byte
	 * audio sample with audioExtraSize 2 becomes a 302-byte packet: first byte, 0x01, then the
	 * data. The first byte is read from the chunkHeaderValues field, the same array callers pass
	 * in.
	 */
	protected AMFPacket getFramePacket(int[] chunkHeaderValues, long sample)
	{		
		AMFPacket amfPacket = null;
		try
		{			
			int bsize = 0;
			int type = chunkHeaderValues[0];

			H264ReadAheadPacket packet = getReadAheadPacket(type, sample);
			if (packet != null)
			{
				bsize = (int)packet.getSize();
			}
			
			if (bsize > 0)
			{
				int byteArrayExtra = 5;
				if (type == 8)
					byteArrayExtra = audioExtraSize;
				else if (type == 18 || type == 15)
					byteArrayExtra = 0;

				int bytesToWrite = 0;
				bytesToWrite += bsize;
				bytesToWrite += byteArrayExtra;		

				amfPacket = new AMFPacket(chunkHeaderValues[0], 0, bytesToWrite);
				byte[] amfBuff = amfPacket.getData();
				amfBuff[0] = (byte) this.chunkHeaderValues[3];
				
				if (byteArrayExtra>1)
					amfBuff[1] = (byte) (0x01);
				if (byteArrayExtra == 5)
				{
					// Composition offset from the playback cursor, written as three big-endian
					// bytes.
					int offset = cursor.getCTTSMillis();
					amfBuff[2] = (byte) ((offset >> 16) & 0xff);
					amfBuff[3] = (byte) ((offset >> 8) & 0xff);
					amfBuff[4] = (byte) ((offset) & 0xff);
				}
				byte[] rpkt = null;
				int rpktOffset = 0;
				if (packet != null)
				{
					rpkt = packet.getBuffer();
					rpktOffset = packet.boffset;
				}
				amfPacket.addDataEx(rpkt, rpktOffset, byteArrayExtra, bsize);
			}
 	   	}
	    catch(Exception e)
        {
	        // Errors are logged and the method returns null.
	        WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.toString(-54 + 56, "") + e.toString());
	        e.printStackTrace();
        }						
		    
		return amfPacket;
	}

	public int getTrackIndexVideo()
	{
		return this.trackIndexVideo;
	}	

	/**
	 * Changing an index after open affects later codec config lookups; the cursor keeps the tracks
	 * chosen at open.
	 */
	public void setTrackIndexVideo(int index)
	{
		this.trackIndexVideo = index;
	}	

	public int getTrackIndexAudio()
	{
		return this.trackIndexAudio;
	}	

	public void setTrackIndexAudio(int index)
	{
		this.trackIndexAudio = index;
	}	
	
	public int getTrackIndexData()
	{
		return this.trackIndexData;
	}	

	public void setTrackIndexData(int index)
	{
		this.trackIndexData = index;
	}	

	/**
	 * Track counts are 0 while closed.
	 */
	public int getTrackCountVideo()
	{
		int trackCount = 0;
		if (this.container != null)
			trackCount = container.getMoovAtom().getVideoTrackCount();
		return trackCount;
	}	

	public int getTrackCountAudio()
	{
		int trackCount = 0;
		if (this.container != null)
			trackCount = container.getMoovAtom().getAudioTrackCount();
		return trackCount;
	}	

	public int getTrackCountData()
	{
		int trackCount = 0;
		if (this.container != null)
			trackCount = container.getMoovAtom().getDataTrackCount();
		return trackCount;
	}
	
	/**
	 * Languages are empty strings while closed.
	 */
	public String getTrackLanguageAudio(int index)
	{
		String lang = "";
		if (this.container != null)
			lang = container.getMoovAtom().getAudioTrackLanguage(index);
		return lang;
	}

	public String getTrackLanguageData(int index)
	{
		String lang = "";
		if (this.container != null)
			lang = container.getMoovAtom().getDataTrackLanguage(index);
		return lang;
	}

	/**
	 * Track id from the track header of the index-th data track, or -1 when closed or absent.
	 */
	public long getTrackDataTrackId(int index)
	{
		long trackId = -1;
		if (this.container != null)
		{
			QTAtomtrak dataTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, index);
			if (dataTrack != null)
				trackId = dataTrack.getTkhdAtom().getTrackId();
		}
		return trackId;
	}
	
	public long getTrackAudioTrackId(int index)
	{
		long trackId = -1;
		if (this.container != null)
		{
			QTAtomtrak dataTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, index);
			if (dataTrack != null)
				trackId = dataTrack.getTkhdAtom().getTrackId();
		}
		return trackId;
	}	

	public QTAtomtrak getTrackDataAtom(int index)
	{
		QTAtomtrak dataTrack = null;
		if (this.container != null)
			dataTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, index);
		return dataTrack;
	}

	public QTAtomtrak getTrackAudioAtom(int index)
	{
		QTAtomtrak audioTrack = null;
		if (this.container != null)
			audioTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, index);
		return audioTrack;
	}	

	public QTAtomtrak getTrackVideoAtom(int index)
	{
		QTAtomtrak videoTrack = null;
		if (this.container != null)
			videoTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
		return videoTrack;
	}

	public long getTrackVideoTrackId(int index)
	{
		long trackId = -1;
		if (this.container != null)
		{
			QTAtomtrak videoTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if (videoTrack != null)
				trackId = videoTrack.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	/**
	 * Width from the track header of the index-th video track, or -1 when closed or absent.
	 */
	public long getTrackVideoWidth(int index)
	{
		long width = -1;
		if (this.container != null)
		{
			QTAtomtrak videoTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if (videoTrack != null)
				width = videoTrack.getTkhdAtom().getTrackWidth();
		}
		return width;
	}

	public long getTrackVideoHeight(int index)
	{
		long height = -1;
		if (this.container != null)
		{
			QTAtomtrak videoTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if (videoTrack != null)
				height = videoTrack.getTkhdAtom().getTrackHeight();
		}
		return height;
	}
	
	public String getTrackDataCharSet()
	{
		return this.trackDataCharSet;
	}	

	/**
	 * Charset name used to decode timed-text captions in dataDataToAMF.
	 */
	public void setTrackDataCharSet(String charSet)
	{
		this.trackDataCharSet =charSet;
	}
	
	/**
	 * Converts a timed-text sample into a serialized two-item AMF list: a fixed name, then an
	 * object with an empty string field, the data track id, the track language and, when present,
	 * the caption text. A null or non-timed-text track returns null.
	 */
	public byte[] dataDataToAMF(QTAtomtrak dataTrack, byte[] packetData, int packetDataOffset, int packetDataLen)
	{
		byte[] outData = null;
		
		AMFDataList dataList = null;
		QTAtomstbl stbl = dataTrack==null?null:dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		// timed text track
		if (stbl != null && stbl.getDataTrackType() == QTAtomstbl.DATATRACKTYPE_TIMEDTEXT)
		{
			dataList = new AMFDataList();
			AMFDataObj dataObj = new AMFDataObj();
			dataList.add(new AMFDataItem(Base64.equals("", 39 * 49)));
			dataList.add(dataObj);

			String language = dataTrack.getLanguageStr();
			dataObj.put(Base64.equals("", 8 + 13), new AMFDataItem(""));
			// The id comes from the configured data track index, not from the dataTrack argument.
			dataObj.put(Base64.equals("", 1076 / 154), new AMFDataItem(this.getTrackDataTrackId(trackIndexData)));
			dataObj.put(Base64.equals("", 30 - 54), new AMFDataItem(language));

			if (packetDataLen>=2)
			{
				int readIntLen = 0;
				
				// The sample begins with a two-byte caption length; text is added only when that
				// length is positive and fits in the rest, so 7 bytes with length 5 passes.
				int captionLen = BufferUtils.byteArrayToInt(packetData, packetDataOffset, 2); 
				readIntLen += 2;
				
				if (captionLen>0 && captionLen<=(packetDataLen-readIntLen))
				{
					String captionString = "";
					try
					{
						// Decodes every byte after the length field with trackDataCharSet; a
						// decoding error leaves an empty caption string.
						captionString = new String(packetData, packetDataOffset + readIntLen, packetDataLen - readIntLen, this.trackDataCharSet);
					}
					catch(Exception e){}

					dataObj.put(Base64.equals("", 288 / 52), new AMFDataItem(captionString));
				}
			}
		}
		
		if (dataList != null)
			outData = dataList.serialize(0);
		return outData;
	}

}
