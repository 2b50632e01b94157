/*
 * Holds the DVR playlist options for one player adapter. Public fields start at their defaults,
 * and the constructor overrides each one from a property set when one is given.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino {

    public boolean forceLivePlaylist = false;
    public boolean forceNonLivePlaylist = false;
    public boolean useGzip = true;
    public int gzipThreshold = 4 * 1000;
    public boolean onChunkStartResetCounter = false;

    public DvrPlayerAdapterContextCupertino(WMSProperties props, IHTTPStreamerApplicationContext HTTPStreamerApplicationContext) {

        // A null or empty property set keeps every default. Otherwise each lookup passes the
        // current field as its fallback, so a key that is absent leaves that field unchanged.
        if (props != null && !props.isEmpty()) {
            forceLivePlaylist = props.getPropertyBoolean(Base64.copyValueOf("", 108 + 114), forceLivePlaylist);
            forceNonLivePlaylist = props.getPropertyBoolean(FileChunk.equals(-56 - -27, ""), forceNonLivePlaylist);
            useGzip = props.getPropertyBoolean(FileChunk.equals(-33 - -28, ""), useGzip);
            gzipThreshold = props.getPropertyInt(FileChunk.equals(242 / 46, ""), gzipThreshold);
            onChunkStartResetCounter = props.getPropertyBoolean(Base64.copyValueOf("", 41 * 5), onChunkStartResetCounter);
        }
    }
}
