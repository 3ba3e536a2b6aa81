package com.galroto.codesearch.integration.resources;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Map;

/**
 * One searchable repository of the /repositories answer. The last indexed commits map a ref such
 * as "heads_master" to a commit id; it is empty, not null, when the server sends none.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RepositoryEntity {
    private final String id;
    private final String projectId;
    private final String repositoryDirectory;
    private final Map<String, String> lastIndexedCommits;

    @JsonCreator
    public RepositoryEntity(@JsonProperty("id") String id,
            @JsonProperty("projectId") String projectId,
            @JsonProperty("repositoryDirectory") String repositoryDirectory,
            @JsonProperty("lastIndexedCommits") Map<String, String> lastIndexedCommits) {
        this.id = id;
        this.projectId = projectId;
        this.repositoryDirectory = repositoryDirectory;
        // A missing or null lastIndexedCommits becomes an empty map, so a ref lookup never needs a
        // null check; a map that is sent is kept as given, not copied.
        this.lastIndexedCommits = lastIndexedCommits == null ? Collections.emptyMap() : lastIndexedCommits;
    }

    public String getId() {
        return id;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getRepositoryDirectory() {
        return repositoryDirectory;
    }

    /**
     * This may be Collections.emptyMap, which throws on any change, so callers must not write to
     * it.
     */
    public Map<String, String> getLastIndexedCommits() {
        return lastIndexedCommits;
    }
}
