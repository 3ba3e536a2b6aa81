/*
 * A commit as seen by a change set: its id, author and message.
 */
package com.galroto.codesearch.integration;

public interface Commit {
	
	String getCommitId();
	
	String getAuthor();
	
	String getMessage();
	
	int hashCode();

	boolean equals(Object o);

}
