/*
 * Collects the files and commits of a change set in five hash sets that are filled through the add
 * methods and read back through the ChangeSet getters.
 */
package com.galroto.codesearch.integration;

import java.util.Collection;
import java.util.HashSet;

public class SimpleChangeSet implements ChangeSet {
	
	/**
	 * Hash sets drop an entry equal to one already present, so adding the same file twice leaves
	 * one entry, while adding it to both added and modified keeps it in each.
	 */
	private final HashSet<ChangeSetFile> addedFiles;
	private final HashSet<ChangeSetFile> modifiedFiles;
	private final HashSet<ChangeSetFile> deletedFiles;
	private final HashSet<Commit> addedCommits;
	private final HashSet<Commit> deletedCommits;

	public SimpleChangeSet() {
		addedFiles = new HashSet<ChangeSetFile>();
		modifiedFiles = new HashSet<ChangeSetFile>();
		deletedFiles = new HashSet<ChangeSetFile>();
		addedCommits = new HashSet<Commit>();
		deletedCommits = new HashSet<Commit>();
	}
	
	public void addAddedFile(ChangeSetFile file) {
		addedFiles.add(file);
	}
	
	public void addModifiedFile(ChangeSetFile file) {
		modifiedFiles.add(file);
	}
	
	public void addDeletedFile(ChangeSetFile file) {
		deletedFiles.add(file);
	}
	
	public void addAddedCommit(Commit commit) {
		addedCommits.add(commit);
	}
	
	public void addDeletedCommit(Commit commit) {
		deletedCommits.add(commit);
	}

	/**
	 * The getters return the live sets rather than copies, so later add calls and any changes made
	 * by callers show up in every view.
	 */
	@Override
	public Collection<ChangeSetFile> getAddedFiles() {
		return addedFiles;
	}

	@Override
	public Collection<ChangeSetFile> getModifiedFiles() {
		return modifiedFiles;
	}

	@Override
	public Collection<ChangeSetFile> getDeletedFiles() {
		return deletedFiles;
	}
	
	@Override
	public Collection<Commit> getAddedCommits() {
		return addedCommits;
	}

	@Override
	public Collection<Commit> getDeletedCommits() {
		return deletedCommits;
	}
}
