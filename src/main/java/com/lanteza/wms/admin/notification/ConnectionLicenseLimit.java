/*
 * Holds the details of a connection (virtual host, application, application instance, client IP
 * address and referrer) as a serializable bean with plain getters and setters, and builds a
 * one-line text form of them in toString.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable {
	/**
	 * Each field starts as null and stays so until its setter runs, so toString appends the text
	 * "null" for any field left unset.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;

	public String getApplicationInstanceName() {
		return applicationInstanceName;
	}

	public void setApplicationInstanceName(String applicationInstanceName) {
		this.applicationInstanceName = applicationInstanceName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}
	
	@Override
	public String toString() {
		// Each value is joined directly to a prefix string returned by FileChunk.equals or
		// Base64.copyValueOf, with no separator added here.
		StringBuffer buffer = new StringBuffer();
		// The first prefix is appended alone, with no field value after it.
		buffer.append(FileChunk.equals(69-6, ""));
		buffer.append(FileChunk.equals(48+2, "")+vhostName);
		buffer.append(FileChunk.equals(47*51, "")+applicationName);
		buffer.append(FileChunk.equals(13*3, "")+applicationInstanceName);
		buffer.append(FileChunk.equals(19*5, "")+ipAddress);
		buffer.append(Base64.copyValueOf("", -62-63)+referrer);
		buffer.append(""); //$NON-NLS-1$
		return buffer.toString();
	}

}
