/*
 * Turns stored DVR content into what a San Jose client fetches: a binary bootstrap box of segment
 * and fragment runs, a manifest text for one stream or for a set of bitrate renditions, and media
 * chunks rebuilt from stored audio and video. The playlist and bootstrap methods fetch manifest
 * entries through getEntries, map request times into the DVR time scale with DvrTimeScaleUtils,
 * and shift entries with dvrEntriesToShiftedEntries before writing. Chunk conversion parses stored
 * chunks into AMF packets and puts generated codec config packets first, then the remaining
 * packets, each routed through addPacketHolderToChunk, encryptAndAddTSHolder and
 * addTSHolderToChunk. Instance state is the encryptor, which is applied to each added block when
 * non-null, and a sequence counter that a bootstrap build reads and increments.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * 
 * Builds San Jose playlists, bootstrap data and media chunks from DVR stores.
 *
 */
public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase {
	private static final Class<DvrPlayerAdapterSanJose> loggerClass = DvrPlayerAdapterSanJose.class;

	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";

	/**
	 * When non-null, encryptAndAddTSHolder passes each block's bytes through encryptChunk and
	 * swaps in the result; this class assigns it no value other than null.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Written into the bootstrap box by buildAbstData and then post-incremented, so the first box
	 * built by an instance carries 0, the next 1, and so on, shared by single-stream and
	 * multi-bitrate requests alike.
	 */
	private int sequenceNumber = 0;

	/**
	 * Width and height pair for manifest dimension lines; 0 means unknown, and callers treat a
	 * value at or below 0 in either field as missing.
	 */
	class DimensionHolder {
		DimensionHolder(int height, int width) {
			this.height = height;
			this.width = width;
		}

		public int height;
		public int width;
	}

	/**
	 * A serialized metadata block plus where its payload lies: boffset and bsize mark the bytes
	 * handed to AMFDataList in readDimensions and to Base64.encodeBytes for the manifest.
	 */
	class MetaBlockHolder {
		public byte[] block;
		public int boffset;
		public int bsize;
	}

	/**
	 * One row of the fragment run table: the index of the first chunk in a run of similar-duration
	 * chunks, that chunk's start and its duration, in the 1000-per-second units that buildAbstData
	 * multiplies by timeScale / 1000.
	 */
	protected class FragmentEntry {
		public long id;
		public long startTime;
		public long duration;

		public FragmentEntry(long id, long startTime, long duration) {
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString() {
			return String.format(Base64.equals("", 1219 / 207), id, startTime, duration);
		}
	}

	/**
	 * Rows for the fragment run table plus totalDuration, the sum of every chunk's duration
	 * including chunks merged into an earlier row; here totalDuration feeds only a debug log line.
	 */
	protected class FragmentEntries {
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		public long totalDuration;

		@Override
		public String toString() {
			return String.format(Base64.equals("", 1680 / 250), entries.size(), totalDuration);
		}
	}

	/**
	 * Bootstrap bytes with a timecode range, where -1 marks a bound that was not set.
	 */
	class ABSTData {
		byte[] data = null;
		long firstTimecode = -1L;
		long lastTimecode = -1L;
	}

	/**
	 * Serializes a packet holder with SanJoseUtilities.holderToRTMPBlock and forwards it for
	 * encryption and appending. Audio (type 8) and video (type 9) holders flagged as codec config
	 * are dropped here; holders of other types pass whatever their flag. The config packets built
	 * by generateVideoConfigHolder and generateAudioConfigHolder are constructed with the flag
	 * false, so they survive, while config packets found in stored data are discarded. A null
	 * block is skipped without error.
	 */
	private final void addPacketHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder holder) {
		SanJoseTSHolder tsHolder = null;

		if (holder.getType() == 8) {
			if (!holder.isCodecConfig()) {
				byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null) {
					// The holder keeps the packet's payload length apart from the block length,
					// because addTSHolderToChunk grows the chunk's data size by the payload
					// length, not by the serialized block size.
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					encryptAndAddTSHolder(chunk, tsHolder);
				}
			}
		} else if (holder.getType() == 9) {
			if (!holder.isCodecConfig()) {
				byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null) {
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					// Carries the key-frame flag over so addTSHolderToChunk can count video key
					// frames in the chunk.
					if (holder.getType() == 9)
						tsHolder.setKey(holder.isKey());
					encryptAndAddTSHolder(chunk, tsHolder);
				}
			}
		} else {
			byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block != null) {
				tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
				encryptAndAddTSHolder(chunk, tsHolder);
			}
		}
	}

	/**
	 * When an encryptor exists, the encrypted array replaces the holder's block, with offset reset
	 * to 0 and length set to the array's length. If encryptChunk returns null the plain block is
	 * kept. The data length is untouched, so the chunk's data size still reflects the unencrypted
	 * payload. A null holder adds nothing.
	 */
	private final void encryptAndAddTSHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder) {
		if (holder != null) {
			if (encryptor != null) {
				byte[] data = holder.getBlock();
				int offset = holder.getOffset();
				int length = holder.getLen();

				byte[] encryptedBytes = encryptor.encryptChunk(data, offset, length, true);
				if (encryptedBytes != null) {
					holder.setBlock(encryptedBytes);
					holder.setOffset(0);
					holder.setLen(encryptedBytes.length);
				}
			}
			addTSHolderToChunk(chunk, holder);
		}
	}

	/**
	 * Updates the chunk's per-type counters and appends the block. Type 8 bumps the audio count,
	 * type 9 the video count and, when flagged, the key count; other types such as the type 18
	 * leading block change no counter. A null chunk leaves everything unchanged.
	 */
	private final void addTSHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder) {
		if (chunk != null) {
			byte[] block = holder.getBlock();

			switch (holder.getType()) {
			case 8:
				chunk.incAudioCount();
				break;
			case 9:
				chunk.incVideoCount();
				if (holder.isKey())
					chunk.incVideoKeyCount();
				break;
			}

			// The appended range comes from the holder's offset and length, so an encrypted block
			// contributes its whole encrypted array.
			chunk.addBlock(block, holder.getOffset(), holder.getLen());
			chunk.incDataSize(holder.getDataLen());
		}
	}

	/**
	 * Builds a bootstrap box for one rendition of a multi-bitrate set. The alignment entry for the
	 * store's stream name, looked up when mbrAlignment is given, is passed on to
	 * dvrEntriesToShiftedEntries inside buildAbstData. No entries, or any exception, yields null,
	 * with exceptions logged along with the store's context string.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, DvrMbrPlaylistAlignment mbrAlignment) {
		try {
			DvrPlaylistAlignmentEntry alignmentEntry = null;
			if (mbrAlignment != null) {
				alignmentEntry = mbrAlignment.get(dvrStreamStore.getStreamName());
			}

			IDvrManifest manifest = dvrStreamStore.getManifest();

			// Request times are converted through the manifest's time map before lookup, and the
			// converted request is what buildAbstData receives.
			DvrPlaylistRequest dvrTimePlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
			// getEntries gets false here and true in getPlaylistAbst; apart from the alignment
			// entry, that flag is the only difference between the two bootstrap entry points.
			List<DvrManifestEntry> episodeList = getEntries(dvrStreamStore, dvrTimePlaylistRequest, false);

			if (episodeList == null || episodeList.isEmpty() == true) {
				return null;
			}

			return buildAbstData(appContext, dvrStreamStore, episodeList, dvrStreamStore.getStreamName(), dvrTimePlaylistRequest, alignmentEntry);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.toString(1357 / 243, ""), Base64.equals("", 56 + 9), dvrStreamStore.getContextStr()), e); 
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Single-stream counterpart of getMultiBitratePlaylistAbst: same time-scale conversion and
	 * null on no entries or failure, but no alignment entry.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest) {
		try {
			IDvrManifest manifest = dvrStreamStore.getManifest();

			DvrPlaylistRequest dvrTimePlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
			List<DvrManifestEntry> episodeList = getEntries(dvrStreamStore, dvrTimePlaylistRequest, true);

			if (episodeList == null || episodeList.isEmpty() == true) {
				return null;
			}

			return buildAbstData(appContext, dvrStreamStore, episodeList, dvrStreamStore.getStreamName(), dvrTimePlaylistRequest, null);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.toString(13 * 41, ""), Base64.equals("", 94 + 54), dvrStreamStore.getContextStr()), e); 
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Writes the bootstrap box into a buffer sized up front: each nested box gets a 4-byte size
	 * placeholder whose position is remembered, and writeAtomSize fills it in once that box's
	 * contents are written. Inner boxes are sized before the outer one, so the outer size, taken
	 * last, covers them. Returns the buffer's bytes, or null on an empty list, a null store or any
	 * exception.
	 */
	private final byte[] buildAbstData(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> episodeList, String streamName, DvrPlaylistRequest playlistRequest, DvrPlaylistAlignmentEntry alignmentEntry) {
		if (CollectionUtils.isEmpty(episodeList) || dvrStreamStore == null)
			return null;

		long firstTimecode = -1L;
		long lastTimecode = -1L;

		SanJoseDvrPlaylistValues dvrPlaylistValues = getPlaylistValues(appContext);
		int timeScale = dvrPlaylistValues.timeScale;
		// Converts 1000-per-second times into timeScale ticks: with a timeScale of 90000 the
		// factor is 90.0, so a 2000 ms start becomes 180000; with 1000 the factor is 1.0 and times
		// pass through unchanged.
		double mediaTimecodeScale = 1.0 * timeScale / (1000.0 * 1.0);

		// Shifted entries carry the start, stop and index written into the tables; if this list is
		// empty, ilist.get(0) below throws and the catch block turns that into a null result.
		List<DvrMbrShiftedEntry> ilist = dvrEntriesToShiftedEntries(dvrStreamStore, episodeList, playlistRequest, alignmentEntry);
		int count = ilist.size();

		boolean isLiveRequest = playlistRequest.isLiveRequest();
		// The box is marked live only when both the request and the store are live.
		if (dvrStreamStore != null)
			isLiveRequest = isLiveRequest && dvrStreamStore.isLive();

		SanJoseRandomAccessBuffer out = null;

		try {
			int numStreams = 1;
			String info = streamName;
			String drmData = Base64.equals("", -30 - 58);
			String metaData = "";
			String secondaryDRMData = "";
			String movieIdentifier = "";
			String serverVersion = "";

			// Only the first and last shifted entries matter for the header; the last entry's stop
			// becomes the current media time.
			DvrMbrShiftedEntry startEntry = ilist.get(0);
			DvrMbrShiftedEntry stopEntry = ilist.get(count - 1);

			if (super.debug) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals("", 21 + 108), startEntry));
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.toString(43 * 23, ""), stopEntry));
			}

			// compute the size of the buffer needed for the bootstrap box
			int abstSize = 0;
			// These seven fixed terms total 37 bytes and match, in sum, what is written before the
			// movie identifier: size and type, version and flags, sequence number, the
			// profile/live/update byte, timescale, current media time and SMPTE offset
			// (4+4+1+3+4+1+4+8+8).
			abstSize += 8;
			abstSize += 4;
			abstSize += 4;
			abstSize += 1;
			abstSize += 4;
			abstSize += 8;
			abstSize += 8;

			// Each string field is written followed by one zero byte, and getABSTStringLength
			// sizes each of them.
			abstSize += SanJoseUtilities.getABSTStringLength(info);

			// These three single bytes match the 1, 0 and 1 written after the movie identifier.
			abstSize += 1;
			abstSize += 1;
			abstSize += 1;

			abstSize += SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaData) + SanJoseUtilities.getABSTStringLength(secondaryDRMData);

			// One byte for the segment run table count, then that box's 8-byte size and type, 4
			// bytes of version and flags, and its 1-byte quality entry count.
			abstSize += 1;
			abstSize += 8;
			abstSize += 4;
			abstSize += 1;

			abstSize += SanJoseUtilities.getABSTStringLength(movieIdentifier);

			// The 4-byte segment entry count, followed by 8 bytes per segment entry for the first
			// id and fragment count.
			abstSize += 4;

			abstSize += numStreams * 8;

			// One byte for the fragment run table count, its 8-byte size and type, 4 bytes of
			// version and flags, its 4-byte timescale and its 1-byte quality entry count.
			abstSize += 1;
			abstSize += 8;
			abstSize += 4;
			abstSize += 4;
			abstSize += 1;
			abstSize += SanJoseUtilities.getABSTStringLength(serverVersion);

			abstSize += 4;

			// Reserves 16 bytes (4 id, 8 start, 4 duration) per shifted entry;
			// collectFragmentEntries emits at most one row per entry, so this is an upper bound on
			// what is written.
			abstSize += (16 * count); // fragment entries

			// setup the buffer
			out = new SanJoseRandomAccessBuffer(abstSize);

			// Scratch arrays reused for the fixed-width fields; a field narrower than the array is
			// written as its leading bytes only.
			byte[] dword = new byte[4];
			byte[] qword = new byte[8];

			// box size, filled in later
			long filePointerStart = out.getFilePointer();
			// Four bytes reserve the outer box size, later overwritten at filePointerStart.
			out.write(dword);

			// The box type comes from a helper string; getBytes uses the platform default charset.
			out.write(Base64.equals("", 17 + 92).getBytes());

			// version
			BufferUtils.longToByteArray(1, dword, 0, 1);
			out.write(dword, 0, 1);

			// flags
			BufferUtils.longToByteArray(0, dword, 0, 3);
			out.write(dword, 0, 3);

			// increase the sequence
			BufferUtils.intToByteArray(sequenceNumber++, dword, 0, 4);
			out.write(dword);

			int profile = 0;
			boolean update = true;

			// Packs the profile into the top two bits, 0x20 for live and 0x01 for update. With
			// profile 0 and update true, a live request gives 0x21 (33) and a recorded one 0x01.
			int flagsValue = (((profile << 6) + (isLiveRequest ? 0x20 : 0x00) + (update ? 0x01 : 0x00)));
			if (super.debug) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.toString(90 - 60, ""), profile, isLiveRequest, update, flagsValue));
			}
			BufferUtils.intToByteArray(flagsValue, dword, 0, 1);
			out.write(dword, 0, 1);

			// timescale
			BufferUtils.longToByteArray(timeScale, qword, 0, 4);
			out.write(qword, 0, 4);

			// current media time
			long duration = Math.round(mediaTimecodeScale * stopEntry.stop);
			// Here duration is the last entry's scaled stop time, not a length: with a factor of
			// 1.0 and a stop of 125400 the field holds 125400.
			BufferUtils.longToByteArray(duration, qword, 0, 8);
			out.write(qword);
			if (super.debug) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals("", 7 * 5), duration));
			}

			// smpte time code offset
			BufferUtils.longToByteArray(0, qword, 0, 8);
			out.write(qword);

			// movie identifier
			out.write(info.getBytes());
			out.write(0);

			// These bytes, 1 then 0 then 1, are the three single bytes reserved in the sizing
			// step; the drm, metadata and secondary DRM strings follow, each zero terminated.
			out.write(1);
			out.write(0);

			out.write(1);
			out.write(drmData.getBytes());
			out.write(0);

			out.write(metaData.getBytes());
			out.write(0);

			out.write(secondaryDRMData.getBytes());
			out.write(0);

			// Byte 1 ahead of the segment run table box, reserved in the sizing step.
			out.write(1);

			// segment run table, box size filled in later
			long asrtPointer = out.getFilePointer();
			// Placeholder for the segment run table size, filled by writeAtomSize(asrtPointer)
			// once its entries are written.
			out.write(dword);

			out.write(FileChunk.toString(45 - -53, "").getBytes());

			// version
			BufferUtils.longToByteArray(1, dword, 0, 1);
			out.write(dword, 0, 1);

			// flags
			BufferUtils.longToByteArray(update ? 1 : 0, dword, 0, 3);
			out.write(dword, 0, 3);

			// write out the qualityEntryCount
			out.write(1);

			// Movie identifier string after the quality entry count of 1, zero terminated.
			out.write(movieIdentifier.getBytes());
			out.write(0);

			// write out the count of segment blocks
			BufferUtils.longToByteArray(numStreams, dword, 0, 4);
			// With numStreams at 1, the loop below writes a single pair, first id 1 and the number
			// of shifted entries, so 5 entries give the pair (1, 5).
			out.write(dword);

			int first_id = 1;
			for (int i = 0; i < numStreams; i++) {
				if (super.debug) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals("", 1157 / 248), i, first_id, count));
				}
				BufferUtils.longToByteArray(first_id++, dword, 0, 4);
				out.write(dword);
				BufferUtils.longToByteArray(count, dword, 0, 4);
				out.write(dword);
			}
			// rewrite with size
			out.writeAtomSize(asrtPointer);

			// Byte 1 ahead of the fragment run table box, reserved in the sizing step.
			out.write(1);

			// fragment run table, box size filled in later
			long afrtPointer = out.getFilePointer();
			out.write(dword);

			out.write(FileChunk.toString(57 * 61, "").getBytes());

			// version
			BufferUtils.longToByteArray(1, dword, 0, 1);
			out.write(dword, 0, 1);

			// flags
			BufferUtils.longToByteArray(update ? 1 : 0, dword, 0, 3);
			out.write(dword, 0, 3);

			// timescale
			BufferUtils.intToByteArray(timeScale, dword, 0, 4);
			out.write(dword);

			// write the qualityEntryCount
			out.write(1);

			out.write(serverVersion.getBytes());
			out.write(0);

			// write out the count of fragment blocks
			FragmentEntries fragmentEntries = collectFragmentEntries(ilist, dvrPlaylistValues.fragmentDurationTolerance);
			// The count written is the number of merged rows, not of chunks; chunks of 2000, 2010
			// and 3000 ms with a tolerance of 50 give a count of 2.
			BufferUtils.longToByteArray(fragmentEntries.entries.size(), dword, 0, 4);
			out.write(dword);

			// Each row is 16 bytes: 4-byte id, 8-byte scaled start and 4-byte scaled duration.
			// With timeScale 1000, a row with id 3, start 6000 and duration 2000 is written as 3,
			// 6000 and 2000.
			for(FragmentEntry fragmentEntry : fragmentEntries.entries) {
				BufferUtils.longToByteArray(fragmentEntry.id, dword, 0, 4);
				out.write(dword);
				
				// The scaled duration is cast to int to match its 4-byte field.
				long scaledStartTime = Math.round(mediaTimecodeScale * fragmentEntry.startTime);
				int scaledDuration = (int) Math.round(mediaTimecodeScale * fragmentEntry.duration);
				if (super.debug){
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals("", 43 * 47), fragmentEntry.id, fragmentEntry.startTime, scaledStartTime, fragmentEntry.duration, scaledDuration));
				}
				BufferUtils.longToByteArray(scaledStartTime, qword, 0, 8);
				out.write(qword);
				BufferUtils.intToByteArray(scaledDuration, dword, 0, 4);
				out.write(dword);
			}
			if (super.debug) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals("", 61 + 87), fragmentEntries.totalDuration));
			}
			// rewrite with size
			out.writeAtomSize(afrtPointer);

			//fill the boxsize
			out.writeAtomSize(filePointerStart); 

			// The buffer is closed before its bytes are read with toArray.
			out.close();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.toString(79 + 35, ""), Base64.equals("", 1081 / 219), streamName), e);
			e.printStackTrace();
			return null;
		}

		if (out != null){
			ABSTData absData = new ABSTData();
			absData.data = out.toArray();
			absData.firstTimecode = firstTimecode;
			absData.lastTimecode = lastTimecode;
		}
				
		// Reaching here means every write succeeded; a failure has already returned null from the
		// catch block.
		return out.toArray();
	}

	/**
	 * Merges runs of consecutive chunks into rows. A row starts at the first chunk and whenever a
	 * chunk's duration differs by more than chunkSizeDiffMsec from the duration of the last row
	 * started, not of the previous chunk, so slow drift eventually opens a row: with a tolerance
	 * of 50, chunks of 2000, 2040 and 2080 ms give rows at the first and third chunk. A row keeps
	 * its starting chunk's index, start and duration. An empty list gives no rows and a total of
	 * 0.
	 */
	private final FragmentEntries collectFragmentEntries(List<DvrMbrShiftedEntry> ilist, int chunkSizeDiffMsec) {
		// group consecutive chunks of similar duration into a single fragment entry

		FragmentEntries fragmentEntries = new FragmentEntries();
		long duration = 0;
		long prev_duration = -1;
		for(DvrMbrShiftedEntry iEntry : ilist){
			long chunkDuration = iEntry.stop - iEntry.start;
			duration += chunkDuration;
			if ((prev_duration == -1) || (Math.abs(chunkDuration - prev_duration) > chunkSizeDiffMsec)) {
				long startTime = iEntry.start;
				FragmentEntry fragmentEntry = new FragmentEntry(iEntry.index, startTime, chunkDuration);
				fragmentEntries.entries.add(fragmentEntry);
				prev_duration = chunkDuration;
			}
		}
		fragmentEntries.totalDuration = duration;
		return fragmentEntries;
	}

	/**
	 * Rebuilds one media chunk from a stored video chunk, a stored audio chunk, or both; a side
	 * counts only when its manifest entry and chunk are both non-null, and with neither the result
	 * is null. The chunk starts at the entry start plus startTimecodeOffset, an offset also passed
	 * to the packet parser, and lasts the entry's stop minus start, taken from video when present,
	 * else audio. Returns the LiveStreamPacketizerSanJoseChunk as an Object.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, int streamMode, DvrManifestEntry videoManifestEntry, DvrChunk videoDvrChunk, DvrManifestEntry audioManifestEntry, DvrChunk audioDvrChunk, long startTimecodeOffset) {
		boolean hasAudio = false;
		boolean hasVideo = false;

		if (videoManifestEntry != null && videoDvrChunk != null)
			hasVideo = true;

		if (audioManifestEntry != null && audioDvrChunk != null)
			hasAudio = true;

		if (hasAudio == false && hasVideo == false) {
			return null;
		}

		// The chunk is constructed with the caller's streamMode, then setStreamMode below sets it
		// to this value of 1.
		int chunkStreamMode = 1;
		long startTimecode = 0;
		long stopTimecode = 0;

		if (hasVideo) {
			startTimecode = videoManifestEntry.getStartTimecode();
			stopTimecode = videoManifestEntry.getStopTimecode();
		} else if (hasAudio) {
			startTimecode = audioManifestEntry.getStartTimecode();
			stopTimecode = audioManifestEntry.getStopTimecode();
		}

		LiveStreamPacketizerSanJoseChunk packetizerChunk = new LiveStreamPacketizerSanJoseChunk(streamMode);
		packetizerChunk.setStartTimecode(startTimecode + startTimecodeOffset);
		packetizerChunk.setCacheable(false);
		packetizerChunk.setEncUrl(null);
		packetizerChunk.setEncRepeaterBytes(null);
		packetizerChunk.setStreamMode(chunkStreamMode);
		packetizerChunk.setDuration(stopTimecode - startTimecode);

		// Codec info here, and packets below, come from any non-null stored chunk, even one whose
		// manifest entry is null and which so does not decide the time range.
		if (audioDvrChunk != null) {
			packetizerChunk.setCodecInfoAudio(audioDvrChunk.getMediaInfoAudio());
		}
		if (videoDvrChunk != null) {
			packetizerChunk.setCodecInfoVideo(videoDvrChunk.getMediaInfoVideo());
		}

		// add the leading data block; its size field is filled in once the chunk is complete
		byte[] tsMetaMsg = new byte[8];
		// This 8-byte leading block has to be the chunk's first block: its first four bytes are
		// left zero here and receive the finished chunk's size at the end, while bytes 4 to 7 take
		// the first four bytes of a helper string. It is added as type 18 with codec -1, so no
		// counter changes.
		System.arraycopy(FileChunk.toString(21 + 64, "").getBytes(), 0, tsMetaMsg, 4, 4);
		encryptAndAddTSHolder(packetizerChunk, new SanJoseTSHolder(18, -1, tsMetaMsg, 0, tsMetaMsg.length, startTimecode + startTimecodeOffset));

		DvrChunkToAMFPacketParser amfParser = new DvrChunkToAMFPacketParser();

		List<AMFPacket> videoAMFPackets = new ArrayList<AMFPacket>();
		// The parser turns a stored chunk into AMF packets with startTimecodeOffset passed along;
		// a null chunk leaves an empty list.
		if (videoDvrChunk != null)
			videoAMFPackets = amfParser.createAMFPacketsFromAVChunk(videoDvrChunk, startTimecodeOffset);

		List<AMFPacket> audioAMFPackets = new ArrayList<AMFPacket>();
		if (audioDvrChunk != null)
			audioAMFPackets = amfParser.createAMFPacketsFromAVChunk(audioDvrChunk, startTimecodeOffset);

		SanJosePacketHolder packetHolder = null;

		// generate video config
		if (videoAMFPackets != null && videoAMFPackets.isEmpty() == false) {
			// Codec config is derived from the first packet of each list, and the append loops
			// below start at index 1, so packet 0 itself is not appended. With 50 video packets
			// the chunk gets one generated config packet and packets 1 through 49. Config packets
			// precede media, and all video precedes all audio rather than interleaving by time.
			packetHolder = generateVideoConfigHolder(startTimecode + startTimecodeOffset, videoAMFPackets.get(0));
			if (packetHolder != null) {
				addPacketHolderToChunk(packetizerChunk, packetHolder);
			}
		}

		// generate audio config
		if (audioAMFPackets != null && audioAMFPackets.isEmpty() == false) {
			packetHolder = generateAudioConfigHolder(startTimecode + startTimecodeOffset, audioAMFPackets.get(0));
			if (packetHolder != null) {
				addPacketHolderToChunk(packetizerChunk, packetHolder);
			}
		}

		// append video packets
		if (videoAMFPackets != null && videoAMFPackets.isEmpty() == false) {
			for (int i = 1; i < videoAMFPackets.size(); i++) {
				AMFPacket videoAMFPacket = videoAMFPackets.get(i);
				packetHolder = createPacketHolder(videoAMFPacket, 0);
				addPacketHolderToChunk(packetizerChunk, packetHolder);
			}
		}

		// append audio packets
		if (audioAMFPackets != null && audioAMFPackets.isEmpty() == false) {
			for (int i = 1; i < audioAMFPackets.size(); i++) {
				AMFPacket audioAMFPacket = audioAMFPackets.get(i);
				packetHolder = createPacketHolder(audioAMFPacket, 0);
				addPacketHolderToChunk(packetizerChunk, packetHolder);
			}
		}

		// Block 0 is the leading block added above; its first four bytes are overwritten with the
		// total chunk size once every block is in place, so this has to stay the last step.
		LiveStreamingSanJoseBlock chunkFirstBlock = packetizerChunk.getBlockList().get(0);
		BufferUtils.longToByteArray(packetizerChunk.getSize(), chunkFirstBlock.getBuffer(), chunkFirstBlock.getOffset(), 4);

		return packetizerChunk;
	}

	/**
	 * Builds a fresh H.264 config packet from the stored chunk's first packet. A holder results
	 * only when that packet is H.264 (codec 7) and createPacketHolder decoded codec info with
	 * config bytes from it, which happens when the packet is itself an AVC config packet;
	 * otherwise null is returned and no video config is added.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long absTime, AMFPacket videoAMFPacket) {
		SanJosePacketHolder packetHolder = null;

		SanJosePacketHolder videoPacketHolder = createPacketHolder(videoAMFPacket, 0);
		if (videoPacketHolder.getCodec() == 7) {
			MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo) videoPacketHolder.getCodecInfo();
			if (codecInfo != null) {
				byte[] codecConfig = codecInfo.getCodecConfig();
				if (codecConfig != null) {
					// Five header bytes precede the config: 0x17, a 0 packet type and three zero
					// bytes left by array initialization. A 40-byte config gives a 45-byte packet.
					byte[] avcConfig = new byte[codecConfig.length + 5];
					avcConfig[0] = 0x17; // key frame + avc
					avcConfig[1] = 0; // codec config
					System.arraycopy(codecConfig, 0, avcConfig, 5, codecConfig.length);
					AMFPacket metaPacket = new AMFPacket(9, 0, avcConfig.length);
					metaPacket.setAbsTimecode(absTime);
					metaPacket.addData(avcConfig, 0, avcConfig.length);
					// The config flag is false so addPacketHolderToChunk keeps this packet instead
					// of dropping it as codec config.
					packetHolder = new SanJosePacketHolder(metaPacket, 9, 7, false, absTime);
				}
			}
		}

		return packetHolder;
	}

	/**
	 * AAC counterpart of generateVideoConfigHolder: a holder results only when the first audio
	 * packet is AAC (codec 10) carrying decodable config, otherwise null.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long absTime, AMFPacket audioAMFPacket) {
		SanJosePacketHolder packetHolder = null;

		SanJosePacketHolder audioPacketHolder = createPacketHolder(audioAMFPacket, 0);
		if (audioPacketHolder.getCodec() == 10) {
			MediaCodecInfoAudio codecInfo = (MediaCodecInfoAudio) audioPacketHolder.getCodecInfo();
			if (codecInfo != null) {
				byte[] codecConfig = codecInfo.getCodecConfig();
				if (codecConfig != null) {
					// Two header bytes, 0xaf and 0, precede the config, so a 2-byte AAC config
					// gives a 4-byte packet.
					byte[] aacConfig = new byte[codecConfig.length + 2];
					aacConfig[0] = (byte) 0xaf; // aac
					aacConfig[1] = 0; // codec config
					System.arraycopy(codecConfig, 0, aacConfig, 2, codecConfig.length);
					AMFPacket metaPacket = new AMFPacket(8, 0, aacConfig.length);
					metaPacket.setAbsTimecode(absTime);
					metaPacket.addData(aacConfig, 0, aacConfig.length);
					// As for video, the false config flag lets this packet past the filter in
					// addPacketHolderToChunk.
					packetHolder = new SanJosePacketHolder(metaPacket, 8, 10, false, absTime);
				}
			}
		}

		return packetHolder;
	}

	/**
	 * Classifies a packet with FLVUtils and wraps it with its type, codec, config and key-frame
	 * flags and a timecode of its absolute time plus startTimecode (the callers here pass 0).
	 * Codec is read only for audio and video; other types get 0. For codec config packets it also
	 * decodes codec info, which generateVideoConfigHolder and generateAudioConfigHolder rebuild
	 * config from.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet, long startTimecode) {
		long absTime = packet.getAbsTimecode();
		boolean isConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
		int type = packet.getType();
		int codec = 0;
		if (type == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(packet);

		SanJosePacketHolder packetHolder = new SanJosePacketHolder(packet, type, codec, isConfig, absTime + startTimecode);
		packetHolder.setKey(isKeyFrame);

		// decode the codec info from codec config packets
		if (isConfig) {
			if (type == 9 && codec == 7) {
				H264CodecConfigInfo h264CodecConfigInfo = null;
				// AVC config data follows a 5-byte video header, so decoding needs more than 5
				// bytes, and the bytes from offset 5 on become the stored config.
				if (packet.getSize() > 5)
					h264CodecConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);
				if (h264CodecConfigInfo != null) {
					byte[] codecConfig = new byte[packet.getSize() - 5];
					System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);

					MediaCodecInfoVideo mediaCodecInfo = new MediaCodecInfoVideo();
					mediaCodecInfo.setCodecId(7);
					mediaCodecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
					mediaCodecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
					mediaCodecInfo.setVideoWidth(h264CodecConfigInfo.width);
					mediaCodecInfo.setVideoHeight(h264CodecConfigInfo.height);
					mediaCodecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
					mediaCodecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
					mediaCodecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
					mediaCodecInfo.setCodecConfig(codecConfig);
					packetHolder.setCodecInfo(mediaCodecInfo);
				}
			} else if (type == 8) {
				if (codec == 10) {
					AACFrame aacFrame = null;
					// AAC config follows 2 header bytes; at least 4 bytes are required before
					// decoding, and everything from offset 2 becomes the stored config.
					if (packet.getSize() >= 4)
						aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
					if (aacFrame != null) {
						byte[] codecConfig = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
						MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
						mediaCodecInfo.setCodecId(10);
						mediaCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						mediaCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						mediaCodecInfo.setAudioChannels(aacFrame.getChannels());
						mediaCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						mediaCodecInfo.setCodecConfig(codecConfig);
						packetHolder.setCodecInfo(mediaCodecInfo);
					}
				} else if (codec == 2) {
					// For MP3 the four bytes after the 1-byte audio header are taken as a frame
					// header; syncHeader returning 0 means no header was recognized, and nothing
					// is decoded.
					if (packet.getSize() >= 5) {
						byte[] mp3Frame = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, mp3Frame, 0, 4);
						int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3Frame, mp3HeaderData);
						if (header != 0) {
							MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);

							// Header mode 3 maps to 1 channel; modes 0 to 2 and any other value
							// keep 2.
							int mp3Channels = 2;
							switch (mp3HeaderData.h_mode) {
							case 0:
								mp3Channels = 2;
								break;
							case 1:
								mp3Channels = 2;
								break;
							case 2:
								mp3Channels = 2;
								break;
							case 3:
								mp3Channels = 1;
								break;
							}

							MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
							mediaCodecInfo.setCodecId(2);
							mediaCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							mediaCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							mediaCodecInfo.setAudioChannels(mp3Channels);
							mediaCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
						}
					}
				}
			}
		}

		return packetHolder;
	}

	/**
	 * Builds the manifest text for one stream store. Entries are fetched with the request as
	 * given; time-scale conversion happens later, inside the seven-argument overload. Codec and
	 * metadata entries are looked up at the first episode's start, and a lookup result of another
	 * type counts as absent. A null store, an empty entry list or an exception yields null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest) {
		if (dvrStreamStore == null) {
			return null;
		}

		try {
			List<DvrManifestEntry> episodes = getEntries(dvrStreamStore, playlistRequest, true);
			if (episodes == null || episodes.isEmpty() == true) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals("", 5 - 6), Base64.equals("", 1220 / 193), dvrStreamStore.getContextStr()));
				return null;
			}

			// find the validCodecEntry
			long firstEpisodeTime = episodes.get(0).getStartTimecode();
			IDvrManifest manifest = dvrStreamStore.getManifest();
			DvrManifestCodecEntry validCodecEntry = null;

			Object codecEntry = manifest.getCodecEntryForTime(firstEpisodeTime);
			if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
				validCodecEntry = (DvrManifestCodecEntry) codecEntry;

			// find the valid metadata entry
			DvrManifestOnMetadataEntry validMetadataEntry = null;

			Object metaDataEntry = manifest.getMetadataEntryForTime(firstEpisodeTime);
			if (metaDataEntry != null && metaDataEntry instanceof DvrManifestOnMetadataEntry)
				validMetadataEntry = (DvrManifestOnMetadataEntry) metaDataEntry;

			String xml = getPlaylistF4M(appContext, dvrStreamStore, dvrStreamStore.getStreamName(), episodes, validCodecEntry, validMetadataEntry, playlistRequest);
			if (super.debug) {
				// In debug mode the manifest also goes to standard output, not only to the logger.
				System.out.println(FileChunk.toString(84 + 33, "") + xml);
			}
			return xml;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals("", 676 / 169), FileChunk.toString(964 / 157, ""), dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Wraps a metadata entry's bytes in a new packet, copying them so the packet does not share
	 * the entry's array. Null or empty data leaves a packet with no buffer set; the method does
	 * not return null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry metadataEntry) {
		AMFPacket metaPacket = null;
		metaPacket = new AMFPacket();
		byte[] metaDataBuffer = metadataEntry.getData();
		if (metaDataBuffer != null) {
			int metadataLength = metaDataBuffer.length;
			if (metadataLength > 0) {
				byte[] copyBuf = new byte[metadataLength];
				System.arraycopy(metaDataBuffer, 0, copyBuf, 0, metadataLength);
				metaPacket.setDataBuffer(copyBuf);
			}
		}
		return metaPacket;
	}

	/**
	 * Serializes a metadata entry as a type 18 holder timed at playlistStartTime and records where
	 * its payload lies. A null entry yields null.
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry validMetadataEntry, long playlistStartTime) {
		MetaBlockHolder metaHolder = new MetaBlockHolder();

		if (validMetadataEntry == null)
			return null;

		AMFPacket metaPacket = createAMFPacketFromMetadataRecord(validMetadataEntry);
		if (metaPacket == null)
			return null;

		SanJosePacketHolder metaPacketHolder = new SanJosePacketHolder(metaPacket, 18, -1, false, playlistStartTime);
		metaHolder.block = SanJoseUtilities.holderToRTMPBlock(metaPacketHolder);
		// The payload starts 11 bytes into the serialized block and excludes 4 trailing bytes: a
		// 120-byte block gives boffset 11 and bsize 105.
		metaHolder.boffset = 11;
		metaHolder.bsize = metaHolder.block.length - 4 - 11;

		// check if there is a leading 0 or not
		int offset = 0;
		if (metaHolder.block[metaHolder.boffset + offset] == 0x00)
			offset++;

		return metaHolder;
	}

	/**
	 * Parses the metadata payload as an AMF list and, when its second item is an object (type 3)
	 * or a mixed array (type 8), takes two integer properties by key as width and height. Parse
	 * failures are swallowed, and other shapes leave 0 by 0; the result is never null.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder metaHolder) {
		DimensionHolder dimensionHolder = new DimensionHolder(0, 0);

		if (metaHolder != null && metaHolder.block != null) {
			AMFDataList amfList = null;
			try {
				amfList = new AMFDataList(metaHolder.block, metaHolder.boffset, metaHolder.bsize);
			} catch (Exception e) {
			}
			if (amfList != null && amfList.size() >= 2) {
				int type = amfList.getType(1);
				if (type == 3) {
					AMFDataObj metaObj = (AMFDataObj) amfList.get(1);
					dimensionHolder.width = metaObj.getInt(Base64.equals("", 1287 / 208));
					dimensionHolder.height = metaObj.getInt(FileChunk.toString(19 - 42, ""));
				} else if (type == 8) {
					AMFDataMixedArray metaObj = (AMFDataMixedArray) amfList.get(1);
					dimensionHolder.width = metaObj.getInt(FileChunk.toString(373 / 93, ""));
					dimensionHolder.height = metaObj.getInt(Base64.equals("", 59 * 57));
				}
			}
		}

		return dimensionHolder;
	}

	/**
	 * Builds the single-stream manifest in a StringBuffer: header, optional id, dimensions when
	 * both are positive, media, stream and delivery types, then a live info line or a recorded
	 * duration, a media line with the bitrate, optional Base64 metadata and a closing section.
	 * Dimensions come from the codec entry's video info, with the metadata payload as fallback.
	 * Errors are logged with sessionId and yield null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, String sessionId, List<DvrManifestEntry> episodeList, DvrManifestCodecEntry validCodecEntry, DvrManifestOnMetadataEntry validMetadataEntry, DvrPlaylistRequest playlistRequest) {

		if (CollectionUtils.isEmpty(episodeList))
			return null;

		// create the playlist values
		SanJoseDvrPlaylistValues dvrPlaylistValues = getPlaylistValues(appContext);

		try {
			boolean isLiveRequest = false;
			// A stream is treated as live only when the store is live and the request asks for
			// live.
			if (dvrStreamStore.isLive() && playlistRequest.isLiveRequest()) {
				isLiveRequest = true;
			}

			long playlistStartTime = 0;
			if (playlistRequest != null)
				playlistStartTime = playlistRequest.getPlaylistStart();

			String streamType = isLiveRequest ? dvrPlaylistValues.liveStreamType : dvrPlaylistValues.recordedStreamType;
			long startTimecodeSeconds = 0;
			long stopTimecodeSeconds = 0;
			int duration = 0;
			int size = episodeList.size();

			// Start and duration are set only with more than one episode; with a single episode
			// both stay 0. Seconds are truncated before subtracting: a start of 10500 ms and a
			// stop of 70900 ms give 10, 70 and a duration of 60.
			if (size > 1) {
				DvrManifestEntry firstEpisode = episodeList.get(0);
				startTimecodeSeconds = firstEpisode.getStartTimecode() / 1000;

				DvrManifestEntry lastEpisode = episodeList.get(size - 1);
				stopTimecodeSeconds = lastEpisode.getStopTimecode() / 1000;
				duration = (int) (stopTimecodeSeconds - startTimecodeSeconds);

				if (super.debug) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.toString(21 * 37, ""), firstEpisode));
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals("", 15 + 1), lastEpisode));
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals("", 25 * 49), startTimecodeSeconds, stopTimecodeSeconds, duration));
				}
			}

			StringBuffer szFragTable = new StringBuffer();

			// Write out the media dimensions while we are at it
			DimensionHolder dimensionHolder = new DimensionHolder(0, 0);
			String serverVersion = Base64.equals("", -30 - -50);
			
			// extract the width/height
			if (validCodecEntry != null) {
				MediaCodecInfoVideo codecInfoVideo = validCodecEntry.getVideoCodec();
				if (codecInfoVideo != null && codecInfoVideo.isVideo()) {
					dimensionHolder.width = codecInfoVideo.getVideoWidth();
					dimensionHolder.height = codecInfoVideo.getVideoHeight();
				}
			}

			if (playlistRequest != null) {
				// The time-scale-converted request start replaces the raw start set above and is
				// the time the metadata block is stamped with.
				DvrPlaylistRequest episodeRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, playlistRequest);
				if (episodeRequest != null) {
					playlistStartTime = episodeRequest.getPlaylistStart();
				}
			}

			MetaBlockHolder metaHolder = createMetaBlockHolder(validMetadataEntry, playlistStartTime);

			// Metadata dimensions are used only when the codec entry gave no positive width or
			// height; then both values come from the metadata, even if still 0.
			if ((dimensionHolder.height <= 0 || dimensionHolder.width <= 0) && hasMetaBlock(metaHolder)) {
				dimensionHolder = readDimensions(metaHolder);
			}

			String encodedMetadata = null;
			// Option 8 is passed to Base64.encodeBytes, which encodes only the payload range, not
			// the block's leading 11 and trailing 4 bytes.
			if (hasMetaBlock(metaHolder))
				encodedMetadata = Base64.encodeBytes(metaHolder.block, metaHolder.boffset, metaHolder.bsize, 8);

			// write the header
			szFragTable.append(FileChunk.toString(913 / 188, ""));
			szFragTable.append(FileChunk.toString(17 * 47, "") + dvrPlaylistValues.playlistType + FileChunk.toString(28 + 123, "") + "\n");

			// write out the id
			if (sessionId != null) {
				szFragTable.append(Base64.equals("", -6 - -30) + passString(sessionId) + Base64.equals("", 268 / 73) + "\n");
			}
			
			if ((dimensionHolder.width > 0) && (dimensionHolder.height > 0)) {
				szFragTable.append(Base64.equals("", 104 + 39) + dimensionHolder.width + Base64.equals("", 61 * 35) + "\n");
				szFragTable.append(Base64.equals("", 1641 / 245) + dimensionHolder.height + Base64.equals("", 57 * 23) + "\n");
			}

			szFragTable.append(Base64.equals("", 6 + 30) + dvrPlaylistValues.mediaType + FileChunk.toString(743 / 199, "") + "\n");

			// write out the stream type
			szFragTable.append(FileChunk.toString(59 * 43, "") + streamType + FileChunk.toString(922 / 159, "") + "\n");

			szFragTable.append(Base64.equals("", 1022 / 232) + dvrPlaylistValues.deliveryType + Base64.equals("", 1508 / 252) + "\n");

			// Unless the playlist type equals the helper string, the live info line carries the
			// DVR storage window in seconds, with 0 or less written as -1.
			String info = Base64.equals("", 11 * 15);
			if (!Base64.equals("", 46 + 71).equals(dvrPlaylistValues.playlistType)) {
				int nMaxStorage = dvrStreamStore.getDvrManager().getDvrStorageWindowSeconds();
				if(nMaxStorage <= 0)
					nMaxStorage = -1;
				info = String.format(FileChunk.toString(98 - 24, ""), nMaxStorage);
			}
				
			//we are live, or some flavor of live
			if (isLiveRequest)	
				szFragTable.append("\t" + info + "\n");
			
			else //regular vod case
				szFragTable.append(Base64.equals("", 21 * 53) + duration + Base64.equals("", 17 * 11) + "\n");

			// write out the bitrate / stream name
			long serverBitrate = 125000;

			String averageBitratePerChunk = "";
			String stream_name = "";
			// The stream name carries the dimensions only when both are positive; otherwise it
			// stays empty.
			if ((dimensionHolder.width > 0) && (dimensionHolder.height > 0)) {
				stream_name = FileChunk.toString(59 + 82, "") + dimensionHolder.width + FileChunk.toString(31 * 61, "") + dimensionHolder.height + FileChunk.toString(46 - -59, "");
			}

			// The fixed serverBitrate of 125000 is substituted into the value template here and
			// into the closing line's template below.
			szFragTable.append(Base64.equals("", 125 / 38) + stream_name + averageBitratePerChunk + Base64.equals("", 34 - 1) + 
			    replaceTokensWithValue(Base64.equals("", 27 * 63), serverBitrate) + Base64.equals("", 69 - 15)
			    + "\n");
			if (encodedMetadata != null) {
				szFragTable.append(FileChunk.toString(116 - 79, "") + encodedMetadata + FileChunk.toString(51 * 43, "") + "\n");
			}

			szFragTable.append(FileChunk.toString(28 - -11, ""));
			szFragTable.append(Base64.equals("", -20 - 10) + serverVersion + Base64.equals("", 61 * 39) + replaceTokensWithTimes(FileChunk.toString(519 / 104, ""), startTimecodeSeconds, serverBitrate) + Base64.equals("", -11 - 61) + "\n");
			szFragTable.append(FileChunk.toString(53 * 37, ""));

			if (super.debug) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals("", 17 * 27), szFragTable.toString()));
			}
			return szFragTable.toString();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals("", 86 - 67), Base64.equals("", 37 * 63), sessionId), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Builds playlist values from the DVR properties on each call rather than caching them.
	 */
	private final SanJoseDvrPlaylistValues getPlaylistValues(IHTTPStreamerApplicationContext appContext) {
		WMSProperties props = getDvrProperties(appContext);
		return new SanJoseDvrPlaylistValues(props);
	}

	/**
	 * Replaces every occurrence of the first token with the decimal bitrate and removes every
	 * occurrence of the second; a bitrate of 125000 becomes the text 125000.
	 */
	private final String replaceTokensWithTimes(String fragment, long startTime, long bitrate) {
		String replace = fragment.replace(FileChunk.toString(57 * 21, ""), "" + bitrate);
		return replace.replace(FileChunk.toString(428 / 65, ""), "");
	}

	/**
	 * Same token handling for a single value: the first token becomes its decimal text and the
	 * second token is removed.
	 */
	private final String replaceTokensWithValue(String fragment, long value) {
		String replace = fragment.replace(Base64.equals("", 993 / 145), "" + value);
		return replace.replace(FileChunk.toString(317 / 69, ""), "");
	}

	private final String passString(String szIdent) {
		String str_out = "";
		str_out = szIdent;
		return str_out;
	}

	/**
	 * Builds the multi-bitrate manifest from the index's stream names, pairing each by position
	 * with the index's bitrates. Rendition sections go to a separate buffer first because the
	 * header needs values gathered across all renditions: the largest width and height, the
	 * smallest duration and the smallest positive storage window. A missing store or an empty
	 * entry list for any rendition makes the whole result null, as does an exception.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appContext, String sessionId, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String id, IHTTPStreamerSanJoseIndex index, DvrPlaylistRequest playlistRequest, DvrMbrPlaylistAlignment mbrAlignment) {
		// Live by default when there is no request, and switched off below as soon as a
		// rendition's store is not live.
		boolean isLiveRequest = true;
		if (playlistRequest != null) {
			isLiveRequest = playlistRequest.isLiveRequest();
		}

		SanJoseDvrPlaylistValues dvrPlaylistValues = getPlaylistValues(appContext);

		StringBuffer szFragTable = new StringBuffer();

		if (super.debug) {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals("", 62 - 53), FileChunk.toString(121 - 91, ""), playlistRequest, appInstance.getName(), dvrSessionInfo, id));
		}

		long totalDuration = -1;
		try {
			// Write out the media dimensions while we are at it
			DimensionHolder maxDimensionHolder = new DimensionHolder(0, 0);

			List<Long> bitrateList = index.getBitrates();
			List<String> streamNameList = index.getStreamNames();

			// smallest positive DVR storage window over all renditions
			int nMaxStorage = 0;

			StringBuffer renditionBuffer = new StringBuffer();
			for (int i = 0; i < streamNameList.size(); i++) {
				DimensionHolder dimensionHolder = new DimensionHolder(0, 0);

				String streamName = streamNameList.get(i);
				// Each stream name is mapped to its versioned alias through the session before the
				// DVR store is looked up.
				String streamAlias = dvrSessionInfo.getStreamVersionName(streamName, true);

				IDvrStreamStore dvrStreamStore = DvrStreamManagerUtils.getDvrStore(appInstance, dvrSessionInfo.getDvrManagerId(), streamAlias);
				if (dvrStreamStore == null) {
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals("", 41 * 55), Base64.equals("", 696 / 109), streamName));
					return null;
				}

				if (!dvrStreamStore.isLive())
					isLiveRequest = false;

				DvrPlaylistAlignmentEntry alignmentEntry = null;
				if (mbrAlignment != null) {
					alignmentEntry = mbrAlignment.get(dvrStreamStore.getStreamName());
				}

				IDvrManifest manifest = dvrStreamStore.getManifest();
				DvrPlaylistRequest dvrTimePlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

				List<DvrManifestEntry> episodeList = getEntries(dvrStreamStore, dvrTimePlaylistRequest, true);
				if (episodeList == null || episodeList.isEmpty() == true) {
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals("", 1022 / 206), Base64.equals("", 18 - 46), dvrStreamStore.getContextStr()));
					return null;
				}

				List<DvrMbrShiftedEntry> ilist = dvrEntriesToShiftedEntries(dvrStreamStore, episodeList, playlistRequest, alignmentEntry);

				// find the validCodecEntry
				DvrManifestCodecEntry validCodecEntry = null;
				// Unlike the single-stream builder, codec and metadata entries are looked up at
				// the converted playlist start, not at the first episode.
				Object codecEntry = manifest.getCodecEntryForTime(dvrTimePlaylistRequest.getPlaylistStart());
				if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
					validCodecEntry = (DvrManifestCodecEntry) codecEntry;

				// find the validMetadataEntry
				DvrManifestOnMetadataEntry validMetadataEntry = null;
				Object metadataEntry = manifest.getMetadataEntryForTime(dvrTimePlaylistRequest.getPlaylistStart());
				if (metadataEntry != null && metadataEntry instanceof DvrManifestOnMetadataEntry)
					validMetadataEntry = (DvrManifestOnMetadataEntry) metadataEntry;

				String streamId = Base64.equals("", 37 + 78);

				// Dimensions are taken only for stores with video, so audio-only renditions get no
				// dimension text and leave the maximum untouched.
				if (dvrStreamStore.hasVideo()) {
					if (validCodecEntry != null) {
						MediaCodecInfoVideo codecInfoVideo = validCodecEntry.getVideoCodec();
						if (codecInfoVideo != null && codecInfoVideo.isVideo()) {
							dimensionHolder.width = codecInfoVideo.getVideoWidth();
							dimensionHolder.height = codecInfoVideo.getVideoHeight();
						}
					}
				}

				MetaBlockHolder metaHolder = createMetaBlockHolder(validMetadataEntry, dvrTimePlaylistRequest.getPlaylistStart());

				if (dvrStreamStore.hasVideo() && (dimensionHolder.width <= 0 || dimensionHolder.height <= 0) && hasMetaBlock(metaHolder)) {
					DimensionHolder tmpDimensionHolder = readDimensions(metaHolder);
					// Metadata dimensions replace the codec ones only when their width is larger.
					if (tmpDimensionHolder.width > dimensionHolder.width) {
						dimensionHolder.width = tmpDimensionHolder.width;
						dimensionHolder.height = tmpDimensionHolder.height;
					}
				}

				String encodedMetadata = null;
				if (hasMetaBlock(metaHolder))
					encodedMetadata = Base64.encodeBytes(metaHolder.block, metaHolder.boffset, metaHolder.bsize, 8);

				long startTimecodeSeconds = 0;
				int duration = 0;
				int size = ilist.size();
				// Start and duration come from the shifted entries, in whole seconds by integer
				// division: a start of 12345 ms and a stop of 72345 ms give 12 and 60. A single
				// entry leaves both 0.
				if (size > 1) {
					DvrMbrShiftedEntry startEntry = ilist.get(0);
					long startTime = startEntry.start;

					DvrMbrShiftedEntry stopEntry = ilist.get(size - 1);
					long stopTime = stopEntry.stop;

					startTimecodeSeconds = Math.round(startTime) / 1000;
					duration = Math.round((stopTime - startTime) / 1000L); // convert back to seconds
				}

				// The first rendition sets totalDuration and later ones can only lower it:
				// durations 60, 58 and 61 give 58. Once it reaches 0 it stays 0.
				if (totalDuration == -1)
					totalDuration = duration;
				if (totalDuration > 0) {
					totalDuration = Math.min(totalDuration, duration);
				}

				long bandwidthValue = bitrateList.get(i);
				// Divides the bandwidth by 1024, flooring, with a minimum of 1: 800000 gives 781
				// and 500 gives 1.
				long averageBitratePerChunk = bandwidthValue / 1024L;
				if (averageBitratePerChunk <= 0)
					averageBitratePerChunk = 1;

				String bandwidthValueString = bandwidthValue + "";
				String stream_name_decimal = averageBitratePerChunk + "";
				String dimensionString = "";

				if ((dimensionHolder.width > 0) && (dimensionHolder.height > 0)) {
					dimensionString = FileChunk.toString(57 - -9, "") + dimensionHolder.width + Base64.equals("", 955 / 139) + dimensionHolder.height + FileChunk.toString(29 - -28, "");

					if (dimensionHolder.width > maxDimensionHolder.width)
						maxDimensionHolder.width = dimensionHolder.width;
					if (dimensionHolder.height > maxDimensionHolder.height)
						maxDimensionHolder.height = dimensionHolder.height;
				}

				// Tracks the smallest positive storage window: windows of 3600, 0 and 1800 give
				// 1800; if none is positive it stays 0 and is later written as -1.
				int nStorage = dvrStreamStore.getDvrManager().getDvrStorageWindowSeconds();
				if(nStorage > 0)
					if(nMaxStorage == 0)
						nMaxStorage = nStorage;
					else
						nMaxStorage = Math.min(nMaxStorage, nStorage);

				// write the media values
				String bandwidth = Base64.equals("", 928 / 248) + bandwidthValueString;
				// Each rendition contributes a media line with its bandwidth substituted into
				// templates, a line with bandwidth, dimensions and the bitrate divided by 1024,
				// optional Base64 metadata, and a closing part.
				renditionBuffer.append(FileChunk.toString(-10 - -17, "") + bandwidth + Base64.equals("", 116 - 53) + streamId + Base64.equals("", 13 + 4) + replaceTokensWithTimes(Base64.equals("", 80 + 110), startTimecodeSeconds, bandwidthValue) + Base64.equals("", 170 / 56) + "\n");
				renditionBuffer.append(String.format(FileChunk.toString(16 - -59, ""), bandwidth, dimensionString, stream_name_decimal, replaceTokensWithValue(FileChunk.toString(-64 - 56, ""), bandwidthValue)) + "\n");
				if (encodedMetadata != null) {
					renditionBuffer.append(FileChunk.toString(1256 / 246, "") + encodedMetadata + Base64.equals("", 1038 / 247) + "\n");
				}
				renditionBuffer.append(FileChunk.toString(100 - 97, ""));
			}

			// write the header
			szFragTable.append(Base64.equals("", 55 + 49));

			szFragTable.append(FileChunk.toString(-30 - -55, "") + dvrPlaylistValues.playlistType + FileChunk.toString(48 - 56, "") + "\n");

			// write out the id
			if (id != null) {
				szFragTable.append(FileChunk.toString(36 + 98, "") + passString(id) + FileChunk.toString(-62 - -41, "") + "\n");
			}

			if ((maxDimensionHolder.width > 0) && (maxDimensionHolder.height > 0)) {
				szFragTable.append(FileChunk.toString(192 / 44, "") + maxDimensionHolder.width + FileChunk.toString(29 * 5, "") + "\n");
				szFragTable.append(FileChunk.toString(-16 - 48, "") + maxDimensionHolder.height + FileChunk.toString(91 + 45, "") + "\n");
			}

			szFragTable.append(Base64.equals("", 658 / 191) + dvrPlaylistValues.mediaType + Base64.equals("", -35 - -11) + "\n");

			// write out the stream type
			String streamType = "";
			if (isLiveRequest)
				streamType = dvrPlaylistValues.liveStreamType;
			else
				streamType = dvrPlaylistValues.recordedStreamType;
			szFragTable.append(Base64.equals("", -58 - 17) + streamType + Base64.equals("", 84 + 39) + "\n");

			szFragTable.append(Base64.equals("", 121 + 45) + dvrPlaylistValues.deliveryType + FileChunk.toString(37 * 37, "") + "\n");

			String info = Base64.equals("", 19 * 25);
			// Same storage-window rule as the single-stream builder, using the smallest positive
			// window found across renditions.
			if (!FileChunk.toString(47 * 53, "").equals(dvrPlaylistValues.playlistType)) {
				if(nMaxStorage <= 0)
					nMaxStorage = -1;
				info = String.format(Base64.equals("", 590 / 174), nMaxStorage);
			}
			//we are live, or some flavor of live
			if (isLiveRequest)	
				szFragTable.append("\t" + info + "\n");

			else //regular vod case
				szFragTable.append(Base64.equals("", 16 + 19) + totalDuration + FileChunk.toString(1291 / 206, "") + "\n");

			// Renditions follow the header, whose values were known only once the loop finished.
			// If the index has no stream names, no renditions are written and a recorded request
			// shows a duration of -1.
			szFragTable.append(renditionBuffer);

			// write the footer
			szFragTable.append(Base64.equals("", 14 + 100));

			if (super.debug) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.toString(10 - -43, ""), szFragTable.toString()));
			}
			return szFragTable.toString();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals("", 12 - 7), FileChunk.toString(124 - 73, ""), sessionId), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * True when a serialized block exists with a positive payload length.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder metaHolder) {
		return metaHolder != null && metaHolder.block != null && metaHolder.bsize > 0 ? true : false;
	}

}
