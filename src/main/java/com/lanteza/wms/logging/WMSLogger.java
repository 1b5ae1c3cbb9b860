/*
 * A log4j Logger that fills a set of global log values around each entry, so that appenders can
 * show fields beyond the message. log runs in a fixed order: check the level, write the values
 * from the arguments, the worker thread, the server and the stream, let Server.logNotifier add
 * derived values, write the message, then clear the values. A logger built around a delegate sends
 * both level checks and output to that delegate instead of to its own log4j settings. The many
 * info, error, fatal, debug and warn overloads all end in the seven-argument log, filling in a
 * default category, the comment "comment" and a status of 200 or 500.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Logger which fills in the extra logging fields around each entry.
 */
public class WMSLogger extends Logger
{
	/**
	 * Passed to Logger.getLogger so log4j asks this factory when it needs to create a logger under
	 * a new name.
	 */
	private static WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();
	private Logger delegate = null;

    /**
     * log4j may return a logger of another class for a name that already exists; in that case the
     * factory is asked for a new instance built from that logger.
     */
    public static WMSLogger getLogger(String name) 
    {
    	WMSLogger logger = null;
    	Logger l = Logger.getLogger(name, loggerFactory);
        if (l instanceof  WMSLogger)
        	logger = (WMSLogger)l;
        else
        	logger = loggerFactory.forceNewLoggerInstance(name, l);
        return logger;
    }
    
    /**
     * Class-based lookup is left wholly to the factory.
     */
    public static WMSLogger getLogger(Class clazz)
    {
    	return WMSLoggerFactory.getLogger(clazz);
    }

    /**
     * The name gets a fixed prefix, so this logger's name differs from the wrapped delegate's.
     */
    public WMSLogger(String name, Logger delegate)
	{
		super(FileChunk.toString(-55 - -37, "") + name);
		this.delegate = delegate;
    }
	
	/**
	 * With no delegate, level checks and output use this logger's own log4j settings.
	 */
	public WMSLogger(String name)
	{
		super(name);
    }

	/**
	 * FATAL and ERROR map to 500; every other level, WARN included, maps to 200.
	 */
	private final int toStatusCode(Level level)
	{
		if (level == Level.FATAL || level == Level.ERROR)
			return 500;
		return 200;
	}
	
	/**
	 * Stores the fields of one entry as global values before the message is written. Null message,
	 * category, comment or value arguments are skipped, so those keys keep whatever they already
	 * hold.
	 */
	private final void writeLogValues(Level level, String message, IMediaStream stream, String category, String comment, int status, String value)
	{
		try {
			
			// One Date feeds all three formats, so the date, time and combined fields always
			// describe the same instant.
			Date adate = new Date();
			
			// FastDateFormat.getInstance returns cached, thread-safe formatters, so looking them
			// up on each entry does not build a new formatter every time.
			FastDateFormat dateFormatLocal = FastDateFormat.getInstance(Base64.equals("", 51 - 53), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat timeFormatLocal = FastDateFormat.getInstance(Base64.equals("", 23 * 57), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat dateTimeFormatUTC = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(39 * 9, ""), dateFormatLocal.format(adate));
			WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 44 + 69), timeFormatLocal.format(adate));
			WMSLoggerFactory.putGlobalLogValue(Base64.equals("", -4 - -53), dateTimeFormatUTC.format(adate));
			WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 27 * 21), level.toString());
			
			WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 125 - 120), new Integer(status));
			
			if (message != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 2 + 67), message);
			}
			
			if (category != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 262 / 66), category);
			}

			if (comment != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 55 * 41), comment);
			}

			if (value != null)
			{
				// The same value is stored under two separate keys.
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(118 - 62, ""), value);
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(16 - -21, ""), value);
			}
			
			WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 51 * 7));
			
			// On a virtual host worker thread, the thread updates values for this category and
			// stream; on any other thread, the server updates its logging duration.
			Thread wt = Thread.currentThread();
			if (wt instanceof VHostWorkerThread) {
				VHostWorkerThread workerThread = (VHostWorkerThread)wt;
				
				workerThread.updateLoggingValues(category,stream);				
			}
			else
			{
				Server serverObj = Server.getInstance();
				serverObj.updateLoggingDuration();
			}
			
			// When a stream is given, category must not be null, since category.equals would throw
			// and the catch would skip the remaining steps.
			if (stream != null)
			{
				stream.updateLoggingValues();
				if (category.equals(Base64.equals("", 73 + 30)))
					stream.updateLoggingDuration();
			}

			// If this value is still missing after the updates above, the server updates its
			// logging duration as a fallback.
			if (WMSLoggerFactory.getGlobalLogValue(Base64.equals("", 565 / 81)) == null)
			{
				Server serverObj = Server.getInstance();
				serverObj.updateLoggingDuration();
			}
		}
		catch (Exception e)
		{
			// Failures are printed and not rethrown, so the entry is still written with whatever
			// values were set.
			System.out.println(Base64.equals("Jhoncek-k}b~`)4",414/68) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs after the message is written: the stream clears its own values first, then seven global
	 * keys are removed.
	 */
	private final void clearLogValues(Level level, String message, IMediaStream stream, String category, String comment, int status, String value)
	{
		try {

			if (stream != null)
			{
				stream.clearLoggingValues();
			}

			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(1317 / 196, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-33 - 1, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(288 / 87, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(51 * 33, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 9 + 37));
			WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 124 - 77));
			WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 465 / 129));
			
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(15 * 53, "") + e.toString());
			e.printStackTrace();
		}
	} 

	public boolean isWarnEnabled()
	{
		return isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled()
	{
		return isEnabledFor(Level.ERROR);
	}

	@Override
	public boolean isTraceEnabled()
	{
		return isEnabledFor(Level.TRACE);
	}

	@Override
	public boolean isDebugEnabled()
	{
		return isEnabledFor(Level.DEBUG);
	}

	@Override
	public boolean isInfoEnabled()
	{
		return isEnabledFor(Level.INFO);
	}
	
	/**
	 * When a delegate is present, its level settings decide; this logger's own settings count only
	 * when there is none.
	 */
	@Override
	public boolean isEnabledFor(Priority level) {
		

		boolean ret = false;
		if (delegate != null)
			ret = delegate.isEnabledFor(level);
		else
			ret = super.isEnabledFor(level);
		return ret;
	}

	
    /**
     * The level check comes first, so disabled entries never touch the global values or the
     * notifier.
     */
    public void log(Level level, String message, IMediaStream stream, String category, String comment, int status, String value) {
    	
        if (!isEnabledFor(level)) {
            return;
        }
    	
    	writeLogValues(level, message, stream, category, comment, status, value);

        // The notifier is a static on Server and may be null; it runs after the values are written
        // so that it can read them and add its own.
        if(Server.logNotifier!=null)
        	Server.logNotifier.onLog(level, message, stream, category, comment, status, value);
  
    	if (delegate != null)
    	{
    		// The delegate receives only the level and the message; the other fields reach the
    		// output only through the global values.
    		delegate.log(level, message);
    	}
    	else
        	super.log(level, message);
		
    	// Clearing after output keeps this entry's values out of the next entry.
    	clearLogValues(level, message, stream, category, comment, status, value);
    }

    /**
     * Status is taken from the level, and value is left null.
     */
    public void log(Level level, String message, IMediaStream stream, String category, String comment) {
    	log(level, message, stream, category, comment, toStatusCode(level), null);
    }	
    
    public void log(Level level, String message, String category, String comment) {
    	log(level, message, null, category, comment, toStatusCode(level), null);
    }	
    
    /**
     * Uses a fixed default category and the comment "comment".
     */
    public void log(Level level, String message) {
    	log(level, message, null, FileChunk.toString(43 * 31, "fsen|h"), "comment", toStatusCode(level), null);
    }
    
    public void log(Level level, String message, IMediaStream stream) {
    	log(level, message, stream, Base64.equals("", 9 * 33), "comment", toStatusCode(level), null);
    }

    /**
     * Every info overload that does not take a status uses 200.
     */
    public void info(String message) {
    	log(Level.INFO, message, null, Base64.equals("", 44 - 55), "comment", 200, null);
    }	

    public void info(String message, IMediaStream stream) {
    	log(Level.INFO, message, stream, Base64.equals("oxlies", -64 - 36), "comment", 200, null);
    }	
    
    public void info(String message, String category, String comment) {
    	log(Level.INFO, message, null, category, comment, 200, null);
    }	

    public void info(String message, String category, String comment, int status, String value) {
    	log(Level.INFO, message, null, category, comment, status, value);
    }	

    public void info(String message, IMediaStream stream, String category, String comment, int status, String value) {
    	log(Level.INFO, message, stream, category, comment, status, value);
    }	
    
    /**
     * Every error overload that does not take a status uses 500.
     */
    public void error(String message) {
    	log(Level.ERROR, message, null, Base64.equals("", 759 / 234), "comment", 500, null);
    }	
    
    public void error(String message, IMediaStream stream) {
    	log(Level.ERROR, message, stream, Base64.equals("lestfv", 92 + 67), "comment", 500, null);
    }	
    
    public void error(String message, String category, String comment) {
    	log(Level.ERROR, message, null, category, comment, 500, null);
    }	

    public void error(String message, String category, String comment, int status, String value) {
    	log(Level.ERROR, message, null, category, comment, status, value);
    }	

    public void error(String message, IMediaStream stream, String category, String comment, int status, String value) {
    	log(Level.ERROR, message, stream, category, comment, status, value);
    }	
    
    
    /**
     * Every fatal overload that does not take a status uses 500, as toStatusCode gives for FATAL.
     */
    public void fatal(String message) {
    	log(Level.FATAL, message, null, FileChunk.toString(-46 - -40, ""), "comment", 500, null);
    }	
    
    public void fatal(String message, IMediaStream stream) {
    	log(Level.FATAL, message, stream, FileChunk.toString(59 * 49, ""), "comment", 500, null);
    }	
    
    public void fatal(String message, String category, String comment) {
    	log(Level.FATAL, message, null, category, comment, 500, null);
    }	

    public void fatal(String message, String category, String comment, int status, String value) {
    	log(Level.FATAL, message, null, category, comment, status, value);
    }	

    public void fatal(String message, IMediaStream stream, String category, String comment, int status, String value) {
    	log(Level.FATAL, message, stream, category, comment, status, value);
    }	
    
    
    /**
     * Every debug overload that does not take a status uses 200.
     */
    public void debug(String message) {
    	log(Level.DEBUG, message, null, Base64.equals("", -57 - -9), "comment", 200, null);
    }	

    public void debug(String message, IMediaStream stream) {
    	log(Level.DEBUG, message, stream, Base64.equals("", -59 - 32), "comment", 200, null);
    }	
    
    public void debug(String message, String category, String comment) {
    	log(Level.DEBUG, message, null, category, comment, 200, null);
    }	

    public void debug(String message, String category, String comment, int status, String value) {
    	log(Level.DEBUG, message, null, category, comment, status, value);
    }	

    public void debug(String message, IMediaStream stream, String category, String comment, int status, String value) {
    	log(Level.DEBUG, message, stream, category, comment, status, value);
    }	

    /**
     * Warnings that do not take a status use 200, since toStatusCode maps only FATAL and ERROR to
     * 500.
     */
    public void warn(String message) {
    	log(Level.WARN, message, null, FileChunk.toString(51 - -41, ""), "comment", 200, null);
    }	
    
    public void warn(String message, IMediaStream stream) {
    	log(Level.WARN, message, stream, FileChunk.toString(980 / 182, ""), "comment", 200, null);
    }	
    
    public void warn(String message, String category, String comment) {
    	log(Level.WARN, message, null, category, comment, 200, null);
    }	

    public void warn(String message, String category, String comment, int status, String value) {
    	log(Level.WARN, message, null, category, comment, status, value);
    }	

    public void warn(String message, IMediaStream stream, String category, String comment, int status, String value) {
    	log(Level.WARN, message, stream, category, comment, status, value);
    }	
    
    
    
}
