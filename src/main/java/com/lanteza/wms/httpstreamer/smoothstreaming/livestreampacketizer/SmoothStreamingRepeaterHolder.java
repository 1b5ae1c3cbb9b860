/*
 * Holds one command of a live Smooth Streaming repeater stream and turns it into bytes and back.
 * The command can be a fragment start, media packet, fragment header, fragment end, clear,
 * PlayReady key info or text message. serialize builds a header block: a 4-byte length, a version
 * byte, type, repeater type, sequence, fragment id and start time, then fields chosen by the
 * repeater type. It also points the result's data section at the media payload when there is one.
 * deserialize reads the same layout and treats every byte after the header block as the payload,
 * so both methods must switch on the same codes and keep the same field order.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

public class SmoothStreamingRepeaterHolder
{
	/**
	 * Repeater type codes. Each code decides which extra fields follow the common header in both
	 * serialize and deserialize.
	 */
	public static final int REPEATER_STARTFRAGMENT = 1;
	public static final int REPEATER_ADDFRAGMENTMEDIAPACKET = 2;
	public static final int REPEATER_SETFRAGMENTHEADER = 3;
	public static final int REPEATER_ENDFRAGMENT = 4;
	public static final int REPEATER_CLEARFRAGMENT = 5;
	public static final int REPEATER_PLAYREADYKEYINFO = 6;
	public static final int REPEATER_MSG = 100;

	/**
	 * Written and read as a single byte, like repeaterType, so it must fit a signed byte:
	 * writeByte keeps only the low 8 bits and readByte sign-extends, so 200 would come back as
	 * -56.
	 */
	private int type = 0;

	private int repeaterType = 0;
	/**
	 * Stays -1 until SmoothStreamingRepeaterList.addRepeaterItem assigns the next consecutive
	 * number.
	 */
	private long sequence = -1;
	private long fragmentId = -1;

    /**
     * SmoothStreamingRepeaterList groups items into fragments by this value, and getTimecode
     * divides it by 10000.
     */
    private long startTime = 0;
    
    private String repeaterMessage = null;
    
    // start/end fragment
    private long endTime = 0;
    
	// packet
    private SmoothStreamingMediaPacket mediaPacket = null;
    
    // changes to the audio/video tracks information
    private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
    private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;

    // moof header
    private SmoothStreamingFragmentHeader fragmentHeader = null;
    
    // PR key info
    private PlayReadyKeyInfo playReadyKeyInfo = null;
    
	/**
	 * Builds a text-message holder; its sequence is still -1 until it is added to a repeater list.
	 */
	public static SmoothStreamingRepeaterHolder createRepeaterMessage(String repeaterMsg)
	{
		SmoothStreamingRepeaterHolder smoothStreamingRepeaterHolder = new SmoothStreamingRepeaterHolder();
		smoothStreamingRepeaterHolder.setRepeaterType(REPEATER_MSG);
		smoothStreamingRepeaterHolder.setRepeaterMessage(repeaterMsg);
		return smoothStreamingRepeaterHolder;
	}
	
	/**
	 * Reads a record laid out by serialize from b[offset] to b[offset+length-1], where the header
	 * block is followed by an optional payload. On any failure it logs the error and still returns
	 * a holder, filled only as far as parsing got.
	 */
	public static SmoothStreamingRepeaterHolder deserialize(byte[] b, int offset, int length)
	{
		SmoothStreamingRepeaterHolder smoothStreamingRepeaterHolder = new SmoothStreamingRepeaterHolder();
		
		int pos = 0;

		try
		{
			// With fewer than 4 bytes there is no length prefix. The holder comes back with
			// repeaterType 0, which matches no case.
			if (length < 4)
				return smoothStreamingRepeaterHolder;
			
			int headerLen = BufferUtils.byteArrayToInt(b, offset+pos, 4);
			pos += 4;
			
			// The declared header must fit in what follows the prefix. For example, with length 31
			// there are 27 bytes left, so headerLen 27 passes and 28 is rejected.
			if (headerLen > length-pos)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(Base64.equals("", 114 - 47)+headerLen+""+length);
				return smoothStreamingRepeaterHolder;
			}
			
			ByteArrayInputStream bais = new ByteArrayInputStream(b, offset+pos, headerLen);
			DataInputStream input = new DataInputStream(bais);
			
			// From here pos marks the payload, the bytes after the header block up to
			// offset+length.
			pos += headerLen;
			
			// The version byte is read only to skip it; serialize always writes 1.
			input.readByte();		// version

			smoothStreamingRepeaterHolder.type = input.readByte();
			smoothStreamingRepeaterHolder.repeaterType = input.readByte();
			
			smoothStreamingRepeaterHolder.sequence = input.readLong();
			smoothStreamingRepeaterHolder.fragmentId = input.readLong();
			smoothStreamingRepeaterHolder.startTime = input.readLong();

			switch (smoothStreamingRepeaterHolder.repeaterType)
			{
			case REPEATER_STARTFRAGMENT:
				break;
			case REPEATER_ADDFRAGMENTMEDIAPACKET:
				smoothStreamingRepeaterHolder.mediaPacket = new SmoothStreamingMediaPacket();
				smoothStreamingRepeaterHolder.mediaPacket.setTimecode(input.readLong());
				smoothStreamingRepeaterHolder.mediaPacket.setFrameType(input.readByte());
				smoothStreamingRepeaterHolder.mediaPacket.setType(input.readByte());
				// The payload becomes the packet's only fragment. This mirrors serialize, which
				// flattens all fragments into one data section.
				smoothStreamingRepeaterHolder.mediaPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(b, offset+pos, length-pos));
				break;
			case REPEATER_SETFRAGMENTHEADER:
				// Lengths are 16-bit signed values; 0 or below leaves the audio info null,
				// matching serialize writing 0 when it is absent.
				short audioLen = input.readShort();
				if (audioLen > 0)
				{
					byte[] audioInfoBytes = new byte[audioLen];
					input.read(audioInfoBytes);
					smoothStreamingRepeaterHolder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(audioInfoBytes, 0, audioInfoBytes.length);
				}
				
				short videoLen = input.readShort();
				if (videoLen > 0)
				{
					byte[] videoInfoBytes = new byte[videoLen];
					input.read(videoInfoBytes);
					smoothStreamingRepeaterHolder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(videoInfoBytes, 0, videoInfoBytes.length);
				}
				
				smoothStreamingRepeaterHolder.fragmentHeader = new SmoothStreamingFragmentHeader();
				// The fragment header data comes from the payload in the same way as a media
				// packet.
				smoothStreamingRepeaterHolder.fragmentHeader.setHeaderData(new RTPPacketFragment(b, offset+pos, length-pos));
				break;
				
			case REPEATER_ENDFRAGMENT:
				smoothStreamingRepeaterHolder.endTime = input.readLong();
				break;
			case REPEATER_PLAYREADYKEYINFO:
				String licenseURL = null;
				byte[] key = null;
				byte[] checksum = null;
				// This inner try means a failure part-way through, such as a missing checksum,
				// still yields a PlayReadyKeyInfo holding what was read, with the rest null.
				try
				{
					licenseURL = input.readUTF();
					// An empty URL goes back to null, which undoes serialize writing "" for a null
					// URL.
					if (licenseURL != null && licenseURL.length() <= 0)
						licenseURL = null;

					short keyLen = input.readShort();
					if (keyLen > 0)
					{
						key = new byte[keyLen];
						input.read(key);
					}
					
					short checksumLen = input.readShort();
					if (checksumLen > 0)
					{
						checksum = new byte[checksumLen];
						input.read(checksum);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(Base64.equals("", 27 + 126)+e.toString());
				}

				smoothStreamingRepeaterHolder.playReadyKeyInfo = new PlayReadyKeyInfo();
				smoothStreamingRepeaterHolder.playReadyKeyInfo.setLicenseURL(licenseURL);
				smoothStreamingRepeaterHolder.playReadyKeyInfo.setKeyId(key);
				smoothStreamingRepeaterHolder.playReadyKeyInfo.setChecksum(checksum);
				
				break;
			case REPEATER_CLEARFRAGMENT:
				break;
			case REPEATER_MSG:
				smoothStreamingRepeaterHolder.repeaterMessage = input.readUTF();
				break;
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(FileChunk.toString(25 * 23, "")+e.toString());
		}

		return smoothStreamingRepeaterHolder;
	}
	
	/**
	 * Produces a record whose header holds the whole metadata block and whose data section, when
	 * set, holds the media packet or fragment header bytes. timecode comes from getTimecode. If
	 * writing fails, the error is logged and the record is returned without a header.
	 */
	public SmoothStreamingRepeaterHolderSerialized serialize()
	{
		SmoothStreamingRepeaterHolderSerialized s = new SmoothStreamingRepeaterHolderSerialized();
		s.timecode = this.getTimecode();
		// repeater data type
		s.type = 9;
				
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(baos);

			// Placeholder for the length prefix, overwritten once every field is written.
			output.writeInt(0);
			output.writeByte(1); // version
			output.writeByte(this.type);
			output.writeByte(this.repeaterType);
			output.writeLong(this.sequence);
			output.writeLong(this.fragmentId);
			output.writeLong(this.startTime);

			switch (this.repeaterType)
			{
			case REPEATER_STARTFRAGMENT:
				break;
			case REPEATER_ADDFRAGMENTMEDIAPACKET:
				output.writeLong(mediaPacket.getTimecode());
				output.writeByte(mediaPacket.getFrameType());
				output.writeByte(mediaPacket.getType());
				RTPPacketFragmentList fragmentList = mediaPacket.getFragmentList();
				List<RTPPacketFragment> fragmentListArr = fragmentList.getFragments();
				// With one fragment the record points straight at that fragment's buffer, offset
				// and length, so that buffer must stay unchanged until the record is used.
				if (fragmentListArr.size() == 1)
				{
					RTPPacketFragment  fragment = fragmentListArr.get(0);
					s.data = fragment.getBuffer();
					s.doffset = fragment.getOffset();
					s.dlen = fragment.getLen();
				}
				else if (fragmentListArr.size() > 1)
				{
					byte[] data = new byte[fragmentList.size()];
					int pos = 0;
					for(RTPPacketFragment fragment: fragmentListArr)
					{
						System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, fragment.getLen());
						pos += fragment.getLen();
					}
					s.data = data;
					s.doffset = 0;
					s.dlen = data.length;
				}
				break;
			case REPEATER_SETFRAGMENTHEADER:
				byte[] audioData = null;
				byte[] videoData = null;
				if (this.mediaInfoAudio != null)
					audioData = this.mediaInfoAudio.serialize();
				if (this.mediaInfoVideo != null)
					videoData = this.mediaInfoVideo.serialize();
				
				// A zero length stands for absent info, which deserialize reads back as null.
				if (audioData != null)
				{
					output.writeShort(audioData.length);
					output.write(audioData);
				}
				else
					output.writeShort(0);
				
				if (videoData != null)
				{
					output.writeShort(videoData.length);
					output.write(videoData);
				}
				else
					output.writeShort(0);

				// fragmentHeader must be set for this type. Its bytes become the data section only
				// when non-empty.
				RTPPacketFragment m = this.fragmentHeader.getHeaderData();
				if (m.getLen() > 0)
				{
					s.data = m.getBuffer();
					s.doffset = m.getOffset();
					s.dlen = m.getLen();
				}
				break;
			case REPEATER_ENDFRAGMENT:
				output.writeLong(this.endTime);
				break;
			case REPEATER_PLAYREADYKEYINFO:
				String licenseURL = null;
				byte[] key = null;
				byte[] checksum = null;
				
				if (this.playReadyKeyInfo != null)
				{
					licenseURL = this.playReadyKeyInfo.getLicenseURL();
					key = this.playReadyKeyInfo.getKeyId();
					checksum = this.playReadyKeyInfo.getChecksum();
				}
				
				// writeUTF cannot write null, so a missing URL is sent as an empty string.
				if (licenseURL == null)
					licenseURL = "";
				
				output.writeUTF(licenseURL);
								
				if (key != null)
				{
					output.writeShort(key.length);
					output.write(key);
				}
				else
					output.writeShort(0);

				if (checksum != null)
				{
					output.writeShort(checksum.length);
					output.write(checksum);
				}
				else
					output.writeShort(0);
				
				break;
			case REPEATER_CLEARFRAGMENT:
				break;
			case REPEATER_MSG:
				output.writeUTF(this.repeaterMessage);
				break;
			}
			
			byte[] data = baos.toByteArray();

			int len = data.length;
			// The prefix counts the bytes after itself. An end-fragment block is 4 + 27 + 8 = 39
			// bytes, so 35 is stored, which is what deserialize checks against length-4.
			BufferUtils.intToByteArray(len-4, data, 0, 4);
			
			s.header = data;
			s.hoffset = 0;
			s.hlen = len;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(FileChunk.toString(61 * 59, "")+e.toString());
			e.printStackTrace();
		}

		return s;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getType()
	{
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Integer division truncates, so 25,000,000 gives 2500 and 25,009,999 gives 2500 too.
	 */
	public long getTimecode()
	{
		return startTime/10000;
	}
	
    public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
	
	public SmoothStreamingFragmentHeader getFragmentHeader() {
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader) {
		this.fragmentHeader = fragmentHeader;
	}

	public long getSequence() {
		return sequence;
	}

	/**
	 * addRepeaterItem overwrites any value set here.
	 */
	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public long getFragmentId() {
		return fragmentId;
	}

	public void setFragmentId(long fragmentId) {
		this.fragmentId = fragmentId;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}
	
}
