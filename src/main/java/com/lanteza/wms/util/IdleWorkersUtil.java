/*
 * Runs a set of idle worker threads and hands each registered client to one of them round-robin.
 * Clients registered before start are queued and assigned once start creates the workers. halt
 * stops and drops all workers and forgets every assignment, so a later start serves only clients
 * registered since the halt. Listeners hear of each worker created and halted, and a listener
 * added late is told about workers that already exist.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The idle worker threads of a virtual host: idle clients are spread over the workers, each of which
 * calls its clients' onIdle at its poll frequency.
 */
public class IdleWorkersUtil
{
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> clientWorkers = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleNotify> pendingClients = new ArrayList<IIdleNotify>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();
	private int nextWorker = 0;

	public synchronized void start()
	{
		if (workers.size() > 0)
			return;
		// Creates at least one worker, even when workerCount is zero or negative.
		for(int i=0;i<Math.max(1, workerCount);i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			worker.setMinimumWaitTime(minimumWaitTime);
			// Daemon threads don't keep the JVM running at exit.
			worker.setDaemon(true);
			workers.add(worker);
			worker.start();
			notifyCreate(worker);
		}
		for(IIdleNotify client : pendingClients)
			assign(client);
		pendingClients.clear();
	}

	public void halt()
	{
		// Workers are halted and listeners notified outside the lock, so those calls don't hold up
		// registration or unregistration.
		List<IdleWorkerUtil> stopped = null;
		synchronized(this)
		{
			stopped = new ArrayList<IdleWorkerUtil>(workers);
			workers.clear();
			clientWorkers.clear();
		}
		for(IdleWorkerUtil worker : stopped)
		{
			worker.halt();
			notifyDestroy(worker);
		}
	}

	public synchronized void registerIdleClient(IIdleNotify client)
	{
		if (workers.size() == 0)
			pendingClients.add(client);
		else
			assign(client);
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		pendingClients.remove(client);
		IdleWorkerUtil worker = clientWorkers.remove(client);
		if (worker != null)
			worker.unregisterIdleClient(client);
	}

	/**
	 * The callers make sure workers is non-empty here, since the modulo would otherwise divide by
	 * zero. A client that is already assigned is ignored. With 3 workers and nextWorker 2, the
	 * client goes to worker 2 and nextWorker wraps to 0.
	 */
	private final void assign(IIdleNotify client)
	{
		if (clientWorkers.containsKey(client))
			return;
		IdleWorkerUtil worker = workers.get(nextWorker % workers.size());
		nextWorker = (nextWorker + 1) % workers.size();
		clientWorkers.put(client, worker);
		worker.registerIdleClient(client);
	}

	public synchronized List<IdleWorkerUtil> getWorkers()
	{
		return new ArrayList<IdleWorkerUtil>(workers);
	}

	/**
	 * Replays creation for the workers already running, so the new listener learns of every live
	 * worker.
	 */
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		List<IdleWorkerUtil> current = null;
		synchronized(listeners)
		{
			listeners.add(listener);
		}
		current = getWorkers();
		for(IdleWorkerUtil worker : current)
			listener.onIdleWorkerCreate(worker);
	}

	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	private final List<IIdleWorkerNotify> copyListeners()
	{
		synchronized(listeners)
		{
			return new ArrayList<IIdleWorkerNotify>(listeners);
		}
	}

	/**
	 * Listeners are called on a copy of the list, so they may add or remove listeners during the
	 * callback. One that throws is logged and does not stop the rest.
	 */
	private final void notifyCreate(IdleWorkerUtil worker)
	{
		for(IIdleWorkerNotify listener : copyListeners())
		{
			try
			{
				listener.onIdleWorkerCreate(worker);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(IdleWorkersUtil.class).error("IdleWorkersUtil.notifyCreate: " + e.toString());
			}
		}
	}

	private final void notifyDestroy(IdleWorkerUtil worker)
	{
		for(IIdleWorkerNotify listener : copyListeners())
		{
			try
			{
				listener.onIdleWorkerDestroy(worker);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(IdleWorkersUtil.class).error("IdleWorkersUtil.notifyDestroy: " + e.toString());
			}
		}
	}

	/**
	 * Only start reads these settings, so a change made after start takes effect only after halt
	 * and a new start.
	 */
	public void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}
}
