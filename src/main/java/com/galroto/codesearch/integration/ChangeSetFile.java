/*
 * One file inside a change set: its path, extension, size, SHA, owning commit and content, which
 * is read on demand and may fail with an IOException.
 */
package com.galroto.codesearch.integration;

import java.io.IOException;

public interface ChangeSetFile {
	
	String getFilePath();
	
	String getFileExtension();
	
	long getFileSize();
	
	String getSha();
	
	String getCommit();

	String getFileContent() throws IOException;

	/**
	 * Redeclared here with equals; SimpleChangeSet's hash sets use both to merge duplicate
	 * entries.
	 */
	public abstract int hashCode();

	public abstract boolean equals(Object o);

}
