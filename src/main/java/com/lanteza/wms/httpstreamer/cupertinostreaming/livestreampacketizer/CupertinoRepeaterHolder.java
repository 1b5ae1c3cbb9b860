/*
 * Converts one repeater item to and from bytes: a 2-byte length prefix, then a header of version,
 * type, timecode, sequence and chunk id, then fields that depend on the type. For TS, audio TS and
 * metadata items the packet payload stays outside the header. serialize points the result at the
 * TS holder's block, and deserialize wraps the bytes after the header in a new TS holder without
 * copying them. Each typed constructor fixes one type, while the no-argument constructor with
 * setters serves createRepeaterMessage and deserialize. Both directions must keep the same field
 * order.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class CupertinoRepeaterHolder
{
	private int chunkId=0;
	private int streamMode=0;
	private int videoCodec=0;
	private int audioCodec=0;
	private long timecode=0;
	private CupertinoTSHolder holder=null;
	private long sequence=0;
	private int repeaterType=0;
	private String encUrl="";
	private byte[] encRepeaterBytes=null;
	private String repeaterMessage=null;
	private MediaCodecInfoVideo codecInfoVideo=null;
	private MediaCodecInfoAudio codecInfoAudio=null;
	
	/**
	 * Audio start, end and TS items share the layout of their video counterparts in both
	 * directions.
	 */
	public static final int REPEATER_START=1;
	public static final int REPEATER_END=2;
	public static final int REPEATER_TS=3;
	public static final int REPEATER_RESET=4;
	public static final int REPEATER_SETCODECINFOVIDEO=5;
	public static final int REPEATER_SETCODECINFOAUDIO=6;
	public static final int REPEATER_METADATA=7;
	public static final int REPEATER_AUDIOSTART=11;
	public static final int REPEATER_AUDIOEND=12;
	public static final int REPEATER_AUDIOTS=13;
	public static final int REPEATER_MSG=100;
	
	/**
	 * Reads size bytes of bbuf from offset. Returns null after any exception, and a holder with
	 * default fields when size is under 4 or the length prefix exceeds the bytes left.
	 */
	public static CupertinoRepeaterHolder deserialize(byte[] bbuf, int offset, int size)
	{
		CupertinoRepeaterHolder holder=new CupertinoRepeaterHolder();
		int mtype=-1;
		
		try
		{
			if(size>=4)
			{
				int hoffset=0;
				// The prefix counts the header bytes after itself, as serialize writes them.
				int hlen=BufferUtils.byteArrayToInt(bbuf, offset+hoffset,2);
				hoffset+=2;
				
				if(hlen>size-hoffset)
				{
					WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error(FileChunk.toString(31 * 55, "")+hlen+""+size);
				}
				else
				{
					
					// The stream ends where the header ends, so reading past it throws
					// EOFException and the result becomes null.
					ByteArrayInputStream bais=new ByteArrayInputStream(bbuf,offset+hoffset,hlen);
					DataInputStream dis=new DataInputStream(bais);
					
					// hoffset now marks where the payload begins; with size 50 and a prefix of 30,
					// the header covers bytes 2 through 31 past offset and the payload holds the
					// remaining 18.
					hoffset+=hlen;
					
					dis.readByte();	// this is the REPEATER version
					mtype=dis.readByte();
					holder.repeaterType=mtype;
					holder.timecode=dis.readLong();
					holder.sequence=dis.readLong();
					holder.chunkId=dis.readInt();
					
					switch(mtype)
					{
					case CupertinoRepeaterHolder.REPEATER_START:
					case CupertinoRepeaterHolder.REPEATER_AUDIOSTART:
						holder.streamMode=dis.readInt();
						holder.videoCodec=dis.readInt();
						holder.audioCodec=dis.readInt();
						holder.encUrl=dis.readUTF();
						
						// A zero or negative length leaves encRepeaterBytes null; serialize writes
						// 0 for null, so null survives a round trip.
						short repeaterLen=dis.readShort();
						if(repeaterLen>0)
						{
							holder.encRepeaterBytes=new byte[repeaterLen];
							dis.read(holder.encRepeaterBytes);
						}

						break;
					case CupertinoRepeaterHolder.REPEATER_METADATA:
					case CupertinoRepeaterHolder.REPEATER_TS:
					case CupertinoRepeaterHolder.REPEATER_AUDIOTS:
						byte htype=dis.readByte();
						long timecode90=dis.readLong();
						byte codec=dis.readByte();
						boolean key=dis.readByte()!=0;
						int dataLen=dis.readInt();

						// The payload shares bbuf and runs to the end of the given size; the TS
						// holder takes the common header's timecode along with timecode90.
						holder.holder=new CupertinoTSHolder(htype, codec, bbuf, offset+hoffset, size-hoffset, holder.timecode, timecode90);
						holder.holder.setKey(key);
						holder.holder.setDataLen(dataLen);
						break;
					case CupertinoRepeaterHolder.REPEATER_RESET:
						break;
					case CupertinoRepeaterHolder.REPEATER_END:
					case CupertinoRepeaterHolder.REPEATER_AUDIOEND:
						break;
					case CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
						holder.codecInfoVideo=new MediaCodecInfoVideo();
						int codecLen=dis.readInt();
						// A declared length longer than the header bytes left throws, making the
						// whole result null; a zero or negative length leaves an empty codec info
						// object.
						if(codecLen>dis.available())
							throw new EOFException();
						if(codecLen>0)
						{
							byte[] codecBuf=new byte[codecLen];
							dis.read(codecBuf);
							holder.codecInfoVideo.deserialize(codecBuf, 0, codecLen);
						}
						break;
					case CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
						holder.codecInfoAudio=new MediaCodecInfoAudio();
						int codecLen2=dis.readInt();
						if(codecLen2>dis.available())
							throw new EOFException();
						if(codecLen2>0)
						{
							byte[] codecBuf2=new byte[codecLen2];
							dis.read(codecBuf2);
							holder.codecInfoAudio.deserialize(codecBuf2, 0, codecLen2);
						}
						break;
					case CupertinoRepeaterHolder.REPEATER_MSG:
						holder.repeaterMessage=dis.readUTF();
						break;
					// Unknown types keep only the common fields.
					default:
						break;
					}
				}
			}
			
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error(FileChunk.toString(117 - 88, "") + e.toString());
			holder=null;
		}
		
		return holder;
	}
	
	/**
	 * Only the type and the text are set; sequence, chunk id and timecode stay 0.
	 */
	public static CupertinoRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		CupertinoRepeaterHolder repeater=new CupertinoRepeaterHolder();
		repeater.setRepeaterType(CupertinoRepeaterHolder.REPEATER_MSG);
		repeater.setRepeaterMessage(repeaterMessage);
		return repeater;
	}
	
	public CupertinoRepeaterHolder()
	{
		
	}

	public CupertinoRepeaterHolder(long sequence,int chunkId,int streamMode,int videoCodec,int audioCodec,String encUrl,long timecode,byte[] encRepeaterBytes)
	{
		this.sequence=sequence;
		this.chunkId=chunkId;
		this.streamMode=streamMode;
		this.videoCodec=videoCodec;
		this.audioCodec=audioCodec;
		this.encUrl=encUrl;
		this.timecode=timecode;
		this.encRepeaterBytes=encRepeaterBytes;
		this.repeaterType=CupertinoRepeaterHolder.REPEATER_START;	
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence=sequence;
		this.chunkId=chunkId;
		this.timecode=timecode;
		this.repeaterType=CupertinoRepeaterHolder.REPEATER_END;
	}

	/**
	 * The timecode comes from the TS holder, so holder must not be null.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence=sequence;
		this.chunkId=chunkId;
		this.holder=holder;
		this.timecode=holder.getTimecode();
		this.repeaterType=CupertinoRepeaterHolder.REPEATER_TS; 
	}

	/**
	 * A reset carries only its sequence; chunk id and timecode stay 0.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence=sequence;
		this.repeaterType=CupertinoRepeaterHolder.REPEATER_RESET; 
	}
	
	/**
	 * Builds the header in memory. On an exception the error is logged, and the result keeps its
	 * type and timecode but is given no header.
	 */
	public CupertinoRepeaterHolderSerialized serialize()
	{
		int headerLen=0;
		CupertinoRepeaterHolderSerialized rholder=new CupertinoRepeaterHolderSerialized();
		rholder.timecode=this.timecode;
		// Start, TS, metadata, end and codec-info kinds replace this with 9 in the result while
		// the header keeps the real type; reset, message and unknown types keep it.
		rholder.type=this.repeaterType;
		
		try
		{

			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			// Placeholder for the length prefix, filled in once the size is known.
			dos.writeShort(0);
			dos.writeByte(1);	// version
			dos.writeByte(this.repeaterType);
			dos.writeLong(this.timecode);
			dos.writeLong(this.sequence);
			dos.writeInt(this.chunkId);
			
			switch(this.repeaterType)
			{
			case CupertinoRepeaterHolder.REPEATER_START:
			case CupertinoRepeaterHolder.REPEATER_AUDIOSTART:
				rholder.type=9;
				dos.writeInt(this.streamMode);
				dos.writeInt(this.videoCodec);
				dos.writeInt(this.audioCodec);
				dos.writeUTF(this.encUrl);
				if(this.encRepeaterBytes!=null)
				{
					dos.writeShort(this.encRepeaterBytes.length);
					dos.write(encRepeaterBytes);
				}
				else
				{
					dos.writeShort(0);
				}
				break;
			case CupertinoRepeaterHolder.REPEATER_METADATA:
			case CupertinoRepeaterHolder.REPEATER_TS:
			case CupertinoRepeaterHolder.REPEATER_AUDIOTS:
				rholder.type=9;
				// The payload is not written here; data, doffset and dlen let the caller send it
				// after the header, and dataLen travels apart from the holder's byte length.
				dos.writeByte(holder.getType());
				dos.writeLong(this.holder.getTimecode90());
				dos.writeByte(this.holder.getCodec());
				dos.writeByte(this.holder.isKey()?1:0);
				dos.writeInt(this.holder.getDataLen());
				rholder.data=holder.getBlock();
				rholder.doffset=this.holder.getOffset();
				rholder.dlen=this.holder.getLen();
				break;
			case CupertinoRepeaterHolder.REPEATER_END:
			case CupertinoRepeaterHolder.REPEATER_AUDIOEND:
				rholder.type=9;
				break;
			case CupertinoRepeaterHolder.REPEATER_RESET:
				break;
			case CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
				rholder.type=9;
				// A null codec info is written as length 0, which deserialize turns into an empty
				// codec info object.
				if(this.codecInfoVideo!=null)
				{
					int clen=this.codecInfoVideo.getSerializeSize();
					dos.writeInt(clen);
					byte[] cbytes=new byte[clen];
					this.codecInfoVideo.serialize(cbytes, 0);
					dos.write(cbytes);
				}
				else
					dos.writeInt(0);
				break;
			case CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
				rholder.type=9;
				if(this.codecInfoAudio!=null)
				{
					int clen=this.codecInfoAudio.getSerializeSize();
					dos.writeInt(clen);
					byte[] cbytes=new byte[clen];
					this.codecInfoAudio.serialize(cbytes, 0);
					dos.write(cbytes);
				}
				else
					dos.writeInt(0);
				break;
			case CupertinoRepeaterHolder.REPEATER_MSG:
				// writeUTF throws on a null message, and the catch below then leaves the header
				// unassigned.
				dos.writeUTF(this.repeaterMessage);
				break;
			}
			
			byte[] bbuf=baos.toByteArray();
			headerLen=bbuf.length;

			// Patches the prefix with the length minus its own 2 bytes; an end or reset item is 2
			// + 1 + 1 + 8 + 8 + 4 = 24 bytes, so the prefix holds 22, which is exactly what
			// deserialize then reads.
			BufferUtils.intToByteArray(headerLen-2, bbuf, 0, 2);
			rholder.header=bbuf;
			rholder.hoffset=0;
			rholder.hlen=headerLen;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error(Base64.equals("", 15 + 56) + e.toString());
		}
		
		return rholder;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	/**
	 * Set only by the TS constructor and by deserialize for TS, audio TS and metadata items;
	 * otherwise null.
	 */
	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * Changing the type after construction changes which fields serialize writes.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String message)
	{
		this.repeaterMessage = message;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

}
