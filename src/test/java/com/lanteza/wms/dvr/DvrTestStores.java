/*
 * Builds recordable stores for the DVR tests without a running server. JDK proxies play the stream
 * manager and the application instance, answering the few calls a store makes with fixed values
 * and default values for everything else. TestStore overrides the store's init hooks to use an
 * in-memory chunk cache, a real purge controller, a converter that concatenates packet bytes, and
 * a persister that records what it is given. createStore wires the manager to the store it
 * creates, so manifest entries the store sends to its manager are added back to the same store.
 * chunk() builds the packet groups that storeChunks takes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrDefaultChunkMemoryCache;
import com.lanteza.wms.dvr.impl.DvrPurgeController;
import com.lanteza.wms.dvr.impl.DvrRecordableStreamStore;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Shared by the DVR tests: a recordable store in a given folder, with JDK proxies for its manager and application
 * instance, and chunks of packets grouped as the recorder's packet handler groups them.
 * The store's file system comes from the manager; the chunk cache and purge controller are created here, and the
 * manifest persister and fragment converter stood in for, because their class names and box types are hidden strings.
 */
class DvrTestStores
{
	/**
	 * Proxy return values for unanswered methods. A proxy that returns null from a method with a
	 * primitive return type fails on unboxing with a NullPointerException, so boolean, int and
	 * long get false or 0.
	 */
	static Object defaultValue(Class<?> type)
	{
		if (type == boolean.class)
			return Boolean.FALSE;
		if (type == int.class)
			return Integer.valueOf(0);
		if (type == long.class)
			return Long.valueOf(0);
		return null;
	}

	/** Stands in for the manifest persister, whose configured class name and file names are hidden strings. */
	static class RecordingPersister implements IDvrManifestPersister
	{
		/**
		 * Every entry list the store persists is appended here, in order.
		 */
		final List<DvrManifestEntry> persisted = new ArrayList<DvrManifestEntry>();
		/**
		 * A sorted set, so group ids reported more than once are counted once.
		 */
		final SortedSet<String> purgedContainers = new TreeSet<String>();

		public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store) {}
		public void persistMainManifest() {}
		public void persistManifestRecord(List<DvrManifestEntry> entryList)
		{
			persisted.addAll(entryList);
		}
		public void purgeIndividualManifests(SortedSet<String> purgeChunkGroupIdList)
		{
			purgedContainers.addAll(purgeChunkGroupIdList);
		}
	}

	/**
	 * Stands in for the fragment converter, whose box type names are hidden strings: a chunk holds its packets' bytes in order.
	 */
	static class RawPacketConverter implements IDvrPacketConverter
	{
		/**
		 * Chunk bytes are the packets' data written back to back in holder order. The chunk index
		 * is not used, so all three chunk kinds are built the same way.
		 */
		private DvrChunk createChunk(long timecode, int duration, DvrPacketHolder holder)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (DvrPacketHolder packetHolder : holder.getHolders())
				bytes.write(packetHolder.getPacket().getData(), 0, packetHolder.getPacket().getSize());
			DvrChunk chunk = new DvrChunk();
			chunk.setDvrStart(timecode);
			chunk.setDuration(duration);
			// The packet start comes from the group holder's timecode, which chunk() sets to the
			// chunk's first packet time.
			chunk.setPacketStart(holder.getPacketTimecode());
			chunk.setBytes(bytes.toByteArray());
			return chunk;
		}

		public DvrChunk createDvrVideoChunk(long timecode, int chunkIndex, int duration, DvrPacketHolder holder)
		{
			return createChunk(timecode, duration, holder);
		}

		public DvrChunk createDvrAudioChunk(long timecode, int chunkIndex, int duration, DvrPacketHolder holder)
		{
			return createChunk(timecode, duration, holder);
		}

		public DvrChunk createDvrDataChunk(long timecode, int chunkIndex, int duration, DvrPacketHolder holder)
		{
			return createChunk(timecode, duration, holder);
		}

		public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetTimecode, AMFPacket onMetadataPacket)
		{
			return null;
		}
	}

	static class TestStore extends DvrRecordableStreamStore
	{
		/**
		 * The persister is kept as a field so the tests can read what was persisted and purged.
		 */
		final RecordingPersister persister = new RecordingPersister();

		TestStore(IDvrStreamManager manager, String streamName)
		{
			super(manager, streamName);
		}

		@Override
		protected void initChunkCaching()
		{
			chunkCache = new DvrDefaultChunkMemoryCache();
			chunkCache.init(this);
		}

		@Override
		protected void initPacketConverter()
		{
			packetConverter = new RawPacketConverter();
		}

		@Override
		protected void initPurgeController()
		{
			purgeController = new DvrPurgeController();
			purgeController.init(this);
			// Writing manifests through the recording persister lets the tests count persisted
			// entries and purged group ids.
			manifestWriter = persister;
		}
	}

	/**
	 * The store is created with the stream name myStream_0 and init() is called on it before it is
	 * returned. The window in seconds is whatever the manager proxy reports.
	 */
	static TestStore createStore(final File storageDir, final int windowSeconds)
	{
		// Only the context string, the DVR application context and the DVR properties are
		// answered; every other call gets a default value.
		final IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(DvrTestStores.class.getClassLoader(), new Class<?>[] {IApplicationInstance.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getContextStr"))
					return "live/_definst_";
				if (method.getName().equals("getDvrApplicationContext"))
					return new DvrApplicationContext(null);
				if (method.getName().equals("getDvrProperties"))
					return new WMSProperties();
				return defaultValue(method.getReturnType());
			}
		});
		// The manager proxy has to reach a store that is created after it, so the reference is
		// held in a one-element array that the anonymous handler can read.
		final TestStore[] storeRef = new TestStore[1];
		final WMSProperties properties = new WMSProperties();
		IDvrStreamManager manager = (IDvrStreamManager)Proxy.newProxyInstance(DvrTestStores.class.getClassLoader(), new Class<?>[] {IDvrStreamManager.class}, new InvocationHandler()
		{
			@SuppressWarnings("unchecked")
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("getContextStr"))
					return "live/_definst_/";
				if (name.equals("getProperties"))
					return properties;
				if (name.equals("getApplicationInstance"))
					return appInstance;
				if (name.equals("getStreamBaseName"))
					return "myStream";
				if (name.equals("getDvrFileSystemClass"))
					return DvrDefaultFileSystem.class.getName();
				if (name.equals("getDvrStorageDir"))
					return storageDir.getAbsolutePath();
				if (name.equals("getDvrStorageWindowSeconds"))
					return Integer.valueOf(windowSeconds);
				// Entries the store hands to its manager are added straight back to that same
				// store. The call then falls through to return null for the void method.
				if (name.equals("addManifestEntries"))
					storeRef[0].addManifestEntries((List<DvrManifestEntry>)args[1]);
				return defaultValue(method.getReturnType());
			}
		});
		// The SanJose test looks for this stream name in the F4M manifest.
		storeRef[0] = new TestStore(manager, "myStream_0");
		storeRef[0].init();
		return storeRef[0];
	}

	/** A chunk of audio (8) or video (9) packets, grouped as the recorder's packet handler groups a chunk's packets. */
	static DvrPacketHolder chunk(int type, long startTime, int count, int packetDuration)
	{
		// The group holder has no packet of its own and holds the chunk's packets. Its second
		// timecode is 90 times the first.
		DvrPacketHolder group = new DvrPacketHolder(null, type, type == 8 ? 2 : 7, false, startTime, startTime * 90);
		for (int i = 0; i < count; i++)
		{
			// Byte 0 depends on the type, byte 1 is the packet's index, and byte 2 is startTime /
			// 100 cut to a byte. Byte 2 uses the chunk start, so all packets of one chunk share
			// it.
			byte[] data = new byte[] {(byte)(type == 8 ? 0x2F : 0x27), (byte)i, (byte)(startTime / 100), 3, 4, 5};
			AMFPacket packet = new AMFPacket(type, 1, data.length);
			packet.addData(data, 0, data.length);
			// With packetDuration 500, packet i starts at startTime + 500 * i.
			long timecode = startTime + i * packetDuration;
			packet.setTimecodes(packetDuration, timecode);
			DvrPacketHolder holder = new DvrPacketHolder(packet, type, type == 8 ? 2 : 7, false, timecode, timecode * 90);
			// UTC time runs 1000000 ms ahead of the packet time.
			holder.setUtcTimecode(1000000 + timecode);
			group.addHolder(holder);
		}
		return group;
	}
}
