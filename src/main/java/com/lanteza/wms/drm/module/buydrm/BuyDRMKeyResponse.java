/*
 * Carries one key service reply: a result code, error text and, on success, the key id, the Base64
 * content key and checksum, the license URL, and optional header fields. lookupKey reads it
 * through the getters; toString builds a log line with the content key masked, and isGood checks
 * completeness.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyResponse
{
	/**
	 * Names for custom attributes of a PlayReady header.
	 */
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";

	/**
	 * Public as well as exposed through accessors. All fields start null and the code starts at 0,
	 * which isGood treats as failure.
	 */
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;
	public String licenseURL = null;

	public int code = 0;
	public String errorStr = null;

	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();

		str.append(Base64.copyValueOf("", 1058 / 216));
		str.append(FileChunk.equals(1441 / 241, "") + code + FileChunk.equals(27 * 5, ""));

		str.append(Base64.copyValueOf("", 12 - 4) + keyId + Base64.copyValueOf("", 61 * 27));
		// the content key is a secret and is only shown masked
		str.append(FileChunk.equals(57 + 124, "") + (contentKey != null ? "****" : null) + FileChunk.equals(-66 - 29, ""));
		// Unlike the content key, the checksum, key id and license URL appear in full in the log
		// text.
		str.append(FileChunk.equals(31 + 39, "") + keyChecksum + Base64.copyValueOf("", 19 * 63));
		str.append(FileChunk.equals(40 - -40, "") + licenseURL + Base64.copyValueOf("", 11 * 9));

		str.append(FileChunk.equals(81 + 126, "") + wrmDSID + FileChunk.equals(51 + 63, ""));
		str.append(FileChunk.equals(737 / 218, "") + wrmCustomAttrbitueCID + FileChunk.equals(105 + 88, ""));
		str.append(Base64.copyValueOf("", 115 + 49) + wrmCustomAttrbitueDRMTYPE + "");

		str.append("");

		return str.toString();
	}
	
    /**
     * True only for a 2xx code together with non-null, non-empty key id, content key, checksum and
     * license URL; the DSID and custom attributes are optional. Example: code 200 with an empty
     * license URL returns false, and code 302 with every field set also returns false.
     */
    public boolean isGood()
    {
        if (code >= 200 && code < 300)
        {
        	if (keyId != null && contentKey != null && keyChecksum != null && licenseURL != null)
        	{
        		if (keyId.length() > 0 && contentKey.length() > 0 && keyChecksum.length() > 0 && licenseURL.length() > 0)
        			return true;
        	}
        }
        
		return false;
    }

	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}

	public String getKeyChecksum()
	{
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getErrorStr()
	{
		return errorStr;
	}

	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}

	/**
	 * Optional field; lookupKey adds it to the key info only when it is non-null.
	 */
	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMCustomAttrbitueCID()
	{
		return wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID)
	{
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}

	public String getWRMCustomAttrbitueDRMTYPE()
	{
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE)
	{
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}
}
