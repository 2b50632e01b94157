/*
 * RandomAccessReaderFactory calls both setters right after init, and calls the client one only
 * when the stream has a client.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

/**
 * A reader that counts the bytes it reads for its stream and its client.
 */
public interface ITrackRandomAccessReaderPerformance
{
	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter);

	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter);
}
