/*
 * Wraps one live transcoding session and its stream template for a single source stream. A license
 * check runs at construction, and a license holder is checked again on every packet. init reads
 * settings from the application context, finds the first template found on disk or at the
 * configuration URL, and loads it into the shared TranscoderStream. It then reads tuning
 * properties and initialises the session and stream. Packets and metadata reach the
 * TranscoderSession only while the license holder reports valid. Registered listeners get
 * lifecycle and codec callbacks through notify methods, each of which loops over a snapshot of the
 * listener set and logs a listener's exception rather than passing it on.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/**
 * Owns exactly one TranscoderSession and one TranscoderStream, both created with the object; no
 * method here reassigns them, so init, close and shutdown all act on the same pair.
 */
public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	private TranscoderSession transcodingSession = new TranscoderSession();
	private TranscoderStream transcodingStream = new TranscoderStream();

	/**
	 * Buffer-count defaults. init passes each current value as the fallback to getPropertyInt, so
	 * an absent property keeps these numbers: 1 for decoding, 2 for encoding.
	 */
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	/**
	 * Defaults to 5000 unless init finds the matching property; here it is only read back through
	 * its getter.
	 */
	private long streamNameGroupDelayStartTimeout = 5000L;
	/**
	 * Packet-sort defaults (enabled, buffer size 750, flush interval 75), each replaceable by a
	 * property read in init.
	 */
	private boolean sortPackets = true;	
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	
	/**
	 * Both stay null until init copies them from the application's transcoder context; templateDir
	 * is then expanded with vhost and application values.
	 */
	private String templateName = null;
	private String templateDir = null;
	
	/**
	 * Guarded by synchronizing on the set itself. Being a HashSet, registering the same listener
	 * twice keeps only one entry.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	/**
	 * Default source frame rate of 29.97 and ceiling of 80.0, both overridable in init by
	 * double-valued properties.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80.0;
	/**
	 * handlePacket and handleOnMetadata check this holder; resetStream, close and shutdown do not.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
		
	/**
	 * The constructor fails with LicensingException unless license data derived from two stored
	 * entries contains two required substrings. Nothing else is initialised here beyond the field
	 * defaults.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		// Check for a valid transcoder license
		try
		{
			// The key string and the signature below both come from the shared
			// MediaStreamBase.sinfo lookup.
			String licenseKey = (String)MediaStreamBase.sinfo.get("");
							
			// The signature entry is stored as a BigInteger and turned into its two's-complement
			// byte form before use.
			byte[] signature = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String licenseData = RTMPRequestAdapter.fS(signature, licenseKey);
			
			// Each required substring joins a value from sinfo with a fixed suffix; if either
			// substring is absent the constructor throws.
			if (licenseData.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.toString(7 * 29, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			// Second required substring, built the same way with a different lookup key and
			// suffix.
			if (licenseData.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.equals("", 55 * 55))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			// Any exception thrown above, including a failed cast or the LicensingException thrown
			// on a missing substring, is replaced by one LicensingException carrying the same
			// message, so callers see a single failure type.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Convenience overload that always logs a warning when the check fails.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}

	/**
	 * Reads two system properties and returns true only when both are set, the second matches one
	 * of two accepted values, and the first matches one accepted value. With logWarning set, a
	 * false result also logs both values.
	 */
	public static boolean isTranscoderAvailable(boolean logWarning)
	{
		boolean isAvailable = false;
		
		String ffmpegArch = System.getProperty(Base64.equals("", -52 - -11));
		String archDataModel = System.getProperty(FileChunk.toString(19 * 59, ""));
		
		// When the second property is unset, a per-OS default fills it in for Windows, Linux and
		// macOS. On any other OS it stays null, and the method then returns false.
		if (archDataModel == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
			{
				archDataModel = Base64.equals("", 61 * 35);
			}
			else if (SystemUtils.IS_OS_LINUX)
			{
				archDataModel = FileChunk.toString(433 / 88, "");
			}
			else if (SystemUtils.IS_OS_MAC_OSX)
			{
				archDataModel = Base64.equals("", 14 + 53);
			}
		}
		
		// The null checks come first, so a missing property gives false rather than a
		// NullPointerException from equals.
		if (ffmpegArch != null && archDataModel != null && (archDataModel.equals(FileChunk.toString(-33 - -24, "")) || archDataModel.equals(FileChunk.toString(119 + 38, ""))) && ffmpegArch.equals(FileChunk.toString(608 / 98, "")))
			isAvailable = true;
		
		// The warning includes both values, even when one of them is null.
		if (logWarning && !isAvailable)
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 37 - 28)+archDataModel+Base64.equals("", 57 + 93)+ffmpegArch);
		
		return isAvailable;
	}

	/**
	 * Order matters: listeners get onInitStart before the base init runs, before-template and
	 * after-template hooks bracket the template search, and onInitStop fires only after the
	 * session and stream are initialised.
	 */
	@Override
	public void init(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		notifyInitStart(streamName, transcoderName, appInstance, liveStreamTranscoderItem);
		super.init(streamName, transcoderName, appInstance, liveStreamTranscoderItem);
		
		// Template name and directory come from the application context and overwrite any value
		// set through the setters before init.
		LiveStreamTranscoderApplicationContext context = appInstance.getTranscoderApplicationContext();
		templateName = context.getTemplateName();
		templateDir = context.getTemplateDir();
		
		IVHost vhost = appInstance.getVHost();
		
    	// Substitution values for expanding the template directory: vhost name, vhost home path,
    	// application name and instance name.
    	Map<String,String> values = new HashMap<String,String>();
    	values.put(Base64.equals("", 449 / 123), vhost.getName());
    	values.put(Base64.equals("", 37 - 9), vhost.getHomePath());
    	values.put(FileChunk.toString(-2 - -23, ""), appInstance.getApplication().getName());
    	values.put(Base64.equals("", -60 - 43), appInstance.getName());
    	
        templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, values);
		
		this.notifyInitBeforeLoadTemplate();
		
		// Candidate template names are tried in order; the loop stops at the first one that
		// resolves to a location and is loaded.
		String[] templateNameList = templateName.split("");
		for(int i=0;i<templateNameList.length;i++)
		{
			String fileTemplateName = templateNameList[i].trim();
			// Entries that are empty after trimming are skipped.
			if (fileTemplateName.length() > 0)
			{
				// The stream name replaces a placeholder token, so one configured name can pick a
				// different template file for each stream.
				fileTemplateName = fileTemplateName.replace(Base64.equals("", -49 - 8), streamName);
				
				String templateFilePath = templateDir + "" + fileTemplateName;
				
				String templateURL = null;
				
				// A template file that exists under templateDir takes priority; the configuration
				// URL is consulted only when no local file is found.
				if (templateURL == null && new File(templateFilePath).exists())
					templateURL = URLUtils.pathToFileURL(templateFilePath);
				
				// Fall back to a template served from the configuration URL
				if (templateURL == null)
				{
					// When Bootstrap returns no config URL, a candidate without a local file is
					// skipped.
					String baseURLStr = Bootstrap.getConfigURL();
					if (baseURLStr != null)
					{
						String appName = appInstance.getApplication().getName();
						
						// The query combines the URL-encoded vhost name, a fixed value, the
						// application name and the template name. The remote template is used only
						// if TranscoderStreamUtils confirms it exists, and the URL built with
						// those encoded values then becomes the template location.
						if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(baseURLStr,FileChunk.toString(61 - 42, "")+URLUtils.encodeValue(vhost.getName())+FileChunk.toString(779 / 184, "")+URLUtils.encodeValue(FileChunk.toString(-13 - 52, ""))+FileChunk.toString(670 / 193, "")+URLUtils.encodeValue(appName)+Base64.equals("", 25 * 27)+URLUtils.encodeValue(fileTemplateName))))
						{
							templateURL = URLUtils.appendParamsToUrl(baseURLStr, Base64.equals("", 55 * 49) + URLUtils.encodeValue(vhost.getName()) + Base64.equals("", 35 - 63) + URLUtils.encodeValue(FileChunk.toString(707 / 134, "")) + FileChunk.toString(23 + 73, "") + URLUtils.encodeValue(appName) + Base64.equals("", -45 - 47) + URLUtils.encodeValue(fileTemplateName));
						}						
					}
				}
				
				if (templateURL != null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.toString(31 * 21, "") + appInstance.getContextStr() + "" + streamName + FileChunk.toString(-60 - -22, "") +templateURL);
					// The template is loaded into the shared transcodingStream. The break ensures
					// that at most one candidate is loaded even when several resolve.
					TranscoderStreamUtils.loadTemplate(this, transcodingStream, templateURL);
					
					break;
				}
			}
		}
		
		// Fires whether or not any template was found, so listeners cannot rely on a template
		// being present here.
		this.notifyInitAfterLoadTemplate();
		
    	WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
    	// The full stream description is built only at debug level, which avoids the toString cost
    	// otherwise.
    	if (logger.isDebugEnabled())
			logger.debug(Base64.equals("", 304 / 65)+appInstance.getContextStr()+""+streamName+Base64.equals("", 38 + 107)+transcodingStream.toString());
		
    	
		// Each property read uses the field's current value as its default, so a value set through
		// a setter before init survives unless the property overrides it.
		this.videoDecodingBuffers = super.properties.getPropertyInt(FileChunk.toString(59 * 35, ""),this.videoDecodingBuffers);
		this.videoEncodingBuffers = super.properties.getPropertyInt(Base64.equals("", 15 * 35),this.videoEncodingBuffers);
		this.audioDecodingBuffers = super.properties.getPropertyInt(Base64.equals("", 69 + 16),this.audioDecodingBuffers);
		this.audioEncodingBuffers = super.properties.getPropertyInt(FileChunk.toString(-23 - 1, ""),this.audioEncodingBuffers);
		this.sortPackets = super.properties.getPropertyBoolean(Base64.equals("", 196 / 51),this.sortPackets);
		this.sortBufferSize = super.properties.getPropertyInt(FileChunk.toString(966 / 209, ""),this.sortBufferSize);
		this.sortFlushInterval = super.properties.getPropertyInt(Base64.equals("", 37 * 21),this.sortFlushInterval);
		this.streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(Base64.equals("", 792 / 180), this.streamNameGroupDelayStartTimeout);
		this.sourceStreamFrameRate = super.properties.getPropertyDouble(FileChunk.toString(1196 / 230, ""), this.sourceStreamFrameRate);
		this.sourceStreamMaxFrameRate = super.properties.getPropertyDouble(Base64.equals("", 28 - -48), this.sourceStreamMaxFrameRate);
		
		// Runs after the template load and the property reads, so both objects are initialised
		// once the template and settings are final for this init. The session is initialised
		// before the stream.
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);
		
		this.notifyInitStop();
	}
	
	/**
	 * Depends on transcodingStream's own emptiness check; init fills that stream only when a
	 * template resolves.
	 */
	public boolean isTemplateLoaded()
	{
		return !transcodingStream.isEmpty();
	}
	
	/**
	 * Joins the vhost name, the instance context string and the stream name for use in logging and
	 * identification.
	 */
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName()+""+getAppInstance().getContextStr()+""+getStreamName();
	}	
	
	/**
	 * Builds a property name from a prefix, the codec's FLVUtils name and a suffix, so each audio
	 * codec can choose its own decoder implementation; returns 0 when the property is unset.
	 */
	public int getDecoderAudioImplementation(int audioCodecId) 
	{
		int defaultValue = 0;
		String propName = FileChunk.toString(45 * 57, "")+FLVUtils.audioCodecToString(audioCodecId)+Base64.equals("", 93 - 87);
		
		return super.properties.getPropertyInt(propName, defaultValue);
	}

	/**
	 * Video counterpart of getDecoderAudioImplementation, keyed by the FLVUtils video codec name
	 * and also defaulting to 0.
	 */
	public int getDecoderVideoImplementation(int videoCodecId)
	{
		int defaultValue = 0;
		String propName = FileChunk.toString(-55 - -60, "")+FLVUtils.videoCodecToString(videoCodecId)+Base64.equals("", 334 / 88);
		
		return super.properties.getPropertyInt(propName, defaultValue);
	}
	
	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}

	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}
	
	/**
	 * While the license holder is not valid, packets are dropped without any log or error.
	 */
	public void handlePacket(IMediaStream stream,AMFPacket packet)
	{
		if (licenseHolder.isValid())
			transcodingSession.handlePacket(stream, packet);
	}	

	/**
	 * Metadata is gated by the same license check as packets, and its position and immediate flag
	 * are passed through unchanged.
	 */
	public void handleOnMetadata(IMediaStream stream,AMFPacket packet,long pos,boolean immediate)
	{
		if (licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, packet, pos, immediate);
	}
	
	/**
	 * Listeners hear about the reset before the session resets its state for the stream.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}

	/**
	 * Closes the stream before the session. Unlike shutdown, no listener callbacks are sent.
	 */
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}

	/**
	 * Listeners get onShutdownStart before and onShutdownStop after the stream and session are
	 * shut down, in that order.
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}
	
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	/**
	 * Calling this before init sets the default that init's property read falls back to.
	 */
	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	/**
	 * init overwrites this from the application context, so a value set earlier does not affect
	 * template lookup.
	 */
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	/**
	 * init also replaces this with the context directory after environment expansion.
	 */
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	/**
	 * The lock keeps registration from racing with copyActionListeners taking a snapshot.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	/**
	 * Removes the event listener that is already registered
	 * @param listener 		the class implementing ILiveStreamTranscoderActionNotify that will be removed from the update notifier
	 * @return boolean 		is true when the listener is removed otherwise false
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify listener)
	{
		// Returns false when the listener was never registered.
		synchronized(actionListeners)
		{
			return actionListeners.remove(listener);
		}
	}
	
	/**
	 * Copies the listeners while holding the lock, then releases it so callbacks run outside it; a
	 * listener may add or remove listeners during a callback without changing the loop in
	 * progress. Returns null rather than an empty list when none are registered, so every caller
	 * checks for null.
	 */
	private List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = null;

		synchronized(actionListeners)
    	{
    		if (actionListeners.size() > 0)
    		{
    			listeners = new ArrayList<ILiveStreamTranscoderActionNotify>();
    			listeners.addAll(actionListeners);
    		}
    	}
		
		return listeners;
	}
	
	/**
	 * Called from init before the base class is initialised, so listeners here see the raw init
	 * arguments.
	 */
	public void notifyInitStart(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onInitStart(this,streamName, transcoderName, appInstance, liveStreamTranscoderItem);
				}
				catch(Exception e)
				{
					// A failing listener is logged and skipped; the remaining listeners are still
					// called.
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 27 * 19)+e.toString());
				}
			}
    	}		
	}

	/** This method must be called after the template is loaded into memory */
	public void notifyInitStop()
	{
    	// Called as the last step of init, after the session and stream are both initialised.
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onInitStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 13 * 3)+e.toString());
				}
			}
    	}		
	}
	
	public void notifyShutdownStart()
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onShutdownStart(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(55 * 11, "")+e.toString());
				}
			}
    	}		
	}

	/**
	 * Called by shutdown after the stream and session have already shut down.
	 */
	public void notifyShutdownStop()
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onShutdownStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(-50 + 90, "")+e.toString());
				}
			}
    	}		
	}
	
	/**
	 * Called by resetStream before the session is reset.
	 */
	public void notifyResetStream()
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onResetStream(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(24 - 13, "")+e.toString());
				}
			}
    	}
	}

	/** This method must be called before the template is loaded into memory */
	public void notifyInitBeforeLoadTemplate()
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onInitBeforeLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 19 + 67)+e.toString());
				}
			}
    	}
	}

	/** This method must be called after the template is loaded into memory */
	public void notifyInitAfterLoadTemplate()
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onInitAfterLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 27 - -62)+e.toString());
				}
			}
    	}
	}

	/**
	 * Passes the computed source video bitrate to listeners unchanged. Its callers are outside
	 * this class, and no bitrate is stored here.
	 */
	public void notifyCalculateSourceVideoBitrate(long videoBitrate)
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onCalculateSourceVideoBitrate(this,videoBitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(1396 / 223, "")+e.toString());
				}
			}
    	}
	}

	/**
	 * Audio counterpart of notifyCalculateSourceVideoBitrate, also a pure pass-through.
	 */
	public void notifyCalculateSourceAudioBitrate(long audioBitrate)
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onCalculateSourceAudioBitrate(this,audioBitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(30 - 7, "")+e.toString());
				}
			}
    	}
	}

	/**
	 * Lets listeners act on each destination as it is created; the destination object itself is
	 * handed to every listener.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination destination)
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionDestinationCreate(this, destination);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 21 + 45)+e.toString());
				}
			}
    	}		
	}
	
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode videoEncode)
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionVideoEncodeCreate(this, videoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(21 * 61, "")+e.toString());
				}
			}
    	}		
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode audioEncode)
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionAudioEncodeCreate(this, audioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 37 * 9)+e.toString());
				}
			}
    	}		
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode dataEncode)
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionDataEncodeCreate(this, dataEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 510 / 81)+e.toString());
				}
			}
    	}		
	}

	/**
	 * Init-stage callback for a video encoder, distinct from the create and setup callbacks, which
	 * are sent through their own notify methods.
	 */
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode videoEncode)
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionVideoEncodeInit(this, videoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 45 + 40)+e.toString());
				}
			}
    	}		
	}
	
	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode audioEncode)
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionAudioEncodeInit(this, audioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(-43 - -49, "")+e.toString());
				}
			}
    	}		
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode dataEncode)
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionDataEncodeInit(this, dataEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(11 * 3, "")+e.toString());
				}
			}
    	}
	}
	
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode videoEncode)
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionVideoEncodeSetup(this, videoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 363 / 53)+e.toString());
				}
			}
    	}		
	}
	
	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode audioEncode)
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionAudioEncodeSetup(this, audioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(90 - 43, "")+e.toString());
				}
			}
    	}		
	}
	
	/**
	 * Sends the encoder together with the codec details it reported, so a listener can relate the
	 * two.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode videoEncode, MediaCodecInfoVideo mediaCodecInfoVideo)
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionVideoEncodeCodecInfo(this, videoEncode, mediaCodecInfoVideo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(7 * 49, "")+e.toString());
				}
			}
    	}		
	}
	
	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode audioEncode, MediaCodecInfoAudio mediaCodecInfoAudio)
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionAudioEncodeCodecInfo(this, audioEncode, mediaCodecInfoAudio);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(83 + 51, "")+e.toString());
				}
			}
    	}		
	}
	
	/**
	 * Decode-side codec details carry no encoder object, only the codec information.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionVideoDecodeCodecInfo(this, mediaCodecInfoVideo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 17 - 30)+e.toString());
				}
			}
    	}		
	}
	
	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionAudioDecodeCodecInfo(this, mediaCodecInfoAudio);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(15 * 13, "")+e.toString());
				}
			}
    	}		
	}

	/**
	 * Register and unregister callbacks form a pair; listeners keeping their own per-group state
	 * should handle both.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onRegisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(732 / 171, "")+e.toString());
				}
			}
    	}		
	}

	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
    	List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
    	
    	if (listeners != null)
    	{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onUnregisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(53 * 11, "")+e.toString());
				}
			}
    	}		
	}


	/**
	 * Holds either the 5000 default or the value of the property read during init.
	 */
	public long getStreamNameGroupDelayStartTimeout() {
		return streamNameGroupDelayStartTimeout;
	}

	public double getSourceStreamFrameRate() 
	{
		return sourceStreamFrameRate;
	}
	
	public void setSourceStreamFrameRate(double sourceStreamFrameRate) 
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}
	
	/**
	 * The ceiling defaults to 80.0 and can be changed by property or setter; it is only stored
	 * here.
	 */
	public double getSourceStreamMaxFrameRate() 
	{
		return sourceStreamMaxFrameRate;
	}
	
	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate) 
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}
	
	/**
	 * Exposes the same holder that gates packet and metadata forwarding, so a caller can change
	 * validity for this transcoder.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
	
	/**
	 * Delegates entirely to the session, which decides how the timeout is applied.
	 */
	public boolean isTranscoderActive(long transcodeTimeout)
	{
		return transcodingSession.isSessionActive(transcodeTimeout);
	}

}
