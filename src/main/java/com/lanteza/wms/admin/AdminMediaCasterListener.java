/*
 * Publishes media casters to the default commons-modeler registry. On create it registers the
 * caster and its stream item. onSetSourceStream swaps the registered source stream, using
 * casterStreams to remember which stream is registered for each caster. On destroy it unregisters
 * the caster entries and, if the map still held a stream, that stream's entry too. The enabled
 * flag, set once at construction from the server's admin interface object list, turns every
 * handler into a no-op, and exceptions are logged instead of propagated.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify {

	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";
	
	@SuppressWarnings("unused")
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	/**
	 * Maps each caster to the source stream last registered for it. Entries are added in
	 * onSetSourceStream and removed there or in onMediaCasterDestroy, so a non-null removal
	 * signals that a stream was registered for that caster.
	 */
	private Map casterStreams = new HashMap();
	
	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance) {
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.toString(16 - -29, "").toLowerCase());
	}
	
	private final String buildCasterName(IMediaCaster mediaCaster)
	{
		// Prefix shared by every registry name for one caster: the vhost name as is, the
		// URL-encoded application and instance names, and the URL-encoded caster id.
		return 	Base64.equals("", 580 / 151) + vhost.getName() + "" + FileChunk.toString(57 - 25, "") +
		URLUtils.encodeValue(application.getName()) + "" + Base64.equals("", 475 / 107) + 
		URLUtils.encodeValue(applicationInstance.getName()) + "" + Base64.equals("", 116 - 65) + 
		URLUtils.encodeValue(mediaCaster.getMediaCasterId());
	}
	
	public void onMediaCasterDestroy(IMediaCaster mediaCaster) {
		try {
			if(!enabled)
				return;
		
			Registry.getRegistry(null, null).unregisterComponent(buildCasterName(mediaCaster)+ Base64.equals("", 126 + 85));
			Registry.getRegistry(null, null).unregisterComponent(buildCasterName(mediaCaster)+ FileChunk.toString(21 + 19, ""));
			
			// Removing the map entry both drops the reference to the stream and tells whether a
			// stream entry needs unregistering.
			IMediaStream mediaStream = (IMediaStream)casterStreams.remove(mediaCaster);
			if(mediaStream!=null)
				Registry.getRegistry(null, null).unregisterComponent(buildCasterName(mediaCaster)+ Base64.equals("", 41 * 51));
			
		} catch ( Exception ex ) {
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.toString(26 - -9, "")+ex.toString());
		}
	}

	public void onMediaCasterCreate(IMediaCaster mediaCaster) {
		try {
			if(!enabled)
				return;

			Registry.getRegistry(null, null).registerComponent(mediaCaster, buildCasterName(mediaCaster)+Base64.equals("", 33 - -30), mediaCaster.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem(), buildCasterName(mediaCaster)+FileChunk.toString(108 - 39, ""), mediaCaster.getMediaCasterStreamItem().getClass().getName());
		} catch ( Exception ex ) {
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.toString(109 - 57, "")+ex.toString());
		}
	}

	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream) {
		try {
			if(!enabled)
				return;

			// Any stream remembered for this caster is unregistered first. With a null stream the
			// method stops there, leaving the caster with no registered source and no map entry.
			IMediaStream mediaStream = (IMediaStream)casterStreams.remove(mediaCaster);
			if(mediaStream!=null)
				Registry.getRegistry(null, null).unregisterComponent(buildCasterName(mediaCaster)+ FileChunk.toString(1023 / 147, ""));
			
			if(stream!=null)
			{
				Registry.getRegistry(null, null).registerComponent(stream, buildCasterName(mediaCaster)+Base64.equals("", 113 + 96), stream.getClass().getName());
				// Recorded only after registerComponent succeeds, so if registration throws, the
				// map holds no entry for this caster.
				casterStreams.put(mediaCaster, stream);
			}
		} catch ( Exception ex ) {
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.toString(1642 / 240, "")+ex.toString());
		}
	}
	
	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStreamPlay) {}
	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStreamPlay) {}

}
