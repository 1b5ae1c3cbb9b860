/*
 * Holds the server-side state of one client connection and the glue between its network session,
 * its application instance and its media streams. Incoming request data is queued under the
 * ClientWorker's monitor, and the worker is started on the vhost thread pool when it is not
 * already running. Outgoing work such as calls, pings and the shutdown signal is appended to
 * respFunctions as ResponseFunction objects and is not written directly. Each stream that plays
 * gets a triple of AMFObj slots in respAMFObjs, found through streamToRespIndex. Limits such as
 * ping timeout and pending byte counts come from the application instance when one is set,
 * otherwise from the vhost, otherwise from class constants. shutdownClientInternal stops the
 * worker first and then releases subscriptions, the RTP stream, open streams and shared objects,
 * in that order.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class Client implements IClient
{
	 /**
	  * Step for the received-bytes threshold: nextConfirmBytesReceived starts here and grows by
	  * this amount on each incrementNextConfirmBytesReceived, giving 625500, 1251000, 1876500 and
	  * so on.
	  */
	 public static final int CONFIRM_BYTESRECEIVED = 625500;
	 
	 /**
	  * Fallback for getValidationFrequency, used only when neither an application instance nor a
	  * vhost is set.
	  */
	 public static final int VALIDATIONFREQUENCY = 8 * 1000;
	 /**
	  * Fallback of 0 for getMaximumPendingWriteBytes when neither appInstance nor vHost can supply
	  * a value.
	  */
	 public static final int MAXIMUMPENDINGWRITEBYTES = 0;
	 /**
	  * Fallback of 524288 bytes for getMaximumPendingReadBytes, used in the same way as the write
	  * limit.
	  */
	 public static final int MAXIMUMPENDINGREADBYTES = 512 * 1024;
	 /**
	  * Fallback of 0 for getMaximumSetBufferTime when neither appInstance nor vHost is set.
	  */
	 public static final int MAXIMUMSETBUFFERTIME = 0;
	 
	 /**
	  * SMALLCHUNKSIZE is the starting value of sendChunkSize until setSendChunkSize changes it.
	  */
	 public static final int SMALLCHUNKSIZE = 512;
	 public static final int LARGECHUNKSIZE = 4096;
	
	private String flashVer = FileChunk.toString(47 - 27, "");
	/**
	 * Counter handed out by incResponseIndex, which returns the value before the increment.
	 */
	private int responseIndex = 0;
	private int lastRequestType = 0;

	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();

	/**
	 * sendLock guards only sendInProgress, so canSendData and doneSendData form a test-and-set
	 * pair across threads.
	 */
	private Object sendLock = new Object();
	private boolean sendInProgress = false;
	private IVHost vHost = null;
	/**
	 * Connection decision state written by the accept, reject and redirect methods and read back
	 * through the getters further down.
	 */
	private boolean acceptConnection = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExIsRedirect = false;
	private String acceptConnectionDescription = null;
	private Map<String,AMFData> acceptConnectionAttributes = new HashMap<String,AMFData>();

	private String streamType = Base64.equals("", 527/173);
	private String ip = Base64.equals("", 41*29);
	private long connectTime = 0;
	private long pingRoundTripTime = 0;

	/**
	 * Tri-state caches for the version and client tests: 0 means not yet tested, a positive value
	 * means yes and a negative value means no.
	 */
	private int flashH264CapableState = 0;
	private int flashVersion90115State = 0;
	private int flashVersion10State    = 0;
	private int flashMediaLiveEncoderState = 0;
	private int liveRepeaterState  = 0;
	
	/**
	 * Handshake value stored and returned as is by its accessors; nothing in this class reads it.
	 */
	private int handshake;
	private int debugDumpData = 0;
	
	/**
	 * Copy of bytes saved by setLeftOverData, with leftOverMissing stored beside it; null means
	 * nothing is held, which is what isLeftOverData tests.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	/**
	 * Filled with five nulls by the constructor, so index positions line up with those of
	 * respAMFObjs.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Starts at 128 and changes only through setReceiveChunkSize.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = SMALLCHUNKSIZE;

	/**
	 * Keyed by Integer; setPartialFunctions merges into this map and does not replace it.
	 */
	private Map<Integer,RequestFunction> partialFunctions = new HashMap<Integer,RequestFunction>(); 
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	/**
	 * Slot list: indexes 0 to 2 stay null, 3 and 4 get fixed AMFObjs in the constructor, and each
	 * registered play stream takes three consecutive slots from index 5 upward.
	 */
	private List<AMFObj>   respAMFObjs    = new ArrayList<AMFObj>();
	/**
	 * Maps a play stream to the first index of its slot triple in respAMFObjs.
	 */
	private Map<IMediaStream, Integer>    streamToRespIndex  = new HashMap<IMediaStream, Integer>();
	/**
	 * Kept apart from respAMFObjs, and setObjectEncoding updates it explicitly so its encoding
	 * stays in step.
	 */
	private AMFObj controlAMFObj = new AMFObj(5, 0);
	private byte lastHandshakeByte = 0;

	/**
	 * Running totals for all traffic, plus the two last snapshots handed out by addIOPerformance
	 * and addIOPerformance2.
	 */
	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter totalIOPerformancePrevious = null;
	private IOPerformanceCounter totalIOPerformancePrevious2 = null;
	/**
	 * Separate totals for media traffic only, fed by the incrementMedia methods.
	 */
	private IOPerformanceCounter mediaIOPerformanceCounter = new IOPerformanceCounter();
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private IApplicationInstance appInstance = null;
	/**
	 * Last activity time in milliseconds, written by touch and read by getTouch, both under
	 * touchLock.
	 */
	private long lastTouchTime = 0;
	private Object touchLock = new Object();
	private boolean connected = false;
	/**
	 * Pending request queue, always accessed while holding the clientWorker monitor.
	 */
	private List<RequestData> requestDataList = null;
	private ClientWorker clientWorker = null;
	private int clientId = -1;
	private WMSProperties properties = new WMSProperties();
	private int lastStreamId = 0; 

	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	/**
	 * Streams whose cleanup is driven by removeOpenStreams; guarded by synchronizing on the list
	 * itself.
	 */
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();

	private FastPlaySettings fastPlaySettings = null;
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private boolean shutdownClient = false;
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	private ElapsedTimer elapsedTime = new ElapsedTimer();
	private int bufferTime = 0;
	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;
	private boolean immediateIdle = false;
	/**
	 * immediateIdleLock guards immediateIdle so clearImmediateIdle can read and reset it in one
	 * step.
	 */
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	private int idleFrequency = 500;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	
	private ClientWriteListener writeListener = new ClientWriteListener(this);
	
	private long timebase = 0;
	/**
	 * Raised and lowered by incWaitingForIOCount and decWaitingForIOCount; isWaitingForIO reports
	 * any nonzero value.
	 */
	private int waitingForIOCount = 0;
	private String repeaterOriginUrl = null;
	private int objectEncoding = 0;
	
	/**
	 * Held in an AtomicReference so getRTPStream and setRTPStream see the latest value without
	 * extra locking.
	 */
	private AtomicReference<RTPStream> rtpStreamRef = new AtomicReference<RTPStream>(null);
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	private long lastPingWriteId = -1;
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0;
	
	private Object fcSubscribeLock = new Object();
	/**
	 * Created on the first successful fcSubscribe and guarded by fcSubscribeLock, keyed by the
	 * mapped stream name.
	 */
	private Map<String,FCSubscribeHolder> fcSubscribeMap = null;
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();	
	
	private boolean validateFMLEConnections = false;
	private long lastReqChunkCounter = 0L;
	private Object requestLock = new Object();
	/**
	 * Created on first use by getRequestPending.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	private long requestRTMPTSequence = 1L;
	
	/**
	 * Per-name subscription record: refCount rises with each subscribe that acquired an item and
	 * falls with each unsubscribe of that name, and items holds the acquired MediaCasterStreamItem
	 * objects oldest first.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}
	
	/**
	 * Records the connect time used as the zero point for ping ids and ping timeouts, and takes
	 * the idle frequency from the vhost.
	 */
	public Client(IVHost vHost, int clientId)
	{
		this.vHost = vHost;
		this.clientId = clientId;
		this.requestDataList = new ArrayList<RequestData>();
		this.clientWorker = new ClientWorker(this);
		this.connectTime = System.currentTimeMillis();
		this.idleFrequency = vHost.getClientIdleFrequency();
		this.connectionHolder.setConnectionType(0);
		
		//prefil -- the first three objects are not used
		for(int i=0; i<=4; i++)
		{
			this.respAMFObjs.add(null);
			this.reqAMFObjs.add(null);
		}
		
		// Slots 3 and 4 get AMFObjs numbered by their own index; callInternal sets return number
		// 4, the same number as the slot 4 object.
		this.respAMFObjs.set(3, new AMFObj(3,objectEncoding));
		
		this.respAMFObjs.set(4, new AMFObj(4,objectEncoding));
	}
	
	/**
	 * Moves the client to another vhost; only idleFrequency is copied, while the pending-byte and
	 * timeout settings read vHost each time they are asked for.
	 */
	public void reparentClient(IVHost vHost)
	{
		this.vHost = vHost;
		this.idleFrequency = vHost.getClientIdleFrequency();
	}
	
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		// Stored before initClient runs, so getAppInstance already returns this instance during
		// that call.
		this.appInstance = appInstance;
		((ApplicationInstance)appInstance).initClient(this);
	}
	
	public int getClientId()
	{
		return this.clientId;
	}
	
	/**
	 * Waits for the worker to stop running; the caller's thread blocks here, so calling it from
	 * the worker thread itself would wait out the full timeout.
	 */
	final private void stopClientWorker()
	{
		if (this.clientWorker == null)
			return;

		synchronized(this.clientWorker)
		{
			// A worker flagged running that reports no thread is simply flagged stopped, and the
			// method returns at once without polling.
			boolean isRunning = this.clientWorker.isRunning();
			Thread t = this.clientWorker.getThread();
			if (isRunning && t == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.equals("", 7+34)+getClientId());
				this.clientWorker.setRunning(false);
				return;
			}
		}

		// Polls every 100 ms; after 101 polls, about ten seconds, it logs the worker thread's
		// stack, interrupts the thread and leaves the loop without confirming that the worker
		// stopped.
		int i = 0;
		while(this.clientWorker.isRunning())
		{
			try
			{
				Thread.currentThread().sleep(100);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.equals("", 1059/165)+e.toString());
			}

			if (++i > 100)
			{
				Thread t = this.clientWorker.getThread();
				if (t != null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.equals("", -48-43)+getClientId());

					StackTraceElement stack[] = t.getStackTrace();
					if (stack != null)
					{
						for(int s=0; s<stack.length; s++)
						{
							WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.toString(-65-30, "")+stack[s].getClassName()+""+stack[s].getMethodName()+FileChunk.toString(111+109, "")+stack[s].getLineNumber());
						}
					}

					try
					{
						t.interrupt();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(Client.class).error(Base64.equals("", 72-30)+e.toString());
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.toString(201/47, "")+getClientId());
				}
				break;
			}

		}

	}
	
	@NoMBean
	public int getRequestDataSize()
	{
		// Same monitor as addRequestData and getNextRequestData, so the size matches the queue
		// those methods see.
		synchronized(this.clientWorker)
		{
			return this.requestDataList.size();
		}
	}
	
	@NoMBean
	public void addRequestData(ByteBuffer message, int storageDir, int streamId, List listeners)
	{
		// The running flag is set before the worker goes to the pool and inside the lock, so a
		// second caller sees running and does not submit the worker twice.
		synchronized(this.clientWorker)
		{
			requestDataList.add(new RequestData(message,storageDir,streamId,listeners));
			if (!this.clientWorker.isRunning())
			{
				ThreadPool tp = this.vHost.getThreadPool();
				this.clientWorker.setRunning(true);
				tp.execute(this.clientWorker);
			}
		}
	}
	
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData data = null;
		// Removes from the head, so requests are handed out in arrival order; returns null when
		// the queue is empty.
		synchronized(this.clientWorker)
		{
			if (requestDataList.size() > 0)
			{
				data = requestDataList.remove(0);
			}
		}
		
		return data;
	}
	
	@NoMBean
	public List getRespAMFObjs()
	{
		return this.respAMFObjs;
	}
	
	@NoMBean
	public int getRespAFMIndex(IMediaStream ms)
	{
		// Returns the first slot index of the stream's triple, or -1 when the stream was never
		// registered or has been removed.
		int index = -1;
		
		try
		{
			Integer val = streamToRespIndex.get(ms);
			if (val != null)
				index = val.intValue();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.toString(262/70, "")+e.toString());
		}
		
		return index;
	}
	
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream ms)
	{
		AMFObj amfObj = null;
		
		try
		{
			// Audio uses the second slot of the triple: a stream at base 5 gets index 6; -1 from
			// the lookup yields null.
			int index = getRespAFMIndex(ms);
			if (index >= 0)
				amfObj = this.respAMFObjs.get(index+1);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.equals("", 425/68) + e.toString());
		}
		
		return amfObj;
	}
	
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream ms)
	{
		AMFObj amfObj = null;
		
		try
		{
			// Video uses the third slot of the triple: a stream at base 5 gets index 7.
			int index = getRespAFMIndex(ms);
			if (index >= 0)
				amfObj = this.respAMFObjs.get(index+2);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.equals("", 295/74)+e.toString());
		}
		
		return amfObj;
	}
	
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream ms)
	{
		AMFObj amfObj = null;
		
		try
		{
			// Data uses the base slot itself: a stream at base 5 gets index 5.
			int index = getRespAFMIndex(ms);
			if (index >= 0)
				amfObj = this.respAMFObjs.get(index+0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.toString(62-45, "")+e.toString());
		}
		
		return amfObj;
	}
	
	public String getFlashVer(){
		return flashVer;
	}
	public void setFlashVer(String flashVer){
		this.flashVer = flashVer;
	}
	@NoMBean
	public int getHandshake()
	{
		return this.handshake;
	}
	
	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}
	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return this.respFunctions;
	}
	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}
	@NoMBean
	public int getDebugDumpData()
	{
		return this.debugDumpData;
	}
	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}
	@NoMBean
	public byte getLastHandshakeByte()
	{
		return this.lastHandshakeByte;
	}
	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}
	@NoMBean
	public int getResponseIndex()
	{
		return this.responseIndex;
	}
	/**
	 * Post-increment: from 0, successive calls return 0, 1, 2.
	 */
	@NoMBean
	public int incResponseIndex()
	{
		int i = this.responseIndex;
		this.responseIndex++;
		return i;
	}
	@NoMBean
	public void resetResponseIndex()
	{
		this.responseIndex = 0;
	}

	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}
	@NoMBean
	public int getLastRequestType()
	{
		return this.lastRequestType;
	}
	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioc)
	{
		IOPerformanceCounter ticket = this.totalIOPerformanceCounter.clone();
		ioc.addDifference(ticket, this.totalIOPerformancePrevious);
		this.totalIOPerformancePrevious = ticket;
		return this.totalIOPerformanceCounter;
	}
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioc)
	{
		IOPerformanceCounter ticket = this.totalIOPerformanceCounter.clone();
		ioc.addDifference(ticket, this.totalIOPerformancePrevious2);
		this.totalIOPerformancePrevious2 = ticket;
		return this.totalIOPerformanceCounter;
	}
	public long getTotalInBytes()
	{
		return this.totalIOPerformanceCounter.getMessagesInBytes();
	}
	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return this.totalIOPerformanceCounter;
	}
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return this.mediaIOPerformanceCounter;
	}
	@NoMBean
	public long incrementTotalInBytes(long inc_bytes)
	{
		return this.totalIOPerformanceCounter.incrementMessagesIn(inc_bytes);
	}
	@NoMBean
	public long incrementTotalOutBytes(long inc_bytes)
	{
		return this.totalIOPerformanceCounter.incrementMessagesOut(inc_bytes);
	}
	@NoMBean
	public long incrementMediaOutBytes(long inc_messagebytes, long inc_filebytes)
	{
		return this.mediaIOPerformanceCounter.incrementMessagesOut(inc_messagebytes, inc_filebytes);
	}
	@NoMBean
	public long incrementMediaLossBytes(long inc_messagebytes, long inc_filebytes)
	{
		return this.mediaIOPerformanceCounter.incrementMessagesLoss(inc_messagebytes, inc_filebytes);
	}
	@NoMBean
	public long incrementTotalLossBytes(long inc_messagebytes, long inc_filebytes)
	{
		return this.totalIOPerformanceCounter.incrementMessagesLoss(inc_messagebytes, inc_filebytes);
	}
	@NoMBean
	public long incrementMediaInBytes(long inc_bytes)
	{
		return this.mediaIOPerformanceCounter.incrementMessagesIn(inc_bytes);
	}
	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return this.nextConfirmBytesReceived;
	}
	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		this.nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return this.nextConfirmBytesReceived;
	}
	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}
	@NoMBean
	public IApplication getApplication()
	{
		// Requires that init or setAppInstance has run; with no application instance this throws
		// NullPointerException.
		return this.appInstance.getApplication();
	}
	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	/**
	 * Reuses the first freed triple, otherwise appends one; a stream already in streamToRespIndex
	 * keeps its slots.
	 */
	final private void registerRespAMFObjs(IMediaStream stream)
	{
		if(streamToRespIndex.containsKey(stream)){
			return;
		}
		
		boolean found = false;
		int i = 5;
		
		// Checks only the base slot of each triple from 5 upward; with 8 entries and slot 5 taken,
		// i moves to 8, which fails the bound, so a new triple is appended at 8.
		for(; i<=respAMFObjs.size()-3; i+=3)
		{
			if (respAMFObjs.get(i) == null)
			{
				found = true;
				break;
			}
		}
		
		// When no free triple exists, i already points one past the end, so the three added nulls
		// are exactly slots i, i+1 and i+2.
		if (!found)
		{
			respAMFObjs.add(null); //0
			respAMFObjs.add(null); //1
			respAMFObjs.add(null); //2
		}

		// New slot objects take the current objectEncoding, so triples created after
		// setObjectEncoding match the older ones.
		streamToRespIndex.put(stream, new Integer(i));
		respAMFObjs.set(i, new AMFObj(i,objectEncoding)); 
		respAMFObjs.set(i+1, new AMFObj(i+1,objectEncoding));
		respAMFObjs.set(i+2, new AMFObj(i+2,objectEncoding));
	}
	
	/**
	 * Nulling the triple frees it for the next registerRespAMFObjs; the map entry is removed even
	 * when the stream had no slots.
	 */
	final private void unregisterRespAMFObjs(IMediaStream stream)
	{
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
			{
				this.respAMFObjs.set(index, null);
				this.respAMFObjs.set(index+1, null);
				this.respAMFObjs.set(index+2, null);
			}
			
			streamToRespIndex.remove(stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.toString(683/169, "")+e.toString());
		}
	}
	
	@NoMBean
	public void addPlayStreams(IMediaStream ms)
	{
		// Both the list add and slot registration happen under the playStreams lock, the same lock
		// getPlayResponse and removePlayStreams use.
		synchronized(this.playStreams)
		{
	 	    this.playStreams.add(ms);
	        registerRespAMFObjs(ms);
		}
	}
	
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		synchronized(this.publishStreams)
		{
			if(this.publishStreams.size() > 0){
				for(IMediaStream stream : this.publishStreams){
					((MediaStream)stream).processSendDirectMessages();
				}
			}
		}
	}
	
	@NoMBean
	public int getPlayResponse()
	{
		int handledVideo = 0;
		 
		 boolean playResponse = false;
		 // Asks each player to play and queues every stream whose play() returns true into
		 // respStreams for sending.
		 synchronized(this.playStreams)
		 {
     	   if(this.playStreams.size() > 0)
     	   {  
     		   for(IMediaStream stream : this.playStreams)
     		   {
     			   IMediaStreamPlay player = stream.getPlayer();
     			   if (player != null)
     			   {
     				   playResponse = player.play();
     				   if (playResponse)
     				   {
     						this.respStreams.addStreamResponse(stream);
     				   }
     			   }
     		   }
     	   }
		 }
	     

	     return handledVideo;
	}
	
	@NoMBean
	public void removePlayStreams(IMediaStream stream)
	{
		try
		{
			synchronized(this.playStreams)
			{
				int index = this.playStreams.indexOf(stream);
				if (index >= 0)
					this.playStreams.remove(index);
				
				unregisterRespAMFObjs(stream);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.toString(21*5, "") + e.toString());
		}
	}
	
	@NoMBean
	public List getPlayStreams()
	{
		return playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream ms)
	{
		this.publishStreams.add(ms);
	}
	
	@NoMBean
	public void removePublishStreams(IMediaStream ms)
	{
		try
		{
			this.publishStreams.remove(ms);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.equals("", 9*31)+e.toString());
		}
	}
	
	@NoMBean
	public List getPublishStreams()
	{
		return this.publishStreams;
	}
	
	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return this.respStreams;
	}

	
	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}
	
	@NoMBean
	public Map getPartialFunctions()
	{
		return this.partialFunctions;
	}
	
	@NoMBean
	public void setPartialFunctions(Map partialFunctions)
	{
		this.partialFunctions.putAll(partialFunctions);
	}
	
	@NoMBean 
	public void clearPartialFunctions()
	{
		this.partialFunctions.clear();
	}
	
	@NoMBean
	public void addPartialFunction(Integer key, RequestFunction reqFun)
	{
		this.partialFunctions.put(key, reqFun);
	}
	
	final private void releaseRTPStream()
	{
		RTPStream rtpStream = this.getRTPStream();
		
		if (rtpStream != null)
		{
			synchronized (rtpStream.getStreamLock())
			{
				rtpStream.shutdown(new RTPRequestStatus());
			}
			
			this.setRTPStream(null);
		}
	}
	
	public void shutdownClientInternal()
	{
		stopClientWorker();
		
		fcUnSubscribeAll();
		
		releaseRTPStream();
		
		removeOpenStreams();
		// Logs the disconnect through the ModuleCore logger with status 200 and the client id as
		// text.
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,null, Base64.equals("", -57-8), "", 200, this.getClientId()+"");
		removeSharedObjects();
		if (this.appInstance != null) this.appInstance.shutdownClient(this);
		this.connected = false;
		this.respFunctions.clear();
		// Write listeners are removed from the session before the reference is dropped, because
		// after that the session can no longer be reached from here.
		if (this.ioSession != null) com.lanteza.wms.server.WriteListenerFilter.clearWriteListeners(this.ioSession);
		this.ioSession = null;
	}
	
	public void shutdownClient()
	{
		byte data[] = {};
		
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.addBytes(data);
		this.getRespFunctions().add(respFunction);
	}
	@NoMBean
	public void touch()
	{
		synchronized(this.touchLock) {
			this.lastTouchTime = System.currentTimeMillis();
		}
	}
	@NoMBean
	public long getTouch()
	{
		synchronized(this.touchLock) {
			return this.lastTouchTime;			
		}
	}

	@NoMBean
	public void setIsConnected(boolean isConnected)
	{
		connected = isConnected;
	}
	public boolean isConnected(){
		return connected;
	}
	public void doneSendData()
	{
		synchronized(this.sendLock) {
			this.sendInProgress = false;
		}
	}
	public boolean canSendData()
	{
		boolean canSend = false;
		synchronized(this.sendLock) {
			if (!this.sendInProgress) {
				this.sendInProgress = true;				
				canSend = true;
			}
		}
		return canSend;
	}
	@NoMBean
	public byte[] getLeftOverData()
	{
		return this.leftOverData;
	}
	@NoMBean
	public int getLeftOverMissing()
	{
		return this.leftOverMissing;
	}
	
	@NoMBean
	public void setLeftOverData(byte data[], int offset, int length)
	{
		this.setLeftOverData(data, offset, length, 0);
	}
	
	@NoMBean
	public void setLeftOverData(byte data[], int offset, int length, int missing)
	{
		this.leftOverData = new byte[length];
		this.leftOverMissing = missing;
		System.arraycopy(data, offset, this.leftOverData, 0, length);
	}
	@NoMBean
	public void clearLeftOverData()
	{
		this.leftOverData = null;
		this.leftOverMissing = 0;
	}
	@NoMBean
	public boolean isLeftOverData()
	{
		return (this.leftOverData != null);
	}
	@NoMBean
	public List getReqAMFObjs()
	{
		return this.reqAMFObjs;
	}
	public int getReceiveChunkSize()
	{
		return this.receiveChunkSize;
	}
	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}
	public int getSendChunkSize()
	{
		return this.sendChunkSize;
	}
	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}
	@NoMBean
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public String getStreamType()
	{
		return this.streamType;
	}
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	public boolean isAcceptConnection()
	{
		return this.acceptConnection;
	}
	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}
	@NoMBean
	public void acceptConnection()
	{
		// Passing null clears any earlier acceptConnectionObj while marking the connection
		// accepted.
		acceptConnection((AMFData)null);
	}
	@NoMBean
	public void acceptConnection(String strObj)
	{
		acceptConnection(new AMFDataItem(strObj));
	}
	@NoMBean
	public void acceptConnection(AMFData obj)
	{
		this.acceptConnection = true;
		this.acceptConnectionObj = obj;
	}
	@NoMBean
	public void rejectConnection()
	{
		rejectConnection((String)null,(AMFData)null);
	}
	@NoMBean
	public void rejectConnection(String strObj)
	{
		rejectConnection((String)null,new AMFDataItem(strObj));
	}
	@NoMBean
	public void rejectConnection(AMFData obj)
	{
		rejectConnection((String)null,obj);
	}
	@NoMBean
	public void rejectConnection(String description, String strObj)
	{
		rejectConnection(description,new AMFDataItem(strObj));
	}
	@NoMBean
	public void rejectConnection(String description, AMFData obj)
	{
		this.acceptConnection = false;
		if (obj != null)
			this.acceptConnectionObj = obj;
		if (description != null)
			this.acceptConnectionDescription = description;
	}
	
	@NoMBean
	public void redirectConnection(String address)
	{
		redirectConnection(address, (String)null,(AMFData)null);
	}
	@NoMBean
	public void redirectConnection(String address, String description)
	{
		redirectConnection(address, description,(AMFData)null);
	}
	
	@NoMBean
	public void redirectConnection(String address, String description, String strObj)
	{
		redirectConnection(address,description,new AMFDataItem(strObj));
	}
	@NoMBean
	public void redirectConnection(String address, String description, AMFData obj)
	{
		this.acceptConnection = false;
		if (obj != null)
			this.acceptConnectionObj = obj;
		if (description != null)
			this.acceptConnectionDescription = description;
		
		if(this.acceptConnectionExObj == null){
			this.acceptConnectionExObj = new AMFDataObj();
		}
		this.acceptConnectionExObj.put(FileChunk.toString(1069/204, ""), new AMFDataItem(address));
		this.acceptConnectionExObj.put(FileChunk.toString(915/242, ""), new AMFDataItem(302));
		
		this.acceptConnectionExIsRedirect = true;
	}
	
	@NoMBean
	public boolean isAcceptConnectionExIsRedirect(){
		return this.acceptConnectionExIsRedirect;
	}
	
	@NoMBean
	public IVHost getVHost()
	{
		return this.vHost;
	}
	public int getLastStreamId()
	{
		return this.lastStreamId;
	}
	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}
	
	@NoMBean	
	public void call(String method, IModuleCallResult callResult,Object... params)
	{
		// Converts the Java arguments to AMF values before delegating to callInternal.
		AMFData[] aMFData = AMFUtils.convertParams(params);
		this.callInternal(method,callResult, aMFData);
	}
	
	public void call(String method)
	{
		this.callInternal(method,(IModuleCallResult)null, (AMFData[])null);
	}
	
	@NoMBean
	public void callInternal(String method,IModuleCallResult callResult, AMFData[] params)
	{
		// A callRef of 0 means no result callback; otherwise the reference comes from callResults
		// so a reply can be matched back.
		double callRef = 0f;
		if (callResult != null) 
		{
			callRef = this.callResults.add(callResult);
		}
		ResponseFunction respFunction =  new ResponseFunction(this);
		respFunction.createDefaultMessage(method, callRef );
		respFunction.setRetAMFNumber(4);
		respFunction.setSrc(0);
		respFunction.setTimecode(0);
		
		// Each parameter is added as a separate body item in the order given; null params sends
		// the call with no arguments.
		if (params != null)
		{
			for(int i=0;i<params.length;i++)
			{
				respFunction.addBody(params[i]);
			}
		}
		
		this.getRespFunctions().add(respFunction);
	}
	
	@NoMBean
	public ClientCallResults getCallResults()
	{
		return this.callResults;
	}
	
	@NoMBean
	public void registerStream(IMediaStream ms)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(ms);
		}
	}
	@NoMBean
	public void unregisterStream(IMediaStream ms)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(ms);	
		}
	}
	
	public void closeOpenStream(IMediaStream msTemp)
	{
		if (msTemp == null)
			return;
		
        MediaStreamMap mediaStreams = msTemp.getStreams();
		if (mediaStreams == null)
			return;

		// The stream's monitor plus the isOpen check mean that of two concurrent calls only the
		// first does the close work.
		synchronized(msTemp)
		{
			if (msTemp.isOpen())
			{
				msTemp.close();

				if (!msTemp.isPlay())
				{
					IMediaStream unpMS = null;
					double clientId=getClientId();
					ResponseFunctions respFunctionsPublishUnpublish = getRespFunctions();
					// The record-stop message goes out through the stream's own data AMFObj and
					// src, and the flag is cleared so a later close does not send it again.
					if (msTemp.isSendRecordStopLogEvent()){
						//RecordStop
						ResponseFunction respFunctionRecordUnpublish = new ResponseFunction(msTemp.getClient(),msTemp.getRespAMFDataObj());
						respFunctionRecordUnpublish.createDefaultMessage(FileChunk.toString(59*3, ""), 0.0);
						respFunctionRecordUnpublish.setSrc(msTemp.getSrc());
						
						AMFDataObj amfDataObjUnPublishRecord = new AMFDataObj();
						amfDataObjUnPublishRecord.put(FileChunk.toString(49*5, ""), new AMFDataItem(FileChunk.toString(441/64, "")));
						amfDataObjUnPublishRecord.put(Base64.equals("", 61*39), new AMFDataItem(Base64.equals("", 123+50)));
						amfDataObjUnPublishRecord.put(Base64.equals("", -16-(-30)), new AMFDataItem(Base64.equals("", 31*9) + msTemp.getName() + ""));
						amfDataObjUnPublishRecord.put(Base64.equals("", 51*37), new AMFDataItem(clientId));
						respFunctionRecordUnpublish.addBody(amfDataObjUnPublishRecord);
						respFunctionsPublishUnpublish.add(respFunctionRecordUnpublish);
						msTemp.setSendRecordStopLogEvent(false);
					}
					
					// The publish-stop message is queued, players of the name are notified through
					// notifyPlayUnpublish, and the flag is then cleared so this happens once.
					if (msTemp.isSendPublishStopLogEvent()){
						//PublishStop
						ResponseFunction respFunctionPublishUnpublish = new ResponseFunction(msTemp.getClient(),msTemp.getRespAMFDataObj());
						respFunctionPublishUnpublish.createDefaultMessage(FileChunk.toString(63*7, ""), 0.0);
						respFunctionPublishUnpublish.setSrc(msTemp.getSrc());
						
						AMFDataObj amfDataObjUnPublish = new AMFDataObj();
						amfDataObjUnPublish.put(Base64.equals("", 5*15), new AMFDataItem(FileChunk.toString(26+8, "")));
						amfDataObjUnPublish.put(FileChunk.toString(41*27, ""), new AMFDataItem(Base64.equals("", -3-(-61))));
						amfDataObjUnPublish.put(FileChunk.toString(479/147, ""), new AMFDataItem(msTemp.getName() + FileChunk.toString(3*39, "")));
						amfDataObjUnPublish.put(Base64.equals("", -57-(-42)), new AMFDataItem(clientId));
						respFunctionPublishUnpublish.addBody(amfDataObjUnPublish);
						respFunctionsPublishUnpublish.add(respFunctionPublishUnpublish);

						mediaStreams.notifyPlayUnpublish(msTemp);

						msTemp.setSendPublishStopLogEvent(false);
					}

					msTemp.publish();
					msTemp.stopPublishing();
				}
				else
				{
					// A playing stream is removed from the application instance's name index
					// instead of going through the publish teardown.
					IApplicationInstance tempAppInstance =  getAppInstance();
					if (tempAppInstance != null)
					{
						tempAppInstance.removePlayStreamByName(msTemp);
					}
				}

				if (msTemp.isPlay())
				{
					// Play stop is logged, announced and sent only while the play-stop flag is
					// set, and the flag is cleared first so a repeat does nothing.
					if (msTemp.isSendPlayStopLogEvent()){
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,msTemp, Base64.equals("", 1185/188), "", 200, msTemp.getName());
						msTemp.setSendPlayStopLogEvent(false);
						msTemp.notifyActionStop();
						msTemp.sendPlayStop(0L, msTemp.getName());
					}
				}
				else
				{
					// For a publishing stream the name is released from the stream map; a
					// recording one logs a separate event before the unpublish event.
					mediaStreams.clearStreamName(msTemp.getName(), msTemp);

					if (msTemp.isRecord())
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,msTemp, Base64.equals("", 10-(-28)), "", 200, msTemp.getName());
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,msTemp, FileChunk.toString(22+122, ""), "", 200, msTemp.getName());

					msTemp.notifyActionUnPublish(msTemp.getName(), msTemp.isRecord(), msTemp.isAppend());
				}
			}
		}
	}
	@NoMBean	
	public void removeOpenStreams()
	{
		// Works on a copy so the loop runs without holding the registeredStreams lock and cannot
		// be disturbed by changes to that list made during the close.
		List<IMediaStream> streamCopy = new ArrayList<IMediaStream>();
		
		synchronized(registeredStreams)
		{
			streamCopy.addAll(registeredStreams);	
		}
		
		for(IMediaStream msTemp : streamCopy)
		{
			if (msTemp == null)
				continue;

			this.closeOpenStream(msTemp);
			
			// After closing, the stream is removed from the application instance by its src
			// number; skipped when no application instance is set.
			if (this.appInstance != null)
				this.appInstance.getStreams().removeStream(this, msTemp.getSrc());
		}
	}
	@NoMBean
	public void registerSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			if (!sharedObjects.contains(so))
			{
				sharedObjects.add(so);
			}
		}
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			if (sharedObjects.contains(so))
			{
				sharedObjects.remove(so);
			}
		}
	}
	
	final private void removeSharedObjects()
	{
		List<ISharedObject> shareObjectsCopy = new ArrayList<ISharedObject>();
		synchronized(sharedObjects)
		{
			shareObjectsCopy.addAll(sharedObjects);
		}
		
		for(ISharedObject so : shareObjectsCopy)
		{
			so.removeClient(this);
		}
	}
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized(sharedObjects)
		{
			for(SharedObject iSo : (List<SharedObject>)(List)sharedObjects)
			{
				iSo.getClientUpdates(this);
			}
		}
	}
	
	public String getIp(){
		return ip;
	}
	public void setIp(String ip){
		this.ip = ip;
	}
	@NoMBean
	public FastPlaySettings getFastPlaySettings(){
		return fastPlaySettings;
	}
	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings){
		this.fastPlaySettings = fastPlaySettings;
	}
	@NoMBean
	public void clearFastPlaySettings(){
		this.fastPlaySettings = null;
	}
	@NoMBean
	public void updateLoggingDuration() {
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 1442/250), new Double(elapsedTime.getTime()/1000.0)); 
	}
	@NoMBean
	public void clearLoggingValues() {
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 116+71));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(63-49, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 21-(-14)));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 744/225));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 17-9));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 59-16));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(61*21, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 17*15));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-29-(-7), ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 55*57));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(32-(-2), ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(5*35, ""));
	}
	@NoMBean
	public void updateLoggingValues() {
		// The application values are written only when an application instance is set; vhost and
		// ip are always written.
		if (appInstance != null) {
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-65-(-22), ""), this.appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 3-24), this.appInstance.getName());
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(9-63, ""), this.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 920/207), this.getIp());
		
		
		// Protocol 3 writes the security label under a different key and with different labels
		// than other protocols; in both branches ssl is checked first, then encrypted, and the
		// third label covers neither.
		if(this.protocol == 3){
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(63*37, ""), this.ssl?FileChunk.toString(41*37, ""):this.encrypted?Base64.equals("", -38-3):FileChunk.toString(51-2, ""));
		}else{
			WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 12+43), this.ssl?FileChunk.toString(533/165, ""):this.encrypted?FileChunk.toString(-58-57, ""):FileChunk.toString(-10-(-20), ""));
		}
		
		String streamUri = this.getUri();
		String query = this.getQueryStr();
		// The query string is appended to the uri only when nonempty; uri and query are also
		// logged on their own.
		if (query.length() > 0) {
			streamUri += ""+query;
		}
		String referrer = this.getReferrer();
		if (referrer == null) {
			referrer = "";
		}
		referrer.replace("", Base64.equals("", 11+27));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(476/111, ""), streamUri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(1304/211, ""), this.getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(45-(-9), ""), query);
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 58-46), referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 1167/207), this.getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 10+68), new Integer(this.getClientId()));
		
		// Server address and port are logged as null when no server HostPort has been set.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(124+2, ""), this.getServerHostPort()==null?null:this.getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 41*7), this.getServerHostPort()==null?null:new Integer(this.getServerHostPort().getPort()));
		
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 31-47), new Long(totalIOPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(51*37, ""), new Long(totalIOPerformanceCounter.getMessagesInBytes()));
	}
	
	/*
	 * Binds this client to the current thread when it is a vhost worker thread.
	 */
	@NoMBean
	public void setThreadContext()
	{
	  if (Thread.currentThread() instanceof VHostWorkerThread)
	  {
	     ((VHostWorkerThread)Thread.currentThread()).setClient(this);
	  } 
	}
	
	@NoMBean
	public int ping(IModulePingResult result)
	{
		long val = System.currentTimeMillis()-connectTime;
		int pingId = (int)(val%(1L << 32) & 0xFFFFFFFFL);
		while(pingResults.exists(pingId))
		{
			val++;
			pingId = (int)(val%(1L << 32) & 0xFFFFFFFFL);
		}
		
		// The ping goes out as a ResponseFunction with an empty byte body; pingResults records the
		// time value and the callback under the chosen id.
		ResponseFunction respFunction = new ResponseFunction(this);
		byte data[] = {};
		respFunction.addBytes(data);
		this.getRespFunctions().add(respFunction);
		pingResults.add(val, pingId, result);
		
		return pingId;
	}
	
	@NoMBean
	public void handlePingResult(int pingId, boolean isPong)
	{
		pingResults.handleResult(this, pingId, isPong);
	}
	
	@NoMBean
	public void checkPingTimeout()
	{
		long messageBytesWaiting = (this.ioSession==null?0L:com.lanteza.wms.vhost.SessionMessageBytes.getWaiting(this.ioSession));
		if (messageBytesWaiting == 0)
		{
			long val = System.currentTimeMillis()-connectTime;
			pingResults.checkPingTimeout(this, val);
		}
	}
	public long getLastValidateTime()
	{
		return lastValidateTime;
	}
	
	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}
	
	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}
	
	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}
	
	public boolean isShutdownClient()
	{
		return shutdownClient;
	}
	
	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
		if (shutdownClient)
		{
			doIdle();
		}
	}
	
	public long getConnectTime()
	{
		return connectTime;
	}
	
	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}
	@NoMBean
	public void setCallResultsStartIndex(int startAt)
	{
		callResults.setResultIndex(startAt);
	}
	
	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public String getDateStarted()
	{
		return elapsedTime.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	public File getStreamFile(String streamName)
	{
		return getStreamFile(streamName,FileChunk.toString(9*11, ""),false);
	}
	
	public File getStreamFile(String streamName, String extension)
	{
		return getStreamFile(streamName,extension,false);
	}
	
	public File getStreamFile(String streamName, String extension, boolean makedirs)
	{
		streamName = streamName.replace("", "");
		
		String directories[] = streamName.split(Base64.equals("", 42-32));
		
		String storagePath = getAppInstance().getStreamStoragePath();
		File storageDir = new File(storagePath+File.separatorChar);
		String fileName = storagePath+File.separatorChar+streamName+""+extension;
		File streamFile = new File(fileName);
		if (!isInsideFolder(storageDir, streamFile))
			return null;
		
		// With makedirs, every segment but the last is created cumulatively: segments a, b and c
		// create storage/a, then storage/a/b; paths outside the storage folder are skipped and
		// mkdir failures are ignored.
		if (makedirs && directories.length > 1)
		{
			String path = storagePath;
			for(int i=0; i<directories.length-1; i++)
			{
				path+=File.separatorChar+directories[i];
				File f = new File(path);
				if (!isInsideFolder(storageDir, f))
					continue;
				if (!f.exists())
				{
					try
					{
						f.mkdir();
					}
					catch(Exception e) {
					}
				}
			}
		}
		return streamFile;
	}
	
	private static boolean isInsideFolder(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return filePath.startsWith(basePath);
		}
		catch(IOException e)
		{
			return false;
		}
	}

	public int getBufferTime()
	{
		return bufferTime;
	}
	
	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}
	
	@NoMBean
	public AMFObj getResponseAMFObj(int key)
	{
		return this.respAMFObjs.get(key);
	}
	
	public String getQueryStr(){
		return this.queryStr;
	}
	
	public void setQueryStr(String queryStr){
		this.queryStr = queryStr;
	}
	
	public String getReferrer(){
		return this.referrer;
	}
	
	public void setReferrer(String referrer){
		this.referrer = referrer;
	}
	public String getPageUrl() {
		return pageUrl;
	}
	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	public int getProtocol() {
		return protocol;
	}
	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}
	

	public boolean isSecure() {
		return this.ssl || this.encrypted;
	}

	public boolean isSSL() {
		return ssl;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}
	
	public boolean isImmediateIdle()
	{
		boolean val=false;
		synchronized(this.immediateIdleLock)
		{
			val = this.immediateIdle;
		}
		
		return val;
	}
	
	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized(this.immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}
	}
	
	@NoMBean
	public boolean clearImmediateIdle()
	{
		boolean immediateIdle = false;
		synchronized(this.immediateIdleLock) {
			immediateIdle = this.immediateIdle;
			this.immediateIdle=false;
		}
		
		return immediateIdle;
	}
	
	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}
	@NoMBean
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
    @NoMBean
	public void doIdle()
	{
		IoSession session = this.ioSession;
		boolean fireSessionIdle = true;
		
		if (session != null)
		{
			this.touch();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(1238/251, ""));
			if (sessionInfo != null)
			{
				synchronized(session)
				{
					// Checked under the session monitor so the handler count cannot change between
					// the test and the queueing.
					if (sessionInfo.getInHandler() > 0)
					{
						sessionInfo.addMessageQueue(null);
						fireSessionIdle = false;
					}
				}
			}
			
			if (fireSessionIdle)
				session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
			((BaseIoSession)session).increaseIdleCount(IdleStatus.BOTH_IDLE);
			this.touch();
		}
	}
	
	public int getIdleFrequency()
	{
		return this.idleFrequency;
	}
	
	public void setIdleFrequency(int seconds)
	{
		this.idleFrequency = seconds;
	}
	
	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}
	
	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return this.writeListener;
	}
	
	@NoMBean
	public void addAcceptConnectionAttribute(String key, AMFDataObj value) 
	{
		acceptConnectionAttributes.put(key,value);
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String key, String value) 
	{
		acceptConnectionAttributes.put(key,new AMFDataItem(value));
	}
	
	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}
	
	public long getTimebase() {
		return timebase;
	}
	
	public void setTimebase(long timebase) {
		this.timebase = timebase;
	}

	@Override
	public void incWaitingForIOCount()
	{
		waitingForIOCount++;
	}

	@Override
	public void decWaitingForIOCount()
	{
		waitingForIOCount--;
	}

	@Override
	public boolean isWaitingForIO()
	{
		return (waitingForIOCount!=0);
	}

	@Override
	public String getRepeaterOriginUrl()
	{
		String originUrl = repeaterOriginUrl;
		if (originUrl == null && appInstance != null)
			originUrl = appInstance.getRepeaterOriginUrl();
		return originUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}
	
	
	@Override
	public int getPingTimeout()
	{
		int pingTimeout = 12000;
		if (appInstance != null)
			pingTimeout = appInstance.getPingTimeout();
		else if (vHost != null)
			pingTimeout = this.vHost.getPingTimeout();
		return pingTimeout;
	}
	
	public int getValidationFrequency()
	{
		int validationFrequency = VALIDATIONFREQUENCY;
		if (appInstance != null)
			validationFrequency = appInstance.getValidationFrequency();
		else if (vHost != null)
			validationFrequency = this.vHost.getValidationFrequency();
		return validationFrequency;
	}

	@Override
	public int getMaximumPendingWriteBytes()
	{
		int maxBytes = MAXIMUMPENDINGWRITEBYTES;
		if (appInstance != null)
			maxBytes = appInstance.getMaximumPendingWriteBytes();
		else if (vHost != null)
			maxBytes = this.vHost.getMaximumPendingWriteBytes();
		return maxBytes;
	}

	public int getMaximumPendingReadBytes()
	{
		int maxBytes = MAXIMUMPENDINGREADBYTES;
		if (appInstance != null)
			maxBytes = appInstance.getMaximumPendingReadBytes();
		else if (vHost != null)
			maxBytes = this.vHost.getMaximumPendingReadBytes();
		return maxBytes;
	}

	public int getMaximumSetBufferTime()
	{
		int maxBufferTime = MAXIMUMSETBUFFERTIME;
		if (appInstance != null)
			maxBufferTime = appInstance.getMaximumSetBufferTime();
		else if (vHost != null)
			maxBufferTime = this.vHost.getMaximumSetBufferTime();
		return maxBufferTime;
	}
	
	public boolean isLiveRepeater()
	{
		if (liveRepeaterState==0)
		{
			liveRepeaterState = (this.referrer.equals(Base64.equals("", 847/208)))?1:-1;
		}
		return (liveRepeaterState>0);
	}
	
	public boolean isFlashVersionH264Capable()
	{
		// testFlashVersion gives 0 whenever a version field is present, and 0 is stored as 1, so
		// only a -1 result marks the client as not capable.
		if (flashH264CapableState==0)
		{
			flashH264CapableState = testFlashVersion(new int[] {});
			if (flashH264CapableState == 0)
				flashH264CapableState = 1;
		}
		return (flashH264CapableState>0);
	}
	
	public boolean isFlashVersion90115()
	{
		if (flashVersion90115State==0)
		{
			flashVersion90115State = testFlashVersion(new int[] {});
			if (flashVersion90115State == 0)
				flashVersion90115State = 1;
		}
		
		return (flashVersion90115State>0);
	}
	
	public boolean isFlashVersion10()
	{
		if (flashVersion10State==0)
		{
			flashVersion10State = testFlashVersion(new int[] {});
			if (flashVersion10State == 0)
				flashVersion10State = 1;
		}
		return (flashVersion10State>0);
	}
	
	public boolean isFlashMediaLiveEncoder()
	{
		if (flashMediaLiveEncoderState==0)
		{
			String flashVer = this.getFlashVer();
			if (flashVer!=null)
			{
				if (flashVer.equals(Base64.equals("", 3-(-16))))
					return false;
				
				flashMediaLiveEncoderState = (flashVer.startsWith(Base64.equals("", 367/76)) || flashVer.startsWith(Base64.equals("", 506/119)))?1:-1;
			}
		}
		
		return (flashMediaLiveEncoderState>0);
	}
	
	public int testFlashVersion(int[] versionInfo)
	{
		int result = -1;
		
		String clientVer = getFlashVer();
		
		if (clientVer != null)
		{
			clientVer = clientVer.trim();
			
			if (clientVer.length() > 0)
			{
				String[] clientVerInfo = clientVer.split(" ");
				
				if (clientVerInfo.length >= 2)
				{
					String clientVerStr = clientVerInfo[1].trim();
					if (clientVerStr.length() > 0)
					{
						String[] clientVerInt = clientVerStr.split(Base64.equals("", 27-(-37)));
						
						result = 0;
						
						int validVersions = Math.min(versionInfo.length, clientVerInt.length);
						
						for(int i=0; i<validVersions; i++)
						{
							try
							{
								int clientVal = Integer.parseInt(clientVerInt[i]);
								if (clientVal < versionInfo[i])
								{
									result = -1;
									break;
								}
								else if (clientVal > versionInfo[i])
								{
									result = 1;
									break;
								}
							}
							catch(Exception e) {}
						}
					}
				}
			}
		}
		
		return result;
	}

	public boolean isObjectEncodingAMF3()
	{
		return this.objectEncoding!=0;
	}

	public boolean isObjectEncodingAMF0()
	{
		return this.objectEncoding==0;
	}
	
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		this.controlAMFObj.setObjectEncoding(objectEncoding);
		for(AMFObj amfObj : this.respAMFObjs)
		{
			if (amfObj == null)
				continue;
			amfObj.setObjectEncoding(objectEncoding);
		}
	}
	
	public int getObjectEncoding() {
		return this.objectEncoding;
	}

	public RTPStream getRTPStream() {
		return rtpStreamRef.get();
	}

	public void setRTPStream(RTPStream rtpStream) {
		this.rtpStreamRef.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}

	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}

	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	@Override
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	@Override
	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	@Override
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}
	
	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}
	
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		String streamTypeName = FileChunk.toString(80+30, "");
		if (getStreamType() != null)
			streamTypeName = getStreamType();
		
		boolean useMediaCaster = false;
		StreamItem defSI = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (defSI !=null)
		{
			if (mediaCasterName == null)
			{
				String mediaCasterSuffix = defSI.getProperties().getPropertyStr(FileChunk.toString(272/40, ""), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(FileChunk.toString(62-(-53), ""), mediaCasterSuffix);
			}
			useMediaCaster = defSI.getProperties().getPropertyBoolean(FileChunk.toString(59*13, ""), useMediaCaster);
		}
		
		fcSubscribe(streamName, mediaCasterName, useMediaCaster);
	}
	
	public void fcSubscribe(String streamName, String mediaCasterName, boolean useMediaCaster)
	{
		if (useMediaCaster)
		{
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(this.appInstance, this, streamName);
		}
		
		MediaCasterStreamItem msi = null;

		if (mediaCasterName != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

			// The media caster definition lookup and acquire run under the map's write lock, which
			// the finally block always releases; failures are logged and leave msi null.
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();
			try
			{
				MediaCasterItem mi = vHost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mi != null)
				{
					msi = mediaCasterStreams.acquire(streamName, mi);
				}
			}
			catch(Exception in)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.equals("", 57-(-25))+in.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}

		// The holder is updated only when an item was acquired, and after the media caster lock is
		// released, so the two locks are never held together here.
		if (msi != null)
		{
			synchronized(this.fcSubscribeLock)
			{
				if (this.fcSubscribeMap == null)
				{
					this.fcSubscribeMap = new HashMap<String,FCSubscribeHolder>();
				}
				FCSubscribeHolder tmp = this.fcSubscribeMap.get(streamName);
				if (tmp == null)
				{
					tmp = new FCSubscribeHolder();
					tmp.streamName = streamName;
					tmp.mediaCasterName = mediaCasterName;
					this.fcSubscribeMap.put(tmp.streamName, tmp);
				}

				tmp.refCount++;
				tmp.items.add(msi);
			}
		}
	}
	
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> msis = new ArrayList<MediaCasterStreamItem>();
		
		synchronized(this.fcSubscribeLock)
		{
			if (this.fcSubscribeMap != null)
			{
				for(FCSubscribeHolder h : this.fcSubscribeMap.values())
				{
					msis.addAll(h.items);
					h.items.clear();
				}
				this.fcSubscribeMap.clear();
			}
		}
		
		if (msis.size()>0)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem msi : msis)
				{
					msi.release();
				}
			}
			catch(Exception in)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.toString(45-55, "")+in.toString());
				in.printStackTrace();
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}
	
	public void fcUnSubscribe(String streamName)
	{		
		String streamTypeName = Base64.equals("", 21*53);
		if (getStreamType() != null)
			streamTypeName = getStreamType();
		
		boolean useMediaCaster = false;
		StreamItem defSI = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (defSI !=null)
		{
			useMediaCaster = defSI.getProperties().getPropertyBoolean(FileChunk.toString(53*37, ""), useMediaCaster);
		}
		
		fcUnSubscribe(streamName, useMediaCaster);
	}
	
	public void fcUnSubscribe(String streamName, boolean useMediaCaster)
	{
		if (useMediaCaster)
		{
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(this.appInstance, this, streamName);
		}
		
		MediaCasterStreamItem msi = null;
		
		synchronized(this.fcSubscribeLock)
		{
			if (this.fcSubscribeMap != null)
			{
				FCSubscribeHolder tmp = this.fcSubscribeMap.get(streamName);
				if (tmp != null)
				{
					tmp.refCount--;
					if (tmp.items.size()>0)
					{
						msi = tmp.items.remove(0);
					}
				}
			}
		}
		
		if (msi != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();
			try
			{
				msi.release();
			}
			catch(Exception in)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.toString(31*19, "")+in.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	public Map<Long, IMediaStream> getStreamCache() {
		return streamCache;
	}

	public boolean isValidateFMLEConnections() {
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections) {
		this.validateFMLEConnections = validateFMLEConnections;
	}
	
	public long incAndGetLastReqChunkCounter()
	{
		return ++this.lastReqChunkCounter;
	}

	public long getLastReqChunkCounter()
	{
		return this.lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock() {
		return requestLock;
	}
	
	public Map<Long, RequestRTMPTHolder> getRequestPending() {
		// Created on the first call without locking, so every caller after that shares the same
		// map.
		if (this.requestPending==null)
		{
			this.requestPending = new HashMap<Long, RequestRTMPTHolder>();
		}
		return requestPending;
	}

	public long getRequestRTMPTSequence() {
		return requestRTMPTSequence;
	}
	
	public void setRequestRTMPTSequence(long requestRTMPTSequence) {
		this.requestRTMPTSequence = requestRTMPTSequence;
	}
}
