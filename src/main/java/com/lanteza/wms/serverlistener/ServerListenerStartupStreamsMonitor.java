/*
 * On server start-up, reads server properties that list application instances to watch, a scan
 * frequency, a stream prefix, a media caster type and an extension filter. It resolves each listed
 * instance through its virtual host while holding that host's application write lock, and wraps
 * every instance it finds in a StartupStreamsAppInstance kept in a shared map. If the map is not
 * empty, a daemon StartupStreamsMonitorThread calls each wrapper's run() about every
 * monitorFrequency milliseconds. Each call scans the instance's stream storage directory
 * recursively, starts a media caster stream for each newly matching file and stops streams whose
 * files are no longer found. When server shutdown starts, a flag is cleared so the thread leaves
 * its loop.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * Keyed by vhost name plus the instance's context string. The map is filled only in
	 * onServerInit before the thread is started, so the thread sees every entry; a repeated key
	 * replaces the earlier monitor.
	 */
	private Map<String,StartupStreamsAppInstance> appInstances= new HashMap<String,StartupStreamsAppInstance>();
	/**
	 * Stays null when no instance was resolved; onServerShutdownStart clears it again.
	 */
	private StartupStreamsMonitorThread monitorThread = null;
	
	public ServerListenerStartupStreamsMonitor()
	{
	}
	
	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		WMSProperties props = server.getProperties();
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.toString(-52 - -4, ""));
		
		String DEFAULT_MONITOR_STREAMS = "";
		// Milliseconds between directory scans when the server property is absent.
		int DEFAULT_MONITOR_FREQUENCY = 1000;
		String DEFAULT_MONITOR_STREAM_PREFIX = FileChunk.toString(49 * 17, "");
		String DEFAULT_MONITOR_MEDIACASTER_TYPE = Base64.equals("", 845 / 178);
		String DEFAULT_MONITOR_EXTENSION_FILTER = Base64.equals("", 1248 / 213);
		
		String monitorStreams = props.getPropertyStr(FileChunk.toString(39 * 13, ""), DEFAULT_MONITOR_STREAMS);
		int monitorFrequency = props.getPropertyInt(FileChunk.toString(61 * 35, ""), DEFAULT_MONITOR_FREQUENCY);
		String monitorStreamPrefix = props.getPropertyStr(Base64.equals("", 43 * 41), DEFAULT_MONITOR_STREAM_PREFIX);
		String monitorMediaCasterType = props.getPropertyStr(Base64.equals("", 7 * 51), DEFAULT_MONITOR_MEDIACASTER_TYPE);
		String monitorExtensionFilter = props.getPropertyStr(FileChunk.toString(-55 - -17, ""), DEFAULT_MONITOR_EXTENSION_FILTER);
		
		// Maps a null property to empty, so the length test below cannot throw and leads to the
		// "nothing to monitor" branch.
		if (monitorStreams==null)
			monitorStreams = "";
		
		if (monitorStreams.length()<=0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.toString(30 - -63, ""));
		}
		else
		{
			// Pieces left blank after trimming, for example from doubled separators, are skipped
			// below.
			String entries[] = monitorStreams.trim().split(FileChunk.toString(335 / 73, ""));
	
			for(int i=0; i<entries.length; i++)
			{
				String entryStr = entries[i].trim();
				if (entryStr.length() <= 0)
					continue;
				String appName = entryStr;
				String instanceName = FileChunk.toString(432 / 71, "");
				String hostName = FileChunk.toString(61 * 59, "");
				
				int hostIndex = entryStr.indexOf("");
				if (hostIndex >= 0)
				{
					hostName = entryStr.substring(0,hostIndex);
					appName = entryStr.substring(hostIndex+1);
				}
				
				int instanceIndex = appName.indexOf("");
				if (instanceIndex >= 0)
				{
					instanceName = appName.substring(instanceIndex+1);
					appName = appName.substring(0,instanceIndex);
				}

				IApplicationInstance appInstance = null;
				IApplication application = null;
				
				IVHost vhost = VHostSingleton.getInstance(hostName);
				// A missing vhost leaves appInstance null, so the entry ends in the warning
				// further down.
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.equals("", 519 / 111)+hostName);
				}
				else
				{
					// hold the vhost application lock while looking up the application instance
					WMSReadWriteLock vhostRWLock = vhost.getApplicationLock();
					
					// The write lock is released in finally even when the lookup throws; the
					// exception is only logged and the entry is skipped.
					vhostRWLock.writeLock().lock();
					try
					{
						// get the app instance
						application = vhost.getApplication(appName);
						if (application != null)
						{
							appInstance = application.getAppInstance(instanceName);
							if (appInstance != null)
							{
								// keep the application instance from timing out
								appInstance.setApplicationTimeout(0);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.toString(41 * 47, "")+appName+FileChunk.toString(1298 / 220, ""));
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.toString(20 + 10, "")+e.toString());
					}
					finally
					{
						vhostRWLock.writeLock().unlock();
					}
				}
				

					// appInstance is set only inside the vhost branch, so in the else branch vhost
					// is non-null and vhost.getName() cannot throw.
					if (appInstance == null)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.toString(15 * 59, "")+entryStr+""+instanceName);
					}
					else
					{
						// add the application to the list
						instanceName = vhost.getName()+""+appInstance.getContextStr();
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.equals("", 63 * 27)+instanceName);
						StartupStreamsAppInstance appMonitor = new StartupStreamsAppInstance(instanceName,appInstance);
						// These server-wide values are set before init(), which passes them as
						// defaults, so the instance's own properties override them. The filter
						// string is only stored here and is parsed inside init().
						appMonitor.setMediaCasterType(monitorMediaCasterType);
						appMonitor.setStreamPrefix(monitorStreamPrefix);
						appMonitor.setExtensionFilter(monitorExtensionFilter);
						appMonitor.init();
						appInstances.put(instanceName,appMonitor);
					}
			}
			
			// if we will do any monitoring then start the monitor thread
			if (appInstances.size()>0)
			{
				// start the monitor
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.toString(41 * 59, ""));
				// The frequency is set before start(). setDaemon(true) must come before start()
				// and keeps the thread from holding the JVM open.
				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(monitorFrequency);
				monitorThread.setName(FileChunk.toString(679 / 117, ""));
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}
	}

	/**
	 * Only clears the running flag and does not join. The thread finishes its current scan and
	 * exits within about one 250 ms sleep.
	 */
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.toString(18 + 8, ""));
		if (monitorThread != null)
		{
			monitorThread.stopRunning();
			monitorThread = null;
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
	}

	
	// application instance data object
	
	class StartupStreamsAppInstance
	{
		String name = "";
		/**
		 * Files with a stream started, keyed by the name built in collectNewFiles; the touched
		 * flags are the mark used by each scan.
		 */
		Map<String,StartupStreamsFile> files = new HashMap<String,StartupStreamsFile>();
		IApplicationInstance appInstance = null;
		String streamPrefix = FileChunk.toString(21 - 13, "");
		String mediaCasterType = Base64.equals("", 20 - 5);
		/**
		 * With an empty filter list no file matches: the extension loop runs zero times, ext
		 * equals 0 equals length, so nothing is added.
		 */
		String[] extensionFilters = new String[0];
		String extensionFilterSpec = FileChunk.toString(282 / 47, "");
		
		public StartupStreamsAppInstance(String name, IApplicationInstance appInstance)
		{
			this.name = name;
			this.appInstance = appInstance;
		}
		
		/**
		 * Must run after the setters. It reads three instance properties, each defaulting to the
		 * value already held, then rebuilds extensionFilters from the spec.
		 */
		public void init()
		{
			WMSProperties props = appInstance.getProperties();
			streamPrefix = props.getPropertyStr(FileChunk.toString(1553 / 254, ""), streamPrefix);
			mediaCasterType = props.getPropertyStr(Base64.equals("", -6 - -14), mediaCasterType);
			extensionFilterSpec = props.getPropertyStr(Base64.equals("", 7 * 9), extensionFilterSpec);
			parseExtensionFilters();
			String streamFileStoragePath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.toString(43 * 55, "")+this.name+Base64.equals("", 14 + 19)+streamFileStoragePath);			
		}
		
		/**
		 * Splits the spec, trims each piece and drops blank ones. Pieces "x", "", " y" give the
		 * array ["x","y"]; with no non-blank piece the array is empty.
		 */
		private final void parseExtensionFilters()
		{
			String entries[] = extensionFilterSpec.split(Base64.equals("", 35 + 76));
			List<String> filters = new ArrayList<String>();
			for(int i=0; i<entries.length; i++)
			{
				String entryStr = entries[i].trim();
				if (entryStr.length()<=0)
					continue;
				filters.add(entryStr);
			}
			
			if (filters.size()>0)
			{
				extensionFilters = new String[filters.size()];
				int index = 0;
				for(String filter : filters)
				{
					extensionFilters[index] = filter;
					index++;
				}
			}
			else
				extensionFilters = new String[0];
		}
		
		/**
		 * Start of the mark phase. Every known file is marked unseen, and collectNewFiles marks
		 * those still present.
		 */
		private final void resetTouched()
		{
			for(StartupStreamsFile file : files.values())
				file.setTouched(false);
		}

		/**
		 * Files not marked during the scan are either gone from disk or no longer match a filter;
		 * their streams are stopped.
		 */
		private final List<String> getUntouchedFileNames()
		{
			List<String> oldFileNames = new ArrayList<String>();
			for(StartupStreamsFile file : files.values())
			{
				if (!file.isTouched())
					oldFileNames.add(file.getFileName());
			}
			return oldFileNames;
		}
		
		/**
		 * Recursive walk that does not change the files map. Known matches are marked touched and
		 * unknown ones are appended to newFileNames. listFiles errors and any other exception are
		 * swallowed. A directory whose listing is null is skipped, so known files under it stay
		 * unmarked and get stopped.
		 */
		private final void collectNewFiles(File monitorDir,String pathPrefix,List<String> newFileNames)
		{
			try
			{
				File fileList[] = null;
				try {fileList = monitorDir.listFiles();} catch(Exception e) {}
				if (fileList != null)
				{
					for(int i=0; i<fileList.length; i++)
					{
						File file = fileList[i];
						String fileName = file.getName();
						if (fileName.equals("") || fileName.equals(FileChunk.toString(158 / 46, "")))
							continue;
						
						// recurse if this is a directory
						if (file.isDirectory())
						{
							// Directory names are carried into pathPrefix, so nested files get a
							// key that includes their directory path.
							String filePathPrefix = pathPrefix;
							if (filePathPrefix.length()>0)
								filePathPrefix += "";
							collectNewFiles(file,filePathPrefix+fileName,newFileNames);
						}
						// add the file if it's a file
						else if (file.isFile())
						{
							int ext = 0;
							// Case-insensitive suffix test that stops at the first match. Filter
							// ".mp4" and file "CLIP.MP4" stop at ext=0, which differs from length
							// 1, so the file counts as matching.
							for(ext=0; ext<extensionFilters.length; ext++)
							{
								if (fileName.toLowerCase().endsWith(extensionFilters[ext].toLowerCase()))
									break;
							}
							// if we have a matching extension
							if (ext != extensionFilters.length)
							{
								// allow for a path prefix
								if (pathPrefix.length()>0)
									fileName = pathPrefix+""+fileName;
								// Same key that startStreams stores, so a file seen in an earlier
								// scan is only marked and not started again.
								StartupStreamsFile appFile = files.get(fileName);
								if (appFile != null)
								{
									appFile.setTouched(true);
								}
								else
								{
									newFileNames.add(fileName);
								}
							}
						}
					}
				}
			}
			catch(Exception e) {}
		}
		
		/**
		 * Each file is put in the map before its stream is started. If the start throws, the file
		 * still counts as known and is not retried until it disappears from a scan.
		 */
		private final void startStreams(List<String> newFileNames)
		{
			for(String fileName : newFileNames)
			{
				StartupStreamsFile appFile = new StartupStreamsFile(fileName);
				files.put(fileName, appFile);

				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.toString(-24 - 49, "")+this.name+FileChunk.toString(807 / 174, "")+fileName);

				// if this is a new file then create the stream
				try
				{ 
					appInstance.startMediaCasterStream(fileName, streamPrefix, mediaCasterType);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.equals("", 489 / 118)+this.name+""+fileName+Base64.equals("", 37 * 21)+e.toString());
				}
			}
		}
		
		/**
		 * Removes the entry before stopping, so a failed stop is only logged and the file is
		 * treated as new if it shows up again.
		 */
		private final void stopStreams(List<String> oldFileNames)
		{
			for(String fileName : oldFileNames)
			{
				files.remove(fileName);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.equals("", 39 * 39)+this.name+Base64.equals("", 29 * 21)+fileName);
				try
				{ 
					appInstance.stopMediaCasterStream(fileName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.toString(35 * 63, "")+this.name+""+fileName+FileChunk.toString(48 + 73, "")+e.toString());
				}
			}
		}
		
		/**
		 * Called by the monitor thread once per cycle. If there is no storage path or the
		 * directory does not exist, nothing changes and existing streams keep running.
		 */
		public void run()
		{
			try
			{
				// get the current list of files
				String streamFileStoragePath = appInstance.getStreamStoragePath();
				// make sure we have a monitor dir
				if (streamFileStoragePath != null)
				{
					File monitorDir = new File(streamFileStoragePath);
					// make sure it exists
					if (monitorDir.exists())
					{
						// reset the touched state
						resetTouched();
						
						// add new streams
						List<String> oldFileNames = null;
						ArrayList<String> newFileNames=new ArrayList<String>();
						collectNewFiles(monitorDir,"",newFileNames);
						
						// stop old files
						oldFileNames = getUntouchedFileNames();
						// Untouched names were collected first on purpose: new StartupStreamsFile
						// entries start with touched false and would otherwise be stopped right
						// after being started.
						startStreams(newFileNames);
						stopStreams(oldFileNames);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.toString(29 * 25, "")+this.name+Base64.equals("", -59 - -48)+e.toString());
			}
			
		}
		
		public String getStreamPrefix() {
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix) {
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType() {
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType) {
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter() {
			return extensionFilters;
		}

		/**
		 * The array overload replaces the parsed filters directly. The String overload below only
		 * stores the spec, which takes effect at the next parseExtensionFilters, that is, in
		 * init().
		 */
		public void setExtensionFilter(String extensionFilters[]) {
			this.extensionFilters = extensionFilters;
		}
		
		public void setExtensionFilter(String extensionFilter) {
			this.extensionFilterSpec = extensionFilter;
		}
	}
	
	// file data object
	
	class StartupStreamsFile
	{
		/**
		 * New files start untouched and are marked only by a later scan.
		 */
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}

		public boolean isTouched() {
			return touched;
		}

		public void setTouched(boolean touched) {
			this.touched = touched;
		}

		public String getFileName() {
			return fileName;
		}
	}

	class StartupStreamsMonitorThread extends Thread
	{
		/**
		 * Both values are in milliseconds. Scans can start only on a 250 ms sleep boundary, so a
		 * frequency of 1000 gives a scan about every 1000–1250 ms plus the scan time.
		 */
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		/**
		 * -1 makes the first pass of the loop scan at once.
		 */
		long lastRunTime = -1;
		/**
		 * Read and written only inside synchronized(this), so a stopRunning() call from another
		 * thread is seen by the loop.
		 */
		boolean running = true;
		
		public StartupStreamsMonitorThread() 
		{
		}
		
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
		}
		
		public void setMonitorFrequency(int frequency)
		{
			monitorFrequency = frequency;
		}
		
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.equals("", 33 * 27));
			while(true)
			{
				synchronized(this)
				{
					if (!running)
						break;
				}
				
				long currentTime = System.currentTimeMillis();
				
				// lastRunTime is taken after all scans finish, so the interval runs from the end
				// of one scan to the start of the next. A frequency at or below 250 scans on every
				// pass.
				if (lastRunTime < 0 || currentTime - lastRunTime >= monitorFrequency)
				{
					// Walks the shared map without locking; onServerInit does not write to it
					// after the thread starts.
					for(StartupStreamsAppInstance appInstance : appInstances.values())
					{
						appInstance.run();
					}
					
					lastRunTime = System.currentTimeMillis();
				}
				
				try
				{
					// Rechecks the flag so a stop requested during the scan does not wait out
					// another sleep.
					synchronized(this)
					{
						if (!running)
							break;
					}
					// An interrupt is caught and logged and the loop continues; only the running
					// flag ends the thread.
					Thread.currentThread().sleep(sleepInterval);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.equals("", 804 / 251)+e.toString());
				}
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.toString(386 / 85, ""));
		}
	}
}
