/*
 * Mutable result that lookupKey fills: a status code, explanatory text, and on success the
 * PlayReady key info together with the resolved content id and media id.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheResponse
{
    public final static int STATUS_UNKNOWN = 0;
    public final static int STATUS_SUCCESS = 1;
    public final static int STATUS_NOMAPENTRY = 2;
    public final static int STATUS_KEYREQUESTFAILURE = 3;
    public final static int STATUS_ERROR = 5;
    
    /**
     * Stays UNKNOWN when lookupKey returns before finding a map file or parsing an alias.
     */
    private int status = STATUS_UNKNOWN;
    private String statusStr = Base64.copyValueOf("", 526 / 108);
    /**
     * lookupKey sets this, the content id and the media id only together with SUCCESS; for other
     * statuses they stay null.
     */
    private PlayReadyKeyInfo keyInfo = null;
    protected String contentId = null;
    protected String mediaId = null;

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public PlayReadyKeyInfo getKeyInfo()
    {
        return keyInfo;
    }

    public void setKeyInfo(PlayReadyKeyInfo keyInfo)
    {
        this.keyInfo = keyInfo;
    }

    public String getStatusStr()
    {
        return statusStr;
    }

    public void setStatusStr(String statusStr)
    {
        this.statusStr = statusStr;
    }

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}
}
