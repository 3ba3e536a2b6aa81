/*
 * Checked exception that bundles several exceptions. Its message is the collection's toString, and
 * it keeps the collection by reference rather than copying it.
 */
package com.galroto.codesearch.util;

import java.util.Collection;

public class AggregateException extends Exception {
    private static final long serialVersionUID = 0;
    private final Collection<Exception> exceptions;

    public AggregateException(Collection<Exception> exceptions) {
        super(exceptions.toString());
        this.exceptions = exceptions;
    }

    public Collection<Exception> getExceptions() {
        return exceptions;
    }
}
