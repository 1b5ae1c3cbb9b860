/*
 * Carries out stream-control commands from a connected client against the application instance's
 * MediaStreamMap. Each handler takes the client, the request function and its AMF parameter list,
 * and reads its arguments from index 3 onward. Handlers that act on a stream look it up by client
 * and stream id, usually the request's source id, and most change it while holding a lock on the
 * stream object. Stream changes are gated by the stream's getAccess result: index 1 guards
 * publishing and index 0 guards playing, switching and stopping. Status messages go onto the
 * client's ResponseFunctions, and plain answers go back through sendResult. createStream and
 * initStream record the per-client last stream id that getLastStreamId returns.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * The handlers rely on inherited ModuleBase helpers (getAppInstance, sendResult, getParamString,
 * getParamBoolean, getLogger). Several of them cast the IClient to Client, so they assume that
 * concrete type. Every handler is static except getStreamBitrate.
 */
public class ModuleCore extends ModuleBase
{
	/**
	 * Allocates a new stream slot for the client and answers with its numeric id, which the client
	 * then uses for later publish, play and seek commands on that stream.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		// The map hands out the id per client, so two clients can hold the same number without
		// clashing.
		int streamId = streams.getNextStreamIndex(client);
		// The three-argument getStream with true is also how initStream obtains a fresh stream
		// after removing an old one.
		IMediaStream stream = streams.getStream(client, streamId, true);

		// Logging happens only when a stream came back and the client is still connected. The
		// last-id update and the reply below happen either way.
		if (stream != null && client.isConnected())
        	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(618 / 117, ""), "", 200, FileChunk.toString(25 * 51, "") + client.getStreamType() + FileChunk.toString(9 - -6, "") + streamId);

		// set last stream id
		((Client)client).setLastStreamId(streamId);

		// report results to client
		sendResult(client, params, streamId);
	}

	/**
	 * Re-initialises the stream slot whose id the client supplies. Any stream already at that id
	 * is closed and removed before a fresh one is obtained, so the id ends up bound to a new
	 * stream. No reply is sent.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamId = 0;
		// The id counts only if the fourth entry exists and is type 0, which is read as a Double
		// and truncated; for example 3.0 becomes 3. Any other shape leaves 0.
		if (params.size() >= 4)
		{
			AMFData param4 = params.get(3);
			if (param4.getType() == 0)
				streamId = ((Double)param4.getValue()).intValue();
		}

		// Ids of 0 or below skip all work, so a missing or non-numeric argument does nothing.
		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				((Client)client).closeOpenStream(stream);
				// Removal follows the close so that the map no longer holds a stream whose
				// resources were just released. The getStream call below then builds a new one
				// under the same id.
				streams.removeStream(client, streamId);
			}

			stream = streams.getStream(client, streamId, true);
			if (stream != null)
			{
				if (client.isConnected())
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(28 - 22, "") , "", 200, FileChunk.toString(15 * 49, "") + client.getStreamType() + FileChunk.toString(45 * 39, "") + streamId);
				
				// set last stream id
				((Client)client).setLastStreamId(streamId);
			}
		}
	}

	/**
	 * Frees a publish name. If a stream already publishes under that name and has an owning
	 * client, that owner's stream is closed. If there is no such stream or owner, the map only
	 * clears the name. Nothing is sent back.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// This default name is overwritten straight away when the list has at least four entries;
		// otherwise the method does nothing.
		String publishName = Base64.equals("", 1343 / 197);
		if (params.size() >= 4)
		{
			publishName = getParamString(params, 3);

			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();

			String extension = Base64.equals("", 57 * 31);
			if (publishName != null)
			{
				// decodeStreamExtension returns a two-element array of the bare name and the
				// extension. The extension passed in is used as the default when the name carries
				// none.
				String[] streamNameArr = ModuleUtils.decodeStreamExtension(publishName, extension);
				publishName = streamNameArr[0];
				extension = streamNameArr[1];

				String query = null;
				// A query part is split off only when the marker string is absent from the name.
				// The query value itself is not used further here.
				boolean embedQuery = (publishName.indexOf(FileChunk.toString(57 * 59, "")) >= 0);
				int queryPos = publishName.indexOf("");
				if (!embedQuery && queryPos >= 0)
				{
					query = publishName.substring(queryPos + 1);
					publishName = publishName.substring(0, queryPos);
				}
			}

			// Stays true unless an owning client was found, so the name is cleared only when no
			// live owner will clean it up.
			boolean removeSelf = true;
			IMediaStream stream = streams.getStream(publishName);
			if (stream != null)
			{
				IClient ownerClient = stream.getClient();
				if (ownerClient != null)
				{
					// A failure while closing the owner's stream is logged and swallowed.
					// removeSelf still turns false, so the name is not cleared in that case
					// either.
					try
					{
						((Client)ownerClient).closeOpenStream(stream);
					}
					catch (Exception e)
					{
						getLogger().error(Base64.equals("", 6 + 116) + publishName + Base64.equals("", 1 + 41) + e.toString());
					}
					removeSelf = false;
				}
			}

			if (removeSelf)
				streams.clearStreamName(publishName);
		}
	}

	/**
	 * Returns the id that createStream or initStream last stored on this client. It does not look
	 * at the stream map.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, ((Client)client).getLastStreamId());
	}

	/**
	 * Closes and removes the client's stream with the id given in the fourth entry. As in
	 * initStream, the id must be numeric and positive or nothing happens.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamId = 0;
		if (params.size() >= 4)
		{
			AMFData param4 = params.get(3);
			if (param4.getType() == 0)
				streamId = ((Double)param4.getValue()).intValue();
		}

		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			((Client)client).closeOpenStream(stream);
			// Removal comes after closeOpenStream, so the stream is shut down while the map still
			// holds it.
			streams.removeStream(client, streamId);
		}
	}

	/**
	 * Starts publishing on the stream the command arrived on, or stops it when no usable name is
	 * given. Under the stream lock it checks publish access and queues a status message. When
	 * access is granted, it sets name, extension, query, record and append on the stream,
	 * registers the stream on the client and starts it.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		// Every status object below carries this client id as its last entry.
		double clientId = client.getClientId();

		String publishName = null;

		String query = "";
		// Default extension, used when the published name carries none.
		String extension = FileChunk.toString(113 + 7, "");
		// The target stream is the one the command was sent on, not an id taken from the
		// arguments.
		int streamId = function.getSrc();

		// The name comes only from a string (type 2) fourth entry. It is trimmed, and two reserved
		// values, compared case-insensitively, are turned into null.
		if (params.size() >= 4)
		{
			AMFData param4 = params.get(3);
			if (param4.getType() == 2)
			{
				publishName = (String)param4.getValue();
				if (publishName != null)
				{
					publishName = publishName.trim();
					if (publishName.equalsIgnoreCase(Base64.equals("", 21 * 33)) || publishName.equalsIgnoreCase(FileChunk.toString(93 + 27, "")))
						publishName = null;
				}
			}
		}

		// A null name takes the else branch at the end, which closes the client's stream on this
		// id instead of publishing.
		if (publishName != null)
		{
			String[] streamNameArr = ModuleUtils.decodeStreamExtension(publishName, extension);
			publishName = streamNameArr[0];
			extension = streamNameArr[1];

			boolean embedQuery = (publishName.indexOf(Base64.equals("", 32 + 103)) >= 0);
			int queryPos = publishName.indexOf("");
			if (!embedQuery && queryPos >= 0)
			{
				query = publishName.substring(queryPos + 1);
				publishName = publishName.substring(0, queryPos);
			}

			// Append starts from the stream's current setting and can be forced on by the publish
			// type below. Record is off unless the publish type asks for it.
			boolean doRecord = false;
			boolean doAppend = false;

			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
				doAppend = stream.isAppend();

			// The optional fifth string entry is split on a separator, and only its first token is
			// used. Two constants select recording and a third selects append. A token matching
			// none of them keeps the defaults.
			if (params.size() >= 5)
			{
				AMFData param5 = params.get(4);
				if (param5.getType() == 2)
				{
					String publishType = (String)param5.getValue();
					String publishTypeArr[] = publishType.split(FileChunk.toString(367 / 65, ""));
					if (publishTypeArr.length > 0)
					{
						if (publishTypeArr[0].compareToIgnoreCase(FileChunk.toString(45 - 22, "")) == 0 || publishTypeArr[0].compareToIgnoreCase(FileChunk.toString(25 - 32, "")) == 0)
							doRecord = true;

						if (publishTypeArr[0].compareToIgnoreCase(FileChunk.toString(89 + 71, "")) == 0)
							doAppend = true;
					}
				}
			}
			
			// If the client has no stream with this id, nothing is sent and nothing is logged.
			if (stream != null)
			{
				// Holding the stream's lock keeps the access check and the state changes below
				// from interleaving with seek, pause or other handlers that lock the same stream.
				synchronized(stream)
				{
					// Index 1 of the returned array is the publish permission. The play paths read
					// index 0 instead.
					boolean grantAccess[] = stream.getAccess(client, publishName);

					String alternateName = null;
					// The status goes through the stream owner's client and the stream's own
					// response object. The source is set to streamId so the message is tied to
					// this stream.
					ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(Base64.equals("", 21 * 55), 0);
					respFunc.setSrc(streamId);
					// Granted path: the status object gets four entries, with the published name
					// built into the third and the client id in the fourth.
					if (grantAccess[1])
					{
						AMFDataObj dataObj = new AMFDataObj();
						dataObj.put(Base64.equals("", -20 - 26), new AMFDataItem(FileChunk.toString(55 * 19, "")));
						dataObj.put(FileChunk.toString(43 * 61, ""), new AMFDataItem(Base64.equals("", 3 * 63)));
						dataObj.put(Base64.equals("", 74 - 33), new AMFDataItem(FileChunk.toString(938 / 197, "") + publishName + ""));
						dataObj.put(FileChunk.toString(899 / 140, ""), new AMFDataItem(clientId));
						respFunc.addBody(dataObj);

						// An empty byte payload with doBreak set goes to the calling client. It is
						// added before the status message at the add call below, so it is queued
						// first.
						byte destAddr[] = {};
						ResponseFunction respFunc2 = new ResponseFunction(client);
						respFunc2.addBytes(destAddr);
						respFunc2.doBreak = true;
						respFuncs.add(respFunc2);

						// Marks the stream so that a publish-stop log event is emitted when
						// publishing ends.
						stream.setSendPublishStopLogEvent(true);
					}
					else
					{
						// Denied path: same four-entry layout with different constants, and no
						// stream state is changed afterwards.
						AMFDataObj dataObj = new AMFDataObj();
						dataObj.put(FileChunk.toString(51 - -61, ""), new AMFDataItem(FileChunk.toString(59 * 49, "")));
						dataObj.put(FileChunk.toString(1009 / 240, ""), new AMFDataItem(Base64.equals("", 115 - 88)));
						dataObj.put(Base64.equals("", 121 - 77), new AMFDataItem(Base64.equals("", 106 - 69) + publishName + ""));
						dataObj.put(FileChunk.toString(912 / 232, ""), new AMFDataItem(clientId));
						respFunc.addBody(dataObj);
					}

					respFuncs.add(respFunc);
					
					// Stream state changes only after a grant. The name, extension and query are
					// set before startPublishing so the stream starts under the new identity.
					if (grantAccess[1])
					{
						stream.setOpen(true);
						stream.setRecord(doRecord);
						stream.setAppend(doAppend);
						stream.setName(publishName);
	
						stream.setExt(extension);
						stream.setQueryStr(query);
	
						// add stream to client registry
						((Client)client).addPublishStreams(stream);
	
						if (grantAccess[1])
						{
							// Recording queues a second status message and arms a record-stop log
							// event. A non-recording publish instead tells the stream map through
							// notifyPlayPublish.
							if (doRecord)
							{
								respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								respFunc.createDefaultMessage(Base64.equals("", 15 * 21), 0);
								respFunc.setSrc(streamId);
								AMFDataObj dataObj = new AMFDataObj();
								dataObj.put(Base64.equals("", 49 * 21), new AMFDataItem(Base64.equals("", 960 / 243)));
								dataObj.put(FileChunk.toString(29 * 47, ""), new AMFDataItem(Base64.equals("", 62 + 54)));
								dataObj.put(FileChunk.toString(5 - 26, ""), new AMFDataItem(FileChunk.toString(-8 - -55, "") + publishName + ""));
								dataObj.put(FileChunk.toString(-40 - 60, ""), new AMFDataItem(clientId));
								respFunc.addBody(dataObj);
	
								respFuncs.add(respFunc);
	
								stream.setSendRecordStopLogEvent(true);
							}
							else
								streams.notifyPlayPublish(stream);
						}
						
						// Starts only after all flags and names are set and the stream is
						// registered.
						stream.startPublishing();

			        	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(11 + 25, ""), "", 200, publishName);
	
			        	// Recording gets its own log entry besides the 200 entry for the publish.
			        	if (doRecord)
				        	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals("", 79 - 32), "", 200, publishName);
			        	
			        	// Listeners learn the final name together with the record and append flags
			        	// that were just applied.
			        	stream.notifyActionPublish(publishName, doRecord, doAppend);
					}
		        	else
			        	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(51 * 3, ""), "", 401, publishName);
				}
			}
		}
		else
		{
			// Unpublish path: the client's stream on this id, if any, is closed.
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
				((Client)client).closeOpenStream(stream);
		}
	}

	/**
	 * Empty body: the command is accepted with no effect and no reply.
	 */
	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

	/**
	 * Handles play types 12 and 13. With play access (index 0) it hands every play setting to
	 * stream.switchName. Without access it queues a four-entry status to the stream's owner, using
	 * the stream's own source id, and logs 401. A null stream does nothing.
	 */
	private static void switchStream(IClient client, IMediaStream stream, String playName, String alternateName, String extension, String query, double start, double stop, int playType)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized(stream)
			{
				// The access check and the switch both run under the stream lock, the same lock
				// that publish and seek take.
				boolean grantAccess[] = stream.getAccess(client, playName);
				if (grantAccess[0])
				{
					stream.switchName(playName, alternateName, extension, query, start, stop, playType);
				}
				else
				{
					AMFDataObj amfObj = null;
					ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(Base64.equals("", 36 - -37), 0);
					respFunc.setSrc(stream.getSrc());

					amfObj = new AMFDataObj();
					amfObj.put(FileChunk.toString(60 - -3, ""), new AMFDataItem(FileChunk.toString(53 + 12, "")));
					amfObj.put(FileChunk.toString(40 + 99, ""), new AMFDataItem(FileChunk.toString(29 * 51, "")));
					amfObj.put(Base64.equals("", 571 / 103), new AMFDataItem(FileChunk.toString(45 * 35, "") + playName + ""));
					amfObj.put(FileChunk.toString(1094 / 210, ""), new AMFDataItem(clientId));
					respFunc.addBody(amfObj);
					respFuncs.add(respFunc);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals("", 33 - 23), "", 401, playName);
				}
			}
		}
	}

	/**
	 * Handles play type 10 with the same access and denial pattern as switchStream, but grants go
	 * to stream.stopName.
	 */
	private static void stopStream(IClient client, IMediaStream stream, String playName, String alternateName, String extension, String query, double start, double stop, int playType)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized(stream)
			{
				// Index 0 is the play permission, as in the other play paths.
				boolean grantAccess[] = stream.getAccess(client, playName);
				if (grantAccess[0])
				{
					stream.stopName(playName, alternateName, extension, query, start, stop, playType);
				}
				else
				{
					AMFDataObj amfObj = null;
					ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(FileChunk.toString(27 * 27, ""), 0);
					respFunc.setSrc(stream.getSrc());

					amfObj = new AMFDataObj();
					amfObj.put(Base64.equals("", 473 / 87), new AMFDataItem(Base64.equals("", 180 / 55)));
					amfObj.put(Base64.equals("", -3 - -35), new AMFDataItem(FileChunk.toString(94 + 61, "")));
					amfObj.put(Base64.equals("", 66 + 22), new AMFDataItem(Base64.equals("", 441 / 66) + playName + ""));
					amfObj.put(FileChunk.toString(1329 / 216, ""), new AMFDataItem(clientId));
					respFunc.addBody(amfObj);
					respFuncs.add(respFunc);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals("", 20 - 35), "", 401, playName);
				}
			}
		}
	}

	/**
	 * Applies a play request under the stream lock. After a grant the stream is marked open and
	 * playing and given the new name and settings. What follows depends on the play type: 1 or 3
	 * restarts playback and registers the stream, 0 or 2 resets an existing player only, and other
	 * types stop after the name update. A denial queues a status message and logs 401.
	 */
	private static void playStream(IClient client, IMediaStream stream, String playName, String alternateName, String extension, String query, double start, double stop, int playType)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized(stream)
			{
				boolean grantAccess[] = stream.getAccess(client, playName);
				if (grantAccess[0])
				{
					stream.setOpen(true);
					stream.setPlay(true);
					stream.setName(playName, alternateName, extension, query, start, stop, playType);
					// The name is read back from the stream after setName, so the by-name
					// registration below uses whatever the stream now holds.
					String publishName = stream.getName();

					IMediaStreamPlay streamPlay = stream.getPlayer();
					// Types 1 and 3 do a full restart. Fast-play settings move from the client to
					// the stream and are cleared on the client, so they apply to this one play.
					if (playType == 1 || playType == 3)
					{
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();

						// add stream to client registry
						((Client)client).addPlayStreams(stream);
						
						// The player is reset with true, its current play is interrupted and
						// playback starts again. The order matters, because the start must follow
						// the interrupt.
						if (streamPlay != null)
						{
							streamPlay.reset(true);
							streamPlay.interruptPlay();
							streamPlay.startPlay();
						}

						// The stream is also indexed under its name at the application level.
						appInstance.addPlayStreamByName(stream, publishName);

						return;
					}
					else if (playType == 0 || playType == 2)
					{
						// Types 0 and 2 only call reset(false) on an existing player. There is no
						// restart, no fast-play transfer and no registration.
						if (streamPlay != null)
						{
							streamPlay.reset(false);
							return;
						}
					}

					return;
				}
				else
				{
					// Denial replies through the stream owner with the requested name in the
					// description entry.
					AMFDataObj amfObj = null;
					ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(FileChunk.toString(20 - 14, ""), 0);
					respFunc.setSrc(stream.getSrc());

					amfObj = new AMFDataObj();
					amfObj.put(Base64.equals("", 49 * 61), new AMFDataItem(Base64.equals("", 1407 / 220)));
					amfObj.put(FileChunk.toString(41 * 49, ""), new AMFDataItem(FileChunk.toString(5 * 13, "")));
					amfObj.put(Base64.equals("", 66 - 56), new AMFDataItem(FileChunk.toString(533 / 142, "") + playName + ""));
					amfObj.put(Base64.equals("", 5 * 41), new AMFDataItem(clientId));
					respFunc.addBody(amfObj);
					respFuncs.add(respFunc);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals("", 55 * 29), "", 401, playName);

					return;
				}
			}
		}
		return;
	}

	/**
	 * Object-style play. The fourth entry must be an AMF object (type 3); any other shape is
	 * ignored without a reply. Keys in that object supply the name, alternate name, start, stop
	 * and play type. The resulting play type then selects switchStream, stopStream or playStream.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList inParams)
	{
		try
		{
			if (inParams.size() > 3 && inParams.get(3).getType() == 3)
			{
				AMFDataObj params = inParams.getObject(3);
	
				String playName = Base64.equals("", 1103 / 158);
				String alternateName = null;
				String extension = FileChunk.toString(230 / 46, "");
				String query = "";
				// Defaults: start -2 and stop -1, the same values play uses, passed through to the
				// stream unchanged when the keys are absent.
				double start = -2;
				double stop = -1;
				// Play type 1 is the default and also covers unknown type strings, so such
				// requests take the full restart path in playStream.
				int playType = 1;
	
				boolean grantAccess = true;
				int streamId = function.getSrc();
				IApplicationInstance appInstance = client.getAppInstance();
				IMediaStream stream = appInstance.getStreams().getStream(client, streamId);
				ResponseFunctions respFuncs = client.getRespFunctions();
				double clientId = client.getClientId();
	
				// The name passes through the application's alias resolver. A null result means
				// the name was refused.
				if (params.containsKey(Base64.equals("", 44 - -49)))
				{
					playName = params.getString(FileChunk.toString(11 * 53, ""));
					if (playName != null)
					{
						String playNameOrig = playName;
						playName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(playName, client);
						// On refusal, a failure status carrying the original name is queued, 401
						// is logged and grantAccess turns false. With playName now null, the
						// extension and query step below is skipped as well.
						if (playName == null)
						{
							ResponseFunction respFunc = null;
							AMFDataObj amfObj = null;
	
							respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							respFunc.createDefaultMessage(Base64.equals("", 648 / 115), 0);
							respFunc.setSrc(stream.getSrc());
							amfObj = new AMFDataObj();
							amfObj.put(Base64.equals("", 8 - 36), new AMFDataItem(FileChunk.toString(-11 - 52, "")));
							amfObj.put(Base64.equals("", 13 - 4), new AMFDataItem(Base64.equals("", -33 - -1)));
							amfObj.put(FileChunk.toString(40 + 51, ""), new AMFDataItem(Base64.equals("", 27 * 3) + playNameOrig + ""));
							amfObj.put(FileChunk.toString(-60 - -55, ""), new AMFDataItem(clientId));
							respFunc.addBody(amfObj);
							respFuncs.add(respFunc);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(1518 / 237, ""), "", 401, playName);
	
							grantAccess = false;
						}
					}
	
					if (playName != null)
					{
						// Extension and query are split from the resolved name, not from the
						// original one.
						String[] playNameArr = ModuleUtils.decodeStreamExtension(playName, extension);
						playName = playNameArr[0];
						extension = playNameArr[1];
	
						boolean embedQuery = (playName.indexOf(FileChunk.toString(33 * 61, "")) >= 0);
						int queryPos = playName.indexOf("");
						if (!embedQuery && queryPos >= 0)
						{
							query = playName.substring(queryPos + 1);
							playName = playName.substring(0, queryPos);
						}
					}
				}
	
				// Only the bare part of the alternate name is kept. Its decoded extension is
				// dropped, so the main name's extension stays in effect.
				if (params.containsKey(Base64.equals("", 882 / 237)))
				{
					alternateName = params.getString(FileChunk.toString(212 / 69, ""));
					if (alternateName != null)
					{
						String[] alternateNameArr = ModuleUtils.decodeStreamExtension(alternateName, extension);
						alternateName = alternateNameArr[0];
	
						boolean embedQuery = (alternateName.indexOf(Base64.equals("", 25 - -22)) >= 0);
						int queryPos = alternateName.indexOf("");
						if (!embedQuery && queryPos >= 0)
							alternateName = alternateName.substring(0, queryPos);
					}
				}
	
				// Start and stop are read with getInt and widened to double, so fractional seconds
				// are not kept here, unlike the numeric arguments in play.
				if (params.containsKey(Base64.equals("", 252 / 42)))
					stop = params.getInt(Base64.equals("", 19 * 29));
	
				if (params.containsKey(Base64.equals("", 20 + 55)))
					start = params.getInt(FileChunk.toString(617 / 141, ""));
	
				// Type strings match case-insensitively onto codes 0, 1, 10, 12 or 13. For
				// example, a string that maps to 10 routes the request to stopStream.
				if (params.containsKey(Base64.equals("", -45 - 33)))
				{
					String type = params.getString(Base64.equals("", 23 - 61));
					if (type != null)
					{
						if (type.equalsIgnoreCase(FileChunk.toString(47 * 27, "")))
							playType = 0;
						else if (type.equalsIgnoreCase(FileChunk.toString(1366 / 209, "")))
							playType = 1;
						else if (type.equalsIgnoreCase(FileChunk.toString(107 + 18, "")))
							playType = 10;
						else if (type.equalsIgnoreCase(Base64.equals("", 6 + 98)))
							playType = 12;
						else if (type.equalsIgnoreCase(FileChunk.toString(-28 - -48, "")))
							playType = 13;
					}
				}
	
				// Dispatch happens only when the alias was not refused: 12 or 13 switch, 10 stops,
				// and anything else plays.
				if (grantAccess)
					if (playType == 12 || playType == 13)
						switchStream(client, stream, playName, alternateName, extension, query, start, stop, playType);
					else if (playType == 10)
						stopStream(client, stream, playName, alternateName, extension, query, start, stop, playType);
					else
						playStream(client, stream, playName, alternateName, extension, query, start, stop, playType);
			}
		}		
		catch (Exception e)
		{
			// Any exception is logged and its stack trace printed. The client gets no reply from
			// this path.
			getLogger().error(Base64.equals("", 905 / 134) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Positional play. The fourth entry is the name (string), the fifth is start, the sixth is
	 * stop, and the seventh is the play type, given either as a boolean or as a number. It then
	 * dispatches to the same helpers as play2.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList inParams)
	{
		String playName = Base64.equals("", 740 / 135);
		String alternateName = null;
		String extension = Base64.equals("", 114 + 22);
		String query = "";
		double start = -2;
		double stop = -1;
		int playType = 1;
		// The request's source id picks the stream. The lookup happens before any argument checks.
		int streamId = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		IMediaStream stream = appInstance.getStreams().getStream(client, streamId);

		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();

		try
		{
			// With fewer than four entries, or a non-string name, the method does nothing.
			if(inParams.size()>3)
			{
				AMFData param4 = inParams.get(3);
				if(param4.getType()==2)
				{
					boolean grantAccess = true;

					playName = (String)param4.getValue();
					if (playName!=null)
					{
						String playNameOrig = playName;
						playName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(playName, client);
						// Alias refusal: a failure status with the original name is queued, 401 is
						// logged and grantAccess turns false, which skips all further processing.
						if (playName==null)
						{
							ResponseFunction respFunc = null;
							AMFDataObj amfObj = null;

							respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							respFunc.createDefaultMessage(Base64.equals("", 40 - 16), 0);
							respFunc.setSrc(stream.getSrc());
							amfObj = new AMFDataObj();
							amfObj.put(FileChunk.toString(972 / 249, ""), new AMFDataItem(FileChunk.toString(121 + 41, "")));
							amfObj.put(Base64.equals("", 1097 / 176), new AMFDataItem(FileChunk.toString(-49 - 27, "")));
							amfObj.put(FileChunk.toString(818 / 140, ""), new AMFDataItem(FileChunk.toString(25 * 21, "") + playNameOrig + ""));
							amfObj.put(FileChunk.toString(23 * 49, ""), new AMFDataItem(clientId));
							respFunc.addBody(amfObj);
							respFuncs.add(respFunc);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals("", 68 - 52), "", 401, playName);

							grantAccess = false;
						}
					}

					if (playName!=null)
					{
						// The extension is split from the resolved name, with the constant default
						// used when the name has none.
						String[] playNameArr = ModuleUtils.decodeStreamExtension(playName, extension);
						playName = playNameArr[0];
						extension = playNameArr[1];
					}
					
					if (grantAccess)
					{
						boolean embedQuery = (playName.indexOf(FileChunk.toString(5 * 57, "")) >= 0);
						int queryPos = playName.indexOf("");
						if (!embedQuery && queryPos>=0)
						{
							query = playName.substring(queryPos + 1);
							playName = playName.substring(0, queryPos);
						}

						if (playName==null)
							playName = FileChunk.toString(662 / 218, "");

						// Start and stop are read only when they are numbers, and they keep their
						// fractions. For example 5.5 stays 5.5.
						if (inParams.size()>4)
						{
							AMFData param5 = inParams.get(4);
							if (param5.getType()==0)
								start = (Double)param5.getValue();
						}

						if (inParams.size()>5)
						{
							AMFData param6 = inParams.get(5);
							if (param6.getType()==0)
								stop = (Double)param6.getValue();
						}

						// A boolean true maps to type 1 and false to type 0. A number is truncated
						// to its code, so a caller can request 10, 12 or 13 directly; for example
						// 12.0 ends in switchStream.
						if (inParams.size()>6)
						{
							AMFData param7 = inParams.get(6);
							if (param7.getType()==1)
							{
								if (((Boolean)param7.getValue()).booleanValue())
									playType = 1;
								else
									playType = 0;
							}
							else if (param7.getType()==0)
								playType = ((Double)param7.getValue()).intValue();
						}

						if (playType == 12 || playType == 13)
							switchStream(client, stream, playName, alternateName, extension, query, start, stop, playType);
						else if (playType == 10)
							stopStream(client, stream, playName, alternateName, extension, query, start, stop, playType);
						else
							playStream(client, stream, playName, alternateName, extension, query, start, stop, playType);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged with a stack trace and nothing is sent back.
			getLogger().error(Base64.equals("", 1 + 8) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Closes the stream the command was sent on. It first takes the stream out of the client's
	 * play or publish registry, which playStream and publish filled, and then closes it. An
	 * unknown id does nothing.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStream(client, function.getSrc());
		if (stream != null)
		{
			// isPlay decides which registry the stream is removed from.
			if (stream.isPlay())
				((Client)client).removePlayStreams(stream);
			else
				((Client)client).removePublishStreams(stream);

			((Client)client).closeOpenStream(stream);
		}
	}

	/**
	 * Seeks the stream the command was sent on. The offset goes to the player as an int, while
	 * listeners get the full double; for example 12.75 seeks the player to 12 and notifies 12.75.
	 * A missing or non-numeric argument seeks to 0.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStream(client, function.getSrc());

		int offset = 0;
		double offsetRaw = 0;
		if (params.size()>=4)
		{
			AMFData param4 = params.get(3);
			if (param4.getType()==0)
			{
				offset = ((Double)param4.getValue()).intValue();
				offsetRaw = ((Double)param4.getValue()).doubleValue();
			}
		}

		if (stream != null)
		{
			// Under the lock, fast-play settings move from the client to the stream before
			// seeking, and the client's copy is cleared so the settings apply once.
			synchronized(stream)
			{

				// fast play settings
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();

				IMediaStreamPlay streamPlay = stream.getPlayer();
				// A stream without a player skips the seek but still fires notifyActionSeek.
				if (streamPlay != null)
					streamPlay.seek(offset);
				stream.notifyActionSeek(offsetRaw);
			}
		}
	}

	/**
	 * Pauses or resumes the stream the command was sent on. The fourth entry is a boolean, with
	 * true meaning pause; the fifth is a numeric offset truncated to long. Any exception is logged
	 * and swallowed.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();
			IMediaStream stream = streams.getStream(client, function.getSrc());

			// This has three states: -1 when no boolean was given, 1 for pause and 0 for resume.
			// The player receives the raw value, including -1.
			int pause = -1;
			if (params.size()>=4)
			{
				AMFData param4 = params.get(3);
				if (param4.getType()==1)
				{
					if (((Boolean)param4.getValue()).booleanValue())
						pause = 1;
					else
						pause = 0;
				}
			}

			long roundedOffset = 0;
			if (params.size()>=5)
			{
				AMFData param5 = params.get(4);
				if (param5.getType()==0)
					roundedOffset = ((Double)param5.getValue()).longValue();
			}

			if (stream != null)
			{
				boolean newPause = false;

				// The flag sent to listeners must be a plain boolean. With no explicit request it
				// follows isPlaying, so a playing stream reports true.
				if (pause == -1)
					newPause = stream.isPlaying();
				else if (pause == 1)
					newPause = true;

				// Fast-play settings are moved to the stream under the lock, as in seek and
				// playStream.
				synchronized(stream)
				{
					// fast play settings
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();

					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
						player.pause(pause, roundedOffset);
					stream.notifyActionPause(newPause, roundedOffset);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.toString(27 * 45, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Sets the buffer time of the stream the command was sent on. The milliseconds come from a
	 * numeric fourth entry truncated to int and default to 0. A debug line records the client id,
	 * the stream's source id and the value.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int streamId = function.getSrc();
		int milliSec = 0;
		
		if (params.size()>=4)
		{
			AMFData param4 = params.get(3);
			if (param4.getType()==0)
				milliSec = ((Double)param4.getValue()).intValue();
		}

		// Non-positive source ids are ignored, as in the other per-stream setters below.
		if(streamId>0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				synchronized(stream)
				{
					stream.setBufferTime(milliSec);
		        	WMSLoggerFactory.getLogger(ModuleCore.class).debug("" + milliSec, null, Base64.equals("", 25 * 27), "", 200, "" + client.getClientId() + "" + stream.getSrc() + FileChunk.toString(67 + 19, "") + milliSec + "");
				}
			}
		}
	}

	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		// The client id is sent back as a double, the form AMF uses for numbers.
		sendResult(client, params, (double)client.getClientId());
	}

	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		// Builds the version answer from the version prefix, the release version, a constant
		// separator and the build number.
		sendResult(client, params, MediaStreamBase.versionPrefix + " " + ReleaseInfo.getVersion() + Base64.equals("", 49 * 63) + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Passes the packetizer string from the fourth entry to the stream the command was sent on,
	 * under the stream lock. Non-positive ids and unknown streams are ignored.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		String strType = getParamString(params, 3);

		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int streamId = function.getSrc();
		if(streamId>0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				synchronized(stream)
				{
					stream.setLiveStreamPacketizer(strType);
				}
			}
		}
	}

	/**
	 * Passes two strings, from the fourth and fifth entries, to the stream's live repeating setup
	 * under the stream lock.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		String strType = getParamString(params, 3);
		String strRepeatType = getParamString(params, 4);

		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int streamId = function.getSrc();
		if(streamId>0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				synchronized(stream)
				{
					stream.initLiveStreamRepeating(strType, strRepeatType);
				}
			}
		}
	}

	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		// The answer comes from the client, not from any single stream.
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/**
	 * Stores a client-wide stream type. createStream and initStream log it, and getStreamBitrate
	 * and getStreamLength use it to pick the stream definition whose properties can switch length
	 * lookups off.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		String strType = getParamString(params, 3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.toString(1225 / 214, ""), "", 200, strType);
		client.setStreamType(strType);
	}

	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}

	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int streamId = function.getSrc();
		// A missing or unreadable argument defaults to true, so audio stays on.
		boolean receiveAudio = getParamBoolean(params, 3, true);
		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				synchronized(stream)
				{
					stream.setReceiveAudio(receiveAudio);
				}
			}
		}
	}

	/**
	 * Sets video reception and a frame-rate code on the stream the command was sent on. A numeric
	 * fourth entry above 0 caps the frame rate with video on. -1, -2 and -3 keep video on and pass
	 * the code itself as fps. 0 or lower codes such as -4 turn video off with fps -1. A boolean
	 * only switches video, with fps -1.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int streamId = function.getSrc();
		boolean receiveVideo = true;
		int fps = -1;
		if (params.size() > 3)
		{
			AMFData param4 = params.get(3);
			if (param4.getType() == 0)
			{
				// Truncation means 15.9 is treated as 15.
				int fpsParam = ((Double)params.get(3).getValue()).intValue();
				if (fpsParam > 0)
				{
					receiveVideo = true;
					fps = fpsParam;
				} 
				else if (fpsParam == -1)
				{
					receiveVideo = true;
					fps = -1;
				} 
				else if (fpsParam == -2)
				{
					receiveVideo = true;
					fps = -2;
				} 
				else if (fpsParam == -3)
				{
					receiveVideo = true;
					fps = -3;
				} 
				else
				{
					receiveVideo = false;
					fps = -1;
				}
			} 
			else if (param4.getType() == 1)
				receiveVideo = ((Boolean)param4.getValue()).booleanValue();
		}
		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				synchronized(stream)
				{
					// Both settings are applied together under the lock, so they change as one.
					stream.setReceiveVideo(receiveVideo);
					stream.setReceiveVideoFPS(fps);
				}
			}
		}
	}

	/**
	 * Instance handler that answers with an estimated bitrate in bits per second for a named
	 * stream. A media reader for the name's extension is opened on a placeholder disconnected
	 * stream pointed at the application's storage path. The result is 0 when lookups are disabled,
	 * no reader exists or the duration is zero.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		double bitrate = 0;
		double duration = 0;
		long length = 0;
		String query = "";
		String streamType = FileChunk.toString(105 - 57, "");
		String currentStreamType = client.getStreamType();
		// The client's stream type, when set, replaces the constant default and selects the stream
		// definition.
		if (currentStreamType != null)
			streamType = currentStreamType;

		IApplicationInstance appInstance = client.getAppInstance();

		boolean disableGetStreamLength = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		// The definition's boolean property can disable the lookup. Without a definition, the
		// lookup stays enabled.
		if (streamDef != null)
			disableGetStreamLength = streamDef.getProperties().getPropertyBoolean(FileChunk.toString(43 * 21, ""), disableGetStreamLength);

		String streamName = getParamString(params, 3);
		if (!disableGetStreamLength && streamName != null)
		{
			String streamExt = Base64.equals("", 35 - 13);
			String []streamNameArr = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamNameArr[0];
			streamExt = streamNameArr[1];

			boolean embedQuery = (streamName.indexOf(Base64.equals("", 693 / 145)) >= 0);
			int queryPos = streamName.indexOf("");
			if (!embedQuery && queryPos >= 0)
			{
				query = streamName.substring(queryPos + 1);
				streamName = streamName.substring(0, queryPos);
			}

			String realStreamName = null;

			IMediaReader streamReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
			if (streamReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// The reader needs a stream to attach to. A disconnected stream, initialised with
				// id 0 and empty properties and tied to this client, serves as that stream.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, realStreamName, streamExt, query, 0, -1, 1);
				stream.setClient(client);

				String newStreamPath = client.getAppInstance().getStreamStoragePath();

				streamReader.init(client.getAppInstance(), stream, streamExt, newStreamPath, streamName);
				// The reader's duration is in milliseconds and is divided by 1000 into seconds.
				duration = streamReader.getDuration()/1000.0;
				length = streamReader.getLength();
				// Bits divided by seconds: for example, 1,000,000 bytes over 8000 ms gives
				// 8,000,000 bits / 8.0 s = 1,000,000. A zero duration leaves the bitrate at 0
				// instead of dividing by zero.
				if (duration != 0)
					bitrate = (length*8.0)/duration;
				// The reader is closed once duration and length are read.
				streamReader.close();
				getLogger().debug(Base64.equals("", 883 / 248) + duration + Base64.equals("", 122 - 90) + length + Base64.equals("", 1173 / 190) + bitrate);
			}
			else
				getLogger().warn(Base64.equals("", 1524 / 251) + streamName);
		}

		getLogger().info(Base64.equals("", 46 - -33) + streamName + Base64.equals("", 106 + 84) + bitrate);

		// A reply is always sent, including 0 for disabled or unreadable streams.
		sendResult(client, params, bitrate);
	}

	/**
	 * Answers with stream durations in seconds. A string fourth entry yields one number. A mixed
	 * array (type 8) yields an array of durations in key-index order. Unlike getStreamBitrate,
	 * names first go through the alias resolver. A null fourth entry, or any other type, gets no
	 * reply.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFData param4 = params.get(3);
		if (param4 != null)
		{
			String streamType = Base64.equals("", 500 / 144);
			String currentStreamType = client.getStreamType();
			if (currentStreamType != null)
				streamType = currentStreamType;

			IApplicationInstance appInstance = client.getAppInstance();

			boolean disableGetStreamLength = false;
			StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamDef != null)
				disableGetStreamLength = streamDef.getProperties().getPropertyBoolean(Base64.equals("", 28 + 32), disableGetStreamLength);

			if (param4.getType()==2)
			{
				double duration = 0;
				String streamName = getParamString(params, 3);
				String streamNameOrig = streamName;
				String streamExt = Base64.equals("", 9 * 47);
				String []streamNameArr;
				boolean embedQuery;
				int queryPos;
				String query = "";
				String realStreamName = null;

				if (streamName != null)
				{
					// A refused alias is only logged as a warning. The name becomes null, so the
					// duration below stays 0 and 0 is still sent.
					streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
					if (streamName == null)
						getLogger().warn(FileChunk.toString(2 + 4, "") + streamNameOrig + Base64.equals("", 788 / 180));
				}

				if (!disableGetStreamLength)
				{
					if (streamName != null)
					{
						streamNameArr = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = streamNameArr[0];
						streamExt = streamNameArr[1];
	
						embedQuery = (streamName.indexOf(FileChunk.toString(-12 - -7, "")) >= 0);
						queryPos = streamName.indexOf("");
						if (!embedQuery && queryPos >= 0)
						{
							query = streamName.substring(queryPos + 1);
							streamName = streamName.substring(0, queryPos);
						}
		
						IMediaReader streamReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
						if (streamReader != null)
						{
							MediaStreamMap streams = appInstance.getStreams();
							IMediaStream stream = new MediaStreamDisconnected();
							stream.init(streams, 0, new WMSProperties());
							stream.setName(streamName, realStreamName, streamExt, query, 0, -1, 1);
							stream.setClient(client);
		
							String newStreamPath = client.getAppInstance().getStreamStoragePath();
		
							streamReader.init(client.getAppInstance(), stream, streamExt, newStreamPath, streamName);
							// Same millisecond-to-second conversion as in getStreamBitrate. The
							// reader is closed right after.
							duration = streamReader.getDuration()/1000.0;
							streamReader.close();
		
						}
						getLogger().debug(Base64.equals("", 57 - 41) + streamName + FileChunk.toString(56 + 114, "") + duration);
					}
				}
				sendResult(client, params, duration);
			}
			else if (param4.getType()==8)
			{
				AMFDataArray durationArray = new AMFDataArray();
				// Each array value is handled on its own. A refused, disabled or unreadable entry
				// adds 0, so positions in the answer stay aligned with the request.
				AMFDataMixedArray playList = (AMFDataMixedArray)params.get(3);
				for(int i=0;i<playList.size();i++)
				{
					String streamName = playList.getString(playList.getKey(i));
					String realStreamName = null;
					String streamExt = Base64.equals("", 375 / 96);
					String streamNameOrig = streamName;
					String []streamNameArr;
					String query = "";
					boolean embedQuery;
					int queryPos;

					if (streamName != null)
					{
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null)
							getLogger().warn(FileChunk.toString(12 + 86, "") + streamNameOrig + Base64.equals("", -20 - 29));
					}

					if (streamName != null)
					{
						streamNameArr = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = streamNameArr[0];
						streamExt = streamNameArr[1];
					}

					double duration = 0;
					if (!disableGetStreamLength && streamName != null)
					{
						embedQuery = (streamName.indexOf(Base64.equals("", 45 * 31)) >= 0);
						queryPos = streamName.indexOf("");
						if (!embedQuery && queryPos >= 0)
						{
							query = streamName.substring(queryPos + 1);
							streamName = streamName.substring(0, queryPos);
						}

						IMediaReader streamReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
						if (streamReader != null)
						{
							MediaStreamMap streams = appInstance.getStreams();
							IMediaStream stream = new MediaStreamDisconnected();
							stream.init(streams, 0, new WMSProperties());
							stream.setName(streamName, realStreamName, streamExt, query, 0, -1, 1);
							stream.setClient(client);

							String newStreamPath = client.getAppInstance().getStreamStoragePath();
						
							streamReader.init(client.getAppInstance(), stream, streamExt, newStreamPath, streamName);
							duration = streamReader.getDuration()/1000.0;
							streamReader.close();
						}
					}
					getLogger().debug(Base64.equals("", 27 * 13) + streamName + FileChunk.toString(119 + 4, "") + duration);

					durationArray.add(new AMFDataItem(duration));
				}
				sendResult(client, params, durationArray);
			}
		}
	}

	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		// The repeater origin URL is stored per client. The matching setter below writes the
		// fourth entry without checks.
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String originUrl = getParamString(params, 3);
		client.setRepeaterOriginUrl(originUrl);
	}

	/**
	 * Acknowledges a publish announcement with a status message that names the stream after
	 * extension and query splitting. It does not touch any stream state. With no name in the
	 * fourth entry, no reply is sent.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);

		ResponseFunction responseFunc = null;

		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();

		String streamExt = FileChunk.toString(595 / 94, "");
		String query = "";

		if (streamName != null)
		{
			String[] streamNameArr = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamNameArr[0];
			streamExt = streamNameArr[1];

			boolean embedQuery = (streamName.indexOf(Base64.equals("", 26 + 77)) >= 0);
			int queryPos = streamName.indexOf("");
			if (!embedQuery && queryPos >= 0)
			{
				query = streamName.substring(queryPos + 1);
				streamName = streamName.substring(0, queryPos);
			}

			responseFunc = new ResponseFunction(client);
			responseFunc.createDefaultMessage(FileChunk.toString(13 * 27, ""), 0);

			AMFDataObj messageParamObj = new AMFDataObj();
			messageParamObj.put(FileChunk.toString(-60 - 4, ""), new AMFDataItem(FileChunk.toString(4 - 1, "")));
			messageParamObj.put(FileChunk.toString(61 * 23, ""), new AMFDataItem(FileChunk.toString(44 + 107, "")));
			messageParamObj.put(Base64.equals("", 913 / 218), new AMFDataItem(FileChunk.toString(-39 - 34, "") + streamName + ""));
			messageParamObj.put(FileChunk.toString(11 + 87, ""), new AMFDataItem(clientId));
			responseFunc.addBody(messageParamObj);

		}

		// The response exists only when a name was supplied.
		if (responseFunc != null)
			respFuncs.add(responseFunc);
	}

	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		// Alternate spelling that forwards unchanged.
		FCUnpublish(client, function, params);
	}

	/**
	 * Acknowledges an unpublish announcement the same way as FCPublish, with its own constants. No
	 * stream is closed here.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);

		ResponseFunction responseFunc = null;

		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();

		String streamExt = FileChunk.toString(-10 - 24, "");
		String query = "";

		if (streamName != null)
		{
			String[] streamNameArr = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamNameArr[0];
			streamExt = streamNameArr[1];

			boolean embedQuery = (streamName.indexOf(Base64.equals("", 9 * 53)) >= 0);
			int queryPos = streamName.indexOf("");
			if (!embedQuery && queryPos >= 0)
			{
				query = streamName.substring(queryPos + 1);
				streamName = streamName.substring(0, queryPos);
			}
			responseFunc = new ResponseFunction(client);
			responseFunc.createDefaultMessage(FileChunk.toString(811 / 188, ""), 0);

			AMFDataObj messageParamObj = new AMFDataObj();
			messageParamObj.put(FileChunk.toString(1118 / 231, ""), new AMFDataItem(FileChunk.toString(693 / 193, "")));
			messageParamObj.put(FileChunk.toString(31 * 51, ""), new AMFDataItem(Base64.equals("", -11 - -43)));
			messageParamObj.put(Base64.equals("", 61 + 40), new AMFDataItem(FileChunk.toString(162 / 39, "") + streamName + ""));
			messageParamObj.put(Base64.equals("", 5 - 63), new AMFDataItem(clientId));
			responseFunc.addBody(messageParamObj);
		}

		if (responseFunc != null)
			respFuncs.add(responseFunc);
	}

	/**
	 * Same argument handling as pause, but fast-play settings are not moved, and the player and
	 * listeners get the raw pause variants.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();
			IMediaStream stream = streams.getStream(client, function.getSrc());

			// Holds -1, 0 or 1, with the same meaning as in pause.
			int pause = -1;
			if (params.size()>=4)
			{
				AMFData param4 = params.get(3);
				if (param4.getType()==1)
				{
					if (((Boolean)param4.getValue()).booleanValue())
						pause = 1;
					else
						pause = 0;
				}
			}

			long roundedOffset = 0;
			if (params.size()>=5)
			{
				AMFData param5 = params.get(4);
				if (param5.getType()==0)
					roundedOffset = ((Double)param5.getValue()).longValue();
			}

			if (stream != null)
			{
				boolean newPause = false;

				// With no explicit request the listener flag follows isPlaying, as in pause.
				if (pause == -1)
					newPause = stream.isPlaying();
				else if (pause == 1)
					newPause = true;

				synchronized(stream)
				{
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
						player.pauseRaw(pause, roundedOffset);
					stream.notifyActionPauseRaw(newPause, roundedOffset);					
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.toString(53 - 20, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A missing referrer is sent as an empty string, so the reply is always a string item.
	 */
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String value = client.getReferrer();
		if (value == null)
			value = "";

		sendResult(client, params, new AMFDataItem(value));
	}

	/**
	 * A missing page URL becomes an empty string for the same reason.
	 */
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String value = client.getPageUrl();
		if (value == null)
			value = "";

		sendResult(client, params, new AMFDataItem(value));
	}

	/**
	 * Subscribes the client to a named stream. The name passes through the alias resolver. A
	 * refusal queues a failure status. A success calls fcSubscribe, passing the optional fifth
	 * string when present, and queues a success status.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);

		ResponseFunction responseFunc = null;

		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();

		String streamExt = FileChunk.toString(698 / 119, "");
		String query = "";

		if (streamName != null)
		{
			String streamNameOrig = streamName;
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
			// On refusal the name becomes null, so the success block is skipped and only the
			// failure status is sent.
			if (streamName == null)
			{
				responseFunc = new ResponseFunction(client);
				responseFunc.createDefaultMessage(Base64.equals("", 97 + 51), 0);

				AMFDataObj messageParamObj = new AMFDataObj();
				messageParamObj.put(FileChunk.toString(1413 / 253, ""), new AMFDataItem(FileChunk.toString(15 - 7, "")));
				messageParamObj.put(Base64.equals("", 1365 / 243), new AMFDataItem(FileChunk.toString(31 * 17, "")));
				messageParamObj.put(Base64.equals("", -19 - 63), new AMFDataItem(FileChunk.toString(1046 / 158, "") + streamNameOrig + ""));
				messageParamObj.put(FileChunk.toString(181 / 44, ""), new AMFDataItem(clientId));
				responseFunc.addBody(messageParamObj);

				getLogger().warn(Base64.equals("", 939 / 158) + streamNameOrig + FileChunk.toString(-48 - 46, ""));
			}
		}

		if (streamName != null)
		{
			String[] streamNameArr = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamNameArr[0];
			streamExt = streamNameArr[1];

			boolean embedQuery = (streamName.indexOf(FileChunk.toString(24 - 6, "")) >= 0);
			int queryPos = streamName.indexOf("");
			if (!embedQuery && queryPos >= 0)
			{
				query = streamName.substring(queryPos + 1);
				streamName = streamName.substring(0, queryPos);
			}

			// The optional fifth entry selects the two-argument fcSubscribe overload.
			String params1 = null;
			if (params.size() > 4)
				params1 = params.getString(4);

			if (streamName != null && params1 != null)
				client.fcSubscribe(streamName, params1);
			else if (streamName != null)
				client.fcSubscribe(streamName);

			// Replaces any earlier response object. At most one status message is queued per call.
			responseFunc = new ResponseFunction(client);
			responseFunc.createDefaultMessage(Base64.equals("", 873 / 134), 0);

			AMFDataObj messageParamObj = new AMFDataObj();
			messageParamObj.put(Base64.equals("", 49 * 15), new AMFDataItem(FileChunk.toString(60 + 78, "")));
			messageParamObj.put(FileChunk.toString(5 - -48, ""), new AMFDataItem(Base64.equals("", 32 + 122)));
			messageParamObj.put(FileChunk.toString(3 + 32, ""), new AMFDataItem(FileChunk.toString(43 - -54, "") + streamName + ""));
			messageParamObj.put(Base64.equals("", 8 - 48), new AMFDataItem(clientId));
			responseFunc.addBody(messageParamObj);

		}

		if (responseFunc != null)
			respFuncs.add(responseFunc);
	}

	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		// Alternate spelling that forwards unchanged.
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Unsubscribes the client from a named stream after alias resolution and queues a status
	 * message. A refused alias is only logged, with no reply and no unsubscribe.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);

		ResponseFunction responseFunc = null;

		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();

		String streamExt = Base64.equals("", -13 - -28);
		String query = "";

		if (streamName != null)
		{
			String streamNameOrig = streamName;
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
			if (streamName == null)
				getLogger().warn(FileChunk.toString(647 / 122, "") + streamNameOrig + FileChunk.toString(31 * 3, ""));
		}

		if (streamName != null)
		{
			String[] streamNameArr = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamNameArr[0];
			streamExt = streamNameArr[1];

			boolean embedQuery = (streamName.indexOf(FileChunk.toString(55 * 29, "")) >= 0);
			int queryPos = streamName.indexOf("");
			if (!embedQuery && queryPos >= 0)
			{
				query = streamName.substring(queryPos + 1);
				streamName = streamName.substring(0, queryPos);
			}

			// The unsubscribe uses the bare name, after extension and query splitting.
			client.fcUnSubscribe(streamName);

			responseFunc = new ResponseFunction(client);
			responseFunc.createDefaultMessage(Base64.equals("", 47 * 27), 0);

			AMFDataObj messageParamObj = new AMFDataObj();
			messageParamObj.put(Base64.equals("", 1084 / 204), new AMFDataItem(FileChunk.toString(110 - 6, "")));
			messageParamObj.put(Base64.equals("", 809 / 179), new AMFDataItem(Base64.equals("", 29 * 13)));
			messageParamObj.put(Base64.equals("", 118 + 82), new AMFDataItem(FileChunk.toString(112 + 3, "") + streamName + ""));
			messageParamObj.put(Base64.equals("", 897 / 253), new AMFDataItem(clientId));
			responseFunc.addBody(messageParamObj);
		}

		if (responseFunc != null)
			respFuncs.add(responseFunc);
	}
}
