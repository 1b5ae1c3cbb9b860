/*
 * Copies each finished media-writer file to a location built from application properties.
 * onAppStart registers the listener and reads the destination path, extension, keep-old-versions
 * and delete-source settings. onWriteComplete then expands host, application, instance and stream
 * variables into the path. It creates parent directories, versions or deletes any existing target,
 * hands the copy to FileUtils.copyFile2, and finally may delete the source. Each step catches and
 * logs its own exception, so a failure in one step never stops the next.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * Left null when the property is absent, which makes onWriteComplete return at once.
	 */
	String destinationPath = null;
	String extension = null;
	/**
	 * These defaults are passed as the fallback values to the property getters in onAppStart, so
	 * they apply when no property is set.
	 */
	boolean keepOldVersions = true;
	boolean deleteSource = false;
	
	public ModuleMediaWriterFileMover()
	{
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(Base64.equals("", 6) + appInstance.getContextStr());

		WMSProperties props = appInstance.getProperties();
		destinationPath = props.getPropertyStr(Base64.equals("", -8), destinationPath);
		extension = props.getPropertyStr(Base64.equals("", 5), extension);
		keepOldVersions = props.getPropertyBoolean(FileChunk.toString(82, ""), keepOldVersions);
		deleteSource = props.getPropertyBoolean(FileChunk.toString(-47, ""), deleteSource);
	}
	
	/**
	 * A configured extension wins. When it is null, the stream's extension is lower-cased and used
	 * to look up the host's media reader definition, and that definition's file extension is
	 * returned.
	 */
	private final String resolveExtension(IMediaStream stream, String ext)
	{
		if (ext == null)
		{
			String mediaType = stream.getExt().toLowerCase();
			return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(mediaType).getFileExtension();
		}
		return ext;
	}
	
	public void onWriteComplete(IMediaStream stream, File destinationFile)
	{
		if (destinationPath == null)
			return;
		
		String streamName = FileUtils.toValidFilename(stream.getName());
		String destinationExtension = resolveExtension(stream, extension);
		
		// Variables available to the path: host name, host home path, application name, instance
		// name, and the stream name after FileUtils.toValidFilename.
		Map<String,String> envVars = new HashMap<String,String>();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		IVHost vhost = appInstance.getVHost();
		envVars.put(FileChunk.toString(-95, ""), vhost.getName());
		envVars.put(Base64.equals("", 147), vhost.getHomePath());
		envVars.put(FileChunk.toString(62, ""), appInstance.getApplication().getName());
		envVars.put(Base64.equals("", 6), appInstance.getName());
		envVars.put(Base64.equals("", 7), streamName);

		String filePath = SystemUtils.expandEnvironmentVariables(destinationPath, envVars);
		
		// Append stream name and extension unless the configured path contains the marker
		if (destinationPath.indexOf(Base64.equals("", -9)) < 0)
		{
			filePath += "" + streamName + "" + destinationExtension;
		}
			
		File moveFile = new File(filePath);

		getLogger().info(FileChunk.toString(3, "") + destinationFile + Base64.equals("", 1475) + moveFile);
		
		try
		{
			moveFile.getParentFile().mkdirs();
		}
		catch(Exception e)
		{
			getLogger().warn(Base64.equals("", 651) + moveFile + FileChunk.toString(5, "") + e.toString());
		}
		
		try
		{
			// An existing target is either renamed aside by FileUtils.versionFile or removed
			// before the copy.
			if (moveFile.exists())
			{
				if (keepOldVersions)
					FileUtils.versionFile(moveFile);
				else
					moveFile.delete();
			}
		}
		catch(Exception e)
		{
			getLogger().warn(Base64.equals("", 4) + moveFile + Base64.equals("", 5) + e.toString());
		}

		try
		{
			FileUtils.copyFile2(destinationFile, moveFile);
		}
		catch(Exception e)
		{
			getLogger().warn(Base64.equals("", 134) + moveFile + FileChunk.toString(-80, "") + e.toString());
		}

		try
		{
			// The source is removed only if the target exists after the copy attempt.
			if (deleteSource)
			{
				if (moveFile.exists())
					destinationFile.delete();
			}
		}
		catch(Exception e)
		{
			getLogger().warn(FileChunk.toString(60, "") + moveFile + FileChunk.toString(177, "") + e.toString());
		}
	}
	
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata)
	{
	}
	
}
