package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * The names looked up in a parsed key file for the key and for its URL.
	 */
	public static final String KEYPROP_KEY = FileChunk.toString(43 * 11, "");
	public static final String KEYPROP_URL = FileChunk.toString(47 * 13, "");

	/**
	 * The fragment number in a fragment name (the last number in it), -1 if there is none.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		// Delegates so both packetizers read fragment numbers from names by one rule.
		return LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
	}

	/**
	 * The key of a stream from its key file in the application instance's key folder, null if it has none.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String keyPath = appInstance.getStreamKeyPath();
		// Null without a key path or stream name, without a file streamName + KEYFILEEXTENSION, or
		// if the key entry gives no bytes.
		if (keyPath == null || streamName == null)
			return null;

		File keyFile = new File(keyPath, streamName + HTTPStreamerUtils.KEYFILEEXTENSION);
		if (!keyFile.isFile())
			return null;

		Map<String, String> keyMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
		byte[] keyBytes = HTTPStreamerUtils.keyFileStrToBytes(keyMap.get(KEYPROP_KEY));
		if (keyBytes == null)
			return null;

		// The hex string is made from the bytes, so both match here. The URL is null if the file
		// has no such entry.
		return new SanJoseEncInfo(BufferUtils.encodeHexString(keyBytes), keyBytes, keyMap.get(KEYPROP_URL));
	}
}
