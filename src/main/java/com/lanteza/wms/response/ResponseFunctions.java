package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages (command results, calls, control and shared object messages) queued for one
 * client, written out as RTMP chunks on the client's next response.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public void add(ResponseFunction function)
	{
		synchronized(functions)
		{
			functions.add(function);
		}
	}

	public boolean isPending()
	{
		synchronized(functions)
		{
			return functions.size() > 0;
		}
	}

	public void clear()
	{
		synchronized(functions)
		{
			functions.clear();
		}
	}

	/**
	 * Writes the queued messages in the order they were added, chunked at chunkSize, and empties
	 * the queue; a message marked doBreak ends the output and the rest stay queued. Returns the number of bytes written.
	 */
	public int output(IFasterByteArrayOutputStream out, int chunkSize)
	{
		List<ResponseFunction> pending = null;
		synchronized(functions)
		{
			// Copies and clears under the lock so the writes run without it; messages added
			// meanwhile wait for the next output.
			pending = new ArrayList<ResponseFunction>(functions);
			functions.clear();
		}
		int start = out.size();
		for (int i = 0; i < pending.size(); i++)
		{
			ResponseFunction function = pending.get(i);
			try
			{
				function.write(out, true, chunkSize);
			}
			catch (Exception e)
			{
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ResponseFunctions.class).error("ResponseFunctions.output: " + e.toString());
			}
			// A doBreak on the last message has nothing to put back.
			if (function.doBreak && i + 1 < pending.size())
			{
				synchronized(functions)
				{
					// Put back at the front, ahead of messages added during the write, so the
					// order holds.
					functions.addAll(0, pending.subList(i + 1, pending.size()));
				}
				break;
			}
		}
		return out.size() - start;
	}
}
