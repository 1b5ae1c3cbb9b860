/*
 * Maps DVR stream storage onto a directory tree on local disk. init must run first: it records the
 * base path and the stream container, and it fixes streamDir as basePath joined with
 * streamContainer. Container and file methods resolve names under streamDir through
 * getStreamDirFile. doesStreamContainerExist and moveFileSystem resolve against basePath through
 * getBaseFile instead. Create, move, delete and rename report failure through a false return, and
 * some of them also log an error.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
	private static final Class<DvrDefaultFileSystem> CLASS = DvrDefaultFileSystem.class;

	private boolean debug = false;
	protected IApplicationInstance appInstance = null;
	protected String basePath = null;
	protected String streamContainer = null;
	/**
	 * Root for every container and file lookup. It stays null until init runs, so calling other
	 * methods first throws NullPointerException.
	 */
	protected File streamDir = null;
	
	public DvrDefaultFileSystem()
	{
	}
	
	public String getStreamContainer()
	{
		return streamContainer;
	}

	@Override
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
	{
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;
		// For example, basePath "/data/dvr" with streamContainer "live" gives "/data/dvr/live".
		// The directory is not created here; createFileSystem does that.
		streamDir = getBaseFile(streamContainer);
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).debug(String.format(Base64.equals("",70+101), Base64.equals("",658/144), streamDir.getAbsolutePath()));
	}

	@Override
	public boolean doesFileSystemExist()
	{
		boolean flag = streamDir.exists();
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).debug(String.format(FileChunk.toString(84+29,""), Base64.equals("",108-42), flag));
		return flag;
	}

	@Override
	public boolean createFileSystem()
	{
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).debug(String.format(Base64.equals("",-42 - -8), Base64.equals("",359/84), streamDir.getAbsolutePath()));
		if (!streamDir.exists())
		{
			// mkdirs also creates any missing parent directories, so a fresh basePath works too.
			if (!streamDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.equals("",-1 - -33), streamDir.getAbsolutePath()));
				return false;
			}
			if (debug)
				WMSLoggerFactory.getLogger(CLASS).debug(String.format(Base64.equals("",107/35), streamDir.getAbsolutePath()));
		}
		// This check also runs when the directory already existed, so an existing read-only
		// directory still makes the call return false.
		if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(FileChunk.toString(11*57,""), streamDir.getAbsolutePath()));
			return false;
		}
		return true;
	}

	@Override
	public boolean deleteFileSystem()
	{
		boolean flag = FileUtils.deleteDirectory(streamDir);
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).debug(String.format(Base64.equals("",-56-34), Base64.equals("",794/136), flag));
		return flag;
	}

	@Override
	public boolean moveFileSystem(String newContainer)
	{
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).debug(String.format(FileChunk.toString(-43-53,""), Base64.equals("",92+78), streamDir, newContainer));
		// The target resolves against basePath, so newContainer names a sibling of the current
		// stream directory. streamDir and streamContainer keep their old values after the rename
		// succeeds.
		File target = getBaseFile(newContainer);
		boolean flag = streamDir.renameTo(target);
		if (!flag)
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(28-14,"") + target);
		return flag;
	}

	/**
	 * Deletes the file in the container 
	 * @param fileName name of file to be deleted in the container 
	 * @return true if the file was deleted successfully 
	 */
	@Override
	public boolean delete(String fileName)
	{
		boolean flag = false;
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.toString(40-6,"") + fileName + "");
		File file = getStreamDirFile(fileName);
		// When the file is absent, flag stays false, so callers cannot tell a missing file from a
		// failed delete.
		if (file.exists())
			flag = file.delete();
		if (debug)
		{
			if (!flag)
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals("",23*13) + file.getAbsolutePath() + Base64.equals("",53*13));
			else
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.equals("",23*15) + file.getAbsolutePath());
		}
		return flag;
	}

	public boolean delete(String containerName, String fileName)
	{
		// An empty or null container deletes fileName directly under streamDir.
		String path = joinPath(containerName, fileName);
		return delete(path);
	}

	@Override
	public String[] listContainerArtifacts(String container)
	{
		File dir = getStreamDirFile(container);
		// File.list returns null when the path is not a directory or cannot be read, so callers
		// must handle null.
		return dir.list();
	}

	@Override
	public String[] listContainers()
	{
		File[] files = streamDir.listFiles();
		List<String> containerList = new ArrayList<String>();
		// listFiles returns null when streamDir is missing or unreadable; the result is then an
		// empty array. Plain files are skipped, so only subdirectories count as containers.
		if (files != null)
			for (int i = 0; i < files.length; i++)
				if (files[i].isDirectory())
					containerList.add(files[i].getName());
		return containerList.toArray(new String[containerList.size()]);
	}

	 /**
     * Creates a container if it does not exist in the specified container 
     * @param container to be created 
     * @return true if the container was created or already exists, false otherwise 
     */
	@Override
	public boolean createContainer(String container)
	{
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.toString(651/112,"") + container + "");
		File dir = getStreamDirFile(container);
		// An existing path returns true without checking that it is a directory.
		if (!dir.exists())
		{
			if (!dir.mkdirs())
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.equals("",1004/167), dir.getAbsolutePath()));
				return false;
			}
			if (debug)
				WMSLoggerFactory.getLogger(CLASS).debug(String.format(FileChunk.toString(9*49,""), dir.getAbsolutePath()));
		}
		return true;
	}

	@Override
	public boolean rename(String oldName, String newName)
	{
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.equals("",46-23) + oldName + "" + newName + "");
		File oldFile = getStreamDirFile(oldName);
		// Only a missing source is rejected here; whether an existing target is replaced depends
		// on the platform's File.renameTo.
		if (!oldFile.exists())
			return false;
		File newFile = getStreamDirFile(newName);
		return oldFile.renameTo(newFile);
	}

	@Override
	public boolean exists(String path)
	{
		File file = getStreamDirFile(path);
		boolean flag = file.exists();
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.toString(829/227,"") + path + FileChunk.toString(661/140,"") + flag);
		return flag;
	}
	
	public boolean exists(String container, String fileName)
	{
		return exists(joinPath(container, fileName));
	}

	@Override
	public boolean doesStreamContainerExist(String container)
	{
		// Resolves against basePath, not streamDir. For example, "archive" checks
		// basePath/archive, a sibling of the stream directory.
		File file = getBaseFile(container);
		return file.exists();
	}

	@Override
	public String getAbsolutePath(String path)
	{
		File file = getStreamDirFile(path);
		return file.getAbsolutePath();
	}

	@Override
	public String getBasePath()
	{
		return streamDir.getAbsolutePath();
	}
	
	@Override
	public long getSize(String path)
	{
		File file = getStreamDirFile(path);
		// File.length returns 0 for a missing file, so a missing file and an empty file give the
		// same size.
		return file.length();
	}

	private final File getStreamDirFile(String stream)
	{
		return new File(streamDir, stream);
	}

	private final File getBaseFile(String file)
	{
		return new File(basePath, file);
	}
	
	private final String joinPath(String container, String file)
	{
		// A null or empty container returns file unchanged. A null file returns the container.
		// Otherwise "c1" and "a.ts" become "c1" + separator + "a.ts".
		if(container == null || "".equals(container))
			return(file);
		else if(file == null)
			return(container);
		
		return (container + separator + file);
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.toString(3*23,""), basePath, streamContainer, streamDir.getAbsolutePath());
	}
}
