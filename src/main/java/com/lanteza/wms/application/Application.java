/*
 * Keeps the named instances of one application under a virtual host and creates each one the first
 * time it is looked up. It destroys them on shutdown, on request, or when the watchdog finds them
 * idle past their timeouts. Every read or change of the instance map happens under the virtual
 * host's application read-write lock, and listeners hear of each create and destroy. I/O counters
 * from the instances are added into application-wide and per-index totals. Inner classes pass
 * connection and license events from each instance's counters to the application's counters,
 * checking an XOR-transformed byte array after each event and exiting the process on mismatch.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	private String name = "";			// name of the app
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();	// map of app instances
	private IVHost vhost = null;		// vhost this app belongs to
	/**
	 * Returned as is by getProperties, so callers change this object directly.
	 */
	protected WMSProperties properties = new WMSProperties();
	
    /**
     * Guarded by synchronizing on the set itself. Because it is a set, registering the same
     * listener twice has no further effect.
     */
    private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();
	/**
	 * Application-wide I/O totals. updateIOPerformance adds every live instance into them, and
	 * destroyInstance adds a departing instance's counts one last time.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * One counter per licenseValueId, valid indexes 0 to 6. The constructor sizes its loop by this
	 * array and fills connectionCounters in the same loop, so both arrays need the same length.
	 */
	private IOPerformanceCounter ioPerformanceCounters[] = new IOPerformanceCounter[7];
	/**
	 * Clone of ioPerformance taken at the previous addIOPerformance call and used as the baseline
	 * for the next one. It is null before the first call.
	 */
	private IOPerformanceCounter ioPerformanceLast = null;
	/**
	 * Per-index baselines matching ioPerformanceCounters, each null until addIOPerformance(int,
	 * ...) has run for that index.
	 */
	private IOPerformanceCounter ioPerformanceCountersLast[] = new IOPerformanceCounter[7];
	
	/**
	 * Aggregate connection counter, updated by every instance's ConnectionNotifier.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One counter per license type, indexes 0 to 13. Each is built with its own index, and
	 * LicenseNotifier picks the slot by getLicenseType().
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[14];
    
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per connection type counters, indexed by connectionInfo.getConnectionType() in
	 * ConnectionNotifier, so that type must be 0 to 6.
	 */
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[7];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	/**
	 * Backs getDateStarted, getTimeRunning, getTimeRunningSeconds and updateLoggingDuration.
	 */
	private ElapsedTimer elapsedTimer = new ElapsedTimer();

	public Application(String name, IVHost vhost)
	{
		this.name = name;
		this.vhost = vhost;

		// Fills both seven-slot arrays so that later index lookups never find a null slot.
		for(int i=0;i < ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		for(int i=0;i < licenseCounters.length;i++)
		{
			// Each counter gets its index as its type and shares the single licenseValidator of
			// this application.
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}

	@Override
	public void shutdown(boolean lock)
	{
		List<String> list = new ArrayList<String>();	// copy of the app instance names to iterate over

		WMSReadWriteLock lockObjApp = vhost.getApplicationLock();
		// The write lock is held for the whole shutdown, and destroyInstance takes the same write
		// lock again inside it.
		lockObjApp.writeLock().lock();
		
		try
		{
			// Names are copied first because destroyInstance removes entries from appInstances,
			// and removing while iterating keySet would throw ConcurrentModificationException.
			for(String instName : appInstances.keySet())
				list.add(new String(instName));
		
			for(String instName : list)
			{
				IApplicationInstance appInstance = getAppInstance(instName);
				// The logging context is reset before and after each destroy.
				VHostUtils.clearLoggingContext();
				if (appInstance != null)
					destroyInstance(appInstance, lock);
				VHostUtils.clearLoggingContext();
			}
			
			list.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(22 + 69, "") + e.toString());
		}
		finally
		{
			lockObjApp.writeLock().unlock();	
		}
		
	}
	
	@Override
	public void shutdownAppInstance(String appInstanceName)
	{
		WMSReadWriteLock lockObjApp = vhost.getApplicationLock();
		lockObjApp.writeLock().lock();
		
		try
		{
			// fixName is applied so the key matches the form under which getAppInstance stored the
			// instance.
			String name = ApplicationInstance.fixName(appInstanceName);
			ApplicationInstance appInstance = (ApplicationInstance) appInstances.get(name);
			if (appInstance != null)
			{
				// Clients are disconnected first. The instance is then destroyed with lock set to
				// false.
				appInstance.disconnectAllClients();
				destroyInstance(appInstance, false);
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(Application.class).error(Base64.equals("", 293 / 68) + e.toString());
		}
		finally
		{
			lockObjApp.writeLock().unlock();	
		}
	}
	
	@Override
	public int getInstanceCount()
	{
		// Stays 0 if reading the size throws.
		int result = 0;
		
		WMSReadWriteLock lockObjApp = vhost.getApplicationLock();
		lockObjApp.readLock().lock();
		
		try
		{
			result = appInstances.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.equals("", 105 + 120) + e.toString());
		}
		finally
		{
			lockObjApp.readLock().unlock();	
		}

		return result;
	}
	
	public List<String> getAppInstanceNames()
	{
		// A snapshot copy: instances created or destroyed later are not reflected in it.
		List<String> result = new ArrayList<String>();
		
		WMSReadWriteLock lockObjApp = vhost.getApplicationLock();
		lockObjApp.readLock().lock();
		
		try
		{
			result.addAll(appInstances.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.equals("", 120 + 59) + e.toString());
		}
		finally
		{
			lockObjApp.readLock().unlock();	
		}
		
		return result;
	}
	
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		// destroyInstance takes the application write lock itself, so callers need not hold it.
		destroyInstance(appInstance, false);
	}
	
	/**
	 * Order matters. The instance's I/O is folded into the totals, it is logged and shut down,
	 * listeners are told while it is still in the map, and only then is it removed. If shutdown
	 * throws, the entry stays mapped and listeners are not notified.
	 */
	private final void destroyInstance(IApplicationInstance appInstance, boolean lock)
	{		
		WMSReadWriteLock lockObjApp = vhost.getApplicationLock();
		lockObjApp.writeLock().lock();
		
		try
		{
			// The name is read before shutdown so the map key can still be removed afterwards.
			String appInstName = appInstance.getName();
			
            ((ApplicationInstance)appInstance).addIOPerformance(ioPerformance);
			
			WMSLoggerFactory.getLoggerObj(appInstance).info(this.getName()+""+appInstName, null, Base64.equals("", 345 / 96), "", 200, appInstName);
			appInstance.shutdown(lock, true);
			
			notifyApplicationInstanceDestroy(appInstance);
			appInstances.remove(appInstName);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(91 + 30, "") + e.toString());
    		e.printStackTrace();
		}
		finally
		{
			lockObjApp.writeLock().unlock();
		}
	}

	public void doWatchdog()
	{
		List<String> list = new ArrayList<String>();	// copy of the app instance names, taken under the read lock
		// One timestamp serves every instance checked in this pass.
		long currentTime = System.currentTimeMillis();

		WMSReadWriteLock lockObjApp = vhost.getApplicationLock();
		// Only a read lock is needed to snapshot the names. The write lock is then taken per
		// instance, so other callers can work between instances.
		lockObjApp.readLock().lock();
		try
		{
			list.addAll(appInstances.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(1121 / 203, "") + e.toString());
		}
		finally
		{
			lockObjApp.readLock().unlock();
		}
		
		for(String instanceName : list)
		{
			boolean instanceRemoved = false;
			IApplicationInstance appInstance = null;
			VHostUtils.clearLoggingContext();
			
			lockObjApp.writeLock().lock();
			try
			{
				// Looked up again because the instance may have been destroyed since the snapshot.
				// A null result skips it.
				appInstance = appInstances.get(instanceName);
				if (appInstance != null)
				{
					WMSReadWriteLock lockObjInst = appInstance.getClientsLockObj();
		
					int connectionCnt = 0;
					int removeCnt = 0;
					long removeTimer = 0;
					long removeTimeout = 0;
					long lastClientRemovedTime = 0;
					long touchTimeout = 0;
					long lastTouchTime = 0;
					
					// The instance's clients lock is held while its counts are read, so the idle
					// decision uses one consistent view.
					lockObjInst.writeLock().lock();
					try
					{
						connectionCnt = appInstance.getClientCount();
						removeCnt = appInstance.getClientCountTotal();
						lastClientRemovedTime = ((ApplicationInstance)appInstance).getClientRemoveTime();
		
						long mediaCasterCnt = appInstance.getMediaCasterStreams().getMediaCasterCount();
						long rtpSessionCnt = appInstance.getRTPSessionCount();
						long httpStreamerSessionCnt = appInstance.getHTTPStreamerSessionCount();
						long publisherCnt = appInstance.getPublisherCount();
						
						lastTouchTime = appInstance.getLastTouchTime();
						touchTimeout = appInstance.getApplicationInstanceTouchTimeout();
						
						// Milliseconds since the last client left. For example, with currentTime
						// 100000 and lastClientRemovedTime 40000 the timer is 60000, which exceeds
						// a removeTimeout of 30000.
						removeTimer = (currentTime-lastClientRemovedTime);
						removeTimeout = appInstance.getApplicationTimeout();
						
						// Destroys only when nothing is connected or streaming and at least one
						// client has ever come and gone. A removeTimeout of 0 disables removal.
						// Touch is either disabled (negative lastTouchTime) or stale. With
						// currentTime 100000, lastTouchTime 95000 and touchTimeout 10000, the gap
						// of 5000 is not greater, so the instance is kept.
						if (connectionCnt == 0 && mediaCasterCnt	== 0 && rtpSessionCnt == 0 && httpStreamerSessionCnt == 0 && publisherCnt == 0 && removeCnt > 0 && removeTimeout > 0 && lastClientRemovedTime > 0 && removeTimer > removeTimeout && 
								(lastTouchTime < 0 ||  (currentTime-lastTouchTime) > touchTimeout))
						{
							destroyInstance(appInstance, false);
							instanceRemoved = true;
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(562 / 118, "") + e.toString());
					}
					finally
					{
						lockObjInst.writeLock().unlock();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(Base64.equals("", 9 * 15) + e.toString());
			}
			finally
			{
				lockObjApp.writeLock().unlock();
			}

			// The instance's own watchdog runs only for instances that survived, and only after
			// both locks have been released.
			if (appInstance != null && !instanceRemoved)
			{
				((ApplicationInstance)appInstance).doWatchdog();
			}
			
			VHostUtils.clearLoggingContext();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanteza.wms.application.IApplication#getApplicationPath()
	 */
	public String getApplicationPath()
	{
		// The path is the virtual host's home path, a separator string and the application name,
		// joined anew on each call.
		String appPath = vhost.getHomePath() + Base64.equals("", 1446 / 251) + name;

		try
		{
			File appDir = new File(appPath);
			// mkdir creates only the last directory level, and its result is not checked. The path
			// is returned whether or not the directory exists.
			if (appDir.exists() == false)
				appDir.mkdir();
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(45 * 61, "") + e.toString());
		}

		// return the full path of the app
		return appPath;
	}
	
	public String getConfigPath()
	{
		String appPath = vhost.getHomePath() + Base64.equals("", 25 + 100) + name + FileChunk.toString(782 / 245, "");

		// fall back to the default config if the app has none of its own
		File f = new File(appPath);
		// Existence is checked on every call. Once the application's own file appears, it is used
		// instead of the virtual-host-level fallback.
		if (f.exists() == false)
			appPath = vhost.getHomePath() + FileChunk.toString(20 - -16, "");
		
		return appPath;
	}
	
	public boolean isAppInstanceLoaded(String applicationInstance)
	{
		boolean result = false;
		
		WMSReadWriteLock lockObjApp = vhost.getApplicationLock();
		lockObjApp.readLock().lock();

		try
		{
			// Unlike getAppInstance, no fixName is applied, so the argument must already be in the
			// stored form to match.
			result = appInstances.containsKey(applicationInstance);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(5 * 53, "") + e.toString());
		}
		finally
		{
			lockObjApp.readLock().unlock();
		}

		return result;
	}

	public IApplicationInstance getAppInstance(String instanceName)
	{
		// The same normalization shutdownAppInstance uses, so all three methods agree on map keys.
		instanceName = ApplicationInstance.fixName(instanceName);

		// get the instance of the app
		IApplicationInstance appInstance = null;

		WMSReadWriteLock lockObjApp = vhost.getApplicationLock();
		// The write lock covers the lookup too, so the check and create happen together and two
		// callers cannot both create the same name.
		lockObjApp.writeLock().lock();
		
		try
		{
			appInstance = appInstances.get(instanceName);
	
			// if we cant find one, create it
			if (appInstance == null)
			{
				// create app instance
				appInstance = new ApplicationInstance(instanceName, this);
				// connect to the new one and keep track of it
				appInstances.put(instanceName, appInstance);
				
				WMSLoggerFactory.initContextLogging(appInstance);

				// One notifier per instance forwards its connection events into this application's
				// counters.
				ConnectionNotifier cn = new ConnectionNotifier(this);
				appInstance.getConnectionCounter().addConnectionListener(cn);

				// One LicenseNotifier per license type is registered on the instance's counter of
				// the same index, fourteen in all.
				for(int i=0;i < licenseCounters.length;i++)
				{
					LicenseNotifier ln = new LicenseNotifier(this);
					((ApplicationInstance)appInstance).getLicenseCounter(i).addLicenseListener(ln);
				}
				
				((ApplicationInstance)appInstance).init();
				appInstance.getModFunctions().onAppStart(appInstance);


				notifyApplicationInstanceCreate(appInstance);
				((ApplicationInstance)appInstance).notifyModuleLoadAll();
				
				WMSLoggerFactory.getLoggerObj(appInstance).info(this.getName()+""+instanceName, null, Base64.equals("", 5 - 50), "", 200, instanceName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(32 + 60, "") + e.toString());
		}
		finally
		{
			lockObjApp.writeLock().unlock();
		}
		
		return appInstance;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanteza.wms.application.IApplication#getName()
	 */
	public String getName()
	{
		return name;
	}
	
	public void setName(String Name)
	{
		this.name = Name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanteza.wms.application.IApplication#getVHost()
	 */
	public IVHost getVHost()
	{
		return vhost;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanteza.wms.application.IApplication#getProperties()
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized(instanceListeners)
		{
			instanceListeners.add(listener);
		}
	}
	
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized(instanceListeners)
		{
			instanceListeners.remove(listener);
		}
	}

	public void notifyApplicationInstanceCreate(IApplicationInstance instance)
	{
		// Listeners are copied under the set's lock and called outside it, so a callback can add
		// or remove listeners without ConcurrentModificationException.
		ArrayList<IApplicationInstanceNotify> cloneListeners = null;
		synchronized(instanceListeners)
		{
			cloneListeners = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}
		
		for(IApplicationInstanceNotify listener : cloneListeners)
			listener.onApplicationInstanceCreate(instance);	
	}
	
	/**
	 * Called from destroyInstance while the application write lock is held, before the instance
	 * leaves the map.
	 */
	public void notifyApplicationInstanceDestroy(IApplicationInstance instance)
	{
		ArrayList<IApplicationInstanceNotify> cloneListeners = null;
		synchronized(instanceListeners)
		{
			cloneListeners = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}
		
		for(IApplicationInstanceNotify listener : cloneListeners)
			listener.onApplicationInstanceDestroy(instance);
	}
	
	public IOPerformanceCounter updateIOPerformance()
	{
	    List<ApplicationInstance> list = null;
	    boolean debug=false;
	    
        WMSReadWriteLock lockObjApp = vhost.getApplicationLock();
        
        // Only the list copy is made under the read lock. Adding counts into ioPerformance happens
        // after the lock is released.
        lockObjApp.readLock().lock();
        
        try
        {
            // The raw Collection cast copies IApplicationInstance values into a list of
            // ApplicationInstance. getAppInstance stores only ApplicationInstance objects.
            list = new ArrayList<ApplicationInstance>( (java.util.Collection) appInstances.values() );
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(55 + 47, "") + e.toString());
        }
        finally
        {
            lockObjApp.readLock().unlock();
        }
        
        if (list != null)
        {
            if (debug)
                WMSLoggerFactory.getLogger(VHostWatchdog.class).info( Base64.equals("", 116 + 123) + list.size() );
            
	        for(ApplicationInstance appInstance : list)
	        {
	            if (debug)
	                WMSLoggerFactory.getLogger(VHostWatchdog.class).info( Base64.equals("", 117 + 74) + appInstance.getName() );
	
	            appInstance.addIOPerformance(ioPerformance);
	        }
        }
        
        return ioPerformance;
	}

	/**
	 * licenseValueId must be 0 to 6, or the array index throws.
	 */
	public IOPerformanceCounter updateIOPerformance(int licenseValueId)
	{
        List<ApplicationInstance> list = null;
        
        WMSReadWriteLock lockObjApp = vhost.getApplicationLock();
        
        lockObjApp.readLock().lock();
        
        try
        {
            list = new ArrayList<ApplicationInstance>( (java.util.Collection) appInstances.values() );
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(39 * 21, "") + e.toString());
        }
        finally
        {
            lockObjApp.readLock().unlock();
        }
        
        if (list != null)
        {
            for(ApplicationInstance appInstance : list)
                appInstance.addIOPerformance(licenseValueId, ioPerformanceCounters[licenseValueId]);
        }
        
		return ioPerformanceCounters[licenseValueId];		
	}

	/**
	 * The parameter shadows the field. The totals are refreshed and cloned, and the clone and the
	 * previous clone are passed to the caller's counter through addDifference. The clone then
	 * becomes the next baseline.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		updateIOPerformance();

		IOPerformanceCounter ioPerformanceTmp = this.ioPerformance.clone();
		ioPerformance.addDifference(ioPerformanceTmp, ioPerformanceLast);
		ioPerformanceLast = ioPerformanceTmp;		
		
        return this.ioPerformance;
	}	

	/**
	 * The same baseline scheme as addIOPerformance, kept separately for each licenseValueId.
	 */
	public IOPerformanceCounter addIOPerformance(int licenseValueId, IOPerformanceCounter ioPerformance)
	{
		updateIOPerformance(licenseValueId);
		
		IOPerformanceCounter ioPerformanceTmp = ioPerformanceCounters[licenseValueId].clone();
		ioPerformance.addDifference(ioPerformanceTmp, ioPerformanceCountersLast[licenseValueId]);
		ioPerformanceCountersLast[licenseValueId] = ioPerformanceTmp;	
		
		return ioPerformanceCounters[licenseValueId];
	}	

	/**
	 * This and the following getters read the totals as of the last updateIOPerformance or
	 * destroyInstance, without refreshing them.
	 */
	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}
	
	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}
	
	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}
	
	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

    public long getMessagesInBytes()
    {
        return ioPerformance.getMessagesInBytes();
    }
    
    public double getMessagesInBytesRate()
    {
        return ioPerformance.getMessagesInBytesRate();
    }
    
    public long getMessagesOutBytes()
    {
        return ioPerformance.getMessagesOutBytes();
    }
    
    public double getMessagesOutBytesRate()
    {
        return ioPerformance.getMessagesOutBytesRate();
    }
    
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	
	/**
	 * licenseValueId must be 0 to 6, matching connection types.
	 */
	public ConnectionCounterSimple getConnectionCounter(int licenseValueId)
	{
		return connectionCounters[licenseValueId];
	}
	
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}
	
	
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	public void updateLoggingDuration()
	{
		// Milliseconds are divided by 1000.0, so 125000 becomes 125.0.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-47 - 19, ""), new Double(elapsedTimer.getTime()/1000.0));
	}
	
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int licenseValueId)
	{
		return ioPerformanceCounters[licenseValueId];
	}

	public String readAppConfig(String streamName)
	{
		// getConfigPath may return the virtual-host-level fallback, so this can read the shared
		// file.
		return Server.readXMLConfig(getConfigPath());
	}
	
	public boolean writeAppConfig(String streamName, String xmlData)
	{
		// While the application has no config file of its own, this writes to the
		// virtual-host-level fallback path.
		return Server.writeXMLConfig(getConfigPath(), xmlData);
	}

	/**
	 * Before the virtual host's validator sees the bytes, it transforms them in place, so the
	 * caller's array is altered.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
	    private Application app = null;

	    public ConnectionValidator(Application app)
	    {
	        this.app = app;
	    }

	    public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionInfo, byte[] connectionMetePackage)
	    {
	    	// Reads a BigInteger from MediaStreamBase.sinfo. Its two's-complement bytes are the
	    	// XOR source.
	    	BigInteger x = (BigInteger)MediaStreamBase.sinfo.get(Base64.equals("", 51 * 7));
	    	byte xBytes[] = x.toByteArray();
	    	for (int i = 0; i < connectionMetePackage.length; i++)
			{
	    		// XOR bytes are taken cyclically with offset 8. With a five-byte xBytes, byte 0
	    		// uses xBytes[3] and byte 1 uses xBytes[4].
	    		connectionMetePackage[i] = (byte)(connectionMetePackage[i] ^ xBytes[(i+8)%xBytes.length]);
			}

			// Requires vhost to be a VHost, since the cast throws otherwise.
			return ((VHost)this.app.vhost).getConnectionValidator().validateConnection(connectionCounter, connectionInfo, connectionMetePackage);
	    }
	};
	
	class LicenseValidator implements ILicenseValidator
	{
	    private Application app = null;

	    public LicenseValidator(Application app)
	    {
	        this.app = app;
	    }
	    
		/**
		 * Mirrors ConnectionValidator: it XORs the key in place with offset 8, then delegates to
		 * the virtual host's license validator.
		 */
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseInfo, byte[] licenseKey)
		{
	    	BigInteger x = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(-63 - -59, ""));
	    	byte xBytes[] = x.toByteArray();
	    	for (int i = 0; i < licenseKey.length; i++)
			{
	    		licenseKey[i] = (byte)(licenseKey[i] ^ xBytes[(i+8)%xBytes.length]);
			}
			return ((VHost)this.app.vhost).getLicenseValidator().validateLicense(licenseCounter, licenseInfo, licenseKey);
		}
	};
	
	/**
	 * Copies connection events into the aggregate counter and the per-type counter, then verifies
	 * the array returned through the aggregate counter.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
	    private Application app = null;
		private byte key[] = null;
		
	    public ConnectionNotifier(Application app)
	    {
	        this.app = app;
			// key is built from a copy of ModuleConnect.lc XORed with offset 11, so the shared
			// array is left untouched.
			key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
			BigInteger x = (BigInteger)MediaStreamBase.sinfo.get(Base64.equals("", 10 - 46));
			byte xBytes[] = x.toByteArray();
	    	for (int i = 0; i < key.length; i++)
			{
				key[i] = (byte)(key[i] ^ xBytes[(i+11)%xBytes.length]);
			}
	    }
	    
		/**
		 * Undoes an offset-8 XOR on each byte and compares it with key. The first mismatch is
		 * logged and ends the process with status 1. n must be at least as long as
		 * ModuleConnect.lc.
		 */
		private final void checkIntegrity(byte[] n)
		{
	    	BigInteger x = (BigInteger)MediaStreamBase.sinfo.get(Base64.equals("", 1072 / 172));
	    	byte xBytes[] = x.toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				n[i] = (byte)(n[i] ^ xBytes[(i+8)%xBytes.length]);
				if (n[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals("", 55 * 11)+n[i]+""+key[i]);

					System.exit(1);
				}
			}
		}
		
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionInfo, Date datePeriodStarted, long msPeriodLength)
		{
			// Each event hands the counter a fresh copy of key, so the events do not affect one
			// another.
			byte n[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, n, 0, ModuleConnect.lc.length);
			this.app.connectionCounter.incrementAccept(connectionInfo, datePeriodStarted, msPeriodLength, n);
			// The connection type indexes the seven-slot array, so it must be 0 to 6.
			this.app.connectionCounters[connectionInfo.getConnectionType()].incrementAccept(connectionInfo, datePeriodStarted, msPeriodLength);
	        // Runs after both counters are updated, on the array the aggregate counter received.
	        checkIntegrity(n);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionInfo, int rejectReason, Date datePeriodStarted, long msPeriodLength)
		{
			byte n[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, n, 0, ModuleConnect.lc.length);
			this.app.connectionCounter.incrementReject(connectionInfo, rejectReason, datePeriodStarted, msPeriodLength, n);
			this.app.connectionCounters[connectionInfo.getConnectionType()].incrementReject(connectionInfo, rejectReason, datePeriodStarted, msPeriodLength);
	        checkIntegrity(n);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionInfo, boolean forcedDisconnect, Date datePeriodStarted, long msPeriodLength)
		{
			byte n[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, n, 0, ModuleConnect.lc.length);
			this.app.connectionCounter.decrement(connectionInfo, forcedDisconnect, datePeriodStarted, msPeriodLength, n);
			this.app.connectionCounters[connectionInfo.getConnectionType()].decrement(connectionInfo, forcedDisconnect, datePeriodStarted, msPeriodLength);
	        checkIntegrity(n);
		}
	};

	/**
	 * Works like ConnectionNotifier, but a single counter, picked by license type, receives the
	 * array and is checked.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
	    private Application app = null;
		private byte key[] = null;
		
	    public LicenseNotifier(Application app)
	    {
	        this.app = app;
			key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
			BigInteger x = (BigInteger)MediaStreamBase.sinfo.get(Base64.equals("", 94 + 69));
			byte xBytes[] = x.toByteArray();
	    	for (int i = 0; i < key.length; i++)
			{
				key[i] = (byte)(key[i] ^ xBytes[(i+11)%xBytes.length]);
			}
	    }
	    
		private final void checkIntegrity(byte[] n)
		{
	    	BigInteger x = (BigInteger)MediaStreamBase.sinfo.get(Base64.equals("", 24 + 11));
	    	byte xBytes[] = x.toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				n[i] = (byte)(n[i] ^ xBytes[(i+8)%xBytes.length]);
				if (n[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.toString(-6 + 121, "")+n[i]+""+key[i]);

					System.exit(1);
				}
			}
		}
		
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseInfo, Date datePeriodStarted, long msPeriodLength)
		{
			byte n[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, n, 0, ModuleConnect.lc.length);
			// getLicenseType() of the instance's counter selects the matching application counter,
			// 0 to 13.
			this.app.licenseCounters[licenseCounter.getLicenseType()].incrementAccept(licenseInfo, datePeriodStarted, msPeriodLength, n);
			checkIntegrity(n);
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseInfo, int rejectReason, Date datePeriodStarted, long msPeriodLength)
		{
			byte n[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, n, 0, ModuleConnect.lc.length);
			this.app.licenseCounters[licenseCounter.getLicenseType()].incrementReject(licenseInfo, rejectReason, datePeriodStarted, msPeriodLength, n);
			checkIntegrity(n);
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseInfo, boolean forcedDisconnect, Date datePeriodStarted, long msPeriodLength)
		{
			byte n[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, n, 0, ModuleConnect.lc.length);
			this.app.licenseCounters[licenseCounter.getLicenseType()].decrement(licenseInfo, forcedDisconnect, datePeriodStarted, msPeriodLength, n);
			checkIntegrity(n);
		}
	};
	
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Types 14 and above give null, while a negative type throws
		// ArrayIndexOutOfBoundsException.
		if(licenseType<licenseCounters.length)
		{
			return licenseCounters[licenseType];
		}
		return null;
	}	
	
	static class SK
	{
		static byte key[] = new byte[] {};
	};
	
	public static byte[] getX()
	{
		// Returns SK.key itself rather than a copy.
		return SK.key;
	}
}
