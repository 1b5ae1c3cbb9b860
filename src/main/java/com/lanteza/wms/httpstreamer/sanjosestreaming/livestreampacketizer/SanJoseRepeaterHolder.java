/*
 * Encodes and decodes the messages of a repeater stream: start, end, media or metadata payloads,
 * reset, codec info and text messages. serialize writes a header through DataOutputStream and
 * returns it in a SanJoseRepeaterHolderSerialized. For payload types the payload is not copied
 * into that header; data, doffset and dlen only point to it, and the reader expects it to follow
 * the header directly. deserialize reverses this. It reads the header length, then the common
 * fields, then the fields of that type, and builds a SanJoseTSHolder over the bytes after the
 * header. Each constructor fixes the repeater type it builds.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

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

public class SanJoseRepeaterHolder
{
	private int chunkId=0;
	private int streamMode=0;
	private int videoCodec=0;
	private int audioCodec=0;
	private long timecode=0;
	/**
	 * Set only for payload types (TS and metadata); serialize reads its type, duration, codec, key
	 * flag and byte range.
	 */
	private SanJoseTSHolder holder=null;
	private long sequence=0;
	private int repeaterType=0;
	private String encUrl="";
	private byte[] encRepeaterBytes=null;
	private String repeaterMessage=null;
	private MediaCodecInfoVideo codecInfoVideo=null;
	private MediaCodecInfoAudio codecInfoAudio=null;
	
	/**
	 * Written as a single byte and compared by deserialize, so the writer and the reader must use
	 * the same codes.
	 */
	public static final int REPEATER_START=1;
	public static final int REPEATER_END=2;
	public static final int REPEATER_TS=3;
	public static final int REPEATER_RESET=4;
	public static final int REPEATER_SETCODECINFOVIDEO=5;
	public static final int REPEATER_SETCODECINFOAUDIO=6;
	public static final int REPEATER_METADATA=7;
	public static final int REPEATER_MSG=100;
	
	public static String repeaterTypeToString(int repeaterType)
	{
		// Any code not listed below keeps this default name.
		String typeName=FileChunk.toString(-8 - 51, "");
		
		switch(repeaterType)
		{
		case REPEATER_START:
			typeName=FileChunk.toString(38 - -5, "");
			break;
		case REPEATER_END:
			typeName=Base64.equals("", 54 + 104);
			break;
		case REPEATER_TS:
			typeName=FileChunk.toString(22 - 5, "");
			break;
		case REPEATER_RESET:
			typeName=FileChunk.toString(99 - 29, "");
			break;
		case REPEATER_SETCODECINFOVIDEO:
			typeName=Base64.equals("", -61 - 24);
			break;
		case REPEATER_SETCODECINFOAUDIO:
			typeName=FileChunk.toString(17 * 43, "");
			break;
		case REPEATER_METADATA:
			typeName=Base64.equals("", 22 - -57);
			break;
		case REPEATER_MSG:
			typeName=FileChunk.toString(737 / 188, "");
			break;
		}
		
		return typeName;
	}
	
	/**
	 * Returns null when reading throws. That includes a codec-info length larger than the bytes
	 * left and a header shorter than its fields. It returns an empty holder with type 0 when size
	 * is under 4 or the stated header length runs past size, so callers must check for both cases.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] bbuf, int offset, int size)
	{
		SanJoseRepeaterHolder holder=new SanJoseRepeaterHolder();
		int mtype=-1;
		
		try
		{
			if(size>=4)
			{
				int hoffset=0;
				// The 2-byte length counts the header bytes after itself. For an end message that
				// is 22, the 1+1+8+8+4 common fields.
				int hlen=BufferUtils.byteArrayToInt(bbuf, offset+hoffset,2);
				hoffset+=2;
				
				if(hlen>size-hoffset)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(31 * 55, "")+hlen+""+size);
				}
				else
				{
					
					ByteArrayInputStream bais=new ByteArrayInputStream(bbuf,offset+hoffset,hlen);
					DataInputStream dis=new DataInputStream(bais);
					
					hoffset+=hlen;
					
					// The version byte is read and thrown away, so any value is accepted.
					dis.readByte();	// this is the REPEATER version
					mtype=dis.readByte();
					holder.repeaterType=mtype;
					holder.timecode=dis.readLong();
					holder.sequence=dis.readLong();
					holder.chunkId=dis.readInt();
					
					switch(mtype)
					{
					case SanJoseRepeaterHolder.REPEATER_START:
						holder.streamMode=dis.readInt();
						holder.videoCodec=dis.readInt();
						holder.audioCodec=dis.readInt();
						holder.encUrl=dis.readUTF();
						
						// readShort is signed, so only lengths from 1 to 32767 fill
						// encRepeaterBytes; 0 or a negative value leaves it null.
						short repeaterLen=dis.readShort();
						if(repeaterLen>0)
						{
							holder.encRepeaterBytes=new byte[repeaterLen];
							dis.read(holder.encRepeaterBytes);
						}

						break;
					case SanJoseRepeaterHolder.REPEATER_METADATA:
					case SanJoseRepeaterHolder.REPEATER_TS:
						// The media bytes start just after the header, at offset+hoffset, and run
						// to the end of the given size; the TS holder is given that range of bbuf.
						byte htype=dis.readByte();
						int duration=dis.readInt();
						byte codec=dis.readByte();
						boolean key=dis.readByte()!=0; 

						holder.holder=new SanJoseTSHolder(htype, codec, bbuf, offset+hoffset, size-hoffset, holder.timecode);
						holder.holder.setKey(key);
						holder.holder.setDuration(duration);
						break;
					case SanJoseRepeaterHolder.REPEATER_RESET:
						break;
					case SanJoseRepeaterHolder.REPEATER_END:
						break;
					case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
						holder.codecInfoVideo=new MediaCodecInfoVideo();
						int codecLen=dis.readInt();
						// A stated length larger than the bytes left in the header throws
						// EOFException, which the catch turns into a null result.
						if(codecLen>dis.available())
							throw new EOFException();
						if(codecLen>0)
						{
							byte[] codecBuf=new byte[codecLen];
							dis.read(codecBuf);
							holder.codecInfoVideo.deserialize(codecBuf, 0, codecLen);
						}
						break;
					case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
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
					case SanJoseRepeaterHolder.REPEATER_MSG:
						holder.repeaterMessage=dis.readUTF();
						break;
					default:
						break;
					}
				}
			}
			
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(117 - 88, "") + e.toString());
			holder=null;
		}
		
		return holder;
	}
	
	/**
	 * Builds a text-message holder; sequence, chunk id and timecode stay 0.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		SanJoseRepeaterHolder repeater=new SanJoseRepeaterHolder();
		repeater.setRepeaterType(SanJoseRepeaterHolder.REPEATER_MSG);
		repeater.setRepeaterMessage(repeaterMessage);
		return repeater;
	}
	
	public SanJoseRepeaterHolder()
	{
		
	}

	public SanJoseRepeaterHolder(long sequence,int chunkId,int streamMode,int videoCodec,int audioCodec,String encUrl,long timecode,byte[] encRepeaterBytes)
	{
		this.sequence=sequence;
		this.chunkId=chunkId;
		this.streamMode=streamMode;
		this.videoCodec=videoCodec;
		this.audioCodec=audioCodec;
		this.encUrl=encUrl;
		this.timecode=timecode;
		this.encRepeaterBytes=encRepeaterBytes;
		this.repeaterType=SanJoseRepeaterHolder.REPEATER_START;	
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence=sequence;
		this.chunkId=chunkId;
		this.timecode=timecode;
		this.repeaterType=SanJoseRepeaterHolder.REPEATER_END;
	}

	/**
	 * holder must not be null, because the timecode is read from it.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence=sequence;
		this.chunkId=chunkId;
		this.holder=holder;
		this.timecode=holder.getTimecode();
		this.repeaterType=SanJoseRepeaterHolder.REPEATER_TS; 
	}

	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence=sequence;
		this.repeaterType=SanJoseRepeaterHolder.REPEATER_RESET; 
	}
	
	/**
	 * Always returns an object. Type and timecode are set first, so if writing throws, the header,
	 * hoffset and hlen fields are never assigned.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		int headerLen=0;
		SanJoseRepeaterHolderSerialized rholder=new SanJoseRepeaterHolderSerialized();
		rholder.timecode=this.timecode;
		rholder.type=this.repeaterType;
		
		try
		{

			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			// Placeholder for the 2-byte length, overwritten once the full header size is known.
			dos.writeShort(0);
			dos.writeByte(1);	// version
			dos.writeByte(this.repeaterType);
			dos.writeLong(this.timecode);
			dos.writeLong(this.sequence);
			dos.writeInt(this.chunkId);
			
			switch(this.repeaterType)
			{
			case SanJoseRepeaterHolder.REPEATER_START:
				// Start, payload, end and codec-info messages get serialized type 9. Reset and
				// text messages keep the code copied above, 4 or 100.
				rholder.type=9;
				dos.writeInt(this.streamMode);
				dos.writeInt(this.videoCodec);
				dos.writeInt(this.audioCodec);
				dos.writeUTF(this.encUrl);
				// A null array is sent as length 0, which deserialize turns back into null, so a
				// null array and an empty array are the same after a round trip.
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
			case SanJoseRepeaterHolder.REPEATER_METADATA:
			case SanJoseRepeaterHolder.REPEATER_TS:
				rholder.type=9;
				// Seven bytes follow the 24 common bytes: holder type, a 4-byte duration, codec
				// and key flag. That makes a 31-byte header whose length field reads 29.
				dos.writeByte(holder.getType());
				dos.writeInt(this.holder.getDuration());
				dos.writeByte(this.holder.getCodec());
				dos.writeByte(this.holder.isKey()?1:0);
				// Only a reference to the payload block is stored here. The caller sends those
				// bytes after the header.
				rholder.data=holder.getBlock();
				rholder.doffset=this.holder.getOffset();
				rholder.dlen=this.holder.getLen();
				break;
			case SanJoseRepeaterHolder.REPEATER_END:
				rholder.type=9;
				break;
			case SanJoseRepeaterHolder.REPEATER_RESET:
				break;
			case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
				rholder.type=9;
				// Without codec info a zero length is written, and deserialize reads that back as
				// an empty MediaCodecInfoVideo.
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
			case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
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
			case SanJoseRepeaterHolder.REPEATER_MSG:
				// writeUTF puts a 2-byte length before the modified UTF-8 bytes, and deserialize
				// reads them back with readUTF.
				dos.writeUTF(this.repeaterMessage);
				break;
			}
			
			byte[] bbuf=baos.toByteArray();
			headerLen=bbuf.length;

			// Replaces the placeholder with the total length minus its own 2 bytes. A reset
			// message is 24 bytes, so 22 is written.
			BufferUtils.intToByteArray(headerLen-2, bbuf, 0, 2);
			rholder.header=bbuf;
			rholder.hoffset=0;
			rholder.hlen=headerLen;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.equals("", 15 + 56) + e.toString());
		}
		
		return rholder;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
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

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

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
