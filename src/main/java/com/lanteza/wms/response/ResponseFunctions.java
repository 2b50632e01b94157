/*
 * Queues outgoing ResponseFunction objects and writes them in the order added. Every queue access
 * synchronizes on the Vector. output removes a batch under the lock, then writes it after
 * releasing it, summing the bytes each write reports.
 */
package com.lanteza.wms.response;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ResponseFunctions
{
	private Vector functions;

	public ResponseFunctions()
	{
		functions = new Vector();
	}

	public void add(ResponseFunction rpcresponse)
	{
		synchronized(functions)
		{
			functions.add(rpcresponse);
		}
	}	
	
	public void clear()
	{
		synchronized(functions)
		{
			functions.clear();
		}
	}

	public boolean isPending()
	{
		boolean isPending = false;
		synchronized(functions)
		{
			isPending = (functions.size() > 0)?true:false;
		}
		
		return isPending;
	}

	public int output(OutputStream os, int chunkSize)
	{
		ResponseFunction function = null;
		List datas = new ArrayList();
		
		synchronized(functions)
		{
			// Removes from the head until the queue is empty or a function with doBreak is taken;
			// that function is included, and any after it stay queued for the next output call.
			while(functions.size() > 0)
			{
				function = (ResponseFunction)functions.remove(0);
				datas.add(function);
				if (function.doBreak)
					break;
			}
		}

		int dataSent = 0;
		try
		{
			Iterator it;
			if (datas.size() > 0)
			{
				it = datas.iterator();

				while (it.hasNext())
				{
					ResponseFunction response = (ResponseFunction)it.next();
					// Writing runs outside the lock, so add can proceed meanwhile; write catches
					// its own exceptions, so the loop continues past a failed write.
					dataSent += response.write(os, chunkSize);
					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ResponseFunctions.class).error(FileChunk.equals(1419 / 225, "") + e.toString());
		}
		
		return dataSent;
	}	
	
}
