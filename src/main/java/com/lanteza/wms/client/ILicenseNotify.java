/*
 * Same callbacks as IConnectionNotify, raised by a LicenseCounter with the LicenseHolder of the
 * licensed use.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter counter, LicenseHolder licenseHolder, Date now, long time);
	public void onRejectLicense(LicenseCounter counter, LicenseHolder licenseHolder, int rejectType, Date now, long time);
	public void onDisconnect(LicenseCounter counter, LicenseHolder licenseHolder, boolean isNetConnectionClosed, Date now, long time);
}
