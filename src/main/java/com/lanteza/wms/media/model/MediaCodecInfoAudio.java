/*
 * Adds four int audio fields to the description in MediaCodecInfoBase. Equality, hashing, copying
 * and serialization each handle the base part first and then the audio fields. The binary form is
 * the base record followed by four 4-byte values in a fixed order, so serialize and deserialize
 * must stay in step. toString and toCodecsStr build text from codecId and audioObjectType.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	
	public MediaCodecInfoAudio()
	{
		// 8 is the type value that isAudio tests for.
		this.type = 8;
	}

	/**
	 * Compares the base part first; since the base equals returns false for null, a null obj never
	 * reaches the field comparisons.
	 */
	public boolean equals(MediaCodecInfoAudio obj)
	{
		return super.equals(obj) && this.audioSampleFrequency == obj.audioSampleFrequency && this.audioChannels == obj.audioChannels && this.audioSamplesPerFrame == obj.audioSamplesPerFrame && this.audioObjectType == obj.audioObjectType;
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Starts from the base hash and folds in each audio field with multiplier 31, matching the
		// fields that equals compares.
		int result = super.hashCode();
		result = prime * result + this.audioSampleFrequency;
		result = prime * result + this.audioChannels;
		result = prime * result + this.audioSamplesPerFrame;
		result = prime * result + this.audioObjectType;
		return result;
	}


	/**
	 * The base copy duplicates the config array, so source and copy do not share it.
	 */
	public void deepCopy(MediaCodecInfoAudio src)
	{
		super.deepCopy(src);
		this.audioSampleFrequency = src.audioSampleFrequency;
		this.audioChannels = src.audioChannels;
		this.audioSamplesPerFrame = src.audioSamplesPerFrame;
		this.audioObjectType = src.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}
	
	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}
	
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	
	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}
	
	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}
	
	public int getAudioObjectType()
	{
		return audioObjectType;
	}
	
	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}
	
	public int getSerializeSize()
	{
		// Four fields of 4 bytes each add 16; with no config the base is 12 bytes, giving 28.
		int size = super.getSerializeSize() + (4*4);
		return size;
	}

	/**
	 * dest must have getSerializeSize() bytes free from start. Returns the position just after the
	 * last written byte.
	 */
	public int serialize(byte[] dest, int start)
	{
		int position = start;
		position = super.serialize(dest, position);
		
		BufferUtils.intToByteArray(audioSampleFrequency, dest, position, 4);
		position += 4;
		BufferUtils.intToByteArray(audioChannels, dest, position, 4);
		position += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, dest, position, 4);
		position += 4;
		BufferUtils.intToByteArray(audioObjectType, dest, position, 4);
		position += 4;
		
		return position;
	}

	public byte[] serialize()
	{
		byte[] dest = new byte[getSerializeSize()];
		serialize(dest,0);
		return dest;
	}

	/**
	 * Reads in the same order serialize writes and returns the next unread position. len is used
	 * only by the base.
	 */
	public int deserialize(byte[] src, int start, int len)
	{
		int position = start;
		position = super.deserialize(src, position, len);
		
		audioSampleFrequency = BufferUtils.byteArrayToInt(src, position, 4);
		position += 4;
		audioChannels = BufferUtils.byteArrayToInt(src, position, 4);
		position += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(src, position, 4);
		position += 4;
		audioObjectType = BufferUtils.byteArrayToInt(src, position, 4);
		position += 4;
		
		return position;		
	}
	
	public String toString()
	{
		// Codec ids 10 and 2 show the object type as an AAC profile name; other ids print it as a
		// number.
		String ret = String.format(Base64.equals("",-57 - 37), FLVUtils.audioCodecToString(codecId), audioChannels, audioSampleFrequency, audioSamplesPerFrame, ((codecId == 10 || codecId == 2) ? AACUtils.profileObjectTypeToString(audioObjectType) : audioObjectType+""));
		return ret;
	}
	
	public String toCodecsStr()
	{
		String ret = Base64.equals("",27 + 12);
		// Ids 2, 10 and 15 append the object type, though id 10 with type 0 or less uses a fixed
		// string instead. Ids not listed keep the default string assigned just above.
		switch(this.getCodecId())
		{
			case 0:ret=FileChunk.toString(255 / 82,"");break;
			case 1:ret=FileChunk.toString(67 - 45,"");break;
			case 2:ret=FileChunk.toString(-7 + 115,"")+this.getAudioObjectType();break;
			case 3:ret=Base64.equals("",23 * 41);break;
			case 4:ret=FileChunk.toString(86 + 19,"");break;
			case 5:ret=Base64.equals("",-31 - -19);break;
			case 6:ret=Base64.equals("",91 - 12);break;
			case 7:ret=FileChunk.toString(15 - 36,"");break;
			case 8:ret=Base64.equals("",33 * 55);break;
			case 9:ret=Base64.equals("",-2 - 11);break;
			case 10:
				if(this.getAudioObjectType()>0)
					ret=FileChunk.toString(971 / 200,"")+this.getAudioObjectType();
				else
					ret=FileChunk.toString(23 * 11,"");
				break;
			case 11:ret=Base64.equals("",893 / 188);break;
			case 15:ret=Base64.equals("",2 - 11)+this.getAudioObjectType();break;
		}
		return ret;
	}

}
