/*
 * Shared groundwork for RTP depacketizers: RTP padding and header-extension handling, one-time
 * publishing of codec ids, filtering of RTP and RTCP packets by source host and SSRC, and a
 * throttled warning while RTCP time sync is missing. Subclasses call init once after
 * setProperties, then run each incoming packet through checkRTPSSRC or checkRTCPSSRC before
 * decoding it. Both checks share lastSSRC, and the IP checks share mismatchWarned, so the first
 * stream identity seen by either check is the one both enforce.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";
	
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;
	/**
	 * Holds -1 until the first SSRC check; the first SSRC read by either checkRTPSSRC or
	 * checkRTCPSSRC becomes the value both compare against.
	 */
	private long lastSSRC = -1;
	private boolean mismatchWarned = false;
	private boolean rtcpMismatchWarned = false;
    protected boolean debugLog = false;

	/**
	 * Each check reads its stream settings and source host on its first packet only, then clears
	 * its pending flag so later packets reuse the latched values.
	 */
	private boolean rtpCheckPending = true;
    private boolean checkRTPSSRCEnabled = true;
    private String rtpSourceHost = null;
    
    private boolean rtcpCheckPending = true;
    private boolean checkRTCPSSRCEnabled = true;
    private String rtcpSourceHost = null;

    /**
     * Milliseconds without RTCP time sync before a warning; a value of zero or less turns the
     * warning off.
     */
    protected int rtcpMissingWarningTime = 6000;
	protected long lastRTCPCheckTime = -1;

	protected WMSProperties properties = new WMSProperties();
	
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);

	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();
	
	/**
	 * Returns the payload length without trailing padding when the padding bit (0x20) of the first
	 * header byte is set; otherwise returns length unchanged, and an empty buffer also comes back
	 * unchanged.
	 */
	protected int removeRTPPadding(byte[] buf, int globalOffset, int length)
	{
		int offset = 0;
		int newpacketsize = length;
        boolean paddingflag = length > 0 && (((buf[globalOffset + offset] >> 5)& 0x01) == 1);
        if(!paddingflag)
        	return newpacketsize;
        
        // The last byte counts the padding bytes, so length 172 with a last byte of 4 gives 168; a
        // count larger than the packet clamps to 0.
        int paddingBytes = (buf[globalOffset + offset + length - 1]&0xFF);
        newpacketsize -= paddingBytes;
        if(newpacketsize < 0)
        	newpacketsize = 0;
        return newpacketsize;
	}

	/**
	 * Publishes the codec id to the track only on the first call per instance, so later packets
	 * cannot change it.
	 */
	protected void setVideoCodecId(RTPTrack rtpTrack, int codecId)
	{
		if(setVideoCodecId)
			return;
		
		rtpTrack.setPublishVideoCodecId(codecId);
		setVideoCodecId = true;
	}
	
	protected void setAudioCodecId(RTPTrack rtpTrack, int codecId)
	{
		if(setAudioCodecId)
			return;
		
		rtpTrack.setPublishAudioCodecId(codecId);
		setAudioCodecId = true;
	}

	/**
	 * Merges into the existing properties rather than replacing them, so keys from earlier calls
	 * remain unless overwritten.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;

		// The warning interval comes from properties, so setProperties must run before init for an
		// override to take effect.
		this.rtcpMissingWarningTime = properties.getPropertyInt(FileChunk.toString(765,""), rtcpMissingWarningTime);

		initDebugLog();
	}

	protected void initDebugLog()
    {
        WMSLogger logger = WMSLoggerFactory.getLogger(null);
        debugLog = logger.isDebugEnabled();     
    }

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}
	
    /**
     * The first call only stamps the time; later calls log one warning each time more than
     * rtcpMissingWarningTime has passed since the last stamp, then restamp, so a 6000 ms setting
     * gives at most one warning per 6 seconds.
     */
    public void checkRTCPMissingWarning()
    {
		if(lastRTCPCheckTime == -1)
			lastRTCPCheckTime = System.currentTimeMillis();
		else if(rtcpMissingWarningTime > 0 && System.currentTimeMillis() - lastRTCPCheckTime > rtcpMissingWarningTime)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.equals("",1617));
			lastRTCPCheckTime = System.currentTimeMillis();
	    }
    }
    
    /**
     * Returns false for packets from a different host than the first one, when the stream has IP
     * checking on, or with an SSRC other than the latched one, when SSRC checking is on; the
     * mismatch is logged once.
     */
    public boolean checkRTPSSRC(SocketAddress sourceSocket, RTPTrack rtpTrack, byte[] buf, int globalOffset, int length)
    {
    	if(rtpCheckPending)
    	{
    		checkRTPSSRCEnabled = rtpTrack.getRTPStream().isCheckSSRC();
    		if(rtpTrack.getRTPStream().isCheckIpAddr() && sourceSocket != null && sourceSocket instanceof InetSocketAddress)
    			rtpSourceHost = ((InetSocketAddress)sourceSocket).getAddress().getHostAddress();
    		rtpCheckPending = false;
    	}
    	
    	boolean ipMatch = true;
    	if(rtpSourceHost != null && sourceSocket != null && sourceSocket instanceof InetSocketAddress)
    	{
    		if(!((InetSocketAddress)sourceSocket).getAddress().getHostAddress().equals(rtpSourceHost))
    			ipMatch = false;

    		if(!ipMatch)
    		{
				if(!mismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.equals("",6)+((InetSocketAddress)sourceSocket).getAddress().getHostAddress()+""+rtpSourceHost);
					mismatchWarned = true;
				}
    		}	
    	}
    	
    	boolean ssrcMatch = true;
    	if(checkRTPSSRCEnabled)
    	{
	    	ssrcMatch = false;
	    	// A packet shorter than the 12-byte fixed RTP header fails only when SSRC checking is
	    	// enabled.
	    	if(length < 12)
	    		return false;
			// The RTP SSRC sits in header bytes 8 to 11, read as an unsigned 32-bit value.
			long ssrc = BufferUtils.byteArrayToLong(buf, globalOffset + 8, 4);
			if(lastSSRC == -1)
			{
				lastSSRC = ssrc;
				ssrcMatch = true;
			}
			else if(ssrc == lastSSRC)
				ssrcMatch = true;

			if(!ssrcMatch)
			{
				if(!mismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.equals("",3)+Long.toHexString(lastSSRC)+""+Long.toHexString(ssrc));
					mismatchWarned = true;
				}
			}	
    	}
    	
		return ipMatch && ssrcMatch;
    }
    
    /**
     * Same rules as checkRTPSSRC but with its own latched host and enable flag; the RTCP SSRC
     * mismatch warning has its own once-only flag.
     */
    public boolean checkRTCPSSRC(SocketAddress sourceSocket, RTPTrack rtpTrack, byte[] buf, int globalOffset, int length)
    {
    	if(rtcpCheckPending)
    	{
    		checkRTCPSSRCEnabled = rtpTrack.getRTPStream().isCheckSSRC();
    		if(rtpTrack.getRTPStream().isCheckIpAddr() && sourceSocket != null && sourceSocket instanceof InetSocketAddress)
    			rtcpSourceHost = ((InetSocketAddress)sourceSocket).getAddress().getHostAddress();
    		rtcpCheckPending = false;
    	}
    	
    	boolean ipMatch = true;
    	if(rtcpSourceHost != null && sourceSocket != null && sourceSocket instanceof InetSocketAddress)
    	{
    		if(!((InetSocketAddress)sourceSocket).getAddress().getHostAddress().equals(rtcpSourceHost))
    			ipMatch = false;

    		if(!ipMatch)
    		{
				if(!mismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.toString(164,"")+((InetSocketAddress)sourceSocket).getAddress().getHostAddress()+""+rtcpSourceHost);
					mismatchWarned = true;
				}
    		}	
    	}
    	
    	boolean ssrcMatch = true;
    	if(checkRTCPSSRCEnabled)
    	{
	    	ssrcMatch = false;
	    	if(length < 8)
	    		return false;
			// In an RTCP packet the sender SSRC is bytes 4 to 7, right after the 4-byte common
			// header.
			long ssrc = BufferUtils.byteArrayToLong(buf, globalOffset + 4, 4);
			if(lastSSRC == -1)
			{
				lastSSRC = ssrc;
				ssrcMatch = true;
			}
			else if(ssrc == lastSSRC)
				ssrcMatch = true;

			if(!ssrcMatch)
			{
				if(!rtcpMismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.toString(3,"")+Long.toHexString(lastSSRC)+""+Long.toHexString(ssrc));
					rtcpMismatchWarned = true;
				}
			}
    	}
    	
		return ipMatch && ssrcMatch;
    }
    
    /**
     * Runs only when the track's stream has an application instance; loads the class named in
     * properties through its no-argument constructor, gives it the timecode provider and registers
     * it on rtcpHandler, and any failure is logged rather than thrown.
     */
    public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
    {
    	// hook up an instance of IRTCPEventNotify to handle App specific RTCP events and hook up timecode lookup
    	if(rtpTrack.getStream().getAppInstance() != null)
    	{
			String className = properties.getPropertyStr(Base64.equals("",237));
			if(className != null)
			try
			{
				@SuppressWarnings({ "rawtypes", "unchecked" })
				Class theClass = Class.forName(className);
				if(theClass != null)
				{
					IRTCPEventNotify rtcpEventNotify = (IRTCPEventNotify)theClass.newInstance();
					if(rtcpEventNotify != null)
					{		
						rtcpEventNotify.setTimecodeProvider(timecodeProvider);
						rtcpHandler.addEventListener(rtcpEventNotify);
					}
					else
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.equals("",1053)+className);
				}
				else
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.equals("",-15)+className);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.equals("",459)+e.toString());
			}
    	}
    }
    
    /**
     * Returns the payload offset moved past the header extension when the X bit (0x10) of the
     * first header byte is set; an extension that would run to or past the packet end leaves the
     * offset unchanged.
     */
    public int skipRTPExtensions(byte[] buf, int globalOffset, int length, int offset)
    {
    	int srcOffset = offset;
        boolean extensioflag = offset >= 0 && length > offset + 3 && (((buf[globalOffset + 0] >> 4)& 0x01) == 1);
        if(extensioflag)
        {
            // The 16-bit length counts 32-bit words after the 4-byte extension header, so a length
            // of 2 gives (2+1)<<2 = 12 bytes, moving offset 12 to 24.
            offset += (((buf[globalOffset + offset + 2] & 0xff) << 8) + (buf[globalOffset + offset + 3] & 0xff) + 1) << 2;
            // ignore bad extensions
            if(offset >= length)
             offset = srcOffset;
        }
        return offset;
    }
}
