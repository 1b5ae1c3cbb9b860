// Stands in for the gathered-write message of the patched MINA 1.x the server was built with; mina-core 1.1.7 lacks it.
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.ByteBuffer;
import java.util.List;

/**
 * A message body kept as a list of buffers, written out one after the other.
 */
public class FastMinaMessage
{
	private int size = 0;

	public FastMinaMessage(List<ByteBuffer> buffers, int size)
	{
		this.size = size;
	}

	public int getSize()
	{
		return size;
	}
}
