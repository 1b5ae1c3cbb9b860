/*
 * LicenseCounter calls these from a copy of its listener list after changing its counts, outside
 * its own lock.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date time, long stamp);
	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int rejectReason, Date time, long stamp);
	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean wasAccepted, Date time, long stamp);
}
