/*
 * Static helpers for receiving RTP streams and handling their session descriptions.
 * updateSDPDestination rewrites description text so its ports and host lines match an
 * RTPDestination, and decodeStreamInfo parses description text into an RTPStream with one RTPTrack
 * per track section. The startRTPPull overloads all end in the RTPDestination variant. That
 * variant registers a session, describes and creates the stream, sets up and plays its tracks, and
 * registers an idle handler that stopRTPPull later unregisters before shutting the session down.
 * writeCodecConfig and the two H.264 formatters build codec configuration packets, and
 * loadConfigFile parses an XML file whose depacketizer entries loadDePacketizers adds to the
 * context's depacketizer list.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class keeps no fields. All state it touches lives in the RTPContext, the RTPSessions, the
 * vhost idle workers and the media streams passed in or reached from the arguments.
 */
public class RTPUtils
{
	// Update the IP Address and ports specified in the SDP data
	public static String updateSDPDestination(RTPDestination rtpDest, String SDPData)
	{
		// The result starts as the input and is replaced only after the whole loop finishes. A
		// null SDPData, or any exception such as one from a null rtpDest, therefore returns the
		// text unchanged.
		String newSDPData = SDPData;
		
		try
		{
			if (SDPData != null)
			{	
	
				// Lines are split on a separator string from FileChunk.toString and each is
				// trimmed, so the output is rebuilt with its own terminators rather than the
				// original ones.
				String []dataLines = SDPData.split(FileChunk.toString(1020 / 188, ""));
			
				StringBuffer updatedSDP = new StringBuffer();
				
				String ipAddrString = null;
				
				// For a combined stream destination the stream port takes the place of the video
				// port, so rewritten lines that are not audio get the stream port.
				int videoPort = rtpDest.isStream()?rtpDest.getStreamPort():rtpDest.getVideoPort();
				int audioPort = rtpDest.getAudioPort();
				
				boolean isMulticast = rtpDest.isMulticast();
				
				for(int i=0;i<dataLines.length;i++)
				{
					String dataLine = dataLines[i].trim();
					
					// skip empty lines
					if (dataLine.length() <= 0)
						continue;
					
					// Every non-empty line is copied except those that start with the prefix
					// tested next, which are dropped from the output.
					boolean copyInputLine = true;
					
					if (dataLine.startsWith(Base64.equals("", 333 / 66)))
					{
						copyInputLine = false;
					}
					else if (dataLine.startsWith(FileChunk.toString(76 - 18, "")))
					{
						// Lines starting with this second prefix are rewritten. They get the video
						// (or stream) port by default, and they get the audio port and audio host
						// when they also start with the audio prefix tested next.
						int port = videoPort;
						if (dataLine.startsWith(FileChunk.toString(452 / 74, "")))
						{
							port = audioPort;
							// The generated host line is the prefix, the destination's host type,
							// a space and the host, with the TTL appended for multicast. It waits
							// in ipAddrString until the rewritten line has been copied.
							ipAddrString = FileChunk.toString(29 * 57, "") + rtpDest.getHostType() + " "+rtpDest.getAudioHost() + (isMulticast?""+rtpDest.getTTL():"");
						}
						else
						{
							ipAddrString = Base64.equals("", 819 / 196) + rtpDest.getHostType() + " "+rtpDest.getVideoHost() + (isMulticast?""+rtpDest.getTTL():"");
						}
						
						// If the marker is found, the three characters starting at its index are
						// replaced by the chosen port with a space on each side. A line without
						// the marker keeps its text but still gets a host line after it.
						int portIdx = dataLine.indexOf(Base64.equals("", 23 * 17));
		
						if (portIdx >= 0)
							dataLine = dataLine.substring(0,portIdx)+" "+port+" "+dataLine.substring(portIdx+3);
	
					}
	
					if (copyInputLine){
						// Each copied line gets a terminator. A pending host line is written
						// directly after the line that produced it and then cleared, so each
						// rewritten line is followed by exactly one host line.
						updatedSDP.append(dataLine+Base64.equals("", 21 * 43));
						if (ipAddrString != null)
						{
							updatedSDP.append(ipAddrString+Base64.equals("", 55 - -36));
							ipAddrString = null;
						}
					}
	
				}
				newSDPData = updatedSDP.toString();
			}			

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.equals("", 120 - 63)+e.toString());
		}
		
		return newSDPData;
	}

	public static double[] decodeRangeHeader(String range)
	{
		// Both entries start at -1.0, and the caller gets that for any value that is absent or
		// fails to parse. Null input and input without the expected prefix both return {-1.0,
		// -1.0}; the latter also logs a warning.
		double dRange[] = new double[2];
		dRange[0] = -1.0d;
		dRange[1] = -1.0d;
		
		if (range != null)
		{
			if (range.startsWith(Base64.equals("", 25 * 33)))
			{
				// Four characters are removed from the front, and the remainder is trimmed before
				// it is split.
				range = range.substring(4).trim();
				
				String seconds = null;
				String fraction = null;
				
				int idx = range.indexOf("");
				// The text is split at the separator index: what precedes it becomes the first
				// value and what follows it the second. An empty second part is treated as absent
				// and leaves dRange[1] at -1.
				if (idx >= 0)
				{
					fraction = range.substring(idx+1).trim();
					range = range.substring(0,idx).trim();						
					if (fraction.length() <= 0)
						fraction = null;
				}
				
				// If the first part starts with this prefix, neither value is parsed and both stay
				// -1.
				if (!range.startsWith(Base64.equals("", 23 + 19)))
				{
					seconds = range;

					try
					{
						// A value that does not parse as a double leaves its -1 in place. The
						// second value is tried independently of the first.
						dRange[0] = Double.parseDouble(seconds);
					}
					catch(Exception e)
					{
					
					}

					if (fraction != null)
					{
						try
						{
							dRange[1] = Double.parseDouble(fraction);
						}
						catch(Exception e)
						{
						
						}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.equals("", 15 * 43)+range);
		}
		
		return dRange;
	}

	/**
	 * Undoes what startRTPPull registers: the idle handler is taken off the vhost idle workers,
	 * then the session is shut down. Nothing happens when the session or its application instance
	 * is null. A null rtppps throws inside the try and is only logged.
	 */
	public static void stopRTPPull(RTPPushPublishSession rtppps)
	{
		try
		{
			RTPSession rtpSession = rtppps.getRTPSession();
			if (rtpSession != null)
			{				
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();
					
					// cleanup the object
					RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
					if (idleHandler != null){
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
					}
					
					// A fresh RTPRequestStatus is passed to shutdown, and its contents are not
					// read afterwards.
					RTPRequestStatus rtpReqStatus = new RTPRequestStatus();
					if (rtpSession != null)
						rtpSession.shutdown(rtpReqStatus);
				}
			}
			
		}
        catch (Exception e) 
        {
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.equals("", 7 * 45)+e.toString());
        	e.printStackTrace();
        }
		
	}
	
	/**
	 * Delegates with videoPort -1. When isStream is false and a video track exists, it is set up
	 * on port -1 with RTCP port 0.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance,String streamName,boolean isStream,String destAddr,int audioPort, boolean isRTPWrapped)
	{
		return startRTPPull(appInstance,streamName,isStream,destAddr,audioPort,-1,isRTPWrapped);		
	}

	/**
	 *  
	 * @param appInstance A reference to the IApplicationInstance object for the application and instance that will be pulling the stream.
	 * @param streamName The name of the stream that will be created
	 * @param isStream True if you want to pull in the stream (RTP/RTCP) over the same port. When this value is true, audioPort is the port number for the stream and videoPort is set to -1. When this value is false, audioPort is the port number for the audio stream and videoPort is the port number for the video stream.
	 * @param destAddr The IP Address or hostname of the media server sending the stream
	 * @param audioPort The port number to receive audio data (or both audio/video data if isStream is true)
	 * @param videoPort The port number to receive video data or -1 to receive audio/video data on audioPort.
	 * @return A RTPPushPublishSession object that you can use to stop the stream. Null if the stream could not be activated.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance,String streamName,boolean isStream,String destAddr,int audioPort,int videoPort)
	{
		// Same as the seven-argument variant with isRTPWrapped fixed to true.
		return startRTPPull(appInstance,streamName,isStream,destAddr,audioPort,videoPort,true);		
	}

	/**
	 * Uses videoPort -1 with RTP wrapping on. With isStream true, the single port in audioPort
	 * carries both media.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance,String streamName,boolean isStream,String destAddr,int audioPort)
	{
		return startRTPPull(appInstance,streamName,isStream,destAddr,audioPort,-1,true);		
	}
	
	/**
	 * Packs the arguments into an RTPDestination. With isStream, only the stream port is set, from
	 * audioPort, and videoPort is ignored; otherwise the audio and video ports are set separately.
	 * One host serves both media.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance,String streamName,boolean isStream,String destAddr,int audioPort,int videoPort, boolean isRTPWrapped)
	{
		RTPDestination rtpDest = new RTPDestination();
		rtpDest.setHost(destAddr);
		
		if(isStream){
			rtpDest.setStreamPort(audioPort);
		}
		else
		{
			rtpDest.setAudioPort(audioPort);
			rtpDest.setVideoPort(videoPort);
		}
		
		rtpDest.setRTPWrapped(isRTPWrapped);
		
		return startRTPPull(appInstance,streamName,rtpDest);
		
	}
	
	/**
	 * Sets up and starts a pulled stream from the settings in rtpDest. A result is returned
	 * whenever the RTPSession object was constructed, even if a later step threw and was logged.
	 * Null comes back only when the failure happened earlier, for example when appInstance is
	 * null.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance,String streamName,RTPDestination rtpDest)
	{
		RTPPushPublishSession rtppps = null;
		
		int defStreamPort = rtpDest.getStreamPort();
		int defAudioPort = rtpDest.getAudioPort();
		int defVideoPort = rtpDest.getVideoPort();
		String defAddr = rtpDest.getHost();
		String defAudioAddr = rtpDest.getAudioHost();
		String defVideoAddr = rtpDest.getVideoHost();		
		// describe receives 1 for a combined stream destination and -1 otherwise.
		int trackType = rtpDest.isStream() ? 1 : -1;
		boolean isRTPWrapped = rtpDest.isRTPWrapped();
		boolean isMulticast = rtpDest.isMulticast();
		int ttl = rtpDest.getTTL();
		
		// The general host falls back to the video host, then the audio host, and each media host
		// then falls back to the general host. For example, with only an audio host A set,
		// defAddr, defAudioAddr and defVideoAddr all become A.
		if (defAddr == null)
			defAddr = defVideoAddr;

		if (defAddr == null)
			defAddr = defAudioAddr;

		if (defAudioAddr == null)
			defAudioAddr = defAddr;

		if (defVideoAddr == null)
			defVideoAddr = defAddr;
		
		RTPSession rtpSession = null;
		String SDPData = null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();

			RTPContext rtpContext = vhost.getRTPContext();
			
			RTPSessions rtpSessions = rtpContext.getSessions();
			String rtpSessionId = rtpSessions.getNextSessionId();
			rtpSession = new RTPSession(rtpSessionId);

			// The session joins the shared session list before the stream exists, so it stays
			// registered even if later steps fail.
			rtpSessions.addSession(rtpSession);
			
			// The name passed to RTPStream combines the application name, the instance name and
			// the stream name.
			String fullStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
			RTPStream rtpStream = new RTPStream(rtpContext,fullStreamName);
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(defAddr);
			rtpSession.addRTSPStream(rtpStream);
			
			rtpSession.setAppInstance(appInstance);			
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());

			// decodeStreamExtension returns the base name in kv[0] and the extension in kv[1]. The
			// base name is what the stream is named and logged under.
			String [] kv = ModuleUtils.decodeStreamExtension(streamName,Base64.equals("", 29 - 30));
			String baseStreamName = kv[0];
			String streamExt = kv[1];
			rtpStream.setStreamName(baseStreamName);
			rtpStream.setStreamNameLogging(baseStreamName);
			rtpStream.setStreamExt(streamExt);
			
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);
			
			rtpSessions.notifySessionCreate(appInstance, rtpSession);
			
			RTPRequestStatus rtpReqStatus = new RTPRequestStatus();
			
			rtpSession.setDescribe(true);
			// The describe output is kept and handed back in the RTPPushPublishSession as its SDP
			// data, even if the setup that follows fails.
			SDPData = rtpStream.describe(rtpSession, trackType, rtpReqStatus);
			
			// create the stream if it does not exist yet
			if (!rtpStream.streamExists())
			{
				rtpStream.createStream(rtpReqStatus);
			}
			
			// Tracks are set up and played, and the idle handler registered, only if the stream
			// exists after the create attempt. Otherwise the session is returned without them.
			if (rtpStream.streamExists())
			{
				// setup the tracks
				RTPTrack sTrack = rtpStream.getStreamTrack();
				
				// The setup text's prefix depends on whether a single stream track exists and
				// whether the destination is multicast. Each setup call then appends a port
				// marker, the RTP port, and that port plus one for RTCP; a stream port of 10000
				// yields 10000 and 10001.
				String setupReq = (sTrack!=null?Base64.equals("", 33 - -7):FileChunk.toString(49 * 39, ""))+""+(isMulticast?Base64.equals("", 28 + 96):Base64.equals("", 20 - -43))+"";
				
				// A stream track carries both media on one port pair. Only when there is none are
				// the video and audio tracks set up, each on its own ports and host.
				if (sTrack != null)
				{
					sTrack.setup(rtpReqStatus, setupReq+FileChunk.toString(1590 / 229, "")+defStreamPort+""+(defStreamPort+1));
					sTrack.setRTPWrapped(isRTPWrapped);
					// For multicast, the output host and both the RTP and RTCP TTLs are set on the
					// track from the destination.
					if (isMulticast)
					{
						sTrack.setOutHost(defAddr);
						sTrack.setRTPTTL(ttl);
						sTrack.setRTCPTTL(ttl);
					}
				}
				else
				{
					RTPTrack vTrack = rtpStream.getVideoTrack();
					if (vTrack != null)
					{
						vTrack.setup(rtpReqStatus, setupReq+FileChunk.toString(712 / 193, "")+defVideoPort+""+(defVideoPort+1));
						vTrack.setRTPWrapped(isRTPWrapped);					
						if (isMulticast)
						{
							vTrack.setOutHost(defVideoAddr);
							vTrack.setRTPTTL(ttl);
							vTrack.setRTCPTTL(ttl);
						}
					}
					RTPTrack aTrack = rtpStream.getAudioTrack();
					if (aTrack != null)
					{
						aTrack.setup(rtpReqStatus, setupReq+Base64.equals("", 675 / 180)+defAudioPort+""+(defAudioPort+1));
						aTrack.setRTPWrapped(isRTPWrapped);	
						if (isMulticast)
						{
							aTrack.setOutHost(defAudioAddr);
							aTrack.setRTPTTL(ttl);
							aTrack.setRTCPTTL(ttl);
						}
					}
				}
				
				// Every track named by the stream is played before the stream itself.
				for(String trackName : rtpStream.getTrackNames())
				{
					RTPTrack track = rtpStream.getTrack(trackName);
					// tell the client to start playing
					track.play(rtpReqStatus, false);
				}
				
				rtpStream.play(rtpReqStatus);
				
				rtpStream.getMetadataPacket();
				
				// This handler is the one stopRTPPull reads back from the session and unregisters.
				RTPIdleHandler idleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(idleHandler);
				vhost.getIdleWorkers().registerIdleClient(idleHandler);
				
			}
			
		}
        catch (Exception e) 
        {
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.equals("", 801 / 153)+e.toString());
        	e.printStackTrace();
        }
		
		if (rtpSession != null)
		{
			rtppps = new RTPPushPublishSession();
			rtppps.setRTPSession(rtpSession);
			rtppps.setSDPData(SDPData);
		}
		
		return rtppps;
	}
	
	/**
	 * Writes one codec configuration packet into the track's media stream: a prefix built from
	 * cfgPaketType, followed by configData. For audio the prefix is two bytes: cfgPaketType in the
	 * high nibble with 0xF in the low nibble, then 0x00, so 10 gives 0xAF. For video it is five
	 * bytes: cfgPaketType with bit 4 set, then four zero bytes, so 7 gives 0x17. Nothing is
	 * written when the RTP stream has no media stream, and a null configData throws inside the try
	 * and is only logged.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack,int cfgPaketType,long absTime,byte[] configData)
	{
    	int paketType = cfgPaketType;
    	int dataLength = 0;
    	
    	try
    	{
    		byte[] dataPrefix = null;
        	
    		if (rtpTrack.isAudio())
    		{
    			dataPrefix = new byte[2];
    			
    			int flag = 0xF;
    			// The byte cast keeps only the low eight bits, so a cfgPaketType above 15 loses
    			// its upper bits.
    			dataPrefix[0] = (byte) ((paketType << 4) | flag);
    			dataPrefix[1] = (byte) 0x00;
    			
    			dataLength = configData.length+2;    				
    		}
    		else
    		{
    			dataPrefix = new byte[5];
    			
    			paketType |= 1 << 4;
    			
    			dataPrefix[0] = (byte) paketType;
    			dataPrefix[1] = (byte) 0x00;
    			dataPrefix[2] = (byte) 0x00;
    			dataPrefix[3] = (byte) 0x00;
    			dataPrefix[4] = (byte) 0x00;		
    			
    			dataLength = configData.length+5;    				
    		}    		
    		
    		IMediaStream mediaStream = rtpTrack.getRTPStream().getStream();
    		if (mediaStream != null)
    		{
    			// The timecode and the total size are set before the packet is started and the two
    			// pieces are appended. The size equals the bytes appended; 4 bytes of config give
    			// 6 for audio and 9 for video.
    			if (rtpTrack.isAudio())
    			{
    				mediaStream.setAudioTC(absTime,true);
    				mediaStream.setAudioSize(dataLength);
    				mediaStream.startAudioPacket();
    				mediaStream.addAudioData(dataPrefix, 0, dataPrefix.length);
    				mediaStream.addAudioData(configData, 0, configData.length);
    			}
    			else
    			{
    				mediaStream.setVideoTC(absTime,true);
    				mediaStream.setVideoSize(dataLength);
    				mediaStream.startVideoPacket();
    				mediaStream.addVideoData(dataPrefix, 0, dataPrefix.length);
    				mediaStream.addVideoData(configData, 0, configData.length);
    			}
    		}

    	}
        catch (Exception e) 
        {
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.equals("", -55 - -23)+e.toString());
        	e.printStackTrace();
        }
	}
	
	/**
	 * Same packet layout as the overload above, with fixed types. Audio uses 0xA, giving a first
	 * byte of 0xAF. Video uses 7 plus 16, giving 0x17, the same header byte
	 * formatH264CodecConfigPacket writes.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack,long absTime,byte[] configData)
	{
    	int paketType = 0;
    	int dataLength = 0;
    	
    	try
    	{
    		byte[] dataPrefix = null;
        	
    		if (rtpTrack.isAudio())
    		{
    			dataPrefix = new byte[2];
    			
    			int flag = 0xF;
    			paketType = 0xA;
    			dataPrefix[0] = (byte) ((paketType << 4) | flag);
    			dataPrefix[1] = (byte) 0x00;
    			
    			dataLength = configData.length+2;    				
    		}
    		else
    		{
    			dataPrefix = new byte[5];
    			
    			paketType = 7;
    			// Adding 1 << 4 here equals the OR in the other overload because 7 has bit 4
    			// clear.
    			paketType += 1 << 4;
    			
    			dataPrefix[0] = (byte) paketType;
    			dataPrefix[1] = (byte) 0x00;
    			dataPrefix[2] = (byte) 0x00;
    			dataPrefix[3] = (byte) 0x00;
    			dataPrefix[4] = (byte) 0x00;		
    			
    			dataLength = configData.length+5;    				
    		}    		
    		
    		// As above, nothing is written when no media stream is attached, and errors are logged
    		// rather than thrown.
    		IMediaStream mediaStream = rtpTrack.getRTPStream().getStream();
    		if (mediaStream != null)
    		{
    			if (rtpTrack.isAudio())
    			{
    				mediaStream.setAudioTC(absTime,true);
    				mediaStream.setAudioSize(dataLength);
    				mediaStream.startAudioPacket();
    				mediaStream.addAudioData(dataPrefix, 0, dataPrefix.length);
    				mediaStream.addAudioData(configData, 0, configData.length);
    			}
    			else
    			{
    				mediaStream.setVideoTC(absTime,true);
    				mediaStream.setVideoSize(dataLength);
    				mediaStream.startVideoPacket();
    				mediaStream.addVideoData(dataPrefix, 0, dataPrefix.length);
    				mediaStream.addVideoData(configData, 0, configData.length);
    			}
    		}

    	}
        catch (Exception e) 
        {
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.toString(24 - -56, "")+e.toString());
        	e.printStackTrace();
        }
	}

	/**
	 * Reads the depacketizer entries under el and adds each one that is instantiated successfully
	 * to the context's depacketizer list. An entry needs both a name child and a class child, or
	 * it is skipped without a message. An exception stops the loop, but entries already added stay
	 * in the list.
	 */
	private static void loadDePacketizers(RTPContext rtpContext,Element el)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			final String xpathExpr = FileChunk.toString(47 * 51, "");
			// Three XPath expressions are compiled once per call. One selects the entries, and the
			// other two select property nodes inside each entry.
			final XPathExpression DEPACKETIZERS = xpath.compile(xpathExpr);
			final XPathExpression EXE_PROPERTY = xpath.compile(FileChunk.toString(61 * 33, ""));			
			final XPathExpression EXE_CONFIG_PROPERIES = xpath.compile(Base64.equals("", 111 + 18));  
			
			NodeList DEPACKETIZERList = (NodeList)DEPACKETIZERS.evaluate(el, XPathConstants.NODESET);
			if (DEPACKETIZERList != null)
			{
				for(int i=0;i<DEPACKETIZERList.getLength();i++)
				{
					Element depEl = (Element)DEPACKETIZERList.item(i);

					Node nameEl = XMLUtils.getNodeByTagName(depEl, Base64.equals("", -16 - 42));
					Node classEl = XMLUtils.getNodeByTagName(depEl, Base64.equals("", -55 - -64));
					Node descriptionEl = XMLUtils.getNodeByTagName(depEl, FileChunk.toString(432 / 100, ""));
					
					RTPDePacketizerList rtpDepList  = rtpContext.getDePacketizerList();
					
					if (nameEl != null && classEl != null)
					{
						String name = XMLUtils.getNodeValue(nameEl);
						String className = XMLUtils.getNodeValue(classEl);
						String description = null;

						if (descriptionEl != null)
							description = XMLUtils.getNodeValue(descriptionEl);
						
						// make sure the name is unique
						if (rtpDepList.exists(name))
						{
							// On a name clash, a counter starting at 1 is appended until an unused
							// name is found; if x and x1 are taken, the entry becomes x2. The
							// check runs against entries already in the list, including those
							// added earlier in this loop.
							boolean uniqueGen = false;
							
							int duplicateNum = 1;
							String testName;
							
							while(!uniqueGen)
							{
								testName = name+""+duplicateNum+"";
								if (!rtpDepList.exists(testName))
								{
									name = testName;
									break;
								}
								else
									duplicateNum++;
							}
						}
						
						RTPDePacketizerItem depItem = new RTPDePacketizerItem(name,className);
						if (description != null)
							depItem.setDescription(description);
	
						WMSProperties props = depItem.getProperties();
						
						// Both property node sets are loaded into the same properties object, the
						// second set after the first.
						NodeList nodes = (NodeList)EXE_CONFIG_PROPERIES.evaluate(depEl, XPathConstants.NODESET); 
						if (nodes != null)
						{
							XMLUtils.loadConfigProperies(nodes, props);
						}					
						
						nodes = (NodeList)EXE_PROPERTY.evaluate(depEl, XPathConstants.NODESET); 
						if (nodes != null)
						{
							XMLUtils.loadConfigProperies(nodes, props);
						}					
						
						// The factory's instance is stored on the item even when it is null. Only
						// items with an instance are put in the list, so an entry whose class
						// yields no instance is left out without a log line.
						IRTPDePacketizer rtpDePacketizer = RTPDePacketizerFactory.createInstance(rtpContext,depItem);
						depItem.setInstance(rtpDePacketizer);
						
						if (rtpDePacketizer != null)
						{
							rtpDepList.put(name, depItem);
							
							// Debug output goes through the MediaWriterUtils logger, so it appears
							// only when debug is on for that class.
							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(depItem.toString());						
						}
					}
					
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.equals("", 33 * 31)+xpathExpr+FileChunk.toString(38 + 79, ""));
				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.equals("", 148 / 46)+e.toString());
			e.printStackTrace();
		}
				
	}

	/**
	 * Parses the XML file at filePath and hands its root element to loadDePacketizers. Read or
	 * parse failures are logged with the path and printed, and in that case nothing is added to
	 * the context.
	 */
	public static void loadConfigFile(RTPContext rtpContext,String filePath)
	{
		try
		{
			Document configDoc = null;

			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			configDoc = builder.parse(filePath);
			
			XMLUtils.newXPathFactory().newXPath();

			if (configDoc != null)
			{
				Element rootNode = configDoc.getDocumentElement();
				loadDePacketizers(rtpContext,rootNode);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.equals("", 371 / 93)+filePath+Base64.equals("", -54 - 14)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds an RTPStream from line-based description text. Lines are scanned in order, with
	 * rtpTrack holding the track being filled. A line with the track-start prefix closes the
	 * previous track and opens a new one, and many branches apply only before the first track
	 * (stream level) or only inside one (track level). Branches are tried in order, so the first
	 * matching prefix wins, and numbers that fail to parse are ignored. streamInfo must be
	 * non-null, because there is no try block here.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext,String streamName,String streamInfo)
	{
		RTPStream rtpStream= new RTPStream(rtpContext,streamName);
		// Debug logging uses the RTSPRequestMessage logger. Setting logger to null when debug is
		// off lets each line skip logging with one null check.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		RTPTrack rtpTrack = null;
								
		// Holds every line read since the last track was closed, and becomes the announce data of
		// the next track to be closed.
		String trackAnnounceData = "";
		
		// Set by a stream-level host line with a positive TTL, and applied only to tracks opened
		// after that line.
		int timeToLiveDefault = -1;
		
		// Every \r, and the string from Base64.equals, becomes \n before splitting.
		streamInfo = streamInfo.replace(Base64.equals("", 68 - 57), "\n");
		streamInfo = streamInfo.replace("\r", "\n");
		
		String []dataLines = streamInfo.split("\n");
		
		for(int i=0;i<dataLines.length;i++)
		{
			String dataLine = dataLines[i].trim();
			
			if (logger != null)
				logger.debug(Base64.equals("", 59 * 35)+dataLine);
			
			if (dataLine.startsWith(FileChunk.toString(-14 - -8, "")))
			{
				// The previous track is closed here. It gets the accumulated lines as announce
				// data, gets a default id by media kind if its id equals the value compared here,
				// and is added to the stream. The accumulator is reset only here, so lines before
				// the first track stay in the first track's announce data, and each later track's
				// data begins with its own start line.
				if (rtpTrack != null)
				{
					rtpTrack.setAnnounceData(trackAnnounceData);

					if (rtpTrack.getTrackId().equals(FileChunk.toString(10 - 41, "")))
					{
						if (rtpTrack.isVideo())
							rtpTrack.setTrackId(FileChunk.toString(-112 + 120, ""));
						if (rtpTrack.isAudio())
							rtpTrack.setTrackId(FileChunk.toString(99 - 60, ""));
					}
					rtpStream.addTrack(rtpTrack);
					
					trackAnnounceData = "";
				}
				
				// The new track gets any default TTL. Its kind then comes from the lowercased
				// first token after the first two characters: type 8, type 9, or RTCP disabled,
				// depending on which prefix the token starts with.
				rtpTrack = new RTPTrack(FileChunk.toString(397 / 58, ""));
				rtpTrack.setStream(rtpStream);
				
				if (timeToLiveDefault > 0)
				{
					rtpTrack.setRTPTTL(timeToLiveDefault);
					rtpTrack.setRTCPTTL(timeToLiveDefault);
				}
					
				String media[] = dataLine.substring(2).split(FileChunk.toString(63 * 17, ""));
				String trackType = media[0].trim().toLowerCase();
			
				if (trackType.startsWith(Base64.equals("", 55 * 31)))
					rtpTrack.setTrackType(8);
				else if (trackType.startsWith(Base64.equals("", 48 + 68)))
					rtpTrack.setTrackType(9);
				else if (trackType.startsWith(Base64.equals("", -26 - -22)))
					rtpTrack.setRTCP(false);

				if (media.length > 1)
				{
					try
					{
						// A positive port p read from the second token sets the RTP in port to p
						// and the RTCP in port to p+1. A value that does not parse leaves the
						// ports untouched.
						int portNum = Integer.parseInt(media[1].split("")[0]);
						if (portNum > 0)
						{
							rtpTrack.setRTPInPortNum(portNum);
							rtpTrack.setRTCPInPortNum(portNum+1);
						}
					}
					catch(Exception e)
					{
						
					}
				}
			}
			else if (dataLine.startsWith(FileChunk.toString(31 - -22, "")))
			{
				String audioLanguage = null;
				int idx = dataLine.indexOf("");
				if (idx >= 0)
					audioLanguage = dataLine.substring(idx+1).trim();
				if (audioLanguage != null)
					rtpStream.setMPEGTSAudioLanguage(audioLanguage);
			}
			else if (dataLine.startsWith(Base64.equals("", 30 + 114)) || 
					dataLine.startsWith(Base64.equals("", 20 - -5))  ||
					dataLine.startsWith(FileChunk.toString(35 * 19, "")))
			{
				// All three PID lines share one parser. A value starting with the tested prefix is
				// read in base 16 after its first two characters are cut, and otherwise in base
				// 10. Only a value of 0 or more is stored, and the line's prefix decides whether
				// it is the video, audio or program id.
				int pid = -1;
				int idx = dataLine.indexOf("");
				if (idx >= 0)
				{			
					String valStr = dataLine.substring(idx+1).trim();	
					int radix = 10;
					if (valStr.startsWith(FileChunk.toString(226 / 42, "")))
					{
						radix = 16;
						valStr = valStr.substring(2);
					}
					try
					{
						pid = Integer.parseInt(valStr,radix);
					}
					catch(Exception e)
					{
						
					}
				}
				
				if (pid >= 0)
				{
					if (dataLine.startsWith(FileChunk.toString(42 - -10, "")))
						rtpStream.setMPEGTSVideoPID(pid);
					else if (dataLine.startsWith(FileChunk.toString(109 - 39, "")))
						rtpStream.setMPEGTSAudioPID(pid);
					else if (dataLine.startsWith(Base64.equals("", -53 - -29)))
						rtpStream.setMPEGTSProgramID(pid);
				}
			
			}
			else if (dataLine.startsWith(FileChunk.toString(34 + 31, "")))
			{

				// These lines affect only the current track. Before the first track they only add
				// to the announce data.
				if (rtpTrack != null)
				{
					int idx = dataLine.indexOf("");
					if (idx >= 0)
						dataLine = dataLine.substring(idx+1);
					
					String mapParts[] = dataLine.split(" ");
					
					if (mapParts.length > 0)
					{					
						// The first part is the map type, and it is set even when it fails to
						// parse, as -1.
						int mapType = -1;
						try
						{
							mapType = Integer.parseInt(mapParts[0].trim());
						}
						catch(Exception e)
						{
							
						}

						rtpTrack.setRTPMapType(mapType);
					}
					
					if (mapParts.length > 1)
					{					
						// The last space-separated part is split into up to three fields: sample
						// type, timescale and, for audio tracks only, channel count. Each field
						// present is also stored as track info, and a sample type starting with
						// the prefix tested below turns RTCP off.
						String kv[] = mapParts[mapParts.length-1].trim().split(FileChunk.toString(1007 / 206, ""));
						if (kv.length > 0)
						{
							rtpTrack.addTrackInfo(FileChunk.toString(61 + 19, ""),kv[0]);
							rtpTrack.setSampleType(kv[0]);
							
							if (kv[0].startsWith(FileChunk.toString(1022 / 158, "")))
								rtpTrack.setRTCP(false);
						}
						if (kv.length > 1)
						{
							rtpTrack.addTrackInfo(FileChunk.toString(36 + 78, ""), kv[1]);
							try
							{
								rtpTrack.setTimescale(Integer.parseInt(kv[1]));
							}
							catch (Exception e)
							{
								
							}
						}								
						if (rtpTrack.isAudio()){
							if (kv.length > 2)
							{
								rtpTrack.addTrackInfo(FileChunk.toString(688 / 106, ""), kv[2]);
								try
								{
									rtpTrack.setChannelCount(Integer.parseInt(kv[2]));
								}
								catch(Exception e)
								{
									
								}
							}								
						}
					}
				}
			}
			else if (dataLine.startsWith(FileChunk.toString(-24 - 51, ""))) 
			{
				if (rtpTrack != null)
				{
					int idx = dataLine.indexOf(" ");
					if (idx >= 0)
					{
						// The text after the first space is split into name/value entries. Empty
						// entries are skipped, and names are lowercased before being stored as
						// track info.
						String params = dataLine.substring(idx+1).trim();
						
						String nameValues[] = params.split(FileChunk.toString(596 / 162, ""));
						for(int j=0;j<nameValues.length;j++)
						{
							String nameValue = nameValues[j].trim();
							if (nameValue.length() == 0)
								continue;
							
							idx = nameValue.indexOf("");
							if (idx >= 0)
							{
								String name = nameValue.substring(0,idx).trim().toLowerCase();
								String value = nameValue.substring(idx+1).trim();
								rtpTrack.addTrackInfo(name, value);
							}
						}
					}
				}
			}
			else if (dataLine.startsWith(Base64.equals("", 57 * 11)))
			{
				if (rtpTrack != null)
				{
					int idx = dataLine.indexOf("");
					if (idx >= 0)
					{
						// The id is taken as it stands, without trimming.
						String trackid = dataLine.substring(idx+1);
						rtpTrack.setTrackId(trackid);
					}
				}
			}
			else if (dataLine.startsWith(Base64.equals("", 15 * 55)))
			{
				if (rtpTrack != null)
				{
					int idx = dataLine.indexOf("");
					if (idx >= 0)
					{
						String value = dataLine.substring(idx+1).trim();
						rtpTrack.addTrackInfo(Base64.equals("", 25 * 3), value);
					}
				}				
			}
			else if (dataLine.startsWith(Base64.equals("", 50 + 80)))
			{
				if (rtpTrack != null)
				{
					int idx = dataLine.indexOf("");
					if (idx >= 0)
					{
						String value = dataLine.substring(idx+1).trim();
						
						// The value is split twice; the second split gives the width first and
						// then the height. If the height fails to parse, the width has already
						// been set.
						String frameSize[] = value.split(Base64.equals("", 108 - 73));
						if (frameSize.length >= 2)
						{
							frameSize = frameSize[1].split(Base64.equals("", 926 / 203));
							
							if (frameSize.length >= 2)
							{
								try
								{
									rtpTrack.setFrameWidth(Integer.parseInt(frameSize[0]));
									rtpTrack.setFrameHeight(Integer.parseInt(frameSize[1]));
								}
								catch(Exception e)
								{
								
								}
							}
						}
						
						
					}
				}				
			}
			else if (dataLine.startsWith(Base64.equals("", 1030 / 155)))
			{
				// There are three SSRC forms. This one replaces the upper 32 bits and keeps the
				// lower, the next replaces the lower and keeps the upper, and the third replaces
				// the whole value. An SSRC of 0x0000000100000002 with a value of 5 here gives
				// 0x0000000500000002. A value that fails to parse stays 0 and is still applied,
				// and without a current track the value is discarded.
				long ssrcValue = 0;
				
				int idx = dataLine.indexOf("");
				if (idx >= 0)
				{
					String value = dataLine.substring(idx+1).trim();
					String valueArray [] = value.split(Base64.equals("", 60 + 109));
					if (valueArray.length > 0)
					{
						int radix = 10;
						if (valueArray[0].startsWith(FileChunk.toString(-30 - 61, "")))
						{
							radix = 16;
							valueArray[0] = valueArray[0].substring(2);
						}

						try
						{
							ssrcValue = Long.parseLong(valueArray[0],radix);
						}
						catch (Exception e) 
						{
						}
						if (rtpTrack != null)
							rtpTrack.setSSRC((rtpTrack.getSSRC() & 0xFFFFFFFFl) + (ssrcValue<<32));
					}
				}
			}			
			else if (dataLine.startsWith(Base64.equals("", 57 * 51)))
			{
				long ssrcValue = 0;
				
				int idx = dataLine.indexOf("");
				if (idx >= 0)
				{
					String value = dataLine.substring(idx+1).trim();
					String valueArray [] = value.split(FileChunk.toString(32 - -29, ""));
					if (valueArray.length > 0)
					{
						int radix = 10;
						if (valueArray[0].startsWith(FileChunk.toString(-62 - 58, "")))
						{
							radix = 16;
							valueArray[0] = valueArray[0].substring(2);
						}

						try
						{
							ssrcValue = Long.parseLong(valueArray[0],radix);
						}
						catch (Exception e) 
						{
						}
						// The sum equals an OR only while ssrcValue fits in 32 bits; a larger
						// value carries into the upper half.
						if (rtpTrack != null)
							rtpTrack.setSSRC((rtpTrack.getSSRC() & 0xFFFFFFFF00000000l) + ssrcValue);
					}
				}
			}			
			else if (dataLine.startsWith(FileChunk.toString(813 / 185, "")))
			{
				long ssrcValue = 0;
				
				int idx = dataLine.indexOf("");
				if (idx >= 0)
				{
					String value = dataLine.substring(idx+1).trim();
					String valueArray [] = value.split(Base64.equals("", 18 + 92));
					if (valueArray.length > 0)
					{
						int radix = 10;
						if (valueArray[0].startsWith(FileChunk.toString(59 * 55, "")))
						{
							radix = 16;
							valueArray[0] = valueArray[0].substring(2);
						}

						try
						{
							ssrcValue = Long.parseLong(valueArray[0],radix);
						}
						catch (Exception e) 
						{
						}
						
						
						if (rtpTrack != null)
							rtpTrack.setSSRC(ssrcValue);
					}
				}
			}
			else if (rtpTrack == null && dataLine.startsWith(Base64.equals("", 1107 / 228)))
			{
				// These stream-level lines are tried only before the first track. Each is stored
				// as stream info under its key when the text after its first two characters is
				// non-empty. Once a track exists, these lines fall through to the later branches.
				String data = dataLine.substring(2).trim();
				if (data.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.equals("", 57 * 37), data);
				}
			}
			else if (rtpTrack == null && dataLine.startsWith(Base64.equals("", 59 + 55)))
			{
				String data = dataLine.substring(2).trim();
				if (data.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.equals("", 83 - 72), data);
					// The split fields give the session id at index 1, the version at index 2 and
					// the address at index 5. An id or version that does not parse is stored as
					// -1.
					String vars[] = data.split(FileChunk.toString(579 / 93, ""));
					
					if (vars.length > 1)
					{
						long sessionId = -1;
						try
						{
							sessionId = Long.parseLong(vars[1]);
						}
						catch(Exception e)
						{
							
						}
						rtpStream.setStreamSessionId(sessionId);
					}
					if (vars.length > 2)
					{
						long sessionVer = -1;
						try
						{
							sessionVer = Long.parseLong(vars[2]);
						}
						catch(Exception e)
						{
							
						}
						rtpStream.setStreamSessionVersion(sessionVer);
					}					
					if (vars.length > 5)
					{
						rtpStream.setStreamSessionIp(vars[5]);
					}					
				}
			}
			else if (rtpTrack == null && dataLine.startsWith(Base64.equals("", 1004 / 252))){
				String data = dataLine.substring(2).trim();
				if (data.length() > 0)
					rtpStream.addStreamInfo(Base64.equals("", 477 / 126), data);
			}
			else if (rtpTrack == null && dataLine.startsWith(Base64.equals("", 34 - -29))){
				String data = dataLine.substring(2).trim();
				if (data.length() > 0)
					rtpStream.addStreamInfo(Base64.equals("", 102 + 79), data);
			}
			else if (rtpTrack == null && dataLine.startsWith(Base64.equals("", 601 / 178))){
				String data = dataLine.substring(2).trim();
				if (data.length() > 0)
					rtpStream.addStreamInfo(Base64.equals("", 1300 / 186), data);
			}
			else if (rtpTrack == null && dataLine.startsWith(FileChunk.toString(19 * 43, ""))){
				String data = dataLine.substring(2).trim();
				if (data.length() > 0)
					rtpStream.addStreamInfo(Base64.equals("", 109 - 48), data);
			}
			else if (rtpTrack == null && dataLine.startsWith(Base64.equals("", 11 * 61))){
				String data = dataLine.substring(2).trim();
				if (data.length() > 0)
					rtpStream.addStreamInfo(FileChunk.toString(17 - 12, ""), data);
			}
			else if (dataLine.startsWith(FileChunk.toString(21 + 118, ""))){
				// Host lines are read at both levels: the third field is the host, and the text
				// after the separator within it is a TTL. At stream level, a positive TTL becomes
				// the default for later tracks and the host goes to the stream. At track level, it
				// sets the track's RTP and RTCP TTL and host, and the whole text is also kept as
				// track info.
				String data = dataLine.substring(2).trim();
				if (rtpTrack == null){
					if (data.length() > 0)
					{
						rtpStream.addStreamInfo(FileChunk.toString(78 + 13, ""), data);
						String values[] = data.split(FileChunk.toString(-6 - -58, ""));
						if (values.length >= 3)
						{
							String host = values[2].trim();
							int idx = host.indexOf("");
							String timeToLive = null;
							if (idx >= 0)
							{
								timeToLive = host.substring(idx+1);;
								host = host.substring(0,idx);
							}

							if (timeToLive != null)
							{
								int value = -1;
								try
								{
									value = Integer.parseInt(timeToLive);
								}
								catch(Exception e)
								{
									
								}
								if (value > 0)
								{
									timeToLiveDefault = value;
								}
							}
							
							rtpStream.setHost(host);
						}
					}
				}else{

					String values[] = data.split(Base64.equals("", 1319 / 251));
					if (values.length >= 3)
					{
						String host = values[2].trim();
						int idx = host.indexOf("");
						String timeToLive = null;
						if (idx >= 0)
						{
							timeToLive = host.substring(idx+1);;
							host = host.substring(0,idx);
						}

						if (timeToLive != null)
						{
							int value = -1;
							try
							{
								value = Integer.parseInt(timeToLive);
							}
							catch(Exception e)
							{
								
							}
							if (value > 0)
							{
								rtpTrack.setRTPTTL(value);
								rtpTrack.setRTCPTTL(value);
							}
						}
						
						rtpTrack.setHost(host);
					}
					
					if (data.length() > 0){
						rtpTrack.addTrackInfo(FileChunk.toString(-18 - -19, ""),data);
					}
				}
			}
			else if (dataLine.startsWith(Base64.equals("", 11 * 3)))
			{
				if (rtpTrack != null)
				{
					int idx = dataLine.indexOf("");
					if (idx >= 0)
					{
						dataLine = dataLine.substring(idx+1).trim();
					}
					try
					{
						// Shifting left by 10 multiplies by 1024, so 128 becomes 131072.
						int bitsPerSec = Integer.parseInt(dataLine) << 10;
						rtpTrack.setBitrate(bitsPerSec);
					}
					catch(Exception e)
					{
						
					}
				}
			}
			else if (dataLine.startsWith(FileChunk.toString(3 * 37, ""))){
				// Stored at whichever level is current: stream info before the first track, and
				// track info after.
				String data = dataLine.substring(2).trim();
				if (data.length() > 0)
				{
					if (rtpTrack == null)
						rtpStream.addStreamInfo(FileChunk.toString(723 / 131, ""), data);
					else
						rtpTrack.addTrackInfo(Base64.equals("", 44 + 73), data);
				}
			}
			else if (rtpTrack == null && dataLine.startsWith(Base64.equals("", 29 * 23))){
				String data = dataLine.substring(2).trim();
				if (data.length() > 0)
					rtpStream.addStreamInfo(FileChunk.toString(22 + 2, ""), data);
			}
			else if (rtpTrack == null && dataLine.startsWith(Base64.equals("", 39 * 59))){
				String data = dataLine.substring(2).trim();
				if (data.length() > 0)
					rtpStream.addStreamInfo(FileChunk.toString(48 - -54, ""), data);
			}
			else if (rtpTrack == null && dataLine.startsWith(FileChunk.toString(52 - 23, ""))){
				String data = dataLine.substring(2).trim();
				if (data.length() > 0)
					rtpStream.addStreamInfo(FileChunk.toString(727 / 142, ""), data);
			}
			else if (dataLine.startsWith(FileChunk.toString(1292 / 206, "")))
			{
				if (rtpTrack != null)
				{
					String data = dataLine.substring(2).trim();
					int idx = data.indexOf("");
					
					if (idx >= 0)
					{
						data = data.substring(idx+1).trim();
						
						String values[] = data.split(FileChunk.toString(49 * 3, ""));
						
						// The track is marked interleaved only when the first field ends with the
						// suffix tested here. Later fields starting with the channel prefix give
						// the RTP channel and, after the range separator, the RTCP channel, both
						// stored as the track's in port numbers.
						if (values[0].endsWith(Base64.equals("", 79 + 11)))
						{
							rtpTrack.setInterleaved(true);
							for(int j=1;j<values.length;j++)
							{
								data = values[j].trim();
								if (data.startsWith(Base64.equals("", 51 - -8)))
								{
									idx = data.indexOf("");
									if (idx >= 0)
									{
										data = data.substring(idx+1);
										int idy = data.indexOf("");
										// idy must be above 0; otherwise the whole text is tried
										// as a single RTP channel.
										if (idy > 0)
										{
											try
											{
												int rtpChannel = Integer.parseInt(data.substring(0,idy));
												int rtcpChannel = Integer.parseInt(data.substring(idy+1));
												rtpTrack.setRTPInPortNum(rtpChannel);
												rtpTrack.setRTCPInPortNum(rtcpChannel);
											}
											catch(Exception e)
											{
												
											}
										}
										else
										{
											// a single channel number without a range
											try
											{
												int rtpChannel = Integer.parseInt(data.trim());
												rtpTrack.setRTPInPortNum(rtpChannel);
											}
											catch(Exception e)
											{
												
											}
										}
											
										
									}
								}
							}
						}
					}
				}
			}
			else if (dataLine.startsWith(FileChunk.toString(454 / 83, "")))
			{
				String data = dataLine.substring(2).trim();				
				if (data.length() != 0)
				{
					String key = null;
					String value = null;
					
					// Without a separator, the whole text is the key and the value is null. The
					// pair goes to the current track's info or, before the first track, to the
					// stream attributes.
					int idx = data.indexOf("");
					if (idx >= 0)
					{
						key = data.substring(0,idx).trim();
						value = data.substring(idx+1).trim();							
					}
					else
						key = data;
					
					if (rtpTrack != null)
						rtpTrack.addTrackInfo(key, value);
					else
						rtpStream.addStreamAttribute(key, value);
				}
			}
			
			// Every line, whether matched or not, is appended to the accumulated announce data
			// after its branch runs.
			trackAnnounceData += dataLine+"\n";			
		}

		// The last open track is closed the same way as inside the loop, since no later start line
		// closes it.
		if (rtpTrack != null)
		{
			rtpTrack.setAnnounceData(trackAnnounceData);
			
			if (rtpTrack.getTrackId().equals(Base64.equals("", 13 * 17)))
			{
				if (rtpTrack.isVideo())
					rtpTrack.setTrackId(Base64.equals("", 41 * 49));
				if (rtpTrack.isAudio())
					rtpTrack.setTrackId(FileChunk.toString(1400 / 241, ""));
			}

			rtpStream.addTrack(rtpTrack);
		
		}
		
		// Runs once all tracks and their info have been added to the stream.
		rtpStream.extractCodecConfigFromTrackInfo();
		
		return rtpStream;			
		
	}
	
	/**
	 * Wraps the record from formatH264CodecConfig in a five-byte header, so the result is five
	 * bytes longer. Byte 0 is 0x17 (16 plus 7) and bytes 1 to 4 are zero, the same header
	 * writeCodecConfig writes for video.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> ppsData,byte[] profileLevelId)
	{
		byte[] videoPacket = null;
		
		byte[] rawData = formatH264CodecConfig(sps, ppsData, profileLevelId);
		if (rawData != null)
		{
	    	videoPacket = new byte[5+rawData.length];
	    	
			// video config packet start: keyframe flag plus AVC codec id
			int paketType = 1 << 4;
	    	
			paketType += 7;
			
	    	videoPacket[0] = (byte) paketType;
	    	videoPacket[1] = (byte) 0x00;
			videoPacket[2] = (byte) 0x00;
			videoPacket[3] = (byte) 0x00;
			videoPacket[4] = (byte) 0x00;
			
			System.arraycopy(rawData, 0, videoPacket, 5, rawData.length);
		}
		
		return videoPacket;
	}

	/**
	 * Builds an AVC decoder configuration record with one SPS and every PPS in ppsList. Its length
	 * is 8 fixed bytes (version, three profile bytes, two flag bytes and two SPS length bytes),
	 * plus the SPS, one PPS count byte, and 2 plus the length of each PPS. An SPS of 10 bytes and
	 * one PPS of 4 bytes give 8 + 10 + 1 + 6 = 25. sps and ppsList must be non-null.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps,List<byte[]> ppsList,byte[] profileLevelId)
	{
		byte[] data = null;
		
		int length = 8 + sps.length +1;
		  
		for(byte[] pps : ppsList) {
			length += 2 + pps.length;
		}		
		
		data = new byte[length];

		int idx = 0;
		data[idx++] = 1;

		boolean haveProfileId = false;
		
		// profile id, constraint, level id
		if (profileLevelId != null && profileLevelId.length >= 3)
		{
			haveProfileId = true;
			data[idx++] = profileLevelId[0]; 
			data[idx++] = profileLevelId[1];
			data[idx++] = profileLevelId[2];							
		}
		
		// Without at least three profileLevelId bytes, the profile, constraint and level come from
		// sps[1] to sps[3], so sps then needs at least four bytes.
		if (!haveProfileId)
		{
			data[idx++] = sps[1];
			data[idx++] = sps[2];
			data[idx++] = sps[3];							
		}

		// NALLengthSizeMinus1
		data[idx++] = (byte) 0xFF;

		// numOfSequenceParameterSets
		data[idx++] = (byte) 0xE1;
		
		// Lengths are written as 16-bit big-endian, so an SPS or PPS over 65535 bytes loses its
		// high bits. The 0xFF byte before this gives 4-byte NAL lengths, and 0xE1 declares exactly
		// one SPS.
		data[idx++] = (byte) ((sps.length>>8) & 0xFF);
		data[idx++] = (byte) (sps.length & 0xFF);
		
		// spsData
		System.arraycopy(sps, 0, data, idx, sps.length);			

		idx += sps.length;
		
		// numPPS
		data[idx++] = (byte) (ppsList.size() & 0xFF);

		// Each entry is a two-byte length followed by its bytes. The count byte before the loop
		// keeps only the low eight bits of ppsList.size(), while the loop writes every entry.
		for(byte[] pps : ppsList)
		{
			// pps length
			data[idx+0] = (byte) ((pps.length>>8) & 0xFF);
			data[idx+1] = (byte) (pps.length & 0xFF);;
			
			System.arraycopy(pps, 0, data, idx+2, pps.length);			
			
			idx += 2 + pps.length;
			
		}
		
		return data;
		
	}
}
