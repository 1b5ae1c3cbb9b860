/*
 * Declares what a virtual host offers to the rest of the server: a lifecycle (init with a home
 * path, shutdown, shutting-down and suspended states), lookup and control of clients, applications
 * and application instances, int tuning values for pools, timeouts and idle checks, and access to
 * the host's lists of media readers, writers, casters, HTTP streamers, packetizers, transcoders
 * and recorders. It also holds numeric ids shared across the server for license counters,
 * connection counter types, codecs, file formats and message content types. Because it is an
 * interface, the behaviour behind each method is set by the implementing class.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost
{
	public final static String VHOST_DEFAULT = "_defaultVHost_";
	
	/**
	 * License counter ids run without gaps from 0 to 13, so LICENSECOUNTER_TOTAL, 14, equals their
	 * count and fits as the length of an array indexed by them. A new counter would take 14, and
	 * the total would then have to rise to 15.
	 */
	public final static int LICENSECOUNTER_PUBLISHER = 0;
	public final static int LICENSECOUNTER_TRANSCODE_DECODE = 1;
	public final static int LICENSECOUNTER_TRANSCODE_ENCODE = 2;
	public final static int LICENSECOUNTER_NDVR = 3;
	public final static int LICENSECOUNTER_DRM_EZDRM_LIVE = 4;
	public final static int LICENSECOUNTER_DRM_EZDRM_VOD = 5;
	public final static int LICENSECOUNTER_DRM_VERIMATRIX_LIVE = 6;
	public final static int LICENSECOUNTER_DRM_VERIMATRIX_VOD = 7;
	public final static int LICENSECOUNTER_PUBLISHERTRANSCODER = 8;
	public final static int LICENSECOUNTER_DRM_BUYDRM_LIVE = 9;
	public final static int LICENSECOUNTER_DRM_BUYDRM_VOD = 10;
	public final static int LICENSECOUNTER_TRANSCODE_DECODEPOLLING = 11;
	public final static int LICENSECOUNTER_TRANSCODE_ENCODEPOLLING = 12;
	public final static int LICENSECOUNTER_TRANSCODE_STREAMNAMES = 13;
	public final static int LICENSECOUNTER_TOTAL = 14;
	
	/**
	 * Counter type ids run from 0 to 6 with no gaps, so COUNTER_TOTAL, 7, is their count and can
	 * size an array indexed by these ids.
	 */
	public final static int COUNTER_RTMP = 0;
	public final static int COUNTER_RTP = 1;
	public final static int COUNTER_HTTPCUPERTINO = 2;
	public final static int COUNTER_HTTPSMOOTH = 3;
	public final static int COUNTER_HTTPSANJOSE = 4;
	public final static int COUNTER_HTTPWEBM = 5;
	public final static int COUNTER_HTTPDVRCHUNKS = 6;
	public final static int COUNTER_TOTAL = 7;

	/**
	 * Video codec ids use -1 for unknown and leave 0 and 1 unassigned. The values from 2 to 11 are
	 * all distinct.
	 */
	public final static int CODEC_VIDEO_UNKNOWN = -1;
	public final static int CODEC_VIDEO_SPARK = 2;
	public final static int CODEC_VIDEO_SCREEN = 3;
	public final static int CODEC_VIDEO_VP6 = 4;
	public final static int CODEC_VIDEO_VP6A = 5;
	public final static int CODEC_VIDEO_SCREEN2 = 6;
	public final static int CODEC_VIDEO_H264 = 7;
	public final static int CODEC_VIDEO_VP8 = 8;
	public final static int CODEC_VIDEO_H263 = 9;
	public final static int CODEC_VIDEO_MPEG4 = 10;
	public final static int CODEC_VIDEO_MPEG2 = 11;
	
	/**
	 * Audio codec ids use -1 for unknown. RESERVED and VORBIS share the value 9, so a test against
	 * either name also matches the other. Ids 12 to 14 are unassigned, and MP3_8 jumps to 15.
	 */
	public final static int CODEC_AUDIO_UNKNOWN = -1;
	public final static int CODEC_AUDIO_PCM_BE = 0;
	public final static int CODEC_AUDIO_PCM_SWF = 1;
	public final static int CODEC_AUDIO_MP3 = 2;
	public final static int CODEC_AUDIO_PCM_LE = 3;
	public final static int CODEC_AUDIO_NELLYMOSER_16MONO = 4;
	public final static int CODEC_AUDIO_NELLYMOSER_8MONO = 5;
	public final static int CODEC_AUDIO_NELLYMOSER = 6;
	public final static int CODEC_AUDIO_G711_ALAW = 7;
	public final static int CODEC_AUDIO_G711_MULAW = 8;
	public final static int CODEC_AUDIO_RESERVED = 9;
	public final static int CODEC_AUDIO_VORBIS = 9;
	public final static int CODEC_AUDIO_AAC = 10;
	public final static int CODEC_AUDIO_SPEEX = 11;
	public final static int CODEC_AUDIO_MP3_8 = 15;
	
	/**
	 * Stream and file format ids follow the same rule as the codec ids, with -1 meaning unknown.
	 */
	public final static int CODEC_STREAM_UNKNOWN = -1;
	public final static int CODEC_STREAM_MP2T = 0;
	
	public final static int FILEFORMAT_UNKNOWN = -1;
	public final static int FILEFORMAT_FLV = 1;
	public final static int FILEFORMAT_MP4 = 2;

	/**
	 * Content type ids are bytes. DATA0, SHAREDOBJECTS0 and FUNCTION0 are aliases for 18, 19 and
	 * 20, while the 3-suffixed forms carry their own values, 15, 16 and 17. PLAYCALLBACK uses 127,
	 * the largest positive byte. The name CONTENTTYPE_UKNOWN is spelled as it stands.
	 */
	public final static byte CONTENTTYPE_UKNOWN = 0;
	public final static byte CONTENTTYPE_SETCHUNKSIZE = 1;
	public final static byte CONTENTTYPE_WATCHDOG = 3;
	public final static byte CONTENTTYPE_BUFFERSIZE = 4;
	public final static byte CONTENTTYPE_ACKBANDWIDTH = 5;
	public final static byte CONTENTTYPE_SETBANDWIDTH = 6;
	public final static byte CONTENTTYPE_AUDIO = 8;
	public final static byte CONTENTTYPE_VIDEO = 9;
	public final static byte CONTENTTYPE_DATA = (byte) 18;
	public final static byte CONTENTTYPE_DATA0 = CONTENTTYPE_DATA;
	public final static byte CONTENTTYPE_DATA3 = (byte)15;
	public final static byte CONTENTTYPE_SHAREDOBJECTS =  (byte)19;
	public final static byte CONTENTTYPE_SHAREDOBJECTS0 = CONTENTTYPE_SHAREDOBJECTS;
	public final static byte CONTENTTYPE_SHAREDOBJECTS3 =  (byte)16;
	public final static byte CONTENTTYPE_FUNCTION = (byte) 20;
	public final static byte CONTENTTYPE_FUNCTION0 = CONTENTTYPE_FUNCTION;
	public final static byte CONTENTTYPE_MEDIACHUNK =  (byte)22;
	public final static byte CONTENTTYPE_FUNCTION3 = (byte)17;
	public final static byte CONTENTTYPE_PLAYCALLBACK = 127;

	public final static String ACCEPTORS_ACCEPTOR = "acceptor";
	public final static String ACCEPTORS_HANDLERADAPTER = "handlerAdapter";

	public void init(String vhostHome);
	public void shutdown();
	
	public StreamList getStreamTypes();

	public String getProperty(String propName);
	
	/**
	 * Most int settings in this interface come as get and set pairs, some declared apart, as here
	 * with setClientTimeout further down. getClientCount and getConnectionLimit have no setter
	 * here.
	 */
	public int getClientTimeout();
	public int getNextNetConnectionId();
	public IClient getClient(int nClientId);
	public IClient getClient(int nClientId, boolean addNewClient);
	public void removeClient(int nClientId);
	public void killClient(int nClientId);
	public void killRTSPSession(String sessionID);
	public IApplication getApplication(String name);
	public boolean isApplicationLoaded(String name);
    public String getHomePath();

	public WMSProperties getProperties();
	
	/**
	 * Each of the three pool sizes has its own getter and setter. The pools themselves are reached
	 * through the ThreadPool getters below.
	 */
	public int getCoreTransportPoolSize();
    public void setCoreTransportPoolSize(int coreTransportPoolSize);
	
	public int getCoreHandlerPoolSize();
    public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
	
	public int getFileIOPoolSize();
    public void setFileIOPoolSize(int fileIOPoolSize);
	
	public void setClientTimeout(int clientTimeout);
	public HostPortList getHostPortsList();

    @NoMBean
	public ThreadPool getThreadPool();
	
    @NoMBean
	public ThreadPool getTransportThreadPool();

    @NoMBean
	public ThreadPool getHandlerThreadPool();
    
	public String getName();
    
    public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort);
	public int getClientCount();
	
	public int getNetConnectionProcessorCount();
	public void setNetConnectionProcessorCount(int netConnectionProcessorCount);
	
	/**
	 * Listeners for application, acceptor and idle worker events are each registered and dropped
	 * through a matching add and remove pair.
	 */
	public void addApplicationListener(IApplicationNotify listener);
	public void removeApplicationListener(IApplicationNotify listener);

	public void addAcceptorListener(IAcceptorNotify listener);
	public void removeAcceptorListener(IAcceptorNotify listener);

	public IOScheduler getIOScheduler();
    
    /**
     * IO performance and connection counters each have a no-argument form and a form taking an int
     * type. The typed connection counter returns the ConnectionCounterSimple type rather than
     * ConnectionCounter.
     */
    public IOPerformanceCounter getIoPerformanceCounter();
    public IOPerformanceCounter getIoPerformanceCounter(int type);
    public ConnectionCounter getConnectionCounter();
    public ConnectionCounterSimple getConnectionCounter(int type);
    
	/**
	 * Start date and running time come back as strings, while getTimeRunningSeconds gives the
	 * running time as a double.
	 */
	public String getDateStarted();
	public String getTimeRunning();
    public double getTimeRunningSeconds();
    public int getConnectionLimit();
	
	public MediaReaderList getMediaReaders();
	public MediaWriterList getMediaWriters();
	public Map getMp3TagMap();
	public void updateLoggingDuration();
    public int getApplicationTimeout();
    public void setApplicationTimeout(int applicationTimeout);
    public int getPingTimeout();
    public void setPingTimeout(int pingTimeout);
    public int getValidationFrequency();
    public void setValidationFrequency(int validationFrequency);
    public int getMaximumPendingWriteBytes();
    public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);
    public int getMaximumPendingReadBytes();
    public void setMaximumPendingReadBytes(int maximumPendingReadBytes);
    public int getMaximumSetBufferTime();
    public void setMaximumSetBufferTime(int maximumSetBufferTime);

    /**
     * The application lock is the backport WMSReadWriteLock type, not a java.util.concurrent lock.
     */
    public WMSReadWriteLock getApplicationLock();
    
    public int getClientIdleFrequency();
    public void setClientIdleFrequency(int clientIdleFrequency);
    public int getRTPIdleFrequency();
    public void setRTPIdleFrequency(int rtpIdleFrequency);
    public int getNetConnectionIdleFrequency();
    public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency);
    public int getIdleCheckFrequency();
    public void setIdleCheckFrequency(int idleCheckFrequency);
    public int getIdleWorkerCount();
    public void setIdleWorkerCount(int idleWorkerCount);
    public int getKeepAliveTimeout();
    public void setKeepAliveTimeout(int keepAliveTimeout);
	public void addIdleWorkerListener(IIdleWorkerNotify idleWorkerNotify);
	public void removeIdleWorkerListener(IIdleWorkerNotify idleWorkerNotify);

    public HostPortConfig getNetConnectionHostPortConfig();
    public MediaCasterSettings getMediaCasterSettings();
    public MediaCasterList getMediaCasterList();

    public List getApplicationNames();
	public List getApplicationFolderNames();
    public boolean applicationExists(String applicationName);
    public RTPContext getRTPContext();
    public HTTPStreamerContext getHTTPStreamerContext();
    public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();
    public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();
    public AuthenticationList getAuthenticationList();

    public int getIdleMinimumWaitTime();
	public void setIdleMinimumWaitTime(int idleMinimumWaitTime);
	
	public IdleWorkersUtil getIdleWorkers();
	
	/**
	 * The shutting-down flag has its own setter and is separate from calling shutdown().
	 */
	public boolean isShuttingDown();
	public void setShuttingDown(boolean shuttingDown);

	public void reparentClient(IClient client);
	public Properties getDynamicLogProperties();
	public void setDynamicLogProperties(Properties props);
	
	public void shutdownApplication(String applicationName);
	
	/**
	 * Host ports can be unbound all at once, suspended all at once, or closed one at a time. For
	 * closeHostPort, the doSuspend flag chooses suspending.
	 */
	public void unbindAllHostPorts();
	
	public void suspendAllHostPorts();
	public void closeHostPort(HostPort hostPort,boolean doSuspend);
	public boolean isSuspended();
	/**
	 * Touching and starting an application instance each come in a form with only the application
	 * name and a form that also names the instance. Each form returns a boolean.
	 */
	public boolean touchApplicationInstance(String appName);
	public boolean touchApplicationInstance(String appName,String appInstance);
	public boolean startApplicationInstance(String appName);
	public boolean startApplicationInstance(String appName,String appInstance);
	public UDPTransportManager getUDPTransportManager();
	
	/**
	 * HTTP streamer adapters are stored and fetched by string id, and getHTTPStreamerAdapterIDs
	 * lists the ids present.
	 */
	public HTTPStreamerList getHTTPStreamerList();
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String id);
	public void putHTTPStreamerAdapter(String id,IHTTPStreamerAdapter httpStreamerAdapter);
	public List<String> getHTTPStreamerAdapterIDs();
	
	public LiveStreamPacketizerList getLiveStreamPacketizerList();
	public LiveStreamTranscoderList getLiveStreamTranscoderList();

	/**
	 * Startup streams are StartupStream items that can be listed, added, enabled by a flag,
	 * started and stopped. The flag's accessor names use the spelling "Starup" as they stand.
	 */
	public List<StartupStream> getStartupStreams();
	public void addStartupStream(StartupStream startupStream);
	public boolean isStartStarupStreams();
	public void setStartStarupStreams(boolean startStarupStreams);
	public void startStartupStreams();
	public void stopStartupStreams();
	
	/**
	 * Creating and removing an application each return a boolean.
	 */
	public boolean createApplication(String appName, String appType, String typeOption);
    public boolean removeApplication(String appName);

    /**
     * The host config is read from a file path into a String, and written back from a String with
     * a boolean result.
     */
    public String readVHostConfig(String vhostFilePath);
    public boolean writeVHostConfig(String vhostFilePath, String vhostConfigStr);
    
    public DvrRecorderList getDvrRecorderList();
    public DvrStoreList getDvrStoreList();

    /**
     * Maps a media reader type name to an int content type.
     */
    public int getMediaReaderContentType(String mediaReaderType);
}
