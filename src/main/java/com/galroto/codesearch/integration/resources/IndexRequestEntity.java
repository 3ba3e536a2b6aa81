/*
 * Mutable request bean for an indexing call. It adds an actions string plus a base commit id and a
 * commit id to the inherited request key; each field is null until its setter is called.
 */
package com.galroto.codesearch.integration.resources;

public class IndexRequestEntity extends RepositoryRequestEntity {
    private String actions;

    private String baseCommitId;

    private String commitId;

    public String getActions() {
        return actions;
    }

    public void setActions(String actions) {
        this.actions = actions;
    }

    public String getBaseCommitId() {
        return baseCommitId;
    }

    public void setBaseCommitId(String baseCommitId) {
        this.baseCommitId = baseCommitId;
    }

    public String getCommitId() {
        return commitId;
    }

    public void setCommitId(String commitId) {
        this.commitId = commitId;
    }

}
