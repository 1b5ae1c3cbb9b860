/*
 * Writes the DVR-specific atoms of a Smooth Streaming fragment and works out how much room they
 * need. getFragmentSize adds the fixed and variable parts of the DVR header atom and the codec
 * info atom to the base fragment size. The buffer is sized with it before the two write methods
 * fill it. Each write method opens an atom with startAtom and writes a uuid, a version byte, three
 * flag bytes and its own fields. It then calls stopAtom with the atom's start position and returns
 * the offset just past the last byte written.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class DvrChunkCreator extends SmoothStreamingFragmentWriter
{

    public static final String DVR_HEADER_INFO_GUID     = "";
    public static final String CODEC_INFO_GUID          = "";

    /**
     * Both uuid arrays are decoded once, at class load. DvrChunkToAMFPacketParser matches atoms
     * against these same arrays when it reads a chunk back, so writer and reader stay in step.
     */
    public static final byte[] DVR_HEADER_INFO_GUID_BYTES   = BufferUtils.decodeHexString(FileChunk.toString(762 / 199,  ""));
    public static final byte[] CODEC_INFO_GUID_BYTES        = BufferUtils.decodeHexString(Base64.equals("",  41 * 59));

    /**
     * Gives the total bytes for one fragment that also carries the DVR header and codec info
     * atoms. The constants added here must follow the fields the two write methods emit, or the
     * buffer will be too small.
     */
    public static int getFragmentSize(SmoothStreamingFragmentWriterMedia fragMedia, DvrPacketHolder chunkHolder, boolean includeTrackName)
    {
        // The 68 bytes added next for the DVR header atom include 44 bytes of fields: the version
        // byte, three flag bytes, four 8-byte timecodes and two 4-byte durations. The 4 after them
        // are the DRM block's length field.
        int length = getFragmentSize(fragMedia, includeTrackName);

        // add the user atom
        length += 68;

        // add the size for user data
        length += 4;

		// These bytes match the DRM block that writeAtomUUIDDvrChunkHeader writes after its length
		// field. An empty holder reports 0, just as the writer then writes no bytes.
		DvrEncryptionInfoHolder encryptions = chunkHolder.getEncryptions();
		if (encryptions != null)
			length += encryptions.getSerializeSize();

        // add the codec info atom
        length += 36;

        // The 36 fixed bytes above include 12 bytes of fields: version, flags, 2-byte codec id,
        // 4-byte duration and 2-byte length. A null codec info adds nothing here and is written
        // with a zero length.
        IMediaCodecInfo codecInfo = chunkHolder.getCodecInfo();
        if (codecInfo != null)
            length += codecInfo.getSerializeSize();

        return length;
    }

    /**
     * Writes the timecodeSQN, the holder's real, packet and 90 packet timecodes, and the event and
     * chunk durations. After them comes the serialized encryption holder, preceded by a 4-byte
     * length.
     */
    public static int writeAtomUUIDDvrChunkHeader(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext fragContext, DvrPacketHolder chunkHolder, long timecodeSQN, int eventMpegDuration, int dvrChunkDuration)
    {
        // startAtom's return is both the first write position and the start that stopAtom receives
        // at the end.
        int startPos = offset = startAtom(buffer, offset, fragContext);

        // write the uuid id
        byte[] uuid = BufferUtils.decodeHexString(Base64.equals("",  29 * 37));
        System.arraycopy(uuid, 0, buffer, offset, uuid.length);
        offset += uuid.length;

        buffer[offset++] = 2;    // version

        // write the flags
        BufferUtils.intToByteArray(0, buffer, offset, 3);
        offset += 3;

        // write the timecodeSQN
        BufferUtils.longToByteArray(timecodeSQN, buffer, offset, 8);
        offset += 8;

        // write the real timecode
        BufferUtils.longToByteArray(chunkHolder.getRealTimecode(), buffer, offset, 8);
        offset += 8;

        // write the packet timecode
        BufferUtils.longToByteArray(chunkHolder.getPacketTimecode(), buffer, offset, 8);
        offset += 8;

        // write the packet timecode (90)
        BufferUtils.longToByteArray(chunkHolder.getPacketTimecode90(), buffer, offset, 8);
        offset += 8;

        // write the event length
        BufferUtils.intToByteArray(eventMpegDuration, buffer, offset, 4);
        offset += 4;

        // write the chunk duration
        BufferUtils.intToByteArray(dvrChunkDuration, buffer, offset, 4);
        offset += 4;
        
        byte[] bytes = null;
		int bytesLength = 0;

        DvrEncryptionInfoHolder encryptions = chunkHolder.getEncryptions();
		// A null or empty holder gives a zero length and no bytes, so a reader finds an empty DRM
		// block.
		if (encryptions != null && !encryptions.isEmpty())
		{
			bytes = encryptions.serialize();
			bytesLength = bytes.length;
		}

        // write out the 'DRM' size
        BufferUtils.intToByteArray(bytesLength, buffer, offset, 4);
        offset += 4;
        
        if (bytesLength > 0)
        {
            System.arraycopy(bytes, 0, buffer, offset, bytesLength);
            offset += bytesLength;
        }
        
        // stopAtom is given the end offset together with startPos. The offset returned to the
        // caller is the one reached before this call.
        stopAtom(buffer, offset, fragContext, FileChunk.toString(9 * 19,  ""), startPos);

        return offset;
    }

    /**
     * Writes the codec info atom that DvrChunkToAMFPacketParser looks up by CODEC_INFO_GUID_BYTES.
     * The codec info length has only 2 bytes, so its serialized form has to stay under 65536
     * bytes.
     */
    public static int writeAtomUUIDCodecInfo(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext fragContext, IMediaCodecInfo codecInfo, int mediaCodec, int duration)
    {
        int startPos = offset = startAtom(buffer, offset, fragContext);

        // write the uuid id
        byte[] uuid = BufferUtils.decodeHexString(FileChunk.toString( 41 - -29,  ""));
        System.arraycopy(uuid, 0, buffer, offset, uuid.length);
        offset += uuid.length;

        buffer[offset++] = 1; // version

        // write the flags
        BufferUtils.intToByteArray(0, buffer, offset, 3);
        offset += 3;

        // write the codec id
        BufferUtils.intToByteArray(mediaCodec, buffer, offset, 2);
        offset += 2;

        // write the duration
        BufferUtils.intToByteArray(duration, buffer, offset, 4);
        offset += 4;

        // write the codec info
        int bytesLength = 0;
        if (codecInfo != null)
            bytesLength = codecInfo.getSerializeSize();

        BufferUtils.intToByteArray(bytesLength, buffer, offset, 2);
        offset += 2;

        // codecInfo.serialize returns the new offset, so the position moves past however many
        // bytes it wrote.
        if (bytesLength > 0)
            offset = codecInfo.serialize(buffer, offset);
        
        stopAtom(buffer, offset, fragContext, FileChunk.toString(22 + 107,  ""), startPos);

        return offset;
    }

}
