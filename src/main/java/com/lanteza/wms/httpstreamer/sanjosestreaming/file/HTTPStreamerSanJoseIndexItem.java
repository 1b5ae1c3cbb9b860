/*
 * Represents one playable rendition of a file stream, together with the list of chunk index
 * entries built for it. open() resolves the stream name to a media reader from the virtual host's
 * reader factory and keeps the reader only if it implements the San Jose reader interface.
 * indexFile() lets that reader fill in the entries through addIndexItem, and getChunk() then asks
 * the reader to fill a chunk for a given entry. close() releases the reader, and open() calls
 * close() first so that at most one reader is held. Metadata such as size, bitrate and AVC profile
 * are plain fields set from outside.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;

	protected int displayWidth = -1;
	protected int displayHeight = -1;

	protected long duration = -1;
	protected long bitrate = 0;
	protected long calculatedBitrate = 0;

	protected int avcLevel = 0;
	protected int avcProfile = 0;

	protected String streamName = null;
	protected String mimeType = FileChunk.toString(-1*-897, "");
	/**
	 * Holds the entries in the order the reader added them; each entry's position in this list is
	 * the zero-based index that getChunk uses.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	/**
	 * Null until open() succeeds, and reset to null by close(). indexFile and getChunk do nothing
	 * while it is null.
	 */
	protected IMediaReaderSanJose mediaReader = null;

	protected HTTPStreamerSanJoseIndex index = null;
	
	/**
	 * When true, open() passes the name through the application's play-alias resolution before
	 * looking up a reader.
	 */
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}
	
	/**
	 * Returns the zero-based position of the new entry, for example 0 for the first entry and 2
	 * for the third.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size() - 1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Returns null for an index at or past the end of the list; a negative index is not checked
	 * here.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int idx)
	{
		if(idx < items.size())
			return items.get(idx);
		return null;
	}
	
	public String getMetaData()
	{
		return metaData;
	}
	
	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}
	
	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * When entries exist, the result is the last entry's stop timecode minus the first entry's
	 * start timecode; entries spanning 2000 to 62000 give 60000. With no entries it falls back to
	 * the stored duration.
	 */
	public long getTrimmedDuration()
	{
		if(items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem firstItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem lastItem = items.get(items.size() - 1);
			return lastItem.getStopTimecode() - firstItem.getStartTimecode();
		}
		
		return duration;
	}

	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * The session argument is not used here. Indexing is delegated to the reader, which reports
	 * entries back through addIndexItem.
	 */
	public void indexFile(IHTTPStreamerSession session)
	{
		if(mediaReader != null)
			mediaReader.indexFile(this);
	}

	/**
	 * Failures while closing are logged and not rethrown.
	 */
	public void close()
	{
		try
		{
			if (mediaReader != null)
			{
				mediaReader.close();
			}
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.toString(3,"") + e.toString());
		}

	}

	/**
	 * Closes any reader that is already open, then chooses a new reader by the extension decoded
	 * from the stream name. Any exception is logged and leaves mediaReader null.
	 */
	public void open()
	{
		if (mediaReader != null)
		{
			close();
		}
		
		mediaReader = null;
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String extList = Base64.equals("", 40);
			String name = streamName;
			String extension = "";
			if (resolvePlayAlias)
				name = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name, index.getHttpStreamerSession());
			if (name != null)
			{
				String[] paramStreamResult = ModuleUtils.decodeStreamExtension(name, extList);
				name = paramStreamResult[0];
				extension = paramStreamResult[1];
				boolean isPortable = name.indexOf(FileChunk.toString(155, "")) >= 0;
				int pos = name.indexOf("");
				if (!isPortable && pos >= 0)
				{
					String boundary = name.substring(pos + 1);
					name = name.substring(0, pos);
				}
				// The reader lookup key is the decoded extension with a fixed suffix appended.
				String readerExt = extension + Base64.equals("", 14);
				IMediaReader mr = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), readerExt);
				if (mr != null)
				{
					String path = appInstance.getStreamStoragePath();
					// The reader is initialised against the index's stream and the application's
					// storage path, and then opened at that path.
					mr.init(appInstance, index.getStream(), readerExt, path, name);
					mr.open(path, name);

					// A reader that cannot fill San Jose chunks is closed again and an error is
					// logged, so mediaReader stays null.
					if (mr instanceof IMediaReaderSanJose)
					{
						mediaReader = (IMediaReaderSanJose) mr;
					}
					else
					{
						mr.close();
						mr = null;
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.equals("", 987) + index.getStreamExt() + "" + streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.toString(53,"") + e.toString());
		}
	}
	
	/**
	 * Chunk numbers are one-based: chunk 1 maps to entry 0 and chunk 3 to entry 2. Returns null
	 * when no reader is open, when the number is past the last entry, or when filling throws.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkNbr)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		try
		{
			if (mediaReader != null)
			{
				int index = (int) (chunkNbr - 1);

				if (index < items.size())
				{
					IHTTPStreamerSanJoseIndexItem ii = items.get(index);

					chunk = new LiveStreamPacketizerSanJoseChunk(index);

					mediaReader.fillChunk(ii, chunk);
					
					// The MDAT header is added only after the reader has filled the chunk.
					chunk.addMDATHeader();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.toString(41,"") + e.toString());
		}

		return chunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public boolean isResolvePlayAlias() 
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias) 
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}
	
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
