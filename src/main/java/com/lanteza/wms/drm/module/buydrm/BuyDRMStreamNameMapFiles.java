package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The stream name map files in use, one per path, shared by all application instances.
 */
public class BuyDRMStreamNameMapFiles
{
	private static BuyDRMStreamNameMapFiles instance = new BuyDRMStreamNameMapFiles();
	/**
	 * Read only when a map file is first created; changing it later does not affect files already
	 * cached.
	 */
	private static String nameDelimeter = BuyDRMStreamNameMapFile.DEFAULT_DELIMITER;

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		return instance;
	}

	public static void setNameDelimeter(String delimeter)
	{
		nameDelimeter = delimeter;
	}

	/**
	 * The map file at the path, read on first use and again when it has changed.
	 */
	public BuyDRMStreamNameMapFile getMapFile(File file)
	{
		String path = file.getAbsolutePath();
		BuyDRMStreamNameMapFile mapFile;
		boolean isNew = false;
		// The map lock is held only to find or add the entry. Loading runs under the file's own
		// lock, so other paths are not blocked.
		synchronized(mapFiles)
		{
			mapFile = mapFiles.get(path);
			if (mapFile == null)
			{
				mapFile = new BuyDRMStreamNameMapFile(file, nameDelimeter);
				mapFiles.put(path, mapFile);
				isNew = true;
			}
		}
		synchronized(mapFile)
		{
			if (isNew || mapFile.isChanged())
				mapFile.load();
		}
		return mapFile;
	}
}
