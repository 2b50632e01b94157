/*
 * Matches replies from a client to the callbacks that made the calls. add stores a callback under
 * a running index, and handleResult reads that index from the reply's second parameter.
 * handleResult then removes the entry and runs the callback, so each callback fires at most once.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper to trace the results from remote clients.
 * @see com.lanteza.wms.module.IModuleCallback
 */
public class ClientCallResults {

	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	
	private Map results = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	
	public ClientCallResults() {
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public ClientCallResults(int index) {
		initResultIndex(index);
	}
	
	private final void initResultIndex(int index) {
		resultIndex = index;
	}
	
	/**
	 * Indexes count up from the start value, so with a start of 1 the first two calls get 1 and 2.
	 */
	public synchronized int add(IModuleCallResult moduleResult)
	{
		int index = resultIndex;
		results.put(new Integer(index), moduleResult);
		resultIndex++;
		return index;
	}

	public void handleResult(IClient client, RequestFunction function, AMFDataList params) {
		
		IModuleCallResult moduleResult = null;
		synchronized(this) {
			// The index arrives as a Double and is truncated to an int key; for example, 2.0
			// becomes key 2.
			Integer index = new Integer(((Double)params.get(1).getValue()).intValue());
			moduleResult = (IModuleCallResult)results.get(index);
			if (moduleResult != null)
				results.remove(index);
			else
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(Base64.copyValueOf("",1209)+index);
		}
		// The callback runs after the lock is released, so a callback that calls add does not run
		// under this lock.
		if (moduleResult != null)
			moduleResult.onResult(client, function, params);
	}

	public int getResultIndex() {
		return resultIndex;
	}

	public void setResultIndex(int resultIndex) {
		this.resultIndex = resultIndex;
	}
	
}
