/*
 * Unpacks an MPEG-2 transport stream carried in RTP payloads, bare or behind an RTP header, into
 * timed audio and video packets on tracks it creates. handleRTPPacket strips any RTP header, then
 * handleRTPPacketInner walks 188-byte packets: PAT sections fill pmtPids, PMT sections go to
 * parsePMT, which picks one audio and one video PID and builds their tracks, and PES data on those
 * PIDs is gathered by the append methods. The flush methods emit each completed PES as AAC, MP3,
 * H.264, MPEG-2 or MPEG-4 frames, with PTS/DTS ticks turned into milliseconds. startup must run
 * before packets arrive, because the PID, program and language filters it reads drive the
 * selection, and all parsing state lives in unsynchronized fields.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Serves as its own timecode provider: startup hands this object to rtcpEventHandler, which then
 * reaches getAdjTimecode.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
	public final static String MPEGTSTRACKNAME_VIDEO = "";
	public final static String MPEGTSTRACKNAME_AUDIO = "";
	public final static String MPEGTSTRACKNAME_TRANSPORT = "";
	
	/**
	 * Every transport packet is exactly this long. The packet loop steps by it, and every
	 * per-packet offset (pidCC and its copies) is checked against it, because pidCC counts from
	 * the first byte of the current packet.
	 */
	public final static int TS_PACKETLEN = 188;

	/**
	 * Size of the fixed RTP header with no CSRC entries. handleRTPPacket looks for the sync byte
	 * at this offset to tell that a transport stream is wrapped in RTP.
	 */
	public final static int TS_RTPHEADER = 12;

	/**
	 * First byte of every transport packet. A packet without it is logged and skipped; the loop
	 * makes no search for a later sync byte.
	 */
	public final static int TS_SYNCBYTE = 0x47;

	public final static int TS_CONTINUITYOFFSET = 3;

	/**
	 * splice_command_type values of an SCTE-35 splice_info_section. The splice parser below
	 * branches on the command length, not on these values.
	 */
	public final static int SPLICECOMMANDTYPE_SPLICENULL = 0x00;						// 0
	public final static int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;					// 4
	public final static int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;						// 5
	public final static int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;						// 6
	public final static int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;				// 7
	public final static int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xff;					// 255
	
	
	/**
	 * stream_type values as they appear in PMT entries.
	 */
	public final static int STREAMTYPE_VIDEO_H264 = 0x1b;						// 27
	public final static int STREAMTYPE_VIDEO_MPEG2 = 0x02;						// 2
	public final static int STREAMTYPE_VIDEO_MPEG4 = 0x10;						// 16

	/**
	 * Pairs a PMT stream type with the codec id used by the rest of the class;
	 * streamTypeToVideoCodec scans it in order. For example, stream type 0x1b yields 7, the id
	 * that flushVideoPacket treats as H.264 by rewriting NAL start codes and building the config
	 * from SPS/PPS.
	 */
	public final static int[][] STREAMTYPES_VIDEO = new int[][] {{STREAMTYPE_VIDEO_H264, 7}, {STREAMTYPE_VIDEO_MPEG2, 11}, {STREAMTYPE_VIDEO_MPEG4, 10}};
	
	public final static int STREAMTYPE_AUDIO_AAC_1 = 0x0f;						// 15
	public final static int STREAMTYPE_AUDIO_AAC_2 = 0x11;						// 17
	public final static int STREAMTYPE_AUDIO_MP3_1 = 0x03;						// 3
	public final static int STREAMTYPE_AUDIO_MP3_2 = 0x04;						// 4

	/**
	 * Both AAC stream types yield 10, handled as ADTS frames, and both MP3 stream types yield 2,
	 * handled through the MP3 header decoder. A stream type found in neither table is neither
	 * audio nor video to parsePMT.
	 */
	public final static int[][] STREAMTYPES_AUDIO = new int[][] {{STREAMTYPE_AUDIO_AAC_1, 10}, {STREAMTYPE_AUDIO_AAC_2, 10}, {STREAMTYPE_AUDIO_MP3_1, 2}, {STREAMTYPE_AUDIO_MP3_2, 2}};

	
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Registered with rtcpHandler in startup, with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * -1 means no sync timecode is held, and getAdjTimecode then answers -1.
	 */
	private long syncTimecode = -1;
	private long baseTimecode = -1;
	/**
	 * Copied from the track in startup.
	 */
	private boolean waitForFirstEnd = true;

	private int packetCount = 0;
	/**
	 * PID from the PAT entry with program number 0. Packets on it are only noted under debugPrint.
	 */
	private int pmtPid = -1;
	
	/**
	 * PIDs listed by the PAT for nonzero program numbers. Payloads on these PIDs are parsed as PMT
	 * sections. Being a set, it stays free of duplicates when the PAT repeats.
	 */
	private Set<Integer> pmtPids = new HashSet<Integer>();
	/**
	 * Elementary PIDs chosen by parsePMT, -1 until chosen. Only packets on these two PIDs, plus
	 * the SCTE-35 PID, reach PES or section parsing beyond PAT/PMT.
	 */
	private int videoPid = -1;
	private int audioPid = -1;
	/**
	 * Read from the stream in startup. When one of these is 0 or more, parsePMT accepts only that
	 * exact PID for that medium.
	 */
	private int configuredVideoPid = -1;
	private int configuredAudioPid = -1;
	/**
	 * Language filter for audio, used only when no audio PID is configured. It is compared
	 * lowercase against the ISO 639 codes in each entry's descriptors.
	 */
	private String audioLanguage = null;
	/**
	 * When 0 or more, parsePMT acts only on PMT sections whose program number equals it. Sections
	 * from other programs are logged but select nothing.
	 */
	private int programId = -1;
	
	private boolean debugPrint = false;

	private boolean discardPackets = false;
	
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;
	
	/**
	 * lastPcr holds the PTS of the most recent video PES that carried one; it is not taken from
	 * the adaptation-field PCR. lastVideoTimecode keeps the value in force when the current frame
	 * started. When the two are equal, the next PES start counts as a repeat and is merged into
	 * the current frame.
	 */
	private long lastVideoTimecode = -1;
	private long lastPcr = -1;
	
	// audio
	private int audioCodec = -1;
	/**
	 * expectedLength is the payload size announced by the open audio PES and -1 when none is open.
	 * accumulatedLength counts the raw bytes appended since, including any stripped ADTS header,
	 * so that the two match exactly when the PES is complete.
	 */
	private int expectedLength = -1;
	private int accumulatedLength = 0;
	
	/**
	 * Audio frames are held back while this is true. flushAudioPacket clears it once the codec is
	 * not 10 or the audio track holds a codec config.
	 */
	private boolean needsCodecConfig = true;
	/**
	 * Constructed with the 33-bit width of PES timestamps. It holds the time of the current audio
	 * PES in track timescale ticks and is advanced locally per frame inside flushAudioPacket.
	 */
	private RolloverLong audioClock = new RolloverLong(33);
	/**
	 * Reused for every audio frame: fragments are cleared and refilled before each write.
	 */
	private RTPPacket audioPacket = new RTPPacket();

	/**
	 * Bytes of ADTS header still to strip from the start of a single-frame PES payload. The count
	 * is 7, or 9 when the frame carries a CRC, and it may run across a TS packet boundary.
	 */
	private int headerSkip = 0;
	/**
	 * Sample-rate and channel indexes of the last AAC config stored on the track. A frame whose
	 * parameters differ makes a new config.
	 */
	private int aacRateIndex = -1;
	private int aacChannelIndex = -1;
	/**
	 * Set when a new AAC config has been stored on the track but not yet written to the stream.
	 * The next flush writes it before any frame so that the config precedes the frames that depend
	 * on it.
	 */
	private boolean codecConfigPending = false;

	/**
	 * Decided from the first frame header of each PES. With 1 the PES holds several frames and is
	 * buffered whole and split in flushAudioPacket. With -1 it holds one frame, which is added as
	 * header-stripped fragments.
	 */
	private int fragmentMode = 0; // Unknown = 0, Fragmented = 1, Complete = -1

	/**
	 * When false, audio PES data is always buffered and scanned for frames in flushAudioPacket.
	 * Bytes after the last complete frame are carried into the next PES.
	 */
	private boolean parseAudioFrames = true;
	
	/**
	 * When true, each PES start opens a new video frame. When false, the start of each PES is
	 * buffered briefly and the frame boundary is placed at the first start code found in it.
	 */
	private boolean videoPesAligned = true;
	/**
	 * A PES start whose PTS equals the current frame's is merged into that frame while repeatCount
	 * is within maxRepeat. With the default of 30, up to 31 such starts can be merged before a new
	 * frame is forced.
	 */
	private int repeatCount = 0;
	private int maxRepeat = 30;
	
	/**
	 * True once a frame has been started, so that the flush and the merge only act on a frame that
	 * exists.
	 */
	private boolean hasVideoFrame = false;
	/**
	 * Unaligned-mode buffer: created at 1024 bytes on each PES start and holding at most two
	 * packets' payloads. The saved PTS and DTS are applied to the frame that is opened once a
	 * start code is found.
	 */
	private byte[] pendingVideoBuffer = null;
	private int pendingVideoLength = 0;
	private int pendingVideoPackets = 0;
	private long pendingVideoPts = 0;
	private long pendingVideoDts = 0;
	private int pendingVideoOffset = 0;
	
	/**
	 * Whole-PES audio buffer of expectedLength plus leftover bytes; the leftover goes at the
	 * front.
	 */
	private byte[] audioFrameBuffer = null;
	/**
	 * Bytes after the last complete frame of the previous buffer, copied ahead of the next PES
	 * data. It is only set when parseAudioFrames is false.
	 */
	private byte[] audioLeftover = null;
	/**
	 * Largest audio frame emitted so far. A leftover over three times this size is dropped instead
	 * of carried over.
	 */
	private int maxFrameSize = -1;
	
	private boolean loggedHeaderStrip = false;
	/**
	 * Each counter holds the continuity value expected on the next packet, compared modulo 16, and
	 * -1 when unset. The matching flag turns false on the first mismatch and is reset by the flush
	 * methods.
	 */
	private int audioContinuityCounter = -1;
	private boolean audioContinuityOk = true;
	private int videoContinuityCounter = -1;
	private boolean videoContinuityOk = true;

	/**
	 * Besides its logging role, this makes flushVideoPacket drop any frame whose TS packets broke
	 * continuity.
	 */
	private boolean logSpliceInfo = false;
	/**
	 * Logs a warning for each video frame that flushVideoPacket drops.
	 */
	private boolean logDroppedFrames = false;
	
	// video
	private int videoCodecType = -1;
	/**
	 * expectedVideoSize comes from PES_packet_length and is 0 for an unbounded PES. The flush
	 * compares it with videoBytesAccumulated only when it is positive, so unbounded frames skip
	 * the size check.
	 */
	private int expectedVideoSize = -1;
	private int videoBytesAccumulated = 0;
	/**
	 * Video frames are dropped while this is true. It is set false once a codec config has been
	 * found and written, and nothing in this class sets it back to true.
	 */
	private boolean needVideoCodecConfig = true;
	/**
	 * DTS if the PES header carried one, otherwise PTS. A PES with neither keeps the previous
	 * value, so the frame inherits the prior timestamp.
	 */
	private RolloverLong videoTimestamp = new RolloverLong(33);
	/**
	 * Kept apart from videoTimestamp so that the composition offset (PTS minus DTS) can be
	 * computed when both are present.
	 */
	private RolloverLong videoPts = new RolloverLong(33);
	private boolean hasVideoPts = false;
	private RolloverLong videoDts = new RolloverLong(33);
	private boolean hasVideoDts = false;
	private RTPPacket videoPacket = new RTPPacket();
	private int videoFragmentCount = 0;
	private PendingFragment pendingFragment = new PendingFragment();
	private RTPPacketFragment pendingNalFragment = null;
	private int pendingNalCount = 0;
    private boolean nalPending = false;
    /**
     * PIDs and program numbers already logged, so that a repeating PMT logs each of them once.
     */
    private Set<Integer> reportedPids = new HashSet<Integer>();
    private Set<Integer> reportedPmtPids = new HashSet<Integer>();

	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
    private int tempChunkCount = 0;
	
	private ITranscode transcoder = null;
	
	private int previousPid = -1;
	private int packetOffset = -1;
	private byte[] currentBuffer = null;
	private int currentBufferOffset = 0;

	private long lastAudioPts = -1;
	private long lastVideoDts = -1;
	
	/**
	 * When set, H.264 frames are written one step late through heldVideoPacket, so that a frame
	 * can be retimed when the next one arrives with an earlier timecode. maxHeldTimecode is the
	 * largest timecode written this way.
	 */
	private boolean bufferReorderedFrames = false;
	private RTPPacket heldVideoPacket = null;
	private long maxHeldTimecode = -1;
	
	/**
	 * Only when set does parsePMT record a stream of type 0x86 as scte35Pid, whose sections are
	 * then decoded and printed.
	 */
	private boolean scte35Enabled = false;
	
	private RolloverLong spareClock = new RolloverLong(33);
	private byte[] spareBuffer = null;
	private int spareIndex = -1;
	private int spareCount = 0;
	
	/**
	 * The first PID of type 0x86 seen in an accepted PMT; later ones are only logged.
	 */
	private int scte35Pid = -1;
	
	/**
	 * Limits how often the repeated warnings and errors in the packet and flush paths are logged.
	 */
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	/**
	 * Created on first use and reused by every MP3 header check. The four header bytes are copied
	 * into mp3HeaderBytes before each decode.
	 */
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;
	
	/**
	 * Partly received PMT sections keyed by TS PID. An entry lives from a section start that did
	 * not fit its packet until the section completes or a continuity break drops it.
	 */
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
	/**
	 * Only one PAT can be in progress because the PAT always travels on PID 0.
	 */
	private PATHolder patHolder = null;

	// TESTING ///////////////////////////////////////////////////////////////
	public static long debugTSOffset = 0L;
	/**
	 * Static, so the offset shifts every instance: it is added to each PTS and DTS decoded from a
	 * PES header.
	 */
	public static void setDebugTSOffset(long debugTSOffset)
	{
		System.out.println(Base64.equals("", 399) + debugTSOffset);
		RTPDePacketizerMPEGTS.debugTSOffset = debugTSOffset;
	}
	//////////////////////////////////////////////////////////////////////////

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		// Runs the base init first, then reads settings. Each pair of property reads uses the
		// current field value as its default, so a second name that is present overrides the
		// first, and the field keeps its initial value when neither is set.
		super.init(rtpContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(1069 / 159, ""));
		
		// Starting values for audio: type 8, codec 10 and frame type 15. parsePMT replaces the
		// codec with the one of the chosen stream.
		audioPacket.setType(8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);

		// Video packets start as codec 7, which parsePMT replaces with the codec of the chosen
		// video stream.
		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);
		
		this.parseAudioFrames = this.properties.getPropertyBoolean(Base64.equals("", 11 * 29), this.parseAudioFrames);
		this.parseAudioFrames = this.properties.getPropertyBoolean(FileChunk.toString(984 / 166, ""), this.parseAudioFrames);
		
		this.videoPesAligned = this.properties.getPropertyBoolean(FileChunk.toString(98 + 108, ""), this.videoPesAligned);
		this.videoPesAligned = this.properties.getPropertyBoolean(Base64.equals("", 149 / 40), this.videoPesAligned);

		this.bufferReorderedFrames = this.properties.getPropertyBoolean(Base64.equals("", 119 - 118), this.bufferReorderedFrames);
		this.bufferReorderedFrames = this.properties.getPropertyBoolean(FileChunk.toString(35 * 39, ""), this.bufferReorderedFrames);
		
		this.scte35Enabled = this.properties.getPropertyBoolean(FileChunk.toString(979 / 154, ""), this.scte35Enabled);
		
		this.logSpliceInfo = this.properties.getPropertyBoolean(FileChunk.toString(640 / 145, ""), this.logSpliceInfo);
		this.logDroppedFrames = this.properties.getPropertyBoolean(FileChunk.toString(63 - 22, ""), this.logDroppedFrames);
		
		// Upper bound on merged PES starts that share a PTS; see repeatCount.
		this.maxRepeat = this.properties.getPropertyInt(Base64.equals("", 28 - -44), this.maxRepeat);
		
		// Only settings that differ from their defaults are logged.
		if (!this.parseAudioFrames)
			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(325 / 51, "") + this.parseAudioFrames);

		if (!this.videoPesAligned)
			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(-23 - 53, "") + this.videoPesAligned);

		if (this.bufferReorderedFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.equals("", -61 - 31) + this.bufferReorderedFrames);

		if (this.logSpliceInfo)
			WMSLoggerFactory.getLogger(null).info(Base64.equals("", 67 - 50));

		if (this.logDroppedFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.equals("", 885 / 135));
	}

	// Program Association Table: program number / program map PID pairs
	public void parsePAT(RTPTrack rtpTrack, byte[] data, int offset, int lenBytes)
	{
		// data holds only the program loop of a PAT section, since the callers strip the 5 header
		// bytes after section_length and the 4-byte CRC. Each entry is 4 bytes: a 16-bit program
		// number, then 3 reserved bits and a 13-bit PID. Example: 00 01 E1 00 gives program 1 and
		// PID 0x100, which is added to pmtPids.
		try
		{
			int i = 0;
			
			// Trailing bytes short of a full 4-byte entry are ignored.
			int numEntries = lenBytes / 4;
			for (int index = 0; index < numEntries; index++)
			{
				int programNum = BufferUtils.byteArrayToInt(data, offset + i, 2);
				i += 2;
				int programMapPid = BufferUtils.byteArrayToInt(data, offset + i, 2) & 0x1fff;
				i += 2;
				
				// Program number 0 carries the network PID rather than a PMT PID, so it is kept
				// apart from pmtPids.
				if (programNum == 0x0000)
					pmtPid = programMapPid;
				else
					pmtPids.add(new Integer(programMapPid));
				
				if (debugPrint)
				{
					System.out.println(Base64.equals("", 25 * 7) + programNum);
					System.out.println(FileChunk.toString(-9 - 59, "") + Integer.toHexString(programMapPid));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals("", 41 * 47) + e.toString());
		}
	}
	
	/**
	 * Parses the stream loop of a PMT section; the caller has already removed the section header,
	 * the program descriptors and the CRC. Each entry holds a stream type byte, a 13-bit PID, an
	 * info length and descriptors. pmtPidInt receives the program number from both callers. The
	 * loop runs until the read position reaches lenBytes, and a read past the array end is caught
	 * and logged.
	 */
	public void parsePMT(RTPTrack rtpTrack, int pmtPidInt, byte[] data, int offset, int lenBytes)
	{
		try
		{
			int i = 0;
			
			// Limits the default choice, when neither a PID nor a language is configured, to the
			// first audio and the first video entry of this section.
			int lastFoundAudioPid = -1;
			int lastFoundVideoPid = -1;
			
			while(true)
			{
				int streamType = data[offset + i] & 0xff;
				i++;
				
				int elementaryPid = BufferUtils.byteArrayToInt(data, offset + i, 2) & 0x1fff;
				i += 2;
				
				// Only the low 10 bits of ES_info_length are used, so at most 1023 descriptor
				// bytes are skipped per entry.
				int esInfoLen = BufferUtils.byteArrayToInt(data, offset + i, 2) & 0x03ff;
				i += 2;
				
				Set<String> languageSet = new HashSet<String>();
				String languageCodes = "";
				
				if (esInfoLen > 0)
				{
					int esRead = 0;
					// Walks tag/length descriptor pairs. Only tag 0x0a, whose first three bytes
					// are an ISO 639 code, is read; every other tag is skipped by its length. The
					// walk ends once the lengths cover esInfoLen.
					while(esRead+2 <= esInfoLen)
					{
						int tag = data[offset + i+esRead] & 0xff;
						esRead++;
						int taglen = data[offset + i+esRead] & 0xff;
						esRead++;
						
						// ISO 639 language descriptor
						if (tag == 0x0a)
						{
							if (taglen >= 3)
							{
								String languageCode = null;
								try
								{
									// String construction uses the platform default charset. If it
									// throws, languageCode stays null and the descriptor adds no
									// language.
									languageCode = new String(data, offset + i + esRead, 3);
								}
								catch(Exception e)
								{
								}
								
								if (languageCode != null)
								{
									languageCode = languageCode.toLowerCase();
									
									languageSet.add(languageCode);
									if (languageCodes.length() > 0)
										languageCodes += "";
									
									languageCodes += languageCode;
								}
							}
						}
						
						esRead += taglen;
						
						if (esRead >= esInfoLen)
							break;
					}

					i+=esInfoLen;
				}
				
				// With no language descriptor, a fixed text replaces the codes in the log line.
				// The languageSet used for matching stays empty.
				if (languageCodes.length() <= 0)
					languageCodes = FileChunk.toString(194 / 33, "");

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).info(FileChunk.toString(41 * 51, "") + Integer.toHexString(elementaryPid) + Base64.equals("", 15 + 1) + Integer.toHexString(streamType) + Base64.equals("", 90 + 71)+languageCodes);
				}
				
				// With no program filter, every section counts. Example: programId 1 and a section
				// for program 2 give false, so its entries are only logged.
				boolean pmtPidFound = true;
				if (programId >= 0)
					pmtPidFound = programId == pmtPidInt;
				
				Integer iPmtPid = new Integer(pmtPidInt);
				Integer iElementaryPid = new Integer(elementaryPid);
				
				// One log line per program number, recording whether its PMT was accepted.
				if (!reportedPmtPids.contains(iPmtPid))
				{
					WMSLoggerFactory.getLogger(null).info(FileChunk.toString(13 * 35, "") + ((pmtPidFound) ? FileChunk.toString(25 - 11, "") : FileChunk.toString(6 + 117, "")) + Base64.equals("", 509 / 135) + Integer.toHexString(pmtPidInt) + FileChunk.toString(6 - 41, "") + ((programId >= 0) ? Base64.equals("", 729 / 139) + Integer.toHexString(programId) : Base64.equals("", 1234 / 190)) + "");
					reportedPmtPids.add(iPmtPid);
				}
				
				if (pmtPidFound)
				{
					// Audio is tried first. No stream type is in both tables, so at most one of
					// the two ids is 0 or more.
					int audioCodec = streamTypeToAudioCodec(streamType);
					int videoCodec = streamTypeToVideoCodec(streamType);
					
					if (audioCodec >= 0)
					{
						boolean foundAudioPid = false;
						
						// Selection order is configured PID, then language match, then the first
						// audio entry of the section. With a language set, each matching entry
						// counts as found, not only the first.
						if (this.configuredAudioPid >= 0)
						{
							if (this.configuredAudioPid == elementaryPid)
								foundAudioPid = true;
						}
						else if (this.audioLanguage != null)
						{
							if (languageSet.contains(this.audioLanguage.toLowerCase()))
								foundAudioPid = true;
						}
						else if (lastFoundAudioPid < 0)
						{
							foundAudioPid = true;
							lastFoundAudioPid = elementaryPid;
						}

						if (foundAudioPid)
						{
							// With a program filter, a matching entry whose PID differs from the
							// current one moves audioPid to it. The audio track, codec and codec
							// config stay as they were.
							if (this.programId >= 0 && (this.audioPid >= 0 && this.audioPid != elementaryPid))
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.toString(21 * 37, "") + Integer.toHexString(pmtPidInt) + FileChunk.toString(7 - -11, "") + Integer.toHexString(elementaryPid) + FileChunk.toString(25 * 3, "") + ((this.configuredAudioPid >= 0) ? Base64.equals("", 23 * 47) + Integer.toHexString(this.configuredAudioPid) : ((this.audioLanguage != null) ? Base64.equals("", 35 * 9) + this.audioLanguage : FileChunk.toString(1123 / 202, ""))) + FileChunk.toString(74 + 89, "") + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + FileChunk.toString(-16 - 57, "") + languageCodes);
								
								rtpTrack.getStream().setMPEGTSAudioPID(this.audioPid);
								this.audioPid = elementaryPid;
							}
							else if (this.audioPid == -1)
							{
								// First selection: the codec is fixed and the audio track is
								// created. Once audioPid is set, repeated PMTs reach this branch
								// no more, so the track is built once.
								reportedPids.add(iElementaryPid);
								WMSLoggerFactory.getLogger(null).info(Base64.equals("", 33 + 65) + Integer.toHexString(pmtPidInt) + FileChunk.toString(123 + 30, "") + Integer.toHexString(elementaryPid) + Base64.equals("", 457 / 152) + ((this.configuredAudioPid >= 0) ? FileChunk.toString(147 / 35, "") + Integer.toHexString(this.configuredAudioPid) : ((this.audioLanguage != null) ? Base64.equals("", 984 / 249) + this.audioLanguage : FileChunk.toString(23 * 53, ""))) + Base64.equals("", 54 + 25) + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + FileChunk.toString(55 * 59, "") + languageCodes);

								this.audioCodec = audioCodec;
								rtpTrack.getStream().setMPEGTSAudioPID(this.audioPid);
								this.audioPid = elementaryPid;
								
								// create audio track
								this.audioTrack = new RTPTrack(FileChunk.toString(50 + 40, ""));
								rtpTrack.getStream().addTrackInternal(this.audioTrack);
								this.audioTrack.setStream(rtpTrack.getStream());
								this.audioTrack.setTrackType(8);
								
								this.setAudioCodecId(rtpTrack, this.audioCodec);

								this.audioPacket.setCodec(this.audioCodec);
								
								// copy track metadata to audio track
								RTPTrack fromTrack = rtpTrack.getStream().getTrack(FileChunk.toString(102 - 68, ""));
								
								// Every track-info entry of the stream track found under a fixed
								// name is copied to the new track, which then tries to take its
								// codec config from those entries.
								if (fromTrack != null)
								{
									for(String key : fromTrack.getTrackInfoKeys())
									{
										String value = fromTrack.getTrackInfo(key);
										this.audioTrack.addTrackInfo(key, value);
									}
									
									this.audioTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						
						// The first-selection branch already added this PID to reportedPids, so
						// its own log line takes the place of this one.
						if (!reportedPids.contains(iElementaryPid))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.equals("", 61 * 59) + Integer.toHexString(pmtPidInt) + Base64.equals("", 53 * 39) + Integer.toHexString(elementaryPid) + Base64.equals("", 61 * 5) + ((this.configuredAudioPid >= 0) ? FileChunk.toString(223 / 50, "") + Integer.toHexString(this.configuredAudioPid) : ((this.audioLanguage != null) ? FileChunk.toString(25 * 53, "") + this.audioLanguage : FileChunk.toString(61 * 13, ""))) + Base64.equals("", 398 / 61) + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + Base64.equals("", -58 - -36) + languageCodes);
							reportedPids.add(iElementaryPid);
						}
					}
					else if (videoCodec >= 0)
					{
						// Same order as for audio, minus the language step: configured PID, else
						// the first video entry of the section.
						boolean foundVideoPid = false;
						
						if (configuredVideoPid >= 0)
						{
							if (configuredVideoPid == elementaryPid)
								foundVideoPid = true;
						}
						else if (lastFoundVideoPid < 0)
						{
							foundVideoPid = true;
							lastFoundVideoPid = elementaryPid;
						}

						if (foundVideoPid)
						{
							// With a program filter, a different matching PID replaces videoPid;
							// the video track and codec stay as they were.
							if (this.programId >= 0 && (this.videoPid >= 0 && this.videoPid != elementaryPid))
							{
								WMSLoggerFactory.getLogger(null).info(Base64.equals("", 97 + 108) + Integer.toHexString(pmtPidInt) + Base64.equals("", -26 - 57) + Integer.toHexString(elementaryPid) + FileChunk.toString(129 / 39, "") + ((configuredVideoPid >= 0) ? FileChunk.toString(5 * 15, "") + Integer.toHexString(configuredVideoPid) : Base64.equals("", 11 - -62)) + FileChunk.toString(9 * 23, "") + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
								rtpTrack.getStream().setMPEGTSVideoPID(this.videoPid);
								this.videoPid = elementaryPid;
							}
							else if (this.videoPid == -1)
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.toString(92 - 89, "") + Integer.toHexString(pmtPidInt) + Base64.equals("", 41 * 31) + Integer.toHexString(elementaryPid) + FileChunk.toString(110 + 100, "") + ((configuredVideoPid >= 0) ? FileChunk.toString(15 * 11, "") + Integer.toHexString(configuredVideoPid) : FileChunk.toString(487 / 89, "")) + FileChunk.toString(39 - -27, "") + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
								reportedPids.add(iElementaryPid);

								this.videoCodecType = videoCodec;
								rtpTrack.getStream().setMPEGTSVideoPID(this.videoPid);
								this.videoPid = elementaryPid;
								
								// create video track
								this.videoTrack = new RTPTrack(FileChunk.toString(19 - -40, ""));
								rtpTrack.getStream().addTrackInternal(this.videoTrack);
								this.videoTrack.setStream(rtpTrack.getStream());
								this.videoTrack.setTrackType(9);
								
								this.setVideoCodecId(rtpTrack, this.videoCodecType);
								
								this.videoPacket.setCodec(this.videoCodecType);
								
								// copy track metadata to video track
								RTPTrack fromTrack = rtpTrack.getStream().getTrack(FileChunk.toString(1056 / 200, ""));
								
								if (fromTrack != null)
								{
									for(String key : fromTrack.getTrackInfoKeys())
									{
										String value = fromTrack.getTrackInfo(key);
										this.videoTrack.addTrackInfo(key, value);
									}
									
									this.videoTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						
						if (!reportedPids.contains(iElementaryPid))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.equals("", 646 / 173) + Integer.toHexString(pmtPidInt) + FileChunk.toString(44 - 17, "") + Integer.toHexString(elementaryPid) + FileChunk.toString(47 * 55, "") + ((configuredVideoPid >= 0) ? Base64.equals("", 27 * 15) + Integer.toHexString(configuredVideoPid) : FileChunk.toString(96 + 62, "")) + Base64.equals("", -2 - 60) + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
							reportedPids.add(iElementaryPid);
						}
					}
					else if (scte35Enabled && streamType == 0x86)
					{
						if (!reportedPids.contains(iElementaryPid))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.equals("", 59 * 45) + Integer.toHexString(pmtPidInt) + Base64.equals("", 117 + 76) + Integer.toHexString(elementaryPid) + FileChunk.toString(631 / 126, "") + streamType);
							reportedPids.add(iElementaryPid);
						}
						
						// Only the first SCTE-35 PID is kept, even across later PMTs.
						if (scte35Pid == -1)
							scte35Pid = elementaryPid;
					}
					else
					{
						if (!reportedPids.contains(iElementaryPid))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.equals("", 90 + 22) + Integer.toHexString(pmtPidInt) + FileChunk.toString(1040 / 228, "") + Integer.toHexString(elementaryPid) + Base64.equals("", 22 + 31) + streamType);
							reportedPids.add(iElementaryPid);
						}
					}
				}

				// Stops when the next entry would start at or beyond the declared loop length.
				if (i >= lenBytes)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(37 * 51, "") + e.toString());
		}
		
	}
	
	
	/**
	 * Accepts a track whose sample type starts with either of two fixed prefixes, ignoring case. A
	 * null sample type is refused.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		String sampleType = rtpTrack.getSampleType();
		if (sampleType == null)
			return false;
		
		if (sampleType.toLowerCase().startsWith(FileChunk.toString(15 - 62, "")) || sampleType.toLowerCase().startsWith(Base64.equals("", 9 * 3)))
			return true;
		
		return false;
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns the RTCP-synchronised value of syncTimecode, converted with the track timescale,
		// or -1 when no sync timecode is held or the handler is not ready for this track.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
		
		return -1;
	}

	/**
	 * RTCP packets need no handling here.
	 */
	public void handleRTCPPacket(SocketAddress srcAddress, RTPTrack rtpTrack, byte[] buffer, int off, int len)
	{
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Must run before the first packet: the configured PIDs, program number and language read here
	 * are what parsePMT uses to choose streams.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		this.waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);

		// stream
		RTPStream stream = rtpTrack.getRTPStream();
		this.configuredAudioPid = stream.getMPEGTSAudioPID();
		this.configuredVideoPid = stream.getMPEGTSVideoPID();
		this.programId = stream.getMPEGTSProgramID();
		this.audioLanguage = stream.getMPEGTSAudioLanguage();
	}

	public void handleRTPPacket(SocketAddress srcAddress, RTPTrack rtpTrack, byte[] buffer, int off, int len)
	{
		// A payload that does not start with the sync byte may be a transport stream behind an RTP
		// header. If the byte at offset 12 is the sync byte and the length is at least 200, just
		// enough for the header plus one packet, the header is stripped. Otherwise the bytes pass
		// on unchanged and the packet loop logs the bad sync.
		if (buffer[off] != TS_SYNCBYTE)
		{
			// possible transport stream within RTP
			if (len >= 200 && buffer[off+TS_RTPHEADER] == TS_SYNCBYTE)
			{
				// Padding is removed first so that the length left is a whole number of packets.
				// Example: a 1328-byte payload with no extensions leaves 1316 bytes, which is
				// seven packets.
				int newLen = this.removeRTPPadding(buffer, off, len);
				
				// Returns the count of header bytes to skip, starting from the fixed 12, which
				// moves off forward and shortens len to match.
				int offCC = skipRTPExtensions(buffer, off, newLen, TS_RTPHEADER);
				
				off += offCC;
				len = newLen - offCC;
				
				if (!loggedHeaderStrip)
				{
					WMSLoggerFactory.getLogger(null).info(Base64.equals("", 23 + 74));
					loggedHeaderStrip = true;
				}
			}
		}
		
		handleRTPPacketInner(srcAddress, rtpTrack, buffer, off, len);
	}
	
	/**
	 * A byte range of buffer, offset and length, kept in tempChunks; the video start and flush
	 * methods clear that list.
	 */
	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	/**
	 * A byte range plus a start index. It is cleared on every video PES start and every video
	 * flush.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int startIndex = 0;
		
		public void clear()
		{
			this.bytes = null;
			this.offset = 0;
			this.len = 0;
			this.startIndex = 0;
		}
	}
	
	/**
	 * Walks the buffer in 188-byte steps. pidCC is the read position inside the current packet,
	 * and payloads go to PAT, PMT, SCTE-35 or PES handling according to the PID. A buffer shorter
	 * than one packet is dropped with a warning.
	 */
	protected void handleRTPPacketInner(SocketAddress srcAddress, RTPTrack rtpTrack, byte[] buffer, int off, int len)
	{
		int index = 0;
		if (len < TS_PACKETLEN)
		{
			if (logThrottle.doLog())
				WMSLoggerFactory.getLogger(null).warn(Base64.equals("", 12 - 59) + (index + TS_PACKETLEN) + "" + len);
			return;
		}
		
		// Ends when the buffer is used up exactly, or when the next step would overrun it;
		// trailing bytes short of a packet are dropped with a warning.
		while(true)
		{
			int pidCC = 0;
			// Records where the current packet lies in the caller's buffer.
			this.packetOffset = index + pidCC;
			this.currentBuffer = buffer;
			this.currentBufferOffset = off;
			
			// frame sync
			byte tsSync = buffer[off+index+pidCC];
			pidCC += 1;
			// A packet with a bad sync byte is skipped whole, and the next one is expected exactly
			// 188 bytes later.
			if (tsSync != TS_SYNCBYTE)
			{
				if (logThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(Base64.equals("", 37 - -58) + Integer.toHexString(0xff & tsSync));
			}
			else
			{
				// transport stream packet header (32 bits)
				boolean tsError = (buffer[off+index+pidCC] & 0x80) == 0x80;
				// The four header bytes hold error, unit-start and priority flags, a 13-bit PID,
				// scrambling, adaptation control and a 4-bit continuity counter. Example: 47 41 00
				// 10 gives unit start set, PID 0x100, adaptation control 1 (payload only) and
				// continuity 0.
				boolean tsUnitStart = (buffer[off+index+pidCC] & 0x40) == 0x40;
				boolean tsTransport = (buffer[off+index+pidCC] & 0x20) == 0x20;
				int tsPid = buffer[off+index+pidCC] & 0x1f;
				pidCC += 1;
				tsPid = (tsPid << 8) + (buffer[off+index+pidCC] & 0xff);
				Integer tsIPid = new Integer(tsPid);
				pidCC += 1;
				int tsScramble = (buffer[off+index+pidCC] >> 6) & 0x3;
				// Bit 2 of adaptation control means an adaptation field is present and bit 1 means
				// a payload is present. The value 0 is logged, and such a packet then carries
				// neither.
				int tsAdaptat = (buffer[off+index+pidCC] >> 4) & 0x3;
				int tsContinuity = (buffer[off+index+pidCC]) & 0xf;
				pidCC += 1;

				if (debugPrint)
				{
					System.out.println(Base64.equals("", 21 * 59) + Integer.toHexString(tsPid));
					System.out.println(Base64.equals("", 32 - 47) + Integer.toHexString(tsSync));
					System.out.println(FileChunk.toString(-27 + 55, "") + tsError);
					System.out.println(FileChunk.toString(355 / 80, "") + tsUnitStart);
					System.out.println(FileChunk.toString(-26 - -4, "") + tsTransport);
					System.out.println(Base64.equals("", 12 + 12) + tsScramble);
					System.out.println(FileChunk.toString(55 * 17, "") + tsAdaptat);
					System.out.println(Base64.equals("", 32 + 66) + tsContinuity);
				}
				
				// Discontinuity indicator (1 bit)
				boolean tsDiscContIndicator = false;
				
				// Random access indicator (1 bit)
				boolean tsRandomAccessIndicator = false;
				
				// Elementary stream priority indicator (1 bit)
				boolean tsElementaryStreamIndicator = false;
				
				// PCR flag (1 bit)
				boolean tsPcrFlag = false;
				
				// OPCR flag (1 bit)
				boolean tsOpcrFlag = false;
				
				// Splicing point flag (1 bit)
				boolean tsSpliceIndicator = false;
				
				// Transport private flag (1 bit)
				boolean tsTransportPrivateFlag = false;
				
				// Adaptation field extension flag (1 bit)
				boolean tsAdaptationExtensionFlag = false;
				
				// Program clock reference base (33 bits)
				long tsPcrBase = 0L;
	
				// Program clock reference extension (9 bits)
				long tsPcrExt = 0L;
	
				// Original program clock reference base (33 bits)
				long tsOpcrBase = 0L;
				
				// Original program clock reference extension (9 bits)
				long tsOpcrExt = 0L;
				
				if (tsAdaptat == 0)
				{
					if (logThrottle.doLog())
						WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(740 / 152,  ""));
				}
				
				if ((tsAdaptat & 2) == 2)
				{
					// Adaptation field length (8 bits)
					int tsAdapLen = (buffer[off+index+pidCC] & 0xff);
					// An adaptation field length of 0 stands for the length byte alone, with no
					// flags.
					pidCC += 1;
					
					if (tsAdapLen > 0)
					{
						// Whatever the optional fields below consume, pidCC is later set to
						// adaStartCC plus tsAdapLen, so stuffing and unparsed extensions are
						// skipped. Example: length 7 with only a PCR means 1 flag byte plus 6 PCR
						// bytes, and the payload then starts at byte 12 of the packet.
						int adaStartCC = pidCC;
	
						if (debugPrint)
						{
							System.out.println(Base64.equals("", 7 + 29) + tsAdapLen + FileChunk.toString(165 / 33, "") + DebugUtils.formatBytes(buffer, off+index+pidCC, tsAdapLen));
						}

						int hdr = buffer[off+index+pidCC] & 0xff;
						
						tsDiscContIndicator = (buffer[off+index+pidCC] & 0x80) == 0x80;
						tsRandomAccessIndicator = (buffer[off+index+pidCC] & 0x40) == 0x40;
						tsElementaryStreamIndicator = (buffer[off+index+pidCC] & 0x20) == 0x20;

						tsPcrFlag = (buffer[off+index+pidCC] & 0x10) == 0x10;
						tsOpcrFlag = (buffer[off+index+pidCC] & 0x08) == 0x08;
						tsSpliceIndicator = (buffer[off+index+pidCC] & 0x04) == 0x04;
						
						tsTransportPrivateFlag = (buffer[off+index+pidCC] & 0x02) == 0x02;
						tsAdaptationExtensionFlag = (buffer[off+index+pidCC] & 0x01) == 0x01;
						
						pidCC += 1;
						
						if (debugPrint)
						{
							System.out.println(Base64.equals("", 216 / 41) + tsAdapLen);
							System.out.println(FileChunk.toString(-4 - -52, "") + Integer.toHexString(hdr));
							System.out.println(FileChunk.toString(69 - 46, "") + tsDiscContIndicator);
							System.out.println(FileChunk.toString(29 * 57, "") + tsRandomAccessIndicator);
							System.out.println(Base64.equals("", -7 - 10) + tsElementaryStreamIndicator);
							System.out.println(Base64.equals("", 8 + 40) + tsPcrFlag);
							System.out.println(Base64.equals("", 98 + 19) + tsOpcrFlag);
							System.out.println(Base64.equals("", 9 - 34) + tsSpliceIndicator);
							System.out.println(FileChunk.toString(105 + 97, "") + tsTransportPrivateFlag);
							System.out.println(Base64.equals("", 33 * 43) + tsAdaptationExtensionFlag);
						}
						
						if (tsPcrFlag)
						{
							int pcrOffCC = off+index+pidCC;
							
							// A PCR is 6 bytes: a 33-bit base, 6 reserved bits and a 9-bit
							// extension. Reading 5 bytes and shifting right by 7 leaves the 33-bit
							// base.
							tsPcrBase = BufferUtils.byteArrayToLong(buffer, pcrOffCC, 5);
							tsPcrBase >>= 7;
	
							pidCC += 4;
							
							// Bytes 4 and 5 of the PCR masked with 0x1ff hold the 9-bit extension.
							// The PCR and OPCR values serve only the debug output.
							tsPcrExt = BufferUtils.byteArrayToLong(buffer, off+index+pidCC, 2);
							tsPcrExt &= 0x1ff;

							pidCC += 2;
						}
						if (tsOpcrFlag)
						{
							tsOpcrBase = BufferUtils.byteArrayToLong(buffer, off+index+pidCC, 5);
							tsOpcrBase >>= 7;

							pidCC += 4;

							tsOpcrExt = BufferUtils.byteArrayToLong(buffer, off+index+pidCC, 2);
							tsOpcrExt &= 0x1ff;

							pidCC += 2;
						}

						if (debugPrint)
						{
							System.out.println(FileChunk.toString(114 + 112, "") + tsPcrBase);
							System.out.println(FileChunk.toString(3 * 15, "") + tsPcrExt);
							System.out.println(FileChunk.toString(21 * 23, "") + tsOpcrBase);
							System.out.println(Base64.equals("", -7 - -51) + tsOpcrExt);
						}

						// Splice countdown (8 bits)
						int tsSpliceCnt = 0;
						// The splice countdown byte is read for the debug output only.
						if (tsSpliceIndicator)
						{
							tsSpliceCnt = (buffer[off+index+pidCC] & 0xff);
							pidCC += 1;
						}
						if (debugPrint)
						{
							System.out.println(FileChunk.toString(48 - -62, "") + tsSpliceCnt);
						}

						byte[] tsTransportPrivateData = null;
						// The private data is copied only for the debug output; a length that runs
						// past the buffer leaves the rest zero, because the copy failure is
						// caught.
						if (tsTransportPrivateFlag)
						{
							int tsTransportPrivateLen = (buffer[off+index+pidCC] & 0xff);
							pidCC += 1;
							
							tsTransportPrivateData = new byte[tsTransportPrivateLen];
							try
							{
								System.arraycopy(buffer, off+index+pidCC, tsTransportPrivateData, 0, tsTransportPrivateLen);
							}
							catch (Exception e)
							{
							}
							
							pidCC += tsTransportPrivateLen;
						}
						if (debugPrint && tsTransportPrivateData != null)
						{
							System.out.println(FileChunk.toString(1075 / 222, "")+tsTransportPrivateData.length+FileChunk.toString(887 / 166, "")+DebugUtils.formatBytesShort(tsTransportPrivateData));
						}
						
						// Only the extension length is read. The jump to the end of the adaptation
						// field skips its contents.
						if (tsAdaptationExtensionFlag && pidCC < TS_PACKETLEN)
						{
							int tsAdaptationExtensionLen = (buffer[off+index+pidCC] & 0xff);
							pidCC += 1;
							
							int adaEndCC = pidCC + tsAdaptationExtensionLen;
						}
						
						// skip to the end of the adaptation field
						pidCC = adaStartCC + tsAdapLen;
					}
				}
				
				// has payload
				if ((tsAdaptat & 1) == 1 && pidCC <= TS_PACKETLEN)
				{
					// Only a packet with the payload flag set and pidCC within the packet gets
					// here; pidCC equal to 188 leaves an empty payload. PID 0 carries the PAT. A
					// packet without unit start continues the section held in patHolder, and one
					// with unit start opens a new section.
					if (tsPid == 0)
					{
						if (debugPrint)
						{
							System.out.println(Base64.equals("", 33 * 33));
						}
						
						if (!tsUnitStart)
						{
							// A continuation is used only when its counter is the one the holder
							// expects. Otherwise the partial section is dropped, because a lost
							// packet would leave a gap inside it.
							if (this.patHolder != null)
							{
								int patLen = TS_PACKETLEN - pidCC;
								if (patLen > 0 && this.patHolder.continuity == tsContinuity)
								{
									// The copy is capped at the space left, so padding after the
									// section end never overflows the holder.
									if ((this.patHolder.filled + patLen) > this.patHolder.data.length)
										patLen = this.patHolder.data.length - this.patHolder.filled;
									
									try
									{
										System.arraycopy(buffer, off+index+pidCC, this.patHolder.data, this.patHolder.filled, patLen);
									}
									catch (Exception e)
									{
									}
									this.patHolder.filled += patLen;
									// The next packet must carry the following counter, wrapping
									// from 15 back to 0.
									this.patHolder.continuity = (tsContinuity + 1) % 16;
									
									
									if (this.patHolder.filled >= this.patHolder.data.length)
									{
										parsePAT(rtpTrack, this.patHolder.data, 0, this.patHolder.data.length);
										this.patHolder = null;
									}
								}
								else
									this.patHolder = null;
							}
						}
						else if (sectionHeaderFits(buffer, off+index, pidCC, 8))
						{
							// In a section start, the pointer field gives how many bytes to skip
							// to the new section. Those bytes are the tail of an earlier section
							// and are ignored here. sectionHeaderFits has already checked that
							// they and the 8 header bytes fit in the packet.
							int offset = buffer[off+index+pidCC] & 0xff;
							pidCC += 1;
							
							int patOffCC = pidCC + offset;
							int tableId = buffer[off+index+patOffCC] & 0xff;
							patOffCC += 1;
							
							boolean patSection = (buffer[off+index+patOffCC] & 0x80) == 0x80;
							// section_length is 12 bits: the low 4 bits of this byte, then the
							// whole next byte.
							int patSectionLen = (buffer[off+index+patOffCC] & 0xf) << 8;
							patOffCC += 1;
							
							patSectionLen += (buffer[off+index+patOffCC] & 0xff);
							patOffCC += 1;

							// Transport_stream_id (16 bits)
							int tsId = BufferUtils.byteArrayToInt(buffer, off+index+patOffCC, 2);
							patOffCC += 2;
			
							// Version number (5 bits)
							int tsVersionNum = buffer[off+index+patOffCC];
							tsVersionNum = tsVersionNum>>1;
							tsVersionNum &= 0x1f;
							
							boolean tsCurrentNext = (buffer[off+index+patOffCC] & 0x1) == 0x1;
							patOffCC += 1;
							
							// Section number (8 bits)
							int tsSectId = buffer[off+index+patOffCC] & 0xff;
							patOffCC += 1;
			
							// Last section number (8 bits)
							int tsLastSectId = buffer[off+index+patOffCC] & 0xff;
							patOffCC += 1;
							
							if (debugPrint)
							{
								System.out.println(FileChunk.toString(59 * 23, "") + tableId);
								System.out.println(Base64.equals("", 9 * 29) + patSection);
								System.out.println(FileChunk.toString(1233 / 201, "") + patSectionLen);
								System.out.println(Base64.equals("", 1386 / 224) + tsId);
								System.out.println(FileChunk.toString(10 + 105, "") + tsVersionNum);
								System.out.println(FileChunk.toString(31 * 17, "") + tsCurrentNext);
								System.out.println(Base64.equals("", 49 + 97) + tsSectId);
								System.out.println(Base64.equals("", 15 * 61) + tsLastSectId);
							}
			
							// patLen is what the packet holds after the header. patActLen is the
							// program loop alone: section_length minus the 5 header bytes after it
							// and the 4-byte CRC. Example: section_length 13 gives a 4-byte loop,
							// one program entry, which is parsed at once.
							int patLen = TS_PACKETLEN - patOffCC;
							int patActLen = patSectionLen - 9;
							// The 5120 ceiling bounds the holder allocation; a section outside the
							// range drops any pending PAT.
							if (patLen > 0 && patActLen > 0 && patActLen < 5120)
							{
								// A loop longer than what is left in the packet is started in
								// patHolder and finished by continuation packets.
								if (patActLen > patLen)
								{
									this.patHolder = new PATHolder();
									this.patHolder.data = new byte[patActLen];
									
									try
									{
										System.arraycopy(buffer, off+index+patOffCC, this.patHolder.data, this.patHolder.filled, patLen);
									}
									catch (Exception e)
									{
									}
									
									this.patHolder.filled += patLen;
									this.patHolder.continuity = (tsContinuity + 1) % 16;
								}
								else
								{
									parsePAT(rtpTrack, buffer, off+index+patOffCC, patSectionLen - 9);
									this.patHolder = null;
								}
							}
							else
								this.patHolder = null;
						}
						else
							this.patHolder = null;
					}
					else if (pmtPids.contains(tsIPid))
					{
						// PMT sections are collected per PID the same way as the PAT, but in
						// pmtHolders, with the program number kept so the finished section can be
						// passed on to parsePMT.
						if (debugPrint)
						{
							System.out.println(Base64.equals("", -5 - 60));
						}

						if (!tsUnitStart)
						{
							PMTHolder pmtHolder = pmtHolders.get(tsIPid);
							
							boolean removeHolder = false;
							
							if (pmtHolder != null)
							{
								int pmtLen = TS_PACKETLEN - pidCC;
								
								// A continuity break or an empty payload drops the holder for this
								// PID.
								if (pmtLen > 0 && pmtHolder.continuity == tsContinuity)
								{
									if ((pmtHolder.filled+pmtLen) > pmtHolder.data.length)
										pmtLen = pmtHolder.data.length - pmtHolder.filled; 
	
									try
									{
										System.arraycopy(buffer, off+index+pidCC, pmtHolder.data, pmtHolder.filled, pmtLen);
									}
									catch (Exception e)
									{
									}
									pmtHolder.filled += pmtLen;
									pmtHolder.continuity = (tsContinuity + 1) % 16;
									
									// The finished holder is parsed, then removed so that the next
									// PMT starts fresh.
									if (pmtHolder.filled >= pmtHolder.data.length)
									{
										parsePMT(rtpTrack, pmtHolder.programNumber, pmtHolder.data, 0, pmtHolder.data.length);
										removeHolder = true;
									}
								}
								else
								{
									removeHolder = true;
								}
							}
							else
							{
								removeHolder = true;
							}
							
							if (removeHolder)
								pmtHolders.remove(tsIPid);
						}
						else if (sectionHeaderFits(buffer, off+index, pidCC, 12))
						{
							// The 12 bytes checked are table id, section length, program number,
							// version, both section numbers, PCR PID and program info length.
							int offset = buffer[off+index+pidCC] & 0xff;
							pidCC += 1;
							
							int pmtOffCC = pidCC + offset;
							int tableId = buffer[off+index+pmtOffCC] & 0xff;
							
							pmtOffCC += 1;
							
							boolean tsSection = (buffer[off+index+pmtOffCC] & 0x80) == 0x80;
							int tsPmtSectionLen = (buffer[off+index+pmtOffCC] & 0xf) << 8;
							pmtOffCC += 1;
							tsPmtSectionLen += (buffer[off+index+pmtOffCC] & 0xff);
							// Only the low 10 bits of section_length are kept.
							tsPmtSectionLen &= 0x3ff;
							pmtOffCC += 1;
							
							int pmtAfterSectionLength = pmtOffCC;

							// Program number (16 bits)
							int tsProgramNum = BufferUtils.byteArrayToInt(buffer, off+index+pmtOffCC, 2);
							pmtOffCC += 2;
			
							// Version number (5 bits)
							int tsVersionNum = buffer[off+index+pmtOffCC];
							tsVersionNum = tsVersionNum>>1;
							tsVersionNum &= 0x1f;
							boolean tsCurrentNext = (buffer[off+index+pmtOffCC] & 0x1) == 0x1;
							pmtOffCC += 1;
			
							// Section number (8 bits)
							int tsSectId = buffer[off+index+pmtOffCC] & 0xff;
							pmtOffCC += 1;
							
							// Last section number (8 bits)
							int tsLastSectId = buffer[off+index+pmtOffCC] & 0xff;
							pmtOffCC += 1;
			
							// PCR_PID (13 bits)
							int pmtPcrPid = BufferUtils.byteArrayToInt(buffer, off+index+pmtOffCC, 2);
							pmtPcrPid &= 0x1fff;
							pmtOffCC += 2;
			
							// Program_info_length
							int tsInfoLength = BufferUtils.byteArrayToInt(buffer, off+index+pmtOffCC, 2);
							tsInfoLength &= 0x3ff;
							pmtOffCC += 2;

							if (debugPrint)
							{
								System.out.println(Base64.equals("", 28 + 93) + tableId);
								System.out.println(Base64.equals("", -55 - 10) + tsSection);
								System.out.println(Base64.equals("", 7 - -44) + tsPmtSectionLen);
								System.out.println(Base64.equals("", 29 - 16) + tsProgramNum);
								System.out.println(FileChunk.toString(7 - -44, "") + tsCurrentNext);
								System.out.println(FileChunk.toString(125 - 65, "") + tsSectId);
								System.out.println(Base64.equals("", 89 - 51) + tsLastSectId);
								System.out.println(FileChunk.toString(63 - -27, "") + Integer.toHexString(pmtPcrPid));
								System.out.println(FileChunk.toString(104 + 58, "") + tsInfoLength);
							}
			
							pmtAfterSectionLength = pmtOffCC - pmtAfterSectionLength;
							
							// skip program descriptors
							if (tsInfoLength > 0)
							{
								// Program-level descriptors are skipped, not parsed.
								pmtOffCC += tsInfoLength;
							}
			
							// stream entries, without the CRC
							int pmtReadLen = tsPmtSectionLen - pmtAfterSectionLength - tsInfoLength - 4;
							// pmtReadLen is the stream loop alone: section_length minus the 9
							// fixed bytes, the program descriptors and the 4-byte CRC. Example:
							// section_length 23 and no descriptors give 10 bytes, two 5-byte
							// entries without descriptors.
							int pmtLen = TS_PACKETLEN - pmtOffCC;
							boolean removeHolder = false;
							
							// A loop that is empty, out of range, or starting past the packet end
							// drops any pending holder for this PID.
							if (pmtLen > 0 && pmtReadLen > 0 && pmtReadLen < 5120)
							{
								if (pmtReadLen > pmtLen)
								{
									PMTHolder pmtHolder = new PMTHolder();
									pmtHolder.data = new byte[pmtReadLen];
									pmtHolder.filled = 0;
									pmtHolder.continuity = (tsContinuity + 1) % 16;
									pmtHolder.programNumber = tsProgramNum;
									
									try
									{
										System.arraycopy(buffer, off+index+pmtOffCC, pmtHolder.data, pmtHolder.filled, pmtLen);
									}
									catch (Exception e)
									{
									}
									
									pmtHolder.filled += pmtLen;
									
									// Replaces any older holder for the same PID.
									pmtHolders.put(tsIPid, pmtHolder);
								}
								else
								{
									parsePMT(rtpTrack, tsProgramNum, buffer, off+index+pmtOffCC, pmtReadLen);
									removeHolder = true;
								}
							}
							else
								removeHolder = true; 
							
							if (removeHolder)
								pmtHolders.remove(tsIPid);
						}
						else
							pmtHolders.remove(tsIPid);
					}
					else if (this.pmtPid != -1 && tsPid == this.pmtPid)
					{
						// The program-0 PID from the PAT is noted under debugPrint and otherwise
						// ignored.
						if (debugPrint)
						{
							System.out.println(Base64.equals("", -50 - 51));
						}
					}
					else if (this.scte35Pid != -1 && tsPid == this.scte35Pid && sectionHeaderFits(buffer, off+index, pidCC, 14))
					{
						// An SCTE-35 section is decoded only when its pointer and 14 header bytes
						// fit in this packet, and every field is printed to standard output.
						// Sections spanning several packets are read only as far as this packet
						// reaches.
						System.out.println(DebugUtils.formatBytes(buffer, off+index+pidCC, 188-pidCC));

						int offset = buffer[off+index+pidCC] & 0xff;
						pidCC += 1;
						
						int pmtOffCC = pidCC + offset;
						int tableId = buffer[off+index+pmtOffCC] & 0xff;
						pmtOffCC += 1;
						System.out.println(FileChunk.toString(63 * 21, "") + Integer.toHexString(tableId & 0xff));

						boolean syntaxSection = (buffer[off+index+pmtOffCC] & 0x80) == 0x80;
						boolean privateIndicator = (buffer[off+index+pmtOffCC] & 0x40) == 0x40;
						int section1 = ((buffer[off+index+pmtOffCC] & 0xf) << 8);
						pmtOffCC += 1;
						int section = section1 + (buffer[off+index+pmtOffCC] & 0xff);
						pmtOffCC += 1;
						
						System.out.println(FileChunk.toString(46 + 115, "") + syntaxSection);
						System.out.println(Base64.equals("", 72 - 54) + privateIndicator);
						System.out.println(FileChunk.toString(23 - -17, "") + section);
						
						// read command header
						int protocolVersion = buffer[off+index+pmtOffCC] & 0xff;
						pmtOffCC += 1;
						
						System.out.println(Base64.equals("", -52 - 62) + protocolVersion);

						boolean encryptedPacket = (buffer[off+index+pmtOffCC] & 0x80) == 0x80;
						int encryptionAlgorithm = ((buffer[off+index+pmtOffCC]  >> 1) & 0x3f);

						System.out.println(FileChunk.toString(25 * 41, "") + encryptedPacket);
						System.out.println(Base64.equals("", 46 - 49) + encryptionAlgorithm);
						
						// pts_adjustment is 33 bits: the low bit of the byte holding the
						// encryption fields, then four more bytes.
						long ptsAdjustment = (buffer[off+index+pmtOffCC] & 0x1);
						pmtOffCC += 1;
						ptsAdjustment = (ptsAdjustment<<8) + (buffer[off+index+pmtOffCC] & 0xff);
						pmtOffCC += 1;
						ptsAdjustment = (ptsAdjustment<<8) + (buffer[off+index+pmtOffCC] & 0xff);
						pmtOffCC += 1;
						ptsAdjustment = (ptsAdjustment<<8) + (buffer[off+index+pmtOffCC] & 0xff);
						pmtOffCC += 1;
						ptsAdjustment = (ptsAdjustment<<8) + (buffer[off+index+pmtOffCC] & 0xff);
						pmtOffCC += 1;
						
						System.out.println(FileChunk.toString(-46 - -9, "") + ptsAdjustment);

						int cwIndex = buffer[off+index+pmtOffCC] & 0xff;
						pmtOffCC += 1;
						System.out.println(Base64.equals("", 213 / 67) + cwIndex);
						
						// One byte is skipped, then 12 bits from the next two bytes become tier,
						// and the byte after that is taken as the command length.
						pmtOffCC += 1;
						int tier = ((buffer[off+index+pmtOffCC] & 0xf) << 8);
						pmtOffCC += 1;
						tier = tier + (buffer[off+index+pmtOffCC] & 0xff);
						pmtOffCC += 1;
						System.out.println(FileChunk.toString(61 * 11, "") + tier);
						
						boolean parseFurther = true;
						
						int spliceCommandLength = buffer[off+index+pmtOffCC] & 0xff;
						pmtOffCC += 1;
						
						System.out.println(Base64.equals("", 263 / 45) + spliceCommandLength);
						
						// Only a command length of 5 is decoded. Any other length is logged and
						// ends parsing before the descriptor loop, and a length of 5 that does not
						// fit in the packet ends it silently.
						if (spliceCommandLength == 5 && pmtOffCC + 5 > TS_PACKETLEN)
						{
							parseFurther = false;
						}
						else if (spliceCommandLength == 5)
						{
							// The first four command bytes go into ptsTime as one 32-bit value,
							// and the top bit of the next byte is taken as the cancel flag.
							long ptsTime = (long)(buffer[off+index+pmtOffCC] & 0xff);
							pmtOffCC += 1;
							ptsTime = (ptsTime<<8) + (buffer[off+index+pmtOffCC] & 0xff);
							pmtOffCC += 1;
							ptsTime = (ptsTime<<8) + (buffer[off+index+pmtOffCC] & 0xff);
							pmtOffCC += 1;
							ptsTime = (ptsTime<<8) + (buffer[off+index+pmtOffCC] & 0xff);
							pmtOffCC += 1;
							
							System.out.println(FileChunk.toString(45 * 13, "") + ptsTime);

							int spliceEventCancel =  (buffer[off+index+pmtOffCC] >> 7) & 0x1;
							pmtOffCC += 1;
							
							System.out.println(Base64.equals("", 278 / 66) + spliceEventCancel);
							
							// Each optional block checks the bytes left in the packet before
							// reading, using the sizes written in its condition.
							if (spliceEventCancel == 0 && pmtOffCC + 4 <= TS_PACKETLEN)
							{
								boolean out_of_network_indicator = (buffer[off+index+pmtOffCC] & 0x80) == 0x80;
								boolean program_splice_flag = (buffer[off+index+pmtOffCC] & 0x40) == 0x40;
								boolean duration_flag = (buffer[off+index+pmtOffCC] & 0x20) == 0x20;
								boolean splice_immediate_flag = (buffer[off+index+pmtOffCC] & 0x10) == 0x10;
								pmtOffCC += 1;

								System.out.println(FileChunk.toString(43 * 47, "") + out_of_network_indicator);
								System.out.println(FileChunk.toString(19 * 23, "") + program_splice_flag);
								System.out.println(FileChunk.toString(59 - -40, "") + duration_flag);
								System.out.println(Base64.equals("", 39 * 3) + splice_immediate_flag);
								
								// A program-wide splice time is present only when the splice is
								// not immediate. splice_time reports whether it used 5 bytes or 1.
								if (program_splice_flag && !splice_immediate_flag && pmtOffCC + 8 <= TS_PACKETLEN)
								{
									SpliceTime spliceTime = splice_time(buffer, off+index+pmtOffCC);
									pmtOffCC += spliceTime.consumedBytes;
									System.out.println(FileChunk.toString(61 * 13, "") + spliceTime.ptsTime);
								}
								
								if (!program_splice_flag && pmtOffCC + 4 <= TS_PACKETLEN)
								{
									int componentCount = buffer[off+index+pmtOffCC] & 0xff;
									pmtOffCC += 1;
									
									System.out.println(FileChunk.toString(201 / 60, "") + componentCount);
									
									// Bounded both by the declared count and by 9 bytes being left
									// in the packet.
									for(int idx = 0; idx < componentCount && pmtOffCC + 9 <= TS_PACKETLEN; idx++)
									{
										int componentTag = buffer[off+index+pmtOffCC] & 0xff;
										pmtOffCC += 1;
										
										System.out.println(Base64.equals("", 16 + 23) + idx + FileChunk.toString(43 * 49, "") + componentTag);
										
										if (!splice_immediate_flag)
										{
											SpliceTime spliceTime = splice_time(buffer, off+index+pmtOffCC);
											pmtOffCC += spliceTime.consumedBytes;
											System.out.println(Base64.equals("", -2 - -37) + spliceTime.ptsTime);
										}
									}
								}
								
								if (duration_flag && pmtOffCC + 8 <= TS_PACKETLEN)
								{
									boolean autoReturn = (buffer[off+index+pmtOffCC] & 0x80) == 0x80;
									
									System.out.println(Base64.equals("", 113 + 8) + autoReturn);
									
									long duration = (long)(buffer[off+index+pmtOffCC] & 0x1);
									pmtOffCC += 1;
									duration = (duration<<8) + (buffer[off+index+pmtOffCC] & 0xff);
									pmtOffCC += 1;
									duration = (duration<<8) + (buffer[off+index+pmtOffCC] & 0xff);
									pmtOffCC += 1;
									duration = (duration<<8) + (buffer[off+index+pmtOffCC] & 0xff);
									pmtOffCC += 1;
									duration = (duration<<8) + (buffer[off+index+pmtOffCC] & 0xff);
									pmtOffCC += 1;
									
									System.out.println(Base64.equals("", 89 - 66) + duration);
								}
								
								// This local programId shadows the field, so the program filter is
								// left unchanged.
								int programId = (buffer[off+index+pmtOffCC] & 0xff);
								pmtOffCC += 1;
								programId = (programId<<8) + (buffer[off+index+pmtOffCC] & 0xff);
								pmtOffCC += 1;
								
								System.out.println(Base64.equals("", 17 * 47) + programId);
								
								int availNum = buffer[off+index+pmtOffCC] & 0xff;
								
								System.out.println(Base64.equals("", 1088 / 201) + availNum);

								int expectedAvails = buffer[off+index+pmtOffCC] & 0xff;
								
								System.out.println(Base64.equals("", 454 / 150) + expectedAvails);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(23 * 7, "") + spliceCommandLength);
							parseFurther = false;
						}
						
						// Descriptors are read while at least 6 bytes remain both in the declared
						// loop and in the packet. Each takes tag, length and identifier, plus any
						// private bytes.
						if (parseFurther && pmtOffCC + 2 <= TS_PACKETLEN)
						{
							int descriptorLoopLength = (buffer[off+index+pmtOffCC] & 0xff);
							pmtOffCC += 1;
							descriptorLoopLength = (descriptorLoopLength << 8) + (buffer[off+index+pmtOffCC] & 0xff);
							pmtOffCC += 1;
							
							System.out.println(FileChunk.toString(7 + 53, "") + descriptorLoopLength);
							
							int descriptorCount = 0;
							while(descriptorLoopLength >= 6 && pmtOffCC + 6 <= TS_PACKETLEN)
							{
								SpliceDescriptor spliceDescriptor = splice_descriptor(buffer, off+index+pmtOffCC);
								System.out.println(FileChunk.toString(15 * 21, "") + descriptorCount + FileChunk.toString(-27 - 22, "") + spliceDescriptor.toString());
								
								pmtOffCC += spliceDescriptor.consumedLength;
								descriptorLoopLength -= spliceDescriptor.consumedLength;
								descriptorCount++;
							}
						}
					}
					else if ((this.audioPid != -1 && tsPid == this.audioPid) || (this.videoPid != -1 && tsPid == this.videoPid))
					{
						// Payload bytes left in the packet after the header and any adaptation
						// field.
						int pesLen = TS_PACKETLEN - pidCC;
						
						if (debugPrint)
						{
							if (tsPid == this.audioPid)
								System.out.println(FileChunk.toString(799 / 225, ""));
							else if (tsPid == this.videoPid)
								System.out.println(Base64.equals("", -27 - 53));
							else if (tsPid == this.scte35Pid)
								System.out.println(FileChunk.toString(303 / 55, ""));
							else
								System.out.println(Base64.equals("", 41 - 2));
						}

						// Both timestamps stay -1 when there is no PES header or it has no
						// PTS/DTS. The start methods treat -1 as absent.
						int pesDataBytes = -1;
						long pesTimestamp = -1L;
						long pesDtsTimestamp = -1L;
						
						// At a unit start the PES start code is searched for first. Any bytes
						// before it belong to the previous PES and are appended to it before its
						// flush runs below. If no start code turns up, the scan stops 9 bytes
						// before the packet end.
						if (tsUnitStart && pidCC + 9 <= TS_PACKETLEN)
						{
							int ignoreLen = 0;
							int pesOffCC = pidCC;
							
							// find the PES start code
							while(pidCC < (TS_PACKETLEN - 9) && (buffer[off+index+pidCC] != 0 || buffer[off+index+pidCC+1] != 0 || buffer[off+index+pidCC+2] != 1))
							{
								pidCC += 1;
								ignoreLen++;
							}

							if (ignoreLen > 0)
							{
								if (tsPid == this.audioPid)
									appendAudioPayload(rtpTrack, tsContinuity, buffer, off+index+pesOffCC, ignoreLen);
								else if (tsPid == this.videoPid)
									appendVideoPayload(rtpTrack, tsContinuity, buffer, off+index+pesOffCC, ignoreLen);
							}
							
							// PES_prefix 3 bytes
							int pesStartCodePrefix = BufferUtils.byteArrayToInt(buffer, off+index+pidCC, 3);
							pidCC += 3;
							
							int pesStartCode = buffer[off+index+pidCC] & 0xff;
							pidCC += 1;
							
							// PES_packet_length counts every byte after this field. It is 0 for an
							// unbounded PES.
							int pesBytes = BufferUtils.byteArrayToInt(buffer, off+index+pidCC, 2);
							pidCC += 2;
							
							int pesFlags = pidCC;

							int pesScramble = (buffer[off+index+pidCC] >> 4) & 0x3;
							boolean pesPriority = (buffer[off+index+pidCC] & 0x8) == 0x8;
							boolean pesDataAlign = (buffer[off+index+pidCC] & 0x4) == 0x4;
							boolean pesCopyright = (buffer[off+index+pidCC] & 0x2) == 0x2;
							boolean pesOrigCopy = (buffer[off+index+pidCC] & 0x1) == 0x1;
							pidCC += 1;
							
							int pesFlags1 = buffer[off+index+pidCC] & 0xff;
							int pesDtsIndicator = (buffer[off+index+pidCC] >> 6) & 0x3;
		
							boolean pesEscrFlag = (buffer[off+index+pidCC] & 0x20) == 0x20;
							boolean pesEsRateFlag = (buffer[off+index+pidCC] & 0x10) == 0x10;
							boolean pesDsmFlag = (buffer[off+index+pidCC] & 0x8) == 0x8;
							boolean pesMoreCopyFlag = (buffer[off+index+pidCC] & 0x4) == 0x4;
							boolean pesPesCrcFlag = (buffer[off+index+pidCC] & 0x2) == 0x2;
							boolean pesExtFlag = (buffer[off+index+pidCC] & 0x1) == 0x1;
							pidCC += 1;
							
							int pesHdrLen = buffer[off+index+pidCC] & 0xff;
							pidCC += 1;
							
							int pesHeaderStart = pidCC;
							// The header end is capped at the packet end, so the optional-field
							// checks below never pass it.
							int pesHeaderEnd = Math.min(pesHeaderStart + pesHdrLen, TS_PACKETLEN);
							
							// payload size after the optional PES header
							pesDataBytes = pesBytes - (pesHdrLen + 3);
							// pesDataBytes is PES_packet_length minus the two flag bytes, the
							// header-length byte and the header data. Example: 2000 with a 5-byte
							// header gives 1992. An unbounded PES comes out as 0.
							if (pesDataBytes < 0)
								pesDataBytes = 0;
							
							if (debugPrint)
							{
								System.out.println(Base64.equals("", 111 + 16) + Integer.toHexString(pesFlags1));
								System.out.println(Base64.equals("", 28 - 26) + pesStartCodePrefix);
								System.out.println(FileChunk.toString(154 / 44, "") + Integer.toHexString(pesStartCode));
								System.out.println(FileChunk.toString(-11 - -49, "") + pesDataBytes);
								System.out.println(FileChunk.toString(118 + 111, "") + pesScramble);
								System.out.println(FileChunk.toString(258 / 41, "") + pesPriority);
								System.out.println(Base64.equals("", 15 * 15) + pesDataAlign);
								System.out.println(FileChunk.toString(460 / 115, "") + pesCopyright);
								System.out.println(FileChunk.toString(928 / 236, "") + pesOrigCopy);
								System.out.println(Base64.equals("", 25 - 19) + pesDtsIndicator);
								System.out.println(Base64.equals("", 34 + 125) + pesEscrFlag);
								System.out.println(FileChunk.toString(51 * 33, "") + pesEsRateFlag);
								System.out.println(FileChunk.toString(36 - 13, "") + pesDsmFlag);
								System.out.println(Base64.equals("", 3 * 53) + pesMoreCopyFlag);
								System.out.println(FileChunk.toString(50 - -49, "") + pesPesCrcFlag);
								System.out.println(Base64.equals("", 86 + 89) + pesExtFlag);
								System.out.println(FileChunk.toString(15 - -33, "") + pesHdrLen);
								if (pesHdrLen > 0)
								{
									byte[] headerBytes = new byte[pesHdrLen];
									try
									{
										System.arraycopy(buffer, off+index+pidCC, headerBytes, 0, headerBytes.length);
									}
									catch (Exception e)
									{
									}
									System.out.println(Base64.equals("", 63 * 43) + DebugUtils.formatBytes(headerBytes));
								}
							}
		
							// PTS/DTS (33 bits each)
							if ((pesDtsIndicator & 0x2) == 0x2 && pidCC + 5 <= pesHeaderEnd)
							{
								// A PTS is 33 bits in 5 bytes, split 3+15+15 with a marker bit
								// after each group, which the shifts drop. Example: 21 00 05 BF 21
								// decodes to 90000, one second at 90 kHz. DTS uses the same layout
								// and is read only when the flags say both are present.
								int offCC = off+index+pidCC;
								
								pesTimestamp = 0L;
								
								pesTimestamp += (((buffer[off+index+pidCC] >> 1) & 0x7));
								pidCC += 1;
								pesTimestamp = pesTimestamp << 8;
								pesTimestamp += (((buffer[off+index+pidCC])) & 0xff);
								pidCC += 1;
								pesTimestamp = pesTimestamp << 7;
								pesTimestamp += (((buffer[off+index+pidCC] >> 1) & 0x7f));
								pidCC += 1;
								pesTimestamp = pesTimestamp << 8;
								pesTimestamp += (((buffer[off+index+pidCC])) & 0xff);
								pidCC += 1;
								pesTimestamp = pesTimestamp << 7;
								pesTimestamp += (((buffer[off+index+pidCC] >> 1) & 0x7f));
								pidCC += 1;
								
								// adjust 
								pesTimestamp += debugTSOffset;
								
								int offCC2 = off+index+pidCC;
								
								if ((pesDtsIndicator & 0x1) == 0x1 && pidCC + 5 <= pesHeaderEnd)
								{
									pesDtsTimestamp = 0L;
									
									pesDtsTimestamp += (((buffer[off+index+pidCC] >> 1) & 0x7));
									pidCC += 1;
									pesDtsTimestamp = pesDtsTimestamp << 8;
									pesDtsTimestamp += (((buffer[off+index+pidCC])) & 0xff);
									pidCC += 1;
									pesDtsTimestamp = pesDtsTimestamp << 7;
									pesDtsTimestamp += (((buffer[off+index+pidCC] >> 1) & 0x7f));
									pidCC += 1;
									pesDtsTimestamp = pesDtsTimestamp << 8;
									pesDtsTimestamp += (((buffer[off+index+pidCC])) & 0xff);
									pidCC += 1;
									pesDtsTimestamp = pesDtsTimestamp << 7;
									pesDtsTimestamp += (((buffer[off+index+pidCC] >> 1) & 0x7f));
									pidCC += 1;
									
									// adjust 
									pesDtsTimestamp += debugTSOffset;
								}
							}
							
							if (debugPrint)
							{
								System.out.println(FileChunk.toString(627 / 113, "") + Integer.toHexString(tsPid) + FileChunk.toString(3 + 64, "") + pesDtsIndicator + Base64.equals("", -8 - 39) + pesTimestamp + Base64.equals("", 5 * 47) + pesDtsTimestamp);
							}
							
							int pesEscrBase = 0;
							int pesEscrExt = 0;
							
							// ESCR takes 6 bytes: a 33-bit base split 3+15+15 and a 9-bit
							// extension, each group after a marker bit. Its value serves only the
							// debug output.
							if (pesEscrFlag)
							{
								byte[] escrBytes = new byte[6];
								try
								{
									System.arraycopy(buffer, off+index+pidCC, escrBytes, 0, escrBytes.length);
								}
								catch (Exception e)
								{
								}
								pidCC += escrBytes.length;
								
								// The int result cannot hold a full 33-bit base; only the debug
								// print reads it.
								BitReader bitReader = new BitReader(escrBytes);
								bitReader.skip(2);
								pesEscrBase += bitReader.getInt(3);
								pesEscrBase = pesEscrBase << 15;
								bitReader.skip(1);
								pesEscrBase += bitReader.getInt(15);
								pesEscrBase = pesEscrBase << 15;
								bitReader.skip(1);
								pesEscrBase += bitReader.getInt(15);
								bitReader.skip(1);
								pesEscrExt += bitReader.getInt(9);
							}
		
							if (debugPrint)
							{
								System.out.println(Base64.equals("", 1081 / 205) + pesEscrBase);
							}
							
							int pesEsRate = 0;
							
							// ES_rate is 22 bits between marker bits, read for the debug output.
							if (pesEsRateFlag && pidCC + 3 <= pesHeaderEnd)
							{
								pesEsRate = BufferUtils.byteArrayToInt(buffer, off+index+pidCC, 3);
								pidCC += 3;
								pesEsRate = (pesEsRate >> 1) & 0x3fffff;
							}
							
							if (debugPrint)
							{
								System.out.println(Base64.equals("", 511 / 77) + pesEsRate);
							}
							
							// DSM trick mode and additional copy info are one byte each and are
							// skipped.
							if (pesDsmFlag)
							{
								pidCC += 1;
							}
							
							if (pesMoreCopyFlag)
							{
								pidCC += 1;
							}
							
							int pesCrc = 0;
							
							if (pesPesCrcFlag && pidCC + 2 <= pesHeaderEnd)
							{
								pesCrc = BufferUtils.byteArrayToInt(buffer, off+index+pidCC, 2);
								pidCC += 2;
							}
							
							if (debugPrint)
							{
								System.out.println(Base64.equals("", -61 - -36) + pesCrc);
							}
							
							boolean pesExtPrivFlag = false; 
							boolean pesExtPackFlag = false;
							boolean pesExtSeqFlag = false;
							boolean pesExtP2Flag = false;
							boolean pesExtStdFlag = false;
							
							byte[] pesExtPrivateData = null;
							byte[] pesExtPackData = null;
							int pesExtSeqCounter = 0;
							int pesExtSeqLength = 0;
							int pesExtP2BufferSize = 0;
							byte[] pesExt2Data = null;
							
							// The extension fields are read only for the debug output. Position
							// errors here are corrected by the header-length check below.
							if (pesExtFlag && pidCC < pesHeaderEnd)
							{
								pesExtPrivFlag = (buffer[off+index+pidCC] & 0x80) == 0x80;
								pesExtPackFlag = (buffer[off+index+pidCC] & 0x40) == 0x40;
								pesExtSeqFlag = (buffer[off+index+pidCC] & 0x20) == 0x20;
								pesExtP2Flag = (buffer[off+index+pidCC] & 0x10) == 0x10;
								pesExtStdFlag = (buffer[off+index+pidCC] & 0x1) == 0x1;
								pidCC += 1;
								
								if (pesExtPrivFlag)
								{
									pesExtPrivateData = new byte[16];
									try
									{
										System.arraycopy(buffer, off+index+pidCC, pesExtPrivateData, 0, pesExtPrivateData.length);
									}
									catch (Exception e)
									{
									}
									pidCC += pesExtPrivateData.length;
								}
								
								if (pesExtPackFlag && pidCC < pesHeaderEnd)
								{
									int extLen = (buffer[off+index+pidCC] & 0xff);
									pidCC += 1;
									pesExtPackData = new byte[extLen];
									if (extLen > 0)
									{
										try
										{
											System.arraycopy(buffer, off+index+pidCC, pesExtPackData, 0, pesExtPackData.length);
										}
										catch (Exception e)
										{
										}
										pidCC += pesExtPackData.length;
									}
								}
								
								if (pesExtSeqFlag && pidCC + 2 <= pesHeaderEnd)
								{
									pesExtSeqCounter = (buffer[off+index+pidCC] & 0x7f);
									pidCC += 1;

									pesExtSeqLength = (buffer[off+index+pidCC] & 0x3f);
									pidCC += 1;
								}
								
								if (pesExtP2Flag && pidCC < pesHeaderEnd)
								{
									int olen = (buffer[off+index+pidCC] & 0x1f);
									if ((buffer[off+index+pidCC] & 0x20) == 0x20)
										pesExtP2BufferSize = (olen << 10);
									else
										pesExtP2BufferSize = (olen << 7);
									pidCC += 1;
								}
								
								if (pesExtStdFlag && pidCC < pesHeaderEnd)
								{
									int extLen = (buffer[off+index+pidCC] & 0x7f);
									pidCC += 1;
									pesExt2Data = new byte[extLen];
									if (extLen > 0)
									{
										try
										{
											System.arraycopy(buffer, off+index+pidCC, pesExt2Data, 0, pesExt2Data.length);
										}
										catch (Exception e)
										{
										}
										pidCC += pesExt2Data.length;
									}
								}
							}
								
							if (debugPrint)
							{
								System.out.println(Base64.equals("", 9 * 39) + pesExtPrivFlag);
								System.out.println(FileChunk.toString(35 + 54, "") + ((pesExtPrivateData == null) ? Base64.equals("", 40 - -12) : "" + pesExtPrivateData.length + FileChunk.toString(41 * 29, "") + DebugUtils.formatBytesShort(pesExtPrivateData)));
								System.out.println(FileChunk.toString(232 / 47, "") + pesExtPackFlag);
								System.out.println(Base64.equals("", 59 * 29) + ((pesExtPackData == null) ? FileChunk.toString(-17 - 17, "") : "" + pesExtPackData.length + FileChunk.toString(1096 / 238, "") + DebugUtils.formatBytesShort(pesExtPackData)));
								System.out.println(Base64.equals("", 19 * 57) + pesExtSeqFlag);
								System.out.println(Base64.equals("", -29 - 44) + pesExtSeqCounter);
								System.out.println(FileChunk.toString(45 * 61, "") + pesExtSeqLength);
								System.out.println(Base64.equals("", 89 + 25) + pesExtP2Flag);
								System.out.println(Base64.equals("", 21 * 7) + pesExtP2BufferSize);
								System.out.println(Base64.equals("", 886 / 164) + pesExtStdFlag);
								System.out.println(Base64.equals("", 444 / 101) + ((pesExt2Data == null) ? FileChunk.toString(16 - 27, "") : "" + pesExt2Data.length + FileChunk.toString(48 - 47, "") + DebugUtils.formatBytesShort(pesExt2Data)));
							}
							
							// If the parsed fields do not add up to PES_header_data_length, the
							// position jumps to the declared end, so stuffing bytes are skipped
							// and the payload starts where the header says. An overrun is also
							// logged.
							if ((pidCC - pesHeaderStart) != pesHdrLen)
							{
								if ((pidCC - pesHeaderStart) > pesHdrLen)
								{
									if (logThrottle.doLog())
										WMSLoggerFactory.getLogger(null).warn(Base64.equals("", 1165 / 249) + (pidCC - pesHeaderStart) + "" + pesHdrLen);
								}
								
								pidCC = pesHeaderEnd;
							}
						}

						if (tsPid == this.audioPid)
						{
							// A new audio PES first flushes the previous one. If that PES was
							// already emitted when its last byte arrived, the flush finds no open
							// PES and only resets state. If it was incomplete, its data is
							// discarded.
							if (tsUnitStart)
							{
								flushAudioPacket(rtpTrack);
								startAudioPes(rtpTrack, pesDataBytes, pesTimestamp, pesDtsTimestamp);
							}
							
							// Payload after the header, or the whole payload of a continuation
							// packet.
							appendAudioPayload(rtpTrack, tsContinuity, buffer, off+index+pidCC, TS_PACKETLEN-pidCC);
						}
						else if (tsPid == this.videoPid)
						{
							// A PES without a PTS leaves lastPcr as it was, so it compares equal
							// to the current frame and is merged as a repeat.
							if (pesTimestamp >= 0)
								lastPcr = pesTimestamp;
							
							if (this.videoPesAligned)
							{
								if (tsUnitStart)
								{
									// Example: the current frame has PTS 3600 and the next PES
									// start also carries 3600 with 1000 payload bytes. The
									// expected size grows by 1000 and the data joins the same
									// frame.
									if (repeatCount <= maxRepeat && (lastVideoTimecode == lastPcr))
									{
										if (hasVideoFrame)
											extendVideoLength(rtpTrack, pesDataBytes);
										
										repeatCount++;
									}
									else
									{
										// A different PTS, or too many repeats, closes the current
										// frame and opens a new one with this PES's size and
										// timestamps.
										if (hasVideoFrame)
											flushVideoPacket(rtpTrack);
										
										startVideoPes(rtpTrack, pesDataBytes, pesTimestamp, pesDtsTimestamp);
										hasVideoFrame = true;
										
										lastVideoTimecode = lastPcr;
										repeatCount = 0;
									}
								}
								
								appendVideoPayload(rtpTrack, tsContinuity, buffer, off+index+pidCC, TS_PACKETLEN-pidCC);
								
							}
							else
							{
								// Unaligned mode: the PES start and the packet after it are
								// gathered first. The frame boundary is then placed at the first
								// start code in those bytes, not at the PES start.
								if (this.pendingVideoBuffer != null)
								{
									try
									{
										System.arraycopy(buffer, off+index+pidCC, this.pendingVideoBuffer, this.pendingVideoLength, TS_PACKETLEN-pidCC);
									}
									catch (Exception e)
									{
									}
									this.pendingVideoLength += (TS_PACKETLEN-pidCC);
									this.pendingVideoPackets++;
									
									// At most two payloads of up to 184 bytes each, which stays
									// within the 1024-byte buffer.
									if (this.pendingVideoPackets >= 2)
									{
										// split at the first start code in the buffered data
										int optimalOffset = 0;
										// Scans for 00 00 01. If no start code is found, the loop
										// ends without a break and the buffered bytes are dropped
										// with the buffer.
										while(optimalOffset < (this.pendingVideoLength-2))
										{
											if (this.pendingVideoBuffer[optimalOffset+0] != 0 || this.pendingVideoBuffer[optimalOffset+1] != 0 || this.pendingVideoBuffer[optimalOffset+2] != 1)
											{
												optimalOffset++;
												continue;
											}
											
											// A zero byte just before the match is taken as part
											// of a four-byte start code.
											if (optimalOffset > 0 && this.pendingVideoBuffer[optimalOffset-1] == 0)
												optimalOffset--;
										
											// Bytes before the start code finish the previous
											// frame.
											if (optimalOffset > 0 && hasVideoFrame)
												appendVideoPayload(rtpTrack, -1, this.pendingVideoBuffer, 0, optimalOffset);
											
											if (hasVideoFrame)
												flushVideoPacket(rtpTrack);
											
											// The new frame gets the timestamps saved at the PES
											// start and an expected size of 0, so the flush skips
											// its size check. The appends pass continuity -1,
											// which turns off continuity tracking in this mode.
											startVideoPes(rtpTrack, 0, this.pendingVideoPts, this.pendingVideoDts);
											hasVideoFrame = true;
											appendVideoPayload(rtpTrack, -1, this.pendingVideoBuffer, optimalOffset, this.pendingVideoLength-optimalOffset);
											break;
										}
										
										this.pendingVideoBuffer = null;
										this.pendingVideoPackets = 0;
										this.pendingVideoLength = 0;
									}
								}
								else
								{
									if (tsUnitStart)
									{
										// In this mode a merged repeat adds nothing to the
										// expected size; it only counts toward maxRepeat.
										if (repeatCount <= maxRepeat && (lastVideoTimecode == lastPcr))
										{
											if (hasVideoFrame)
												extendVideoLength(rtpTrack, 0);
											
											repeatCount++;
										}
										else
										{
											// Buffering starts; nothing goes to the frame until
											// the next packet completes the pair.
											this.pendingVideoOffset = pesDataBytes;
											this.pendingVideoPts = pesTimestamp;
											this.pendingVideoDts = pesDtsTimestamp;
											this.pendingVideoBuffer = new byte[1024];
											this.pendingVideoPackets = 0;
											this.pendingVideoLength = 0;
											
											try
											{
												System.arraycopy(buffer, off+index+pidCC, this.pendingVideoBuffer, this.pendingVideoLength, TS_PACKETLEN-pidCC);
											}
											catch (Exception e)
											{
											}
											this.pendingVideoLength += (TS_PACKETLEN-pidCC);
											this.pendingVideoPackets++;
											
											lastVideoTimecode = lastPcr;
											repeatCount = 0;
										}
									}
									
									// With no buffering under way, payload goes straight to the
									// current frame.
									if (this.pendingVideoBuffer == null)
									{
										appendVideoPayload(rtpTrack, -1, buffer, off+index+pidCC, TS_PACKETLEN-pidCC);
									}
								}
							}
						}
					}
				}
			}
			
			index += TS_PACKETLEN;
			
			if (index == len)
				break;
			
			// A trailing part-packet is dropped with a warning.
			if (index + TS_PACKETLEN > len)
			{
				if (logThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(Base64.equals("", 12 - 59) + (index + TS_PACKETLEN) + "" + len);
				
				break;
			}
		}
	}

	/**
	 * True when the pointer field, the bytes it skips and headerLen section bytes all lie inside
	 * the packet. packetStart is the packet's first byte in the buffer. Example: pidCC 4, pointer
	 * 0 and headerLen 8 give 13, which fits.
	 */
	private final boolean sectionHeaderFits(byte[] buffer, int packetStart, int pidCC, int headerLen)
	{
		if (pidCC >= TS_PACKETLEN)
			return false;
		
		int pointerField = buffer[packetStart+pidCC] & 0xff;
		return (pidCC + 1 + pointerField + headerLen) <= TS_PACKETLEN;
	}

	/**
	 * Linear lookup in STREAMTYPES_AUDIO; -1 means the stream type is not audio.
	 */
	protected int streamTypeToAudioCodec(int streamType)
	{
		for(int index = 0; index < STREAMTYPES_AUDIO.length; index++)
		{
			if (streamType == STREAMTYPES_AUDIO[index][0])
				return STREAMTYPES_AUDIO[index][1];
		}
		
		return -1;
	}
	
	/**
	 * Same lookup over STREAMTYPES_VIDEO; -1 means not a known video type.
	 */
	protected int streamTypeToVideoCodec(int streamType)
	{
		for(int index = 0; index < STREAMTYPES_VIDEO.length; index++)
		{
			if (streamType == STREAMTYPES_VIDEO[index][0])
				return STREAMTYPES_VIDEO[index][1];
		}
		
		return -1;
	}
	
	/**
	 * Emits audio only when the open PES is complete, meaning accumulated equals expected and is
	 * positive. In every other state the reset at the end discards what was gathered, and any
	 * exception is swallowed before that reset.
	 */
	private final void flushAudioPacket(RTPTrack rtpTrack)
	{
		try
		{
			if (expectedLength > 0 && (accumulatedLength == expectedLength))
			{
				int timescale = rtpTrack.getTimescale();
				// Ticks become milliseconds: with timescale 90000, a clock of 900000 gives 10000
				// ms. The per-frame paths below recompute this from their own advancing clock.
				long dts = Math.round((((double)audioClock.get() * 1000.0) / (double)timescale));
	
				// Scan path when parseAudioFrames is false. The previous leftover is put at the
				// front of the buffer, and whole frames are cut out and written one by one.
				if (!parseAudioFrames && audioFrameBuffer != null)
				{
					if (audioLeftover != null)
					{
						try
						{
							System.arraycopy(audioLeftover, 0, audioFrameBuffer, 0, audioLeftover.length);
						}
						catch (Exception e)
						{
						}
						audioLeftover = null;
					}
					
					// end of the last complete frame written
					int consumed = 0;
					
					long packetClock = audioClock.get();
					
					if (audioCodec == 10)
					{
						int offset = 0;
						int cnt = 0;
						
						// An ADTS frame is accepted only when another ADTS sync word follows it.
						// The last frame in the buffer therefore stays behind as leftover and is
						// emitted with the next PES.
						while(offset < audioFrameBuffer.length-7)
						{
							AACFrame aacFrame = AACUtils.decodeFrame(audioFrameBuffer, offset);
							if (aacFrame == null)
							{
								offset++;
								continue;
							}
		
							int frameSize = aacFrame.getSize();
							if (frameSize <= 0)
							{
								offset++;
								continue;
							}
							
							int nextOffset = offset + frameSize;
							
							// A frame ending within 2 bytes of the buffer end cannot have the
							// following sync word checked, so scanning stops and it becomes
							// leftover.
							if (nextOffset+2 >= audioFrameBuffer.length)
								break;
							
							// frame must be followed by another ADTS sync word
							if ((audioFrameBuffer[nextOffset + 0] & 0xff) == 0xff && (audioFrameBuffer[nextOffset + 1] & 0xf0) == 0xf0)
							{
								// A new config is built on the first frame, or when sample rate or
								// channels differ from the stored ones, and it is written before
								// this frame.
								boolean needsConfig = true;
								if (aacRateIndex >= 0)
									needsConfig = !AACUtils.compareFrameParams(audioFrameBuffer, offset, aacRateIndex, aacChannelIndex); 
								
								int errorSize = 0;
								if (!aacFrame.isErrorBitsAbsent())
									errorSize = 2;
								
								if (needsConfig)
								{
									aacRateIndex = aacFrame.getRateIndex();
									aacChannelIndex = aacFrame.getChannelIndex();
									
									byte[] codecConfig = new byte[2];
									AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
									
									this.audioTrack.setCodecConfig(codecConfig);
									rtpTrack.getStream().resetSentMetadataFlag();
									
									codecConfigPending = true;
								}
								
								dts = Math.round(((double)packetClock * 1000.0) / (double)timescale);
			
								// write codec config to stream
								if (this.codecConfigPending)
								{
									if (this.audioCodec == 10)
									{
										byte[] codecConfig = this.audioTrack.getCodecConfig();
										if (debugLog)
											WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 1038 / 158) + DebugUtils.formatBytesShort(codecConfig));
										
										RTPUtils.writeCodecConfig(this.audioTrack, dts, codecConfig);
									}
									this.codecConfigPending = false;
								}
								
								this.audioPacket.clearFragments();
								this.audioPacket.setTimecode(dts);
								
								// The written payload skips the 7-byte ADTS header, or 9 bytes
								// with a CRC.
								RTPPacketFragment rtpPacketFragment = new RTPPacketFragment(audioFrameBuffer, offset+(7+errorSize), frameSize-(7+errorSize));
								this.audioPacket.addFragment(rtpPacketFragment);
								this.audioPacket.write(this.audioTrack, dts);
			
								// Each frame advances the clock by its duration in track ticks.
								// Example: 1024 samples at 48000 Hz with timescale 90000 adds 1920
								// ticks, about 21 ms.
								int frequency = aacFrame.getSampleRate();
			
								if (frequency > 0)
									packetClock += ((aacFrame.getSampleCount() * timescale) / frequency);
								else
									packetClock += aacFrame.getSampleCount();
								
								offset += frameSize;
								consumed = offset;
										
								maxFrameSize = Math.max(maxFrameSize, frameSize);
								
								cnt++;
							}
							else
								offset++;
							
							// break, but don't throw away extra data
							if (offset >= audioFrameBuffer.length-7)
								break;
						}
					}
					else if (audioCodec == 2)
					{
						// MP3 frames are taken as calculateFrameSize plus 4 header bytes.
						int offset = 0;
						int cnt = 0;
						
						while((offset+4) < audioFrameBuffer.length)
						{
							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}
	
							try
							{
								System.arraycopy(audioFrameBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e)
							{
							}
							
							// A zero result means no valid header at this offset, so the scan
							// moves on one byte.
							int mp3Sync = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
							if (mp3Sync == 0)
							{
								offset++;
								continue;
							}
							
							MP3BufferedDecoder.decodeHeader(mp3Sync, 0, mp3Header);
							
							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							if (frameSize <= 0)
							{
								offset++;
								continue;
							}
							
							// A frame running past the buffer ends the scan once at least one
							// frame has been written, leaving the rest as leftover. Before that
							// the scan keeps moving one byte at a time.
							if ((offset+frameSize+4) > audioFrameBuffer.length)
							{
								if (cnt > 0)
									break;
								
								offset++;
							}
							else
							{
								dts = Math.round(((double)packetClock * 1000.0) / (double)timescale);
								
								this.audioPacket.clearFragments();
								this.audioPacket.setTimecode(dts);
								
								RTPPacketFragment rtpPacketFragment = new RTPPacketFragment(audioFrameBuffer, offset, frameSize+4);
								this.audioPacket.addFragment(rtpPacketFragment);
								this.audioPacket.write(this.audioTrack, dts);

								int frequency = MP3BufferedDecoder.frequency(mp3Header);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
								
								if (frequency > 0)
									packetClock += ((samplesPerFrame * timescale) / frequency);
								else
									packetClock += samplesPerFrame;
								
								offset += frameSize+4;
								consumed = offset;
								
								maxFrameSize = Math.max(maxFrameSize, frameSize);

								cnt++;
							}
						}
					}
					
					// Bytes after the last written frame are carried into the next PES, unless
					// there are more than three times the largest frame seen. Example:
					// maxFrameSize 400 and 1500 leftover bytes, more than 1200, are dropped.
					int leftOver = (audioFrameBuffer.length-consumed);
					if (leftOver > 0)
					{
						if (maxFrameSize > 0)
						{
							if (leftOver > (maxFrameSize*3))
							{
								leftOver = 0;
							}
						}
						
						if (leftOver > 0)
						{
							this.audioLeftover = new byte[leftOver];
	
							try
							{
								System.arraycopy(audioFrameBuffer, consumed, audioLeftover, 0, audioLeftover.length);
							}
							catch (Exception e)
							{
							}
						}
					}
							
					this.audioFrameBuffer = null;
				}
					
				// For AAC (codec 10), frames are withheld until the audio track has a codec
				// config; other codecs need none.
				if (needsCodecConfig && (audioCodec != 10 || audioTrack.isCodecConfig()))
				{
					needsCodecConfig = false;
				}
				
				// A config made in appendAudioPayload is written here before any frame of this
				// PES.
				if (this.codecConfigPending)
				{
					if (this.audioCodec == 10)
					{
						byte[] codecConfig = this.audioTrack.getCodecConfig();
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(1 - 39, "") + DebugUtils.formatBytesShort(codecConfig));
						
						RTPUtils.writeCodecConfig(this.audioTrack, dts, codecConfig);
					}
					this.codecConfigPending = false;
				}
					
				// Parse path. A buffered multi-frame PES is split frame by frame from offset 0; no
				// leftover is ever set in this mode. A single-frame PES is written from the
				// fragments appendAudioPayload collected.
				if (!needsCodecConfig && parseAudioFrames)
				{
					if (this.audioFrameBuffer != null)
					{
						long packetClock = this.audioClock.get();
						int offset = 0;
						int len = this.accumulatedLength;
						
						if (this.audioCodec == 10)
						{
							// Each ADTS header is consumed first, then the frame body, with the
							// CRC skipped through errorSize. Splitting stops on an undecodable
							// header, a frame of 7 bytes or less, or a body longer than what is
							// left. No sync word check is made between frames here.
							while(len > 7)
							{
								dts = Math.round(((double)packetClock * 1000.0) / (double)timescale);
								
								AACFrame aacFrame = AACUtils.decodeFrame(this.audioFrameBuffer, offset);
								if (aacFrame == null)
									break;
								
								len -= 7;
								offset += 7;
								int frameSize = aacFrame.getSize();
								
								if (frameSize <= 7)
									break;
								
								if (len < (frameSize-7))
									break;
								
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.equals("", -36 - 58) + dts);	
								
								int errorSize = 0;
								if (!aacFrame.isErrorBitsAbsent())
									errorSize = 2;
								
								this.audioPacket.clearFragments();
								this.audioPacket.setTimecode(dts);
								
								RTPPacketFragment rtpPacketFragment = new RTPPacketFragment(audioFrameBuffer, offset+errorSize, (frameSize-7-errorSize));
								this.audioPacket.addFragment(rtpPacketFragment);
								this.audioPacket.write(this.audioTrack, dts);
								
								len -= frameSize-7;
								offset += frameSize-7;
								
								if (len <= 0)
									break;
								
								int frequency = aacFrame.getSampleRate();
								if (frequency > 0)
									packetClock += ((aacFrame.getSampleCount() * timescale) / frequency);
								else
									packetClock += aacFrame.getSampleCount();
							}
						}
						else if (this.audioCodec == 2)
						{
							// Frames are written one after another while each header decodes and
							// the whole frame fits in the buffer.
							while(true)
							{
								if ((offset+4) < this.audioFrameBuffer.length)
								{
									if (mp3Header == null)
									{
										mp3Header = new MP3HeaderData();
										mp3HeaderBytes = new byte[4];
									}
			
									try
									{
										System.arraycopy(this.audioFrameBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
									}
									catch (Exception e)
									{
									}
									
									int mp3Sync = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
									if (mp3Sync != 0)
									{
										MP3BufferedDecoder.decodeHeader(mp3Sync, 0, mp3Header);
										
										int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
										if (frameSize > 0)
										{
											if ((offset+frameSize+4) > audioFrameBuffer.length)
												break;
											
											dts = Math.round(((double)packetClock * 1000.0) / (double)timescale);
											
											this.audioPacket.clearFragments();
											this.audioPacket.setTimecode(dts);
											
											RTPPacketFragment rtpPacketFragment = new RTPPacketFragment(audioFrameBuffer, offset, frameSize+4);
											this.audioPacket.addFragment(rtpPacketFragment);
											this.audioPacket.write(this.audioTrack, dts);
		
											int frequency = MP3BufferedDecoder.frequency(mp3Header);
											int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
											
											if (frequency > 0)
												packetClock += ((samplesPerFrame * timescale) / frequency);
											else
												packetClock += samplesPerFrame;
											
											len -= frameSize+4;
											offset += frameSize+4;
											
											if (len <= 0)
												break;
										}
										else
											break;
									}
									else
										break;
								}
								else
									break;
							}
						}
					}
					else
					{
						// One frame per PES: the header-stripped fragments are written as one
						// packet at the PES timestamp.
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 10 + 125) + dts);
						
						this.audioPacket.setTimecode(dts);
						this.audioPacket.write(this.audioTrack, dts);
					}
				}
			}
		}
		catch (Exception e)
		{
			
		}
		
		// Runs whatever happened above, so the next PES starts from a clean state.
		expectedLength = -1;
		accumulatedLength = 0;
		this.audioPacket.clearFragments();
		this.fragmentMode = 0;
		this.audioFrameBuffer = null;
		this.audioContinuityCounter = -1;
		this.audioContinuityOk = true;
		
	}

	private final void flushVideoPacket(RTPTrack rtpTrack)
	{
		// A frame is dropped, and optionally logged, when its expected size is known and differs
		// from the bytes gathered, or when logSpliceInfo is on and its TS packets broke
		// continuity. The reset at the end runs either way.
		try
		{
			// if the calculated size and accumulated size don't match, chuck the video data
			if ((this.expectedVideoSize > 0 && (this.videoBytesAccumulated != this.expectedVideoSize)) ||
				(this.logSpliceInfo && !this.videoContinuityOk))
			{
				if (this.logDroppedFrames)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(628 / 105, "") + this.videoBytesAccumulated + "" + this.expectedVideoSize + "" + this.videoContinuityOk + Base64.equals("", 696 / 108) + this.videoTimestamp.get());
			}
			else
			{
				int timescale = rtpTrack.getTimescale();
				long dts = Math.round((((double)this.videoTimestamp.get() * 1000.0) / (double)timescale));
				
				// When both PTS and DTS are present, the timecode is the DTS and the offset is PTS
				// minus DTS. Example: PTS 93600 and DTS 90000 at timescale 90000 give 1000 ms with
				// an offset of 40 ms.
				long compositionOffset = 0;
				if (this.hasVideoPts && this.hasVideoDts)
				{
					long pts = Math.round((((double)this.videoPts.get() * 1000.0) / (double)timescale));
					dts = Math.round((((double)this.videoDts.get() * 1000.0) / (double)timescale));
					compositionOffset = (pts-dts);
				}

				// H.264 start codes are turned into lengths before the config is looked up and
				// before the frame is written.
				if (this.videoCodecType == 7)
				{
					rewriteNalLengths(this.videoPacket);
				}
				
				// For H.264 a config already on the track, for example one copied from track info,
				// is used first, else one is built from SPS/PPS found in this frame. MPEG-4 and
				// MPEG-2 configs are taken from the frame bytes. Until one is found, frames are
				// not written.
				if (this.needVideoCodecConfig)
				{
					byte[] codecConfig = null;
					switch(videoCodecType)
					{
						case 7:
						{
							codecConfig = this.videoTrack.getCodecConfig();
							if (codecConfig == null)
							{
								RTPPacketCodecConfigInfo codecConfigInfo = this.videoPacket.getH264CodecConfigInfo(this.videoTrack);
								if (codecConfigInfo != null)
								{
									byte[] profileLevelIdBytes = rtpTrack.getProfileLevelIdBytes();
									codecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes);
									if (this.debugLog)
										WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(605 / 93, "") + DebugUtils.formatBytesShort(codecConfig));
								}
							}
							break;
						}
						case 10:
						{
							codecConfig = MPEG4Utils.extractCodecBytes(this.videoPacket);
							break;
						}
						case 11:
						{
							codecConfig = MPEG2Utils.extractCodecBytes(this.videoPacket);
							break;
						}
						default:
							break;
					}
					
					// Storing the config resets the stream's sent-metadata flag, and the config is
					// written ahead of the frame it came from.
					if (codecConfig != null)
					{
						this.videoTrack.setCodecConfig(codecConfig);
						rtpTrack.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(this.videoTrack, this.videoCodecType, dts, codecConfig);
						this.needVideoCodecConfig = false;
					}
				}
				
				if (!this.needVideoCodecConfig)
				{
					if (this.debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 495 / 101) + dts);
					
					this.videoPacket.setTimecode(dts);
					this.videoPacket.setTimeoffset(compositionOffset);
					
					// Each H.264 frame is held and written only when the next one arrives. So the
					// last frame is written only when a further frame comes.
					if (this.videoCodecType == 7 && this.bufferReorderedFrames)
					{
						if (this.heldVideoPacket != null)
						{
							long heldTimecode = this.heldVideoPacket.getTimecode();
							// If the new frame decodes earlier, the held frame is moved to the
							// midpoint between the new timecode and maxHeldTimecode, and an offset
							// keeps its presentation time. Example: maxHeld 1000, held 1080 and
							// new 1040 give the held frame 1020 with offset 60.
							if (dts < heldTimecode)
							{
								// push the held frame in between the last frame and the frame we just received
								long newTimecode = (dts+this.maxHeldTimecode)/2;
								long timeOffset = heldTimecode-newTimecode;
								
								this.heldVideoPacket.setTimecode(newTimecode);
								this.heldVideoPacket.setTimeoffset(timeOffset);
							}

							this.maxHeldTimecode = Math.max(this.maxHeldTimecode, this.heldVideoPacket.getTimecode());
							this.heldVideoPacket.write(this.videoTrack, this.heldVideoPacket.getTimecode());
						}
						
						this.heldVideoPacket = this.videoPacket.clone();
					}
					else
					{
						// MPEG-4 formatting may decline a frame. MPEG-2 formatting returns a list
						// that can be empty or reordered, and each entry is written with its own
						// millisecond timecode.
						boolean writePacket = true;
						this.videoPacket.setTimecodeMillis(dts);
						
						List<RTPPacket> reorderedPackets = null;
						
						switch(videoCodecType)
						{
							case 10:
							{
								writePacket = MPEG4Utils.formatPacket(this.videoPacket, null);
								break;
							}
							case 11:
							{
								reorderedPackets = MPEG2Utils.formatPacket(this.videoPacket, dts);
								writePacket = reorderedPackets.size() > 0;
								break;
							}
							default:
								break;
						}
						
						if (writePacket)
						{
							if (reorderedPackets != null)
							{
								for(RTPPacket rtpPacket : reorderedPackets)
								{
									rtpPacket.setFixH264WrappingProblems(false);
									rtpPacket.write(this.videoTrack, rtpPacket.getTimecodeMillis());
								}
							}
							else
							{
								this.videoPacket.setFixH264WrappingProblems(false);
								this.videoPacket.write(this.videoTrack, this.videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Throttled, as a corrupt stream could otherwise fail on every frame; the reset below
			// still runs.
			if (this.logThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(Base64.equals("", -21 - -16) + rtpTrack.getTrackId() + FileChunk.toString(1 + 54, "") + e.toString());
				e.printStackTrace();
			}
		}
		
		// Clears all per-frame state, so that the next frame starts empty whether this one was
		// written, dropped or failed.
		this.expectedVideoSize = -1;
		this.videoBytesAccumulated = 0;
		this.videoFragmentCount = 0;
		this.videoPacket.clearFragments();
		this.pendingFragment.clear();
		this.pendingNalFragment = null;
		this.nalPending = false;
		this.pendingNalCount = 0;
		this.tempChunks.clear();
		this.tempChunkCount = 0;
		
		this.videoContinuityCounter = -1;
		this.videoContinuityOk = true;
	}

	private final void startAudioPes(RTPTrack rtpTrack, int pesDataBytes, long pesPts, long pesDts)
	{
		this.expectedLength = pesDataBytes;
		this.accumulatedLength = 0;
		// 7 is a first guess for the AAC header. appendAudioPayload corrects it to 9 when the
		// first frame carries a CRC.
		this.headerSkip = (this.audioCodec == 10) ? 7 : 0;	// AAC ADTS headers
		this.audioPacket.clearFragments();
		
		// DTS is preferred over PTS. With neither present the clock is set to -1.
		this.audioClock.set((pesDts >= 0) ? pesDts : pesPts);
		
		this.fragmentMode = 0;
		
		this.audioFrameBuffer = null;
	}

	private final void extendVideoLength(RTPTrack rtpTrack, int len)
	{
		// Adds a merged PES's size to the open frame. Zero leaves it unchanged.
		this.expectedVideoSize += len;
	}

	private final void startVideoPes(RTPTrack rtpTrack, int pesDataBytes, long pesPts, long pesDts)
	{
		this.expectedVideoSize = pesDataBytes;
		this.videoBytesAccumulated = 0;
		this.videoPacket.clearFragments();
		this.videoFragmentCount = 0;
		
		// Without any timestamp the previous videoTimestamp stays, so the frame takes the prior
		// time.
		if (pesDts >= 0 || pesPts >= 0)
			this.videoTimestamp.set((pesDts >= 0) ? pesDts : pesPts);

		// The flags are cleared on every start so that the composition offset is never built from
		// an earlier PES.
		this.hasVideoPts = false;
		if (pesPts >= 0)
		{
			this.videoPts.set(pesPts);
			this.hasVideoPts = true;
		}

		this.hasVideoDts = false;
		if (pesDts >= 0)
		{
			this.videoDts.set(pesDts);
			this.hasVideoDts = true;
		}

		this.pendingFragment.clear();
		this.pendingNalFragment = null;
		this.nalPending = false;
		this.pendingNalCount = 0;
		this.tempChunks.clear();
		this.tempChunkCount = 0;
	}

	private final void appendAudioPayload(RTPTrack rtpTrack, int tsContinuity, byte[] buffer, int offset, int len)
	{
		// Continuity is tracked only for real TS counters; callers pass -1 for bytes that did not
		// come straight from a packet. Example: counters 14, 15, 0 set the expected value to 15,
		// 16 and 17, and they match because 16 modulo 16 is 0.
		if (tsContinuity >= 0)
		{
			if (this.audioContinuityCounter >= 0)
			{
				if ((this.audioContinuityCounter % 0x10) != tsContinuity)
				{
					this.audioContinuityOk = false;
				}
				this.audioContinuityCounter++;
			}
			else
			{
				this.audioContinuityCounter = tsContinuity+1;
				this.audioContinuityOk = true;
			}
		}

		// Payload is kept only when an audio track exists, a PES is open and the bytes do not go
		// past the announced length; otherwise it is dropped. A PES announcing length 0 therefore
		// keeps no payload.
		if (this.audioTrack != null && (this.expectedLength >= 0) && ((this.accumulatedLength + len) <= this.expectedLength))
		{
			int offCC = offset;
			int lenCC = len;
		
			if (this.parseAudioFrames)
			{
				if (this.audioCodec == 10)
				{
					boolean needsCodecConfig = false;
					AACFrame aacFrame = null;
						
					// Only the first bytes of a PES are checked for an ADTS header. That header
					// sets the header skip, whether a new config is needed, and the fragment mode.
					if (this.accumulatedLength == 0 && lenCC >= 7)
					{
						aacFrame = AACUtils.decodeFrame(buffer, offCC);

						if (aacRateIndex >= 0)
							needsCodecConfig = !AACUtils.compareFrameParams(buffer, offCC, aacRateIndex, aacChannelIndex); 
						else
							needsCodecConfig = true;
							
						headerSkip = 7;
						
						if (aacFrame != null)
							headerSkip += aacFrame.isErrorBitsAbsent() ? 0 : 2;
					}
						
					// Example: a 1500-byte PES whose first frame is 400 bytes gets mode 1 and is
					// buffered for splitting, while a 400-byte PES holding one 400-byte frame gets
					// -1.
					if (fragmentMode == 0 && aacFrame != null)
						fragmentMode = (this.expectedLength > aacFrame.getSize()) ? 1 : -1;
							
					// The config is stored on the track now and written later by flushAudioPacket,
					// ahead of the frames.
					if (needsCodecConfig && aacFrame != null)
					{
						aacRateIndex = aacFrame.getRateIndex();
						aacChannelIndex = aacFrame.getChannelIndex();
						
						byte[] codecConfig = new byte[2]; 
						AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
						this.audioTrack.setCodecConfig(codecConfig);
						rtpTrack.getStream().resetSentMetadataFlag();
						
						this.codecConfigPending = true;
					}
						
				}
				else if (this.audioCodec == 2)
				{
					if (this.accumulatedLength == 0 && lenCC >= 4)
					{
						if (mp3Header == null)
						{
							mp3Header = new MP3HeaderData();
							mp3HeaderBytes = new byte[4];
						}

						try
						{
							System.arraycopy(buffer, offCC, mp3HeaderBytes, 0, mp3HeaderBytes.length);
						}
						catch (Exception e)
						{
						}
						
						int mp3Sync = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
						if (mp3Sync != 0)
						{
							MP3BufferedDecoder.decodeHeader(mp3Sync, 0, mp3Header);
							
							// The header decoder's size plus 4 header bytes makes up the whole
							// frame. A PES larger than one frame is buffered for splitting.
							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header)+4;
							fragmentMode = (this.expectedLength > frameSize) ? 1 : -1;
						}
					}
				}
			}
	
			// Buffered path: the raw bytes go into one PES-sized buffer after any leftover. The
			// single-frame path below adds header-stripped fragments that point into the caller's
			// buffer.
			if (!this.parseAudioFrames || fragmentMode > 0)
			{
				// room for the leftover bytes of the previous PES
				int leftoverLen = 0;
				if (this.audioLeftover != null)
					leftoverLen = this.audioLeftover.length;
	
				// Created on the first buffered payload of each PES.
				if (this.audioFrameBuffer == null)
					this.audioFrameBuffer = new byte[this.expectedLength+leftoverLen];
				
				try
				{
					System.arraycopy(buffer, offset, this.audioFrameBuffer, leftoverLen+this.accumulatedLength, len);
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				// strip header
				if (this.headerSkip > 0)
				{
					// The header may span two TS packets, so the remaining skip carries over to
					// the next call.
					if (this.headerSkip <= lenCC)
					{
						lenCC -= this.headerSkip;
						offCC += this.headerSkip;
						this.headerSkip = 0;
					}
					else
					{
						this.headerSkip -= lenCC;
						offCC += lenCC;
						lenCC = 0;
					}
				}
				
				if (lenCC > 0)
				{
	            	RTPPacketFragment rtpPacketFragment = new RTPPacketFragment(buffer, offCC, lenCC);
					this.audioPacket.addFragment(rtpPacketFragment);
				}
			}
			
			// Raw length is counted even for stripped header bytes, so the total matches the PES
			// size.
			this.accumulatedLength += len;
			
			// A PES is emitted as soon as its last byte arrives, not at the next unit start.
			if (this.accumulatedLength == this.expectedLength)
			{
	        	flushAudioPacket(rtpTrack);
			}
		}
	}

	// replaces Annex B start codes with 4 byte NAL lengths
	private final void rewriteNalLengths(RTPPacket videoPacket)
	{
		// fragLen is the running size of the fragments already passed. lastLenOffset plus lastLen
		// gives the position, within the whole frame, of the start code whose 4 bytes will receive
		// a length. That length is written once the next start code or the frame end shows where
		// the NAL unit stops. Example: 00 00 00 01, 10 bytes, 00 00 00 01, 5 bytes gives lengths
		// 10 and 5.
		int fragLen = 0;
		int lastLenOffset = -1;
		int lastLen = -1;
		int lastFragmentOffset = -1;
		byte[] lastFragmentBytes = null;
		
		for(RTPPacketFragment fragment : videoPacket.getFragments())
		{
			byte[] fragBytes = fragment.getBuffer();
			int fragOff = fragment.getOffset();
			int len = fragment.getLen();

			boolean inserted = false;
			
			// Stepping by 3 still lands on a byte of any 00 00 01, since it is three bytes long.
			// Each start code has one of its bytes at or below 1, and the back-scan then finds its
			// first byte.
			for(int idx = 0; idx < len; idx += 3)
			{
				// check for NAL start code
				if ((fragBytes[fragOff+idx] & 0xff) <= 1)
				{
					// The back-scan checks at most three positions and continues only over bytes
					// at or below 1.
					boolean found = false;
					int idxAdj = 0;
					int idxBase = idx;
					int lenMax = 3;
					
					for(; ((fragBytes[fragOff+idx] & 0xff) <= 1); idx--)
					{
						if (idx < (len-2) && fragBytes[fragOff+idx+0] == 0 && fragBytes[fragOff+idx+1] == 0 && fragBytes[fragOff+idx+2] == 1)
						{
							found = true;
							break;
						}
						
						lenMax--;
						if (lenMax <= 0)
							break;
						
						if (idx > 0)
							continue;
						break;
					}
					
					if (!found)
					{
						idx = idxBase;
					}
					else
					{
						// A zero before 00 00 01 makes a four-byte start code, which is
						// overwritten in place.
						if (idx > 0 && fragBytes[fragOff+idx-1] == 0)
						{
							idx--;
							idxAdj = 1;
						}
						
						// The previous NAL unit ends here, so its length is written now: this
						// start position minus the previous start position, minus the 4 length
						// bytes.
						if (lastLenOffset >= 0)
						{
							int packetLen = (fragLen+idx)-(lastLenOffset+lastLen)-4;
							BufferUtils.intToByteArray(packetLen, lastFragmentBytes, lastFragmentOffset+lastLen, 4);
						}
						
						// A three-byte start code is widened with a leading zero by rebuilding the
						// fragment one byte longer, so that 4 bytes are free for the length.
						if (idxAdj == 0)
						{
							// inject 00 byte
							byte[] newFragBytes = new byte[len+1];
							
							int outOff = 0;
							if (idx > 0)
							{
								try
								{
									System.arraycopy(fragBytes, fragOff, newFragBytes, outOff, idx);
								}
								catch (Exception e)
								{
								}
								outOff += idx;
							}
							
							newFragBytes[outOff] = 0;
							outOff += 1;
	
							try
							{
								System.arraycopy(fragBytes, fragOff+idx, newFragBytes, outOff, len-idx);
							}
							catch (Exception e)
							{
							}
							
							outOff += (len-idx);
							
							fragBytes = newFragBytes;
							fragOff = 0;
							len += 1;
							inserted = true;
						}
						
						// Remembers this start code so that its length can be filled in when the
						// next one, or the frame end, is found.
						lastLenOffset = fragLen;
						lastLen = idx;
						lastFragmentOffset = fragOff;
						lastFragmentBytes = fragBytes;
						
						// Moves past the start code; the outer step of 3 follows.
						idx += 2;
					}
				}
			}

			// Only a rebuilt fragment needs its buffer, offset and length replaced.
			if (inserted)
			{
				fragment.setBuffer(fragBytes);
				fragment.setOffset(fragOff);
				fragment.setLen(len);
			}
			
			fragLen += len;
		}
		
		// The last NAL unit runs to the end of the frame.
		if (lastLenOffset >= 0)
		{
			int packetLen = fragLen-(lastLenOffset+lastLen)-4;
			BufferUtils.intToByteArray(packetLen, lastFragmentBytes, lastFragmentOffset+lastLen, 4);
		}

		// The frame size is set again because inserted bytes grew it.
		videoPacket.setSize(fragLen);
	}
	
	/**
	 * Adds payload to the open video frame through appendVideoFragment.
	 */
	private final void appendVideoPayload(RTPTrack rtpTrack, int tsContinuity, byte[] buffer, int offset, int len)
	{
		appendVideoFragment(rtpTrack, tsContinuity, buffer, offset, len, false);
	}

	private final void appendVideoFragment(RTPTrack rtpTrack, int tsContinuity, byte[] buffer, int offset, int len, boolean addResult)
	{
		// Same continuity rule as for audio, and -1 skips the check. Only tsContinuity and the
		// byte range affect the result.
		if (tsContinuity >= 0)
		{
			if (this.videoContinuityCounter >= 0)
			{
				if ((this.videoContinuityCounter % 0x10) != tsContinuity)
				{
					this.videoContinuityOk = false;
				}
				this.videoContinuityCounter++;
			}
			else
			{
				this.videoContinuityCounter = tsContinuity+1;
				this.videoContinuityOk = true;
			}
		}
		
		RTPPacketFragment rtpPacketFragment = this.videoPacket.getLastFragment();
		if (rtpPacketFragment != null)
		{
			byte[] fragBytes = rtpPacketFragment.getBuffer();
			int fragLen = rtpPacketFragment.getLen();
			int fragOff = rtpPacketFragment.getOffset();
			
			// If the last fragment ends on a byte that could begin a start code, the new bytes are
			// copied together with it into one new array. A start code split across TS packets
			// then lies inside one fragment, which rewriteNalLengths needs because it scans each
			// fragment alone.
			if (fragLen > 0 && (fragBytes[fragOff+(fragLen-1)]&0xff) <= 1)
			{
				// previous ended on a potential start code, so join them
				byte[] newFragBytes = new byte[fragLen + len];
				
				int outOff = 0;
				
				try
				{
					System.arraycopy(fragBytes, fragOff, newFragBytes, outOff, fragLen);
				}
				catch (Exception e)
				{
				}
				outOff += fragLen;
				
				try
				{
					System.arraycopy(buffer, offset, newFragBytes, outOff, len);
				}
				catch (Exception e)
				{
				}
				outOff += len;

				rtpPacketFragment.setBuffer(newFragBytes);
				rtpPacketFragment.setOffset(0);
				rtpPacketFragment.setLen(outOff);
				
				// Only the new bytes count toward the accumulated total; the joined fragment
				// already counted its own.
				videoBytesAccumulated += len;
				this.videoPacket.incSize(len);
				return;
			}
		}
		
		// Otherwise the fragment points into the caller's buffer without a copy.
		this.videoPacket.addFragment(new RTPPacketFragment(buffer, offset, len));
		videoBytesAccumulated += len;
	}

	/**
	 * data is sized to the program loop, filled counts the bytes copied, and continuity is the
	 * counter expected on the next PID 0 packet.
	 */
	class PATHolder
	{
		private byte[] data = null;
		private int filled = 0;
		private int continuity = -1;
	}
	
	/**
	 * Same as PATHolder, plus the program number taken from the section header.
	 */
	class PMTHolder
	{
		private byte[] data = null;
		private int filled = 0;
		private int continuity = -1;
		private int programNumber = 0;
	}

	/**
	 * ptsTime and consumedBytes are filled by splice_time; timeSpecified keeps its default there.
	 */
	class SpliceTime
	{
		boolean timeSpecified = false;
		long ptsTime = 0L;
		int consumedBytes = 0;
		
		@Override
		public String toString()
		{
			return Base64.equals("", 39 * 49) + this.ptsTime;
		}
	}

	/**
	 * Filled by splice_descriptor. consumedLength lets the descriptor loop step to the next
	 * descriptor.
	 */
	class SpliceDescriptor
	{
		int descriptorTag = 0;
		int descriptorLength = 0;
		long identifier = 0L;
		byte[] privateData = null;
		int consumedLength = 0;
		
		@Override
		public String toString()
		{
			return FileChunk.toString(52 - -24, "") + this.descriptorTag + FileChunk.toString(712 / 191, "") + this.descriptorLength + FileChunk.toString(17 + 33, "") + this.identifier + FileChunk.toString(58 + 3, "") + ((this.privateData == null) ? Base64.equals("", 617 / 101) : DebugUtils.formatBytesShort(this.privateData));
		}
	}

	/**
	 * With time_specified set, 5 bytes are read: the low bit of the first byte and four more bytes
	 * form a 33-bit time. Otherwise only the flag byte is consumed and ptsTime stays 0.
	 */
	protected SpliceTime splice_time(byte[] buffer, int offset)
	{
		SpliceTime spliceTime = new SpliceTime();
		
		int i = 0;
		
		boolean timeSpecifiedFlag = (buffer[offset + i] & 0x80) == 0x80;
		
		if (timeSpecifiedFlag)
		{
			spliceTime.ptsTime = buffer[offset + i] & 0x1;
			i++;
			spliceTime.ptsTime = (spliceTime.ptsTime<<8) + (buffer[offset + i] & 0xff);
			i++;
			spliceTime.ptsTime = (spliceTime.ptsTime<<8) + (buffer[offset + i] & 0xff);
			i++;
			spliceTime.ptsTime = (spliceTime.ptsTime<<8) + (buffer[offset + i] & 0xff);
			i++;
			spliceTime.ptsTime = (spliceTime.ptsTime<<8) + (buffer[offset + i] & 0xff);
			i++;
		}
		else
			i++;
		
		spliceTime.consumedBytes = i;
		
		return spliceTime;
	}

	/**
	 * Reads tag, length and a 32-bit identifier, then length minus 4 private bytes. Example:
	 * length 8 gives 4 private bytes and 10 bytes consumed. With a length of 4 or less the count
	 * stays 6.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] buffer, int offset)
	{
		SpliceDescriptor spliceDescriptor = new SpliceDescriptor();
		
		int i = 0;
		
		spliceDescriptor.descriptorTag = buffer[offset + i] & 0xff;
		i++;
		spliceDescriptor.descriptorLength = buffer[offset + i] & 0xff;
		i++;
		
		spliceDescriptor.identifier = buffer[offset + i] & 0xff;
		i++;
		spliceDescriptor.identifier = (spliceDescriptor.identifier<<8) + (buffer[offset + i] & 0xff);
		i++;
		spliceDescriptor.identifier = (spliceDescriptor.identifier<<8) + (buffer[offset + i] & 0xff);
		i++;
		spliceDescriptor.identifier = (spliceDescriptor.identifier<<8) + (buffer[offset + i] & 0xff);
		i++;
		
		if (spliceDescriptor.descriptorLength > 4)
		{
			spliceDescriptor.privateData = new byte[spliceDescriptor.descriptorLength-4];
			try
			{
				System.arraycopy(buffer, offset+i, spliceDescriptor.privateData, 0, spliceDescriptor.descriptorLength-4);
			}
			catch (Exception e)
			{
			}
			i += spliceDescriptor.descriptorLength-4;
		}
		
		spliceDescriptor.consumedLength = i;
		
		return spliceDescriptor;
	}

	
	/**
	 * Holds one parsed descriptor's fields, and toString formats them with the data bytes in short
	 * form.
	 */
	class H222Descriptor
	{
		public int descriptorTag = 0;
		public int descriptorLen = 0;
		public int systemId = 0;
		public int pid = 0;
		public byte data[] = null;
		public int totalLen = 0;
		
		@Override
		public String toString()
		{
			return FileChunk.toString(29 * 11, "") + descriptorTag + FileChunk.toString(-36 - 41, "") + descriptorLen + FileChunk.toString(39 * 27, "") + systemId + Base64.equals("", 21 - -30) + Integer.toHexString(pid) + FileChunk.toString(46 - 18, "") + ((data == null) ? Base64.equals("", 358 / 72) : "" + data.length + FileChunk.toString(125 + 104, "") + DebugUtils.formatBytesShort(data));
		}
	}

}
