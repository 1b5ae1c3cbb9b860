/*
 * Models one RTP media track (audio, video or whole-stream) of an RTPStream and carries it through
 * description parsing, transport negotiation, socket binding, sending and receiving. Session code
 * normally calls announce to choose a depacketizer name, setup to parse the client transport and
 * reserve ports or channels, then bind (directly or through play/record) to open the RTP and RTCP
 * ports, and finally shutdown, which unbinds and releases ports. Most mutable state is guarded by
 * the owning stream's lock, so a stream must be attached with setStream before any of those
 * accessors run. Incoming packets reach the depacketizer through the two inner handler classes,
 * and outgoing packets leave either as framed interleaved data on an OutputStream or as UDP
 * datagrams through the bound ports.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";	
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";	
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";
	
	/**
	 * Any track built through the constructor has this value replaced by the given id.
	 */
	private String trackId = Base64.equals("", 9 * 49);
	private RTPStream stream = null;
	/**
	 * Free-form description attributes keyed by the STREAMINFO names; read and written only under
	 * the stream lock.
	 */
	private Map<String, String> 	trackInfo = new HashMap<String, String>();
	/**
	 * Compared by isStreamTrack, isAudio and isVideo against 0, 8 and 9; the default 0 makes a new
	 * track a stream track.
	 */
	private int trackType = 0;
	private int frameWidth = 0, frameHeight = 0;
	private int displayWidth = 0, displayHeight = 0;


	
	/**
	 * Created once per track and handed to the RTP port, or registered on the session under the
	 * RTP channel when interleaved.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	private com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer dePacketizer = null;

	/**
	 * Filled by announce or setRTPDePacketizerName; setup uses it to look up the depacketizer
	 * factory item in publish mode.
	 */
	private String rtpDePacketizerName = null;
	private int timescale = 0;
	private int channelCount = 0;

	private String sampleType = "";
	private String announceData = "";
	
	private boolean interleaved = false;
	private boolean interleavePortsAutoAllocated = false;
	public	static final int SAMPLES_PERFRAME = 1024;
	public	static final int RTPMAPTYPE_MP3 = 14;
	public	static final int RTPMAPTYPE_H264 = 96;
	public	static final int RTPMAPTYPE_AAC = 97;
	/**
	 * Video codec configuration; setCodecConfig keeps sps and pps in step with it, while
	 * extractCodecConfigFromTrackInfo may set it directly.
	 */
	private	byte []	codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> pps = null;
	private int samplesPerFrame = SAMPLES_PERFRAME;
	/**
	 * Defaults to true; setup recomputes it for RTSP publishing, true only for non-interleaved
	 * multicast input.
	 */
	private boolean waitForFirstEnd = true;

	private String host = null;
	private String outHost = null;
	
	private long ssrc = 0L;

	private int maxPacketSize = 1438;
	private int rtpMapType = -1;
	private int bitrate = -1;

	/**
	 * The two error flags let each send path log one failure, then stay quiet until the next bind
	 * sets them back to true.
	 */
	private boolean rtpSendErrorReported = true;
	private boolean rtcpSendErrorReported = true;
	
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	/**
	 * When the track is interleaved these out numbers hold the interleaved channel ids instead of
	 * UDP ports.
	 */
	private int rtpOutPortNum = -1;			// rtp out port (from the media player)
	private int rtcpOutPortNum = -1;		// rtcp out port (from the media player)
	private int rtpInPortNum = -1;			// rtp port number used to input traffic (udp input port from the media server)
	private int rtcpInPortNum = -1;			// rtcp port number used to input traffic (udp input port from the media server)
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	private boolean rtcp = true;
	/**
	 * Pushed to the packetizer on each bind; setup may clear it for MPEG-TS output depending on
	 * the negotiated transport.
	 */
	private boolean rtpWrapped = true;
	
	/**
	 * Set by setup when a configured RTPDestination matches the negotiated multicast mode; it
	 * makes bind skip opening sockets and getTransportStr describe the destination.
	 */
	private boolean usesRTPDestination = false;

	private String rtspSetupURL = null;
	
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	
	private IRTPPacketizer packetizer = null;
	
	/**
	 * The SSRC comes from a process-wide generator so each track gets its own id from one shared
	 * sequence.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}
	
	public RTPStream getStream()
	{
		return stream;
	}

	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}
	
	/**
	 * A per-track override wins; otherwise the stream's out host is used, which throws
	 * NullPointerException if no stream is set.
	 */
	public String getOutHost()
	{
		return (outHost == null) ? stream.getOutHost() : outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	public String getHost()
	{
		return (host == null) ? stream.getHost() : host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * The type accessors take the stream lock, so they all fail with NullPointerException before
	 * setStream has been called.
	 */
	public boolean isStreamTrack()
	{
		synchronized(stream.getStreamLock())
		{		
			return trackType == 0;
		}
	}

	
	public boolean isAudio()
	{
		synchronized(stream.getStreamLock())
		{		
			return trackType == 8;
		}
	}

	public boolean isVideo()
	{
		synchronized(stream.getStreamLock())
		{		
			return trackType == 9;
		}
	}

	public int getTrackType()
	{
		synchronized(stream.getStreamLock())
		{		
			return trackType;
		}
	}
	
	public void setTrackType(int trackType)
	{
		synchronized(stream.getStreamLock())
		{		
			this.trackType = trackType;
		}
	}

	/**
	 * Returns a snapshot copy, so callers may iterate it while other threads add keys.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> keys = new ArrayList<String>();
		
		synchronized(stream.getStreamLock())
		{
			keys.addAll(trackInfo.keySet());
		}

		return keys;
	}
	
	public void addTrackInfo(String key, String value)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackInfo.put(key,value);
		}
	}
	
	public String getTrackInfo(String key)
	{
		String info = null;

		synchronized(stream.getStreamLock())
		{
			info = trackInfo.get(key);
		}
		return info;
	}

	/**
	 * Returns -1 when no media stream is attached yet, which updateVideoDimensions passes on to
	 * the codec parser.
	 */
	public int getVideoCodecId()
	{
		int vcodecId = -1;
		
		IMediaStream stream = this.stream.getStream();
		if (stream != null)
			vcodecId = stream.getPublishVideoCodecId();
		
		return vcodecId;
	}
	
	public int getAudioCodecId()
	{
		int acodecId = -1;
		
		IMediaStream stream = this.stream.getStream();
		if (stream != null)
			acodecId = stream.getPublishAudioCodecId();
		
		return acodecId;
	}
		
	/**
	 * Parses the stored codec configuration into frame and display sizes; it does nothing for
	 * non-video tracks, without a configuration, or when the parser returns null. Callers already
	 * hold the stream lock, which is reentrant, so the inner synchronized block does not block
	 * them.
	 */
	private final void updateVideoDimensions()
	{
		if (isVideo())
		{
			byte[] codecConfig = this.codecConfig;
			if (codecConfig != null)
			{
				ICodecConfigInfoVideo codecConfigInfoVideo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(this.getVideoCodecId(), codecConfig);
				if (codecConfigInfoVideo != null)
				{
					synchronized(stream.getStreamLock())
					{
						frameWidth = codecConfigInfoVideo.getFrameWidth();
						frameHeight = codecConfigInfoVideo.getFrameHeight();		
						displayWidth = codecConfigInfoVideo.getDisplayWidth();
						displayHeight = codecConfigInfoVideo.getDisplayHeight();
					}
				}
			}
		}
	}
	
	/**
	 * Lazily parses the configuration when no display width is known, then falls back to the frame
	 * width; for example a parse giving frame 1280 and display 0 returns 1280.
	 */
	public int getDisplayWidth()
	{
		int dw = 0;

		synchronized(stream.getStreamLock())
		{
			if (displayWidth <= 0)
				updateVideoDimensions();
			
			if (displayWidth > 0)
				dw = displayWidth;
			else
				dw = frameWidth;
		}		
			
		return dw;
	}
	
	/**
	 * Reparses on each call while the width is still zero or negative, so a track without usable
	 * configuration keeps retrying and returns 0.
	 */
	public int getFrameWidth()
	{
		int fw = 0;

		synchronized(stream.getStreamLock())
		{
			if (frameWidth <= 0)
				updateVideoDimensions();
			
			fw = frameWidth;
		}
		
		return fw;
	}
	
	public void setFrameWidth(int wi)
	{
		synchronized(stream.getStreamLock())
		{
			frameWidth = wi;
		}
	}
	
	public void setDisplayWidth(int wi)
	{
		synchronized(stream.getStreamLock())
		{
			displayWidth = wi;
		}
	}
	
	/**
	 * Same fallback as getDisplayWidth: frame height is used when the display height stays at or
	 * below zero.
	 */
	public int getDisplayHeight()
	{
		int dh = 0;

		synchronized(stream.getStreamLock())
		{
			if (displayHeight <= 0)
				updateVideoDimensions();
			
			if (displayHeight > 0)
				dh = displayHeight;
			else
				dh = frameHeight;
		}		
			
		return dh;
	}
	
	public int getFrameHeight()
	{
		int fh = 0;

		synchronized(stream.getStreamLock())
		{
			if (frameHeight <= 0)
				updateVideoDimensions();

			fh = frameHeight;
		}
		
		return fh;
	}

	public void setDisplayHeight(int h)
	{
		synchronized(stream.getStreamLock())
		{
			displayHeight = h;
		}
	}
	
	public void setFrameHeight(int h)
	{
		synchronized(stream.getStreamLock())
		{
			frameHeight = h;
		}
	}

	public boolean isCodecConfig()
	{
		synchronized(stream.getStreamLock())
		{
			return codecConfig != null;
		}
	}

	public byte[] getSPS()
	{
		byte [] data = null;
		
		synchronized(stream.getStreamLock())
		{
			data = sps;
		}
	
		return data;
	}
	
	public List<byte[]> getPPS()
	{
		List<byte[]> pps = null;
		
		synchronized(stream.getStreamLock())
		{
			pps = this.pps;
		}
		
		return pps;
	}

	public byte[] getCodecConfig()
	{
		byte[] data = null;

		synchronized(stream.getStreamLock())
		{
			data = codecConfig;
		}

		return data;
	}

	/**
	 * Clears sps and pps first so that a null or unparsable configuration never leaves parameter
	 * sets from an earlier configuration in place.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized(stream.getStreamLock())
		{
			this.codecConfig = codecConfig;
			this.pps = null;
			this.sps = null;
			if (this.codecConfig != null)
			{
				// save parsed sps and pps
				H264CodecConfigParts p = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
				if (p != null)
				{
					this.pps = p.ppss;
					this.sps = p.sps;
				}
			}
		}
	}

	/**
	 * Hex-decodes one track-info attribute; returns null when the attribute is absent.
	 */
	public byte[] getConfigBytes()
	{
		byte[] configBytes = null;

		String config = this.getTrackInfo(Base64.equals("", 205 / 32));
		if (config != null)
			configBytes = BufferUtils.decodeHexString(config);
		return configBytes;
	}
	
	/**
	 * Yields null when the stream is set to ignore profile-level-id, when the attribute is
	 * missing, or when hex decoding throws; the result is fed into the H.264 configuration built
	 * by extractCodecConfigFromTrackInfo.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] configBytes = null;

		String profileLevelId = this.getTrackInfo(Base64.equals("", 68 - 21));
		
		RTPStream rtpStrm = this.getStream();
		boolean bIgnoreProfileLevel = rtpStrm == null ? false : rtpStrm.isRTPIgnoreProfileLevelId();
		
		if (bIgnoreProfileLevel || profileLevelId == null)
		{
			configBytes = null;
		}
		else
		{
			try
			{
				profileLevelId = profileLevelId.replace("", "");
				profileLevelId = profileLevelId.replace("", "");
				configBytes = BufferUtils.decodeHexString(profileLevelId);
			}
			catch(Exception ex)
			{
				configBytes = null;
			}
		}
		return configBytes;
	}

	/**
	 * Builds codec configuration and transport hints from the parsed description attributes. Video
	 * tracks decode parameter sets into SPS and PPS and assemble an H.264 configuration from them;
	 * audio tracks decode a configuration attribute. Afterwards the connection attribute, taken
	 * from the track or else the stream, supplies host, TTL and address count.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] codecConfig = null;
		byte[] sps = null;
		List<byte[]> ppss = null;
		
		if (isVideo())
		{
			if (codecConfig == null)
			{
				// sort the decoded NAL units into SPS (type 7) and PPS (type 8)
				String spsPps = getTrackInfo(Base64.equals("", 19 + 122));
				if (spsPps != null)
				{
					// Each non-empty piece is a Base64 NAL unit; its low five bits give the unit
					// type, and a later SPS replaces an earlier one while every PPS is kept in
					// order.
					String[] parts = spsPps.split(FileChunk.toString(44 + 111, ""));
					int spsCount = 0;
					for (int i = 0; i < parts.length; i++)
					{
						if (parts[i].trim().length() > 0)
						{
							// decode it
							byte[] data = Base64.decode(parts[i].trim());
							if (data != null)
							{
								int type = data[0] & 0x1f;
								if (type == 7)
								{
									sps = data;
								}
								else if (type == 8)
								{
									if (ppss == null)
										ppss = new ArrayList<byte[]>();
									ppss.add(data);
									// Despite its name this counter counts PPS units; a
									// configuration is built only when at least one PPS and an SPS
									// were found.
									spsCount++;								
								}
								
							}
						}					
					}
					
					if (sps != null && spsCount > 0)
					{
						try
						{
							codecConfig = RTPUtils.formatH264CodecConfig(sps, ppss, this.getProfileLevelIdBytes());
						}
						catch (Exception e)
						{
							// A formatting failure is only logged, leaving codecConfig null so the
							// current track configuration is kept.
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.equals("", 122 - 95) + e.toString());
						}
					}
					else
					{
						// Each missing part gets its own warning so the log shows which parameter
						// set the description lacked.
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.equals("", 17 * 51));
						if (ppss == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.equals("", 376 / 117));
						else if (ppss.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.equals("", 23 * 43));
					}
				}
			}
		}
		else if (isAudio())
		{
			String extStr = getTrackInfo(FileChunk.toString(235 / 42, ""));
			if (extStr != null && extStr.equalsIgnoreCase(FileChunk.toString(326 / 68, "")))
			{
				extStr = getTrackInfo(Base64.equals("", 23 * 19));
				if (extStr != null)
				{
					codecConfig = Base64.decode(extStr);
				}
			}
			
			// This hex attribute is checked after the Base64 one, so when both are present the hex
			// value wins.
			extStr = getTrackInfo(FileChunk.toString(569 / 115, ""));
			if (extStr != null)
			{
				codecConfig = BufferUtils.decodeHexString(extStr);
			}

		}
		
	
		// A null result keeps any configuration set earlier, whereas for video the sps and pps
		// fields below are always overwritten, even with null.
		if (codecConfig != null)
			this.codecConfig = codecConfig;

		// store these parsed parts
		if (isVideo())
		{
			this.sps = sps;
			this.pps = ppss;
		}
		
		String remInfo = getTrackInfo(FileChunk.toString(-50 - -3, ""));
		if (remInfo == null)
			remInfo = getStream().getStreamInfo(Base64.equals("", 5 * 51));
		
		if (remInfo != null)
		{
			// At least three fields are needed; only the third one is used, as either a bare host
			// or a host followed by TTL and address count.
			String[] strarray = remInfo.split(Base64.equals("", 35 * 61));
			if (strarray.length >= 3)
			{
				remInfo = strarray[2];
				int cidx = remInfo.indexOf("");
				
				if (cidx >= 0)
				{
					strarray = remInfo.split("");
					if (strarray.length > 0)
						host = strarray[0];
					if (strarray.length > 1)
					{
						int pttl = -1;
						
						try
						{
							pttl = Integer.parseInt(strarray[1]);
						}
						catch(Exception ex)
						{}
					
						// Negative or non-numeric TTL values are ignored, leaving the default of
						// 63; a TTL of 16 sets both the RTP and RTCP TTL to 16.
						if (pttl >= 0)
						{
							this.rtpTTL = pttl;
							this.rtcpTTL = pttl;
						}
					}
					
					if (strarray.length > 2)
					{
						int paddr = -1;
						
						try
						{
							paddr = Integer.parseInt(strarray[2]);
						}
						catch(Exception ex)
						{}
					
						// A count of 2 sets both address counts to 2; bad values keep the default
						// of 1.
						if (paddr >= 0)
						{
							this.rtpAddressCount = paddr;
							this.rtcpAddressCount = paddr;
						}
					}
				}
				else
					host = remInfo;
			}
		}
	}
	
	/**
	 * These out-port accessors lock the track itself, not the stream lock used by most other
	 * fields.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}
	
	public IVHost getVHost()
	{
		return stream.getVHost();
	}
	
	public RTPContext getRTPContext()
	{
		IVHost vhost = stream.getVHost();
		if (vhost != null)
			return vhost.getRTPContext();
		return null;
	}

	/**
	 * Opens the RTP and, when enabled, RTCP ports for direct UDP transport; tracks that use an
	 * RTPDestination or interleaving only push the wrap flag and reset the error flags. Multicast
	 * is judged on the bind address when publishing and on the out host when playing. A unicast
	 * track with no input port yet acquires an even/odd pair here, for example 6970 for RTP and
	 * 6971 for RTCP.
	 */
	public void bind()
	{
		IRTPPacketizer packetizer = this.getRTPPacketizer();
		if (packetizer != null)
			packetizer.setRTPWrapped(this.rtpWrapped);
		
		if (usesRTPDestination == false && interleaved == false)
		{
			String ipAddr = getBindAddress();
			
			String outHost = getOutHost();
			if (outHost == null)
				outHost = getRTPStream().getOutHost();
			
			boolean isMulticast =false;
			if (getRTPStream().isModePublish() == true)
				isMulticast = NetworkUtils.isAddressMulticast(ipAddr);
			else
				isMulticast = NetworkUtils.isAddressMulticast(outHost);
			
			if (isMulticast == false && this.rtpInPortNum < 0)
			{
				int ports = -1;					
				ports = getRTPContext().acquireUDPPortPair();
				this.rtpInPortNum = ports;
				this.rtcpInPortNum = ports + 1; 
			}
			
			// 1 when publishing (input), 2 otherwise (output)
			int mode = (getRTPStream().isModePublish() ? 1 : 2);

			// Ports are built once and reused on later binds, but handler, TTL and address count
			// are applied again before each bind call.
			if (rtpPort == null)
			{
				rtpPort = new RTPPort(ipAddr, rtpInPortNum, outHost, rtpOutPortNum, isMulticast);
				rtpPort.setTrack(this);
			}
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(mode);	
			}
			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(ipAddr, rtcpInPortNum, outHost, rtcpOutPortNum, isMulticast);
					rtcpPort.setTrack(this);
				}
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(mode);	
				}
			}
		}

		// Re-arms the send error logging so that the first failure after a new bind is reported
		// again.
		rtpSendErrorReported = true;
		rtcpSendErrorReported = true;
	}
	
	/**
	 * Shuts down both ports and returns their numbers to the context, then sets the numbers to -1
	 * so a later bind or addPorts acquires fresh ones.
	 */
	public void unbind()
	{
		if (rtpPort != null)
			rtpPort.shutdown();
		rtpPort = null;
		
		if (rtcpPort != null)
			rtcpPort.shutdown();
		rtcpPort = null;
		
		// release the port
		if (rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();
			// A consecutive pair starting on an even number is released with one call, for example
			// 5000 and 5001; any other combination, such as 5001 and 5002, is released port by
			// port.
			if ((rtpInPortNum % 2) == 0 && (rtpInPortNum + 1) == rtcpInPortNum)
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}

		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}

	public void shutdown(RTPRequestStatus status)
	{
		unbind();

		if (dePacketizer != null)
			dePacketizer.shutdown(this);
		this.dePacketizer = null;
	}
	
	/**
	 * Unicast RTSP tracks bind to the RTSP bind address of the stream; multicast or non-RTSP
	 * tracks bind to the host itself.
	 */
	private final String getBindAddress()
	{
		String ipAddr = null;
		
		boolean isMulticast = false;
		
		String inAddr = getHost();
		if (inAddr != null && inAddr.length() > 0)
		{
			isMulticast = NetworkUtils.isAddressMulticast(inAddr);
		}
		
		if (isMulticast == false && stream.isRTSP())
		{
			ipAddr = stream.getRTSPBindIpAddress();
		}
		else
			ipAddr = getHost();
		return ipAddr;
	}
	
	/**
	 * Acquires a pair only when both input ports are unset (zero or negative), so a single
	 * configured port blocks allocation.
	 */
	public void addPorts()
	{
		// acquire a port pair if we don't already have a port number
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			int port = -1;					
			port = getRTPContext().acquireUDPPortPair();
			rtpInPortNum = port;
			rtcpInPortNum = port + 1; 
		}
	}

	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}
	
	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}
	
	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}
	
	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}

	public RTPPort getRTPPort()
	{
		return rtpPort;
	}
	
	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}
	
	/**
	 * Interleaved data arrives on the session connection, so the handlers are registered under the
	 * negotiated channel numbers instead of sockets.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if (interleaved)
		{
			sessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			sessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}

	/**
	 * Clears every interleave handler of the session, not only the ones this track added.
	 */
	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.clearRTPInterleaveHandler();
	}
	
	/**
	 * Bundled tracks are bound elsewhere, so each call binds this track only when it is handled on
	 * its own.
	 */
	public void record(RTPRequestStatus status, boolean bundleTracks)
	{
		if (!bundleTracks)
			bind();
	}

	public void play(RTPRequestStatus status, boolean bundleTracks)
	{
		if (!bundleTracks)
			bind();
	}
	
	public void pause(RTPRequestStatus status)
	{
		
	}

	public int getTimescale()
	{
		int timescale = 0;
		synchronized(stream.getStreamLock())
		{		
			timescale = this.timescale;
		}
		return timescale;
	}
	
	public void setTimescale(int timescale)
	{
		synchronized(stream.getStreamLock())
		{		
			this.timescale = timescale;
		}
	}

	public int getChannelCount()
	{
		int chCount = 0;
		synchronized(stream.getStreamLock())
		{		
			chCount = this.channelCount;
		}
		return chCount;
	}
	
	public void setChannelCount(int channelCount)
	{
		synchronized(stream.getStreamLock())
		{		
			this.channelCount = channelCount;
		}
	}

	public String getSampleType()
	{
		String st = null;
		synchronized(stream.getStreamLock())
		{		
			st = this.sampleType;
		}
		return st;
	}
	
	public void setSampleType(String sampleType)
	{
		synchronized(stream.getStreamLock())
		{		
			this.sampleType = sampleType;
		}
	}


	public RTPStream getRTPStream()
	{
		return stream;
	}
	
	/**
	 * Drops the port references without shutting them down, so unlike unbind the sockets and port
	 * numbers are left alone.
	 */
	public void clearPorts()
	{
		synchronized(stream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}

	/**
	 * Negotiates transport from a client transport header and prepares the track for it. The
	 * best-matching alternative is split into pieces: the first becomes bestMatch, and the others
	 * set the multicast flag, the client RTP/RTCP ports or interleave channels, and the TTL. Under
	 * the stream lock, publishing creates and starts a depacketizer, while playing decides between
	 * an RTPDestination, auto-allocated interleaving or new UDP input ports.
	 */
	public void setup(RTPRequestStatus status, String transportStr)
	{
		try
		{
			String bestMatch = null;
			boolean transportMulticast = false;
			if (transportStr != null)
			{
				transportStr = getRTPStream().transportFindBestMatch(transportStr);
				String[] pieces = transportStr.split(Base64.equals("", 42 - -49));
				
				for(int i = 0; i < pieces.length; i++)
				{
					String piece = pieces[i].trim();
					if (piece.length() > 0)
					{
						if (i == 0)
							bestMatch = piece;
						
						if (piece.startsWith(Base64.equals("", 284 / 59)))
						{
							transportMulticast = true;
						}
						else if (piece.startsWith(FileChunk.toString(41 * 3, "")))
						{
							transportMulticast = false;
						}
						else if (piece.startsWith(FileChunk.toString(60 - -60, "")))
						{
							String portStr = piece;
							
							int cidx = portStr.indexOf("");
							if (cidx >= 0)
							{
								portStr = portStr.substring(0, cidx);
							}
							
							cidx = portStr.indexOf("");
							if (cidx < 0)
								cidx = portStr.indexOf("");
							
							if (cidx >= 0)
							{
								// Two numbers set the RTP and RTCP out ports; a single number sets
								// only RTP and turns RTCP off. Parse failures are swallowed,
								// keeping earlier values.
								String [] ports = portStr.substring(cidx+1).split(FileChunk.toString(890 / 150, ""));
								if (ports.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(ports[0]);
										rtcpOutPortNum = Integer.parseInt(ports[1]);
									}
									catch(Exception e2){}
								}
								else if (ports.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(ports[0]);
										setRTCP(false);
									}
									catch(Exception e2){}
								}
							}
						}
						else if (piece.startsWith(Base64.equals("", 3 * 23)))
						{
							int cidx = piece.indexOf("");
							if (cidx >= 0)
							{
								String tstr = piece.substring(cidx+1);
								int ttl = -1;
								
								try
								{
									ttl = Integer.parseInt(tstr);
								}
								catch(Exception ex){}
								
								// Only a positive TTL is applied, and it is applied to RTP and
								// RTCP alike.
								if (ttl > 0)
								{
									this.rtpTTL = ttl;
									this.rtcpTTL = ttl;
								}
							}
						}
						else if (piece.startsWith(Base64.equals("", 71 - 36)))
						{
							// Marking the track interleaved before parsing means it stays
							// interleaved even when the channel numbers cannot be parsed.
							interleaved = true;
							String portStr = piece;
							int cidx = portStr.indexOf("");
							if (cidx < 0)
								cidx = portStr.indexOf("");
							
							if (cidx >= 0)
							{
								String[] ports = portStr.substring(cidx + 1).split(FileChunk.toString(-6 - 40, ""));
								if (ports.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(ports[0]);
										rtcpOutPortNum = Integer.parseInt(ports[1]);
									}
									catch(Exception e2){}
								}
								else if (ports.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(ports[0]);
										setRTCP(false);
									}
									catch(Exception e2){}
								}
							}
						}
					}
				}
				
			}
		
			RTPContext context = getRTPStream().getRTPContext();										
			try
			{
				synchronized(stream.getStreamLock())
				{
					if (getRTPStream().isModePublish())
					{
						RTPDePacketizerItem deepacketizerItem = context.getDePacketizerList().getDePacketizerItem(rtpDePacketizerName);
						IApplicationInstance appInstance = this.getRTPStream().getAppInstance();
						
						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							boolean isMulticast = false;
							String ipAddr = getBindAddress();
						
							if (ipAddr != null)
								isMulticast = NetworkUtils.isAddressMulticast(ipAddr);

							// Only non-interleaved multicast input waits for a first end;
							// interleaved or unicast RTSP input starts at once.
							this.setWaitForFirstEnd(!this.isInterleaved() && isMulticast);
						}
							
						if (deepacketizerItem != null)
						{
							// Without a factory item no depacketizer is created, a warning naming
							// the sample type is logged, and incoming packets are later ignored by
							// the handlers.
							dePacketizer = RTPDePacketizerFactory.createInstance(context, deepacketizerItem, appInstance);
						}
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.equals("", 19 * 41) + getSampleType() +"");
						
						if (dePacketizer != null)
							dePacketizer.startup(this);
					}
					else if (bestMatch != null)
					{
						RTPStream stream = getRTPStream();
						RTPDestination rtpDestination = stream.getRTPDestination();
						if (rtpDestination != null)
						{
							// A destination is used only when its multicast mode matches the
							// client request; otherwise it is removed from the stream so the track
							// falls back to its own transport.
							if (transportMulticast == rtpDestination.isMulticast())
							{
								usesRTPDestination = true;
								
								if (rtpDestination.isMulticast())
								{
									getRTPPort().setTTL(rtpDestination.getTTL());
									getRTCPPort().setTTL(rtpDestination.getTTL());
								}
							}
							else
								stream.setRTPDestination(null);
						}
						
						if (usesRTPDestination == false)
						{
							if (stream.isMPEGTSOut())
							{
								if (bestMatch.startsWith(FileChunk.toString(52 + 22, "")))
									this.rtpWrapped = false;
								else if (bestMatch.startsWith(FileChunk.toString(48 + 121, "")))
									this.rtpWrapped = true;
							}
	
							// When the best match has this suffix and no channels were parsed,
							// channels come from the stream's allocator, with RTCP on the next
							// one; for example 4 gives channels 4 and 5.
							if (bestMatch.endsWith(Base64.equals("", 5 - 54))  && interleaved == false)
							{
								int ports = -1;					
								ports = getRTPStream().getAutoAllocateInterleavePorts();
								
								interleaved = true;
								interleavePortsAutoAllocated = true;
								rtpOutPortNum = ports;
								rtcpOutPortNum = ports + 1;
							}
						}
					}
					
					if (usesRTPDestination == false && interleaved == false)
					{
						boolean isMulticast = false;
						String inAddr = getHost();
						if (inAddr != null && inAddr.length() > 0)
						{
							isMulticast = NetworkUtils.isAddressMulticast(inAddr);
						}
						
						if (isMulticast == false && stream.isRTSP())
						{
							 // Setting both input ports to 0 makes addPorts acquire a fresh pair
							 // instead of reusing ports taken from the description.
							 if (stream.isRTSPAlwaysUseSDPPorts() == false)
							 {
								this.rtpInPortNum = 0;
								this.rtcpInPortNum = 0;
							 }
						}
						
						this.addPorts();
					}
				}
			}
			catch(Exception e)
			{}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(16 - 53, "") + e.toString());
			e.printStackTrace();
		}
	}

	public String getAnnounceData()
	{
		return announceData;
	}
	
	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}


	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer pkt = null;

		synchronized(stream.getStreamLock())
		{
			pkt = dePacketizer;
		}
		return pkt;
	}

	public String getRTPDePacketizerName()
	{
		String phStr = null;

		synchronized(stream.getStreamLock())
		{
			phStr = rtpDePacketizerName;
		}
		return phStr;
	}

	public void setRTPDePacketizerName(String phStr)
	{
		rtpDePacketizerName = phStr;
	}


	/**
	 * Resolves the depacketizer name through the context when none was set; if none is found the
	 * request status is set to 461 so the client learns the transport or format is unsupported.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			if (rtpDePacketizerName == null)
			{
				rtpDePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
			}
			
			if (rtpDePacketizerName == null)
				RTSPStatics.setStatus(status, 461, FileChunk.toString(-28 + 120, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals("", -29 - -1) + e.toString());
		}
	}

	/**
	 * Builds the transport response from the best match, appending destination, auto-allocated
	 * channels or server ports depending on how setup ended. Mode 1 adds the SSRC as upper-case
	 * hex, for example 0x1a2b3c4d gives 1A2B3C4D. Interleaved tracks with client-given channels
	 * get the best match plus only the SSRC part.
	 */
	public String getTransportStr(String destinationStr)
	{
		RTPStream rtpStream = getRTPStream();
		
		String transportStr = rtpStream.transportFindBestMatch(destinationStr);
		String str = "";

		if (rtpStream.getMode() == 1)
		{
			// pad the SSRC hex string to eight characters
			String ssrcStr = Long.toHexString(getSSRC());    					
			while (ssrcStr.length() < 8 )
				ssrcStr = "" + ssrcStr;
			
			ssrcStr = ssrcStr.toUpperCase();
			str = FileChunk.toString(924 / 211, "") + ssrcStr;
		}
		
		if (usesRTPDestination)
		{
			RTPDestination rtpDestination = rtpStream.getRTPDestination();
			if (rtpDestination != null)
			{
				String dest = null;
				int port = -1;
				
				// A stream destination uses one host and port for all tracks; otherwise video and
				// audio tracks each take their own host and port, with RTCP on port plus one.
				if (rtpDestination.isStream())
				{
					dest = rtpDestination.getHost();
					port = rtpDestination.getStreamPort();
				}
				else
				{
					if (isVideo())
					{
						dest = rtpDestination.getVideoHost();
						port = rtpDestination.getVideoPort();
					}
					else
					{
						dest = rtpDestination.getAudioHost();
						port = rtpDestination.getAudioPort();
					}
				}
				
				transportStr += FileChunk.toString(41 * 47, "") + dest + Base64.equals("", 320 / 104)
							+ port + "" + (port+1)
							+ FileChunk.toString(268 / 84, "") + rtpDestination.getTTL() + str;
			}
		}
		else
		{
			if (interleavePortsAutoAllocated)
			{
				transportStr += Base64.equals("", 1073 / 172) + rtpOutPortNum + (isRTCP() ? "" + rtcpOutPortNum : "") + str;
			}
			else if (!interleaved)
			{
				// The RTSP connection address is preferred; getHost is used when it is null or
				// equals one special value.
				String destinationIpAddress = getStream().getRTSPConnectionIpAddress();
				if (destinationIpAddress == null) {
					destinationIpAddress = getHost();
				} else if (destinationIpAddress.equals(FileChunk.toString(273 / 74, ""))) {
					destinationIpAddress = getHost();
				}
				
				transportStr = transportStr + Base64.equals("", 1264 / 229) + destinationIpAddress
							+ Base64.equals("", 9 * 63) + getRTPInPortNum()
							+ (isRTCP() ? "" + getRTCPInPortNum() : "") + str;
			}
		}
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.toString(278 / 66, "") + transportStr);
		return transportStr;
	}

	public void setInterleaved(boolean interleaved)
	{
		synchronized(stream.getStreamLock())
		{		
			this.interleaved = interleaved;
		}
	}
	
	public boolean isInterleaved()
	{
		boolean interleaved = false;
		synchronized(stream.getStreamLock())
		{		
			interleaved = this.interleaved;
		}
		return interleaved;
	}

	

	/**
	 * Defaults to 1024 samples per frame unless a caller sets another value.
	 */
	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}
	
	public void checkSendMetadata(long startTime)
	{
		stream.checkSendMetadata(startTime, this);
	}

	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}
	
	public IRTPPacketizer getRTPPacketizer()
	{
		return packetizer;
	}
	
	public void setRTPPacketizer(IRTPPacketizer packetizer)
	{
		this.packetizer = packetizer;
	}
	
	public int getRTPMapType()
	{
		return this.rtpMapType;
	}
	
	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}
	
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Built on first use from the stream's out host, ignoring any track-level override, and
	 * cached, so later port changes do not alter it; stays null while the port is 0 or negative.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String outAddrHost = getRTPStream().getOutHost();
			
			int port = getRTPOutPortNum();
			if (port > 0)
				rtpOutAddress = new InetSocketAddress(outAddrHost, port);
		}
		return rtpOutAddress;
	}

	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String outAddrHost = getRTPStream().getOutHost();
			int port = getRTCPOutPortNum();
			if (port > 0)
				rtcpOutAddress = new InetSocketAddress(outAddrHost, port);
		}
		return rtcpOutAddress;
	}
	
	/**
	 * Interleaved packets get a 4-byte header of '$', the channel and a 2-byte length before the
	 * payload; with channel 130 the channel byte is 130 & 127 = 2. Non-interleaved packets go
	 * through the RTP port, and are silently dropped when no out address can be built. Counters
	 * are incremented by sendLen even when writing failed.
	 */
	public void sendRTPMessage(OutputStream out, byte[] msg, int pos, int sendLen)
	{
		if (interleaved)
		{
			try
			{
				byte[] rMsg = new byte[4];
				rMsg[0] = (byte)'$';
				rMsg[1] = (byte)(rtpOutPortNum & 127);					// '$', channel id and 2-byte length precede the payload
				BufferUtils.intToByteArray(sendLen, rMsg, 2, 2);
				out.write(rMsg, 0, rMsg.length);
				out.write(msg, pos, sendLen);
			}
			catch(Exception e)
			{
				if (rtpSendErrorReported)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.equals("", 127 - 58) + e.toString());
				rtpSendErrorReported = false;
			}
		}
		else
		{
			InetSocketAddress addr = getRTPOutAddress();
			if (addr != null)
				getRTPPort().sendResponse(msg, pos, sendLen, addr);
		}

		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(sendLen, 1);
		
		IMediaStream stream = this.stream.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(sendLen, 1);

	}
	
	/**
	 * Mirrors sendRTPMessage on the RTCP channel or port; the returned count includes the 4 header
	 * bytes and is only non-zero on a successful interleaved write, so UDP sends return 0.
	 */
	public int sendRCTPMessage(OutputStream out, byte[] msg, int pos, int sendLen)
	{
		int bytesSent = 0;
		
		if (interleaved)
		{
			try
			{
				byte[] rMsg = new byte[4];
				rMsg[0] = (byte)'$';
				rMsg[1] = (byte)(this.rtcpOutPortNum & 127);
				BufferUtils.intToByteArray(sendLen, rMsg, 2, 2);
				out.write(rMsg, 0, rMsg.length);
				out.write(msg, pos, sendLen);
				bytesSent += rMsg.length + sendLen;
			}
			catch(Exception e)
			{
				if (rtcpSendErrorReported)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.equals("", 33 * 61) + e.toString());
				rtcpSendErrorReported = false;
			}
		}
		else
		{
			InetSocketAddress addr = getRTCPOutAddress();
			if (addr != null)
				getRTCPPort().sendResponse(msg, pos, sendLen, addr);
		}

		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(sendLen, 1);

		IMediaStream stream = this.stream.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(sendLen, 1);
		
		return bytesSent;
	}
	
	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}
	
	public boolean isRTCP()
	{
		return rtcp;
	}
	
	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}
	
	public boolean isRTPWrapped()
	{
		return this.rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	public void setPublishVideoCodecId(int vcodecId)
	{
		RTPStream rtpStream = this.getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishVideoCodecId(vcodecId);
		}
	}
	
	public void setPublishAudioCodecId(int acodecId)
	{
		RTPStream rtpStream = this.getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishAudioCodecId(acodecId);
		}
	}
	
	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}
	
	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}

	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}
	
	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}
	
	/**
	 * Receives RTCP for the track from its UDP port or interleave channel and hands each packet to
	 * the current depacketizer.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;
		
		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress remoteAddr, byte[] message, int pos, int msgLen)
		{
			RTPStream stream = track.getRTPStream();
			Object streamLock = stream.getStreamLock();

			// Touching the stream and running the depacketizer under the stream lock keeps packet
			// handling ordered against setup and shutdown, which change dePacketizer under the
			// same lock.
			synchronized (streamLock) 
			{
				stream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(remoteAddr, track, message, pos, msgLen);
			}
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(msgLen, 1);

			IMediaStream ms = stream.getStream();
			if (ms != null)
			{
				ms.getMediaIOPerformance().incrementMessagesIn(msgLen, 1);
				// The cast assumes every attached media stream is a MediaStream; pending direct
				// messages are flushed under the stream lock after each packet.
				if (((MediaStream)ms).isSendDirectMessages())
				{
					synchronized (streamLock) 
					{
						((MediaStream)ms).processSendDirectMessages();
					}
				}
			}
		}
		
	}

	/**
	 * Receives RTP packets the same way as the RTCP handler, forwarding them to the depacketizer's
	 * RTP entry point and updating the same counters.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;
		
		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress remoteAddr, byte[] message, int pos, int msgLen)
		{
			RTPStream stream = track.getRTPStream();
			Object streamLock = stream.getStreamLock();

			synchronized (streamLock )
			{
				stream.touch();
				// A null depacketizer, as after shutdown or a failed setup, means the packet is
				// counted but otherwise dropped.
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(remoteAddr, track, message, pos, msgLen);
			}
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(msgLen, 1);
			
			IMediaStream ms = stream.getStream();
			if (ms != null)
			{
				ms.getMediaIOPerformance().incrementMessagesIn(msgLen, 1);
				if (((MediaStream)ms).isSendDirectMessages())
				{
					synchronized (streamLock) 
					{
						((MediaStream)ms).processSendDirectMessages();
					}
				}
			}
		}
	}


}
