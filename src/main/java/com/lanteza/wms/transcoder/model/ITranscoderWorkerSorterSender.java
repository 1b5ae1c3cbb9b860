package com.lanteza.wms.transcoder.model;

/**
 * An encoder whose output goes through the packet sorter: the sorter hands each packet back to it in
 * timecode order.
 */
public interface ITranscoderWorkerSorterSender
{
	public String getName();

	/**
	 * The sorter calls this outside its lock, from the adding thread or its flush timer thread.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder);
}
