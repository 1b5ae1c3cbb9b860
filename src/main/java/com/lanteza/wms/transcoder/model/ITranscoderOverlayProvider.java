package com.lanteza.wms.transcoder.model;

import java.util.Map;

/**
 * Something video overlays are laid on, by index; a cleared index is handed on as null.
 */
public interface ITranscoderOverlayProvider
{
	public void addOverlay(int index, TranscoderVideoOverlayFrame overlayFrame);

	public void clearOverlay(int index);

	public boolean isOverlayAvailable();

	/**
	 * Returns and empties the pending set, so each overlay change is handed on once.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
