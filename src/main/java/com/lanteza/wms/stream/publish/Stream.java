package com.lanteza.wms.stream.publish;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * A server-side stream: publishes a playlist of files and live streams, one after the other, into
 * one published stream name. A worker thread hands each item's due media to the Publisher every
 * few milliseconds; timecodes go on from one item to the next. With repeat the playlist starts over.
 */
public class Stream implements Runnable
{
	/**
	 * Milliseconds the worker sleeps between passes, outside the lock, so play and close can get
	 * in between.
	 */
	public static final int PLAYINTERVAL = 50;
	/**
	 * A start value that plays a live stream instead of a file.
	 */
	public static final int LIVEONLY = -1;

	static class PlayItem
	{
		String name;
		int start;
		int len;

		PlayItem(String name, int start, int len)
		{
			this.name = name;
			this.start = start;
			this.len = len;
		}
	}

	private Publisher publisher = null;
	private String name = null;
	private boolean repeat = false;
	private List<PlayItem> playlist = new ArrayList<PlayItem>();
	private int currentIndex = -1;
	private IPublishingProvider currentProvider = null;
	private Thread worker = null;
	private volatile boolean running = false;
	private Object lock = new Object();

	private Stream(IApplicationInstance appInstance, String name)
	{
		this.name = name;
		this.publisher = Publisher.createInstance(appInstance);
	}

	public static Stream createInstance(IApplicationInstance appInstance, String name)
	{
		return new Stream(appInstance, name);
	}

	/**
	 * appName may name the instance after a slash ("app/instance"); without one the application's
	 * first loaded instance is used.
	 */
	public static Stream createInstance(IVHost vhost, String appName, String name)
	{
		String instanceName = null;
		// Only the first slash splits: "app/inst" names application "app" and instance "inst".
		int pos = appName.indexOf('/');
		if (pos >= 0)
		{
			instanceName = appName.substring(pos + 1);
			appName = appName.substring(0, pos);
		}
		IApplication application = vhost.getApplication(appName);
		if (application == null)
			throw new IllegalArgumentException("Stream.createInstance: no application " + appName);
		if (instanceName == null)
		{
			List<String> names = application.getAppInstanceNames();
			// With no loaded instance, the empty name is looked up, and a missing instance throws
			// below.
			instanceName = names.isEmpty() ? "" : names.get(0);
		}
		IApplicationInstance appInstance = application.getAppInstance(instanceName);
		if (appInstance == null)
			throw new IllegalArgumentException("Stream.createInstance: no instance " + instanceName + " of " + appName);
		return new Stream(appInstance, name);
	}

	public String getName()
	{
		return name;
	}

	public Publisher getPublisher()
	{
		return publisher;
	}

	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	/**
	 * Adds an item: start -1 plays the live stream of that name, -2 or more a file from start
	 * seconds (-2 from its beginning); len is the seconds to play, -1 all of it. reset empties the
	 * playlist first and starts publishing with this item.
	 */
	public void play(String itemName, int start, int len, boolean reset)
	{
		synchronized(lock)
		{
			// currentIndex -1 with no provider makes the worker's next pass start at the first
			// item.
			if (reset)
			{
				closeProvider();
				playlist.clear();
				currentIndex = -1;
			}
			playlist.add(new PlayItem(itemName, start, len));
			// A worker is started only when none runs, including after one ended on its own. In
			// that case currentIndex was left on the last item, so the item just added plays next.
			if (worker == null)
			{
				publisher.publish(name);
				running = true;
				worker = new Thread(this, "Stream-" + name);
				worker.setDaemon(true);
				worker.start();
			}
		}
	}

	private void closeProvider()
	{
		if (currentProvider != null)
			currentProvider.close();
		currentProvider = null;
	}

	/**
	 * Moves to the next item (or back to the first with repeat); false when the playlist is done.
	 */
	private boolean nextItem()
	{
		closeProvider();
		if (playlist.isEmpty())
			return false;
		currentIndex++;
		if (currentIndex >= playlist.size())
		{
			if (!repeat)
				return false;
			currentIndex = 0;
		}
		PlayItem item = playlist.get(currentIndex);
		// Timecodes go on across items: the first item starts at 0; after a last timecode of
		// 29999, the next starts at 30000.
		long timeOffset = publisher.getLastTimecode() < 0 ? 0 : publisher.getLastTimecode() + 1;
		if (item.start == LIVEONLY)
			currentProvider = new PublishingProviderLive(publisher, timeOffset, item.name);
		else
		{
			currentProvider = new PublishingProviderMediaReader(publisher, timeOffset, item.name);
			// Seconds to milliseconds in long arithmetic; start 0 or -2 plays from the file's
			// beginning without a seek.
			if (item.start > 0)
				currentProvider.seek(item.start * 1000L);
		}
		// len 0 sets a duration of 0.
		if (item.len >= 0)
			currentProvider.setDuration(item.len * 1000L);
		currentProvider.setRealTimeStartTime(System.currentTimeMillis());
		return true;
	}

	public void run()
	{
		int emptyItems = 0;
		boolean itemPlayed = false;
		while (running)
		{
			synchronized(lock)
			{
				// A pass with no provider (start, or right after a reset) goes straight to
				// nextItem without counting an empty item.
				boolean more = currentProvider != null && currentProvider.play(publisher);
				if (more)
					itemPlayed = true;
				else
				{
					// an item that ends before playing anything (missing file) is empty; a playlist of only those stops
					if (currentProvider != null)
						emptyItems = itemPlayed ? 0 : emptyItems + 1;
					itemPlayed = false;
					// emptyItems reaching the playlist size means a whole cycle played nothing,
					// which stops even with repeat. An empty playlist stops at once.
					if (emptyItems >= playlist.size() || !nextItem())
					{
						running = false;
						// Only a worker that close has not already detached clears the field and
						// parks the index.
						if (worker == Thread.currentThread())
						{
							worker = null;
							currentIndex = playlist.size() - 1;
						}
						break;
					}
				}
			}
			try
			{
				Thread.sleep(PLAYINTERVAL);
			}
			catch (InterruptedException e)
			{
				// close interrupts the sleep to end the worker promptly.
				break;
			}
		}
		WMSLoggerFactory.getLogger(Stream.class).debug("Stream.run: done " + name);
	}

	/**
	 * Stops publishing without waiting for the worker.
	 */
	public void close()
	{
		Thread localWorker;
		synchronized(lock)
		{
			running = false;
			localWorker = worker;
			worker = null;
			closeProvider();
		}
		if (localWorker != null)
			localWorker.interrupt();
		publisher.close();
	}

	/**
	 * Stops publishing and waits for the worker to end.
	 */
	public void closeAndWait()
	{
		// Read before close clears the field.
		Thread localWorker = worker;
		close();
		// The worker cannot wait on itself. Others wait up to 5 seconds and keep their interrupt
		// flag.
		if (localWorker != null && localWorker != Thread.currentThread())
		{
			try
			{
				localWorker.join(5000);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}
}
