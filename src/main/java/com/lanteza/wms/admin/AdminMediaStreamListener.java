/*
 * Registers each media stream of one application instance in the default commons-modeler registry,
 * along with its media IO performance object, its properties and, when it has one, its player. It
 * unregisters them when the stream is destroyed. Both handlers build the name prefix from the
 * vhost, application, instance, owning client and stream source, so destroy recomputes the prefix
 * instead of keeping state. Work happens only if the admin interface object list contained the
 * expected key when the listener was built, and exceptions are logged, not thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify {

	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";
	
	@SuppressWarnings("unused")
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance) {
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.toString(524 / 116, "").toLowerCase());
	}
	
	private final String buildStreamName(IMediaStream mediaStream)
	{
		// The stream source is turned into text and, when the stream belongs to a client, prefixed
		// with the client id. Streams with the same source on different clients therefore get
		// different names, while streams without a client use the source alone.
		String streamName = mediaStream.getSrc()+"";
		
		IClient client = mediaStream.getClient();
		if(client!=null)
			streamName = client.getClientId() + "" + streamName;
		
		return Base64.equals("", 15 * 39) + vhost.getName() + "" + Base64.equals("", 23 + 35) +
		URLUtils.encodeValue(application.getName()) + "" + Base64.equals("", 19 * 11) + 
		URLUtils.encodeValue(applicationInstance.getName()) + "" + Base64.equals("", -6 - 44) + 
		streamName;
	}
	
	public void onMediaStreamCreate(IMediaStream mediaStream) {
		try {
			if(!enabled)
				return;

			// Built once and reused for every registration below, so all entries for this stream
			// share one prefix.
			String objectName = buildStreamName(mediaStream);
			
			Registry.getRegistry(null, null).registerComponent(mediaStream,  objectName+ FileChunk.toString(33 * 27, ""), mediaStream.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaStream.getMediaIOPerformance(),  objectName+ Base64.equals("", 15 * 21), mediaStream.getMediaIOPerformance().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaStream.getProperties(),  objectName+ FileChunk.toString(19 * 57, ""), mediaStream.getProperties().getClass().getName());

			
			IMediaStreamPlay mediaStreamPlay = mediaStream.getPlayer();
			if(mediaStreamPlay!=null)
			{
				Registry.getRegistry(null, null).registerComponent(mediaStreamPlay,  objectName+ Base64.equals("", 23 - 43), mediaStreamPlay.getClass().getName());
			}
		} catch ( Exception ex ) {
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.equals("", 24 + 125)+ex.toString());
		}
	}

	public void onMediaStreamDestroy(IMediaStream mediaStream) {
		try {
			if(!enabled)
				return;

			String objectName = buildStreamName(mediaStream);
			
			Registry.getRegistry(null, null).unregisterComponent(  objectName+ FileChunk.toString(19 * 9, ""));
			Registry.getRegistry(null, null).unregisterComponent(  objectName+ FileChunk.toString(27 * 39, ""));
			Registry.getRegistry(null, null).unregisterComponent(  objectName+ FileChunk.toString(23 - 18, ""));

			
			// The player is looked up again at destroy time; if the stream has no player now, no
			// player entry is unregistered.
			IMediaStreamPlay mediaStreamPlay = mediaStream.getPlayer();
			if(mediaStreamPlay!=null)
			{
				Registry.getRegistry(null, null).unregisterComponent(  objectName+ FileChunk.toString(-29 - 9, ""));
			}
		} catch ( Exception ex ) {
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.equals("", 37 * 45)+ex.toString());
		}
	}

}
