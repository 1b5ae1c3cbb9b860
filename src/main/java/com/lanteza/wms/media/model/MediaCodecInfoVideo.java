/*
 * Holds the video-specific codec parameters (coded size, display size, profile, level and frame
 * rate) on top of the fields kept by MediaCodecInfoBase, and writes them to and reads them from a
 * flat byte layout. serialize and deserialize both let the base class handle its part first and
 * then continue from the offset it returns, so the two must keep the same field order. serialize()
 * sizes its buffer from getSerializeSize, so that size must match what serialize writes. toString
 * and toCodecsStr turn the codec id, profile and level into text.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase {
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0.0;

	public MediaCodecInfoVideo() {
		super();
		// Sets the inherited type field to 9 after the base constructor has run.
		type = 9;
	}

	/**
	 * Copies the argument's fields into this instance, with the base fields handled by
	 * super.deepCopy first. The argument is the source and this object is overwritten.
	 */
	public void deepCopy(MediaCodecInfoVideo retVal) {
		super.deepCopy(retVal);
		this.videoWidth = retVal.videoWidth;
		this.videoHeight = retVal.videoHeight;
		this.displayWidth = retVal.displayWidth;
		this.displayHeight = retVal.displayHeight;
		this.videoProfile = retVal.videoProfile;
		this.videoLevel = retVal.videoLevel;
		this.frameRate = retVal.frameRate;
	}

	public boolean equals(MediaCodecInfoVideo compareTo) {
		// Returns true only when the base fields and all seven video fields match.
		if (super.equals(compareTo) && videoWidth == compareTo.videoWidth && videoHeight == compareTo.videoHeight && displayWidth == compareTo.displayWidth && displayHeight == compareTo.displayHeight && videoProfile == compareTo.videoProfile && videoLevel == compareTo.videoLevel && frameRate == compareTo.frameRate)
			return true;
		return false;
	}

	/**
	 * Folds each field into the base hash with the usual multiply-by-31 step. The double is split
	 * into the high and low 32 bits of its bit pattern, so fields that are equal under equals hash
	 * alike.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + videoWidth;
		result = prime * result + videoHeight;
		result = prime * result + displayWidth;
		result = prime * result + displayHeight;
		result = prime * result + videoProfile;
		result = prime * result + videoLevel;
		long temp;
		temp = Double.doubleToLongBits(frameRate);
		result = prime * result + (int) (temp >>> 32);
		result = prime * result + (int) temp;
		return result;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile() {
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile) {
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel() {
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel) {
		this.videoLevel = videoLevel;
	}

	public int getSerializeSize() {
		// Counts 24 bytes for the six 4-byte ints plus 8 for the frame rate's bit pattern. This
		// must track serialize, which writes exactly these 32 bytes after the base part.
		return super.getSerializeSize() + 24 + 8;
	}

	public int serialize(byte buffer[], int offset) {
		// The base writes its bytes first and returns the next free offset, where the video fields
		// continue. The returned offset points just past the frame rate.
		offset = super.serialize(buffer, offset);

		BufferUtils.intToByteArray(videoWidth, buffer, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(videoHeight, buffer, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(displayWidth, buffer, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(displayHeight, buffer, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(videoProfile, buffer, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(videoLevel, buffer, offset, 4);
		offset += 4;

		// Stores the double as its IEEE bit pattern in 8 bytes, so deserialize can rebuild it
		// exactly with longBitsToDouble.
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), buffer, offset, 8);
		offset += 8;
		
		return offset;
	}

	public byte[] serialize() {
		// The array is sized from getSerializeSize, so it holds the base part and the 32 video
		// bytes with nothing spare.
		byte[] buffer = new byte[getSerializeSize()];
		serialize(buffer, 0);
		return buffer;
	}

	public int deserialize(byte buffer[], int offset, int size) {
		offset = super.deserialize(buffer, offset, size);

		videoWidth = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		videoHeight = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		displayWidth = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		displayHeight = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		videoProfile = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		videoLevel = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;

		// Reads the frame rate only when the inherited version is above 1 and 8 more bytes fit
		// before size. Otherwise frameRate keeps its current value and the returned offset stops
		// after the level. size is compared with the absolute offset, so it acts as an end
		// position in buffer.
		if (version > 1 && offset + 8 <= size) {
			frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buffer, offset, 8));
			offset += 8;	
		}

		return offset;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}


	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}
	
	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}
	
	public String toString() {
		// For codec id 7 the profile and level are rendered through H264Utils, and for any other
		// codec they are printed as plain numbers. The format string from FileChunk.toString
		// receives eight arguments in this order.
		return String.format(FileChunk.toString(16 + 111, ""), FLVUtils.videoCodecToString(codecId), codecId == 7 ? H264Utils.profileIDCToString(videoProfile) : (videoProfile + ""), codecId == 7 ? H264Utils.levelIDCToString(videoLevel): (videoLevel + ""), videoWidth, videoHeight, displayWidth, displayHeight, frameRate);
	}
	
	public String toCodecsStr() {
		// Starts from a default string, which is returned unchanged for any codec id outside 2 to
		// 11.
		String retVal = FileChunk.toString(44 + 45, "");
		
		switch(getCodecId()) {
    		case 2:
    			retVal = FileChunk.toString(1 - -33, "");
        		break;
    		case 3:
    			retVal = FileChunk.toString(45 + 74, "");
        		break;
    		case 4:
    			retVal = FileChunk.toString(15 + 36, "");
    			break;
    		case 5:
    			retVal = FileChunk.toString(17 + 92, "");
    			break;
    		case 6:
    			retVal = Base64.equals("", 558 / 100);
    			break;
    		case 7:
    			int vl = getVideoLevel();
    			int vp = getVideoProfile();
    			// Appends profile and then level as decimal text right after the prefix, with no
    			// separator. For example, profile 77 and level 30 give the prefix followed by
    			// 7730. If either value is zero or negative, a fixed string is used instead.
    			if (vl >0 && vp> 0)
    				retVal = FileChunk.toString(670 / 206, "") + vp + ""+ vl; 
    			else 
    				retVal = FileChunk.toString(-43 - 1, "");
        		break;
    		case 8:
    			retVal = Base64.equals("", 43 * 33);
    			break;
    		case 9:
    			retVal = FileChunk.toString(-9 - 37, "");
    			break;		
    		case 10:
    			retVal = FileChunk.toString(-64 - 50, "");
    			break;
    		case 11:
    			retVal = FileChunk.toString(115 - 111, "");
    			break;        			     			       			       			     		
		}
		
		return retVal;
	}
}
