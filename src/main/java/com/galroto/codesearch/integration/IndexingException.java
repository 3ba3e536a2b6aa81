/*
 * Checked exception for indexing failures; its four constructors mirror Exception's message and
 * cause forms.
 */
package com.galroto.codesearch.integration;

public class IndexingException extends Exception {

	public IndexingException() {
		super();
	}
	
	public IndexingException(String msg) {
		super(msg);
	}
	
	public IndexingException(Throwable t) {
		super(t);
	}
	
	public IndexingException(String msg, Throwable t) {
		super(msg, t);
	}
}
