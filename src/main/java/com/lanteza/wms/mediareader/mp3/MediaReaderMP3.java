/*
 * Reads an MP3 file through a scheduled read-ahead wrapper and a frame Bitstream. It derives
 * duration and stream geometry from the first frame header and turns each MPEG frame into a type-8
 * audio message. Callers run setMediaReaderItem and setProperties, then init, which builds the
 * reader chain, then open, which parses the first frame, the ID3 tags and the metadata list and
 * fixes the one-byte audio flag. Playback then alternates seek or setStreamPosition with
 * writePackets, which either writes RTMP chunks straight to an output stream or queues AMFPacket
 * objects. Both forms advance currentSample and the cursor's last audio timecode. A shared lock,
 * which is the stream itself once init runs, guards the bitstream during close, rewind and packet
 * writing.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.Bitstream;
import javazoom.jl.decoder.buffered.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes seek reads at its estimated offset when searching for the next frame start;
	 * near the end of the file the probe shrinks to the bytes remaining.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	
	protected IRandomAccessReader fileStream = null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;

	/**
	 * Frame decoder over fileReader; null until open succeeds and again after close, and both
	 * writePackets methods treat null as end of stream.
	 */
	protected Bitstream bitstream = null;
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Monitor for bitstream access; init replaces this private object with the stream, so this
	 * reader and any code synchronizing on that stream share one monitor.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = FileChunk.toString(21 + 1, "");
	protected String mediaReaderExt = FileChunk.toString(35 * 57, "");
	
	/**
	 * Reused buffer for the four header bytes of the current frame, which follow the flag byte at
	 * the start of every audio message payload.
	 */
	protected byte[] syncHeader = new byte[4];
	
	
	/**
	 * One-byte audio flag sent before each frame's header bytes; readMetadata recomputes it from
	 * channels and frequency on every open.
	 */
	protected byte[] packetHeader = new byte[1];
	/**
	 * Chunk header staging area: index 0 holds the chunk id and format bits, 1-3 the timecode, 4-6
	 * the payload size, 7 the message type and 8-11 the source id; it is also reused for
	 * continuation headers and the 4-byte extended timecode.
	 */
	protected byte[] workBuffer = new byte[12];				// temp buffer
	
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;
	
	protected int frequency = 0;		// in hz
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	/**
	 * Audio bytes between the first frame header and the trailing area: file length minus
	 * headerOffset minus tailOffset; seek maps time linearly onto this range.
	 */
	protected long streamSize = 0;		// in bytes
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	/**
	 * Frame count estimated from streamSize by the first header, optionally refined by averaging
	 * measured frame sizes.
	 */
	protected long maxFrames = 0;		
	/**
	 * -1 means not yet computed; getDuration returns the field directly when it is zero or more,
	 * and writePackets sends no audio while it is zero or less.
	 */
	protected long duration = -1;			// in ms
	protected long length = 0;			// in bytes
	protected int channels = 0;
	protected int layers = 3;

	protected List metaData = null;
	protected boolean justID3Tags = false;	// if true, just return the meta data, do not send any audio.
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.equals("", 37 * 51);
	
	/**
	 * Sample index of the next frame to send; sample2TC turns it into that frame's start time in
	 * ms.
	 */
	protected long currentSample = 0;
	
	/**
	 * Makes the non-positive frame size error log only once per reader.
	 */
	protected boolean bitrateErrorSent = false;
	
	/**
	 * Read-ahead window for the scheduled wrapper; the trigger defaults to half of it, so 16384
	 * bytes gives 8192.
	 */
	protected int readAheadSize = 16 * 1024;
	protected int readAheadTrigger = readAheadSize / 2;
	protected String randomAccessReaderClass = FileChunk.toString(-3 - 40, "");	
	
	protected IApplicationInstance appInstance = null;
	
	/**
	 * When set and the first header is not VBR, readMetadata and getDuration re-estimate maxFrames
	 * from the average measured size of up to calculateMoreAccurateFrameWindow+1 frames.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	
	protected Header currentHeader = null;
	protected Header h = null;
	
	/**
	 * Pictures from ID3v2 frames keyed by picture type, so a later picture of the same type
	 * replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	
	public MediaReaderMP3()
	{
		// 0x2F equals the value readMetadata computes for stereo at 32000 Hz or more, and it holds
		// until open recomputes the flag.
		packetHeader[0] = (byte)0x2F;
	}
	
	/**
	 * Each option keeps its current value when the property is absent; this must run before init,
	 * because init passes readAheadSize, readAheadTrigger and randomAccessReaderClass to the
	 * readers it builds.
	 */
	public void setProperties(WMSProperties properties) {
		
		this.justID3Tags = properties.getPropertyBoolean(Base64.equals("", 509 / 75), false);
		this.readID3Tags = properties.getPropertyBoolean(Base64.equals("", 28 + 23), readID3Tags);
		this.readAttachedPictures = properties.getPropertyBoolean(Base64.equals("", 3 * 21), readAttachedPictures);
		
		this.readAheadSize = properties.getPropertyInt(FileChunk.toString(41 * 49, ""), readAheadSize);
		// The trigger is first reset to half of the possibly overridden size and only then may be
		// overridden itself, so setting only the size to 32768 yields a trigger of 16384.
		this.readAheadTrigger = this.readAheadSize / 2;
		this.readAheadTrigger = properties.getPropertyInt(FileChunk.toString(108 + 14, ""), this.readAheadTrigger);
		this.randomAccessReaderClass = properties.getPropertyStr(FileChunk.toString(797 / 245, ""), this.randomAccessReaderClass);
		
		calculateMoreAccurateFrameSize = properties.getPropertyBoolean(Base64.equals("", 671 / 150), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = properties.getPropertyInt(Base64.equals("", 940 / 177), calculateMoreAccurateFrameWindow);
		
		if(WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.equals("", -24 - 54) + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.equals("", 55 * 51) + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.equals("", 84 + 18) + justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.equals("", -56 - -9) + readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.equals("", 25 - -41) + readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.equals("", 31 * 19) + randomAccessReaderClass);
		}

	}	
	
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	/**
	 * Builds the file reader chain: a random access reader chosen by class name, wrapped in a
	 * scheduled read-ahead wrapper bound to the stream. Requires setMediaReaderItem first, since
	 * the extension comes from mediaReaderItem, and a non-null appInstance.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String sourcePath, String basePath, String mediaName) {
		
		this.appInstance = appInstance;
		this.stream = stream;
		// Without a stream the private lock object stays in use.
		this.lock = stream == null ? this.lock : stream;
		this.mediaReaderType = mediaReaderType.toLowerCase();
		this.mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();
		
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, this.readAheadSize, this.readAheadTrigger);
		
		appInstance.notifyMediaReaderInit(this, stream);
	}
	
	/**
	 * Reopens from the start: an already open file is closed first, which also resets the derived
	 * values. Every failure, including readMetadata's throw for a non-positive duration, is caught
	 * here; errorReported is cleared once the files open, so each open logs at most its first
	 * error.
	 */
	public void open(String path, String mode)
	{
		synchronized(lock)
		{
			if(fileStream.isOpen())
				close();
	
			try
			{
				fileStream.open();
				fileReader.open();
				// The Bitstream decodes from the read-ahead wrapper rather than from fileStream
				// directly, so frame reads go through the scheduled buffering.
				bitstream = new Bitstream(fileReader);
				errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);
				// Runs before the extract-metadata notification, so listeners see the finished
				// metaData list and flag byte.
				readMetadata();				
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			} 
			catch (Exception e) 
			{
				if(!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(40 - -22, "") + e.toString());
				errorReported = true;
			}
		}
	}

	/**
	 * Closes the bitstream, the wrapper and the underlying reader in that order, each close
	 * failure logged on its own so the later ones still run. It then resets the derived sizes and
	 * sets duration back to -1, so getDuration recomputes it. channels, layers, isVBR,
	 * packetHeader and metaData keep their values, and the close notification is sent outside the
	 * lock.
	 */
	public void close()
	{
		try
		{
			synchronized(lock)
			{
				if(bitstream != null)
					bitstream.close();
				bitstream = null;
				try
				{
					if(fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 457 / 145));
						fileReader.close();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(981 / 141, "") + e.toString());
				}
				try
				{
					if(fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 31 * 21));
						fileStream.close();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(896 / 160, "") + e.toString());
				}
				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;
			}
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(94 + 23, "")+e.toString());		
			e.printStackTrace();
		}
	}
	
	public boolean isOpen()
	{
		if(fileStream != null)
			return fileStream.isOpen();
		return false;
	}
	
	
	/**
	 * Fills frequency, bitrate, geometry, channel count and duration from the first frame header,
	 * reads tags, optionally refines the frame count, rebuilds the flag byte and leaves the
	 * bitstream rewound to the first frame. Throws when the final duration is zero or less, for
	 * example when no frame header is found.
	 */
	protected void readMetadata() throws Exception
	{
		try
		{
			length = fileStream.length();
	
			Header header = bitstream.readFrame();
			if(header != null)
			{
				frequency = header.frequency();
				bitrate = header.bitrate();
				samplesPerFrame = header.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				// Example: a 4,001,128-byte file with the first header at offset 1000 and a
				// 128-byte tail gives a streamSize of 4,000,000.
				streamSize = length - headerOffset - tailOffset;
				isVBR = header.vbr();
				maxFrames = header.max_number_of_frames((int)streamSize);
				if (this.frequency > 0) {
					// Duration in ms is samples per frame times frames over the sample rate: 1152
					// samples, 10000 frames and 44100 Hz give round(261224.49) = 261224.
					this.duration = Math.round((1000.0 * this.samplesPerFrame * this.maxFrames) / this.frequency);
				} else {
					this.duration = 0;
				}
				
				// MPEG channel modes 0 to 2 all carry two channels and mode 3 is mono; any other
				// value leaves channels at its previous value.
				switch(header.mode())
				{
				case 0:
					channels = 2;
					break;
				case 1: // joint stereo
					channels = 2;
					break;
				case 2:
					channels = 2;
					break;
				case 3: // mono
					channels = 1;
					break;
				}
				
				layers = header.layer();
				
				// Tags are read while duration still holds the header-based estimate, so the
				// duration entry added to metaData does not include the refinement below.
				if(readID3Tags)
					decodeID3V2Tags();				
				
				bitstream.closeFrame();
				
			}
		}
		catch(Exception e)
		{
			if(!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals("", 697 / 157)+e.toString());
			errorReported = true;
		}

		
		
		if(calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				// average the real frame sizes, taken from the file pointer, over the first frames
				bitstream.rewind();
				// lastPos starts at -1, so the first pass only records a position and each later
				// pass adds the bytes the previous readFrame consumed; a start position of 0 is
				// likewise treated as having no previous position.
				long lastPos = -1;
				int sumSize = 0;
				int frameCount = 0;
				while(true)
				{
					if(lastPos > 0)
					{
						sumSize += (int)(fileReader.getFilePointer()-lastPos);
						frameCount++;
						// Stops after calculateMoreAccurateFrameWindow+1 measured intervals, which
						// is 101 with the default of 100, or earlier at end of stream.
						if(frameCount > calculateMoreAccurateFrameWindow)
						{
							break;
						}
					}
					lastPos = fileReader.getFilePointer();
					if(bitstream.readFrame() == null)
						break;
					
					bitstream.closeFrame();
				}
				
				if(frameCount > 0)
				{
					double avgFrameSize = (1.0*sumSize)/frameCount;
					if(avgFrameSize > 0)
					{
						// Example: a streamSize of 4,000,000 and an average of 417.96 bytes give
						// maxFrames round(9570.29) = 9570, and duration is recomputed with the
						// same formula as above.
						maxFrames = (int)Math.round(streamSize / avgFrameSize );
						if(frequency > 0)
							duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency);
					}
				}
			}
			catch(Exception e)
			{
				if(!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals("", 59 * 25) + e.toString());
				errorReported = true;
			}
		}
	
		
		// build packet header
		try
		{
			// rewind the stream
			bitstream.rewind();
			
			// flags - stream type
			packetHeader[0] = (byte)(0x22);
			
			// flags - audio channels
			packetHeader[0] += (byte)(channels - 1);
			
			// flags - sample rate
			if(this.frequency >= 32000)
				packetHeader[0] |= (byte)(0xc);
			else if(this.frequency >= 22050)
				packetHeader[0] |= (byte)(0x8);
			else if(this.frequency >= 11025)
				packetHeader[0] |= (byte)(0x4);
	
			// Before this point the flag byte is 0x22 plus channels minus one, ORed with rate bits
			// 0xC from 32000 Hz, 0x8 from 22050 Hz, 0x4 from 11025 Hz and none below that; 44100
			// Hz stereo gives 0x23 | 0xC = 0x2F. For a client passing the version check, the byte
			// becomes a fixed 0x2e plus 0x01 for two or more channels, whatever the rate.
			if(isConfigDecodeCapable(stream))
			{
				packetHeader[0] = (byte)0x2e;
				
				// stereo flag
				if(this.channels >= 2)
					packetHeader[0] |= (byte)(0x01);
			}
		}
		catch(Exception e)
		{
			if(!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals("", 121 - 51) + e.toString());
			errorReported = true;
		}
		
		// Reached even after the caught failures above; open catches this exception and logs it,
		// and the reader stays open, but both writePackets methods return at once because duration
		// is not positive.
		if(duration <= 0)
			throw new Exception(Base64.equals("", -61 - 25) + mediaName);
		
	}

	/**
	 * True only when the stream has a client whose testFlashVersion, given an empty version array,
	 * returns zero or more; with no stream or no client it is false.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		IClient client = null;
		if(stream != null)
			client = stream.getClient();
		if(client != null)
		{
			return (client.testFlashVersion(new int[]{})>=0);
		}
		else
			return false;
	}
	
	
	/**
	 * Builds metaData from ID3v2 and ID3v1 tags plus a duration entry, using a second reader
	 * opened only to give MP3File its path and closed at the end. Names are remapped through the
	 * virtual host's tag map when a stream exists, else through an empty map. Each tag frame and
	 * each ID3v1 field has its own try, so one bad entry is logged and skipped without losing the
	 * rest.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader fileStream = null;
		
		try
		{
			fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			fileStream.open();
			
			AMFDataObj metaObj = new AMFDataObj();
			int metaItemCount = 0;
		
			MP3File mp3File = new MP3File(new java.io.File(fileStream.getPath()), false);
			if(mp3File != null)
			{	
				
				Map mp3TagMap = null;
				if (this.stream != null)
					mp3TagMap = this.stream.getStreams().getVHost().getMp3TagMap();
				else
					mp3TagMap = new HashMap();
				
				Map properties = null;
	
				
				if(mp3File.hasID3v2Tag())
				{
					for( Iterator iterator = mp3File.getID3v2Tag().iterator(); iterator.hasNext(); )
				    {
						String value = FileChunk.toString(118 + 88, "");
						String identifier = FileChunk.toString(126 / 35, "");
						try
				    	{
					        AbstractID3v2Frame frame = (AbstractID3v2Frame) iterator.next();
					        AbstractMP3FragmentBody frameBody = frame.getBody();
					        if(frameBody != null)
					        {
					        	identifier = frame.getIdentifier();
					        	String id = identifier;
					        	// Only the first four characters of the identifier select picture
					        	// handling and the tag-map entry; the full identifier is still the
					        	// fallback metadata key.
					        	if(id.length() > 4)
					        		id = id.substring(0, 4);
					        	
					        	value = frameBody.getBriefDescription();
					        	if(value != null)
						        {
						        	if(this.readAttachedPictures)
						        	{
							        	if(id.equals(Base64.equals("", 241 / 58)))
							        	{		
							        		// Defaults for fields the frame body lacks: text
							        		// encoding 0 and picture type 0x10. Any failure while
							        		// reading the body fields is ignored, and the picture
							        		// is kept only if its data was read.
							        		int pictureEncodingType = 0;
							        		int pictureType = 0x10;
							        		String mimeType = null;
							        		String description = null;
							        		byte[] pictureData = null;
							        				
							        		try
							        		{
							        			Long pictureEncodingDataType = (Long)frameBody.getObject(Base64.equals("", 164 / 33));
							        			if(pictureEncodingDataType != null)
							        				pictureEncodingType = pictureEncodingDataType.intValue();
							        			
							        			Long pictureTypeLong = (Long)frameBody.getObject(FileChunk.toString(-48 - 16, ""));
							        			if(pictureTypeLong != null)
							        				pictureType = pictureTypeLong.intValue();
							        			
							        			mimeType = (String)frameBody.getObject(Base64.equals("", 51 - 1));
							        			description = (String)frameBody.getObject(Base64.equals("", 17 * 3));
							        			pictureData = (byte[])frameBody.getObject(Base64.equals("", 107 + 22));
							        		}
							        		catch(Exception e) {}
							        		
							        		if(pictureData != null)
							        		{	
							        			ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
							        			attachedPicture.setTextEncoding(pictureEncodingType);
							        			attachedPicture.setPictureType(pictureType);
							        			attachedPicture.setPictureData(pictureData);
							        			if(mimeType != null)
							        				attachedPicture.setMimeType(mimeType);
							        			if(description != null)
							        				attachedPicture.setDescription(description);
							        			
							        			attachedPictures.put(new Integer(pictureType), attachedPicture);
							        		}
							        	}
						        	}
					        		
					        		// A tag-map entry with a name renames the value; an entry
					        		// without a name, or no entry, keeps the full identifier.
					        		// metaItemCount counts every value stored, including the text
					        		// value of picture frames.
					        		properties = (Map)mp3TagMap.get(id);
						        	if(properties != null)
						        	{
						        		String propName = (String)properties.get(Base64.equals("", 55 * 63));
						        		if(propName != null)
						        		{
						        			metaObj.put(propName, new AMFDataItem(value));
						        		}
						        		else
						        		{
						        			metaObj.put(identifier, new AMFDataItem(value));
						        		}
									}
						        	else
						        	{
						        		metaObj.put(identifier, new AMFDataItem(value));
						        	}
						        	
						        	
						        	metaItemCount++;
						        }
					        }
				    	}
						catch(UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(62 + 9, "")+identifier+Base64.equals("", 15 * 3)+value+Base64.equals("", 283 / 66) + e.toString());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals("", -23 - 8)+identifier+FileChunk.toString(-36 - -34, "")+value+Base64.equals("", 1042 / 253) + e.toString());
						}
				    }				
				}
				
				// Each of the seven ID3v1 fields below follows one pattern: skipped when null or
				// empty, otherwise stored under the name from its tag-map entry, or under its
				// fixed id when the map has no entry.
				if(mp3File.hasID3v1Tag())
				{
					AbstractID3v1 id3v1 = mp3File.getID3v1Tag();
					
					try
					{
						if ((id3v1.getSongTitle() != null) && (id3v1.getSongTitle().length() > 0)) {
							String id = FileChunk.toString(8 + 54, "");
							String value = id3v1.getSongTitle();
							properties = (Map)mp3TagMap.get(id);
				        	if(properties != null)
				        	{
				        		metaObj.put((String)properties.get(Base64.equals("", 17 * 45)), new AMFDataItem(value));
							}
				        	else
				        	{
				        		metaObj.put(id, new AMFDataItem(value));
				        	}
							
							metaItemCount++;
						}
					}				
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(556 / 151, "") + e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals("", 1069 / 198) + e.toString());
					}
					
					try
					{
						if ((id3v1.getLeadArtist() != null) && (id3v1.getLeadArtist().length() > 0)) {
							String id = Base64.equals("", 55 * 27);
							String value = id3v1.getLeadArtist();
							properties = (Map)mp3TagMap.get(id);
				        	if(properties != null)
				        	{
				        		metaObj.put((String)properties.get(FileChunk.toString(19 * 11, "")), new AMFDataItem(value));
							}
				        	else
				        	{
				        		metaObj.put(id, new AMFDataItem(value));
				        	}
							
							metaItemCount++;
						}
					}				
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(629 / 180, "") + e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(59 * 21, "") + e.toString());
					}	
					
					try
					{
						if ((id3v1.getAlbumTitle() != null) && (id3v1.getAlbumTitle().length() > 0)) {
							String id = Base64.equals("", 706 / 148);
							String value = id3v1.getAlbumTitle();
							
							properties = (Map)mp3TagMap.get(id);
				        	if(properties != null)
				        	{
				        		metaObj.put((String)properties.get(Base64.equals("", 11 - 19)), new AMFDataItem(value));
							}
				        	else
				        	{
				        		metaObj.put(id, new AMFDataItem(value));
				        	}
							
							metaItemCount++;
						}
					}	
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(108 / 34, "") + e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(59 * 47, "") + e.toString());
					}	
					
					try
					{
						if ((id3v1.getYearReleased() != null) && (id3v1.getYearReleased().length() > 0)) {
							String id = Base64.equals("", 61 - -33);
							String value = id3v1.getYearReleased();
							
							properties = (Map)mp3TagMap.get(id);
				        	if(properties != null)
				        	{
				        		metaObj.put((String)properties.get(FileChunk.toString(1137 / 192, "")), new AMFDataItem(value));
							}
				        	else
				        	{
				        		metaObj.put(id, new AMFDataItem(value));
				        	}
				        	
							metaItemCount++;
						}
					}	
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.equals("", 40 + 5) + e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals("", 27 * 13) + e.toString());
					}	
					
					try
					{
						if ((id3v1.getSongComment() != null) && (id3v1.getSongComment().length() > 0)) {
							String id = FileChunk.toString(32 - 59, "");
							String value = id3v1.getSongComment();
							
							properties = (Map)mp3TagMap.get(id);
				        	if(properties != null)
				        	{
				        		metaObj.put((String)properties.get(Base64.equals("", 776 / 161)), new AMFDataItem(value));
							}
				        	else
				        	{
				        		metaObj.put(id, new AMFDataItem(value));
				        	}
				        	
							metaItemCount++;
						}
					}	
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.equals("", 41 + 19) + e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(1328 / 207, "") + e.toString());
					}	
					
					try
					{
						if ((id3v1.getSongGenre() != null) && (id3v1.getSongGenre().length() > 0)) {
							String id = FileChunk.toString(37 * 13, "");
							String value = id3v1.getSongGenre();
							
							properties = (Map)mp3TagMap.get(id);
				        	if(properties != null)
				        	{
				        		metaObj.put((String)properties.get(Base64.equals("", 483 / 110)), new AMFDataItem(value));
							}
				        	else
				        	{
				        		metaObj.put(id, new AMFDataItem(value));
				        	}
				        	
							metaItemCount++;
						}
					}	
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(-34 - -28, "") + e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals("", 121 + 33) + e.toString());
					}	
					
					try
					{
						if ((id3v1.getTrackNumberOnAlbum() != null) && (id3v1.getTrackNumberOnAlbum().length() > 0)) {
							String id = FileChunk.toString(5 * 37, "");
							String value = id3v1.getTrackNumberOnAlbum();
							
							properties = (Map)mp3TagMap.get(id);
				        	if(properties != null)
				        	{
				        		metaObj.put((String)properties.get(FileChunk.toString(35 * 37, "")), new AMFDataItem(value));
							}
				        	else
				        	{
				        		metaObj.put(id, new AMFDataItem(value));
				        	}
				        	
							metaItemCount++;
						}
					}	
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(41 * 3, "") + e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(423 / 109, "") + e.toString());
					}	
				}
			}

			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			// metaData is rebuilt from scratch on each call; it stays null when there are no tags
			// and no positive duration, and getMetadata then returns null.
			metaData = null;
			if (metaItemCount > 0) {
				
				if (metaData == null)
					metaData = new ArrayList();
				
				if (logger != null)
				{
					for(int i=0;i<metaItemCount;i++)
					{
						String tagName = metaObj.getKey(i);
						AMFDataItem tagData = (AMFDataItem)metaObj.get(tagName);
						
						logger.debug(Base64.equals("", -47 - -38)+tagName + "" + tagData.toString());
					}
				}
				
				// Each entry is a serialized AMF list of a message name string followed by its
				// object, wrapped in a ByteBuffer; the tag entry is added before the duration
				// entry.
				AMFDataList argsList = new AMFDataList();
				argsList.add(new AMFDataItem(Base64.equals("", 7 * 33)));
				argsList.add(metaObj);
				byte[] onID3Data = argsList.serialize();
				metaData.add(ByteBuffer.wrap(onID3Data));
				
			} 
			if (this.duration > 0) {
				
				if (metaData == null)
					metaData = new ArrayList();
				
				AMFDataObj metadataObj = new AMFDataObj();
				// Duration goes out in seconds: 261224 ms becomes 261.224.
				double val = ((double)this.duration) / 1000;
				metadataObj.put(FileChunk.toString(52 - -61, ""), new AMFDataItem(val));
				if (logger != null)
					logger.debug(FileChunk.toString(61 * 43, "") + val);
				
				AMFDataList argsList = new AMFDataList();
				argsList.add(new AMFDataItem(FileChunk.toString(52 + 27, "")));
				argsList.add(metadataObj);
				byte[] onMetaData = argsList.serialize();
				metaData.add(ByteBuffer.wrap(onMetaData));
				
			}
				
						
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals("", -46 - -4) + e.toString());
			e.printStackTrace();
		}
		try
		{
			if(fileStream != null)
				fileStream.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals("", 862 / 152) + e.toString());
		}
	}
	
	public List getMetadata()
	{
		return metaData;
	}	
	
	/**
	 * Returns the bitstream to the first frame without touching currentSample or the cursor
	 * timecodes; does nothing when the reader is not open.
	 */
	public void rewind()
	{
		if(bitstream == null)
			return;
		
		synchronized(lock)
		{
			bitstream.rewind();
		}
	}
	
	/**
	 * Converts a sample index to ms with integer division, so 2304 samples at 44100 Hz give 52;
	 * frequency must be non-zero, or the division throws ArithmeticException.
	 */
	protected long sample2TC(long nSampleOffset)
	{
		return (1000 * nSampleOffset) /  this.frequency;
	}
	
	/**
	 * Inverse of sample2TC: 52 ms at 44100 Hz give 2293 samples after truncation.
	 */
	protected long tc2Sample(long nTimeCode)
	{
		return (nTimeCode *  this.frequency) / 1000;
	}
	
	/**
	 * Marks the client as active; seek calls it around its blocking read and frame search.
	 */
	public void touchClient()
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if(client != null)
				client.touch();
		}
	}
	
	/**
	 * Estimates a byte position for nTC by scaling it linearly into the audio byte range, then
	 * searches a probe block there for the next frame start. A separate reader is used, so the
	 * playback bitstream is untouched, and the returned position is not applied here. Any
	 * exception, a frame not found, or a non-positive duration falls back to the first frame at
	 * time 0.
	 */
	public PlaylistSeekResult seek(long nTC, int flags)
	{
		PlaylistSeekResult result = null;
		
		// Negative times clamp to 0, and times past the duration clamp to the duration below.
		if(nTC <= 0)
			nTC = 0;

		if(!fileStream.exists())
			return null;
		
		if(duration > 0)
		{		
			if(nTC > duration)
				nTC = duration;
			
			long filePointer = -1;
			long sample = 0;

			IRandomAccessReader fileStream = null;
			
			// Time 0 maps straight to the first frame header without probing.
			if(nTC <= 0)
			{
				// special case for time code of zero
				filePointer = headerOffset;
				sample = 0;				
			}
			else
			{
				// Example: headerOffset 1000, streamSize 4,000,000, duration 250000 ms and nTC
				// 62500 give a probe at 1000 + 1,000,000 = 1,001,000; multiplying before dividing
				// keeps integer precision.
				long probeOffset = headerOffset + (streamSize * nTC / duration);
				
				// if the probe offset is at or past the end of the stream, seek to end of stream
				if(probeOffset >= (headerOffset + streamSize))
				{
					// special case for time code of duration
					filePointer = headerOffset + streamSize;
					// A probe at or past the end of the audio range maps to the end, with the
					// sample count of all frames.
					sample = maxFrames * samplesPerFrame;
				}
				else
				{			
					try
					{				
						fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
						fileStream.open();
					
						long probeSize = SYNCBLOCKSIZE;
						
						// When the 10240-byte probe would pass the end of the file, the probe
						// backs up one average frame (streamSize/maxFrames, or 256 when maxFrames
						// is 0) if that frame is smaller than the offset, then reads only to the
						// end of the file.
						if(probeOffset + probeSize > fileStream.length())
						{
							long frameSize = 256;
							if(maxFrames > 0)
								frameSize = streamSize / maxFrames;
							if(frameSize > 0 && frameSize < probeOffset)
								probeOffset -= frameSize;
		
							
							// probe until end of file
							probeSize = fileStream.length() - probeOffset;
						}
		
						fileStream.seek(probeOffset);
						byte[] audioData = new byte[(int)probeSize];
		
						touchClient();
						fileStream.read(audioData, 0, audioData.length);
						touchClient();
						// A negative result is treated as no frame found in the block.
						int framePos = MP3Utils.decodeFirstChunkMP3(audioData, 0, audioData.length, bitrate);
						touchClient();
						
						if(framePos >= 0)
						{
							filePointer = probeOffset + framePos;
							// The sample is scaled by the same ratio as the byte offset: 9570
							// frames of 1152 samples at 62500 of 250000 ms give 2,756,160, and the
							// reported time comes from this sample, not from nTC.
							sample = (maxFrames * samplesPerFrame * nTC) / duration;
						}
						else
						{
							// no frame found: if the seek time code is more than 95% of the duration, seek to end of stream
							if(((nTC*100.0) / duration) > 95.0)
							{
								// Below the 95% mark filePointer stays -1, so the result falls
								// back to the first frame at time 0.
								filePointer = headerOffset + streamSize;
								sample = maxFrames * samplesPerFrame;
							}
						}
					}
					catch(Exception e)
					{					
					}			
				}
			}
			
			try
			{
				if(fileStream != null)
					fileStream.close();
			}
			catch(Exception e)
			{			
			}
			fileStream = null;
			
			if(filePointer >= 0)
			{
				result = new PlaylistSeekResult(0);
				result.setResults(new MP3StreamPosition(filePointer, sample), 
						sample2TC(sample), 8, 0);
				result.setVideoStreamPos(null);
			}
		}
		
		// Fallback used when duration is not positive, when the search failed, or when no frame
		// was found below the 95% mark.
		if(result == null)
		{
			result = new PlaylistSeekResult(0);
			result.setResults(new MP3StreamPosition(headerOffset, 0), 
					0, 8, 0);
			result.setVideoStreamPos(null);
		}
		
		return result;

	}
	

	/**
	 * Reports currentSample with the file pointer of the underlying reader rather than the
	 * read-ahead wrapper; an exception is logged and leaves the file position unset.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition streamPosition = new MP3StreamPosition();
		try 
		{
			streamPosition.setSample(currentSample);
			if(fileStream != null)
				streamPosition.setFilePos(fileStream.getFilePointer());
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(299 / 73, "") + e.toString());
		}
		
		return streamPosition;
	}
	
	/**
	 * Seeks the read-ahead wrapper, which the bitstream reads from, and sets currentSample so
	 * later timecodes continue from that sample; val must be an MP3StreamPosition, or the cast
	 * throws before the try.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition val)
	{
		MP3StreamPosition streamPos = (MP3StreamPosition)val;
		try
		{
			if(fileReader != null)
				fileReader.seek(streamPos.getFilePos());
			currentSample = streamPos.getSample();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals("", 16 + 117) + e.toString());
		}
	}	
	
	/**
	 * This reader rewrites nothing and reports zero bytes.
	 */
	public int rewriteLastPacket(int rootAudioNum, long resume_tc, boolean sendAudioHeader, IMediaStream stream, OutputStream outstream, AMFObj localInfo, PlaylistCursor nodeCursor, long [] accDataRead, FastPlaySettings fastPlaySettings)
	{
		return 0;
	}

	
	public void startPlayback()
	{
	}

	/**
	 * No generated key frame is written for audio-only MP3; zero bytes are reported.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outstream, AMFObj localInfo, AMFObj audioInfo, AMFObj videoInfo, PlaylistCursor nodeCursor, PlaylistWriteControl wc, PlaylistReaderWriteResults results, long [] accDataRead, FastPlaySettings fastPlaySettings, boolean enableFPCompliance)
	{
		return 0;
	}
	
	/**
	 * Reads frames from the current position and writes each one to outstream as an audio message
	 * in RTMP chunk form. It stops when the cursor requests a break, when lastTC reaches the write
	 * control's max timecode, or after one frame when that max is 0. Returns the bytes written and
	 * adds them to accDataRead[0], while accDataRead[1] counts frames; hitEnd is set when there is
	 * nothing to send or the bitstream runs out.
	 */
	public int writePackets(IMediaStream stream, OutputStream outstream, AMFObj localInfo, AMFObj audioInfo, AMFObj videoInfo, PlaylistCursor nodeCursor, PlaylistWriteControl wc, PlaylistReaderWriteResults results, long [] accDataRead, FastPlaySettings fastPlaySettings, boolean enableFPCompliance)
	{
		int totalSize = 0;
		
		if(justID3Tags)
		{
			results.setHitEnd(true);
			return totalSize;
		}	
		
		if(this.duration <= 0)
		{
			results.setHitEnd(true);
			return totalSize;
		}

		synchronized(lock)
		{
			if(bitstream == null)
			{
				results.setHitEnd(true);
				return totalSize;
			}
		}
		
		int soundFrameCount = 0;

		long nCurrTimeCode = wc.getMaxTC();	// timecode to stop processing at
		long lastTC = nodeCursor.getLastAudioTC();
		long sample = currentSample;
		
		try
		{
			Header frameHeader = null;
			
			// readFrame runs outside the lock; the lock is then taken for each frame while the
			// cursor state and output are updated.
			while((frameHeader=bitstream.readFrame())!=null)
			{
				synchronized(lock)
				{
					if(nodeCursor.isBreakLoop())
						break;
	
					// A header with the source id is forced when the cursor asks for an absolute
					// timecode or the root packet is new.
					boolean sendHeader = nodeCursor.isSendAbsAudioTC();
					
					if(bitstream.framesize > 0)
					{						
						// attach audio chunks 
						int rtmpID = localInfo.getId();
						// The source id comes from this reader's own stream field, not from the
						// stream argument.
						int rtmpSrc = this.stream.getSrc();
						int rtmpSize = bitstream.framesize + 5;
						int rtmpType = 8;
						
						AMFObj rootPacket = localInfo;
						
						sendHeader |= rootPacket.isNew();	
						rootPacket.setNew(false);
						
						long timecode = 0;
						
						// send the absolute timecode first if requested
						if(nodeCursor.isSendAbsAudioTC())
						{
							// The absolute flag is cleared before the negative check, so frames
							// after one skipped for a negative time get relative times; a skipped
							// frame does not advance sample.
							nodeCursor.setSendAbsAudioTC(false);
							timecode = sample2TC(sample)+nodeCursor.getStartTCOffset();
							if(timecode < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							// Relative time is this frame's start time minus the last sent time:
							// with lastTC at 26 and sample at 2304 at 44100 Hz, 52 - 26 = 26, and
							// lastTC becomes 52.
							timecode = sample2TC(sample) - lastTC;
						}
						
						lastTC += timecode;
						// sample advances only after the time is taken, so each timecode marks the
						// start of its frame.
						sample += samplesPerFrame;
						nodeCursor.setLastAudioTC(lastTC);
						nodeCursor.incAudioPacketCount();
						nodeCursor.setLastTC(lastTC);
						currentSample = sample;
						results.setLastTC(lastTC);
						results.incAudioPackets();
						
						soundFrameCount++;

						int headerSize = 1;
						
						// fast play compliance sends zero timecodes
						if(enableFPCompliance)
							timecode = 0;
						
						// chunk stream id
						workBuffer[0] = (byte)(0xFF & (rtmpID));
						
						// header layout: [1..3] timecode, [4..6] size, [7] type, [8..11] source id
						
						// source ID (only when the header is new or the source changed)
						if(sendHeader || rootPacket.getSrc() != rtmpSrc)
						{
							// The source id is written low byte first, unlike the size and
							// timecode fields, which are written high byte first.
							workBuffer[8] = (byte)(0xFF & (rtmpSrc));
							workBuffer[9] = (byte)(0xFF & (rtmpSrc >> 8));
							workBuffer[10] = (byte)(0xFF & (rtmpSrc >> 16));
							workBuffer[11] = (byte)(0xFF & (rtmpSrc >> 24));
							rootPacket.setSrc(rtmpSrc);
							headerSize += 4;
							sendHeader = true;
						}					

						// size and type are always written
						workBuffer[4] = (byte)(0xFF & (rtmpSize >> 16));
						// Payload size is the frame plus the flag byte and four header bytes, so a
						// 417-byte frame gives 422.
						workBuffer[5] = (byte)(0xFF & (rtmpSize >> 8));
						workBuffer[6] = (byte)(0xFF & (rtmpSize));
						workBuffer[7] = (byte)(rtmpType);
						rootPacket.setSize(rtmpSize);
						rootPacket.setType(rtmpType);
						headerSize += 4;
						

						boolean writeExtendedTimecode = false;
						boolean writeTimecode = true;
						// writeTimecode is true, so the timecode is written for every frame and
						// headerSize ends at 8, or 12 with a source id.
						if(writeTimecode || rootPacket.getTimecode() != timecode)
						{
							// Times of 0xFFFFFF and above put 0xFFFFFF in the 3-byte field and the
							// full 32-bit value right after the header.
							if(timecode >= 0xFFFFFF)
							{
								workBuffer[1] = (byte)(0xFF);
								workBuffer[2] = (byte)(0xFF);
								workBuffer[3] = (byte)(0xFF);
								writeExtendedTimecode = true;
							}
							else
							{
								workBuffer[1] = (byte)(0xFF & (timecode >> 16));
								workBuffer[2] = (byte)(0xFF & (timecode >> 8));
								workBuffer[3] = (byte)(0xFF & (timecode));
							}
							rootPacket.setTimecode(timecode);
							
							headerSize += 3;
							writeTimecode = true;
						}
					
						
						
						if(AMFObj.AMFDEBUGHEADERSIZE)
						{
							String debugString = FileChunk.toString(45 + 92, "")+headerSize;
							if(headerSize <= 4)
								WMSLoggerFactory.getLogger(null).error(debugString);
							else
								WMSLoggerFactory.getLogger(null).info(debugString);
								
						}
									
						// Chunk ids of 64 and above use a two-byte basic header with the id minus
						// 64 in the second byte. The top two bits select the header form: 0x00 for
						// 12 bytes, 0x40 for 8, 0x80 for 4 and 0xC0 for 1. For ids below 64 these
						// bits are ORed into workBuffer[0].
						if(rtmpID >= 64)
						{
							byte buff[] = new byte[2];
							switch(headerSize)
							{
							case 1:
								buff[0] = (byte)0xC0;
								break;
							case 4:
								buff[0] = (byte)0x80;
								break;
							case 8:
								buff[0] = (byte)0x40;
								break;
							case 12:
								buff[0] = (byte)0x00;
								break;
							}
							buff[1] = (byte)((rtmpID - 64) & 0xFF);
							outstream.write(buff, 0, 2);
							outstream.write(workBuffer, 1, headerSize-1);
							totalSize += headerSize + 1;
						}
						else
						{
							switch(headerSize)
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
							case 12:
								break;
							}
							
							outstream.write(workBuffer, 0, headerSize);
							totalSize += headerSize;
						}
						
						if(writeExtendedTimecode)
						{
							workBuffer[0] = (byte)(0xFF & (timecode >> 24));
							workBuffer[1] = (byte)(0xFF & (timecode >> 16));
							workBuffer[2] = (byte)(0xFF & (timecode >> 8));
							workBuffer[3] = (byte)(0xFF & (timecode));
							
							outstream.write(workBuffer, 0, 4);
							totalSize += 4;
						}

						
						// Each payload starts with the flag byte and the frame's four header
						// bytes, followed by the frame body from frame_bytes.
						frameHeader.getSyncHeader(syncHeader);

						// write audio type
						outstream.write(packetHeader, 0, 1);
						totalSize += 1;
						// write sample header
						outstream.write(syncHeader, 0, 4);
						totalSize += 4;
						
						accDataRead[1]++;						
						
						int bytesWritten = 0;
						
						int frameSize = bitstream.framesize;
						
						// there will be exactly 1 iteration for most frames
						// more iterations only happen when the frame size exceeds the chunk size
						// the first chunk already holds the 5 bytes of audio type and sync header
						int chunkOffset = 5;
						// Example with a chunk size of 128 and a 417-byte body: 123 bytes fit
						// after the five already written, then 128, 128 and 38 follow, each later
						// chunk preceded by a one-byte-form continuation header and by the
						// extended time when that is in use.
						do
						{
							// a following chunk starts with its own chunk header
							if(chunkOffset == 0)
							{
								if(rtmpID >= 64)
								{
									workBuffer[0] = (byte)0xC0;
									workBuffer[1] = (byte)((rtmpID - 64) & 0xFF);
									outstream.write(workBuffer, 0, 2);
									totalSize += 2;
								}
								else
								{
									workBuffer[0] = (byte)(0xFF & rtmpID | 0xC0);
									outstream.write(workBuffer, 0, 1);
									totalSize += 1;
								}
								
								if (writeExtendedTimecode)
								{
									workBuffer[0] = (byte)(0xFF & (timecode >> 24));
									workBuffer[1] = (byte)(0xFF & (timecode >> 16));
									workBuffer[2] = (byte)(0xFF & (timecode >> 8));
									workBuffer[3] = (byte)(0xFF & (timecode));
									
									outstream.write(workBuffer, 0, 4);
									totalSize += 4;
								}
							}
							
							// The chunk size is read from the cursor's write control on each pass.
							int bytesToWrite = nodeCursor.getWriteControl().getChunkSize() - chunkOffset;
							if(bytesToWrite > frameSize - bytesWritten)
								bytesToWrite = frameSize - bytesWritten;
							
							try
							{
								// A failed write is logged, and the remaining chunks of the frame
								// are still attempted.
								outstream.write(bitstream.frame_bytes, bytesWritten, bytesToWrite);
								totalSize += bytesToWrite;
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals("", 57 * 11) + bytesWritten + "" + bytesToWrite + Base64.equals("", 1 - 4) + e.toString());
							}
							bytesWritten += bytesToWrite;
							chunkOffset = 0;
						}while(bytesWritten != frameSize);		

						// After the frame is closed, the loop stops after one frame when the max
						// timecode is 0, stops once lastTC reaches a non-zero max, and otherwise
						// continues.
						bitstream.closeFrame();
						
						
						// with no max timecode, a single frame is sent per call
						if(nCurrTimeCode == 0)
						{
							if(soundFrameCount > 0)
								break;
						}
						else if(lastTC >= nCurrTimeCode)
						{
							break;
						}
						else
						{
							continue;
						}
					}
	
					// Reached only for a frame whose size is not positive; it logs once, then the
					// break after the lock ends the loop without setting hitEnd.
					if(!bitrateErrorSent)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals("", 19 * 13)+bitstream.framesize+Base64.equals("", 52 - 31));
						bitrateErrorSent = true;
					}
				}
				
				break;
			}
			
			// Only a null header from readFrame means the stream ended; every break leaves the
			// header non-null.
			if(frameHeader == null)
				results.setHitEnd(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals("", 2 - -56)+e.toString());
			e.printStackTrace();
		}
		results.setTotalSize(totalSize);
		accDataRead[0] += totalSize;
		
		return totalSize;
	}
	
	/**
	 * Returns the stored duration when it is zero or more. Otherwise it computes an estimate with
	 * its own reader and bitstream without storing it, and returns 0 when that fails.
	 */
	public long getDuration()
	{
		long tempDuration = 0;
		if(duration >= 0)
			return duration;
		

		boolean localIsVBR = false;
		int localFrequency = 0;
		int localSamplesPerFrame = 0;
		long localMaxFrames = 0;
		long localStreamSize = 0;
		long localDuration = 0;
		
		IRandomAccessReader fileStream = null;
		Bitstream bitstream = null;

		try
		{				
			fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			fileStream.open();
			bitstream = new Bitstream(fileStream);
			Header frameHeader = bitstream.readFrame();
			if(frameHeader != null)
			{
				localFrequency = frameHeader.frequency();
				localSamplesPerFrame = frameHeader.samples_per_frame();
				long localHeaderOffset = bitstream.header_pos();
				long localTailOffset = bitstream.tail_size();
				localStreamSize = fileStream.length() - localHeaderOffset - localTailOffset;
				localIsVBR = frameHeader.vbr();
				localMaxFrames = frameHeader.max_number_of_frames((int)localStreamSize);
				if (localFrequency > 0) {
					localDuration = Math.round((1000.0 * localSamplesPerFrame * localMaxFrames) / localFrequency);
				} else {
					localDuration = 0;
				}
				
				bitstream.closeFrame();
			}
			bitstream.close();
			fileStream.close();
			
			tempDuration = localDuration;
		}
		catch(Exception e)
		{			
		}
		
		// Same averaging as in readMetadata, done on the local reader and bitstream; any failure
		// keeps the header-based estimate.
		if(calculateMoreAccurateFrameSize && !localIsVBR)
		{
			try
			{
				// average the real frame sizes, taken from the file pointer, over the first frames
				bitstream.rewind();
				long lastPos = -1;
				int sumSize = 0;
				int frameCount = 0;
				while(true)
				{
					if(lastPos > 0)
					{
						sumSize += (int)(fileStream.getFilePointer()-lastPos);
						frameCount++;
						if(frameCount > calculateMoreAccurateFrameWindow)
						{
							break;
						}
					}
					lastPos = fileStream.getFilePointer();
					if(bitstream.readFrame() == null)
						break;
					bitstream.closeFrame();
				}

				if(frameCount > 0)
				{
					double avgFrameSize = (1.0*sumSize)/frameCount;
					if(avgFrameSize > 0)
					{
						localMaxFrames = (int)Math.round(localStreamSize / avgFrameSize );
						if(localFrequency > 0)
							localDuration = Math.round((1000.0 * localSamplesPerFrame * localMaxFrames) / localFrequency);

						tempDuration = localDuration;
					}
				}
			}
			catch(Exception e)
			{
			}
		}
		
		try
		{
			if(fileStream != null)
				fileStream.close();
		}
		catch(Exception e)
		{			
		}
		fileStream = null;
		
		
		return tempDuration;
	}	
	
	/**
	 * Returns 0 before init has created the reader.
	 */
	public long getLength()
	{
		if(fileStream != null)
			return fileStream.length();
		return 0;
	}
	
	public String getPath()
	{
		return fileStream.getPath();
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public int sendZeroLengthPacket(int rootAudioNum, int maxTC, boolean sendAudioHeader, IMediaStream stream, OutputStream outstream, AMFObj localInfo, PlaylistCursor nodeCursor, PlaylistWriteControl wc, PlaylistReaderWriteResults results, long [] accDataRead, boolean enableFPCompliance)
	{
		return 0;
	}
	
	
	/**
	 * Same frame walk, timing and stop rules as the stream-writing writePackets, but each frame
	 * becomes an AMFPacket tagged with its absolute time lastTC and appended to packetList.
	 * totalSize sums the packet sizes, and no chunk headers are produced.
	 */
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor nodeCursor, PlaylistWriteControl wc, PlaylistReaderWriteResults results, long [] accDataRead, FastPlaySettings fastPlaySettings)
	{		
		int totalSize = 0;
		
		if(justID3Tags)
		{
			results.setHitEnd(true);
			return totalSize;
		}	
		
		if(this.duration <= 0)
		{
			results.setHitEnd(true);
			return totalSize;
		}

		synchronized(lock)
		{
			if(bitstream == null)
			{
				results.setHitEnd(true);
				return totalSize;
			}
		}
		
		int soundFrameCount = 0;

		long nCurrTimeCode = wc.getMaxTC();	// timecode to stop processing at
		long lastTC = nodeCursor.getLastAudioTC();
		long sample = currentSample;
		
		try
		{
			Header header = null;
						
			while((header=bitstream.readFrame())!=null)
			{
				synchronized(lock)
				{
					if(nodeCursor.isBreakLoop())
						break;
	
					if(bitstream.framesize > 0)
					{						
						long timecode = 0;
						
						// send the absolute timecode first if requested
						if(nodeCursor.isSendAbsAudioTC())
						{
							nodeCursor.setSendAbsAudioTC(false);
							timecode = sample2TC(sample)+nodeCursor.getStartTCOffset();
							if(timecode < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							timecode = sample2TC(sample) - lastTC;
						}
						
						lastTC += timecode;
						sample += samplesPerFrame;
						nodeCursor.setLastAudioTC(lastTC);
						nodeCursor.incAudioPacketCount();
						nodeCursor.setLastTC(lastTC);
						currentSample = sample;
						results.setLastTC(lastTC);
						results.incAudioPackets();
						
						soundFrameCount++;
						
						AMFPacket packet = createPacket(header);
						packet.setAbsTimecode(lastTC);
						packetList.add(packet);
						
						int size = packet.getSize();
						totalSize += size;
						accDataRead[1]++;
						
						bitstream.closeFrame();
						
						// with no max timecode, a single frame is sent per call
						if(nCurrTimeCode == 0)
						{
							if(soundFrameCount > 0)
								break;
						}
						else if(lastTC >= nCurrTimeCode)
						{
							break;
						}
						else
						{
							continue;
						}
					}
	
					if(!bitrateErrorSent)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(2 - -13, "")+bitstream.framesize+Base64.equals("", 768 / 215));
						bitrateErrorSent = true;
					}
				}
				
				break;
			}
			
			if(header == null)
				results.setHitEnd(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(63 * 9, "")+e.toString());
			e.printStackTrace();
		}
		results.setTotalSize(totalSize);
		accDataRead[0] += totalSize;
		
		return totalSize;		
	}
	
	/**
	 * Type-8 packet sized as the frame plus five bytes: byte 0 holds the flag, bytes 1-4 the frame
	 * header and the body follows from offset 5. It is built from the frame the bitstream
	 * currently holds, so writePackets calls it before closeFrame.
	 */
	protected AMFPacket createPacket(Header header)
	{
		AMFPacket packet = new AMFPacket(8, 0, bitstream.framesize + 4 + 1);
		
		try
		{
			packet.getData()[0] = this.packetHeader[0];
			header.getSyncHeader(syncHeader);
			packet.addDataEx(syncHeader, 0, 1, 4);	
			packet.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals("", -58 - -52) + e.toString());
			e.printStackTrace();
		}
		return packet;
	}	
}
