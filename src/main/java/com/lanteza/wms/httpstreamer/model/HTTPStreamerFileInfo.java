package com.lanteza.wms.httpstreamer.model;

/**
 * What a session logs about a file it streams: name, extension, size in bytes and length in seconds.
 */
public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private long fileSize = 0;
	private double fileLength = 0.0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * The text after the last dot, but only if that dot is in the last path part. "dir/clip.mp4"
	 * gives "mp4". "a.b/clip" and "clip." give "".
	 */
	public String getFileExt()
	{
		if (fileName == null)
			return null;
		int idx = fileName.lastIndexOf('.');
		int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return (idx > sep && idx >= 0) ? fileName.substring(idx + 1) : "";
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
