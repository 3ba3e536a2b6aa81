/*
 * Counters are AtomicIntegers, updated from apply's completion callback and partly cleared by a
 * daemon Timer. IndexManager wraps each remote index in this class and hands it out both as an
 * Index and as IndexStatistics, and Indexer polls those statistics while an adapter runs. The
 * methods outside the statistics set pass straight through to the wrapped index.
 */
package com.galroto.codesearch.integration;

import com.galroto.codesearch.integration.resources.RepositoryEntity;
import com.galroto.codesearch.util.ListenableFuture;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wraps an Index, delegating every call to it, and counts the change sets applied through it:
 * pending until their future completes, then applied or failed.
 */
public class StatisticsTrackingIndex implements Index, IndexStatistics {

	public final static int DEFAULT_IDLE_INTERVAL = 60000;
	private final Index index;
	private final AtomicInteger recentChangesCompleted = new AtomicInteger(0);
	private final AtomicInteger recentChangesFailed = new AtomicInteger(0);
	private final AtomicInteger totalChangesCompleted = new AtomicInteger(0);
	private final AtomicInteger totalChangesFailed = new AtomicInteger(0);
	private final AtomicInteger totalChangesPending = new AtomicInteger(0);
	/**
	 * Daemon timer, so it does not keep the JVM running; delete and close cancel it.
	 */
	private final Timer resetRecentCountersTimer;
	private int idleInterval = DEFAULT_IDLE_INTERVAL;
	/**
	 * Wall-clock time of the last apply call; it stays 0 until the first one, which
	 * hasRecentlyBeenIdle treats as long past.
	 */
	private long lastChangeEnqueTime = 0;

	public StatisticsTrackingIndex(Index index) {
		this.index = index;

		// setup recent statistics timer
		resetRecentCountersTimer = new Timer(true);
		// The first check runs one idle interval after construction, then every interval. Because
		// idleInterval is read only here, later setIdleInterval calls do not change this period.
		// Recent counters are cleared only while idle, so a burst of work stays visible until
		// activity stops for a full interval.
		resetRecentCountersTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (StatisticsTrackingIndex.this.hasRecentlyBeenIdle()) {
					StatisticsTrackingIndex.this.recentChangesCompleted.set(0);
					StatisticsTrackingIndex.this.recentChangesFailed.set(0);
				}
			}

		}, idleInterval, idleInterval);

	}

	/**
	 * Returns the interval in milliseconds after which the index is considered
	 * idle when no changes are pending.
	 * 
	 * @return the idle interval
	 */
	public int getIdleInterval() {
		return idleInterval;
	}

	/**
	 * Sets the interval in milliseconds after which the index is considered
	 * idle by {@link #hasRecentlyBeenIdle()} when no changes are pending.
	 * 
	 * @param idleInterval
	 *            the idle interval
	 */
	public void setIdleInterval(int idleInterval) {
		this.idleInterval = idleInterval;
	}

	@Override
	public boolean hasRecentlyBeenIdle() {
		// Idle means nothing pending and no apply for more than idleInterval ms. With 60000 ms, a
		// last enqueue at t=1000 and now at t=62000, 1000 < 2000 gives true; at t=61000 it gives
		// false.
		return totalChangesPending.get() == 0
				&& lastChangeEnqueTime < System.currentTimeMillis()
						- idleInterval;
	}

	@Override
	public int getRecentChangesApplied() {
		return recentChangesCompleted.get();
	}

	@Override
	public int getRecentChangesFailed() {
		return recentChangesFailed.get();
	}

	@Override
	public int getTotalChangesPending() {
		return totalChangesPending.get();
	}

	@Override
	public int getTotalChangesApplied() {
		return totalChangesCompleted.get();
	}

	@Override
	public int getTotalChangesFailed() {
		return totalChangesFailed.get();
	}

	@Override
	public ArrayList<RepositoryEntity> getSearchableRepositories() throws IndexingException {
		return index.getSearchableRepositories();
	}

	@Override
	public void setProjectId(String projectId) {
		index.setProjectId(projectId);
	}

	@Override
	public void setRepositoryId(String repositoryId) {
		index.setRepositoryId(repositoryId);
	}

	@Override
	public String getLastCommitId() {
		return index.getLastCommitId();
	}
	
	@Override
	public void setLastCommitId(String commitId) {
		index.setLastCommitId(commitId);
	}

	@Override
	public ListenableFuture<Void> apply(ChangeSet changeSet, String baseCommitId,
			String commitId) {
		// Time and pending count are recorded before delegating, so the callback's decrement
		// always comes after this increment, even if the change set completes at once.
		lastChangeEnqueTime = System.currentTimeMillis();
		totalChangesPending.incrementAndGet();
		ListenableFuture<Void> result = index.apply(changeSet, baseCommitId, commitId);
		// The callback learns the outcome by calling get. A normal return counts as applied, and
		// an ExecutionException or an interrupt counts as failed. In both cases pending drops by
		// one.
		result.continueWith(future -> {
			try {
				future.get();
				recentChangesCompleted.incrementAndGet();
				totalChangesCompleted.incrementAndGet();
			} catch (InterruptedException | ExecutionException e) {
				recentChangesFailed.incrementAndGet();
				totalChangesFailed.incrementAndGet();
			}
			totalChangesPending.decrementAndGet();
			return null;
		});
		return result;
	}

	@Override
	public boolean delete() throws IndexingException {
		// Cancelling first stops the timer even if the delegate's delete throws.
		resetRecentCountersTimer.cancel();
		return index.delete();
	}

	@Override
	public void close() throws Exception {
		// Same order as delete: the timer stops before the wrapped index is closed.
		resetRecentCountersTimer.cancel();
		index.close();
	}

	@Override
	public String getName() {
		return index.getName();
	}

	@Override
	public boolean hasErrors() {
		return index.hasErrors();
	}

	@Override
	public void setErrors(boolean errors) {
		index.setErrors(errors);
	}

}
