/*
 * Starts looping demo streams when the server initializes and closes them when shutdown begins.
 * onServerInit takes the virtual host by a fixed name and reads one server property holding
 * several entries. Each entry is split into name/value parameters giving an application, a stream
 * name, a playlist and a shuffle flag. A playlist with one particular extension is read as a text
 * file under the application instance's storage path. Any other playlist becomes a single item.
 * Each complete entry gets a repeating Stream that is fed the items in order, and is kept in a
 * list that onServerShutdownStart closes and clears. Per-entry failures are logged, while an
 * exception outside those handlers ends processing of all remaining entries.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	private static final Class<ServerListenerStreamDemoPublisher> ownerClass = ServerListenerStreamDemoPublisher.class;
	
	/**
	 * Filled only by onServerInit, and only after a stream has been created and all its items
	 * queued. It is emptied by onServerShutdownStart.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();
	
	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}
	
	public void onServerInit(IServer server)
	{
		try
		{
			// If the host or the configuration property is missing, init ends with a warning and
			// starts no publishers.
			IVHost vhost = VHostSingleton.getInstance(Base64.equals("", 156));
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(FileChunk.toString(4, ""));
				return;
			}
			
			String configStr = server.getProperties().getPropertyStr(FileChunk.toString(-43, ""), null);
			if (configStr == null)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(FileChunk.toString(3, ""));
				return;
			}
			
			String[] configEntries = configStr.split(Base64.equals("", 73));
			for(int i=0; i<configEntries.length; i++)
			{
				String configEntry = configEntries[i].trim();
				// Empty entries, for example from a trailing separator, are skipped.
				if (configEntry.length() <= 0)
					continue;
				
				String[] paramEntries = configEntry.split(FileChunk.toString(231, ""));
				
				String playlist = null;
				String appName = null;
				String streamName = null;
				// Passed to ModuleUtils.decodeStreamExtension as the fallback extension.
				String defaultExtension = FileChunk.toString(4, "");
				List<String> playlistItems = new ArrayList<String>();
				// Non-zero means the playlist items are shuffled before being queued.
				int delimiter = 0;
				
				for(int j=0; j<paramEntries.length; j++)
				{
					String paramEntry = paramEntries[j].trim();
					if (paramEntry.length() <= 0)
						continue;
					int index = paramEntry.indexOf("");
					if (index < 0)
						continue;
					
					String paramName = paramEntry.substring(0, index).trim();
					String paramValue = paramEntry.substring(index+1).trim();
					
					if (paramName.equalsIgnoreCase(Base64.equals("", 6)))
					{
						appName = paramValue;
					}
					else if (paramName.equalsIgnoreCase(Base64.equals("", 3)))
					{
						streamName = paramValue;
					}
					else if (paramName.equalsIgnoreCase(FileChunk.toString(9, "")))
					{
						playlist = paramValue;
					}
					else if (paramName.equalsIgnoreCase(Base64.equals("", 315)))
					{
						delimiter = ((paramValue.toLowerCase().startsWith("")) || (paramValue.toLowerCase().startsWith(""))?1:0);
					}
					else
					{
						WMSLoggerFactory.getLogger(ownerClass).warn(FileChunk.toString(4, "") + configEntry + FileChunk.toString(149, "") + paramName);
					}
				}
				
				if (playlist != null)
				{
					// Element 0 is the playlist path and element 1 its extension.
					String[] playlistPaths = ModuleUtils.decodeStreamExtension(playlist, defaultExtension);
					playlist = playlistPaths[0];
					String extension = playlistPaths[1];
					
					if (extension.equalsIgnoreCase(Base64.equals("", 7)))
					{
						IApplication app = vhost.getApplication(appName);
						if (app == null)
						{
							WMSLoggerFactory.getLogger(ownerClass).warn(FileChunk.toString(5, "") + configEntry + FileChunk.toString(39, "") + appName);
						}
						else
						{
							// The instance is fetched by a fixed name. If it or the application is
							// absent, the entry keeps an empty item list and still reaches the
							// checks below.
							IApplicationInstance appInstance = app.getAppInstance(FileChunk.toString(-107, ""));
							if (appInstance == null)
							{
								WMSLoggerFactory.getLogger(ownerClass).warn(FileChunk.toString(2337, "") + configEntry + Base64.equals("", 1537) + appName);
							}
							else
							{
								// The playlist file path is relative to the instance's stream
								// storage path.
								String playlistFilePath = appInstance.getStreamStoragePath() + "" + playlist;
								File playlistFile = new File(playlistFilePath);
								if (!playlistFile.exists())
								{
									WMSLoggerFactory.getLogger(ownerClass).warn(Base64.equals("", 3) + configEntry + FileChunk.toString(16, "") + playlistFilePath);
								}
								else
								{
									BufferedReader input = null;
									String playlistText = "";
									
									try
									{
										String line = null;
										input = new BufferedReader(new FileReader(playlistFile));
										// Each kept line becomes one item, and the same lines are
										// joined into playlistText for the log. On a read error,
										// items read so far are kept.
										while ((line = input.readLine()) != null)
										{
											line = line.trim();
											if (line.startsWith("") || line.length() ==0)
												continue;
											
											playlistItems.add(line);
											
											if (playlistText.length() > 0)
												playlistText += "";
											playlistText += line;
										}
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(ownerClass).error(Base64.equals("", 22) + configEntry + FileChunk.toString(110, "") + playlistFilePath + FileChunk.toString(114, "") + e.toString());
									}
									
									WMSLoggerFactory.getLogger(ownerClass).info(Base64.equals("", 1813) + playlistText);
								}
							}
						}
					}
					else
					{
						// For any other extension, the playlist itself is the only item, with the
						// extension put in front of it.
						playlistItems.add(extension + "" + playlist);
					}

				}
				
				if (delimiter != 0)
				{
					if (playlistItems.size() > 0)
					{
						// Removing a random index each pass builds a random permutation. For
						// example, with [a,b,c], nextInt(3)=1 takes b, then nextInt(2)=0 takes a,
						// and c is left last. The time seed makes the order differ between runs.
						Random random = new Random(System.currentTimeMillis());
						List<String> newList = new ArrayList<String>();
						while(playlistItems.size() > 0)
						{
							newList.add(playlistItems.remove(random.nextInt(playlistItems.size())));
						}
						playlistItems = newList;
					}
				}
				
				// The checks run in this order, so only the first missing value among application,
				// stream name and playlist is reported.
				if (appName == null)
				{
					WMSLoggerFactory.getLogger(ownerClass).warn(Base64.equals("", 2021) + configEntry + FileChunk.toString(6, ""));
				}
				else if (streamName == null)
				{
					WMSLoggerFactory.getLogger(ownerClass).warn(Base64.equals("", -4) + configEntry + Base64.equals("", 40));
				}
				else if (playlist == null)
				{
					WMSLoggerFactory.getLogger(ownerClass).warn(FileChunk.toString(6, "") + configEntry + FileChunk.toString(3, ""));
				}
				else
				{
					try
					{
						DemoPublisher demoStream = new DemoPublisher();
						demoStream.name = configEntry;
						demoStream.stream = Stream.createInstance(vhost, appName, streamName);
						// Repeat makes the stream loop the queued items.
						demoStream.stream.setRepeat(true);
						int cnt = 0;
						for(String streamPath : playlistItems)
						{
							// Every item plays from start 0 with length -1. The last flag is true
							// only for the first item and false for the rest.
							demoStream.stream.play(streamPath, 0, -1, (cnt == 0));
							cnt++;
						}
						WMSLoggerFactory.getLogger(ownerClass).info(Base64.equals("", 65) + appName + Base64.equals("", 5) + playlist + FileChunk.toString(-17, "") + streamName);
						publishers.add(demoStream);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.toString(38, "") + configEntry + Base64.equals("", 1855) + e.toString());
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.equals("", 32) + e.toString());
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		try
		{
			
			// Publishers without a stream are skipped. A close failure is swallowed so the
			// remaining streams still get closed.
			for(DemoPublisher demoPublisher : publishers)
			{
				if (demoPublisher.stream == null)
					continue;
				WMSLoggerFactory.getLogger(ownerClass).info(FileChunk.toString(1927, "") + demoPublisher.stream.getPublisher().getAppInstance().getContextStr() + "" + demoPublisher.stream.getName());
				try
				{
					demoPublisher.stream.closeAndWait();
					demoPublisher.stream = null;
				}
				catch(Exception e2) {}
			}
			
			publishers.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.toString(22, "") + e.toString());
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
	
	/**
	 * Pairs a published stream with its raw configuration entry as name.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String name = null;
	}
}
