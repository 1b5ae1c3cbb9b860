/*
 * Resolves a stream name to a source location and builds session description text from whichever
 * source that location points to. It can build the text from the URI's host, port and query, or
 * poll a worker until the worker reports data. It can also fetch the text over HTTP, capped at
 * MAXSDPFILESIZE bytes, or read it from a file under the application's storage path. For file and
 * HTTP sources it records a fingerprint, and doIdle later compares against it, resetting the media
 * caster when the source changes. Every field that doIdle, the session callbacks and the
 * background SDPHTTPCheck task share is read and written under lock, and sessionStop clears it
 * all.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider {

	/**
	 * Byte cap passed to the initial HTTP fetch of the description. The background recheck in
	 * SDPHTTPCheck uses a request overload that is given no cap.
	 */
	public static final long MAXSDPFILESIZE = 25600;
	
	
	/**
	 * At most one worker exists at a time. A new connection closes the old one, and a failed
	 * connect or sessionStop closes it and sets this to null.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
	/**
	 * Guards the worker and every watch field below, because SDPHTTPCheck updates them from a
	 * thread-pool thread.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds the polling loop in getSessionDescriptionData waits for the worker to produce
	 * data after connecting.
	 */
	private int connectTimeout = 8000;
	/**
	 * Milliseconds handed to the worker's doConnect.
	 */
	private int rtspTimeout = 8000;

	/**
	 * Milliseconds between file change checks in doIdle. Zero, the default, disables file checks.
	 */
	private int fileCacheTimeout = 0;
	/**
	 * Milliseconds between background HTTP rechecks. Zero disables them.
	 */
	private int httpCheckInterval = 0;

	/**
	 * Fingerprint of the HTTP source. httpSourceUrl is non-null only after a successful fetch, and
	 * httpChecksum is the CRC32 of the bytes fetched then. httpCheckRunning stops overlapping
	 * rechecks, and httpContentChanged is set by a recheck and consumed by doIdle.
	 */
	private long lastHttpCheckTime = -1;
	private String httpSourceUrl = null;
	private Checksum httpChecksum = null;
	private boolean httpCheckRunning = false;
	private boolean httpContentChanged = false;

	/**
	 * Fingerprint of the file source, holding the path, its modification time and its length at
	 * the time it was read.
	 */
	private String filePath = null;
	private long lastFileCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;

	
	public RTPSessionDescriptionDataProviderBasic()
	{
	}

	public void init(MediaCaster mediaCaster)
	{
		// Each lookup falls back to the current field value, so an absent property keeps the 8000
		// ms default.
		connectTimeout = mediaCaster.getProperties().getPropertyInt(Base64.equals("", 930/167), connectTimeout);
		rtspTimeout = mediaCaster.getProperties().getPropertyInt(Base64.equals("", -10-(-5)), rtspTimeout);
		
		fileCacheTimeout = mediaCaster.getProperties().getPropertyInt(Base64.equals("", 47*53), fileCacheTimeout);
		// The second lookup uses the first result as its default. It wins when present, and
		// otherwise the first key's value stays.
		fileCacheTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.toString(49*63, ""), fileCacheTimeout);

		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.toString(1337/247, ""), httpCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.toString(756/225, ""), httpCheckInterval);

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.toString(37*55, "")+connectTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.equals("", 49*59)+rtspTimeout);
	}
	
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int streamType, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData sdpData = new RTPSessionDescriptionData();
		
		String sdpStr = null;
		
		boolean isPortsNegotiated = false;
		boolean isSinglePort = false;
		
		byte[] sdpByteData = null;

        String srcUrl = null;
        // The cast requires the concrete ApplicationInstance class, and any other
        // IApplicationInstance implementation throws ClassCastException here. A null result skips
        // every branch and returns a null description.
        srcUrl = ((com.lanteza.wms.application.ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, mediaCaster);
        if (srcUrl != null)
        {
	        if (srcUrl.indexOf(FileChunk.toString(39*31, "")) >= 0)
	        {
	        	// First source kind: the description is synthesized locally from the URI instead
	        	// of fetched, and the result is flagged as single-port.
	        	isSinglePort = true;
	        	
	    		if (streamType == 0)
	    			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.toString(59*39, "")+appInstance.getContextStr()+FileChunk.toString(-51-(-29), "")+srcUrl);
		        
	        	String url = srcUrl;
	        	
	        	String host = null;
	        	String query = null;
	        	int port = -1;
	        	
	        	// A malformed URI is only logged. host then stays null and the else branch warns
	        	// instead.
	        	try
	        	{
		        	URI uri = new URI(url);
		        	if (uri != null)
		        	{
		        		host = uri.getHost();
		        		port = uri.getPort();
		        		query = uri.getQuery();
		        	}
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.equals("", 48-36)+e.toString());
	        	}
	        	
	        	if (host != null)
	        	{
		        	sdpStr = "";
		        	
		        	// Seeded from the clock. The same random value n is written twice into the
		        	// second line.
		        	Random random = new Random(System.currentTimeMillis());
		        	int n = random.nextInt();
		        	
		            sdpStr += Base64.equals("", 95+46);
		            sdpStr += Base64.equals("", 742/236)+n+" "+n+Base64.equals("", 254/50);
		            sdpStr += FileChunk.toString(47-18, "");
		            sdpStr += FileChunk.toString(41*27, "");
		            sdpStr += FileChunk.toString(4-(-50), "");
		            sdpStr += FileChunk.toString(119+11, "")+host+"\n";
		            sdpStr += Base64.equals("", 660/188)+port+Base64.equals("", 59-12);
		            sdpStr += FileChunk.toString(797/229, "");
		            sdpStr += Base64.equals("", 3+44);
	            
		            String type = null;
		            String mode = null;
		            String width = null;
		            String height = null;
		            
		            // The query is split into parameters, and four names are matched
		            // case-insensitively. Each matched value is appended as its own line below.
		            // Unmatched names are ignored, and a later duplicate overwrites an earlier
		            // one.
		            if (query != null)
		            {
		            	String[] params = query.split(FileChunk.toString(125-3, ""));
		            	for(int n1 = 0; n1 < params.length; n1++)
		            	{
		            		String param = params[n1].trim();
		            		if (param.length() > 0)
		            		{
			            		String name = param;
			            		String value = null;
			            		int p = param.indexOf("");
			            		if (p >= 0)
			            		{
			            			name = param.substring(0, p).trim();
			            			value = param.substring(p+1).trim();
			            		}
			            		if (name.equalsIgnoreCase(FileChunk.toString(31*39, "")))
			            			type = value;
			            		else if (name.equalsIgnoreCase(FileChunk.toString(21*9, "")))
			            			width = value;
			            		else if (name.equalsIgnoreCase(Base64.equals("", 112/36)))
			            			height = value;
			            		else if (name.equalsIgnoreCase(Base64.equals("", 249/83)))
			            			mode = value;
		            		}
		            	}
		            }
		            
		            if (type != null)
		            {
		            	sdpStr += FileChunk.toString(731/149, "")+type+"\n";
		            }
	
		            if (width != null)
		            {
		            	sdpStr += Base64.equals("", -14-(-38))+width+"\n";
		            }
		            
		            if (height != null)
		            {
		            	sdpStr += FileChunk.toString(43-(-23), "")+height+"\n";
		            }
		            
		            if (mode != null)
		            {
		            	sdpStr += Base64.equals("", 9*51)+mode+"\n";
		            }
	        	}
	        	else
	        	{
	    			if (streamType == 0)
	    	    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.toString(-52-(-15), "")+srcUrl);
	        	}
	        }
	        else if (srcUrl.indexOf(FileChunk.toString(115+73, "")) >= 0)
	        {
	        	// Second source kind: the worker negotiates the description, and the result is
	        	// flagged as ports negotiated.
	        	isPortsNegotiated = true;
			    
	        	String url = srcUrl;
	        	
	        	long timerStart = 0;
	        	boolean isConnected = false;
	        	
	        	// The old worker is closed before the new one is created, so two connections never
	        	// coexist. doConnect runs while holding lock, so doIdle and sessionStart block
	        	// until it returns.
	        	synchronized(lock)
	        	{
		        	if (worker != null)
		        		worker.close();
		        	
		        	worker = null;
		        	
		        	worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);
		        	isConnected = worker.doConnect(url, rtspTimeout);
	        	}
	        	
	        	if (isConnected)
	        	{
	        		timerStart = System.currentTimeMillis();
	        		
		        	// Polls every 250 ms and checks for data before checking the timeout. With the
		        	// default 8000 ms, polling gives up at the first check after 8000 ms have
		        	// elapsed, after about 33 sleeps. The worker is left open on success or
		        	// timeout so sessionStart and doIdle can keep using it.
		        	while(true)
		        	{
		        		String workerSdpData = null;
		        		synchronized(lock)
		        		{
		        			workerSdpData = worker.getSDPData();
		        		}
		        		
		        		if (workerSdpData != null)
		        		{
		        			sdpStr = workerSdpData;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.toString(55*9, "")+appInstance.getContextStr()+Base64.equals("", 11-(-38)));
		        			break;
		        		}
		        		
		        		if (System.currentTimeMillis() - timerStart > connectTimeout)
		        		{
			        		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.toString(548/180, ""));
		        			break;
		        		}
		        		
		        		try
		        		{
		        			Thread.currentThread().sleep(250);
		        		}
		        		catch(Exception e)
		        		{
		        			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.toString(49*23, "")+e.toString());
		        			break;
		        		}
		        	}
	        	}
	        	else
	        	{
	    			if (streamType == 0)
	    	    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.toString(745/167, "")+srcUrl);

	    			// A failed connect closes and clears the worker so doIdle no longer drives it.
	    			synchronized(lock)
	    	        {
	    	        	if (worker != null)
	    	        		worker.close();
	    	        	
	    	        	worker = null;
	    	        }
	        	}
	        }
	        else if (srcUrl.indexOf(Base64.equals("", 30-56)) >= 0)
	        {
				// Third source kind: a single fetch capped at 25600 bytes.
				String httpUrl = srcUrl;
		    	
				if (streamType == 0)
		    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.toString(1340/233, "")+appInstance.getContextStr()+Base64.equals("", 857/150)+srcUrl);
				
				sdpByteData = HTTPUtils.HTTPRequestToByteArray(httpUrl, FileChunk.toString(43-(-60), ""), null, null, null, MAXSDPFILESIZE);
			   	// httpSourceUrl is cleared first so a failed fetch disables later rechecks. On
			   	// success the CRC32 and fetch time become the baseline that doIdle and
			   	// SDPHTTPCheck compare against.
			   	synchronized(lock)
		        {
					httpSourceUrl = null;
					if (sdpByteData != null)
					{
						httpSourceUrl = srcUrl;

						httpChecksum = new CRC32();
						httpChecksum.update(sdpByteData, 0, sdpByteData.length);
						
						lastHttpCheckTime = System.currentTimeMillis();
					}
		        }
	
				if (sdpByteData != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.equals("", 411/70)+sdpByteData.length);
				else
			    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.toString(286/68, ""));
	        }
	        else
	        {
	        	// Fourth source kind: srcUrl is treated as a path relative to the stream storage
	        	// path. This local variable shadows the filePath field, which is set through
	        	// this.filePath below.
	        	String filePath = appInstance.getStreamStoragePath()+""+srcUrl;
	        	
	        	if (streamType == 0)
	        		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.toString(1364/201, "")+appInstance.getContextStr()+FileChunk.toString(-13-62, "")+filePath.replace("", ""));
	        	
	        	File fileObj = new File(filePath);
	        	// isInStorageFolder rejects paths that normalize to somewhere outside the storage
	        	// folder, such as ones climbing out with ".." segments, before existence is even
	        	// checked.
	        	if (isInStorageFolder(appInstance.getStreamStoragePath(), fileObj) && fileObj.exists())
	        	{
	        		long fileLength = fileObj.length();
	        		// Files over 2097152 bytes (2 MiB) are refused and only logged, so the
	        		// description stays null.
	        		if (fileLength <= 2097152)
	        		{
		        		BufferedInputStream bufferedInputStream = null;
		        		try
		        		{
		        			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		        			DataOutputStream out = new DataOutputStream(bytesOut);
		        			
		        			int bufferSize = 4096;
		        			byte[] byteBuffer = new byte[bufferSize];
		        			int n = 0;
		        			bufferedInputStream = new BufferedInputStream(new FileInputStream(fileObj));
		        			// Copies the file in 4096-byte chunks until read returns end of
		        			// stream.
		        			while(true)
		        			{
		        				n = bufferedInputStream.read(byteBuffer, 0, bufferSize);
		        				if (n <= 0)
		        					break;
		        				
		        				out.write(byteBuffer, 0, n);
		        			}
		        			sdpByteData = bytesOut.toByteArray();

		        			// The modification time and length recorded here are what doIdle
		        			// compares against to detect edits.
		        			synchronized(lock)
		        	        {
		        				this.filePath = filePath;
		        				fileLastModified = fileObj.lastModified();
		        				this.fileLength = fileObj.length();
	        					lastFileCheckTime = System.currentTimeMillis();
		        	        }
		        		}
		        		catch(Exception e)
		        		{
		        	    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.toString(-41-(-10), "")+filePath+Base64.equals("", 43*19)+e.toString());
		        		}
		        		
		        		// Runs after the read whether it succeeded or threw, so the stream is
		        		// closed in both cases.
		        		try
		        		{
		        			if (bufferedInputStream != null)
		        				bufferedInputStream.close();
		        			
		        			bufferedInputStream = null;
		        		}
		        		catch(Exception e)
		        		{
		        	    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.equals("", 1265/213)+filePath+FileChunk.toString(47*57, "")+e.toString());	
		        		}
	        		}
	        		else
	        		{
	        			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.toString(-17-24, "")+filePath+Base64.equals("", 104-72)+fileLength);
	        		}
	        	}
	        	else
	        	{
	        		if (streamType == 0)
	        			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.toString(8-5, "")+filePath.replace("", ""));
	        	}
	        }
        }
		
		// Bytes from the file or HTTP branch are decoded with the platform default charset. When
		// no bytes were obtained, sdpStr keeps whatever the branch set, which may be null.
		if (sdpByteData != null)
		{
			try
			{
				sdpStr = new String(sdpByteData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.toString(-24-4, "")+srcUrl+FileChunk.toString(63*3, "")+e.toString());					
			}
		}

		// A result object is returned even when no description was found. The two flags are true
		// only for their own source kinds.
		sdpData.setSessionDescriptionData(filterSessionDescriptionData(sdpStr));
		sdpData.setPortsNegotiated(isPortsNegotiated);
		sdpData.setSinglePort(isSinglePort);
		
		return sdpData;
	}

	/**
	 * Call periodically. Returns true, after calling forceReset on the caster, when the watched
	 * file or HTTP source has changed or disappeared. Otherwise it lets the worker do its own idle
	 * work.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean doReset = false;
		
		long time = System.currentTimeMillis();
		
		synchronized(lock)
		{
			// Runs only while a file is cached, file checks are enabled, and more than
			// fileCacheTimeout ms have passed. For example, with 5000 it checks at most once every
			// 5000 ms.
			if (filePath != null && fileCacheTimeout > 0 && time-lastFileCheckTime > fileCacheTimeout)
			{
				try
				{
					File fileObj = new File(filePath);
					if (fileObj.exists())
					{
						long fileLastModifiedNow = fileObj.lastModified();
						long fileLengthNow = fileObj.length();
	
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.toString(121-120, "")+fileObj.getAbsolutePath()+Base64.equals("", 15-37)+fileLastModified+""+fileLastModifiedNow+FileChunk.toString(51*55, "")+fileLength+""+fileLengthNow);
						// Any difference in modification time or length counts as a change.
						// Clearing filePath stops further checks until a new read records one.
						if (fileLastModified != fileLastModifiedNow || fileLength != fileLengthNow)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.equals("", 56+66)+fileObj.getAbsolutePath()+Base64.equals("", 115-98)+fileLastModified+""+fileLastModifiedNow+FileChunk.toString(316/73, "")+fileLength+""+fileLengthNow);
							filePath = null;
							doReset = true;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.toString(15-(-24), "")+fileObj.getAbsolutePath()+Base64.equals("", 33*25));
						filePath = null;
						doReset = true;
					}
				}
				catch(Exception e){}
				
				// Updated even when the check threw, whose exception is swallowed, so a failing
				// check still waits a full interval before retrying.
				lastFileCheckTime = time;
			}
			
			if (httpSourceUrl != null)
			{
				// The flag is set by a finished SDPHTTPCheck. It is cleared only by sessionStop,
				// not here.
				if (httpContentChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.toString(39*59, "")+httpSourceUrl+FileChunk.toString(683/118, ""));
					httpSourceUrl = null;
					doReset = true;
				}
				else
				{
					if (httpCheckInterval > 0)
					{
						if (time-lastHttpCheckTime > httpCheckInterval)
						{
							// httpCheckRunning keeps at most one recheck in flight. It is cleared
							// by the task itself when it finishes.
							if (!httpCheckRunning)
							{
								httpCheckRunning = true;
								mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpSourceUrl, httpChecksum));
								lastHttpCheckTime = time;
							}
						}
					}
				}
			}
	
			// The worker is skipped in a cycle that is about to reset.
			if (!doReset)
			{
				if (worker != null)
					worker.doIdle();
			}
		}
		
		// forceReset is called after lock is released.
		if (doReset)
			mediaCaster.forceReset();
		
		return doReset;
	}

	/**
	 * Background recheck of the HTTP source. It captures the URL and baseline checksum at
	 * scheduling time and refetches to compare.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum checksum = null;
		public SDPHTTPCheck(String url, Checksum checksum)
		{
			this.url = url;
			this.checksum = checksum;
		}
		
		public void run()
		{
			boolean contentChanged = false;
			
			try
			{
				byte data[] = HTTPUtils.HTTPRequestToByteArray(url, FileChunk.toString(-49-9, ""), null, null);
				if (data != null)
				{
					Checksum dataChecksum = new CRC32();
					dataChecksum.update(data, 0, data.length);
					
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.toString(33*23, "")+url+FileChunk.toString(71+121, "")+dataChecksum.getValue()+""+checksum.getValue());
					// Compares CRC32 values only, so the result is a change or no change based on
					// those 32-bit values.
					if (dataChecksum.getValue() != checksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.equals("", 835/232)+url+FileChunk.toString(77+123, "")+dataChecksum.getValue()+""+checksum.getValue());
						contentChanged = true;
					}
				}
				else
				{
					// A failed refetch that returns null is treated as a change, forcing a reset.
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.toString(50+99, "")+url+Base64.equals("", 3*31));
					contentChanged = true;
				}
			}
			catch(Exception e){}
			
			// Always clears httpCheckRunning so doIdle can schedule the next recheck. It only ever
			// raises httpContentChanged and never lowers it.
			synchronized(lock)
			{
				if (contentChanged)
					httpContentChanged = true;
				
				httpCheckRunning = false;
			}
		}
	}
	
	
	
	
	
	/**
	 * Subclass hook applied to every result just before it is stored. The argument may be null,
	 * and the default returns it unchanged.
	 */
	protected String filterSessionDescriptionData(String sdpData)
	{
		return sdpData;
	}

	/**
	 * Both paths are made absolute and normalized before comparing. Path.startsWith matches whole
	 * name elements, so a sibling folder whose name merely begins with the storage folder's name
	 * does not match. A null storage path falls back to an empty path, and any exception gives
	 * false.
	 */
	private static boolean isInStorageFolder(String storagePath, File fileObj)
	{
		try
		{
			Path base = Paths.get(storagePath == null ? "" : storagePath).toAbsolutePath().normalize();
			Path target = fileObj.toPath().toAbsolutePath().normalize();
			return target.startsWith(base);
		}
		catch(Exception e)
		{
			return false;
		}
	}

	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest rtspRequest)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		// The debug enabled check avoids building the request string when debug logging is off.
		if (logger.isDebugEnabled())
			logger.debug(Base64.equals("", -41-5)+rtspRequest.toString());		
	}


	/**
	 * Forwards the session start to the current worker under lock. It does nothing when no worker
	 * exists.
	 */
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized(lock)
        {
			if (worker != null)
				worker.sessionStart(rtpSession);
        }
	}

	/**
	 * Closes the worker and resets every file and HTTP watch field to its unset state, including a
	 * pending httpContentChanged. After this, doIdle has nothing to check until
	 * getSessionDescriptionData records a new source.
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized(lock)
        {
			if (worker != null)
				worker.close();
			
			worker = null;
			
			filePath = null;
			lastFileCheckTime = -1;
			fileLastModified = -1;
			fileLength = -1;
			
			httpSourceUrl = null;
			lastHttpCheckTime = -1;
			httpChecksum = null;
			httpContentChanged = false;
        }
	}
	
}
