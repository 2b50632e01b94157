/*
 * Wraps a fixed-size ThreadPoolExecutor whose thread factory makes named daemon VHostWorkerThreads
 * for one host; the getters expose the executor and its counts.
 */
package com.lanteza.wms.vhost;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of worker threads (VHostWorkerThread) of the server or of a virtual host.
 * execute() clears the worker's logging context after each task; executeRaw() hands the task on as is.
 */
public class ThreadPool
{
	private String name = null;
	private ThreadPoolExecutor executor = null;

	public ThreadPool(final IVHost vhost, String name, int poolSize)
	{
		this.name = name;
		final String threadPrefix = name;
		final AtomicInteger threadCount = new AtomicInteger(0);
		ThreadFactory threadFactory = new ThreadFactory()
		{
			public Thread newThread(Runnable runnable)
			{
				VHostWorkerThread thread = new VHostWorkerThread(runnable, vhost);
				// Threads are numbered from 1 within each pool: a pool named "Handler" makes
				// "Handler-1", "Handler-2" and so on.
				thread.setName(threadPrefix + "-" + threadCount.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		};
		// A size of 0 or less becomes 1.
		int size = Math.max(1, poolSize);
		// Core and maximum sizes are equal and the queue has no bound, so extra tasks wait in the
		// queue rather than being rejected or adding threads.
		executor = new ThreadPoolExecutor(size, size, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
		// Even core threads end after 60 idle seconds and are created again when needed.
		executor.allowCoreThreadTimeOut(true);
	}

	public String getName()
	{
		return name;
	}

	public Executor getExecutor()
	{
		return executor;
	}

	public void execute(final Runnable task)
	{
		executor.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					task.run();
				}
				finally
				{
					// Runs in finally, so the thread is cleared even when the task throws.
					Thread thread = Thread.currentThread();
					if (thread instanceof IWorkerThreadClear)
						((IWorkerThreadClear)thread).clear();
				}
			}
		});
	}

	public void executeRaw(Runnable task)
	{
		executor.execute(task);
	}

	// attributes of the pool's MBean (the admin agent registers the pools)
	public int getPoolSize()
	{
		return executor.getPoolSize();
	}

	public int getActiveCount()
	{
		return executor.getActiveCount();
	}

	public int getQueueSize()
	{
		return executor.getQueue().size();
	}

	public void shutdown()
	{
		// Interrupts running tasks and drops queued ones without running them.
		executor.shutdownNow();
	}
}
