/*
 * Checks StatisticsTrackingIndex's counters by wrapping an Index proxy whose calls hand out
 * prepared futures, then completing one future and failing the other.
 */
package com.galroto.codesearch.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galroto.codesearch.util.NotifyableFuture;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import org.junit.Test;

public class StatisticsTrackingIndexTest {

    @Test
    public void countsChangeSetsPendingUntilTheirFutureCompletesThenAppliedOrFailed() throws Exception {
        NotifyableFuture<Void> applied = new NotifyableFuture<>();
        NotifyableFuture<Void> failed = new NotifyableFuture<>();
        Queue<NotifyableFuture<Void>> futures = new ArrayDeque<>(List.of(applied, failed));
        // Every method call on the proxy polls the next future, so the two apply calls get applied
        // and failed, in that order.
        Index index = (Index) Proxy.newProxyInstance(Index.class.getClassLoader(), new Class<?>[] {Index.class},
                (proxy, method, args) -> futures.poll());
        StatisticsTrackingIndex stats = new StatisticsTrackingIndex(index);
        assertTrue(stats.hasRecentlyBeenIdle());

        assertSame(applied, stats.apply(new SimpleChangeSet(), null, null));
        // apply returns the wrapped index's future itself. Both futures stay pending until
        // completed.
        assertSame(failed, stats.apply(new SimpleChangeSet(), null, "c1"));
        assertEquals(2, stats.getTotalChangesPending());
        assertFalse(stats.hasRecentlyBeenIdle());

        applied.complete(null);
        failed.fail(new IOException("refused"));
        // Completing or failing a future moves its change set out of pending and into the applied
        // or failed counts.
        assertEquals(0, stats.getTotalChangesPending());
        assertEquals(1, stats.getRecentChangesApplied());
        assertEquals(1, stats.getTotalChangesApplied());
        assertEquals(1, stats.getRecentChangesFailed());
        assertEquals(1, stats.getTotalChangesFailed());
        // nothing pending, but a change set was enqueued within the idle interval
        assertFalse(stats.hasRecentlyBeenIdle());
        // A negative idle interval puts any recent enqueue outside the interval, so with nothing
        // pending the index counts as idle.
        stats.setIdleInterval(-1);
        assertTrue(stats.hasRecentlyBeenIdle());
        stats.close();
    }
}
