/*
 * Decodes the chunked message stream that arrives on a connection and dispatches each finished
 * message. Bytes left unparsed by the previous call are put in front of the newly read bytes.
 * Partial request functions stored on the connection are moved into a local map and into
 * requestFunctions. Each pass reads one chunk header, finds or creates the per-chunk-stream AMFObj
 * that gathers the message body, works out its absolute timecode and appends the payload. A full
 * body goes to a media stream, a control handler or NetConnectionProcessFunctions, and unparsed
 * bytes are stored back for the next call.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData 
{

	/**
	 * readBytes counts the newly received bytes, taken as the last readBytes bytes before
	 * inBuffer's limit. After a normal return, requestFunctions no longer holds any partial
	 * function, because those are moved back to the connection. inBuffer is released in every
	 * case, so the caller must not use it afterwards.
	 */
	public static void processNextRequest(INetConnection conn, ByteBuffer inBuffer, int sessionId, int readBytes, List requestFunctions)
	{
		try
		{
			byte[] buffer = null;
			
			byte[] leftOverRawData = conn.getLeftOverData();
			conn.clearLeftOverData();
			
			int bufferOffset = 0;
			int maxReadOffset = readBytes;
			
			// With leftover data both parts are copied into a fresh array; for example, 5 leftover
			// bytes and 100 read bytes give a 105-byte buffer parsed from offset 0 to 105.
			if (leftOverRawData != null)
			{
				maxReadOffset = leftOverRawData.length + readBytes;
				buffer = new byte[maxReadOffset];

				System.arraycopy(leftOverRawData, 0, buffer, 0, leftOverRawData.length);
				inBuffer.position(inBuffer.limit()-readBytes);
				inBuffer.get(buffer, leftOverRawData.length, readBytes);
			}
			else
			{	
				// Without leftover data the backing array is parsed in place: with limit 300 and
				// readBytes 100, parsing runs from offset 200 to 300. If array() throws, buffer
				// stays null and the new bytes are copied out instead.
				try
				{
					buffer = inBuffer.array();
					
					bufferOffset = inBuffer.limit()-readBytes;
					maxReadOffset += bufferOffset;
				}
				catch(Exception e)
				{}
				
				if (buffer == null)
				{
					buffer = new byte[readBytes];
					inBuffer.position(inBuffer.limit()-readBytes);
					inBuffer.get(buffer);
				}
			}				
			
			// Partial functions are copied so the connection's own map can be cleared; any that
			// are still partial at the end are stored on the connection again.
			Map tmpPartialFuctions = new HashMap();
			Map partialFunctions = conn.getPartialFunctions();
			Iterator<Integer> i = partialFunctions.keySet().iterator();
			while(i.hasNext())
			{
				Integer wmsNumber = i.next();
				tmpPartialFuctions.put(wmsNumber, partialFunctions.get(wmsNumber));	
				requestFunctions.add(partialFunctions.get(wmsNumber));
			}
			conn.clearPartialFunctions();
			
			List reqAMFObjs = conn.getReqAMFObjs();
			
			MediaStreamMap streams = conn.getStreams();
			
			int chunkSize = conn.getReceiveChunkSize();

			IMediaStream stream = null;
			// lastSrc is the message stream id whose IMediaStream is held in stream, so the lookup
			// runs only when that id changes.
			int lastSrc = -1;
			
			int fmtValue = 0;
			int hdrLen = 0;
			int wmsNumber = -1;
			// lastWmsNumber lets consecutive chunks on the same chunk stream reuse amfObj without
			// indexing reqAMFObjs again.
			int lastWmsNumber = -1;
			int baseHeaderLen = 0;
			int fmtHeaderLen = 0;
			AMFObj amfObj = null;
            // Set once the connection has been closed for bad input, so close is called at most
            // once per call.
            boolean partialNotAllowedKilled = false;
			
			do 
			{
				// on incomplete data go back to the start of this chunk and keep the rest for the next call
				int startOffset = bufferOffset;

				// chunk header length by format, including the basic header byte
				fmtValue = buffer[bufferOffset] & 0xC0;
				// The top two bits pick the format; for example, a first byte of 0x43 gives format
				// 0x40, an 8-byte header, on chunk stream 3.
				if (fmtValue == 0x00)
					baseHeaderLen = 12;
				else if (fmtValue == 0x40)
					baseHeaderLen = 8;
				else if (fmtValue == 0x80)
					baseHeaderLen = 4;
				else if (fmtValue == 0xC0)
					baseHeaderLen = 1;
				else
				{
					// something is wrong, better to kill the connection
					baseHeaderLen = 1;
					String illegalTag = Integer.toHexString(0xFF & buffer[bufferOffset]);
					WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.equals("",47*35)+illegalTag+Base64.equals("",30 - -26)+bufferOffset);
					if (!partialNotAllowedKilled)
					{
						partialNotAllowedKilled = true;
						conn.close();					
					}
				}
								
				fmtHeaderLen = 0;
				// A value of 0 or 1 in the low six bits means one or two further id bytes follow,
				// and their value is added to 64.
				wmsNumber = buffer[bufferOffset] & 0x3F;	
				if (wmsNumber <= 1)
				{
					fmtHeaderLen += wmsNumber + 1;
					bufferOffset++;
					if (bufferOffset+fmtHeaderLen > maxReadOffset)
					{
						bufferOffset = startOffset;
						break;
					}
					
					wmsNumber = 64 + BufferUtils.byteArrayToInt(buffer, bufferOffset, fmtHeaderLen, true);
					// This leaves bufferOffset on the last id byte, so the common step past the
					// basic header below lands on the first header field.
					bufferOffset += fmtHeaderLen - 1;
				}		
	
				if (lastWmsNumber != wmsNumber)
				{
					// AMFObjs persist in reqAMFObjs across calls, indexed by chunk stream id. The
					// list is padded with nulls up to that index, so id 70 on an empty list grows
					// it to 71 entries.
					amfObj = (wmsNumber < reqAMFObjs.size()) ? (AMFObj)reqAMFObjs.get(wmsNumber) : null;
					if (amfObj == null)
					{
						amfObj = new AMFObj(wmsNumber, conn.getObjectEncoding());
						while (reqAMFObjs.size() <= wmsNumber)
						{
							reqAMFObjs.add(null);
						}			
						reqAMFObjs.set(wmsNumber, amfObj);					
					}
					
					lastWmsNumber = wmsNumber;
				}
				
				// hdrLen counts the basic byte, the header fields and any extra id bytes; if they
				// are not all in the buffer, the chunk is left for the next call.
				hdrLen = baseHeaderLen + fmtHeaderLen;
				
				if (bufferOffset + hdrLen > maxReadOffset)
				{
					bufferOffset = startOffset;
					break;						
				}

				long timecode;
				
				bufferOffset += 1;
				// -1 marks a format 3 chunk, which has no timecode field and reuses the last one
				// stored on amfObj.
				timecode = -1;

				if (baseHeaderLen >= 4)
				{
					// read the 3-byte timecode
					timecode = BufferUtils.byteArrayToInt(buffer, bufferOffset, 3, false);
	
					// check for extended timecode
					amfObj.setLongTimecode(timecode == 16777215L);
	
					bufferOffset += 3;
				}
	
				// Formats 0 and 1 carry the 3-byte message length followed by a one-byte type.
				if (baseHeaderLen >= 8)
				{				
					int streamLen = BufferUtils.byteArrayToInt(buffer, bufferOffset, 3, false);
					bufferOffset += 3;
					
					amfObj.setSize(streamLen);
					amfObj.setType(0xFF & buffer[bufferOffset]);
					bufferOffset += 1;
				}
				
				// Only format 0 carries the 4-byte message stream id; other formats keep the src
				// already stored on amfObj.
				if (baseHeaderLen == 12)
				{				
					amfObj.setSrc(BufferUtils.byteArrayToInt(buffer, bufferOffset, 4, true));
					bufferOffset += 4;
				}

				// An extended 4-byte timecode follows the header when the 3-byte field was
				// 0xFFFFFF. The flag stays set for later chunks of the same message until that
				// message completes.
				if (amfObj.isLongTimecode())
				{
					if (bufferOffset + 4 > maxReadOffset)
					{
						bufferOffset = startOffset;
						break;
					}					
					
					timecode = BufferUtils.byteArrayToLong(buffer, bufferOffset, 4, false);
					amfObj.setTimecode(timecode);
					bufferOffset += 4;
				}
				
				int src = amfObj.getSrc();
				int objType = amfObj.getType();
				
				int readLen = chunkSize;
				// Any header with a timecode starts a new message, so bytes collected for an
				// earlier message on this chunk stream are dropped.
				if(baseHeaderLen >= 4)
				{			
					amfObj.clearByteContainer();
				}	

				// objSize is what the message still needs, and a chunk carries at most chunkSize
				// of it; a 300-byte message with chunk size 128 arrives as 128, 128 and 44 bytes.
				int objSize = amfObj.getSize() - amfObj.getByteContainerLevel();               
				// A negative remainder means the collected bytes exceed the declared size; the
				// connection is closed and parsing stops.
				if (objSize < 0)
				{
					WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.toString(98 + 40,"")+objSize);
					if (!partialNotAllowedKilled)
					{
						partialNotAllowedKilled = true;
						conn.close();
						break;
					}
					objSize = 0;
				}

				if (readLen > objSize)
					readLen = objSize;


				// A payload that is not fully in the buffer is also deferred whole, header
				// included.
				if (bufferOffset + readLen > maxReadOffset)
				{
					bufferOffset = startOffset;
					break;
				}
				
				// A format 3 chunk takes the stored timecode. Formats 1 and 2 store their delta
				// for later format 3 chunks, while format 0 and extended values are not stored
				// here.
				if (timecode == -1)
					timecode = amfObj.getTimecode();
				else if (baseHeaderLen < 12 && !amfObj.isLongTimecode())
					amfObj.setTimecode(timecode);
				
		        // The absolute timecode changes only on the first chunk of a message. Extended
		        // values are set outright, format 0 values are absolute, and other formats add
		        // their delta.
		        if (amfObj.isByteContainerEmpty())
		        {
		            long lastAbsTimecode = amfObj.getAbsTimecode();
		            
		            String debugStr = "";
	                if (amfObj.isLongTimecode())
	                {
	                	amfObj.setAbsTimecodeLong(timecode);
	                	debugStr += Base64.equals("",474/147);
	                }
	                else if (baseHeaderLen == 12)
	                {
	                    long absTs = amfObj.getAbsTimecode();
	                    
	                    long absHighBits = absTs & ~0xFFFFFFL;
	                    long absLowBits = absTs & 0xFFFFFFL;

	                    // timecode sent just before the 3-byte timecode wrapped: keep it in the previous high block
	                    if (absHighBits > 0 && absLowBits <= 250 && timecode >= 16776966L)
	                    {
		                    // With absHighBits 16777216 and absLowBits 100, a timecode of 16777000
		                    // gives 16777216 - 16777216 + 16777000 = 16777000 instead of a jump
		                    // forward. 16776966 is 250 below the wrap point, matching the 250
		                    // window on the low bits.
		                    long wrappedTimecode = absHighBits - 16777216L + timecode;
		                    
		                    amfObj.setAbsTimecodeLong(wrappedTimecode);
		                    		
		                    debugStr += FileChunk.toString(-36 - 12,"");
							WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.toString(53*5,"")+absHighBits+FileChunk.toString(97+67,"")+absLowBits+FileChunk.toString(670/112,"")+timecode+FileChunk.toString(19+47,"")+wrappedTimecode);
	                    }
	                    else
	                    {
		                    amfObj.setAbsTimecodeShort(timecode);
		                    
		                    // When the absolute timecode was still 0, the value is also stored as
		                    // the timecode that later format 3 chunks reuse.
		                    if (lastAbsTimecode == 0)
		                    	amfObj.setTimecode(timecode);
		                    
		                    debugStr += FileChunk.toString(756/244,"");
	                    }
	                }
	                else
	                {
	                	amfObj.incAbsTimecode(timecode);

	                	debugStr += Base64.equals("",97-46);
	                }				                
		        }

				// process the packet
				List chunks = null;
				AMFObjChunk chunk = null;
				
				// The payload is recorded as a chunk of buffer. Once the declared size is reached,
				// the chunk list is taken and the container is reset for the next message on this
				// chunk stream.
				amfObj.addChunk(buffer, bufferOffset, readLen);
				amfObj.incByteContainerLevel(readLen);
				boolean bytesComplete = amfObj.isByteContainerFull();

				if (bytesComplete)
				{					
					chunks = amfObj.getChunks();
					if (chunks.size() > 0)
						chunk = (AMFObjChunk)chunks.get(0);
					
					amfObj.clearByteContainer();
					amfObj.setLongTimecode(false);
				}
				
				// Incomplete bodies are not dispatched; the loop only advances past their payload.
				if (bytesComplete)
				{
					// audio (8), video (9) and data (18, 15) messages go to the stream
					if ((objType == 8 || objType == 9 || objType == 18 || objType == 15) && src > 0)
					{
						// The connection's target stream, when set, overrides the lookup by
						// message stream id.
						if (src != lastSrc)
						{
							IMediaStream targetStream = ((NetConnection)conn).getTargetStream();
							stream = targetStream != null ? targetStream : streams.getStream(conn, src);
						}		
						
						if (stream != null)
		                {
							lastSrc = src;
							// objSizeAll is the whole message length, so the stream knows the
							// packet size before the chunk payloads are appended in order.
							int objSizeAll = amfObj.getSize();
		                    if (objType == 8)
		                    {                        
		                    	stream.setAudioSize(objSizeAll);
		                        stream.setAudioTC(amfObj.getAbsTimecode());
		                        stream.startAudioPacket();
		                        for (Iterator<AMFObjChunk> iter = chunks.iterator(); iter.hasNext();)
		                        {
		                        	AMFObjChunk objChunk = iter.next();
		                            stream.addAudioData(objChunk.buffer, objChunk.offset, objChunk.len);
		    						((NetConnection)conn).incrementMediaInBytes(objChunk.len);
		                        }
		                    }
		                    else if (objType == 9)
		                    {
		                    	stream.setVideoSize(objSizeAll);
		                        stream.setVideoTC(amfObj.getAbsTimecode());
		                        stream.startVideoPacket();
		                        for (Iterator<AMFObjChunk> iter = chunks.iterator(); iter.hasNext();)
		                        {
		                        	AMFObjChunk objChunk = iter.next();
		                        	stream.addVideoData(objChunk.buffer, objChunk.offset, objChunk.len);
		    						((NetConnection)conn).incrementMediaInBytes(objChunk.len);
		                        }
		                    }
		                    else if (objType == 18 || objType == 15)
		                    {
		                    	stream.setDataType(objType);
		                    	stream.setDataSize(objSizeAll);
		                    	stream.setDataTC(amfObj.getAbsTimecode());
		                        stream.startDataPacket();
		                        for (Iterator<AMFObjChunk> iter = chunks.iterator(); iter.hasNext();)
		                        {
		                        	AMFObjChunk objChunk = iter.next();
		                        	stream.addDataData(objChunk.buffer, objChunk.offset, objChunk.len);
		    						((NetConnection)conn).incrementMediaInBytes(objChunk.len);
		                        }
		                    }	                    
		                }
		                else
		                {
		                	// With no stream found, lastSrc is reset so the next media message
		                	// looks the stream up again.
		                	lastSrc = -1;
		                }
					}
					
					// Data messages 18 and 15 reach this branch too, so they are handled both by
					// the stream and as request functions.
					if (objType != 8 && objType != 9)
					{
						if (objType == 1)  		// Set Chunk Size
						{
							if (chunk != null)
							{
								// The new size is read from the first four bytes of the message,
								// and non-positive values are ignored. The local chunkSize changes
								// as well, so later chunks in this same buffer already use it.
								int newChunkSize = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
								if (newChunkSize > 0)
									chunkSize = newChunkSize;
							}
							
							conn.setReceiveChunkSize(chunkSize);					
							WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.equals("",48+92)+chunkSize);
						}
						else if (objType == 3)
						{
							int streamId = 0; 
							
							if (chunk != null)
								streamId = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
						}
						else if (objType == 4) // User Control Message
						{                
			                int msgAction = 0;
			                int streamId = 0;
			            	int bufferSize = 0;
			            
			            	if (chunk != null)
			                {
			            		// The first two bytes give the event type; with no chunk it stays
			            		// 0 and no event matches.
			            		msgAction = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset, 2);
			            	}
			                // Event 3 carries a stream id and a buffer length. They become a
			                // synthetic command message of type 20 on that stream, processed at
			                // once through the same path as received commands.
			                if (msgAction == 3)
			                {
			                	if (chunk != null)
			            		{
			                    	streamId = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
			    					bufferSize = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+6, 4);
			            		}
			                	
			                	AMFDataList netConnectionParams = new AMFDataList();
			                	netConnectionParams.add(new AMFDataItem(FileChunk.toString(-30 - 13,"")));
			                	netConnectionParams.add(new AMFDataItem(0.0));
			                	netConnectionParams.add(new AMFDataItem());
			                	netConnectionParams.add(new AMFDataItem((double)bufferSize));
			                		                	
			                	byte[] b = netConnectionParams.serialize();
			                	
			                	RequestFunction function = new RequestFunction();
			                	function.setSize(b.length);
			        			function.setSrc(streamId);
			        			function.setType(20);
			        			function.setTimecode(amfObj.getAbsTimecode());
			        			function.setWmsNumber(wmsNumber);
			        			function.addData(b, 0, b.length);
			        			
			        			List functionList = new ArrayList();
			        			functionList.add(function);
			        			NetConnectionProcessFunctions.processFunctions(conn, functionList);	        			
			                }
							else if (msgAction == 6)
							{
			                	if (chunk != null)
			            		{
			                    	streamId = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
			            		}
								
								// Event 6 queues a response function with no bytes on the
								// connection.
								byte[] outputBytes = {};
			                    ResponseFunction rf = new ResponseFunction(conn);
			                    rf.addBytes(outputBytes);
			                    conn.getRespFunctions().add(rf);
							}
							else if (msgAction == 7)
							{
			                	// Event 7 passes the four bytes after the event type to
			                	// handlePingResult as the ping id, marking that ping successful.
			                	if (chunk != null)
			            		{
			                    	streamId = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
			            		}
			                	
			                	conn.handlePingResult(streamId, true);
							}
			            }
						else if (objType == 20 || objType == 17 || objType == 18 || objType == 15 || objType == 19 || objType == 16)
						{					
							RequestFunction function = (RequestFunction)tmpPartialFuctions.get(new Integer(wmsNumber));
							
							// The first command or data message with no body closes the connection
							// and stops parsing.
							if (amfObj.getSize() <= 0)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.toString(34 + 107,"")+objType+Base64.equals("",1385/249)+amfObj.getSize());
								if (!partialNotAllowedKilled)
								{
									partialNotAllowedKilled = true;
									conn.close();
									break;
								}
							}
							
							boolean newFunction = function == null;
							if (!newFunction)
								newFunction = true;
							
							if (newFunction)
							{
					            // Each completed message gets a fresh RequestFunction keyed by
					            // chunk stream id. It is added to requestFunctions only when its
					            // size is positive.
					            function = new RequestFunction();
			                	function.setSize(amfObj.getSize());
			        			function.setSrc(amfObj.getSrc());
			        			function.setType(objType);
			        			function.setTimecode(amfObj.getAbsTimecode());
			        			function.setWmsNumber(wmsNumber);
			        			
			        			tmpPartialFuctions.put(new Integer(wmsNumber), function);
			        			if (amfObj.getSize() > 0)
			        				requestFunctions.add(function);
							}
							
							if (function != null)
							{
								for (Iterator<AMFObjChunk> iter = chunks.iterator(); iter.hasNext();)
								{
									AMFObjChunk objChunk = iter.next();
									function.addData(objChunk.buffer, objChunk.offset, objChunk.len);
								}
								
								// Complete functions are processed at once and then removed from
								// requestFunctions and the map, so only carried-over partial ones
								// remain there.
								if (bytesComplete)
								{
									List functionList = new ArrayList();
									functionList.add(function);						
									NetConnectionProcessFunctions.processFunctions(conn, functionList);
									requestFunctions.remove(function);
									tmpPartialFuctions.remove(new Integer(wmsNumber));
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.equals("",89+119));
							}
						}
					}
				}
	            
				// After this step bufferOffset points at the next chunk's basic header.
				bufferOffset += readLen;				
				
			}
			while (bufferOffset < maxReadOffset);
			
			if (bufferOffset < maxReadOffset)
			{
				// Bytes from a deferred chunk's start onward are kept on the connection and placed
				// ahead of the next read.
				int extraLen = maxReadOffset-bufferOffset;
				conn.setLeftOverData(buffer, bufferOffset, extraLen);
			}
			
			// Partial functions go back to the connection keyed by chunk stream id and are removed
			// from the caller's list.
			Iterator functionIter = requestFunctions.iterator();
			while(functionIter.hasNext())
			{
				RequestFunction f = (RequestFunction)functionIter.next();
				if (f.isPartial())
				{
					conn.addPartialFunction(new Integer(f.getWmsNumber()), f);
					functionIter.remove();
				}
			}
			
		}
		catch(Exception e)
		{
			// Leftover data and partial functions were already cleared from the connection, so on
			// an exception they are not restored.
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.toString(230/59,"")+e.toString());
			e.printStackTrace();
		}
		finally
		{
            // Released in every case, including the in-place parse where buffer is inBuffer's
            // backing array.
            inBuffer.release();
		}
		
	}

}
