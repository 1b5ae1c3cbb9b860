/*
 * Matches asynchronous call replies to the callbacks waiting for them. add stores a callback under
 * the next sequence number and returns that number. handleResult reads the number from the reply,
 * removes the matching callback under the lock and invokes it after the lock is released, so the
 * lock is not held while the callback runs.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public final static int RESULTINDEX_CLIENT2SERVER = 1;
	public final static int RESULTINDEX_SERVER2CLIENT = 120781448;

	private Map results = new HashMap();
	private int resultIndex = 120781448;

	public ClientCallResults()
	{
		initResultIndex(120781448);
	}

	public ClientCallResults(int resultIndex)
	{
		initResultIndex(resultIndex);
	}

	private final void initResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

	public synchronized int add(IModuleCallResult result)
	{
		// Numbering starts at the constructor's value and rises by one per add; past
		// Integer.MAX_VALUE it wraps to negative numbers.
		Integer index = resultIndex;
		results.put(index, result);
		resultIndex++;
		return index;
	}

	public void handleResult(IClient client, RequestFunction function, AMFDataList params)
	{
		IModuleCallResult rcb = null;
		Integer index = null;

		synchronized (this)
		{
			// The reply carries the index as a Double in params[1]; 7.0 becomes key 7, and an
			// unknown index is only logged.
			index = ((Double)params.get(1).getValue()).intValue();
			rcb = (IModuleCallResult)results.get((Object)index);
			if (rcb != null)
			{
				// Removing the entry makes each callback fire at most once; a repeated reply with
				// the same index finds nothing.
				results.remove((Object)index);
			}
			else
			{
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(FileChunk.toString(15 * 59, "") + index);
			}
		}

		if (rcb != null)
		{
			rcb.onResult(client, function, params);
		}
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	/**
	 * Setting an index that is still pending makes a later add replace that pending callback,
	 * because HashMap.put overwrites.
	 */
	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
