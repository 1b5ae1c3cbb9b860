/*
 * Streams an ordered list of media files to one client stream, one node at a time, by driving an
 * IMediaReader for the current node and writing its packets to an OutputStream. The caller invokes
 * play repeatedly. A pass either starts a node or sends the next window of media. Starting a node
 * means seeking to its start, sending start or status messages and priming the buffer. The size of
 * each later window comes from wall-clock time versus media time already sent, corrected by
 * trackers attached to the client's pending writes. seekToTime, pause, startPlay and reset change
 * the shared PlaylistCursor under the stream's monitor and set flags that the next play pass acts
 * on. Reaching the end of a node moves currentIndex forward and drops the reader; passing the last
 * node marks the playlist as ended.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer 
{
	/**
	 * Seek kinds stored in the cursor by seekToTime and startPlay; play reads them back to choose
	 * between an unpause notice, a seek notice or a normal play start for the node.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;

	
	private Playlist playlist = null;
	private IMediaReader reader = null;
	/**
	 * Shared playback position and flags, read and written by play, seekToTime, finishNode and the
	 * control methods; its mutations happen under the stream's monitor.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;							
	/**
	 * Index of the node being played; after the last node finishes it is pinned back to the last
	 * valid index instead of being left past the end.
	 */
	private int currentIndex = 0;
	private boolean playlistEnded = false;
    /**
     * Scratch buffer handed to StreamUtils.directOutput; it only ever grows, through
     * ensureWriteBuffer.
     */
    private byte[] writeBuffer = null;
    /**
     * Reused header slots: slot 0 is the packet type (8 is used with audio objects, 18 with
     * metadata), slot 1 the payload length and slot 2 the 32-bit timecode.
     */
    private int[] packetHeader = null;
    
    /**
     * Guards bufferTimeMs on its own, so the client buffer time can be set without taking the
     * stream's monitor.
     */
    private Object bufferLock = null;
    private int bufferTimeMs = 0;
    private boolean active = true;

    /**
     * Replaced by the player's setting in startPlay; when false, each read window is a fixed
     * audioWindowMs ahead instead of following wall-clock time.
     */
    private boolean throttled = true;
	private boolean playStopPending = false;
	private boolean bypassSendSeqCheck = false;
	/**
	 * Thresholds in milliseconds for how far the client is estimated to lag: above low, mid or
	 * high the video filter drops to 3, 1 or 0, and above target the audio filter is turned on.
	 */
	private int lowBufferThreshold = 1000;
	private int midBufferThreshold = 2000;
	private int highBufferThreshold = 3000;
	private int targetThreshold = highBufferThreshold;
	/**
	 * Until the cursor's send count reaches this value, every pass sends all video with no audio
	 * filtering.
	 */
	private int minSendSeq = 2;
	/**
	 * Start values for the working buffer and window times below, copied in again at each node
	 * start.
	 */
	private int initialBufferTime = 2000;
	private int initialAudioTime = 2000;
	private int initialVideoTime = 1000;
	private int audioBufferMs = 0;
	private int audioWindowMs = 0;
	private int videoWindowMs = 0;
	/**
	 * Upper bound in milliseconds on how far ahead of the last sent timecode one window may reach.
	 */
	private int maxBufferTime = 8000;
	/**
	 * Counter behind PlaylistTracker.seq, so trackers made later by this player get larger
	 * sequence numbers.
	 */
	private long trackerSeq = 0;
	/**
	 * Holds the seq of the tracker created at the latest node start, not a time; -1 after a full
	 * reset.
	 */
	private long lastTrackerTime = -1;
	/**
	 * Newest tracker; older ones are reached through the previous links and cut off once the
	 * client has confirmed them.
	 */
	private PlaylistTracker trackerHead = null;
	private int lastVideoFilter = 0x07;
	private long pendingTime = 0;
	private int maxConcurrentClients = 4;
	/**
	 * Switch requests cross threads through this reference; play takes it with getAndSet(null), so
	 * each request is used once and a newer request replaces one not yet taken.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	/**
	 * burstChecked makes play test burst capability once on its next pass, and only when
	 * burstEnabled; burstCapable then gates the burst marker writes.
	 */
	private boolean burstCapable = false;
	private boolean burstEnabled = true;
	private boolean burstChecked = true;
	
	
	
	/**
	 * One pending media switch request; play reads its name and streamExt to build and open a test
	 * node.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String title = null;
		String streamExt = null;
		String source = null;
		double startTime = 0;
		double endTime = 0;
		int playReset = 0;
		
		public PlaylistSwitch(String name,String title,String streamExt,String source,double startTime,double endTime,int playReset)
		{
			this.name = name;
			this.title = title;
			this.streamExt = streamExt;
			this.source = source;
			this.startTime = startTime;
			this.endTime = endTime;
			this.playReset = playReset;
		}
		
		@Override
		public String toString()
		{
			// Wraps the name in two constant strings for the console trace that play prints when
			// it takes the request.
			return Base64.equals("", 101+122)+name+Base64.equals("", 84-56);
		}
	}
	
	/**
	 * Record of one play pass that wrote bytes, attached to the client's pending write tracker so
	 * later passes can tell from the last completed write how far delivery has got. marked is set
	 * on trackers created at a node start; firstTC and lastTC span the media written, and
	 * sendBufferTime is the client buffer in effect.
	 */
	class PlaylistTracker
	{
		long sentCount = 0;
		long firstTC = -1;
		long lastTC = -1;
		long seq = 0;
		boolean marked = false;
		int sendBufferTime = 0;
		PlaylistTracker previous = null;
		
		
		public PlaylistTracker()
		{
			// Pre-increment gives the first tracker seq 1, so it always compares above the -1 used
			// for "none found".
			seq = ++trackerSeq;
		}
		
	}
	public PlaylistPlayer(Playlist playlist,IMediaStream stream)
	{
		// Stores the playlist and stream, then reads tuning values from the stream's properties,
		// keeping the field defaults for any that are not set. A seek target property picks one of
		// three seek target and video target pairs, in order (1,3), (3,2) or (4,1); any other
		// value is logged as an error and the cursor keeps its defaults. A separate video target
		// property is applied afterwards and overrides the video target that the pair set.
		this.playlist = playlist;
		this.stream = stream;
		this.packetHeader = new int[5];
		this.bufferLock = new Object();
		
		// set initial playlist state
		synchronized(this.stream)
		{
			this.currentIndex = 0;
			this.playlistEnded = false;
			this.cursor.setFirstStream(true);
		}		
		
		// The logger stays null unless debug is enabled, so every debug block below can skip
		// building its message.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		
		if (this.stream != null)	
		{
			WMSProperties props = stream.getProperties();
			String sSeekTarget = props.getPropertyStr(Base64.equals("", 63-(-9)),null);	
			String sSeekVideoTarget = props.getPropertyStr(FileChunk.toString(-38-(-54),""),null);	
			bypassSendSeqCheck =  props.getPropertyBoolean(FileChunk.toString(691/172,""),bypassSendSeqCheck);
			lowBufferThreshold =  props.getPropertyInt(FileChunk.toString(42-(-21),""),lowBufferThreshold);
			midBufferThreshold = props.getPropertyInt(FileChunk.toString(435/123,""),midBufferThreshold);
			highBufferThreshold = props.getPropertyInt(Base64.equals("", 181/(11+20)),highBufferThreshold);
			// Target follows the high threshold just read unless it is set itself; for example,
			// with high set to 5000 and no target property, target becomes 5000.
			targetThreshold = highBufferThreshold;
			targetThreshold = props.getPropertyInt(Base64.equals("", -51-(-62)),targetThreshold);
			minSendSeq = props.getPropertyInt(Base64.equals("", 198/49),minSendSeq);
			maxConcurrentClients = props.getPropertyInt(Base64.equals("", 35*37),maxConcurrentClients);
			initialBufferTime = props.getPropertyInt(Base64.equals("", 66+82),initialBufferTime);
			initialAudioTime = props.getPropertyInt(Base64.equals("", 4-(-20)),initialAudioTime);
			initialVideoTime = props.getPropertyInt(FileChunk.toString(387/93,""),initialVideoTime);
			maxBufferTime = props.getPropertyInt(Base64.equals("", 29*33),maxBufferTime);
			burstEnabled = props.getPropertyBoolean(FileChunk.toString(-60-(-61),""), burstEnabled);
			
			// Working values start from the configured initial ones; play sets them again at each
			// node start and may lower them when the client buffer is zero.
			audioBufferMs = initialBufferTime;
			audioWindowMs = initialAudioTime;
			videoWindowMs = initialVideoTime;
			
			if (logger != null)
			{
				logger.debug(FileChunk.toString(8+61,"")+bypassSendSeqCheck);
				logger.debug(FileChunk.toString(387/56,"")+lowBufferThreshold);
				logger.debug(Base64.equals("", 43-(43+19))+midBufferThreshold);
				logger.debug(FileChunk.toString((31+32)*(26-13),"")+highBufferThreshold);
				logger.debug(Base64.equals("", 246/(62-16))+targetThreshold);
				logger.debug(Base64.equals("", 1012/(112+87))+minSendSeq);
				logger.debug(FileChunk.toString(359/53,"")+maxConcurrentClients);
				logger.debug(FileChunk.toString(-2+12,"")+initialBufferTime);
				logger.debug(Base64.equals("", 7-(-34))+initialAudioTime);
				logger.debug(Base64.equals("", 825/132)+initialVideoTime);
				logger.debug(Base64.equals("", (59-28)*(126-79))+maxBufferTime);
			}
			
			if (sSeekTarget != null)
			{
				if (sSeekTarget.trim().equalsIgnoreCase(Base64.equals("", 51*29)))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (sSeekTarget.trim().equalsIgnoreCase(Base64.equals("", 471/115)))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (sSeekTarget.trim().equalsIgnoreCase(Base64.equals("", 27*47)))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.toString(16-(-55),"")+sSeekTarget);
				
				if (logger != null)
					logger.debug(FileChunk.toString(5-(-64),"")+sSeekTarget);
			}
			
			// Handled after the seek target mapping so that it has the last word on the cursor's
			// video target.
			if (sSeekVideoTarget != null)
			{
				if (sSeekVideoTarget.equalsIgnoreCase(Base64.equals("", 58-(-52))))
					cursor.setSeekVideoTarget(3);
				else if (sSeekVideoTarget.equalsIgnoreCase(Base64.equals("", 14-(54-19))))
					cursor.setSeekVideoTarget(1);
				else if (sSeekVideoTarget.equalsIgnoreCase(Base64.equals("", -30-(-39))))
					cursor.setSeekVideoTarget(2);
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.toString(465/72,"")+sSeekVideoTarget);
				
				if (logger != null)
					logger.debug(Base64.equals("", 29-12)+sSeekVideoTarget);
			}
			
		}
	}
	
	/**
	 * Tests the stream's client with the client's own version check and returns true when it
	 * reports a non-negative result. Returns false when the stream has no client. play calls this
	 * once, when burst is enabled.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		boolean result = false;
		IClient client = stream.getClient();
		if (client != null)
		{
			result = (client.testFlashVersion(new int[]{}) >= 0);
		}
		return result;
	}
	
	
	/**
	 * Writes the stream's burst start marker only when burst is enabled for this player. Write
	 * errors are ignored, so a failing marker never stops the media writes that follow.
	 */
	protected void sendBurstStart(OutputStream outStream,IMediaStream stream)
	{
		if (burstCapable)
		{
			byte[] byteMsg = stream.getBurstStartStop(true);
			
			try {outStream.write(byteMsg);}catch(Exception e) {}
			
		}
	}
	
	/**
	 * Counterpart of sendBurstStart: writes the stream's end marker under the same condition and
	 * ignores errors in the same way.
	 */
	protected void sendBurstEnd(OutputStream outStream,IMediaStream stream)
	{
		if (burstCapable)
		{
			byte[] byteMsg = stream.getBurstStartStop(false);
			try {outStream.write(byteMsg);}catch(Exception e) {}
		}
	}
	
	
	
	// switch media while playing
	public void switchName(String name,String title,String streamExt,String source,double startTime,double endTime,int playReset)
	{
		// Only records the request; the next play pass opens the new media and decides whether and
		// where to hand over.
		pendingSwitch.set(new PlaylistSwitch(name,title,streamExt,source,startTime,endTime,playReset));
	}
	
	
	//-----------------------------------------------------------------------------------
	// private functions
	//-----------------------------------------------------------------------------------	
	

	// put node in logger
	private final void putLogNode(PlaylistNode node)
	{
		// Publishes the node as a global log value so logging calls made before clearLogNode can
		// read it; each call site pairs it with clearLogNode right after.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(97-23,""), node);
	}
	
	private final PlaylistNode getCurrentNode()
	{
		// Prefers a node already published for logging and falls back to the playlist entry at
		// currentIndex.
		PlaylistNode node = null;
		
		node = (PlaylistNode) WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(59-(-55),""));
		if (node != null)
			return node;
		
		node = playlist.get(currentIndex);
		return node;
	}
	
	// clear node in logger
	private final void clearLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", -50-(-26)));
	}
	
	// ensure write buffer is valid
	private final void ensureWriteBuffer(int chunkSize)
	{
		// Allocates when there is no buffer or it is smaller than chunkSize; a buffer of 4096
		// bytes is kept when later chunk sizes are 128.
		boolean allocValid = false;
		if (writeBuffer == null)
			allocValid = true;
		else if (writeBuffer.length < chunkSize)
			allocValid = true;
		
		if (allocValid)
			this.writeBuffer = new byte[chunkSize];
	}
	
	// shutdown player
	public void shutdown()
	{
		// Sets the interrupt flag and clears active under the stream's monitor; from then on every
		// check in play, length, size and updateLoggingValues exits early. The reader is closed
		// and dropped.
		synchronized(this.stream)
		{
			cursor.setInterruptPlay();
			this.active = false;
			
			if (reader != null)
				reader.close();
			this.reader = null;
		}
	}
	
	// reset playlist position
	public void reset(boolean full)
	{
		// A full reset goes back to the first node, drops the reader and the tracker chain, and
		// flags the cursor to send a play-reset message at the next node start. Either kind clears
		// playlistEnded so play produces output again.
		synchronized(this.stream)
		{
			if (full)
			{
				currentIndex = 0;
				if (reader != null)
					reader.close();			
				this.reader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0L);

				lastTrackerTime = -1;
				trackerHead = null;
				lastVideoFilter = 0x07;
			}
			
			playlistEnded = false;
		}
	}
	
	// set play start
	public void playStart()
	{
		// Sets the flags that make the next play pass start the node and fill the client buffer.
		synchronized(this.stream)
		{
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
		}		
	}
	
	
	//-----------------------------------------------------------------------------------
	// play handling methods
	//-----------------------------------------------------------------------------------
	
	public int sendMetadata(OutputStream outStream,long[] perfStats,AMFObj dataObj,long nodeStartTC)
	{
		// Returns 0 until play has created a reader. First writes one response message at the
		// node's start timecode, then writes each metadata buffer as a type-18 packet, adding its
		// bytes to perfStats[4] and one to perfStats[5]. The return value is all bytes written, or
		// 0 when the reader has no metadata.
		if (reader == null)
			return 0;
				
		int sentBytes = 0;
		List<ByteBuffer> metadata = reader.getMetadata();
		if (metadata != null)
		{
			int chunkSize = cursor.getWriteControl().getChunkSize();
			// Every write in this method is split into chunks of the client's chunk size, so the
			// scratch buffer must hold at least one chunk.
			ensureWriteBuffer(chunkSize);

			byte[] b = null;

			ResponseFunction respData = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
			respData.createSeekMessage(FileChunk.toString(77+31,""));
			respData.setSrc(stream.getSrc());
			respData.setType(0x12);
			respData.setTimecode(nodeStartTC);
			AMFDataObj props = new AMFDataObj();
			props.put(FileChunk.toString(7-(-28),""), new AMFDataItem(FileChunk.toString(61*51,"")));
			respData.addBody(props);
			sentBytes += respData.write(outStream, true, chunkSize);
			
			for(ByteBuffer bb : metadata)
			{
				b = bb.array();
				
			    packetHeader[0] = 18;
			    packetHeader[1] = b.length;
			    // Keeps only the low 32 bits of the timecode; 4294967301 (2^32 + 5) would go out
			    // as 5.
			    packetHeader[2] = (int) (nodeStartTC & 0xFFFFFFFFL);
			    int length = StreamUtils.directOutput(b, packetHeader, true, stream.getSrc(), outStream, dataObj, writeBuffer, chunkSize);
			    sentBytes += length;
			    perfStats[4] += length;
			    perfStats[5] += 1;						
			}
		}
		
		return sentBytes;
	}


	private final int handleNodeEnd(OutputStream outStream,PlaylistNode node)
	{
		// Ends the node and moves on to the next one.
		return finishNode(outStream,node,true);
	}

	
	private final int finishNode(OutputStream outStream,PlaylistNode node,boolean triggerNextNode)
	{
		// Returns the bytes written and does nothing once the playlist has ended. With
		// triggerNextNode it logs a pending stop event, moves the index forward and sends an empty
		// audio packet at the absolute timecode. On the last node it also sends a status with code
		// 2 and a stop, when a stop is pending, and marks the playlist ended. Otherwise it sends a
		// status with code 1, closes the reader and resets the cursor so the next play pass opens
		// the next node. Without triggerNextNode it only sends a pending stop and resets the
		// cursor.
		String nodeName = node.getName();
		int length = 0;

		if (playlistEnded)
			return length;
			
		WMSLogger logger = null;
		if(WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		if (triggerNextNode)
		{
			// log the pending play stop event
			if (this.stream.isSendPlayStopLogEvent())
    		{
    			// The node is published only while this stop event is logged; the flag is then
    			// cleared so the same stop is not logged a second time.
    			putLogNode(node);        			
        		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream,FileChunk.toString(110-18,""),"",200,nodeName);
        		clearLogNode();
    			
				this.stream.notifyActionStop();				
				this.stream.setSendPlayStopLogEvent(false);	    		
    		}
			
			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureWriteBuffer(chunkSize);

			// The index moves forward before the bounds check, so a value equal to size() is what
			// marks the end of the playlist.
			this.currentIndex++;
			
			// playlist is over - stream audio 0 when there are no more files to signal end
			if (this.currentIndex >= this.playlist.size())
			{
				// Absolute playlist time is the node-local last timecode plus the node's offset; a
				// last timecode of 5000 with an offset of 60000 gives 65000.
				long timeCode = cursor.getLastTC()+cursor.getStartTCOffset();

				// Reading and clearing the pending flag together means each started node gets at
				// most one stop message.
				boolean sendPlayStop = playStopPending;
				playStopPending = false;
				if (logger != null)
					logger.debug(FileChunk.toString(91+12,"")+cursor.getLastTC()+FileChunk.toString(71+53,"")+timeCode);

				
			    packetHeader[0] = 8;
			    packetHeader[1] = 0;
			    packetHeader[2] = (int)(timeCode & 0xFFFFFFFFL);
				
				
				length += StreamUtils.directOutput((byte[])null, packetHeader, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), writeBuffer, chunkSize);
				
				if (sendPlayStop)
				{
					length += stream.sendPlayStatus(outStream,timeCode,2,0.0,0.0);
					if (logger != null)
						logger.debug(FileChunk.toString(56-35,"")+cursor.getLastTC()+Base64.equals("", 26-2)+timeCode);
					length += stream.sendPlayStop(outStream,timeCode,nodeName);
				}
				
				// decrement index to point to last file
				this.currentIndex = this.playlist.size()-1;
				
				// set playlist end flag
				this.playlistEnded = true;
			}
			else // go to next node
			{
				long timeCode = cursor.getLastTC()+cursor.getStartTCOffset();
				// Going to the next node drops the pending stop without sending one; the status
				// with code 1 tells the client about the transition instead.
				this.playStopPending = false;
				
				if (logger != null)
					logger.debug(Base64.equals("", 9-27)+cursor.getLastTC()+Base64.equals("", 1393/(42+160))+timeCode);


			    packetHeader[0] = 8;
			    packetHeader[1] = 0;
			    packetHeader[2] = (int)(timeCode & 0xFFFFFFFFL);
				
				length += StreamUtils.directOutput((byte[])null, packetHeader, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), writeBuffer, chunkSize);

				// next node exists - let client know about transition
				length += stream.sendPlayStatus(outStream,timeCode,1,0.0,0.0);
				

				// clean up
				if (this.reader != null)
					this.reader.close();				
				this.reader = null;
				
    			// reset cursor
    			cursor.reset();
    			
    			// These flags make the next play pass run the node-start path and send fresh
    			// absolute timecodes for the next file.
    			cursor.setStartPlaying(true);

    			cursor.setSendAbsAudioTC(true);
    			cursor.setSendAbsVideoTC(true);
    			cursor.setSendAbsBroadcastTC(true);
    		}			
		}
		else // trigger node end is false
		{
			long timeCode = cursor.getLastTC()+cursor.getStartTCOffset();

			// Same read-then-clear of the pending stop as the other branches, without moving the
			// index.
			boolean sendPlayStop = playStopPending;
			playStopPending = false;

			
			if (sendPlayStop)
			{
				if (logger != null)
					logger.debug(Base64.equals("", 720/153)+cursor.getLastTC()+Base64.equals("", -11-(-25))+timeCode);

				length += stream.sendPlayStop(outStream,timeCode,nodeName);
			}
			cursor.reset();
		}
		
		
		return length;
	}
	

	
	private final IMediaReader createReader(PlaylistNode node)
	{
		// Returns a reader that is not opened yet; play opens it later so that it can send a
		// not-found message and end the node if the open fails.
		return initReader(node,false);
	}
	
	private final IMediaReader initReader(PlaylistNode node,boolean open)
	{
		// Picks a reader from the factory by the lower-cased extension and initialises it with the
		// app's storage path and the node name. It returns whatever the factory gives, null
		// included. The reader is opened only when open is true.
		String streamExt = node.getStreamExt().toLowerCase();
		IMediaReader reader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), streamExt);
		if (reader != null)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			String storageDir = appInstance.getStreamStoragePath();
			reader.init(appInstance, this.stream, node.getStreamExt(), storageDir, node.getName());
			if (open)
				reader.open(storageDir, node.getName());
		}	
		
		return reader;
	}
		
	private final long getNodeDuration(PlaylistNode node)
	{
		// Works out the node's start and stop timecodes once, stores them on the node, and returns
		// stop minus start, never below 0. Start is playStart aligned by a mode 1 seek. Stop is
		// playStart plus playLen aligned by a mode 4 seek, or the file's full duration when
		// playLen is not positive. For playStart 10000 and playLen 5000, seeks that return 9800
		// and 15040 give a duration of 5240. Each step that needs a reader opens its own and
		// closes it again.
		long nodeDuration = 0;
		long start = 0;
		long end = 0;
		IMediaReader startReader = null;
		
		if (node.isStartTCValid() == false)
		{
			if (node.getPlayStart() > 0)
			{
				start = Math.round(node.getPlayStart());
				
				if (startReader == null)
					startReader = initReader(node,true);
				// A null seek result keeps the requested time unchanged.
				PlaylistSeekResult result = startReader.seek(start,1);
				if (result != null)
					start = result.getResultTimecode();
			
				if (startReader != null)
					startReader.close();
				startReader = null;
			}
			
			node.setStartTC(start);				
		}
		
		if (node.isStopTCValid() == false)
		{
			if (node.getPlayLen() > 0)
			{
				long playStart = 0;
				if (node.getPlayStart() > 0)
					playStart = Math.round(node.getPlayStart());
				end = playStart + Math.round(node.getPlayLen());
				if (startReader == null)
					startReader = initReader(node,true);
				PlaylistSeekResult result = startReader.seek(end,4);
				if (result != null)
				end = result.getResultTimecode();				
				if (startReader != null)
					startReader.close();
				startReader = null;
			}
			else
			{
				String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();
				if (startReader == null)
					startReader = initReader(node,true);
				end = startReader.getDuration();				
				if (startReader != null)
					startReader.close();
				startReader = null;
			}

			node.setStopTC(end);
		}
		
		// Uses the cached values, so a node whose times were set before (for example by play or by
		// an earlier call) is not opened again.
		nodeDuration = node.getStopTC()-node.getStartTC();
		
		if (nodeDuration < 0)
			nodeDuration = 0;
		
		return nodeDuration;
	}
	
	
	/**
	 * Offset that turns a node-local timecode into playlist time: the sum of the earlier nodes'
	 * durations minus this node's start timecode. With earlier durations of 30000 and 20000 and a
	 * start of 4000, the offset is 46000, so local time 4000 maps to playlist time 50000.
	 * Computing the earlier durations may open each of those files once.
	 */
	public long getNodeOffset(Playlist playlist,int index)
	{
		long offset = 0;
		
		int idx = 0;
		for(idx=0;idx<index;idx++)
		{
			PlaylistNode node = this.playlist.get(idx);			
			offset += getNodeDuration(node);
		}
		
		PlaylistNode node = this.playlist.get(index);
		offset -= node.getStartTC();
		
		return offset;
	}

	/**
	 * Creates a tracker only when none is given, and applies marked only to a new one. play
	 * creates a marked tracker at a node start and reuses it when it records the pass.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker ct,boolean marked)
	{
		if (ct == null)
		{
			ct = new PlaylistTracker();
			ct.marked = marked;
		}
		
		return ct;
	}
	
	/**
	 * Counts marked trackers the client has not confirmed yet. It first finds the seq of this
	 * player's tracker attached to the client's last completed write, or -1 if there is none. It
	 * then walks back from the tracker just before the head, stopping at the first older seq. With
	 * -1 every marked tracker in the chain is counted. Errors are logged and the count reached so
	 * far is returned.
	 */
	private final int countPendingTrackers(IMediaStream stream)
	{
		int pending = 0;
		long lastSeq = -1;
		
		try
		{
			if (stream != null)
			{
				String trackerKey = FileChunk.toString(312/51,"")+stream.getSrc();	
				
				Client client = (Client)stream.getClient();
				if (client != null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					if (writeListener != null)
					{
						ClientResponseTracker clientLastTracker = writeListener.getLastTracker();
						if (clientLastTracker != null)
						{
							PlaylistTracker pt = (PlaylistTracker)clientLastTracker.getInfo(trackerKey);
							if (pt != null)
								lastSeq = pt.seq;
						}
					}				
				}
			}
			
			
			PlaylistTracker ct = this.trackerHead;
			if (ct != null)
			{
				ct = ct.previous;
				
				while(ct != null)
				{
					if (ct.seq < lastSeq)
						break;
					
					if (ct.marked)
						pending++;
					
					ct = ct.previous;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.toString(-3-(-8),"")+e.toString());
		}
		
		return pending;
	}

	
	// write next section of the playlist to the stream as raw data
	public int play(IMediaStream stream,OutputStream outStream,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj,long[] perfStats)
	{
		// One pass of playback; returns the bytes written. A pass can do the following: open the
		// node's reader, apply a pending switch, run the node-start path (seek, notices, metadata,
		// first buffer window), or send a window sized by timing and client feedback. It may
		// finish the node. Every path out of the PLAY block reaches leaveReader and the tracker
		// bookkeeping at the end.
		if (this.playlist == null)
			return 0;
		if (this.playlist.size() <= 0)
			return 0;
		
		WMSLogger logger = null;
		if(WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		
		// play setup
		int totalSend = 0;							// total number of bytes written
		
		// if we are already playing, abort immediately
		synchronized(this.stream)
		{
			// An interrupted or shut-down player does nothing; this check happens before
			// enterReader, so it needs no matching leaveReader.
			if (this.cursor.isBreakLoop() || active == false)
				return 0;
				
			this.cursor.enterReader();			
		}

		
		Client client = (Client)stream.getClient();
		// The chunk size is read from the client on every pass, so a change by the client applies
		// on the next write.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
		
		// Diagnostic values for the debug summary at the end; -1 means the step that computes them
		// did not run on this pass.
		int clientVideoFilter = -1;
		long clientAdjLag = -1;
		long clientAdjTC = -1;
		long clientSendSeqCount = -1;

		
		PlaylistTracker ct = null;
		PlaylistReaderWriteResults results = null;
		ClientWriteListener writeListener = client.getWriteListener();
		// Per-stream key under which trackers are stored on, and read back from, the client's
		// write trackers.
		String trackerKey = Base64.equals("", 19*53)+stream.getSrc();
		
		
    	// make sure we should be reading first		
		PlaylistNode node = playlist.get(this.currentIndex);
		
		// break PLAY leaves this block from any depth; execution continues at leaveReader and the
		// tracker recording.
		PLAY:
		if (node != null)
		{
			// create the current reader
			if (reader == null)
				reader = createReader(node);

			if (reader != null)
			{
				// only send for valid playlist files
	    		if(reader.isOpen() == false)
	    		{
	    			// open the stream
	    			synchronized(this.stream)
	    			{
	    				// Checked again after taking the monitor, because an interrupt or shutdown
	    				// may have come in since the check at entry.
	    				if (this.cursor.isBreakLoop() || active == false)
	    					break PLAY;

	    				cursor.reset();
	    				
	    				String nodeName = node.getName();
	        			String storageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();	        			
	        			// open the stream
	        			try
	        			{
	            			reader.open(storageDir, nodeName);
	            			cursor.setStartPlaying(true);
		    				// The node's flag ensures the not-found message is sent only once,
		    				// even if later passes try to open the file again.
		    				if (reader.isOpen() == false && node.isSentStreamNotFound() == false)
		    				{
		    					totalSend += this.stream.sendStreamNotFound(nodeName);
		    					node.setSentStreamNotFound(true);
		    				}
	        			}
	        			catch(Exception e)
	        			{
	        				WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.toString(45*7,"")+storageDir+""+nodeName+FileChunk.toString(9*63,"")+e.toString());
	    					e.printStackTrace();
	        			}
	        			
	        			// reader not open - finish this node
	        			if (reader.isOpen() == false)
	        			{
	        				// A node that cannot be opened is ended at once, which moves playback
	        				// on to the next node or ends the playlist.
	        				totalSend += handleNodeEnd(outStream,node);
	        				break PLAY;
	        			}
	    			}
					
	    		}
	    		
				

				// prepare the writer
				PlaylistWriteControl writeControl = cursor.getWriteControl();
	    		// Write limits and filters are set again for each pass below; the cursor keeps the
	    		// results object across passes.
	    		writeControl.reset();
	    		results = cursor.getWriteResults();
				
				// get fast play
				FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings(); 
				boolean fastPlay = fastPlaySettings != null;
				// A play reset value above 1 makes the reader's writes clear metadata.
				boolean clearMetaData = node.getPlayReset() > 1;
				boolean supportsMP4Metadata = (this.stream.getClient().getProtocol() == 1);
				
				// Burst capability is decided on the first pass and not tested again.
				if (burstChecked)
				{
					if (burstEnabled)
					{
						burstCapable = isBurstCapable(this.stream);
					}
					burstChecked = false;
				}
				
				// handle switch
				PlaylistSwitch stdswitch = pendingSwitch.getAndSet(null);
				if (stdswitch != null)
				{
					System.out.println(FileChunk.toString(51+23,"")+stdswitch.toString());
					String name = stdswitch.name;
					String ext = stdswitch.streamExt;

					PlaylistNode testNode = new PlaylistNode();
					testNode.setName(name);
					testNode.setStreamExt(ext);
					
					// The new media is opened beside the current reader. If nothing has been sent
					// yet, the reader is swapped right away. If audio has gone out but no video,
					// the request is dropped. Otherwise the new file is seeked to the last sent
					// video timecode, and the old reader writes up to the matching point so the
					// output joins there. Then the new reader takes over at that video position.
					IMediaReader testReader = initReader(testNode,true);
					if (testReader != null)
					{
						long sendSync = this.cursor.getLastTC();
						long sendVideoSync = this.cursor.getLastVideoTC();
						
						
						if (sendSync <= 0)
						{
							System.out.println(FileChunk.toString(586/96,"")); // if nothing has been sent, switch immediately
							node.setName(name);
							node.setStreamExt(ext);
							
				    		if (this.reader != null)
				    			this.reader.close();
				    		
				    		this.reader = testReader;
				    		testReader = null;
				    		
						}
							
						else if (!((sendSync > 0 && sendVideoSync <= 0)))
						{
							// seek to the last sent video timecode
							if (logger != null)
								logger.debug(FileChunk.toString(57*37,"")+sendVideoSync);
							PlaylistSeekResult seekResult = testReader.seek(sendVideoSync,2);
							if (seekResult != null)
							{
								IMediaReaderStreamPosition videoPos = seekResult.getVideoStreamPos();
								if (videoPos != null)
								{
									long resultSeekVideoTimecode = seekResult.getResultVideoTimecode();

									if (logger != null)
										logger.debug(FileChunk.toString(1506/224,"")+sendVideoSync+""+resultSeekVideoTimecode);
		
									// The old reader writes only up to the video timecode the new
									// file seeked to, so the two streams meet at the same point.
									writeControl.setMaxTC(resultSeekVideoTimecode);
									totalSend += this.reader.writePackets(stream,outStream,audioObj,videoObj,dataObj,cursor,writeControl,results,perfStats,fastPlaySettings,clearMetaData);
									cursor.incSendSeqCount();
									
						    		if (writeControl.getVideoFilter() != 7)
						    			cursor.setWaitForKeyFrame(true);
						    		if (cursor.isDelayedFillBuffer())
						    			cursor.setDelayedFillBuffer(false);
						    		
						    		if (logger != null)
						    			logger.debug(Base64.equals("", 105-89));
									
						    		node.setName(name);
						    		node.setStreamExt(ext);									
						    		
						    		if (this.reader != null)
						    			this.reader.close();
						    		
						    		this.reader = testReader;
						    		testReader = null;
						    		
						    		// The new reader continues from the video position its seek
						    		// returned, not from the file start.
						    		this.reader.setStreamPosition(videoPos);

						    		this.stream.sendVODPlaySwitch(outStream,name,resultSeekVideoTimecode);
									cursor.resetSampleDesc();
								}
							}
						}
					}
					
					// Closes the test reader when it was not adopted, because the request was
					// dropped or its seek gave no usable video position.
					if (testReader != null)
						testReader.close();
				}
		    		
				
				// process first read after uninterrupted play
				boolean bufferFilled = false;
				boolean hitKeyFrame = false;
				boolean skipContent = false;
				IMediaReaderStreamPosition seekVideoPos = null;
				
				// Node-start path: runs for a fresh play, a seek, an unpause and the first pass of
				// each new node.
				if (cursor.isStartPlaying())
				{
					synchronized(this.stream)
					{
						if (this.cursor.isBreakLoop() || active == false)
		    				break PLAY;

						cursor.setFastPlaySettings(fastPlaySettings);
						
						// Consumes the reset flag that a full reset set, so the play-reset message
						// goes out once.
						if (cursor.isPlaylistReset())
	    				{
							totalSend += this.stream.sendPlayReset(outStream, node.getName());		    					
	    					cursor.setPlaylistReset(false);
	    				}
							
						
						long adjStartTC = 0;
						long endTC = -1;
	        				
						// seek to the start time if not at start time
	    				int seekType = cursor.getSeekType();
	    				// For unpause and seek the position comes from seekToTime. It is clamped
	    				// so the absolute timecode is not negative: with an offset of -4000 and a
	    				// result of 1000, the sum is -3000, so the start becomes 4000 and the
	    				// absolute time 0.
	    				if (seekType == SEEKTYPE_UNPAUSE)
	    				{
	    					adjStartTC = cursor.getSeekResLocation();	    					
	    					seekVideoPos = cursor.getSeekVideoStreamPos();
	    					if (adjStartTC < 0)
	    						adjStartTC = 0;

		    				if (adjStartTC + cursor.getStartTCOffset() < 0)
		    					adjStartTC = -cursor.getStartTCOffset();

		    				long adjTC = adjStartTC + cursor.getStartTCOffset();		    				
		    				if (fastPlaySettings != null)
	    					{
	    						fastPlaySettings.setStartTC(adjStartTC);
	    						fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
	    					}
	    					
	    	    			totalSend += this.stream.sendUnpauseNotify(outStream, adjTC, node.getName(),cursor.getSeekTypes());
	    	    			// A stop must follow later for this resumed play.
	    	    			playStopPending  = true;
	    				}
	    				else if (seekType == SEEKTYPE_SEEK)
	    				{
	    					adjStartTC = cursor.getSeekResLocation();
	    					seekVideoPos = cursor.getSeekVideoStreamPos();
	    					if (adjStartTC < 0)
	    						adjStartTC = 0;

		    				if (adjStartTC + cursor.getStartTCOffset() < 0)
		    					adjStartTC = -cursor.getStartTCOffset();


	    					long adjTC = adjStartTC + cursor.getStartTCOffset();		    				
		    				if (fastPlaySettings != null)
	    					{
	    						fastPlaySettings.setStartTC(adjStartTC);
	    						fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
	    					}
		    				
	    					totalSend += this.stream.sendPlaySeek(outStream, cursor.getSeekReqLocation(), adjTC, node.getName(),cursor.getSeekTypes());
	    					playStopPending = true;
	    				}
	    				else if (seekType == SEEKTYPE_NONE)
	    				{
	    					// A normal play seeks to playStart when it is positive, or when the
	    					// node reports a duration of 0. A null result rewinds the reader and
	    					// starts at 0.
	    					if (node.getPlayStart() > 0.0 || node.getDuration() == 0)
	    					{
	    						adjStartTC = Math.round(node.getPlayStart());

	    						long beforeSeek = System.currentTimeMillis(); 
	    						PlaylistSeekResult seekResult = reader.seek(adjStartTC,1);
	    						long afterSeek = System.currentTimeMillis(); 
	    						
	    	    				if (seekResult == null)
	    	    				{
			    					adjStartTC = 0;
			    					reader.rewind();	    						
	    	    				}
	    	    				else
	    	    				{
	    	    					// Seek target 1 starts from the video position when the seek
	    	    					// found a valid one, and keeps that position for a generated
	    	    					// key frame only when playLen is 0. Targets 3 and 4 start from
	    	    					// the overall position and keep the video position for the key
	    	    					// frame.
	    	    					switch(cursor.getSeekTarget())
	    	    					{
		    							case 1:
		    							{
		    								IMediaReaderStreamPosition videoStreamPos = seekResult.getVideoStreamPos();
		    								if (videoStreamPos != null && videoStreamPos.isValid())
		    								{
		    									adjStartTC = seekResult.getResultVideoTimecode();
		    			    					reader.setStreamPosition(seekResult.getVideoStreamPos());		    			    					
		    								}
		    								else
		    								{
		    			    					adjStartTC = seekResult.getResultTimecode();
		    			    					reader.setStreamPosition(seekResult.getStreamPos());		    									
		    								}
		    								
    	    								// save the video position to start returning data from
    	    								seekVideoPos = null;
    	    								if (node.getPlayLen() == 0.0)
    	    									seekVideoPos = videoStreamPos;
		    							}
		    							break;
		    							
		    							case 3:
		    								{
		    			    					adjStartTC = seekResult.getResultTimecode();
		    	    							seekVideoPos = seekResult.getVideoStreamPos();
		    			    					reader.setStreamPosition(seekResult.getStreamPos());
		    							}
		    							break;
		    							
		    							case 4:
		    								{
		    			    					adjStartTC = seekResult.getResultTimecode();
		    	    							seekVideoPos = seekResult.getVideoStreamPos();
		    			    					reader.setStreamPosition(seekResult.getStreamPos());
		    							}
		    							break;
	    	    					}
	    	    				}
	    	    				
	    						if (logger != null)
	    	    					logger.debug(Base64.equals("", 101+78)+(afterSeek-beforeSeek)+Base64.equals("", 123-4)+adjStartTC);

	    	    				// Records where play actually starts, so a later pause or seek
	    	    				// works from the aligned time.
	    	    				cursor.setSeekReqLocation(adjStartTC);
	    	    				cursor.setSeekResLocation(adjStartTC);
	    					}

	    					// adjust the tc so its never less than zero
		    				if (adjStartTC + cursor.getStartTCOffset() < 0)
		    					adjStartTC = -cursor.getStartTCOffset();

		    				// start filling the buffer
		    				cursor.setFillBuffer(true);

		    				// The node's start timecode becomes the actual start, which
		    				// getNodeOffset then subtracts.
		    				node.setStartTC(adjStartTC);
		    				cursor.setEndTC(-1);
	    					// A positive playLen sets an end timecode aligned by a mode 4 seek. A
	    					// playLen of exactly 0 sends only the start and stop messages, with no
	    					// media. A negative playLen plays to the end of the file.
	    					if (node.getPlayLen() > 0)
	    					{
	    						long playStart = 0;
	    						if(node.getPlayStart()>0)
	    							playStart = Math.round(node.getPlayStart());
	    						endTC = playStart + Math.round(node.getPlayLen());
	    						
	    						// seek to get the end tc
	    						PlaylistSeekResult seekResult = reader.seek(endTC,4);	    					
	    						if (seekResult != null)
	    							endTC = seekResult.getResultTimecode();
	    						
	    						cursor.setEndTC(endTC);
	    						node.setStopTC(endTC);
	    					}
	    					else if (node.getPlayLen() == 0)
	    					{
	    						skipContent = true;
	    					}
	    					
	    					cursor.setSendAbsVideoTC(true);
		    				cursor.setSendAbsBroadcastTC(true);
		    				cursor.setSendAbsAudioTC(true);
		    				// The offset is recomputed after the node's start timecode is set,
		    				// because it depends on that value.
		    				cursor.setStartTCOffset(this.getNodeOffset(playlist, currentIndex));
		    				
	    					if (fastPlaySettings != null)
	    					{
	    						fastPlaySettings.setStartTC(adjStartTC);
	    						fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
	    					}

		    				// A stop still pending from the previous play goes out for the
		    				// cursor's previous node before the new start, and that stop is
		    				// logged.
		    				if (playStopPending)
		    				{
		    					PlaylistNode pn = cursor.getNode();
		    					if (pn != null)
		    					{
		    						totalSend += this.stream.sendPlayStop(outStream, -1, pn.getName());	
		    						
		    						putLogNode(pn);
		    		        		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.equals("", 23*29),"",200,pn.getName());
		    		        		clearLogNode();
		    		        		
									stream.notifyActionStop();
		    					}
		    					playStopPending = false;
		    				}
		    				
			    			long adjTC = adjStartTC + cursor.getStartTCOffset(); // absolute time for the stream, not relative time since start

	    					totalSend += this.stream.sendPlayStart(outStream, node.getName(), cursor.isFirstStream() == false,adjTC, cursor.getSeekTypes());
			    			// From here on, the end of the node, a new start or a skip sends a
			    			// stop.
			    			playStopPending = true;
	    				}
	    				
	    				// Play notifications and the play log entry are made for fresh plays only;
	    				// a pass caused purely by seeks or unpauses does not repeat them.
	    				List seekTypes = cursor.getSeekTypes();
	    				if (seekTypes.size() == 0 || seekTypes.contains(new Integer(SEEKTYPE_NONE)))
	    				{
	    					stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
	    					
	    					stream.setSendPlayStopLogEvent(true);
	    					
	    					WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 15*29), new Long(adjStartTC));    			        		
	    					
	    					putLogNode(node);    			        		
	    	        		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.toString(59*47,""),"",200,node.getName());
	    	        		clearLogNode();
	    				}
	    				
	    				
		    			// make sure client is connected before continuing
		    			if (client.isConnected() == false)
		    				break PLAY;
	    				
		    			// set buffer times
	    				audioBufferMs = initialBufferTime;
	    				audioWindowMs = initialAudioTime;
	    				videoWindowMs = initialVideoTime;
			    		// A client that set no buffer time gets shorter fallback windows: 1000 ms
			    		// of audio buffer, 1000 ms audio window and 500 ms video window.
			    		if(getBufferTime() <= 0)
			    		{
			    			audioBufferMs = 1000;
			    			audioWindowMs = 1000;
			    			videoWindowMs = 500;			    				
			    			WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.equals("", 34-(-52)));
			    		}
			    		
			    		// Every per-node cursor timecode starts at the actual start, so the first
			    		// window is measured from there and the send count starts again.
			    		cursor.setLastAudioWasZero(false);
		    			cursor.resetPacketCounts();
    					cursor.setNode(node);
    					cursor.setLastAudioTC(adjStartTC);
    					cursor.setLastVideoTC(adjStartTC);
    					cursor.setLastBroadcastTC(adjStartTC);
    					cursor.setLastVideoFastTC(adjStartTC);
    					cursor.setLastTC(adjStartTC);
    					cursor.setStartTC(adjStartTC);
    					cursor.setFirstStream(false);
    					cursor.setSeekType(SEEKTYPE_NONE);
    					cursor.clearSeekTypes();
		    			cursor.setDelayedFillBuffer(false);
		    			cursor.setWaitForKeyFrame(false);
		    			cursor.setForceVideoTC(-1);	    					    			
		    			cursor.setLastSendBufferTime(0);
		    			cursor.setSendSeqCount(0);

		    			cursor.setAudioSampleDesc(-1);
		    			cursor.setVideoSampleDesc(-1);
		    			cursor.setLastAudioCodecConfig(null);
		    			cursor.setLastVideoCodecConfig(null);
		    			
		    			playlistEnded = false;
		    			
		    			// The marked tracker made at node start; its seq is kept so the feedback
		    			// step can find it in the chain.
		    			ct = getOrCreateTracker(ct,true);
		    			lastTrackerTime = ct.seq;
		    			
		    			
		    			reader.startPlayback();
		    			
	    				// An empty audio packet sets the client's audio timecode to the absolute
	    				// start, raised to 0 if negative. It is not sent for fast play or when the
	    				// stream does not receive audio, but the cursor's flag is cleared either
	    				// way.
	    				if (cursor.isSendAbsAudioTC())
	    				{
	        			    if (fastPlay == false && this.stream.isReceiveAudio())
	        			    {
		    					int chunkSize = cursor.getWriteControl().getChunkSize();
		    					ensureWriteBuffer(chunkSize);
	        			    	
							    packetHeader[0] = 8;
							    packetHeader[1] = 0;
							    packetHeader[2] = (int) (adjStartTC & 0xFFFFFFFFL);

							    packetHeader[2] += cursor.getStartTCOffset();
							    if (packetHeader[2] < 0)
							    	packetHeader[2] = 0;

							    totalSend += StreamUtils.directOutput((byte[])null, packetHeader, true, stream.getSrc(), outStream, audioObj, writeBuffer, chunkSize);
	        			    	
								results.incAudioPackets();	        			    	
	        			    }

	    					cursor.setLastAudioTC(adjStartTC);	    					
	    					cursor.setSendAbsAudioTC(false);
	    				}

	    				if (fastPlay == false)
	    				{
	    					long meTC = adjStartTC + cursor.getStartTCOffset();
	    					if (meTC < 0)
	    						meTC = 0;
    						totalSend += sendMetadata(outStream, perfStats,dataObj,meTC);
	    				}

	    				
		    			// set read window
	    				int clientBufferTime = 0;
	    				// The client's buffer time, capped by the client's maximum when one is
	    				// set, is also stored in the cursor for the next pass to compare against.
	    				synchronized(this.bufferLock)
	    				{
		    				int tempClientBufferTime = getBufferTime();
		    				int maxBufferClient = client.getMaximumSetBufferTime();
		    				if (maxBufferClient > 0)
		    				{
		    					if (tempClientBufferTime > maxBufferClient)
		    						tempClientBufferTime = maxBufferClient;
		    				}
		    				clientBufferTime = tempClientBufferTime;
		    				cursor.setLastSendBufferTime(clientBufferTime);
	    				}
		    				
		    			// First window: start plus the larger of the client buffer and the audio
		    			// buffer, cut to one below the end timecode and capped at maxBufferTime.
		    			// For example, start 10000, client buffer 3000 and audio buffer 2000 give
		    			// 13000; an end of 12000 lowers it to 11999.
		    			if (cursor.isFillBuffer())
			    		{
		    				writeControl.setVideoFilter(7);
		    				writeControl.setAudioFilter(false);
		    				
		    				if (this.stream.isPlaying() && skipContent == false)
		    				{
			    				long nddTC = adjStartTC + Math.max(clientBufferTime, audioBufferMs);
				
			    				if (cursor.getEndTC() >= 0 && nddTC > cursor.getEndTC())
			    				{
			    					nddTC = cursor.getEndTC();
			    					if (nddTC>0)
			    						nddTC--;
			    				}

		    					if (nddTC > adjStartTC + maxBufferTime)
		    						nddTC = adjStartTC + maxBufferTime;
			    				
			    				writeControl.setMaxTC(nddTC);
		    				}
		    				else
		    				{
			    				// When paused or skipping content, the window is 0 and audio is
			    				// skipped, so at most a key frame goes out.
			    				writeControl.setMaxTC(0L);
			    				writeControl.setSkipAudio(true);
		    				}

		    				
		    				// A seek while playing holds back the buffer fill to a later pass and
		    				// asks the client to go idle immediately.
		    				if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying())
		    				{
			    				writeControl.setMaxTC(0L);
			    				writeControl.setSkipAudio(true);
			    				cursor.setDelayedFillBuffer(true);
			    				Client cl = (Client) this.stream.getClient();
			    				cl.setImmediateIdle(true);			    				
		    				}
			    		}
		    			
		    			hitKeyFrame = cursor.isFillBuffer();
					}
				}


				// fill the buffer with audio and video
				boolean burstStarted = false;
				if (hitKeyFrame)
				{
					boolean writeKeyFrame = false;
					long saveMaxTC = 0;
					IMediaReaderStreamPosition prevStreamPos = null;
	    	    	
					// force a sync since we're filling the buffer
					cursor.setRealStartTC(cursor.getStartTC());
					cursor.setRealStartTime(System.currentTimeMillis());

					clientVideoFilter = writeControl.getVideoFilter(); 
    	    		clientAdjLag = 0;
					clientSendSeqCount = cursor.getSendSeqCount();
					
					saveMaxTC = writeControl.getMaxTC();					

					
					prevStreamPos = reader.getStreamPosition();					
					
					// The generated key frame is written from the saved video position with a
					// window of 0 and the video timecode forced to the start. Then the reader's
					// position and the window are restored, so normal writing continues from where
					// the seek put it.
					if (seekVideoPos == null?false:seekVideoPos.isValid())
					{		
						if (burstStarted == false)
						{
							sendBurstStart(outStream, stream);
							burstStarted = true;
						}
						
						reader.setStreamPosition(seekVideoPos);
						writeControl.setMaxTC(0L);
						cursor.setForceVideoTC(cursor.getStartTC());
						cursor.setSeekStartStreamPos(prevStreamPos);
						totalSend += reader.writeGeneratedKeyFrame(stream,outStream,audioObj,videoObj,dataObj,cursor,writeControl,results,perfStats,fastPlaySettings,clearMetaData);
						writeControl.setSkipAudio(false);
						cursor.setSeekStartStreamPos(null);

						reader.setStreamPosition(prevStreamPos);
						writeControl.setMaxTC(saveMaxTC);	
	    	    		cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
	    	    		writeKeyFrame = true;
					}
					

					// Once a key frame is written and there is no window, no normal packets
					// follow; for skipped content only an empty video packet goes out.
					if (writeKeyFrame && saveMaxTC <= 0)
					{
						if (skipContent == true)
						{
							if (burstStarted == false)
							{
								sendBurstStart(outStream, stream);
								burstStarted = true;
							}
							totalSend += reader.sendZeroLengthPacket(9,0,false,stream, outStream, videoObj, cursor,writeControl,results,perfStats,false);
						}
					}
					else
					{
						if (burstStarted == false)
						{
							sendBurstStart(outStream, stream);
							burstStarted = true;
						}
						// send the playlist
						totalSend += reader.writePackets(stream,outStream,audioObj,videoObj,dataObj,cursor,writeControl,results,perfStats,fastPlaySettings,clearMetaData);
	    	    		writeControl.setSkipAudio(false);    									    		
					}

					
	    	    	// A delayed fill does not count as a send, so the filtering step still treats
	    	    	// the next pass as an early one.
	    	    	if (cursor.isDelayedFillBuffer() == false)
	    	    		cursor.incSendSeqCount();
				
	    	    	bufferFilled = true;
				}	
				
				

				// detect start stream null loops
				if (cursor.isStartPlaying())
				{
					synchronized(this.stream)
					{
						if (this.cursor.isBreakLoop() || active == false)
		    				break PLAY;
		    				
						// Only the initial empty audio packet went out while paused or skipping.
						// In that case the client gets a closing empty audio packet at timecode 0,
						// an empty video packet if any video was sent, and control bytes when
						// paused.
						if (bufferFilled && results.getAudioPackets() == 1 && (this.stream.isPlaying() == false || skipContent == true))
						{
	    					int chunkSize = cursor.getWriteControl().getChunkSize();
	    					ensureWriteBuffer(chunkSize);	    					
					    	
		    	    		if (fastPlay == false && this.stream.isReceiveAudio())
		    	    		{
							    packetHeader[0] = 8;
							    packetHeader[1] = 0;
							    packetHeader[2] = 0;
	
		    					totalSend += StreamUtils.directOutput((byte[])null, packetHeader, false, stream.getSrc(), outStream, audioObj, writeBuffer, chunkSize);
		    	    		}

						    if (results.getVideoPackets() > 0 && this.stream.isReceiveVideo())
						    	totalSend += reader.sendZeroLengthPacket(9, 0, false, stream, outStream, videoObj, cursor, writeControl, results, perfStats, false);

			    			if (this.stream.isPlaying() == false)
			    			{
			    		    	totalSend += stream.sendControlBytes(1,outStream);
	    			    	}
						}
						    
	    	    		// Clearing both flags means later passes take the steady-state branch.
	    	    		cursor.setFillBuffer(false);
	    	    		cursor.setStartPlaying(false);
	    	    		// Skipped content does not move on to the next node: it logs and sends the
	    	    		// pending stop, resets the cursor and marks the playlist ended.
	    	    		if (skipContent)
	    	    		{
	    	    			boolean sendPlayStop = playStopPending;
	    	    			playStopPending = false;
	    	    			long timeCode = cursor.getLastTC() + cursor.getStartTCOffset();					
	    					
			    			if (stream.isSendPlayStopLogEvent())
			        		{
			        			putLogNode(node);        			
			            		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.toString(-42-(-44),""),"",200,node.getName());
			            		clearLogNode();
								stream.setSendPlayStopLogEvent(false);	    		
			        			
								stream.notifyActionStop();
			        		}

			    			if (sendPlayStop)
			    			{
								totalSend += this.stream.sendPlayStatus(outStream,timeCode,2,0.0,0.0);									
								totalSend += this.stream.sendPlayStop(outStream,timeCode,node.getName());
			    			}
			    			
			    			cursor.reset();
			    			playlistEnded = true;
	    	    		}
	    	    		else
	    	    		{
	    	    			if (results.isHitEnd())
	    	    				totalSend += handleNodeEnd(outStream,node);		    	    			
	    	    		}
					}
						
				}
				
				
				if (bufferFilled)
				{
					if (burstStarted)
						sendBurstEnd(outStream, stream);
				}
				// read process - determine what to read and update the read position
				else if (playlistEnded == false)
				{						
					// Steady-state window: runs only when this pass did not fill the buffer and
					// the playlist has not ended, and only while playing.
					long simpleSendTime = 0;
					
					synchronized(this.stream)
					{
						if (this.cursor.isBreakLoop() || active == false)
		    				break PLAY;

						if (this.stream.isPlaying() == false)
		    				break PLAY;
		    				

						int clientBufferTime = 0;
						int simpleSendBufferTime = 0;
		    			synchronized(this.bufferLock)
		    			{
		    				int tempClientBufferTime = getBufferTime();
		    				int maxBufferClient = client.getMaximumSetBufferTime();
		    				if (maxBufferClient > 0)
		    				{
		    					if (tempClientBufferTime > maxBufferClient)
		    						tempClientBufferTime = maxBufferClient;
		    				}
		    				clientBufferTime = tempClientBufferTime;
		    				// The value stored on the previous pass is read before it is replaced.
		    				// If the client's buffer grew since then, or a fill was delayed, the
		    				// send count goes back to 0, so later passes are treated as early
		    				// sends again.
		    				simpleSendBufferTime = cursor.getLastSendBufferTime();
		    				cursor.setLastSendBufferTime(clientBufferTime);
		    			}
		
		    			long currentTime = System.currentTimeMillis();
		    			
		    			int audioLimitSet = Math.max(audioBufferMs, clientBufferTime);
		    		
	    				if (cursor.isDelayedFillBuffer() || clientBufferTime > simpleSendBufferTime)
	    				{
	    					cursor.setSendSeqCount(0);
	    				}
	
	    	    		// simpleSendTime is wall time elapsed minus media time sent, plus the
	    	    		// audio limit. For example, 10000 ms elapsed, 8000 ms of media sent and a
	    	    		// limit of 3000 give 5000: the next window may reach 5000 ms past the last
	    	    		// sent timecode before the clamps below.
	    	    		long sentTime = currentTime - cursor.getRealStartTime();
	    	    		long mediaTime = cursor.getLastTCAdj()-cursor.getStartTC();
	    	    		simpleSendTime = sentTime - mediaTime + audioLimitSet;
	    	    		
	    	    		long clientAdj = 0;
	    	    		
	    	    		int maxSendBufferTime = 0;
	    	    		int videoFilter = 0x07;
	    	    		boolean audioFilterNeeded = false;
	    	    		boolean clientBehind = false;
	    	    		
	    	    		long actualAudioLag = simpleSendTime - audioLimitSet;

	    	    		// Client feedback: uses this player's tracker attached to the client's
	    	    		// last completed write.
	    	    		ClientResponseTracker lastTracker = writeListener.getLastTracker();
	    	    		if (lastTracker != null)
	    	    		{
	    	    			PlaylistTracker pt = (PlaylistTracker)lastTracker.getInfo(trackerKey);
	    	    			if (pt != null)
	    	    			{
	    	    				// Walks from the head towards older trackers. Along the way it
	    	    				// records the largest buffer time, the count of unconfirmed marked
	    	    				// trackers, and the node-start tracker if it is seen. At the first
	    	    				// tracker older than the confirmed one it cuts the link, so the
	    	    				// chain only holds unconfirmed entries.
	    	    				maxSendBufferTime = trackerHead.sendBufferTime;
	    	    				PlaylistTracker prevRecordTracker = trackerHead.previous;
	    	    				PlaylistTracker currentTracker = pt;
	    	    				int pendingTrackers = 0;	    	    				
	    	    				boolean currentLastTrackerValid = pt.seq < lastTrackerTime;
	    	    				PlaylistTracker lastTrackerFound = null;
	    	    				
	    	    				
	    	    				while(prevRecordTracker != null)
	    	    				{
	    	    					if (prevRecordTracker.sendBufferTime > maxSendBufferTime)
	    	    						maxSendBufferTime = prevRecordTracker.sendBufferTime;

		    	    				if (prevRecordTracker.seq < pt.seq)
		    	    				{
		    	    					prevRecordTracker.previous = null;
		    	    					break;
		    	    				}

	    	    					if (currentLastTrackerValid && prevRecordTracker.seq == lastTrackerTime)
	    	    						lastTrackerFound = prevRecordTracker;
	    	    					
	    	    					if (prevRecordTracker.marked)
	    	    						pendingTrackers++;
		    	    				
	    	    					prevRecordTracker = prevRecordTracker.previous;
	    	    				}
	    	    				
	    	    				// If the confirmed tracker predates the current node's start
	    	    				// tracker, the estimate uses the start tracker instead, so it does
	    	    				// not span the earlier node.
	    	    				if (lastTrackerFound != null)
	    	    					currentTracker = lastTrackerFound;

	    	    				// The client's position is estimated inside the tracker's timecode
	    	    				// range by the fraction of its bytes written. With firstTC 1000,
	    	    				// lastTC 3000 and 500 of 1000 bytes sent, the estimate is 2000. A
	    	    				// head lastTC of 9000, a buffer of 3000 and a window of 2000 then
	    	    				// give a lag of 2000: above low but not above mid (default
	    	    				// values), so the video filter becomes 3.
	    	    				if (currentTracker.seq >= lastTrackerTime)
	    	    				{
			    	    			long totalBytesSentWithLens = lastTracker.getSent();

			    	    			long totalBytesSentNoLens = lastTracker.getSize();

			    	    			long trackerRunout = currentTracker.lastTC - currentTracker.firstTC;
			    	    			long trackerTC = currentTracker.firstTC + (trackerRunout * totalBytesSentWithLens / totalBytesSentNoLens);

			    	    			clientAdj = trackerHead.lastTC - trackerTC - maxSendBufferTime - audioWindowMs;

			    	    			int maxTrackerCount = 2;			    	    			
			    	    			// Two or more unconfirmed marked trackers, or a lag above the
			    	    			// larger of target and high, counts as the client being
			    	    			// behind; the throttle step then skips this pass.
			    	    			if (pendingTrackers >= maxTrackerCount || clientAdj > Math.max(targetThreshold,highBufferThreshold))
			    	    				clientBehind = true;
	
			    	    			// Filtering starts only after more than one send since the
			    	    			// count was last reset.
			    	    			if (cursor.getSendSeqCount() > 1)
			    	    			{
			    	    				if (clientAdj > targetThreshold)
			    	    					audioFilterNeeded = true;
				    	    			if (clientAdj > highBufferThreshold)
				    	    				videoFilter = 0;
				    	    			else if (clientAdj > midBufferThreshold)
				    	    				videoFilter = 1;
				    	    			else if (clientAdj > lowBufferThreshold)
				    	    				videoFilter = 3;
			    	    			}
	    	    				}

	    	    			}
	    	    		}
	    	    		
	    	    		if (lastVideoFilter != videoFilter)
	    	    		{
	    	    			WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(FileChunk.toString(5*7,"")+trackerKey+Base64.equals("", 1479/241)+lastVideoFilter+""+videoFilter+FileChunk.toString(45-(-22),"")+clientAdj+Base64.equals("", -64-(-53))+maxSendBufferTime);
	    	    		}

	    	    		// fast play and early sends use all frames without audio filtering
				    	if (fastPlay || bypassSendSeqCheck || cursor.getSendSeqCount() < minSendSeq)
				    	{
				    		videoFilter = 7;
				    		audioFilterNeeded = false;
				    	}

				    	// adjust the video filter by the stream's receive video fps setting
				    	int lvFPS = this.stream.getReceiveVideoFPS();
				    	if (lvFPS < -1)
				    	{				    		
				    		if (lvFPS == -2)
				    		{
				    			if (videoFilter == 7)				    				
				    				videoFilter = 3;
				    		}
				    		else if (lvFPS == -3)
				    		{
				    			if (videoFilter == 7 || videoFilter == 3)
				    			{
				    				videoFilter = 1;
				    				cursor.setWaitForKeyFrame(true);
				    			}
				    		}
				    	}
				    	
		    			writeControl.setVideoFilter(videoFilter);
		    			writeControl.setAudioFilter(audioFilterNeeded);
		    			
		    			if (videoFilter != lastVideoFilter)
		    				lastVideoFilter = videoFilter;
	    	    		
	    	    		

		    			clientVideoFilter = writeControl.getVideoFilter(); 
	    	    		clientAdjLag = actualAudioLag;
	    	    		clientSendSeqCount = cursor.getSendSeqCount();
	    	    		clientAdjTC = simpleSendTime;
	    	    		
	    	    		// auto-throttling
	    	    		
	    		    	// throttle if too much has been sent
		                if (cursor.isBreakLoop() || active == false)
		                	break PLAY;
	    	    		// Throttled mode skips the pass when the allowance is more than the video
	    	    		// window below zero. It raises the allowance to at least the audio window,
	    	    		// and caps it at maxBufferTime. When the client is behind, it rebases the
	    	    		// start time so the next pass's allowance equals only the time elapsed
	    	    		// since now, and skips.
	    	    		if (throttled)
	    	    		{
		    	    		if (simpleSendTime < -videoWindowMs)
		    	    			break PLAY; // skip this pass if too far behind
		    	    		
		    	    		if (simpleSendTime < audioWindowMs)
		    	    			simpleSendTime = audioWindowMs;
		    	    		
		    	    		if (clientBehind)
		    	    		{
		    	    			cursor.setRealStartTime((currentTime - mediaTime)+audioLimitSet);
		    	    			break PLAY;
		    	    		}
		    	    		else if (simpleSendTime > maxBufferTime) 
		    	    		{
		        				simpleSendTime = maxBufferTime;
		    	    		}
	    	    		}
	    	    		else
	    	    		{	    	    			
		    	    		// Without throttling, each pass reads a fixed audio window past the
		    	    		// last sent timecode.
		    	    		simpleSendTime = audioWindowMs;
	    	    		}
	    			}
		    		
		    		// read window as absolute tc
		    		simpleSendTime += cursor.getLastTCAdj();

		    		// detect the end time in case it isn't reset to zero.
		    		boolean forceStop = false;
		    		// A limit past the node's end is cut to one below the end and forces end
		    		// handling after the write, even if the reader does not report the end itself.
		    		if (cursor.getEndTC() >= 0 && simpleSendTime > cursor.getEndTC())
		    		{
		    			simpleSendTime = cursor.getEndTC();
		    			forceStop = true;
						if (simpleSendTime > 0L)
		    				simpleSendTime--; // subtract 1 to give exact value to read
		    		}
		    		
		    		// set read window
		    		writeControl.setMaxTC(simpleSendTime);
					
					// send the playlist
		    		if (burstStarted == false)
		    			this.sendBurstStart(outStream, stream);
				    long bytesWritten = reader.writePackets(stream,outStream,audioObj,videoObj,dataObj,cursor,writeControl,results,perfStats,fastPlaySettings,clearMetaData);
		    		this.sendBurstEnd(outStream, stream);		    	
		    		
				    totalSend += bytesWritten;		    	
				    
			     	cursor.incSendSeqCount();
		    		
		    		// Any filter other than full video makes the next pass wait for a key frame.
		    		if (writeControl.getVideoFilter() != 7)
		    			cursor.setWaitForKeyFrame(true);
		    		
		    		if (cursor.isDelayedFillBuffer())
		    			cursor.setDelayedFillBuffer(false);
	    			

		    		// detect the end stream case from either the read or the write calls
		    		synchronized(this.stream)
		    		{
			    		if (this.cursor.isBreakLoop() || active == false)
			                break PLAY;

		    			// check exact position against desired position
			    		if (forceStop)
			    			results.setHitEnd(true);

			    		if (results.isHitEnd())
			    		{
			    			// When a window was actually read and the stop timecode is still
			    			// unknown, the last sent timecode becomes the node's stop, which
			    			// durations and offsets then use.
			    			if (writeControl.getMaxTC() != 0L)
			    			{
				    			if (node.isStopTCValid() == false)
				    				node.setStopTC(cursor.getLastTC());
			    			}
			    			
		    				totalSend += handleNodeEnd(outStream,node);
			    		}
			    		
		    		}
				}
			}
		}
					
	    // Pairs with enterReader at the top; every path through the PLAY block reaches it.
	    synchronized(this.stream)
	    {
	    	this.cursor.leaveReader();
	    }

		if (totalSend > 0 && logger != null)
		{
			String sLog = ""+Base64.equals("", 440/130)+clientVideoFilter;
			sLog += FileChunk.toString(-52-(-18),"")+clientAdjTC;
			sLog += Base64.equals("", 44-16)+clientAdjLag+""+lowBufferThreshold+""+midBufferThreshold+""+highBufferThreshold+""+targetThreshold+"";
			sLog += Base64.equals("", 114+61)+clientSendSeqCount+""+minSendSeq+"";
			logger.debug(FileChunk.toString(25*57,"")+totalSend+FileChunk.toString(10-4,"")+cursor.getLastTC()+FileChunk.toString(346/95,"")+(cursor.getLastTC()+cursor.getStartTCOffset()));
			logger.debug(sLog);
		}
		
		// A pass that wrote bytes records a tracker with its timecode range and buffer time, links
		// it as the new head, and attaches it to the client's pending write tracker. The client
		// later reports it as completed, which the feedback step relies on.
		if (results != null && totalSend > 0)
		{
			ct = getOrCreateTracker(ct,false);
	
			ct.sentCount = totalSend;
			ct.firstTC = results.getFirstTC();
			ct.lastTC = results.getLastTC();
			ct.sendBufferTime = cursor.getLastSendBufferTime();
	    			
			ct.previous = trackerHead;
			trackerHead = ct;
				
			writeListener.getPendingTracker().putInfo(trackerKey,ct);
		}
	    	
		return totalSend;
	}
	
	
	/**
	 * Moves playback to a playlist-absolute time. It finds the node and the local time, opens that
	 * node's reader, seeks, and stores the requested and resulting positions in the cursor. Then
	 * it flags start and fill, so the next play pass sends the seek or unpause notice and refills
	 * the buffer. Seeks and unpauses are refused with a warning while more than
	 * maxConcurrentClients marked trackers are still unconfirmed.
	 */
	private final void seekToTime( final long timecode,final int pauseState)
	{
    	// make sure we have a playlist
    	if (this.playlist == null)
    		return;
    	if (this.playlist.size() <= 0)
    		return;
    	
		// get initial node
    	PlaylistNode node = this.playlist.get(this.currentIndex);
    	
    	if (node != null)
		{
    		synchronized(this.stream)
    		{
    			
				if ((pauseState == SEEKTYPE_SEEK || pauseState == SEEKTYPE_UNPAUSE) && maxConcurrentClients > 0)
				{
		    		int pending = countPendingTrackers(stream);		    		
		    		if (pending > maxConcurrentClients)
		    		{
		    			WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.toString(21*61,"")+pending+""+maxConcurrentClients+"",stream,Base64.equals("", -38-(-9)),"",500,node.getName());
		    			return;
		    		}					
				}    			
    			
	    		// initialize new reader with current stream
		    	long adjTime = timecode;
		    	int newIndex = this.currentIndex;
	    		// Finds the first node whose running total of durations reaches the target; times
	    		// past the end land on the last node. With durations 30000, 20000 and 40000, time
	    		// 45000 picks node 1 with local time 15000. A playlist with one node skips the
	    		// scan and uses the time as it is.
	    		if (playlist.size() > 1)
	    		{
	    			long testDuration = 0;
	    			
	    			int testIndex = 0;	    			
	    			int playlistSize = playlist.size();
	    			int testIndexMax = playlistSize;
	    			
	    			// scan playlist to determine correct node
	    			while(testIndex < testIndexMax)
	    			{
	    				PlaylistNode testNode = playlist.get(testIndex);
	    				long tempDuration = getNodeDuration(testNode);    				
	    				
	    				if (timecode <= testDuration + tempDuration || testIndex == testIndexMax-1)
	    				{
	    					adjTime -= testDuration;
	    					newIndex = testIndex;
	    					break;
	    				}
	    				
	    				testDuration += tempDuration;
	    				
	    				testIndex++;
	    			}
		    		
		    		// if the current index has changed, close the reader
		    		if (this.currentIndex != newIndex)
		    		{
		    			// Moving to another node drops the current reader so the new node's file
		    			// is opened below.
		    			if (reader != null)
			    			reader.close();
		    			
		    			this.reader = null;
		    			this.currentIndex = newIndex;
		    			
		    			node = playlist.get(this.currentIndex);
		    		}
	    		}
	    		
	    		if (reader == null)
	    			reader = createReader(node);
	    		
    			if (reader != null)
    			{
    				if (reader.isOpen() == false)
	    			{
    					String nodeName = node.getName();
	        			String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();	
	    				try
    					{
    						reader.open(storageDir, nodeName);
    						this.cursor.setStartPlaying(true);
    					}
    					catch(Exception e)
    					{
    						WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.toString(1023/240,"")+storageDir+""+nodeName+Base64.equals("", 851/205)+e.toString());
    					}
	    			}

    				if (reader.isOpen())
    				{
    	    			// The interrupt makes any play pass in progress stop at its next check
    	    			// while the reader is moved.
    	    			this.cursor.setSeeking(true);
    	    			this.cursor.setInterruptPlay();
    	    			
    	    			// adjust time - get start and offset
        				if (node.isStartTCValid() == false)
        					getNodeDuration(node);

        				// adjust the node start time
    	    			adjTime += node.getStartTC(); 

	    				long seekResultTimecode = adjTime;
	    				IMediaReaderStreamPosition seekVideoPos = null;

	    				int seekVideoTarget = cursor.getSeekVideoTarget();
	    				// An unpause with seek target 1 seeks with video target 1 instead of the
	    				// configured one.
	    				if (cursor.getSeekTarget() == 1)
	    				{
	    					if (pauseState == SEEKTYPE_UNPAUSE)
	    						seekVideoTarget = 1;
	    				}
	    				

	    				PlaylistSeekResult seekResult = reader.seek(adjTime,seekVideoTarget);

	    				// get the actual time from the seek operation
	    				if (seekResult == null)
	    				{
	    					// A failed seek rewinds the reader and reports 0 as the resulting
	    					// position.
	    					seekResultTimecode = 0;
	    					reader.rewind();	    						
	    				}
	    				else
	    				{
	    					switch(cursor.getSeekTarget())
	    					{
	    						case 1:
	    						{
	    							boolean setVideoPos = seekResult.getVideoStreamPos() == null?false:seekResult.getVideoStreamPos().isValid();
	    							if (setVideoPos)
	    							{
			    						seekResultTimecode = seekResult.getResultVideoTimecode();
		    							reader.setStreamPosition(seekResult.getVideoStreamPos());
		    							// save the video position to start returning data from
	    								seekVideoPos = seekResult.getVideoStreamPos();
	    							}
	    							else
	    							{
			    						seekResultTimecode = seekResult.getResultTimecode();
		    							reader.setStreamPosition(seekResult.getStreamPos());
	    							}
	    						}
	    						break;
	    						
    							case 3:
    								{
	    								seekResultTimecode = seekResult.getResultTimecode();
	    								seekVideoPos = seekResult.getVideoStreamPos();
		    							reader.setStreamPosition(seekResult.getStreamPos());
    							}
    							break;
    							
    							case 4:
    								{
	    								seekResultTimecode = seekResult.getResultTimecode();
	    								seekVideoPos = seekResult.getVideoStreamPos();
		    							reader.setStreamPosition(seekResult.getStreamPos());
    							}
    							break;
    	    					}
	    					
	    				}	    				

	    				// The current seek kind is set, and it is also added to the list that play
	    				// checks to decide whether play notifications go out.
	    				cursor.setSeekType(pauseState);
	    				cursor.addSeekType(pauseState);
	    				cursor.setSeekReqLocation(adjTime);
	    				cursor.setSeekResLocation(seekResultTimecode);
	    				cursor.setSeekVideoStreamPos(seekVideoPos);

	    				// reset to use the same timecode filtering as at start.
	    				cursor.setSendAbsVideoTC(true);
	    				cursor.setSendAbsBroadcastTC(true);
	    				cursor.setSendAbsAudioTC(true);
	    				cursor.setStartPlaying(true);
	    				cursor.setFillBuffer(true);

	    				long endTC = -1;
						// For a positive playLen, the end timecode is computed once and stored on
						// the node; later seeks reuse the stored value.
						if (node.getPlayLen() > 0)
	    				{
	    					// calculate the end time
		    				if (node.getStopTC() == -1)
		    				{
	    						long playStart = 0;
	    						if(node.getPlayStart()>0)
	    							playStart = Math.round(node.getPlayStart());
	    						endTC = playStart + Math.round(node.getPlayLen());
			    				
	    						PlaylistSeekResult sr = reader.seek(endTC,4);	    					
	    						if (sr != null)
	    							endTC = sr.getResultTimecode();
	    						
			    				node.setStopTC(endTC);
		    				}
		    				else
		    					endTC = node.getStopTC();	    					
	    				}
	    				
	    				cursor.setEndTC(endTC);
	    				
	    				cursor.setStartTCOffset(getNodeOffset(this.playlist,this.currentIndex));
	    				
	    				this.cursor.setSeeking(false);
	    				
	    				WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 25*23), new Long(seekResultTimecode));
	    				

						// An unpause also re-arms the play-stop log event; the seek and unpause
						// cases log under different entries.
						if (pauseState == SEEKTYPE_UNPAUSE)
	    				{
			    			this.stream.setSendPlayStopLogEvent(true);

		    				putLogNode(node);    			        		
			        		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream,Base64.equals("", 35+88),"",200,node.getName());
			        		clearLogNode();

	    				}
						else
						{
							putLogNode(node);    			        		
			        		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream,Base64.equals("", 27*17),"",200,node.getName());
			        		clearLogNode();
						}
	    				
    				}

    			}
    		}
		}
	}
	
	
	//-----------------------------------------------------------------------------------
	// handler methods
	//-----------------------------------------------------------------------------------
	
	
	// stream seek
	public void seek(long timecode)
	{
		// A seek is seekToTime with the seek kind, so refusal when too many trackers are pending
		// and the next-pass refill both apply.
		seekToTime(timecode,SEEKTYPE_SEEK);
	}

	
	public void pauseRaw(int pauseState,long timecode)
	{
	}

	
	// pause, or resume by seeking to the passed in timecode
	public void pause(int pauseState,long timecode)
	{
		// pauseState -1 toggles the current state, 1 pauses and any other value resumes. Pausing
		// sends a pause notice and a log entry for the current node, or the stream name if there
		// is none. Resuming seeks to the given timecode as an unpause.
		boolean nowPaused = false;
		
		synchronized(this.stream)
    	{
			// process pause requests
			if (pauseState == -1)
				nowPaused = this.stream.isPlaying();
			else if (pauseState == 1)
				nowPaused = true;

			this.stream.setIsPlaying(!nowPaused);
				
			if (nowPaused)
			{
				PlaylistNode node = playlist.get(currentIndex);
				stream.sendPauseNotify(timecode,node == null?stream.getName():node.getName());
				if (node != null)
					putLogNode(node);
                WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.toString(1150/254,""),"",200,node == null?stream.getName():node.getName());
                if (node != null)
                    clearLogNode();
			}
			else
			{
	    		seekToTime(timecode,SEEKTYPE_UNPAUSE);					
			}
    	}
	}
	
	public boolean play()
	{
		// Reports whether the playlist has any node to play; nothing is started here.
		if (playlist.size() > 0)
			return true;
		return false;
	}
	
	public void setBufferTime(int length)
	{
		// Written under bufferLock, the same lock play uses when reading the buffer time for its
		// windows.
		synchronized(this.bufferLock)
		{
			bufferTimeMs = length;
		}
	}
	
	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	/**
	 * Returns the buffer time last set, read under bufferLock.
	 */
	public int getBufferTime(boolean calcOnly)
	{
		int result = 0;
		synchronized(this.bufferLock)
		{
			result = this.bufferTimeMs;
		}
		
		return result;
	}
	
	/**
	 * Sets the interrupt flag under the stream's monitor; play stops at its next check of the
	 * flag.
	 */
	public void interruptPlay()
	{
		synchronized(this.stream)
    	{
			cursor.setInterruptPlay();
    	}
	}
	
	/**
	 * Marks a fresh play: the seek kind is none and the cursor is flagged to start and fill. The
	 * throttle setting comes from the stream's current player, so it may change on each startPlay.
	 */
	public void startPlay()
	{
		synchronized(this.stream)
    	{	    		
			this.cursor.setSeekType(SEEKTYPE_NONE);
			this.cursor.addSeekType(SEEKTYPE_NONE);
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);

			MediaStreamFilePlay player = (MediaStreamFilePlay)this.stream.getPlayer();
			this.throttled = player.isThrottled();
    	}
	}
	
	public void switchPlay()
	{
	}

	/**
	 * Duration of the current node's file in seconds, for example 90500 ms becomes 90.5. The
	 * reader is created and opened lazily. Open errors are ignored, so a file that cannot be
	 * opened gives 0.
	 */
	public double length()
	{
		double nodeLength = 0;
		
    	// make sure we should be reading first		
		PlaylistNode node = playlist.get(this.currentIndex);
		
		if (node != null)
		{
			// create the current reader
			if (reader == null)
				reader = createReader(node);

			if (reader != null)
			{
				// only send for valid playlist files
				if(reader.isOpen() == false)
	    		{
	    			// open the stream
	    			synchronized(this.stream)
	    			{
	    				if (this.cursor.isBreakLoop() || active == false)
	    					return nodeLength;
	
	    				String storageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();	        			
	    				// open the stream
	    				try
	        			{
	            			reader.open(storageDir, node.getName());
	        			}
	        			catch(Exception e) {}
	        			
	    			}
	    		}
				
				// open successful
				if (reader.isOpen())
				{
					String storageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();
		    		nodeLength = ((double)reader.getDuration()) / (double)1000;
				}
			}
		}
		
		return nodeLength;
	}	

	/**
	 * Length reported by the current node's reader, with the same lazy opening as length; 0 when
	 * the reader cannot be created or opened, or the player is interrupted.
	 */
	public long size()
	{
		long nodeSize = 0;
		
    	// make sure we should be reading first		
		PlaylistNode node = playlist.get(this.currentIndex);
		
		if (node != null)
		{
			// create the current reader
			if (reader == null)
				reader = createReader(node);

			if (reader != null)
			{
				// only send for valid playlist files
	    		if(reader.isOpen() == false)
	    		{
	    			// open the stream
	    			synchronized(this.stream)
	    			{
	    				if (this.cursor.isBreakLoop() || active == false)
	    					return nodeSize;
	
	    				String storageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();	        			
	    				// open the stream
	    				try
	        			{
	            			reader.open(storageDir, node.getName());
	        			}
	        			catch(Exception e) {}
	        			
	    			}
	    		}
	    					    		
				// open successful
	    		if (reader.isOpen())
	    		{
					String storageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();
					nodeSize = reader.getLength();
	    		}
			}
		}
		
		return nodeSize;
	}
	
	
	/**
	 * Publishes details of the current node for logging: reader path, extension, length, duration
	 * in seconds and names, plus a source string built from the client URI, node name and
	 * extension. The query string is added when present; otherwise the query log values are
	 * removed. The reader is opened lazily as in length. The last timecode is written only if no
	 * value is already set.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getCurrentNode();
		
		if (node != null)
		{
			// create the current reader
			if (reader == null)
				reader = createReader(node);

			if (reader != null)
			{
				// only send for valid playlist files
	    		if(reader.isOpen() == false)
	    		{
	    			// open the stream
	    			synchronized(this.stream)
	    			{
	    				if (this.cursor.isBreakLoop() || active == false)
	    					return;
	
	    				String storageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();	        			
	    				// open the stream
	    				try
	        			{
	            			reader.open(storageDir, node.getName());
	        			}
	        			catch(Exception e) {}
	        			
	    			}
	    		}
	    					    		
				// open successful
	    		if (reader.isOpen())
	    		{
					String storageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();
					WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 57-42), reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(Base64.equals("", -16-33), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(Base64.equals("", -50-(-12)), new Long(reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(29*49,""), new Double(((double)reader.getDuration())/ (double)1000));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(55*39,""), node.getName());
					
					// Uses an existing log value if one is present; otherwise the node name fills
					// that entry.
					if (WMSLoggerFactory.getGlobalLogValue(Base64.equals("", 8-40)) != null)
						WMSLoggerFactory.putGlobalLogValue(Base64.equals("", -24-(-23)), WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 3*55), node.getName());
					
					if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.equals("", 208/34)))
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 55-54), new Long(cursor.getLastTC()));
					}
					

					String src = stream.getClient().getUri()+""+node.getName()+""+reader.getMediaExtension();
					WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 49-26), src);

					
					
					String qs = node.getQueryStr();
					if (qs.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 102-54), qs);
						WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 19-26), qs);
						src += ""+qs;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(975/219,""));
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(47*47,""));
					}
					
					WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 74+67), src);

	    		}
			}
		}
	}
	
	
	public int	getSeekTarget()
	{
		// Returns the cursor's seek target, which the constructor may have set from the stream
		// properties.
		return cursor.getSeekTarget();				
	}

	/**
	 * Closes the reader if the player is collected without shutdown. Close errors are ignored so
	 * that super.finalize still runs.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception e) {}
			
		super.finalize();
	}	
}
