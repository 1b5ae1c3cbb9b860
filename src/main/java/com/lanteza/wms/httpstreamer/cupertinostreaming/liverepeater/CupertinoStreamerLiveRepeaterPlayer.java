/*
 * Feeds a live stream from a Cupertino live stream packetizer's repeater items and writes them to
 * an OutputStream as chunked messages. init records the packetizer and repeater names; the first
 * play call locks the repeater streams if a packetizer exists, and close unlocks them. Each play
 * call finds the packetizer and restarts the sequence when its id changes. It then fetches the
 * items after lastSequence, serializes each one and writes it through packetOutput. packetOutput
 * sends a chunk header, then the header and data bytes in chunks of the client's send chunk size.
 * workBuffer serves as the header scratch array.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<CupertinoStreamerLiveRepeaterPlayer> logClass = CupertinoStreamerLiveRepeaterPlayer.class;
	
	private IMediaStream stream = null;
	private String liveStreamPacketizerName = null;
	private String liveStreamRepeaterName = null;

	/**
	 * The sequence passed to getRepeaterItems. It is reset to -1 when the packetizer id changes,
	 * and after a send it is set to the last data item's sequence + 1.
	 */
	private long lastSequence = -1L;
	
	/**
	 * Scratch array passed to packetOutput as headerInfo, which writes header bytes at indexes 0
	 * to 11 of it.
	 */
	private byte[] workBuffer = null;

	private int sendChunkSize = 0;
	
	/**
	 * Id of the packetizer last read from, -1 before the first one. A different id means a new
	 * packetizer instance.
	 */
	private int packetizerId = -1;
	/**
	 * True means the missing-packetizer warning may be logged. It is set false after one warning
	 * and back to true once a packetizer is found, so each absence is warned about once.
	 */
	private boolean missingPacketizerWarned = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	
	private boolean packetizerExists = false;
	private IApplicationInstance appInstance = null;
	
	private boolean firstPlay = true;

	public CupertinoStreamerLiveRepeaterPlayer()
	{
	}
	
	@Override
	public void init(IMediaStream stream,MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		this.stream = stream;
		this.liveStreamPacketizerName = this.stream.getLiveStreamPacketizer();
		this.liveStreamRepeaterName = this.stream.getLiveStreamRepeater();
		appInstance = streamMap.getAppInstance();
		// Checked once at init; it decides whether the first play call takes the repeater stream
		// lock.
		packetizerExists = appInstance.containsLiveStreamPacketizer(liveStreamRepeaterName);
	}
	
	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
		
	/**
	 * Grows the buffer but never shrinks it: sizes 128 then 4096 allocate twice, and a later 128
	 * keeps the 4096-byte array.
	 */
	protected void checkWorkBuffer(int bufferLen)
	{
		boolean rebuildBuffer = false;
		if (workBuffer == null)
			rebuildBuffer = true;
		else if (workBuffer.length < bufferLen)
			rebuildBuffer = true;
		
		if (rebuildBuffer)
			workBuffer = new byte[bufferLen];
	}
	
	public int play(IMediaStream stream,OutputStream os, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals) 
	{
		return 0;
	}

	public int play(OutputStream os, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals) 
	{
		int bytesSent = 0;
		
		if (firstPlay)
		{
			if (packetizerExists)
			{
				String streamName = stream.getName();
				String clientStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String lockName = Base64.equals("", 247 / 42);
				streamLock.lockRepeaterStreams(clientStreamName, appInstance, liveStreamPacketizerName, liveStreamRepeaterName, lockName);
			}
			
			firstPlay = false;
		}
		
		Client client = (Client)stream.getClient();
		// Read on every call, so a change in the client's chunk size applies to the next send.
		sendChunkSize = client.getSendChunkSize();
		
		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String streamName = stream.getName();
			ILiveStreamPacketizer liveStreamPacketizerAdapter = stream.getStreams().getLiveStreamPacketizer(streamName, liveStreamPacketizerName, false);
			
			if (liveStreamPacketizerAdapter == null)
			{
				if (missingPacketizerWarned )
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(23 * 23, "")+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+FileChunk.toString(248 / 43, "")+liveStreamPacketizerName);
					missingPacketizerWarned  = false;
				}	
			}
			else if (liveStreamPacketizerAdapter instanceof LiveStreamPacketizerCupertino )
			{
				missingPacketizerWarned  = true;
				
				LiveStreamPacketizerCupertino liveStreamPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizerAdapter;

				List<CupertinoRepeaterHolder> repeaterList = new ArrayList<CupertinoRepeaterHolder>();

				int thisPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
				// A new packetizer id restarts the sequence and puts a message item at the head of
				// the list. The message text depends on whether a previous id greater than zero
				// was seen.
				if (packetizerId != thisPacketizerId)
				{
					lastSequence = -1L;
					String repeaterMessage;
					if(packetizerId > 0)
						repeaterMessage = FileChunk.toString(11 * 9, "");
					else
						repeaterMessage = Base64.equals("", 39 - 33);
					CupertinoRepeaterHolder item = CupertinoRepeaterHolder.createRepeaterMessage(repeaterMessage);
					repeaterList.add(item);
				}
				packetizerId  = thisPacketizerId;
				
				// Appends the items after the message item, if there is one, so the message is
				// sent first.
				liveStreamPacketizer.getRepeaterItems(repeaterList, lastSequence);
				
					int totalItems = repeaterList.size();
					if (totalItems > 0)
					{
						int bytesSent2 = sendRepeaterItems(repeaterList, os, audioObj, videoObj, dataObj, totals);
						bytesSent += bytesSent2;
							
						// Message items carry no sequence, so lastSequence advances only when the
						// last item is a data item.
						CupertinoRepeaterHolder lastItem = repeaterList.get(totalItems-1);
						if (lastItem.getRepeaterType() != CupertinoRepeaterHolder.REPEATER_MSG)
							lastSequence = lastItem.getSequence()+1;
					}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals("", -5 - -33)+e.toString());
		}
		
		return bytesSent;	
	}
	
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}
	

	/**
	 * Items that serialize to null are skipped. An exception stops the remaining items, but the
	 * bytes counted so far are still returned.
	 */
	private final int sendRepeaterItems(List<CupertinoRepeaterHolder> repeaterList,OutputStream os, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals) 
	{
		int bytesSent = 0;
		
		try
		{
			for(CupertinoRepeaterHolder repeater : repeaterList)
			{
				CupertinoRepeaterHolderSerialized repeaterSerialized = repeater.serialize();
				if (repeaterSerialized == null)
					continue;
				
				byte[] header 		= repeaterSerialized.getHeader();
				int hoffset			= repeaterSerialized.getHoffset();
				int hlen 			= repeaterSerialized.getHlen();
				byte[] data 		= repeaterSerialized.getData();
				int doffset			= repeaterSerialized.getDoffset();
				int dlen 			= repeaterSerialized.getDlen();
				long timecode 		= repeaterSerialized.getTimecode();
				int type 			= repeaterSerialized.getType();
								
				bytesSent += packetOutput(os, header, hoffset, hlen, data, doffset, dlen, timecode, type, videoObj, workBuffer, sendChunkSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(96 - 31, "") + e.toString());
		}

		return bytesSent;
	}

	/**
	 * Writes one message as a chunk header followed by the header and data bytes in chunks of
	 * send_chunk_size. amfObj keeps the channel's last absolute timecode, source, size, type and
	 * timecode between calls. That stored state decides whether a full header with the stream id
	 * is needed and what timecode is sent.
	 */
	public int packetOutput(OutputStream os, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long absTimecode, int type, AMFObj amfObj, byte[] headerInfo, int send_chunk_size)
	{
		int bytesSent = 0;
		try
		{
			int rpc_id=amfObj.getId();
		    int stream_id = 1;
		    int size = hlen+dlen;
	
		    boolean newTimecode = amfObj.isNew();
		    
			IFasterByteArrayWriteReference efficientWrite = null;
			if (os instanceof IFasterByteArrayWriteReference)
				efficientWrite = (IFasterByteArrayWriteReference)os;
			
			/*
			 * if the last timecode was greater then this timecode, or the stream ID has changed,
			 * then this is a new timecode and NOT an offset from last timecode
			 */
			if(newTimecode==false && (absTimecode<amfObj.getAbsTimecode() || amfObj.getSrc()!=stream_id))
		    	newTimecode=true;
	
			/*
			 * determine if this is a new timecode (absolute timecode) or an offset
			 * (relative timecode) from the last timecode
			 */
			long rel_timecode=absTimecode;
			// Relative case: a last timecode of 1000 and a new one of 1040 give 40. A timecode
			// going back (900 after 1000) or a changed source forces an absolute timecode instead.
			if(newTimecode==false)
		    	rel_timecode=absTimecode-amfObj.getAbsTimecode();
		    
		    /*
		    *  save current timestamp as last timestamp
		    */
		    amfObj.setAbsTimecodeLong(absTimecode);
	
		    // Counts the header bytes: 1 for the basic header, 4 for the stream id when sent, 4
		    // for size and type, and 3 for the timecode. Because timecodeSet is true, the timecode
		    // block always runs, so hsize ends as 8 or 12.
		    int hsize=1;
		    boolean timecodeSet = true;
		    boolean extendedTimestamp = false;
		    
		    boolean sendFullHeader = newTimecode;
		    amfObj.setNew(false);
		    // headerInfo layout: [0] is the basic header, [1..3] the timecode, [4..6] the size,
		    // [7] the type and [8..11] the stream id.
		    headerInfo[0]= (byte)(0xff&rpc_id);
		    
		    /*
		    *  If we have a new absolute timecode or if the stream ID has changed then we need to send the stream ID as well
		    */
		    if (sendFullHeader || (amfObj.getSrc()!=stream_id))
		    {
				// The stream id is written low byte first, unlike the size and timecode, which are
				// written high byte first.
				headerInfo[8]=(byte)((0xff&stream_id));
				headerInfo[9]=(byte)((0xff&(stream_id>>8)));
				headerInfo[10]=(byte)((0xff&(stream_id>>16)));
				headerInfo[11]=(byte)((0xff&(stream_id>>24)));
				amfObj.setSrc(stream_id);
				hsize += 4;
				sendFullHeader=true;
	    	}
		    else if(sendFullHeader==false && amfObj.getSize()==size)
		    {
		    	
		    }
	
		    /*
		    * Regardless of the combination, this data is always present when a packet is sent
		    */
		    headerInfo[4]=(byte)(0xff&(size>>16));
		    headerInfo[5]=(byte)(0xff&(size>>8));
		    headerInfo[6]=(byte)(0xff&(size));
		    headerInfo[7]=(byte)type;
		    amfObj.setSize(size);
		    amfObj.setType(type);
		    hsize += 4;
		    
		    /*
		    *  If we have a new relative timecode then we need to add it to the RTMP Chunk Header
		    */
		    if(timecodeSet || amfObj.getTimecode()!=rel_timecode || amfObj.isLastSentAbsTimecode())
		    {
		    	
		    	// Keeps the low 24 bits, so 0x1000005 becomes 5; a value of exactly 0xffffff is
		    	// sent as 0.
		    	long rel_timecode_maybe_zeroed = (0xffffff&rel_timecode);
		    	if (rel_timecode_maybe_zeroed == 0xffffff)
		    		rel_timecode_maybe_zeroed = 0;
		    	
		    	headerInfo[1]=(byte)(0xffL&(rel_timecode_maybe_zeroed>>16));
		    	headerInfo[2]=(byte)(0xffL&(rel_timecode_maybe_zeroed>>8));
		    	headerInfo[3]=(byte)(0xffL&(rel_timecode_maybe_zeroed));
		        amfObj.setTimecode(newTimecode?0:rel_timecode);
		        hsize += 3;
		    }

		    if(AMFObj.AMFDEBUGHEADERSIZE)
		    {
		    	String msg = FileChunk.toString(11 - -40, "")+hsize;
		    	if(hsize<=4)
		    		WMSLoggerFactory.getLogger(null).error(msg);
		    	else
		    		WMSLoggerFactory.getLogger(null).info(msg);
		    }

		    amfObj.setLastSentAbsTimecode(newTimecode);
				
			// Chunk ids of 64 and above take a 2-byte basic header, or 3 bytes when id - 64
			// exceeds 255. The format bits are chosen by hsize: 12 gives 0, 8 gives 64, 4 gives
			// 128 and 1 gives 192, plus 1 for the 3-byte form. Example: id 100 with hsize 8 writes
			// [64, 36], then headerInfo[1..7], so 8 + 2 - 1 = 9 bytes are counted.
			if(rpc_id>=64)
			{
				int csidOffset = rpc_id-64;
				
				int headerOffset = 2;
				if (csidOffset > 255)
					headerOffset = 3;
				
				byte[] headerBuffer = new byte[headerOffset];
				switch(hsize)
				{
					case 1: headerBuffer[0] = (byte)(192 + (headerOffset-2)); break;
					case 4: headerBuffer[0] = (byte)(128 + (headerOffset-2)); break;
					case 8: headerBuffer[0] = (byte)( 64 + (headerOffset-2)); break;
					case 12: headerBuffer[0] = (byte)( 0 + (headerOffset-2)); break;
				}

				headerBuffer[1] = (byte)(0xff&csidOffset);
				if (headerOffset==3)
					headerBuffer[2] = (byte)(0xff&(csidOffset>>8));
				
				if (efficientWrite != null)
				{
					efficientWrite.write(headerBuffer, 0, headerOffset, true);
					
					byte[] newHeaderInfo = new byte[hsize-1];
					System.arraycopy(headerInfo, 1, newHeaderInfo, 0, hsize-1);
					efficientWrite.write(newHeaderInfo, 0, newHeaderInfo.length, true);
				}
				else
				{
					os.write(headerBuffer, 0, headerOffset);
					
					os.write(headerInfo, 1, hsize-1);
				}
				
	            bytesSent += hsize+headerOffset-1;
			}
			else
			{
				switch(hsize)
				{
					// Single-byte basic header: the format bits are ORed into the id, e.g. id 5
					// with hsize 8 gives 0x45. With hsize 12 the byte is left as the bare id.
					case 1: headerInfo[0] |= 0xC0; break;
					case 4: headerInfo[0] |= 0x80; break;
					case 8: headerInfo[0] |= 0x40; break;
				}
				
				if (efficientWrite != null)
				{
					byte[] newHeaderInfo = new byte[hsize];
					System.arraycopy(headerInfo, 0, newHeaderInfo, 0, hsize);
					efficientWrite.write(newHeaderInfo, 0, newHeaderInfo.length, true);
				}
				else
					os.write(headerInfo, 0, hsize);
				
	            bytesSent += hsize;
			}
			
		    if(extendedTimestamp)
		    {
		    	headerInfo[0]=(byte)(0xffL&(rel_timecode>>24));
		    	headerInfo[1]=(byte)(0xffL&(rel_timecode>>16));
		    	headerInfo[2]=(byte)(0xffL&(rel_timecode>>8));
		    	headerInfo[3]=(byte)(0xffL&(rel_timecode));
		    	
				if (efficientWrite != null)
				{
					byte[] newHeaderInfo = new byte[4];
					System.arraycopy(headerInfo, 0, newHeaderInfo, 0, newHeaderInfo.length);
					efficientWrite.write(newHeaderInfo, 0, newHeaderInfo.length, true);
				}
				else
					os.write(headerInfo, 0, 4);
		    	
		        bytesSent = 4;
	    	}
		    
		    /*
		    *  Now that we have created and sent the header we send the data associated with this message as Chunks
		    */
		    if(size>0)
		    {
		    	// Header bytes go before data bytes, and each chunk carries at most
		    	// send_chunk_size of them. Example: hlen 5, dlen 300 and chunk size 128 give
		    	// chunks of 5 + 123, then 128, then 49 bytes.
		    	int maxLen = hlen+dlen;
		    	// bytes of header and data written so far
		    	int offset2=0;
		    	int offset=0;
		        	while (true)
		        	{
		    	    	int dataLen = send_chunk_size;
		    	    	
		    	    // Every chunk after the first is preceded by a one-byte format-3 (0xC0)
		    	    // header, or its 2- or 3-byte form for ids of 64 and above.
		    	    if(offset2+offset>0)
		    	    {
		    	    	if(rpc_id>=64)
		    	    	{
		    				int headerOffset;
		    				int csidOffset = rpc_id-64;
		    				if (csidOffset > 255)
		    					headerOffset = 3;
		    				else
		    					headerOffset = 2;
		    				
		    				headerInfo[0]= (byte)(192 + (headerOffset-2));
		    				headerInfo[1] = (byte)(0xff&csidOffset);
		    				if (headerOffset==3)
		    					headerInfo[2] = (byte)(0xff&(csidOffset>>8));
		    				if (efficientWrite != null)
		    				{
		    					byte[] newHeaderInfo = new byte[headerOffset];
		    					System.arraycopy(headerInfo, 0, newHeaderInfo, 0, newHeaderInfo.length);
		    					efficientWrite.write(newHeaderInfo, 0, newHeaderInfo.length, true);
		    				}
		    				else
		    					os.write(headerInfo, 0, headerOffset);
		    				
		                    bytesSent += headerOffset;
		    	    	}
		    	    	else
		    	    	{
		    	    		headerInfo[0]=(byte)((0xff&rpc_id)|0xC0);
		    				if (efficientWrite != null)
		    				{
		    					byte[] newHeaderInfo = new byte[1];
		    					System.arraycopy(headerInfo, 0, newHeaderInfo, 0, newHeaderInfo.length);
		    					efficientWrite.write(newHeaderInfo, 0, newHeaderInfo.length, true);
		    				}
		    				else
		    					os.write(headerInfo, 0, 1);
		    				
		    	    		bytesSent += 1;
		    	    	}
		    		    if(extendedTimestamp)
		    		    {
		    		    	headerInfo[0]=(byte)(0xffL&(rel_timecode>>24));
		    		    	headerInfo[1]=(byte)(0xffL&(rel_timecode>>16));
		    		    	headerInfo[2]=(byte)(0xffL&(rel_timecode>>8));
		    		    	headerInfo[3]=(byte)(0xffL&(rel_timecode));
		    				if (efficientWrite != null)
		    				{
		    					byte[] newHeaderInfo = new byte[4];
		    					System.arraycopy(headerInfo, 0, newHeaderInfo, 0, newHeaderInfo.length);
		    					efficientWrite.write(newHeaderInfo, 0, newHeaderInfo.length, true);
		    				}
		    				else
		    					os.write(headerInfo, 0, 4);

		            		bytesSent = 4;
		    	    	}
		    	    }
		    	    
	    	    	// Clamps the last chunk to the bytes still unsent.
	    	    	if(dataLen>maxLen-(offset2+offset))
	    	    		dataLen=maxLen-(offset2+offset);

	    	    	if(dataLen>0)
			    	{
		    	    	if(offset2<hlen)
		    	    	{
		    	    		int dataLen2 = dataLen;
		    	    		if(dataLen2>hlen-offset2)
		    	    			dataLen2 =hlen-offset2; 
		    				if (efficientWrite != null)
		    					efficientWrite.write(header, hoffset+offset2, dataLen2, true);
		    				else
		    					os.write(header, hoffset+offset2, dataLen2);
		    	    		offset2+=dataLen2;
		                    bytesSent += dataLen2;
		                    dataLen -= dataLen2;
		    	    	}
	    	    	
		    	    	if(dataLen>0 && (offset<dlen))
		    	    	{
		    	    		int dataLen2 = dataLen;
		    	    		if(dataLen2>dlen-offset)
		    	    			dataLen2 =dlen-offset; 
		    				if (efficientWrite != null)
		    					efficientWrite.write(data, doffset+offset, dataLen2, true);
		    				else
		    					os.write(data, doffset+offset, dataLen2);
		    	    		offset+=dataLen2;
		                    bytesSent += dataLen2;
		    	    	}
			    	}
	
	                // all header and data bytes have been written
	                if((offset2+offset)>=maxLen)
	                {
	                    return bytesSent;
	                }
		        }
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(564 / 122, "") + e.toString());
	        e.printStackTrace();
		}
		return bytesSent;
	}
}
