/*
 * Contract for a named application on a virtual host that owns its application instances by name
 * and can report, fetch and shut them down. It tells registered listeners when instances are
 * created or destroyed. It also exposes the application's properties and paths, its connection and
 * license counters and validators, and message and byte counts with their rates. Several counters
 * come in two forms: one for the whole application and one for a license value id.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public interface IApplication
{
	public void shutdown(boolean lock);
	public void shutdownAppInstance(String appInstanceName);
	public int getInstanceCount();
	public List<String> getAppInstanceNames();
	public void doWatchdog();
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isAppInstanceLoaded(String applicationInstance);
	public IApplicationInstance getAppInstance(String instanceName);
	public String getName();
	public void setName(String Name);
	public IVHost getVHost();
	public WMSProperties getProperties();
	/**
	 * Listeners added here receive the onApplicationInstanceCreate and
	 * onApplicationInstanceDestroy calls declared by IApplicationInstanceNotify.
	 */
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void notifyApplicationInstanceCreate(IApplicationInstance instance);
	public void notifyApplicationInstanceDestroy(IApplicationInstance instance);
	public IOPerformanceCounter updateIOPerformance();
	public IOPerformanceCounter updateIOPerformance(int licenseValueId);
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance);
	public IOPerformanceCounter addIOPerformance(int licenseValueId, IOPerformanceCounter ioPerformance);
	public long getMessagesInCount();
	public long getMessagesInCountRate();
	public long getMessagesOutCount();
	public long getMessagesOutCountRate();
	public long getMessagesInBytes();
	public double getMessagesInBytesRate();
	public long getMessagesOutBytes();
	public double getMessagesOutBytesRate();
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int licenseValueId);
	public IConnectionValidator getConnectionValidator();
	public ILicenseValidator getLicenseValidator();
	public String getDateStarted();
	public double getTimeRunningSeconds();
	public void updateLoggingDuration();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int licenseValueId);
	public LicenseCounter getLicenseCounter(int licenseType);
}
