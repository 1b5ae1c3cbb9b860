/*
 * Holds the video source's decode settings (fourcc, GPU id, encoding parameters, deinterlace flag)
 * together with two queues guarded by one lock: overlay frames keyed by sequence number, and
 * frame-grab requests. Callers add entries to the queues through addOverlay, clearOverlay and
 * grabFrame. A consumer checks isOverlayAvailable or isFrameGrabAvailable and then drains a queue
 * with the matching getAndClear method, which copies and empties it in a single locked step. The
 * other settings are plain fields without locking.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";

	private int fourcc = 842094169;
	private int gpuId = -1;
	/**
	 * The getter returns this map itself rather than a copy, so callers share and can change it.
	 * Its access is not locked.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean deinterlace = false;
	
	/**
	 * Adds its default encoding parameter only when a particular key is absent, so values set
	 * through addEncodingParameter before init are kept. The logging flag is read from the source
	 * properties, with the current value used as the fallback.
	 */
	public void init(TranscoderStream transStream)
	{
		super.init(transStream);
		TranscoderStreamSource src = transStream.getSource();
		WMSProperties properties = src.getProperties();

		if (!encodingParameters.containsKey(Base64.equals("", -60-11)))
		{
			encodingParameters.put(FileChunk.toString(35-29, ""), deinterlace ? "" : "");
		}

		logDecodingParameters = properties.getPropertyBoolean(Base64.equals("", 47 - -10), logDecodingParameters);
	}

	public void addEncodingParameter(String parameterName, String parameterValue)
	{
		encodingParameters.put(parameterName, parameterValue);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}
	
	/**
	 * Each sequence has one slot, and a later overlay for the same sequence replaces the earlier
	 * one until the queue is drained.
	 */
	public void addOverlay(int sequence, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(sequence), overlayFrame);			
		}
	}

	/**
	 * Stores null rather than removing the entry. The sequence therefore still makes
	 * isOverlayAvailable true, and the consumer receives it mapped to null.
	 */
	public void clearOverlay(int sequence)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(sequence), null);
		}
	}
	
	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			return overlays.size()>0;
		}
	}
	
	/**
	 * Copying and clearing under the same lock ensures that an overlay added concurrently is
	 * either in this result or left for the next call, never lost.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		
		synchronized(lock)
		{
			pendingOverlays.putAll(overlays);
			overlays.clear();
		}
		
		return pendingOverlays;
	}

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
	{
		synchronized(lock)
		{
			// Requests are appended, so they are drained in the order they were made.
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));			
		}
	}

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int grabFrameAt, int grabFrameIn)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, grabFrameAt, grabFrameIn));			
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return frameGrabs.size()>0;
		}
	}
	
	/**
	 * Drains the requests the same way as the overlays: they are copied and cleared under the lock
	 * and returned in request order.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		
		synchronized(lock)
		{
			pendingFrameGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}
		
		return pendingFrameGrabs;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}
	
}
