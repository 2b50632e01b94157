/*
 * Listener told when a writer completes a file, and given a map of extra FLV metadata.
 */
package com.lanteza.wms.stream;

import java.io.File;
import java.util.Map;

public interface IMediaWriterActionNotify
{
	public void onWriteComplete(IMediaStream stream, File file);
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> extraMetadata);
}
