/*
 * Keeps a virtual host's idle worker threads and remembers which worker each registered client was
 * given, so that unregistering reaches the same worker.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The idle worker threads of a virtual host: idle clients are spread over the workers in turn.
 */
public class IdleWorkers
{
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> assigned = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private int nextWorker = 0;

	public synchronized void start(int count, int pollFreq, int minimumWaitTime, List<IIdleWorkerNotify> listeners)
	{
		// At least one worker starts, even when count is 0 or negative.
		for (int i = 0; i < Math.max(1, count); i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			worker.setMinimumWaitTime(minimumWaitTime);
			worker.setDaemon(true);
			workers.add(worker);
			worker.start();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerCreate(worker);
		}
	}

	public synchronized void stop(List<IIdleWorkerNotify> listeners)
	{
		for (IdleWorkerUtil worker : workers)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerDestroy(worker);
		}
		workers.clear();
		// Assignments are dropped as well, so clients must register again after a restart;
		// nextWorker is kept but is taken modulo the new worker count.
		assigned.clear();
	}

	public synchronized void registerIdleClient(IIdleNotify client)
	{
		// Registration is ignored before start, after stop, and for a client that is already
		// assigned.
		if (workers.isEmpty() || assigned.containsKey(client))
			return;
		IdleWorkerUtil worker = workers.get(nextWorker % workers.size());
		// Round robin: with 3 workers, clients go to workers 0, 1, 2, 0 and so on.
		nextWorker = (nextWorker + 1) % workers.size();
		assigned.put(client, worker);
		worker.registerIdleClient(client);
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		// Unregistering an unknown client does nothing.
		IdleWorkerUtil worker = assigned.remove(client);
		if (worker != null)
			worker.unregisterIdleClient(client);
	}
}
