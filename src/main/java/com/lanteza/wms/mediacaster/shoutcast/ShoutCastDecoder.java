/*
 * Turns a raw ShoutCast-style byte stream into audio frames and callbacks. Bytes first collect
 * into a response header. Its parsed fields set the audio format and the spacing of inline
 * metadata blocks. Audio bytes then buffer in audioBuffer and are cut into MP3 or AAC frames for
 * the frame receiver. Between blocks of metaInterval audio bytes, a length-prefixed metadata block
 * is read and passed on as a key/value map. All parsing state is shared by addData and reset under
 * one lock, and repeated decode failures schedule a forced reset of the receiver on a pool thread.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
    /**
     * Upper bound on an MP3 frame size accepted in processMp3; any larger computed size counts as
     * a decode error.
     */
    public static final int LARGEST_FRAMESIZE = 2889;
    /**
     * Bytes that must be buffered before the first-frame search runs, both after start and after
     * each resync.
     */
    public static final int SYNCBLOCKSIZE = 10240;

    public static final int SOUNDFORMAT_MP3 = 1;
    public static final int SOUNDFORMAT_AAC = 2;

    /**
     * True once the current header or metadata block has been fully read, so the bytes that follow
     * are audio; set false again after each metaInterval audio bytes.
     */
    private boolean blockComplete = false;

    /**
     * Header bytes seen so far without finding the blank-line terminator, carried into the next
     * readHeaderBytes call.
     */
    private byte[] pendingHeader = null;
    private byte[] headerBytes = null;

    /**
     * Audio not yet cut into frames; bytes before readPosition are consumed and are dropped by the
     * compaction at the end of processMp3 and processAac.
     */
    private byte[] audioBuffer = null;
    private long bufferedLength = 0;
    private long readPosition = 0;

    /**
     * Reused for every MP3 frame header decode; reset replaces it with a fresh instance.
     */
    private MP3HeaderData mp3Header = new MP3HeaderData();

    private IShoutCastFrameReceiver frameReceiver = null;
    private ShoutCastReceiver receiver = null;

    /**
     * Sliding four-byte window over audioBuffer, tested as a possible MP3 frame header.
     */
    private byte[] syncBytes = new byte[4];

    /**
     * Guards all decoding state; addData and reset both hold it, so a reset never lands in the
     * middle of a chunk.
     */
    private Object lock = new Object();

    /**
     * While true, audio only accumulates until SYNCBLOCKSIZE bytes exist, then a first-frame
     * search sets readPosition. A bad frame sets it true again to force a resync.
     */
    private boolean needsFirstChunk = true;
    /**
     * Filled by parseHeaders and kept after the header is handled, so processMp3 can later read an
     * expected frame size from it.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    /**
     * Audio bytes between metadata blocks; 0 means the stream has no inline metadata and all bytes
     * after the header are audio.
     */
    private int metaInterval = 0;
    private int bytesSinceMeta = 0;

    /**
     * True until the response header is complete; after that, non-audio blocks are read as
     * metadata.
     */
    private boolean readingHeader = true;
    private int streamFormat = SOUNDFORMAT_MP3;

    /**
     * Makes onCodecConfigAAC fire only for the first AAC frame decoded since construction or
     * reset.
     */
    private boolean codecConfigPending = true;

    /**
     * Time of the last warning allowed by sendWarningReport; -1 means none yet.
     */
    private long lastWarningTime = -1;
    /**
     * Frame decode failures counted across calls; once above 5, processMp3 and processAac report
     * failure and addData schedules a forced reset.
     */
    private int errorCount = 0;

    /**
     * -1 until a metadata block's length byte has been read; otherwise the block length in bytes.
     */
    private int metaLength = -1;
    private byte[] metaBuffer = null;
    private int metaFilled = 0;

    public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
    {
        this.frameReceiver = frameReceiver;
        this.receiver = receiver;
    }

    /**
     * Rate-limits warnings: the first call returns true, and later calls return true only if more
     * than 5000 ms have passed since the last true. For example, with the last warning at 1000, a
     * call at 6000 returns false and a call at 6001 returns true.
     */
    public boolean sendWarningReport(long timenow)
    {
        boolean bSendWarning = false;

        if (lastWarningTime == -1)
        {
            bSendWarning = true;
            lastWarningTime = timenow;
        }
        else if (((timenow - lastWarningTime) > 1000 * 5))
        {
            bSendWarning = true;
            lastWarningTime = timenow;
        }

        return bSendWarning;
    }

    /**
     * Returns the decoder to header-reading state and drops buffered audio. metaInterval and the
     * header map are left alone; handleHeader overwrites both when the next header arrives.
     */
    public void reset()
    {
        synchronized (lock)
        {
            blockComplete = false;
            headerBytes = null;
            pendingHeader = null;
            audioBuffer = null;
            bufferedLength = 0;
            readPosition = 0;
            streamFormat = SOUNDFORMAT_MP3;
            codecConfigPending = true;
            readingHeader = true;
            needsFirstChunk = true;
            resetMetaState();

            mp3Header = new MP3HeaderData();
        }
    }

    /**
     * Runs a state machine over one chunk and loops until every byte is consumed. The states are:
     * header bytes until the header is complete, then audio, then (if metaInterval > 0) a metadata
     * block after every metaInterval audio bytes. Decode failures are reported after the lock is
     * released.
     */
    public void addData(byte[] data, int offset, int length)
    {
        boolean bErrorFound = false;

        synchronized (lock)
        {
            try
            {
                int doffset = 0;

                do
                {
                    if (!blockComplete)
                    {
                        if (readingHeader)
                        {
                            // readHeaderBytes returns only the bytes of this chunk it used, so any
                            // audio that follows the header in the same chunk is handled in a
                            // later loop pass.
                            doffset += readHeaderBytes(data, offset + doffset, length - doffset);
                            if (blockComplete)
                            {
                                handleHeader(headerBytes);
                                readingHeader = false;
                                resetHeaderState();
                            }
                        }
                        else
                        {
                            doffset += readMetaBytes(data, offset + doffset, length - doffset);
                            if (blockComplete)
                            {
                                dispatchMetaData(headerBytes);
                                resetMetaState();
                            }
                        }
                    }

                    // Audio path, entered when the header or metadata block is complete and bytes
                    // remain.
                    if (doffset < length)
                    {
                        if (metaInterval > 0)
                        {
                            // Caps audio at the bytes left before the next metadata block.
                            // Example: metaInterval 8192, bytesSinceMeta 8000, 500 bytes left: 192
                            // go to the decoder, and the other 308 start with the metadata length
                            // byte.
                            int remaining = length - doffset;
                            if (remaining >= metaInterval-bytesSinceMeta)
                                remaining = metaInterval-bytesSinceMeta;
                            
                            if (remaining> 0)
                            {
                            	   switch (streamFormat)
                                   {
                                       case SOUNDFORMAT_MP3:
                                           if (processMp3(data, offset + doffset, remaining) == false)
                                               bErrorFound = true;
                                           break;
                                       case SOUNDFORMAT_AAC:
                                           if (processAac(data, offset + doffset, remaining) == false)
                                               bErrorFound = true;
                                           break;
                                   }
                            			doffset += remaining;
                            			bytesSinceMeta += remaining;
                            }

                            // The interval is used up, so clearing blockComplete makes the next
                            // loop pass read a metadata block.
                            if (bytesSinceMeta == metaInterval)
                            {
                                blockComplete = false;
                                bytesSinceMeta = 0;
                            }
                        }
                        else
                        {
                            switch (streamFormat)
                            {
                                case SOUNDFORMAT_MP3:
                                    if (processMp3(data, offset + doffset, length - doffset) == false)
                                        bErrorFound = true;
                                    break;
                                case SOUNDFORMAT_AAC:
                                    if (processAac(data, offset + doffset, length - doffset) == false)
                                        bErrorFound = true;
                                    break;
                            }
                            // Without metadata, the rest of the chunk is audio, which ends the
                            // loop.
                            doffset += length - doffset;
                        }
                    }
                }
                while (doffset != length);
            }
            catch (java.lang.Exception e)
            {
                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.equals("", 55 + 55) + e.toString());
                e.printStackTrace();
            }
        }

        // The failure flag is set only when a frame decoder returns false, and the reset is queued
        // on the handler pool instead of run here, outside the lock.
        if (bErrorFound)
        {
            long timenow = System.currentTimeMillis();
            if (this.sendWarningReport(timenow))
                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.toString(9 * 29, "") + receiver.getStream().getName() + Base64.equals("", 94 + 45));
            receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
        }
    }

    /**
     * Calls receiver.forceReset on a pool thread and ignores any exception it throws.
     */
    class ForceReset implements Runnable
    {
        public void run()
        {
            try
            {
                if (receiver != null)
                    receiver.forceReset();
            }
            catch (java.lang.Exception e)
            {
            }
        }
    }
    
    
    private final void resetMetaState()
    {
    		metaLength = -1;
    		metaBuffer = null;
    		metaFilled = 0;
    }
    
    // The first byte of a metadata block gives its length in units of 16 bytes
    private final int readMetaBytes(byte[] data, int offset, int length)
    {
        // The returned count covers the length byte when it is read in this call, so addData
        // advances past it.
        int doffset = 0;

        if (metaLength == -1)
        {
	        	// The unsigned length byte times 16. Example: byte 0x02 gives a 32-byte block;
	        	// byte 0 gives an empty block that completes at once.
	        	metaLength = (int)data[offset] & 0xFF;
	        	metaLength <<= 4;
	       		metaBuffer = new byte[metaLength];
	        	metaFilled = 0;
        		doffset++;
        		offset++;
        		length--;
        }
        
        // Copies no more than the block still needs, so the audio after it stays in the chunk for
        // addData.
        int dstLen = length;
        if (dstLen > (metaLength-metaFilled))
        		dstLen = metaLength-metaFilled;
        		
        if (dstLen > 0)
        {
        		System.arraycopy(data, offset, metaBuffer, metaFilled, dstLen);
        		metaFilled += dstLen;
        		doffset += dstLen;
        }
        
        if (metaFilled == metaLength)
        		blockComplete = true;
        
        return doffset;
    }

    /**
     * Builds the map from metaBuffer, not from its parameter; an empty or missing block sends
     * nothing.
     */
    private final void dispatchMetaData(byte[] data)
    {
        try
        {
	         if (metaBuffer != null && metaBuffer.length > 0)
	         {
	            Map<String, String> metadata = new HashMap<String, String>();
	      		// Uses the receiver's character encoding; an unsupported encoding ends up in the
	      		// catch below, which only logs.
	      		String metaString = new String(metaBuffer,receiver.getCharacterEncoding());
	     
	      		String[] metaArray = metaString.split(FileChunk.toString(175 / 31, ""));
	      		for(int i = 0; i< metaArray.length; i++)
	      		{
	      		    // Items are trimmed, and empty ones, such as the part after a trailing
	      		    // delimiter, are skipped.
	      		    String item = metaArray[i].trim();
	      		    if (item.length()>0)
		      		{
		      		    int pos = item.indexOf("");
		      		    // Only items whose separator index is above 0 are split into key and
		      		    // value.
		      		    if (pos > 0)
		      		    {
		      		        String key = item.substring(0,pos);
		      		        String value = item.substring(pos+1);
		      		        // Strips one pair of surrounding single quotes: 'abc' becomes abc,
		      		        // while a lone quote is kept as it is.
		      		        if (value.length()>=2 && value.charAt(0) == '\'' && value.charAt(value.length()-1) == '\'')
		      		        	value = value.substring(1,value.length()-1);
		      		        metadata.put(key, value);
		      		    }
		      		}
	      		}
	      		
	      		// onMetaData is called only when at least one pair was parsed.
	      		if (metadata.size() > 0)
	      		{
	      		    if (this.frameReceiver != null)
	      		 		this.frameReceiver.onMetaData(metadata);
	      		}
	         }
        }
        catch(Exception e)
        {
	         WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.equals("", 1102 / 175) + e.toString());
        }
   }


    /**
     * Also clears bytesSinceMeta, so the first metadata interval is counted from the first audio
     * byte after the header.
     */
    private final void resetHeaderState()
    {
        headerBytes = null;
        bytesSinceMeta = 0;
    }

    // Collects bytes until the blank line that ends the response header
    private final int readHeaderBytes(byte[] data, int offset, int length)
    {
        int doffset = 0;

        // Joins the carried-over header bytes with this chunk, so a terminator split across two
        // chunks is still found.
        byte[] fdata = null;
        int fstart = 0;

        if (pendingHeader != null)
        {
            fstart = pendingHeader.length;
            fdata = new byte[pendingHeader.length + length];
            System.arraycopy(pendingHeader, 0, fdata, 0, pendingHeader.length);
            System.arraycopy(data, offset, fdata, pendingHeader.length, length);
            pendingHeader = null;
        }
        else
        {
            fdata = new byte[length];
            System.arraycopy(data, offset, fdata, 0, length);
        }

        int i;
        // Scans every four-byte window for CRLFCRLF, four LFs or four CRs; the first match ends
        // the header.
        for (i = 0; i <= fdata.length - 4; i++)
        {
            if (fdata[i] == '\r' && fdata[i + 1] == '\n' && fdata[i + 2] == '\r' && fdata[i + 3] == '\n')
            {
                blockComplete = true;
                break;
            }
            else if (fdata[i] == '\n' && fdata[i + 1] == '\n' && fdata[i + 2] == '\n' && fdata[i + 3] == '\n')
            {
                blockComplete = true;
                break;
            }
            else if (fdata[i] == '\r' && fdata[i + 1] == '\r' && fdata[i + 2] == '\r' && fdata[i + 3] == '\r')
            {
                blockComplete = true;
                break;
            }
        }

        if (!blockComplete)
        {
            // No terminator: the whole joined buffer is kept for the next call, and i is set so
            // that the return value equals this chunk's length.
            pendingHeader = fdata;
            i--;
        }
        else
        {
            pendingHeader = null;
            // The header excludes the terminator. In both branches, pendingHeader is cleared or
            // replaced here.
            headerBytes = new byte[i];
            System.arraycopy(fdata, 0, headerBytes, 0, i);
        }

        // Counts only this chunk's bytes, terminator included. Example: 10 pending bytes plus a
        // 20-byte chunk with the terminator at i = 12 gives 16 - 10 = 6.
        doffset = (i + 4) - fstart;

        return doffset;
    }

    private final void handleHeader(byte[] data)
    {
        // hdrmap is the same object as the headers field, because parseHeaders returns that field.
        Map<String, String> hdrmap = parseHeaders(data);

        String statusCode = hdrmap.get(FileChunk.toString(41 * 45, ""));
        String statusMessage = hdrmap.get(Base64.equals("", 298 / 73));

        String contentType = headers.get(FileChunk.toString(69 + 117, ""));

        // MP3 unless a header value, lowercased, starts with the AAC prefix.
        streamFormat = SOUNDFORMAT_MP3;
        if (contentType != null)
        {
            if (contentType.toLowerCase().startsWith(FileChunk.toString(47 * 55, "")))
                streamFormat = SOUNDFORMAT_AAC;
        }

        // A missing or unparsable interval leaves 0, which turns off metadata reading in addData.
        metaInterval = 0;
        String tmpInt = hdrmap.get(FileChunk.toString(-59 - 36, ""));
        if (tmpInt != null)
        {
            try
            {
                metaInterval = Integer.parseInt(tmpInt);
            }
            catch (java.lang.Exception e)
            {
            }
        }

        // A callback or redirect happens only when both the status code and the status message are
        // present.
        if (statusCode != null)
        {
            if (statusMessage != null)
            {
                if (statusMessage.toLowerCase().startsWith(Base64.equals("", 79 - 77)))
                {
                    // One status code triggers receiver.doRedirect to a location value from the
                    // map, if one exists; other codes either pass the headers on or log a warning.
                    if (statusCode.equals(Base64.equals("", 622 / 150)))
                    {
                        String newLocation = hdrmap.get(Base64.equals("", 79 + 101));
                        if (newLocation != null)
                        {
                            WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.toString(1467 / 211, "") + receiver.getStream().getName() + Base64.equals("", -32 - 28) + newLocation);
                            receiver.doRedirect(newLocation);
                        }
                    }
                    else if (statusCode.equals(FileChunk.toString(976 / 230, "")))
                    {
                        WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.equals("", -25 - -8) + receiver.getStream().getName() + FileChunk.toString(1240 / 183, ""));
                        if (this.frameReceiver != null)
                            this.frameReceiver.onHeaderData(hdrmap);
                    }
                    else
                    {
                        WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.equals("", -27 - 21) + receiver.getStream().getName() + Base64.equals("", 27 * 45) + statusCode);
                    }
                }
                else
                {
                    WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.toString(247 / 61, "") + receiver.getStream().getName() + FileChunk.toString(115 - 44, "") + hdrmap.get(FileChunk.toString(133 / 31, "")));
                    if (statusCode.startsWith(""))
                    {
                        if (this.frameReceiver != null)
                            this.frameReceiver.onHeaderData(hdrmap);
                    }
                }
            }
        }
    }

    /**
     * Clears and refills the shared headers field, so values from a previous header do not
     * survive.
     */
    private final Map<String, String> parseHeaders(byte[] data)
    {
        headers.clear();
        String[] hdrs = null;
        try
        {
        		    // Line endings are made uniform: a token and every CR become LF, so CRLF pairs
        		    // yield empty entries that the loop skips.
        		    String delimitedHeaders = new String(data,receiver.getCharacterEncoding()).replace(Base64.equals("", 53 - 22), "\n");
	            delimitedHeaders = delimitedHeaders.replace("\r", "\n");
	            hdrs = delimitedHeaders.split("\n");
        }
        catch (java.lang.Exception e)
        {
            WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.equals("", 43 * 41) + e.toString());
        }

        if (hdrs != null)
        {
            for (int i = 0; i < hdrs.length; i++)
            {
                if (hdrs[i].length() == 0)
                    continue;

                // The first entry is the status line: it is stored whole, plus its first three
                // space-separated parts. With fewer than three parts, the index error is caught
                // and logged, and the parts stored before the failure remain.
                if (i == 0)
                {
                    try
                    {
                        String[] statusArray = hdrs[i].split(" ");
                        headers.put(Base64.equals("", 49 * 15), hdrs[i]);
                        headers.put(FileChunk.toString(812 / 240, ""), statusArray[0]);
                        headers.put(FileChunk.toString(-23 - -54, ""), statusArray[1]);
                        headers.put(FileChunk.toString(35 + 9, ""), statusArray[2]);
                    }
                    catch (java.lang.Exception e)
                    {
                        WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.toString(45 * 57, "") + e.toString());
                    }
                    continue;
                }

                try
                {
                    // Only lines that split into exactly two parts (trying a second separator if
                    // needed) are stored, with the key lowercased and the value untrimmed.
                    String[] hdrParts = hdrs[i].split(Base64.equals("", 75 + 20));
                    if (hdrParts.length != 2)
                        hdrParts = hdrs[i].split("");
                    if (hdrParts.length == 2)
                        headers.put(hdrParts[0].toLowerCase(), hdrParts[1]);
                }
                catch (java.lang.Exception e)
                {
                    WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.equals("", 846 / 243) + e.toString());
                }
            }
        }

        return headers;
    }

    /**
     * Advances readPosition by length, so each copy consumes buffered audio.
     */
    private final void copyAudio(byte[] dest, int offset, int length)
    {
        System.arraycopy(audioBuffer, (int)readPosition, dest, offset, length);
        readPosition += length;
    }

    private final long getReadPosition()
    {
        return readPosition;
    }

    private final void setReadPosition(long readPos)
    {
        readPosition = readPos;
    }

    /**
     * Unconsumed bytes; readPosition never exceeds bufferedLength except through the rewind in
     * processMp3.
     */
    private final long getAvailableBytes()
    {
        return bufferedLength - readPosition;
    }

    /**
     * Builds the callback arguments for one frame and copies its payload from the current
     * readPosition, which consumes it.
     */
    private final void sendMp3Frame(MP3HeaderData header, int headerFlags, int frameSize)
    {
        int ch = 0;
        int frequency = MP3BufferedDecoder.frequency(header);
        int samples_per_frame = MP3BufferedDecoder.samples_per_frame(header);

        // Header modes 0 to 2 count as two channels, mode 3 as one.
        switch (header.h_mode)
        {
            case 0:
                ch = 2;
                break;
            case 1:
                ch = 2;
                break;
            case 2:
                ch = 2;
                break;
            case 3:
                ch = 1;
                break;
        }

        // config byte: base value, plus channel bit and sample rate bits
        byte[] sync = new byte[4];
        byte[] config = new byte[1];
        // Example: stereo at 44100 gives 0x22 + 1 = 0x23, then OR 12 gives 0x2F; mono at 8000
        // stays 0x22.
        config[0] = (byte) (0x22);
        config[0] += (ch - 1);
        if (frequency > 22050)
            config[0] |= 12;
        else if (frequency > 11025)
            config[0] |= 8;
        else if (frequency > 8000)
            config[0] |= 4;

        // The 32-bit header value in big-endian order: sync[0] holds its top byte.
        sync[3] = (byte) (255 & headerFlags);
        sync[2] = (byte) (255 & (headerFlags >> 8));
        sync[1] = (byte) (255 & (headerFlags >> 16));
        sync[0] = (byte) (255 & (headerFlags >> 24));

        // A fresh copy, so the receiver may keep it after audioBuffer is compacted.
        byte[] data = new byte[frameSize];
        copyAudio(data, 0, frameSize);

        if (this.frameReceiver != null)
            this.frameReceiver.onFrameMP3(frequency, samples_per_frame, ch, sync, config, data);
    }

    /**
     * Appends audio, then emits each complete AAC frame. Frames are passed as audioBuffer plus an
     * offset, and the end-of-call compaction overwrites the buffer, so receivers must use the
     * bytes during the callback.
     */
    private final boolean processAac(byte[] data, int offset, int length)
    {
        boolean success = true;

        try
        {
            if (audioBuffer == null)
                audioBuffer = new byte[length];

            // Grows the buffer to exactly the needed size, keeping only the bytes already
            // buffered.
            int bufferSize = (int) (bufferedLength + length);
            if (audioBuffer.length < bufferSize)
            {
                byte[] tmp = new byte[bufferSize];
                System.arraycopy(audioBuffer, 0, tmp, 0, (int) bufferedLength);
                audioBuffer = tmp;
            }

            System.arraycopy(data, offset, audioBuffer, (int) bufferedLength, length);
            bufferedLength += length;

            if (needsFirstChunk)
            {
                // Before the first frame is located, bytes only accumulate, and the compaction is
                // skipped.
                if (bufferedLength < SYNCBLOCKSIZE)
                    return success;

                setReadPosition(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedLength));
                needsFirstChunk = false;
            }

            int frameCount = 0;
            while (true)
            {
                long available = getAvailableBytes();
                // Fewer than 7 bytes are never handed to the frame decoder.
                if (available < 7)
                    break;

                AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, getReadPosition());
                if (aacFrame == null)
                {
                    // A failed decode forces a new first-chunk search on later calls; the loop
                    // ends without consuming anything.
                    needsFirstChunk = true;

                    this.errorCount++;
                    if (this.errorCount > 5)
                    {
                        long timenow = System.currentTimeMillis();
                        if (this.sendWarningReport(timenow))
                            WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.toString(1143 / 195, "") + receiver.getStream().getName() + Base64.equals("", 19 - 11));
                        success = false;
                    }
                    else
                    {
                        long timenow = System.currentTimeMillis();
                        if (this.sendWarningReport(timenow))
                            WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.toString(-58 - 54, "") + receiver.getStream().getName() + Base64.equals("", -15 - -4));
                    }
                    break;
                }

                // A frame that is not fully buffered waits for more data, and its start stays at
                // readPosition.
                if (available >= aacFrame.getSize() == false)
                    break;

                if (this.codecConfigPending)
                {
                    if (this.frameReceiver != null)
                        this.frameReceiver.onCodecConfigAAC(aacFrame, audioBuffer, getReadPosition());
                    this.codecConfigPending = false;
                }

                if (this.frameReceiver != null)
                    this.frameReceiver.onFrameAAC(aacFrame, audioBuffer, getReadPosition());

                setReadPosition(getReadPosition() + aacFrame.getSize());
                frameCount++;
            }

            if (frameCount > 0)
            {
                if (this.frameReceiver != null)
                    this.frameReceiver.onTrim();
            }
            // Moves the unread tail to the front. Example: bufferedLength 5000 and readPosition
            // 4200 leave 800 bytes at offset 0.
            System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int) (bufferedLength - readPosition));
            bufferedLength -= readPosition;
            readPosition = 0;
        }
        catch (java.lang.Exception e)
        {
            long timenow = System.currentTimeMillis();
            if (this.sendWarningReport(timenow))
                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.equals("", 1057 / 195) + offset + Base64.equals("", 59 - 50) + length + FileChunk.toString(54 + 102, "") + e.toString());
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Appends audio, finds the first frame once enough is buffered, then slides a four-byte window
     * through the buffer, emitting each valid frame that fits and keeping partial frames for the
     * next call.
     */
    private final boolean processMp3(byte[] data, int offset, int length)
    {
        boolean success = true;

        try
        {
            if (audioBuffer == null)
                audioBuffer = new byte[length];

            int bufferSize = (int) (bufferedLength + length);
            if (audioBuffer.length < bufferSize)
            {
                byte[] tmp = new byte[bufferSize];
                System.arraycopy(audioBuffer, 0, tmp, 0, (int) bufferedLength);
                audioBuffer = tmp;
            }

            System.arraycopy(data, offset, audioBuffer, (int) bufferedLength, length);
            bufferedLength += length;

            if (needsFirstChunk)
            {
                if (bufferedLength < SYNCBLOCKSIZE)
                    return success;

                int expectedFrameSize = -1;
                // An expected frame size may come from the parsed header map; a missing or
                // unparsable value passes -1 to the search.
                String tmpSize = this.headers.get(FileChunk.toString(35 * 21, ""));
                if (tmpSize != null)
                {
                    try
                    {
                        expectedFrameSize = Integer.parseInt(tmpSize);
                    }
                    catch (java.lang.Exception e)
                    {
                        expectedFrameSize = -1;
                        WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.equals("", 681 / 134) + tmpSize);
                    }
                }

                long firstAudioPos = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferedLength, expectedFrameSize);
                // A negative search result starts decoding at offset 0.
                if (firstAudioPos < 0)
                    firstAudioPos = 0;

                setReadPosition(firstAudioPos);
                needsFirstChunk = false;
            }

            int frameCount = 0;
            long available = getAvailableBytes();

            if (available >= 4)
            {
                // The window starts with the four bytes at readPosition, which are consumed;
                // available counts only the bytes after the window.
                copyAudio(syncBytes, 0, 4);
                available -= 4;

                while (true)
                {
                    int frameSyncHeader = MP3BufferedDecoder.syncHeader((byte) 0, syncBytes, mp3Header);
                    if (frameSyncHeader != 0)
                    {
                        MP3BufferedDecoder.decodeHeader(frameSyncHeader, 0, mp3Header);

                        int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
                        int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3Header);
                        int bitrate = mp3Header.bitrate_instant();

                        // A header that yields no size, an oversized frame, or a non-positive
                        // bitrate or sample count is treated as lost sync and ends this call.
                        if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || bitrate <= 0 || samples_per_frame <= 0)
                        {
                            needsFirstChunk = true;

                            this.errorCount++;
                            if (this.errorCount > 5)
                            {
                                long timenow = System.currentTimeMillis();
                                if (this.sendWarningReport(timenow))
                                    WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.toString(109 + 70, "") + receiver.getStream().getName() + Base64.equals("", 12 - 47));
                                success = false;
                            }
                            else
                            {
                                long timenow = System.currentTimeMillis();
                                if (this.sendWarningReport(timenow))
                                    WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.toString(35 * 21, "") + receiver.getStream().getName() + Base64.equals("", 824 / 252));
                            }
                            break;
                        }

                        // The frame and the next window do not both fit yet, so readPosition steps
                        // back over the header and the next call decodes it again.
                        if ((frameSize + 4) > available)
                        {
                            setReadPosition(getReadPosition() - 4);
                            break;
                        }

                        // Copies frameSize bytes that start right after the four header bytes.
                        sendMp3Frame(mp3Header, frameSyncHeader, frameSize);
                        frameCount++;

                        // Loads the three bytes after the frame into window slots 1 to 3; the
                        // shift below then moves them down and adds a fourth, so the window lands
                        // on the next header. Together this costs frameSize + 4 bytes, matching
                        // the fit test above.
                        copyAudio(syncBytes, 1, 3);
                        available -= (frameSize + 3);
                    }
                    else
                    {
                        // Without a valid sync, the window only moves forward by one byte.
                        long timenow = System.currentTimeMillis();
                        if (this.sendWarningReport(timenow))
                            WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.toString(61 * 39, "") + receiver.getStream().getName() + Base64.equals("", 18 - 39));
                    }

                    // After a frame, at least one byte is always left, because the fit test needs
                    // frameSize + 4 bytes.
                    if (available == 0)
                        break;

                    // slide the sync window forward by one byte
                    syncBytes[0] = syncBytes[1];
                    syncBytes[1] = syncBytes[2];
                    syncBytes[2] = syncBytes[3];
                    copyAudio(syncBytes, 3, 1);
                    available--;
                }
            }

            if (frameCount > 0)
            {
                if (this.frameReceiver != null)
                    this.frameReceiver.onTrim();
            }
            // Same compaction as processAac; after a rewind, the unread header moves to offset 0.
            System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int) (bufferedLength - readPosition));
            bufferedLength -= readPosition;
            readPosition = 0;
        }
        catch (java.lang.Exception e)
        {
            long timenow = System.currentTimeMillis();
            if (this.sendWarningReport(timenow))
                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.equals("", 12 + 17) + offset + Base64.equals("", 55 - 26) + length + FileChunk.toString(23 - 4, "") + e.toString());
            e.printStackTrace();
        }

        return success;
    }

}
