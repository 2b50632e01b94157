/*
 * Gives a LicenseCounter a boolean verdict on one LicenseHolder.
 */
package com.lanteza.wms.client;

public interface ILicenseValidator
{
	public boolean validateLicense(LicenseCounter counter, LicenseHolder licenseHolder, byte[] foo);
}
