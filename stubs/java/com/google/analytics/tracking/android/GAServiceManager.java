/*
 * Stand-in for the Google Analytics v3 SDK's com.google.analytics.tracking.android.GAServiceManager:
 * dispatches the hits the trackers keep, by hand (dispatch) or every dispatch period. Having no
 * network service, a dispatch hands each hit to the log and empties the trackers.
 */
package com.google.analytics.tracking.android;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GAServiceManager {
	private static final Log log = LogFactory.getLog(GAServiceManager.class);
	private static final GAServiceManager instance = new GAServiceManager();

	private final List<Tracker> trackers = new CopyOnWriteArrayList<Tracker>();
	private ScheduledExecutorService scheduler;
	/**
	 * Until setDispatchPeriod is given a positive period, this stub never dispatches on a
	 * schedule, while the v3 SDK dispatches every 30 minutes by default.
	 */
	private ScheduledFuture<?> periodicDispatch;

	public static GAServiceManager getInstance() {
		return instance;
	}

	void addTracker(final Tracker tracker) {
		trackers.add(tracker);
	}

	/**
	 * Dispatches every given number of seconds; zero or less leaves dispatching to dispatch().
	 */
	public synchronized void setDispatchPeriod(final int dispatchPeriodInSeconds) {
		if (periodicDispatch != null) {
			periodicDispatch.cancel(false);
			periodicDispatch = null;
		}

		if (dispatchPeriodInSeconds > 0) {
			if (scheduler == null) {
				scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
					@Override
					public Thread newThread(final Runnable runnable) {
						final Thread thread = new Thread(runnable, "GAServiceManager");
						thread.setDaemon(true);
						return thread;
					}
				});
			}

			periodicDispatch = scheduler.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					dispatch();
				}
			}, dispatchPeriodInSeconds, dispatchPeriodInSeconds, TimeUnit.SECONDS);
		}

		log.info(String.format("Dispatch period set to: %s seconds", dispatchPeriodInSeconds));
	}

	/**
	 * Hands every kept hit on and empties the trackers.
	 */
	public void dispatch() {
		int count = 0;

		for (final Tracker tracker : trackers) {
			for (final Map<String, String> hit : tracker.takeHits()) {
				log.info(String.format("Dispatching hit for %s: %s", tracker.getTrackingId(), hit));
				count++;
			}
		}

		log.info(String.format("Dispatched %s hits", count));
	}
}
