package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.dvr.impl.DvrPurgeController;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Purge: a store with a 6 second window loses the chunks that end before its window, and keeps the rest.
 */
public class DvrPurgeControllerTest
{
	@Test
	public void purgesChunksOlderThanTheWindow()
	{
		final DvrInternalManifest manifest = new DvrInternalManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < 10; i++)
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000, i * 2000 + 2000, i * 2000, 1000000 + i * 2000, null));
		manifest.addToManifest(entries);

		final List<DvrManifestEntryRangeGroup> purges = new ArrayList<DvrManifestEntryRangeGroup>();
		final IDvrStreamManager manager = (IDvrStreamManager)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDvrStreamManager.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getDvrStorageWindowSeconds") ? Integer.valueOf(6) : null;
			}
		});
		IDvrStreamStore store = (IDvrStreamStore)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDvrStreamStore.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("getManifest"))
					return manifest;
				if (name.equals("getDvrManager"))
					return manager;
				if (name.equals("purgeEntries"))
				{
					purges.add((DvrManifestEntryRangeGroup)args[0]);
					manifest.purgeEntries((DvrManifestEntryRangeGroup)args[0]);
				}
				if (name.equals("getContextStr"))
					return "test";
				return null;
			}
		});

		DvrPurgeController purgeController = new DvrPurgeController();
		purgeController.init(store);

		// nothing has left the window yet
		purgeController.setCurrentDvrTime(6000);
		assertEquals(0, purges.size());
		assertNotNull(manifest.getRecordedEntryByIndex(9, 0));

		// at 20 s the window starts at 14 s: the chunks ending well before it go, the one just before it stays
		purgeController.setCurrentDvrTime(20000);
		assertEquals(1, purges.size());
		assertEquals(20000, purgeController.getCurrentTime());
		assertNull(manifest.getRecordedEntryByIndex(9, 0));
		assertNull(manifest.getRecordedEntryByIndex(9, 4));
		for (int i = 6; i < 10; i++)
			assertNotNull(manifest.getRecordedEntryByIndex(9, i));
	}
}
