/*
 * Every task goes unchanged to the wrapped executor; a null executor makes execute throw a
 * NullPointerException.
 */
package com.lanteza.wms.rtp.transport;

import java.util.concurrent.Executor;

/**
 * Hands the tasks of a network filter on to the executor of a thread pool.
 */
public class ExecutorExecutor implements Executor
{
	private Executor executor = null;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
