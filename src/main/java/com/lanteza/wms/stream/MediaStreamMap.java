/*
 * Keeps the per-application registry of media streams and hands out stream indexes, together with
 * the published-name table, stream name groups, live packetizers, DVR recorders and the license
 * holders tied to streams and packetizers. A stream's map key is its index, and when a client or
 * net connection owns it the owner's id is shifted into the upper 32 bits, so each owner has its
 * own index space. Stream slots are first reserved with a null value by getNextStreamIndex and
 * later filled by a getStream call with createIfNull set. destroyStream undoes a stream: it
 * notifies listeners, shuts the stream down, drops its map entry and licenses, then unregisters it
 * from its owner. The streams and license maps are guarded by streamLock, names and groups by
 * streamNamesLock, and the packetizer, recorder and listener collections by their own monitors.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
	private static final Class<MediaStreamMap> selfClass = MediaStreamMap.class;
	/**
	 * Highest count of clientless indexes; getNextStreamIndex() masks its counter to the low 16
	 * bits, giving values 0..65535.
	 */
	public static final int MAXSTREAMINDEX = 65536;

	/**
	 * Keyed by composite index (owner id << 32 plus stream index); a value of null marks a slot
	 * reserved by getNextStreamIndex but not yet filled. Guarded by streamLock.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Published name to the stream publishing it; guarded by streamNamesLock, so readers of this
	 * map do not block stream creation.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * License holders per stream, keyed by composite index and then by license id; guarded by
	 * streamLock and cleared in destroyStream.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * License holders per packetizer object; also guarded by streamLock even though the packetizer
	 * map itself uses its own monitor.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	
	/**
	 * Created lazily by ensureNameGroupsInitialized; maps each stream name to every group that
	 * lists it. Guarded by streamNamesLock.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next group id to hand out; starts at 1 and is only advanced under the streamNamesLock write
	 * lock.
	 */
	protected long nameGroupId = 1;

	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
	protected IApplicationInstance appInstance = null;
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	/**
	 * Counter behind clientless indexes; only its low 16 bits are used.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();

	/**
	 * Keyed by the packetizer name joined to the stream name; callers and this class synchronize
	 * on the map itself.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	/**
	 * The application instance may be null; module and listener notifications are then skipped and
	 * the name getters fall back to fixed text.
	 */
	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}

	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}
	
	/**
	 * Returns a snapshot copy of the published names, so callers can iterate without holding
	 * streamNamesLock.
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> strm = null;
		streamNamesLock.readLock().lock();
		try
		{
			strm = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", 32 + 26) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return strm;
	}

	/**
	 * Copies the values under the read lock and then, outside it, drops null entries, which are
	 * slots reserved by getNextStreamIndex with no stream yet.
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> streamList = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();	
		try
		{
			streamList.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", 872 / 231) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		// Walks backwards so removing by index does not shift the entries still to be visited.
		for (int i = streamList.size() - 1; i >= 0; --i)
		{
			if (streamList.get(i) == null)
				streamList.remove(i);
		}
		return streamList;
	}

	public IMediaStream getStream(IClient client, int streamIndex)
	{
		return getStream(client, streamIndex, false);
	}

	/**
	 * Looks up a stream by its raw index with no owner bits, and creates one of the given type if
	 * the slot is empty or only reserved.
	 */
	public IMediaStream getStreamClientless(int streamIndex, String streamType)
	{
		IMediaStream iMedStream = null;
		streamLock.readLock().lock();
		try
		{
			iMedStream = streams.get(new Long(streamIndex));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", 114 - 108) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		if (iMedStream == null)
		{
			// The stream is built outside any lock; the later put overwrites a reserved null slot
			// with the real stream.
			iMedStream = MediaStreamFactory.createStream(streamType, this, streamIndex);
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamIndex), iMedStream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(907 / 245, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			// Modules are told first, then registered listeners, and only when an application
			// instance exists.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(iMedStream);
				notifyMediaStreamCreate(iMedStream);
			}
		}
		return iMedStream;
	}

	/**
	 * Builds the composite key from the client id; for example client id 3 and index 1 give (3 <<
	 * 32) + 1 = 12884901889. Without a client the raw index is used.
	 */
	public IMediaStream getStream(IClient client, int streamIndex, boolean createIfNull)
	{
		IMediaStream iMedStream = null;

		long streamIdx = streamIndex;
		if (client != null)
			streamIdx = (((long) client.getClientId()) << 32) + streamIndex;

		streamLock.readLock().lock();
		try
		{
			iMedStream = streams.get(new Long(streamIdx));
			// When not creating, the answer comes from the client's own stream cache rather than
			// the shared map, so a stream that is in the map but not in the cache is reported as
			// null here.
			if (!createIfNull)
			{
				Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
				synchronized (streamCache)
				{
					iMedStream = streamCache.get(new Long(streamIdx));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(-24 - 13, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		// Creation path: the stream type defaults to a fixed value and is replaced by the client's
		// stream type when the client sets one.
		if (iMedStream == null && createIfNull)
		{
			String strType = FileChunk.toString(127 + 47, "");
			String clientStreamType = client.getStreamType();
			if (clientStreamType != null)
			{
				strType = clientStreamType;
			}
			iMedStream = MediaStreamFactory.createStream(strType, this, streamIndex);
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamIdx), iMedStream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", -3 - 6) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			// Copies the client's buffer time and packetizer and transcoder lists into the new
			// stream, registers it with the client, and adds it to the client's stream cache under
			// the same composite key so later non-creating lookups find it.
			if (client != null)
			{
				iMedStream.setBufferTime(client.getBufferTime());
				iMedStream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				iMedStream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
				((Client)client).registerStream(iMedStream);
				iMedStream.setClient(client);
				Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
				synchronized (streamCache)
				{
					streamCache.put(new Long(streamIdx), iMedStream);
				}
			}
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(iMedStream);
				notifyMediaStreamCreate(iMedStream);
			}
		}
		return iMedStream;
	}

	public IMediaStream getStream(INetConnection netConnection, int streamIndex)
	{
		return getStream(netConnection, streamIndex, false);
	}

	/**
	 * Same key scheme as the client variant but with the net connection id in the upper 32 bits;
	 * lookups here use only the shared map.
	 */
	public IMediaStream getStream(INetConnection netConnection, int streamIndex, boolean createIfNull)
	{
		IMediaStream iMedStream = null;

		long streamIdx = streamIndex;
		if (netConnection != null)
			streamIdx = (((long) netConnection.getNetConnectionId()) << 32) + streamIndex;

		streamLock.readLock().lock();
		try
		{
			iMedStream = streams.get(new Long(streamIdx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", 559 / 82) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		if (iMedStream == null && createIfNull)
		{
			// With a connection the stream type comes from the connection when set; without one
			// the stream is created by reflection from a class name resolved at run time and given
			// the raw index as its source.
			if (netConnection != null)
			{
				String strType = Base64.equals("", 39 * 31);
				String netConnectionStreamType = netConnection.getStreamType();
				if (netConnectionStreamType != null)
				{
					strType = netConnectionStreamType;
				}
				iMedStream = MediaStreamFactory.createStream(strType, this, streamIndex);
			}
			else
			{
				try
				{
					Class<?> newObjClass = Class.forName(Base64.equals("", -17 - -41));
					if (newObjClass != null)
						iMedStream = (IMediaStream) newObjClass.newInstance();
				}
				catch (Exception e)
				{
				}
				iMedStream.setSrc(streamIndex);
			}
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamIdx), iMedStream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(171 / 35, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			// The connection registers the stream, and modules get onStreamCreate; registered
			// IMediaStreamNotify listeners are not called on this path.
			if (netConnection != null)
			{
				netConnection.registerStream(iMedStream);
			}
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(iMedStream);
			}
		}
		return iMedStream;
	}

	public IMediaStream getStream(String streamName)
	{
		IMediaStream iMedStream = null;
		streamNamesLock.readLock().lock();
		try
		{
			iMedStream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", 330 / 53) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return iMedStream;
	}

	/**
	 * Overwrites any earlier stream published under the same name; a later clearStreamName for
	 * that name removes whichever stream is current.
	 */
	public void setStreamName(IMediaStream stream, String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.put(streamName, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(5 * 27, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	public void clearStreamName(String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", 39 * 55) + e.toString());
		}
        finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Rebuilds a stream's map key from its source index and, when it has a client, the client id
	 * in the upper 32 bits; connection ids are not applied here.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long streamIndex = stream.getSrc();
		IClient client = stream.getClient();
		if (client != null)
			streamIndex = (((long) client.getClientId()) << 32) + streamIndex;
		return streamIndex;
	}

	/**
	 * Removes the name only when it still maps to a stream with the same key as the given one, so
	 * a stream that stops after another has taken over its name does not remove the newer entry.
	 */
	public void clearStreamName(String streamName, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream existingStream = streamNames.get(streamName);
			if (existingStream != null)
			{
				if (streamToIndex(stream) == streamToIndex(existingStream))
				{
					streamNames.remove(streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(83 + 70, "") + e.toString());
				return;
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Finds the lowest free index from 1 upward for this connection and reserves it by storing
	 * null under its key.
	 */
	public int getNextStreamIndex(INetConnection netConnection)
	{
		int streamIndex = 0;
		while (true)
		{
			Long streamIndexObj = new Long((((long) netConnection.getNetConnectionId()) << 32) + (++streamIndex));
			streamLock.readLock().lock();
			try
			{
				// A cheap check under the read lock first, so taken indexes are skipped without
				// taking the write lock.
				if(streams.containsKey(streamIndexObj))
				{
					streamIndexObj = null;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(12 + 46, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			if (streamIndexObj == null)
				continue;
			streamLock.writeLock().lock();
			try
			{
				// Checked again under the write lock because another thread may have reserved the
				// same key between the two locks; only the thread that inserts the null
				// placeholder returns that index.
				if(streams.containsKey(streamIndexObj))
				{
					streamIndexObj = null;
				}
				else
				{
					streams.put(streamIndexObj, null);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(109 + 123, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			if (streamIndexObj != null)
				break;
		}
		return streamIndex;
	}

	/**
	 * Same lowest-free-index search and two-step reservation as the connection variant, with the
	 * client id as the upper 32 bits.
	 */
	public int getNextStreamIndex(IClient client)
	{
		int streamIndex = 0;
		while (true)
		{
			Long streamIndexObj = new Long((((long) client.getClientId()) << 32) + (++streamIndex));
			streamLock.readLock().lock();
			try
			{
				if(streams.containsKey(streamIndexObj))
				{
					streamIndexObj = null;
				}
            }
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(41 * 49, "") + e.toString());
            }
			finally
			{
				streamLock.readLock().unlock();
			}
			if (streamIndexObj == null)
				continue;
			streamLock.writeLock().lock();
			try
			{
				if(streams.containsKey(streamIndexObj))
				{
					streamIndexObj = null;
				}
				else
				{
					streams.put(streamIndexObj, null);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", 11 * 61) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			if (streamIndexObj != null)
				break;
		}
		return streamIndex;
	}

	/**
	 * Hands out clientless indexes round-robin from the shared counter rather than lowest-first;
	 * the loop runs until a free, non-zero index is reserved.
	 */
	public int getNextStreamIndex()
	{
		int streamIndex = 0;
		while (true)
		{
			// Only the low 16 bits count, so the counter wraps: 65535 is followed by 65536, which
			// masks to 0 and is skipped, then 65537 gives 1.
			streamIndex = (int)(nextStreamId.incrementAndGet() & 0x000000000000FFFF);
			if (streamIndex == 0)
				continue;
			Long streamIndexObj = new Long(streamIndex);
			streamLock.readLock().lock();
			try
			{
				if(streams.containsKey(streamIndexObj))
				{
					streamIndexObj = null;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(833 / 171, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			if (streamIndexObj == null)
				continue;
			streamLock.writeLock().lock();
			try
			{
				if(streams.containsKey(streamIndexObj))
				{
					streamIndexObj = null;
				}
				else
				{
					streams.put(streamIndexObj, null);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(31 + 118, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			if (streamIndexObj != null)
				break;
		}
		return streamIndex;
	}

	/**
	 * Counts map entries including reserved null slots, so it can exceed the size of getStreams().
	 */
	public int getCount()
	{
		int streamCount = 0;
		streamLock.readLock().lock();
		try
		{
			streamCount = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", 33 * 25) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		return streamCount;
	}

	/**
	 * Removal uses the same composite key the connection variant of getStream builds.
	 */
	public void removeStream(INetConnection netConnection, int streamIndex)
	{
		destroyStream((((long) netConnection.getNetConnectionId()) << 32) + streamIndex, Base64.equals("", 11 + 38));
	}

	/**
	 * The client's stream cache entry is removed before the stream is destroyed, so non-creating
	 * lookups stop finding it at once.
	 */
	public void removeStream(IClient client, int streamIndex)
	{
		long streamIdx = (((long) client.getClientId()) << 32) + streamIndex;
		Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
		synchronized (streamCache)
		{
			streamCache.remove(new Long(streamIdx));
		}
		destroyStream(streamIdx, Base64.equals("", 780 / 237));
	}

	/**
	 * For streams keyed by raw index with no owner, such as those from getStreamClientless.
	 */
	public void removeStream(int streamIndex)
	{
		destroyStream(streamIndex, Base64.equals("", 61 - -50));
	}

	/**
	 * Tears a stream down in a fixed order: modules and listeners are notified while the stream is
	 * still live, then it is shut down, then its map entry and licenses go, and finally it is
	 * unregistered from its client and connection.
	 */
	private final void destroyStream(long streamIdx, String debugStr)
	{
		IMediaStream iMedStream = null;
		streamLock.readLock().lock();
		try
		{
			iMedStream = streams.get(new Long(streamIdx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", 787 / 235) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		if (iMedStream != null)
		{
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(iMedStream);
				notifyMediaStreamDestroy(iMedStream);
			}
			iMedStream.shutdown();
		}
		else
		{
			// A missing stream is only logged; the removal below still runs and so also clears a
			// slot that was reserved but never filled.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(FileChunk.toString(300 / 82, "") + debugStr + FileChunk.toString(702 / 156, "") + streamIdx);
		}
		Map<Integer, LicenseHolder> liList = null;
		Long streamIdxObj = new Long(streamIdx);
		streamLock.writeLock().lock();
		try
		{
			streams.remove(streamIdxObj);
			// The license map is taken out under the same write lock as the stream entry so
			// addLicense cannot attach a new holder to a stream that is being removed.
			liList = streamLicenses.remove(streamIdxObj);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(417 / 116, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		// Licenses are released after the lock is dropped, since releasing calls into the license
		// counters.
		if (liList != null)
			releaseLicenses(liList);
		if (iMedStream != null)
		{
			// The client also drops the stream from its play and publish lists, not just its
			// registered streams.
			Client client = (Client)iMedStream.getClient();
			if (client != null)
			{
				client.unregisterStream(iMedStream);
				client.removePlayStreams(iMedStream);
				client.removePublishStreams(iMedStream);
			}
			INetConnection netConnection = iMedStream.getNetConnection();
			if (netConnection != null)
			{
				netConnection.unregisterStream(iMedStream);
			}
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, iMedStream, FileChunk.toString(92 - 14, ""), "", 200, iMedStream.getSrc() + "");
		}
	}

	public String getAppName()
	{
		if (appInstance != null)
			return appInstance.getApplication().getName();
		return Base64.equals("", 725 / 156);
	}

	public String getAppInstanceName()
	{
		if (appInstance != null)
			return appInstance.getName();
		return FileChunk.toString(-31 - 42, "");
	}
	
	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();
		return null;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Sends unpublish notices only when the name is still mapped to this very stream, compared by
	 * key; if another stream now owns the name, nothing is sent.
	 */
	public void notifyPlayUnpublish(IMediaStream stream)
	{
		Boolean isMatch = false;
		String streamName = stream.getName();
		IMediaStream nameStream = null;
		streamNamesLock.readLock().lock();
		try
		{
			nameStream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", 8 + 55) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		if (nameStream != null)
			isMatch = streamToIndex(nameStream) == streamToIndex(stream);
		if(isMatch)
			notifyPlayUnpublish(streamName);
	}
	
	/**
	 * Collects streams that are playing the given name; the snapshot is taken under the read lock
	 * and filtered outside it, skipping reserved null slots.
	 */
	private final List<IMediaStream> getPlayingStreams(String streamName)
	{
		List<IMediaStream> playList = new ArrayList<IMediaStream>();
		List<IMediaStream> strmList = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			strmList.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(-25 - -6, "") + e.toString());
        }
		finally
		{
			streamLock.readLock().unlock();
		}
		for (IMediaStream iMedStream : strmList)
		{
			if (iMedStream != null && iMedStream.isPlay() && iMedStream.getName().equals(streamName))
			{
				playList.add(iMedStream);
			}
        }
		strmList.clear();
		return playList;
	}
	
	/**
	 * For each player of the name, resets the player without a new lookup and, for connected
	 * clients, queues a status response carrying four body properties and the client id on the
	 * client's response list.
	 */
	public void notifyPlayUnpublish(String streamName)
	{
		List<IMediaStream> playList = getPlayingStreams(streamName);
		IMediaStream iMedStream;
		for (IMediaStream element : playList)
		{
			iMedStream = element;
			IMediaStreamPlay player = iMedStream.getPlayer();
			if (player != null)
			{
				player.resetNoLookup();
			}
			IClient client = iMedStream.getClient();
			// Streams with no client, such as server-side players, are reset but get no message.
			if(client == null)
				continue;
			double clientId = client.getClientId();
			if(client.isConnected())
			{
				ResponseFunction resp = new ResponseFunction(client, iMedStream.getRespAMFDataObj());
				resp.createDefaultMessage(FileChunk.toString(58 + 2, ""), 0.0);
				resp.setSrc(iMedStream.getSrc());
				AMFDataObj body = null;
				body = new AMFDataObj();
				body.put(FileChunk.toString(636 / 183, ""), new AMFDataItem(Base64.equals("", 1222 / 220)));
				body.put(FileChunk.toString(41 * 3, ""), new AMFDataItem(Base64.equals("", -11 - 12)));
				body.put(FileChunk.toString(1095 / 254, ""), new AMFDataItem(streamName + FileChunk.toString(29 * 3, "")));
				body.put(FileChunk.toString(1248 / 202, ""), new AMFDataItem(clientId));
				resp.addBody(body);
				((Client)client).getRespFunctions().add(resp);
			}
		}
	}
	
	/**
	 * Picks the lowest object encoding among the clients playing the stream's name, so the data
	 * can be encoded in a form all of them accept; for encodings 3 and 0 the result is 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream stream)
	{
		int objectEncoding = -1;
		List<IMediaStream> playList = getPlayingStreams(stream.getName());
		for (IMediaStream element : playList)
		{
			IClient client = element.getClient();
			if(client == null)
				continue;
			int clientObjectEncoding = client.getObjectEncoding();
			if(objectEncoding == -1)
				objectEncoding = clientObjectEncoding;
			else if(clientObjectEncoding < objectEncoding)
				objectEncoding = clientObjectEncoding;
		}
		// With no client-backed players the -1 sentinel is kept and turned into 0.
		if(objectEncoding == -1)
			objectEncoding = 0;
		return objectEncoding;
	}
	
	/**
	 * Queues the same data buffer as a broadcast response to each connected client that plays the
	 * stream's name, using each player's own stream index and the given timestamp.
	 */
	public void broadcasePlayMessage(IMediaStream stream, long ts, ByteBuffer data, int objectEncoding)
	{
		List<IMediaStream> playList = getPlayingStreams(stream.getName());
		for (IMediaStream playStream : playList)
		{
			IClient client = playStream.getClient();
			if(client == null)
				continue;
			if(client.isConnected())
			{
				ResponseFunction resp = new ResponseFunction(client, playStream.getRespAMFDataObj());
				resp.createBroadcastMessage(data);
				resp.setSrc(playStream.getSrc());
				resp.setTimecode(ts);
				// Message type 18 is used when the encoding is 0 and 15 otherwise, matching the
				// RTMP data message types for AMF0 and AMF3.
				resp.setType(0 == objectEncoding ? 18 : 15);
				((Client)client).getRespFunctions().add(resp);
			}
		}
	}

	/**
	 * Counterpart of notifyPlayUnpublish: each player of the name gets a full reset and connected
	 * clients get a status message naming the new publisher's stream.
	 */
	public void notifyPlayPublish(IMediaStream stream)
	{
		List<IMediaStream> playList = getPlayingStreams(stream.getName());
		IMediaStream iMedStream;
		for (IMediaStream element : playList)
		{
			iMedStream = element;
			IMediaStreamPlay player = iMedStream.getPlayer();
			if (player != null)
			{
				player.reset(true);
			}
			IClient client = iMedStream.getClient();
			if(client == null)
				continue;
			double clientId = client.getClientId();
			if(client.isConnected())
			{
				ResponseFunction resp = new ResponseFunction(client, iMedStream.getRespAMFDataObj());
				resp.createDefaultMessage(FileChunk.toString(48 + 85, ""), 0.0);
				resp.setSrc(iMedStream.getSrc());
				AMFDataObj body = null;
				body = new AMFDataObj();
				body.put(Base64.equals("", 79 + 78), new AMFDataItem(Base64.equals("", 51 * 55)));
				body.put(Base64.equals("", 624 / 134), new AMFDataItem(FileChunk.toString(893 / 173, "")));
				body.put(Base64.equals("", 479 / 94), new AMFDataItem(stream.getName() + FileChunk.toString(11 - 40, "")));
				body.put(FileChunk.toString(150 / 42, ""), new AMFDataItem(clientId));
				resp.addBody(body);
				((Client)client).getRespFunctions().add(resp);
			}
		}
	}

	/**
	 * The listener list is guarded by its own monitor, separate from the stream locks.
	 */
	public void addMediaStreamListener(IMediaStreamNotify mediaStreamListener)
	{
		synchronized(this.mediaStreamListeners)
		{
			this.mediaStreamListeners.add(mediaStreamListener);
		}
	}

	public void removeMediaStreamListener(IMediaStreamNotify mediaStreamListener)
	{
		synchronized(this.mediaStreamListeners)
		{
			this.mediaStreamListeners.remove(mediaStreamListener);
		}
	}

	/**
	 * Listeners are copied under the monitor and called outside it, so a listener can add or
	 * remove listeners during the callback without a concurrent modification error, and slow
	 * callbacks do not hold the lock.
	 */
	public void notifyMediaStreamCreate(IMediaStream iMediaStream)
	{
		List<IMediaStreamNotify> mediaStreamListenersCopy = null;
		synchronized(this.mediaStreamListeners)
		{
			mediaStreamListenersCopy = new ArrayList<IMediaStreamNotify>(this.mediaStreamListeners);
		}
		for (IMediaStreamNotify listener : mediaStreamListenersCopy)
		{
			listener.onMediaStreamCreate(iMediaStream);
		}
	}

	public void notifyMediaStreamDestroy(IMediaStream iMediaStream)
	{
		List<IMediaStreamNotify> mediaStreamListenersCopy = null;
		synchronized(this.mediaStreamListeners)
		{
			mediaStreamListenersCopy = new ArrayList<IMediaStreamNotify>(this.mediaStreamListeners);
		}
		for (IMediaStreamNotify listener : mediaStreamListenersCopy)
		{
			listener.onMediaStreamDestroy(iMediaStream);
		}
	}
	
	private final String buildPacketizerKey(String streamName, String packetizerName)
	{
		return packetizerName + "" + streamName;
	}
	
	/**
	 * Copies the keys under the map's monitor, then keeps those that end with the stream name
	 * text.
	 */
	private final List<String> findPacketizerKeys(String streamName)
	{
		List<String> keyList = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		synchronized (liveStreamPacketizers)
		{
			keys.addAll(liveStreamPacketizers.keySet());
		}
		String h2i = "" + streamName;
		for(String key2:keys)
		{
			if(key2.endsWith(h2i))
			{
				keyList.add(key2);
			}
		}
		return keyList;
	}
	
	/**
	 * Removes every packetizer registered for the stream; for each matching key the part before
	 * the position returned by indexOf is passed on as the packetizer name, and keys where it is
	 * not found are skipped.
	 */
	public void removeLiveStreamPacketizer(String streamName)
	{
		List<String> keyList = findPacketizerKeys(streamName);
		for(String key:keyList)
		{
			int namePos = key.indexOf("");
			if(namePos < 0)
				continue;
			removeLiveStreamPacketizer(streamName, key.substring(0, namePos));
		}
	}
	
	/**
	 * Removes the map entry under the monitor first, so only one caller gets a non-null packetizer
	 * and runs the teardown below.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer livePkt = null;
		
		String key = buildPacketizerKey(streamName, packetizerName);
		synchronized (liveStreamPacketizers)
		{
			livePkt = liveStreamPacketizers.remove(key);
		}
		if (livePkt!= null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(livePkt);
			livePkt.shutdown();
			int liveStreamPacketizerId = livePkt.getLiveStreamPacketizerId();
			// Ids above zero came from the server id generator in getLiveStreamPacketizer and are
			// returned to it here.
			if (liveStreamPacketizerId > 0)
				Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);

			// release the licenses held by this packetizer
			Map<Integer, LicenseHolder> liList = null;
			streamLock.writeLock().lock();
			try
			{
				liList = packetizerLicenses.remove(livePkt);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", 59 * 5) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			if (liList != null)
				releaseLicenses(liList);

			WMSLoggerFactory.getLogger(null).info(Base64.equals("", 120 + 123) + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + Base64.equals("", 23 - 55) + packetizerName);
		}
		
		return livePkt;
	}

	/**
	 * Exposes the map's monitor so callers can group several packetizer calls under the same lock
	 * this class uses.
	 */
	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}

	/**
	 * Looks up the packetizer for a stream and optionally creates it from the virtual host's
	 * packetizer definition, loading the definition's base class by name.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		ILiveStreamPacketizer livePkt = null;
		LiveStreamPacketizerItem lspDef = null;
		
		boolean isNew = false;
		IApplicationInstance isa = getAppInstance();

		String key = buildPacketizerKey(streamName, packetizerName);
		synchronized (liveStreamPacketizers)
		{
			livePkt = liveStreamPacketizers.get(key);
		}
		if (livePkt == null && create)
		{
			try
			{
				lspDef = isa.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				if (lspDef == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(-13 - 32, "") + packetizerName + "" + streamName);
				}
				else
				{
					String cls = lspDef.getBaseClass();

					Class<?> newObjClass = Class.forName(cls);
					if (newObjClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(344 / 51, "") + packetizerName + "" + streamName + FileChunk.toString(23 * 33, "") + cls);
					}
					else
					{
						// The new object is built and an id taken outside the monitor; under the
						// monitor the map is checked again, and if another thread already stored a
						// packetizer for the key, that one is used and the spare id is released.
						livePkt = (ILiveStreamPacketizer) newObjClass.newInstance();
	
						int uniqueSid = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (liveStreamPacketizers)
						{
							ILiveStreamPacketizer _livePacketizer = liveStreamPacketizers.get(key);
							if (_livePacketizer == null)
							{
								liveStreamPacketizers.put(key, livePkt);
								livePkt.setLiveStreamPacketizerId(uniqueSid);
								isNew = true;
							}
							else
							{
								livePkt = _livePacketizer;
								Server.getInstance().getClientIdGenerator().releaseId(uniqueSid);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(582 / 149, "") + packetizerName + "" + streamName + FileChunk.toString(39 * 31, "") + e.toString());
			}
		}
		// Only the thread that inserted the packetizer notifies creation, initializes it and
		// notifies initialization, in that order, and those calls run outside the monitor.
		if (isNew && livePkt != null)
		{
			isa.notifyLiveStreamPacketizerCreate(livePkt, streamName);
			livePkt.init(streamName, packetizerName, isa, lspDef);

			isa.notifyLiveStreamPacketizerInit(livePkt, streamName);
			
			WMSLoggerFactory.getLogger(null).info(Base64.equals("", -2 - -14) + packetizerName + "" + streamName);
		}

		return livePkt;
	}

	/**
	 * Creates the group list and name index on first use; callers hold the streamNamesLock write
	 * lock.
	 */
	private final void ensureNameGroupsInitialized()
	{
		if (nameGroups == null)
		{
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		}
		if (this.streamNameToGroup == null)
		{
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
		}
	}

	/**
	 * Groups count as equal when their hash strings match; returns the first such group or null.
	 */
	private final MediaStreamMapGroup findExistingGroup(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup existingGroup = null;
		if (nameGroups != null)
		{
			String hashString = group.toHashString();
			for (MediaStreamMapGroup mediaListGroup : nameGroups)
			{
				if (hashString.equals(mediaListGroup.toHashString()))
				{
					existingGroup = mediaListGroup;
					break;
				}
			}
		}
		return existingGroup;
	}

	private final MediaStreamMapGroup findGroupById(int groupId)
	{
		MediaStreamMapGroup existingGroup = null;
		if (nameGroups != null)
		{
			for (MediaStreamMapGroup mediaListGroup : nameGroups)
			{
				if (groupId == mediaListGroup.getId())
				{
					existingGroup = mediaListGroup;
					break;
				}
			}
		}
			return existingGroup;
	}

	/**
	 * Advances the shared group counter under the write lock; the group argument is not read.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup group)
	{
		long nextId = -1;
		streamNamesLock.writeLock().lock();
		try
		{
			nextId = nameGroupId++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", 39 * 13) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return nextId;
	}

	/**
	 * Adds a group, first unlinking any group with the same hash string, so at most one group per
	 * hash string is kept. The returned value is the group passed in.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup existingGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			ensureNameGroupsInitialized();
	
			existingGroup = findExistingGroup(group);
			if (existingGroup != null)
				unlinkNameGroup(existingGroup);
			existingGroup = group;
	
			// A negative id means unassigned; the group then takes the next counter value, for
			// example 1 for the first group added.
			if (group.getId() < 0)
			{
				group.setId(nameGroupId++);
			}
			// add internally
			nameGroups.add(group);
			// Indexes the group under each of its names, creating the name's set on first use.
			Set<String> streamNames = group.getNames();
			for (String streamName : streamNames)
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
				if (groups == null)
				{
					groups = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(streamName, groups);
				}
				// add a reference to the main object
				groups.add(group);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", 3 * 23) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return existingGroup;
	}

	/**
	 * Caller holds the streamNamesLock write lock; a name whose set becomes empty is removed so
	 * the index holds no empty sets.
	 */
	private final void unlinkNameGroup(MediaStreamMapGroup existingGroup)
	{
		nameGroups.remove(existingGroup);
		Set<String> streamNames = existingGroup.getNames();
		for (String streamName : streamNames)
		{
			Set<MediaStreamMapGroup> groups = this.streamNameToGroup.get(streamName);
			if (groups == null)
				continue;
			groups.remove(existingGroup);
			if (groups.size() <= 0)
			{
				this.streamNameToGroup.remove(streamName);
			}
		}
	}

	/**
	 * Returns the removed group, or null when no group has that id.
	 */
	public MediaStreamMapGroup removeNameGroup(int groupId)
	{
		MediaStreamMapGroup group = null;
		streamNamesLock.writeLock().lock();
		try
		{
			ensureNameGroupsInitialized();
			group = findGroupById(groupId);
			if (group != null)
				unlinkNameGroup(group);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", 49 * 57) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return group;
	}

	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup existingGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			ensureNameGroupsInitialized();
			existingGroup = findExistingGroup(group);
			if (existingGroup != null)
				unlinkNameGroup(existingGroup);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(-39 - 48, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return existingGroup;
	}

	/**
	 * Returns a copy, or null when no group was ever added.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> groups = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				groups = new HashSet<MediaStreamMapGroup>();
				groups.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", -31 - -1) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return groups;
	}

	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup group = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				for (MediaStreamMapGroup mediaListGroup : nameGroups)
				{
					if (groupName.equals(mediaListGroup.getName()))
					{
						group = mediaListGroup;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(108 - 2, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return group;
	}

	/**
	 * Returns a copy of the groups listing the name, or null when the name is in no group.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		Set<MediaStreamMapGroup> groups = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (this.streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> internalGroups = streamNameToGroup.get(streamName);
				if (internalGroups != null)
				{
					groups = new HashSet<MediaStreamMapGroup>();
					groups.addAll(internalGroups);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", -2 - -60) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return groups;
	}

	/**
	 * Returns the union of the names of every group that contains the base name; the result is
	 * null, not empty, when no group contains it.
	 */
	public Set<String> getNameGroupStreamNames(String baseStreamName)
	{
		HashSet<String> names = null;
		this.streamNamesLock.readLock().lock();
		try
		{
			if (this.streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> groups = this.streamNameToGroup.get(baseStreamName);
				if (groups != null)
				{
					if (names == null)
						names = new HashSet<String>();
					for (MediaStreamMapGroup mediaListGroup : groups)
					{
						mediaListGroup.addNamesToSet(names);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(-12 - 6, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return names;
	}

	private final String buildDvrRecorderKey(String streamName, String recorderName)
	{
		return recorderName + "" + streamName;
	}
	
	/**
	 * Same lookup-or-create pattern as getLiveStreamPacketizer, using the recorder definition from
	 * the virtual host and the dvrRecorders monitor; logString is only used in log text.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean create)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		DvrRecorderItem dvrRecorderDef = null;
		
		boolean isNew = false;
		IApplicationInstance isa = getAppInstance();
		
		String logString = recorderName + "";
		if(appInstance != null)
			logString = appInstance.getContextStr() + "";
		logString += streamName;

		String key = buildDvrRecorderKey(streamName, recorderName);
		synchronized (dvrRecorders)
		{
			dvrRecorder = dvrRecorders.get(key);
		}
		if (dvrRecorder == null && create)
		{
			try
			{
				dvrRecorderDef = isa.getVHost().getDvrRecorderList().getDvrRecorderDef(recorderName);
				if (dvrRecorderDef == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(35 + 27, "") + logString);
				}
				else
				{
					String cls = dvrRecorderDef.getBaseClass();

					Class<?> newObjClass = Class.forName(cls);
					if (newObjClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.equals("", 43 * 43) + logString + FileChunk.toString(39 * 25, "") + cls);
					}
					else
					{
						dvrRecorder = (ILiveStreamDvrRecorder) newObjClass.newInstance();
	
						// A server-wide id is taken before the re-check under the monitor and is
						// released if another thread already stored a recorder for the key.
						int uniqueSid = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (dvrRecorders)
						{
							ILiveStreamDvrRecorder _livePacketizer = dvrRecorders.get(key);
							if (_livePacketizer == null)
							{
								dvrRecorders.put(key, dvrRecorder);
								dvrRecorder.setDvrRecorderId(uniqueSid);
								isNew = true;
							}
							else
							{
								dvrRecorder = _livePacketizer;
								Server.getInstance().getClientIdGenerator().releaseId(uniqueSid);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.equals("", 120 + 104) + logString + Base64.equals("", -26 - 32) + e.toString());
			}
		}
		// Only the inserting thread notifies creation, initializes the recorder and notifies
		// initialization.
		if (isNew && dvrRecorder != null)
		{
			isa.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
			dvrRecorder.init(streamName, recorderName, isa, dvrRecorderDef);
			isa.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
			
			WMSLoggerFactory.getLogger(null).info(Base64.equals("", -54 - -33) + logString);
		}
		
		return dvrRecorder;
	}
	
	private final List<String> findDvrRecorderKeys(String streamName)
	{
		List<String> keyList = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		synchronized (dvrRecorders)
		{
			keys.addAll(dvrRecorders.keySet());
		}
		String h2i = "" + streamName;
		for(String key:keys)
		{
			if(key.endsWith(h2i))
			{
				keyList.add(key);
			}
		}
		return keyList;
	}

	/**
	 * Removes every recorder whose key ends with the stream name, taking the recorder name from
	 * the part of the key before the position indexOf returns.
	 */
	public void removeDvrRecorder(String streamName)
	{
		List<String> keyList = findDvrRecorderKeys(streamName);
		for(String key:keyList)
		{
			int namePos = key.indexOf("");
			if(namePos < 0)
				continue;
			String recorderName = key.substring(0, namePos);
			removeDvrRecorder(streamName, recorderName);
		}
	}

	/**
	 * The recorder is shut down after the application is notified; unlike packetizers, no server
	 * id is released here.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String recorderName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		String key = buildDvrRecorderKey(streamName, recorderName);
		synchronized (dvrRecorders)
		{
			dvrRecorder = dvrRecorders.remove(key);
		}
		if (dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);
			dvrRecorder.shutdown();
			String logString = recorderName + "";
			if(appInstance != null)
				logString = appInstance.getContextStr() + "";
			logString += streamName;

			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(-17 - 53, "") + logString + Base64.equals("", 553 / 110) + key);
		}
		
		return dvrRecorder;
	}
	
	/**
	 * Returns a snapshot list so callers can iterate without the monitor.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> recorders = new ArrayList<ILiveStreamDvrRecorder>();
		try
		{
			synchronized (dvrRecorders)
			{
				recorders.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.equals("", 47 * 21) + e.toString());
		}
		return recorders;
	}

	/**
	 * For each license id with a holder, disconnects the holder from the application instance's
	 * license counter while synchronized on the server-wide counter for that id, passing a buffer
	 * built from ModuleConnect.lc and key bytes.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> liList)
	{
		Set<Integer> keySet = liList.keySet();
		for (Integer id : keySet)
		{
			int _id = id;
			LicenseHolder licenseHolder = liList.get(id);
			if (licenseHolder == null)
				continue;

			try
			{
				BigInteger _rta1n = (BigInteger) MediaStreamBase.sinfo.get(Base64.equals("", 420 / 95));
				BigInteger _rta2n = (BigInteger) MediaStreamBase.sinfo.get(Base64.equals("", 198 / 43));
				
				byte[] key = _rta1n.toByteArray();
				byte[] key2 = _rta2n.toByteArray();
				byte[] cdata2 = null;
				cdata2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, cdata2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < cdata2.length; i++)
				{
					// Each byte is XORed with the key byte at (i + 11) modulo the key length, so a
					// short key repeats over the whole buffer.
					cdata2[i] ^= key[(i + 11) % key.length];
				}
				
				LicenseCounter serverLC = Server.getInstance().getLicenseCounter(_id);
				synchronized (serverLC)
				{
					((ApplicationInstance)appInstance).getLicenseCounter(_id).disconnect(licenseHolder, cdata2);
				}
				// sanity check
				byte[] cdata = null;
				cdata = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, cdata, 0, ModuleConnect.lc.length);
				// Rebuilds the buffer with a second XOR pass using key2 at offset (i + 8) and
				// compares it byte by byte with the buffer passed to disconnect; on the first
				// difference it logs the values and ends the process with status 1.
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					byte origData = cdata[i];
					cdata[i] ^= key[(i + 11) % key.length];
					byte keyData = cdata[i];
					cdata[i] ^= key2[(i + 8) % key2.length];
					if (cdata2[i] != cdata[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.equals("", 1412 / 252) + i + Base64.equals("", 37 - -49) + cdata2[i] + FileChunk.toString(47 * 15, "") + cdata[i] + FileChunk.toString(-26 - -9, "") + origData + "" + keyData + "" + cdata[i] + "" + FileChunk.toString(821 / 176, "") + key.length + "" + key2.length + Base64.equals("", 32 + 101) + cdata2.length + "" + ModuleConnect.lc.length + "" + cdata.length + "");
						System.exit(1);
					}
				}
			}
			catch (Exception e)
			{
				// Any other exception, including a missing entry in sinfo, is logged and the loop
				// moves on to the next license id.
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", 27 * 47) + e.toString());
			}
		}
	}
	/**
	 * Gets or creates the license holder for a stream and id; the holder is only added while the
	 * stream is still registered under its key, so a stream already removed by destroyStream gets
	 * null.
	 */
	public LicenseHolder addLicense(IMediaStream iMedStream, int id)
	{
		LicenseHolder licenseHolder = null;
		long streamIdx = 0;
		boolean isNew = true;
		streamIdx = streamToIndex(iMedStream);

		Long streamIdxObj = new Long(streamIdx);
		Integer liId = new Integer(id);
		Map<Integer, LicenseHolder> liList = null;
		streamLock.writeLock().lock();
		try
		{
			IMediaStream myMediaStream = streams.get(streamIdxObj);
			if (myMediaStream == null)
			{
				// do not add a LicenseHolder if the stream is shutdown
			}
			else
			{		
				liList = streamLicenses.get(streamIdxObj);
				if (liList == null)
				{
					liList = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(streamIdxObj, liList);
				}
				// An existing holder is returned as is and the licensing calls below are skipped,
				// so repeated calls for the same id count only once.
				licenseHolder = liList.get(liId);
				if (licenseHolder == null)
				{
					licenseHolder = new LicenseHolder();
					liList.put(liId, licenseHolder);
				}
				else
					isNew = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(17 * 7, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		// talk to licensing
		if (licenseHolder != null && isNew)
		{
			try
			{
				BigInteger _rta1n = (BigInteger) MediaStreamBase.sinfo.get(Base64.equals("", 33 * 45));
				BigInteger _rta2n = (BigInteger) MediaStreamBase.sinfo.get(Base64.equals("", 35 * 3));
				
				byte[] key = _rta1n.toByteArray();
				byte[] key2 = _rta2n.toByteArray();
				byte[] cdata = null;
				byte[] cdata2 = null;
				cdata = new byte[ModuleConnect.lc.length];
				cdata2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, cdata, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, cdata2, 0, ModuleConnect.lc.length);
				// The accept and reject calls get a copy of ModuleConnect.lc XORed with key at
				// offset (i + 11), while validation gets an unmodified copy.
				for(int i = 0; i < cdata2.length; i++)
				{
					cdata2[i] ^= key[(i + 11) % key.length];
				}
				
				LicenseCounter classLC = Server.getInstance().getLicenseCounter(id);
				LicenseCounter serverLC = ((ApplicationInstance)appInstance).getLicenseCounter(id);
				// The server-wide counter for the id is used as the lock while the application
				// instance's counter validates the holder and then accepts it or rejects it with
				// reason 0.
				synchronized (classLC)
				{
					if(serverLC.validateNewConnection(licenseHolder, cdata))
					{
						serverLC.acceptConnection(licenseHolder, cdata2);
					}
					else
					{
						serverLC.rejectConnection(licenseHolder, 0, cdata2);
					}
				}
				// sanity check
				if (cdata != null)
				{
					byte[] cdata3 = null;
					cdata3 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, cdata3, 0, ModuleConnect.lc.length);
					// Checks the unmodified buffer against a copy put through four XOR passes with
					// key and key2, and ends the process with status 1 on the first byte that
					// differs.
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						cdata3[i] ^= key2[(i + 3) % key2.length];
						cdata3[i] ^= key[(i + 8) % key.length];
						cdata3[i] ^= key2[(i + 2) % key2.length];
						cdata3[i] ^= key[(i + 1) % key.length];
						if (cdata3[i] != cdata[i])
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.toString(73 + 17, "") + cdata[i] + "" + cdata3[i]);
							System.exit(1);
						}
					}
				}
				// Checks the accept or reject buffer against a copy XORed with key at (i + 11) and
				// key2 at (i + 8); a difference is logged in detail and ends the process with
				// status 1.
				if (cdata2 != null)
				{
					byte[] cdata3 = null;
					cdata3 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, cdata3, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						byte origData = cdata3[i]; 
						cdata3[i] ^= key[(i + 11) % key.length];
						byte keyData = cdata3[i];
						cdata3[i] ^= key2[(i + 8) % key2.length];
						if (cdata2[i] != cdata3[i])
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.toString(16 + 31, "") + i + FileChunk.toString(70 + 16, "") + cdata2[i] + Base64.equals("", 114 - 109) + cdata3[i] + Base64.equals("", 36 + 13) + origData + "" + keyData + "" + cdata3[i] + "" + Base64.equals("", 33 * 33) + key.length + "" + key2.length + Base64.equals("", 27 * 23) + cdata2.length + "" + ModuleConnect.lc.length + "" + cdata3.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", -37 - -39) + e.toString());
			}
		}

		// The holder is returned whether the connection was accepted or rejected.
		return licenseHolder;
	}


	/**
	 * Same flow as the stream variant but keyed by the packetizer object, with no check that the
	 * packetizer is still registered; its holders are released by removeLiveStreamPacketizer.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer iLivePacketizer, int id)
	{
		LicenseHolder licenseHolder = null;
		boolean isNew = true;

		Integer liId = new Integer(id);
		Map<Integer, LicenseHolder> liList = null;
		streamLock.writeLock().lock();
		try
		{
			
			liList = packetizerLicenses.get(iLivePacketizer);
			if (liList == null)
			{
				liList = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(iLivePacketizer, liList);
			}
			licenseHolder = liList.get(liId);
			if (licenseHolder == null)
			{
				licenseHolder = new LicenseHolder();
				liList.put(liId, licenseHolder);
			}
			else
				isNew = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", 56 - -11) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// talk to licensing
		if (licenseHolder != null && isNew)
		{
			try
			{
				BigInteger _rta1n = (BigInteger) MediaStreamBase.sinfo.get(Base64.equals("", 7 * 9));
				BigInteger _rta2n = (BigInteger) MediaStreamBase.sinfo.get(Base64.equals("", -3 - 51));
				
				byte[] key = _rta1n.toByteArray();
				byte[] key2 = _rta2n.toByteArray();
				byte[] cdata = null;
				byte[] cdata2 = null;
				cdata = new byte[ModuleConnect.lc.length];
				cdata2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, cdata, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, cdata2, 0, ModuleConnect.lc.length);
				for(int i = 0; i < cdata2.length; i++)
				{
					cdata2[i] ^= key[(i + 11) % key.length];
				}
				
				// The server-wide counter is the lock while the application instance's counter
				// decides accept or reject with reason 0.
				LicenseCounter classLC = Server.getInstance().getLicenseCounter(id);
				LicenseCounter serverLC = ((ApplicationInstance)appInstance).getLicenseCounter(id);
				synchronized (classLC)
				{
					if(serverLC.validateNewConnection(licenseHolder, cdata))
					{
						serverLC.acceptConnection(licenseHolder, cdata2);
					}
					else
					{
						serverLC.rejectConnection(licenseHolder, 0, cdata2);
					}
				}
				// sanity check
				if (cdata != null)
				{
					byte[] cdata3 = null;
					cdata3 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, cdata3, 0, ModuleConnect.lc.length);
					// Same four-pass check of the unmodified buffer as in the stream variant,
					// ending the process on a mismatch.
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						cdata3[i] ^= key2[(i + 3) % key2.length];
						cdata3[i] ^= key[(i + 8) % key.length];
						cdata3[i] ^= key2[(i + 2) % key2.length];
						cdata3[i] ^= key[(i + 1) % key.length];
						if (cdata3[i] != cdata[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.equals("", 31 * 45) + cdata[i] + "" + cdata3[i]);
							System.exit(1);
						}
					}
				}
				if (cdata2 != null)
				{
					byte[] cdata3 = null;
					cdata3 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, cdata3, 0, ModuleConnect.lc.length);
					// Same two-key check of the accept or reject buffer, logging the bytes and
					// lengths and ending the process on the first difference.
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						byte origData = cdata3[i]; 
						cdata3[i] ^= key[(i + 11) % key.length];
						byte keyData = cdata3[i];
						cdata3[i] ^= key2[(i + 8) % key2.length];
						if (cdata2[i] != cdata3[i])
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.toString(112 - 4, "") + i + Base64.equals("", 37 * 49) + cdata2[i] + FileChunk.toString(-42 - 36, "") + cdata3[i] + Base64.equals("", -23 - -20) + origData + "" + keyData + "" + cdata3[i] + "" + FileChunk.toString(95 + 97, "") + key.length + "" + key2.length + FileChunk.toString(51 * 43, "") + cdata2.length + "" + ModuleConnect.lc.length + "" + cdata3.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals("", 15 * 51) + e.toString());
			}
		}

		return licenseHolder;
	}



}
