/*
 * Maps a stream name to a file under the application's stream storage path. getPath normalizes
 * separators, passes each name segment through FileUtils.toValidFilename and can create the parent
 * directories. The read lookup tries several candidate files and falls back to a computed one,
 * while the write path always appends a dot and the resolved extension. When no extension is
 * given, it comes from the virtual host's media reader definition that matches the stream's own
 * extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	/**
	 * When fileExt is null, the stream's extension is lowercased and used as a reader key; if no
	 * definition matches it, the chained getFileExtension call throws NullPointerException.
	 */
	private final String resolveFileExtension(IMediaStream mediaStream, String fileExt)
	{
		String outPutExt = fileExt;
		
		if (outPutExt == null)
		{
			String streamFileExt = mediaStream.getExt().toLowerCase();
			outPutExt = mediaStream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(streamFileExt).getFileExtension();
		}
		
		return outPutExt;
	}
	
	public String getPath(IMediaStream mediaStream, String name, boolean create)
	{
		// Backslashes become forward slashes, so names written with either separator split the
		// same way.
		String name2 = name.replace("\\", "/");
		String path = mediaStream.getStreams().getAppInstance().getStreamStoragePath();
		
		// Names containing this marker are sanitized whole as a single segment and are not split
		// into directories.
		if (name2.indexOf(FileChunk.toString(97-45, ".:9")) >= 0)
		{
			path += File.separatorChar + FileUtils.toValidFilename(name2);
		}
		else
		{
			// Otherwise each piece of the split becomes one directory level, for example three
			// pieces give storage, separator, piece one, separator, piece two, separator, piece
			// three.
			String[] dirList = name2.split(FileChunk.toString(413/81, ""));
			for(int i=0;i<dirList.length;i++)
			{
				path += File.separatorChar + FileUtils.toValidFilename(dirList[i]);
				
				// Only the levels before the last are created, because the last piece is the file;
				// each mkdir makes one level, which works because earlier levels were made on
				// earlier passes.
				if (create && i < dirList.length-1)
				{
					File dirFile = new File(path);
					if (!dirFile.exists())
					{
						try
						{
							// Failures are ignored, so a directory that could not be made shows up
							// only when the file is later opened.
							dirFile.mkdir();
						}
						catch(Exception e)
						{
						}
					}
				}
			}
		}
		
		return path;
	}
	
	public File streamToFileForRead(IMediaStream mediaStream)
	{
		return streamToFileForRead(mediaStream, mediaStream.getName(), mediaStream.getExt(), mediaStream.getQueryStr());
	}
	
	public File streamToFileForRead(IMediaStream mediaStream,String name, String ext, String queryStr)
	{
		String path = getPath(mediaStream, name, false);
		String newPath = null;
		File testFile = null;
		
		// The candidates are tried in order: the exact path, then path plus dot plus extension,
		// then path plus extension with no dot, and the first regular file that exists wins.
		testFile = new File(path);
		if (testFile.exists() && !testFile.isDirectory())
			return testFile;
		
		ext = resolveFileExtension(mediaStream, ext);
		
		testFile = new File(path + "." + ext);
		if (testFile.exists() && !testFile.isDirectory())
			return testFile;

		testFile = new File(path + ext);
		if (testFile.exists() && !testFile.isDirectory())
			return testFile;

		// For these two extensions the fallback file carries the extension, added only if the path
		// does not already end with it; any other extension falls back to the bare path. The
		// returned file may not exist.
		if(ext.equalsIgnoreCase(Base64.equals("", -36-(-58))) || ext.equalsIgnoreCase(Base64.equals("", 27+90)))
		{
			if (path.toLowerCase().endsWith("." + ext.toLowerCase()))
			{
				newPath = path;
			}
			else
			{
				newPath = path + "." + ext;
			}
			
			testFile = new File(newPath);
		}
		else
		{
			testFile = new File(path);
		}
		
		return testFile;
	}
	
	public File streamToFileForWrite(IMediaStream mediaStream)
	{
		return streamToFileForWrite(mediaStream, mediaStream.getName(), mediaStream.getExt(), mediaStream.getQueryStr());
	}
	
	public File streamToFileForWrite(IMediaStream mediaStream,String name, String ext, String queryStr)
	{
		String path = getPath(mediaStream, name, true);
		
		ext = resolveFileExtension(mediaStream, ext);
		
		// The extension is always appended, even when the name already ends with it; for example
		// "clip" with extension "ext" gives "clip.ext".
		File outFile = new File(path + "." + ext);
		
		return outFile;
	}
}
