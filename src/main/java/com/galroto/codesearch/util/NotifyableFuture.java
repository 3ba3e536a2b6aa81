/*
 * Future finished by hand: a producer calls complete or fail, which wakes threads blocked in get
 * through a private monitor. After completion, a registered continuation runs on the thread that
 * completed the future. cancel always returns false and never changes state.
 */
package com.galroto.codesearch.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class NotifyableFuture<V> implements ListenableFuture<V> {
    /**
     * Monitor that guards done, result and failure, and wakes waiting get calls.
     */
    private final Object completionEvent = new Object();
    /**
     * Volatile so that isDone can read it without taking the monitor.
     */
    private volatile boolean done = false;
    private V result;
    private Throwable failure;
    private Runnable continuation;

    public void complete(V result) {
        synchronized (completionEvent) {
            this.done = true;
            this.result = result;
            completionEvent.notifyAll();
        }
        // Runs after the monitor is released, on the completing thread. Because done is already
        // set, a get call inside the continuation returns at once.
        if (continuation != null) {
            continuation.run();
        }
    }

    public void fail(Throwable failure) {
        synchronized (completionEvent) {
            this.done = true;
            this.failure = failure;
            completionEvent.notifyAll();
        }
        if (continuation != null) {
            continuation.run();
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        V result;
        Throwable failure;
        synchronized (completionEvent) {
            // Loops on done to cope with spurious wakeups from wait.
            while (!done) {
                completionEvent.wait();
            }
            result = this.result;
            failure = this.failure;
        }

        // A stored failure is rethrown wrapped in ExecutionException. Otherwise the result is
        // returned, which is null if complete was given null.
        if (failure != null) {
            throw new ExecutionException(failure);
        }
        return result;
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException {
        // Delegates to get(), so the wait is not bounded by the timeout.
        return get();
    }

    @Override
    public <R> ListenableFuture<R> continueWith(
            Function<Future<V>, R> continuationFunc) {
        // Checking done and storing the continuation under the same monitor that complete and fail
        // take means a completion either sees the stored continuation or happened first. In the
        // second case the function runs right here.
        synchronized (completionEvent) {
            Future<V> that = this;
            if (done) {
                // Already finished: runs the function now on the caller's thread and returns a
                // future that is already completed or failed.
                return FutureUtil.wrap(new Callable<R>() {
                    @Override
                    public R call() throws Exception {
                        return continuationFunc.apply(that);
                    }
                });
            }
            
            final NotifyableFuture<R> result = new NotifyableFuture<R>();
            this.continuation = new Runnable() {
                @Override
                public void run() {
                    try {
                        result.complete(continuationFunc.apply(that));
                    } catch (Exception e) {
                        result.fail(e);
                    }
                }
            };
            return result;
        }
    }
}
