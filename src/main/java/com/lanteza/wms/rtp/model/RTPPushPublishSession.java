package com.lanteza.wms.rtp.model;

// handle of an RTP pull started with RTPUtils.startRTPPull: the session to stop, and the SDP it was set up from
public class RTPPushPublishSession
{
	private RTPSession rtpSession = null;
	private String sdpData = null;

	/**
	 * null until setRTPSession is called.
	 */
	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
