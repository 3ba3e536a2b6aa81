package com.galroto.codesearch.integration.git;

/**
 * One file, folder or submodule of a tree at a commit, as GitClient fills it: its type ("file",
 * "dir" or "submodule"), path, blob sha, size, detected encoding and content, or the error that
 * kept the content from being read.
 */
class RepositoryPathResource {
    private String type;

    private String path;

    private String sha;

    private long   size;

    private String encoding;

    /**
     * Decoded text with any leading byte order mark dropped. It is null for a binary file or one
     * over GitClient's size limit, and size still gives the full length then (GitClientTest
     * expects 4096 and 200 for such files).
     */
    private String content;

    private String contentError;

    /**
     * Full hex id of the commit the tree was read at, equal to RevCommit.getName in GitClientTest.
     */
    private String commit;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentError() {
        return contentError;
    }

    public void setContentError(String contentError) {
        this.contentError = contentError;
    }

    public String getCommit() {
        return commit;
    }

    public void setCommit(String commit) {
        this.commit = commit;
    }
}
