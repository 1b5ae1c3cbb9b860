/*
 * Read-only view of a video codec configuration: coded and display size, profile, level, frame
 * rate and codec.
 */
package com.lanteza.wms.media.model;

public interface ICodecConfigInfoVideo {
	public abstract int getFrameWidth();
	public abstract int getFrameHeight();
	public abstract int getDisplayWidth();
	public abstract int getDisplayHeight();
	public abstract int getProfile();
	public abstract int getLevel();
	public abstract double getFrameRate();
	
	public abstract int getCodec();
	
}
