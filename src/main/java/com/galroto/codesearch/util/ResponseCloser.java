/*
 * Adapts a JAX-RS Response to AutoCloseable so try-with-resources closes it when the block exits,
 * with no checked exception to handle.
 */
package com.galroto.codesearch.util;

import javax.ws.rs.core.Response;

public class ResponseCloser implements AutoCloseable {
    private final Response response;

    public ResponseCloser(Response response) {
        this.response = response;
    }
    
    @Override
    public void close() {
        response.close();
    }
}
