/*
 * Checks that FutureUtil.waitAll waits for every future even after one has already failed, and
 * then fails with an AggregateException holding all the failures.
 */
package com.galroto.codesearch.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

public class FutureUtilTest {

    @Test
    public void waitAllWaitsForEveryFutureBeforeFailingWithAllFailures() throws Exception {
        NotifyableFuture<Void> failed = new NotifyableFuture<>();
        failed.fail(new IOException("first"));
        NotifyableFuture<Void> later = new NotifyableFuture<>();
        ListenableFuture<Void> all = FutureUtil.waitAll(List.of(failed, later));
        // The result is not done although one future already failed, because waitAll does not fail
        // at the first failure.
        assertFalse(all.isDone());

        Thread completer = new Thread(() -> {
            try {
                // The pause makes the main thread block in get before the second failure arrives.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // fail at once
            }
            later.fail(new IOException("second"));
        });
        completer.start();
        ExecutionException e = assertThrows(ExecutionException.class, all::get);
        // Both failures are gathered, and the aggregate's message includes the later one.
        assertEquals(2, ((AggregateException) e.getCause()).getExceptions().size());
        assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("second"));
        assertTrue(later.isDone());
        assertTrue(all.isDone());
    }
}
