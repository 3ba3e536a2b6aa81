/*
 * Holds one file entry of a commit's diff: its path, a status word and a SHA, with the status
 * mapped from a JGit DiffEntry change type.
 */
package com.galroto.codesearch.integration.git;

import org.eclipse.jgit.diff.DiffEntry;

class FileResource {
    /**
     * Status words; GitAdapter.includeFile treats only STATUS_DELETED separately and reads content
     * for every other status.
     */
    public static final String STATUS_ADDED    = "added";

    public static final String STATUS_MODIFIED = "modified";

    public static final String STATUS_DELETED  = "deleted";

    public static final String STATUS_RENAMED  = "renamed";

    public static final String STATUS_COPIED  = "copied";

    /**
     * GitAdapter uses this path to skip duplicates and to check the starting-path prefix.
     */
    private String             filename;

    private String             status;

    private String             sha;

    public FileResource() {

    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    
    /**
     * Maps the five JGit change types to their status words. A null changeType throws
     * NullPointerException from the equals call.
     */
    public void setStatusByChangeType(DiffEntry.ChangeType changeType) {
        if (changeType.equals(DiffEntry.ChangeType.ADD)) {
            setStatus(STATUS_ADDED);
        } else if (changeType.equals(DiffEntry.ChangeType.MODIFY)) {
            setStatus(STATUS_MODIFIED);
        } else if (changeType.equals(DiffEntry.ChangeType.DELETE)) {
            setStatus(STATUS_DELETED);
        } else if (changeType.equals(DiffEntry.ChangeType.RENAME)) {
            setStatus(STATUS_RENAMED);
        } else if (changeType.equals(DiffEntry.ChangeType.COPY)) {
            setStatus(STATUS_COPIED);
        }
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

}
