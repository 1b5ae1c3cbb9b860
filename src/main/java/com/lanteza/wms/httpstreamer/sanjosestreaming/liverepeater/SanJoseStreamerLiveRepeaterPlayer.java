/*
 * Feeds a repeater edge from a live packetizer. Each play call looks up the stream's SanJose
 * packetizer, collects the repeater items after lastSequence, serializes them, and writes each one
 * to the output as chunked messages on the video AMFObj's channel. The first play call locks the
 * repeater streams if init found the repeater packetizer, and close releases that lock. init must
 * run before play, because play reads the stream, the app instance and the names that init stores.
 * workBuffer is sized to the client's send chunk size and is reused for the header bytes of every
 * message.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SanJoseStreamerLiveRepeaterPlayer> playerClass = SanJoseStreamerLiveRepeaterPlayer.class;
	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * The sequence passed to getRepeaterItemsSanJose. It is -1 after a packetizer change;
	 * otherwise it is one past the last non-message item sent.
	 */
	private long lastSequence = -1;
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer read on the last call. A different id on the next call resets
	 * lastSequence and puts a repeater message first in the list.
	 */
	private int packetizerId = -1;
	/**
	 * Lets the missing-packetizer warning log once per run of calls that find nothing. It is
	 * re-armed when a SanJose packetizer is found again.
	 */
	private boolean missingWarningEnabled = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean repeaterPacketizerExists = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	
	public SanJoseStreamerLiveRepeaterPlayer()
	{
	}

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		this.mediaStream = stream;
		this.packetizerName = mediaStream.getLiveStreamPacketizer();
		
		this.repeaterName = mediaStream.getLiveStreamRepeater();

		this.appInstance = streams.getAppInstance();
		// Checked once here; only play's first call acts on it.
		repeaterPacketizerExists = this.appInstance.containsLiveStreamPacketizer(repeaterName);
	}
	
 	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
 	
	/**
	 * Grows workBuffer to at least len bytes and never shrinks it; the old contents are dropped.
	 * Example: a 128-byte buffer with len 4096 is replaced, while len 64 keeps the 128-byte
	 * buffer.
	 */
	protected void checkWorkBuffer(int len)
	{
		boolean allocate = false;
		if (workBuffer == null)
		{
			allocate = true;
		}
		else if (workBuffer.length < len)
		{
			allocate = true;
		}

		if (allocate)
			workBuffer = new byte[len];

	}

	/**
	 * This overload writes nothing and returns 0.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		return 0;
	}

	public int play(OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		int totalBytes = 0;
		
		if (firstPlay)
		{
			if (repeaterPacketizerExists)
			{
				String streamName = mediaStream.getName();
				String repeaterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String repeaterPacketizerName = FileChunk.toString(-14-61,"");
				streamLock.lockRepeaterStreams(repeaterStreamName, appInstance, packetizerName, repeaterName, repeaterPacketizerName);
			}
			firstPlay = false;
		}
		
		// Re-read on every call, so a changed client chunk size applies to this batch and the
		// buffer grows to match.
		sendChunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();
		this.checkWorkBuffer(sendChunkSize);
		
		try
		{
			String streamName = mediaStream.getName();

			ILiveStreamPacketizer livePacketizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);
			if (livePacketizer == null)
			{
				if (missingWarningEnabled)
				{
					WMSLoggerFactory.getLogger(playerClass).warn(Base64.equals("", -28-34)+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+FileChunk.toString(880/253, "")+packetizerName);
					missingWarningEnabled = false;
				}
			}
			else if (livePacketizer instanceof LiveStreamPacketizerSanJose)
			{
				missingWarningEnabled = true;

				LiveStreamPacketizerSanJose lpSanJose = (LiveStreamPacketizerSanJose)livePacketizer;
				List<SanJoseRepeaterHolder> holderList = new ArrayList<SanJoseRepeaterHolder>();

				int id = livePacketizer.getLiveStreamPacketizerId();

				// A new packetizer id sets lastSequence back to -1 and queues a repeater message
				// ahead of the items. One message text is used when the previous id was -1 or 0,
				// and another when it was above zero.
				if (packetizerId != id)
				{
					// reset
					lastSequence = -1L;
					String repeaterCommand = Base64.equals("", 1694/246); 
					if (packetizerId > 0)
						repeaterCommand = FileChunk.toString(29+64, "");
					holderList.add(SanJoseRepeaterHolder.createRepeaterMessage(repeaterCommand));
				}
				packetizerId = id;
				
				// Appends items from lastSequence onward, after any reset message already in the
				// list.
				lpSanJose.getRepeaterItemsSanJose(holderList, lastSequence);
				
				int numItems = holderList.size();
				if (numItems > 0)
				{
					totalBytes += sendRepeaterItems(holderList, outputStream, audioObj, videoObj, dataObj, totals);
					
					// Advances only when the final entry is a real item. If only the reset message
					// was sent, lastSequence stays -1. Example: a last item with sequence 41 sets
					// lastSequence to 42.
					if (holderList.get(numItems-1).getRepeaterType() != SanJoseRepeaterHolder.REPEATER_MSG)
						lastSequence = holderList.get(numItems-1).getSequence() + 1L;
				}
			}
		}
		catch (Exception e)
		{
			// The error is logged, and totalBytes still returns whatever was counted before the
			// failure.
			WMSLoggerFactory.getLogger(playerClass).error(Base64.equals("", 39 - -14)+ e.toString());			
		}
		
		return totalBytes;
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
	 * Serializes each holder in list order and writes it as one message on the video AMFObj's
	 * channel, using the serialized timecode and type. Holders that serialize to null are skipped.
	 * An exception ends the loop, and the bytes written so far are returned.
	 */
	private final int sendRepeaterItems(List<SanJoseRepeaterHolder> holderList, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		int buffersize = 0;
		
		try
		{
			for(SanJoseRepeaterHolder repeaterHolder : holderList)
			{
				SanJoseRepeaterHolderSerialized repeaterSerialized = repeaterHolder.serialize();
				if (repeaterSerialized == null)
					continue;
				
				buffersize += packetOutput(outputStream, 
						repeaterSerialized.getHeader(), repeaterSerialized.getHoffset(),repeaterSerialized.getHlen(), 
						repeaterSerialized.getData(), repeaterSerialized.getDoffset(),repeaterSerialized.getDlen(), 
						repeaterSerialized.getTimecode(), repeaterSerialized.getType(), 
						videoObj, workBuffer, sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(playerClass).error(Base64.equals("", 7 * 41)+ e.toString());			
		}
		
		return buffersize;
	}

	// writes one message as RTMP-style chunks: header, then payload split by sendChunkSize
	public int packetOutput(OutputStream outputStream, byte[] hbuf, int hboffset, int hlen, byte[] dbuf, int doffset, int dlen, long timecode,
			int type, AMFObj amfObj, byte[] workBuffer, int sendChunkSize)
	{
		int writtenBytes = 0;

		try
		{
			int channelId = amfObj.getId();
			// The message stream id is fixed at 1. If the channel's stored source differs from it,
			// a full header is forced.
			int streamId = 1;
			int bufLen = hlen + dlen;
			// An absolute timecode is sent when the channel state is new, the timecode goes
			// backwards or the source differs; otherwise the delta is sent. Example: stored 1000
			// and now 1040 sends 40, while now 900 sends 900.
			boolean fullTimecode = amfObj.isNew();
			
			IFasterByteArrayWriteReference fastByteArrayWriter = null;
			if (outputStream instanceof IFasterByteArrayWriteReference)
				fastByteArrayWriter = (IFasterByteArrayWriteReference)outputStream;

			if (!fullTimecode)
				fullTimecode = timecode < amfObj.getAbsTimecode() || amfObj.getSrc() != streamId;

			long absTimecode = fullTimecode ? timecode : timecode-amfObj.getAbsTimecode();
			
			// Stored before the header is built, so the next message on this channel takes its
			// delta from this timecode.
			amfObj.setAbsTimecodeLong(timecode);
			boolean fullHeader = fullTimecode;
			amfObj.setNew(false);

			int headerLen = 1;
			// workBuffer layout: byte 0 is the basic header, 1-3 the timecode, 4-6 the length, 7
			// the type, and 8-11 the stream id low byte first.
			workBuffer[0] = (byte) (0xFF & channelId);

			if (fullHeader || amfObj.getSrc() != streamId)
			{
				workBuffer[8] = (byte) (0xFF & streamId); // src
				workBuffer[9] = (byte) (0xFF & (streamId >> 8)); // src
				workBuffer[10] = (byte) (0xFF & (streamId >> 16)); // src
				workBuffer[11] = (byte) (0xFF & (streamId >> 24)); // src
				amfObj.setSrc(streamId);
				headerLen += 4;
				fullHeader = true;
			}

			// size and type are always written
			workBuffer[4] = (byte) (0xFF & (bufLen >> 16)); // bufLen
			workBuffer[5] = (byte) (0xFF & (bufLen >> 8)); // bufLen
			workBuffer[6] = (byte) (0xFF & bufLen); // bufLen
			workBuffer[7] = (byte) type;
			amfObj.setSize(bufLen);
			amfObj.setType(type);
			headerLen += 4;

			boolean writeTimecode = true;
			boolean extendTimecode2 = false;
			boolean sentTimecode = false;
			// writeTimecode is set to true, so this branch runs on every call. headerLen therefore
			// ends at 12 with the stream id and at 8 without it.
			if (writeTimecode || amfObj.getTimecode() != absTimecode || amfObj.isLastSentAbsTimecode())
			{
				sentTimecode = true;
				
				// Example: absTimecode 0x1000005 is sent as 0x000005, and exactly 0xFFFFFF is sent
				// as 0.
				long shortTimecode = absTimecode & 0xFFFFFFL;
				if (shortTimecode == 0xFFFFFFL)
					shortTimecode = 0L;
				
				workBuffer[1] = (byte) (0xFF & (shortTimecode >> 16));
				workBuffer[2] = (byte) (0xFF & (shortTimecode >> 8));
				workBuffer[3] = (byte) (0xFF & shortTimecode);

				// After an absolute timecode the stored delta is 0; otherwise it is the delta just
				// sent.
				amfObj.setTimecode(fullTimecode ? 0L : absTimecode);
				headerLen += 3;
			}

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String warn = Base64.equals("", 117 + 36) + headerLen;
				
				if (headerLen <= 4)
					WMSLoggerFactory.getLogger(null).error(warn);
				else
					WMSLoggerFactory.getLogger(null).info(warn);
			}

			amfObj.setLastSentAbsTimecode(fullTimecode);

			// Channels of 64 and above use a two- or three-byte basic header. The first byte is
			// the format bits plus 0 or 1 for the width, followed by channelId-64 with the low
			// byte first. Example: channel 70 with headerLen 8 gives 0x40 0x06, and channel 400
			// gives 0x41 0x50 0x01.
			if (channelId >= 64)
			{
				int newChannelID = (channelId - 64);

				int minus64offset = (newChannelID > 255) ? 3 : 2;

				byte[] minus64headerBytes = new byte[minus64offset];

				switch (headerLen)
				{
					// full header
					case 12:
						minus64headerBytes[0] = (byte) (0 + (minus64offset - 2));
						break;
					// header without stream id
					case 8:
						minus64headerBytes[0] = (byte) (64 + (minus64offset - 2));
						break;
					// timecode only
					case 4:
						minus64headerBytes[0] = (byte) (128 + (minus64offset - 2));
						break;
					// basic header only
					case 1:
						minus64headerBytes[0] = (byte) (192 + (minus64offset - 2));
						break;
				}

				minus64headerBytes[1] = (byte) (0xFF & newChannelID);
				if (minus64offset ==  3)
					minus64headerBytes[2] = (byte) (0xFF & (newChannelID >> 8));

				if (fastByteArrayWriter != null)
				{
					fastByteArrayWriter.write(minus64headerBytes, 0, minus64offset, true);
					
					// Byte 0 is skipped because minus64headerBytes has replaced it.
					byte[] headerWorkBuff = new byte[headerLen - 1];
					System.arraycopy(workBuffer, 1, headerWorkBuff, 0, headerLen-1);
					fastByteArrayWriter.write(headerWorkBuff, 0, headerWorkBuff.length, true);
				}
				else
				{
					outputStream.write(minus64headerBytes, 0, minus64offset);
					outputStream.write(workBuffer, 1, headerLen - 1);
				}

				// Example: headerLen 8 on channel 70 counts 8 + 2 - 1 = 9 bytes.
				writtenBytes += headerLen + minus64offset - 1;
			}
			else
			{
				// Below 64, the format bits go into the top two bits of byte 0, and a 12-byte
				// header keeps 0x00. Example: channel 3 with headerLen 8 becomes 0x43.
				switch (headerLen)
				{
					// header without stream id
					case 8:
						workBuffer[0] |= 0x40;
						break;
					// timecode only
					case 4:
						workBuffer[0] |= 0x80;
						break;
					// basic header only
					case 1:
						workBuffer[0] |= 0xC0;
						break;
				}

				if (fastByteArrayWriter != null)
				{
					byte[] headerWorkBuff = new byte[headerLen];
					System.arraycopy(workBuffer, 0, headerWorkBuff, 0, headerLen);
					fastByteArrayWriter.write(headerWorkBuff, 0, headerWorkBuff.length, true);
				}
				else
				{
					outputStream.write(workBuffer, 0, headerLen);
				}
				
				writtenBytes += headerLen;
			}

			if (extendTimecode2)
			{
				workBuffer[0] = (byte) (0xFF & (absTimecode >> 24));
				workBuffer[1] = (byte) (0xFF & (absTimecode >> 16));
				workBuffer[2] = (byte) (0xFF & (absTimecode >> 8));
				workBuffer[3] = (byte) (0xFF & (absTimecode));

				if (fastByteArrayWriter != null)
				{
					byte[] headerWorkBuff = new byte[4];
					System.arraycopy(workBuffer, 0, headerWorkBuff, 0, 4);
					fastByteArrayWriter.write(headerWorkBuff, 0, headerWorkBuff.length, true);
				}
				else
				{
					outputStream.write(workBuffer, 0, 4);
				}
				writtenBytes = 4;
			}
			
			// hbuf and dbuf are sent as one payload split into pieces of at most sendChunkSize,
			// and a piece may span both buffers. Example: hlen 11, dlen 300 and chunk size 128
			// give pieces of 128, 128 and 55. The first piece holds 11 header bytes and 117 data
			// bytes.
			if (bufLen > 0)
			{
				int totLen;
				totLen = hlen;
				totLen += dlen;

				int headerBufOff = 0;
				int dataBufOff = 0;

				do
				{
					// every chunk after the first gets a continuation header
					if (headerBufOff + dataBufOff > 0)
					{
						if (channelId >= 64)
						{
							int newChannelID = (channelId - 64);

							int minus64offset = (newChannelID > 255) ? 3 : 2;
							// The continuation header uses format bits 192 and the same width rule
							// as the message header.
							workBuffer[0] = (byte) (192 + (minus64offset - 2));

							workBuffer[1] = (byte) (0xFF & newChannelID);
							if (minus64offset ==  3)
								workBuffer[2] = (byte) (0xFF & (newChannelID >> 8));

							if (fastByteArrayWriter != null)
							{
								byte[] headerWorkBuff = new byte[minus64offset];
								System.arraycopy(workBuffer, 0, headerWorkBuff, 0, minus64offset);
								fastByteArrayWriter.write(headerWorkBuff, 0, headerWorkBuff.length, true);
							}
							else
							{
								outputStream.write(workBuffer, 0, minus64offset);
							}
							writtenBytes += minus64offset;
						}
						else
						{
							workBuffer[0] = (byte) (0xFF & (channelId) | 0xC0);

							if (fastByteArrayWriter != null)
							{
								byte[] headerWorkBuff = new byte[1];
								System.arraycopy(workBuffer, 0, headerWorkBuff, 0, 1);
								fastByteArrayWriter.write(headerWorkBuff, 0, headerWorkBuff.length, true);
							}
							else
							{
								outputStream.write(workBuffer, 0, 1);
							}

							writtenBytes ++;
						}

						if (extendTimecode2)
						{
							workBuffer[0] = (byte) (0xFF & (absTimecode >> 24));
							workBuffer[1] = (byte) (0xFF & (absTimecode >> 16));
							workBuffer[2] = (byte) (0xFF & (absTimecode >> 8));
							workBuffer[3] = (byte) (0xFF & (absTimecode));

							if (fastByteArrayWriter != null)
							{
								byte[] headerWorkBuff = new byte[4];
								System.arraycopy(workBuffer, 0, headerWorkBuff, 0, 4);
								fastByteArrayWriter.write(headerWorkBuff, 0, headerWorkBuff.length, true);
							}
							else
							{
								outputStream.write(workBuffer, 0, 4);
							}
							writtenBytes = 4;
						}
					}

					// Capped at what is left of the payload, so the last piece may be short.
					int chunkRemain = sendChunkSize;
					if (chunkRemain > totLen - (headerBufOff + dataBufOff))
						chunkRemain = totLen - (headerBufOff + dataBufOff);

					// Header bytes are taken before data bytes, so dbuf starts only once hbuf is
					// finished.
					if (chunkRemain > 0 && headerBufOff < hlen)
					{
						int writeLength = chunkRemain;

						if (writeLength > hlen - headerBufOff)
							writeLength = hlen - headerBufOff;

						if (fastByteArrayWriter != null)
							fastByteArrayWriter.write(hbuf, hboffset+headerBufOff, writeLength, true);
						else
							outputStream.write(hbuf, hboffset+headerBufOff, writeLength);

						headerBufOff += writeLength;
						writtenBytes += writeLength;
						chunkRemain -= writeLength;
					}

					if (chunkRemain > 0 && dataBufOff < dlen)
					{
						int writeLength = chunkRemain;

						if (writeLength > dlen - dataBufOff)
							writeLength = dlen - dataBufOff;

						if (fastByteArrayWriter != null)
							fastByteArrayWriter.write(dbuf, doffset+dataBufOff, writeLength, true);
						else
							outputStream.write(dbuf, doffset+dataBufOff, writeLength);
							
						dataBufOff += writeLength;
						writtenBytes += writeLength;
						chunkRemain -= writeLength;
					}
				}
				while (headerBufOff + dataBufOff < totLen);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(playerClass).error(FileChunk.toString(78 - 68, "")+ e.toString());
			e.printStackTrace();
		}

		// The count covers headers and payload; after an exception it covers only what was written
		// before the failure.
		return writtenBytes;
	}

}
