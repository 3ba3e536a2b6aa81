/*
 * Mutable base request bean holding only a request key, which IndexRequestEntity inherits.
 */
package com.galroto.codesearch.integration.resources;

public class RepositoryRequestEntity {
    private String requestKey;

    public String getRequestKey() {
        return requestKey;
    }

    public void setRequestKey(String requestKey) {
        this.requestKey = requestKey;
    }
}
