/*
 * Drives one clientless stream through its publishing life. getStream makes the stream under lock,
 * and publish names it and sends the publish notifications. The start and add methods push audio,
 * video and data packets and record the highest timecode. unpublish and close undo this, and after
 * close a later getStream makes a new stream.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * Publishes media from inside the server (a transcoder, a server-side stream) into a stream of an
 * application instance, the way a publishing client would: each packet sets the stream's size and
 * timecode, starts the packet and hands over its data.
 */
public class Publisher
{
	private IApplicationInstance appInstance = null;
	private IMediaStream stream = null;
	private String streamType = null;
	/**
	 * The extension given to the stream on publish. It stays flv unless setFileExtension changes
	 * it.
	 */
	private String fileExtension = "flv";
	private String publishName = null;
	/**
	 * Highest timecode handed in so far across audio, video and data, or -1 before the first
	 * packet. Stream reads it so that the next playlist item's timecodes carry on from here.
	 */
	private long lastTimecode = -1;
	/**
	 * Guards creating and dropping the stream. publish and unpublish lock on the stream object
	 * instead.
	 */
	private Object lock = new Object();

	private Publisher(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// The stream type is read once here. setStreamType only matters for a stream that
		// getStream has not made yet.
		this.streamType = appInstance.getStreamType();
	}

	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		return new Publisher(appInstance);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * The stream published into; it is created (clientless, of the publisher's stream type) on first use.
	 */
	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			if (stream == null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// The new stream gets the map's next index and the current streamType. A null
				// result is checked for in publish.
				stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
			}
			return stream;
		}
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public long getLastTimecode()
	{
		return lastTimecode;
	}

	public void publish(String name)
	{
		IMediaStream localStream = getStream();
		if (localStream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error("Publisher.publish: no stream of type " + streamType + " for " + name);
			return;
		}
		synchronized(localStream)
		{
			// Publishing a new name on the same stream first unpublishes the old name, so its
			// notifications go out and its name is cleared from the map.
			if (publishName != null)
				unpublish();
			publishName = name;
			// Marks the stream as an open publish, not a play, record or append. It also sets the
			// extension and name before the notifications below, so listeners see them.
			localStream.setOpen(true);
			localStream.setPlay(false);
			localStream.setRecord(false);
			localStream.setAppend(false);
			localStream.setExt(fileExtension);
			localStream.setName(name);
			localStream.startPublishing();
			appInstance.getStreams().notifyPlayPublish(localStream);
			localStream.notifyActionPublish(name, false, false);
		}
	}

	public void unpublish()
	{
		// Reads the field without the lock. If close already cleared it, or nothing is published,
		// there is nothing to undo.
		IMediaStream localStream = this.stream;
		if (localStream == null || publishName == null)
			return;
		synchronized(localStream)
		{
			MediaStreamMap streams = appInstance.getStreams();
			// Listeners hear of the unpublish before publishing stops and the name is cleared.
			// publishName is cleared last, so a second call returns early.
			streams.notifyPlayUnpublish(localStream);
			localStream.publish();
			localStream.stopPublishing();
			streams.clearStreamName(publishName, localStream);
			localStream.notifyActionUnPublish(publishName, false, false);
			publishName = null;
		}
	}

	/**
	 * Unpublishes and removes the stream from the application instance.
	 */
	public void close()
	{
		// Unpublishing first means the unpublish notifications run while the stream still exists;
		// only then is it closed and removed.
		unpublish();
		synchronized(lock)
		{
			if (stream != null)
			{
				stream.close();
				appInstance.getStreams().removeStream(stream.getSrc());
			}
			// Clearing the field lets a later getStream make a new stream.
			stream = null;
		}
	}

	private void track(long timecode)
	{
		// Keeps the maximum, so an earlier timecode that arrives late does not move it back. For
		// example, 100 then 80 leaves 100.
		if (timecode > lastTimecode)
			lastTimecode = timecode;
	}

	/**
	 * Sets the packet's size and timecode before starting it. addAudioDataInc then appends its
	 * bytes to the started packet.
	 */
	public void startAudioData(int size, long timecode)
	{
		IMediaStream localStream = getStream();
		localStream.setAudioSize(size);
		localStream.setAudioTC(timecode, true);
		localStream.startAudioPacket();
		track(timecode);
	}

	public void addAudioDataInc(byte[] data, int offset, int len)
	{
		getStream().addAudioData(data, offset, len);
	}

	public void addAudioData(byte[] data, int offset, int len, long timecode)
	{
		// A packet of length 0 is still started with its timecode and recorded, but no bytes are
		// added.
		startAudioData(len, timecode);
		if (len > 0)
			addAudioDataInc(data, offset, len);
	}

	public void addAudioData(byte[] data, int len, long timecode)
	{
		addAudioData(data, 0, len, timecode);
	}

	public void startVideoData(int size, long timecode)
	{
		IMediaStream localStream = getStream();
		localStream.setVideoSize(size);
		localStream.setVideoTC(timecode, true);
		localStream.startVideoPacket();
		track(timecode);
	}

	public void addVideoDataInc(byte[] data, int offset, int len)
	{
		getStream().addVideoData(data, offset, len);
	}

	public void addVideoData(byte[] data, int offset, int len, long timecode)
	{
		startVideoData(len, timecode);
		if (len > 0)
			addVideoDataInc(data, offset, len);
	}

	public void addVideoData(byte[] data, int len, long timecode)
	{
		addVideoData(data, 0, len, timecode);
	}

	public void startDataData(int size, long timecode)
	{
		IMediaStream localStream = getStream();
		localStream.setDataType(18);
		localStream.setDataSize(size);
		localStream.setDataTC(timecode, true);
		localStream.startDataPacket();
		track(timecode);
	}

	public void addDataDataInc(byte[] data, int offset, int len)
	{
		getStream().addDataData(data, offset, len);
	}

	public void addDataData(byte[] data, int offset, int len, long timecode)
	{
		startDataData(len, timecode);
		if (len > 0)
			addDataDataInc(data, offset, len);
	}

	public void addDataData(byte[] data, int len, long timecode)
	{
		addDataData(data, 0, len, timecode);
	}
}
