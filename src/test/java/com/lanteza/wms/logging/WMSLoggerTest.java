package com.lanteza.wms.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class WMSLoggerTest
{
	static class Capture extends AppenderSkeleton
	{
		List<LoggingEvent> events = new ArrayList<LoggingEvent>();

		protected void append(LoggingEvent event)
		{
			events.add(event);
		}

		public void close()
		{
		}

		public boolean requiresLayout()
		{
			return false;
		}
	}

	@Test
	public void loggerPassesEnabledEntriesToLog4j()
	{
		Capture capture = new Capture();
		Logger root = Logger.getRootLogger();
		root.addAppender(capture);
		Level oldLevel = root.getLevel();
		root.setLevel(Level.INFO);
		try
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(WMSLoggerTest.class);
			assertTrue(logger == WMSLoggerFactory.getLogger(WMSLoggerTest.class));
			logger.debug("hidden");
			logger.error("failed");
			logger.info("started", "category", "comment");
			assertEquals(2, capture.events.size());
			assertEquals(Level.ERROR, capture.events.get(0).getLevel());
			assertEquals("failed", capture.events.get(0).getMessage());
			assertEquals("started", capture.events.get(1).getMessage());
		}
		finally
		{
			root.removeAppender(capture);
			root.setLevel(oldLevel);
		}
	}
}
