/*
 * Packs FLV-style audio and video packets (AMF types 8 and 9) into 188-byte MPEG-2 transport
 * stream packets and sends them in groups through an RTP track, optionally behind a 12-byte RTP
 * header. handleAMFPacket is the entry point. It reads tuning properties once, emits PAT and PMT
 * packets from time to time, batches AAC or MP3 frames in a WaitingAAC buffer until enough are
 * grouped, and turns H.264 frames into start-code NAL sequences with an access unit delimiter. On
 * key frames it also adds the stored SPS/PPS. Each TS packet is claimed through advanceBlock,
 * which appends to the current block and hands a full block to sendBlock. The PMT stream types
 * come from codecs recorded by extractStreamInfo unless properties override them, so that method
 * should run before packets flow. Continuity counters, timecodes and the PCR persist between
 * calls, so one stream's packets must reach one instance in order.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Minimum wall-clock gap in milliseconds between PAT/PMT pairs; handleAMFPacket compares it
	 * against System.currentTimeMillis().
	 */
	public static final int PATINTERVAL = 90;																// New PAT interval
	public static final int PCRINTERVAL = 36;																// New PCR interval
	public static final int TS_PACKETLEN = 188;
	/**
	 * Size of the fixed RTP header reserved at the front of each block when isRTPWrapped is set.
	 */
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	/**
	 * Default number of TS packets gathered per outgoing block: 7 * 188 = 1316 bytes, or 1328 with
	 * the RTP header.
	 */
	public static final int TS_PACKETPERBLOCK = 7;
	/**
	 * Default number of audio frames collected into one PES packet before the audio is written
	 * out.
	 */
	public static final int TS_AUDIOGROUPCOUNT = 3;	

	/**
	 * Track the blocks are sent on; looked up from the RTP stream on first use, and
	 * handleAMFPacket returns early until it is found.
	 */
	protected RTPTrack transportTrack=null;
	/**
	 * Wall-clock time in milliseconds of the last PAT/PMT pair; -1 forces one on the first call.
	 */
	protected long lastPAT = -1;
    
	/**
	 * Block being filled with TS packets; null means the next advanceBlock allocates a fresh one.
	 */
	protected byte[] block = null;
    /**
     * Number of TS packets already placed in block, including the one currently being written.
     */
    protected int pcount = 0;
    /**
     * Byte offset in block where the current TS packet starts, just past the RTP header when
     * wrapped.
     */
    protected int pptr = 0;
    
	protected int videoPID = 0x100;
	protected byte videoStreamID = (byte)0xE0;
	protected int videoCodec = -1;

	protected int audioPID = 0x101;
	protected int dataPID = 0x102;

	protected byte audioStreamID = (byte)0xC0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;
    
	/**
	 * Per-PID continuity counters; -1 means the first packet writes 1, and only the low 4 bits
	 * reach the TS header.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	protected long patCCounter = 0;

	/**
	 * AAC configuration decoded from the last AAC sequence header; raw AAC frames are dropped
	 * while it is null.
	 */
	protected AACFrame aacFrame=null;
	/**
	 * SPS and PPS split out of the last AVC sequence header, inserted into key frames that lack
	 * them.
	 */
	protected H264CodecConfigParts h264CodecConfigPart=null;

	/**
	 * Latest audio and video timecodes in milliseconds, combined by computePCRTimecode;
	 * lastPCRTimecode is its previous result.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;
	
	/**
	 * Set until the first audio or video PCR packet is written, so that packet gets the
	 * discontinuity flag (0x80) in its adaptation field.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;
	
	protected WaitingAAC waitingAAC = new WaitingAAC();
    /**
     * Guards the one-time read of stream properties in handleAMFPacket.
     */
    protected boolean inited = false;
    
    /**
     * Milliseconds subtracted from the PCR so the clock runs behind the audio and video
     * timestamps.
     */
    protected int pcrBufferTime = 750;
   
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;

	/**
	 * Sample rate and running sample position used by moreAccurateTimecodes to derive AAC PTS from
	 * sample counts rather than millisecond timecodes.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	protected boolean debugAACTimecodes = false;

	protected boolean moreAccurateTimecodes=true;
	
	/**
	 * Stream types written to the PMT; values >= 0 set by properties override the ones derived
	 * from the codecs.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	
	public RTPPacketizerMPEGTS()
	{
		// Static RTP payload type 33 is the one assigned to MPEG-2 transport streams.
		this.sdpTypeId = 33;
	}
    
    /**
     * Claims room for the next 188-byte TS packet. If the current block has space, pcount grows
     * and pptr moves forward by 188. Otherwise the full block is sent and a new zero-filled one is
     * allocated. Example with RTP wrapping and 7 packets per block: the first call gives pptr 12,
     * the seventh 12 + 6 * 188 = 1140, and the eighth sends 7 packets and starts again at 12.
     * Callers must write the packet at pptr right after calling, before claiming another.
     */
    private final void advanceBlock(OutputStream out,RTPTrack track, long pts)
    {
        if (this.block!=null && this.pcount < this.mpegtsPacketsPerBlock)
        {
            this.pcount ++;
            this.pptr += TS_PACKETLEN;
        }
        else
        {
            if (this.block != null)
                this.sendBlock(out, track, false, pts);       

            // Zero-filled allocation matters: bytes the packet writers skip, such as the last PCR
            // extension byte, stay 0.
            this.block = new byte[TS_PACKETLEN * this.mpegtsPacketsPerBlock + (this.isRTPWrapped ? TS_RTPHEADER : 0 )];
            this.pcount = 1;
            this.pptr = (this.isRTPWrapped ? TS_RTPHEADER : 0 );
        }
    }
    
    /**
     * Sends whatever packets the block holds, even a partial block, and drops it so the next
     * advanceBlock starts a new one.
     */
    private final void flushBlock(OutputStream out,RTPTrack track,boolean isLastPacketForTimecode,long pts)
    {
        if (this.block != null)
            this.sendBlock(out, track, isLastPacketForTimecode, pts);       
            
        this.block = null;        
    }

    /**
     * Sends only the pcount packets written so far, not the whole allocated array. When wrapped,
     * it fills the RTP header with the 90 kHz pts as timestamp and advances the shared sequence
     * number once per block.
     */
    private final void sendBlock(OutputStream out,RTPTrack track,boolean isLastPacketForTimecode,long pts)
    {
        if (this.block!=null)
        {
            int blockLen = TS_PACKETLEN * this.pcount ;
            
            if (this.isRTPWrapped)
            {
            	long ssrc = track.getSSRC();
                fillHeader(this.block, false, sequence, pts, ssrc, sdpTypeId);                    
                sequence++;
                blockLen += TS_RTPHEADER;
            }

            track.sendRTPMessage(out, this.block, 0, blockLen);            
        }
    }
    
    /**
     * Writes a PAT packet and then a PMT packet into consecutive TS slots, both using patCCounter
     * as the continuity counter, which is then advanced once for the pair. The PMT maps videoPID
     * and audioPID to stream types derived from the recorded codecs, unless the matching field is
     * >= 0.
     */
    private final int writePATAndPMT(OutputStream out,IMediaStream stream,RTPTrack track,long pts)
    {
    	int len=0;
    	
        /* Fill PAT on one block */
        advanceBlock(out, transportTrack, pts);
        len+=TS_PACKETLEN;
        TransportStreamUtils.fillPAT(this.block,this.pptr,patCCounter);
        len+=TS_PACKETLEN;
        
        /* Fill PMT on one block */
        
        int videoStreamType = TransportStreamUtils.videoCodecToStreamType(this.videoCodec);
        int audioStreamType = TransportStreamUtils.audioCodecToStreamType(this.audioCodec, this.audioObjectType);
        
    	// The locals shadow the fields of the same name; the fields act only as property overrides
    	// here.
    	if (this.audioStreamType >= 0)
    		audioStreamType = this.audioStreamType;
       	if (this.videoStreamType >= 0)
       		videoStreamType = this.videoStreamType;
       	
        advanceBlock(out, transportTrack, pts);
        len+=TS_PACKETLEN;
        TransportStreamUtils.fillPMT(this.block,this.pptr,patCCounter,this.videoPID,this.audioPID,videoStreamType, audioStreamType);
        len+=TS_PACKETLEN;
        
        patCCounter++;  
        return len;
    } 
    
    /**
     * Derives the PCR in milliseconds. It takes the smaller of the last audio and video timecodes,
     * or whichever one exists. It then raises the value to at least the previous result, clamps it
     * to 0, and subtracts pcrBufferTime when the value is that large. Example: audio 2000, video
     * 1900 and buffer 750 give 1900 - 750 = 1150, which is stored as lastPCRTimecode.
     */
    private final long computePCRTimecode()
    {
        long pcrTimecode = -1;
        if (lastAudioTimecode>=0 && lastVideoTimecode>=0)
            pcrTimecode = Math.min(lastAudioTimecode, lastVideoTimecode);
        else if (lastAudioTimecode>=0)
            pcrTimecode = lastAudioTimecode;
        else if (lastVideoTimecode>=0)
            pcrTimecode = lastVideoTimecode;
        
        // The previous-result check runs before the buffer offset is subtracted, so it compares a
        // raw candidate with an already-reduced value.
        if (lastPCRTimecode !=-1 && pcrTimecode < lastPCRTimecode)
        	pcrTimecode = lastPCRTimecode;
        
        if (pcrTimecode < 0)
            pcrTimecode = 0;
        
        if (pcrTimecode >= pcrBufferTime) 
            pcrTimecode -= pcrBufferTime;            
        
        lastPCRTimecode = pcrTimecode;
        
        return pcrTimecode;
    }

    /**
     * Converts one AMF packet into TS packets in the current block and returns the number of TS
     * bytes it accounted for. ts is in milliseconds and is multiplied by 90 for the 90 kHz PTS
     * clock (1000 ms gives 90000). Audio is held until mpegtsAudioGroupCount frames are buffered.
     * Each video frame is written immediately as one or more PES packets. Blocks go out only when
     * full, unless mpegtsFlushEveryPacket is set.
     */
    public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket amfPacket,long ts)
    {
    	int len=0;
    	
        long pts = ts*90;
        long lastPTS = pts;
        
        // One-time setup: each property read keeps the current field value as its default, so
        // absent keys leave the defaults in place.
        if (!inited)
        {
        	if (stream == null)
        		stream = track.getRTPStream().getStream();
        	
        	if (stream != null)
        	{
        		WMSProperties props = stream.getProperties();
        		if (props != null)
        		{
        			// Two successive reads of pcrBufferTime: the second key wins when both are
        			// set.
        			pcrBufferTime = props.getPropertyInt(FileChunk.toString(55 * 41, ""), pcrBufferTime);
        			pcrBufferTime = props.getPropertyInt(FileChunk.toString(123 - 23, ""), pcrBufferTime);
        			mpegtsPacketsPerBlock = props.getPropertyInt(FileChunk.toString(45 * 33, ""), mpegtsPacketsPerBlock);
        			mpegtsAudioGroupCount = props.getPropertyInt(FileChunk.toString(-19 - 37, ""), mpegtsAudioGroupCount);
        			mpegtsFlushEveryPacket = props.getPropertyBoolean(Base64.equals("", 59 * 11), mpegtsFlushEveryPacket);
        			debugAACTimecodes = props.getPropertyBoolean(Base64.equals("", 117 + 66), debugAACTimecodes);
        			mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(FileChunk.toString(22 - -39, ""), mpegtsAlwaysSendZeroPacketLen);
        			moreAccurateTimecodes = props.getPropertyBoolean(Base64.equals("", 39 * 21), moreAccurateTimecodes);

        			videoPID = props.getPropertyInt(Base64.equals("", 40 + 15), videoPID);
        			// Stream IDs are masked to one byte; the PES start code writes only that byte.
        			videoStreamID = (byte)(props.getPropertyInt(FileChunk.toString(1514 / 239, ""), videoStreamID) & 0xff);
        			videoStreamType = props.getPropertyInt(Base64.equals("", 34 + 10), this.videoStreamType);
        			audioPID = props.getPropertyInt(FileChunk.toString(17 * 37, ""), audioPID);
        			audioStreamID = (byte)(props.getPropertyInt(Base64.equals("", 20 - -63), audioStreamID) & 0xff);
        			audioStreamType = props.getPropertyInt(Base64.equals("", 57 * 37), this.audioStreamType);
					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(Base64.equals("", 21 + 22)+mpegtsFlushEveryPacket);	        					
			
        		}        		
        	}
        	
        	inited=true;
        }
        
        long currentTime = System.currentTimeMillis();
        // A PAT/PMT pair goes out on the first call and then whenever more than PATINTERVAL ms
        // have passed, before this packet's payload.
        if (this.lastPAT==-1 || (currentTime - this.lastPAT) > PATINTERVAL)
        {
        	lastPAT = currentTime;
        	len += writePATAndPMT(out, stream, track, pts);
        }
        
        if (transportTrack == null)
        	transportTrack = track.getRTPStream().getTrack(Base64.equals("", 65 + 25));
        
        if (transportTrack==null)
            return len;
        
        track.getRTPStream();
        
        // Labelled block so each early exit inside the audio branch can skip to the video check
        // and the final flush without returning.
        packetHandling:
        if (amfPacket.getSize()>=2)
        {
            int amfType = amfPacket.getType();
            int amfDataHdr = amfPacket.getFirstByte();
            int amfContentHdr =  amfPacket.getSecondByte();
            
            // FLV audio tag: byte 0 holds the codec in its top nibble; for AAC, byte 1 is the
            // packet type (0 = sequence header, 1 = raw frame).
            if (amfType == 8) // audio
            {
                byte[] data = amfPacket.getData();
                int pdlen = amfPacket.getSize();
                
                int fCodec = FLVUtils.getAudioCodec(amfDataHdr);

                // AAC packets other than raw frames are not sent; a sequence header only refreshes
                // aacFrame from the config starting at byte 2.
                if (fCodec==10 && amfContentHdr!=1) // AAC
                {
                    if (amfContentHdr==0) // if AAC content header
                        aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
                    break packetHandling;
                }
                if (fCodec==10 && aacFrame==null)
                {
                    break packetHandling;                    
                }

                if (fCodec==10)
                {
                    // make sure that the timecodes correspond to actual sample times
                	if (moreAccurateTimecodes)
                	{
	                    if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
	                    {
	                        long audioTimecode = lastAACTimecode + aacFrame.getSampleCount();
	                        long audioMS = Math.round(((double)audioTimecode * 1000) / lastAACSampleRate);
	                        int diffMS = (int)Math.abs(audioMS - ts);
	                        if (debugAACTimecodes)
	                        	System.out.println(FileChunk.toString(858 / 224, "")+diffMS+FileChunk.toString(9 * 23, "")+audioMS+""+ts+""+lastAACSampleRate);
	
	                        // Otherwise the sample position is resynchronised to ts, and pts keeps
	                        // the plain ts * 90 value for this frame.
	                        if(diffMS<=1 ) 
	                        {
	                            pts = Math.round((double)(audioTimecode * 90000) / lastAACSampleRate);
	                            lastAACTimecode = audioTimecode;
	                        }
	                        else
	                        {
	                            lastAACTimecode = Math.round(((double)ts * lastAACSampleRate) / 1000.0);
	                            if (debugAACTimecodes)
	                            	System.out.println(Base64.equals("", 37 * 39)+diffMS+Base64.equals("", 75 + 54)+lastAACTimecode);
	                        }
	                    }
	                    else
	                    {
	                        // A first frame or a sample-rate change restarts the sample position
	                        // from ts.
	                        lastAACSampleRate = aacFrame.getSampleRate();
	                        lastAACTimecode = Math.round(((double)ts * lastAACSampleRate) / 1000.0);
	                    }
                	}

                    // prefix each AAC frame with a 7-byte ADTS header
                    aacFrame.setSize(pdlen - 2 + 7); 
                    byte[] aacFrameHeader = new byte[7];
                    AACUtils.frameToDTSBuffer(aacFrame,aacFrameHeader,0);

                    // The header and payload are queued as separate fragments; byteCount tracks
                    // their total, which becomes the PES payload size.
                    waitingAAC.fragments.add(new RTPPacketFragment(aacFrameHeader,0,aacFrameHeader.length));
                    waitingAAC.byteCount += aacFrameHeader.length;
                    waitingAAC.fragments.add(new RTPPacketFragment(data,2,pdlen-2));
                    waitingAAC.byteCount += pdlen-2;
                    waitingAAC.frameCount++;

                    // The first frame of a group supplies the PES timestamp; later frames only
                    // update the last values.
                    if (waitingAAC.firstTimecode==-1)
                    {
                        waitingAAC.firstTimecode = ts;
                        waitingAAC.firstPts = pts;
                    }
                    waitingAAC.lastTimecode = ts;
                    waitingAAC.lastPts = pts;
                }
                else
                {
                    // MP3: the payload follows the one-byte FLV audio header
                    if (fCodec!=2)
                        break packetHandling;

                    waitingAAC.fragments.add(new RTPPacketFragment(data,1,pdlen-1));
                    waitingAAC.byteCount += pdlen-1;
                    waitingAAC.frameCount++;

                    if (waitingAAC.firstTimecode==-1)
                    {
                        waitingAAC.firstTimecode = ts;
                        waitingAAC.firstPts = pts;
                    }
                    waitingAAC.lastTimecode = ts;
                    waitingAAC.lastPts = pts;
                }

                // MPEG transport allows you to bundle multiple audio samples per transport stream packet
                // wait until enough frames have been grouped
                if (waitingAAC.frameCount< mpegtsAudioGroupCount)
                    break packetHandling;

                // The PCR follows the group's first timecode, not the frame that completed it.
                lastAudioTimecode = waitingAAC.firstTimecode;
                
                int audioBytesRemaining = waitingAAC.byteCount;
                long ptsRemaining = waitingAAC.firstPts;
                // PTS and DTS start equal for audio, so only a 5-byte PTS is written and the PES
                // header is 9 + 5 = 14 bytes.
                long dtsRemaining = waitingAAC.firstPts;
                
                int bytesConsumed=0;                    
                
                RTPPacketFragment packet = waitingAAC.fragments.remove(0);
                int packetPos = 0;
                int packetOffs = packet.getOffset();
                int frameBytesLeft = packet.getLen();
                byte[] packetData = packet.getBuffer();
                
                boolean isFirstPacket = true;
                boolean insertPCR = false;
                long pcrTimecode = dtsRemaining;

                // insert pcr if video _isn't_ present
                if (this.videoCodec==-1)
                {
                    pcrTimecode = computePCRTimecode();
                    insertPCR = true;
                }
                
                // Each pass fills exactly one 188-byte TS packet: a 4-byte header, an optional
                // adaptation field, the PES header on the first packet, then payload.
                do
                {
                    int bp = 0;
                    int adaptControlByte = 0;
                    int pesHeaderLen = 0;
                    
                    lastPTS = dtsRemaining;
                    
                    // Advance to next 188-byte packet.
                    advanceBlock(out, transportTrack, lastPTS);
                    len+=TS_PACKETLEN;

                    // Set sync byte.
                    this.block[pptr + bp++] = TS_SYNCBYTE;
                    
                    // If the payload begins on this packet, set payload start.
                    this.block[pptr + bp] = (byte)((isFirstPacket ? 0x40 : 0x00) + (0x1f & (this.audioPID>>8)));
                    
                    // Set audio PID.
                    bp++;
                    this.block[pptr + bp] = (byte)(this.audioPID & 0xff);

                    // Write continuity counter
                    bp++;
                    if (this.audioCCounter==-1)
                        this.audioCCounter=1;
                    else
                        this.audioCCounter++;
                    // 0x10 marks payload-present; the adaptation-field bit 0x20 is ORed into this
                    // byte later when needed.
                    this.block[pptr + bp] = (byte)(0x10 + (this.audioCCounter & 0xf));

                    bp++;

                    // Compute PES header length
                    if (isFirstPacket)
                        pesHeaderLen = 9 + (dtsRemaining != ptsRemaining ? 10 : 5);

                    // How much we can add to payload assume that payload is more than left in ADTS frame
                    int bytesInPayload = TS_PACKETLEN - bp - pesHeaderLen;
                    if (bytesInPayload > (audioBytesRemaining-bytesConsumed))
                        bytesInPayload = (audioBytesRemaining-bytesConsumed);

                    // The PCR adaptation field is 8 bytes: a length byte, a flags byte and 6 PCR
                    // bytes. Any space the payload leaves is added as stuffing inside it. Example:
                    // 20 bytes left with no PES header gives fill = 188 - (4 + 20 + 8) = 156 and a
                    // length byte of 7 + 156 = 163.
                    if (insertPCR)
                    {
                        block[pptr + 3] |= 0x20;
                        adaptControlByte = 8;
                        
                        // How much we can ADD more after adaption field
                        bytesInPayload = TS_PACKETLEN - bp - pesHeaderLen - adaptControlByte;
                        if (bytesInPayload > (audioBytesRemaining-bytesConsumed))
                            bytesInPayload = (audioBytesRemaining-bytesConsumed);
                        
                        int fill=0;
                        if ((bp + bytesInPayload + pesHeaderLen + adaptControlByte) < TS_PACKETLEN)
                        {
                            fill = TS_PACKETLEN - (bp + bytesInPayload + pesHeaderLen + adaptControlByte);
                        }

                        // Set adaptation field length to whatever is left in this 188-byte packet.
                        this.block[pptr + bp] = (byte)((adaptControlByte - 1 + fill) & 0xff);
                        bp++;

                        // Set PCR flag
                        this.block[pptr + bp] = (byte)(isFirstAudioPacket ? 0x90 : 0x10);
                        bp++;
                        	
                        // Write the PCR, 5 bytes followed by 1 reserved '1' bit.
                        byte[] pcr = BufferUtils.longToByteArray((pcrTimecode*90)<<7);
                        block[pptr + bp + 4] = (byte)((pcr[7]&0x80) + 0x7e);
                        block[pptr + bp + 3] = (byte)(pcr[6] & 0xff);
                        block[pptr + bp + 2] = (byte)(pcr[5] & 0xff);
                        block[pptr + bp + 1] = (byte)(pcr[4] & 0xff);
                        block[pptr + bp + 0] = (byte)(pcr[3] & 0xff);
                        bp+=6;
                        
                        if (fill > 0)
                        {
                        	System.arraycopy(RTPMPEGTSFill.FILL, 0, this.block, pptr + bp, fill);
                        	bp += fill;
                        }

                        // Recompute i.e. more room for payload
                        bytesInPayload = TS_PACKETLEN - bp - pesHeaderLen;
                        if (bytesInPayload > (audioBytesRemaining-bytesConsumed))
                            bytesInPayload = (audioBytesRemaining-bytesConsumed);
                    }
                    else if ((bp + bytesInPayload + pesHeaderLen) < TS_PACKETLEN)
                    {
                        int fill = TS_PACKETLEN - (bp + bytesInPayload + pesHeaderLen);
                        
                        block[pptr + 3] |= 0x20;
                        
                        // Set adaptation field length to whatever is left in this 188-byte packet.
                        adaptControlByte = fill - 1;
                        
                        // Deal with odd case where fill is 1 byte bigger than a stuffed adaption field.
                        if (adaptControlByte>0)
                        {
                            block[pptr + bp] = (byte)(adaptControlByte & 0xff);
                            bp++;

                            // Set adaption control flag to zero.
                            block[pptr + bp] = 0x00;
                            bp++;
                            
                            adaptControlByte--;
                            if (adaptControlByte>0)
                            {
                            	System.arraycopy(RTPMPEGTSFill.FILL, 0, this.block, pptr + bp, adaptControlByte);
                            	bp += adaptControlByte;
                            }
                        }
                        else
                        {
                            // 188-byte packet would be one to big if we add 1 to the length of adaption control
                            // with adaption set and no length, meaning that the packet would be 189 bytes
                            block[pptr + bp] = 0x00;
                            bp++;
                        }
                    }

                    // The PCR goes only into the first TS packet of the PES.
                    insertPCR = false;

                    if (isFirstPacket)
                    {
                        // Write packet start code prefix.
                        this.block[pptr + bp] = 0; bp++;
                        this.block[pptr + bp] = 0; bp++;
                        this.block[pptr + bp] = 1; bp++;

                        // Write stream id.
                        this.block[pptr + bp] = this.audioStreamID; bp++;

                        // Write PES packet length
                        int headerDataLen = (dtsRemaining != ptsRemaining ? 10 : 5);
                        // The PES length counts the 3 flag/length bytes, the PTS bytes and all
                        // grouped audio. Example: 500 payload bytes give 500 + 5 + 3 = 508. The
                        // zero-length option writes 0 instead.
                        int pesHeaderPayloadLen = audioBytesRemaining + headerDataLen + 3;
                        
                        if (mpegtsAlwaysSendZeroPacketLen)
                        	pesHeaderPayloadLen=0;
                        
                        BufferUtils.intToByteArray(pesHeaderPayloadLen, this.block,pptr + bp,2 );
                        bp+=2;
                        
                        // BYTE 6: Marker bits
                        this.block[pptr + bp] = (byte)(0x80);
                        bp++;

                        // BYTE 7: PTS/DTS flags
                        this.block[pptr + bp] = (byte)(dtsRemaining != ptsRemaining ? 0xc0 : 0x80);
                        bp++;

                        // BYTE 8: Header data length
                        this.block[pptr + bp] = (byte)(headerDataLen); 
                        bp++;

                        {
                            // PTS uses bits 29..31
                            long dtsPTS = ptsRemaining;
                            this.block[pptr + bp + 4] = (byte)(0x01 + ((dtsPTS & 0x7fL) << 1));
                            dtsPTS >>= 7;
                            this.block[pptr + bp + 3] = (byte)(dtsPTS & 0xffL);
                            dtsPTS >>= 8;
                            this.block[pptr + bp + 2] = (byte)(0x01 + ((dtsPTS & 0x7fL) << 1));
                            dtsPTS >>= 7;
                            this.block[pptr + bp + 1] = (byte)(dtsPTS & 0xffL);
                            this.block[pptr + bp + 0] = (byte)(0x01 + ((dtsPTS >> 8 & 0x07L) << 1) + (dtsRemaining != ptsRemaining ? 0x30 : 0x20));
                            bp += 5;
                        }

                        // Never taken for audio, because dtsRemaining and ptsRemaining are both
                        // set from firstPts.
                        if (dtsRemaining != ptsRemaining)
                        {
                            // DTS uses bits 29..31
                            long ptsPTS = dtsRemaining;
                            this.block[pptr + bp + 4] = (byte)(0x01 + ((ptsPTS & 0x7fL) << 1));
                            ptsPTS >>= 7;
                            this.block[pptr + bp + 3] = (byte)(ptsPTS & 0xffL);
                            ptsPTS >>= 8;
                            this.block[pptr + bp + 2] = (byte)(0x01 + ((ptsPTS & 0x7fL) << 1));
                            ptsPTS >>= 7;
                            this.block[pptr + bp + 1] = (byte)(ptsPTS & 0xffL);

                            this.block[pptr + bp + 0] = (byte)(0x01 + ((ptsPTS >> 8 & 0x07L) << 1) + (dtsRemaining != ptsRemaining ? 0x10 : 0x20));
                            bp += 5;

                        }

                    }
                    
                    // Copy over fragments of ADTS header/sample data until there's nothing left in the packet
                    do
                    {
                        int d = bytesInPayload;                                
                        if (d>frameBytesLeft-packetPos)
                            d=frameBytesLeft-packetPos;
                        System.arraycopy(packetData, packetOffs+packetPos, this.block, pptr + bp,d );
                        packetPos+=d;
                        bp+=d;
                        bytesConsumed+=d;
                        bytesInPayload-=d;
                        if (packetPos>=frameBytesLeft) 
                        {
                            packetPos=0;
                            
                            if (waitingAAC.fragments.size()>0)
                            {
                                packet = waitingAAC.fragments.remove(0);
                                packetOffs = packet.getOffset();
                                frameBytesLeft = packet.getLen();
                                packetData = packet.getBuffer();
                            }
                        }
                    } while(bp<TS_PACKETLEN && bytesConsumed<audioBytesRemaining);

                    isFirstPacket = false;
                    isFirstAudioPacket = false;
                }
                while(bytesConsumed<audioBytesRemaining);
                
                // Resets the group so the next audio frame starts a new one.
                waitingAAC.clear();
            }
            
            // FLV video tag: byte 0 is frame type and codec, byte 1 the AVC packet type, bytes 2
            // to 4 the composition offset, and NAL units start at byte 5.
            if (amfType == 9) //Video content type
            {
                // The video timecode is recorded even for packets that produce no output, such as
                // the codec config.
                lastVideoTimecode = ts;

                int fCodec = FLVUtils.getVideoCodec(amfDataHdr);

                byte[] data = amfPacket.getData();
                int pdlen = amfPacket.getSize();
                
                // H.264 (codec 7) codec config packets are not sent as frames
                if (fCodec!=7 || amfContentHdr==1)
                {
                    long dtsPTS = pts;
                    long ptsPTS = 0;

                    // With a composition offset, PTS = (offset + ts) * 90 while DTS stays ts * 90.
                    // Example: ts 1000 and offset 80 give PTS 97200 and DTS 90000.
                    int ptsTimecodeOffset = FLVUtils.getVideoTimecodeOffset(data);
                    if (ptsTimecodeOffset==0)
                        ptsPTS = dtsPTS;
                    else
                        ptsPTS = (ptsTimecodeOffset + ts) * 90;
                    
                    // A composition time offset means PTS and DTS differ.
                    boolean hasPTDS = ptsTimecodeOffset!=0;

                    List<RTPPacketFragment> nalFragments = new ArrayList<RTPPacketFragment>();
                    byte[] h264NALStartPrefix = new byte[]{0x0,0x0,0x0,0x1};
                    int m = 5;
                    int videoBytesRemaining = 0;
                    int nalCount = 0;
                    boolean hasSPS = false;
                    boolean hasPPS = false;
                    boolean hasAUD = false;

                    // Converts 4-byte length-prefixed NAL units into units each preceded by the 00
                    // 00 00 01 start code, so each unit grows by 4 bytes. Parsing stops at a zero,
                    // negative or overrunning length, keeping the units found so far.
                    while(m+4<=pdlen)
                    {
                        // get length of the current NAL unit.
                        int nalUnitLength = BufferUtils.byteArrayToInt(data, m, 4);
                        m += 4;
                        if (nalUnitLength <= 0 || m + nalUnitLength > pdlen)
                            break;

                        // get the NAL type
                        int nalType = data[m] & 0x1F; // Mask off top 3 bits.
                        if (nalType==7) // SPS
                            hasSPS = true;
                        else if (nalType==8) //PPS
                            hasPPS = true;
                        else if (nalType==9) // access unit separator
                            hasAUD = true;

                        nalFragments.add(new RTPPacketFragment(h264NALStartPrefix, 0, h264NALStartPrefix.length));
                        nalFragments.add(new RTPPacketFragment(data, m, nalUnitLength));
                        videoBytesRemaining += nalUnitLength + h264NALStartPrefix.length;                        

                        nalCount++;

                        // get the next NAL unit, if there is one.
                        m += nalUnitLength;
                        if (m>=pdlen)
                            break;

                    }
                        
                    // Frame type 1 is a key frame; the delimiter payload below also treats value 3
                    // separately.
                    int frameType = FLVUtils.getFrameType(amfDataHdr);
                    //frameType=1 for key frames
                    //frameType=2 for iterframes
                    
                    int nalIndex = 0;

                    // add nal for access unit separator
                    if (!hasAUD)
                    {
                        if (!hasAUD) // if no access unit separator
                        {
                            byte[] audFrame = new byte[]{0x0,0x0,0x0,0x1,0x09,0x00};
                            // could either be 0x10 for Intra or 0x30 for I/P only 0x50 Intra/P/B
                            audFrame[5] = (byte)(frameType==1 ? 0x10 : (frameType==3) ? 0x50 : 0x30);
                            nalFragments.add(nalIndex++,new RTPPacketFragment(audFrame,0,audFrame.length));
                            videoBytesRemaining += audFrame.length;
                            nalCount++;
                        }
                    }
                    else
                    {
                        // insert after the existing access unit separator
                        nalIndex+=2;
                    }
                    
                    // add sps/pps if not in packet already
                    if (frameType==1)
                    {

                        if (!hasPPS || !hasSPS)
                        {
                            // if no SPS and codec config available then add it to the tag.
                            if (frameType==1 && !hasSPS && this.h264CodecConfigPart!=null && this.h264CodecConfigPart.sps!=null)
                            {
                                nalFragments.add(nalIndex++,new RTPPacketFragment(h264NALStartPrefix,0,h264NALStartPrefix.length));
                                nalFragments.add(nalIndex++,new RTPPacketFragment(this.h264CodecConfigPart.sps,0,this.h264CodecConfigPart.sps.length));
                                videoBytesRemaining += h264CodecConfigPart.sps.length + h264NALStartPrefix.length;
                                nalCount++;                               
                            }

                            if (frameType==1 && !hasPPS && this.h264CodecConfigPart!=null  && this.h264CodecConfigPart.ppss!=null)
                            {
                                for(byte[] pps : this.h264CodecConfigPart.ppss)
                                {
                                    nalFragments.add(nalIndex++,new RTPPacketFragment(h264NALStartPrefix,0,h264NALStartPrefix.length));
                                    nalFragments.add(nalIndex++,new RTPPacketFragment(pps,0,pps.length));
                                    videoBytesRemaining += pps.length + h264NALStartPrefix.length;
                                    nalCount++;
                                }
                            }
                        }
                    }

                    // We have a frame wrapped up in nals, parcel it out to the packetizer
                    if (nalCount>0)
                    {
                        int bytesConsumed=0;

                        RTPPacketFragment nal = nalFragments.remove(0);
                        int nalPos = 0;
                        int nalOffs = nal.getOffset();
                        int nalBytesLeft = nal.getLen();
                        byte[] nalData = nal.getBuffer();
                        
                        // One PCR value is computed per frame and reused at the start of every PES
                        // packet for that frame.
                        long pcrTimecode = computePCRTimecode();
                        
                        int pesCount = 0;
    					// 65522 + 10 header bytes + 3 = 65535, the largest value the 16-bit PES
    					// length field holds; zero-length mode removes the cap.
    					int maxPESLen = 65522;
    					if (mpegtsAlwaysSendZeroPacketLen)
    						maxPESLen = 0x7fffffff;

                        do
                        {
                            pesCount++;
                            int pesBytesInPayload = videoBytesRemaining - bytesConsumed;
                            
                            if (pesBytesInPayload>maxPESLen)
                            	pesBytesInPayload = maxPESLen;                    
                            
                            int pesPayloadBytesConsumed=0;
                            boolean isFirstPESPacket = true;
                            
                            // insert PCR at start of each pes packet
                            boolean insertPCR = true;
                            
                            do // Each packet
                            {
                                int bp = 0;
                                int adaptControlByte = 0;

                                // The video block's RTP timestamp is the DTS-based pts.
                                lastPTS = pts;
                                
                                // Advance to next 188-byte packet.
                                advanceBlock(out, transportTrack, lastPTS);
                                len+=TS_PACKETLEN;

                                // Set sync byte.
                                this.block[pptr + bp++] = TS_SYNCBYTE;
                                
                                // If the payload begins on this packet, set payload start.
                                this.block[pptr + bp] = (byte)((isFirstPESPacket ? 0x40 : 0x00) + (0x1f & (videoPID>>8)));
                                
                                // Set video PID.
                                bp++;
                                this.block[pptr + bp] = (byte)(videoPID & 0xFF);

                                // Write continuity counter
                                bp++;
                                if (videoCCounter==-1)
                                    videoCCounter=1;
                                else
                                    videoCCounter++;
                                this.block[pptr + bp] = (byte)(0x10 + (videoCCounter & 0xf)); //incCounter

                                bp++;

                                // Compute PES header length
                                int pesHeaderLen = 0;
                                if (isFirstPESPacket) 
                                    pesHeaderLen = 9 + (hasPTDS ? 10 : 5);

                                // How much we can add to payload assume that payload is more than left in the PES packet
                                int bytesInPayload = (TS_PACKETLEN - bp - pesHeaderLen);
                                if (bytesInPayload > (pesBytesInPayload-pesPayloadBytesConsumed))
                                    bytesInPayload = (pesBytesInPayload-pesPayloadBytesConsumed);

                                // If we need to insert PCR for video
                                if (insertPCR)
                                {
                                    // Same 8-byte PCR adaptation field and stuffing layout as in
                                    // the audio path.
                                    block[pptr + 3] |= 0x20;
                                    adaptControlByte = 8;
                                    
                                    // How much we can ADD more after adaption field
                                    bytesInPayload = TS_PACKETLEN - bp - pesHeaderLen - adaptControlByte;
                                    if (bytesInPayload > (pesBytesInPayload-pesPayloadBytesConsumed))
                                        bytesInPayload = (pesBytesInPayload-pesPayloadBytesConsumed);
                                    
                                    int fill=0;
                                    if ((bp + bytesInPayload + pesHeaderLen + adaptControlByte) < TS_PACKETLEN)
                                    {
                                        fill = (TS_PACKETLEN - (bp + bytesInPayload + pesHeaderLen + adaptControlByte));
                                    }

                                    // Set adaptation field length to whatever is left in this 188-byte packet.
                                    this.block[pptr + bp] = (byte)((adaptControlByte - 1 + fill) & 0xff);
                                    bp++;

                                    // Set PCR flag
                                    this.block[pptr + bp] = (byte)(isFirstVideoPacket ? ((frameType==1 ? 0x40 : 0) | 0x90) : ((frameType==1 ? 0x40 : 0) | 0x10));
                                    bp++;
                                    	
                                    // Write the PCR, 5 bytes followed by 1 reserved '1' bit.
                                    byte[] pcr = BufferUtils.longToByteArray((pcrTimecode*90)<<7);
                                    block[pptr + bp + 4] = (byte)((pcr[7]&0x80) + 0x7e);
                                    block[pptr + bp + 3] = (byte)(pcr[6] & 0xff);
                                    block[pptr + bp + 2] = (byte)(pcr[5] & 0xff);
                                    block[pptr + bp + 1] = (byte)(pcr[4] & 0xff);
                                    block[pptr + bp + 0] = (byte)(pcr[3] & 0xff);
                                    bp+=6;
                                    
                                    // Write padding.
                                    if (fill > 0)
                                    {
                                    	System.arraycopy(RTPMPEGTSFill.FILL, 0, this.block, pptr + bp, fill);
                                    	bp += fill;
                                    }

                                    // Recalculate free space at the end of packet.
                                    bytesInPayload = TS_PACKETLEN - bp - pesHeaderLen;
                                    if (bytesInPayload > (pesBytesInPayload-pesPayloadBytesConsumed))
                                        bytesInPayload = (pesBytesInPayload-pesPayloadBytesConsumed);
                                }
                                // Put padding at end of packet
                                else if ((bp + bytesInPayload + pesHeaderLen) < TS_PACKETLEN)
                                {
                                    int fill = TS_PACKETLEN - (bp + bytesInPayload + pesHeaderLen);

                                    block[pptr + 3] |= 0x20;
                                    
                                    // Set adaptation field length to whatever is left in this 188-byte packet.
                                    adaptControlByte = fill - 1;
                                    
                                    // Deal with odd case where fill is to big by one byte for stuffing adaption control.
                                    if (adaptControlByte>0)
                                    {
                                        block[pptr + bp] = (byte)(adaptControlByte & 0xff);
                                        bp++;

                                        // Set adaption control flag to zero.
                                        block[pptr + bp] = 0x00;
                                        bp++;
                                        
                                        adaptControlByte--;
                                        if (adaptControlByte>0)
                                        {
                                        	System.arraycopy(RTPMPEGTSFill.FILL, 0, this.block, pptr + bp, adaptControlByte);
                                        	bp += adaptControlByte;
                                        }
                                    }
                                    else
                                    {
                                    	block[pptr + bp] = 0x00;
                                    	bp++;
                                    }
                                }

                                insertPCR = false;

                                // Write PES headers for each PES packet.
                                if (isFirstPESPacket)
                                {
                                    // Write packet start code prefix.
                                    this.block[pptr + bp++] = 0;
                                    this.block[pptr + bp++] = 0;
                                    this.block[pptr + bp++] = 1;

                                    // Write stream id.
                                    this.block[pptr + bp++] = this.videoStreamID;

                                    // Write PES packet length 
                                    int headerDataLen = (hasPTDS ? 10 : 5);
                                    int pesHeaderPayloadLen = pesBytesInPayload + headerDataLen + 3;
                                    
                                    if (mpegtsAlwaysSendZeroPacketLen)
                                    	pesHeaderPayloadLen=0;

                                    // Reports a PES length that does not fit the 16-bit field.
                                    if (pesHeaderPayloadLen>=65536)
                                    	System.out.println(FileChunk.toString(3 * 31, "")+pesHeaderPayloadLen);

                                    BufferUtils.intToByteArray(pesHeaderPayloadLen, this.block, pptr + bp, 2);
                                    bp+=2;

                                    // Byte 6 Marker bits
                                    this.block[pptr + bp] = (byte)(pesCount>1 ? 0x80 : 0x84);
                                    bp++;                                
                                    
                                    // Byte 7 PTS DTS flags 
                                    this.block[pptr + bp] = (byte)(hasPTDS  ? 0xc0 : 0x80);
                                    bp++;

                                    // Byte 8 header data len
                                    this.block[pptr + bp] = (byte)(headerDataLen); 
                                    bp++;

                                    {
                                        // PTS uses bits 29..31
                                        long ptsValue = ptsPTS;
                                        this.block[pptr + bp + 4] = (byte)(0x01 + ((ptsValue & 0x7fL) << 1));
                                        ptsValue >>= 7;
                                        this.block[pptr + bp + 3] = (byte)(ptsValue & 0xffL);
                                        ptsValue >>= 8;
                                        this.block[pptr + bp + 2] = (byte)(0x01 + ((ptsValue & 0x7fL) << 1));
                                        ptsValue >>= 7;
                                        this.block[pptr + bp + 1] = (byte)(ptsValue & 0xffL);
                                        this.block[pptr + bp + 0] = (byte)(0x01 + ((ptsValue >> 8 & 0x07L) << 1) + (hasPTDS ? 0x30 : 0x20));
                                        bp += 5;
                                    }

                                    if (hasPTDS)
                                    {
                                        // DTS uses bits 29..31
                                        long dts = dtsPTS;
                                        this.block[pptr + bp + 4] = (byte)(0x01 + ((dts & 0x7fL) << 1));
                                        dts >>= 7;
                                        this.block[pptr + bp + 3] = (byte)(dts & 0xffL);
                                        dts >>= 8;
                                        this.block[pptr + bp + 2] = (byte)(0x01 + ((dts & 0x7fL) << 1));
                                        dts >>= 7;
                                        this.block[pptr + bp +1] = (byte)(dts & 0xffL);
                                        this.block[pptr + bp + 0] = (byte)(0x01 + ((dts >> 8 & 0x07L) << 1) + (hasPTDS ? 0x10 : 0x20));
                                        bp += 5;

                                    }
                                }
                                
                                // Copy over fragments of NAL header/sample data until there's nothing left in the packet
                                do
                                {
                                    int d = bytesInPayload;                                
                                    if (d > nalBytesLeft - nalPos)
                                        d = nalBytesLeft - nalPos;
                                    System.arraycopy(nalData, nalOffs + nalPos, this.block, pptr + bp,d );
                                    nalPos+=d;
                                    bp+=d;
                                    bytesConsumed+=d;
                                    bytesInPayload-=d;
                                    pesPayloadBytesConsumed+=d;
                                    if (nalPos>=nalBytesLeft) 
                                    {
                                        nalPos=0;
                                        
                                        if (nalFragments.size()>0)
                                        {
                                            nal = nalFragments.remove(0);
                                            nalOffs = nal.getOffset();
                                            nalBytesLeft = nal.getLen();
                                            nalData = nal.getBuffer();
                                        }
                                    }
                                    
                                } while(bp < TS_PACKETLEN && pesPayloadBytesConsumed < pesBytesInPayload && bytesConsumed < videoBytesRemaining);
                                
                                isFirstPESPacket = false;
                                isFirstVideoPacket = false;
                            }
                            while (pesPayloadBytesConsumed < pesBytesInPayload && bytesConsumed<videoBytesRemaining);
                        }
                        while (bytesConsumed<videoBytesRemaining);
                    }
                }
                else if (amfContentHdr==0) // If AVC content header
                {
                    // Keeps the SPS and PPS from the AVC sequence header (data after byte 5) for
                    // later key frames.
                    h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, pdlen-5);
                    H264Utils.decodeAVCC(data, 5);
                }
            } // end video
        }
        
        // Flush the pending block after every packet when configured
      if (this.transportTrack!=null && len>0 && mpegtsFlushEveryPacket)
       	flushBlock(out, transportTrack, false, lastPTS);
        
        return len;
    }
        
	/**
	 * Emits nothing and reports 0 bytes; buffered audio frames and a partially filled block stay
	 * pending.
	 */
	public int flushPackets(OutputStream out,IMediaStream stream,RTPTrack track)
	{
		return 0;
	}
    
    @Override
    public void extractStreamInfo(RTPTrack track,AMFPacket videoPacket,AMFPacket audioPacket)
    {
        if (videoPacket!=null)
        {
            if (videoPacket.getType()==8)
            {
                this.audioCodec = FLVUtils.getAudioCodec(videoPacket);
                
                if (this.audioCodec == 10)
                {
                    if (audioPacket!=null && audioPacket.getSize()>2)
                    {
                        byte[] aacHeaderData = audioPacket.getData();
                        if (aacHeaderData!=null)
                        {
                            AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacHeaderData, 2);
                            if (aacFrame!=null)
                            {
                                this.audioObjectType = aacFrame.getProfileObjectType();
                            }
                        }
                    }
                }
            }
            else if (videoPacket.getType()==9)
            {
                this.videoCodec = FLVUtils.getVideoCodec(videoPacket);
            }
        }
    }
    
	/**
	 * Builds the SDP description from literal pieces around the payload type and the 90000 Hz
	 * clock, and stores those two values in the returned info.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track,IMediaStream stream,AMFPacket videoPacket,AMFPacket audioPacket,int clientAudioTrackId,int clientVideoTrackId)
    {
        StringBuffer tsConfig = new StringBuffer();
        int timescale = 90000;
        
        try
        {
            tsConfig.append(Base64.equals("", 75 - 41)+this.sdpTypeId+Base64.equals("", 574 / 86)+timescale+Base64.equals("", 14 + 63));
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.equals("", 47 * 55)+e.toString());
        }
        
        RTPDescribeInfo describeInfo = new RTPDescribeInfo();
        describeInfo.setSDPStr(tsConfig.toString());
        describeInfo.setTimescale(timescale);
        describeInfo.setSDPTypeId(this.sdpTypeId);
        
        return describeInfo;
	}    
    
    /**
     * Holds audio frames until a group is full. fragments alternates headers and payloads for AAC,
     * or holds single payloads for MP3, and byteCount is their combined length. clear leaves
     * firstPts and lastPts as they are, but both are reassigned whenever firstTimecode is -1.
     */
    class WaitingAAC
    {
        long firstTimecode=-1;
        long firstPts=-1;
        long lastTimecode=-1;
        long lastPts=-1;
        int frameCount=0;
        int byteCount=0;
        List<RTPPacketFragment>fragments = new ArrayList<RTPPacketFragment>();
        
        public void clear()
        {
            firstTimecode=-1;
            lastTimecode=-1;
            frameCount=0;
            byteCount=0;
            fragments.clear();
        }
    }

}
