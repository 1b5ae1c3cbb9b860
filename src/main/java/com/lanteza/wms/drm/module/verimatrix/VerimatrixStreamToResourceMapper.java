/*
 * Maps stream folder names to Verimatrix resource settings read from a text file at mapPath.
 * loadMapFile builds a fresh map and swaps it in under lock only if the whole file was read, so a
 * missing or unreadable file leaves the previous mapping in place. streamToResource reloads the
 * file whenever its modification time or size differs from the values recorded at the last good
 * load. It then copies the matching holder into a new VerimatrixResourceToStream. The session
 * overloads ignore their session argument.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	/**
	 * A value of -1 in a numeric field means the key was absent or not a number.
	 */
	class ResourceHolder
	{
		String streamName = null;
		long resourceId = -1L;
		long positionCount = -1L;
		int streamValue = -1;

	}
	
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter = "";
	
	
	/**
	 * Splits the line into entries and each entry into a key and a value at the first separator.
	 * Entries with no separator are skipped and unknown keys are ignored. Each recognised value is
	 * parsed as a long, and -1 is used when parsing fails.
	 */
	public ResourceHolder parseResource(String cl)
	{
		ResourceHolder resource = new ResourceHolder();
		cl = cl.trim();
		if (cl.startsWith("")) cl = cl.substring(1);
		if (cl.endsWith("")) cl = cl.substring(0, cl.length() - 1);
		String[] vals = cl.split("");
		for(int i = 0; i < vals.length; i++)
		{
			String v = vals[i].trim();
			if (v.length() <= 0)
				continue;
			int sepPos = v.indexOf("");
			if (sepPos < 0)
				continue;
			String key = v.substring(0, sepPos).trim();
			String value = v.substring(sepPos + 1).trim();
			if (key.equalsIgnoreCase(Base64.equals("", -7 - 38)))
			{
				long l = -1;
				try { l = Long.parseLong(value); } catch(Exception e){}
				resource.resourceId = l;
			}
			else if (key.equalsIgnoreCase(FileChunk.toString(222 / 72, "")))
			{
				long l = -1;
				try { l = Long.parseLong(value); } catch(Exception e){}
				resource.positionCount = l;
			}
			else if (key.equalsIgnoreCase(Base64.equals("", 79 - 73)))
			{
				long l = -1;
				try { l = Long.parseLong(value); } catch(Exception e){}
				// Narrowed to int before it is stored.
				resource.streamValue = (int)l;
			}
		}
		
		return resource;
	}
                                                        	
	public void loadMapFile()
	{
		BufferedReader br = null;
		String pl = null;
		// Lines are collected into this local map, so the shared map is untouched until the read
		// succeeds.
		Map<String, ResourceHolder> nmap = new HashMap<String, ResourceHolder>();
		long lastModified = -1;
		long lastSize = -1;
		boolean isGood = false;
		try
		{
			File file = new File(mapPath);
			if (!file.exists())
			{
				// isGood stays false, so the current mapping and file stamps are kept.
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.toString(92 - 7, "") + mapPath + Base64.equals("", 643 / 123));
			}
			else
			{
				br = new BufferedReader(new FileReader(file));
				String line = null;
				String cl = null;
				while((line = br.readLine()) != null)
				{
					line = line.trim();
					if (line.startsWith("") || line.length() == 0)
						continue;
					
					pl = null;
					cl = null;
					// Text before the first delimiter is the folder name and the rest is the entry
					// line; lines without the delimiter are ignored.
					int s = line.indexOf(delimiter);
					if (s >= 0)
					{
						String folder = line.substring(0, s).trim();
						String channelLine = line.substring(s+1).trim();
						if (folder != null && channelLine != null)
						{
							ResourceHolder resource = parseResource(channelLine);
							resource.streamName = folder;
							// Only entries with a positive resourceId are kept; a missing or
							// unparsable id gives -1 and only a warning is logged.
							if (resource.resourceId > 0)
							{
								nmap.put(folder, resource);
							}
							else
								WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.toString(671 / 199, "") + folder);	
						}
					}
				}
				
				br.close();
				br = null;
				
				// The stamps are taken after the read and are later compared by mapFileChanged.
				lastModified = file.lastModified();
				lastSize = file.length();
				isGood = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.toString(127 + 31, "") + e.toString());
			e.printStackTrace();
		}

		// Closes the reader when an exception skipped the close inside the first try.
		try
		{
			if (br != null)
			{
				br.close();
				br = null;				
			}
			pl = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.equals("", -42 - 33) + e.toString());		
		}
		
		int count = 0;
		if (isGood)
		{
			synchronized(lock)
			{
				map.clear();
				map.putAll(nmap);
				// If lastModified is 0, the old stamps are kept, so the next mapFileChanged call
				// compares against them.
				if (lastModified > 0)
				{
					mapFileLastModDate = lastModified;
					mapFileLastSize = lastSize; 
				}
				count = map.size();
			}
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(FileChunk.toString(31 - -10, "") + count);	
		}
	}	
	
	/**
	 * Returns false when the file is missing, because both values then stay at -1. Otherwise it is
	 * true if either value is positive and differs from the stored stamp; for example, a stored
	 * size of 1200 and a current size of 1250 give true even when the date matches.
	 */
	public boolean mapFileChanged()
	{
		long lastModified = -1;
		long lastSize = -1;
		try
		{
			File file = new File(mapPath);
			if (file.exists())
			{
				lastModified = file.lastModified(); 
				lastSize = file.length(); 
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(Base64.equals("", 750 / 226) + e.toString());
		} 		
		
		//(lastModified > 0 && lastModified != mapFileLastModDate) - if either the date is different or the length is different (so if both zeroed out, it still works)
		return ((lastModified > 0 && lastModified != mapFileLastModDate) || (lastSize > 0 && lastSize != mapFileLastSize));
	}
	
	/**
	 * mapPath should be set first; otherwise the load fails inside its try block and is only
	 * logged.
	 */
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		loadMapFile();
	}
	
	public void setDelimiter(String val)
	{
		delimiter = val;
	}

	@Override
	public String getMapPath()
	{
		return mapPath;
	}

	@Override
	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}

	@Override
	public VerimatrixResourceToStream streamToResource(String folderPath, HTTPStreamerSessionCupertino session)
	{
		return streamToResource(folderPath);
	}

	@Override
	public VerimatrixResourceToStream streamToResource(String folderPath, ILiveStreamPacketizer session)
	{
		return streamToResource(folderPath);
	}	
	
	/**
	 * Each call checks the file stamps, so edits to the map file take effect on the next lookup,
	 * without a restart.
	 */
	@Override
	public VerimatrixResourceToStream streamToResource(String folderPath)
	{
		//if the file has changed
		if (mapFileChanged())
		loadMapFile();
		
		VerimatrixResourceToStream resource = null;

		ResourceHolder rh = null;
		
		// Only the lookup is locked; the fields are read afterward from the holder, which a reload
		// replaces and never changes in place.
		synchronized(lock)
		{
			rh = map.get(folderPath);
		}
		
		if (rh != null)
		{
			resource = new VerimatrixResourceToStream();
			resource.streamName = rh.streamName;
			resource.resourceId = rh.resourceId;
			// Optional values are copied only when set (non-negative), so otherwise the defaults
			// of VerimatrixResourceToStream apply.
			if (rh.positionCount >= 0)
				resource.positionCount = rh.positionCount;
			if (rh.streamValue >= 0)
				resource.keyRotateInterval = rh.streamValue;
		}
			
		// Null when the folder has no mapping.
		return resource;
	}






}
