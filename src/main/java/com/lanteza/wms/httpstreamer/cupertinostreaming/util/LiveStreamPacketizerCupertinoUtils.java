/*
 * Helpers for the live chunk packetizer, with no shared state beyond two property-name constants.
 * They turn chunk file names into chunk numbers, stream modes into file extensions, codec info
 * into playlist codec and resolution strings, and milliseconds into whole seconds. getEncInfo
 * reads a stream's key file into a CupertinoEncInfo, which encryptChunk then uses to replace a
 * chunk's blocks with encrypted ones.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Property names that getEncInfo looks up in the parsed key file map; both are built by
	 * FileChunk.toString when the class loads.
	 */
	public static final String KEYPROP_KEY = FileChunk.toString(37 * 11, "");
	public static final String KEYPROP_URL = FileChunk.toString(41 * 13, "");

	/**
	 * The chunk number in a chunk file name: the last run of digits before the extension, -1 if there is none.
	 */
	public static int chunkFilenameToIndex(String chunkFilename)
	{
		if (chunkFilename == null)
			return -1;

		String name = chunkFilename;
		// The query is cut off before the path and extension, so a '/' or '.' inside it cannot
		// mislead the later steps: "a/b/media_12.ts?x=3" becomes "a/b/media_12.ts", then
		// "media_12.ts", then "media_12".
		int idx = name.indexOf('?');
		if (idx >= 0)
			name = name.substring(0, idx);
		idx = name.lastIndexOf('/');
		if (idx >= 0)
			name = name.substring(idx + 1);
		idx = name.lastIndexOf('.');
		if (idx >= 0)
			name = name.substring(0, idx);

		int end = name.length();
		// Trailing non-digits are skipped first, then the digit run is walked back: in "seg7a",
		// end stops after '7' and start lands on it, giving 7.
		while (end > 0 && !Character.isDigit(name.charAt(end - 1)))
			end--;
		int start = end;
		while (start > 0 && Character.isDigit(name.charAt(start - 1)))
			start--;
		if (start == end)
			return -1;

		// A digit run too long for an int makes parseInt throw, and that case also yields -1.
		try
		{
			return Integer.parseInt(name.substring(start, end));
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	public static String streamModeToFileExtension(int streamMode)
	{
		// Only the MP3 and AAC modes have their own extension; every other mode falls through to
		// "ts".
		switch (streamMode)
		{
			case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
				return "mp3";
			case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
				return "aac";
			default:
				return "ts";
		}
	}

	/**
	 * A duration in whole seconds (rounded) as playlists give it.
	 */
	public static long millisToSecondsDuration(long millis)
	{
		// Dividing by 1000.0 keeps the fraction so the result rounds instead of truncating: 2500
		// ms gives 3 and 2499 ms gives 2.
		return Math.round(millis / 1000.0);
	}

	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio)
	{
		return codecInfoAudio == null ? null : codecInfoAudio.toCodecsStr();
	}

	/**
	 * @param forceH264BaselineProfile give the codec as H.264 baseline profile (as the packetizer rewrites it)
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, boolean forceH264BaselineProfile)
	{
		if (codecInfoVideo == null)
			return null;

		MediaCodecInfoVideo info = codecInfoVideo;
		// The profile is changed only when the codec id is 7, and then on a fresh object filled by
		// deepCopy, so the caller's info is never modified.
		if (forceH264BaselineProfile && codecInfoVideo.getCodecId() == 7)
		{
			info = new MediaCodecInfoVideo();
			info.deepCopy(codecInfoVideo);
			info.setVideoProfile(66);
		}
		return info.toCodecsStr();
	}

	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo codecInfoVideo)
	{
		// A zero or negative width or height yields null rather than a string such as "0x0"; 1280
		// by 720 gives "1280x720".
		if (codecInfoVideo == null || codecInfoVideo.getVideoWidth() <= 0 || codecInfoVideo.getVideoHeight() <= 0)
			return null;
		return codecInfoVideo.getVideoWidth() + "x" + codecInfoVideo.getVideoHeight();
	}

	/**
	 * Encrypts a whole chunk (AES-128 CBC, the chunk number as IV) in place of its blocks.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{
		if (chunk == null || encInfo == null || encInfo.getEncKeyBytes() == null)
			return;

		CupertinoEncryptor encryptor = new CupertinoEncryptor();
		// Each chunk gets a new encryptor started from its own chunk index, so no cipher state
		// carries over between chunks.
		encryptor.init(encInfo, chunk.getChunkIndex());

		List<LiveStreamingCupertinoBlock> blocks = chunk.getBlockList();
		List<LiveStreamingCupertinoBlock> encryptedBlocks = new ArrayList<LiveStreamingCupertinoBlock>();
		for (int i = 0; i < blocks.size(); i++)
		{
			LiveStreamingCupertinoBlock block = blocks.get(i);
			// Blocks are passed in list order, and the last-block flag is set only on the final
			// one. With an empty block list the loop does nothing and the chunk gets an empty
			// list.
			byte[] encrypted = encryptor.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), i == blocks.size() - 1);
			if (encrypted == null)
			{
				// the cipher could not be had: the chunk stays as it is
				encryptor.close();
				return;
			}
			if (encrypted.length > 0)
				encryptedBlocks.add(new LiveStreamingCupertinoBlock(encrypted, 0, encrypted.length));
		}
		encryptor.close();
		// The chunk's list is replaced only after every block has been processed, so a null result
		// part way through leaves the original blocks in place.
		chunk.setBlockList(encryptedBlocks);
	}

	/**
	 * The key of a stream from its key file in the application instance's key folder, null if it has none.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		// appInstance is dereferenced before any check, so it must not be null.
		String keyPath = appInstance.getStreamKeyPath();
		if (keyPath == null || streamName == null)
			return null;

		// The key file sits in the key folder and is named by the stream name plus the key file
		// extension; a missing file or a directory there returns null.
		File keyFile = new File(keyPath, streamName + HTTPStreamerUtils.KEYFILEEXTENSION);
		if (!keyFile.isFile())
			return null;

		Map<String, String> keyMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
		byte[] keyBytes = HTTPStreamerUtils.keyFileStrToBytes(keyMap.get(KEYPROP_KEY));
		String keyUrl = keyMap.get(KEYPROP_URL);
		// Either a key string that does not convert to bytes or a missing URL means the stream has
		// no usable key.
		if (keyBytes == null || keyUrl == null)
			return null;

		return new CupertinoEncInfo(BufferUtils.encodeHexString(keyBytes), keyBytes, keyUrl);
	}
}
