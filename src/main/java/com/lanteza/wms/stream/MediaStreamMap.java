/*
 * Tracks the media streams of one application instance under a long index that packs an owner id
 * into the high 32 bits and a stream number into the low 32. It also maps published names, name
 * groups, packetizers, DVR recorders and per-stream license holders onto those streams. Streams
 * and license maps are guarded by streamLock, and published names and name groups by
 * streamNamesLock. Packetizers, recorders and listeners are guarded by synchronizing on their own
 * collections. A caller first reserves a number with getNextStreamIndex, then getStream with
 * create set builds and registers the stream, and removeStream tears it down, fires hooks and
 * releases its licenses. Playback notices walk a snapshot of the streams playing a given name and
 * queue response functions on each connected client.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{

    /**
     * Class used to obtain the logger in getDvrRecorders; the other methods pass
     * MediaStreamMap.class directly.
     */
    private static final Class<MediaStreamMap> mapClass = MediaStreamMap.class;

	/**
	 * Not read by the shown code; getNextStreamIndex() masks its counter with 65535, which is this
	 * value minus one, so clientless numbers stay below it.
	 */
	public static final int MAXSTREAMINDEX = 65536;
	/**
	 * Keys are the packed index: owner id shifted left 32 plus src, or src alone for streams
	 * without an owner. A key may map to null while getNextStreamIndex has reserved the number but
	 * no stream has been created for it yet.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Published name to stream; a later setStreamName for the same name replaces the earlier
	 * stream.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * License holders per stream index and license id, guarded by streamLock so destroyStream can
	 * drop them in the same locked step as the stream itself.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * Packetizer licenses, also guarded by streamLock, although the packetizers themselves live in
	 * liveStreamPacketizers under a different lock.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	/**
	 * Created lazily by initNameGroups; while it stays null, the read methods for groups return
	 * null.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next id for a group whose id is negative; getNextNameGroupId and addNameGroup both advance
	 * it under the streamNamesLock write lock, so the two never hand out the same value.
	 */
	protected long nameGroupId = 1;

	/**
	 * Guards streams, streamLicenses and packetizerLicenses; outside code can take it through
	 * getStreamListLock.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames and both name group structures.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

	protected IApplicationInstance appInstance = null;

	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();

	/**
	 * Counter for clientless stream numbers; only its low 16 bits are used.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();

	/**
	 * Keyed by composePacketizerKey; the map object also serves as the monitor returned by
	 * getLiveStreamPacketizerLock.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();

	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}

	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}

	/**
	 * Returns a snapshot of the published names; if copying throws, the error is logged and null
	 * is returned instead of a list.
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> ret = null;
		streamNamesLock.readLock().lock();
		try
		{
			ret = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 3 * 47) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return ret;

	}
	
	
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> strms = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			// Copies under the read lock and drops null entries outside it; nulls are numbers
			// reserved by getNextStreamIndex whose stream has not been created yet.
			strms.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(447 / 108, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		// Walks backwards so that removing by position does not shift the entries still to be
		// checked.
		for (int i = strms.size() - 1; i >= 0; i--)
		{
			IMediaStream stream = strms.get(i);
			if (stream == null)
				strms.remove(i);
		}
		return strms;
	}

	public IMediaStream getStream(IClient client, int src)
	{
		// Lookup only; this form never creates a stream.
		return getStream(client, src, false);
	}

	// looks up or creates a stream that has no owning client
	public IMediaStream getStreamClientless(int src, String streamType)
	{
		// Finds or creates a stream keyed by src alone, with no owner bits. The stream is built
		// outside any lock and stored under the write lock. The module hook and listeners fire
		// only when a new stream was built, and only if an application instance is set.
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try	{
			stream = streams.get(new Long(src));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(62 - -59, "") + e.toString());}
		finally{
			streamLock.readLock().unlock();
		}

		if (stream == null)
		{
			// Creation happens when the slot is missing or holds the null placed by
			// getNextStreamIndex(); both read as null here.
			stream = MediaStreamFactory.createStream(streamType, this, src);
			streamLock.writeLock().lock();
			try	{
			
				streams.put(new Long(src), stream);}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(47 * 3, "") + e.toString());}
			finally {
				streamLock.writeLock().unlock();
			}
			// Without an attached application instance the stream is created and stored silently.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}
		return stream;
	}

	public IMediaStream getStream(IClient client, int src, boolean create)
	{
		IMediaStream stream = null;
		// Packed index: for client id 5 and src 3, 5 << 32 is 21474836480, and adding 3 gives
		// 21474836483. With no client the index is src itself.
		long streamId = src;
		if (client != null)
			streamId = ((long) client.getClientId() << 32) + src;

		// Try to find stream by ID first
		streamLock.readLock().lock();
		try	{
			stream = streams.get(new Long(streamId));
			// When not creating, the client's own cache decides the result and replaces what the
			// shared map returned. The client is cast to Client, so only that implementation works
			// here.
			if (!create)
			{
				// Look the stream up in the client's own stream cache
				Map<Long, IMediaStream> streamCache = ((Client) client).getStreamCache();

				synchronized (streamCache)
				{
					stream = streamCache.get(new Long(streamId));
				}
			}
		}	catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(964 / 183, "") + e.toString());}
		finally{
			streamLock.readLock().unlock();
		}

		// If not found, create new stream instance
		if ((stream == null) && (create == true))
		{
			// Default stream type, replaced by the client's stream type when the client has one.
			String streamType = FileChunk.equals(540 / 140, "");
			String StreamTypeName = client != null ? client.getStreamType() : null;
			if (StreamTypeName != null)
				streamType = StreamTypeName;

			// The factory gets the bare src, while the map key is the packed index.
			stream = MediaStreamFactory.createStream(streamType, this, src);
			// Store stream for future reuse
			streamLock.writeLock().lock();
			try	{
				streams.put(new Long(streamId), stream);}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 9 * 29) + e.toString());}
			finally	{
			streamLock.writeLock().unlock();}
			if (client != null)
			{
				// The new stream inherits the client's buffer time and its packetizer and
				// transcoder lists before it is registered with the client.
				stream.setBufferTime(client.getBufferTime());
				stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());

				((Client) client).registerStream(stream);

				stream.setClient(client);

				// Store stream instance with ID for future reuse
				Map<Long, IMediaStream> streamCache = ((Client) client).getStreamCache();
				// The cache entry uses the same packed key as the shared map, so
				// removeStream(client, src) can drop both.
				synchronized (streamCache)
				{
					streamCache.put(new Long(streamId), stream);
				}
			}
			// The module's onStreamCreate runs before the listeners registered through
			// addMediaStreamListener.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}
		return stream;
	}

	public IMediaStream getStream(INetConnection connection, int src)
	{
		return getStream(connection, src, false);
	}

	/**
	 * Uses the same packing as the client variant but with the net connection id. Unlike that
	 * variant it consults no per-owner cache and calls only the module hook, not
	 * notifyMediaStreamCreate.
	 */
	public IMediaStream getStream(INetConnection connection, int src, boolean create)
	{
		IMediaStream stream = null;
		long streamId = src;
		if (connection != null)
			streamId = ((long) connection.getNetConnectionId() << 32) + src;
		streamLock.readLock().lock();
		try	{
			stream = streams.get(new Long(streamId));
		}	catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(7 * 5, "") + e.toString());}
		finally{
			streamLock.readLock().unlock();}

		if ((stream == null) && (create == true))
		{
			if (connection != null)
			{
				String streamType = FileChunk.equals(368 / 82, "");
				String StreamTypeName = connection.getStreamType();
				if (StreamTypeName != null)
					streamType = StreamTypeName;

				stream = MediaStreamFactory.createStream(streamType, this, src);
			}
			else
			{
				try	{
					// Without a connection, the stream class is loaded by name and built
					// reflectively, and any failure in that step is swallowed.
					Class<?> c = Class.forName(FileChunk.equals(1277 / 225, ""));
					if (c != null)
					{
						stream = (IMediaStream) c.newInstance();
					}
				}
				catch (Exception ex)
				{
				}
				stream.setSrc(src);
			}

			streamLock.writeLock().lock();
			try{	
				streams.put(new Long(streamId), stream);}
			catch (Exception e) {		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(15 * 61, "") + e.toString());}
			finally{	streamLock.writeLock().unlock();}
			if (connection != null)
				connection.registerStream(stream);

			if (appInstance != null)
				appInstance.getModFunctions().onStreamCreate(stream);
		}
		return stream;
	}

	/**
	 * Returns null for an unknown name or when the lookup throws; the finally block releases the
	 * read lock even on the early return.
	 */
	public IMediaStream getStream(String name)
	{
		streamNamesLock.readLock().lock();
		try	{
			return streamNames.get(name);
		} catch (Exception e)
			{WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(12 - -60, "") + e.toString());
			
		}finally	{
		streamNamesLock.readLock().unlock();}
		return null;
	}

	/**
	 * Overwrites any stream already mapped to name.
	 */
	public void setStreamName(IMediaStream stream, String name)
	{
		streamNamesLock.writeLock().lock();
		try{
			streamNames.put(name, stream);}
		catch (Exception e)
			{				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(36 + 31, "") + e.toString());
		}
		finally{
		streamNamesLock.writeLock().unlock();}
	}

	/**
	 * Removes the name whatever stream it points to; the two-argument form removes it only for a
	 * matching stream.
	 */
	public void clearStreamName(String name)
	{
		streamNamesLock.writeLock().lock();
		try{			streamNames.remove(name);}
		catch (Exception e)
			{				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(359 / 100, "") + e.toString());}
		finally	{
		streamNamesLock.writeLock().unlock();}
	}

	/**
	 * Rebuilds the map key from the stream: client id shifted 32 plus src, or src alone. A stream
	 * owned only by a net connection gets its bare src here, not the key that
	 * getStream(INetConnection...) stored it under.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long fullSrc = stream.getSrc();
		IClient client = stream.getClient();
		if (client != null)
		{
			fullSrc = (((long) client.getClientId()) << 32) + fullSrc;
		}
		return fullSrc;
	}

	/**
	 * Removes the name only if it still points at the same index as stream. A stream that stopped
	 * publishing therefore does not clear a name that another stream has taken since.
	 */
	public void clearStreamName(String name, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try	{
			IMediaStream namedStream = streamNames.get(name);
			if ((namedStream != null) && (streamToIndex(stream) == streamToIndex(namedStream)))
				streamNames.remove(name);
		}
		catch (Exception e)
			{				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(7 * 33, "") + e.toString());}
		finally{
			streamNamesLock.writeLock().unlock();}
	}

	/**
	 * Finds the lowest free src for this connection, starting at 1. Each candidate is checked
	 * under the read lock, then checked again and claimed with a null placeholder under the write
	 * lock, because another thread may take the number between the two locks. Example: with id+1
	 * and id+2 present, the loop rejects 1 and 2 and returns 3.
	 */
	public int getNextStreamIndex(INetConnection connection)
	{
		int src = 0;
		Long index = null;

		do
		{
			long idval = ((long) connection.getNetConnectionId() << 32);
			src++;
			index = new Long(idval + src);

			streamLock.readLock().lock();
			try	{			
				if (streams.containsKey(index))
					index = null;
			}
			catch (Exception e)
			{					
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 39 * 51) + e.toString());
			}
			finally{
				streamLock.readLock().unlock();}

			// Taken already; move on to the next number.
			if (index == null)
				continue;

			streamLock.writeLock().lock();

			try	{
				// Check again, because the number may have been claimed after the read lock was
				// released.
				if (streams.containsKey(index))
					index = null;
				else
					streams.put(index, null);
			}
			catch (Exception e)
			{					
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 11 * 29) + e.toString());
			}
			finally{
				streamLock.writeLock().unlock();
			}
		} while (index == null);
		return src;
	}

	/**
	 * Same search as the connection form but keyed by the client id; the reserved slot is the one
	 * getStream(client, src, true) later fills.
	 */
	public int getNextStreamIndex(IClient client)
	{
		int src = 0;
		Long index = null;

		do
		{
			long idval = ((long) client.getClientId() << 32);

			src++;
			index = new Long(idval + src);

			streamLock.readLock().lock();
			try	{
				if (streams.containsKey(index))
					index = null;
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(-43 - 25, "") + e.toString());}
			finally{
			streamLock.readLock().unlock();}

			if (index == null)
				continue;

			streamLock.writeLock().lock();
			try	{
				if (streams.containsKey(index))
					index = null;
				else
					streams.put(index, null);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(44 - -11, "") + e.toString());}
			finally{
				streamLock.writeLock().unlock();}
		} while (index == null);
		return src;
	}

	/**
	 * Picks clientless numbers by advancing a shared counter instead of scanning from 1, so a
	 * freed number is not handed out again at once. The mask keeps the low 16 bits and 0 is
	 * skipped. When the counter reaches 65536 the mask yields 0 and the loop continues, so 65537
	 * yields 1. If all 65535 numbers are taken, the loop does not end.
	 */
	public int getNextStreamIndex()
	{
		int src = 0;
		Long index = null;

		long mask = 65535;

		do
		{
			// incrementAndGet gives each concurrent caller its own counter value, but masked
			// values repeat every 65536 steps, so the map check below is still needed.
			src = (int)(nextStreamId.incrementAndGet() & mask);
			if (src == 0)
				continue;
			index = new Long(src);

			streamLock.readLock().lock();
			try	{
				if (streams.containsKey(index))
					index = null;
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(17 - 31, "") + e.toString());}
			finally	{
			streamLock.readLock().unlock();}

			if (index == null)
				continue;

			streamLock.writeLock().lock();
			try{
				if (streams.containsKey(index))
					index = null;
				else
					streams.put(index, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(372 / 69, "") + e.toString());
			}
			finally{
				streamLock.writeLock().unlock();}
		} while (index == null);
		return src;
	}

	/**
	 * Counts reserved null placeholders as well as real streams, so the result can exceed
	 * getStreams().size().
	 */
	public int getCount()
	{
		int count = 0;
		streamLock.readLock().lock();
		try	{
			count = streams.size();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(18 - 12, "") + e.toString());}
		finally{
			streamLock.readLock().unlock();}
		return count;
	}

	/**
	 * Packs the id the same way getStream(INetConnection...) did, so the matching entry is
	 * destroyed.
	 */
	public void removeStream(INetConnection connection, int src)
	{
		long streamId = ((long) connection.getNetConnectionId() << 32) + src;
		destroyStream(streamId, Base64.copyValueOf("", 1068 / 212));
	}

	/**
	 * The client's cache entry is dropped first, so getStream(client, src) stops returning the
	 * stream before teardown begins.
	 */
	public void removeStream(IClient client, int src)
	{
		long streamId = ((long) client.getClientId() << 32) + src;
		Map<Long, IMediaStream> streamCache = ((Client) client).getStreamCache();
		synchronized (streamCache)
		{
			streamCache.remove(new Long(streamId));
		}

		destroyStream(streamId, Base64.copyValueOf("", 161 / 35));
	}

	/**
	 * Clientless streams are keyed by their bare src.
	 */
	public void removeStream(int src)
	{
		destroyStream(src, FileChunk.equals(5 * 25, ""));
	}

	/**
	 * Teardown runs in this order: look the stream up, run the module destroy hook and the
	 * listeners while the stream is intact, shut it down, then drop the map entry and its licenses
	 * together under the write lock. Licenses are released and owners unregistered after the lock
	 * is freed. A missing stream is logged together with the label passed as clientId, and its
	 * entry and licenses are still removed, which also clears a null placeholder.
	 */
	private final void destroyStream(long streamId, String clientId)
	{
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try {
			// The read lock covers only the lookup; the hooks and shutdown below run without
			// holding streamLock.
			stream = streams.get(new Long(streamId));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(-8 - 58, "") + e.toString());}
		finally{
			streamLock.readLock().unlock();}

		if (stream != null)
		{
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}
			stream.shutdown();
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.copyValueOf("", 3 - 58) + clientId + Base64.copyValueOf("", 58 - -40) + streamId);
		}

		Map<Integer, LicenseHolder> lics = null;

		Long sinst = new Long(streamId);
		streamLock.writeLock().lock();
		try	{			
			streams.remove(sinst);
			lics = streamLicenses.remove(sinst);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(56 - 28, "") + e.toString());
		}
		finally{
			streamLock.writeLock().unlock();
		}

		// Released outside streamLock, since releaseLicenses takes the license counter monitors.
		if (lics != null)
			releaseLicenses(lics);

		if (stream != null)
		{
			// Detaches the stream from the owning client's registry and its play and publish
			// lists, then from the net connection; either owner may be absent.
			Client client = (Client) stream.getClient();
			if (client != null)
			{
				client.unregisterStream(stream);

				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}

			INetConnection netConnection = stream.getNetConnection();
			if (netConnection != null)
			{
				netConnection.unregisterStream(stream);
			}

			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, FileChunk.equals(357 / 99, ""), "", 200, stream.getSrc() + "");
		}
	}

	/**
	 * Falls back to a fixed name when no application instance is attached.
	 */
	public String getAppName()
	{
		if (appInstance != null)
			return appInstance.getApplication().getName();
		return FileChunk.equals(1013 / 196, "");
	}

	public String getAppInstanceName()
	{
		if (appInstance != null)
			return appInstance.getName();
		return Base64.copyValueOf("", 20 - -61);
	}

	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();
		return null;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Sends the unpublish notice only if the name is still mapped to this publisher. If another
	 * stream now holds the name, or none does, nothing is sent.
	 */
	public void notifyPlayUnpublish(IMediaStream publisher)
	{
		Boolean backupValue = false;

		String name = publisher.getName();

		IMediaStream backupStream = null;
		streamNamesLock.readLock().lock();
		try	{
			backupStream = streamNames.get(name);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(80 - 70, "") + e.toString());}
		finally	{
			streamNamesLock.readLock().unlock();}

		if (backupStream != null)
		{
			// Compared by index, not by reference, so any stream with the same owner and src
			// counts as the publisher.
			backupValue = (streamToIndex(backupStream) == streamToIndex(publisher));
		}

		if (backupValue)
		{
			notifyPlayUnpublish(name);
		}
	}

	/**
	 * Returns the streams that play the given name. The name check calls getName on every playing
	 * stream, so a playing stream needs a non-null name here.
	 */
	private final List<IMediaStream> getPlayingStreamsByName(String streamName)
	{
		List<IMediaStream> playingStreams = new ArrayList<IMediaStream>();
		List<IMediaStream> s2list = new ArrayList<IMediaStream>();

		// Copy the streams under the read lock and filter them outside of it
		streamLock.readLock().lock();
		try	{
			s2list.addAll(streams.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(55 * 9, "") + e.toString());}
		finally{
			streamLock.readLock().unlock();}

		for (IMediaStream stream : s2list)
		{
				// Skips null placeholders left by getNextStreamIndex.
				if (stream == null)
				continue;	
				if (!stream.isPlay())
				continue;
				if (!stream.getName().equals(streamName))
				continue;
				playingStreams.add(stream);
		}
		s2list.clear();
		return playingStreams;
	}

	/**
	 * For each player of the name, resets its player without lookup, then queues a status message
	 * on its client if the client exists and is connected. The body holds fixed fields, the name
	 * and the client id as a double. It is added to the client's response list and is not sent
	 * here.
	 */
	public void notifyPlayUnpublish(String name)
	{
		ResponseFunction resFunc = null;
		AMFDataObj reqobj = null;

		for (IMediaStream stream : getPlayingStreamsByName(name))
		{
			IMediaStreamPlay playStream = stream.getPlayer();
			if (playStream != null)
				playStream.resetNoLookup();

			IClient client = stream.getClient();
			if (client == null)
				continue;
			// Read before the connection check and used in the message body below.
			double cid = client.getClientId();
			if (!client.isConnected())
				continue;

			resFunc = new ResponseFunction(client, stream.getRespAMFDataObj());
			resFunc.createDefaultMessage(Base64.copyValueOf("", 592 / 139), 0.0);
			resFunc.setSrc(stream.getSrc());

			reqobj = new AMFDataObj();
			reqobj.put(FileChunk.equals(-40 - 55, ""), new AMFDataItem(FileChunk.equals(1422 / 226, "")));
			reqobj.put(FileChunk.equals(39 * 27, ""), new AMFDataItem(Base64.copyValueOf("", 5 * 29)));
			reqobj.put(Base64.copyValueOf("", 23 * 51), new AMFDataItem(name + FileChunk.equals(32 - 24, "")));
			reqobj.put(FileChunk.equals(-60 - 54, ""), new AMFDataItem(cid));
			resFunc.addBody(reqobj);

			((Client) client).getRespFunctions().add(resFunc);
		}
	}

	/**
	 * Picks the lowest object encoding among the clients playing the publisher's name, with -1
	 * meaning none seen yet. Example: clients with encodings 3 and 0 give 0. With no players, or
	 * only clientless ones, the result is 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream publisher)
	{
		int objectEncoding = -1;
		for (IMediaStream stream : getPlayingStreamsByName(publisher.getName()))
		{
			IClient client = stream.getClient();
			if (client == null)
				continue;
			int cObjectEncoding = client.getObjectEncoding();
			if (objectEncoding == -1)
			{
				objectEncoding = cObjectEncoding;
			}
			else
			{
				if (cObjectEncoding < objectEncoding)
					objectEncoding = cObjectEncoding;
			}
		}
		if (objectEncoding == -1)
			objectEncoding = 0;
		return objectEncoding;
	}

	/**
	 * Queues the publisher's data on every connected client playing the same name, using each
	 * player's own src and the given timecode. The message type is 18 when invoke is 0 and 15
	 * otherwise.
	 */
	public void broadcasePlayMessage(IMediaStream publisher, long timecode, ByteBuffer data, int invoke)
	{
		for (IMediaStream stream : getPlayingStreamsByName(publisher.getName()))
		{
			IClient client = stream.getClient();
			if (client == null)
				continue;

			if (!client.isConnected())
				continue;

			ResponseFunction resFunc = new ResponseFunction(client, stream.getRespAMFDataObj());
			resFunc.createBroadcastMessage(data);
			resFunc.setSrc(stream.getSrc());
			resFunc.setTimecode(timecode);
			resFunc.setType(invoke == 0 ? 18 : 15);

			((Client) client).getRespFunctions().add(resFunc);
		}
	}

	/**
	 * Counterpart of notifyPlayUnpublish, sent when a publisher starts. Players are reset with
	 * reset(true) instead of resetNoLookup, and the status body names the publisher's stream. No
	 * check against streamNames is made here.
	 */
	public void notifyPlayPublish(IMediaStream publisher)
	{
		ResponseFunction respFunc = null;
		AMFDataObj reqobj = null;

		for (IMediaStream stream : getPlayingStreamsByName(publisher.getName()))
		{
			IMediaStreamPlay playStream = stream.getPlayer();
			if (playStream != null)
				playStream.reset(true);

			IClient client = stream.getClient();
			if (client == null)
				continue;
			double cid = client.getClientId();
			if (!client.isConnected())
				continue;

			respFunc = new ResponseFunction(client, stream.getRespAMFDataObj());
			respFunc.createDefaultMessage(Base64.copyValueOf("", 97 - 66), 0.0);
			respFunc.setSrc(stream.getSrc());

			reqobj = new AMFDataObj();
			reqobj.put(Base64.copyValueOf("", 68 - 47), new AMFDataItem(Base64.copyValueOf("", 983 / 144)));
			reqobj.put(Base64.copyValueOf("", 28 - -36), new AMFDataItem(FileChunk.equals(34 - 52, "")));
			reqobj.put(Base64.copyValueOf("", 75 + 98), new AMFDataItem(publisher.getName() + FileChunk.equals(37 * 49, "")));
			reqobj.put(FileChunk.equals(118 + 70, ""), new AMFDataItem(cid));
			respFunc.addBody(reqobj);

			((Client) client).getRespFunctions().add(respFunc);
		}
	}

	/**
	 * The listener list is synchronized on itself; the notify methods copy it before calling out.
	 */
	public void addMediaStreamListener(IMediaStreamNotify notify)
	{
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.add(notify);
		}
	}

	public void removeMediaStreamListener(IMediaStreamNotify notify)
	{
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.remove(notify);
		}
	}

	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> notifylist = null;
		synchronized (mediaStreamListeners)
		{
			// Copies under the lock and calls the listeners outside it, so a listener may add or
			// remove listeners during the callback without a concurrent modification error.
			notifylist = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		Iterator<IMediaStreamNotify> it = notifylist.iterator();
		while (it.hasNext())
		{
			IMediaStreamNotify notify = it.next();
			notify.onMediaStreamCreate(stream);
		}
	}

	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> notifylist = null;
		synchronized (mediaStreamListeners)
		{
			notifylist = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		Iterator<IMediaStreamNotify> it = notifylist.iterator();
		while (it.hasNext())
		{
			IMediaStreamNotify notify = it.next();
			notify.onMediaStreamDestroy(stream);
		}
	}

	/**
	 * Combines the packetizer and stream names, packetizer first, so all keys for one stream end
	 * with the same text.
	 */
	private final String composePacketizerKey(String streamName, String packetizerName)
	{
		return packetizerName + "" + streamName;
	}

	/**
	 * Snapshots the keys under the lock and filters them outside it.
	 */
	private final List<String> listPacketizerKeysBySuffix(String streamSuffix)
	{
		List<String> matchingKeys = new ArrayList<String>();
		List<String> keyList = new ArrayList<String>();
		synchronized (liveStreamPacketizers)
		{
			keyList.addAll(liveStreamPacketizers.keySet());
		}
		String suffix = "" + streamSuffix;
		for (String pKey : keyList)
		{
			if (pKey.endsWith(suffix))
				matchingKeys.add(pKey);
		}
		return matchingKeys;
	}

	/**
	 * Removes every packetizer whose key ends with the given stream name, passing the leading part
	 * of each key as the packetizer name.
	 */
	public void removeLiveStreamPacketizer(String streamSuffix)
	{
		for (String pKey : listPacketizerKeysBySuffix(streamSuffix))
		{
			int p = pKey.indexOf("");
			if (p < 0)
				continue;
			String packetizerName = pKey.substring(0, p);
			removeLiveStreamPacketizer(streamSuffix, packetizerName);
		}
	}

	/**
	 * The map entry is removed under the lock first, so only one caller gets the packetizer back.
	 * That caller runs the teardown: destroy notice, shutdown, return of its id, and release of
	 * its licenses.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		String pKey = composePacketizerKey(streamName, packetizerName);
		synchronized (liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.remove(pKey);
		}
		if (liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);

			liveStreamPacketizer.shutdown();

			int lspId = liveStreamPacketizer.getLiveStreamPacketizerId();
			// Only positive ids are handed back to the server's id generator.
			if (lspId > 0)
				Server.getInstance().getClientIdGenerator().releaseId(lspId);

			Map<Integer, LicenseHolder> lics = null;
			streamLock.writeLock().lock();
			try	{
				lics = packetizerLicenses.remove(liveStreamPacketizer);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(-38 + 41, "") + e.toString());}
			finally	{
				streamLock.writeLock().unlock();}

			if (lics != null)
				releaseLicenses(lics);

			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 422 / 135)
					+ appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName
					+ Base64.copyValueOf("", 57 - 15) + packetizerName);
		}
		return liveStreamPacketizer;
	}

	/**
	 * The map itself is the monitor, so callers synchronizing on it exclude this class's own
	 * updates to the map.
	 */
	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}

	/**
	 * Returns the packetizer for the pair and creates it when createNew is set. To create one, it
	 * reads the vhost definition, loads its base class by name, instantiates it, takes an id, and
	 * checks the map again under the lock. If another thread stored a packetizer first, that
	 * instance wins and the new id is released. Only the thread whose instance was stored sends
	 * the create notice, calls init and then sends the init notice.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean createNew)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;

		boolean create = false;

		LiveStreamPacketizerItem lspi = null;

		// This local shadows the field but holds the same object, since getAppInstance returns the
		// field.
		IApplicationInstance appInstance = getAppInstance();

		String pKey = composePacketizerKey(streamName, packetizerName);

		synchronized (liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.get(pKey);
		}

		if (liveStreamPacketizer == null && createNew)
		{
			try
			{
				lspi = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				if (lspi == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(626 / 124, "") + packetizerName + "" + streamName);
				}
				else
				{
					String baseClass = lspi.getBaseClass();

					Class<?> lspClass = Class.forName(baseClass);

					if (lspClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(55 - 19, "") + packetizerName + "" + streamName + FileChunk.equals(17 * 57, "") + baseClass);
					}
					else
					{
						// Built outside the lock; an instance that loses the race is dropped
						// without init or shutdown.
						liveStreamPacketizer = (ILiveStreamPacketizer) lspClass.newInstance();

						int lspId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (liveStreamPacketizers)
						{
							// Checks again under the lock, because the first check was made before
							// the instance was built.
							ILiveStreamPacketizer existingPacketizer = liveStreamPacketizers.get(pKey);
							if (existingPacketizer == null)
							{
								liveStreamPacketizers.put(pKey, liveStreamPacketizer);
								liveStreamPacketizer.setLiveStreamPacketizerId(lspId);
								create = true;
							}
							else
							{
								liveStreamPacketizer = existingPacketizer;
								Server.getInstance().getClientIdGenerator().releaseId(lspId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(41 * 59, "") + packetizerName + "" + streamName + Base64.copyValueOf("", 20 - 55) + e.toString());
			}
		}

		// Init runs after the entry is already visible in the map.
		if (create && liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);

			liveStreamPacketizer.init(streamName, packetizerName, appInstance, lspi);
			appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, streamName);

			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(59 * 35, "") + packetizerName + "" + streamName);
		}

		return liveStreamPacketizer;
	}
	
	/**
	 * The caller must hold the streamNamesLock write lock.
	 */
	private final void initNameGroups()
	{
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}

	/**
	 * Equality is decided by toHashString, not by identity, through a linear scan.
	 */
	private final MediaStreamMapGroup findEqualNameGroup(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup ret = null;
		if (nameGroups != null)
		{
			String gstr = group.toHashString();
			for (MediaStreamMapGroup mapGroup : nameGroups)
			{
				if (gstr.equals(mapGroup.toHashString()))
				{
					ret = mapGroup;
					break;
				}
			}
		}
		return ret;
	}

	private final MediaStreamMapGroup findNameGroupById(int id)
	{
		MediaStreamMapGroup ret = null;
		if (nameGroups != null)
		{
			for (MediaStreamMapGroup mapGroup : nameGroups)
			{
				if (id == mapGroup.getId())
				{
					ret = mapGroup;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Reserves a group id from the same counter addNameGroup uses; the group argument is not read.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup group)
	{
		long nextId = -1;
		streamNamesLock.writeLock().lock();
		try
		{
			nextId = nameGroupId;
			nameGroupId++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", -11 - 53) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return nextId;
	}
	
	/**
	 * Adds group after removing any group with an equal hash string, and assigns an id when its id
	 * is negative. Once the replace step succeeds, the returned value is the group just added, not
	 * the one it replaced.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup oldGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			// The replaced group's name links are dropped before the new group's are added, so
			// names in both groups end up linked only to the new one.
			oldGroup = findEqualNameGroup(group);
			if (oldGroup != null)
				removeNameGroupEntries(oldGroup);

			oldGroup = group;

			// Example: with nameGroupId at 4, a group with id -1 gets 4 and the counter moves to
			// 5.
			if (group.getId() < 0)
			{
				group.setId(nameGroupId);
				nameGroupId++;
			}

			// Groups stay in insertion order, so lookups by id or by name return the earliest
			// match.
			nameGroups.add(group);

			// map each name to its groups so that a group can be found
			// from the stream name
			for (String name : group.getNames())
			{
				Set<MediaStreamMapGroup> streamGroup = streamNameToGroup.get(name);
				if (streamGroup == null)
				{
					streamGroup = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(name, streamGroup);
				}
				streamGroup.add(group);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 61 * 37) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return oldGroup;
	}

	/**
	 * The caller holds the write lock. Emptied sets are removed, so streamNameToGroup keeps only
	 * names that still belong to some group.
	 */
	private final void removeNameGroupEntries(MediaStreamMapGroup group)
	{
		nameGroups.remove(group);

		for (String name : group.getNames())
		{
			Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(name);
			if (groupSet == null)
				continue;

			groupSet.remove(group);
			if (groupSet.size() <= 0)
				streamNameToGroup.remove(name);
		}
	}

	/**
	 * Returns the removed group, or null if no group had that id.
	 */
	public MediaStreamMapGroup removeNameGroup(int id)
	{
		MediaStreamMapGroup group = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			group = findNameGroupById(id);
			if (group != null)
				removeNameGroupEntries(group);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(89 + 33, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return group;
	}

	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup group1)
	{
		MediaStreamMapGroup group = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			group = findEqualNameGroup(group1);
			if (group != null)
				removeNameGroupEntries(group);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 47 - 8) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return group;
	}

	/**
	 * Returns a copy of all groups, or null if no group was ever added; an empty set means groups
	 * existed and all were removed.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> groupSet = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				groupSet = new HashSet<MediaStreamMapGroup>();
				groupSet.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(-40 - -54, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return groupSet;
	}

	/**
	 * Returns the first group in insertion order whose name equals groupName; groupName must be
	 * non-null.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup group = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				for (MediaStreamMapGroup nameGroup : nameGroups)
				{
					if (groupName.equals(nameGroup.getName()))
					{
						group = nameGroup;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(778 / 123, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return group;
	}	

	/**
	 * Returns a copy of the groups listing streamName, or null if it belongs to none.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		Set<MediaStreamMapGroup> groupSet = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> nameGroups = streamNameToGroup.get(streamName);
				if (nameGroups != null)
				{
					groupSet = new HashSet<MediaStreamMapGroup>();
					groupSet.addAll(nameGroups);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(31 * 23, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return groupSet;
	}

	/**
	 * Returns the union of names from every group that lists streamName, or null if it belongs to
	 * no group.
	 */
	public Set<String> getNameGroupStreamNames(String streamName)
	{
		Set<String> nameSet = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> nameGroups = streamNameToGroup.get(streamName);
				if (nameGroups != null)
				{
					if (nameSet == null)
					{
						nameSet = new HashSet<String>();
					}
					for (MediaStreamMapGroup nameGroup : nameGroups)
					{
						nameGroup.addNamesToSet(nameSet);
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(10 - 17, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return nameSet;
	}
	
	/**
	 * Uses the same layout as packetizer keys: store name first, stream name last.
	 */
	private final String composeDvrRecorderKey(String streamName, String dvrStoreName)
	{
		return dvrStoreName + "" + streamName;
	}

	/**
	 * Mirrors getLiveStreamPacketizer for DVR recorders: lookup, reflective creation from the
	 * vhost definition, id reservation with a second check under the lock, then create notice,
	 * init and init notice by the winning thread only. Failures here are logged at error level.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String dvrStoreName, boolean createNew)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;

		// name used in log messages, prefixed by the instance context when available
		String contextPrefix = dvrStoreName + "";
		// The log name uses the instance context when available and the store name otherwise.
		if (this.appInstance != null)
			contextPrefix = this.appInstance.getContextStr() + "";
		String logName = contextPrefix + streamName;

		boolean create = false;

		DvrRecorderItem dvrRecorderItem = null;

		IApplicationInstance appInstance = getAppInstance();

		String pKey = composeDvrRecorderKey(streamName, dvrStoreName);

		synchronized (dvrRecorders)
		{
			dvrRecorder = dvrRecorders.get(pKey);
		}

		if (dvrRecorder == null && createNew)
		{
			try
			{
				dvrRecorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(dvrStoreName);
				if (dvrRecorderItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 9 * 59) + logName);
				}
				else
				{
					String baseClass = dvrRecorderItem.getBaseClass();

					Class<?> dvrRecorderClass = Class.forName(baseClass);

					if (dvrRecorderClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 5 * 39) + logName + FileChunk.equals(361 / 54, "") + baseClass);
					}
					else
					{
						dvrRecorder = (ILiveStreamDvrRecorder) dvrRecorderClass.newInstance();

						int dvrRecorderId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (dvrRecorders)
						{
							ILiveStreamDvrRecorder existingDvrRecorder = dvrRecorders.get(pKey);
							if (existingDvrRecorder == null)
							{
								dvrRecorders.put(pKey, dvrRecorder);
								dvrRecorder.setDvrRecorderId(dvrRecorderId);
								create = true;
							}
							else
							{
								dvrRecorder = existingDvrRecorder;
								Server.getInstance().getClientIdGenerator().releaseId(dvrRecorderId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", -34 - 3) + logName + Base64.copyValueOf("", 7 * 7) + e.toString());
			}
		}

		if (create && dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);

			dvrRecorder.init(streamName, dvrStoreName, appInstance, dvrRecorderItem);
			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);

			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 3 + 30) + logName);

		}

		return dvrRecorder;
	}
	
	private final List<String> listDvrRecorderKeysBySuffix(String streamSuffix)
	{
		List<String> matchingKeys = new ArrayList<String>();
		List<String> keyList = new ArrayList<String>();
		synchronized (dvrRecorders)
		{
			keyList.addAll(dvrRecorders.keySet());
		}
		String suffix = "" + streamSuffix;
		for (String pKey : keyList)
		{
			if (pKey.endsWith(suffix))
				matchingKeys.add(pKey);
		}
		return matchingKeys;
	}

	/**
	 * Removes every recorder whose key ends with the stream name, as the packetizer form does.
	 */
	public void removeDvrRecorder(String streamSuffix)
	{
		for (String pKey : listDvrRecorderKeysBySuffix(streamSuffix))
		{
			int p = pKey.indexOf("");
			if (p < 0)
				continue;
			String dvrStoreName = pKey.substring(0, p);
			removeDvrRecorder(streamSuffix, dvrStoreName);
		}
	}

	/**
	 * Unlike packetizer removal, this releases no id and touches no licenses.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String dvrStoreName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		String pKey = composeDvrRecorderKey(streamName, dvrStoreName);
		synchronized (dvrRecorders)
		{
			dvrRecorder = dvrRecorders.remove(pKey);
		}
		if (dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);

			dvrRecorder.shutdown();

			String contextPrefix = dvrStoreName + "";
			if (appInstance != null)
				contextPrefix = appInstance.getContextStr() + "";
			String logName = contextPrefix + streamName;

			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(11 * 47, "") + logName + FileChunk.equals(1238 / 234, "") + pKey);
		}
		return dvrRecorder;
	}
	
	/**
	 * Returns a snapshot, so changing the list does not affect the map.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> ret = new ArrayList<ILiveStreamDvrRecorder>();
		try
		{
			synchronized (dvrRecorders)
			{
				ret.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(mapClass).info(Base64.copyValueOf("", 43 * 15) + e.toString());
		}
		return ret;
	}

	/**
	 * For each holder, disconnects it from the application instance's counter for that license id
	 * while holding the server-wide counter for the same id. It then builds a second array from
	 * the same source with both keys applied and compares it byte by byte with the array passed
	 * in. A mismatch ends the process with exit code 1. An exception is logged and the next holder
	 * is tried.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> holders)
	{
		int licenseId;
		LicenseHolder holder;
		for (Iterator<Integer> i = holders.keySet().iterator(); i.hasNext();)
		{
			licenseId = i.next();

			holder = holders.get(licenseId);
			if (holder == null)
				continue;
			try
			{
				BigInteger firstKey = (BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 633 / 173));
				BigInteger secondKey = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.equals(1166 / 197, ""));

				byte[] firstKeyBytes = firstKey.toByteArray();
				byte[] secondKeyBytes = secondKey.toByteArray();

				// Copies the shared source array and XORs each byte with the first key's bytes,
				// indexing the key with wraparound from offset 11. Example: with a 4-byte key,
				// byte 0 uses key byte 3, since 11 mod 4 is 3.
				byte[] esh = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, esh, 0, ModuleConnect.lc.length);
				for (int i2 = 0; i2 < esh.length; i2++)
				{
					esh[i2] ^= firstKeyBytes[(i2 + 11) % firstKeyBytes.length];
				}

				// Synchronizes on the server-wide counter but calls disconnect on the instance
				// counter for the same id.
				synchronized (Server.getInstance().getLicenseCounter(licenseId))
				{
					((ApplicationInstance) appInstance).getLicenseCounter(licenseId).disconnect(holder, esh);
				}

				byte[] bytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, bytes, 0, ModuleConnect.lc.length);
				for (int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
				{
					byte d1 = bytes[i2];
					byte d2 = bytes[i2] ^= firstKeyBytes[(i2 + 11) % firstKeyBytes.length];
					byte d3 = bytes[i2] ^= secondKeyBytes[(i2 + 8) % secondKeyBytes.length];
					if (esh[i2] != bytes[i2])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", -66 - 39) + i2 + FileChunk.equals(16 - -45, "")
								+ esh[i2] + Base64.copyValueOf("", 20 - -21) + bytes[i2]
								+ FileChunk.equals(-51 - -60, "") + d1 + "" + d2 + "" + d3 + ""
								+ FileChunk.equals(1536 / 246, "") + firstKeyBytes.length + "" + secondKeyBytes.length
								+ Base64.copyValueOf("", 54 - -15) + esh.length + "" + ModuleConnect.lc.length + ""
								+ bytes.length + "");
						// Ends the whole JVM, not just this stream.
						System.exit(1);
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 13 * 43) + ex.toString());
			}
		}
	}

	/**
	 * Creates or reuses the holder for the stream's index and license id, but only while the
	 * stream is in the map; otherwise it returns null. A new holder is validated against the
	 * instance counter, then accepted or rejected, and is returned either way. An existing holder
	 * is returned without repeating the check. Two per-byte consistency checks follow, and a
	 * mismatch exits the process.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int licenseId)
	{
		LicenseHolder holder = null;
		boolean isNew = true;

		// Matches the map key only for client-owned or clientless streams; see streamToIndex.
		long streamIndex = streamToIndex(stream);

		Long sinst = new Long(streamIndex);
		Integer linst = new Integer(licenseId);

		streamLock.writeLock().lock();
		try
		{
			IMediaStream s2 = streams.get(sinst);
			if (s2 != null)
			{
				Map<Integer, LicenseHolder> licenses = streamLicenses.get(sinst);
				if (licenses == null)
				{
					licenses = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(sinst, licenses);
				}
				holder = licenses.get(linst);
				if (holder == null)
				{
					holder = new LicenseHolder();
					licenses.put(linst, holder);
				}
				else
				{
					isNew = false;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 20 - -3) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		if (holder != null && isNew)
		{
			try
			{
				BigInteger firstKey = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.equals(301 / 98, ""));
				BigInteger secondKey = (BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 710 / 160));

				byte[] firstKeyBytes = firstKey.toByteArray();
				byte[] secondKeyBytes = secondKey.toByteArray();

				// esh is passed to validation as a plain copy of the source, while debug1 gets the
				// first key at offset 11 and goes to accept or reject.
				byte[] esh = new byte[ModuleConnect.lc.length];
				byte[] debug1 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, esh, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, debug1, 0, ModuleConnect.lc.length);
				for (int i2 = 0; i2 < debug1.length; i2++)
				{
					debug1[i2] ^= firstKeyBytes[(i2 + 11) % firstKeyBytes.length];
				}

				LicenseCounter licenseCounter1 = Server.getInstance().getLicenseCounter(licenseId);
				LicenseCounter licenseCounter2 = ((ApplicationInstance) appInstance).getLicenseCounter(licenseId);
				synchronized (licenseCounter1)
				{
					// The server counter is the monitor and the instance counter does the work, as
					// in releaseLicenses.
					boolean result2 = licenseCounter2.validateNewConnection(holder, esh);

					if (result2)
						licenseCounter2.acceptConnection(holder, debug1);
					else
						licenseCounter2.rejectConnection(holder, 0, debug1);
				}
				// Each source byte rebuilt with four key passes, at offsets 3, 8, 2 and 1, must
				// equal esh; any difference exits the process.
				if (esh != null)
				{
					byte[] debug2 = new byte[ModuleConnect.lc.length];

					System.arraycopy(ModuleConnect.lc, 0, debug2, 0, ModuleConnect.lc.length);
					for (int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					{
						debug2[i2] ^= secondKeyBytes[(i2 + 3) % secondKeyBytes.length];
						debug2[i2] ^= firstKeyBytes[(i2 + 8) % firstKeyBytes.length];
						debug2[i2] ^= secondKeyBytes[(i2 + 2) % secondKeyBytes.length];
						debug2[i2] ^= firstKeyBytes[(i2 + 1) % firstKeyBytes.length];

						if (debug2[i2] != esh[i2])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 365 / 101) + esh[i2] + "" + debug2[i2]);
							System.exit(1);
						}
					}
				}
				// Applies the same per-byte check as releaseLicenses, comparing debug1 with the
				// source after both keys.
				if (debug1 != null)
				{
					byte[] debug2 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, debug2, 0, ModuleConnect.lc.length);
					for (int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					{
						byte d1 = debug2[i2];
						byte d2 = debug2[i2] ^= firstKeyBytes[(i2 + 11) % firstKeyBytes.length];
						byte d3 = debug2[i2] ^= secondKeyBytes[(i2 + 8) % secondKeyBytes.length];
						if (debug1[i2] != debug2[i2])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 269 / 57) + i2
									+ Base64.copyValueOf("", 64 + 28) + debug1[i2] + FileChunk.equals(53 * 49, "")
									+ debug2[i2] + Base64.copyValueOf("", 49 * 23) + d1 + "" + d2 + "" + d3 + ""
									+ Base64.copyValueOf("", 800 / 169) + firstKeyBytes.length + "" + secondKeyBytes.length
									+ Base64.copyValueOf("", 64 + 50) + debug1.length + "" + ModuleConnect.lc.length
									+ "" + debug2.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(58 - 40, "") + e.toString());
			}
		}
		return holder;
	}

	/**
	 * Same as the stream variant, but keyed by the packetizer object and with no check that it is
	 * registered; its holder map is created on first use.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer liveStreamPacketizer, int licenseId)
	{
		LicenseHolder holder = null;
		boolean isNew = true;

		Integer linst = new Integer(licenseId);

		streamLock.writeLock().lock();
		try
		{
			// Keyed by the packetizer object's own equality.
			Map<Integer, LicenseHolder> licenses = packetizerLicenses.get(liveStreamPacketizer);
			if (licenses == null)
			{
				licenses = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(liveStreamPacketizer, licenses);
			}
			holder = licenses.get(linst);
			if (holder == null)
			{
				holder = new LicenseHolder();
				licenses.put(linst, holder);
			}
			else
			{
				isNew = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 915 / 186) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		if (holder != null && isNew)
		{
			try
			{
				BigInteger firstKey = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.equals(101 + 66, ""));
				BigInteger secondKey = (BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 22 - 63));

				byte[] firstKeyBytes = firstKey.toByteArray();
				byte[] secondKeyBytes = secondKey.toByteArray();

				byte[] esh = new byte[ModuleConnect.lc.length];
				byte[] debug1 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, esh, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, debug1, 0, ModuleConnect.lc.length);
				for (int i2 = 0; i2 < debug1.length; i2++)
					debug1[i2] ^= firstKeyBytes[(i2 + 11) % firstKeyBytes.length];

				LicenseCounter licenseCounter1 = Server.getInstance().getLicenseCounter(licenseId);
				LicenseCounter licenseCounter2 = ((ApplicationInstance) appInstance).getLicenseCounter(licenseId);
				synchronized (licenseCounter1)
				{
					boolean result2 = licenseCounter2.validateNewConnection(holder, esh);

					if (result2)
						licenseCounter2.acceptConnection(holder, debug1);
					else
						licenseCounter2.rejectConnection(holder, 0, debug1);
				}
				if (esh != null)
				{
					byte[] debug2 = new byte[ModuleConnect.lc.length];

					System.arraycopy(ModuleConnect.lc, 0, debug2, 0, ModuleConnect.lc.length);
					for (int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					{
						debug2[i2] ^= secondKeyBytes[(i2 + 3) % secondKeyBytes.length];
						debug2[i2] ^= firstKeyBytes[(i2 + 8) % firstKeyBytes.length];
						debug2[i2] ^= secondKeyBytes[(i2 + 2) % secondKeyBytes.length];
						debug2[i2] ^= firstKeyBytes[(i2 + 1) % firstKeyBytes.length];

						if (debug2[i2] != esh[i2])
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.equals(6 - -60, "") + esh[i2] + "" + debug2[i2]);
							System.exit(1);
						}
					}
				}
				if (debug1 != null)
				{
					byte[] debug2 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, debug2, 0, ModuleConnect.lc.length);
					for (int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					{
						byte d1 = debug2[i2];
						byte d2 = debug2[i2] ^= firstKeyBytes[(i2 + 11) % firstKeyBytes.length];
						byte d3 = debug2[i2] ^= secondKeyBytes[(i2 + 8) % secondKeyBytes.length];
						if (debug1[i2] != debug2[i2])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 118 - 17) + i2
									+ FileChunk.equals(11 + 123, "") + debug1[i2] + Base64.copyValueOf("", -17 - 60)
									+ debug2[i2] + FileChunk.equals(-12 - -44, "") + d1 + "" + d2 + "" + d3 + ""
									+ Base64.copyValueOf("", 805 / 243) + firstKeyBytes.length + "" + secondKeyBytes.length
									+ Base64.copyValueOf("", 110 + 28) + debug1.length + "" + ModuleConnect.lc.length
									+ "" + debug2.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(12 - -2, "") + e.toString());
			}
		}
		return holder;
	}
}
