/*
 * Helpers that build and combine futures in the ListenableFuture style. wrap, wrapValue and
 * wrapFailure return NotifyableFuture instances that are already finished. map adapts a Future by
 * applying a function whenever get is called. waitAll joins several futures into one: its get
 * gathers every failure into an AggregateException, and its continuation fires once, after the
 * last member completes, counted with an atomic counter.
 */
package com.galroto.codesearch.util;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class FutureUtil {
    private FutureUtil() {}

    /**
     * Runs the callable at once on the calling thread and turns its value or thrown exception into
     * an already completed or failed future; nothing runs asynchronously here.
     */
    public static <V> ListenableFuture<V> wrap(Callable<V> callable) {
        try {
            return wrapValue(callable.call());
        } catch (Exception x) {
            return wrapFailure(x);
        }
    }
    
    /**
     * The future is finished before it is returned, so any later continueWith runs its function
     * immediately.
     */
    public static <V> ListenableFuture<V> wrapValue(V value) {
        NotifyableFuture<V> result = new NotifyableFuture<>();
        result.complete(value);
        return result;
    }

    public static <V> ListenableFuture<V> wrapFailure(Throwable failure) {
        NotifyableFuture<V> result = new NotifyableFuture<>();
        result.fail(failure);
        return result;
    }

    /**
     * The function receives the source future itself, not its value, so it decides how to call get
     * and handle failures. The function runs again on every get of the returned future.
     */
    public static<V1, V2> Future<V2> map(Future<V1> future, Function<Future<V1>, V2> func) {
        return new MapFuture<V1, V2>(future, func); 
    }

    /**
     * cancel, isCancelled and isDone delegate to the source, while get applies the function at
     * read time.
     */
    private static class MapFuture<V1, V2> implements Future<V2> {
        private final Future<V1> future;
        private final Function<Future<V1>, V2> func;

        public MapFuture(Future<V1> future, Function<Future<V1>, V2> func) {
            this.future = future;
            this.func = func;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return future.cancel(mayInterruptIfRunning);
        }

        @Override
        public V2 get() throws InterruptedException, ExecutionException {
            return func.apply(future);
        }

        @Override
        public V2 get(long timeout, TimeUnit unit) throws InterruptedException,
                ExecutionException, TimeoutException {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isCancelled() {
            return future.isCancelled();
        }

        @Override
        public boolean isDone() {
            return future.isDone();
        }
    }

    /**
     * The returned future keeps the given collection without copying it and reads that collection
     * on every query.
     */
    public static ListenableFuture<Void> waitAll(Collection<ListenableFuture<Void>> futures) {
        return new WaitAllFuture<Void>(futures);
    }

    private static class WaitAllFuture<T> implements ListenableFuture<Void> {
        private final Collection<ListenableFuture<T>> futures;

        public WaitAllFuture(Collection<ListenableFuture<T>> futures) {
            this.futures = futures;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Every member is asked to cancel, because reduce pulls each element through the map.
            // Returns true only if all members reported success, and false for an empty
            // collection.
            return futures
                    .stream()
                    .map(f -> f.cancel(mayInterruptIfRunning))
                    .reduce((a, b) -> a && b)
                .orElse(false);
        }

        @Override
        public Void get() throws InterruptedException, ExecutionException {
            // Waits on each member in iteration order and keeps going after failures, so one
            // failing member does not hide the others. For example, two failures out of three give
            // one ExecutionException whose cause lists both.
            Collection<Exception> exceptions = new LinkedList<>();
            futures.forEach(f -> {
                try {
                    f.get();
                } catch (Exception e) {
                    exceptions.add(e);
                }
            });
            if (exceptions.size() > 0) {
                throw new ExecutionException(new AggregateException(exceptions));
            }
            return null;
        }

        @Override
        public Void get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException,
                TimeoutException {
            Collection<Exception> exceptions = new LinkedList<>();
            futures.forEach(f -> {
                try {
                    // Applies the timeout to each member separately, so the total wait can reach
                    // the timeout multiplied by the number of members.
                    f.get(timeout, unit);
                } catch (Exception e) {
                    exceptions.add(e);
                }
            });
            if (exceptions.size() > 0) {
                throw new ExecutionException(new AggregateException(exceptions));
            }
            return null;
        }

        @Override
        public boolean isCancelled() {
            // True if any member is cancelled; false when the collection is empty.
            return futures
                    .stream()
                    .map(f -> f.isCancelled())
                    .reduce((a, b) -> a || b)
                .orElse(false);
        }

        @Override
        public boolean isDone() {
            // An empty group counts as done, matching the immediate continuation in continueWith.
            if (futures.isEmpty()) {
                return true;
            }
            return futures
                    .stream()
                    .map(f -> f.isDone())
                    .reduce((a, b) -> a && b)
                .orElse(false);
        }

        @Override
        public <R> ListenableFuture<R> continueWith(Function<Future<Void>, R> func) {
            NotifyableFuture<R> result = new NotifyableFuture<>();
            // Starts at the member count and is decremented once per member completion. With three
            // members the counter goes 3, 2, 1, 0, and only the call that reaches 0 runs func.
            AtomicInteger countdown = new AtomicInteger(futures.size());

            // Nothing to wait for: run the continuation right away
            if (futures.isEmpty()) {
                try {
                    result.complete(func.apply(this));
                } catch (Exception x) {
                    result.fail(x);
                }
                return result;
            }
            
            for (ListenableFuture<T> future : futures) {
                // Each member's continuation only counts down, and its own returned future is
                // discarded. When the last one passes this group to func, every member has already
                // completed, so a get inside func returns without waiting.
                future.continueWith(_unused -> {
                    if (countdown.decrementAndGet() == 0) {
                        try {
                            // Exceptions from func become a failed result instead of escaping into
                            // the thread that completed the member.
                            result.complete(func.apply(this));
                        } catch (Exception x) {
                            result.fail(x);
                        }
                    }
                    return null;
                });
            }
            return result;
        }
    }
}
