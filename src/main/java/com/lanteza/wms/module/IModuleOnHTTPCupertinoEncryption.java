/*
 * Callback contract a module implements to handle Cupertino stream encryption keys: answering a
 * key request over HTTP, supplying key data for a response, creating keys for VOD sessions or for
 * named live keys, and adjusting the encryption info for each chunk. VOD callbacks are keyed by
 * the HTTP session and index, and live ones by application instance or packetizer plus key name.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IModuleOnHTTPCupertinoEncryption {
	/**
	 * Values passed as the mode argument of the two chunk callbacks; no zero value is defined.
	 */
	public final static int KEYDATA_MODE_INIT = 1;
	public final static int KEYDATA_MODE_PLAYLIST = 2;
	public final static int KEYDATA_MODE_ENCRYPT = 3;

	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req,
			IHTTPResponse resp);

	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req,
			IHTTPResponse resp, byte[] keyData);

	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] keyData);

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession,
			IHTTPStreamerCupertinoIndex index, CupertinoEncInfo currentEnc, long chunkId,
			int mode);

	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String keyName,
			byte[] keyData);

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer streamPacketizer, String keyName,
			CupertinoEncInfo currentEnc, long chunkId, int mode);
}
