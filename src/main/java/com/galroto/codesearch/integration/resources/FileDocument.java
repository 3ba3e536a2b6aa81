/*
 * Holds one file's searchable fields and content, and serves as the source document written after
 * each index action in the bulk body. It is immutable and built once through the annotated
 * constructor. The string constants name both the constructor parameters and the getters, so
 * reading and writing use the same property names. Unknown properties are ignored when reading.
 */
package com.galroto.codesearch.integration.resources;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
class FileDocument {

    /**
     * Property names shared by the creator parameters and the getter annotations; renaming one
     * changes both the written JSON and what reading expects.
     */
    public static final String REPOSITORY = "repository";
    public static final String PROJECT_ID = "projectId";
    public static final String REPOSITORY_ID = "repositoryId";
    public static final String REF = "ref";
    public static final String PATH = "path";
    public static final String EXTENSION = "extension";
    public static final String SIZE = "size";
    public static final String SHA = "sha";
    public static final String CONTENT = "content";

    /**
     * Package-private creator, called by the bulk serializer and usable by Jackson when reading a
     * document.
     */
    @JsonCreator
    FileDocument(@JsonProperty(REPOSITORY) String repository,
            @JsonProperty(PROJECT_ID) String projectId,
            @JsonProperty(REPOSITORY_ID) String repositoryId,
            @JsonProperty(REF) String ref,
            @JsonProperty(PATH) String path,
            @JsonProperty(EXTENSION) String extension, @JsonProperty(SIZE) long size,
            @JsonProperty(SHA) String sha, @JsonProperty(CONTENT) String content) {
        this.repository = repository;
        this.projectId = projectId;
        this.repositoryId = repositoryId;
        this.ref = ref;
        this.path = path;
        this.extension = extension;
        this.size = size;
        this.sha = sha;
        this.content = content;
    }

    private final String repository;
    private final String ref;
    private final String sha;
    private final String projectId;
    private final String repositoryId;
    private final String path;
    private final String extension;
    private final long size;
    private final String content;

    @JsonProperty(REPOSITORY)
    public String getRepository() {
        return repository;
    }

    @JsonProperty(REF)
    public String getRef() {
        return ref;
    }

    @JsonProperty(SHA)
    public String getSha() {
        return sha;
    }

    @JsonProperty(PROJECT_ID)
    public String getProjectId() {
        return projectId;
    }

    @JsonProperty(REPOSITORY_ID)
    public String getRepositoryId() {
        return repositoryId;
    }

    @JsonProperty(PATH)
    public String getPath() {
        return path;
    }

    @JsonProperty(EXTENSION)
    public String getExtension() {
        return extension;
    }

    @JsonProperty(SIZE)
    public long getSize() {
        return size;
    }

    /**
     * Carries the whole file content as one string, so each document grows with the size of its
     * file.
     */
    @JsonProperty(CONTENT)
    public String getContent() {
        return content;
    }
}
