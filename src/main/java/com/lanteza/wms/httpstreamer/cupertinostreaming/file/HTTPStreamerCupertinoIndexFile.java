/*
 * Serves a single stored media file as indexed chunks for segmented HTTP delivery. init() creates
 * a disconnected stream and reads the encryption settings. open() uses that stream to pick a media
 * reader by extension. indexFile() has the reader build the item list and then attaches encryption
 * info to every item. fillChunk() later has the reader fill each requested chunk, framed by the
 * ID3 header and footer for the rendition type, and encrypts the chunk when its item carries
 * encryption info.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase {
	
	/**
	 * Stays null if no reader was opened or the factory's reader does not implement
	 * IMediaReaderCupertino; indexFile and fillChunk then skip the reader step.
	 */
	private IMediaReaderCupertino mediaReader = null;
	private String encUrlPrefix = null;
	private String encKeyName = null;
	
	/**
	 * One header and one footer frame set for normal renditions and another pair for audio-only
	 * ones; fillChunk passes them to the reader and getID3Bitrate sizes them.
	 */
	private com.lanteza.wms.media.mp3.model.idtags.ID3Frames id3Header = new com.lanteza.wms.media.mp3.model.idtags.ID3Frames();
	private com.lanteza.wms.media.mp3.model.idtags.ID3Frames id3Footer = new com.lanteza.wms.media.mp3.model.idtags.ID3Frames();
	private com.lanteza.wms.media.mp3.model.idtags.ID3Frames id3HeaderAudio = new com.lanteza.wms.media.mp3.model.idtags.ID3Frames();
	private com.lanteza.wms.media.mp3.model.idtags.ID3Frames id3FooterAudio = new com.lanteza.wms.media.mp3.model.idtags.ID3Frames();
	
	/**
	 * When true, module callbacks supply the keys (modes 1, 2 and 3) and the encUrlPrefix branch
	 * in indexFile is not taken.
	 */
	private boolean encryptionEnabled = false;
	private String requestPath = null; 
	
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioOnlyRendition)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, item, chunk, isAudioOnlyRendition);

		// Audio-only renditions get their own ID3 header and footer pair.
		com.lanteza.wms.media.mp3.model.idtags.ID3Frames id3Frames = isAudioOnlyRendition?id3HeaderAudio:id3Header;
		com.lanteza.wms.media.mp3.model.idtags.ID3Frames id3FramesFooter = isAudioOnlyRendition?id3FooterAudio:id3Footer;
				
		if (mediaReader != null)
			mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext, this, item, chunk, isAudioOnlyRendition, id3Frames, id3FramesFooter);
		
    	// The item's encInfo was assigned in indexFile; when it is null, the chunk goes out as the
    	// reader filled it.
    	CupertinoEncInfo encInfo = item.getEncInfo();
		if (encInfo != null)
		{
			// The callback receives the same encInfo object that encryptChunk uses next, after the
			// reader has filled the chunk.
			if (encryptionEnabled)
	        	appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, chunk.getChunkIndex(), 3); // chunk fill notification (mode 3)
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encInfo);
		}

		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, item, chunk, isAudioOnlyRendition);

	}

	@Override
	public void init(IHTTPStreamerApplicationContext applicationContext, IHTTPStreamerSession httpSession, String fileName, String fileExtension, String streamingName, long chunkDurationTarget, long bandwidth)
	{
		super.init(applicationContext, httpSession, fileName, fileExtension, streamingName, chunkDurationTarget, bandwidth);
		MediaStreamMap streams = appInstance.getStreams();
		// open() later takes the application instance, the vhost's reader list and the storage
		// path from this stream, so init must run before open.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new  WMSProperties());
		stream.setName(streamingName, null, fileExtension, null, 0.0, -1.0, 1);
		
		requestPath = fileName;

		// Each setting is read first from the application properties and then from the instance
		// properties, each lookup defaulting to the value so far. An instance value therefore
		// overrides, and a missing key keeps the earlier value.
		WMSProperties properties = applicationContext.getProperties();
		WMSProperties instanceProperties = appInstance.getProperties();
		encUrlPrefix = properties.getPropertyStr(Base64.equals("", 514 / 92), encUrlPrefix);
		encUrlPrefix = instanceProperties.getPropertyStr(Base64.equals("", 58 + 115), encUrlPrefix); 
		encKeyName = properties.getPropertyStr(FileChunk.toString(1420 / 224, ""), encKeyName);
		encKeyName = instanceProperties.getPropertyStr(Base64.equals("", 80 + 104), encKeyName); 
		encryptionEnabled = properties.getPropertyBoolean(Base64.equals("", 33 * 53), encryptionEnabled);
		encryptionEnabled = instanceProperties.getPropertyBoolean(FileChunk.toString(449 / 134, ""), encryptionEnabled);

	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		if (mediaReader != null)
		{
			// The reader fills the items list that the loop below walks.
			mediaReader.indexFile(this);
		}

		String streamId = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		
		// The key source follows a fixed precedence: the module callback when encryption is
		// enabled, else a vhost key with a URL built from encUrlPrefix, else the utility lookup
		// for the stream.
		if (encryptionEnabled)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			//!!! Encryption Callback
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, encInfo, -1L, 1); // file index notification (mode 1)
			// An invalid result leaves this.encInfo as it was.
			if (encInfo.isValid())
				this.encInfo = encInfo;
		}
		else if (encUrlPrefix != null)
		{
			// If no key comes back, this.encInfo is left unchanged.
			byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (key != null)
			{
				// A null session skips only the key-creation notification; encInfo is still built.
				if (httpSession != null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, key);
				String encUrl = encUrlPrefix;
				if (!encUrl.endsWith(""))
					encUrl+="";
				encUrl=encUrl+appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(requestPath)+Base64.equals("", 70 - 2);
				// Holds the key as a hex string, the raw key and the built URL, and is flagged as
				// internal.
				this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, encUrl);
				this.encInfo.setInternal(true);
			}
		}
		else
		{
			this.encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		}

    	if (this.encInfo != null)
    	{
    		if (this.encInfo.getEncKey() != null)
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(29 - -59, "") + streamId + Base64.equals("", 275 / 64)+this.encInfo.getEncKey().substring(28));
    		if (this.encInfo.getEncUrl() != null)
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(13 - -1, "") + streamId + Base64.equals("", 51 * 43)+this.encInfo.getEncUrl());
    	}
 		
		// This local copy is the encryption info for the current item; it starts as the file-level
		// value and changes only on a valid new key.
		CupertinoEncInfo encInfo = this.encInfo;

		// Counts from 1 because it is incremented before the callback; file-level notification
		// uses -1. It advances only when encryption is enabled.
		long chunkIndex = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> it = items.iterator();
		while(it.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = it.next();

			if (encryptionEnabled)
			{
				CupertinoEncInfo chunkEncInfo;
				// Each item's candidate is a fresh clone of the file-level info, not of the
				// previous item's, so callback edits never alter this.encInfo.
				if (this.encInfo == null)
					chunkEncInfo = new CupertinoEncInfo();
				else
					chunkEncInfo = this.encInfo.clone();
				
				chunkIndex++;
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, chunkEncInfo, chunkIndex, 2); // per-chunk index notification (mode 2)
				// a valid, changed key applies to this and the following items
				if (chunkEncInfo.isValid() && !chunkEncInfo.equals(encInfo))
				{
					encInfo = chunkEncInfo;
				}
			}
			
			// Every item gets an encInfo reference, which may be null; fillChunk reads it back.
			item.setEncInfo(encInfo);
		}
	}
	
	@Override
	public void close()
	{
		super.close();
		try
		{
			// If close() throws, the catch logs it and mediaReader keeps its old reference.
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.toString(622 / 119, "")+e.toString());
		}
	}

	@Override
	public void open()
	{
		super.open();
		// An already open reader is released before a new one is looked up.
		if (mediaReader != null)
			close();
		mediaReader = null;
		try
		{
			String readerExt = streamExt+FileChunk.toString(39 * 57, "");
			IMediaReader mediaReader2 = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), readerExt);
			if (mediaReader2 != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String realPath = appInstance.getStreamStoragePath();
				mediaReader2.init(appInstance, stream, readerExt, realPath, streamName);
				mediaReader2.open(realPath, streamName);
				
				// A reader without the chunk-filling interface is closed and logged, and
				// mediaReader stays null.
				if (mediaReader2 instanceof IMediaReaderCupertino)
				{
					mediaReader = (IMediaReaderCupertino)mediaReader2;
				}
				else
				{
					mediaReader2.close();
		        	WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.equals("", 104 + 47)+streamExt + "" + streamName);
				}
			}
		}
		catch (Exception e)
		{
        	// Any failure is logged and leaves mediaReader null.
        	WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.toString(125 - 26, "")+e.toString());
		}
	}
	
	@Override
	public int getID3Bitrate(boolean isAudioOnlyRendition)
	{
		int calcID3BitsPerSecond = 0;
		com.lanteza.wms.media.mp3.model.idtags.ID3Frames id3Frames = isAudioOnlyRendition?id3HeaderAudio:id3Header;
		com.lanteza.wms.media.mp3.model.idtags.ID3Frames id3FramesFooter = isAudioOnlyRendition?id3FooterAudio:id3Footer;
		// The zero check avoids division by zero. The 1000 factor treats the duration as
		// milliseconds. For example, a 100-byte header and a 50-byte footer with a 2000 ms target
		// give 400 + 200 = 600 bits per second.
		if (chunkDurationTarget > 0)
		{
			calcID3BitsPerSecond += id3Frames.getSize() * 8L * 1000L / chunkDurationTarget;
			calcID3BitsPerSecond += id3FramesFooter.getSize() * 8L * 1000L / chunkDurationTarget;
		}
		return calcID3BitsPerSecond;
	}
	
	public IMediaReaderCupertino getMediaReader()
	{
		return mediaReader;
	}

	@Override
	public com.lanteza.wms.media.mp3.model.idtags.ID3Frames getID3FramesHeader()
	{
		return id3Header;
	}

	@Override
	public com.lanteza.wms.media.mp3.model.idtags.ID3Frames getID3FramesFooter()
	{
		return id3Footer;
	}

	@Override
	public com.lanteza.wms.media.mp3.model.idtags.ID3Frames getID3FramesHeaderAudio()
	{
		return id3HeaderAudio;
	}

	@Override
	public com.lanteza.wms.media.mp3.model.idtags.ID3Frames getID3FramesFooterAudio()
	{
		return id3FooterAudio;
	}
}
