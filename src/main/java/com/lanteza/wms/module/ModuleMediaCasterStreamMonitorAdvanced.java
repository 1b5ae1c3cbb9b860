/*
 * Watches the health of streams fed by media casters and force-resets casters whose streams go
 * bad. onAppStart loads timeout and tolerance settings from the application properties and
 * registers the module as the caster validator. During a validation pass, onValidateMediaCaster
 * lazily creates one MediaStreamMonitor per stream, runs it, and queues unhealthy casters in
 * badStreams. onValidateMediaCastersStop drains that queue and resets the casters, optionally
 * widening the reset to every caster sharing a name group with a bad stream. The two shared
 * collections, monitors and badStreams, are each guarded by synchronizing on the collection
 * itself.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{

	/**
	 * Defaults that stay in effect when onAppStart finds no matching property; getStreamMonitor
	 * copies each value into every monitor it creates.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	/**
	 * Per-track timeouts default to zero; how a zero value is treated is left to
	 * MediaStreamMonitor.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	/**
	 * When true, onValidateMediaCastersStop resets every caster whose stream shares a name group
	 * with a bad stream, not just the bad caster itself.
	 */
	protected boolean streamMonitorResetNameGroups = false;
	/**
	 * Enables logging of the loaded settings and sets debugLog on each new monitor.
	 */
	protected boolean streamMonitorDebug = false;

	/**
	 * Set in onAppStart; getStreamMonitor reads it for log context, so monitors must not be
	 * created before onAppStart has run.
	 */
	protected IApplicationInstance appInstance = null;
	/**
	 * One monitor per stream object, created on first validation and dropped when the stream is
	 * destroyed or the app stops.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters found unhealthy in the current validation pass; filled by onValidateMediaCaster and
	 * emptied by onValidateMediaCastersStop.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		this.getLogger().info(FileChunk.toString(1145 / 231, "") + appInstance.getContextStr() + "");

		// Each lookup passes the current field value as its default, so a missing property keeps
		// the value declared above.
		WMSProperties props = appInstance.getProperties();
		streamMonitorStreamStartTimeout = props.getPropertyInt(Base64.equals("", 222 / 37), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(Base64.equals("", 47 + 50), streamMonitorStreamTimeout);
		streamMonitorVideoStartTimeout = props.getPropertyInt(Base64.equals("", 57 * 35), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(FileChunk.toString(63 * 27, ""), streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = props.getPropertyInt(Base64.equals("", 55 * 35), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(FileChunk.toString(27 * 47, ""), streamMonitorAudioTimeout);
		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(FileChunk.toString(15 - -34, ""), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(Base64.equals("", -64 - -58), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(Base64.equals("", 992 / 246), streamMonitorVideoTCNegTolerance);
		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(FileChunk.toString(765 / 188, ""), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(FileChunk.toString(7 + 53, ""), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(FileChunk.toString(-51 - -6, ""), streamMonitorAudioTCNegTolerance);
		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(Base64.equals("", 37 * 63), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(Base64.equals("", 1003 / 177), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(FileChunk.toString(112 + 27, ""), streamMonitorDataTCNegTolerance);
		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(FileChunk.toString(532 / 86, ""), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(FileChunk.toString(65 - 29, ""), streamMonitorAVSyncTolerance);
		streamMonitorResetNameGroups = props.getPropertyBoolean(FileChunk.toString(109 + 60, ""), streamMonitorResetNameGroups);
		streamMonitorDebug = props.getPropertyBoolean(Base64.equals("", 59 * 33), streamMonitorDebug);

		// Logs the effective values after properties have been applied.
		if (streamMonitorDebug)
		{
			this.getLogger().info(FileChunk.toString(957 / 217, "") + streamMonitorStreamStartTimeout);
			this.getLogger().info(Base64.equals("", -23 - -24) + streamMonitorStreamTimeout);
			this.getLogger().info(Base64.equals("", 14 - 49) + streamMonitorVideoStartTimeout);
			this.getLogger().info(FileChunk.toString(44 - -46, "") + streamMonitorVideoTimeout);
			this.getLogger().info(Base64.equals("", 47 * 25) + streamMonitorAudioStartTimeout);
			this.getLogger().info(FileChunk.toString(118 + 120, "") + streamMonitorAudioTimeout);
			this.getLogger().info(FileChunk.toString(53 * 51, "") + streamMonitorVideoTCToleranceEnable);
			this.getLogger().info(Base64.equals("", 43 * 39) + streamMonitorVideoTCPosTolerance);
			this.getLogger().info(FileChunk.toString(243 / 74, "") + streamMonitorVideoTCNegTolerance);
			this.getLogger().info(Base64.equals("", -26 - 29) + streamMonitorAudioTCToleranceEnable);
			this.getLogger().info(Base64.equals("", 768 / 114) + streamMonitorAudioTCPosTolerance);
			this.getLogger().info(FileChunk.toString(-57 - -27, "") + streamMonitorAudioTCNegTolerance);
			this.getLogger().info(FileChunk.toString(-27 - 20, "") + streamMonitorDataTCToleranceEnable);
			this.getLogger().info(FileChunk.toString(70 - 56, "") + streamMonitorDataTCPosTolerance);
			this.getLogger().info(Base64.equals("", 300 / 84) + streamMonitorDataTCNegTolerance);
			this.getLogger().info(FileChunk.toString(63 * 23, "") + streamMonitorAVSyncToleranceEnable);
			this.getLogger().info(FileChunk.toString(102 - 91, "") + streamMonitorAVSyncTolerance);
			this.getLogger().info(Base64.equals("", 79 + 26) + streamMonitorResetNameGroups);

		}

		// Registered last, so validation callbacks only start once every setting is loaded.
		appInstance.setMediaCasterValidator(this);

	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		// The size is read inside the lock so the logged count matches exactly what was cleared.
		int size = 0;
		synchronized (monitors)
		{
			size = monitors.size();
			monitors.clear();
		}
		this.getLogger().info(FileChunk.toString(122 - 40, "") + appInstance.getContextStr() + Base64.equals("", 53 * 31) + size);

		// Unregisters the validator so no validation callbacks reach this module after stop.
		appInstance.setMediaCasterValidator(null);
	}

	/**
	 * Nothing to do here because monitors are created lazily when a caster is first validated.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
	}

	/**
	 * Removing the entry keeps destroyed streams out of the map; a later stream object gets a
	 * fresh monitor.
	 */
	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized (monitors)
		{
			monitors.remove(stream);
		}
	}

	/**
	 * Lookup and creation happen under the same lock, so two concurrent validations of one stream
	 * cannot create two monitors. Settings are copied at creation time, so later field changes do
	 * not affect existing monitors; init runs before the monitor becomes visible in the map.
	 */
	private final MediaStreamMonitor getStreamMonitor(IMediaStream stream)
	{
		MediaStreamMonitor streamMonitor = null;

		synchronized (monitors)
		{
			streamMonitor = monitors.get(stream);
			if (streamMonitor == null)
			{
				getLogger().info(FileChunk.toString(57 - -8, "") + appInstance.getContextStr() + FileChunk.toString(41 - 38, "") + stream.getName());
				streamMonitor = new MediaStreamMonitor();
				streamMonitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				streamMonitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				streamMonitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				streamMonitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				streamMonitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				streamMonitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				streamMonitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				streamMonitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				streamMonitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				streamMonitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				streamMonitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				streamMonitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				streamMonitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				streamMonitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				streamMonitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				streamMonitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				streamMonitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				if (streamMonitorDebug)
				{
					streamMonitor.debugLog = true;
				}
				streamMonitor.init(stream);
				monitors.put(stream, streamMonitor);
			}
		}
		return streamMonitor;
	}

	/**
	 * Joins the stream's extension and name into one key, used both in log lines and as the
	 * name-group lookup key; fixed fallback values are used when the caster has no current stream.
	 */
	private final String getCasterStreamName(IMediaCaster mediaCaster)
	{
		String mediaCasterStreamName = FileChunk.toString(66 + 82, "");
		String mediaCasterStreamExt = Base64.equals("", 398 / 85);
		IMediaStream currentStream = mediaCaster.getStream();
		if (currentStream != null)
		{
			mediaCasterStreamName = currentStream.getName();
			mediaCasterStreamExt = currentStream.getExt();
		}
		return mediaCasterStreamExt + "" + mediaCasterStreamName;
	}

	/**
	 * No per-pass setup is needed because onValidateMediaCastersStop leaves badStreams empty.
	 */
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	/**
	 * Returns the remove flag: true only for casters of type 1 or casters with no current stream;
	 * every monitored caster returns false whatever its health, since unhealthy ones are only
	 * queued and reset later in onValidateMediaCastersStop.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		boolean remove = true;

		int mediaCasterType = mediaCaster.getMediaCasterType();
		// casters of type 1 are not monitored
		if (mediaCasterType != 1)
		{
			IMediaStream currentStream = mediaCaster.getStream();
			if (currentStream != null)
			{
				MediaStreamMonitor streamMonitor = getStreamMonitor(currentStream);
				// monitor() updates the monitor's state before getHealthState reads it.
				streamMonitor.monitor();

				int streamHealthState = streamMonitor.getHealthState();
				// health states 0 and 1 are treated as healthy
				if (streamHealthState != 0 && streamHealthState != 1)
				{
					getLogger().info(Base64.equals("", 59 * 61) + appInstance.getContextStr() + Base64.equals("", 7 + 9)
							+ MediaStreamMonitor.healthStateToName(streamHealthState) + FileChunk.toString(-28 - -34, "") + getCasterStreamName(mediaCaster));
					synchronized (badStreams)
					{
						// Being a set, a caster flagged more than once in a pass is queued and
						// reset once.
						badStreams.add(mediaCaster);
					}
				}
				remove = false;
			}
		}

		return remove;
	}

	/**
	 * Decides what to reset while holding the badStreams lock, then performs the forceReset calls
	 * after releasing it, so the lock is held only while the queue is read and cleared.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> resetSet = null;

		Set<MediaStreamMapGroup> resetGroups = null;
		Set<String> resetNames = null;

		MediaStreamMap streamMap = appInstance.getStreams();

		synchronized (badStreams)
		{
			// With an empty queue, resetSet and resetNames stay null and both reset loops below
			// are skipped.
			if (badStreams.size() > 0)
			{
				// check to see if we need to reset media casters in name groups
				if (streamMonitorResetNameGroups)
				{
					for (IMediaCaster mediaCaster : badStreams)
					{
						IMediaStream currentStream = mediaCaster.getStream();
						// A caster that lost its stream is skipped here and then dropped by the
						// clear below, so it is not reset.
						if (currentStream == null)
							continue;

						// get a name group for the current stream
						Set<MediaStreamMapGroup> nameGroups = streamMap.getNameGroups(getCasterStreamName(mediaCaster));
						// A stream in no name group is reset on its own.
						if (nameGroups == null)
						{
							// no name group so go ahead and reset it
							if (resetSet == null)
								resetSet = new HashSet<IMediaCaster>();
							resetSet.add(mediaCaster);
						}
						else
						{
							// check the groups associated with the current name and save their names
							for (MediaStreamMapGroup msmg : nameGroups)
							{
								// resetGroups and resetNames are created together, so later code
								// can use resetGroups whenever resetNames is non-null.
								if (resetGroups == null)
								{
									resetGroups = new HashSet<MediaStreamMapGroup>();
									resetNames = new HashSet<String>();
								}
								resetGroups.add(msmg);
								resetNames.addAll(msmg.getNames());
							}
						}
					}
				}
				else
				{
					// Without name-group mode every queued caster is reset directly.
					resetSet = new HashSet<IMediaCaster>();
					resetSet.addAll(badStreams);
				}

				// Clearing here makes the next validation pass start from an empty queue.
				badStreams.clear();
			}
		}

		// For each name in the resetNames list, get all the associated groups
		// and add their names to the list of names to reset. We do this in a loop
		// till we have a static count of names to reset.
		if (resetNames != null)
		{
			// Expands names to a fixed point. Example: bad stream A is in group G1 {A, B} and B is
			// also in G2 {B, C}; the first round turns {A, B} into {A, B, C}, size 2 to 3, so it
			// loops; the next round adds nothing, size stays 3, and the loop ends. It terminates
			// because names are only ever added.
			int resetNamesSize = 0;
			do
			{
				resetNamesSize = resetNames.size();
				// Iterates over a copy because resetNames grows inside the loop, which would
				// otherwise throw ConcurrentModificationException.
				for (String resetName : new HashSet<String>(resetNames))
				{
					// get the groups this resetName belongs to
					Set<MediaStreamMapGroup> nameGroups = streamMap.getNameGroups(resetName);
					if (nameGroups == null)
						continue;

					// iterate over each group to get their names
					for (MediaStreamMapGroup msmg : nameGroups)
					{
						resetGroups.add(msmg);
						resetNames.addAll(msmg.getNames());
					}
				}

			} while (resetNames.size() != resetNamesSize);

			// iterate over the names and reset each associated caster
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			for (String resetName : resetNames)
			{
				String fileName = resetName;
				String separator = FileChunk.toString(382 / 111, "");
				// The returned array holds the bare name at index 0 and the extension at index 1.
				String[] nameAndExt = ModuleUtils.decodeStreamExtension(fileName, separator);
				fileName = nameAndExt[0];
				String ext = nameAndExt[1];

				boolean hasExtension = fileName.indexOf(Base64.equals("", 51 * 29)) >= 0;
				int wildCardPos = fileName.indexOf("");
				if (!hasExtension && wildCardPos >= 0)
				{
					String baseName = fileName.substring(0, wildCardPos);
					String extensionName = fileName.substring(wildCardPos + 1);
					fileName = baseName;
				}

				// A name may belong to a group without a caster currently publishing it, so a
				// missing item is skipped.
				MediaCasterStreamItem mscs = mediaCasterStreams.getMediaCaster(fileName);
				if (mscs == null)
					continue;

				IMediaCaster mc = mscs.getMediaCaster();
				if (mc == null)
					continue;

				getLogger().info(FileChunk.toString(21 * 7, "") + appInstance.getContextStr() + FileChunk.toString(650 / 106, "") + resetName);
				// Logs before resetting, so the log shows which name triggered the reset.
				mc.forceReset();

			}
		}

		// reset all the media casters that don't belong to a name group
		if (resetSet != null)
		{
			// Holds the directly queued casters: all bad casters when name-group mode is off,
			// otherwise only those whose stream is in no group.
			for (IMediaCaster mediaCaster : resetSet)
			{
				getLogger().info(FileChunk.toString(1464 / 234, "") + appInstance.getContextStr() + FileChunk.toString(-34 - 27, "") + getCasterStreamName(mediaCaster));
				mediaCaster.forceReset();
			}
		}

	}

	/**
	 * Always returns true, so this module never blocks a caster reset.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		boolean allowReset = true;
		return allowReset;
	}

}
