/*
 * Future that also accepts a function to run on completion and returns that function's result as
 * another future.
 */
package com.galroto.codesearch.util;

import java.util.concurrent.Future;
import java.util.function.Function;

public interface ListenableFuture<V> extends Future<V> {
    <R> ListenableFuture<R> continueWith(Function<Future<V>, R> func);
}
