package com.galroto.codesearch.util;

import java.util.Collection;

/**
 * Gathers several failures so they can be thrown as one exception.
 */
public class AggregateException extends Exception {
    private static final long serialVersionUID = 0;
    private final Collection<Exception> exceptions;

    public AggregateException(Collection<Exception> exceptions) {
        this.exceptions = exceptions;
    }
}
