package com.lanteza.wms.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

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
		// only the test's own thread: threads left running by other tests in the same JVM log too
		Thread thread = Thread.currentThread();

		protected void append(LoggingEvent event)
		{
			event.getMDCCopy();
			if (Thread.currentThread() == thread)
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
	public void serverLoggingSetUpFromTheConfFile() throws Exception
	{
		// as Bootstrap does: the server, then the logging from conf/log4j.properties of the server home
		System.setProperty("wms.home", new File(".").getAbsolutePath());
		new Server();
		File conf = new File(new File(Bootstrap.getServerHome(1), "conf"), "log4j.properties");
		assertTrue(conf.exists());
		Properties fileProps = new Properties();
		FileInputStream in = new FileInputStream(conf);
		fileProps.load(in);
		in.close();

		Capture capture = new Capture();
		Logger root = Logger.getRootLogger();
		root.addAppender(capture);
		Level oldLevel = root.getLevel();
		root.setLevel(Level.INFO);
		Server.logNotifier = new LogNotifyCalculateIncremental();
		try
		{
			WMSLogger logger = WMSLoggerFactory.initializeLogging(conf.toURI().toString());
			// the context markers that pick out dynamic (per virtual host and application) keys are
			// hidden, blank at run time: every key matches, so all of them, with the blank default
			// key, go to the server as dynamic log properties and none to log4j itself
			Properties dynamic = Server.getInstance().getDynamicLogProperties();
			assertEquals(fileProps.size() + 1, dynamic.size());
			assertEquals(fileProps.getProperty("log4j.rootCategory"), dynamic.getProperty("log4j.rootCategory"));
			assertTrue(logger == WMSLoggerFactory.getLogger(WMSLoggerTest.class));

			logger.debug("hidden");
			logger.error("failed");
			logger.info("started", "category", "comment");
			assertEquals(2, capture.events.size());
			assertEquals(Level.ERROR, capture.events.get(0).getLevel());
			assertEquals("failed", capture.events.get(0).getMessage());
			assertEquals("started", capture.events.get(1).getMessage());
			// the server's uptime goes with each entry
			assertNotNull(capture.events.get(1).getMDC("x-duration"));

			// the layout reads the line separator under a hidden property name: blank, so its class
			// does not initialize
			try
			{
				new ECLFPatternLayout();
				fail();
			}
			catch (LinkageError e)
			{
			}
		}
		finally
		{
			Server.logNotifier = null;
			root.removeAppender(capture);
			root.setLevel(oldLevel);
		}
	}

	@Test
	public void loggerMadeBeforeIsWrappedAndFollowsItsLevel()
	{
		Logger plain = Logger.getLogger("plain.logger");
		Capture capture = new Capture();
		plain.addAppender(capture);
		plain.setAdditivity(false);
		plain.setLevel(Level.WARN);

		WMSLogger logger = WMSLogger.getLogger("plain.logger");
		assertTrue(logger == WMSLogger.getLogger("plain.logger"));
		assertFalse(logger.isInfoEnabled());
		assertTrue(logger.isWarnEnabled());
		logger.info("dropped");
		logger.warn("kept");
		assertEquals(1, capture.events.size());
		assertEquals("plain.logger", capture.events.get(0).getLoggerName());
		assertEquals("kept", capture.events.get(0).getMessage());
	}
}
