/*
 * Writes one log line for the holder at the given level, then one line for each nested holder,
 * tagged with its position, such as "ctx [0] ...".
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import java.util.List;

import org.apache.log4j.Level;

public class DvrDebugUtils
{
	/**
	 * Logs a packet holder and, for a group, each holder in it.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String contextString, DvrPacketHolder packetHolder)
	{
		if (logger == null || packetHolder == null)
			return;
		logger.log(level, contextString + " " + packetHolder);
		List<DvrPacketHolder> holders = packetHolder.getHolders();
		// A holder with no nested list logs only its own line.
		if (holders == null)
			return;
		for (int i = 0; i < holders.size(); i++)
			logger.log(level, contextString + " [" + i + "] " + holders.get(i));
	}
}
