/*
 * Holds one DVR chunk, meaning its start and duration values in several time scales, audio and
 * video codec info, encryption info and payload bytes, and turns it to and from a length-prefixed
 * binary layout. serialize writes a leading byte, the fixed timing fields and then four
 * length-prefixed blocks (audio, video, encryption, data), and deserialize reads them back in the
 * same order, so the two must change together. bitrate has no place in that layout, though
 * deepCopy, equals and hashCode all use it. Failures in either direction are logged and printed
 * rather than thrown.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Contains the information and must be able to convert to/from binary
 * representation
 */

public class DvrChunk {

	private static final Class<DvrChunk> chunkClass = DvrChunk.class;
	private byte[] data = null;
	private long realStart;
	private long dvrStart;
	private int duration;
	private long packetStart;
	private long packetStart90;
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	private int bitrate;
	private DvrEncryptionInfoHolder encryptionHolder;

	/**
	 * Start times begin at -1, which marks them as unset. The encryption holder starts empty
	 * rather than null.
	 */
	public DvrChunk() {
		realStart = -1;
		dvrStart = -1;
		packetStart90 = -1;
		duration = 0;
		packetStart = -1;
		bitrate = 0;
		encryptionHolder = new DvrEncryptionInfoHolder();
	}

	public long getDvrStart() {
		return dvrStart;
	}

	public void setDvrStart(long dvrStart) {
		this.dvrStart = dvrStart;
	}

	public long getRealStart() {
		return realStart;
	}

	public void setRealStart(long realStart) {
		this.realStart = realStart;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public long getPacketStart() {
		return packetStart;
	}

	public void setPacketStart(long packetStart) {
		this.packetStart = packetStart;
	}

	public long getPacketStart90() {
		return packetStart90;
	}

	public void setPacketStart90(long packetStart90) {
		this.packetStart90 = packetStart90;
	}

	public byte[] getBytes() {
		return data;
	}

	public void setBytes(byte[] data) {
		this.data = data;
	}

	public MediaCodecInfoVideo getMediaInfoVideo() {
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo) {
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public MediaCodecInfoAudio getMediaInfoAudio() {
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio) {
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encypt) {
		encryptionHolder = encypt;
	}
	
	public DvrEncryptionInfoHolder getEncryptionHolder() {
		return encryptionHolder;
	}

	public void serialize(DataOutputStream dos, boolean includeAES) {
		try {
			// Leading byte; deserialize skips it without checking its value.
			dos.writeByte(1);
			// The fixed header takes 1 + 8 + 4 + 8 + 8 + 8 = 37 bytes before the first length
			// prefix.
			dos.writeLong(dvrStart);
			dos.writeInt(duration);
			dos.writeLong(realStart);
			dos.writeLong(packetStart);
			dos.writeLong(packetStart90);

			byte[] b = null;

			// store the audio info thats needed to setup playback
			if (mediaInfoAudio != null)
				b = mediaInfoAudio.serialize();
			// Each block is a 4-byte length and then its bytes. A null codec info, or a null
			// result from its serialize, writes length 0 and no bytes.
			if (b != null) {
				dos.writeInt(b.length);
				dos.write(b);
			} else {
				dos.writeInt(0);
			}

			b = null;
			// store the video info thats needed to setup playback
			if (mediaInfoVideo != null)
				b = mediaInfoVideo.serialize();
			if (b != null) {
				dos.writeInt(b.length);
				dos.write(b);
			} else
				dos.writeInt(0);

			b = null;

			// Encryption bytes are written only when includeAES is set. Otherwise, or when the
			// holder yields no bytes, length 0 is written and a reader keeps the holder it already
			// has.
			if (includeAES && encryptionHolder != null)
				b = encryptionHolder.serialize();

			if (b != null && b.length > 0) {
				dos.writeInt(b.length);
				dos.write(b);
			} else {
				dos.writeInt(0);
			}

			// The payload is written last, so its length prefix is the final int before the raw
			// bytes.
			if (data != null) {
				dos.writeInt(data.length);
				dos.write(data);
			} else
				dos.writeInt(0);

		} catch (Exception e) {
			// The exception is not rethrown, so the stream may be left holding only part of a
			// chunk.
			WMSLoggerFactory.getLogger(chunkClass).error(FileChunk.toString(94-52,"") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds the same layout in memory. If writing fails, the array holds whatever was written
	 * before the failure.
	 */
	public byte[] serialize(boolean includeAES) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos, includeAES);
		byte[] ab = baos.toByteArray();
		return ab;
	}

	public void deserialize(byte[] ab) {
		ByteBuffer bb = ByteBuffer.wrap(ab);
		deserialize(bb);
	}

	public void deserialize(ByteBuffer bb) {
		try {
			// Skips the leading byte written by serialize.
			bb.get();

			dvrStart = bb.getLong();
			duration = bb.getInt();
			realStart = bb.getLong();
			packetStart = bb.getLong();
			packetStart90 = bb.getLong();

			// get the audio codec info
			int length = bb.getInt();
			// A length of 0 leaves the current field as it was rather than clearing it.
			// Deserializing into a reused chunk therefore keeps any old codec info, encryption or
			// data that the new bytes do not carry.
			if (length > 0) {
				byte[] b = new byte[length];
				bb.get(b, 0, length);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(b, 0, b.length);
			}

			// get the video codec info
			length = bb.getInt();
			if (length > 0) {
				byte[] b = new byte[length];
				bb.get(b, 0, length);
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(b, 0, b.length);
			}

			length = bb.getInt();
			if (length > 0) {
				byte[] b = new byte[length];
				bb.get(b, 0, length);
				encryptionHolder = new DvrEncryptionInfoHolder();
				encryptionHolder.deserialize(b);
			}

			length = bb.getInt();
			if (length > 0) {
				byte[] b = new byte[length];
				bb.get(b, 0, length);
				data = b;
			}

		} catch (Exception e) {
			// Capacity and position in the message show how far reading got before it failed, for
			// example a length prefix larger than the bytes that remain.
			WMSLoggerFactory.getLogger(chunkClass).error(Base64.equals("",71-43) + bb.capacity() + "" + bb.position() + FileChunk.toString(878 / 150,"") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies scalars directly and builds fresh codec, encryption and data objects, so later
	 * changes to src do not show through. Fields that are null in src leave this object's values
	 * unchanged.
	 */
	public void deepCopy(DvrChunk src) {
		if (src == null)
			return;

		dvrStart = src.dvrStart;
		realStart = src.realStart;
		packetStart = src.packetStart;
		packetStart90 = src.packetStart90;
		duration = src.duration;
		bitrate = src.bitrate;
		if (src.mediaInfoVideo != null) {
			mediaInfoVideo = new MediaCodecInfoVideo();
			mediaInfoVideo.deepCopy(src.mediaInfoVideo);
		}
		
		if (src.mediaInfoAudio != null) {
			mediaInfoAudio = new MediaCodecInfoAudio();
			mediaInfoAudio.deepCopy(src.mediaInfoAudio);
		}
		
		DvrEncryptionInfoHolder encryptionInfo = src.getEncryptionHolder();
		if (encryptionInfo != null) {
			encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> encrypts = encryptionInfo.getEncrypts();
			if (!CollectionUtils.isEmpty(encrypts)) {
				for (IDvrEncryptionInfo encryption : encrypts) {
					try {
						// Each encryption entry is cloned separately. An entry whose clone is
						// refused is skipped, and the remaining entries are still copied.
						encryptionHolder.addEncryption((IDvrEncryptionInfo) encryption.clone());
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		if (src.data != null) {
			data = new byte[src.data.length];
			System.arraycopy(src.data, 0, data, 0, data.length);
		}
	}

	@Override
	public boolean equals(Object o) {
		boolean rc = false;

		if (o == null || !(o instanceof DvrChunk))
			return rc;

		DvrChunk other = (DvrChunk) o;

		// Cheap scalar fields are compared first so that a mismatch returns before the nested
		// objects and data are compared.
		rc = this.dvrStart == other.dvrStart && this.duration == other.duration && this.packetStart == other.packetStart && this.packetStart90 == other.packetStart90 && this.realStart == other.realStart && this.bitrate == other.bitrate;

		if (!rc)
			return rc;

		rc = this.mediaInfoAudio == null ? other.mediaInfoAudio == null : this.mediaInfoAudio.equals(other.mediaInfoAudio);
		if (!rc)
			return rc;

		rc = this.mediaInfoVideo == null ? other.mediaInfoVideo == null : this.mediaInfoVideo.equals(other.mediaInfoVideo);
		if (!rc)
			return rc;

		rc = this.encryptionHolder == null ? other.encryptionHolder == null : this.encryptionHolder.equals(other.encryptionHolder);
		if (!rc)
			return rc;

		return Arrays.equals(data, other.data);
	}

	@Override
	public int hashCode() {
		int result = 1;
		// The (int) casts keep only the low 32 bits of each long, so times that differ only in
		// their high bits hash alike. equals still tells such chunks apart.
		result = 31 * result + (int) dvrStart;
		result = 31 * result + duration;
		result = 31 * result + (int) packetStart;
		result = 31 * result + (int) packetStart90;
		result = 31 * result + (int) realStart;
		result = 31 * result + bitrate;
		result = 31 * result + (mediaInfoAudio == null ? 0 : mediaInfoAudio.hashCode());
		result = 31 * result + (mediaInfoVideo == null ? 0 : mediaInfoVideo.hashCode());
		result = 31 * result + (encryptionHolder == null ? 0 : encryptionHolder.hashCode());

		return 31 * result + Arrays.hashCode(data);
	}

	@Override
	public String toString() {
		// Arguments are given in the order the format string expects. Data appears only as its
		// length, with 0 when it is null.
		return String.format(Base64.equals("",50-2), dvrStart, duration, packetStart, packetStart90, realStart, bitrate, data == null ? 0 : data.length, mediaInfoAudio, mediaInfoVideo, encryptionHolder);
	}

}
