/*
 * Turns held FLV-style AMF packets into DVR chunks. convertPacket strips each packet's leading tag
 * bytes and rescales its timecodes by 10000. buildMediaChunkHeader writes a moof/mdat header sized
 * in advance by DvrChunkCreator. concatenateFragments puts that header in front of every packet's
 * payload fragments to form the chunk bytes. The audio, video and data builders share this path
 * and differ only in which codec info they attach. Metadata chunks contain just an onMetadata
 * header and no media payload.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter{	

	/**
	 * A group yields one entry per child holder, and an empty or null child list yields an empty
	 * list. A single holder yields a list of one. toMediaPacket's null results are added as they
	 * are.
	 */
	private final List<DvrMediaPacket> toMediaPackets(DvrPacketHolder packetHolder) {
		List<DvrPacketHolder> holders;
		List<DvrMediaPacket> packetList = new ArrayList<DvrMediaPacket>();

		if (packetHolder.isGroup()) {

			holders = packetHolder.getHolders();
			if ((holders != null) && (! holders.isEmpty())) {
				for (DvrPacketHolder holder : holders) {
					packetList.add(toMediaPacket(holder));
				}
			}

		} else {
			packetList.add(toMediaPacket(packetHolder));
		}

		return packetList;
	}

	private final DvrMediaPacket toMediaPacket(DvrPacketHolder packetHolder) {
		DvrMediaPacket mpkt = null;
		SmoothStreamingMediaPacket ssp;
		long timecode90;

		// Returns null for a nested group, and also when convertPacket does not recognise the
		// packet type.
		if (!packetHolder.isGroup()) {

			ssp = convertPacket(packetHolder.getPacket());
			timecode90 = packetHolder.getPacketTimecode90();
			if (ssp != null) {

				mpkt = new DvrMediaPacket(ssp);
				mpkt.setTimecode90(timecode90);
			}
		}

		return mpkt;
	}

	/**
	 * Builds a moof that holds only the metadata UUID atom. Each writer call returns the offset
	 * where the next one starts. dvrTimecode and timeMS are not written here.
	 */
	private final DvrChunkHeader buildMetadataChunkHeader(long dvrTimecode, long timeMS, AMFPacket amfPacket) {

		DvrChunkHeader header = null;

		try {

			SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();

			// The buffer is sized exactly from the AMF packet before writing, so the three writes
			// below must stay in step with getFragmentSize.
			int fragmentSize = DvrOnMetadataChunkWriter.getFragmentSize(amfPacket);
			byte[] bytes = new byte[fragmentSize];

			int rc = 0;
			int pos = 0;

			rc = DvrOnMetadataChunkWriter.writeStartMOOF(bytes, pos, context);
			rc = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(bytes, rc, context, amfPacket);

			rc = DvrOnMetadataChunkWriter.writeStopMOOF(bytes, rc, context);

			header = new DvrChunkHeader();
			header.setHeaderData(new RTPPacketFragment(bytes, 0, fragmentSize));

		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(
					FileChunk.toString(202 / 44, "") + ex.toString());
			ex.printStackTrace();
		}

		return header;

	}

	/**
	 * Builds only the box headers of a media fragment; the payload is added later by
	 * concatenateFragments. This method catches any exception, logs it and returns null instead of
	 * a header.
	 */
	private final DvrChunkHeader buildMediaChunkHeader(long dvrTimecode, int sequenceNo, int durationMS,
			int bitrate, DvrPacketHolder packetHolder) {

		SmoothStreamingFragmentWriterContext context;
		SmoothStreamingFragmentWriterMedia mediaInfo;
		int type;
		int codec;
		byte[] bytes;
		int rc, pos;
		int fragmentSize;
		int mediaSize;
		DvrChunkHeader header = null;
		;

		try {

			// This converts the holder's packets again instead of reusing the caller's list. Both
			// conversions come from the same AMF data, so sizes and timecodes match.
			List<DvrMediaPacket> mediaPackets = toMediaPackets(packetHolder);
			ArrayList<SmoothStreamingMediaPacket> ssPackets = new ArrayList<SmoothStreamingMediaPacket>(
					mediaPackets.size());
			for (DvrMediaPacket pkt : mediaPackets) {
				ssPackets.add(pkt.getSmoothMediaPacket());
			}

			context = new SmoothStreamingFragmentWriterContext();

			mediaInfo = new SmoothStreamingFragmentWriterMedia();
			mediaInfo.packets = ssPackets;
			// Values are scaled by 10000, the same factor convertPacket uses. For example,
			// durationMS 2000 gives a duration of 20,000,000, and lastTimecode is the first
			// packet's timecode plus that amount. An empty packet list fails here on get(0).
			mediaInfo.lastTimecode = ssPackets.get(0).getTimecode() + (durationMS * 10000);
			mediaInfo.timescaleAdjust = 1;
			mediaInfo.sequenceNumber = sequenceNo;
			// For example, dvrTimecode 5000 becomes a startTimecode of 50,000,000.
			mediaInfo.startTimecode = dvrTimecode * 10000;
			mediaInfo.duration = durationMS * 10000;

			IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();

			// fragmentSize covers only the header boxes. mediaSize is the payload length, which
			// the closing mdat box must declare.
			fragmentSize = DvrChunkCreator.getFragmentSize(mediaInfo, packetHolder, false);
			mediaSize = DvrChunkCreator.getMediaSize(mediaInfo);

			bytes = new byte[fragmentSize];
			rc = 0;
			pos = 0;
			type = packetHolder.getType();
			codec = packetHolder.getCodec();

			// The atoms must be written in exactly this order, with each call continuing at the
			// offset returned by the one before it. Reordering or dropping one would no longer
			// match the precomputed fragmentSize.
			rc = DvrChunkCreator.writeStartMOOF(bytes, pos, context);
			rc = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(bytes, rc, context, packetHolder, dvrTimecode, durationMS,
					bitrate);
			rc = DvrChunkCreator.writeAtomUUIDCodecInfo(bytes, rc, context, codecInfo, type, codec);
			rc = DvrChunkCreator.writeAtomMFHD(bytes, rc, context, mediaInfo);
			rc = DvrChunkCreator.writeStartTRAF(bytes, rc, context);
			rc = DvrChunkCreator.writeAtomTFHD(bytes, rc, context, mediaInfo);
			rc = DvrChunkCreator.writeAtomTRUN(bytes, rc, context, mediaInfo);
			rc = DvrChunkCreator.writeAtomSDTP(bytes, rc, context, mediaInfo);
			rc = DvrChunkCreator.writeAtomUUID(bytes, rc, context, mediaInfo);
			rc = DvrChunkCreator.writeStopTRAF(bytes, rc, context);
			rc = DvrChunkCreator.writeStopMOOF(bytes, rc, context);
			rc = DvrChunkCreator.writeStartMDAT(bytes, rc, context);
			// mediaSize is passed in because the payload bytes are not in this buffer.
			// concatenateFragments appends them straight after the mdat header.
			rc = DvrChunkCreator.writeStopMDAT(bytes, rc, context, mediaSize);

			header = new DvrChunkHeader();
			header.setHeaderData(new RTPPacketFragment(bytes, 0, fragmentSize));

		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(
					Base64.equals("", 7 * 53) + ex.toString());
			ex.printStackTrace();
		}

		return header;

	}

	/**
	 * The header fragment goes first. Each packet's fragments follow in list order and are then
	 * flattened into one byte array.
	 */
	private final byte[] concatenateFragments(List<DvrMediaPacket> mediaPackets, DvrChunkHeader chunkHeader) {

		RTPPacketFragmentList list = new RTPPacketFragmentList();
		List<RTPPacketFragment> fragments;

		// Add the header data first.
		list.addPacketFragment(chunkHeader.getHeaderData());

		for (DvrMediaPacket mPkt : mediaPackets) {

			// A raw cast, because getFragments is not typed as RTPPacketFragment here.
			fragments = (List<RTPPacketFragment>) (List) mPkt.getSmoothMediaPacket().getFragmentList().getFragments();
			for (RTPPacketFragment pkt : fragments) {
				list.addPacketFragment(pkt);
			}

		}

		return list.toByteArray();

	}

	/**
	 * Fills the chunk's timing fields from the holder. The cast requires the holder's codec info
	 * to be audio codec info.
	 */
	public DvrChunk createDvrAudioChunk(long dvrTimecode, int sequenceNo, int durationMS, DvrPacketHolder packetHolder) {

		int bitrate;
		IDvrEncryptionInfo encryptInfoDest;
		DvrEncryptionInfoHolder encryptListSrc;
		DvrEncryptionInfoHolder encryptListDest;
		DvrChunkHeader chunkHeader;
		byte[] mediaBytes;
		DvrChunk chunk = new DvrChunk();
		long timecode, timecode90, realTimecode;

		List<DvrMediaPacket> mediaPackets = toMediaPackets(packetHolder);

		timecode = packetHolder.getPacketTimecode();
		timecode90 = packetHolder.getPacketTimecode90();
		realTimecode = packetHolder.getRealTimecode();

		chunk.setDvrStart(dvrTimecode);
		chunk.setDuration(durationMS);
		chunk.setRealStart(realTimecode);
		chunk.setPacketStart(timecode);
		chunk.setPacketStart90(timecode90);
		chunk.setMediaInfoAudio((MediaCodecInfoAudio) packetHolder.getCodecInfo());

		// The bitrate must be computed before the header is built, because buildMediaChunkHeader
		// embeds it.
		bitrate = computeBitrate(durationMS, mediaPackets);
		chunk.setBitrate(bitrate);

		// Save encyption information.
		encryptListDest = new DvrEncryptionInfoHolder();
		encryptListSrc = packetHolder.getEncryptions();
		// Encryption entries are added to a fresh holder by reference. A chunk with no encryption
		// still gets an empty holder rather than null.
		if ((encryptListSrc != null) && (!CollectionUtils.isEmpty(encryptListSrc.getEncrypts()))) {

			for (IDvrEncryptionInfo encryptInfo : (List<IDvrEncryptionInfo>) (List) encryptListSrc.getEncrypts()) {
				encryptInfoDest = encryptInfo;
				encryptListDest.addEncryption(encryptInfoDest);
			}

		}
		chunk.setEncrypts(encryptListDest);

		// The header is built from the same holder, so its mdat size matches the payload of
		// mediaPackets that is appended next.
		chunkHeader = buildMediaChunkHeader(dvrTimecode, sequenceNo, durationMS, bitrate, packetHolder);
		mediaBytes = concatenateFragments(mediaPackets, chunkHeader);
		chunk.setBytes(mediaBytes);

		return chunk;

	}

	/**
	 * Same steps as the audio chunk, except that the holder's codec info is cast to and stored as
	 * video codec info.
	 */
	public DvrChunk createDvrVideoChunk(long dvrTimecode, int sequenceNo, int durationMS,
			DvrPacketHolder packetHolder) {

		int bitrate;
		IDvrEncryptionInfo encryptInfoDest;
		DvrEncryptionInfoHolder encryptListSrc;
		DvrEncryptionInfoHolder encryptListDest;
		DvrChunkHeader chunkHeader;
		byte[] mediaBytes;

		List<DvrMediaPacket> mediaPackets = toMediaPackets(packetHolder);

		DvrChunk chunk = new DvrChunk();
		long timecode, timecode90, realTimecode;

		timecode = packetHolder.getPacketTimecode();
		timecode90 = packetHolder.getPacketTimecode90();
		realTimecode = packetHolder.getRealTimecode();

		chunk.setDvrStart(dvrTimecode);
		chunk.setDuration(durationMS);
		chunk.setRealStart(realTimecode);
		chunk.setPacketStart(timecode);
		chunk.setPacketStart90(timecode90);
		chunk.setMediaInfoVideo((MediaCodecInfoVideo) packetHolder.getCodecInfo());

		bitrate = computeBitrate(durationMS, mediaPackets);
		chunk.setBitrate(bitrate);

		// Save encyption information.
		encryptListDest = new DvrEncryptionInfoHolder();
		encryptListSrc = packetHolder.getEncryptions();
		if ((encryptListSrc != null) && (!CollectionUtils.isEmpty(encryptListSrc.getEncrypts()))) {

			for (IDvrEncryptionInfo encryptInfo : (List<IDvrEncryptionInfo>) (List) encryptListSrc.getEncrypts()) {
				encryptInfoDest = encryptInfo;
				encryptListDest.addEncryption(encryptInfoDest);
			}

		}
		chunk.setEncrypts(encryptListDest);

		chunkHeader = buildMediaChunkHeader(dvrTimecode, sequenceNo, durationMS, bitrate, packetHolder);

		mediaBytes = concatenateFragments(mediaPackets, chunkHeader);
		chunk.setBytes(mediaBytes);

		return chunk;

	}

	/**
	 * Same steps as the audio and video chunks, but no codec info is set on the chunk.
	 */
	public DvrChunk createDvrDataChunk(long dvrTimecode, int sequenceNo, int durationMS, DvrPacketHolder packetHolder) {

		long timecode, timecode90, realTimecode;
		int bitrate;
		IDvrEncryptionInfo encryptInfoDest;
		DvrEncryptionInfoHolder encryptListDest;
		DvrEncryptionInfoHolder encryptListSrc;
		List<DvrMediaPacket> mediaPackets;
		DvrChunkHeader chunkHeader;
		DvrChunk chunk;
		byte[] mediaBytes;

		timecode = packetHolder.getPacketTimecode();
		timecode90 = packetHolder.getPacketTimecode90();
		realTimecode = packetHolder.getRealTimecode();

		mediaPackets = toMediaPackets(packetHolder);

		chunk = new DvrChunk();
		chunk.setDvrStart(dvrTimecode);
		chunk.setDuration(durationMS);
		chunk.setRealStart(realTimecode);
		chunk.setPacketStart(timecode);
		chunk.setPacketStart90(timecode90);

		bitrate = computeBitrate(durationMS, mediaPackets);
		chunk.setBitrate(bitrate);

		// Save encyption information.
		encryptListDest = new DvrEncryptionInfoHolder();
		encryptListSrc = packetHolder.getEncryptions();
		if ((encryptListSrc != null) && (!CollectionUtils.isEmpty(encryptListSrc.getEncrypts()))) {

			for (IDvrEncryptionInfo encryptInfo : (List<IDvrEncryptionInfo>) (List) encryptListSrc.getEncrypts()) {
				encryptInfoDest = encryptInfo;
				encryptListDest.addEncryption(encryptInfoDest);
			}

		}
		chunk.setEncrypts(encryptListDest);

		chunkHeader = buildMediaChunkHeader(dvrTimecode, sequenceNo, durationMS, bitrate, packetHolder);
		mediaBytes = concatenateFragments(mediaPackets, chunkHeader);

		chunk.setBytes(mediaBytes);

		return chunk;

	}

	/**
	 * Builds a zero-duration chunk whose bytes are only the metadata header. Real start and
	 * bitrate are left unset.
	 */
	public DvrChunk createDvrOnMetadataChunk(long dvrTimecode, long timeMS, AMFPacket amfPacket) {

		DvrChunk chunk = new DvrChunk();
		DvrChunkHeader chunkHeader;

		chunk.setPacketStart(timeMS);
		// timeMS is scaled by 90, for example 1000 ms becomes 90000.
		chunk.setPacketStart90(timeMS * 90);
		chunk.setDvrStart(dvrTimecode);
		chunk.setDuration(0);

		chunkHeader = buildMetadataChunkHeader(dvrTimecode, timeMS, amfPacket);
		chunk.setBytes(chunkHeader.getHeaderData().getBuffer());

		return chunk;

	}

	/**
	 * Sums payload sizes in bytes and converts them to bits per second. For example, 250,000 bytes
	 * over 2000 ms gives 250000 * 8 * 1000 / 2000 = 1,000,000. A duration of zero or less gives 0.
	 */
	private final int computeBitrate(long durationMS, List<DvrMediaPacket> mediaPackets) {

		int bitrate = 0;
		long length = 0;

		for (DvrMediaPacket packet : mediaPackets) {

			length += packet.getSmoothMediaPacket().getSize();
		}

		if (durationMS > 0) {
			// The product is computed in long arithmetic and only then cast to int.
			bitrate = (int) (length * 8 * 1000 / durationMS);
		}

		return bitrate;

	}

	/**
	 * Maps a video, audio or data AMF packet to a smooth-streaming packet whose fragment points
	 * into the original data array after the tag bytes. Any other type yields null.
	 */
	private final SmoothStreamingMediaPacket convertPacket(AMFPacket amfPacket) {

		SmoothStreamingMediaPacket packet = null;
		byte[] data;
		int type, size, flags, frameType, codec;
		long timecode;
		RTPPacketFragmentList list;
		RTPPacketFragment fragment;
		int cts;

		type = amfPacket.getType();
		size = amfPacket.getSize();
		// Multiplying by 10000 puts timecodes in the same scale used for the fragment header
		// fields.
		timecode = amfPacket.getAbsTimecode() * 10000;
		data = amfPacket.getData();
		// data[0] is read before the type is checked, so every type needs at least one data byte.
		flags = data[0] & 0xff;

		// 9 = video, 8 = audio, 18 = data packet
		if (type == 9) {

			frameType = FLVUtils.getFrameType(flags);
			codec = FLVUtils.getVideoCodec(flags);

			cts = 0;
			// A composition time offset is read only for codec 7 packets with at least five bytes.
			// It is scaled by the same factor of 10000.
			if ((codec == 7) && (size >= 5)) {
				cts = FLVUtils.getVideoTimecodeOffset(data) * 10000;
			}

			list = null;
			list = new RTPPacketFragmentList();
			// The first five bytes are skipped, so the fragment covers size - 5 bytes starting at
			// offset 5.
			list.addPacketFragment(new RTPPacketFragment(data, 5, size - 5));

			packet = new SmoothStreamingMediaPacket();
			packet.setType(9);
			packet.getFragmentList().addPacketFragments(list);
			packet.setTimecode(timecode);
			packet.setCTTS(cts);
			packet.setFrameType(frameType);

		} else if (type == 8) {
			int dl;
			// Codec 10 audio carries one extra leading byte, so the payload starts at offset 2.
			// All other audio starts at offset 1.
			if (FLVUtils.getAudioCodec(flags) == 10) {
				dl = 2;
			} else {
				dl = 1;
			}

			packet = new SmoothStreamingMediaPacket();
			packet.setType(8);
			packet.setTimecode(timecode);

			fragment = new RTPPacketFragment(data, dl, (size - dl));
			packet.getFragmentList().addPacketFragment(fragment);

		} else if (type == 18) {

			packet = new SmoothStreamingMediaPacket();
			packet.setType(18);
			packet.setTimecode(timecode);

			// Data packets keep their full payload from offset 0.
			fragment = new RTPPacketFragment(data, 0, size);
			packet.getFragmentList().addPacketFragment(fragment);
		}

		return packet;

	}

}
