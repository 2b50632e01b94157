/*
 * Maps integer result ids to pending INetConnectionCallResult callbacks. add hands out ids that go
 * up by one. handleResult reads the id carried in a returned AMF list, removes that entry and runs
 * its callback. Ids start at RESULTINDEX_SERVER2CLIENT unless the constructor is given another
 * start. The id counter and table are used under this object's monitor, while callbacks run
 * outside it.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;

	private Map callbacks = new HashMap();
	/**
	 * The constructors always overwrite this starting value.
	 */
	private int resultIndex = NetConnectionCallResults.RESULTINDEX_SERVER2CLIENT;

	public NetConnectionCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public NetConnectionCallResults(int initResultIndex)
	{
		initResultIndex(initResultIndex);
	}

	private final void initResultIndex(int index)
	{
		this.resultIndex = index;
	}

	public synchronized int add(INetConnectionCallResult callResult)
	{
		// Ids are not checked for reuse. If setResultIndex moves the counter back, a new callback
		// replaces the older one stored under the same id.
		int idx = resultIndex;
		callbacks.put(new Integer(idx), callResult);
		resultIndex += 1;
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.equals(1501 / 236, "") + idx);
		return idx;
	}

	public void handleResult(INetConnection inc, RequestFunction reqFunc, AMFDataList result)
	{
		Integer idx = null;
		INetConnectionCallResult callResult = null;
		
		synchronized (this)
		{
			// The id is element 1 of the result list, a Double truncated to int, e.g. 120781448.0
			// becomes 120781448. Any other type there throws ClassCastException.
			idx = new Integer(((Double)result.get(1).getValue()).intValue());
			callResult = (INetConnectionCallResult) callbacks.get(idx);
			if (callResult != null)
			{
				// Removal makes each callback one-shot; a later result with the same id only logs
				// an error.
				callbacks.remove(idx);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.copyValueOf("", 17 - -17) + inc.getNetConnectionId() + FileChunk.equals(680 / 198, "") + idx);
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(Base64.copyValueOf("", 39 - 59) + inc.getNetConnectionId() + FileChunk.equals(53 * 23, "") + idx);
			}
		}

		// Runs after the lock is released, so other threads are not held while the callback works.
		if (callResult != null)
			callResult.onResult(inc, reqFunc, result);
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

}
