/*
 * Checks the media index cache's two-step life cycle. An index given to addPending stays invisible
 * to get until doWatchdog promotes a copy of it. A later pending index of the same file replaces
 * the cached one only when its extent is larger. A new modification time on the file makes the
 * cached entry unreachable. The media file is a reflective proxy whose modification time is read
 * from a shared array, so the test can change it after caching.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.lanteza.io.IRandomAccessReader;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class MediaIndexCacheTest
{
	/**
	 * Minimal index item whose extent is fixed at construction. clone copies the extent, checksum
	 * and access time, so a copy reports the same values as the original.
	 */
	private static class Index implements IMediaIndexItem
	{
		private long lastAccessed = 0;
		private String checksum = null;
		private long extent = 0;

		Index(long extent)
		{
			this.extent = extent;
		}

		public long getLastAccessed() { return lastAccessed; }
		public void setLastAccessed(long lastAccessed) { this.lastAccessed = lastAccessed; }
		public String getChecksum() { return checksum; }
		public void setChecksum(IRandomAccessReader file) { checksum = MediaIndexCacheSingleton.toChecksum(file); }
		public long getExtent() { return extent; }
		public boolean isHitEnd() { return false; }

		public Index clone()
		{
			Index copy = new Index(extent);
			copy.checksum = checksum;
			copy.lastAccessed = lastAccessed;
			return copy;
		}
	}

	/** a media file as the cache sees it: its path, length and modification time */
	private static IRandomAccessReader file(final String path, final long length, final long[] modified)
	{
		// Only getPath, length, lastModified and exists are answered. lastModified reads
		// modified[0] on every call, so a later write to the array changes what the cache sees.
		return (IRandomAccessReader)Proxy.newProxyInstance(IRandomAccessReader.class.getClassLoader(), new Class[] {IRandomAccessReader.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("getPath"))
					return path;
				if (name.equals("length"))
					return Long.valueOf(length);
				if (name.equals("lastModified"))
					return Long.valueOf(modified[0]);
				if (name.equals("exists"))
					return Boolean.TRUE;
				return null;
			}
		});
	}

	@Test
	public void indexIsCachedAfterTheWatchdogUntilTheFileChanges()
	{
		MediaIndexCacheSingleton cache = MediaIndexCacheSingleton.getInstance();
		try
		{
			long[] modified = {5000};
			IRandomAccessReader media = file("/media/sample.mp4", 1000, modified);

			Index index = new Index(10);
			cache.addPending("sample", media, index);
			// The index is only pending here, so get finds nothing before the watchdog has run.
			assertNull(cache.get("sample", media));

			cache.doWatchdog();
			IMediaIndexItem cached = cache.get("sample", media);
			assertNotNull(cached);
			assertNotSame(index, cached);
			assertEquals(10, cached.getExtent());

			// an index of the same file that reaches less far does not replace it, one that reaches further does
			cache.addPending("sample", media, new Index(5));
			cache.doWatchdog();
			assertEquals(10, cache.get("sample", media).getExtent());
			cache.addPending("sample", media, new Index(20));
			cache.doWatchdog();
			assertEquals(20, cache.get("sample", media).getExtent());

			// The path and length are unchanged but the modification time goes from 5000 to 6000,
			// so the cached index no longer matches and get returns null.
			modified[0] = 6000;
			assertNull(cache.get("sample", media));
		}
		finally
		{
			// The cache is a shared singleton, so it is shut down even when an assertion fails.
			cache.shutdown();
		}
	}
}
