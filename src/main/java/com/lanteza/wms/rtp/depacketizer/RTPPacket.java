/*
 * Collects the fragments of one RTP-delivered media frame and forwards the frame to an
 * IMediaStream as a tagged packet. Fragments are byte ranges kept in payload order, and size holds
 * their total length. For H.264 video, write walks the payload as a chain of 4-byte
 * length-prefixed NAL units and sets the frame type from IDR units, access unit delimiters and
 * slice headers. It also gathers SPS/PPS into codec config, pushes that config to the RTPTrack
 * when it changes, then sends a short header followed by every fragment. Stream properties are
 * read on the first write that has a stream and cached in fields; the other H.264 helpers convert
 * start-code payloads to length prefixes or extract codec config without writing.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTPPacket
{
	/**
	 * Result of scanning the units embedded in an access unit delimiter: whether a key slice was
	 * seen, and any SPS/PPS found there.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}
	
	/**
	 * Payload pieces in order; every reader and copier here assumes size equals the sum of their
	 * lengths.
	 */
	protected List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	protected long seq = 0;
	protected long timecode = 0;
	protected long timecodeMillis = 0;
	
	/**
	 * Packed into three header bytes for video codecs 7, 10 and 11, so only the low 24 bits reach
	 * the stream.
	 */
	protected long timeoffset = 0;
	protected int size = 0;
	/**
	 * write handles 9 as video, 8 as audio, and 18 or 15 as data; any other value sends fragments
	 * with no header and no start call.
	 */
	protected int type = 9; // video
	protected int codec = 7; // H.264
	/**
	 * Values used by write: 1 key, 2 inter, 3 disposable inter. For video it fills the high nibble
	 * of the first header byte; for audio it is added to the low bits.
	 */
	protected int frameType = 0;
	protected boolean debugLog = false;
	protected boolean isRTPPacketDebug = false;
	/**
	 * When above zero, write drops NAL units whose type number is lower than this value.
	 */
	protected int  nalUnitFilter = -1;
	protected boolean isISliceKey = true;
	protected boolean isAllISliceKey = false;
	/**
	 * Stays true until loadStreamProperties has read the stream once; clone copies it, so a clone
	 * of a loaded packet keeps the loaded values and does not read them again.
	 */
	protected boolean getProperties = true;
	protected boolean fixH264WrappingProblems = true;
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
	public RTPPacket()
	{
	}
	
	public RTPPacket(long seq, long timecode)
	{
		this.seq = seq;
		this.timecode = timecode;
	}
	
	/**
	 * Copies every scalar field and builds a new fragment list, but the fragment objects and their
	 * buffers are shared with this packet.
	 */
	@Override
	public RTPPacket clone()
	{
		RTPPacket clone = new RTPPacket();
		clone.seq = this.seq;
		clone.timecode = this.timecode;
		clone.timecodeMillis = this.timecodeMillis;
		clone.timeoffset = this.timeoffset;
		clone.size = this.size;
		clone.type = this.type;
		clone.codec = this.codec;
		clone.frameType = this.frameType;
		clone.debugLog = this.debugLog;
		clone.isRTPPacketDebug = this.isRTPPacketDebug;
		clone.nalUnitFilter = this.nalUnitFilter;
		clone.isISliceKey = this.isISliceKey;
		clone.isAllISliceKey = this.isAllISliceKey;
		clone.getProperties = this.getProperties;
		clone.fixH264WrappingProblems = this.fixH264WrappingProblems;
		// Fragments go straight into the list because size was already copied; addFragment would
		// count them twice.
		clone.fragments.addAll(fragments);
		return clone;
	}

	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}
	
	public RTPPacketFragment getFirstFragment()
	{
		if (fragments.size() > 0)
			return fragments.get(0);
		return null;
	}
	
	public RTPPacketFragment getLastFragment()
	{
		int lastIndex = fragments.size();
		if (lastIndex > 0)
			return fragments.get(lastIndex - 1);
		return null;
	}
	
	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}	
	
	public int getSize()
	{
		return size;
	}

	/**
	 * Changes only the counter; the caller must keep it equal to the fragments' total length.
	 */
	public void setSize(int size)
	{
		this.size = size;
	}
	
	public void incSize(int val)
	{
		this.size += val;
	}

	public int getType()
	{
		return type;
	}
	

	public void setType(int type)
	{
		this.type = type;
	}
	

	public int getCodec()
	{
		return codec;
	}


	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}
	

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}
	
	/**
	 * Appends at the end and grows size, keeping the size invariant for toArray and write.
	 */
	public void addFragment(RTPPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.size();
	}
	
	/**
	 * Inserts at the given list index, so pos must be between 0 and the fragment count or the list
	 * throws.
	 */
	public void addFragment(int pos, RTPPacketFragment fragment)
	{
		fragments.add(pos, fragment);
		size += fragment.size();
	}
	
	/**
	 * Empties the packet and resets size so a later write sees zero bytes and sends nothing.
	 */
	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}


	public long getTimeoffset()
	{
		return timeoffset;
	}
	
	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}
	
	public void write(RTPTrack track, long timestamp)
	{
		write(track, timestamp, false);
	}
	
	/**
	 * Returns null when there are no fragments. A single fragment at offset 0 is returned as its
	 * own backing buffer with no copy, so changes to the result change the fragment.
	 */
	public byte[] toArray()
	{
		int numFragments = fragments.size();
		if (numFragments <= 0)
			return null;

		byte[] arr = null;
		
		if (numFragments == 1)
		{
			RTPPacketFragment frag = fragments.get(0);
			if (frag.getOffset() == 0)
				arr = frag.getBuffer();
		}
		
		if (arr == null)
		{
			int pos = 0;
			// Lengths 3 and 5, for example, are copied back to back into an 8-byte array; this
			// depends on size matching the fragments.
			arr = new byte[size];
			for (RTPPacketFragment frag : this.fragments)
			{
				System.arraycopy(frag.getBuffer(), frag.getOffset(), arr, pos, frag.getLen());
				pos += frag.getLen();
			}
		}
		
		return arr;
	}
	
	/**
	 * Reads the payload as length-prefixed NAL units and collects SPS (type 7) and PPS (type 8)
	 * units, also decoding access unit delimiters (type 9). It may set frameType to key as a side
	 * effect. It returns config only when both SPS and PPS are known, from the packet or from the
	 * track.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack rtpTrack)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;
		
		byte[] aLenBuf = new byte[5];
		
		int size = getSize();
		
		RTPPacketFragmentListReader reader = new RTPPacketFragmentListReader(this.fragments, size);
		
		// Each unit needs at least its 4-byte length and its one header byte.
		while (reader.remaining() >= 5)
		{
			reader.get(aLenBuf);
			// The length counts the header byte, so aLen - 1 body bytes follow the 5 bytes just
			// read.
			int aLen = BufferUtils.byteArrayToInt(aLenBuf, 0, 4);
			int nalType = aLenBuf[4] & 0x1F;

			int read = 0;
			
			// A length above 1 guarantees a body beyond the header byte.
			if (aLen > 1 && (nalType == 7 || nalType == 8))
			{
				if (reader.remaining() >= aLen - 1 - read)
				{
					// The copy holds the whole unit, header byte first, and read then marks the
					// body as consumed.
					byte[] buf = new byte[aLen];
					buf[0] = aLenBuf[4];
					read = aLen -1;
					reader.get(buf, 1, read);
					
					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();
					
					if (nalType == 7)
						codecConfigInfo.sps = buf;
					else if (nalType == 8)
					{
						if (codecConfigInfo.ppss == null)
							codecConfigInfo.ppss = new ArrayList<byte[]>();
						codecConfigInfo.ppss.add(buf);
					}
				}
			} 
			else if (aLen > 1 && (nalType == 9))
			{
				if (reader.remaining() >= aLen - 1 - read)
				{
					byte[] buf = new byte[aLen];
					buf[0] = aLenBuf[4];
					read += aLen - 1;
					
					reader.get(buf, 1, read);

					// Bytes from index 3 of the delimiter unit onward are searched for
					// start-code-delimited units carried inside it.
					AudDecode audDecode = decodeAud(buf, 3, buf.length - 3);
					
					if (audDecode.isKeyFrame)
						frameType = 1; // key frame
					
					// Config found inside the delimiter replaces whatever earlier units in this
					// packet supplied.
					if (audDecode.codecConfigInfo != null)
						codecConfigInfo = audDecode.codecConfigInfo;
				}
			}
			
			// A unit that runs past the data ends the scan; what was gathered so far is kept.
			if (reader.remaining() < aLen - 1 - read)
				break;
			
			// For SPS, PPS and delimiter units read equals aLen - 1, so nothing is skipped; for
			// other types the whole body is skipped, such as 9 bytes when aLen is 10.
			reader.skip(aLen - 1 - read);
			
			if (reader.remaining() == 0)
				break;
		}
		
		// if one or both codec config data is missing, grab it from the rtpTrack.
		// if we're still missing codec config data, we must not have gotten the codec config from this rtp packet
		
		if (codecConfigInfo != null)
		{
			// Missing halves come from the track, so a packet carrying only a PPS can still yield
			// full config.
			if (codecConfigInfo.sps == null && rtpTrack != null)
				codecConfigInfo.sps = rtpTrack.getSPS();
			if (codecConfigInfo.ppss == null && rtpTrack != null)
				codecConfigInfo.ppss = rtpTrack.getPPS();
			
			if (codecConfigInfo.sps == null || codecConfigInfo.ppss == null)
				codecConfigInfo = null;
		}
		
		return codecConfigInfo;
	}

	/**
	 * Classifies one unit taken from inside a delimiter. Type 5 marks a key frame, types 7 and 8
	 * are copied into the config, and type 1 has its slice header parsed. Empty units are ignored.
	 */
	public void decodeAudNALUnit(AudDecode audDecode, byte[] buffer, int start, int len) 
	{
		if (len < 1)
			return;
		
		int nalType = buffer[start] & 0x1F;
		
		if (nalType == 5)
		{
			audDecode.isKeyFrame = true;
		}
		else if (nalType == 7 || nalType == 8)
		{
			if (audDecode.codecConfigInfo == null)
				audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();
			
			byte[] nalUnit = new byte[len];
			System.arraycopy(buffer, start, nalUnit, 0, len);

			if (nalType == 7)
				audDecode.codecConfigInfo.sps = nalUnit;
			else if (nalType == 8)
			{
				if (audDecode.codecConfigInfo.ppss == null)
					audDecode.codecConfigInfo.ppss = new ArrayList<byte[]>();
				audDecode.codecConfigInfo.ppss.add(nalUnit);
			}
		}
		else if (nalType == 1)
		{
			// read the rbsp stream
			
			byte[] bConformingRBSP = new byte[0x14];
			
			int pos = 0;
			// Copies at most 20 bytes after the header byte and drops each 03 that follows two
			// zero bytes, undoing H.264 emulation prevention before bit parsing.
			for (int i = 1; i < bConformingRBSP.length + 1 && i < len; i++)
			{
				if (i >= 2 && buffer[start + i] == 3 && buffer[start + i - 1] == 0 && buffer[start + i - 2] == 0)
					continue;
				bConformingRBSP[pos] = buffer[start + i];
				pos++;
			}			
			
			BitReader bitReader = new BitReader(bConformingRBSP, pos);
			
			bitReader.readExpGolomb(); // first_mb_in_slice: ue(v)
			int sliceType = bitReader.readExpGolomb();

			if (sliceType == 2 || sliceType == 7)
				audDecode.isKeyFrame = true;
		}
	}
	
	/**
	 * Finds 00 00 01 start codes in buffer[start..start+len). Each unit runs from just after one
	 * start code to the next start code, and the last one runs to the end. Bytes before the first
	 * start code are ignored. For example, 00 00 01 65 .. gives a unit at offset 3.
	 */
	public AudDecode decodeAud(byte[] buffer, int start, int len)
	{
		AudDecode audDecode = new AudDecode();
		
		int nalStart = -1;
		
		int nalUnitCount = 0;
		
		// Stopping at len - 3 keeps the index + 2 look-ahead inside the range.
		int countMax = len - 3;
		
		for (int i = 0; i < countMax; i++)
		{
			boolean nalStartDetected = false;
			
			if (buffer[start + i] == 0 && buffer[start + i + 1] == 0 && buffer[start + i + 2] == 1)
			{
				nalStartDetected = true;
				
				// The first start code only opens a unit; each later one closes the previous unit
				// before opening the next.
				if (nalStart >= 0)
				{
					nalUnitCount++;
					this.decodeAudNALUnit(audDecode, buffer, start + nalStart, i - nalStart);
				}
			}
			
			if (nalStartDetected)
			{
				nalStart = i + 3;
			}
		}
		
		// Any detected start code sets nalStart to at least 3, so this test means at least one
		// start code was found.
		if (nalStart > 0)
		{
			nalUnitCount++;
			this.decodeAudNALUnit(audDecode, buffer, start + nalStart, len - nalStart);
		}
		
		return audDecode;
	}
	
	/**
	 * Reads the NAL filter threshold (default 0, meaning no filtering) and three flags (defaulting
	 * to their current values) from the stream's properties. It then clears getProperties so later
	 * writes reuse the cached values.
	 */
	private final void loadStreamProperties(IMediaStream stream)
	{
		if (getProperties && stream != null)
		{
			nalUnitFilter = stream.getProperties().getPropertyInt(FileChunk.toString(-9 - -43, ""), 0);
			isISliceKey = stream.getProperties().getPropertyBoolean(Base64.equals("", -36 - 8), isISliceKey);
			isAllISliceKey = stream.getProperties().getPropertyBoolean(Base64.equals("", 7 + 90), isAllISliceKey);
			isRTPPacketDebug = stream.getProperties().getPropertyBoolean(FileChunk.toString(41 * 45, ""), isRTPPacketDebug);
			// The packet-debug flag also turns on debugLog, and it raises those messages from
			// debug to info level.
			if (isRTPPacketDebug)
				debugLog = true;
			
			getProperties = false;
		}
	}
	
	/**
	 * Flattens the payload, then converts it from start codes to 4-byte length prefixes. A payload
	 * that starts with no start code, or is under 4 bytes, is left unchanged.
	 */
	public void h264StartCodesToLengths()
	{
		int packetSize = getSize();
		
		byte[] buf = new byte[packetSize];
		
		int pos = 0;
		for (RTPPacketFragment frag : this.fragments)
		{
			System.arraycopy(frag.getBuffer(), frag.getOffset(), buf, pos, frag.getLen());
			pos += frag.getLen();
		}
		
		if (packetSize >= 4)
		{
		    // Four-byte start codes are overwritten in place. For 00 00 00 01 AA BB 00 00 00 01
		    // CC, the prefix at 0 becomes 2 (6-0-4) and the one at 6 becomes 1 (11-6-4).
		    if (buf[0] == 0 && buf[1] == 0 && buf[2] == 0 && buf[3] == 1)
		    {
		        int ps = 0;
		        // The loop stops four bytes short of the end, so i + 3 stays in bounds and a start
		        // code in the last four bytes is not recognised.
		        for (int i = 4; i < buf.length - 4; i++)
		        {
		        	if (buf[i] == 0 && buf[i+1] == 0 && buf[i+2] == 0 && buf[i+3] == 1)
		        	{
		        		if (ps >= 0)
		        		{
		        			BufferUtils.intToByteArray(i - ps - 4, buf, ps, 4);
		        		}
		        		ps = i;
		        	}
		        }

		        if (ps >= 0)
        		{
        			BufferUtils.intToByteArray(buf.length - ps - 4, buf, ps, 4);
        		}

		        this.fragments.clear();
		        this.fragments.add(new RTPPacketFragment(buf, 0, buf.length));
		        this.size = buf.length;
		    }
		    else if (buf[0] == 0 && buf[1] == 0 && buf[2] == 1)
		    {
		    	this.fragments.clear();
		    	this.size = 0;
		    	
		        int ps = 0;
		        for (int i = 3; i < buf.length - 3; i++)
		        {
		        	if (buf[i] == 0 && buf[i+1] == 0 && buf[i+2] == 1)
		        	{
		        		if (ps >= 0)
		        		{
		        			int aLen = i - ps - 3;
		        			
		        			byte[] lenArr = BufferUtils.intToByteArray(aLen, 4);
		        			this.fragments.add(new RTPPacketFragment(lenArr, 0, lenArr.length));
		        			this.fragments.add(new RTPPacketFragment(buf, ps + 3, aLen));
		        			
		        			this.size += lenArr.length + aLen;
		        		}
		        		ps = i;
		        	}
		        }

		        if (ps >= 0)
        		{
        			int aLen = buf.length - ps - 3;
        			
        			byte[] lenArr = BufferUtils.intToByteArray(aLen, 4);
        			this.fragments.add(new RTPPacketFragment(lenArr, 0, lenArr.length));
        			this.fragments.add(new RTPPacketFragment(buf, ps + 3, aLen));
        			
        			this.size += lenArr.length + aLen;
        		}
		    }
		}
	}
	
	/**
	 * Parses, possibly rewrites and sends this packet to the track's stream at timestamp. The
	 * fragments and size may be trimmed or replaced, so the packet should not be written twice
	 * expecting the same bytes.
	 */
	public void write(RTPTrack rtpTrack, long timestamp, boolean ignoreWrite)
	{
		if (ignoreWrite)
			return;
		
		try
		{
			byte timecodeBuf[] = null;
			boolean sendData = true;
			RTPPacketCodecConfigInfo configInfo = null;
			
			// The stream comes through the track, and a null track raises an exception that the
			// outer catch logs.
			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			loadStreamProperties(stream);

			if (type == 9) // video
			{
				boolean codecConfigChanged = false;
				boolean newCodecConfig = false;
				
				if (codec == 7) // H.264
				{
					// Starts as an inter frame; IDR units, key slices or B slices found below
					// change it.
					frameType = 2; // INTERFRAME
					
					byte[] aLenBuf = new byte[5];
					byte[] nalHdrBuf = new byte[20];
					byte[] bConformingRBSP = new byte[0x14];
					
					int size = getSize();
					
					RTPPacketFragmentListReader reader = new RTPPacketFragmentListReader(this.fragments, size);
					
					// Detects a payload whose first 4 bytes give a length of size - 4 and whose
					// next 4 bytes are 00 00 00 01, meaning one length wraps start-code data. Its
					// start codes are turned into lengths in place and the outer 4 bytes are
					// dropped. For example, size 20 with a first word of 16 matches.
					if (fixH264WrappingProblems && reader.remaining() > 8)
					{
						try
						{
							reader.get(aLenBuf, 0, 4);
							int packetLen = BufferUtils.byteArrayToInt(aLenBuf, 0, 4);
							reader.get(aLenBuf, 0, 4);
							if (packetLen == size - 4 && aLenBuf[0] == 0 && aLenBuf[1] == 0 && aLenBuf[2] == 0 && aLenBuf[3] == 1)
							{
								// toArray may return the fragment's own buffer, so the rewrite can
								// change it in place.
								byte[] packet = toArray();
						        int ps = -1;
						        for (int i = 4; i < packet.length - 4; i++)
						        {
						        	if (packet[i] == 0 && packet[i+1] == 0 && packet[i+2] == 0 && packet[i+3] == 1) 
						        	{
						        		if (ps >= 0)
						        		{
						        			BufferUtils.intToByteArray(i - ps - 4, packet, ps, 4);
						        		}
						        		ps = i;
						        	}
						        }

						        if (ps >= 0)
		        				{
		        					BufferUtils.intToByteArray(packet.length - ps - 4, packet, ps, 4);
		        				}
						        
						        this.fragments.clear();
						        this.fragments.add(new RTPPacketFragment(packet, 4, packet.length - 4));
						        this.size = packet.length - 4;
							}
						}
						catch(Exception e)
						{							
						}
						size = getSize();
						reader = new RTPPacketFragmentListReader(this.fragments, size);
					}
					
					configInfo = null;
					
					// Only units of types 1 to 6 or 9 set this back to true, so a packet holding
					// only SPS, PPS or higher types is parsed for config but never sent.
					sendData = false;
					
					// Each kept unit is recorded as an offset and length in the flattened payload,
					// covering prefix plus unit; its buffer is filled in after the scan.
					List<RTPPacketFragment> filterFragments = nalUnitFilter > 0 ? new ArrayList<RTPPacketFragment>():null;
					boolean filterFragmentsDetected = false;
					
					while (true)
					{
						// With 1 to 4 stray bytes left, the packet is trimmed to what was
						// consumed. With under 5 bytes at the start, size becomes 0 and nothing is
						// sent.
						if (reader.remaining() < 5)
						{
							int wroteSize = reader.count();
							if (wroteSize < 0)
								wroteSize = 0;
							
							if (wroteSize > 0)					
								RTPPacketFragmentListReader.trim(this.fragments, wroteSize);
							
							this.size = wroteSize;

							if (!ignoreWrite)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(FileChunk.toString(20 + 39, ""));
							
							break;
						}
						
						// Payload offset of this unit's length prefix, recorded before the 5 bytes
						// are consumed.
						int nalStart = reader.count();
						
						reader.get(aLenBuf);
						
						int aLen = BufferUtils.byteArrayToInt(aLenBuf, 0, 4);
						byte nalHeader = aLenBuf[4];
						int nalType = nalHeader & 0x1F;

						// A negative length, or a body longer than the data left, ends the scan
						// and leaves the packet as it is.
						if (aLen - 1 > reader.remaining() || aLen < 0)
						{
							break;
						}
						
						int nalEnd = aLen + 4;
						
						if (debugLog)
						{
							String debugLog = FileChunk.toString(27 + 70, "") + Integer.toHexString(nalHeader & 0xFF) + FileChunk.toString(885 / 150, "") + aLen + "" + size + FileChunk.toString(23 * 3, "")+ H264Utils.nalUnitTypeToStr(nalType);
							if (this.isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(debugLog);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(debugLog);
						}
						
						int read = 0;
						
						boolean filterFrag = false;
						
						if (nalType == 12) // Filler Data
							filterFrag = true;
						
						boolean nalWritten = false;
						
						if (nalType == 5) // Slice layer without partitioning (IDR picture)
						{
							sendData = true;
							frameType = 1; // key frame
						}
						else if (nalType == 9) // Access Unit delimiter
						{
							// Delimiters are handled the same way as in getH264CodecConfigInfo,
							// and read records the body bytes taken.
							sendData = true;
							
							if (reader.remaining() >= aLen - 1 - read)
							{
								byte[] buf = new byte[aLen];
								buf[0] = aLenBuf[4];
								read += aLen - 1;
								
								reader.get(buf, 1, read);

								AudDecode audDecode = decodeAud(buf, 3, buf.length - 3);
								
								if (audDecode.isKeyFrame)
									frameType = 1; // key frame
								
								if (audDecode.codecConfigInfo != null)
									configInfo = audDecode.codecConfigInfo;
							}
						}
						else if (nalType == 7 || nalType == 8)
						{
							if (reader.remaining() >= aLen - 1 - read)
							{
								byte[] buf = new byte[aLen];
								buf[0] = aLenBuf[4];
								read += aLen - 1;
								
								reader.get(buf, 1, read);
								
								if (configInfo == null)
									configInfo = new RTPPacketCodecConfigInfo();
								
								if (nalType == 7)
								{
									configInfo.sps = buf;									
									nalWritten = true;
								}
								else if (nalType == 8)
								{
									if (configInfo.ppss == null)
										configInfo.ppss = new ArrayList<byte[]>();
									configInfo.ppss.add(buf);
									nalWritten = true;
								}
							}
						}
						else if (nalType == 1) // Coded slice of a non-IDR picture
						{
							sendData = true;
							
							// Reads at most 20 body bytes, bounded by what remains and by the unit
							// length, which is enough for first_mb_in_slice and slice_type.
							read = nalHdrBuf.length;
							if (read > reader.remaining())
								read = reader.remaining();
							if (read > aLen - 1)
								read = aLen - 1;

							reader.get(nalHdrBuf, 0, read);
							
							// read the rbsp stream

							int pos = 0;
							// The header byte was already consumed here, so emulation-prevention
							// removal starts at index 0.
							for (int i = 0; i < read; i++)
							{
								if (i >= 2 && nalHdrBuf[i] == 3 && nalHdrBuf[i - 1] == 0 && nalHdrBuf[i - 2] == 0)
									continue;
								bConformingRBSP[pos] = nalHdrBuf[i];
								pos++;
							}			
							
							BitReader bitReader = new BitReader(bConformingRBSP, pos);
							
							bitReader.readExpGolomb(); // first_mb_in_slice: ue(v)
							
							int sliceType = bitReader.readExpGolomb();
							
							if (sliceType == 2 || sliceType == 7)
							{
								frameType = isISliceKey ? 1 : 2; 
							}
							else if (sliceType == 1 || sliceType == 6)
								frameType = 3; // DISPOSABLE INTER FRAME
							
							if (isAllISliceKey)
								frameType = 1; // key frame
							
							if (debugLog)
							{
								String debugLog = Base64.equals("", -66 - -29) + sliceType + Base64.equals("", 72 + 49) + frameType + "" + FLVUtils.frameTypeToString(frameType) 
										+ FileChunk.toString(143 / 33, "") + isISliceKey + FileChunk.toString(23 * 57, "") + isAllISliceKey;
								if (this.isRTPPacketDebug)
									WMSLoggerFactory.getLogger(RTPPacket.class).info(debugLog);
								else
									WMSLoggerFactory.getLogger(RTPPacket.class).debug(debugLog);
							}
						}
						else if (nalType <= 6)
						{
							sendData = true;
						}
						
						int nalUnitId = nalType;
						
						boolean nalUnitWrite = true;
						
						// Keeps units whose type is at least the threshold; with a filter of 5,
						// SPS (7) stays and type 1 slices are dropped.
						if (nalUnitFilter > 0 && nalUnitWrite)
							nalUnitWrite = nalUnitId >= nalUnitFilter;
						
						if (filterFragments != null)
						{
							if (nalUnitWrite)
								filterFragments.add(new RTPPacketFragment(null, nalStart, nalEnd));
							else
								filterFragmentsDetected = true;
						}
						
						// The body runs past the data, so the packet is cut at this unit's prefix.
						// If count is 105 after reading the prefix and header with read at 0, 100
						// bytes are kept.
						if (reader.remaining() < aLen - 1 - read)
						{
							int wroteSize = reader.count() - 5 - read;
							if (wroteSize < 0)
								wroteSize = 0;
							
							if (wroteSize > 0)
								RTPPacketFragmentListReader.trim(this.fragments, wroteSize);
							
							this.size = wroteSize;
							if (!ignoreWrite)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.equals("", 86 - 51));
							break;
						}
						
						// Skips whatever part of the body was not copied or parsed, so the reader
						// lands on the next length prefix.
						reader.skip(aLen - 1 - read);
						
						if (reader.remaining() == 0)
							break;
					}
					
					// Rebuilds only when a unit was actually dropped: the payload is flattened
					// once and every kept entry is pointed at that array, so recorded offsets
					// match flat positions.
					if (filterFragments != null && filterFragmentsDetected && this.getSize() >= 0)
					{
						byte[] arr = new byte[this.getSize()];
						
						int posArr = 0;
						for (RTPPacketFragment fragment : this.fragments)
						{
							int len = fragment.getLen();
							System.arraycopy(fragment.getBuffer(), fragment.getOffset(), arr, posArr, len);
							posArr+=len;
						}
						
						this.size = 0;
						for (RTPPacketFragment fragment : filterFragments)		
						{
							fragment.setBuffer(arr);
							this.size += fragment.getLen();
						}
						this.fragments = filterFragments;
					}
					
					// Builds codec config from SPS, PPS and the track's profile-level-id and
					// compares it with the track's current config. Any difference updates the
					// track, but a config packet is written to the stream only when the track had
					// none before.
					if (configInfo != null)
					{
						byte[] codecConfig = null;
						
						if (configInfo.sps != null && configInfo.ppss != null)
						{
							byte[] profileLevelId = rtpTrack.getProfileLevelIdBytes();
							codecConfig = RTPUtils.formatH264CodecConfig(configInfo.sps, configInfo.ppss, profileLevelId);
							if (codecConfig != null)
							{
								byte[] config = rtpTrack.getCodecConfig();
								if (config == null)
								{
									codecConfigChanged = true;
									newCodecConfig = true;
								}
								else
									codecConfigChanged = !Arrays.equals(config, codecConfig);
							}
						}
						
						if (debugLog && (codecConfigChanged || newCodecConfig))
						{
							String debugLog = Base64.equals("", -27 - -30) + codecConfigChanged + FileChunk.toString(122 - 73, "") + newCodecConfig + FileChunk.toString(697 / 154, "") + DebugUtils.formatBytesShort(codecConfig);
							if (this.isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(debugLog);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(debugLog);
							
							if (this.isRTPPacketDebug)
							{
								H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
								if (codecConfigParts != null)
								{
									String codecdebugLog = "";
									String s = codecConfigParts.getProfileLevelIdStr();
									if (s.length() > 0)
										codecdebugLog += Base64.equals("", -31 - 29)+s.toUpperCase();
									
									s = codecConfigParts.getSpropParameterSetsStr();
									if (s.length() > 0)
										codecdebugLog += Base64.equals("", -43 - 25)+s;
									
									if (codecdebugLog.length() > 0)
										WMSLoggerFactory.getLogger(RTPPacket.class).info(codecdebugLog);
								}		
							}
						}
						
						if (codecConfigChanged)
							rtpTrack.setCodecConfig(codecConfig);
						
						if (newCodecConfig)
							RTPUtils.writeCodecConfig(rtpTrack, timestamp, codecConfig);					
					}
				}
				
				// Video header: codec in the low nibble and frameType in the high one, then for 7,
				// 10 and 11 a byte of 1 and a 3-byte offset. H.264 key with offset 40 gives 0x17
				// 0x01 00 00 28.
				switch (codec)
				{
					case 7 :
					case 10 :
					case 11 :
						timecodeBuf = new byte[5];
						timecodeBuf[0] = (byte) (codec + frameType * 0x10);
						timecodeBuf[1] = 1;
						timecodeBuf[2] = (byte) ((timeoffset >> 16) & 0x00FF);
						timecodeBuf[3] = (byte) ((timeoffset >>  8) & 0x00FF);
						timecodeBuf[4] = (byte) ((timeoffset >>  0) & 0x00FF);
						break;
					default :
						timecodeBuf = new byte[1];
						timecodeBuf[0] = (byte) (codec + frameType * 0x10);
						break;
				}
			}
			else if (type == 8) // audio
			{
				// Audio header: codec in the high nibble plus frameType in the low bits, and AAC
				// adds a second byte of 1. Codec 10 with frameType 15 gives 0xAF 0x01.
				switch (codec)
				{
					case 10 : // AAC
						timecodeBuf = new byte[2];
						timecodeBuf[0] = (byte) ((codec << 4) + frameType);
						timecodeBuf[1] = 1;
						break;
					default :
						timecodeBuf = new byte[1];
						timecodeBuf[0] = (byte) ((codec << 4) + frameType);
						break;
				}
			}
			else
				timecodeBuf = null;

			// Only the H.264 path can clear sendData, so every other packet goes on to the checks
			// below.
			if (!sendData)
				return;

			int packetSize = getSize();
			
			// Total bytes the stream will receive: the payload plus any header.
			int streamBufferSize = packetSize + (timecodeBuf == null ? 0 : timecodeBuf.length);

			if (packetSize <= 0)
				return;
			
			if (stream == null)
				return;

			// Lets the track send pending metadata before this packet.
			rtpTrack.checkSendMetadata(timestamp);

			if (debugLog)
			{
				String debugLog = Base64.equals("", -32 - -62) + (type == 9 ? FileChunk.toString(35 + 79, "") : FileChunk.toString(53 - -14, "")) + Base64.equals("", 21 * 21) + streamBufferSize + FileChunk.toString(920 / 138, "") + timestamp + "" + timecode + "" + System.currentTimeMillis() + "" + this.timeoffset
						+ (type == 9 ? Base64.equals("", 1167 / 179) + (frameType == 1) : "");
				if (this.isRTPPacketDebug)
					WMSLoggerFactory.getLogger(RTPPacket.class).info(debugLog);
				else
					WMSLoggerFactory.getLogger(RTPPacket.class).debug(debugLog);
			}
			
			byte packetBuf[] = null;
			int packetBufPos = 0;
			
			// Each kind follows the same order: timecode, size, start, header, then the fragments
			// in the loop below.
			if (type == 9)
			{
				int vlen = timecodeBuf.length;
				for (RTPPacketFragment frag : this.fragments)
					vlen += frag.getLen();
				
				stream.setVideoTC(timestamp, true);
				stream.setVideoSize(streamBufferSize);
				stream.startVideoPacket();
				stream.addVideoData(timecodeBuf, 0, timecodeBuf.length);
			}
			else if (type == 8)
			{
				stream.setAudioTC(timestamp, true);
				stream.setAudioSize(streamBufferSize);
				stream.startAudioPacket();
				stream.addAudioData(timecodeBuf, 0, timecodeBuf.length);
			}
			else if (type == 18 || type == 15) // data
			{
				stream.setDataType(type);
				stream.setDataTC(timestamp, true);
				stream.setDataSize(streamBufferSize);
				stream.startDataPacket();
				if (timecodeBuf != null)
					stream.addDataData(timecodeBuf, 0, timecodeBuf.length);
			}
			
			// Zero-length fragments are skipped, and each fragment is routed by the same type test
			// used to start the packet.
			for (RTPPacketFragment frag : this.fragments)
			{
				int len = frag.getLen();
				
				if (len <= 0)
					continue;
				
				if (type == 9)
				{
					if (packetBuf != null)
					{
						System.arraycopy(frag.getBuffer(), frag.getOffset(), packetBuf, packetBufPos, frag.getLen());
						packetBufPos += frag.getLen();
					}
					stream.addVideoData(frag.getBuffer(), frag.getOffset(), frag.getLen());
				}
				else if (type == 8)
					stream.addAudioData(frag.getBuffer(), frag.getOffset(), frag.getLen());
				else if (type == 18 || type == 15)
					stream.addDataData(frag.getBuffer(), frag.getOffset(), frag.getLen());
			}
			
			if (packetBuf != null)
			{
				int maxTid = 0;
				
				int pos = 0;
				int nalUnitCount = 0;
				
				while (true)
				{
					if (packetBuf.length - pos < 5)
					{
						break;
					}
					
					int aLen = BufferUtils.byteArrayToInt(packetBuf, pos, 4);
					byte nalUnitHeaderByte = packetBuf[pos+4];
					int nalUnitHeaderValue = nalUnitHeaderByte & 0xFF;
					int nalUnitType = nalUnitHeaderValue & 0x1F;
					int tid = (nalUnitHeaderValue >> 5) & 0x07;

					if (tid > maxTid)
						maxTid = tid;
					
					pos += aLen + 4;
					nalUnitCount++;
					if (pos >= packetBuf.length)
						break;
				}
				
				if (pos != packetBuf.length)
				{
					return;
				}
			}
		}
		catch (Exception e)
		{
			// Any failure is logged with its stack trace and the packet is abandoned, possibly
			// after the stream packet was started.
			WMSLoggerFactory.getLogger(RTPPacket.class).error(FileChunk.toString(12 - 6, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isFixH264WrappingProblems()
	{
		return fixH264WrappingProblems;
	}

	/**
	 * Turns the check for a length-wrapped start-code payload in write on or off.
	 */
	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	/**
	 * Stored and copied by clone, but write does not read it.
	 */
	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}
}
