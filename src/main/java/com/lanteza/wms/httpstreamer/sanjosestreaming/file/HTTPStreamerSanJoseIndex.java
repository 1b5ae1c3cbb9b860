/*
 * Builds and serves the index for one requested stream: a single item for a plain file, or one
 * item per qualifying rendition when the stream is a media list. After init fills the items,
 * indexFile, open and close pass through to every item, and each failure is logged without
 * stopping the loop. getABSTData serializes one item's chunk timing into a nested binary box, and
 * getPlaylistStr gathers item sizes, durations and bitrates and embeds those boxes as encoded text
 * in the playlist it returns. getABSTData and getChunk pick their item by position when only one
 * exists, and otherwise by key from the items map.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Filled only by indexPlaylist and keyed by the rendition's total bitrate as a decimal string.
	 * Two renditions with the same bitrate keep only the later one here, while order keeps both.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem>		items							= new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Every item in the order it was added, for both plain files and playlists. Iteration over it
	 * sets the playlist entry numbers and the order in which items are opened, indexed and closed.
	 */
	protected List<HTTPStreamerSanJoseIndexItem>			order							= new ArrayList<HTTPStreamerSanJoseIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpStreamerSession, String requestStr, String streamName, String streamExt, long playStart, long playDuration)
	{
		// The base init runs first because appInstance, streamName, streamExt and the play window
		// read below are used after it.
		super.init(appCtx, httpStreamerSession, requestStr, streamName, streamExt, playStart, playDuration);

		MediaStreamMap streams = appInstance.getStreams();
		// A disconnected stream is created and named from the extension and stream name, so the
		// index has a stream object even when no live stream is attached.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamExt, null, streamName, null, 0.0, -1.0, 1);

		// content type 2 is a media list (playlist)
		if (appInstance.getMediaReaderContentType(streamName) == 2)
		{
			indexPlaylist();
		}
		else
		{
			// A plain file gets exactly one item and is never put into the items map. Key lookups
			// therefore reach it only through the single-item branch of getABSTData and getChunk.
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			item.setStreamName(streamName + "" + streamExt);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			synchronized(items)
			{
				order.add(item);
			}
		}
	}

	/**
	 * Returns names exactly as stored, one per item, including duplicates and names that
	 * getStreamNames would drop.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			list.add(item.getStreamName());
		}
		return list;
	}

	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			// adjustStreamName comes from the base class; a null result leaves that item out, so
			// this list can be shorter than order.
			String name = adjustStreamName(item.getStreamName());
			if (name != null)
				list.add(name);
		}
		return list;
	}

	/**
	 * Plain-file items never have setBitrate called here, so their entry holds whatever getBitrate
	 * returns without it.
	 */
	public List<Long> getBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			list.add(new Long(item.getBitrate()));
		}
		return list;
	}

	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamFileName = null;
		// The lookup works only for playlist renditions, because only indexPlaylist fills the map.
		// An unknown key, or any key when a plain file is indexed, gives null.
		HTTPStreamerSanJoseIndexItem item = items.get(bitrateStr);
		if (item != null)
			streamFileName = adjustStreamName(item.getStreamName());
		return streamFileName;
	}

	public void indexPlaylist()
	{
		// This context string is used only in the log messages below.
		String ctxStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.equals("", 45 * 47) + ctxStr + FileChunk.toString(9 * 17, ""));
			}
			else
			{
				// Only the first segment of the media list is indexed, and any later segments are
				// ignored.
				MediaListSegment segment = mediaList.getFirstSegment();
				if (segment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.equals("", 35 * 35) + ctxStr + FileChunk.toString(101 - 34, ""));
				}
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
					int renditionsCnt = renditions.size();
					if (renditionsCnt <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.equals("", 824 / 206) + ctxStr + FileChunk.toString(33 * 41, ""));
					}
					else
					{
						Iterator<MediaListRendition> i = renditions.iterator();
						while (i.hasNext())
						{
							MediaListRendition rendition = i.next();
							// A rendition becomes an item only if its type is 9 and it is not
							// audio-only. If every rendition fails this test, order stays empty
							// and no warning is logged.
							if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
							{
								String indexStreamName = rendition.getName();
								long bitrate = rendition.getBitrateTotal();
								HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
								item.setStreamName(indexStreamName);
								item.setBitrate(bitrate);
								// Playlist items are flagged to resolve play aliases, which
								// plain-file items are not. All items share the index's play start
								// and duration.
								item.setResolvePlayAlias(true);
								item.setPlayStart(getPlayStart());
								item.setPlayDuration(getPlayDuration());
								synchronized(items)
								{
									items.put(bitrate + "", item);
									order.add(item);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception while parsing or walking the list is logged with the context string.
			// Items already added before the failure stay in place.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.toString(266 / 43, "") + ctxStr + FileChunk.toString(43 - -10, "") + e.toString());
		}
	}

	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			String streamName = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.indexFile(httpStreamerSession);
			}
			catch (Exception e)
			{
				// A failure on one item is logged with its application-qualified name, and the
				// remaining items are still indexed.
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.equals("", 12 + 43) + streamName + Base64.equals("", 34 + 74) + e.toString());
			}
		}
	}

	public void close()
	{
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			String streamName = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch (Exception e)
			{
				// As with indexFile, an exception while closing one item is logged and the loop
				// goes on to close the rest.
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.equals("", 61 * 11) + streamName + Base64.equals("", 29 - 47) + e.toString());
			}
		}
	}

	public void open()
	{
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			String streamName = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch (Exception e)
			{
				// Each item is opened in list order, and a failure is logged without aborting the
				// others.
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.toString(58 - -63, "") + streamName + FileChunk.toString(762 / 141, "") + e.toString());
			}
		}
	}

	public byte[] getABSTData(String key)
	{
		init();

		byte[] abstData = null;

		HTTPStreamerSanJoseIndexItem indexItem = null;
		// When there is exactly one item the key is ignored. With several, the key must match a
		// bitrate string, and with none the method returns null.
		if (order.size() == 1)
			indexItem = order.get(0);
		else if (key != null && order.size() > 1)
			indexItem = items.get(key);

		if (indexItem != null)
			abstData = getABSTData(indexItem);

		return abstData;
	}

	/**
	 * Serializes one item's chunk table into an outer box that holds two inner boxes: a segment
	 * table and a fragment run table. It returns null if the item is null, has no chunks, or if
	 * writing fails.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem indexItem)
	{
		init();
		
		byte[] abstData = null;
		SanJoseRandomAccessBuffer buf = null;
		int m3uRendLen = 0;

		try
		{
			if (indexItem != null)
			{
				// With zero chunks no box is built and null is returned, which getPlaylistStr then
				// treats as having no table for that item.
				int chunkCount = indexItem.getIndexCount();
				if (chunkCount > 0)
				{
					String urn = "";
					String timebase = "";
					String profileVersion = "";
					String serverBaseUrl = "";
					String movieId = "";
					String trackFragmentPeriodicFragmentsType = "";
					// The size sum below covers only the fixed fields and strings. The per-chunk
					// fragment entries are added when the buffer is allocated.
					int entryCount = chunkCount;

					// outer box
					m3uRendLen += 8; // box length and type
					m3uRendLen += 4; // version & flags
					m3uRendLen += 4; // version
					m3uRendLen += 1; // isLive/isUpdate flags
					m3uRendLen += 4; // timeScale
					m3uRendLen += 8; // duration
					m3uRendLen += 8; // fragmentDuration
					m3uRendLen += SanJoseUtilities.getABSTStringLength(urn); // urn
					m3uRendLen += 1;
					m3uRendLen += 1;
					m3uRendLen += 1;
					m3uRendLen += SanJoseUtilities.getABSTStringLength(timebase);
					m3uRendLen += SanJoseUtilities.getABSTStringLength(profileVersion);
					m3uRendLen += SanJoseUtilities.getABSTStringLength(serverBaseUrl);
					m3uRendLen += 1;

					// first inner box
					m3uRendLen += 8; // box length and type
					m3uRendLen += 4; // version & flags
					m3uRendLen += 1;
					m3uRendLen += SanJoseUtilities.getABSTStringLength(movieId);
					m3uRendLen += 4; // entry count
					m3uRendLen += 8; // one entry
					m3uRendLen += 1;

					// second inner box
					m3uRendLen += 8; // box length and type
					m3uRendLen += 4; // version & flags
					m3uRendLen += 4; // time scale
					m3uRendLen += 1;
					m3uRendLen += SanJoseUtilities.getABSTStringLength(trackFragmentPeriodicFragmentsType);
					m3uRendLen += 4; // entry count

					// Each fragment entry takes 4 bytes of number, 8 of start time and 4 of
					// duration, which is 16 bytes. For example, 10 chunks add 160 bytes on top of
					// m3uRendLen.
					buf = new SanJoseRandomAccessBuffer(m3uRendLen + (16 * entryCount)); // 16 bytes per chunk entry

					byte[] b4 = new byte[4];
					byte[] b8 = new byte[8];

					// The position is saved before the zero length placeholder is written, so the
					// real outer size can be stored there once all inner boxes are done.
					long m3uRendPos = buf.getFilePointer();
					buf.write(b4); // len (updated later)
					buf.write(Base64.equals("", 11 * 51).getBytes());

					// fullbox
					BufferUtils.longToByteArray(0x01, b4, 0, 1);
					buf.write(b4, 0, 1);
					BufferUtils.longToByteArray(0x00, b4, 0, 3);
					buf.write(b4, 0, 3);

					// version
					BufferUtils.intToByteArray(1, b4, 0, 4);
					buf.write(b4);

					int isLive = 0;
					int isUpdate = 0;
					// Bit 5 marks an update and bit 0 marks live. With both locals at 0 the byte
					// is always 0, and it would become 33 if both were set.
					BufferUtils.intToByteArray((0 << 6) + (isUpdate != 0 ? 32 : 0) + (isLive != 0 ? 1 : 0), b4, 0, 1);
					buf.write(b4, 0, 1);

					// time scale
					BufferUtils.longToByteArray(1000, b8, 0, 4);
					buf.write(b8, 0, 4);

					// duration
					BufferUtils.longToByteArray(indexItem.getIndexItem(chunkCount - 1).getStopTimecode(), b8, 0, 8);
					buf.write(b8);
					// fragment duration
					BufferUtils.longToByteArray(0L, b8, 0, 8);
					buf.write(b8);

					// urn
					buf.write(urn.getBytes());
					buf.write(0);
					buf.write(0x01);
					buf.write(0x00);
					buf.write(0x01);
					buf.write(timebase.getBytes());
					buf.write(0);
					buf.write(profileVersion.getBytes());
					buf.write(0);
					buf.write(serverBaseUrl.getBytes());
					buf.write(0);
					buf.write(1);

					// The segment table starts here, and its size is back-filled through this
					// saved position once its entry is written.
					long serverEntryStart = buf.getFilePointer();
					buf.write(b4); // len (updated later)
					buf.write(Base64.equals("", 659 / 164).getBytes());

					// full box
					// version
					BufferUtils.longToByteArray(0x01, b4, 0, 1);
					buf.write(b4, 0, 1);
					// flags
					BufferUtils.longToByteArray(0x00, b4, 0, 3);
					buf.write(b4, 0, 3);

					buf.write(0x01);
					buf.write(movieId.getBytes());
					buf.write(0x00);
					BufferUtils.longToByteArray(1, b4, 0, 4);
					buf.write(b4);

					int startNumber = 1;
					// The loop runs once and writes a single entry: start number 1 and an entry
					// count equal to chunkCount.
					for (int i = 0; i < 1; i++)
					{

						// startNumber
						BufferUtils.longToByteArray(startNumber, b4, 0, 4);
						buf.write(b4);

						// entry count
						BufferUtils.longToByteArray(chunkCount, b4, 0, 4);
						buf.write(b4);

						startNumber++;
					}

					// rewrite size of this block
					buf.writeAtomSize(serverEntryStart);

					// The segment table is closed and sized before the fragment run table begins,
					// because writeAtomSize is tied to the saved start position.
					buf.write(1);

					// The fragment run table starts here, with the same placeholder-then-back-fill
					// pattern for its length.
					long fragmentRunStart = buf.getFilePointer();
					buf.write(b4); // len (updated later)
					buf.write(FileChunk.toString(3 * 31, "").getBytes());

					// fullbox
					BufferUtils.longToByteArray(0x01, b4, 0, 1);
					buf.write(b4, 0, 1);

					BufferUtils.longToByteArray(0x00, b4, 0, 3);
					buf.write(b4, 0, 3);

					// time scale
					BufferUtils.longToByteArray(1000, b4, 0, 4);
					buf.write(b4);


					buf.write(1);
					buf.write(trackFragmentPeriodicFragmentsType.getBytes());
					buf.write(0x00);

					BufferUtils.longToByteArray(entryCount, b4, 0, 4);
					buf.write(b4);

					// Fragments are numbered from 1. For example, a first chunk spanning 0 to
					// 10000 is written as number 1, start 0 and duration 10000.
					for (int i = 0; i < chunkCount; i++)
					{
						int chunkNum = (i + 1);
						IHTTPStreamerSanJoseIndexItem indexItemIndexItem = indexItem.getIndexItem(i);
						long startTimecode = indexItemIndexItem.getStartTimecode();
						// The duration is stored in only 4 bytes, while the start timecode uses 8.
						long duration = indexItemIndexItem.getStopTimecode() - indexItemIndexItem.getStartTimecode();
						BufferUtils.longToByteArray(chunkNum, b4, 0, 4);
						buf.write(b4);

						BufferUtils.longToByteArray(startTimecode, b8, 0, 8);
						buf.write(b8);

						BufferUtils.longToByteArray(duration, b4, 0, 4);
						buf.write(b4);
					}

					// The inner box is sized first and the outer box last, so the outer length
					// counts everything already written.
					buf.writeAtomSize(fragmentRunStart);
					buf.writeAtomSize(m3uRendPos);

					buf.close();

					// The buffer is closed before being copied out to a byte array. If an
					// exception happens earlier, abstData stays null.
					abstData = buf.toArray();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(126 - 74, "") + e.toString());
			e.printStackTrace();
		}

		return abstData;
	}

	/**
	 * Builds the playlist text in two passes: the first collects the largest frame size, a
	 * duration and a MIME type over all items, and the second writes one entry per item, with its
	 * embedded table where one exists. If an exception occurs, the text built so far is returned.
	 */
	public String getPlaylistStr()
	{
		init();
		StringBuffer m3u8 = new StringBuffer();
		int maxVideoWidth = -1;
		int maxVideoHeight = -1;
		long maxDuration = -1;
		String mimeType = null;

		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			int videoWidth = item.getWidth();
			int videoHeight = item.getHeight();
			if (videoHeight > 0 && videoWidth > 0)
			{
				// track the largest video dimensions
				if (videoWidth > maxVideoWidth && videoHeight > maxVideoHeight)
				{
					// Both dimensions must beat the current maximum. For example, with 1280x720
					// first, a later 960x1080 is not taken because its width is smaller.
					maxVideoWidth = videoWidth;
					maxVideoHeight = videoHeight;
				}
			}
			// The duration comes from the first item that reports a non-negative trimmed duration.
			// Later items do not change it.
			if (maxDuration < 0)
			{
				maxDuration = item.getTrimmedDuration();
			}
			if (mimeType == null)
				mimeType = item.getMimeType();
		}

		try
		{
			m3u8.append(FileChunk.toString(27 * 29, ""));

			m3u8.append(FileChunk.toString(-48 - -43, ""));
			// Header lines are added only for values that are present: a stream name, a positive
			// width and height, a positive duration and a non-null MIME type.
			if (streamName != null)
				m3u8.append(FileChunk.toString(24 - 33, "") + xmlCleanStr(streamName) + FileChunk.toString(43 * 35, "") + "\n");
			if (maxVideoWidth > 0 && maxVideoHeight > 0)
			{
				m3u8.append(FileChunk.toString(93 + 115, "") + maxVideoWidth + Base64.equals("", -27 - 61) + "\n");
				m3u8.append(Base64.equals("", -23 - -7) + maxVideoHeight + FileChunk.toString(69 + 28, "") + "\n");
			}
			if (maxDuration > 0)
			{
				// The division by 1000.0 turns milliseconds into seconds, so 95500 becomes 95.5.
				m3u8.append(FileChunk.toString(5 + 86, "") + maxDuration / 1000.0 + Base64.equals("", 59 - 19) + "\n");
			}
			if (mimeType != null)
			{
				m3u8.append(FileChunk.toString(9 - -42, "") + mimeType + FileChunk.toString(62 - 39, "") + "\n");
			}
			m3u8.append(FileChunk.toString(580 / 130, ""));
			m3u8.append(Base64.equals("", 74 - 43));

			// loop through media items
			Iterator<HTTPStreamerSanJoseIndexItem> i = order.iterator();
			int n = 1;
			Map<String, ABSTCacheItem> abstCache = new HashMap<String, ABSTCacheItem>();
			// Table indices handed out by the cache start at 1 and rise by one for each distinct
			// table.
			int abstCounter = 1;
			while (i.hasNext())
			{
				HTTPStreamerSanJoseIndexItem item = i.next();
				// A default of 125000 is used when neither a set bitrate nor a calculated bitrate
				// is positive.
				long bitrate = 125000L;
				if (item.getBitrate() > 0)
					bitrate = item.getBitrate();
				else if (item.getCalculatedBitrate() > 0)
					bitrate = item.getCalculatedBitrate();

				// The bitrate is divided by 1024 and clamped to at least 1. For example, 125000
				// gives 122, and 500 would give 0 and is raised to 1.
				long kbitrate = bitrate / 1024;
				if (kbitrate <= 0)
					kbitrate = 1;
				String bitrateStr = bitrate + "";
				String kbitrateStr = kbitrate + "";

				// The table is rebuilt for each item, and a null result leaves abstTableIndex at 0
				// so that no table line is written for that item.
				byte[] abstData = getABSTData(item);

				String abstPrefix = FileChunk.toString(938 / 225, "");
				int abstTableIndex = 0;
				if (abstData != null)
				{
					// With several items, identical tables are matched by their CRC32 value. Only
					// the first item with a given table appends it, and later matching items reuse
					// its index.
					if (order.size() > 1)
					{
						// reuse an identical abst table across items
						Checksum checksum = new CRC32();
						checksum.update(abstData, 0, abstData.length);
						long cksum = checksum.getValue();

						ABSTCacheItem abstCacheItem = abstCache.get(abstPrefix + "" + cksum);
						if (abstCacheItem == null)
						{
							abstCacheItem = new ABSTCacheItem(abstCounter, Base64.encodeBytes(abstData, 8));
							abstCounter++;
							abstCache.put(abstPrefix + "" + cksum, abstCacheItem);
							m3u8.append(FileChunk.toString(-15 - 19, "") + abstPrefix + FileChunk.toString(406 / 103, "") + abstCacheItem.index + Base64.equals("", -45 - 32) + abstCacheItem.f4iStr + Base64.equals("", -19 - -54) + "\n");
						}
						abstTableIndex = abstCacheItem.index;
					}
					else
					{
						// A single item always uses table index 1 and writes its table directly,
						// without checking the cache.
						abstTableIndex = 1;
						m3u8.append(Base64.equals("", 770 / 142) + abstPrefix + FileChunk.toString(29 * 39, "") + abstTableIndex + Base64.equals("", 67 - 14) + Base64.encodeBytes(abstData, 8) + FileChunk.toString(-62 - 34, "") + "\n");
					}

				}

				// resolution field
				int videoWidth = item.getWidth();
				int videoHeight = item.getHeight();
				String resStr = "";
				// The resolution text is added only when both dimensions are positive, and is
				// otherwise left empty.
				if (videoWidth > 0 && videoHeight > 0)
				{
					resStr = Base64.equals("", 102 + 37) + videoWidth + Base64.equals("", 95 - 21) + videoHeight + Base64.equals("", 373 / 111);
				}

				// playstart/playduration
				String startDuration = FileChunk.toString(47 * 9, "");
				// The template's play-start and play-duration placeholders are filled only when
				// those values are positive, and are otherwise removed. The bitrate placeholder is
				// filled afterwards.
				if (playStart > 0)
				{
					startDuration = startDuration.replace(Base64.equals("", -30 - 40), FileChunk.toString(40 - 36, "") + playStart);
				}
				else
				{
					startDuration = startDuration.replace(FileChunk.toString(39 * 63, ""), "");
				}
				if (playDuration > 0)
				{
					startDuration = startDuration.replace(FileChunk.toString(31 * 49, ""), Base64.equals("", 75 + 87) + playDuration);
				}
				else
				{
					startDuration = startDuration.replace(Base64.equals("", 43 * 31), "");
				}

				// append entry for this item
				String streamInfoTagEntry = startDuration.replace(FileChunk.toString(17 * 49, ""), bitrateStr);
				// Each entry carries its running number n, starting at 1, along with the table
				// index, resolution, rounded bitrate and filled template.
				m3u8.append(Base64.equals("", -64 - -30) + n + Base64.equals("", 843 / 207) + abstTableIndex + Base64.equals("", 7 * 45) + resStr + FileChunk.toString(85 + 125, "") + kbitrateStr + Base64.equals("", 9 * 7) + streamInfoTagEntry + Base64.equals("", 1611 / 231) + "\n");

				// The item's metadata is appended as its own line only when it is non-null.
				String tracks = item.getMetaData();
				if (tracks != null)
				{
					m3u8.append(FileChunk.toString(17 * 25, "") + tracks + Base64.equals("", 126 + 43) + "\n");
				}

				m3u8.append(Base64.equals("", 118 - 113));
				n++;
			}
			// The closing text is appended only if no exception occurred during the loop.
			m3u8.append(FileChunk.toString(18 - -30, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.equals("", 87 - 24) + e.toString());
		}

		return m3u8.toString();
	}

	/**
	 * Selects the item the same way getABSTData does and asks it for the chunk at the given
	 * offset. It returns null when no item matches.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int chunkId, long offset)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		// A chunkId of zero or below gives no key, so only the single-item branch can then find an
		// item.
		String key = chunkId > 0 ? chunkId + "" : null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		if (order.size() == 1)
			indexItem = order.get(0);
		else if (key != null && order.size() > 1)
			indexItem = items.get(key);

		if (indexItem != null)
			chunk = indexItem.getChunk(offset);

		return chunk;
	}
}
