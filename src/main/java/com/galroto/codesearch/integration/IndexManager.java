package com.galroto.codesearch.integration;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;

/**
 * Hands out one shared Index per name; the maps are only written under indexLock.
 */
public class IndexManager implements AutoCloseable {

	private final URI apiUri;
	private final IndexManagerLock indexLock = new IndexManagerLock();
	private final HashMap<String, Index> openIndexes = new HashMap<String, Index>();
	private final HashMap<String, IndexStatistics> openIndexStatistics = new HashMap<String, IndexStatistics>();
	private boolean closed = false;

	public IndexManager(URI apiUri) {
		this.apiUri = apiUri;
	}

	/**
	 * Returns the indexes opened through {@link #openIndex(String, Adapter)}.
	 * 
	 * @return a collection of currently open indexes
	 */
	public Collection<Index> getOpenIndexes() {
		if (closed) {
			throw new IllegalStateException();
		}

		// This is a live view of the map, not a snapshot.
		return openIndexes.values();
	}

	public Index openIndex(String name, Adapter adapter) throws IndexingException {
		if (closed) {
			throw new IllegalStateException();
		}

		Index index;
		/*
		 * We use this object as the lock for opening indexes, so that the
		 * same index isn't opened simultaneously by another thread.
		 */
		synchronized (indexLock) {
			// does this index already exist?
			Index current = openIndexes.get(name);
			// Only the first caller for a name creates the index; later callers get the same
			// instance.
			if (current == null) {
				// create new index
				TeamForgeApiIndex remoteIndex = new TeamForgeApiIndex(name, adapter, apiUri);
				current = new StatisticsTrackingIndex(remoteIndex);
				// The remote index gets a back reference to its statistics wrapper.
				remoteIndex.setParentIndex(current);
				// The cast holds because current was just created as a StatisticsTrackingIndex.
				openIndexStatistics.put(name, (StatisticsTrackingIndex) current);
				openIndexes.put(name, current);
			}
			index = current;
		}
		return index;
	}

	public Collection<IndexStatistics> getOpenIndexStatistics() {
		// Unlike getOpenIndexes, this still answers after close and is read without the lock.
		return openIndexStatistics.values();
	}

	public void close() throws Exception {
		// Set first so later opens fail; the close loop itself takes no lock.
		this.closed = true;
		for (Index index : openIndexes.values()) {
			index.close();
		}
	}

	private static class IndexManagerLock {
	}

}
