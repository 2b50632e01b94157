/*
 * Implemented by worker threads; ThreadPool.execute calls clear on them after every task.
 */
package com.lanteza.wms.vhost;

public interface IWorkerThreadClear
{
	public void clear();
}
