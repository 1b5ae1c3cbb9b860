/*
 * Declares a media caster: it is set up by init from its stream item, its definition, the
 * application instance, an id and a stream extension, and ended by shutdown. Further methods
 * register and unregister players, take IoSession open and close events, and read back its host,
 * application, stream, definition and properties.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	public void shutdown(boolean isTimeout);
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public void resetStreamTimecodes();
	public boolean doWatchdog();
	public void forceReset();
	public IVHost getVHost();
	public IApplicationInstance getAppInstance();
	public String getMediaCasterId();
	public IMediaStream getStream();
	/**
	 * The source stream has a setter and init takes no stream, so the stream is not fixed at
	 * setup.
	 */
	public void setStream(IMediaStream stream);
	public String getStreamExt();
	public MediaCasterItem getMediaCasterDef();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public WMSProperties getProperties();
	public int getIdleTimeout();
	public int getMediaCasterType();
	/**
	 * The type is a plain int with a setter, so it can change after init.
	 */
	public void setMediaCasterType(int type);
	public boolean isStreamIsRunning();
}
