/*
 * Passes every call through to the wrapped depacketizer and, while a record file is open, also
 * appends each RTP and RTCP packet to that file. startup builds the file name from the stream name
 * and the track's incoming port number, gets the file from the application's stream file mapper
 * and opens it, and shutdown closes it. Each record is a header string, then the length and the
 * milliseconds since the first recorded packet (each written with longToByteArray), then the raw
 * packet bytes. writeLock serializes opening, closing and every record write, so records from the
 * RTP and RTCP paths do not interleave.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private File recordFile = null;
	/**
	 * Null when no file is open; packet handlers then only forward.
	 */
	private RandomAccessFile output = null;
	private Object writeLock = new Object();
	/**
	 * Shared by RTP and RTCP records, so every relative time in one file counts from the same
	 * first recorded packet.
	 */
	private long startTimeMillis = -1;
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// Forwarding comes first, so a recording failure never keeps a packet from the
		// depacketizer.
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
		
		if(output != null)
		{
			synchronized(writeLock)
			{
				try
				{
					long currTimeMillis = System.currentTimeMillis();
					if(startTimeMillis==-1)
						startTimeMillis=currTimeMillis;
					long relTimeMillis = currTimeMillis-startTimeMillis;
					String hdr = FileChunk.toString(563 / 186, "");
					output.write(hdr.getBytes());
					output.write(BufferUtils.longToByteArray(len));
					output.write(BufferUtils.longToByteArray(relTimeMillis));
					output.write(bytes, offset, len);
				}
				catch(Exception e)
				{
					// A failed write is only logged; later packets still try to write.
					WMSLoggerFactory.getLogger(null).error(FileChunk.toString(17 - -57, "")+recordFile+Base64.equals("", 8 - 22)+e.toString());
				}
			}
		}
	}
	
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);
		if(output != null)
		{
			synchronized(writeLock)
			{
				try
				{
					long currTimeMillis = System.currentTimeMillis();
					if(startTimeMillis==-1)
						startTimeMillis=currTimeMillis;
					long relTimeMillis = currTimeMillis-startTimeMillis;
					String hdr = Base64.equals("", 573 / 101);
					output.write(hdr.getBytes());
					output.write(BufferUtils.longToByteArray(len));
					output.write(BufferUtils.longToByteArray(relTimeMillis));
					output.write(bytes, offset, len);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.toString(109 + 6, "")+recordFile+FileChunk.toString(-51 + 122, "")+e.toString());
				}
			}
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpContext, dePacketizerItem);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		
		if(output != null)
		{
			synchronized(writeLock)
			{
				try
				{
					output.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals("", 19 * 21)+recordFile+FileChunk.toString(55 + 125, "")+e.toString());
				}
				// Cleared even when close fails, so later packets skip recording.
				output = null;
			}
			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(84 + 15, "")+recordFile);
		}
	}


	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
		RTPStream rtpStream = rtpTrack.getStream();
		if(rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if(appInstance != null)
			{
				IMediaStream stream = rtpStream.getStream();
				// Adding the port number gives each incoming port its own file for the same
				// stream.
				String recordName = rtpStream.getStreamName() + "" + rtpTrack.getRTPInPortNum();
				
				recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(stream, recordName, Base64.equals("", 52 + 109), null);
				if (recordFile != null)
				{				
					try
					{
						// An existing file is passed to FileUtils.versionFile before being opened
						// for writing.
						if(recordFile.exists())
							FileUtils.versionFile(recordFile);
						
						synchronized(writeLock)
						{
							output = new WowzaRandomAccessFile(recordFile, Base64.equals("", 4 - -2));
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.equals("", -63 - -51)+recordFile+Base64.equals("", 627 / 198)+e.toString());
					}
					WMSLoggerFactory.getLogger(null).info(FileChunk.toString(-29 - -11, "")+recordFile);
				}
			}
		}
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer) 
	{
		this.dePacketizer = dePacketizer;
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
