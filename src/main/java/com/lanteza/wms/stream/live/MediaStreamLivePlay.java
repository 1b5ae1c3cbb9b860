/*
 * Concrete live-play stream that delegates to a LivePlayer built for itself.
 */
package com.lanteza.wms.stream.live;

public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{

	public MediaStreamLivePlay()
	{	
		player = new LivePlayer(this);
	}
	
}
