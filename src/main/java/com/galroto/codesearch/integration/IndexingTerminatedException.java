/*
 * Marks indexing that was stopped rather than failed; Indexer.main catches it before the general
 * Exception handler and skips the repository without logging a warning.
 */
package com.galroto.codesearch.integration;

public class IndexingTerminatedException extends IndexingException {
	public IndexingTerminatedException() {
		super();
	}
	
	public IndexingTerminatedException(String msg) {
		super(msg);
	}
	
	public IndexingTerminatedException(Throwable t) {
		super(t);
	}
	
	public IndexingTerminatedException(String msg, Throwable t) {
		super(msg, t);
	}
}
