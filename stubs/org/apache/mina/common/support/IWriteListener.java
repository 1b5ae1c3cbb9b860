// Stands in for the write listener of the patched MINA 1.x the server was built with; mina-core 1.1.7 lacks it.
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	// a write request was queued on the session
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);

	// a write request was written completely
	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
