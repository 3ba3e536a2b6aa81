/*
 * Contract for a named search index that receives change sets for one repository of a project. It
 * tracks the last indexed commit, lists the searchable repositories, carries an error flag and is
 * AutoCloseable. Indexer sets the last commit id, repository id and project id before passing the
 * index to an adapter.
 */
package com.galroto.codesearch.integration;

import com.galroto.codesearch.integration.resources.RepositoryEntity;
import com.galroto.codesearch.util.ListenableFuture;

import java.util.ArrayList;

public interface Index extends AutoCloseable {
	
	public String getName();
	
	public void setProjectId(String projectId);
	
	public void setRepositoryId(String repositoryId);

	public String getLastCommitId();
	
	public void setLastCommitId(String commitId);

	/**
	 * Applies the changes between baseCommitId and commitId, returning a future that callers poll
	 * or chain on for the outcome.
	 */
	public ListenableFuture<Void> apply(ChangeSet changeSet, String baseCommitId,
			String commitId);

	/**
	 * Delete the given index.
	 * @return true if the index was deleted, false otherwise
	 */
	public boolean delete() throws IndexingException;
	
	ArrayList<RepositoryEntity> getSearchableRepositories() throws IndexingException;

	public boolean hasErrors();
	
	public void setErrors(boolean errors);
	
}
