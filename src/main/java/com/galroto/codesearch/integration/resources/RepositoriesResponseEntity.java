/*
 * List of repository entities that Jackson builds from a JSON array through the single-argument
 * creator, which copies the items into this list.
 */
package com.galroto.codesearch.integration.resources;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.ArrayList;
import java.util.Collection;

public class RepositoriesResponseEntity extends ArrayList<RepositoryEntity> {
    private static final long serialVersionUID = 1L;

    @JsonCreator
    public RepositoriesResponseEntity(Collection<RepositoryEntity> items) {
        super(items);
    }
    
}
