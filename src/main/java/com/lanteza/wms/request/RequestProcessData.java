/*
 * Turns each network read of a chunked message stream into whole messages and hands them on.
 * Parsing resumes from bytes held back on the client by the previous call, and one ContentChunk is
 * built per byte range to parse. Headers are read per chunk-stream id into persistent AMFObj
 * records, and payloads are gathered until each message is full. Audio, video and data messages go
 * to the client's media stream, control messages update client state, and command, data and
 * shared-object messages become RequestFunction entries. Calls must arrive in read order because
 * leftover bytes, partial functions, chunk size and the AMFObj list all live on the client between
 * calls.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData {
	
	/**
	 * Window, in the low 24 bits of the current absolute timecode, within which a full header
	 * carrying a timestamp near 0xFFFFFF is placed before a 24-bit rollover instead of after it.
	 */
	public static final long TIMEROLLOVERSLOP = 250L;
	
	/**
	 * Logs, then closes the session and removes the client from the vhost by id; any exception
	 * from close is ignored so the removal still runs, and with a null vhost or client only the
	 * log line happens.
	 */
	private static void dropClient(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.toString(893 / 132, ""));

		if (vhost != null && client != null)
		{
			IoSession ioSession = client.getIoSession();

			if (ioSession != null)
			{
				try
				{
					ioSession.close();
				}
				catch (Exception e) {}
			}
			
			vhost.removeClient(client.getClientId());
		}
	}
	
	/**
	 * Byte range to parse: index is the start position and myDataLen is the exclusive end position
	 * in myData, not a count from index.
	 */
	public static class ContentChunk
	{
		public byte myData[] = null;
		public int myDataLen = 0;
		public int index = 0;
	}

	/**
	 * Parses dataLen bytes of data's backing array starting at dataOffset; finished and
	 * still-partial RequestFunctions are appended to reqFunctions, and partial ones are moved back
	 * to the client before returning.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer data, int dataOffset, int dataLen, List<RequestFunction> reqFunctions)
	{
		boolean normalExit = false;
		
		try
		{
			byte[] prevData = client.getLeftOverData();
			int prevMissing = client.getLeftOverMissing();
	
			// Cleared up front so that a new leftover exists only if this call again ends part-way
			// through a chunk.
			client.clearLeftOverData();
	
			// rewind the buffer
			data.position(0); 
			
			// Works on the backing array directly, so data must be a heap buffer.
			byte[] tmpData = data.array();
			int tmpDataOffset = dataOffset;
			
			ContentChunk contentArr[] = null;
	
			// leftover data was found on previous iteration
			if (prevData != null)
			{
				// we got all of the bytes we need to finished this chunk
				if (prevMissing > 0 && prevMissing <= dataLen)
				{
					// Example: 100 leftover bytes missing 28, with 50 new bytes: the first range
					// is a 128-byte copy that completes the chunk, and the second views the
					// original array from dataOffset+28 so the other 22 bytes are parsed without
					// copying; if exactly 28 arrive there is only one range.
					contentArr = new ContentChunk[prevMissing<dataLen?2:1];
					contentArr[0] = new ContentChunk();
					contentArr[0].myDataLen = prevData.length + prevMissing;
					contentArr[0].myData = new byte[contentArr[0].myDataLen];
	
					System.arraycopy(prevData, 0, contentArr[0].myData, 0, prevData.length);
					System.arraycopy(tmpData, tmpDataOffset, contentArr[0].myData, prevData.length, prevMissing);
					
					if (contentArr.length > 1)
					{
						contentArr[1] = new ContentChunk();
						contentArr[1].myDataLen = tmpDataOffset+dataLen;
						contentArr[1].myData = tmpData;
						contentArr[1].index = tmpDataOffset+prevMissing;
					}
				}
				else
				{
					// The missing count is 0 (the header itself was cut short, so the size was
					// unknown) or larger than what arrived, so all new bytes are appended and
					// parsing restarts from the saved header.
					contentArr = new ContentChunk[1];
					contentArr[0] = new ContentChunk();
					contentArr[0].myDataLen = prevData.length + dataLen;
					contentArr[0].myData = new byte[contentArr[0].myDataLen];
	
					System.arraycopy(prevData, 0, contentArr[0].myData, 0, prevData.length);
					System.arraycopy(tmpData, tmpDataOffset, contentArr[0].myData, prevData.length, dataLen);
				}
			}
			else
			{
				contentArr = new ContentChunk[1];
				contentArr[0] = new ContentChunk();
				contentArr[0].myDataLen = tmpDataOffset + dataLen;
				contentArr[0].myData = tmpData;
				contentArr[0].index = tmpDataOffset;
			}
	
			// Functions left partial by the previous call are restored into the output list, so
			// they are either completed here or handed back to the client again at the end.
			HashMap<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
			Map<Integer, RequestFunction> saveFunctions = client.getPartialFunctions();
			for (Integer functionAMFObjId : saveFunctions.keySet())
			{
				partialFunctions.put(functionAMFObjId,saveFunctions.get(functionAMFObjId));
				reqFunctions.add(saveFunctions.get(functionAMFObjId));
			}
			client.clearPartialFunctions();
	
			List<AMFObj> reqAMFObjs = client.getReqAMFObjs();
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap mediaStreams = null;
			// incase the client hasn't made a connection yet
			if (appInstance != null)
			{
				mediaStreams = appInstance.getStreams();
			}
			
			// Local copy that a set-chunk-size message (type 1) can change part-way through this
			// buffer; later chunks in the same buffer use the new value.
			int recvChunkSize = client.getReceiveChunkSize();
	
			int i = 0;
			int j = 0;
			int amfObjId = -1;
			int prevSrc = -1;
			
			IMediaStream mediaStream = null;
			
			// Id of the last header read, so the AMFObj lookup is skipped while consecutive chunks
			// share an id.
			int prevObjId = -1;
	
			int contentLen = 0;
			int byteContainerLevel = 0;
			
			AMFObj amfObj = null;
	
			// process content buffer
			for (i=0; i<contentArr.length; i++)
			{
				j = contentArr[i].index;
	
				tmpData = contentArr[i].myData;
				int tmpDataLen = contentArr[i].myDataLen;
	
				boolean isContinue = false;
				
				do
				{
					isContinue = false;
					// bytes still missing from the current chunk when it doesn't fit
					contentLen = 0;
	
					int initialJ = j;
	
					// headerType[1,4,8,12]
					int headerType = 1;
					// The top two bits pick the header form, and headerType is its length in bytes
					// with a one-byte id: 0xC0 is the basic byte only, 0x80 adds a 3-byte
					// timestamp delta, 0x40 adds size and type, and 0x00 adds a 4-byte stream id.
					switch (tmpData[j] & 0xC0)
					{
						case 0xC0:
							headerType = 1;
							break;
						case 0x80:
							headerType = 4;
							break;
						case 0x40:
							headerType = 8;
							break;
						case 0x00:
							headerType = 12;
							break;
						default:
							// unexpected header, dump the connection
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.equals("", 707 / 215);
							String tmpBufferDumpHex = "";
							if (initialJ >= 0)
							{
								int maxDataDumpLength = 128;
								if (maxDataDumpLength > tmpDataLen-initialJ)
									maxDataDumpLength = tmpDataLen-initialJ;
								if (maxDataDumpLength > 0)
									tmpBufferDumpHex = BufferUtils.encodeHexString(tmpData, initialJ, maxDataDumpLength);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.toString(727 / 143, "")+client.getClientId()+""+flashVer+Base64.equals("", 61 + 88)+(tmpData[j] & 0xC0)+Base64.equals("", 49 * 27)+tmpBufferDumpHex);
							
							if (!normalExit) normalExit = true;
							dropClient(vhost, client);

							break;
					}
	
					int headerSize = 0;
					// Low six bits are the chunk-stream id; 0 and 1 mean the id follows in one or
					// two bytes plus 64, so a following byte of 10 gives id 74.
					amfObjId = (tmpData[j] & 0x3F);
	
					// extended chunk stream id in the following one or two bytes
					if (amfObjId <= 1)
					{
						j ++;
						headerSize += amfObjId+1;
						// not enough bytes left to process this message
						if (j+headerSize > tmpDataLen)
						{
							// Rewinding to the header start makes the leftover include the whole
							// header, and contentLen stays 0 so the next call merges every new
							// byte.
							j = initialJ;
							break;
						}
						amfObjId = 64+BufferUtils.byteArrayToInt(tmpData, j, headerSize, true);
						j += headerSize-1;
					}
	
					// cache the AMFObj object
					if (prevObjId != amfObjId)
					{
						// Indexed by chunk-stream id and padded with nulls as it grows; each
						// AMFObj keeps the last size, type, stream id and timecode, which shorter
						// headers inherit.
						if (amfObjId < reqAMFObjs.size())
							amfObj = reqAMFObjs.get(amfObjId);
						else
							amfObj = null;
						
						if (amfObj == null)
						{
							amfObj = new AMFObj(amfObjId, client.getObjectEncoding());
							while(reqAMFObjs.size() <= amfObjId)
								reqAMFObjs.add(null);
							reqAMFObjs.set(amfObjId, amfObj);
						}
						
						prevObjId = amfObjId;
					}
	
					// not enough bytes left to process this message
					if (j+headerType+headerSize > tmpDataLen)
					{
						j = initialJ;
						break;
					}
	
					// Steps past the last byte of the basic header.
					j++;
	
					long absTr = -1;
	
					if (headerType >= 4)
					{
						// A value of 0xFFFFFF flags a 4-byte extended timestamp read further down;
						// for the full header the value is absolute, otherwise it is a delta.
						absTr = BufferUtils.byteArrayToInt(tmpData, j, 3, false);
						amfObj.setLongTimecode(absTr == 0xFFFFFF);
						j += 3;
					}
	
					if (headerType >= 8)
					{
						int msgSize = BufferUtils.byteArrayToInt(tmpData, j, 3, false);
						j+=3;
						amfObj.setSize(msgSize);
	
						amfObj.setType(0xFF & tmpData[j]);
						j++;
					}
	
					if (headerType == 12)
					{
						amfObj.setSrc(BufferUtils.byteArrayToInt(tmpData, j, 4, true));
						j+=4;
					}
	
					// Also true for a one-byte header on an id whose earlier header set the flag;
					// the flag is cleared when a message completes.
					if (amfObj.isLongTimecode())
					{
						if (j+4 > tmpDataLen)
						{
							j = initialJ;
							break;
						}
						
						absTr = BufferUtils.byteArrayToLong(tmpData, j, 4, false);
						j+=4;
					}
	
					int src = amfObj.getSrc();
					int type = amfObj.getType();
	
					int myChunkSize = recvChunkSize;
	
					// reset byte container
					if (headerType >= 4)
						amfObj.clearByteContainer();
	
					// Bytes of the message still to collect, e.g. size 300 with 128 collected
					// gives 172.
					int len = amfObj.getSize() - amfObj.getByteContainerLevel();
					if (len < 0)
					{
						// inconsistent sizes, dump the client
						String flashVer = client.getFlashVer();
						if (flashVer == null)
							flashVer = FileChunk.toString(7 * 53, "");
						String tmpBufferDumpHex = "";
						if (initialJ >= 0)
						{
							int maxDataDumpLength = 128;
							if (maxDataDumpLength > tmpDataLen-initialJ)
								maxDataDumpLength = tmpDataLen-initialJ;
							if (maxDataDumpLength > 0)
								tmpBufferDumpHex = BufferUtils.encodeHexString(tmpData, initialJ, maxDataDumpLength);
						}
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.equals("", -13 - -31)+client.getClientId()+""+flashVer+Base64.equals("", 110 - 87)+headerType+""+amfObj.getByteContainerLevel()+""+tmpBufferDumpHex);

						if (!normalExit) normalExit = true;
						dropClient(vhost, client);

						len = 0;
					}
	
					// the last chunk of a message may be shorter
					if (myChunkSize > len)
						myChunkSize = len;
	
					// not enough bytes left to process this chunk
					if (j+myChunkSize > tmpDataLen)
					{
						// Payload bytes not yet received, e.g. 128 needed and 50 present gives 78,
						// stored as the leftover's missing count so the next call knows when the
						// chunk completes.
						contentLen = myChunkSize - (tmpDataLen - j);
						j = initialJ;
						break;
					}
	
					// -1 means a one-byte header, which reuses the stored delta; a new delta is
					// stored except for full or extended headers.
					if (absTr == -1)
						absTr = amfObj.getTimecode();
					else
					{
						if (headerType < 12 && !amfObj.isLongTimecode())
							amfObj.setTimecode(absTr);
					}
	
	
					// first part of the packet so set the absolute timecode
					if (amfObj.isByteContainerEmpty())
					{
						long lastAbsTr = amfObj.getAbsTimecode();
						String warnStr = "";
	
						// extended timecode
						if (amfObj.isLongTimecode())
						{
							amfObj.setAbsTimecodeLong(absTr);
							warnStr = Base64.equals("", 6 + 116);
						}
						// full header carries the absolute timecode
						else if (headerType == 12)
						{
							long curAbsTr = amfObj.getAbsTimecode();
							// Splits the current absolute timecode into the part above 24 bits and
							// the low 24 bits.
							long absTr1 = ~0x00FFFFFFL & curAbsTr;
							long absTr2 = 0x00FFFFFFL & curAbsTr;
	
							// by the time the timer rolledover the next packet has already been sent
							// fix up the tc that was zero'ed out
							if (absTr1 > 0 && absTr2 <= TIMEROLLOVERSLOP && absTr >= 0x00FFFF06L)
							{
								long newAbsTr = absTr1-0x01000000L+absTr;
								warnStr = FileChunk.toString(634 / 123, "");
								amfObj.setAbsTimecodeLong(newAbsTr);
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.equals("", -54 - 3)+absTr1+FileChunk.toString(-74 + 97, "")+absTr2+Base64.equals("", 428 / 86)+absTr+Base64.equals("", 63 * 13)+newAbsTr);
							}
							else
							{
								amfObj.setAbsTimecodeShort(absTr);
								warnStr = Base64.equals("", 29 * 53);
								if (lastAbsTr == 0)
									amfObj.setTimecode(absTr);
							}
						}
						else
						{
							// The other headers carry a delta that is added to the absolute
							// timecode.
							amfObj.incAbsTimecode(absTr);
							warnStr = Base64.equals("", 821 / 169);
						}
					}
	
					List<AMFObjChunk> chunkData = null;
	
					// A per-client chunk count stamped on the AMFObj so the check below can tell
					// how long a partial message has gone untouched.
					long reqChunkCount = client.incAndGetLastReqChunkCounter();
					AMFObjChunk amfObjChunk = null;
	
					amfObj.addChunk(tmpData, j, myChunkSize);
					amfObj.incByteContainerLevel(myChunkSize);
					amfObj.setChunkCounter(reqChunkCount);
	
					// On the final chunk the collected pieces are taken and the container reset,
					// ready for this id's next message.
					boolean isLastChunk = amfObj.isByteContainerFull();
					if (isLastChunk)
					{
						chunkData = amfObj.getChunks();
						if (chunkData.size()>0)
							amfObjChunk = chunkData.get(0);
						
						amfObj.clearByteContainer();
						amfObj.setLongTimecode(false);
					}

					// Every 100th chunk, bytes sitting in partial messages on ids above 63 that
					// this chunk did not touch are summed; if the total exceeds a positive client
					// limit the client is dropped, and a limit of 0 disables the check.
					if ((reqChunkCount % 100) == 0)
					{
						long byteCount = 0;
						long lastChunkCount = 0;
						long totalPendingBytes = 0;
						for (AMFObj tmpAMFObj : reqAMFObjs)
						{
							if (tmpAMFObj == null)
								continue;
							
							long byteContainerSize = tmpAMFObj.getByteContainerLevel();
							if (byteContainerSize <= 0)
								continue;
							
							byteCount += byteContainerSize;
							if (tmpAMFObj.getChunkCounter() != reqChunkCount && tmpAMFObj.getId() > 63)
							{
								long tmpChunkCount = reqChunkCount - tmpAMFObj.getChunkCounter();
								if (tmpChunkCount > lastChunkCount)
									lastChunkCount = tmpChunkCount;
								totalPendingBytes += byteContainerSize;
							}
						}
						long maximumPendingReadBytes = client.getMaximumPendingReadBytes();
						if (maximumPendingReadBytes > 0 && totalPendingBytes > maximumPendingReadBytes)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = FileChunk.toString(59 - -47, "");
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.toString(53 - -48, "")+client.getClientId()+""+flashVer+Base64.equals("", 1125 / 192)+type+Base64.equals("", 57 * 13)+amfObj.getSize()+FileChunk.toString(-19 - -46, "")+totalPendingBytes+""+maximumPendingReadBytes);

							dropClient(vhost, client);
						}
					}

					if (isLastChunk)
					{
						// audio (8), video (9), data (18, 15)
						if ((type == 8 || type == 9 || type == 18 || type == 15) && src > 0 && mediaStreams != null)
						{
							// The stream lookup is reused while src repeats; prevSrc resets to -1
							// after a failed lookup so the next message looks it up again.
							if (src != prevSrc)
								mediaStream = mediaStreams.getStream(client, src);
	
							// make sure the mediaStream is actually for this client
							if (mediaStream != null)
							{
								IClient streamClient = mediaStream.getClient();
								// A stream owned by a different client is ignored.
								if (streamClient != null && streamClient.getClientId() != client.getClientId())
									mediaStream = null;
							}
	
							if (mediaStream != null)
							{
								prevSrc = src;
	
								int audioSize = amfObj.getSize();
	
								if (type == 8)
								{
									mediaStream.setAudioSize(audioSize);
									mediaStream.setAudioTC(amfObj.getAbsTimecode());
									mediaStream.setHeaderSize(headerType);
	
									mediaStream.startAudioPacket();
									for(AMFObjChunk chunk: chunkData)
										mediaStream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
								}
								else if (type == 9)
								{
									mediaStream.setVideoSize(audioSize);
									mediaStream.setVideoTC(amfObj.getAbsTimecode());
									mediaStream.setHeaderSize(headerType);
	
									mediaStream.startVideoPacket();
	
									for(AMFObjChunk chunk: chunkData)
										mediaStream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
								}
								else if (type == 18 || type == 15)
								{	
									mediaStream.setDataType(type);
									mediaStream.setDataSize(audioSize);
									mediaStream.setDataTC(amfObj.getAbsTimecode());
									mediaStream.setHeaderSize(headerType);
	
									mediaStream.startDataPacket();
	
									for(AMFObjChunk chunk: chunkData)
										mediaStream.addDataData(chunk.buffer, chunk.offset, chunk.len);
								}
								// Estimates the framed size as payload plus header plus one byte
								// per chunk boundary, e.g. 300 + 12 + 300/128 = 314.
								int totalFlvSize = audioSize+headerType+(audioSize/recvChunkSize);
								client.incrementMediaInBytes(totalFlvSize);
								mediaStream.incrementMediaInBytes(totalFlvSize);
							}
							else
								prevSrc = -1;
						}
	
						if (type == 9 || type == 8)
						{
							// nothing to do...
						}
						else if (type == 1)
						{
							if (amfObjChunk != null && amfObjChunk.len >= 4)
							{
								// The new size is the first 4 payload bytes; zero or negative
								// values leave the current size in place.
								int newChunkSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
								if (newChunkSize > 0)
									recvChunkSize = newChunkSize;
							}
							client.setReceiveChunkSize(recvChunkSize);
						}
						else if (type == 3)
						{
							int miscInt = 0;
							if (amfObjChunk != null)
								miscInt = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
						}
						else if (type == 4)
						{
							int ucmEventType = 0;
							
							if (amfObjChunk != null)
								ucmEventType = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);
	
							if (ucmEventType == 3)
							{
								int ucmEventType3Streamid = 0;
								int miscInt2 = 0;
								
								if (amfObjChunk != null)
								{
									// Stream id at offset 2 and a 4-byte value at offset 6; stream
									// 0 sets the client's buffer time, and any other stream
									// receives a generated type-20 function carrying the value.
									ucmEventType3Streamid = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+2, 4);
									miscInt2 = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+6, 4);
								}
	
								if (ucmEventType3Streamid == 0)
								{
									client.setBufferTime(miscInt2);
								}
								else
								{
									AMFDataList message = new AMFDataList();
									message.add(new AMFDataItem(Base64.equals("", 71 - 51)));
									message.add(new AMFDataItem((double) 0));
									message.add(new AMFDataItem());
									message.add(new AMFDataItem((double) miscInt2));
	
									byte data1[] = message.serialize();
									RequestFunction function = new RequestFunction();
									function.setSize(data1.length);
									function.setSrc(ucmEventType3Streamid);
									function.setType(20);
									function.setTimecode(amfObj.getAbsTimecode());
									function.setWmsNumber(amfObjId);
									function.addData( data1, 0, data1.length);
	
									reqFunctions.add(function);
								}
							}
							else if (ucmEventType == 6)
							{
								int ucmEventType6ResponseId = 0;
	
								if (amfObjChunk != null)
									ucmEventType6ResponseId = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+2,4);
	
								byte connectData[] = {};
								ResponseFunction resFunc = new ResponseFunction(client);
								resFunc.addBytes(connectData);
								client.getRespFunctions().add(resFunc);
							}
							else if (ucmEventType == 7)
							{
								int miscInt2 = 0;
								if (amfObjChunk != null)
									miscInt2 = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+2,4);
	
								client.handlePingResult(miscInt2, true);
							}
						}
						else if (	   type == 20
									|| type == 17
									|| type == 18
									|| type == 15
									|| type == 19
									|| type == 16)
						{
							// Command, data and shared-object messages become RequestFunctions
							// keyed by chunk-stream id.
							Integer amfObjIdInteger = new Integer(amfObjId);
							RequestFunction  reqFunc = partialFunctions.get(amfObjIdInteger);
	
							if (amfObj.getSize() <= 0)
							{
								// empty message, dump the connection
								String flashVer = client.getFlashVer();
								if (flashVer == null)
									flashVer = Base64.equals("", 49 * 33);
								String tmpBufferDumpHex = "";
								int maxDataDumpLength = 0;
								if (initialJ >= 0 && amfObjChunk != null)
									tmpBufferDumpHex = BufferUtils.encodeHexString(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.toString(3 * 5, "")+client.getClientId()+""+flashVer+Base64.equals("", -46 - 21)+type+FileChunk.toString(37 - 4, "")+amfObj.getSize()+""+tmpBufferDumpHex);

								if (!normalExit) normalExit = true;
								dropClient(vhost, client);
							}
	
							boolean addreq = (reqFunc == null)?true:false;
							if (!addreq)
								addreq = true;
	
							if (addreq)
							{
								reqFunc = new RequestFunction();
								reqFunc.setSize(amfObj.getSize());
								reqFunc.setSrc(amfObj.getSrc());
								reqFunc.setType(type);
								reqFunc.setTimecode(amfObj.getAbsTimecode());
								reqFunc.setWmsNumber(amfObjId);
								reqFunc.setHeaderSize(headerType);
	
								partialFunctions.put(amfObjIdInteger, reqFunc);
								
								// Empty messages are not queued for dispatch.
								if (amfObj.getSize() > 0)
									reqFunctions.add(reqFunc);
							}
	
							if (reqFunc != null)
							{
								for(AMFObjChunk chunk: chunkData)
									reqFunc.addData( chunk.buffer, chunk.offset, chunk.len);
	
								if (isLastChunk)
									partialFunctions.remove(amfObjIdInteger);
							}
							else
							{
								// this should not happen
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.equals("", 19 * 9));
								
								if (!normalExit) normalExit = true;
							}
						}
					} 
	
					// Steps past this chunk's payload; the loop goes on while bytes remain in the
					// range.
					j+=myChunkSize;
	
					if (j < tmpDataLen)
						isContinue = true;
				}
				while (isContinue);
	
				// bytes left so set them aside
				if (j < tmpDataLen)
					client.setLeftOverData(tmpData, j, (tmpDataLen-j), contentLen);
			}
	
			// Partial functions are handed back to the client and removed from the output; the
			// next call restores them into reqFunctions.
			Iterator<RequestFunction> itr = reqFunctions.iterator();
			while (itr.hasNext())
			{
				RequestFunction  tmpreqFunc = itr.next();
				if (tmpreqFunc.isPartial())
				{
					client.addPartialFunction(new Integer(tmpreqFunc.getWmsNumber()),tmpreqFunc);
					itr.remove();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.equals("", -41 - -55)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			// The buffer is released on every path, so the caller must not use data afterwards.
			data.release();
		}
	}
}
