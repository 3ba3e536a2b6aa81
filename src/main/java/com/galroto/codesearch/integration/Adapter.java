package com.galroto.codesearch.integration;

import com.galroto.codesearch.util.ListenableFuture;

public interface Adapter {
	
	/**
	 * Upper bound on a changeset's size; 1024 * 1024 = 1048576.
	 */
	final static long CHANGESET_LIMIT = 1024 * 1024;
	
	final static long MAX_FILE_SIZE = 1024 * 1024; //the indexer won't index any file in the changeset larger
												   //than this
	
	String getBranchName();
	
	/**
	 * Callers treat a null result as already finished and do not wait on it.
	 */
	ListenableFuture<Void> index(Index index) throws IndexingException;

}
