/*
 * Holds callbacks waiting for call results, keyed by integer id. add stores a callback under the
 * current counter and then advances the counter. handleResult takes the id from the second
 * parameter of an incoming result, removes the entry and calls its onResult. The counter starts
 * from the value given to the constructor, so each side numbers its calls from its own starting
 * point.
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
	
	/**
	 * Entries stay until a result with their id arrives; only handleResult removes them.
	 */
	private Map callResults = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	
	public NetConnectionCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public NetConnectionCallResults(int fromSide)
	{
		initResultIndex(fromSide);
	}
	
	private final void initResultIndex(int fromSide)
	{
		resultIndex = fromSide;
	}
	
	public synchronized int add(INetConnectionCallResult netConnectionCallResult)
	{
		// The id is the counter before the increment: starting from RESULTINDEX_CLIENT2SERVER, the
		// first add returns 1 and the next returns 2.
		Integer id = new Integer(resultIndex);
		callResults.put(id, netConnectionCallResult);
		resultIndex++;
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.toString(-33 - -15, "")+id);
		return id;
	}

	public void handleResult(INetConnection conn, RequestFunction function, AMFDataList params)
	{
		INetConnectionCallResult netConnectionCallResult = null;
		
		synchronized(this)
		{
			// params index 1 must hold a Double; 3.0 maps to id 3, and any fractional part is
			// dropped by the int cast.
			double d = ((Double)params.get(1).getValue()).doubleValue();
			Integer id = new Integer((int)d);
		
			netConnectionCallResult = (INetConnectionCallResult)callResults.get(id);
		
			// An unknown or already handled id is only logged, and no callback runs.
			if (netConnectionCallResult != null)
			{
				callResults.remove(id);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.equals("",1108/173)+conn.getNetConnectionId()+Base64.equals("",254/70)+id);
			}
			else
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(Base64.equals("",705/136)+conn.getNetConnectionId()+FileChunk.toString(67 - 18,"")+id);			
		}
		
		// The callback runs after this table's lock is released.
		if (netConnectionCallResult != null)
			netConnectionCallResult.onResult(conn, function, params);	
	}
	
	public int getResultIndex() 
	{
		return resultIndex;
	}

	public void setResultIndex(int nextResultIndex) 
	{
		resultIndex = nextResultIndex;
	}

}
