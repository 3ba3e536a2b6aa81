/*
 * Contract for one set of changes to index: the files added, modified and deleted, plus the
 * commits added and deleted, each kept in its own collection.
 */
package com.galroto.codesearch.integration;

import java.util.Collection;

public interface ChangeSet {
	
	static final String TYPE_REPOSITORY = "repository";
	static final String TYPE_FILE = "file";
	
	Collection<ChangeSetFile> getAddedFiles();
	Collection<ChangeSetFile> getModifiedFiles();
	Collection<ChangeSetFile> getDeletedFiles();
	Collection<Commit> getAddedCommits();
	Collection<Commit> getDeletedCommits();
}
