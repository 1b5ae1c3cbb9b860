/*
 * Repeats a live Smooth Streaming packetizer's control, audio and video items to a client as RTMP
 * chunks written straight to an OutputStream. Each call to play(out, ...) looks up the packetizer
 * for this stream and fetches only the items past the last audio and video sequence numbers it has
 * seen. It passes them to sendItems, which serializes them and interleaves audio and video by
 * timecode. packetOutput then frames each item as an RTMP message and splits it into chunks of the
 * client's send chunk size, using workBuffer as scratch space for header bytes. When a local
 * packetizer exists, repeater streams are locked on the first play and unlocked in close.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	static final private Class<SmoothStreamerLiveRepeaterPlayer> logClass = SmoothStreamerLiveRepeaterPlayer.class;

	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Next audio sequence number to ask the packetizer for; -1 is the starting value and is set
	 * again whenever the packetizer id changes.
	 */
	private long audioSequence = -1L;
	/**
	 * Next video sequence number to ask for, kept the same way as audioSequence.
	 */
	private long videoSequence = -1L;
	/**
	 * Scratch buffer for RTMP header bytes, reused for every packet; packetOutput writes up to
	 * index 11, so it must hold at least 12 bytes.
	 */
	private byte workBuffer[] = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer seen on the last play; a different id means the source was replaced,
	 * and the sequence numbers start again.
	 */
	private int lastPacketizerId = -1;
	/**
	 * Limits the missing-packetizer warning to once per absence; it is set back to true once a
	 * Smooth Streaming packetizer is found.
	 */
	private boolean warnOnMissing = true;
	
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasLocalPacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * PlayReady key info is offered only on the first play that finds a Smooth Streaming
	 * packetizer, whether or not that packetizer has key info.
	 */
	private boolean sendPlayReady = true;
	
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		super.init(stream, mediaStreamMap);
		mediaStream = stream;
		packetizerName = mediaStream.getLiveStreamPacketizer();
		repeaterName = mediaStream.getLiveStreamRepeater();
		appInstance = mediaStreamMap.getAppInstance();
		// Looks for a packetizer registered under the repeater name; only when one exists does the
		// first play lock the repeater streams.
		hasLocalPacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
	}
	
	public void close()
	{
		// Releases the locks taken on the first play before the base player closes.
		streamLock.unlockRepeaterStreams(appInstance);
		
		super.close();
	}
	
	/**
	 * Grows workBuffer to at least bufferSize bytes. It never shrinks the buffer, and a new buffer
	 * does not keep the old contents.
	 */
	protected void checkWorkBuffer(int bufferSize)
	{
		boolean createNewBuffer = false;
		if(workBuffer == null)
			createNewBuffer = true;
		else if(workBuffer.length < bufferSize)
		{
			createNewBuffer = true;
		}
		if(createNewBuffer)
			workBuffer = new byte[bufferSize];
	}

	/**
	 * These stream-based play overloads do nothing; output comes only from the OutputStream
	 * overload below, which the caller must invoke again and again to move new items.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}
	
	public boolean play()
	{
		return true;
	}

	public int play(IMediaStream ms, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
	{
		return 0;
	}
	
	/**
	 * Sends whatever the packetizer has produced since the previous call and returns the byte
	 * count written. Failures are logged, and an exception before sendItems gives 0.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
	{
		int bytesSent  = 0;
		
		if(firstPlay)
		{
			if(hasLocalPacketizer)
			{
				String streamName = mediaStream.getName();
				// The lock is keyed by the media caster name mapped from this stream's name,
				// together with the packetizer and repeater names.
				String mediaCasterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				streamName = FileChunk.toString(1085/233, "");
				streamLock.lockRepeaterStreams(mediaCasterStreamName, appInstance, packetizerName, repeaterName,streamName);
			}
			firstPlay = false;
		}
		
		// The chunk size is read on every call, so a change in the client's send chunk size takes
		// effect on the next play.
		sendChunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String streamName = mediaStream.getName();
			// Any packetizer that is not a LiveStreamPacketizerSmoothStreaming is ignored, and
			// nothing is sent for it.
			ILiveStreamPacketizer packetizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);	
			if(packetizer == null)
			{
				if(warnOnMissing)
				{
					IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
					WMSLoggerFactory.getLogger(logClass).warn(Base64.equals("", 25*25)+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+Base64.equals("", 98+34)+packetizerName);
					warnOnMissing = false;
				}
			} 
			else if (packetizer instanceof LiveStreamPacketizerSmoothStreaming)
			{
				warnOnMissing  = true;

				List<SmoothStreamingRepeaterHolder> repeaterHolderVideoList = null;;
				List<SmoothStreamingRepeaterHolder> repeaterHolderAudioList = null;
				List<SmoothStreamingRepeaterHolder> messageHolderList = new ArrayList<SmoothStreamingRepeaterHolder>();
				
				int packetizerId = packetizer.getLiveStreamPacketizerId();
				
				// On a new packetizer id both sequences restart, and a control message goes ahead
				// of the media. A previous id above 0 picks the restart message, while the first
				// packetizer (lastPacketizerId still -1) picks the other one.
				if(lastPacketizerId!=packetizerId)
				{
					audioSequence = -1L;
					videoSequence = -1L;
					String msg = null;
					if(lastPacketizerId>0)		// stream has been restarted
						msg = Base64.equals("", 1285/246);
					else 
						msg = FileChunk.toString(59*39, "");
					
					SmoothStreamingRepeaterHolder repeaterMsg = SmoothStreamingRepeaterHolder.createRepeaterMessage(msg);
					messageHolderList.add(repeaterMsg);
				}
				lastPacketizerId = packetizerId;

				LiveStreamPacketizerSmoothStreaming smoothPacketizer = (LiveStreamPacketizerSmoothStreaming) packetizer;

				if(sendPlayReady)
				{
					PlayReadyKeyInfo pKeyInfo = smoothPacketizer.getPlayReadKeyInfo();
					if(pKeyInfo!=null)
					{
						SmoothStreamingRepeaterHolder repeaterKeyInfoHolder = new SmoothStreamingRepeaterHolder();
						// Repeater type 6 marks this holder as carrying PlayReady key info rather
						// than media.
						repeaterKeyInfoHolder.setRepeaterType(6);
						repeaterKeyInfoHolder.setPlayReadyKeyInfo(pKeyInfo);
						messageHolderList.add(repeaterKeyInfoHolder);
					}
					sendPlayReady = false;
				}

				repeaterHolderAudioList = new ArrayList<SmoothStreamingRepeaterHolder>();
				repeaterHolderVideoList = new ArrayList<SmoothStreamingRepeaterHolder>();
				
				// The packetizer fills each list with items from the given sequence number onward.
				smoothPacketizer.getRepeaterAudioItems(repeaterHolderAudioList, audioSequence);
				smoothPacketizer.getRepeaterVideoItems(repeaterHolderVideoList, videoSequence);
				
				if(repeaterHolderAudioList.size()>0)
				{
					// Moves the next request past the last item received; for example, if the last
					// audio item has sequence 41, the next call asks from 42, so no item is sent
					// twice.
					audioSequence = repeaterHolderAudioList.get(repeaterHolderAudioList.size()-1).getSequence()+1;
				}

				if(repeaterHolderVideoList.size()>0)
				{
					videoSequence = repeaterHolderVideoList.get(repeaterHolderVideoList.size()-1).getSequence()+1;
				}
				
				// Nothing is written when there are no messages and no new media, and then the
				// call returns 0.
				if(messageHolderList.size() + repeaterHolderAudioList.size() + repeaterHolderVideoList.size() > 0)
				{
					bytesSent += sendItems(messageHolderList, repeaterHolderAudioList, repeaterHolderVideoList, out, audioObj, videoObj, dataObj, totals);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals("", -43 - -46)+e.toString());
		}
		
		return bytesSent;
	}
	
	/**
	 * Writes the control messages first, then merges the audio and video lists by timecode. Both
	 * media lists are emptied as they are sent. Every item goes through videoObj as its chunk
	 * state, so all items share one timecode base. Sending them in timecode order keeps the deltas
	 * non-negative; a step back would force a full header in packetOutput.
	 */
	private int sendItems(List<SmoothStreamingRepeaterHolder> messageHolderList, List<SmoothStreamingRepeaterHolder> repeaterHolderAudioList, List<SmoothStreamingRepeaterHolder> repeaterHolderVideoList,
			OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		int bytesSent = 0;
		
		try
		{
			for(SmoothStreamingRepeaterHolder repeaterHolderMessage : messageHolderList)
			{
				SmoothStreamingRepeaterHolderSerialized holderSerialized = repeaterHolderMessage.serialize();
				bytesSent += packetOutput(out, holderSerialized.getHeader(), holderSerialized.getHoffset(), holderSerialized.getHlen(), holderSerialized.getData(), holderSerialized.getDoffset(), holderSerialized.getDlen(), holderSerialized.getTimecode(), holderSerialized.getType(), videoObj, workBuffer, sendChunkSize);
			}
			
			int numAudioItems = repeaterHolderAudioList.size();
			int numVideoItems = repeaterHolderVideoList.size();
		
			// interleave audio and video items in timecode order
			while(numAudioItems>0||numVideoItems>0)
			{
				SmoothStreamingRepeaterHolder repeaterHolder = null;
				
				// An empty list reports Long.MAX_VALUE, so the other list always wins until both
				// are empty.
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;
				if(numAudioItems > 0)
					audioTimecode = repeaterHolderAudioList.get(0).getTimecode();
				if(numVideoItems > 0)
					videoTimecode = repeaterHolderVideoList.get(0).getTimecode();
				
				// Ties go to video; for example, audio at 100 and video at 100 sends the video
				// item first.
				if(audioTimecode<videoTimecode)
				{
					repeaterHolder = repeaterHolderAudioList.remove(0);
					numAudioItems--;
				}
				else
				{
					repeaterHolder =repeaterHolderVideoList.remove(0);
					numVideoItems--;
				}
				
				if(repeaterHolder == null)
					break;
				
				SmoothStreamingRepeaterHolderSerialized holderSerialized = repeaterHolder.serialize();	
				bytesSent += packetOutput(out, holderSerialized.getHeader(), holderSerialized.getHoffset(), holderSerialized.getHlen(), holderSerialized.getData(), holderSerialized.getDoffset(), holderSerialized.getDlen(), holderSerialized.getTimecode(), holderSerialized.getType(), videoObj, workBuffer, sendChunkSize);
			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals("", 19*61)+e.toString());
		}
		
		return bytesSent;
		
	}
	
	
	/**
	 * Frames one message as RTMP chunks and returns the byte count written. The first chunk gets a
	 * full basic and message header. Each later piece of at most writeChunkSize payload bytes gets
	 * a type 3 basic header only. chunk holds the state carried from packet to packet: absolute
	 * timecode, source id, size, type and whether it is new. The header bytes
	 * hbuff[hoffset..hoffset+hlen) are sent before the data bytes dbuff[doffset..doffset+dlen).
	 */
	public int packetOutput(OutputStream out, byte[] hbuff, int hoffset, int hlen, byte[] dbuff, int doffset, int dlen, long timecode, int rtmpType, AMFObj chunk, byte[] sendBuffer, int writeChunkSize)
	{
		int bytesSent = 0;
		
		try 
		{
			int headerType = 0;
			boolean includeExtendedTimecode = false;
			boolean includeChunkTimecode = true;
			
			int streamId = chunk.getId();
			// The message stream id is always 1 here.
			int sourceId = 1;
			int contentLength = hlen + dlen;
			boolean firstPacket = chunk.isNew();
			IFasterByteArrayWriteReference fbaref = null;
			
			if(out instanceof IFasterByteArrayWriteReference)
			{
				fbaref = (IFasterByteArrayWriteReference)out;
			}
			
			// a timecode going backwards or a new source id is handled like a new start
			if(!firstPacket)
			{
				// For example, with a previous absolute timecode of 1000, a timecode of 900 is
				// treated as a new start and sent as the absolute value 900.
				firstPacket = timecode < chunk.getAbsTimecode() || chunk.getSrc() != sourceId;
			}
			
			long packetTimecode = 0;
			if (firstPacket)
			{
				packetTimecode = timecode;
			}
			else
			{
				// With a previous absolute timecode of 1000 and a new timecode of 1040, the header
				// carries the delta 40.
				packetTimecode = timecode - chunk.getAbsTimecode();
			}

			chunk.setAbsTimecodeLong(timecode);
			
			boolean includeHeaderType = firstPacket;

			chunk.setNew(false);
			
			// headerType counts header bytes, starting with the one basic header byte. It ends at
			// 12 (type 0: basic byte, timestamp, length, type, stream id) on a first packet, and
			// at 8 (type 1, without stream id) otherwise.
			headerType = 1;
			sendBuffer[0] = (byte)(streamId & 0xFF);
			
			if (includeHeaderType || chunk.getSrc()!=sourceId)
			{
				// source id is little endian
				sendBuffer[8] = (byte)((sourceId) & 0xFF);
				sendBuffer[9] = (byte)((sourceId >> 8) & 0xFF);
				sendBuffer[10] = (byte)((sourceId >> 16) & 0xFF);
				sendBuffer[11] = (byte)((sourceId >> 24) & 0xFF);
				chunk.setSrc(sourceId);
				headerType += 4;
				includeHeaderType = true;
			}
			
			// 24 bit content length followed by the message type
			sendBuffer[4] = (byte)((contentLength >> 16) & 0xFF);
			sendBuffer[5] = (byte)((contentLength >> 8) & 0xFF);
			sendBuffer[6] = (byte)(contentLength & 0xFF);
			sendBuffer[7] = (byte)rtmpType;
			chunk.setSize(contentLength);
			chunk.setType(rtmpType);
			headerType += 4;
	
			// includeChunkTimecode is true, so the 3-byte timestamp field is always written.
			if(includeChunkTimecode || chunk.getTimecode()!=packetTimecode || chunk.isLastSentAbsTimecode())
			{
				// Only the low 24 bits are kept. A value of exactly 0xFFFFFF, which RTMP reserves
				// to signal an extended timestamp, is sent as 0.
				long ts = packetTimecode & 0x00FFFFFF;
				if(ts == 0x00FFFFFF)
					ts = 0;
				
				sendBuffer[1] = (byte)((ts >> 16) & 0xFF);
				sendBuffer[2] = (byte)((ts >> 8) & 0xFF);
				sendBuffer[3] = (byte)(ts & 0xFF);
				// A first packet records 0 as the chunk's delta, since its field held an absolute
				// time.
				chunk.setTimecode(firstPacket?0:packetTimecode);
				headerType += 3;
			}

			if(AMFObj.AMFDEBUGHEADERSIZE)
			{
				String sizeMsg = Base64.equals("", 63 - -16)+headerType;
				
				if(headerType <= 4)
					WMSLoggerFactory.getLogger(null).error(sizeMsg);
				else
					WMSLoggerFactory.getLogger(null).info(sizeMsg);
			}
			
			chunk.setLastSentAbsTimecode(firstPacket);

			// chunk stream ids from 64 on need a two or three byte basic header
			if (streamId >= 64)
			{
				int twoByteChunkId = streamId-64;
				
				int keepbytes = 2;
				if (twoByteChunkId > 255)
					keepbytes++;
				byte[] twoByteHeader = new byte[keepbytes];
				
				switch (headerType)
				{
				case 1:
					// The top two bits of the first byte give the header format: 0xC0 is type 3,
					// 0x80 type 2, 0x40 type 1 and 0x00 type 0.
					twoByteHeader[0] |= (byte)(0xC0 + (keepbytes - 2));
					break;
				case 4:
					twoByteHeader[0] |= (byte)(0x80 + (keepbytes - 2));
					break;
				case 8:
					twoByteHeader[0] |= (byte)(0x40 + (keepbytes - 2));
					break;
				case 12:
					twoByteHeader[0] |= (byte)(0x00 + (keepbytes - 2));
					break;
				default:
					break;
				}
				twoByteHeader[1]=(byte)((twoByteChunkId)&0xFF);

				if(keepbytes==3)
					twoByteHeader[2]=(byte)(((twoByteChunkId>>8))&0xFF);

				if(fbaref!=null)
				{
					fbaref.write(twoByteHeader, 0, twoByteHeader.length, true);
					byte[] tmpByteBuffer = new byte[headerType-1];
					// sendBuffer[0] is replaced by the multi-byte basic header, so only bytes 1 to
					// headerType-1 follow it.
					System.arraycopy(sendBuffer, 1, tmpByteBuffer, 0, headerType-1);
					fbaref.write(tmpByteBuffer, 0, tmpByteBuffer.length, true);
				}
				else
				{
					out.write(twoByteHeader, 0, keepbytes);
					out.write(sendBuffer, 1, headerType-1);
				}

				// For example, stream id 70 with headerType 8 writes {0x40, 6} and then 7 bytes,
				// so 9 bytes in all.
				bytesSent += headerType+keepbytes-1;
			}
			else
			{
				
				// Type 0 needs no bits set, since the format bits are already 0; the low six bits
				// hold the stream id.
				switch (headerType)
				{
				case 1:
					sendBuffer[0] |= (byte)0xC0;
					break;
				case 4:
					sendBuffer[0] |= (byte)0x80;
					break;
				case 8:
					sendBuffer[0] |= (byte)0x40;
					break;
				}
				if(fbaref!=null)
				{
					// Each write to the faster writer gets its own copy of the header bytes, not a
					// slice of sendBuffer, which is overwritten for every chunk.
					byte[] tmpByteBuffer = new byte[headerType];
					System.arraycopy(sendBuffer, 0, tmpByteBuffer, 0, headerType);
					fbaref.write(tmpByteBuffer, 0, tmpByteBuffer.length, true);
				}
				else
				{
					out.write(sendBuffer, 0, headerType);
				}

				bytesSent += headerType;
			}
			
			if (includeExtendedTimecode)
			{
				sendBuffer[0] = (byte)((packetTimecode >> 24) & 0xFFL);
				sendBuffer[1] = (byte)((packetTimecode >> 16) & 0xFFL);
				sendBuffer[2] = (byte)((packetTimecode >> 8) & 0xFFL);
				sendBuffer[3] = (byte)(packetTimecode & 0xFFL);

				if(fbaref!=null)
				{
					byte[] tmpByteBuffer = new byte[4];
					System.arraycopy(sendBuffer, 0, tmpByteBuffer, 0, 4);
					fbaref.write(tmpByteBuffer, 0, tmpByteBuffer.length, true);
				}
				else
				{
					out.write(sendBuffer,0,4);
				}
				bytesSent = 4;
			}
			
			// Worked split with hlen 10, dlen 300 and a chunk size of 128: the first chunk holds
			// 10 header bytes and 118 data bytes, the second 128 data bytes, and the third 54 data
			// bytes. The second and third each get their own continuation header. writeChunkSize
			// must be positive, or the loop makes no progress.
			if (contentLength>0)
			{
				int noOfBytesToSend;

				int maxTotalBytesToSend = hlen+dlen;
				int headerOffset = 0;
				int dataOffset = 0;
				int totalOffsetBytes = headerOffset+dataOffset;
				
				do
				{
					// every chunk after the first one starts with a type 3 header
					if(totalOffsetBytes>0)
					{
						if(streamId >= 64)
						{
							int twoByteChunkId = streamId-64;
							
							int keepbytes = 2;
							if (twoByteChunkId > 255)
								keepbytes++;
							
							sendBuffer[0]=(byte)(0xC0 + (keepbytes - 2));
							sendBuffer[1]=(byte)((twoByteChunkId)&0xFF);

							if(keepbytes==3)
								sendBuffer[2]=(byte)(((twoByteChunkId>>8))&0xFF);

							if(fbaref!=null)
							{
								byte[] tmpByteBuffer = new byte[keepbytes];
								System.arraycopy(sendBuffer, 0, tmpByteBuffer, 0, keepbytes);
								fbaref.write(tmpByteBuffer, 0, tmpByteBuffer.length, true);
							}
							else
							{
								out.write(sendBuffer, 0, keepbytes);
							}
							bytesSent += keepbytes;
						}
						else
						{
							sendBuffer[0] = (byte)(streamId&0xFF|0xC0);
							
							if(fbaref!=null)
							{
								byte[] tmpByteBuffer = new byte[1];
								System.arraycopy(sendBuffer, 0, tmpByteBuffer, 0, 1);
								fbaref.write(tmpByteBuffer, 0, tmpByteBuffer.length, true);
							}
							else
							{
								out.write(sendBuffer, 0, 1);
							}

							bytesSent++;
						}
						
						if (includeExtendedTimecode)
						{
							sendBuffer[0] = (byte)((packetTimecode >> 24) & 0xFFL);
							sendBuffer[1] = (byte)((packetTimecode >> 16) & 0xFFL);
							sendBuffer[2] = (byte)((packetTimecode >> 8) & 0xFFL);
							sendBuffer[3] = (byte)(packetTimecode & 0xFFL);
							if(fbaref!=null)
							{
								byte[] tmpByteBuffer = new byte[4];
								System.arraycopy(sendBuffer, 0, tmpByteBuffer, 0, 4);
								fbaref.write(tmpByteBuffer, 0, tmpByteBuffer.length, true);
							}
							else
							{
								out.write(sendBuffer,0,4);
							}
							bytesSent = 4;
						}
					}

					noOfBytesToSend = writeChunkSize;
					
					// The last chunk is cut to the bytes that remain.
					if(noOfBytesToSend>maxTotalBytesToSend-totalOffsetBytes)
					{
						noOfBytesToSend = maxTotalBytesToSend-totalOffsetBytes;
					}

					// Header bytes fill a chunk first, and any room left in the same chunk is
					// taken by data bytes.
					if(noOfBytesToSend>0 && headerOffset<hlen)
					{
						int headerBytesToSend = noOfBytesToSend;
						if(headerBytesToSend>hlen-headerOffset)
							headerBytesToSend = hlen-headerOffset;
						
						if(fbaref!=null)
							fbaref.write(hbuff, hoffset+headerOffset, headerBytesToSend, true);
						else
							out.write(hbuff, hoffset+headerOffset, headerBytesToSend);

						headerOffset += headerBytesToSend;
						bytesSent += headerBytesToSend;
						noOfBytesToSend -= headerBytesToSend;
					}

					if(noOfBytesToSend>0 && dataOffset<dlen)
					{
						int dataBytesToSend = noOfBytesToSend;
						if(dataBytesToSend>dlen-dataOffset)
							dataBytesToSend = dlen-dataOffset;

						if(fbaref!=null)
							fbaref.write(dbuff, doffset+dataOffset, dataBytesToSend, true);
						else
							out.write(dbuff, doffset+dataOffset, dataBytesToSend);

						dataOffset += dataBytesToSend;
						bytesSent += dataBytesToSend;
						noOfBytesToSend -= dataBytesToSend;
					}

					totalOffsetBytes = headerOffset+dataOffset;
				}while(totalOffsetBytes<maxTotalBytesToSend);
			}
		}
		catch (Exception e)
		{
			// On a write failure, the bytes counted so far are still returned.
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals("", 87+83)+e.toString());
			e.printStackTrace();
		}
		
		return bytesSent;
	}
}
